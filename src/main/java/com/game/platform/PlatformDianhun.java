/*
 * Bridges the Cocos2d-x Lua game to the DHSDKHelper SDK on Android: Lua calls these static methods
 * to log in, link, log out, pay, query prices, share, open the FAQ and report analytics, and most
 * requests are posted to the UI thread of the Activity held in _gameActivity. Requests that expect
 * an answer first store a Lua function handle in _luaFunc. The nested DHSDKCallback receives SDK
 * results, turns them into pipe-separated strings and hands them to recallLua, which runs that Lua
 * function on the GL thread. Some results instead call Lua global functions by name through
 * javaCallLuaFunc. initPlatform or setCurrentActivity must run before any other method, since all
 * of them dereference _gameActivity.
 */
package com.game.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dh.DHSDKHelper;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.framework.utils.DHSecurityUtils;
import com.dh.log.DHLogger;
import com.dh.log.DHTrackAgent;
import com.dh.log.base.util.DHLogJson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;

public class PlatformDianhun {
	/**
	 * Used for every SDK call, dialog and UI-thread post; it stays null until initPlatform or
	 * setCurrentActivity sets it.
	 */
	private static Activity _gameActivity = null;
	private static final String TAG = "JNI_GameSdk";
	/**
	 * One slot for the pending Lua callback handle; each request that expects a reply overwrites
	 * it, so recallLua reaches only the most recently stored handle.
	 */
	private static int _luaFunc;

	/**
	 * The request methods call this inside their UI-thread runnables, so the handle is replaced
	 * when the runnable runs, not when Lua makes the call.
	 */
	public static void setLuaFunc(int luaFunc){
		Log.e(TAG, "setLuaFunc calling...luaFunc=" + luaFunc);
		_luaFunc = luaFunc;
	}


