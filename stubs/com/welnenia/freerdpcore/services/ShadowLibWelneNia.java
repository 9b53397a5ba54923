package com.welnenia.freerdpcore.services;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the native RDP engine (libwelnenia-android) behind LibWelneNia, which is not built
 * here. Under Robolectric its natives land here: an instance is just a new number (1, 2, 3, ...),
 * free and disconnect do nothing and report success, and no event is ever called back.
 * Listed in robolectric.properties: shadows=com.welnenia.freerdpcore.services.ShadowLibWelneNia
 */
@Implements(LibWelneNia.class)
public class ShadowLibWelneNia {

    private static final AtomicInteger nextInstance = new AtomicInteger(0);

    @Implementation
    protected static int welnenia_new() {
        return nextInstance.incrementAndGet();
    }

    @Implementation
    protected static boolean welnenia_free(int inst) {
        return true;
    }

    @Implementation
    protected static boolean welnenia_disconnect(int inst) {
        return true;
    }
}
