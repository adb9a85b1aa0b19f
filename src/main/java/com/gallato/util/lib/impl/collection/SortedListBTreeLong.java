package com.gallato.util.lib.impl.collection;

import java.util.concurrent.locks.ReentrantLock;

//Sorted list keyed by long, stored as a B-tree. Quick add, quick get value, quick find entry. Every add takes the global lock, so the whole tree is locked while adding and splitting.
public class SortedListBTreeLong<TValue> {

	/**
	 * Capacity of a leaf (items) and of an internal node (children). A node splits once an add
	 * takes it past this count.
	 */
	protected int maxNodesExternal = 20;
	protected int maxNodesInternal = 20;

	//Global tree lock to ensure graceful tree modification, including splits that replace the root
	private final ReentrantLock globalWriteLock = new ReentrantLock();
	/**
	 * Starts as one empty leaf keyed Long.MIN_VALUE. It is replaced by an internal node whenever
	 * the top node splits.
	 */
	private Node root = new NodeExternal();

	/**
	 * Returns -1, 0 or 1 without subtracting, so keys far apart such as Long.MIN_VALUE and
	 * Long.MAX_VALUE still compare correctly.
	 */
	int compare(long a, long b) {
		if (a == b) return 0;
		if (a < b) return -1;
		else return 1;
	}

	public SortedListBTreeLong() {

	}

	/**
	 * Sets the same capacity for leaves and internal nodes.
	 */
	public SortedListBTreeLong(int maxNodes) {
		maxNodesInternal = maxNodes;
		maxNodesExternal = maxNodes;
	}

	public void add(long key, TValue obj) {
		addMayExpand(key, obj);
	}

	public ListItem getFirst() {
		return root.getFirst();
	}

	/**
	 * Returns the entry with the greatest key not above the given key, or null if the key is below
	 * every stored key.
	 */
	public ListItem search(long key) {
		if (root == null) return null;
		return root.search(key);
	}

	public String toString() {
		return root.toString();
	}

	//Save add. Fails if the end node needs to be expanded
	private boolean addNoExpand(long key, TValue obj) {
		return root.addNoExpand(key, obj);
	}

	//This instruction might need to modify the root...it expands
	private void addMayExpand(long key, TValue obj) {

		//lock operation
		globalWriteLock.lock();
		try {
			Node newRoot = root.addMayExpand(key, obj);
			// The split-off node holds the larger keys, so the old root goes left and the new node
			// right. The new root takes its smallest key from the old root.
			if (newRoot != null) root = new NodeInternal(root, newRoot);
		} finally {
			globalWriteLock.unlock();
		}
	}

	/**
	 * One entry of a single doubly linked list in key order that runs through all leaves. A leaf
	 * split only changes which item a leaf starts at, not the links.
	 */
	public class ListItem {
		public final TValue Value;
		public final long Key;
		public ListItem Prev;
		public ListItem Next;

		protected ListItem(long key, TValue value, ListItem prev, ListItem next) {
			Value = value;
			Key = key;
			Prev = prev;
			Next = next;
		}
	}

	abstract class Node {
		protected final long _smallestKey;

		protected Node(long smallest_key) {
			_smallestKey = smallest_key;
		}

		protected abstract boolean addNoExpand(long key, TValue obj);

		protected abstract Node addMayExpand(long key, TValue obj);

		protected abstract ListItem getFirst();

		protected abstract ListItem search(long key);
	}

	class NodeExternal extends Node {
		private ListItem _first = null;
		private int size = 0;

		protected NodeExternal() {
			super(Long.MIN_VALUE);
		}

		/**
		 * Leaf that starts at li and owns size items from there on; its smallest key is li's key.
		 */
		protected NodeExternal(ListItem li, int size) {
			super(li.Key);
			_first = li;
			this.size = size;
		}

		/**
		 * A key already present is ignored: the first value stays and size is unchanged.
		 */
		private void add(long key, TValue obj) {
			ListItem current = _first;
			ListItem prev = null;

			//Calculate ..., prev] item, [current, next, ...
			while (current != null) {
				int res = compare(key, current.Key);

				if (res == 0) return; //Item already there
				if (res < 0) {
					//this insertable item should be between prev and current
					break;
				} else {
					//Check the next item
					prev = current;
					current = current.Next;
				}
			}

			//Add new item
			ListItem next = current;
			current = new ListItem(key, obj, prev, next);

			//Adjust pointers
			if (prev != null) prev.Next = current;
			else _first = current;

			if (next != null) next.Prev = current;

			size++;
		}

		//returns true if done
		@Override
		protected synchronized boolean addNoExpand(long key, TValue obj) {
			// Refuses rather than splits, so on this path a leaf never grows beyond
			// maxNodesExternal.
			if (size >= maxNodesExternal) return false;
			add(key, obj);
			return true;
		}

