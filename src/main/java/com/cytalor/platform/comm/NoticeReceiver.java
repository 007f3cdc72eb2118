/*
 * An empty broadcast receiver meant to be subclassed; the demo overrides onReceive to print the
 * status and data.
 */
package com.cytalor.platform.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver of the status broadcast (package name + Constants.NOTICE_ACTION); CytalorGameSDK
 * only holds a field of this type.
 */
public class NoticeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
