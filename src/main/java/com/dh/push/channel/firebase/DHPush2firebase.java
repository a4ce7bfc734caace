/*
 * Connects the SDK's push layer to Firebase Cloud Messaging through one instance created when the
 * class loads. init turns on messaging auto-init and asks Firebase for the instance-ID token
 * asynchronously. When the token arrives, it is handed to the Adjust SDK if that SDK is on the
 * classpath, and success or failure is logged through DHLogger. The other BasePush operations
 * record the latest Context, and setTags and setAlias also record the latest callback, in fields
 * the whole process shares; setTags is the only one that answers its callback.
 */
package com.dh.push.channel.firebase;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.DHFramework;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;
import com.dh.logsdk.log.Log;
import com.dh.push.BasePush;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

public class DHPush2firebase extends BasePush {

    /**
     * Created when the class loads, so getInstance never returns null and every caller shares
     * mContext and mDhsdkCallback.
     */
    private static DHPush2firebase instance = new DHPush2firebase();

    public static DHPush2firebase getInstance() {
        return instance;
    }

    private DHPush2firebase() {
    }

    private Context mContext;
    private IDHSDKCallback mDhsdkCallback;

    @Override
    public void init(final Activity activity, IDHSDKCallback mDhsdkCallback) {

        Log.d("firebase message init");
        // The application context is stored rather than the activity, so the field does not keep
        // the Activity itself.
        mContext = activity.getApplicationContext();
        this.mDhsdkCallback = mDhsdkCallback;
        DHFramework.getInstance().getConf(activity).DATA.getBoolean("dh_eng");
        try {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            // The token arrives later through the listener; init does not wait for it.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            // On failure, no token reaches Adjust and only the failure event is
                            // logged.
                            if (!task.isSuccessful()) {
                                Log.e("getInstanceId failed", task.getException());
                                DHLogger.e("000000::SDK_FIREBASE_PUSH_INIT_FAILED", "401", DHLogJson.Json().log("Fetching FCM registration token failed:" + task.getException()).toJson());
                                return;
                            }

                            // Get new Instance ID token
                            String token = task.getResult().getToken();

                            Log.d("FirebaseMessaging token : " + token);
                            // Catching NoClassDefFoundError lets the channel work in builds that
                            // do not bundle the Adjust SDK; the token is then only logged.
                            try {
                                Adjust.setPushToken(token, activity);
                                Log.d("Adjust setPushToken :" + token);
                            } catch (NoClassDefFoundError e) {
                                Log.d("未接入 Adjust , setPushToken 失败 , 忽略");
                            }
                            DHLogger.e("000000::SDK_FIREBASE_PUSH_INIT", "401", DHLogJson.Json().log("FirebaseMessaging token : " + token).toJson());
                        }
                    });

        } catch (Exception e) {
            // Handles exceptions thrown while calling Firebase synchronously; a failed token fetch
            // arrives through the listener instead.
            Log.e(e.getMessage());
            DHLogger.e("000000::SDK_FIREBASE_PUSH_INIT_FAILED", "401", DHLogJson.Json().log("Fetching FCM registration token failed:" + e.getMessage()).toJson());
        }

        // Reached on both paths, so the caller gets code 0 even when setup threw or the token
        // fetch later fails.
        mDhsdkCallback.onDHSDKResult(0, 0, "back init ok");

    }

    @Override
    public void startPush(Context context) {
        // Only records the context; no Firebase call is made.
        Log.d("信鸽无此方法");
        this.mContext = context;
    }

    @Override
    public void closePush(Context context) {
        Log.d("信鸽无此方法");
        this.mContext = context;
    }

    @Override
    public void setTags(Context context, ArrayList<String> tags,
                        IDHSDKCallback mDhsdkCallback) {

        this.mDhsdkCallback = mDhsdkCallback;
        this.mContext = context;
        // Answers with code 7 straight away; the tags list is not read.
        this.mDhsdkCallback.onDHSDKResult(7, 0,
                "Set tags success");
    }

    @Override
    public void delTags(Context context, ArrayList<String> tags) {
        this.mContext = context;

    }

    @Override
    public void setAlias(Context context, String playerid,
                         IDHSDKCallback mDhsdkCallback) {

        // The callback is stored here but not invoked.
        this.mDhsdkCallback = mDhsdkCallback;
        this.mContext = context;
    }

    @Override
    public void delAlias(Context context, String playerid) {
        this.mContext = context;
    }
}
