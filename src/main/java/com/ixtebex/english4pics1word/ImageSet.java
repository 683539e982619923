/*
 * Names one picture set and gets its images through GameState.getImageUri, passing the lowercased
 * name as the file prefix.
 */
package com.ixtebex.english4pics1word;

import android.content.Context;
import android.net.Uri;

public class ImageSet {

	public String name = "";
	
	public ImageSet(String aName) {
		name = aName;
	}
	
	public Uri getImageUri(Context context, int index, boolean daily) {
		return GameState.getImageUri(context, name.toLowerCase(), index, daily);
	}
}
