package com.nordania.spatialManager;

/**
 * Helper class to store double values in a linked list structure
 * <p>
 * This is a fixed-size singly linked list whose values start at zero. The size of the list needs to be defined when creating a new object.
 * <p>
 * New values are added with the method {@link LinkedList#pushPop}, which drops the first value and appends the new one at the end.
 *
 */
public class LinkedList {
	public class Item {
		double value;
		Item next;
		public Item(double d) {
			value = d;
			next = null;
		}
	}
	/**
	 * head holds the oldest value and tail the newest.
	 */
	private Item head;
	private Item tail;
	private int size;

	/**
	 * Class constructor.
	 * <p>
	 * This will create a new list with the required size, with all its values set to zero.
	 * <p>
	 * @param size amount of values the linked list will be capable of storing.
	 */
	public LinkedList(int size) {
		// At least one node always exists, so pushPop works even when size is below 1.
		head = new Item(0);
		Item i = head;
		for (int x = 1; x < size; x++) {
			Item j = new Item(0);
			i.next = j;
			i = i.next;
		}
		tail = i;
		this.size = size;
	}

	/**
	 * Method that adds a new value to the end of the linked list and removes the head (first element) from the list.
	 * <p>
	 * Infinite and NaN values are stored as zero.
	 * <p>
	 * @param value the value to be added to the list.
	 */
	public void pushPop(double value) {
		// The old head node is reused as the new tail, so no node is allocated after construction
		// and the length never changes.
		tail.next = head;
		tail = tail.next;
		head = head.next;
		if (Double.isInfinite(value) || Double.isNaN(value))
			tail.value = 0;
		else
			tail.value = value;
		tail.next = null;
	}

	/**
	 * Method that resets all the values stored in the list to zero.
	 * <p>
	 * The size of the list is kept.
	 */
	public void clear() {
		fill(0);
	}

	/**
	 * Method that fills all the values stored in the list with the desired value.
	 * <p>
	 * This is implemented as adding the same value until it completes a full round through the list.
	 * <p>
	 * @param value the value to be added until all the levels have been modified.
	 */
	public void fill(double value) {
		// Each of the size pushes replaces one node's value, oldest first, until every node holds
		// the new value.
		for (int i = 0; i < size; i++)
			pushPop(value);
	}

	/**
	 * Method that returns the value saved at the end of the linked list.
	 * <p>
	 * @return the last value stored in the list.
	 */
	public double peek() {
		return tail.value;
	}

	/**
	 * Method that returns the size of the list.
	 * <p>
	 * @return number of entries this list can store.
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Method that returns the list as an array of double values.
	 * <p>
	 * @return a array of doubles with all the values of the list.
	 */
	public double[] getArray() {
		// Returns a new array with the oldest value first; for example, a size-3 list after
		// pushPop of 1, 2, 3 and 4 gives [2, 3, 4].
		double array[] = new double[size];
		Item item = head;
		for (int i = 0; i < size; i++) {
			array[i] = item.value;
			item = item.next;
		}
		return array;
	}
}
