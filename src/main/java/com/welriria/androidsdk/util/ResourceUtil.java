/*
 * Looks resource ids up at runtime in the host app's package.
 */
package com.welriria.androidsdk.util;

import android.content.Context;

/**
 * The SDK's resources live in the host app, so they are found by name rather than through R.
 */
public class ResourceUtil {

	public static int getResourcesIdByName(Context context, String type, String name) {
		// Returns 0 when no resource of that type and name exists.
		return context.getResources().getIdentifier(name, type,
				context.getPackageName());
	}
}
