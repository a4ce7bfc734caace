/*
 * Starts the game only after the base splash activity's permission check succeeds, so creating the
 * engine view and initialising the platform both wait on that callback. Each of the other
 * overridden callbacks (start, restart, resume, pause, stop, destroy, activity result, new intent,
 * configuration change and back press) first runs the framework's own handling. It then forwards
 * the call, with this activity, to the shared DHSDKHelper singleton, which keeps the SDK in step
 * with the activity.
 */
package com.game.platform;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.dh.DHSDKHelper;
import com.dh.platform.widget.splash.BaseSpashActivity;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The game's launcher activity: passes the user-agreement gate, then creates the engine view and
 * inits the platform; its lifecycle goes to the SDK.
 */
public class GameActivity extends BaseSpashActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasBasicPermission(new PermissionsListener() {
            @Override
            public void onSuccess() {
                // The GL surface becomes the content view before initPlatform runs, so the engine
                // view already exists when the platform starts.
                setContentView(new Cocos2dxGLSurfaceView(GameActivity.this));
                PlatformDianhun.initPlatform(GameActivity.this);
            }

            @Override
            public void onFail() {
            }
        });
    }

    @Override
    protected void onStart() {
        // Each forward calls super first, so the SDK is told only after the framework has handled
        // the callback.
        super.onStart();
        DHSDKHelper.getInstance().onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        DHSDKHelper.getInstance().onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DHSDKHelper.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DHSDKHelper.getInstance().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DHSDKHelper.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DHSDKHelper.getInstance().onDestroy(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DHSDKHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DHSDKHelper.getInstance().onNewIntent(this, intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DHSDKHelper.getInstance().onConfigurationChanged(this, newConfig);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        DHSDKHelper.getInstance().onBackPressed(this);
    }
}
