/*
 * Checks whether the running app must or may be updated, and if so shows a dialog whose confirm
 * button sends the user to a URL or a store package. A static initializer registers a CacheManager
 * observer whose init calls updateApp, which posts requestJumpData to ExecutorManager.
 * requestJumpData either reuses cached config text or fetches it over HTTPS through get, then
 * hands it to updateShow. updateShow parses a JumpEntity, reports to the callback and calls show
 * on the UI thread. show builds a HintDialog and registers lifecycle hooks that tear the dialog
 * down on pause and may rebuild it on resume; the static fields force, dialog, alreadyCancle and
 * requestCount are shared by every call.
 */
package com.dh.update;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dh.callback.IDHUnionSDKCallback;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.manager.DHActivityManager;
import com.dh.framework.manager.ExecutorManager;
import com.dh.framework.utils.DHAndroidUtils;
import com.dh.framework.utils.DHDeviceUtils;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.server.DHUrl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class DHUpdateManager {
    /**
     * Counts how many times the overlay-permission settings screen was opened; it is opened only
     * while this is 0 and never reset, so at most once per process.
     */
    private static int requestCount = 0;
    /**
     * Set true by updateShow just before a forced update dialog is posted; nothing shown resets
     * it, so from then on updateApp sends no more requests.
     */
    private static boolean force = false;

    static {
        // Runs when the class is first loaded, so the update check is wired up only once something
        // loads this class.
        CacheManager.registerObserver(new CacheManager.Observer() {
            @Override
            public int initType() {
                return 1006;
            }

            @Override
            public void init(Context context) {
                Log.d("dh", "request update app");
                try {
                    // The observer passes no callback; any exception thrown while starting the
                    // check is only printed and does not reach CacheManager.
                    updateApp(context, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Returns at once; the request and all callback calls happen inside the Runnable handed to
     * ExecutorManager. callback may be null, as the observer passes.
     */
    public static void updateApp(final Context activity, final IDHUnionSDKCallback callback) {
        // Once a forced update has been shown, later calls do nothing at all, including not
        // calling callback.
        if (!force) {// 强制弹出后不需要用户接 更新配置
            ExecutorManager.post(new Runnable() {
                @Override
                public void run() {
                    requestJumpData(activity, callback);
                }
            });
        }

    }

    /**
     * Performs the HTTPS request synchronously on the calling thread, which is why updateApp posts
     * it instead of calling it directly. activity must be an Activity, because updateShow and show
     * cast it.
     */
    public static void requestJumpData(final Context activity, final IDHUnionSDKCallback callback) {
        Log.d("dh", "requestJumpData");
        // Stays empty if the package lookup fails; the request is still sent with an empty
        // versionCode.
        String versionCode = "";
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            com.dh.logsdk.log.Log.d("versionCode  " + info.versionCode);
            versionCode = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("appId", CacheManager.getString("dh_appId"));
            json.put("packageName", activity.getPackageName());
            json.put("versionCode", versionCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // When updateAllChannels is exactly "true" and cached updateConfigData is non-empty, the
        // network is skipped; any other value, or an empty cache, falls through to the request.
        String updateAllChannels = CacheManager.getString("updateAllChannels");
        if ("true".equals(updateAllChannels)) {
            String str = CacheManager.getString("updateConfigData");
            if (!TextUtils.isEmpty(str)) {
                updateShow(activity, str, callback);
                return;
            }
        }
        // The current time is appended as a query so that every request URL differs from the last.
        String url = DHUrl.queryUrl(activity, "configUpdate", json) + "?" + System.currentTimeMillis();
        com.dh.logsdk.log.Log.d("request update josn url " + url);
        get(activity, url, new DHHttpCallBack<String>() {

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // The real error is only logged; the callback always gets null, 0 and an empty
                // message.
                com.dh.logsdk.log.Log.e("request update josn error " + strMsg);
                if (callback != null)
                    callback.onFailure(null, 0, "");
            }

            @Override
            public void onSuccess(String t) {
                com.dh.logsdk.log.Log.d("request update josn " + t);
                // An empty body counts as failure, just like a network error.
                if (!TextUtils.isEmpty(t)) {
                    updateShow(activity, t, callback);
                } else if (callback != null) {
                    callback.onFailure(null, 0, "");
                }

            }
        });
    }

    /**
     * Callback contract: onSuccess("") only for a forced update; a non-forced update, unparsable
     * text or a result other than "1" gives onFailure. The callback is called even when the
     * activity is finishing and no dialog follows.
     */
    private static void updateShow(final Context activity, final String t, final IDHUnionSDKCallback callback) {
        final JumpEntity jump = DHJsonUtils.fromJson(t, JumpEntity.class);
        // isSuccess is true only when result is exactly "1".
        if (jump != null && jump.isSuccess()) {
            com.dh.logsdk.log.Log.d("game force jump update " + t);
            // isForceUpdate also picks LanguageItem as a side effect, so it must run before show
            // reads getContent, getTips, getOk and getCancel.
            if (jump.isForceUpdate()) {
                com.dh.logsdk.log.Log.d("game force jump update start show");
                if (null != callback) {
                    callback.onSuccess("");
                }
                Activity dActivity = (Activity) activity;
                if (!dActivity.isFinishing()) {

                    // Set before posting, so an updateApp call that arrives before the dialog
                    // appears is already ignored.
                    force = true;
                    dActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            show(activity, jump, true);
                        }
                    });
                }
            } else {
                if (callback != null)
                    callback.onFailure(null, 0, "");
                Activity dActivity = (Activity) activity;
                if (!dActivity.isFinishing()) {
                    dActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            show(activity, jump, false);
                        }
                    });
                }
            }
        } else if (callback != null)
            callback.onFailure(null, 0, "");
    }

    /**
     * Set true when the user closes a status "3" dialog that was rebuilt on resume.
     */
    static boolean alreadyCancle = false;
    /**
     * The one dialog shared by all calls; onPause and onDestroy set it to null, which is what lets
     * onResume rebuild it.
     */
    static HintDialog dialog = null;

    /**
     * Text choice: every language_list entry whose language equals the default Locale language
     * overwrites the dialog text, so the last match wins; with no match the JumpEntity getters
     * apply. Example: locale "en" and entries "zh", "en" use the "en" entry's strings.
     */
    private static void show(final Context activity, final JumpEntity jump, final boolean _force) {
        com.dh.logsdk.log.Log.d("game force jump update show dialog");
        // A dialog still shown from an earlier call is closed before it is replaced.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new HintDialog(activity, _force);
        dialog.show();
        // With no language_list the getters fall back to LanguageItem, chosen by isForceUpdate, or
        // to the top-level fields.
        if (jump.language_list != null && jump.language_list.size() > 0) {
            boolean need = true;
            for (Language language : jump.language_list) {
                String lange = Locale.getDefault().getLanguage();
                if (lange.equals(language.language)) {
                    need = false;
                    dialog.setContent(language.modifyContent, language.titleContent,
                            language.okContent, language.cancelContent);
                }
            }
            if (need) {
                dialog.setContent(jump.getContent(), jump.getTips(), jump.getOk(), jump.getCancel());
            }
        } else {
            dialog.setContent(jump.getContent(), jump.getTips(), jump.getOk(), jump.getCancel());
        }
        // Status "3" makes confirm simply close the dialog; any other status opens the redirect
        // and leaves the dialog up, and since the dialog is not cancelable the back key does not
        // close it.
        dialog.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("3".equals(jump.updateStatus)) {
                    dialog.dismiss();
                    return;
                }
                jump(activity, jump);
            }
        });
        // The listener captures jump and _force so the same prompt can be rebuilt after the
        // activity comes back to the foreground.
        DHActivityManager.register((Activity) activity, new DHActivityManager.ActivityLifeCycle() {

            @Override
            public void onStop(Activity activity) {
                com.dh.logsdk.log.Log.d("onStop");
            }

            @Override
            public void onStart(Activity activity) {
                com.dh.logsdk.log.Log.d("onStart");
            }

            @Override
            public void onResume(Activity mActivity) {
                com.dh.logsdk.log.Log.d("onResume");
                // A status "3" dialog is rebuilt on resume whether or not it is forced, and the
                // forced path below is skipped.
                if ("3".equals(jump.updateStatus)) {
                    // Non-null means onPause did not tear a dialog down, so nothing is rebuilt.
                    if (null == dialog) {
                        dialog = new HintDialog(mActivity, _force);
                        dialog.show();
                        if (jump.language_list != null && jump.language_list.size() > 0) {
                            boolean need = true;
                            for (Language language : jump.language_list) {
                                String lange = Locale.getDefault().getLanguage();
                                if (lange.equals(language.language)) {
                                    need = false;
                                    dialog.setContent(language.modifyContent, language.titleContent,
                                            language.okContent, language.cancelContent);
                                }
                            }
                            if (need) {
                                dialog.setContent(jump.getContent(), jump.getTips(), jump.getOk(), jump.getCancel());
                            }
                        } else {
                            dialog.setContent(jump.getContent(), jump.getTips(), jump.getOk(), jump.getCancel());
                        }
                        dialog.setListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if ("3".equals(jump.updateStatus)) {
                                    dialog.dismiss();
                                    alreadyCancle = true;
                                    return;
                                }
                                jump(mActivity, jump);
                            }
                        });
                    }
                    return;
                }

                // Reached only for statuses other than "3"; only a forced prompt comes back after
                // a pause.
                if (null == dialog) {
                    // Only a forced update is shown again on resume
                    if (!_force) {
                        return;
                    }
                    dialog = new HintDialog(mActivity, _force);
                    dialog.show();
                    if (jump.language_list != null && jump.language_list.size() > 0) {
                        boolean need = true;
                        for (Language language : jump.language_list) {
                            String lange = Locale.getDefault().getLanguage();
                            if (lange.equals(language.language)) {
                                need = false;
                                dialog.setContent(language.modifyContent, language.titleContent,
                                        language.okContent, language.cancelContent);
                            }
                        }
                        if (need) {
                            dialog.setContent(jump.getContent(), jump.getTips(), jump.getOk(), jump.getCancel());
                        }
                    } else {
                        dialog.setContent(jump.getContent(), jump.getTips(), jump.getOk(), jump.getCancel());
                    }
                    dialog.setListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // No status "3" check is needed here, because that status returned
                            // earlier.
                            jump(mActivity, jump);
                        }
                    });
                }
            }

            @Override
            public void onRestart(Activity activity) {
                com.dh.logsdk.log.Log.d("onRestart");
            }

            @Override
            public void onPause(Activity activity) {
                com.dh.logsdk.log.Log.d("onPause");
                // Whatever dialog is showing is torn down when the activity leaves the foreground;
                // onResume then decides whether to build it again. A dialog that is not showing
                // keeps its reference.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
            }

            @Override
            public void onDestroy(Activity dActivity) {
                com.dh.logsdk.log.Log.d("onDestroy");
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }

                // Removes this listener using the Context given to show, so it stops receiving
                // events after the activity is destroyed.
                DHActivityManager.unRegister((Activity) activity, this);
            }

            @Override
            public void onCreate(Activity activity) {
                com.dh.logsdk.log.Log.d("onCreate");
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {

            }

            @Override
            public void onActivityResult(Activity activity, int requestCode,
                                         int resultCode, Intent data) {

            }

            @Override
            public void onNewIntent(Activity activity, Intent intent) {

            }

            @Override
            public void onBackPressed(Activity activity) {

            }

        });


    }

    /**
     * Draws the dialog card: the shape is drawn first, then a white rounded rectangle with corner
     * radius mRadius is filled over the whole bounds, so the card is always white whatever colour
     * the paint had.
     */
    static class DHRoundRectShape extends RoundRectShape {
        float mRadius = 0;

        public DHRoundRectShape(float[] outerRadii, RectF inset,
                                float[] innerRadii, float radius) {
            super(outerRadii, inset, innerRadii);
            this.mRadius = radius;
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            super.draw(canvas, paint);
            RectF rect = new RectF(0, 0, getWidth(), getHeight());
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            // Changes the colour on the drawable's own paint, so the white fill is what the card
            // shows.
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(rect, mRadius, mRadius, paint);
        }
    }

    /**
     * Full-screen translucent, non-cancelable dialog holding a centered card with a title, a
     * message and a right-aligned button row. In forced mode the cancel button is left out.
     */
    public static class HintDialog extends Dialog {
        private TextView contentView;
        private TextView hintView;
        private LinearLayout layout;
        private RelativeLayout root;
        private TextView confirmView;
        private TextView cancelView;
        private LinearLayout clickLayout;
        private float radius = 0;
        private int width = 0;
        private int pading = 0;
        private int gap = 0;
        private int topGap = 0;
        private boolean force = false;
        private Context activity;

        public HintDialog(Context context, boolean _force) {
            // force must be assigned before initView, which reads it to decide whether the cancel
            // button is added.
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
            activity = context;
            setAttribute(context);
            this.force = _force;
            initView(context);
        }

        @SuppressLint("InlinedApi")
        @TargetApi(Build.VERSION_CODES.M)
        private void setAttribute(Context context) {
            // The back key and outside taps cannot close the dialog; only the buttons or the
            // lifecycle hooks do.
            setCancelable(false);
            Window window = getWindow();
            if (window == null) {
                com.dh.logsdk.log.Log.w("system dialog", "dialog window is null");
                return;
            }
            boolean needWindow = false;
            // The requested permissions are scanned only when DHAndroidUtils returns package info
            // for the app's own package.
            PackageInfo info = DHAndroidUtils.getInstallPackageInfo(context, context.getPackageName());
            if (info != null) {
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                    String[] requestedPermissions = packageInfo.requestedPermissions;
                    if (requestedPermissions != null)
                        for (String p : requestedPermissions) {
                            if (p.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                                needWindow = true;
                                break;
                            }
                        }

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // From O on, apps cannot use TYPE_SYSTEM_ALERT, so the overlay type is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (needWindow) {
                    if (Settings.canDrawOverlays(context)) {
                        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    } else {
                        // When overlays are not allowed the dialog keeps its default type, and the
                        // settings screen is opened once; context must be an Activity for the cast
                        // below.
                        if (requestCount == 0) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                            ((Activity) context).startActivity(intent);
                            ++requestCount;
                        }

                    }
                }

            } else {
                if (needWindow) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//api23
                        if (Settings.canDrawOverlays(context)) {//android6.0 api23
                            window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        } else {
                            if (requestCount == 0) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                                ((Activity) context).startActivity(intent);
                                ++requestCount;
                            }

                        }
                    } else {
                        // Below M the overlay permission is granted at install time, so no runtime
                        // check is made.
                        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    }

                }

            }

        }

        /**
         * Sizes are given in dp and scaled by density; for example at density 2.0 the radius is 16
         * px, the card width 800 px, gap 60, topGap 40 and pading 50. Text sizes are in sp.
         */
        private void initView(final Context context) {
            final DisplayMetrics dm = context.getResources().getDisplayMetrics();
            radius = 8 * dm.density;
            width = (int) (400 * dm.density);
            gap = (int) (30 * dm.density);
            topGap = (int) (20 * dm.density);
            pading = (int) (25 * dm.density);
            root = new RelativeLayout(context);
            layout = new LinearLayout(context);
            clickLayout = new LinearLayout(context);
            hintView = new TextView(context);
            contentView = new TextView(context);
            confirmView = new TextView(context);
            cancelView = new TextView(context);
            cancelView.setTextSize(20);
            cancelView.setTextColor(Color.parseColor("#FF3366"));
            cancelView.setGravity(Gravity.RIGHT);
            // The cancel button exits the whole app through DHActivityManager; in forced mode it
            // is never added, and this check also blocks it.
            cancelView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (force)
                        return;
                    DHActivityManager.getInstance().appExit(activity);

                }
            });
            contentView.setTextSize(20);
            contentView.setTextColor(Color.parseColor("#000000"));
            contentView.setGravity(Gravity.CENTER);
            hintView.setTextSize(24);
            hintView.setGravity(Gravity.CENTER);
            hintView.setTextColor(Color.parseColor("#000000"));
            confirmView.setTextSize(20);
            confirmView.setTextColor(Color.parseColor("#FF3366"));
            confirmView.setGravity(Gravity.RIGHT);
            LayoutParams hintParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            hintParams.topMargin = gap;
            LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            contentParams.topMargin = topGap;
            contentParams.leftMargin = pading;
            contentParams.rightMargin = pading;
            contentParams.bottomMargin = topGap;
            LayoutParams clickLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            clickLayoutParams.bottomMargin = gap;
            // Used for both buttons, so each has the same right margin.
            LayoutParams cancelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            cancelParams.rightMargin = pading;
            LayoutParams rootParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            rootParams.gravity = Gravity.CENTER;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            clickLayout.setOrientation(LinearLayout.HORIZONTAL);
            clickLayout.setGravity(Gravity.RIGHT);
            // Cancel is added before confirm, so it sits left of confirm in the right-aligned row.
            if (!force)

                clickLayout.addView(cancelView, cancelParams);
            clickLayout.addView(confirmView, cancelParams);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(hintView, hintParams);
            layout.addView(contentView, contentParams);
            layout.addView(clickLayout, clickLayoutParams);
            // Only the card gets the rounded white background; the translucent root around it
            // stays see-through.
            roundBg(layout, radius);
            root.addView(layout, params);
            setContentView(root, rootParams);
        }

        public void roundBg(View view, float radius) {
            // Eight values, an x and y radius for each of the four corners, all set to the same
            // radius.
            float[] outRectr = new float[]{radius, radius, radius, radius,
                    radius, radius, radius, radius};
            DHRoundRectShape rectShape = new DHRoundRectShape(outRectr, null,
                    null, radius);
            ShapeDrawable normalDrawable = new ShapeDrawable(rectShape);
            view.setBackgroundDrawable(normalDrawable);
        }

        /**
         * Argument order is message, title, confirm, cancel; null becomes an empty string, and
         * nothing happens before initView has created the views.
         */
        public void setContent(String content, String titleContent, String okContent, String cancelContent) {
            if (contentView != null)
                contentView.setText(content == null ? "" : content);
            if (hintView != null)
                hintView.setText(titleContent == null ? "" : titleContent);
            if (confirmView != null)
                confirmView.setText(okContent == null ? "" : okContent);
            if (cancelView != null)
                cancelView.setText(cancelContent == null ? "" : cancelContent);
        }

        public void dismiss() {
            // The card's views are removed before the window is dismissed whenever root is
            // visible.
            if (root != null && root.getVisibility() == View.VISIBLE)
                root.removeAllViews();
            super.dismiss();
        }

        public void setListener(View.OnClickListener clickListener) {
            // A null listener is ignored, so any earlier listener stays on the confirm button.
            if (confirmView != null && clickListener != null)
                confirmView.setOnClickListener(clickListener);
        }
    }

    /**
     * redirectType "1" opens redirectUrl with any handler; "2" targets redirectPackageName; any
     * other value does nothing. A URL that is missing or that no app handles is only logged.
     */
    static void jump(Context activity, JumpEntity jump) {
        if ("1".equals(jump.redirectType)) {
            try {
                Uri uri = Uri.parse(jump.redirectUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } catch (Exception e) {
                com.dh.logsdk.log.Log.e("update redirect failed", e);
            }
        }
        // Type "2" also passes redirectUrl, which launchAppDetail uses as the intent URI and as
        // its fallback.
        if ("2".equals(jump.redirectType)) {
            com.dh.logsdk.log.Log.d("redirectPackageName   " + jump.redirectPackageName);
            launchAppDetail(activity, jump.redirectUrl, jump.redirectPackageName);
        }
    }

    /**
     * Synchronous GET; url must use https, since the connection is cast to HttpsURLConnection.
     * Callbacks run on the calling thread, and the connection is disconnected on every path.
     */
    private static void get(Context activity, String url, DHHttpCallBack<String> callBack) {
        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) new URL(url).openConnection();
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestMethod("GET");
            // Only status 200 counts; any other code fails without reading the body.
            if (200 == conn.getResponseCode()) {
                InputStream in = conn.getInputStream();
                byte[] bts = getBytesByInputStream(in);
                // bts is null only when reading the stream threw; an empty body yields an empty
                // string, which requestJumpData treats as failure.
                if (null != bts) {
                    String result = new String(bts, "UTF-8");
                    if (callBack != null)
                        callBack.onSuccess(result);
                } else {
                    if (callBack != null)
                        callBack.onFailure(null, 0, "get data null");
                }

            } else {
                if (callBack != null)
                    callBack.onFailure(null, 0, "get json error ");
            }
        } catch (MalformedURLException e) {
            if (callBack != null)
                callBack.onFailure(e, 0, "get json error " + e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            if (callBack != null)
                callBack.onFailure(e, 0, "get json error " + e.toString());
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }


    /**
     * inputstream -> byte[]
     */
    private static byte[] getBytesByInputStream(InputStream is) {
        // bytes is assigned only after the loop completes, so a read failure returns null. An
        // empty stream returns an empty array.
        byte[] bytes = null;
        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(baos);
        byte[] buffer = new byte[1024 * 8];
        int length = 0;
        try {
            // read returns -1 at end of stream and never 0 for this non-empty buffer, so the loop
            // stops only at the end.
            while ((length = bis.read(buffer)) > 0) {
                bos.write(buffer, 0, length);
            }
            // Without this flush, bytes still held in the BufferedOutputStream would be missing
            // from baos.toByteArray().
            bos.flush();
            bytes = baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each close has its own try, so one failing close does not stop the others.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bytes;
    }


    /**
     * One localized set of dialog strings, matched on language; filled from the config text as an
     * entry of language_list.
     */
    public class Language {
        public String language;
        public String titleContent;
        public String modifyContent;
        public String okContent;
        public String cancelContent;
    }

    /**
     * Parsed update config. result "1" means the config applies; updateStatus "1" means forced and
     * "3" means a confirm that only closes the dialog; redirectType chooses how jump opens
     * redirectUrl.
     */
    public class JumpEntity {
        public String result;
        public String updateStatus;
        public String redirectType;
        public String redirectUrl;
        public String redirectPackageName;
        public String titleContent;
        public String modifyContent;
        public String okContent;
        public String cancelContent;
        public List<Language> language_list;
        public String language;
        public String default_language;

        /**
         * Stays null until isForceUpdate finds a match; until then the getters return the
         * top-level fields.
         */
        public Language LanguageItem;

        public boolean isSuccess() {
            return check(result);
        }

        public boolean isForceUpdate() {
            // Overwritten on every call with the device language in lower case, so "ZH" is
            // compared as "zh"; the match must be exact.
            language = DHDeviceUtils.getLanguage().toLowerCase();
            if (LanguageItem == null && language_list != null && language_list.size() > 0) {
                com.dh.logsdk.log.Log.d("language " + language);
                for (Language l : language_list) {
                    // The first matching entry wins, unlike show, which keeps the last match.
                    if (l.language.equals(language)) {
                        LanguageItem = l;
                        break;
                    }
                }
            }
            return check(updateStatus);
        }

        /**
         * True only for exactly "1"; "true", "01" or null all give false.
         */
        public boolean check(String boo) {
            return !TextUtils.isEmpty(boo) && "1".equals(boo);
        }

        public String getTips() {
            // Each getter prefers the matched language entry, even if that entry's own field is
            // null.
            return LanguageItem != null ? LanguageItem.titleContent : titleContent;
        }

        public String getOk() {
            return LanguageItem != null ? LanguageItem.okContent : okContent;
        }

        public String getContent() {
            return LanguageItem != null ? LanguageItem.modifyContent : modifyContent;
        }

        public String getCancel() {
            return LanguageItem != null ? LanguageItem.cancelContent : cancelContent;
        }
    }

    /**
     * With no pkg, opens url with any handler. With pkg, limits the intent to that package and
     * starts it in a new task; if that throws, it retries without a package. A second failure is
     * silently swallowed.
     */
    public static void launchAppDetail(Context activity, String url, String pkg) {
        try {
            if (TextUtils.isEmpty(pkg)) {
                // If this plain attempt throws, the second try below repeats the same intent once
                // more.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
                return;
            } else {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage(pkg);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
            return;
        } catch (Exception e) {
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
        }

    }

}
