// Stand-in for the Cocos2d-x engine's GL view (engine host, not rebuilt): a plain view; queued events run
// in order on one background thread that stands for the engine's GL thread.
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxGLSurfaceView extends View {

    /**
     * Shared by every view, where GLSurfaceView gives each view its own GL thread.
     */
    private static final ExecutorService GL_THREAD = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GLThread");
        thread.setDaemon(true);
        return thread;
    });

    private static Cocos2dxGLSurfaceView instance;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        instance = this;
    }

    /** The view created last. */
    public static Cocos2dxGLSurfaceView getInstance() {
        return instance;
    }

    public void queueEvent(Runnable event) {
        GL_THREAD.execute(event);
    }
}
