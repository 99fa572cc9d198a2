/*
 * Builds Locale objects from language, country and variant text, caching them without expiry under
 * the list of the three strings.
 */
package com.ibm.ws.sip.stack.util;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A cache of locales, keyed by language, country and variant.
 */
public class LocaleCache extends LruCache<List<String>, Locale>
{
	/** Create a cache of at most capacity entries. */
	public LocaleCache(int capacity)
	{
		super(capacity, -1);
	}

	/** Get the locale of language, country and variant. */
	public Locale get(CharSequence language, CharSequence country, CharSequence variant)
	{
		// Converting each part to String makes the key compare by text, so a StringBuilder and a
		// String holding en and US reach the same entry.
		List<String> key = Arrays.asList(language.toString(), country.toString(), variant.toString());
		Locale locale = find(key);
		return locale != null ? locale : keep(key, new Locale(key.get(0), key.get(1), key.get(2)));
	}
}
