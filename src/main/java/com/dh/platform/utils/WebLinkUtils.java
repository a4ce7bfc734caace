/*
 * Builds URLs for configured web links by appending query parameters taken from cached settings,
 * cached game user info, caller JSON and, when required, a server-exchanged login token. Per-link
 * settings come from the cached "webLink" JSON, keyed by link name. Results reach the caller
 * through LinkListener, synchronously on the plain path and after the HTTP reply on the token
 * paths. The static url and extraParams fields are shared by all calls, so the asynchronous
 * callbacks work from final copies taken before each request.
 */
package com.dh.platform.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHDeviceUtils;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.framework.utils.DHTextUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;
import com.dh.platform.channel.tools.ParseURLUtils;
import com.dh.platform.entities.DHPlatformGameUserInfo;
import com.dh.server.DHUrl;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebLinkUtils {
	/**
	 * Shared between calls: loadLinkUrl overwrites it at the start, and openLinkWithParams clears
	 * it before and after each request.
	 */
	private static String url = "";
	/**
	 * Accumulates raw "&key=value" pairs for openLinkWithParams; reset before each call and after
	 * each reply.
	 */
	private static String extraParams = "";
	
	/**
	 * onSuccess receives a code and either a finished URL or a token; onFail's message may be
	 * empty.
	 */
	public static interface LinkListener{
		void onSuccess(int code,String result);
		void onFail(String message);
	}
	
	public static interface ResultCode{
		int FAIL = 0;
		int OK = 1;
	}
	
	public static void loadLinkUrl(final Context ctx,String linkKey,String clientExtraParams,final LinkListener listener) {
		url = getLinkUrl(linkKey);
		
		String oriValue;
		//横竖屏判断
		if ("true".equals(CacheManager.getString("isLandScape"))) {
			oriValue = "landscape";
		}else {
			oriValue = "portrait";
		}
		//公共参数
		final StringBuilder builder = new StringBuilder();
		builder.append("orientation="+oriValue);
		builder.append("&isLandScape="+CacheManager.getString("isLandScape"));
		builder.append("&isSupport=1");
		builder.append("&pv="+CacheManager.getString("dh_packtool_version"));
		builder.append("&vc="+DHDeviceUtils.getVersionCode(ctx));
		
		DHPlatformGameUserInfo dhPlatformGameUserInfo = DHJsonUtils.fromJson(CacheManager.getString("gameUserInfo"), DHPlatformGameUserInfo.class);
		if (dhPlatformGameUserInfo==null) {
			Log.e("gameUserInfo不能为空");
			// An empty user-info object stands in, so the getters below still return default
			// values.
			dhPlatformGameUserInfo = new DHPlatformGameUserInfo();
		}
		
		int serverId = dhPlatformGameUserInfo.getAreaId();
		String roleId = dhPlatformGameUserInfo.getRoleId();
		int areaId = dhPlatformGameUserInfo.getAreaId();
		String roleName = dhPlatformGameUserInfo.getRoleName();
		String target_appid = "";
		//url中设置了target_appid 需要使用这个。优先级高于透传
		if(url.contains("target_appid=")) {
			target_appid = ParseURLUtils.URLRequest(url).get("target_appid");
			Log.d("use url target_appid:"+target_appid);
		}
		try {
			// Keys matching the role fields replace the cached values and are appended once,
			// below, with their final values; invalid JSON is caught and no extras are added.
			JSONObject obj = new JSONObject(clientExtraParams);
			Iterator<String> keys = obj.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				if("serverId".equals(key)) {
					serverId = obj.optInt("serverId");
				}else if ("roleId".equals(key)) {
					roleId = obj.optString("roleId");
				}else if ("areaId".equals(key)) {
					areaId = obj.optInt("areaId");
				}else if ("roleName".equals(key)) {
					roleName = obj.optString("roleName");
				}else if ("target_appid".equals(key)) {
					//url中没有设置，使用透传的
					if(DHTextUtils.isEmpty(target_appid)) {
						Log.d("使用透传的 target_appid:"+target_appid);
						target_appid = obj.optString("target_appid");
						builder.append("&"+key+"="+Uri.encode(obj.optString(key)));
					}

				}else {
					//不是预先设定的key 直接拼接
					builder.append("&"+key+"="+Uri.encode(obj.optString(key)));
				}
			}
			}catch (JSONException e) {
				e.printStackTrace();
			}
		
		builder.append("&serverId="+serverId);
		builder.append("&roleId="+Uri.encode(roleId));
		builder.append("&areaId="+areaId);
		builder.append("&roleName="+Uri.encode(roleName));
		//默认参数
		builder.append("&appid="+CacheManager.getString("dh_appId"));
		builder.append("&channel_id="+CacheManager.getString("dh_channelId"));
		builder.append("&package_name="+ctx.getPackageName());
		
		// When the link config says "1", the URL is returned only after a successful token
		// exchange.
		if (needExchangeToken(linkKey)) {
			String loginResult = CacheManager.getString("loginResult");
			String token = "";
			String userid = "";
			try {
				// nobody logged in (no loginResult) reads as a login without an account
				JSONObject obj = new JSONObject(loginResult == null ? "{}" : loginResult);
				// A missing token or accountid throws before userid is set, so userid stays empty
				// and the fail path below is taken.
				token = obj.getString("token");
				userid = obj.getString("accountid");
				builder.append("&userid="+userid);
				builder.append("&accountid="+userid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (TextUtils.isEmpty(userid)) {
				Log.d("userid: is null");
				DHUIHelper.ShowToast(ctx, "账号为空，请先登陆");
				if (listener!=null) {
					listener.onFail("userid: is null");
				}
			}else {
				// this call's link: another call may set url before the answer comes
				final String linkUrl = url;
				exchangeToken(ctx, target_appid, userid, userid, token, new LinkListener() {
					
					@Override
					public void onSuccess(int code, String result) {
						String url = linkUrl;
						if (ResultCode.OK == code) {
							// The exchanged token is appended last, encoded, after every other
							// parameter.
							builder.append("&token="+Uri.encode(result));
							if (url.contains("?")) {
								url += "&"+builder.toString();
							}else {
								url += "?"+builder.toString();
							}
							if (listener!=null) {
								listener.onSuccess(ResultCode.OK,url);
							}
						}else {
							if (listener!=null) {
								listener.onFail(result);
							}
						}
					}
					
					@Override
					public void onFail(String message) {
						if (listener!=null) {
							listener.onFail(message);
						}
						
					}
				});
			}
			
		}else {
			// Without a token exchange, the finished URL is also stored in the shared url field
			// and reported before this method returns.
			if (url.contains("?")) {
				url += "&"+builder.toString();
			}else {
				url += "?"+builder.toString();
			}
			Log.d(url);
			if (listener!=null) {
				listener.onSuccess(ResultCode.OK, url);
			}
		}
	}
	
	/**
	 * Posts an "exchangetoken" request with userid sent both as userid and accountid. A reply of
	 * {"result":1,"data":{"token":T}} yields onSuccess(OK, T). Any other result, an HTTP failure
	 * or malformed JSON yields onFail("").
	 */
	private static void exchangeToken(Context ctx,String target_appid,String userid,String accountid,String token,final LinkListener listener){
		if (TextUtils.isEmpty(userid)) {
			Log.d("userid: is null");
			DHUIHelper.ShowToast(ctx, "账号为空，请先登陆");
			if (listener!=null) {
				listener.onFail("userid: is null");
			}
		}else {
			Log.d("param userid:"+userid);
			
			ConcurrentHashMap<String, String> params = new ConcurrentHashMap<>();
			params.put("action", "exchangetoken");
			params.put("appid", CacheManager.getString("dh_appId"));
			params.put("userid", userid);
			params.put("accountid", userid);
			params.put("token", token);
			params.put("target_appid", target_appid);
			
			DHHttpUtils.post(ctx, DHUrl.linkedInfoUrl(ctx), params, new DHHttpCallBack<String>() {
				
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					Log.e(strMsg);
					if (listener!=null) {
						listener.onFail("");
					}
				}

				@Override
				public void onSuccess(String t) {
					try {
						JSONObject json = new JSONObject(t);
						int result = json.getInt("result");
						if (result == 1) {
							JSONObject data = json.getJSONObject("data");
							String retoken = data.getString("token");
							Log.d("retoken received");
							if (listener!=null) {
								listener.onSuccess(ResultCode.OK, retoken);
							}
						}else {
							if (listener!=null) {
								listener.onFail("");
							}
						}
					} catch (JSONException e) {
						Log.e(e.toString());
						if (listener!=null) {
							listener.onFail("");
						}
					}
				}
			});
		}
	}
	
	public static void openLinkWithParams(final Context ctx,String param,final LinkListener listener) {
		String target_appid = "";
		// each call starts from its own parameters, whatever an earlier call left
		url = ""; extraParams = "";
		try {
			JSONObject data = new JSONObject(param);
			url = data.getString("url");
			Log.d(url);
			target_appid = data.optString("target_appid");
			//其他参数
			Iterator<String> keys = data.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				if( !("url".equals(key) || "plugin_type".equals(key) || "unionsdk_type".equals(key) || "event_type".equals(key))) {
					extraParams += "&"+key+"="+data.getString(key);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached with an empty url both when the key is absent and when param is not valid JSON.
		if (TextUtils.isEmpty(url)) {
			Log.d("url is null");
			if (listener!=null) {
				listener.onFail("url is null");
			}
		}else{
			String loginResult = CacheManager.getString("loginResult");
			String token = "";
			String userid = "";
			try {
				// nobody logged in (no loginResult) reads as a login without an account
				JSONObject json = new JSONObject(loginResult == null ? "{}" : loginResult);
				token = json.getString("token");
				userid = json.getString("accountid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (TextUtils.isEmpty(userid)) {
				Log.d("userid: is null");
				DHUIHelper.ShowToast(ctx, "账号为空，请先登陆");
				if (listener!=null) {
					listener.onFail("userid: is null");
				}
			}else {
				Log.d("param userid:"+userid);
				
				
				ConcurrentHashMap<String, String> params = new ConcurrentHashMap<>();
				params.put("action", "exchangetoken");
				params.put("appid", CacheManager.getString("dh_appId"));
				params.put("userid", userid);
				params.put("accountid", userid);
				params.put("token", token);
				params.put("target_appid", target_appid);
				
				final String accoutid = userid;
				// this call's link: another call may set url and extraParams before the answer comes
				final String linkUrl = url;
				final String linkParams = extraParams;
				
				DHHttpUtils.post(ctx, DHUrl.linkedInfoUrl(ctx), params, new DHHttpCallBack<String>() {
					
					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						Log.e(strMsg);
						if (listener!=null) {
							// Unlike exchangeToken, the HTTP error message is passed on to the
							// caller.
							listener.onFail(strMsg);
						}
					}

					@Override
					public void onSuccess(String t) {
						Log.d(t);
						
						String oriValue;
						//横竖屏判断
						if ("true".equals(CacheManager.getString("isLandScape"))) {
							oriValue = "landscape";
						}else {
							oriValue = "portrait";
						}
						
						try {
							JSONObject json = new JSONObject(t);
							int result = json.getInt("result");
							if (result == 1) {
								JSONObject data = json.getJSONObject("data");
								String retoken = data.getString("token");
								
								try {
									// the token is sent as it came, encoded for the query
									String urlDecode = "token="+Uri.encode(retoken)+URLDecoder.decode("&orientation="+oriValue+"&accountid="+accoutid + linkParams, "UTF-8");
									String pathUrl = "";
									if (linkUrl.contains("?")) {
										pathUrl = linkUrl + "&"+urlDecode;
									}else {
										pathUrl = linkUrl + "?"+urlDecode ;
									}
									
									if (listener!=null) {
										// The code passed on here is the server result, which is 1
										// on this branch, equal to ResultCode.OK.
										listener.onSuccess(result, pathUrl);
									}
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
									if (listener!=null) {
										listener.onFail("");
									}
								}
								
							}else {
								if (listener!=null) {
									listener.onFail("");
								}
							}
						} catch (JSONException e) {
							Log.e(e.toString());
							if (listener!=null) {
								listener.onFail("");
							}
						}
						
						// The shared fields are cleared once the reply is handled; this reply
						// itself used the copies taken before the request.
						url = "";
						extraParams = "";
					}
				});
			}
		}
	}
	
	/**
	 * Returns "" when the link name or its url entry is absent.
	 */
	public static String getLinkUrl(String linkKey) {
		return getLinkConfig(linkKey, "url");
	}
	
	/**
	 * These flags are true only when the config value reads exactly "1"; a missing link or key
	 * gives false.
	 */
	public static boolean hasBottomBar(String linkKey) {
		String bottomBar = getLinkConfig(linkKey, "bottomBar");
		return "1".equals(bottomBar);
	}
	
	public static boolean needLogin(String linkKey) {
		String needLoginString = getLinkConfig(linkKey, "needLogin");
		return "1".equals(needLoginString);
	}
	
	/**
	 * 是否需要token 透传
	 */
	public static boolean needExchangeToken(String linkKey) {
		String exchangeTokenString = getLinkConfig(linkKey, "needExchangeToken");
		return "1".equals(exchangeTokenString);
	}
	
	/**
	 * 需要透传游戏内参数？
	 */
	public static boolean needGameParams(String linkKey) {
		String needGameParams = getLinkConfig(linkKey, "needGameParams");
		return "1".equals(needGameParams);
	}
	
	/**
	 * Parses the cached "webLink" JSON on every call. For example, {"help":{"bottomBar":"1"}}
	 * gives "1" for ("help", "bottomBar"). A missing link or key gives "", and invalid JSON is
	 * logged and also gives "".
	 */
	public static String getLinkConfig(String linkKey,String configKey) {
		String value = "";
		try {
			JSONObject webLinkObj = new JSONObject(CacheManager.getString("webLink"));
			JSONObject obj = webLinkObj.optJSONObject(linkKey);
			if (obj != null) {
				value = obj.optString(configKey);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("value:"+value);
		return value;
	}
}
