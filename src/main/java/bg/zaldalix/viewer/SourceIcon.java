package bg.zaldalix.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * The picture on a home source card. DEVICE draws the model of this device; OneDrive and Google
 * Drive each get a plain placeholder: one solid shape, a blue oval and a green triangle.
 */
final class SourceIcon extends View {
    final DrawingSource source;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    SourceIcon(Context context, DrawingSource source) {
        super(context);
        this.source = source;
        // The card carries the content description.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        if (source == DrawingSource.DEVICE) {
            // DeviceModelIcon draws in a 48 by 46 unit box.
            float scale = Math.min(w / 48f, h / 46f);
            canvas.save();
            canvas.translate((w - 48f * scale) / 2f, (h - 46f * scale) / 2f);
            canvas.scale(scale, scale);
            DeviceModelIcon.draw(canvas, DeviceAppearance.detect(this));
            canvas.restore();
        } else if (source == DrawingSource.ONEDRIVE) {
            paint.setColor(0xFF0078D4);
            canvas.drawOval(w * .08f, h * .22f, w * .92f, h * .78f, paint);
        } else if (source == DrawingSource.GOOGLE) {
            paint.setColor(0xFF1FA463);
            Path triangle = new Path();
            triangle.moveTo(w / 2f, h * .1f);
            triangle.lineTo(w * .92f, h * .86f);
            triangle.lineTo(w * .08f, h * .86f);
            triangle.close();
            canvas.drawPath(triangle, paint);
        }
    }
}
