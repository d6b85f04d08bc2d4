/*
 * A SurfaceView that owns a scene created at construction and a renderer that exists only while
 * its surface does. SurfaceCallback forwards surface creation, size changes and teardown to the
 * view, and onSurfaceCreated makes the renderer and sets surfaceReady. onDraw draws one frame when
 * the view is ready, resumed and not destroyed, then calls invalidate so it runs again, forming a
 * continuous frame loop. onEndFrame passes the time since the previous frame to the scene. pause,
 * resume and destroy toggle the flags, touch events fan out to listeners, and lifecycle calls
 * record their start and end times with AnalyticsClient.
 */
package com.huawei.hms.scene.sdk.render;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.huawei.hms.scene.common.base.error.ErrorCode;
import com.huawei.hms.scene.common.base.error.exception.ParamsException;
import com.huawei.hms.scene.common.base.utils.Logger;
import com.huawei.hms.scene.common.base.utils.Placeholder;
import com.huawei.hms.scene.common.base.utils.check.Assertion;
import com.huawei.hms.scene.math.Vector4;
import com.huawei.hms.scene.sdk.render.model.HitTestResult;
import com.huawei.hms.scene.sdk.render.model.Time;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/**
 * surface view used to draw render result,
 * it initializes necessary environment and draws the scene each frame
 *
 */
public class RenderView extends SurfaceView {
    private static final Logger LOG = Logger.withTag("RenderFoundation");

    /**
     * Listeners are called in the order added, and onDestroy drops all of them.
     */
    private final List<OnTouchEventListener> listeners = new LinkedList<>();

    private RenderKit engine;

    /**
     * Set by onSurfaceCreated and cleared by onSurfaceDestroyed; it may be null if creation
     * failed.
     */
    private Renderer renderer;

    /**
     * Created once in init, and destroyed in onDestroy only if a surface was ever ready.
     */
    private Scene scene;

    /**
     * Starts at construction, so the first frame delta covers the time from construction to the
     * end of that frame.
     */
    private Time lastFrameTime = new Time(System.nanoTime());

    private Time frameDelta = Time.ZERO;

    /**
     * Null means the renderer's default background; otherwise it holds the color applied to each
     * new renderer.
     */
    private Vector4 background;

    /**
     * Frames are drawn only while surfaceReady and resumed are both true, a renderer exists and the
     * view is not destroyed. In this class surfaceReady is only ever set to true.
     */
    private boolean surfaceReady = false;

    /**
     * Starts false, so no frame is drawn until resume() is called.
     */
    private boolean resumed = false;

    /**
     * Never reset; once set, getScene returns null and onDraw stops drawing.
     */
    private boolean destroyed = false;

    public RenderView(Context context) {
        super(context);
        init();
    }

    public RenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * SurfaceCallback
     *
     */
    private static class SurfaceCallback implements SurfaceHolder.Callback {
        /**
         * Held weakly so the surface holder's callback list does not keep the view alive;
         * callbacks that arrive after collection do nothing.
         */
        private final WeakReference<RenderView> view;

        private SurfaceCallback(RenderView view) {
            this.view = new WeakReference<>(view);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            RenderView view = this.view.get();
            if (view == null) {
                return;
            }
            view.onSurfaceCreated(holder);
        }

        /**
         * Skipped without a renderer, so onSurfaceChanged can use it directly.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            RenderView view = this.view.get();
            if (view == null || view.renderer == null) {
                return;
            }
            view.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            RenderView view = this.view.get();
            if (view == null || view.renderer == null) {
                return;
            }
            view.onSurfaceDestroyed(holder);
        }
    }

    /**
     * OnTouchEventListener
     *
     */
    public interface OnTouchEventListener {
        /**
         * <p>OnTouchEventListener.</p>
         *
         * @param motionEvent a {@link android.view.MotionEvent} object
         * @return a boolean
         */
        boolean onTouchEvent(MotionEvent motionEvent);
    }

