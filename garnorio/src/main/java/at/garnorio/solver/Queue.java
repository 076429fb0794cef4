/*
 * Keeps the unassigned variables in an order chosen by subclasses: a linked IntList holds the
 * order, and an IntKeyMap maps each variable to its list node, giving membership tests and letting
 * remove hand the node straight to the list. Subclasses pick insert positions through
 * getIndexForEnqueue and getIndexForReenqueue and may react to changes in onAdded and onRemoved.
 * Solver removes a variable when assigning it and reenqueues it when that assignment is undone.
 */
package at.garnorio.solver;

import at.garnorio.util.IntKeyMap;
import at.garnorio.util.IntList;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

public abstract class Queue implements Iterable<Integer>, Cloneable
{
	private final IntList queue;
	private final IntKeyMap<IntList.Node> nodes;
	
	public Queue(int numVariables)
	{
		this.queue = new IntList();
		this.nodes = new IntKeyMap<IntList.Node>(1, numVariables);
	}
	
	// Read operations
	public final int size()
	{
		// The map and the list change together in every mutating method, so the map's size is the
		// queue length.
		return this.nodes.size();
	}
	
	public final boolean contains(int variableId)
	{
		return this.nodes.containsKey(variableId);
	}
	
	public final int peek()
	{
		assert this.size() > 0;
		
		return this.queue.get(0).getValue();
	}
	
	// Mutating operations
	public final Integer dequeue()
	{
		assert this.size() > 0;
		
		int peeked = this.peek();
		this.nodes.remove(peeked);
		this.queue.remove(0);
		return peeked;
	}
	
	public final void enqueue(int variableId)
	{
		this.insert(this.getIndexForEnqueue(variableId), variableId, true);
	}
	
	protected abstract int getIndexForEnqueue(int variableId);
	
	public final void reenqueue(int variableId)
	{
		this.insert(this.getIndexForReenqueue(variableId), variableId, true);
	}
	
	protected abstract int getIndexForReenqueue(int variableId);
		
	private void insert(int index, int variableId, boolean callListeners)
	{
		// If the nodes set already contains the element, then that element
		// is already in the queue and we might have a bug somewhere
		assert !this.contains(variableId);
		
		IntList.Node node = this.queue.add(index, variableId);
		this.nodes.put(variableId, node);
		
		if(callListeners)
			this.onAdded();
	}
	
	protected void onAdded()
	{
		
	}
	
	public final void remove(int variableId)
	{
		assert this.contains(variableId);
		
		IntList.Node node = this.nodes.get(variableId);
		this.queue.remove(node);
		this.nodes.remove(variableId);			
		
		this.onRemoved();
	}
	
	protected void onRemoved()
	{
		
	}
	
	/**
	 * Rebuilds list and map in comparator order; listeners are not called because only the order
	 * changes, not the set of variables.
	 */
	protected void sort(Comparator<Integer> comparator)
	{
		Integer[] ordered = this.toArray();
		
		Arrays.sort(ordered, comparator);
		
		this.queue.clear();
		this.nodes.clear();
		
		for(int i = 0; i < ordered.length; i++)
			this.insert(i, ordered[i], false);
	}
	
	// Iterable
	@Override
	public Iterator<Integer> iterator() 
	{
		return this.queue.iterator();
	}
	
	// Utility
	public Integer[] toArray()
	{
		Integer[] q = new Integer[this.size()];
		
		Iterator<Integer> it = this.iterator();
		int i = 0;
		while(it.hasNext())
		{
			q[i++] = it.next();
		}
		
		return q;
	}
	
	// Cloning
	public void copy(Queue that)
	{
		assert that.size() == 0;
		
		int position = 0;
		for(Integer variableId : this)
			that.insert(position++, variableId, false);
	}
	
	public int getNumVariables()
	{
		return this.nodes.getMaximalKey();
	}
	
	@Override
	public String toString()
	{
		return Arrays.toString(this.toArray());
	}
}
