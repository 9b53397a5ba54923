package com.mobile.emm.base.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;

/**
 * Manage Intent Extra Action class for
 */
public class IntentExtraUtils {
    private static final String TAG = "IntentExtraUtils";

    /**
     * exception safe, return null if error occurs
     *
     * @param intent
     * @param name
     * @param <T>
     * @return
     * @see Intent#getParcelableExtra(String)
     */
    public static <T extends Parcelable> T getParcelableExtra(Intent intent, String name) {
        if (intent == null) {
            return null;
        }

        // A null intent, a missing name and any exception thrown while reading all yield null, and
        // the caller cannot tell them apart.
        T extra = null;
        try {
            // T is erased here, so a value of another Parcelable type fails at the caller's
            // assignment, outside this try block.
            extra = intent.getParcelableExtra(name);
        } catch (Exception e) {
            Log.e(TAG, "getParcelableExtra failed: " + e + ", name=" + name);
        }

        return extra;
    }

    /**
     * exception safe, return null if error occurs
     *
     * @param bundle
     * @param key
     * @param <T>
     * @return
     * @see Bundle#getParcelable(String)
     */
    public static <T extends Parcelable> T getParcelable(Bundle bundle, String key) {
        if (bundle == null) {
            return null;
        }

        // A null bundle, a missing key and any exception thrown while reading all yield null.
        T extra = null;
        try {
            extra = bundle.getParcelable(key);
        } catch (Exception e) {
            Log.e(TAG, "getParcelable failed: " + e + ", key=" + key);
        }

        return extra;
    }


    /**
     * exception safe, return null if error occurs
     *
     * @param intent
     * @param name
     * @param <T>
     * @return
     * @see Intent#getSerializableExtra(String)
     */
    public static <T extends Serializable> T getSerializableExtra(Intent intent, String name) {
        if (intent == null) {
            return null;
        }

        T extra = null;
        try {
            // The cast is unchecked, so a type mismatch raises ClassCastException at the caller,
            // not inside this try block.
            extra = (T) intent.getSerializableExtra(name);
        } catch (Exception e) {
            Log.e(TAG, "getSerializableExtra failed: " + e + ", name=" + name);
        }

        return extra;
    }

    /**
     * exception safe, return null if error occurs
     *
     * @param bundle
     * @param key
     * @param <T>
     * @return
     * @see Bundle#getSerializable(String)
     */
    public static <T extends Serializable> T getSerializable(Bundle bundle, String key) {
        if (bundle == null) {
            return null;
        }

        T extra = null;
        try {
            extra = (T) bundle.getSerializable(key);
        } catch (Exception e) {
            Log.e(TAG, "getSerializable failed: " + e + ", key=" + key);
        }

        return extra;
    }
}
