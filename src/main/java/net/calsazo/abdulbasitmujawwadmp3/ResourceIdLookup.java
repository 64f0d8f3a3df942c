/*
 * Lookups fall back instead of failing: getId tries a per-screen string, then the app's label,
 * then R.string.app_name.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.content.Context;

/** Looks up the app's name strings by resource id. */
public class ResourceIdLookup {

	/** Id of the app's own name (its label), the fallback for a track with no title. */
	public static int lookupDefault(Context context) {
		int id = context.getApplicationInfo().labelRes;
		// labelRes is 0 when the manifest label is literal text or absent.
		return id != 0 ? id : R.string.app_name;
	}

	/** The string with this id, "" for no id. */
	public static String lookupString(Context context, int id) {
		return id > 0 ? context.getString(id) : "";
	}

	/** Id of the title string of a screen, given its class name ("<Class>_activity_title"). */
	public static int getId(Context context, String className) {
		// For "a.b.PlayerActivity" this yields "PlayerActivity". With no dot, lastIndexOf returns
		// -1, so the whole name is kept.
		String simpleName = className.substring(className.lastIndexOf('.') + 1);
		int id = context.getResources().getIdentifier(simpleName + "_activity_title", "string", context.getPackageName());
		// getIdentifier returns 0 when no such string exists.
		return id != 0 ? id : lookupDefault(context);
	}
}
