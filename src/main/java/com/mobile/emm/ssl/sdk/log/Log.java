package com.mobile.emm.ssl.sdk.log;

/**
 * Logger
 */
public class Log extends HulkLogger {
}
