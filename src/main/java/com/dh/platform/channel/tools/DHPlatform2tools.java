/*
 * A singleton channel extension that turns JSON requests into dialogs and pages. execExtended
 * reads event_type, event_key and jsonstring, then dispatches on event_type to policy dialogs,
 * link-based web views, an email dialog, a browser page, a token exchange or account cancellation.
 * Each call stores its activity and callback in fields, and the private helpers read those fields
 * later from asynchronous listeners; a newer call replaces both. Generic results go through
 * execCallback as JSON tagged with the event_type. Cancellation results use action 4 and, on
 * success, log out through the SDK platform. realNameAuth picks the ID card dialog or the
 * anti-addiction flow depending on isChina.
 */
package com.dh.platform.channel.tools;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.dh.DHSDKHelper;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHAPPUtils;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;
import com.dh.logsdk.log.Log;
import com.dh.platform.IDHPlatformUnion;
import com.dh.platform.channel.tools.ui.EmailBandDialog;
import com.dh.platform.channel.tools.ui.VNIdcardDialog;
import com.dh.platform.channel.tools.ui.WebviewDialog;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.utils.ChannelUtils;
import com.dh.platform.utils.WebLinkUtils;
import com.dh.platform.widget.splash.UserAgreedUtils;
import com.dh.server.DHUrl;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 渠道工具：账号注销、协议展示、网页跳转等扩展功能
 */
public class DHPlatform2tools extends IDHPlatformUnion {

	/**
	 * Set on every execExtended call and read by execCallback, destroySuccess and destroyFail;
	 * until the first call it is null, so execCallback and destroySuccess only log and destroyFail
	 * reports nothing.
	 */
	private IDHSDKCallback mDhsdkCallback;
	/**
	 * The activity from the latest execExtended call; the helpers use it to open every dialog,
	 * link lookup and logout.
	 */
	private Activity mActivity;

	/**
	 * Created eagerly, and the private constructor makes getInstance the only way to reach it, so
	 * every caller shares the two fields above.
	 */
	private static DHPlatform2tools mDHPlatform2tools = new DHPlatform2tools();

	private DHPlatform2tools() {

	}

	public static DHPlatform2tools getInstance() {
		return mDHPlatform2tools;
	}

	@Override
	public String sdkVersion() {
		return "1.0";
	}

	@Override
	public void pay(Activity activity, DHPlatformPayInfo dhsdkPayInfo, IDHSDKCallback dhsdkCallback) {

	}

	@Override
	public void realNameAuth(final Activity activity, final IDHSDKCallback callback) {
		// When isChina is false, the ID card dialog reports action 22: result 0 only for success
		// code 1, and 1 for any other code or a failure. Either way the dialog is then dismissed.
		// Otherwise the anti-addiction helper receives the activity and callback directly.
		if (!DHAPPUtils.isChina(activity)) {// 海外
			final VNIdcardDialog dialog = VNIdcardDialog.newInstance("xxx");
			dialog.setMessageListener(new MessageListener() {

				@Override
				public void onSuccess(int code, String msg) {
					if (code == 1) {
						callback.onDHSDKResult(22, 0, msg);
					} else {
						callback.onDHSDKResult(22, 1, msg);
					}
					dialog.dismissDialog();
				}

				@Override
				public void onFail(int code, String msg) {
					callback.onDHSDKResult(22, 1, msg);
					dialog.dismissDialog();
				}
			});

			// This path neither reads nor sets the stored activity and callback, so it works
			// without a prior execExtended call.
			dialog.showDialog(activity, "11");
		} else {
			// 进入防沉迷实名认证流程
			DHAntiAddictHelper.getInstance().realNameAuth(activity, callback);
		}
	}

	/**
	 * Takes the host from the login check URL and appends /selfServiceQuery/index.html to it. It
	 * reads mActivity, so it depends on execExtended having stored an activity first.
	 */
	private String getUrl() {
		String url = Utils.parseHost(DHUrl.loginCheckUrl(mActivity));
		url = url + "/selfServiceQuery/index.html";
		Log.d(url);
		
		return url;
	}

