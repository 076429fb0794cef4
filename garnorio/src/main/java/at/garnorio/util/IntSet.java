package at.garnorio.util;

import java.util.BitSet;
import java.util.Iterator;

/**
 * Set of ints in [min, max], one bit each; size is kept apart from the bitmap so it can be read
 * without counting bits.
 */
public class IntSet implements Iterable<Integer>
{
	private class IntSetIterator implements Iterator<Integer>
	{
		private int bitIndex = -1;
		private int index = 0;
		
		@Override
		public boolean hasNext()
		{
			// The iterator stops after size values, so next() must not be called once hasNext() is
			// false.
			return index < size;
		}

		@Override
		public Integer next()
		{
			index++;
			// Bits are visited in ascending order, so values come out sorted from smallest to
			// largest.
			bitIndex = bitSet.nextSetBit(bitIndex + 1);
			return bitIndexToValue(bitIndex);
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}
	
	private final int min;
	private final int max;
	
	private final BitSet bitSet;
	private int size;
	
	public IntSet(int min, int max)
	{
		this.min = min;
		this.max = max;
		
		this.bitSet = new BitSet(max - min + 1);
		this.size   = 0;
	}
	
	/**
	 * adds a new int the set
	 * @param value the int to add
	 */
	public void put(int value)
	{
		assert this.inRange(value);
		
		int bitIndex = valueToBitIndex(value);
		
		// Adding a value already present changes neither the bitmap nor size.
		if (!this.bitSet.get(bitIndex))
		{
			this.bitSet.set(bitIndex);
			this.size++;
		}
	}
	
	/**
	 * checks if the set contains an int
	 * @param value the int to check
	 * @return true if the set contains the int, otherwise false
	 */
	public boolean contains(int value)
	{
		assert this.inRange(value);
		return this.bitSet.get(valueToBitIndex(value));
	}
	
	/**
	 * removes all int from this set
	 */
	public void clear()
	{
		this.bitSet.clear();
		this.size = 0;
	}
	
	/**
	 * @return the number of int it contains
	 */
	public int size()
	{
	    return this.size;
	}
	
	/**
	 * removes an int from the set
	 * @param value the int to remove
	 */
	public void remove(int value)
	{
		assert this.inRange(value);
		int bitIndex = this.valueToBitIndex(value);
		// Removing an absent value does nothing, unlike IntKeyMap, which throws.
		if (this.bitSet.get(bitIndex))
		{
			this.bitSet.clear(bitIndex);
			this.size--;
		}
	}
	
	private boolean inRange(int value)
	{
	    return (value >= this.min) && (value <= this.max); 
	}
	
	/**
	 * @param value the value to index
	 * @return a valid index (>= 0)
	 */
	private int valueToBitIndex(int value)
	{
	    return (value - this.min);
	}
	
	private int bitIndexToValue(int bitIndex)
	{
		return bitIndex + this.min;
	}

	@Override
	public Iterator<Integer> iterator()
	{
		return new IntSetIterator();
	}
}
