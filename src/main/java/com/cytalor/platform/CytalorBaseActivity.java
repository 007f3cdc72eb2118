package com.cytalor.platform;

import android.app.Activity;

/**
 * The SDK's activities: the type the JavaScript bridges and the payment classes work with.
 */
public class CytalorBaseActivity extends Activity {
}
