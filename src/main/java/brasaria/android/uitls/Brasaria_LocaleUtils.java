/*
 * Locales for the markets the game serves, and a helper that switches a context's resources to one
 * of them so that later lookups such as Brasaria_GetResId return that language.
 */
package brasaria.android.uitls;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class Brasaria_LocaleUtils {
	public static final Locale LOCALE_MY = new Locale("zh", "MY");
	public static final Locale LOCALE_SG = new Locale("en", "SG");
	public static final Locale LOCALE_PH = new Locale("en", "PH");
	public static final Locale LOCALE_English = Locale.ENGLISH;
	public static final Locale LOCALE_TH = new Locale("th", "TH");
	/**
	 * "in" is the older ISO code for Indonesian, which Java's Locale uses.
	 */
	public static final Locale LOCALE_IND = new Locale("in", "ID");
	public static final Locale LOCALE_RS = new Locale("ru", "RU");
	public static final Locale LOCALE_TL = new Locale("tl", "PH");

	/** Sets locale on the context's resources. */
	public static void updateLocale(Context ctx, Locale locale) {
		Resources resources = ctx.getResources();
		Configuration config = resources.getConfiguration();
		config.setLocale(locale);
		// Strings and layouts loaded from these resources afterwards use the new locale; views
		// already shown keep their text.
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
}