	/**
	 * Asks WebLinkUtils to resolve event_key plus jsonstring into a page. On OK, the resolved msg
	 * is shown in a WebviewDialog, with a bottom bar if hasBottomBar allows it for that key. A
	 * non-OK code or a failure goes to execCallback with result 1 under the caller's event_type;
	 * for example, showPersonalInformation reports under that name, not under personalInformation.
	 */
	private void showWebviewByKey(final String event_key, final String event_type, String jsonstring) {
		WebLinkUtils.loadLinkUrl(mActivity, event_key, jsonstring, new WebLinkUtils.LinkListener() {

			@Override
			public void onSuccess(int code, String msg) {
				if (code == WebLinkUtils.ResultCode.OK) {
					Log.d(msg);
					final WebviewDialog dialog = WebviewDialog.newInstance(msg,
							WebLinkUtils.hasBottomBar(event_key));
					dialog.setMessageListener(new MessageListener() {

						@Override
						public void onSuccess(int code, String msg) {
							// Only DESTROY messages are acted on: the web content is closed first,
							// then the cancellation outcome is reported. Any other code is
							// ignored.
							if (code == WebviewDialog.MessageCode.DESTROY) {
								dialog.webClose();
								destroySuccess();
							}
						}

						@Override
						public void onFail(int code, String msg) {
							if (code == WebviewDialog.MessageCode.DESTROY) {
								dialog.webClose();
								destroyFail(msg);
							}
						}
					});

					dialog.showDialog(mActivity, "showWebviewByKey");

				} else {
					execCallback(event_type, 1, msg);
				}
			}

			@Override
			public void onFail(String msg) {
				execCallback(event_type, 1, msg);
			}
		});
	}

	/**
	 * Writes a cancellation log entry, then logs the user out through the current platform. A
	 * logout result of action 4, result 0 is reported to mDhsdkCallback as action 4, result 0 with
	 * a fixed success message; any other logout result is forwarded as received.
	 */
	private void destroySuccess() {
		DHLogger.d("000000::SDK_CLIENT_ACCOUNT_CANCELLATION", "401",
				DHLogJson.Json().log("destroyAccount success").toJson());
		DHSDKHelper.getInstance().getPlatform().logout(mActivity, new IDHSDKCallback() {

			@Override
			public void onDHSDKResult(int action, int resultCode, String data) {
				if (mDhsdkCallback != null) {
					if (action == 4 && resultCode == 0) {

						mDhsdkCallback.onDHSDKResult(4, 0,
								"destroyAccount success");
					} else {
						mDhsdkCallback.onDHSDKResult(action, resultCode, data);
					}
				} else {
					Log.d("mDhsdkCallback is null");
				}
			}
		});
	}

	/**
	 * Writes an error log entry and reports action 4 with result 1. Success also uses action 4, so
	 * callers tell the two outcomes apart by the result code.
	 */
	private void destroyFail(String msg) {
		DHLogger.e("000000::SDK_CLIENT_ACCOUNT_CANCELLATION", "401",
				DHLogJson.Json().log("destroyAccount fail").toJson());
		if (mDhsdkCallback != null) {
			mDhsdkCallback.onDHSDKResult(4, 1, msg);
		}
	}

