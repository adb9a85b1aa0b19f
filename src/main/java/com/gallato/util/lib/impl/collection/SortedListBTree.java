/*
 * Keeps key/value items sorted in a circular doubly linked list with a head sentinel, indexed by a
 * B-tree whose leaves own runs of consecutive items and whose inner nodes hold each child's lowest
 * key. search returns the last item with key at most the given one. add inserts under the read
 * lock without splitting, and when the target leaf is full it repeats under the write lock, where
 * nodes may split and the root may grow. A key already present is ignored, keeping the first
 * value.
 */
package com.gallato.util.lib.impl.collection;

import java.util.Comparator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Btree implementation to achieve a list, that is sorted, and has thread safe get floor and add methods.
 * Note, that these are the only methods implemented. No remove or such.
 * 
 *
 * @param <TKey> key type
 * @param <TValue> value type
 */
public class SortedListBTree<TKey, TValue> {
	
	/**
	 * Values must be non-null: a null Value marks the head sentinel, where every scan stops.
	 */
	public class ListItem {
		public final TValue Value;
		public final TKey Key;
		public ListItem Prev, Next;
		
		protected ListItem(TKey key, TValue value, ListItem prev, ListItem next)
		{
			this.Value=value;
			this.Key=key;
			this.Prev=prev;
			this.Next=next;
		}
	}
	
	abstract class Node
	{
		protected final TKey _firstKey;
		
		protected Node(TKey firstKey){
			this._firstKey=firstKey;
		}
		abstract protected ListItem getFloor(TKey key);
		abstract protected boolean addNoExpand(TKey key, TValue value);
		abstract protected Node addMayExpand(TKey key, TValue value);
	}
	
	class NodeExternal extends SortedListBTree<TKey, TValue>.Node
	{
		private final ListItem _first;
		private int size;
		
		protected NodeExternal(ListItem first, int size)
		{
			super(first.Key);
			this._first=first;
			this.size=size;
		}
		
		/**
		 * Walks right from _first until the sentinel or a larger key; _first itself is never
		 * compared, being the head or a key an inner node already matched as a lowest key.
		 */
		private void add(TKey key, TValue value){
			ListItem previousItem=_first, nextItem=previousItem.Next;
			while(nextItem.Value!=null){
				int comp=compare(key, nextItem.Key);
				if (comp==0)
					return;
				if (comp<0){
					break;
				}
				previousItem=nextItem;
				nextItem=nextItem.Next;

			}
			final ListItem newItem=new ListItem(key,value,previousItem, nextItem);
			previousItem.Next=nextItem.Prev=newItem;
			size++;			
		}

		@Override
		synchronized protected boolean addNoExpand(TKey key, TValue value) {
			if (size<maxNodesExternal){
				add(key, value);
				return true;
			}
			return false;
		}
		
		@Override
		protected Node addMayExpand(TKey key, TValue value) {
			add(key, value);
			if (size<=maxNodesExternal)
				return null;
			// With the default limit of 20, size 21 keeps 11 items here and gives the last 10,
			// starting 11 steps past _first, to a new leaf.
			final int size2=size/2;
			size-=size2;
			ListItem last=_first;
			for(int remaining=size;remaining!=0;remaining--)
				last=last.Next;
			return new NodeExternal(last,size2);
		}

		@Override
		protected ListItem getFloor(TKey key) {
			ListItem result=_first;
			// Stops at the sentinel, so the last leaf never wraps to the list start; returns
			// _first, possibly the head, when no later item fits.
			while (result.Next.Value!=null){
					if (compare(key, result.Next.Key)>=0)
						result=result.Next;
					else
						break;
			}
			return result;
		}
		
		public String toString()
		{
			ListItem pos=_first;
			int remaining=size;
			String result="";
			while(remaining!=0){
				if (!result.isEmpty())
					result+=",";
				result+= ""+pos.Value;
				pos=pos.Next;
				remaining--;
			}
			return "("+result+")";
		}
		
	}

	class NodeInternal extends SortedListBTree<TKey, TValue>.Node {
		class NodeItem {
			protected final TKey lowestKey;
			protected final Node child;
			protected NodeItem next;
			protected NodeItem(Node child,NodeItem  next)
			{
				this.lowestKey=child._firstKey;
				this.child=child;
				this.next=next;
			}
		}
		private final NodeItem first;
		private int size;
		protected NodeInternal(Node left, Node right)
		{			
			super(left._firstKey);
			this.first=new NodeItem(left,new NodeItem(right,null));
			this.size=2;
		}
		
