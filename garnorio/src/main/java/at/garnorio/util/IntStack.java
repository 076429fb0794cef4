/*
 * Fixed-capacity stack of ints backed by an array, where top is both the element count and the
 * next free slot. It never grows, and both get and iteration go from bottom to top.
 */
package at.garnorio.util;

import java.util.Iterator;

public final class IntStack implements Iterable<Integer>, Cloneable
{
	private final int[] values;
	private int top;
	
	public IntStack(int capacity)
	{
		this(new int[capacity], 0);
	}
	
	private IntStack(int[] array, int size)
	{
		this.values = array;
		this.top    = size;
	}
	
	public int capacity()
	{
		return this.values.length;
	}

	public int size()
	{
		return this.top;
	}
	
	public int get(int index)
	{
	    assert this.inRange(index);
	    return this.values[index];
	}
	
	public void push(int value)
	{
		assert this.top < this.values.length;
		this.values[this.top] = value;
		this.top++;
	}
	
	public int pop()
	{
		assert this.top > 0;
		this.top--;
		// Popped values stay in the array; only top moves, so later pushes overwrite them.
		return this.values[this.top];
	}
	
	public int peek()
	{
		return this.values[this.top - 1];
	}
	
	@Override
	public Iterator<Integer> iterator()
	{
		return new Iterator<Integer>() {
		    private int cursor = 0;
			@Override public boolean hasNext() { return cursor < IntStack.this.top; }
			@Override public Integer next() { return IntStack.this.values[cursor++]; }
			@Override public void remove() { throw new UnsupportedOperationException(); }
		};
	}
	
	private boolean inRange(int index)
	{
	    return (0 <= index) && (index < this.top);
	}

	@Override
	public IntStack clone()
	{
		// The array is copied, so the clone and the original push and pop independently.
		return new IntStack(this.values.clone(), this.top);
	}
}
