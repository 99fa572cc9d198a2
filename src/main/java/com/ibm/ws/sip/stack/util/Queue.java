/*
 * Keeps items in a circular array: m_head marks the oldest item, the next free slot is m_head plus
 * m_size modulo the length, and add doubles the array when it is full.
 */
package com.ibm.ws.sip.stack.util;

/**
 * A growable first-in first-out queue; not thread-safe.
 */
public class Queue<T>
{
	/** Ring buffer of the items. */
	private Object[] m_items;

	/** Index of the head item. */
	private int m_head;

	/** Number of items. */
	private int m_size;

	/** Create an empty queue with the given initial capacity. */
	public Queue(int initialCapacity)
	{
		m_items = new Object[initialCapacity];
	}

	/** Add an item at the tail. */
	public void add(T item)
	{
		// Growing to 2 * m_size + 1 lets a zero initial capacity grow to 1; the copy unrolls the
		// ring so the head lands at index 0, so length 3 with head 2 copies slots 2, 0, 1 into
		// slots 0, 1, 2 of a length-7 array.
		if (m_size == m_items.length)
		{
			Object[] items = new Object[2 * m_size + 1];
			for (int i = 0; i < m_size; ++i)
			{
				items[i] = m_items[(m_head + i) % m_size];
			}
			m_items = items;
			m_head = 0;
		}
		m_items[(m_head + m_size) % m_items.length] = item;
		++m_size;
	}

	/** Get the head item, or null if the queue is empty. */
	@SuppressWarnings("unchecked")
	public T peek()
	{
		// A stored null item reads here the same as an empty queue; isEmpty tells the two apart.
		return m_size == 0 ? null : (T)m_items[m_head];
	}

	/** Remove and return the head item, or null if the queue is empty. */
	public T remove()
	{
		T item = peek();
		if (m_size > 0)
		{
			// Clearing the slot drops the queue's reference, so the removed item can be collected.
			m_items[m_head] = null;
			m_head = (m_head + 1) % m_items.length;
			--m_size;
		}
		return item;
	}

	/** Check if the queue is empty. */
	public boolean isEmpty()
	{
		return m_size == 0;
	}

	/** Get the number of items. */
	public int size()
	{
		return m_size;
	}
}
