/*
 * Draws a scaled preview of one block from DrawingData as a bitmap that fills the view. The view
 * asks a shared Renderer for a bitmap sized to its current width, height and theme darkness. The
 * Renderer caches bitmaps in an LruCache keyed on index, size and dark flag, and clears the cache
 * whenever a different DrawingData instance arrives. A render gathers the block's line segments
 * and laid-out texts, fits their combined bounds into the padded bitmap and draws them, or draws
 * an icon when nothing has finite bounds. The Renderer's single Paint and its background and
 * contrast fields are reused across every call and are reset by prepare and render.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.LruCache;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Scaled preview of a block's lines and texts. */
final class BlockPreviewView extends View {
    private final DrawingData data;
    private final int index;
    private final Renderer renderer;

    BlockPreviewView(Context context, DrawingData data, int blockIndex, Renderer renderer) {
        super(context);
        this.data = data;
        index = blockIndex;
        this.renderer = renderer;
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before layout the size is zero, and Bitmap.createBitmap rejects non-positive sizes, so
        // drawing is skipped until the view has real dimensions.
        if (getWidth() <= 0 || getHeight() <= 0) return;
        // The bitmap is drawn unscaled at the origin because the renderer made it exactly the
        // view's size; repeated draws at the same size and theme come from the cache.
        canvas.drawBitmap(renderer.bitmap(data, index, getWidth(), getHeight(), AppTheme.current(getContext()).dark), 0, 0, null);
    }

    /** Renders block previews into bitmaps cached per drawing. */
    static final class Renderer {
        private final CadFonts fonts;
        private final float density;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Map<Typeface, Float> capRatios = new HashMap<>();
        private int background, contrast;
        /**
         * Budget is 4 MiB counted in bitmap bytes through sizeOf; a 200×100 ARGB_8888 preview
         * takes 80,000 bytes, so about 52 previews of that size fit.
         */
        private final LruCache<String, Bitmap> cache =
                new LruCache<String, Bitmap>(4 * 1024 * 1024) {
                    @Override protected int sizeOf(String key, Bitmap value) {
                        return value.getAllocationByteCount();
                    }
                };
        /**
         * Last drawing seen, compared by reference, so any new DrawingData object empties the
         * cache even if its contents are equal.
         */
        private DrawingData cachedData;

        Renderer(Context context) { fonts = new CadFonts(context); density = context.getResources().getDisplayMetrics().density; }

        Bitmap bitmap(DrawingData data, int index, int width, int height, boolean dark) {
            if (cachedData != data) { cachedData = data; cache.evictAll(); }
            // Block 3 at 120×80 in dark mode gives "3:120:80:true"; a change of size or theme
            // renders a new bitmap.
            String key = index + ":" + width + ":" + height + ":" + dark;
            Bitmap cached = cache.get(key);
            if (cached != null) return cached;
            Bitmap bitmap = render(data, index, width, height, dark);
            cache.put(key, bitmap);
            return bitmap;
        }

        /**
         * Sets up the shared paint for one run: it clears effects left over from line drawing,
         * picks the typeface from the font and the low two style bits, and sizes text so the cap
         * height of "H" matches run.height. It must run before every measure and draw because all
         * runs share one Paint.
         */
        private void prepare(CadText.Run run) {
            paint.setStyle(Paint.Style.FILL);
            paint.setPathEffect(null); paint.setShader(null); paint.clearShadowLayer();
            paint.setTextScaleX(1f); paint.setTextSkewX(0f); paint.setLetterSpacing(0f);
            Typeface face = fonts.resolve(run.font, run.style & 3);
            paint.setTypeface(face);
            // Cap ratio depends only on the typeface: cache it so the glyph Path
            // and its bounds aren't rebuilt on every call.
            Float ratio = capRatios.get(face);
            if (ratio == null) {
                paint.setTextSize(1000f);
                Path hp = new Path();
                paint.getTextPath("H", 0, 1, 0, 0, hp);
                RectF hb = new RectF();
                hp.computeBounds(hb, true);
                // Ratio is the H height at size 1000 divided by 1000, floored at 0.1 so a face
                // with an empty or tiny H cannot produce huge text sizes; an H 700 units tall
                // gives 0.7.
                ratio = Math.max(0.1f, hb.height() / 1000f);
                capRatios.put(face, ratio);
            }
            // With run.height 2.5 and ratio 0.7 the size is 2.5 × 1000 / 0.7 ≈ 3571, so all layout
            // coordinates come out 1000 times larger than drawing units.
            paint.setTextSize(run.height * 1000f / ratio);
            paint.setTextScaleX(run.width * fonts.widthFactor(run.font, run.style & 3));
            paint.setTextSkewX(-run.shear);
            // Letter spacing is in ems: (tracking − 1) times the space width over the text size.
            // Tracking 1 gives zero, and tracking 1.5 with a space 0.25 em wide gives 0.125 em.
            paint.setLetterSpacing((run.tracking - 1f) * paint.measureText(" ") / Math.max(1f, paint.getTextSize()));
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setUnderlineText((run.style & 8) != 0);
            paint.setStrikeThruText((run.style & 32) != 0);
            // Adaptive runs take the theme contrast color set in render; other runs force full
            // alpha over their RGB.
            paint.setColor(run.adaptive ? contrast : 0xFF000000 | run.color);
        }

