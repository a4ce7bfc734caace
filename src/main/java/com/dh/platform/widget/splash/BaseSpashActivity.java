/*
 * Full-screen splash base Activity that makes startup wait on a user-agreement dialog and reports
 * permission results to one PermissionsListener. Callers use hasBasicPermission after onCreate:
 * isFristInstall decides whether the dialog is needed, and showDialog records the choice in
 * CacheManager and then either calls onSuccess or kills the process. The stored listener is shared
 * by that flow and by onRequestPermissionsResult, which also ends in onSuccess. The
 * UserAgreedUtils calls all go through mActivity, which is set in onCreate, so none of this works
 * before onCreate.
 */
package com.dh.platform.widget.splash;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.dh.framework.manager.CacheManager;
import com.dh.framework.manager.ConfigManager;
import com.dh.framework.utils.DHPermissionUtils;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;
import com.dh.logsdk.log.Log;

public class BaseSpashActivity extends Activity {

    /**
     * splash time
     */
    protected int splash_time = 0;
    public Activity mActivity;
    /**
     * Shared by the agreement flow and the permission callback; hasBasicPermission and
     * setPermissionsListener both overwrite it, so the last caller wins.
     */
    private PermissionsListener permissionsListener;

    private String[] permissionName = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    protected void setSystemUiVisibility() {
        // 全屏并隐藏导航栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);

        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this request code is handled; results for any other code go to super alone.
        if (requestCode == 65670) {
            int num = 0;
            // num indexes grantResults in step with permissions, so the two arrays are matched by
            // position.
            for (String permission : permissions) {
                //检查权限授予结果
                if (!DHPermissionUtils.shouldShowPermissionRational(this, permission) && grantResults[num] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(permission + ":已获取");
                } else {
                    if (permission.equals(Manifest.permission.READ_PHONE_STATE))
                        DHLogger.d("211012::SDK_CLIENT_PERMISSION_READ_PHONE_STATE_DENIED", "401", DHLogJson.Json().log("用户未赋予 READ_PHONE_STATE 权限").toJson());
                    else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE))
                        DHLogger.d("211013::SDK_CLIENT_PERMISSION_READ_EXTERNAL_STORAGE_DENIED", "401", DHLogJson.Json().log("用户未赋予 READ_EXTERNAL_STORAGE 权限").toJson());
                    else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        DHLogger.d("211014::SDK_CLIENT_PERMISSION_WRITE_EXTERNAL_STORAGE_DENIED", "401", DHLogJson.Json().log("用户未赋予 WRITE_EXTERNAL_STORAGE 权限").toJson());
                    Log.d(permission + ":未获取");
                }
                num++;
            }
            // Runs after the loop whatever the results, so denied permissions never block startup.
            // The listener must already be set.
            permissionsListener.onSuccess();
        }

    }

    public void killProcess() {
        Log.e("killProcess");
        try {
            // Pending finalizers run before Process.killProcess ends this app's own process. A
            // thrown exception is only logged.
            System.runFinalization();
            Process.killProcess(Process.myPid());
        } catch (Exception e) {
            Log.e("killApp", e.getLocalizedMessage());
        }
    }

    /**
     * 判断是否首装及更新了检查项
     */
    public boolean isFristInstall(Activity activity) {
        // Returns false, meaning no dialog, only when both UserAgreedUtils checks return false.
        // That path also initializes ConfigManager with the activity argument and requests the
        // agreement config. Every other combination returns true.
        boolean result = true;
        if (!UserAgreedUtils.getInstance(mActivity).isUserAgreedUpdataIndex(mActivity)) {
            if (!UserAgreedUtils.getInstance(mActivity).isFristInstall(mActivity)) {
                ConfigManager.initActivity(activity);
                UserAgreedUtils.getInstance(mActivity).requestAgreementConfig(mActivity);
                result = false;
            }
        }
        return result;

    }

    private void setFristInstallIndex(Activity activity) {
        Log.d("权限完成");
        ConfigManager.initActivity(activity);
    }

    /**
     * 判断是否需要动态申请权限
     */
    public void hasBasicPermission(PermissionsListener permissionsListener) {
        this.permissionsListener = permissionsListener;
        // false calls onSuccess at once. true shows the dialog, which later either calls onSuccess
        // or kills the process.
        if (!isFristInstall(mActivity)) {
            permissionsListener.onSuccess();
        } else {
            showDialog();
        }
    }

    private void showDialog() {
        Log.e(CacheManager.getString("dh_channelName"));
        // Seeds user_agreed_channel from dh_channelName only when it is empty, so a value stored
        // earlier is kept.
        if (TextUtils.isEmpty(CacheManager.getString("user_agreed_channel"))) {
            CacheManager.put("user_agreed_channel", CacheManager.getString("dh_channelName"));
        }
        UserAgreedUtils.getInstance(mActivity).showUserAgreedsDialog(mActivity, new UserAgreedDialog.MessageListener() {
            @Override
            public void onBack(int msgCode,
                               String msg) {
                Log.d(msgCode + "");
                // Only SCHEME.OK continues. Any other code stores "false" and ends the process, so
                // refusing never gets past the splash.
                if (msgCode == UserAgreedUtils.SCHEME.OK) {
                    CacheManager.put("user_perm_confirm", "true");
                    ConfigManager.initActivity(mActivity);
                    permissionsListener.onSuccess();
                } else {
                    CacheManager.put("user_perm_confirm", "false");
                    killProcess();
                }
            }
        });
    }


    public void setPermissionsListener(PermissionsListener permissionsListener) {
        this.permissionsListener = permissionsListener;
    }

    public interface PermissionsListener {
        void onSuccess();

        void onFail();
    }


    /**
     * 6.0或以上为true
     */
    public boolean isMNC() {
        // Compares the running SDK level with M (23), so it is true on 23 and above.
        return Build.VERSION_CODES.M <= Build.VERSION.SDK_INT;
    }
}
