/*
 * Holds the pan and zoom of one page in a view: page size in PDF points, view size in pixels, a
 * scale in pixels per point, and the page's top-left offset x, y. The page size and the view size
 * must both be set before fit, restore or tile do anything. While fitted is true, each resize
 * refits the page; pan, zoom and restore end with clamp so the page stays near the margins. state
 * and restore record the zoom relative to the fit scale and the centre point in page units, so a
 * saved view survives a different view size, and tile turns the visible part into a capped render
 * request.
 */
package bg.zaldalix.viewer;

import android.graphics.Matrix;
import android.graphics.RectF;

final class PdfViewport {
    float scale = 1, x, y, width, height, pageWidth, pageHeight, margin = 24;
    boolean fitted = true;
    /**
     * Fits the page inside the view less one margin on each side; the floor of 1 and the minimum
     * of 1e-5 keep the scale positive on tiny views. A 1080-pixel-wide view and a 612-point page
     * give (1080−48)/612 ≈ 1.686.
     */
    float fitScale() { return Math.max(1e-5f, Math.min(Math.max(1, width - margin * 2) / pageWidth,
        Math.max(1, height - margin * 2) / pageHeight)); }
    void page(float w, float h) { pageWidth = w; pageHeight = h; fitted = true; fit(); }
    void resize(float w, float h) {
        // The zoom relative to the old fit and the page point under the view centre are captured
        // before the size changes, so a rotation keeps both.
        float oldFit = pageWidth > 0 ? fitScale() : 1;
        float ratio = scale / oldFit;
        float pdfX = scale > 0 ? (width / 2 - x) / scale : 0;
        float pdfY = scale > 0 ? (height / 2 - y) / scale : 0;
        width = w; height = h;
        if (pageWidth <= 0) return;
        if (fitted) { fit(); return; }
        scale = fitScale() * ratio; x = width / 2 - pdfX * scale; y = height / 2 - pdfY * scale; clamp();
    }
    void fit() {
        if (pageWidth <= 0 || width <= 0 || height <= 0) return;
        scale = fitScale(); x = (width - pageWidth * scale) / 2; y = (height - pageHeight * scale) / 2;
        fitted = true;
    }
    void pan(float dx, float dy) { x += dx; y += dy; fitted = false; clamp(); }
    void zoom(float factor, float focusX, float focusY) {
        // Zoom is bounded to between half and 64 times the fit scale. The focus point stays fixed
        // on screen because its distance from the page origin grows by the same ratio: focus 500,
        // x 100 and ratio 2 give x = 500 − 400×2 = −300.
        float next = Math.max(fitScale() * .5f, Math.min(fitScale() * 64, scale * factor));
        float ratio = next / scale;
        x = focusX - (focusX - x) * ratio;
        y = focusY - (focusY - y) * ratio;
        scale = next; fitted = false; clamp();
    }
    void clamp() {
        float w = pageWidth * scale, h = pageHeight * scale;
        // A page narrower than the view is centred. A wider one may move only until its edge sits
        // margin pixels inside the view: with view 1000, page 2000 and margin 24, x stays within
        // −1024 to 24.
        x = w <= width ? (width - w) / 2 : Math.max(width - w - margin, Math.min(margin, x));
        y = h <= height ? (height - h) / 2 : Math.max(height - h - margin, Math.min(margin, y));
    }
    float[] state() {
        // Holds the zoom relative to fit, the view centre in page points (x then y), and the
        // fitted flag as 1 or 0.
        return new float[] { scale / fitScale(), (width / 2 - x) / scale, (height / 2 - y) / scale, fitted ? 1 : 0 };
    }
    void restore(float[] state) {
        // A missing, malformed or non-finite state is ignored and the current view is left as it
        // is.
        if (state == null || state.length != 4 || pageWidth <= 0 || width <= 0 || height <= 0) return;
        for (float value : state) if (!Float.isFinite(value)) return;
        if (state[3] == 1) { fit(); return; }
        scale = Math.max(fitScale() * .5f, Math.min(fitScale() * 64, fitScale() * state[0]));
        x = width / 2 - state[1] * scale; y = height / 2 - state[2] * scale; fitted = false; clamp();
    }
    Tile tile() {
        if (pageWidth <= 0 || width <= 0 || height <= 0) return null;
        // The intersection of the page with the view, in page points.
        RectF paper = new RectF(Math.max(0, -x / scale), Math.max(0, -y / scale),
            Math.min(pageWidth, (width - x) / scale), Math.min(pageHeight, (height - y) / scale));
        if (paper.isEmpty()) return null;
        float displayedWidth = paper.width() * scale, displayedHeight = paper.height() * scale;
        // Caps the tile at 1:1 with the screen, at 2048 px on the longer side and at about 4
        // million pixels in all. A 3000×2000 visible area gives min(1, 0.683, 0.816) = 0.683,
        // about 2048×1366 pixels.
        float max = Math.min(1f, Math.min(2048f / Math.max(displayedWidth, displayedHeight),
            (float) Math.sqrt(4_000_000f / (displayedWidth * displayedHeight))));
        float scale = this.scale * max;
        return new Tile(paper, Math.max(1, (int) Math.ceil(paper.width() * scale)),
            Math.max(1, (int) Math.ceil(paper.height() * scale)), scale);
    }
    static final class Tile {
        final RectF paper; final int width, height; final float pixelsPerPoint;
        Tile(RectF paper, int width, int height, float pixelsPerPoint) {
            this.paper = paper; this.width = width; this.height = height; this.pixelsPerPoint = pixelsPerPoint;
        }
        Matrix matrix() { Matrix matrix = new Matrix();
            // Scales points to pixels and moves the visible rectangle's top-left corner to the
            // bitmap origin.
            matrix.setValues(new float[] { pixelsPerPoint, 0, -paper.left * pixelsPerPoint,
                0, pixelsPerPoint, -paper.top * pixelsPerPoint, 0, 0, 1 });
            return matrix; }
    }
}
