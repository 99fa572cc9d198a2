/*
 * Encodes chars as UTF-8 bytes into a ByteBuffer and decodes UTF-8 bytes into a SipStringBuffer.
 * Decoding works one sequence at a time: utf8size reads the sequence length from its lead byte,
 * utf8char assembles the code point, and utf8string moves the buffer position only after a whole
 * sequence has decoded.
 */
package com.ibm.ws.sip.stack.util;

import java.nio.ByteBuffer;

/**
 * Static methods that encode and decode UTF-8.
 */
public class Utf8
{
	/**
	 * Append a char as 1 to 3 bytes of UTF-8. A surrogate is encoded on its
	 * own, as 3 bytes.
	 */
	public static void append(ByteBuffer b, char c)
	{
		// Three ranges give 1, 2 or 3 bytes: é (0xE9) becomes 0xC3 0xA9 and € (0x20AC) becomes
		// 0xE2 0x82 0xAC. If the buffer fills in the middle of a char, put throws
		// BufferOverflowException and the bytes already written stay.
		if (c < 0x80)
		{
			b.put((byte)c);
		}
		else if (c < 0x800)
		{
			b.put((byte)(0xC0 | (c >> 6)));
			b.put((byte)(0x80 | (c & 0x3F)));
		}
		else
		{
			b.put((byte)(0xE0 | (c >> 12)));
			b.put((byte)(0x80 | ((c >> 6) & 0x3F)));
			b.put((byte)(0x80 | (c & 0x3F)));
		}
	}

	/** Append a string as UTF-8. */
	public static void append(ByteBuffer b, String s)
	{
		for (int i = 0; i < s.length(); ++i)
		{
			append(b, s.charAt(i));
		}
	}

	/** Append an array of chars as UTF-8. */
	public static void append(ByteBuffer b, char[] chars)
	{
		for (int i = 0; i < chars.length; ++i)
		{
			append(b, chars[i]);
		}
	}

	/**
	 * Decode UTF-8 from the buffer's position into target, up to the next NUL
	 * byte (left in the buffer) or the limit. Returns false if malformed.
	 */
	public static boolean utf8string(ByteBuffer b, SipStringBuffer target)
	{
		byte[] seq = new byte[4];
		while (b.hasRemaining())
		{
			int p = b.position();
			// An absolute get reads without moving the position, so a NUL or a bad sequence leaves
			// the position at its first byte.
			byte lead = b.get(p);
			if (lead == 0)
			{
				break;
			}
			int size = utf8size(lead);
			// A sequence cut off by the limit gives n below size, and a bad lead gives size -1 and
			// n -1; either way utf8char returns -1 and decoding stops with false, while chars
			// decoded before stay in target.
			int n = Math.min(size, b.remaining());
			for (int i = 0; i < n; ++i)
			{
				seq[i] = b.get(p + i);
			}
			int c = utf8char(seq, 0, n, size);
			if (c == -1)
			{
				return false;
			}
			// Code points above 0xFFFF need a surrogate pair, so F0 9F 98 80 decodes to 0x1F600
			// and appends two chars.
			if (c > 0xFFFF)
			{
				target.append(Character.highSurrogate(c));
				target.append(Character.lowSurrogate(c));
			}
			else
			{
				target.append((char)c);
			}
			b.position(p + size);
		}
		return true;
	}

	/**
	 * Get the length of the UTF-8 sequence that starts with the given byte, or
	 * -1 if the byte starts none.
	 */
	public static int utf8size(byte lead)
	{
		// Masking with 0xFF undoes sign extension, so 0x80 to 0xBF (continuation bytes) and 0xF8
		// to 0xFF start nothing.
		int u = lead & 0xFF;
		if (u < 0x80)
		{
			return 1;
		}
		if (u < 0xC0)
		{
			return -1;
		}
		if (u < 0xE0)
		{
			return 2;
		}
		if (u < 0xF0)
		{
			return 3;
		}
		if (u < 0xF8)
		{
			return 4;
		}
		return -1;
	}

	/**
	 * Decode the character at a[offset], with length bytes available. Returns
	 * -1 if the bytes form no UTF-8 sequence.
	 */
	public static int utf8char(byte[] a, int offset, int length)
	{
		return utf8char(a, offset, length, utf8size(a[offset]));
	}

	/**
	 * Decode the character at a[offset], with length bytes available and the
	 * sequence size known from utf8size. Returns -1 if the bytes form no UTF-8
	 * sequence.
	 */
	public static int utf8char(byte[] a, int offset, int length, int size)
	{
		// A sequence cut short (length below size) or a bad lead fails before any byte is read.
		if (size < 1 || length < size)
		{
			return -1;
		}
		// The lead byte keeps 7 bits for size 1, else 6 - size bits.
		int c = a[offset] & (size == 1 ? 0x7F : 0xFF >> (size + 1));
		for (int i = 1; i < size; ++i)
		{
			int x = a[offset + i];
			// Each following byte must have the form 10xxxxxx, and its low 6 bits are shifted in,
			// so C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
			if ((x & 0xC0) != 0x80)
			{
				return -1;
			}
			c = (c << 6) | (x & 0x3F);
		}
		return c;
	}
}
