/*
 * Holds a native ISF store as an opaque long handle and routes Java calls to native methods.
 * OpenLog allocates and opens the handle, the write methods need it to be nonzero, and CloseLog
 * closes, frees and zeroes it; the write and close methods return 2 when no handle is held.
 */
package com.qualcomm.qti.logkit;

import android.util.Log;

// JNI wrapper for writing logs to a native ISF store

public class cISFStore {
    /**
     * 0 means no native store; the native calls below receive this value.
     */
    protected long mISF = 0;

    static {
        // Runs when the class is first initialized, so the library must load before any method
        // here works.
        System.loadLibrary("UserAgent");
    }

    public boolean OpenLog(String filename) {
        mISF = GetISFStore();
        if (mISF == 0) {
            Log.i(TAG, "error allocating ISFStore");
            return false;
        }
        // A nonzero result means the file did not open.
        int rc = OpenNewFileStore(mISF, filename);
        if (rc != 0) {
            Log.i(TAG, "error opening ISFStore at " + filename);
            // the store never opened, so free it and drop the handle
            DeleteISFStore(mISF);
            mISF = 0;
            return false;
        }
        return true;
    }

    public int WriteToLog(byte[] data) {
        if (mISF == 0) {
            Log.i(TAG, "no valid ISFStore");
            return 2;
        }
        return WriteItem(mISF, data);
    }

    public int WriteToLogWithTS(byte[] data) {
        if (mISF == 0) {
            Log.i(TAG, "no valid ISFStore");
            return 2;
        }
        return WriteItemWithTS(mISF, data);
    }

    public int CloseLog() {
        if (mISF == 0) {
            Log.i(TAG, "no valid ISFStore");
            return 2;
        }
        CloseFileStore(mISF);
        DeleteISFStore(mISF);
        // the native store is freed, so drop the handle
        mISF = 0;
        return 0;
    }

    native protected long GetISFStore();
    native protected int OpenNewFileStore(long ISF, String filename);
    native protected int WriteItem(long ISF, byte[] data);
    native protected int WriteItemWithTS(long ISF, byte[] data);
    native protected void CloseFileStore(long ISF);
    native protected void DeleteISFStore(long ISF);

    /**
     * Static, so it needs no open store.
     */
    static native public int GeneratePCAP(String inPath);

    static public final String TAG = new String("qti-logkit.cISFStore");
}
