package com.pribevel.common.base;

import timber.log.Timber;

/**
 * Debug tree: logcat output from Timber's DebugTree, plus a tag taken from the calling class for
 * lines that arrive without one.
 */
public class LogDebugTree extends Timber.DebugTree {

    /**
     * First stack frame outside Timber, the log front and the trees themselves, for example
     * "LoginActivity" for a call made from LoginActivity through log.i().
     */
    protected String getCustomTag() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (StackTraceElement element : stack) {
            String cls = element.getClassName();
            if (cls.startsWith("timber.log.") || cls.equals(log.class.getName())
                    || isTreeClass(cls)) {
                continue;
            }
            return createStackElementTag(element);
        }
        return log.TAG;
    }

    private static boolean isTreeClass(String cls) {
        try {
            return LogDebugTree.class.isAssignableFrom(Class.forName(cls, false, LogDebugTree.class.getClassLoader()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
