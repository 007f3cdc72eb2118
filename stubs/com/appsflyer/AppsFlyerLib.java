// Stand-in for the ad-attribution library's AppsFlyerLib (not the real library): only records tracked events in memory.
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private final List<String> mEvents = new ArrayList<String>();
    private final List<Map<String, Object>> mValues = new ArrayList<Map<String, Object>>();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /**
     * The context is ignored and no init is needed, whereas the real library reports events to its
     * servers only after init with a dev key.
     */
    public synchronized void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        mEvents.add(eventName);
        mValues.add(eventValues == null ? null : new HashMap<String, Object>(eventValues));
    }

    // For checking the stand-in: names of the events tracked so far, in order.
    public synchronized List<String> getTrackedEvents() {
        return new ArrayList<String>(mEvents);
    }

    // For checking the stand-in: values of the last tracked event (null if none or none given).
    public synchronized Map<String, Object> getLastEventValues() {
        return mValues.isEmpty() ? null : mValues.get(mValues.size() - 1);
    }
}