    /**
     * init
     *
     */
    private void init() {
        // Shared by both constructors; the scene is created here, before any surface exists.
        long timeMillis = System.currentTimeMillis();
        LOG.info("RenderView#onCreate");

        this.engine = RenderKit.getInstance();
        this.scene = this.engine.createScene();

        // SurfaceView skips onDraw by default; without this call the frame loop in onDraw would
        // never start.
        this.setWillNotDraw(false);

        SurfaceHolder holder = this.getHolder();
        holder.addCallback(new SurfaceCallback(this));

        AnalyticsClient client = AnalyticsClient.getInstance();
        long end = System.currentTimeMillis();
        client.recordApiCall("RenderView#onCreate", ErrorCode.NONE, timeMillis, end);
    }

    /**
     * addOnTouchEventListener
     */
    public void addOnTouchEventListener(OnTouchEventListener listener) {
        Assertion.assertNotNull(listener, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR, "onTouchEventListener can not be null"));
        listeners.add(listener);
    }

    /**
     * destroy
     *
     */
    public void destroy() {
        this.onDestroy();
    }

    /**
     * get scene
     *
     * @return scene
     */
    public Scene getScene() {
        if (destroyed) {
            return null;
        }
        return this.scene;
    }

    /**
     * check hit result
     *
     * @return hit test result
     */
    public HitTestResult hitTest(float x, float y) {
        // x and y are truncated toward zero before picking, e.g. 10.9 becomes 10. Without the
        // renderer made in onSurfaceCreated nothing is hit.
        Node node = this.renderer == null ? null : this.renderer.pick((long) x, (long) y, this.scene);
        return new HitTestResult(node);
    }

    /**
     * onBeginFrame
     *
     * @return a boolean
     */
    protected boolean onBeginFrame() {
        // Hook for subclasses: returning false skips drawing and onEndFrame, but invalidate still
        // schedules the next call.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // invalidate runs in both branches, so onDraw keeps being requested while waiting, and
        // drawing starts as soon as all conditions hold.
        if (surfaceReady && resumed && renderer != null && !destroyed) {
            if (onBeginFrame()) {
                onDrawFrame();
                onEndFrame();
            }
            invalidate();
        } else {
            invalidate();
        }
    }

    /**
     * onDrawFrame
     *
     */
    protected void onDrawFrame() {
        this.renderer.renderOneFrame(this.scene);
    }

    /**
     * onEndFrame
     *
     */
    protected void onEndFrame() {
        Time currentFrameTime = new Time(System.nanoTime());
        // Example: a previous frame at 1000000000 ns and this one at 1016000000 ns give a delta of
        // 16000000 ns.
        frameDelta = new Time(currentFrameTime.getTimeNanos() - lastFrameTime.getTimeNanos());
        lastFrameTime = currentFrameTime;
        // A scene the kit failed to create is null and has no listeners.
        if (scene != null) {
            scene.dispatchUpdate(frameDelta);
        }
    }

    /**
     * onDestroy
     *
     */
    protected void onDestroy() {
        // Set before cleanup so that getScene and onDraw stop using the scene.
        this.destroyed = true;
        listeners.clear();

        long timeMillis = System.currentTimeMillis();
        LOG.info("RenderView#onDestroy");

        // A view whose surface never appeared does not destroy its scene here.
        if (surfaceReady) {
            this.engine.destroyScene(scene);
        }

        AnalyticsClient client = AnalyticsClient.getInstance();
        long end = System.currentTimeMillis();
        client.recordApiCall("RenderView#onDestroy", ErrorCode.NONE, timeMillis, end);
        try {
            // A failed remote report is ignored, so destroy still completes.
            AnalyticsClient.AnalyticsApiHolder.api.report();
        } catch (RemoteException e) {
            Placeholder.doNothing();
        }
    }

    /**
     * onPause
     *
     */
    protected void onPause() {
        long timeMillis = System.currentTimeMillis();
        LOG.info("RenderView#onPause");
        // Drawing stops at the next onDraw, but the invalidate loop keeps running.
        this.resumed = false;

        AnalyticsClient client = AnalyticsClient.getInstance();
        long end = System.currentTimeMillis();
        client.recordApiCall("RenderView#onPause", ErrorCode.NONE, timeMillis, end);
    }

