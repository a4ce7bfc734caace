/*
 * Shows a web page in a full-screen dialog fragment, with the page URL and bottom-bar choice
 * carried in the fragment arguments. onCreateView inflates the layout, makes the window immersive,
 * wires the buttons and WebView settings, and then starts loading the URL. After that it registers
 * a JavaScript bridge that calls back into this dialog. While the page navigates, the
 * WebViewClient watches for an account-destroy result and reports it to the MessageListener. It
 * loads links to the page's own host in place and opens other http(s) links in an external viewer.
 */
package com.dh.platform.channel.tools.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dh.framework.utils.DHResourceUtils;
import com.dh.logsdk.log.Log;
import com.dh.platform.callback.WebCallback;
import com.dh.platform.channel.tools.DHDomesticJs;
import com.dh.platform.channel.tools.MessageListener;
import com.dh.platform.channel.tools.ParseURLUtils;
import com.dh.platform.widget.splash.BaseDialogFragment;

import java.util.Map;

public class WebviewDialog extends BaseDialogFragment implements View.OnClickListener, WebCallback {

	/**
	 * Codes handed to the MessageListener; the redirect handling sends DESTROY, and success or
	 * failure is told by which listener method is called.
	 */
	public static interface MessageCode {
		int FAIL = 0;
		int OK = 1;
		int DESTROY = 101;
	}

	public static interface PrivacyPolicyTipsDialogCallback {
		void onClick();

		void onCancel();

	}

	/**
	 * Page to load, and the reference host for the navigation filter; onCreate replaces it from
	 * the arguments.
	 */
	private String url = "";
	/**
	 * Optional; while it is null, backOk and backFail report nothing.
	 */
	private MessageListener messageListener;
	private WebView mWebView;
	/**
	 * Stays true only when there are no arguments; with arguments, a missing key reads as false,
	 * but newInstance always sets it.
	 */
	private boolean needBottomBar = true;

	/**
	 * The system rebuilds fragments through this no-argument constructor, so the URL and flag must
	 * travel in the arguments Bundle and not in constructor parameters.
	 */
	public WebviewDialog() {

	}

	public static WebviewDialog newInstance(String url) {
		return newInstance(url, true);
	}

	/**
	 * The values go into the arguments so they survive the fragment being recreated; onCreate
	 * reads them back.
	 */
	public static WebviewDialog newInstance(String url, boolean needBottomBar) {

		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putBoolean("needBottomBar", needBottomBar);

		WebviewDialog newDialog = new WebviewDialog();
		newDialog.setArguments(bundle);

		return newDialog;
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// Arguments are absent when the plain constructor is used; the defaults "" and true then
		// remain.
		if (bundle != null) {
			url = bundle.getString("url");
			needBottomBar = bundle.getBoolean("needBottomBar");
		}
	}


