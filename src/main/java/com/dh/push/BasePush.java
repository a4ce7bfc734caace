/*
 * Declares what a push plugin provides: init with an activity and a result callback, starting and
 * closing push, and setting or deleting tags and an alias. Only init, setTags and setAlias take a
 * callback.
 */
package com.dh.push;

import android.app.Activity;
import android.content.Context;

import com.dh.callback.IDHSDKCallback;

import java.util.ArrayList;

/**
 * Base of the push plugin.
 */
public abstract class BasePush {

    public abstract void init(Activity activity, IDHSDKCallback callback);

    public abstract void startPush(Context context);

    public abstract void closePush(Context context);

    public abstract void setTags(Context context, ArrayList<String> tags, IDHSDKCallback callback);

    public abstract void delTags(Context context, ArrayList<String> tags);

    public abstract void setAlias(Context context, String playerid, IDHSDKCallback callback);

    public abstract void delAlias(Context context, String playerid);
}
