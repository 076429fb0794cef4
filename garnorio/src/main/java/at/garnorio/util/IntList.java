/*
 * Doubly linked list of ints placed between two sentinel nodes, head and tail, so insertion and
 * removal never meet a null neighbour. Positions count head as 0, the elements as 1 to size, and
 * tail as size plus one. getNode walks from whichever end is nearer. add returns its Node so that
 * a caller can later remove it directly without walking the list.
 */
package at.garnorio.util;

import java.util.Iterator;

public class IntList implements Iterable<Integer>
{
	public final class Node
	{
		private final int value;
		private Node next;
		private Node prev;
		private Node(int value)
		{
			this.value = value;
		}
		
		public int getValue()
		{
			return value;
		}
	}
	
	private class IntListIterator implements Iterator<Integer>
	{
		private Node cursor;
		
		public IntListIterator(Node cursor)
		{
			this.cursor = cursor;
		}

		@Override
		public boolean hasNext()
		{
			return cursor != tail;
		}

		@Override
		public Integer next()
		{
			Integer result = cursor.getValue();
			cursor = cursor.next;
			return result;
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}
	
	public IntList()
	{
		this.head = new Node(0);
		this.tail = new Node(0);
		this.clear();
	}
	
	public Node add(int index, int value)
	{
		assert 0 <= index && index <= this.size;
		
		Node node = new Node(value);
		// The node at position index is the predecessor: for index 0 it is head, so the value
		// becomes the first element.
		Node nodeBefore = this.getNode(index);
		Node nodeAfter = nodeBefore.next;
		
		connect(nodeBefore, node);
		connect(node, nodeAfter);
		
		this.size++;
		
		return node;
	}
	
	private static void connect(Node a, Node b)
	{
		a.next = b;
		b.prev = a;
	}
	
	/**
	 * Removes all elements from this list. After invoking this method, the list will always be empty
	 */
	public void clear()
	{
		connect(this.head, this.tail);
		this.size = 0;
	}

	public Node get(int index)
	{
		assert 0 <= index && index < this.size;
		// Adds one to skip the head sentinel, so element 0 is position 1.
		return this.getNode(index + 1);
	}
	
	private Node getNode(int targetIndex)
	{
		int index;
		Node cur;
		
		if (targetIndex < this.size() / 2)
		{
			cur = this.head;
			index = 0;
			
			while (index < targetIndex)
			{
				cur = cur.next;
				index++;
			}
		}
		else
		{
			cur = this.tail;
			index = this.size() + 1;
			
			while (index > targetIndex)
			{
				cur = cur.prev;
				index--;
			}
		}
		
		return cur;
	}
	
	public void remove(int index)
	{
		this.remove(this.get(index));
	}
	
	/**
	 * The node must currently be linked in this list; its own links are cleared after it is
	 * unlinked.
	 */
	public void remove(Node node)
	{
		connect(node.prev, node.next);
		node.prev = null;
		node.next = null;
		this.size--;
	}
	
	public int size()
	{
		return this.size;
	}

	@Override
	public Iterator<Integer> iterator()
	{
		return new IntListIterator(this.head.next);
	}
	
	private final Node head;
	private final Node tail;
	private int size;
}
