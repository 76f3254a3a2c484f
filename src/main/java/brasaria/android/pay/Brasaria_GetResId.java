/*
 * Finds a string resource of the hosting app by name.
 */
package brasaria.android.pay;

import android.content.Context;

public class Brasaria_GetResId {
	/** The string resource of that name in the app's package. */
	public static String GetString(Context ctx, String name) {
		// An unknown name gives id 0, and getString(0) throws Resources.NotFoundException.
		return ctx.getResources().getString(ctx.getResources().getIdentifier(name, "string", ctx.getPackageName()));
	}
}
