package com.facebook.soloader;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Fresco's native library loader under Robolectric: the host has no app native
 * library folder and no Fresco .so files, so SoLoader.init only records that it ran. The app
 * shows no Fresco-drawn image, so nothing native is needed afterwards.
 * Listed in robolectric.properties (shadows=...).
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {

    @Implementation
    protected static void init(Context context, int flags) {
    }
}
