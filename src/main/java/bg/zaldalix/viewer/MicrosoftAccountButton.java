/*
 * Image button that shows a circular photo of the account stored under "active" in the
 * "onedrive-account" preferences, or a muted account icon. While attached it listens to those
 * preferences. Each refresh first shows the icon, then any photo already in memory, then asks
 * MicrosoftProfilePhoto.load for an update. A generation counter, bumped by every refresh and by
 * detaching, lets a late load callback recognise it is stale and drop its result.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;
import android.widget.ImageView;

/** Account button that shows the profile photo of the active Microsoft/OneDrive account. */
final class MicrosoftAccountButton extends ImageButton
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Tag for the newest refresh; a load callback applies its photo only while this still equals
     * the value captured when it was started.
     */
    private int generation;

    MicrosoftAccountButton(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        fallback();
    }

    /**
     * Converts density-independent pixels to pixels; at density 2, dp(12) is 24.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The icon gets wider padding than a photo.
     */
    private void fallback() {
        setPadding(dp(12), dp(12), dp(12), dp(12));
        setImageDrawable(new UiIcon("account", AppTheme.current(getContext()).muted));
    }

    private void refresh() {
        final int request = ++generation;
        fallback();
        final String account = MicrosoftProfilePhoto.owner(getContext());
        // With no active account the icon stays and no load is started.
        if (account.isEmpty()) return;
        final android.graphics.Bitmap memory = MicrosoftProfilePhoto.cached(account);
        // Shows the in-memory photo at once; the load below may still replace it.
        if (memory != null) showPhoto(memory);
        // The callback holds the button only weakly, so a pending load does not keep a removed
        // button alive.
        final java.lang.ref.WeakReference<MicrosoftAccountButton> reference =
                new java.lang.ref.WeakReference<>(this);
        MicrosoftProfilePhoto.load(getContext(), photo -> {
            MicrosoftAccountButton button = reference.get();
            // Drops results for a collected button, a superseded refresh or a detached button.
            if (button == null || request != button.generation || !button.isAttachedToWindow()) return;
            if (photo == null) button.fallback();
            else button.showPhoto(photo);
        });
    }

    private void showPhoto(android.graphics.Bitmap photo) {
        setPadding(dp(5), dp(5), dp(5), dp(5));
        setImageDrawable(new Photo(photo));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getContext().getSharedPreferences("onedrive-account", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(this);
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Invalidates any load still pending so its callback does nothing.
        generation++;
        getContext().getSharedPreferences("onedrive-account", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // A null key, which Android passes when the preferences are cleared, also triggers a
        // refresh.
        if (key == null || "active".equals(key)) refresh();
    }

    /**
     * Drawable that center-crops the bitmap into a circle through a shader whose matrix is
     * recomputed on each draw.
     */
    static final class Photo extends Drawable {
        private final android.graphics.Bitmap image;
        private final BitmapShader shader;
        private final android.graphics.Paint paint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);

        Photo(android.graphics.Bitmap image) {
            this.image = image;
            shader = new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
        }

        @Override public void draw(android.graphics.Canvas canvas) {
            android.graphics.Rect bounds = getBounds();
            float diameter = Math.min(bounds.width(), bounds.height());
            // The larger ratio makes the shorter side fill the circle: a 200x100 image in a 96 px
            // circle scales by max(0.48, 0.96) to 192x96, and its sides are cut off.
            float scale = Math.max(diameter / image.getWidth(), diameter / image.getHeight());
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.setScale(scale, scale);
            // Shifts the scaled image so its center matches the bounds' center.
            matrix.postTranslate(bounds.exactCenterX() - image.getWidth() * scale / 2,
                    bounds.exactCenterY() - image.getHeight() * scale / 2);
            shader.setLocalMatrix(matrix);
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), diameter / 2, paint);
        }

        @Override public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override @SuppressWarnings("deprecation")
        public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }

        @Override public int getIntrinsicWidth() { return 96; }
        @Override public int getIntrinsicHeight() { return 96; }
    }
}
