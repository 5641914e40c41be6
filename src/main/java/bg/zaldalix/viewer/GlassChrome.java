/*
 * Gives overlay panels a frosted-glass look. It copies the CadView surface into a small bitmap,
 * paints the overlay view onto that copy, and lets each panel's backdrop draw the part behind it,
 * blurred and tinted. wrap builds a panel and registers its backdrop. request schedules
 * captureFrame at most once per 120 ms and never while a copy is pending. The PixelCopy callback
 * stores the snapshot and invalidates every registered backdrop. Before Android 12 (API S) no
 * capture runs, so panels show the plain surface colour.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

final class GlassChrome implements AutoCloseable {
    /**
     * Alpha of the final tint over the blurred image, 163 of 255 or about 64%.
     */
    static final int OPACITY = 163;
    static final int RADIUS_DP = 17, BLUR_DP = 8;
    private final CadView source;
    private final View overlay;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<Backdrop> panels = new ArrayList<>();
    private Bitmap snapshot;
    /**
     * queued means a capture is posted, inFlight means a PixelCopy is pending, and dirty means
     * something changed since the last copy. Together they merge many requests into one capture.
     */
    private boolean queued, dirty, inFlight, closed;
    private long lastCopy;

    private final Runnable capture = this::captureFrame;

    GlassChrome(CadView source, View overlay) {
        this.source = source;
        this.overlay = overlay;
    }

    FrameLayout wrap(View content, String name) {
        Context context = content.getContext();
        FrameLayout panel = new FrameLayout(context);
        panel.setTag(name);
        GradientDrawable backing = new GradientDrawable();
        backing.setColor(AppTheme.current(context).surface);
        backing.setCornerRadius(dp(context, RADIUS_DP));
        panel.setBackground(backing);
        // Clipping to the rounded background keeps the square backdrop bitmap inside the corners.
        panel.setClipToOutline(true);
        // A clickable panel consumes touches, so they do not fall through to the drawing behind
        // it.
        panel.setClickable(true);
        panel.setElevation(dp(context, 3));

        Backdrop glass = new Backdrop(context);
        panels.add(glass);
        panel.addView(glass, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        panel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // Registers the backdrop again after reattachment unless closed. Detaching removes
                // it, so captures stop invalidating it.
                if (!closed && !panels.contains(glass)) panels.add(glass);
                request();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                panels.remove(glass);
            }
        });
        panel.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        GradientDrawable edge = new GradientDrawable();
        edge.setColor(Color.TRANSPARENT);
        edge.setCornerRadius(dp(context, RADIUS_DP));
        edge.setStroke(1, AppTheme.current(context).dark ? 0x30D3E9FF : 0xC0FFFFFF);
        panel.setForeground(edge);
        panel.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // A moved or resized panel shows a different part of the snapshot, so it is redrawn
            // and a fresh capture is requested.
            glass.invalidate();
            request();
        });
        return panel;
    }

    void request() {
        if (closed || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        dirty = true;
        if (queued || inFlight) return;
        queued = true;
        // The delay is what remains of 120 ms since the last copy. A copy 50 ms ago gives 70 ms,
        // and one 200 ms ago gives 0.
        handler.postDelayed(capture, Math.max(0, 120 - (SystemClock.uptimeMillis() - lastCopy)));
    }

    private void captureFrame() {
        queued = false;
        // A hidden, empty or surfaceless view leaves dirty set, so a later request tries again.
        if (closed || !dirty || !source.isShown() || source.getWidth() < 1 || source.getHeight() < 1
                || source.getHolder().getSurface() == null || !source.getHolder().getSurface().isValid()) return;
        dirty = false;
        inFlight = true;
        lastCopy = SystemClock.uptimeMillis();
        Bitmap shot;
        try {
            // Shrinks so the longer side is at most 512 pixels. For example, 2048×1024 becomes
            // 512×256, and smaller views are not enlarged.
            float scale = Math.min(1f, 512f / Math.max(source.getWidth(), source.getHeight()));
            shot = Bitmap.createBitmap(
                    Math.max(1, Math.round(source.getWidth() * scale)),
                    Math.max(1, Math.round(source.getHeight() * scale)),
                    Bitmap.Config.ARGB_8888
            );
        } catch (RuntimeException | OutOfMemoryError ignored) {
            inFlight = false;
            return;
        }
        try {
            PixelCopy.request(source, shot, result -> {
                // The callback comes through handler on the main looper, the same thread that runs
                // captureFrame.
                inFlight = false;
                if (closed) {
                    shot.recycle();
                    return;
                }
                if (result == PixelCopy.SUCCESS) {
                    Canvas canvas = new Canvas(shot);
                    // Scales the overlay by the same ratio as the copy, so it lands on matching
                    // pixels.
                    canvas.scale(
                            (float) shot.getWidth() / source.getWidth(),
                            (float) shot.getHeight() / source.getHeight()
                    );
                    overlay.draw(canvas);
                    snapshot = shot;
                    for (Backdrop panel : panels) panel.invalidate();
                } else {
                    shot.recycle();
                }
                // Changes made while the copy was pending schedule another capture.
                if (dirty) request();
            }, handler);
        } catch (RuntimeException ignored) {
            // Clearing inFlight on failure keeps later requests from being blocked forever.
            inFlight = false;
            shot.recycle();
        }
    }

    private final class Backdrop extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final int[] childPosition = new int[2], sourcePosition = new int[2];

        Backdrop(Context context) {
            super(context);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) NativeBlur.apply(this, dp(context, BLUR_DP));
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Takes a size only when given exactly and reports 0 otherwise, so the backdrop never
            // enlarges a wrap_content panel.
            setMeasuredDimension(
                    MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthSpec) : 0,
                    MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightSpec) : 0
            );
        }

        @Override
        protected void onDraw(Canvas canvas) {
            AppTheme.Palette theme = AppTheme.current(getContext());
            // The solid surface is drawn first, so the panel is opaque until a snapshot exists.
            canvas.drawColor(theme.surface);
            Bitmap shot = snapshot;
            if (shot == null || shot.isRecycled()) return;
            getLocationOnScreen(childPosition);
            source.getLocationOnScreen(sourcePosition);
            // Shifts the whole-source image by the difference in screen positions, so the part
            // under this panel lines up with the drawing behind it.
            float left = sourcePosition[0] - childPosition[0];
            float top = sourcePosition[1] - childPosition[1];
            canvas.drawBitmap(
                    shot, null,
                    new RectF(left, top, left + source.getWidth(), top + source.getHeight()),
                    paint
            );
            canvas.drawColor((theme.surface & 0x00FFFFFF) | (OPACITY << 24));
        }
    }

    private static final class NativeBlur {
        static void apply(View target, float radius) {
            // Reached only after an API S check, since RenderEffect exists from Android 12.
            target.setRenderEffect(RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP));
        }
    }

    @Override
    public void close() {
        // A PixelCopy that is still pending sees closed and recycles its own bitmap.
        closed = true;
        handler.removeCallbacks(capture);
        snapshot = null;
        panels.clear();
    }

    static GradientDrawable button(Context context, boolean active) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(context, 12));
        shape.setColor(active ? AppTheme.current(context).pale : Color.TRANSPARENT);
        return shape;
    }

    private static int dp(Context context, int value) {
        return ViewerMenus.dp(context, value);
    }
}