	/**
	 * Delivers one result string to the Lua function in _luaFunc, queued onto the Cocos2d-x GL
	 * thread rather than run on the calling thread.
	 */
	public static void recallLua(String data){
		class LuaRunnable implements Runnable {
			public int luaFunc;
			public String data;
			public LuaRunnable(int luaFunc, String data ){
				this.luaFunc = luaFunc;
				this.data = data;
			}

			@Override
			public void run() {
				try {
					Log.e(TAG, "recallLua calling...luaFunc=" + luaFunc);

					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunc, data);
					// Releasing right after the call means each stored handle serves a single
					// reply; the next request has to store a fresh one.
					Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunc);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
		// The handle is copied into the runnable here, so a setLuaFunc after this point does not
		// change a call that is already queued.
		LuaRunnable runnable = new LuaRunnable(PlatformDianhun._luaFunc, data);
		Cocos2dxGLSurfaceView.getInstance().queueEvent(runnable);
	}

	/**
	 * Calls a Lua global function by name with one string, also on the GL thread; it needs no
	 * stored handle and releases nothing, so it can be used any number of times.
	 */
	public static void javaCallLuaFunc(final String luaFunctionName, final String value){
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				try {
					Log.e(TAG, "javaCallLuaFunc calling...;luaFunctionName=" + luaFunctionName + ";value=" + value);
					Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(luaFunctionName, value);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
	}

	
	/**
	 * Builds and shows the dialog directly, so it must be called on the UI thread; because it
	 * cannot be cancelled, the OK button is the only way out, and it calls the Lua global
	 * floatSwitchAccount with an empty string.
	 */
	public static void changeAccountTip()
	{
		AlertDialog.Builder tipDialog = new AlertDialog.Builder(_gameActivity);
		tipDialog.setMessage("请重新登录游戏！");
		tipDialog.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				javaCallLuaFunc("floatSwitchAccount", "");
			}
		});
		tipDialog.setCancelable(false);
		tipDialog.show();
	}

	public static void destroyGame()
	{
		// finish() only asks the Activity to close; System.exit(0) then ends the whole process
		// immediately after.
		_gameActivity.finish();
		System.exit(0);		
	}
	
	public static Activity getGameActivity() {
		return _gameActivity;
	}
	
	/**
	 * Brackets SDK init with two statistics events; the init outcome arrives later under request
	 * code 0 in DHSDKCallback, which records the matching end or error event. An exception here is
	 * logged and swallowed, so startup continues.
	 */
	public static void initPlatform(Activity activity)
	{
		_gameActivity = activity;
		try
		{
			submitStatistics("110000::GAME_CLIENT_LAUNCH", "success", "game client open");
			DHSDKHelper.getInstance().init(_gameActivity, new DHSDKCallback());
			submitStatistics("211000::GAME_CLIENT_INIT_START", "success", "sdk init start");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	public static void setCurrentActivity(Activity activity)
	{
		Log.e(TAG, "setCurrentActivity calling...");
		// Swaps the Activity without re-initialising the SDK; every later call and dialog uses the
		// new one.
		_gameActivity = activity;
	}

	/**
	 * Stores the handle on the UI thread, then starts SDK login; the callback's request code 1
	 * branch builds the reply string, and sends nothing to Lua when resultCode is not 0.
	 */
	public static void login(final int luaFunc)
	{
		Log.e(TAG, "login calling...");
		_gameActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
        try
		{
			Log.e(TAG, "login run calling...");

			PlatformDianhun.setLuaFunc(luaFunc);
        	DHSDKHelper.getInstance().getPlatform().login(_gameActivity,new DHSDKCallback());
        } catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage(), e);
		}
      }
    });
	}

	
	/**
	 * Same flow as login but calls link; the callback's request code 23 branch builds a reply in
	 * the same format as login.
	 */
	public static void linkAccount(final int luaFunc)
	{
		Log.e(TAG, "linkAccount calling...");
		_gameActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
        try
		{
			Log.e(TAG, "linkAccount run calling...");

			PlatformDianhun.setLuaFunc(luaFunc);
        	DHSDKHelper.getInstance().getPlatform().link(_gameActivity,new DHSDKCallback());
        } catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage(), e);
		}
      }
    });
	}
	
	/**
	 * On a zero resultCode the callback's request code 4 branch calls the Lua global
	 * floatSwitchAccount instead of recallLua, so the handle stored here is not used by that
	 * branch.
	 */
	public static void logout(final int luaFunc)
	{
		Log.e(TAG, "logout calling...luaFunc=" + luaFunc);
		_gameActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
        try
		{
			Log.e(TAG, "logout run calling...");

			PlatformDianhun.setLuaFunc(luaFunc);
        	DHSDKHelper.getInstance().getPlatform().logout(_gameActivity,new DHSDKCallback());
        } catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage(), e);
		}
      }
    });
	}
	
	/**
	 * Builds a twelve-entry map, serialises it to JSON and hands it to the SDK pay call. For
	 * example money 600 becomes price "600" and proNum is always "1". A null productName throws at
	 * trim(); the catch logs it and no pay call is made.
	 */
	public static void chongzhi(final int luaFunc,final String uid, final String roleId, final String productID,
								final int money,final String serverId,final String productName,final String account,
								final String orderId, final String backUrl)
	{
		Log.e(TAG, "pay calling..."+productID);
		Log.e(TAG, "luaFunc="+luaFunc);

		_gameActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
        		try
				{
					PlatformDianhun.setLuaFunc(luaFunc);

					// 11 is only the initial capacity; the map ends up with twelve entries.
					Map<String, String> param = new HashMap(11);
					param.put("uid", uid);
					param.put("proId",productID);
					param.put("price", String.valueOf(money));
					param.put("proNum","1");
					param.put("roleId",roleId);
					param.put("uname",account);
					param.put("areaId", serverId);
					param.put("proName",productName.trim());
					param.put("rate","10");   //游戏币比例
					// The game's own order id travels in memo and the backUrl in remark.
					param.put("memo",orderId);
					param.put("remark", backUrl);
					param.put("currency", PlatformConfig.currency);
					String json = DHJsonUtils.toJson(param);

					DHSDKHelper.getInstance().getPlatform().pay(_gameActivity,json,new DHSDKCallback());
				}catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});



	}
	
	/**
	 * Sends the ten SKU strings to the SDK price query in argument order; the callback's request
	 * code 20 branch replies to Lua with prices or "fail".
	 */
	public static void findGold(final  int luaFunc,final String sku1, final String sku2, final String sku3, final String sku4, final String sku5,
									 final String sku6, final String sku7, final String sku8, final String sku9, final String sku10)
	{
		Log.e(TAG, "findGold calling...");
		Log.e(TAG, "luaFunc="+luaFunc);
		_gameActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					// ArrayList accepts null, so null SKU arguments are passed through in their
					// slots.
					ArrayList<String> skus = new ArrayList<String>();
					skus.add(sku1);
					skus.add(sku2);
					skus.add(sku3);
					skus.add(sku4);
					skus.add(sku5);
					skus.add(sku6);
					skus.add(sku7);
					skus.add(sku8);
					skus.add(sku9);
					skus.add(sku10);
					PlatformDianhun.setLuaFunc(luaFunc);
					DHSDKHelper.getInstance().getPlatform().querySkus(_gameActivity, skus, new DHSDKCallback());

				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});

	}

	
	
	public static void exitGame(final  int luaFunc)
	{
		Log.e(TAG, "exit calling...");
		Log.e(TAG, "luaFunc="+luaFunc);

		// On a zero resultCode the callback's request code 3 branch finishes the Activity and
		// exits the process.
		_gameActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
               		Log.e(TAG, "exitGame run calling...");
					DHSDKHelper.getInstance().exit(_gameActivity, new DHSDKCallback());
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage(), e);
				}
           }
       });
	}
	
	/**
	 * Opens the SDK FAQ screen with the role details; no handle is stored and no result goes back
	 * to Lua.
	 */
	public static void kefu( final String roleId, final String roleName, final String lv, final String strServerId)
	{
		Log.e(TAG, "kefu calling...");

		_gameActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
         		try
				{
					HashMap<String, Object> param = new HashMap<>();
					param.put("nick", roleName);
					param.put("level",lv);
					param.put("role_id", roleId);
					param.put("server_id", strServerId);
					DHSDKHelper.getInstance().getFaq().showFaqs(_gameActivity,param);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage(), e);
				}
           }
       });
	}

	/**
	 * Maps the Lua arguments onto the SDK's content* share keys and stores the handle first so the
	 * share result can reach Lua.
	 */
	public static void shareLink(final  int luaFunc,final String linkUrl,final String title,final String imageURL,final String msg)
	{
		Log.e(TAG, "kefu calling...");

		_gameActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
         		try
				{
					PlatformDianhun.setLuaFunc(luaFunc);
					HashMap<String, String> param = new HashMap<>();
					param.put("contentURL", linkUrl);
					param.put("contentTitle",title);
					param.put("imageURL", imageURL);
					param.put("contentDescription", msg);
					DHSDKHelper.getInstance().getShare().shareLinks(_gameActivity, param, new DHSDKCallback());
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage(), e);
				}
           }
       });
	}

	/**
	 * Decodes the image on the UI thread; BitmapFactory.decodeFile returns null for a missing or
	 * undecodable file, and that null is still put into the map. The map is typed Object because
	 * it holds a Bitmap.
	 */
	public static void shareImg(final  int luaFunc,final String imgPath,final String textInfo)
	{
		Log.e(TAG, "kefu calling...");

		_gameActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
         		try
				{
					PlatformDianhun.setLuaFunc(luaFunc);

					HashMap<String, Object> param = new HashMap<String, Object>();

					Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
					param.put("bitmap", bitmap);
					param.put("text", textInfo);
					DHSDKHelper.getInstance().getShare().sharePhoto(_gameActivity, param, new DHSDKCallback());
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage(), e);
				}
           }
       });
	}

	public static void gameInvite(final  String title,final String msg,final String memo, final String areaId)
	{
		Log.e(TAG, "kefu calling...");

		_gameActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Sends title, message, memo and area id to the SDK invite; no Lua handle is
					// stored by this method.
					HashMap<String, String> param = new HashMap<>();
					param.put("title",title);
					param.put("msg",msg);
					param.put("memo",memo);
					param.put("areaId",areaId);

					DHSDKHelper.getInstance().getShare().gameInvite(_gameActivity, param, new DHSDKCallback());
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Makes the same SDK link call as linkAccount, with its own handle stored first.
	 */
	public static void bingGameCenter(final  int luaFunc)
	{
		Log.e(TAG, "kefu calling...");

		_gameActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
         		try
				{
					PlatformDianhun.setLuaFunc(luaFunc);
					DHSDKHelper.getInstance().getPlatform().link(_gameActivity, new DHSDKCallback());
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage(), e);
				}

           }
       });
	}

	/**
	 * Single dispatcher for the SDK results handled here: each request makes a new instance, but
	 * it keeps no state and routes only by requestCode, and codes not listed are ignored. Replies
	 * to Lua go through recallLua or javaCallLuaFunc, which post to the GL thread.
	 */
	private static class DHSDKCallback implements IDHSDKCallback{
		@Override
		public void onDHSDKResult(int requestCode, int resultCode, String result) {
			switch (requestCode) {
				case 0: // 初始化
					Log.i(TAG, "=====Dianhun init result code: " + resultCode);
					// Throughout this switch, resultCode 0 means success and any other value
					// failure.
					if (resultCode == 0) {
						Log.i(TAG, "=====Dianhun Init success.");
						submitStatistics("211001::GAME_CLIENT_INIT_END", "success", "sdk init success");
					}else{
						Log.e(TAG, "=====Dianhun Init failed.");
						submitStatistics("211002::GAME_CLIENT_INIT_ERR", "error", "sdk init failed");
					}
					break;
				case 1:{ // 登录
					Log.i(TAG, "=====Dianhun login result code: " + resultCode);
					if (resultCode == 0) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							String loginType = jsonObject.optString("logintype");
							String accountId = jsonObject.optString("accountid");
							final String token = jsonObject.optString("token");
							final String account = jsonObject.optString("account");
							// optString yields "" for a missing key, so every field keeps its
							// position: accountid "42", token "t", logintype "g", sign "s",
							// account "a" gives "success|42|t|g|s|<encoded login params>|a".
							String ret = "success|" + accountId + "|" + token + "|" + loginType
									+ "|" + jsonObject.optString("sign") + "|" + getLoginParam(jsonObject.optString("timestamp")) + "|" + account;
							Log.d(TAG, "=====Dianhun ret: success, accountid=" + accountId);
							recallLua(ret);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} break;
				case 4: // 登出
					if (resultCode == 0) {
						Log.i(TAG, "=========Dianhun logout success.");
						javaCallLuaFunc("floatSwitchAccount", "");
					}
					break;
				case 3: // 退出游戏
					if (resultCode == 0) {
						_gameActivity.finish();
						System.exit(0);
					}
					break;
				case 20: // 商品查询
					if (resultCode == 0){
						try {
							Log.v(TAG, "=====Dianhun REQ_SKUS " + result);
							JSONObject info = new JSONObject();
							// The result must be a JSON array; each item becomes productId ->
							// productPrice, so [{"productId":"p1","productPrice":"0.99"}] replies
							// "success|{\"p1\":\"0.99\"}". A repeated productId keeps the last
							// price, and an empty array replies "success|{}".
							JSONArray array = new JSONArray(result);
							for (int i = 0; i < array.length(); i++) {
								JSONObject item = array.getJSONObject(i);
								info.put(item.optString("productId"), item.optString("productPrice"));
							}
							recallLua("success|" + info.toString());
						}catch (Exception e){
							e.printStackTrace();
						}
					}else {
						recallLua("fail");
					}
					break;
				case 23: // 绑定账号
					Log.i(TAG, "=====Dianhun link result code: " + resultCode);
					if (resultCode == 0) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							String loginType = jsonObject.optString("logintype");
							String accountId = jsonObject.optString("accountid");
							final String token = jsonObject.optString("token");
							final String account = jsonObject.optString("account");
							String ret = "success|" + accountId + "|" + token + "|" + loginType
									+ "|" + jsonObject.optString("sign") + "|" + getLoginParam(jsonObject.optString("timestamp")) + "|" + account;
							Log.d(TAG, "=====Dianhun ret: success, accountid=" + accountId);
							recallLua(ret);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case 2:
				// These two codes carry no data, so Lua gets a bare "success" or "fail".
				case 6: // 仅向Lua返回成功或失败的请求
					if (resultCode == 0) {
						recallLua("success");
					}else {
						recallLua("fail");
					}
					break;
				default:
						break;
			}
		}
	}

	/**
	 * 设置统计事件
	 * @param act 事件名称
	 * @param result 事件结果
	 * @param msg 事件描述
     */
	public static void submitStatistics(final String act,final String result,final String msg)
	{
		// Runs the log on the UI thread; a null result logs nothing. Only the exact,
		// case-sensitive "success" goes to DHLogger.d, any other value to DHLogger.e, with msg
		// wrapped by DHLogJson.
		_gameActivity.runOnUiThread(new Runnable()
		{
			public void run(){
				try {
					if (result != null) {
						Log.i(TAG, "=====eventName: " + act + "   result: " + result + "   logInfo: " + msg);
						if (result.equals("success")) {
							DHLogger.d(act,"401",DHLogJson.Json().log(msg).toJson());
						} else {
							DHLogger.e(act,"401",DHLogJson.Json().log(msg).toJson());
						}
					}
				}
				catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, e.getMessage(), e);
					}
			}
		});
	}

	/**
	 * 提交用户信息
	 * @param action 事件名称
	 * @param roleId 角色ID
	 * @param roleName 角色名称
	 * @param serverId 服务器ID
	 * @param serverName 服务器名称
	 * @param lv 角色等级
	 * @param createTime 角色创建时间
	 * @param orderId 充值订单号
	 * @param money 充值金额
	 * @param vipLv VIP等级
	 * @param unionName 帮派名称
	 * @param cash 游戏币数量
     */
	public static void submitLoginInfo(final String action, final String roleId, final String roleName,
									   final int serverId, final String serverName, final String lv,
									   final String createTime, final String orderId, final int money,
									   final String vipLv, final String unionName, final String cash)
	{
		Log.v(TAG, "submitLoginInfo action: " + action);
		_gameActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
          		try {
					// Filled only for onChargeSuccess; every other action passes it empty or
					// ignores it.
					Map<String, Object> param = new HashMap();

					int logType = -1;
					// Maps the action to an internal code, -1 for anything unknown; a null action
					// makes the String switch throw NullPointerException, which the catch below
					// logs.
					switch (action)
					{
						case "loginSuccess":
							logType = 2;
							break;
						case "exitGame":
							logType = 4;
							break;
						case "createRole":
							logType = 0;
							break;
						case "levelUp":
							logType = 3;
							break;
						case "onChargeSuccess":
							logType = 1;
							break;
						default:
							break;
					}

					String logTypeString = "";
					// Only codes 2, 0, 3 and 4 set logTypeString; a charge (1) or unknown action
					// leaves it "" and falls through to the event branch below.
					switch (logType) {

						case 2:
							logTypeString = "LOGIN_GAME";
							submitStatistics("450000::GAME_CLIENT_LOGIN_SUCCESS", "success", "enter game success");
							setEventData("login",Integer.toString(serverId),serverName,roleId,roleName,
							 			lv,vipLv,unionName,cash,createTime);
							break;
						case 0:
							logTypeString = "CREATE_ROLE";
							setEventData("create_char",Integer.toString(serverId),serverName,roleId,roleName,
									lv,vipLv,unionName,cash,createTime);
							break;
						case 3:
							logTypeString = "LEVEL_UP";
							break;
						case 4:
							logTypeString = "EXIT_GAME";
							break;
						case 1:
							// 充值成功的收入信息，随统计事件一起上报
							param.put("revenue", money);
							param.put("currency", PlatformConfig.currency);
							param.put("orderId", orderId);
							submitStatistics("510000::GAME_CLIENT_PAY_SUCCESS","success","game pay success");
							setEventData("pay_client",Integer.toString(serverId),serverName,roleId,roleName,
									lv,vipLv,unionName,cash,createTime);
							break;

					}
					if (logTypeString.equals(""))
					{
						// 以"button_"开头的事件按按钮事件上报，其余作为统计事件上报
						String topPre = "";
						// Prefix before the first underscore: "button_shop" gives "button" and
						// goes to setDianhunEventData with button_id "button_shop"; "shop_open"
						// gives "shop" and a name with no underscore gives "", both tracked as
						// custom events.
						if (action.indexOf("_") >= 0){
							topPre  = action.substring(0, action.indexOf("_"));
						}

						if (topPre.equals("button"))
						{
							Log.v(TAG, "button event: " + action);
							setDianhunEventData("button",Integer.toString(serverId),serverName,roleId,roleName,
									lv,vipLv,unionName,cash,createTime,action);
						}else {
							// Custom events are reported under the exact action string that Lua
							// passed in.
							Log.v(TAG, "adjust token: " + action);
							DHSDKHelper.getInstance().getAnalysis().trackEvent(_gameActivity, action, param);
						}
					}else {
						// Reached only for LOGIN_GAME, CREATE_ROLE, LEVEL_UP and EXIT_GAME.
						setGameUserInfo(logTypeString, Integer.toString(serverId), serverName,
								roleId, roleName, lv, vipLv, unionName, cash, createTime);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * 设置游戏用户信息到渠道
	 * @param logType 日志类型：CREATE_ROLE、LOGIN_GAME、LEVEL_UP、EXIT_GAME
	 * @param serverId 服务器ID
	 * @param serverName 服务器名称
	 * @param roleId 角色ID
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param vip VIP
	 * @param guild 帮派名称
	 * @param userMoney 游戏币数量
	 * @param ctime 角色创建时间
	 */
	private static void setGameUserInfo(String logType, String serverId, String serverName,
										String roleId, String roleName, String roleLevel,
										String vip, String guild, String userMoney, String ctime){
		Log.e(TAG, "setGameUserInfo log type: " + logType);
		// No try here: an exception reaches the catch in submitLoginInfo's runnable, which logs
		// it.
		Map<String, String> param = new HashMap();
		param.put("areaId", serverId);
		param.put("areaName", serverName);
		param.put("roleId", roleId);
		param.put("roleName",roleName);
		param.put("roleLevel",roleLevel);
		param.put("roleVipLevel",vip);
		param.put("userGuild",guild);
		param.put("roleBalance",userMoney);
		param.put("roleCTime",ctime);
		String json = DHJsonUtils.toJson(param);
		DHSDKHelper.getInstance().getPlatform().setGameUserInfo(_gameActivity, logType, json);
	}

	private static void setEventData(String logType, String serverId, String serverName,
									 String roleId, String roleName, String roleLevel, String vip,
									 String guild, String userMoney, String ctime){
		Log.e(TAG, "setGameUserInfo log type: " + logType);
		try {
			// Sends server id, role id, level, VIP level, role name and game money with a fixed
			// zid to DHTrackAgent under logType.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("zid","1");
			jsonObject.put("sid",serverId);
			jsonObject.put("role_id",roleId);
			jsonObject.put("role_level",roleLevel);
			jsonObject.put("vip_level",vip);
			jsonObject.put("role_name",roleName);
			jsonObject.put("gmoney",userMoney);
			DHTrackAgent.getInstance().event(logType,jsonObject.toString());
		}catch (Exception e){
			e.printStackTrace();
			Log.e(TAG, e.getMessage(), e);
		}

	}

	private static void setDianhunEventData(String logType, String serverId, String serverName,
										 String roleId, String roleName, String roleLevel, String vip,
										 String guild, String userMoney, String ctime,String buttonId){
		Log.e(TAG, "setGameUserInfo log type: " + logType);
		try {
			Map<String, Object> param = new HashMap();
			// Every event sent through here carries this fixed track_platform value, and button_id
			// is added only when logType is "button".
			param.put("track_platform","dianhun");
			if (logType.equals("button"))
			{
				param.put("button_id",buttonId);
			}
			param.put("zid","1");
			param.put("sid",serverId);
			param.put("role_id",roleId);
			param.put("role_level",roleLevel);
			param.put("vip_level",vip);
			param.put("role_name",roleName);
			param.put("gmoney",userMoney);
			DHSDKHelper.getInstance().getAnalysis().trackEvent(_gameActivity, logType, param);
		}catch (Exception e){
			e.printStackTrace();
			Log.e(TAG, e.getMessage(), e);
		}
	}
	/**
	 * Builds JSON of the timestamp plus five values read through DHSDKHelper.query, then
	 * Base64-encodes its bytes for the sixth field of the login and link replies. If building the
	 * JSON throws, param stays empty and that empty string is encoded.
	 */
	public static String getLoginParam(String timestamp) {

		String fch = DHSDKHelper.query("dh_channelId");
		String adch = DHSDKHelper.query("dh_mainchannel");
		String adsub = DHSDKHelper.query("dh_secochannel");
		String duuid = DHSDKHelper.query("dev_uuid");
		String dos = DHSDKHelper.query("dev_os");

		String param = "";
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ts", timestamp);
			jsonObject.put("fch", fch);
			jsonObject.put("adch", adch);
			jsonObject.put("adsub", adsub);
			jsonObject.put("duuid", duuid);
			jsonObject.put("dos", dos);
			param = jsonObject.toString();
		}catch (Exception e){
			e.printStackTrace();
		}
		Log.v(TAG ,"=====Dianhun getLoginParam paramStr: "+ param);

		return DHSecurityUtils.Base64Utils.encode(param.getBytes());
	}
}
