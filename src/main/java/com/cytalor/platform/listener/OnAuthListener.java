/*
 * Callback reporting only whether an authorization attempt succeeded.
 */
package com.cytalor.platform.listener;

public interface OnAuthListener {
    public void onFinish(boolean isSuccess);
}
