/*
 * Exposes methods that JavaScript in the given WebView can call, because each is marked with
 * @JavascriptInterface. Most of the account and login entry points return a fixed empty string,
 * false or null, or do nothing. The methods with behaviour report screen density, check whether a
 * package is installed, pass real-name results to the anti-addiction helper, and open the app's
 * system settings page. The two bindAccountResult overloads let the base class handle the bind and
 * then pick which ids to pass to addUser. QQLogin, WeiXinLogin and WeiBoLogin all call the same
 * private unionLogin.
 */
package com.dh.platform.channel.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dh.framework.utils.DHAndroidUtils;
import com.dh.logsdk.log.Log;
import com.dh.platform.BaseJsInterface;
import com.dh.platform.web.WebCallback;

public class DHDomesticJs extends BaseJsInterface {
	/**
	 * Passes the context, WebView and callback to the base class, and mContext used below comes
	 * from there.
	 */
	public DHDomesticJs(Context context, WebView webview, WebCallback interaction) {
		super(context, webview, interaction);
		Log.d("DHDomesticJs");
	}

	@JavascriptInterface
	public String getLoginConfig() {
		return "";
	}
	
	@JavascriptInterface
	public String getUniqueValue() {
		return null;
	}

	/**
	 * 关闭浮层
	 */
	@JavascriptInterface
	public void closeWebView() {

	}

	/**
	 * 查询所有账号信息
	 */
	@JavascriptInterface
	public String findUser() {
		return "";
	}

	/**
	 * 根据用戶id查询账号信息
	 */
	@JavascriptInterface
	public String findUserById(String uid) {
		return "";
	}

	/**
	 * 添加用戶
	 */
	@JavascriptInterface
	public boolean addUser(String uid, String uname, String token) {
		return false;
	}

	/**
	 * 保存当前登录用户信息
	 */
	@JavascriptInterface
	public boolean saveUser(String jobj) {
		return false;
	}

	/**
	 * 根据用戶id删除账号
	 */
	@JavascriptInterface
	public void deleteUser(String uid) {

	}

	/**
	 * 删除所有账号
	 */
	@JavascriptInterface
	public void deleteAllUser() {

	}

	@JavascriptInterface
	public String getTjlAccounts() {

		return "";
	}

	@JavascriptInterface
	public void quickTjlLogin(String account) {

	}

	@JavascriptInterface
	public void kdLogin() {

	}

	/**
	 * 根据包名检测是否安装app
	 */
	@JavascriptInterface
	public String getAppInfoByPackageName(String packageName) {

		return "";
	}

	@JavascriptInterface
	public void getOnLinePlayer() {

	}

	@JavascriptInterface
	public void getPlayerSession(int id) {

	}

	/**
	 * 判断微信环境
	 */
	@JavascriptInterface
	public boolean checkWeiXinEnvironment() {
		// Asks the helper whether the package named here is installed on this device, so the
		// answer does not depend on anything the page passes in.
		return DHAndroidUtils.isPackegeInstalled(mContext, "com.tencent.mm");

	}

	private void unionLogin() {

	}

	/**
	 * qq
	 */
	@JavascriptInterface
	public void QQLogin() {
		unionLogin();
	}

	/**
	 * wx
	 */
	@JavascriptInterface
	public void WeiXinLogin() {
		unionLogin();
	}

	/**
	 * wb
	 */
	@JavascriptInterface
	public void WeiBoLogin() {
		unionLogin();
	}

	/**
	 * 返回当前设备的密度
	 */
	@JavascriptInterface
	public float getDensity() {
		// Returns the display scale factor so the page can turn density-independent sizes into
		// pixels; for example, 100 dp at density 2.0 is 200 px.
		return mContext.getResources().getDisplayMetrics().density;
	}

	@JavascriptInterface
	public boolean isLoginOut() {
		return false;
	}

	/**
	 * 实名认证回调事件接收
	 */
	@JavascriptInterface
	public void realNameAuthResult(String value) {
		Log.d("realNameAuthResult:" + value);
		// The value from the page is only logged, and checkRealName runs whatever that value
		// contains.
		DHAntiAddictHelper.getInstance().checkRealName();

	}

	/**
	 * 绑定回调
	 */
	@Override
	@JavascriptInterface
	public boolean bindAccountResult(String account, String accountid, String guestid, String mobileinfo,
			String token, String logintype, String sign, String memo, String accountview, String userinfo) {
		// The base class handles the bind first, and the local account record is chosen only after
		// that.
		super.bindAccountResult(account, accountid, guestid, mobileinfo, token, logintype, sign, memo, accountview,
				userinfo);
		// Visitor logins are recorded under guestid, with mobileinfo as the name; any other
		// logintype, including null, uses accountid and account. The result of addUser is ignored,
		// so this method returns true whatever addUser reports.
		if ("LoginType_Quick_Visitor".equals(logintype)) {// 临时账户
			addUser(guestid, mobileinfo, token);
		} else {// 正式帐户
			addUser(accountid, account, token);
		}

		return true;
	}

	@Override
	@JavascriptInterface
	public boolean bindAccountResult(String account, String accountid, String guestid, String mobileinfo,
			String token, String logintype, String sign, String memo, String accountview, String timestamp,
			String userinfo) {
		// Works like the overload above but also passes timestamp to the base class; which account
		// is recorded locally does not depend on the timestamp.
		super.bindAccountResult(account, accountid, guestid, mobileinfo, token, logintype, sign, memo, accountview,
				timestamp, userinfo);
		if ("LoginType_Quick_Visitor".equals(logintype)) {// 临时账户
			addUser(guestid, mobileinfo, token);
		} else {// 正式帐户
			addUser(accountid, account, token);
		}

		return true;
	}

	@JavascriptInterface
	public void permissionSet() {
		Log.d("permissionSet");
		// Builds a package: URI from this app's own package name so the system opens the settings
		// details page for this app, where the user can change its permissions.
		Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
		intent.setData(uri);
		mContext.startActivity(intent);
	}

}
