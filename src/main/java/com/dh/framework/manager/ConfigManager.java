/*
 * Loads startup configuration and runs the initializer class lists it names. initApp runs the
 * application initializers through InitManager and keeps the activity list for later. It then
 * merges channel numbers from a second assets file into the metadata and the cache. initActivity
 * runs the kept activity list once, reloading the config first if the list is empty.
 */
package com.dh.framework.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dh.framework.DHFramework;
import com.dh.framework.utils.DHDeviceUtils;
import com.dh.logsdk.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置管理
 */
public final class ConfigManager {

	private ConfigManager() {

	}

	public static final String CONFIG_NAME = "dh_config.json";

	public static final String FILENAME = "dh_assets_config";

	/**
	 * JSON text of the last activity array read. initActivity empties it after use, so each
	 * initActivity call needs a fresh config read.
	 */
	private static String activityClasses = "";

	private static volatile boolean isInit = false ;
	public static volatile boolean requestGoogleIdRuning = false ;

	public static void initApp(final Context context) {
         initAppConfig(context);
         initCpsConfig(context);
	}

	public static void initActivity(final Activity activity) {
		ExecutorManager.post(new Runnable() {
			@Override
			public void run() {
				DHDeviceUtils.createGoogleId(activity);
			}
		});

		// Reloading also reruns the application initializers. If the config still has no activity
		// list, parsing the empty string throws and no activity initializers run.
		if (TextUtils.isEmpty(activityClasses)) {
			initAppConfig(activity);
		}
		List<String> clss = null;
		try {
			clss = ConfigManager.arrayToList(new JSONArray(
					activityClasses));
			InitManager.init(activity, clss);
			activityClasses = "";
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	public static void initAppConfig(Context context) {
		// 判断是否采用远程配置
		boolean isLoadLocal = !"false".equals(CacheManager
				.getString("isLoadLocal"));
		// Only a cached value of exactly "false" selects the cache; any other value, or none,
		// selects dh_config.json in assets.
		if (!isLoadLocal) {
			String initClass = CacheManager.getString("initClass");
			if (!TextUtils.isEmpty(initClass)) {
				try {
					// 初始化sdk
					JSONObject init = new JSONObject( 	initClass);
					if (init != null) {
						List<String> clss = null;
						try {
							JSONArray app = init.getJSONArray("application");
							clss = ConfigManager.arrayToList(app);
							InitManager.init(context,clss);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// A missing application array is caught above, so this line still runs. A
						// missing activity array jumps to the outer catch and leaves
						// activityClasses unchanged.
						activityClasses = init.getJSONArray("activity").toString();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			try {
				String content = readAssetsConfig(context,CONFIG_NAME);
				JSONObject obj = new JSONObject(content);
				for (Iterator<String> keys = obj.keys(); keys.hasNext();) {
					String key = keys.next();
					Object value = obj.get(key);
					// Every top-level key is cached as a string. Nested values such as initClass
					// become their JSON text, which is the form the cached branch parses.
					CacheManager.put(key, String.valueOf(value));
				}
				JSONObject init = obj.getJSONObject("initClass");
				if (init != null) {
					List<String> clss = null;
					try {
						JSONArray app = init.getJSONArray("application");
						clss = ConfigManager.arrayToList(app);
						InitManager.init(context,clss);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					activityClasses = init.getJSONArray("activity").toString();
				}

			} catch (JSONException e) {
				Log.e(e.toString());
			}
		}

	}

	private static List<String> arrayToList(JSONArray array) {
		List<String> list = new ArrayList<String>();
		if (array == null || array.length() == 0) {
			return list;
		}

		for (int i = 0; i < array.length(); i++) {
			try {
				// An element that fails to read is skipped rather than ending the loop.
				String item = String.valueOf(array.get(i));
				list.add(item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Last values applied by initCpsConfig; these stay 0 until it succeeds.
	 */
	private static int dh_mainchannel = 0 ;
	private static int dh_secochannel = 0 ;
	public static void initCpsConfig(Context context) {
		try {
			// A missing file yields an empty string, which JSONObject rejects, so the channels
			// stay unchanged and only the format message is logged.
			String content = readAssetsConfig(context,FILENAME);
			JSONObject obj = new JSONObject(content);

			Bundle bundle = DHFramework.getInstance().getConf(context).DATA;

			Log.d("dh_mainchannel:"+bundle.getInt("dh_mainchannel"));
			Log.d("dh_secochannel:"+bundle.getInt("dh_secochannel"));

            // File values win and metadata is the fallback (Bundle.getInt gives 0 when the key is
            // absent). For example, a file with {"dh_mainchannel":5} and metadata dh_secochannel 3
            // give 5 and 3.
            dh_mainchannel = obj.optInt("dh_mainchannel",bundle.getInt("dh_mainchannel"));
			dh_secochannel = obj.optInt("dh_secochannel",bundle.getInt("dh_secochannel"));

			Log.d("初始化") ;
			Log.d("dh_mainchannel:"+dh_mainchannel);
			Log.d("dh_secochannel:"+dh_secochannel);

			DHFramework.getInstance().getConf(context).DATA.putInt("dh_mainchannel",dh_mainchannel);
			DHFramework.getInstance().getConf(context).DATA.putInt("dh_secochannel",dh_secochannel);
			// Readers (DHSDKHelper.query, the analysis plugin) take the channels from the cache.
			CacheManager.put("dh_mainchannel", String.valueOf(dh_mainchannel));
			CacheManager.put("dh_secochannel", String.valueOf(dh_secochannel));

			Log.d("更改后") ;
			bundle = DHFramework.getInstance().getConf(context).DATA;

			Log.d("dh_mainchannel:"+bundle.getInt("dh_mainchannel"));
			Log.d("dh_secochannel:"+bundle.getInt("dh_secochannel"));
		} catch (JSONException e) {
			Log.i("主次渠道配置文件格式错误");
		}
    }


	/**
	 * 读取assets配置文件内容
	 *
	 */
	private static String readAssetsConfig(Context context,String filename) {
		StringBuilder sb = new StringBuilder();
		try {
			InputStreamReader isr = new InputStreamReader(context.getAssets()
					.open(filename), "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			// Lines are joined without newlines. On a read error, the text read so far, possibly
			// empty, is returned.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
			isr.close();
		} catch (UnsupportedEncodingException e) {
			Log.e(e.toString());
		} catch (IOException e) {
			Log.e(e.toString());
		}
		String content = sb.toString();
		Log.d( filename + " " + content);
		return content;
	}

}
