/*
 * Tells IP literals from host names by their text alone. isIpAddress strips brackets, hands text
 * without colons to isIpv4, and splits IPv6 text at its single "::". groups then counts the hex
 * groups on each side, and only the rightmost part may be an embedded IPv4 address.
 */
package com.ibm.ws.sip.stack.util;

import java.util.regex.Pattern;

/**
 * Static methods on IP address text.
 */
public class AddressUtils
{
	/** One decimal part of an IPv4 address. */
	private static final Pattern DECIMAL = Pattern.compile("[0-9]{1,3}");

	/** One hex group of an IPv6 address. */
	private static final Pattern HEX = Pattern.compile("[0-9a-fA-F]{1,4}");

	/**
	 * Check if host is an IPv4 or IPv6 literal (the latter optionally in [ ])
	 * rather than a host name. Never looks anything up.
	 */
	public static boolean isIpAddress(String host)
	{
		if (host.startsWith("[") && host.endsWith("]"))
		{
			host = host.substring(1, host.length() - 1);
		}
		if (host.indexOf(':') < 0)
		{
			return isIpv4(host);
		}
		// At most one "::", which stands for at least one zero group.
		int gap = host.indexOf("::");
		if (gap < 0)
		{
			return groups(host, true) == 8;
		}
		// A second "::" is refused: in 1:::2 the first gap is at index 1 and another starts at
		// index 2.
		if (host.indexOf("::", gap + 1) >= 0)
		{
			return false;
		}
		int left = gap == 0 ? 0 : groups(host.substring(0, gap), false);
		int right = gap + 2 == host.length() ? 0 : groups(host.substring(gap + 2), true);
		return left >= 0 && right >= 0 && left + right <= 7;
	}

	/** Check for four decimal parts of 0 to 255, separated by dots. */
	private static boolean isIpv4(String s)
	{
		// The -1 limit keeps trailing empty parts, so 1.2.3. yields four parts whose last one
		// fails the pattern.
		String[] parts = s.split("\\.", -1);
		if (parts.length != 4)
		{
			return false;
		}
		for (String part : parts)
		{
			// The pattern caps each part at three digits, so parseInt cannot overflow.
			if (!DECIMAL.matcher(part).matches() || Integer.parseInt(part) > 255)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Count the 16-bit groups in colon-separated hex text, where the last part
	 * may be a dotted IPv4 address (two groups) if v4Last. Returns -1 if
	 * invalid.
	 */
	private static int groups(String s, boolean v4Last)
	{
		String[] parts = s.split(":", -1);
		int count = 0;
		for (int i = 0; i < parts.length; ++i)
		{
			if (v4Last && i == parts.length - 1 && isIpv4(parts[i]))
			{
				count += 2;
			}
			else if (HEX.matcher(parts[i]).matches())
			{
				++count;
			}
			else
			{
				return -1;
			}
		}
		return count;
	}
}
