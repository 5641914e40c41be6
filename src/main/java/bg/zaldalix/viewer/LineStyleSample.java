/*
 * Draws a small horizontal preview of a line type or a line weight in the theme ink color. A
 * sample made by type has NaN weight, and one made by weight has a null type. draw branches on
 * which is set: a weight becomes a filled bar, a supported type becomes a dashed or solid line,
 * and an unsupported type becomes a centered dash glyph. Intrinsic size is 88 by 28 dp.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/// Drawable previewing either a line type or a line weight.
final class LineStyleSample extends Drawable
{
    /**
     * Dash on/off lengths in dp, indexed by pattern number; entry 0 stands for solid.
     */
    private static final float[][] DASHES = {
        new float[0], {12, 8}, {6, 6}, {20, 6, 2, 6}, {12, 4, 2, 6}, {2, 6}};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    final String type;
    final double weight;

    private LineStyleSample(Context context, String type, double weight)
    {
        this.type = type;
        this.weight = weight;
        density = context.getResources().getDisplayMetrics().density;
        paint.setColor(ViewerMenus.ink(context));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    static LineStyleSample type(Context context, String type)
    {
        return new LineStyleSample(context, type, Double.NaN);
    }

    static LineStyleSample weight(Context context, double weight)
    {
        return new LineStyleSample(context, null, weight);
    }

    static float[] dashes(String type, float density)
    {
        // Pattern 0 returns null, meaning a solid stroke; other lengths are scaled to pixels on a
        // copy, so DASHES stays unchanged.
        int pattern = LayerEditor.pattern(type);
        if (pattern == 0) return null;
        float[] out = DASHES[pattern].clone();
        for (int i = 0; i < out.length; i++) out[i] *= density;
        return out;
    }

    static boolean supported(String type)
    {
        // Continuous and Solid count as supported even though they map to no dash pattern.
        return type != null && (type.equalsIgnoreCase("Continuous") || type.equalsIgnoreCase("Solid")
            || LayerEditor.pattern(type) > 0);
    }

    float strokeWidth()
    {
        // Weight 0 gives one pixel and negative weights are drawn as 0.25. Any other weight gives
        // (weight × 4 + 0.5) × density, at least 1; for example, weight 0.5 at density 2 gives 5
        // pixels.
        if (type != null) return density * 1.5f;
        if (weight == 0) return 1f;
        double model = weight < 0 ? 0.25 : weight;
        return Math.max(1f, (float) (model * 4.0 + 0.5) * density);
    }

    @Override public void draw(Canvas canvas)
    {
        Rect bounds = getBounds();
        float pad = 4f * density; float y = bounds.exactCenterY();
        // Nothing is drawn when the bounds leave no room between the two 4 dp side paddings.
        if (bounds.width() <= pad * 2) return;
        paint.setStrokeWidth(strokeWidth());
        paint.setPathEffect(null);
        if (type == null)
        {
            float half = strokeWidth() / 2f;
            // The paint is shared between draws, so each branch restores the stroke style it
            // changes.
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(bounds.left + pad, y - half, bounds.right - pad, y + half, paint);
            paint.setStyle(Paint.Style.STROKE);
            return;
        }
        if (type != null && !supported(type))
        {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(16f * density);
            // Subtracting half of ascent plus descent centers the glyph vertically on y.
            canvas.drawText("—", bounds.exactCenterX(), y - (paint.ascent() + paint.descent()) / 2f, paint);
            paint.setStyle(Paint.Style.STROKE);
            return;
        }
        float[] pattern = type == null ? null : dashes(type, density);
        // A new dash effect is built per draw from the density-scaled lengths and cleared
        // afterwards.
        if (pattern != null) paint.setPathEffect(new DashPathEffect(pattern, 0));
        canvas.drawLine(bounds.left + pad, y, bounds.right - pad, y, paint);
        paint.setPathEffect(null);
    }

    @Override public int getIntrinsicWidth()
    {
        return Math.round(88f * density);
    }

    @Override public int getIntrinsicHeight()
    {
        return Math.round(28f * density);
    }

    @Override public void setAlpha(int alpha)
    {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter filter)
    {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override public int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }
}
