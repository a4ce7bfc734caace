package com.dh.platform.widget.floatball;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.dh.framework.utils.DHResourceUtils;

/**
 * The float ball: a small button over the game (layout dh_float_ball) that opens the user center.
 */
public class FloatBallManager {

    private static final FloatBallManager instance = new FloatBallManager();

    private View ball;
    private View.OnClickListener listener;

    private FloatBallManager() {
    }

    public static FloatBallManager getInstance(Context context) {
        // The same single ball is returned for every context.
        return instance;
    }

    /** listener: what a tap on the ball does. */
    public void init(Activity activity, View.OnClickListener listener) {
        this.listener = listener;
        // Hides and forgets the old ball, so the next show inflates one with the new listener.
        hide();
        ball = null;
    }

    /** Shows the ball on the activity, adding it there first when it is not yet. */
    public void show(Activity activity) {
        // A ball lives in one activity's content view. On another activity a new ball is added and
        // the old one is only hidden.
        if (ball == null || ball.getContext() != activity) {
            hide();
            ball = activity.getLayoutInflater().inflate(DHResourceUtils.getLayout("dh_float_ball", activity), null);
            ball.setOnClickListener(listener);
            // Placed at the start edge, centred vertically.
            activity.addContentView(ball, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
        }
        ball.setVisibility(View.VISIBLE);
    }

    public void hide() {
        if (ball != null) {
            ball.setVisibility(View.GONE);
        }
    }
}
