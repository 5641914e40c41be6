// Stand-in for the GL renderer's host: the GLSurfaceView's GL thread, EGL context and window
// surface, which Robolectric never provides. It runs the Renderer set on the view on the main
// looper: onSurfaceCreated and onSurfaceChanged once the view has a size (onSurfaceChanged again
// when the size changes), onDrawFrame on each requestRender (requests coalesce, as on a GL
// thread), and queueEvent tasks in order. Robolectric's ShadowGLES20 answers the GL calls.
package stubs;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.atomic.AtomicBoolean;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowRenderingGLSurfaceView extends ShadowGLSurfaceView {
    @RealObject private GLSurfaceView view;
    private final Handler glThread = new Handler(Looper.getMainLooper());
    private final AtomicBoolean drawQueued = new AtomicBoolean();
    private GLSurfaceView.Renderer renderer;
    private boolean created;
    private int width, height;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        // A new or resized window surface is drawn at once, as the GL thread does.
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> requestRender());
    }

    /** Frames are drawn on requestRender only, the mode CadView sets; the real one needs the GL thread. */
    @Implementation
    protected void setRenderMode(int renderMode) { }

    @Implementation
    protected void requestRender() {
        if (drawQueued.compareAndSet(false, true)) glThread.post(this::drawFrame);
    }

    @Implementation
    protected void queueEvent(Runnable event) {
        glThread.post(event);
    }

    private void drawFrame() {
        drawQueued.set(false);
        if (renderer == null || view.getWidth() <= 0 || view.getHeight() <= 0) return;
        if (!created) {
            created = true;
            renderer.onSurfaceCreated(null, null);
        }
        if (width != view.getWidth() || height != view.getHeight()) {
            width = view.getWidth();
            height = view.getHeight();
            renderer.onSurfaceChanged(null, width, height);
        }
        renderer.onDrawFrame(null);
    }
}
