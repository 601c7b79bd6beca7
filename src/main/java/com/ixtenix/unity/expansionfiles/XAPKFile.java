/*
 * Holds one expansion file's main flag, version and expected byte size, with a readable toString.
 */
package com.ixtenix.unity.expansionfiles;

public class XAPKFile {
    public boolean mIsMain;
    public int mFileVersion;
    public long mFileSize;

    @Override
    public String toString() {
        return "[mIsMain: " + mIsMain + ", mFileVersion: " + mFileVersion + ", mFileSize: " + mFileSize + "]";
    }
}
