/*
 * Maps each activity to its lifecycle listeners, so the SDK can fan out one activity's callbacks
 * to the plugins registered for it. The map holds its keys weakly, so an activity that nothing
 * else references drops out together with its listeners. register, unRegister and getListeners
 * synchronize on the class, and each list is copy-on-write, so it can be iterated while listeners
 * are added or removed.
 */
package com.dh.framework.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Process;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the lifecycle listeners registered for each activity and exits the app.
 */
public final class DHActivityManager {

    private static final DHActivityManager instance = new DHActivityManager();

    /**
     * register creates each list lazily; an activity with no entry has no listeners.
     */
    private static final Map<Activity, List<ActivityLifeCycle>> LISTENERS = new WeakHashMap<Activity, List<ActivityLifeCycle>>();

    private DHActivityManager() {
    }

    public static DHActivityManager getInstance() {
        return instance;
    }

    public static synchronized void register(Activity activity, ActivityLifeCycle lifeCycle) {
        List<ActivityLifeCycle> list = LISTENERS.get(activity);
        if (list == null) {
            list = new CopyOnWriteArrayList<ActivityLifeCycle>();
            LISTENERS.put(activity, list);
        }
        // There is no duplicate check: a listener registered twice is called twice.
        list.add(lifeCycle);
    }

    public static synchronized void unRegister(Activity activity, ActivityLifeCycle lifeCycle) {
        List<ActivityLifeCycle> list = LISTENERS.get(activity);
        if (list != null) {
            // Removes one occurrence; an emptied list stays in the map.
            list.remove(lifeCycle);
        }
    }

    /** The listeners registered for the activity, for the SDK to hand its lifecycle to. */
    public static synchronized List<ActivityLifeCycle> getListeners(Activity activity) {
        List<ActivityLifeCycle> list = LISTENERS.get(activity);
        return list != null ? list : Collections.<ActivityLifeCycle>emptyList();
    }

    /** Finishes every registered activity and the given one, then ends the process. */
    public synchronized void appExit(Context context) {
        // Only activities that have had a listener registered are finished here, which is why the
        // caller's own context is finished too.
        for (Activity activity : LISTENERS.keySet()) {
            activity.finish();
        }
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        // Ends the process right after the finish calls.
        Process.killProcess(Process.myPid());
    }

    /** Lifecycle of an activity, as forwarded by the SDK. */
    public interface ActivityLifeCycle {
        void onCreate(Activity activity);

        void onStart(Activity activity);

        void onRestart(Activity activity);

        void onResume(Activity activity);

        void onPause(Activity activity);

        void onStop(Activity activity);

        void onDestroy(Activity activity);

        void onConfigurationChanged(Configuration newConfig);

        void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

        void onNewIntent(Activity activity, Intent intent);

        void onBackPressed(Activity activity);
    }
}