        /**
         * Builds a fresh bitmap for one block. fonts.bind(data) runs ahead of every fonts.resolve
         * call made through prepare. Lines and text ink corners feed one bounding box, which sets
         * a single scale and offset shared by the line and text passes.
         */
        private Bitmap render(DrawingData data, int index, int width, int height, boolean dark) {
            fonts.bind(data);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // These fields are set on every render and read by prepare and the halo test, so they
            // always follow the theme of the current call.
            background = dark ? 0xFF18232E : 0xFFF4F7FA;
            contrast = dark ? 0xFFE7EFF6 : 0xFF354D63;
            paint.reset(); paint.setAntiAlias(true); paint.setColor(background);
            canvas.drawRoundRect(0, 0, width, height, 5 * density, 5 * density, paint);

            // Each per-block array falls back to empty when the index is out of range or the entry
            // is null, so an absent block has no geometry and shows the icon.
            float[] lines = index >= 0 && index < data.blockPreviews.length && data.blockPreviews[index] != null
                    ? data.blockPreviews[index] : new float[0];
            String[] texts = index >= 0 && index < data.blockPreviewTexts.length && data.blockPreviewTexts[index] != null
                    ? data.blockPreviewTexts[index] : new String[0];
            String[] families = index >= 0 && index < data.blockPreviewFonts.length && data.blockPreviewFonts[index] != null
                    ? data.blockPreviewFonts[index] : new String[0];
            float[] textData = index >= 0 && index < data.blockPreviewTextData.length && data.blockPreviewTextData[index] != null
                    ? data.blockPreviewTextData[index] : new float[0];
            ArrayList<Text> previewTexts = new ArrayList<>();
            float[] bounds = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
            // Segments are packed five floats each: x1, y1, x2, y2 and color. The i + 4 bound
            // drops a trailing partial group.
            for (int i = 0; i + 4 < lines.length; i += 5) {
                include(bounds, lines[i], lines[i + 1]);
                include(bounds, lines[i + 2], lines[i + 3]);
            }
            for (int i = 0; i < texts.length; i++) {
                // Each text owns a 15-float record: floats 0–5 are its transform, 6 is
                // justification, 8 is flags, and the rest go to parse and build. The loop stops at
                // the first incomplete record.
                int offset = i * 15;
                if (offset + 14 >= textData.length) break;
                int flags = Math.round(textData[offset + 8]);
                int justify = Math.round(textData[offset + 6]);
                // A negative justify stores the alignment as −value − 1 and sets the boolean
                // arguments; −3 gives vertical 2 with true, while 2 gives 2 with false.
                int vertical = justify >= 0 ? justify : -justify - 1;
                String family = i < families.length ? families[i] : "";
                CadText.Run[] runs = CadText.parse(texts[i], (flags & 4) != 0, family,
                        flags, vertical, vertical, textData[offset + 12], justify < 0,
                        vertical, justify < 0, justify < 0, textData[offset + 14]);
                // Measuring through prepare makes layout use exactly the paint state that drawing
                // uses later.
                TextLayoutEngine.Metrics metrics = new TextLayoutEngine.Metrics() {
                    @Override public float advance(CadText.Run run, String value) {
                        prepare(run); return paint.measureText(value);
                    }
                    @Override public float[] ink(CadText.Run run, String value) {
                        prepare(run);
                        Path path = new Path(); paint.getTextPath(value, 0, value.length(), 0, 0, path);
                        RectF out = new RectF(); path.computeBounds(out, true);
                        return new float[]{out.left, out.top, out.right, out.bottom};
                    }
                };
                TextLayoutEngine.Layout layout = TextLayoutEngine.build(runs, (flags & 4) != 0,
                        textData[offset + 9], textData[offset + 10], Math.round(textData[offset + 13]),
                        Math.round(textData[offset + 7]), textData[offset + 11], metrics);
                float[] transform = Arrays.copyOfRange(textData, offset, offset + 6);
                previewTexts.add(new Text(layout, transform));
                // Ink is left, top, right, bottom; only a non-empty box adds corners to the
                // bounds.
                float[] textInk = layout.ink;
                if (textInk[2] > textInk[0] && textInk[3] > textInk[1])
                    for (int corner = 0; corner < 4; corner++) {
                        // Bit 0 picks left or right and bit 1 picks top or bottom, so corners 0–3
                        // cover the box. Each corner maps through the affine pose: translation in
                        // 0–1, x axis in 2–3, y axis in 4–5.
                        float x = textInk[(corner & 1) == 0 ? 0 : 2];
                        float y = textInk[(corner & 2) == 0 ? 1 : 3];
                        include(bounds, transform[0] + transform[2] * x + transform[4] * y,
                                transform[1] + transform[3] * x + transform[5] * y);
                    }
            }

            // bounds[0] stays +infinity only if no finite point was included.
            if (Float.isFinite(bounds[0])) {
                float pad = 7 * density;
                // The smaller fit wins, so the whole extent fits inside the padded area. At
                // 200×100 with 7 px padding and a 50×10 extent, the results are min(186/50, 86/10)
                // = 3.72. Zero extents clamp to 1e-6.
                float scale = Math.min((width - pad * 2) / Math.max(1e-6f, bounds[2] - bounds[0]),
                        (height - pad * 2) / Math.max(1e-6f, bounds[3] - bounds[1]));
                float tx = width / 2f - (bounds[0] + bounds[2]) * scale / 2f;
                // ty adds here because drawing y grows upward; points are placed at ty − y·scale,
                // which flips them onto the downward canvas.
                float ty = height / 2f + (bounds[1] + bounds[3]) * scale / 2f;
                canvas.save();
                // The clip is inset 3 dp so content cannot paint over the border drawn last.
                canvas.clipRect(3 * density, 3 * density, width - 3 * density, height - 3 * density);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1, density));
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setShader(null); paint.clearShadowLayer();
                for (int i = 0; i + 4 < lines.length; i += 5) {
                    // A negative stored color means the theme contrast color.
                    int c = Math.round(lines[i + 4]);
                    c = c < 0 ? contrast : 0xFF000000 | c;
                    paint.setColor(c);
                    // Halo: a line whose color is within a Manhattan distance of 70
                    // of the background gets a contrast shadow so it stays visible.
                    int dr = Math.abs(((c >> 16) & 0xFF) - ((background >> 16) & 0xFF));
                    int dg = Math.abs(((c >> 8) & 0xFF) - ((background >> 8) & 0xFF));
                    int db = Math.abs((c & 0xFF) - (background & 0xFF));
                    if (dr + dg + db < 70) paint.setShadowLayer(density, 0, 0, contrast);
                    else paint.clearShadowLayer();
                    canvas.drawLine(tx + lines[i] * scale, ty - lines[i + 1] * scale,
                            tx + lines[i + 2] * scale, ty - lines[i + 3] * scale, paint);
                }
                paint.clearShadowLayer();
                for (Text text : previewTexts) {
                    float[] transform = text.pose;
                    Matrix insertion = new Matrix();
                    // Row-major matrix that joins the pose with the fit scale and y flip. Dividing
                    // by 1000 turns layout units, measured at 1000× text size, back into drawing
                    // units. The negated y terms flip downward canvas text onto the upward drawing
                    // axes.
                    insertion.setValues(new float[]{
                            transform[2] * scale / 1000f, -transform[4] * scale / 1000f,
                            tx + transform[0] * scale,
                            -transform[3] * scale / 1000f, transform[5] * scale / 1000f,
                            ty - transform[1] * scale, 0, 0, 1});
                    // Each text gets its own save/restore, so its transform never leaks into the
                    // next text and the outer clip survives.
                    canvas.save(); canvas.concat(insertion);
                    canvas.translate(text.layout.offsetX, text.layout.offsetY);
                    canvas.scale(text.layout.scaleX, text.layout.scaleY);
                    for (TextLayoutEngine.Span span : text.layout.spans) {
                        prepare(span.run);
                        canvas.drawText(span.text, span.x, span.baseline, paint);
                    }
                    canvas.restore();
                }
                canvas.restore();
            } else {
                UiIcon icon = new UiIcon("blocks", dark ? 0xFF768899 : 0xFF8D9EAC);
                // The fallback icon is centred and sized to half the shorter side.
                int glyph = Math.min(width, height) / 2;
                icon.setBounds((width - glyph) / 2, (height - glyph) / 2, (width + glyph) / 2, (height + glyph) / 2);
                icon.draw(canvas);
            }
            // The border is drawn last over the content, inset half a stroke so the stroke stays
            // inside the bitmap.
            paint.setStyle(Paint.Style.STROKE); paint.setShader(null); paint.clearShadowLayer();
            paint.setColor(dark ? 0xFF344758 : 0xFFD8E2E9); paint.setStrokeWidth(Math.max(1, density));
            canvas.drawRoundRect(density / 2, density / 2, width - density / 2,
                    height - density / 2, 5 * density, 5 * density, paint);
            paint.setStyle(Paint.Style.FILL);
            return bitmap;
        }
        /**
         * Grows the min-x, min-y, max-x, max-y box. Non-finite points are skipped so NaN or
         * infinite coordinates cannot spoil the fit.
         */
        private static void include(float[] bounds, float x, float y) {
            if (!Float.isFinite(x) || !Float.isFinite(y)) return;
            bounds[0] = Math.min(bounds[0], x); bounds[1] = Math.min(bounds[1], y);
            bounds[2] = Math.max(bounds[2], x); bounds[3] = Math.max(bounds[3], y);
        }

        /**
         * Pairs a layout with its six-float pose copied from textData, so drawing can run after
         * bounds are known.
         */
        private static final class Text {
            final TextLayoutEngine.Layout layout; final float[] pose;
            Text(TextLayoutEngine.Layout layout, float[] pose) { this.layout = layout; this.pose = pose; }
        }
    }
}
