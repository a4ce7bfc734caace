/*
 * Shows a centered login chooser with one grid column per sign-in channel, taking the channel
 * names from the arguments built by newInstance and read back in onCreate. SigninAdapter draws a
 * button per channel, and each button calls doLogin. Guest login runs inline and dismisses the
 * dialog only on success. Other channels store their type in the shared login_type field, close
 * the dialog and pass control to CrossLoginCallback, which saves that type and reports the
 * outcome. A guest result of 5 stores the linked channels in infos and rebuilds the grid without
 * the guest entry.
 */
package com.dh.platform.channel.dhunion.ui.ui1;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.DHFramework;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHAndroidUtils;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.framework.utils.DHTextUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;
import com.dh.platform.channel.dhunion.DHPlatform2dhunion;
import com.dh.platform.channel.dhunion.entity.GuestLoginData;
import com.dh.platform.channel.dhunion.entity.LinkedInfo;
import com.dh.platform.utils.ChannelUtils;
import com.dh.platform.widget.DHPlatformBaseDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DHSigninUnionDialog extends DHPlatformBaseDialog {
    private GridView dhui_grid_view;
    /**
     * Linked-channel details set through setLinkedAccount; while null or empty, showHideLinkedInfo
     * shows the full channel list.
     */
    private LinkedInfo[] infos;
    private TextView dhui_version_text;
    /**
     * Assigned in onCreateView and read later by onStart for dip2px, so it depends on the view
     * being created before the dialog starts.
     */
    private Context context;

    /**
     * The channels travel in the arguments Bundle under "channels", and onCreate reads them back
     * under the same key.
     */
    public static DHSigninUnionDialog newInstance(@NonNull String[] channels) {
        Bundle b = new Bundle();
        b.putStringArray("channels", channels);
        DHSigninUnionDialog f = new DHSigninUnionDialog();
        f.setArguments(b);
        return f;
    }
    /**
     * Stays null when no arguments were set, so every reader checks for null and empty before
     * looping.
     */
    private String[] mChannels;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            mChannels = b.getStringArray("channels");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Window dialogWindow = getDialog().getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        // A fixed width of 300 dp, converted to pixels; at density 2.0 this gives 600 px, while
        // the height follows the content.
        lp.width = dip2px(context, 300f);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The title feature has to be requested before content is added, which is why this runs
        // before the layout is inflated and returned.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getDialog().getWindow().setDimAmount(0.1f);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false lets the back key keep its default handling after the failure is
                // reported once, on key-up. Code 1 with "login cannel" is the same cancel signal the
                // close button sends.
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
                    callbackFail(1, "login cannel");
                }
                return false;
            }
        });
        context = inflater.getContext();
        View view = inflater.inflate(DHResourceUtils.getLayout("dialog_dhui_login", context), null);
        dhui_grid_view = (GridView) view.findViewById(DHResourceUtils.getId("dhui_grid_view", context));
        dhui_version_text = (TextView) view.findViewById(DHResourceUtils.getId("dhui_version_text", context));
        // If the plugin_version value parses as JSON, the label shows "v" plus its "dhunion"
        // field; a missing field yields just "v", and a parse failure leaves the layout's own
        // text.
        final String val = DHAndroidUtils.tool(context, "plugin_version");
        Log.d("plugin_version:"+val);
        JSONObject obj = null;
        try {
            obj = new JSONObject(val);
            dhui_version_text.setText("v"+obj.optString("dhunion"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A cached packtool version, when present, replaces the plugin version set just above.
        if(!TextUtils.isEmpty(CacheManager.getString("dh_packtool_version"))){
            dhui_version_text.setText("v"+CacheManager.getString("dh_packtool_version"));
        }
        signinAdapter = new SigninAdapter(mCtx, DHResourceUtils.getLayout("dialog_dhui_item", mCtx));
        ArrayList<String> channels = new ArrayList<>();
        // Every entry is added, empty ones included; the findChannel lookup only decides whether a
        // log line is written.
        if (mChannels != null && mChannels.length > 0) {
            for (String channel : mChannels) {
                if (!DHTextUtils.isEmpty(channel)) {
                    if (ChannelUtils.findChannel(channel) != null) {
                        Log.d("channel:" + channel);
                    }
                }
                channels.add(channel);
            }
        }

        Log.d("channels:"+channels.size());
        // The column count equals the channel count, for example three channels give three
        // columns; with none, no adapter is attached here.
        if (channels.size() > 0) {
            dhui_grid_view.setNumColumns(channels.size());
            signinAdapter.addAll(channels);
            dhui_grid_view.setAdapter(signinAdapter);
        }

        // Refills the adapter right away, so the grid content depends on infos having been set
        // before the view was built.
        showHideLinkedInfo(infos);

        // INVISIBLE hides the logo but keeps the space it takes in the layout.
        boolean no_logo = DHFramework.getInstance().getConf(context).DATA.getBoolean("dh_nologo");
        if(no_logo){
            view.findViewById(DHResourceUtils.getId("dhui_logo", context)).setVisibility(View.INVISIBLE);
        }
        view.findViewById(DHResourceUtils.getId("dhui_btn_close", context)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed first, then the same cancel signal as the back key is
                // sent.
                dismissDialog();
                callbackFail(1, "login cannel");
            }
        });
        return view;
    }

    /**
     * Has two branches: with linked info it shows a toast naming the linked channels and drops
     * "guest"; otherwise it restores every channel. Both branches reset the column count and the
     * adapter contents.
     */
    private void showHideLinkedInfo(LinkedInfo[] infos) {
        if(infos!=null&&infos.length>0){
            String link_info = "";
            // Each linked channel maps to the string resource "dh_signin_" plus its name, and the
            // names are joined with spaces; trim removes the trailing space before it is formatted
            // into the message.
            for (int i = 0, n = infos.length; i < n; i++) {
                link_info += getLinkHint(getActivity(), infos[i].channel)+" ";
            }
            DHUIHelper.ShowToast(context, String.format(DHResourceUtils.getString("dh_err_link_login", getActivity()), link_info.trim()));

            // Guest login is hidden once the account is linked to other channels
            ArrayList<String> channels = new ArrayList<>();
            if (mChannels != null && mChannels.length > 0) {
                for (String channel : mChannels) {
                    // Only the exact name "guest" is removed; for guest, facebook and google the
                    // grid ends up with two columns.
                    if(!channel.equals("guest")){
                        channels.add(channel);
                    }
                }
            }
            dhui_grid_view.setNumColumns(channels.size());
            // Clearing first keeps the list from doubling on top of what onCreateView already
            // added.
            signinAdapter.clear();
            signinAdapter.addAll(channels);
            signinAdapter.notifyDataSetChanged();
            return;
        }
        ArrayList<String> channels = new ArrayList<>();
        if (mChannels != null && mChannels.length > 0) {
            for (String channel : mChannels) {
                channels.add(channel);
            }
        }
        dhui_grid_view.setNumColumns(channels.size());
        signinAdapter.clear();
        signinAdapter.addAll(channels);
        signinAdapter.notifyDataSetChanged();
    }

    private String getLinkHint(Context context, String linkedChannel){
        return DHResourceUtils.getString("dh_signin_"+linkedChannel, context);
    }

    private void showSigninFail(Context ctx) {
        DHUIHelper.ShowToast(ctx,DHResourceUtils.getString("dh_err_signin_fail", ctx));
    }

    private SigninAdapter signinAdapter = null;

    /**
     * Binds each channel name to a label and an image button whose click starts that channel's
     * login.
     */
    private class SigninAdapter extends ArrayAdapter<String> {
        private final int resId;

        public SigninAdapter(Context context, int resId) {
            super(context, resId);
            this.resId = resId;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = LayoutInflater.from(mCtx).inflate(resId, parent, false);
            } else {
                view = convertView;
            }

            TextView channelName = (TextView) DHUIHelper.findViewById(view, "dhui_item_tv", mCtx);
            ImageButton item_btn = (ImageButton) DHUIHelper.findViewById(view, "dhui_item_btn", mCtx);


            // Captured as final for the listener; the listener is set again on every bind, so a
            // recycled view always logs in with its current channel.
            final String channel = getItem(position);
            item_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doLogin(channel);
                }
            });

            if (!DHTextUtils.isEmpty(channel)) {
                DHUIHelper.setLanguage(DHSigninUnionDialog.this.getActivity());
                // Capitalises the first letter, so "facebook" shows as "Facebook"; the empty check
                // above keeps substring from failing on "".
                channelName.setText(channel.substring(0,1).toUpperCase()+channel.substring(1));
                // The guest button gets its "_last_bg" image only when the stored last login type
                // is the guest type.
                int last_login_type = PreferencesStorageUtil.getLoginType(context);
                if(channel.equals("guest")&&last_login_type== PreferencesStorageUtil.TYPE_QUEST){
                    item_btn.setImageResource(DHResourceUtils.getDrawable("dhui_login_" + channel+"_last_bg", mCtx));
                }else if(channel.equals("esoul")){
                    item_btn.setImageResource(DHResourceUtils.getDrawable("dhui_login_coco_bg", mCtx));
                    channelName.setText("Account");
                }else{
                    // The image name follows the channel, for example "dhui_login_google_bg" for
                    // google.
                    item_btn.setImageResource(DHResourceUtils.getDrawable("dhui_login_" + channel+"_bg", mCtx));
                }

            }
            return view;
        }

        /**
         * One callback instance serves every non-guest login started from this adapter.
         */
        private CrossLoginCallback crossLoginCallback = new CrossLoginCallback();
        private void doLogin(final String channel) {
            final Activity host = getShowActivity();
            // With no host activity or an empty channel, nothing starts and only the sign-in
            // failure toast appears.
            if (host == null || DHTextUtils.isEmpty(channel)) {
                showSigninFail(mCtx);
            } else {
                Log.d("doLogin:" + channel);
                if(channel.equals("guest")){
                    DHPlatform2dhunion.getInstance().guestLogin(host, new IDHSDKCallback() {
                        @Override
                        public void onDHSDKResult(int requstCode, int resultCode, String resultData) {
                            // Only request code 1 is handled; a result of 0 saves the guest type,
                            // reports success and then closes the dialog.
                            if (requstCode == 1) {
                                if (resultCode == 0) {
                                    PreferencesStorageUtil.setLoginType(context, PreferencesStorageUtil.TYPE_QUEST);
                                    callbackOk(requstCode, resultData);
                                    dismissDialog();
                                } else {
                                    // A failed guest result is parsed as GuestLoginData; result 5
                                    // stores bindChannel and rebuilds the grid without guest.
                                    // Other failures send no callback, and the dialog stays open.
                                    GuestLoginData logindata = DHJsonUtils.fromJson(resultData,GuestLoginData.class);
                                    if(logindata!=null&&logindata.result == 5){
                                        setLinkedAccount(logindata.bindChannel);
                                        showHideLinkedInfo(infos);
                                    }

                                }
                            }
                        }
                    });
                }else{

                    // The type goes into the shared field so CrossLoginCallback can save it later;
                    // a channel not listed keeps the previous value, which starts at 0.
                    switch (channel){
                        case "facebook":
                            login_type = PreferencesStorageUtil.TYPE_FACEBOOK;
                            break;
                        case "naver":
                            login_type = PreferencesStorageUtil.TYPE_NAVER;
                            break;
                        case "google":
                            login_type = PreferencesStorageUtil.TYPE_GOOGLE;
                            break;
                        case "esoul":
                            login_type = PreferencesStorageUtil.TYPE_ESOUL;
                            break;
                        case "jcode":
                            login_type = PreferencesStorageUtil.TYPE_JCODE;
                            break;
                    }

                    // The dialog closes before the channel login starts, so the result reaches the
                    // caller only through crossLoginCallback.
                    dismissDialog();
                    DHPlatform2dhunion.getInstance().login(host, channel, crossLoginCallback);
                }

            }
        }
    }
    /**
     * Written by doLogin and read by CrossLoginCallback on success; it holds the type of the most
     * recent non-guest attempt.
     */
    private int login_type = 0;
    private class CrossLoginCallback implements IDHSDKCallback {

        @Override
        public void onDHSDKResult(int requstCode, int resultCode, String resultData) {
            Log.d(requstCode + "," + resultCode);
            if (requstCode == 1) {
                if (resultCode == 0) {
                    // Saves the type chosen when this login started, which the guest button later
                    // checks when its image is picked.
                    PreferencesStorageUtil.setLoginType(context, login_type);
                    callbackOk(requstCode, resultData);
                    // Only logs whether the dialog is still showing; it does not close the dialog
                    // here.
                    Dialog dialog = getDialog();
                    if (dialog != null && dialog.isShowing()) {
                        Log.d("dismissDialog");
                    }else{
                        Log.e("dismissDialog fail");
                    }
                } else {
                    // The failure goes to the caller first, then the same result data is passed to
                    // isForceClose.
                    callbackFail(requstCode, resultData);
                    isForceClose(resultData);
                }
            }
        }
    }

    /**
     * Affects the grid only when showHideLinkedInfo runs afterwards, either in onCreateView or
     * right after this call in the guest path.
     */
    public void setLinkedAccount(LinkedInfo [] infos){
        this.infos = infos;
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 300 dp at density 1.5 gives
        // 450.0 + 0.5, which truncates to 450.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为dp
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Uses the same rounding the other way: 451 px at density 3.0 gives about 150.33 + 0.5,
        // which truncates to 150.
        return (int) (pxValue / scale + 0.5f);
    }
}
