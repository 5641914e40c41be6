/*
 * Draws a snap-mode symbol as a Drawable. The constructor fixes one SnapSettings type constant and
 * a colour; draw() maps the bounds onto a 32-unit square, then strokes that type's outline with
 * one shared paint. Types with no matching case get a small circle. setAlpha and setColorFilter
 * only store state and invalidate, and draw() applies them on the next pass.
 */
package bg.zaldalix.viewer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class SnapIcon extends Drawable {
    private final int type;
    private final int color;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Drawable alpha, clamped to 0..255 and combined with the colour's own alpha in draw().
     */
    private int alpha = 255;

    SnapIcon(int type, int color) {
        this.type = type;
        this.color = color;
    }

    /**
     * Points are x,y pairs joined in order into one open path; the array needs at least one pair
     * and an even length.
     */
    private void line(Canvas canvas, float... points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
        canvas.drawPath(path, paint);
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.save();
        canvas.translate(b.left, b.top);
        // Every coordinate below is in a 32x32 space; for example, 64x48 bounds scale x by 2 and y
        // by 1.5.
        canvas.scale(b.width() / 32f, b.height() / 32f);
        paint.setColor(color);
        // Multiplies the two alphas with rounding: a colour alpha of 200 and a drawable alpha of
        // 128 give (25600 + 127) / 255 = 100.
        paint.setAlpha((Color.alpha(color) * alpha + 127) / 255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Each case matches one exact flag, so a combined mask value falls through to default.
        switch (type) {
            case SnapSettings.END:
                canvas.drawRect(7, 7, 25, 25, paint); break;
            case SnapSettings.MID:
                line(canvas, 16, 5, 28, 26, 4, 26, 16, 5); break;
            case SnapSettings.CENTER:
                canvas.drawCircle(16, 16, 10, paint); break;
            case SnapSettings.GEOMETRIC_CENTER: {
                // Pentagon outline with a filled center dot
                for (int i = 0; i < 5; i++) {
                    // Vertices sit on a radius-11 circle around (16, 16), starting at -π/2 so that
                    // the pentagon points up; each edge is drawn as its own path.
                    double start = i * 2 * Math.PI / 5.0 - Math.PI / 2;
                    double end = (i + 1) * 2 * Math.PI / 5.0 - Math.PI / 2;
                    line(canvas, (float) Math.cos(start) * 11 + 16, (float) Math.sin(start) * 11 + 16,
                            (float) Math.cos(end) * 11 + 16, (float) Math.sin(end) * 11 + 16);
                }
                // The FILL style left here is reset to STROKE at the start of the next draw.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(16, 16, 2.2f, paint); break;
            }
            case SnapSettings.NODE:
                canvas.drawCircle(16, 16, 8, paint);
                line(canvas, 4, 4, 28, 28); line(canvas, 4, 28, 28, 4); break;
            case SnapSettings.QUADRANT:
                line(canvas, 16, 4, 28, 16, 16, 28, 4, 16, 16, 4); break;
            case SnapSettings.INTERSECTION:
                line(canvas, 6, 6, 26, 26); line(canvas, 6, 26, 26, 6); break;
            case SnapSettings.EXTENSION:
                paint.setPathEffect(new DashPathEffect(new float[] { 3, 3 }, 0));
                // The dash covers only the long diagonal and is cleared before the solid segment
                // and the arrowhead.
                line(canvas, 4, 26, 28, 4); paint.setPathEffect(null); line(canvas, 4, 26, 13, 17);
                line(canvas, 23, 3, 29, 3, 29, 9); break;
            case SnapSettings.INSERTION:
                line(canvas, 7, 4, 7, 25, 28, 25); canvas.drawRect(14, 11, 24, 21, paint); break;
            case SnapSettings.PERPENDICULAR:
                line(canvas, 5, 5, 5, 27, 28, 27); line(canvas, 5, 17, 15, 17, 15, 27); break;
            case SnapSettings.TANGENT:
                canvas.drawCircle(16, 20, 8, paint); line(canvas, 3, 12, 29, 12); break;
            case SnapSettings.NEAREST:
                line(canvas, 5, 6, 27, 6, 5, 26, 27, 26, 5, 6); break;
            case SnapSettings.APPARENT_INTERSECTION:
                canvas.drawRect(5, 5, 27, 27, paint); line(canvas, 9, 9, 23, 23); line(canvas, 9, 23, 23, 9); break;
            case SnapSettings.PARALLEL:
                line(canvas, 5, 23, 23, 5); line(canvas, 11, 29, 29, 11); break;
            default:
                canvas.drawCircle(16, 16, 3, paint);
        }
        // The path effect is not set at the start of draw(), so it is cleared here to keep a dash
        // from carrying over to the next pass.
        paint.setPathEffect(null);
        canvas.restore();
    }

    @Override public void setAlpha(int value) {
        alpha = Math.max(0, Math.min(255, value)); invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter); invalidateSelf();
    }

    /**
     * Reported as translucent because the strokes leave most of the bounds unpainted and alpha may
     * be below 255.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public int getIntrinsicWidth() { return 32; }
    @Override public int getIntrinsicHeight() { return 32; }
}
