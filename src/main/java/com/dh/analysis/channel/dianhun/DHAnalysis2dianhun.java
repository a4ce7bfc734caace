/*
 * Singleton analytics channel that writes game events through DHLogger under tag "101". init calls
 * initLogger, which runs only on the first call in the process. That first run gathers device
 * identifiers and cached channel values, builds the logger with the tracking URL and a cache
 * directory, logs an "appstart" event with the stored start_type and updates that counter. init
 * then reports success to the callback if one is given. trackEvent turns an event map into JSON
 * and logs it under the same tag.
 */
package com.dh.analysis.channel.dianhun;

import android.app.Activity;
import android.os.Environment;
import android.text.TextUtils;

import com.dh.analysis.AnalysisBase;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.DHFramework;
import com.dh.framework.constant.DHConst;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHAPPUtils;
import com.dh.framework.utils.DHDeviceUtils;
import com.dh.framework.utils.DHSPUtils;
import com.dh.log.DHLogInit;
import com.dh.log.DHLogger;
import com.dh.log.game.DHGameBaseInfo;
import com.dh.log.game.DHGameHandler;
import com.dh.logsdk.log.Log;
import com.dh.server.DHUrl;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DHAnalysis2dianhun extends AnalysisBase {

    private static final String VERSION = "1.34";

    private static DHAnalysis2dianhun instance = new DHAnalysis2dianhun();
    /**
     * This flag is set to true before any setup work, so later init calls skip setup even if the
     * first attempt failed partway through.
     */
    private static volatile boolean initialized = false;

    private DHAnalysis2dianhun() {
    }

    public static DHAnalysis2dianhun getInstance() {
        return instance;
    }

    @Override
    public String sdkVersion() {
        return VERSION;
    }



    private void initLogger(Activity activity)
    {
        if (!initialized) {
            initialized = true;
            String uuid="";
            String imei="";
            String filePath="";
            // If reading an identifier or the cache path throws, the remaining values stay as
            // empty strings and setup continues.
            try {
                uuid = DHDeviceUtils.getDeviceMD5(activity);
                filePath=getCacheDirPath(activity);
                imei= DHDeviceUtils.GetPhoneIEMI(activity);
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            String tag="101";
            String mac="";

            // In China the Wi-Fi MAC is read only after the cached "user_perm_confirm" value is
            // "true"; elsewhere it is always read, and otherwise it stays empty.
            if(DHAPPUtils.isChina(activity))
            {
                if("true".equals(CacheManager.getString("user_perm_confirm")))
                {
                    mac=DHDeviceUtils.getWifiMac(activity, 10);
                }
            }
            else
            {
                mac=DHDeviceUtils.getWifiMac(activity, 10);
            }


            // The logger gets its endpoint from the "trackUrl" entry, its extra config from the
            // cached "track" value, and a set of device and channel fields that are attached as
            // base values.
            DHLogInit.builder().context(activity).tag(tag).baseInfo(DHGameBaseInfo.class).register(new DHGameHandler()).url(DHUrl.queryUrl(activity,"trackUrl",null))
                    .put("dev_uuid", uuid)
                    .put("dev_id",CacheManager.getString("dev_id"))
                    .put("dev_imei",imei)
                    .put("sdk_ver", String.valueOf(DHFramework.VERSION))
                    .put("ad_channel",CacheManager.getString("dh_mainchannel"))
                    .put("ad_subchannel",CacheManager.getString("dh_secochannel"))
                    .put("gps_adid",CacheManager.getString("gps_adid"))
                    .put("dev_oaid",CacheManager.getString("dev_oaid"))
                    .put("dev_mac",mac)
                    .config(CacheManager.getString("track"))
                    .fileDirectory(filePath).build();

            // start_type 统计
            int startType = DHSPUtils.getInstance(activity).getInt("start_type", 1);
            // start_type is read from shared preferences and defaults to 1 when absent.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("start_type", String.valueOf(startType));
                DHLogger.log("appstart",tag,jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The stored value moves from 1 to 2 after the first logged start and is kept
            // unchanged otherwise, so the first launch logs "1" and later launches log "2".
            if (startType == 1) {
                startType++;
            }
            DHSPUtils.getInstance(activity).setInt("start_type", startType);
        }
    }



    @Override
    public void init(Activity activity, IDHSDKCallback callback) {
        initLogger(activity);

        if(callback!=null)
        {
            callback.onDHSDKResult(DHConst.REQ_INIT, DHConst.RET_OK, DHConst.MSG_OK);
        }

    }

    @Override
    public void trackEvent(Activity activity, String eventName, Map<String, Object> eventValue) {
        // An empty name or a null map is rejected with a warning, and nothing is logged.
        if (TextUtils.isEmpty(eventName) || eventValue == null) {
            Log.w("eventName or eventValue is null");
            return;
        }

        // The map is converted by org.json, so its values become the matching JSON fields.
        JSONObject jsonObject = new JSONObject(eventValue);
        String tag="101";
        Log.d("dianhun  trackEvent "+jsonObject.toString());
        DHLogger.log(eventName,tag,jsonObject.toString());
    }

    /**
     * Tries the external cache, the internal cache, the files directory, then external storage, in
     * that order, and returns an empty string if none of them is available.
     */
    private String getCacheDirPath(Activity context)
    {
        if(context.getExternalCacheDir()!=null)
        {
            return context.getExternalCacheDir().toString();
        }
        else if(context.getCacheDir()!=null)
        {
            return context.getCacheDir().toString();
        }
        else if(context.getFilesDir()!=null)
        {
            return context.getFilesDir().toString();
        }
        else if(Environment.getExternalStorageDirectory()!=null)
        {
            return Environment.getExternalStorageDirectory().toString();
        }
        return "";
    }



}