		@Override
		protected Node addMayExpand(long key, TValue obj) {
			add(key, obj);
			// A leaf holds one item over capacity only until this split.
			if (size <= maxNodesExternal) return null;

			//Expand
			//******************************************
			//Calc sizes
			int size0 = size / 2;
			// Example with capacity 20: 21 items give size0 = 10 for the new leaf and 11 kept
			// here, so the cut point is the 12th item.
			this.size = size - size0;

			//Search point to cut the current list
			ListItem cut_point = _first;
			int ss = this.size;
			while (ss != 0) {
				cut_point = cut_point.Next;
				ss--;
			}
			// The new leaf starts at the cut item, so its smallest key is larger than every key
			// kept here.
			return new NodeExternal(cut_point, size0);
		}

		@Override
		protected ListItem getFirst() {
			return _first;
		}

		@Override
		protected ListItem search(long key) {
			// Returns the last item whose key is not above the given key, or null if the key is
			// below this leaf's first item.
			ListItem current = _first;

			//Gets the highest item whose key is below the given key
			ListItem smaller = null;

			if (current == null) return null;
			else {
				//Is the key a part of the node?			 
				int res_0 = compare(key, current.Key);
				//If smaller, not included
				if (res_0 < 0) return null;

				//Search for the place
				while (current != null) {
					int res = compare(key, current.Key);
					//If smaller, not included
					if (res < 0) return smaller;

					//All good, check the next
					smaller = current;
					current = current.Next;
				}
			}

			return smaller;
		}

		public String toString() {
			ListItem actual = _first;
			// Stops after size items because the list continues into the next leaf.
			int ss = size;
			String res = "";
			while (ss != 0) {
				if (!res.isEmpty()) res += ",";
				res += actual.Value;
				actual = actual.Next;
				ss--;
			}
			return "(" + res + ")";
		}
	}

	class NodeInternal extends Node {
		private final InternalItem first;

		/**
		 * New root over two nodes; keys below right's smallest key go left.
		 */
		protected NodeInternal(Node left, Node right) {
			super(left._smallestKey);
			first = new InternalItem(left, new InternalItem(right, null));
			size = 2;
		}

		protected NodeInternal(InternalItem li, int size) {
			super(li.lowestKey);
			first = li;
			this.size = size;
		}

		class InternalItem {
			protected final long lowestKey;
			protected final Node child;
			protected InternalItem next;

			protected InternalItem(Node child, InternalItem next) {
				lowestKey = child._smallestKey;
				this.child = child;
				this.next = next;
			}
		}

		private int size;


		//Detects the entity where the new item should be added
		private InternalItem findInsertionPoint(long key) {


			//Walk through all items to find the suitable index, to find suitable child to add
			InternalItem last = first;
			// Picks the last child whose lowest key is not above key. Keys below the second
			// child's lowest key always go to the first child. Null means key equals a later
			// child's smallest key, which that child already stores.
			while (last.next != null) {

				int res_0 = compare(key, last.next.lowestKey);
				//If the value is the same as a child, it is included
				if (res_0 == 0) return null;
				//If >=, current is valid
				if (res_0 < 0) break;

				last = last.next;
			}

			return last;
		}

		@Override
		protected boolean addNoExpand(long key, TValue obj) {
			//Walk through all items to find the suitable index
			InternalItem last = findInsertionPoint(key);
			if (last == null) return true; // Key already inside

			//finally, add to the correct child
			return last.child.addNoExpand(key, obj);
		}

		@Override
		protected Node addMayExpand(long key, TValue obj) {

			//Walk through all items to find the suitable index
			InternalItem last = findInsertionPoint(key);
			if (last == null) return null;// Key already inside; not added

			//finally, add to the correct child
			Node new_node = last.child.addMayExpand(key, obj);

			//Optimistic case, nothing else to do. Otherwise, new child must be added
			if (new_node == null) return null;

			//New node has to be added, it has another, bigger than previous one
			last.next = new InternalItem(new_node, last.next);

			//Has it to be expanded?
			size++;
			// Split as for leaves. With 21 children, 11 stay here and the 10 from the 12th child
			// on move to the new node.
			if (size <= maxNodesInternal) return null;

			//Expand this
			//******************************************
			//Calc sizes
			int size0 = size / 2;
			size = size - size0;

			//Search point to cut the current list
			InternalItem cut_point = first;
			int ss = size - 1;
			while (ss != 0) {
				cut_point = cut_point.next;
				ss--;
			}
			InternalItem initial_smallest = cut_point.next;
			cut_point.next = null;
			return new NodeInternal(initial_smallest, size0);
		}

		@Override
		protected ListItem getFirst() {
			// The leftmost leaf holds the smallest key.
			return first.child.getFirst();
		}

		@Override
		protected ListItem search(long key) {
			//Walk through all items to find the suitable index
			InternalItem last = first;

			//Is the key a part of the node?			 
			int res_0 = compare(key, last.lowestKey);
			//If smaller, not included
			if (res_0 < 0) return null;

			//Search for the place
			while (last.next != null) {
				int res_1 = compare(key, last.next.lowestKey);
				//If >=, current is valid
				if (res_1 < 0) break;
				last = last.next;
			}

			//finally, search in the correct child
			return last.child.search(key);
		}

		public String toString() {
			InternalItem actual = first;
			String res = "";
			while (actual != null) {
				if (!res.isEmpty()) res += ",";
				res += actual.child;
				actual = actual.next;
			}
			return "[" + res + "]";
		}
	}
}
