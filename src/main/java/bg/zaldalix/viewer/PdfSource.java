/*
 * Copies a PDF from a content URI into a private cache file, opens it with PdfRenderer and renders
 * its pages to bitmaps. Instances come only from open, which streams the copy with a size cap and
 * cancellation checks and removes everything it made if any step fails. Whole-page previews are
 * kept in a small memory cache keyed by page and requested box, while detail renders a viewport
 * tile afresh each time. close clears that cache, closes the renderer and deletes the copy, so the
 * instance owns both.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.LruCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

final class PdfSource implements AutoCloseable {
    /**
     * The cap is checked against bytes actually copied, so it holds even when the provider reports
     * no size.
     */
    static final long LIMIT = 256L * 1024 * 1024;
    final File file; final PdfRenderer renderer; final int count;
    /**
     * Sized in bitmap bytes rather than entries: 12 MiB holds, for example, three 1000×1000
     * ARGB_8888 previews of 4,000,000 bytes each.
     */
    private final LruCache<String, Bitmap> previews = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };
    private PdfSource(File file, PdfRenderer renderer) {
        this.file = file; this.renderer = renderer; this.count = renderer.getPageCount();
    }
    static PdfSource open(Context context, Uri uri, AtomicBoolean cancelled) throws IOException {
        File dir = new File(context.getCacheDir(), "pdf-open");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create PDF cache");
        // A unique temporary name per call keeps separate opens from sharing one file.
        File file = File.createTempFile("document-", ".pdf", dir);
        ParcelFileDescriptor descriptor = null; PdfRenderer renderer = null; boolean ok = false;
        try {
            try (InputStream input = context.getContentResolver().openInputStream(uri);
                 OutputStream output = new BufferedOutputStream(new FileOutputStream(file))) {
                if (input == null) throw new IOException("PDF is unavailable");
                byte[] buffer = new byte[64 * 1024]; long copied = 0; int read;
                while ((read = input.read(buffer)) != -1) {
                    if (cancelled.get()) throw new InterruptedIOException();
                    copied += read;
                    // Checked before writing the chunk, so an oversized source stops with at most
                    // LIMIT bytes on disk.
                    if (copied > LIMIT) throw new IOException("PDF exceeds the 256 MB file limit");
                    output.write(buffer, 0, read);
                }
            }
            // The loop checks only between reads, so a cancel during the last read or the final
            // flush is caught here, before the renderer is opened.
            if (cancelled.get()) throw new InterruptedIOException();
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            // PdfRenderer signals a password-protected document with SecurityException; wrapping
            // it in the checked PasswordProtected lets callers tell it apart from other
            // IOExceptions.
            try { renderer = new PdfRenderer(descriptor); }
            catch (SecurityException e) { throw new PasswordProtected(e); }
            // The renderer owns the descriptor from here on and closes it itself.
            descriptor = null;
            if (renderer.getPageCount() < 1) throw new IOException("No pages in this PDF");
            PdfSource source = new PdfSource(file, renderer);
            ok = true; return source;
        } finally {
            // The ok flag marks success. On every other exit, including cancellation, a missing
            // stream or an empty document, partial resources are closed and the temporary file is
            // deleted.
            if (!ok) {
                if (renderer != null) renderer.close();
                if (descriptor != null) descriptor.close();
                file.delete();
            }
        }
    }
    /**
     * The page is opened only to read its size in PDF points and closed at once. A renderer allows
     * one open page at a time, so no method here holds a page open.
     */
    PageInfo info(int index) { try (PdfRenderer.Page page = renderer.openPage(index)) {
        return new PageInfo(index, page.getWidth(), page.getHeight()); } }
    Bitmap preview(int index, int width, int height) {
        String key = index + ":" + width + ":" + height; Bitmap cached = previews.get(key);
        if (cached != null) return cached;
        try (PdfRenderer.Page page = renderer.openPage(index)) {
            // Fits the page inside the requested box while keeping its aspect ratio. A
            // 612×792-point page in a 300×300 box uses min(0.490, 0.379) = 0.379, which gives a
            // 232×300 bitmap.
            float scale = Math.min(width / (float) page.getWidth(), height / (float) page.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * scale)),
                Math.max(1, Math.round(page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
            // The bitmap starts transparent, so it is filled white first; otherwise areas the page
            // leaves blank would stay see-through.
            bitmap.eraseColor(0xffffffff); page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // Callers receive the cached instance itself, so recycling it would leave a recycled
            // bitmap in the cache.
            previews.put(key, bitmap); return bitmap;
        }
    }
    /**
     * Renders only the visible part of the page at the tile's resolution, using the tile's matrix
     * to place that part at the bitmap origin; nothing is cached.
     */
    Bitmap detail(int index, PdfViewport.Tile tile) {
        Bitmap bitmap = Bitmap.createBitmap(tile.width, tile.height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffffffff);
        try {
            try (PdfRenderer.Page page = renderer.openPage(index)) {
                page.render(bitmap, null, tile.matrix(), PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            }
            return bitmap;
        } catch (RuntimeException | OutOfMemoryError e) {
            bitmap.recycle();
            throw e;
        }
    }
    /**
     * The file is deleted in finally, so it goes even if closing the renderer throws.
     */
    @Override public void close() { previews.evictAll(); try { renderer.close(); } finally { file.delete(); } }
    static final class PageInfo {
        final int index, width, height;
        PageInfo(int index, int width, int height) { this.index = index; this.width = width; this.height = height; }
        /**
         * Sizes are in PDF points of 1/72 inch; 595 × 842 points gives "209.9 × 297.0 mm".
         */
        String size() { return String.format(Locale.ROOT, "%.1f × %.1f mm", width * 25.4 / 72, height * 25.4 / 72); }
    }
    static final class PasswordProtected extends IOException {
        PasswordProtected(SecurityException cause) { super(cause); }
    }
}
