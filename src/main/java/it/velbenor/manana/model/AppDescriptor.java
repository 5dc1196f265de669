/*
 * Pairs an installed app's icon with its PackageInfo so one lookup serves both; AppsResolver
 * builds it, and the references are only read after that.
 */
package it.velbenor.manana.model;

import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;

/**
 * An installed app: its icon and its PackageInfo.
 */
public class AppDescriptor {
    private final Drawable mIcon;
    private final PackageInfo mPackageInfo;

    public AppDescriptor(Drawable icon, PackageInfo packageInfo) {
        mIcon = icon;
        mPackageInfo = packageInfo;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public PackageInfo getPackageInfo() {
        return mPackageInfo;
    }
}
