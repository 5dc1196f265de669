/*
 * Small helpers shared by the screens: country names and integers formatted for the first locale
 * of the app's configuration, short toasts from string resources, and byte counts scaled to B, KB,
 * MB or GB.
 */
package it.velbenor.manana;

import android.content.Context;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.Locale;

public class Utils {
    private static final String TAG = "Utils";

    private static Locale getLocale(Context ctx) {
        return ctx.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * The display name of an ISO country code in the current locale.
     */
    public static String getCountryName(Context ctx, String code) {
        // A Locale with no language and the code as its region, so getDisplayCountry gives the
        // country's name in the current language.
        return new Locale("", code).getDisplayCountry(getLocale(ctx));
    }

    public static void showToast(Context ctx, int resId, Object... args) {
        String msg = ctx.getString(resId, args);
        Log.d(TAG, "showToast: " + msg);
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Steps by powers of 1024 with one decimal: 1023 gives "1023 B", 1536 gives "1.5 KB".
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        if (bytes < 1024 * 1024)
            return String.format("%.1f KB", bytes / 1024.);
        if (bytes < 1024 * 1024 * 1024)
            return String.format("%.1f MB", bytes / (1024. * 1024));
        return String.format("%.1f GB", bytes / (1024. * 1024 * 1024));
    }

    public static String formatInteger(Context ctx, int value) {
        return NumberFormat.getIntegerInstance(getLocale(ctx)).format(value);
    }
}
