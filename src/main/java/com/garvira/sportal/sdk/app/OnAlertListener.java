/*
 * Callback interface for the two outcomes of an alert: confirm or cancel.
 */
package com.garvira.sportal.sdk.app;

public interface OnAlertListener {
    void onConfirm();

    void onCancel();
}
