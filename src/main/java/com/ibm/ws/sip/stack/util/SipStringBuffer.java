/*
 * Holds chars in an array whose first m_length slots are the content; append grows the array,
 * while toCharArray and toString copy out exactly that prefix.
 */
package com.ibm.ws.sip.stack.util;

import java.util.Arrays;

/**
 * A growable buffer of chars.
 */
public class SipStringBuffer
{
	/** The chars; the first m_length are in use. */
	private char[] m_chars;

	/** Number of chars in use. */
	private int m_length;

	/** Create an empty buffer of the given initial capacity. */
	public SipStringBuffer(int capacity)
	{
		m_chars = new char[capacity];
	}

	/** Shorten the content to the given length (0 empties it). */
	public void setLength(int length)
	{
		// Only the count changes, so chars past the new length stay in the array until
		// overwritten.
		m_length = length;
	}

	/** Get the number of chars in the buffer. */
	public int length()
	{
		return m_length;
	}

	/** Append a char, growing the buffer if needed. */
	public void append(char c)
	{
		if (m_length == m_chars.length)
		{
			// Growing to 2 * m_length + 1 lets a zero-capacity buffer grow to 1, then 3, 7, 15.
			m_chars = Arrays.copyOf(m_chars, 2 * m_length + 1);
		}
		m_chars[m_length++] = c;
	}

	/** Get the content as a new array of length() chars. */
	public char[] toCharArray()
	{
		// The copy is separate from the buffer, so later appends or setLength calls leave it
		// unchanged.
		return Arrays.copyOf(m_chars, m_length);
	}

	/** Get the content as a string. */
	@Override
	public String toString()
	{
		return new String(m_chars, 0, m_length);
	}
}
