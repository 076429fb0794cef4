/*
 * Maps int keys in a fixed inclusive range to values, storing each value in an array slot at key
 * minus min, where null marks an absent key and size counts the filled slots.
 */
package at.garnorio.util;

public class IntKeyMap<T>
{
	private final int min;
	private final int max;
	private final Object[] values;
	private int size;
	
	public IntKeyMap(int min, int max)
	{
		this.min = min;
		this.max = max;
		
		// One slot per key: min -5 and max 5 give 11 slots, with key -5 at index 0 and key 5 at
		// index 10.
		this.values = new Object[max - min + 1];
		this.size   = 0;
	}
	
	public void put(int key, T value)
	{
		assert this.inRange(key);
		assert value != null;
		
		int i = this.keyToIndex(key);
		// A key may be put only once, so to replace a value, remove the key first.
		assert this.values[i] == null;
		
		this.values[i] = value;
		this.size++;
	}
	
	public boolean containsKey(int key)
	{
		assert this.inRange(key);
	    return this.values[this.keyToIndex(key)] != null;
	}
	
	public void clear()
	{
		for (int i=0; i<this.values.length; i++)
		{
			this.values[i] = null;
		}
		this.size = 0;
	}
	
	@SuppressWarnings("unchecked")
	public T get(int key)
	{
		assert this.inRange(key);
		
		int i = this.keyToIndex(key);
		Object o = this.values[i];
		if (o == null)
		{
			throw new IllegalArgumentException("Map does not contain this key");
		}
		
		return (T)o;
	}
	
	public int size()
	{
	    return this.size;
	}
	
	public void remove(int key)
	{
		assert this.inRange(key);
		int i = this.keyToIndex(key);
		if (this.values[i] != null)
		{
			this.values[i] = null;
			this.size--;
		}
		else
		{
			throw new IllegalArgumentException("Map does not contain this key");
		}
	}
	
	public int getMinimalKey()
	{
	    return this.min;
	}
	
	public int getMaximalKey()
	{
		return this.max;
	}
	
	private boolean inRange(int key)
	{
	    return (key >= this.min) && (key <= this.max); 
	}
	
	private int keyToIndex(int key)
	{
	    return key - this.min;
	}
	
}
