/*
 * Shows one PDF page that can be panned, pinched and double-tapped, drawing a low-resolution
 * preview of the whole page and, over it, a sharper tile for the visible area. Each viewport
 * change bumps revision and, after a short pause, asks the Request for a detail tile stamped with
 * the current page and revision. accept keeps a returned tile only if both still match, so tiles
 * requested before a later move or page change are recycled. A saved viewport state is held in
 * restored until both a page and a view size exist.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

final class PdfPageView extends View {
    /**
     * The receiver renders the tile and hands the bitmap back through accept with the same page
     * and revision.
     */
    interface Request {
        void detail(int page, long revision, PdfViewport.Tile tile);
    }

    final PdfViewport viewport = new PdfViewport();
    /**
     * Bumped on every pan, zoom, resize, load and detach, which makes pending tile requests stale.
     */
    volatile long revision;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Runnable sharpen;
    private final ScaleGestureDetector pinch;
    private final GestureDetector gestures;
    private int page = -1;
    private Bitmap preview, detail;
    private RectF detailPaper;
    private String label = "";
    /**
     * Viewport state waiting to be applied once a page is shown and the view has a size.
     */
    private float[] restored;
    private final Request request;
    private boolean scalingGesture;

    PdfPageView(Context context, Request request) {
        super(context);
        this.request = request;
        // Debounced tile request: it runs only after gestures pause and is skipped while no page
        // is shown.
        sharpen = () -> {
            PdfViewport.Tile tile = viewport.tile();
            if (page >= 0 && tile != null) this.request.detail(page, revision, tile);
        };
        // 24 dp converted to pixels for the viewport's margin.
        viewport.margin = 24 * getResources().getDisplayMetrics().density;
        setTag("pdf.paper");
        setContentDescription(I18n.t(context, "Paper space"));
        setFocusable(true);
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                viewport.zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                changed();
                return true;
            }

            @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
                scalingGesture = true;
                return true;
            }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override public boolean onScroll(MotionEvent first, MotionEvent second, float dx, float dy) {
                // Panning is suppressed for the rest of a gesture once a pinch has started, so
                // lifting one finger does not jerk the page.
                if (!scalingGesture) {
                    viewport.pan(-dx, -dy);
                    changed();
                }
                return true;
            }

            @Override public boolean onDoubleTap(MotionEvent event) {
                // Past 1.5 times the fit scale it returns to fit, otherwise it doubles around the
                // tap point, e.g. with fit 0.5 a scale of 0.8 fits and 0.6 zooms to 1.2.
                if (viewport.scale > viewport.fitScale() * 1.5f) fit();
                else {
                    viewport.zoom(2, event.getX(), event.getY());
                    changed();
                }
                return true;
            }

            @Override public boolean onSingleTapUp(MotionEvent event) {
                performClick();
                return true;
            }
        });
    }

    void loading(String message) {
        // Invalidates any in-flight tile and shows the message in place of the page.
        ++revision;
        removeCallbacks(sharpen);
        page = -1;
        preview = detail = null;
        label = message;
        invalidate();
    }

    void show(PdfSource.PageInfo info, Bitmap first) {
        page = info.index;
        preview = first;
        detail = null;
        detailPaper = null;
        label = "";
        viewport.page(info.width, info.height);
        // A pending state is applied only once the view has been laid out; otherwise onSizeChanged
        // applies it.
        if (restored != null && getWidth() > 0 && getHeight() > 0) {
            viewport.restore(restored);
            restored = null;
        }
        changed();
    }

    void restore(float[] state) {
        restored = state;
        // With a page already shown the state is applied at once; otherwise it waits in restored.
        if (page >= 0) {
            viewport.restore(state);
            restored = null;
            changed();
        }
    }

    float[] state() {
        // Before a page loads, the pending state is returned so it is not lost if saved again.
        return page < 0 ? restored : viewport.state();
    }

    void fit() {
        viewport.fit();
        changed();
    }

    void accept(int acceptedPage, long acceptedRevision, PdfViewport.Tile tile, Bitmap bitmap) {
        // A stale tile is recycled here because nothing else holds a reference to it.
        if (acceptedPage != page || acceptedRevision != revision) {
            bitmap.recycle();
            return;
        }
        detail = bitmap;
        // The tile is positioned in page units, so it stays aligned with the page while the view
        // pans and zooms.
        detailPaper = new RectF(tile.paper);
        invalidate();
    }

    private void changed() {
        ++revision;
        invalidate();
        removeCallbacks(sharpen);
        // Each change restarts the 120 ms wait, so a tile is requested only once movement pauses.
        postDelayed(sharpen, 120);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        viewport.resize(width, height);
        // Needs a shown page; otherwise show applies the pending state.
        if (restored != null && page >= 0) {
            viewport.restore(restored);
            restored = null;
        }
        changed();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0xFF888888);
        // Without a page or preview only the centred status label is drawn; the alignment is reset
        // afterwards for the page drawing.
        if (page < 0 || preview == null) {
            paint.setColor(0xFFEEEEEE);
            paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(label, getWidth() / 2f, getHeight() / 2f, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            return;
        }
        canvas.save();
        // After translating and scaling, drawing happens in page units, so preview and tile share
        // one coordinate space.
        canvas.translate(viewport.x, viewport.y);
        canvas.scale(viewport.scale, viewport.scale);
        RectF paper = new RectF(0, 0, viewport.pageWidth, viewport.pageHeight);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(paper, paint);
        canvas.drawBitmap(preview, null, paper, paint);
        if (detail != null && detailPaper != null) canvas.drawBitmap(detail, null, detailPaper, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFB5B5B5);
        // Divided by scale so the border stays one screen pixel wide, e.g. at scale 2 it is 0.5
        // page units.
        paint.setStrokeWidth(1f / viewport.scale);
        canvas.drawRect(paper, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.restore();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed but ignored while no page is shown.
        if (page < 0) return true;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) scalingGesture = false;
        pinch.onTouchEvent(event);
        gestures.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(sharpen);
            // Lifting the finger requests a tile sooner (80 ms) than the delay during movement.
            postDelayed(sharpen, 80);
        }
        return true;
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override protected void onDetachedFromWindow() {
        // Any tile that arrives after detach fails the revision check in accept and is recycled.
        ++revision;
        removeCallbacks(sharpen);
        super.onDetachedFromWindow();
    }
}
