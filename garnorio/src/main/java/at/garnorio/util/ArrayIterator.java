package at.garnorio.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks an array from the first to the last element; the array is not copied.
 */
public final class ArrayIterator<T> implements Iterator<T>
{
	private final T[] array;
	private int cursor;
	
	public ArrayIterator(T[] array)
	{
		this.array = array;
		this.cursor = 0;
	}

	@Override
	public boolean hasNext()
	{
		return this.cursor < this.array.length;
	}

	@Override
	public T next()
	{
		if(!this.hasNext())
			throw new NoSuchElementException();
		
		return this.array[this.cursor++];
	}

	@Override
	public void remove()
	{
		throw new UnsupportedOperationException();
	}
}
