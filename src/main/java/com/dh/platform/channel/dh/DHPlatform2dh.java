package com.dh.platform.channel.dh;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.framework.utils.DHTextUtils;
import com.dh.logsdk.log.Log;
import com.dh.platform.DHPlatform;
import com.dh.platform.IDHPlatformUnion;
import com.dh.platform.data.channel.LoginChannel;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.utils.ChannelUtils;
import com.dh.platform.utils.WebLinkUtils;

import java.util.ArrayList;

/**
 * The oversea union (dh_mode 0) behind DHPlatform2dhunion. Its login channels are the config's
 * logintype (channel ids); logout, pay and product queries go through the channel union it keeps:
 * the first of its channels in the build other than itself, then the one updateUnion names.
 * Real-name checks go through the "tools" union.
 */
public class DHPlatform2dh extends IDHPlatformUnion {

    /**
     * An eager singleton. DHPlatform2dianhun holds its own instance, so the two never share
     * logintype or channelUnion.
     */
    private static final DHPlatform2dh instance = new DHPlatform2dh();

    /** The config's logintype: the union's login channels (channel ids here). */
    public String[] logintype = new String[0];

    private IDHPlatformUnion channelUnion;

    /**
     * Protected so DHPlatform2dianhun can extend it; anything else uses getInstance().
     */
    protected DHPlatform2dh() {
    }

    public static DHPlatform2dh getInstance() {
        return instance;
    }

    @Override
    public String sdkVersion() {
        return "1.0";
    }

    /** Reads logintype, inits the login and pay parts of its channels' unions and answers (0, 0). */
    @Override
    public void init(Activity activity, IDHSDKCallback callback) {
        // When fromJson gives null, logintype becomes empty. Then no channel is inited and
        // channelUnion stays null.
        String[] types = DHJsonUtils.fromJson(CacheManager.getString("logintype"), String[].class);
        logintype = types == null ? new String[0] : types;
        // Reset so a repeated init picks the union afresh, dropping an earlier pick or
        // updateUnion's.
        channelUnion = null;
        // Channel init results are only logged. The caller's callback is answered once, below,
        // whatever they were.
        IDHSDKCallback logOnly = new IDHSDKCallback() {
            @Override
            public void onDHSDKResult(int requestCode, int resultCode, String data) {
                Log.d("channel init " + requestCode + " " + resultCode + " " + data);
            }
        };
        for (String name : channelNames()) {
            IDHPlatformUnion union = ChannelUtils.getUnion(name);
            // Excluding this keeps channelUnion from pointing at itself. Otherwise logout, pay and
            // querySkus would call themselves forever.
            if (union != null && union != this) {
                union.initLogin(activity, logOnly);
                union.initPay(activity, logOnly);
                // The first usable channel wins. Later ones are inited, but pay and logout ignore
                // them until updateUnion.
                if (channelUnion == null) {
                    channelUnion = union;
                }
            }
        }
        // Always answers success, even with no channels; pay then answers (2, 1).
        callback.onDHSDKResult(0, 0, "init ok");
    }

    /** The names of the login channels; logintype holds their ids (config loginChannels). */
    protected String[] channelNames() {
        String[] names = new String[logintype.length];
        for (int i = 0; i < logintype.length; i++) {
            // A non-numeric id becomes "", so names stays aligned index by index with logintype.
            try {
                names[i] = new LoginChannel(Integer.parseInt(logintype[i])).getChannel();
            } catch (NumberFormatException e) {
                names[i] = "";
            }
        }
        return names;
    }

    @Override
    public void updateUnion(IDHPlatformUnion union) {
        channelUnion = union;
    }

    /** Ends the shared and the stored login; with a channel union that union signs out and answers. */
    @Override
    public void logout(Activity activity, IDHSDKCallback callback) {
        // Local login state is cleared before the channel is asked, so it is gone even if the
        // channel's logout fails.
        DHPlatform.getInstance().getSDKCfg().getLoginResult().clear();
        ChannelUtils.saveLoginJson(activity, "");
        if (channelUnion != null) {
            channelUnion.logout(activity, callback);
        } else {
            // With no channel union, logout still succeeds locally.
            callback.onDHSDKResult(4, 0, "logout");
        }
    }

    @Override
    public void realNameAuth(Activity activity, IDHSDKCallback callback) {
        IDHPlatformUnion tools = ChannelUtils.getUnion("tools");
        if (tools != null) {
            tools.realNameAuth(activity, callback);
        } else {
            callback.onDHSDKResult(22, 1, "no real-name union");
        }
    }

    @Override
    public void pay(Activity activity, DHPlatformPayInfo payInfo, IDHSDKCallback callback) {
        if (channelUnion != null) {
            channelUnion.pay(activity, payInfo, callback);
        } else {
            callback.onDHSDKResult(2, 1, "no pay channel");
        }
    }

    @Override
    public void querySkus(Activity activity, ArrayList<String> productIds, IDHSDKCallback callback) {
        if (channelUnion != null) {
            channelUnion.querySkus(activity, productIds, callback);
        } else {
            callback.onDHSDKResult(20, 1, "no pay channel");
        }
    }

    /** Opens the config's webLink "usercenter" page in the browser; nothing when none is configured. */
    @Override
    public void openUserCenter(Activity activity) {
        String url = WebLinkUtils.getLinkUrl("usercenter");
        if (DHTextUtils.isEmpty(url)) {
            Log.e("no usercenter webLink");
        } else {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    @Override
    public void exit(Activity activity, IDHSDKCallback callback) {
        callback.onDHSDKResult(3, 0, "exit game");
    }

    // The channel union gets the lifecycle it needs (sign-in results, pending purchases on resume).

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (channelUnion != null) {
            channelUnion.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume(Activity activity) {
        if (channelUnion != null) {
            channelUnion.onResume(activity);
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        if (channelUnion != null) {
            channelUnion.onDestroy(activity);
        }
    }
}
