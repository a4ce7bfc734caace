package com.dh.platform.widget.splash;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;

/**
 * Base of the SDK's dialog fragments: keeps the host activity in mActivity and shows or dismisses
 * the dialog on it.
 */
public class BaseDialogFragment extends DialogFragment {

    protected Activity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Set here, so mActivity is null until the fragment is attached.
        mActivity = activity;
    }

    /**
     * A dialog that the system recreates has lost the listener its opener set, so it closes; the
     * opener shows it again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    public void showDialog(Activity activity, String tag) {
        show(activity.getFragmentManager(), tag);
    }

    public void dismissDialog() {
        // Allows state loss, so a dismiss after onSaveInstanceState does not throw.
        dismissAllowingStateLoss();
    }

    /**
     * Scales a size given for a screen whose short side is 1080 px to this screen.
     */
    public int px2abpx(Context context, int px) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Integer math rounds down. For example, 990 on a 720x1280 screen gives 990 * 720 / 1080 =
        // 660.
        return px * Math.min(dm.widthPixels, dm.heightPixels) / 1080;
    }
}