	/**
	 * Wraps the data in a JSON object together with the event_type and reports it as action 99.
	 * For example, event_type sendemail with data ok gives a string holding both fields, and
	 * resultCode is passed through as given.
	 */
	private void execCallback(String event_type, int resultCode, String data) {
		// 结果返回json结构 String类型
		// event_type 回调时与接口的event_type保持一致
		JSONObject reobj = new JSONObject();
		try {
			reobj.put("event_type", event_type);
			reobj.put("data", data);

			if (mDhsdkCallback != null) {
				mDhsdkCallback.onDHSDKResult(99, resultCode, reobj.toString());
			} else {
				Log.d("mDhsdkCallback is null");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void execExtended(final Activity activity, String params, IDHSDKCallback dhsdkCallback) {
		// Stored before parsing, so listeners that fire later for this request report to this
		// activity and callback.
		mActivity = activity;
		mDhsdkCallback = dhsdkCallback;
		Log.d("execExtended:" + params);
		try {
			// Malformed params, or a non-empty jsonstring that is not a JSON object, raise
			// JSONException; the call then ends with only a stack trace, and the callback hears
			// nothing.
			JSONObject object = new JSONObject(params);
			final String event_type = object.optString("event_type");
			final String event_key = object.optString("event_key");
			final String jsonstring = object.optString("jsonstring");
			if (!TextUtils.isEmpty(jsonstring)) {
				// 校验jsonstring是否为合法json
				new JSONObject(jsonstring);
			}

			// An empty event_type is only logged. An event_type not matched by any case falls
			// through the switch and reports nothing.
			if (!TextUtils.isEmpty(event_type)) {
				Log.d("event_type:" + event_type);
				switch (event_type) {

				// The three policy events differ only in the index passed to
				// showLinkDialogByIndex, and none of them reports through the callback.
				case "showUserAgreement":
					UserAgreedUtils.getInstance(mActivity).showLinkDialogByIndex(0);
					break;
				case "showPrivacyPolicy":
					UserAgreedUtils.getInstance(mActivity).showLinkDialogByIndex(1);
					break;
				case "showChildrenPrivacyPolicy":
					UserAgreedUtils.getInstance(mActivity).showLinkDialogByIndex(2);
					break;

				case "showPolicyDialogByKey":
					Log.d("event_key:" + event_key);
					UserAgreedUtils.getInstance(mActivity).showLinkDialogByKey(event_key);
					break;

				case "showWebviewByKey":
					Log.d("event_key:" + event_key);
					Log.d("jsonstring:" + jsonstring);

					showWebviewByKey(event_key, event_type, jsonstring);

					break;

				// 个人信息查询
				case "showPersonalInformation":
					Log.d("jsonstring:" + jsonstring);
					// Uses the fixed key personalInformation for the lookup, but any failure is
					// still reported under this event_type.
					showWebviewByKey("personalInformation", event_type, jsonstring);
					break;

				case "sendemail":

					// Success code 1 reports result 0 and dismisses the dialog. Any other success
					// code reports result 1 and leaves the dialog open, and onFail reports 1
					// without dismissing it.
					final EmailBandDialog emailBandDialog = EmailBandDialog.newInstance("");
					emailBandDialog.setMessageListener(new MessageListener() {

						@Override
						public void onSuccess(int code, String msg) {
							if (code == 1) {
								execCallback(event_type, 0, msg);
								emailBandDialog.dismissDialog();
							} else {
								execCallback(event_type, 1, msg);
							}
						}

						@Override
						public void onFail(int code, String msg) {
							execCallback(event_type, 1, msg);
						}
					});

					emailBandDialog.showDialog(mActivity, "sendemail");
					break;

				case "browser":
					// Only failures are reported here. A resolved link opens a WebviewDialog with
					// no listener, so closing that dialog sends nothing back.
					WebLinkUtils.openLinkWithParams(mActivity, jsonstring, new WebLinkUtils.LinkListener() {

						@Override
						public void onSuccess(int code, String msg) {
							if (code == WebLinkUtils.ResultCode.OK) {
								Log.d(msg);
								final WebviewDialog dialog = WebviewDialog.newInstance(msg);
								dialog.showDialog(mActivity, "browser");
							} else {
								execCallback(event_type, 1, msg);
							}
						}

						@Override
						public void onFail(String msg) {
							execCallback(event_type, 1, msg);
						}
					});

					break;
				case "destroyAccount":

					// The stored login result supplies the account id, account name and token that
					// the cancellation page address needs.
					String loginResult = ChannelUtils.getLoginResult(mActivity);
					Gson gson = new Gson();
					DHPlatformLoginResult dhsdkResult = null;
					try {
						dhsdkResult = gson.fromJson(loginResult, DHPlatformLoginResult.class);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// No login result (nobody logged in, or one that cannot be parsed): no account to
					// cancel.
					if (dhsdkResult == null) {
						destroyFail("no login result");
						break;
					}

					// The sandbox address is used only when the cached dh_eng value equals the
					// exact string true.
					String url = "https://passport.example/unregister.html?isSupport=1";
					if (CacheManager.getString("dh_eng").equals("true")) {
						url = "https://sandbox-passport.example/unregister.html?isSupport=1";
					}

					// Parameters are appended in a fixed order. Only username and token go through
					// Uri.encode; for example, an account of a b becomes a%20b. The other values
					// are appended as stored.
					StringBuilder builder = new StringBuilder();
					builder.append(url);
					builder.append("&appid=" + CacheManager.getString("dh_appId"));
					builder.append("&channel_id=" + CacheManager.getString("dh_channelId"));
					builder.append("&package_name=" + activity.getPackageName());
					builder.append("&userid=" + dhsdkResult.accountid);
					builder.append("&username=" + Uri.encode(dhsdkResult.account));
					builder.append("&isLandScape=" + CacheManager.getString("isLandScape"));
					builder.append("&token=" + Uri.encode(dhsdkResult.token));
					// 完整地址含token，日志只输出基础地址
					Log.d("url:" + url);
					// WebDialog calls onSuccess with code 0 when the page navigates with ret 0,
					// which leads to logout. Its onFail, raised by other ret values and by the
					// back key, reports action 4, result 1 directly to this call's callback, so
					// the error log entry that destroyFail writes is skipped.
					final WebDialog dialog = new WebDialog(mActivity, builder.toString());
					dialog.setMessageListener(new MessageListener() {

						@Override
						public void onSuccess(int code, String msg) {
							dialog.dismiss();
							if (code == 0) {
								destroySuccess();
							} else {
								destroyFail(msg);
							}
						}

						@Override
						public void onFail(int code, String msg) {
							dialog.dismiss();
							dhsdkCallback.onDHSDKResult(4, 1, msg);
						}
					});
					dialog.show();
					break;

				case "exchanUrlGetoken":
					// Unlike browser, the resolved link is not shown; its msg is returned as the
					// data with result 0.
					WebLinkUtils.openLinkWithParams(mActivity, jsonstring, new WebLinkUtils.LinkListener() {
						@Override
						public void onSuccess(int code, String msg) {
							if (code == WebLinkUtils.ResultCode.OK) {
								execCallback(event_type, 0, msg);
							} else {
								execCallback(event_type, 1, msg);
							}
						}

						@Override
						public void onFail(String msg) {
							execCallback(event_type, 1, msg);
						}
					});

					break;

				}

			} else {
				Log.d("event_type is null");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
