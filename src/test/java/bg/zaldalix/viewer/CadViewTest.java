package bg.zaldalix.viewer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Select by tap: a drawn frame, a tap on a line and a tap beside it. */
@RunWith(RobolectricTestRunner.class)
public class CadViewTest {
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
    }

    /** A finger down and up at x, y; the view picks cursorOffsetPx above the finger. */
    private static void tap(CadView view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tapSelectsLineAndEmptySpaceNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CadView view = new CadView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(400, 600));
        List<String> summaries = new ArrayList<>();
        view.setSelectionListener(summaries::add);
        float[] line = { -0.8f, 0, 0, 1, 1, 1, 0, 0.8f, 0, 0, 1, 1, 1, 0 };
        view.setDrawing(new DrawingData(line, new float[0], new String[0], new float[0],
                new String[] { "LINE\nLayer: 0" }, ""));
        await(() -> view.frame != null);
        CadView.Frame frame = view.frame;
        assertNotNull("the renderer published no frame", frame);

        // The screen point of (0.4, 0, 0): on the line, away from its ends and middle.
        float[] p = new float[4];
        Matrix.multiplyMV(p, 0, frame.matrix, 0, new float[] { 0.4f, 0, 0, 1 }, 0);
        float x = (p[0] / p[3] + 1) / 2 * view.getWidth();
        float y = (1 - p[1] / p[3]) / 2 * view.getHeight() + view.cursorOffsetPx();
        // Beside the line first: picks run in order on one thread, so once the tap on the line
        // has selected, the earlier pick has come back too, having added nothing.
        tap(view, x, y + 150);
        tap(view, x, y);
        await(() -> !view.selection().isEmpty());
        assertEquals("{0}", view.selection().toString());
        assertEquals(Arrays.asList("", "LINE\nLayer: 0"), summaries);
    }
}
