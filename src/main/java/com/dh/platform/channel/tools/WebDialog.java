/*
 * A full-screen dialog that loads one URL into a WebView and turns the page's navigation into a
 * result for a MessageListener. The constructor sets the window attributes and then builds the
 * view; building the view configures the WebView and starts the load, so loading begins as soon as
 * the dialog is constructed. Each URL the page navigates to is split into parameters: mod
 * callbackLogin or callbackGame with ret 0 reports success. Other ret values, a missing ret, or
 * the back key report failure. Dismissing removes the WebView from the layout and destroys it.
 */
package com.dh.platform.channel.tools;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.dh.logsdk.log.Log;

import java.util.Map;

public class WebDialog extends Dialog {

	private LinearLayout root;
	private WebView mWebView;
	private String url;
	/**
	 * Set through setMessageListener after construction; while it is null, backOk and backFail
	 * report nothing.
	 */
	private MessageListener messageListener;

	public WebDialog(Context activity, String url) {
		// Starts from the translucent no-title theme, and setAttribute then stretches the window
		// to fill the screen with a white background.
		super(activity, android.R.style.Theme_Translucent_NoTitleBar);
		this.url = url;
		setAttribute(activity);
		initView(activity);
	}

	@SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.M)
	private void setAttribute(Context context) {
		Window window = this.getWindow();
		if (window != null) {
			WindowManager.LayoutParams lp = window.getAttributes();
			if (lp != null) {
				lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
				lp.gravity = Gravity.CENTER;
			}
		}
		// A cancel by a touch outside goes through dismiss only and does not notify the listener;
		// onKeyDown is the one path that reports a cancel.
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		window.setBackgroundDrawableResource(android.R.color.white);

		// Android 4.4以上版本，设置状态栏和底部导航栏为半透明
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}

		// Android 5.0以上版本，设置状态栏和底部导航栏的颜色为透明色
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(Color.TRANSPARENT);
			getWindow().setNavigationBarColor(Color.TRANSPARENT);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Turns on JavaScript and DOM storage and lays the page out at its wide viewport scaled to
	 * fit. setData runs last so that these settings already apply to the first load.
	 */
	private void initWebView() {
		WebSettings setting = mWebView.getSettings();
		setting.setSupportZoom(false);
		setting.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		setting.setSaveFormData(true);
		setting.setJavaScriptEnabled(true);
		setting.setRenderPriority(WebSettings.RenderPriority.HIGH);
		setting.setSavePassword(true);
		// 设置是否支持适配大屏幕
		setting.setUseWideViewPort(true);
		// 设置是否支持加载屏幕大小
		setting.setLoadWithOverviewMode(true);
		// 开启DOM storage缓存
		setting.setDomStorageEnabled(true);

		setData();

	}

	/**
	 * 数据部分
	 */
	@SuppressLint("JavascriptInterface")
	private void setData() {
		// Runs for each navigation the page starts, and the URL's parameters decide whether a
		// result is reported before loading continues.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("URL: " + url);

				Map<String, String> map = ParseURLUtils.URLRequest(url);

				String mod = map.get("mod");
				String ret = map.get("ret");
				// Nothing is reported when mod is absent. If mod is present but ret is missing,
				// failure is reported whatever mod is. If both are present, only callbackLogin and
				// callbackGame report: for example, ret 0 calls backOk(0, "ok"), and ret 2 calls
				// backFail.
				if (!TextUtils.isEmpty(mod)) {
					if (!TextUtils.isEmpty(ret)) {
						if (mod.equals("callbackLogin") || mod.equals("callbackGame")) {
							if (ret.equals("0")) {
								backOk(0, "ok");
							} else {
								backFail("back fail");
							}

						}

					} else {
						backFail("ret is null");
					}

				}

				if (map != null) {
					for (String key : map.keySet()) {
						String value = map.get(key).toString();
						Log.d(value);
					}
				}

				// Only logs: an empty hit-test extra or an unknown hit type is logged as a
				// redirect, not a tapped link.
				WebView.HitTestResult hit = view.getHitTestResult();
				if (TextUtils.isEmpty(hit.getExtra()) || hit.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
					Log.e("重定向: " + hit.getType() + " && EXTRA（）" + hit.getExtra() + "------");
					Log.e("GetURL: " + view.getUrl() + "\ngetOriginalUrl()" + view.getOriginalUrl());
				}

				// http and https URLs are passed to loadUrl here, and returning false also leaves
				// the WebView to continue with the URL itself; other schemes get only that default
				// handling.
				if (url.startsWith("http://") || url.startsWith("https://")) {
					view.loadUrl(url);
				}

				return false;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				Log.d("onReceiveSSLError: " + error);
				// Any certificate error cancels the request, so a page with a certificate error is
				// not loaded.
				handler.cancel();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
		});

		// The load starts here, still inside the constructor, before the dialog is shown or a
		// listener can be set.
		mWebView.loadUrl(url);
	}

	/**
	 * 界面部分
	 */
	private void initView(Context context) {
		// The root is sized to the full display in pixels, for example 1080 by 2340 on such a
		// screen, while the WebView inside it uses wrap-content sizing.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rp.width = dm.widthPixels;
		rp.height = dm.heightPixels;
		rp.gravity = Gravity.CENTER;

		mWebView = new WebView(context);
		initWebView();

		LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rp.gravity = Gravity.CENTER;
		root.addView(mWebView, wp);

		setContentView(root, rp);
	}

	@Override
	public void dismiss() {
		// Views are cleared only while the root is visible, which releases the WebView from the
		// layout; the WebView is then destroyed.
		if (root != null && root.getVisibility() == View.VISIBLE) {
			root.removeAllViews();
			mWebView.destroy();
		}
		super.dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back dismisses the dialog and destroys the WebView, then reports onFail with code 0 and
		// cancel; after that the key still goes to the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			dismiss();

			messageListener.onFail(0, "cancel");
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Failures always carry code 0. Success carries whatever code it is given, and setData passes
	 * 0.
	 */
	private void backFail(String msg) {
		if (messageListener != null) {
			messageListener.onFail(0, msg);
		}

	}

	private void backOk(int code, String msg) {
		if (messageListener != null) {
			messageListener.onSuccess(code, msg);
		}

	}

	/**
	 * Results reach the caller only after this has been called; until then backOk and backFail
	 * report nothing.
	 */
	public void setMessageListener(MessageListener messageListener) {
		this.messageListener = messageListener;
	}

}