	/**
	 * Lets the dialog window draw under transparent status and navigation bars; getDialog() must
	 * already return the dialog when this runs.
	 */
	protected void setSystemUiVisibility() {

		// 添加状态栏透明
		getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		getDialog().getWindow().setStatusBarColor(Color.TRANSPARENT);
		getDialog().getWindow().setNavigationBarColor(Color.TRANSPARENT);
		// From Android P, content also extends into a display cutout on the short edges.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getDialog().getWindow().setAttributes(lp);
		}
		// From KitKat, the sticky immersive flags make hidden bars reappear briefly on a swipe and
		// then hide again; older versions get the same layout flags without immersive mode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getDialog().getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_FULLSCREEN |
							View.SYSTEM_UI_FLAG_IMMERSIVE |
							View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		} else {
			getDialog().getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(DHResourceUtils.getLayout("dh_dialog_webview", mActivity), container, false);

		// initview both configures the WebView and starts the page load through setData, so the
		// bridge below is added after loadUrl has been called.
		setSystemUiVisibility();
		initview(view);

		// The bridge receives this dialog as its WebCallback, so its requests arrive at webClose
		// and onBack.
		initUrlWithJs(new DHDomesticJs(mActivity, mWebView, this), "CDLAndroid");

		return view;
	}

	/**
	 * 提供给子类使用方法
	 *
	 */
	protected void initUrlWithJs(Object jsInterface, String key) {
		// Subclasses can override initUrlWithJs to register a different object or name; the
		// default simply adds it.
		addJS(jsInterface, key);
	}

	@SuppressLint("JavascriptInterface")
	protected void addJS(Object jsInterface, String key) {
		mWebView.addJavascriptInterface(jsInterface, key);
	}

	@SuppressLint("CutPasteId")
	private void initview(View view) {

		// Every view id is resolved by name at run time through DHResourceUtils, so the layout
		// must define these names.
		mWebView = (WebView) view.findViewById(DHResourceUtils.getId("dh_fragment_webview", mActivity));
		view.findViewById(DHResourceUtils.getId("dh_btn_goback", mActivity)).setOnClickListener(this);
		view.findViewById(DHResourceUtils.getId("dh_btn_goforward", mActivity)).setOnClickListener(this);
		view.findViewById(DHResourceUtils.getId("dh_btn_reload", mActivity)).setOnClickListener(this);
		view.findViewById(DHResourceUtils.getId("dh_btn_back", mActivity)).setOnClickListener(this);

		// 底部导航
		Log.d("needBottomBar:" + needBottomBar);
		if (!needBottomBar)
			view.findViewById(DHResourceUtils.getId("dh_webview_bottom_bar", mActivity)).setVisibility(View.GONE);
		else view.findViewById(DHResourceUtils.getId("dh_webview_bottom_bar", mActivity)).setVisibility(View.VISIBLE);

		WebSettings setting = mWebView.getSettings();
		setting.setSupportZoom(false);
		setting.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		setting.setSaveFormData(true);// 保存表单数据
		setting.setJavaScriptEnabled(true);// 是否可以执行javascript
		setting.setRenderPriority(WebSettings.RenderPriority.HIGH);// 提高渲染优先级
		// Every load goes to the network instead of using the cache.
		setting.setCacheMode(WebSettings.LOAD_NO_CACHE);

		setting.setSavePassword(true);
		setting.setUseWideViewPort(true);// 支持viewport宽度
		setting.setLoadWithOverviewMode(true);// 缩放至屏幕的大小。

		setting.setDomStorageEnabled(true);

		// Runs after the settings so the first load already uses them.
		setData();
	}

	@SuppressLint("JavascriptInterface")
	private void setData() {
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				Log.d("URL: " + url);

				Map<String, String> param = ParseURLUtils.URLRequest(url);
				String mod = param.get("mod");
				String ret = param.get("ret");


				if (!TextUtils.isEmpty(mod)) {
					if (mod.equals("destroyAccountResult")) {
						if (TextUtils.isEmpty(ret)) {
							Log.d("ret is empty");
						} else if (ret.equals("0")) {

							backOk(MessageCode.DESTROY, "ok");
						} else {

							backFail(MessageCode.DESTROY, "back fail");
						}

					}
				}

				// The hit-test result is used only for logging redirects without a link target.
				WebView.HitTestResult hit = view.getHitTestResult();
				if (TextUtils.isEmpty(hit.getExtra()) || hit.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
					Log.e("重定向: " + hit.getType() + " && EXTRA（）" + hit.getExtra() + "------");

					Log.e("GetURL: " + view.getUrl() + "\n" + "getOriginalUrl()" + view.getOriginalUrl());
				}

				// Only the page's own host is loaded here, beside the JavaScript bridge; another site
				// opens in the browser.
				if (url.startsWith("http://") || url.startsWith("https://")) {
					Uri link = Uri.parse(url);
					if (TextUtils.equals(link.getHost(), Uri.parse(WebviewDialog.this.url).getHost())) {
						view.loadUrl(url);
					} else {
						mActivity.startActivity(new Intent(Intent.ACTION_VIEW, link));
					}
					return true;
				}
				// Non-http schemes are left for the WebView to handle itself.
				return false;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

				Log.d("onReceiveSSLError: " + error);
				// On any SSL error the load is cancelled; it never proceeds.
				handler.cancel();// 取消加载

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

		mWebView.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		// Ids are compared with the values resolved by name, matching the listeners set in
		// initview.
		int id = v.getId();
		if (id == DHResourceUtils.getId("dh_btn_reload", mActivity)) {
			mWebView.reload();
		} else if (id == DHResourceUtils.getId("dh_btn_goback", mActivity)) {
			mWebView.goBack();
		} else if (id == DHResourceUtils.getId("dh_btn_goforward", mActivity)) {
			mWebView.goForward();
		} else if (id == DHResourceUtils.getId("dh_btn_back", mActivity)) {
			dismissDialog();
		}
	}

	/**
	 * A back request from the bridge does nothing.
	 */
	@Override
	public void onBack() {

	}

	@Override
	public void webClose() {
		dismissDialog();
	}

	private void backFail(int code, String msg) {
		if (messageListener != null) {
			messageListener.onFail(code, msg);
		}
	}

	private void backOk(int code, String msg) {
		if (messageListener != null) {
			messageListener.onSuccess(code, msg);
		}
	}

	/**
	 * Set this before the page reports a result; a result that arrives with no listener is
	 * dropped.
	 */
	public void setMessageListener(MessageListener messageListener) {
		this.messageListener = messageListener;
	}

}