		protected NodeInternal(NodeItem first, int size)
		{			
			super(first.lowestKey);
			this.first=first;
			this.size=size;
		}
		
		/* returns null if the key is already present as the lowest key of a child */
		private NodeItem findInsertionPoint(TKey key){
			// The first child's lowestKey is never compared, so the leftmost leaf may start at the
			// head with its null key; the result is the last child whose lowest key is below the
			// given one.
			NodeItem current=first;
			while (current.next!=null){
				final int comp=compare(key, current.next.lowestKey);
				if (comp==0)
					return null;
				if (comp<0){
					break;
				}
				current=current.next;
			}
			return current;
		}
		
		@Override
		protected boolean addNoExpand(TKey key, TValue value) {
			final NodeItem current=findInsertionPoint(key);
			// A key equal to a child's lowest key is already stored, so it counts as added.
			if (current==null)
				return true;
			return current.child.addNoExpand(key, value);
		}
		
		@Override
		protected Node addMayExpand(TKey key, TValue value) {
			final NodeItem current=findInsertionPoint(key);
			if (current==null)
				return null;
			final Node expandedNode=current.child.addMayExpand(key, value);
			if (expandedNode==null)
				return null;
			current.next=new NodeItem(expandedNode,current.next);
			size++;
			if (size<=maxNodesInternal)
				return null;
			final int size2=size/2;
			size-=size2;
			NodeItem last=first;
			// For size 21, size becomes 11, the walk of 10 links ends on the 11th child, and the
			// 10 after it move to the new node.
			for(int remaining=size-1;remaining!=0;remaining--)
				last=last.next;
			final NodeInternal result=new NodeInternal(last.next,size2);
			last.next=null;
			return result;
		}
		
		@Override
		protected ListItem getFloor(TKey key) {
			NodeItem current=first;
			while (current.next!=null){
				if (compare(key, current.next.lowestKey)>=0)
					current=current.next;
				else
					break;
			}
			return current.child.getFloor(key);
		}


		public String toString()
		{
			NodeItem current=first;
			String result="";
			while (current!=null){
				if (!result.isEmpty())
					result+=",";
				result+=""+current.child;
				current=current.next;
			}
			return "["+result+"]";
		}
		
	 }

	private final ReadWriteLock globalReadWriteLock=new java.util.concurrent.locks.ReentrantReadWriteLock();

	protected int maxNodesExternal=20, maxNodesInternal=20;
	private final Comparator<? super TKey> comparator;
	private final ListItem head;
	private Node root;

	
	public SortedListBTree(Comparator<? super TKey> c)
	{
		this.head=new ListItem(null,null,null,null);
		this.comparator=c;
		this.root=new NodeExternal(head,1);
		head.Prev=head.Next=head;
	}
	
	int compare(TKey key, TKey otherKey)
	{
		return comparator.compare(key, otherKey);
	}
	
	private boolean addNoExpand(TKey key, TValue value) {
		final Lock lock=globalReadWriteLock.readLock();
		lock.lock();
		try{
			return root.addNoExpand(key, value);
			
		} finally{
			lock.unlock();
		}
	}
	
	private void addMayExpand(TKey key, TValue value) {
		final Lock lock=globalReadWriteLock.writeLock();
		lock.lock();
		try{
			final Node additionalNode=root.addMayExpand(key, value);
			if (additionalNode!=null){
				// The old root becomes the left child of a new two-child root.
				root=new NodeInternal(root,additionalNode);
			}
			
		} finally{
			lock.unlock();
		}

	}
	
	
	public void add(TKey key, TValue value)
	{
		// Between the two locks another thread may have added the key or split the leaf, so
		// addMayExpand descends again from the root.
		if (!addNoExpand(key,value))
			addMayExpand(key, value);
	}
	
	public ListItem search(TKey key)
	{
		final Lock lock=globalReadWriteLock.readLock();
		lock.lock();
		try{
			// Returns the head sentinel, with null Value, when the list is empty or every key is
			// larger.
			return this.root.getFloor(key);
		} finally{
			lock.unlock();
		}
	}
	
	@Override
	public String toString()
	{
		final Lock lock=globalReadWriteLock.readLock();
		lock.lock();
		try{
			return ""+this.root;
		} finally{
			lock.unlock();
		}
	}
	

}
