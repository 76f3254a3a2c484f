/*
 * Shows a toast of the given text; duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
 */
package brasaria.android.view;

import android.content.Context;
import android.widget.Toast;

public class Brasaria_Toast {
	public static void makeText(Context ctx, String text, int duration) {
		Toast.makeText(ctx, text, duration).show();
	}
}
