/*
 * Draws a hand cursor, either the open or the closed shape, as a filled and outlined path on a
 * 32×32 design grid stretched to the drawable's bounds.
 */
package bg.zaldalix.viewer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class HandCursor extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final boolean closed;
    final int color;

    HandCursor(boolean closed, int color) {
        this.closed = closed;
        this.color = color;
    }

    @Override
    public void draw(Canvas canvas) {
        // save and restore keep the grid transform from leaking into the caller's canvas.
        canvas.save();
        Rect bounds = getBounds();
        canvas.translate(bounds.left, bounds.top);
        // Maps the 32-unit grid onto the bounds. Bounds of 64×64 scale by 2, so the 1.3 stroke
        // becomes 2.6 pixels.
        canvas.scale(bounds.width() / 32f, bounds.height() / 32f);
        Path hand = new Path();
        if (closed) {
            hand.moveTo(8, 17);
            hand.lineTo(8, 12);
            hand.cubicTo(8, 8, 12, 8, 13, 11);
            hand.cubicTo(14, 7, 18, 7, 19, 11);
            hand.cubicTo(21, 8, 25, 9, 25, 13);
            hand.cubicTo(29, 11, 31, 14, 29, 19);
            hand.lineTo(26, 26);
            hand.lineTo(25, 30);
            hand.lineTo(12, 30);
            hand.lineTo(10, 26);
            hand.lineTo(3, 19);
            hand.cubicTo(0, 15, 4, 12, 8, 17);
            hand.close();
        } else {
            hand.moveTo(8, 19);
            hand.lineTo(5, 10);
            hand.cubicTo(4, 6, 8, 5, 9, 9);
            hand.lineTo(12, 16);
            hand.lineTo(10, 4);
            hand.cubicTo(10, 0, 14, 0, 15, 4);
            hand.lineTo(16, 15);
            hand.lineTo(17, 3);
            hand.cubicTo(17, 0, 21, 0, 21, 4);
            hand.lineTo(21, 16);
            hand.lineTo(24, 7);
            hand.cubicTo(25, 4, 29, 6, 28, 9);
            hand.lineTo(26, 22);
            hand.cubicTo(26, 26, 24, 27, 24, 30);
            hand.lineTo(12, 30);
            hand.lineTo(10, 27);
            hand.lineTo(2, 21);
            hand.cubicTo(-1, 18, 2, 15, 5, 17);
            hand.lineTo(8, 19);
            hand.close();
        }
        paint.setStyle(Paint.Style.FILL);
        // The fill contrasts with the outline: a black outline gets a light fill, and any other
        // colour gets a dark one.
        paint.setColor(color == Color.BLACK ? 0xFFEEEEEE : 0xFF32383D);
        canvas.drawPath(hand, paint);
        // The same paint is reused, so style and colour are set again for the stroke pass.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.3f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
        canvas.drawPath(hand, paint);
        if (closed) {
            // Three short vertical strokes at x 13, 18 and 23 from y 12 to 17, then one horizontal
            // stroke at y 21, all in the outline colour.
            for (int x = 13; x <= 23; x += 5) canvas.drawLine(x, 12, x, 17, paint);
            canvas.drawLine(10, 21, 23, 21, paint);
        } else canvas.drawLine(12, 21, 20, 20, paint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Translucent because the hand does not cover its whole bounds.
        return PixelFormat.TRANSLUCENT;
    }
}
