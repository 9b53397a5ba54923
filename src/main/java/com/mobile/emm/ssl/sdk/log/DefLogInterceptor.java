/*
 * Prints each intercepted message through android.util.Log at its given priority and reports it as
 * consumed.
 */
package com.mobile.emm.ssl.sdk.log;

public class DefLogInterceptor implements HulkLogger.Interceptor {
    @Override
    public boolean onInterceptLog(int priority, String tag, String msg, Throwable throwable) {
        android.util.Log.println(priority, tag, msg);
        return true;
    }
}
