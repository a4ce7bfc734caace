package com.dh.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.dh.callback.IDHSDKCallback;

import java.util.HashMap;

/**
 * Sharing through Android's share chooser; shareLinks and sharePhoto answer request code 6 once the
 * chooser is shown (which app the user then picks is not reported), gameInvite answers nothing.
 */
public final class DHShare {

    private static final DHShare instance = new DHShare();

    private DHShare() {
    }

    public static DHShare getInstance() {
        return instance;
    }

    /** param: contentURL, contentTitle, imageURL, contentDescription. */
    public void shareLinks(Activity activity, HashMap<String, String> param, IDHSDKCallback callback) {
        // A missing key shows as "null" in the shared text.
        String text = param.get("contentDescription") + "\n" + param.get("contentURL");
        share(activity, text(param.get("contentTitle"), text), callback);
    }

    /** param: bitmap (a Bitmap; null when the image could not be read, which fails) and text. */
    public void sharePhoto(Activity activity, HashMap<String, Object> param, IDHSDKCallback callback) {
        Bitmap bitmap = (Bitmap) param.get("bitmap");
        // the chooser's apps read the image from the media store
        String url = bitmap == null ? null
                : MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, "share", null);
        if (url == null) {
            callback.onDHSDKResult(6, 1, "no image to share");
            return;
        }
        // String.valueOf gives "null" when no text is given.
        Intent intent = text(null, String.valueOf(param.get("text")));
        // Set after text(), so it replaces text/plain and the chooser offers image apps.
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
        share(activity, intent, callback);
    }

    /** param: title, msg, memo, areaId; the title and message are shared. No Lua function waits, so no answer. */
    public void gameInvite(Activity activity, HashMap<String, String> param, IDHSDKCallback callback) {
        activity.startActivity(Intent.createChooser(text(param.get("title"), param.get("msg")), null));
    }

    private static Intent text(String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    private static void share(Activity activity, Intent intent, IDHSDKCallback callback) {
        // A null title gives the chooser its default title.
        activity.startActivity(Intent.createChooser(intent, null));
        // Answered as soon as the chooser starts, not when sharing ends.
        callback.onDHSDKResult(6, 0, "share ok");
    }
}
