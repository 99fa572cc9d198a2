package com.ibm.ws.sip.stack.util;

import com.ibm.protocol.util.config.PooledByteBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * This class defines many static methods that are used in parsing operations.
 * It should be considered private to the SIP stack.
 */
public class StringUtils
{
	/**
	 * Check for equality of two sequences of chars. Works regardless of
	 * underlying content.
	 */
	public static boolean equals(CharSequence a, CharSequence b)
	{
		if (a == b)
		{
			return true;
		}
		if (a == null || b == null)
		{
			return false;
		}
		int i, n = a.length();
		if (b.length() != n)
		{
			return false;
		}
		for (i = 0; i < n; ++i)
		{
			char ca = a.charAt(i);
			char cb = b.charAt(i);
			if (ca != cb)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Check for case insensitive equality of two sequences of chars. Works
	 * regardless of underlying content.
	 */
	public static boolean equalsIgnoreCase(CharSequence a, CharSequence b)
	{
		if (a == b)
		{
			return true;
		}
		if (a == null || b == null)
		{
			return false;
		}
		int i, n = a.length();
		if (b.length() != n)
		{
			return false;
		}
		for (i = 0; i < n; ++i)
		{
			char ca = a.charAt(i);
			char cb = b.charAt(i);
			// Both mappings are checked, because some characters match in only one of upper or
			// lower case.
			if (ca != cb && Character.toUpperCase(ca) != Character.toUpperCase(cb) && Character.toLowerCase(ca) != Character.toLowerCase(cb))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Check if sequence of characters is equal to the given byte array and
	 * optional offset.
	 */
	public static boolean equals(byte[] a, int aOffset, int aLength, CharSequence b)
	{
		int aIndex, bIndex;
		// aLength becomes an end index here. A null b counts as empty, so it matches only when the
		// byte range is empty.
		for (aIndex = aOffset, bIndex = 0, b = (b == null) ? "" : b, aLength = aLength + aOffset; bIndex < b.length(); ++bIndex)
		{
			char c2 = b.charAt(bIndex);
			if (aIndex >= aLength)
			{
				return false;
			}
			int l;
			int c1;
			byte c0 = a[aIndex];
			l = Utf8.utf8size(c0);
			if (l == 1)
			{
				c1 = c0;
			}
			else
			{
				c1 = Utf8.utf8char(a, aIndex, aLength - aIndex);
			}
			// Step past every byte of the encoded character, as sized from its lead byte.
			aIndex += l;
			if (c1 != c2)
			{
				return false;
			}
		}
		// Leftover bytes after all of b is matched mean a is longer, so the two are unequal.
		return aIndex == aLength;
	}

	/**
	 * Check if sequence of characters is case insensitive equal to the given
	 * byte array and optional offset.
	 */
	public static boolean equalsIgnoreCase(byte[] a, int aOffset, int aLength, CharSequence b)
	{
		int aIndex, bIndex;
		for (aIndex = aOffset, bIndex = 0, b = (b == null) ? "" : b, aLength = aLength + aOffset; bIndex < b.length(); ++bIndex)
		{
			char c2 = b.charAt(bIndex);
			if (aIndex >= aLength)
			{
				return false;
			}
			int l;
			byte c0 = a[aIndex];
			l = Utf8.utf8size(c0);
			if (l == 1)
			{
				int c1 = c0;
				if (c1 != c2 && Character.toUpperCase(c1) != Character.toUpperCase(c2) && Character.toLowerCase(c1) != Character.toLowerCase(c2))
				{
					return false;
				}
			}
			else
			{
				int c1 = Utf8.utf8char(a, aIndex, aLength - aIndex);
				if (c1 != c2 && Character.toUpperCase(c1) != Character.toUpperCase(c2) && Character.toLowerCase(c1) != Character.toLowerCase(c2))
				{
					return false;
				}
			}
			aIndex += l;
		}
		return aIndex == aLength;
	}

	/**
	 * Check if a sequence of characters representing an integer is equal to the
	 * given value.
	 */
	public static boolean equals(int value, CharSequence seq)
	{
		int i, len = seq.length();
		if (value == 0)
		{
			// Zero needs its own case: the digit loop would accept "00" or "000". Only a lone "0"
			// matches.
			return len == 1 && seq.charAt(0) == '0';
		}
		for (i = len - 1; i >= 0; --i)
		{
			int c = seq.charAt(i) - '0';
			if (value % 10 != c)
			{
				return false;
			}
			value /= 10;
		}
		// Digits left in value mean seq was shorter than the number.
		if (value > 0)
		{
			return false;
		}
		return true;
	}

	/**
	 * Utility method to calculate hash code. The hash code is calculated as:
	 * previous * 31 + value.
	 */
	public static int hashCode(int previous, int value)
	{
		return previous * 31 + value;
	}

	/**
	 * Utility method to calculate hash code. The hash code is calculated as:
	 * previous * 31 + value.
	 */
	public static long longHashCode(long previous, int value)
	{
		return previous * 31 + value;
	}

	/**
	 * Calculate case sensitive hash code for sequence of characters.
	 * 
	 * @see hashCode(int, int)
	 */
	public static int hashCode(CharSequence text)
	{
		// A null text hashes as 0, the same as an empty one. For a String, the result equals
		// String.hashCode.
		if (text == null)
		{
			return 0;
		}
		int i, len = text.length();
		int hash = 0;
		for (i = 0; i < len; ++i)
		{
			int c = text.charAt(i);
			hash = hashCode(hash, c);
		}
		return hash;
	}

	/**
	 * Calculate case sensitive hash code for sequence of characters.
	 * 
	 * @see hashCode(long, int)
	 */
	public static long longHashCode(CharSequence text)
	{
		if (text == null)
		{
			return 0;
		}
		int i, len = text.length();
		// Same 31-based formula, but in 64 bits, so long texts wrap later than the int version.
		long hash = 0;
		for (i = 0; i < len; ++i)
		{
			int c = text.charAt(i);
			hash = longHashCode(hash, c);
		}
		return hash;
	}

	/**
	 * Calculate case insensitive hash code for sequence of characters.
	 * 
	 * @see hashCode(int, int)
	 */
	public static int hashCodeUpperCase(CharSequence text)
	{
		if (text == null)
		{
			return 0;
		}
		int i, len = text.length();
		int hash = 0;
		for (i = 0; i < len; ++i)
		{
			char c = text.charAt(i);
			hash = hashCode(hash, Character.toUpperCase(c));
		}
		return hash;
	}

	/**
	 * Calculate case insensitive hash code for sequence of characters.
	 * 
	 * @see hashCode(int, int)
	 */
	public static int hashCodeLowerCase(CharSequence text)
	{
		if (text == null)
		{
			return 0;
		}
		int i, len = text.length();
		int hash = 0;
		for (i = 0; i < len; ++i)
		{
			char c = text.charAt(i);
			hash = hashCode(hash, Character.toLowerCase(c));
		}
		return hash;
	}

	/** Calculate case sensitive hash code for utf8 chars in byte array. */
	public static int hashCode(byte[] array, int offset, int len)
	{
		int i, hash = 0;
		int end = offset + len;
		int l;
		for (i = offset; i < end; i += l)
		{
			int c;
			byte c0 = array[i];
			l = Utf8.utf8size(c0);
			// If the lead byte gives no size, the byte is hashed as is and only one byte is
			// consumed.
			if (l == -1)
			{
				c = c0;
				l = 1;
			}
			else
			{
				c = Utf8.utf8char(array, i, end - i, l);
				// If decoding fails, fall back to the raw lead byte, so the hash still covers
				// every position.
				if (c == -1)
				{
					c = c0;
					l = 1;
				}
			}
			hash = hashCode(hash, c);
		}
		return hash;
	}

	/** Calculate hash code for the decimal digits of an integer. */
	public static int hashCode(int value)
	{
		// div becomes the largest power of ten not above value. For 305 that is 100, so
		// '3','0','5' are hashed in order, the same as hashCode("305"). A value of 0 hashes the
		// single char '0'.
		int div = 1;
		int rest = value;
		while ((rest /= 10) > 0)
		{
			div *= 10;
		}
		int hash = 0;
		for (; div > 0; div /= 10)
		{
			int digit = value / div;
			hash = hashCode(hash, (char)('0' + digit));
			value -= digit * div;
		}
		return hash;
	}

	/**
	 * Expects 0 to 15. Digits 10 to 15 come out upper case, 'A' to 'F'.
	 */
	public static char hex(int i)
	{
		if (i < 10)
		{
			return (char)('0' + i);
		}
		return (char)('A' + i - 10);
	}

	/** Convert hex nibble to an int. Returns -1 if not hex nibble. */
	public static int hex(byte b)
	{
		if ('0' <= b && b <= '9')
		{
			return b - '0';
		}
		if ('a' <= b && b <= 'f')
		{
			return b - 'a' + 10;
		}
		if ('A' <= b && b <= 'F')
		{
			return b - 'A' + 10;
		}
		return -1;
	}

	/** Get the floor of log2 of given number. */
	public static int log2(int n)
	{
		// Both 0 and 1 give 0; 11 gives 3.
		int i = 0;
		while ((n /= 2) > 0)
		{
			++i;
		}
		return i;
	}

	/**
	 * Get the first power of two greater than or equal to the given number. For
	 * example, 11 will turn to 16, 16 will stay 16, 17 will turn to 32.
	 */
	public static int binaryRoundup(int n)
	{
		// For 11: log2 is 3, r is 8, which is below 11, so the result is 16. Inputs of 1 or less
		// give 1.
		int r = 1 << log2(n);
		if (r < n)
		{
			r = 2 * r;
		}
		return r;
	}

	/**
	 * Append char to appendable. No need to wrap exceptions in
	 * RuntimeException.
	 */
	public static Appendable append(Appendable a, char c)
	{
		try
		{
			a.append(c);
			return a;
		}
		catch (IOException ex)
		{
			// IOException is rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Append byte to appendable. No need to wrap exceptions in
	 * RuntimeException.
	 */
	public static Appendable append(Appendable a, byte c)
	{
		// A PooledByteBuffer takes the raw byte. Any other appendable gets the byte widened to a
		// char.
		if (a instanceof PooledByteBuffer)
		{
			((PooledByteBuffer)a).put(c);
		}
		else
		{
			try
			{
				a.append((char)c);
			}
			catch (IOException ex)
			{
				throw new RuntimeException(ex);
			}
		}
		return a;
	}

	/**
	 * Append sequence to appendable. No need to wrap exceptions in
	 * RuntimeException.
	 */
	public static Appendable append(Appendable a, CharSequence csq)
	{
		try
		{
			a.append(csq);
			return a;
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Append sequence to appendable. No need to wrap exceptions in
	 * RuntimeException.
	 */
	public static Appendable append(Appendable a, CharSequence csq, int start, int end)
	{
		try
		{
			a.append(csq, start, end);
			return a;
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public static Appendable appendUpperCase(Appendable a, CharSequence s)
	{
		int i, n = s.length();
		for (i = 0; i < n; ++i)
		{
			append(a, Character.toUpperCase(s.charAt(i)));
		}
		return a;
	}

	public static Appendable appendLowerCase(Appendable a, CharSequence s)
	{
		int i, n = s.length();
		for (i = 0; i < n; ++i)
		{
			append(a, Character.toLowerCase(s.charAt(i)));
		}
		return a;
	}

	/**
	 * Append integer to appendable. No need to wrap exceptions in
	 * RuntimeException.
	 */
	public static Appendable append(Appendable a, int num)
	{
		return append(a, num, 0);
	}

	/**
	 * Append integer to appendable. No need to wrap exceptions in
	 * RuntimeException.
	 */
	public static Appendable append(Appendable a, int num, int minLength)
	{
		if (num < 0)
		{
			append(a, '-');
			num = -num;
		}
		appendPositiveNumber(a, num, minLength);
		return a;
	}

	private static void appendPositiveNumber(Appendable a, int num, int minLength)
	{
		// The recursion emits the most significant digit first. minLength drops by one per digit,
		// and the leading zero padding is written before the top digit. So 7 with minLength 3
		// gives "007", and 0 gives "0".
		char c = (char)('0' + num % 10);
		num = num / 10;
		if (num > 0)
		{
			appendPositiveNumber(a, num, minLength - 1);
		}
		else
		{
			for (--minLength; minLength > 0; --minLength)
			{
				append(a, '0');
			}
		}
		append(a, c);
	}

	/**
	 * Append hex integer to appendable. No need to wrap exceptions in
	 * RuntimeException.
	 */
	public static Appendable appendHex(Appendable a, int num)
	{
		return appendHex(a, num, 0);
	}

	/**
	 * Append hex integer to appendable. No need to wrap exceptions in
	 * RuntimeException.
	 */
	public static Appendable appendHex(Appendable a, int num, int minLength)
	{
		if (num < 0)
		{
			append(a, '-');
			num = -num;
		}
		appendPositiveHexNumber(a, num, minLength);
		return a;
	}

	private static void appendPositiveHexNumber(Appendable a, int num, int minLength)
	{
		// Same scheme in base 16. 255 with minLength 4 gives "00FF".
		char c = hex(num % 16);
		num = num / 16;
		if (num > 0)
		{
			appendPositiveHexNumber(a, num, minLength - 1);
		}
		else
		{
			for (--minLength; minLength > 0; --minLength)
			{
				append(a, '0');
			}
		}
		append(a, c);
	}

	/**
	 * Append long to appendable. No need to wrap exceptions in
	 * RuntimeException.
	 */
	public static Appendable append(Appendable a, long num)
	{
		return append(a, num, 0);
	}

	/**
	 * Append long to appendable. No need to wrap exceptions in
	 * RuntimeException.
	 */
	public static Appendable append(Appendable a, long num, int minLength)
	{
		try
		{
			if (num < 0)
			{
				a.append('-');
				num = -num;
			}
			appendPositiveNumber(a, num, minLength);
			return a;
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	private static void appendPositiveNumber(Appendable a, long num, int minLength)
	{
		char c = (char)('0' + num % 10);
		num = num / 10;
		if (num > 0)
		{
			appendPositiveNumber(a, num, minLength - 1);
		}
		else
		{
			for (--minLength; minLength > 0; --minLength)
			{
				append(a, '0');
			}
		}
		append(a, c);
	}

	/**
	 * Append hex long to appendable. No need to wrap exceptions in
	 * RuntimeException.
	 */
	public static Appendable appendHex(Appendable a, long num)
	{
		return appendHex(a, num, 0);
	}

	/**
	 * Append hex long to appendable. No need to wrap exceptions in
	 * RuntimeException.
	 */
	public static Appendable appendHex(Appendable a, long num, int minLength)
	{
		if (num < 0)
		{
			append(a, '-');
			num = -num;
		}
		appendPositiveHexNumber(a, num, minLength);
		return a;
	}

	private static void appendPositiveHexNumber(Appendable a, long num, int minLength)
	{
		char c = hex((int)(num % 16));
		num = num / 16;
		if (num > 0)
		{
			appendPositiveHexNumber(a, num, minLength - 1);
		}
		else
		{
			for (--minLength; minLength > 0; --minLength)
			{
				append(a, '0');
			}
		}
		append(a, c);
	}

	/**
	 * Append float to appendable. No need to wrap exceptions in
	 * RuntimeException.
	 */
	public static Appendable append(Appendable a, float x)
	{
		/*
		 * This method produces a sequence of char's that is regardless of the
		 * used locale.
		 */
		if (x == Float.POSITIVE_INFINITY)
		{
			append(a, "Infinity");
		}
		else if (x == Float.NEGATIVE_INFINITY)
		{
			append(a, "-Infinity");
		}
		else if (Float.isNaN(x))
		{
			append(a, "NaN");
		}
		else if (0.001f <= x && x < 1e7f)
		{
			append(a, Float.toString(x));
		}
		else if (-1e7f < x && x <= -0.001f)
		{
			append(a, Float.toString(x));
		}
		else
		{
			// Zero falls below 0.001, so it lands here. The == test matches -0.0f too, so both
			// zeros print as "0".
			if (x == 0.0f || x == -0.0f)
			{
				append(a, '0');
				return a;
			}
			if (x < 0.0f)
			{
				x = -x;
				append(a, '-');
			}
			String t = Float.toString(x);
			int k = t.indexOf('E');
			// Float.toString gives "d.dddEn": one digit, a '.', fraction digits up to index k,
			// then the exponent. For "1.23E7", k is 4 and the mantissa is 123.
			long mantissa = t.charAt(0) - '0';
			for (int i = 2; i < k; ++i)
			{
				mantissa = mantissa * 10 + (t.charAt(i) - '0');
			}
			int exp = 0;
			boolean neg = false;
			for (int i = k + 1, n = t.length(); i < n; ++i)
			{
				char c = t.charAt(i);
				if (c == '-')
				{
					neg = true;
				}
				else
				{
					exp = exp * 10 + (c - '0');
				}
			}
			if (neg)
			{
				// Eg. 123e-4 => 0.000123
				append(a, "0.");
				// For "1.23E-4", this gives "0.", then exp-1 = 3 zeros, then 123: "0.000123".
				for (int i = exp; i > 1; --i)
				{
					append(a, '0');
				}
				append(a, mantissa);
			}
			else
			{
				// Eg. 123e+4 => 1230000
				int preDecCount = k - 2;
				if (mantissa == 0)
				{
					// Eg. 0e+4 => 0
					preDecCount = 0;
				}
				append(a, mantissa);
				for (int i = exp; i > preDecCount; --i)
				{
					append(a, '0');
				}
			}
		}
		return a;
	}

	/**
	 * Append double to appendable. No need to wrap exceptions in
	 * RuntimeException.
	 */
	public static Appendable append(Appendable a, double x)
	{
		/*
		 * This method produces a sequence of char's that is regardless of the
		 * used locale.
		 */
		if (x == Double.POSITIVE_INFINITY)
		{
			append(a, "Infinity");
		}
		else if (x == Double.NEGATIVE_INFINITY)
		{
			append(a, "-Infinity");
		}
		else if (Double.isNaN(x))
		{
			append(a, "NaN");
		}
		else if (0.001 <= x && x < 1e7)
		{
			append(a, Double.toString(x));
		}
		else if (-1e7 < x && x <= -0.001)
		{
			append(a, Double.toString(x));
		}
		else
		{
			if (x == 0.0 || x == -0.0)
			{
				append(a, '0');
				return a;
			}
			if (x < 0.0)
			{
				x = -x;
				append(a, '-');
			}
			String t = Double.toString(x);
			int k = t.indexOf('E');
			// Same layout as the float case, from Double.toString. For "4.5E-7" the mantissa is
			// 45, and the output is "0." plus six zeros plus 45.
			long mantissa = t.charAt(0) - '0';
			for (int i = 2; i < k; ++i)
			{
				mantissa = mantissa * 10 + (t.charAt(i) - '0');
			}
			int exp = 0;
			boolean neg = false;
			for (int i = k + 1, n = t.length(); i < n; ++i)
			{
				char c = t.charAt(i);
				if (c == '-')
				{
					neg = true;
				}
				else
				{
					exp = exp * 10 + (c - '0');
				}
			}
			if (neg)
			{
				// Eg. 123e-4 => 0.000123
				append(a, "0.");
				for (int i = exp; i > 1; --i)
				{
					append(a, '0');
				}
				append(a, mantissa);
			}
			else
			{
				// Eg. 123e+4 => 1230000
				int preDecCount = k - 2;
				if (mantissa == 0)
				{
					// Eg. 0e+4 => 0
					preDecCount = 0;
				}
				append(a, mantissa);
				for (int i = exp; i > preDecCount; --i)
				{
					append(a, '0');
				}
			}
		}
		return a;
	}

	/**
	 * Append java style Locale to appendable. No need to wrap exceptions in
	 * RuntimeException.
	 */
	public static Appendable append(Appendable a, Locale locale)
	{
		String language = locale.getLanguage();
		String variant = locale.getVariant();
		String country = locale.getCountry();
		// Output order is language, then country, then variant, each joined by '-'. Empty parts
		// are skipped along with their '-'.
		StringUtils.append(a, language);
		if (country != null && country.length() > 0)
		{
			StringUtils.append(a, '-');
			StringUtils.append(a, country);
		}
		if (variant != null && variant.length() > 0)
		{
			StringUtils.append(a, '-');
			StringUtils.append(a, variant);
		}
		return a;
	}

	/**
	 * Escape the char in web browser style where '_' is escaped as "%5F".
	 */
	public static Appendable escape(Appendable a, char c)
	{
		// Only the low eight bits of c are encoded. '_' (0x5F) gives "%5F".
		int high = (c & 0xf0) >> 4;
		int low = c & 0x0f;
		char hi = StringUtils.hex(high);
		char lo = StringUtils.hex(low);
		append(a, '%');
		append(a, hi);
		append(a, lo);
		return a;
	}

	/** Dump in hex dump style. */
	public static Appendable hexDump(Appendable a, byte[] array, int pos, int len)
	{
		int i, n = 16;
		int cnt = 0;
		while (len > 0)
		{
			// The offset column counts from 0 at pos, not from array index 0. It is padded to four
			// hex digits.
			appendPositiveHexNumber(a, cnt, 4);
			append(a, ' ');
			append(a, ' ');
			int lim = len > n ? n : len;
			for (i = 0; i < lim; ++i)
			{
				appendPositiveHexNumber(a, array[pos + i] & 0xff, 2);
				// A ':' after the eighth byte splits the sixteen bytes into two halves.
				append(a, i == 7 ? ':' : ' ');
			}
			// Each missing byte on a short last line is padded with three spaces, so the text
			// column lines up with full lines.
			while (i < n)
			{
				append(a, ' ');
				append(a, ' ');
				append(a, ' ');
				++i;
			}
			append(a, ' ');
			for (i = 0; i < lim; ++i)
			{
				char c = byteToPrintableChar(array[pos + i]);
				append(a, c);
			}
			append(a, '\r');
			append(a, '\n');
			len -= lim;
			pos += lim;
			cnt += lim;
		}
		return a;
	}

	private static char byteToPrintableChar(byte b)
	{
		// Java bytes are signed, so values 0x80 and up are negative here and print as '.'.
		if (32 <= b && b <= 126)
		{
			return (char)b;
		}
		return '.';
	}

	/** Dump in one line style. */
	public static Appendable hexDumpOneLine(Appendable a, byte[] array, int pos, int len)
	{
		int i;
		for (i = 0; i < len; ++i)
		{
			// Each byte is masked to 0 to 255 and written as two hex digits. Bytes are separated
			// by single spaces, with no trailing space.
			appendHex(a, array[pos + i] & 0xff, 2);
			if (i < len - 1)
			{
				append(a, ' ');
			}
		}
		return a;
	}

	/** Dump by constructing a java string from the bytes. */
	public static Appendable stringDump(Appendable a, byte[] array, int pos, int len)
	{
		int i;
		for (i = pos; i < pos + len; ++i)
		{
			append(a, array[i]);
		}
		return a;
	}


	/** Dump by constructing a java string from the bytes. */
	public static Appendable stringDump(Appendable a, ByteBuffer buf)
	{
		// Reading moves the position, so it is restored afterwards and the caller's buffer is left
		// unconsumed.
		int pos = buf.position();
		while (buf.remaining() > 0)
		{
			append(a, buf.get());
		}
		buf.position(pos);
		return a;
	}


	/** Append by constructing a java string from the bytes. */
	public static Appendable append(Appendable a, byte[] array, int pos, int len)
	{
		int i;
		for (i = pos; i < pos + len; ++i)
		{
			append(a, array[i]);
		}
		return a;
	}
}
