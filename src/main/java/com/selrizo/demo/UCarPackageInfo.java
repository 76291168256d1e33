/*
 * Holds one phone app's id, name and optional icon, and compares two entries either by id or by
 * icon pixels.
 */
package com.selrizo.demo;

import android.graphics.Bitmap;

/**
 * One app of the phone, as shown in the app list.
 */
public class UCarPackageInfo {
    private final int mId;
    private final String mName;
    private final Bitmap mIcon;

    public UCarPackageInfo(int id, String name, Bitmap icon) {
        mId = id;
        mName = name;
        mIcon = icon;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * May be null when the phone sent no icon.
     */
    public Bitmap getIcon() {
        return mIcon;
    }

    /**
     * The same app: the phone gives each app its own id.
     */
    public boolean isSame(UCarPackageInfo other) {
        // Identity rests on the id alone, so an app with a new name or icon still counts as the
        // same; a null other gives false.
        return other != null && mId == other.mId;
    }

    /**
     * The same icon, pixel for pixel; two missing icons are the same.
     */
    public boolean isSameIcon(UCarPackageInfo other) {
        // Unlike isSame, other must not be null here; when either icon is missing, reference
        // equality is true only if both are missing.
        if (mIcon == null || other.mIcon == null) {
            return mIcon == other.mIcon;
        }
        return mIcon.sameAs(other.mIcon);
    }
}
