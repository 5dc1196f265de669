package it.velbenor.manana;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import it.velbenor.manana.model.AppDescriptor;

/**
 * Finds the installed app behind a uid through the PackageManager.
 */
public class AppsResolver {
    private static final String TAG = "AppsResolver";
    private final PackageManager mPm;

    public AppsResolver(Context ctx) {
        mPm = ctx.getPackageManager();
    }

    /**
     * The app that owns uid, with its PackageInfo asked with flags, or null when there is none.
     */
    public AppDescriptor getAppByUid(int uid, int flags) {
        // A uid shared by several packages yields them all, and only the first is described.
        String[] packages = mPm.getPackagesForUid(uid);
        if (packages == null || packages.length == 0) {
            Log.d(TAG, "no package for uid " + uid);
            return null;
        }

        // The package can be gone by the time its info is asked for; that case also yields null.
        try {
            PackageInfo info = mPm.getPackageInfo(packages[0], flags);
            return new AppDescriptor(mPm.getApplicationIcon(info.applicationInfo), info);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "package not found: " + packages[0]);
            return null;
        }
    }
}