    /**
     * onResume
     *
     */
    protected void onResume() {
        long timeMillis = System.currentTimeMillis();
        LOG.info("RenderView#onResume");
        this.resumed = true;

        AnalyticsClient client = AnalyticsClient.getInstance();
        long end = System.currentTimeMillis();
        client.recordApiCall("RenderView#onResume", ErrorCode.NONE, timeMillis, end);
    }

    /**
     * onSurfaceChanged
     */
    protected void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        long timeMillis = System.currentTimeMillis();
        // Passes the new surface size to the renderer, replacing the measured size used at
        // creation.
        this.renderer.resize(holder.getSurface(), width, height);

        AnalyticsClient client = AnalyticsClient.getInstance();
        long end = System.currentTimeMillis();
        client.recordApiCall("RenderView#onSurfaceChanged", ErrorCode.NONE, timeMillis, end);
    }

    /**
     * onSurfaceCreated
     */
    protected void onSurfaceCreated(SurfaceHolder holder) {
        long timeMillis = System.currentTimeMillis();
        LOG.info("RenderView#onSurfaceCreated");

        int neededCode = ErrorCode.NONE;
        // Without an engine no renderer is made, surfaceReady stays false and the failure code is
        // recorded.
        if (this.engine == null) {
            neededCode = ErrorCode.STATE_ERR_KIT_CREATE_FAILED;
        } else {
            // Uses the measured size, which a later surfaceChanged call can correct.
            this.renderer = this.engine.createRenderer(holder.getSurface(), this.getMeasuredWidth(),
                    this.getMeasuredHeight());
            // Applies a color set before the surface existed, since the setters could only store
            // it then. A failed remote creation leaves no renderer.
            if (this.background != null && this.renderer != null) {
                this.renderer.setBackgroundColor(this.background);
            }

            // Set even if the renderer is null; onDraw checks the renderer separately.
            this.surfaceReady = true;
        }

        AnalyticsClient client = AnalyticsClient.getInstance();
        long end = System.currentTimeMillis();
        client.recordApiCall("RenderView#onSurfaceCreated", neededCode, timeMillis, end);
    }

    /**
     * onSurfaceDestroyed
     */
    protected void onSurfaceDestroyed(SurfaceHolder holder) {
        long timeMillis = System.currentTimeMillis();
        // Runs from surfaceDestroyed, so the engine releases the renderer while the surface still
        // exists.
        this.engine.destroyRenderer(this.renderer);
        // The released renderer is dropped; the next onSurfaceCreated makes a new one.
        this.renderer = null;

        AnalyticsClient client = AnalyticsClient.getInstance();
        long end = System.currentTimeMillis();
        client.recordApiCall("RenderView#onSurfaceDestroyed", ErrorCode.NONE, timeMillis, end);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean superResult = super.onTouchEvent(ev);
        boolean executeResult = superResult;
        for (OnTouchEventListener listener : listeners) {
            // The listener call sits before the ||, so every listener runs even after one returns
            // true. For example, super false, first listener true and second false give true, and
            // both listeners are called.
            executeResult = (listener.onTouchEvent(ev) || executeResult);
        }
        return executeResult;
    }

    /**
     * pause
     *
     */
    public void pause() {
        this.onPause();
    }

    /**
     * resume
     *
     */
    public void resume() {
        this.onResume();
    }

    @Override
    public void setBackground(Drawable background) {
        Assertion.assertNotNull(background, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR, "background can not be null"));

        // A ColorDrawable goes only to the renderer and is not passed to super. Any other drawable
        // resets the renderer to its default background and is handed to super.
        if (background instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) background;
            int color = colorDrawable.getColor();
            this.background = RenderApiLoader.ResourceValidator.convertColor(color);
            if (this.renderer != null) {
                this.renderer.setBackgroundColor(this.background);
            }
        } else {
            this.background = null;
            if (this.renderer != null) {
                this.renderer.setDefaultBackground();
            }
            super.setBackground(background);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        // The color is stored first, so a color set before the surface exists is applied later by
        // onSurfaceCreated.
        this.background = RenderApiLoader.ResourceValidator.convertColor(color);
        if (this.renderer != null) {
            this.renderer.setBackgroundColor(this.background);
        }
    }
}
