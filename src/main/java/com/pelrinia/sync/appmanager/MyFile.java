/*
 * Mutable record whose public fields can be assigned directly or through one-line setters; no
 * value is validated or transformed on the way in.
 */
package com.pelrinia.sync.appmanager;

import android.graphics.drawable.Drawable;

public class MyFile {
    private final String TAG = "Myfile";
    public String mAppName;
    public String mSize;
    public Drawable mApk_icon;
    public String mPackageName;
    public int mVersionCode;
    public String mVersionName;
    public String mLabel;
    public String mApkFilePath;


    /**
     * Fields start as null, and the version code as 0, until something sets them.
     */
    public MyFile() {

    }

    public void setApk_icon(Drawable icon) {
        this.mApk_icon = icon;
    }

    /**
     * Stores the size text exactly as given, with no parsing or unit formatting.
     */
    public void setFileSize(String size) {
        this.mSize = size;
    }

    public void setPackageName(String packagename) {
        this.mPackageName = packagename;
    }

    public void setVersionName(String versionname) {
        this.mVersionName = versionname;
    }

    public void setVersionCode(int versioncode) {
        this.mVersionCode = versioncode;
    }

    public void setAppName(String appName) {
        this.mAppName = appName;
    }

    public void setLabel(String label) {
        this.mLabel = label;
    }

    public void setFilePath(String path) {
        this.mApkFilePath = path;
    }

    @Override
    public String toString() {
        // Delegates to Object, so the result is the class name and hash code, never any field
        // value.
        return super.toString();
    }
}
