// Stand-in for the AIR runtime's Java API (com.adobe.fre). Whoever plays the runtime hands the
// context its activity; the status events dispatched to the AIR side are recorded so a run can
// show them.
package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class FREContext {
    private Activity activity;
    private final List<String[]> events = Collections.synchronizedList(new ArrayList<String[]>());

    public abstract java.util.Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return activity;
    }

    public void dispatchStatusEventAsync(String code, String level) {
        events.add(new String[]{code, level});
    }

    /** Stand-in only: the runtime gives the context the activity it runs in. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /** Stand-in only: the status events dispatched so far, each {code, level}. */
    public List<String[]> getStatusEvents() {
        synchronized (events) {
            return new ArrayList<String[]>(events);
        }
    }
}
