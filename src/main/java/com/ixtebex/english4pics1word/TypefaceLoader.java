/*
 * Loads asset fonts by path and keeps each in a static table; a failed load returns null, caches
 * nothing and is retried on the next call.
 */
package com.ixtebex.english4pics1word;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceLoader {
	/** Cache of loaded typefaces, keyed by asset path */
	private static Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();

	public static Typeface loadTypeface(final String TYPEFACE, final Context c) {
		Typeface t = typefaceCache.get(TYPEFACE);
		if (t == null) {
			try {
				t = Typeface.createFromAsset(c.getAssets(), TYPEFACE);
			} catch (Exception e) {
				return null;
			}
			typefaceCache.put(TYPEFACE, t);
		}
		return t;
	}
}
