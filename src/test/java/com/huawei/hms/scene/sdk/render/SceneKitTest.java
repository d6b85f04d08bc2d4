/*
 * Walks one RenderView through its life on Robolectric: SceneKit initialization, model loading
 * from files, building a node tree, drawing frames, hit testing, and surface loss and recovery.
 * The events list collects listener callbacks for both the init and load steps and is cleared
 * between them. Surface callbacks are invoked by hand through the shadow's fake holder, and frame
 * counts come from an update listener on the scene.
 */
package com.huawei.hms.scene.sdk.render;

import static com.rentedex.changting.BackendSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.huawei.hms.scene.common.base.error.exception.ResourceException;
import com.huawei.hms.scene.sdk.render.model.Time;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Scene Kit on the stand-in renderer: init, a RenderView with a model from a file, a node added, a frame, a pick. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SceneKitTest {
    /**
     * Not synchronized; the load assertions come right after the load calls with no wait, so the
     * test expects load callbacks to have run by the time load returns.
     */
    private final List<Object> events = new ArrayList<>();

    @Test
    public void renderViewShowsAModelLoadedFromAFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SceneKit.getInstance().initialize(app, new SceneKit.OnInitEventListener() {
            @Override
            public void onException(Exception exc) {
                events.add(exc);
            }

            @Override
            public void onInitialized() {
                events.add("initialized");
            }

            @Override
            public void onUpdateNeeded(Intent intent) {
                events.add(intent);
            }
        });
        // Waits until the init listener has reported anything, then checks that it was exactly one
        // initialized event.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !events.isEmpty();
            }
        });
        assertEquals("[initialized]", events.toString());
        // Cleared so the load results start at index 0.
        events.clear();

        RenderView view = new RenderView(app);
        Scene scene = view.getScene();
        assertNotNull(scene);

        File file = new File(app.getCacheDir(), "avatar.glb");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file's only content is the four-byte text glTF, which the test expects to load
            // as a Model.
            out.write("glTF".getBytes("US-ASCII"));
        }
        Resource.OnLoadEventListener<Model> listener = new Resource.OnLoadEventListener<Model>() {
            @Override
            public void onException(Exception exception) {
                events.add(((ResourceException) exception).getCode());
            }

            @Override
            public void onLoaded(Model result) {
                events.add(result);
            }
        };
        Model.builder().setUri(Uri.fromFile(file)).load(app, listener);
        Model.builder().setUri(Uri.fromFile(new File(app.getCacheDir(), "avatar.png"))).load(app, listener);
        Model.builder().setUri(Uri.fromFile(new File(app.getCacheDir(), "missing.glb"))).load(app, listener);
        // A builder given no URI at all.
        Model.builder().load(app, listener);
        assertTrue(events.get(0) instanceof Model);
        // After the successful glb load at index 0, the png, missing-file and no-URI loads report,
        // in call order, 300003, 300006 and 300004.
        assertEquals("[300003, 300006, 300004]", events.subList(1, 4).toString());
        Model model = (Model) events.get(0);

        Node root = scene.createNode("root");
        Node avatar = scene.createNodeFromModel(model);
        // addChild sets the parent link, checked next along with the child count.
        root.addChild(avatar);
        assertSame(root, avatar.getParent());
        assertEquals(1, root.getChildren().size());

        final List<Time> frames = new ArrayList<>();
        scene.addOnUpdateEventListener(new Scene.OnUpdateEventListener() {
            @Override
            public void onUpdate(Time time) {
                frames.add(time);
            }
        });
        SurfaceHolder holder = view.getHolder();
        // Each registered callback gets surfaceCreated, then surfaceChanged at 640 by 480, the
        // order a real surface would deliver.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 640, 480);
        }
        view.setBackgroundColor(0xFF336699);
        view.resume();
        // One draw must yield exactly one update, with a positive timestamp.
        view.draw(new Canvas(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)));
        assertEquals(1, frames.size());
        assertTrue(frames.get(0).getTimeNanos() > 0);

        // The model covers the view centre; x 700 lies beyond the 640 px width, so that hit
        // returns a result without a node.
        assertSame(avatar, view.hitTest(320.5f, 240f).getNode());
        assertNull(view.hitTest(700f, 240f).getNode());
        avatar.setActive(false);
        // An inactive node is skipped by hit testing, even at the centre.
        assertNull(view.hitTest(320f, 240f).getNode());

        // No frame while the surface is gone, frames again on a new surface, none after destroy.
        Canvas canvas = new Canvas(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        // The same canvas is reused for all remaining draws, so only the surface and view state
        // differ between them.
        view.draw(canvas);
        assertEquals(1, frames.size());
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 640, 480);
        }
        view.draw(canvas);
        assertEquals(2, frames.size());

        view.destroy();
        view.draw(canvas);
        assertEquals(2, frames.size());
        assertNull(view.getScene());
    }
}
