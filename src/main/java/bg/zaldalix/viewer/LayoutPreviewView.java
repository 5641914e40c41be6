/*
 * Displays a small preview of a drawing: the view holds either a drawing plus its display colours
 * or a bitmap supplied by the caller. onDraw asks the nested Renderer for a bitmap whenever none
 * is held or the drawing's edit revision has moved on. Renderer keeps rendered bitmaps in a
 * byte-limited LRU cache keyed by drawing identity, revision, size and the three colours. It draws
 * fills, lines and text into a fitted, y-flipped coordinate frame, then adds a border.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.LruCache;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

final class LayoutPreviewView extends View {
    private final Renderer renderer;
    private DrawingData drawing;
    private DisplaySettings settings = new DisplaySettings();
    private Bitmap bitmap;
    private long renderedRevision = Long.MIN_VALUE;
    private boolean suppliedBitmap;

    /**
     * The minimum size is 92×70 dp, so on a density-2 screen it is 184×140 px.
     */
    LayoutPreviewView(Context context, Renderer renderer) {
        super(context);
        this.renderer = renderer;
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(92 * density));
        setMinimumHeight(Math.round(70 * density));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    LayoutPreviewView(Context context) {
        this(context, new Renderer(context));
    }

    void setDrawing(DrawingData drawing, DisplaySettings settings) {
        // A null settings argument falls back to default display settings.
        DisplaySettings next = settings != null ? settings : new DisplaySettings();
        // A supplied bitmap is dropped on any setDrawing call and a repaint is requested, so it
        // is not shown for the new drawing.
        if (suppliedBitmap) {
            suppliedBitmap = false;
            clearBitmap();
            invalidate();
        }
        // Same drawing object and same three colours keep the current bitmap; only an edit
        // revision different from the one last rendered triggers a repaint, and onDraw then
        // re-renders.
        if (this.drawing == drawing && this.settings.modelColor == next.modelColor
                && this.settings.paperColor == next.paperColor
                && this.settings.surroundColor == next.surroundColor) {
            if (drawing != null && renderedRevision != drawing.editRevision) invalidate();
            return;
        }
        this.drawing = drawing;
        this.settings = next.copy();
        clearBitmap();
        invalidate();
    }

    /**
     * Returns early when this exact bitmap is already the supplied one, even if the new settings
     * differ.
     */
    void setPreviewBitmap(Bitmap bitmap, DisplaySettings settings) {
        if (this.bitmap == bitmap && suppliedBitmap) return;
        drawing = null;
        this.settings = settings.copy();
        this.bitmap = bitmap;
        // -1 equals the revision onDraw computes for a null drawing, so onDraw draws this bitmap
        // as is instead of rendering a new one.
        renderedRevision = -1L;
        suppliedBitmap = true;
        invalidate();
    }

    private void clearBitmap() {
        bitmap = null;
        renderedRevision = Long.MIN_VALUE;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A new size makes the held bitmap the wrong size, so it is dropped and the next onDraw
        // fetches one for the new dimensions.
        super.onSizeChanged(w, h, oldw, oldh);
        clearBitmap();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bitmap.createBitmap rejects zero or negative dimensions, so nothing is rendered before
        // layout gives the view a size.
        if (getWidth() <= 0 || getHeight() <= 0) return;
        long revision = drawing == null ? -1L : drawing.editRevision;
        if (bitmap == null || renderedRevision != revision) {
            clearBitmap();
            bitmap = renderer.bitmap(drawing, settings, getWidth(), getHeight());
            renderedRevision = revision;
        }
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    /**
     * Shares one Paint and the contrast field across calls, so render and the prepare calls it
     * makes must not overlap.
     */
    static final class Renderer {
        private final CadFonts fonts;
        private final float density;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Map<Typeface, Float> capRatios = new HashMap<>();
        /**
         * The limit is counted in bytes through sizeOf; a 200×150 ARGB_8888 bitmap takes 120,000
         * bytes, so about 69 of them fit in 8 MiB.
         */
        private final LruCache<BitmapKey, Bitmap> bitmaps =
                new LruCache<BitmapKey, Bitmap>(8 * 1024 * 1024) {
                    @Override
                    protected int sizeOf(BitmapKey key, Bitmap bitmap) {
                        return bitmap.getAllocationByteCount();
                    }
                };
        private int contrast;

        Renderer(Context context) {
            fonts = new CadFonts(context);
            density = context.getResources().getDisplayMetrics().density;
        }

        /**
         * Returns the cached bitmap for an equal key; otherwise it renders and stores the result,
         * so callers must not recycle what they get back.
         */
        Bitmap bitmap(DrawingData drawing, DisplaySettings settings, int width, int height) {
            BitmapKey key = new BitmapKey(drawing, settings, width, height);
            Bitmap cached = bitmaps.get(key);
            if (cached != null) return cached;
            Bitmap bitmap = render(drawing, settings, width, height);
            bitmaps.put(key, bitmap);
            return bitmap;
        }

        void clearBitmaps() {
            bitmaps.evictAll();
        }

        /**
         * Resets per-run paint state, then sizes the font so the cap height of "H" equals
         * run.height × 1000. For example, a measured ratio of 0.7 and a height of 2.5 give a text
         * size of about 3571, whose cap height is 2500.
         */
        private void prepare(CadText.Run run) {
            paint.setStyle(Paint.Style.FILL);
            paint.setPathEffect(null); paint.setShader(null); paint.clearShadowLayer();
            paint.setTextScaleX(1); paint.setTextSkewX(0); paint.setLetterSpacing(0);
            Typeface typeface = fonts.resolve(run.font, run.style & 3);
            paint.setTypeface(typeface);
            Float ratio = capRatios.get(typeface);
            // The cap-height ratio is measured once per typeface at size 1000 and floored at 0.1,
            // which keeps the later division finite for fonts with no outline for "H".
            if (ratio == null) {
                paint.setTextSize(1000);
                Path path = new Path();
                paint.getTextPath("H", 0, 1, 0, 0, path);
                RectF box = new RectF();
                path.computeBounds(box, true);
                ratio = Math.max(0.1f, box.height() / 1000f);
                capRatios.put(typeface, ratio);
            }
            paint.setTextSize(run.height * 1000f / ratio);
            paint.setTextScaleX(run.width);
            paint.setTextSkewX(-run.shear);
            // Letter spacing is given in ems, so (tracking − 1) space widths are divided by the
            // text size; a tracking of 1.5 adds half a space between characters.
            paint.setLetterSpacing((run.tracking - 1) * paint.measureText(" ") / Math.max(1, paint.getTextSize()));
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setUnderlineText((run.style & 8) != 0);
            paint.setStrikeThruText((run.style & 32) != 0);
            // Adaptive runs use the contrast colour chosen in render, so prepare is only
            // meaningful after render has set it.
            paint.setColor(run.adaptive ? contrast : 0xFF000000 | run.color);
        }

        private boolean visible(DrawingData drawing, int owner) {
            // A negative owner, or a drawing with no objects, counts as always visible.
            return owner < 0 || drawing.objects.length == 0 || drawing.isOwnerVisible(owner);
        }

        Bitmap render(DrawingData drawing, DisplaySettings settings, int width, int height) {
            fonts.bind(drawing);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            paint.reset(); paint.setAntiAlias(true);
            // When activeSpace is anything other than "0", the paper colour is used, and valid
            // sheet bounds make the surround colour fill the background outside the sheet.
            boolean model = drawing != null && !"0".equals(drawing.activeSpace);
            boolean sheet = model && validSheet(drawing.sheetBounds);
            int paper = model ? settings.paperColor : settings.modelColor;
            canvas.drawColor(sheet ? settings.surroundColor : paper);
            contrast = DisplaySettings.contrast(paper);
            // A null drawing gets a centred icon half the smaller side; for a 200×100 view the
            // icon bounds are (75,25)–(125,75).
            if (drawing == null) {
                UiIcon icon = new UiIcon("space", contrast);
                int edge = Math.min(width, height) / 2;
                icon.setBounds((width - edge) / 2, (height - edge) / 2,
                        (width + edge) / 2, (height + edge) / 2);
                icon.draw(canvas);
                border(canvas, width, height);
                return bitmap;
            }
            float minX, minY, maxX, maxY;
            // Indices 0, 1, 3 and 4 of fitBounds supply the extent; a short or non-finite array
            // falls back to the square −1..1.
            if (drawing.fitBounds.length >= 6 && Float.isFinite(drawing.fitBounds[0])
                    && Float.isFinite(drawing.fitBounds[1]) && Float.isFinite(drawing.fitBounds[3])
                    && Float.isFinite(drawing.fitBounds[4])) {
                minX = drawing.fitBounds[0]; minY = drawing.fitBounds[1];
                maxX = drawing.fitBounds[3]; maxY = drawing.fitBounds[4];
            } else { minX = -1; minY = -1; maxX = 1; maxY = 1; }
            if (sheet) { minX = drawing.sheetBounds[0]; minY = drawing.sheetBounds[1]; maxX = drawing.sheetBounds[2]; maxY = drawing.sheetBounds[3]; }
            // Fits the extent inside a padded area, keeping the aspect ratio. At density 2, a
            // 200×150 view and bounds 0..100 by 0..50 give a pad of 12 and a scale of min(176/100,
            // 126/50) = 1.76.
            float pad = Math.max(4f, 6f * density); float scale = Math.max(1e-6f, Math.min(Math.max(1f, width - 2 * pad) / Math.max(1e-6f, maxX - minX), Math.max(1f, height - 2 * pad) / Math.max(1e-6f, maxY - minY)));
            // Centres the extent and flips y. With the numbers above, originX = 12 and originY =
            // 119, so y=0 maps to pixel 119 and y=50 to pixel 31.
            float originX = width / 2f - (minX + maxX) * scale / 2f; float originY = height / 2f + (minY + maxY) * scale / 2f;
            // The clip keeps drawing off the outer pixel, where border later draws.
            canvas.save(); canvas.clipRect(1, 1, width - 1, height - 1);
            if (sheet) { paint.setStyle(Paint.Style.FILL); paint.setColor(paper); float sl=originX+minX*scale,st=originY-maxY*scale,sr=originX+maxX*scale,sb=originY-minY*scale; canvas.drawRect(sl,st,sr,sb,paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(.6f,.6f*density)); paint.setColor(0xFFB5B5B5); canvas.drawRect(sl,st,sr,sb,paint); }
            paint.setStyle(Paint.Style.FILL); Path path = new Path();
            // Each fill is a 21-float triangle of three 7-float vertices: x and y sit at offsets
            // 0/1, 7/8 and 14/15, and the colour and owner come from the first vertex only. A
            // negative red value means the contrast colour, and triangles flagged in
            // surfaceTriangles are skipped.
            for (int f=0; f+20<drawing.fills.length; f+=21) { if (drawing.surfaceTriangles.get(f/21) || !visible(drawing,Math.round(drawing.fills[f+6]))) continue; int c = drawing.fills[f+3] < 0 ? contrast : 0xFF000000 | (Math.round(drawing.fills[f+3]*255) << 16) | (Math.round(drawing.fills[f+4]*255) << 8) | Math.round(drawing.fills[f+5]*255); paint.setColor(c); path.rewind(); path.moveTo(originX+drawing.fills[f]*scale, originY-drawing.fills[f+1]*scale); path.lineTo(originX+drawing.fills[f+7]*scale, originY-drawing.fills[f+8]*scale); path.lineTo(originX+drawing.fills[f+14]*scale, originY-drawing.fills[f+15]*scale); path.close(); canvas.drawPath(path,paint); }
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); int dash=-1;
            // Stroke width is weight × 2dp clamped to 0.6–2 dp, so weight 0.35 at density 2 gives
            // 1.4 px. Pattern 0 is solid, 5 is short dots and any other value is 4:2 dashes. The
            // effect is rebuilt only when the pattern changes, and dash starts at −1 so the first
            // line always sets it.
            for (int i=0; i<drawing.lineCount(); i++) { if (!visible(drawing,drawing.lineOwner(i))) continue; paint.setColor(drawing.lineAdaptive(i)?contrast:0xFF000000|drawing.lineColor(i)); float weight=drawing.lineWeight(i); paint.setStrokeWidth(weight>=0?Math.max(.6f*density,Math.min(2*density,weight*density*2)):Math.max(.65f,.7f*density)); int pattern=Math.round(drawing.linePattern(i)); if (pattern!=dash) { paint.setPathEffect(pattern==0?null:(pattern==5?new DashPathEffect(new float[]{density,density*2},0):new DashPathEffect(new float[]{density*4,density*2},0))); dash=pattern; } canvas.drawLine(originX+drawing.coordinate(i,0,0)*scale, originY-drawing.coordinate(i,0,1)*scale, originX+drawing.coordinate(i,1,0)*scale, originY-drawing.coordinate(i,1,1)*scale, paint); }
            paint.setPathEffect(null);
            // Both measurements call prepare and leave the shared paint set for the last run
            // measured, which is why each span is prepared again before it is drawn.
            TextLayoutEngine.Metrics metrics = new TextLayoutEngine.Metrics() { public float advance(CadText.Run run, String text){ prepare(run); return paint.measureText(text);} public float[] ink(CadText.Run run, String text){ prepare(run); Path p=new Path(); paint.getTextPath(text,0,text.length(),0,0,p); RectF b=new RectF(); p.computeBounds(b,true); return new float[]{b.left,b.top,b.right,b.bottom}; }};
            for (int t=0; t<drawing.texts.length; t++) {
                // Each text uses 14 floats in textData, 6 in textLayout and 4 in textExtras. Texts
                // whose y-axis vector is under 0.4 px on screen are skipped, and a missing column
                // entry defaults to 1.
                int o=t*14; if (!visible(drawing,Math.round(drawing.textData[o+13])) || (float) Math.hypot(drawing.textData[o+6],drawing.textData[o+7])*scale < .4f) continue; float[] layout=drawing.textLayout; int lo=t*6; int columnIndex=t*4+2; int column=columnIndex < drawing.textExtras.length ? Math.round(drawing.textExtras[columnIndex]) : 1;
                TextLayoutEngine.Layout built=TextLayoutEngine.build(drawing.textRuns[t], (drawing.fontStyles[t]&4)!=0, layout[lo], layout[lo+1], column, Math.round(drawing.textData[o+12]), layout[lo+2], metrics);
                // (textData[3], textData[4]) and (textData[6], textData[7]) act as the text's x
                // and y axis vectors. The signs turn drawing y-up into screen y-down, and the
                // /1000 undoes prepare's thousandfold text size.
                Matrix m=new Matrix(); float a=drawing.textData[o+3]*scale/1000f,b=-drawing.textData[o+6]*scale/1000f,c=drawing.textData[o]*scale+originX,d=-drawing.textData[o+4]*scale/1000f,e=drawing.textData[o+7]*scale/1000f,f=originY-drawing.textData[o+1]*scale; m.setValues(new float[]{a,b,c,d,e,f,0,0,1}); canvas.save(); canvas.concat(m); canvas.translate(built.offsetX,built.offsetY); canvas.scale(built.scaleX,built.scaleY);
                // Style bit 0x10 draws a line at the cap-height level, baseline − height × 1000,
                // across the span's width.
                for (TextLayoutEngine.Span span:built.spans) { prepare(span.run); canvas.drawText(span.text,span.x,span.baseline,paint); if ((span.run.style&0x10)!=0){ paint.setStrokeWidth(Math.max(10,span.run.height*35)); canvas.drawLine(span.x,span.baseline-span.run.height*1000,span.x+span.width,span.baseline-span.run.height*1000,paint);} }
                canvas.restore(); }
            // Sheet bounds 4–7 form a second rectangle, drawn dashed only when it has a positive
            // width and height.
            if (sheet && drawing.sheetBounds[6] > drawing.sheetBounds[4] && drawing.sheetBounds[7] > drawing.sheetBounds[5]) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xFF999999);
                paint.setStrokeWidth(Math.max(.6f, .55f * density));
                paint.setPathEffect(new DashPathEffect(new float[]{2 * density, 2 * density}, 0));
                canvas.drawRect(originX + drawing.sheetBounds[4] * scale,
                        originY - drawing.sheetBounds[7] * scale,
                        originX + drawing.sheetBounds[6] * scale,
                        originY - drawing.sheetBounds[5] * scale, paint);
                paint.setPathEffect(null);
            }canvas.restore(); border(canvas,width,height); return bitmap;
        }

        private static boolean validSheet(float[] b) {
            return b.length >= 8 && Float.isFinite(b[0]) && Float.isFinite(b[1])
                    && Float.isFinite(b[2]) && Float.isFinite(b[3])
                    && b[2] > b[0] && b[3] > b[1];
        }

        private void border(Canvas canvas, int width, int height) {
            paint.reset(); paint.setAntiAlias(true); paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFFBCC4CB); paint.setStrokeWidth(Math.max(1f, .6f*density));
            // The half-pixel inset centres a one-pixel stroke on the outermost pixel row and
            // column.
            canvas.drawRect(.5f, .5f, width - .5f, height - .5f, paint);
        }

        /**
         * Holds the drawing weakly so cached entries do not keep drawings alive.
         */
        private static final class BitmapKey {
            final WeakReference<DrawingData> data;
            final boolean empty;
            final long revision;
            final int id;
            final int width;

            final int height;
            final int model;
            final int paper;
            final int surround;

            BitmapKey(DrawingData drawing, DisplaySettings settings,
                      int width, int height) {
                data = new WeakReference<>(drawing);
                empty = drawing == null;
                revision = drawing == null ? 0L : drawing.editRevision;
                id = System.identityHashCode(drawing);
                this.width = width;
                this.height = height;
                model = settings.modelColor;
                paper = settings.paperColor;
                surround = settings.surroundColor;
            }

            @Override
            public int hashCode() {
                return Objects.hash(id, revision, width, height, model, paper, surround);
            }

            @Override
            public boolean equals(Object other) {
                if (this == other) return true;
                if (!(other instanceof BitmapKey)) return false;
                BitmapKey key = (BitmapKey) other;
                DrawingData drawing = data.get();
                // Non-null drawings match only by object identity while still reachable. Once a
                // drawing is collected its key never equals another, so its stale entries are
                // never hit and simply age out of the LRU.
                return (empty ? key.empty : drawing != null && drawing == key.data.get())
                        && revision == key.revision
                        && width == key.width && height == key.height
                        && model == key.model && paper == key.paper
                        && surround == key.surround;
            }
        }
    }
}
