/*
 * Gathers device, app and SDK facts as strings, each chosen by a key name, mainly to fill request
 * headers. tool maps each known key to a Build field, a system service, a DHDeviceUtils helper or
 * a CacheManager entry, and looks up any other key directly in the cache. allHeader walks the
 * cached "headers" JSON array of keys and builds one JSON object from tool's answers. headers
 * keeps its parsed array in a static field. toolExtend adds clipboard and gallery actions and
 * passes every other key to tool, and sdkVersion uses reflection on plugin class names to report
 * their name and version pairs.
 */
package com.dh.framework.utils;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;

import com.dh.framework.manager.CacheManager;
import com.dh.logsdk.log.Log;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DHAndroidUtils {

    /**
     * Filled by the first headers() call that parses successfully and then returned as is, so
     * later changes to the cached "headers" string do not reach it.
     */
    private static JSONArray array;

    public static boolean isPackegeInstalled(Context context, String packegeName) {
        return false;
    }

    public static int getIntergeOrientation(Context activity) {
        Configuration mConfiguration = activity.getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        return ori;
    }

    /**
     * Any orientation other than landscape or portrait, such as ORIENTATION_UNDEFINED, gives the
     * empty string.
     */
    public static String getStringOrientation(Context activity) {
        String oriValue = "";
        Configuration mConfiguration = activity.getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            oriValue = "landscape";
        }
        if (ori == Configuration.ORIENTATION_PORTRAIT) {
            oriValue = "portrait";
        }
        return oriValue;
    }

    public static boolean isInstalled(Context context, String packegeName) {
        return false;
    }

    public static PackageInfo getInstallPackageInfo(Context context, String packageName) {
        return null;
    }

    /**
     * The catch around the switch swallows every exception, so the caller gets whatever value held
     * when the exception happened, usually the empty string. Most keys that need a Context check
     * it for null, but package_name does not, so a null context there ends in the catch and
     * returns "".
     */
    @SuppressLint({"NewApi", "InlinedApi"})
    public static String tool(Context context, String type) {
        String value = "";
        try {
            switch (type) {
                case "dev_mac":
                    // 手机的MAC地址
                    if (context != null) {
                        value = DHDeviceUtils.getWifiMac(context, 0);
                    }
                    break;
                case "dev_os":
                    // 手机操作系统
                    value = "android";
                    break;
                case "dev_brand":
                    // 手机品牌
                    value = Build.BRAND;
                    break;
                case "dev_model":
                    // 手机型号
                    value = Build.MODEL;
                    break;
                case "dev_serial":
                    // 手机序列号
                    String serial = Build.SERIAL;
                    serial = serial.trim();
                    Log.d("serial:" + serial);
                    value = serial + "";
                    break;
                case "system_version":
                    // 操作系统版本号
                    value = Build.VERSION.RELEASE;
                    break;
                // These keys read cache entries stored under other names; for example, product_id
                // returns the cached dh_appId and from_ch returns dh_channelId.
                case "product_id":
                    value = CacheManager.getString("dh_appId");
                    break;
                case "device_id":
                    value = CacheManager.getString("dev_uuid");
                    break;
                case "network_type":
                    if (context != null) {
                        value = DHDeviceUtils.GetNetTypeName(context);
                    }
                    break;
                case "package_name":
                    value = context.getPackageName();
                    break;
                case "from_ch":
                    value = CacheManager.getString("dh_channelId");
                    break;
                // Returns a JSON object string of plugin names and versions, not a single version
                // number.
                case "plugin_version":
                    value = sdkVersion();
                    break;
                case "language":
                    if (context != null) {
                        value = DHDeviceUtils.getLanguage(context);
                    }
                    break;
                case "country":
                    if (context != null) {
                        value = DHDeviceUtils.getCountry(context);
                    }
                    break;
                case "app_verCode":
                    if (context != null) {
                        PackageManager packageManager = context.getPackageManager();
                        PackageInfo packInfo;
                        String versionCode = "";
                        // If the package lookup fails, versionCode stays empty, so this key
                        // answers "" instead of a number.
                        try {
                            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                            versionCode = packInfo.versionCode + "";
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        value = versionCode;
                    }
                    break;
                case "release":
                    value = Build.VERSION.RELEASE;
                    break;
                case "brand":
                    value = Build.BRAND;
                    break;
                case "model":
                    value = Build.MODEL;
                    break;
                case "device_brand":
                    value = Build.BRAND;
                    break;
                case "device_model":
                    value = Build.MODEL;
                    break;
                case "imei":
                    if (context != null)
                        value = DHDeviceUtils.GetPhoneIEMI(context);

                    break;
                case "system_type":
                    value = "android";
                    break;
                case "session_id":
                    // A new random 32-character string is made on every call and is not stored, so
                    // two calls give different ids.
                    value = DHDeviceUtils.getStringRandom(32);
                    break;
                case "android_id":
                    if (context != null) {
                        value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    }
                    break;
                case "battery":
                    if (context != null) {
                        BatteryManager mBatteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                        // The remaining charge as a percentage, turned into text such as "85".
                        value = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) + "";
                    }
                    break;
                default:
                    // Any key not listed above is read directly from CacheManager, so the headers
                    // list can name any cached value.
                    value = CacheManager.getString(type);
                    break;
            }

        } catch (Exception e) {

        }
        return value;
    }

    /**
     * When the cached text does not parse as a JSON array, this returns null and array stays null,
     * so the next call tries the parse again.
     */
    public static JSONArray headers() {
        String heads = null;
        if (array != null) {
            return array;
        } else {
            heads = CacheManager.getString("headers");
            try {
                array = new JSONArray(heads);
                return array;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Unlike headers(), this reads and parses the cached list again on every call. If the list
     * does not parse, the result is "{}"; a single entry that fails is skipped and the other
     * entries are kept. For example, the list ["dev_os","brand"] gives
     * {"dev_os":"android","brand":<Build.BRAND>}.
     */
    public static String allHeader(Context context) {
        String heads = CacheManager.getString("headers");

        JSONObject object = new JSONObject();
        JSONArray list = null;
        try {
            list = new JSONArray(heads);

            if (null != list && list.length() > 0) {
                for (int i = 0; i < list.length(); i++) {
                    try {
                        String key = list.getString(i);
                        object.put(key, tool(context, key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return object.toString();
    }


    /**
     * The cached plugin_version is expected to hold a JSON array of fully qualified class names.
     */
    public static String sdkVersion() {
        String plugin_version = CacheManager.getString("plugin_version");
        return filterSDK(plugin_version);
    }

    // 读取各插件类中的 SDK_NAME 与 SDK_VERSION 组成 JSON
    private static String filterSDK(String plugin_version) {
        JSONArray array = null;
        try {
            // An empty array skips the loop and returns "{}".
            array = new JSONArray(plugin_version);
            String pluginstr = "{}";
            if (array.length() > 0) {
                Log.d("plugin_version : size " + array.length());
                JSONObject json = new JSONObject();
                for (int i = 0; i < array.length(); i++) {
                    String classPath = array.getString(i);
                    try {
                        // Each class must have public static String fields named SDK_VERSION and
                        // SDK_NAME. A class that cannot be found, or that lacks either field, is
                        // logged and skipped, and later classes are still read.
                        Class<?> mClass = Class.forName(classPath);
                        Field mField = mClass.getField("SDK_VERSION");
                        Field mName = mClass.getField("SDK_NAME");
                        String sv = (String) mField.get(null);
                        String sn = (String) mName.get(null);
                        // A later class with the same SDK_NAME replaces the version stored by an
                        // earlier one.
                        json.put(sn, sv);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    // This is set again after each entry, so the result includes every class read
                    // successfully. For example, a class whose SDK_NAME is "pay" and SDK_VERSION
                    // is "1.2" adds "pay":"1.2".
                    pluginstr = json.toString();

                }
            }
            return pluginstr;

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Reached when plugin_version is not a parseable JSON array.
        return "{}";

    }

    /**
     * Unlike tool, the starting value is "false". So clip_text with no param map, or insert_photo
     * with a missing or empty fileName or filePath, answers "false". Any exception leaves whatever
     * value held before it happened. Every other key is answered by tool.
     */
    public static String toolExtend(Context context, String type, HashMap<String, String> param) {
        String value = "false";
        try {
            switch (type) {
                case "clip_text":
                    if (param != null) {
                        String text = param.get("text");
                        String label = param.get("label");
                        ClipboardManager cb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData textCd = ClipData.newPlainText(label, text);
                        cb.setPrimaryClip(textCd);
                        value = "success";
                    }

                    break;
                case "insert_photo":
                    if (param != null && param.containsKey("fileName") && param.containsKey("filePath")) {
                        String fileName = param.get("fileName");
                        String filePath = param.get("filePath");

                        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(filePath)) {
                            boolean isInsert = saveSignImage(context, fileName, filePath);
                            // The boolean from saveSignImage becomes the string "true" or "false".
                            value = isInsert + "";
                        }
                    }

                    break;
                default:
                    value = tool(context, type);
                    break;
            }
        } catch (Exception e) {
        }
        return value;
    }


    /**
     * 保存图片到系统相册
     */
    public static boolean saveSignImage(Context context, String fileName, String filePath) {
        boolean isOK = false;
        try {
            //存入系统相册中，以后图库资源的查询会索引到
            // insertImage answers null when the gallery did not take the image
            isOK = MediaStore.Images.Media.insertImage(context.getContentResolver(), filePath, fileName, null) != null;
        } catch (Exception e) {
            // Errors such as an image file that cannot be found come out here and are reported as
            // false.
            isOK = false;
        }
        return isOK;
    }

}
