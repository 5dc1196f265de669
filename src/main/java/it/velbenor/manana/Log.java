package it.velbenor.manana;

/**
 * The app's logging entry point, handed to android.util.Log.
 */
public class Log {
    /**
     * Every message goes out at debug level under the caller's tag.
     */
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
