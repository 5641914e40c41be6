/*
 * Serves an already saved PDF file to the Android print framework as a finished document whose
 * page count is fixed when the adapter is built. Layout only reports that count and the name.
 * Writing copies the file's bytes unchanged on one background thread and reports the outcome on
 * the main thread. The volatile flag set by onFinish makes any later layout, and any write still
 * copying, end as cancelled, and the same call shuts the worker down.
 */
package bg.zaldalix.viewer;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class PdfPrintAdapter extends PrintDocumentAdapter {
    private final File file;
    private final int count;
    private final String name;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Written by onFinish and read by the worker thread, hence volatile.
     */
    private volatile boolean finished;

    PdfPrintAdapter(File file, int count, String name) {
        this.file = file; this.count = count; this.name = name;
    }

    @Override public void onLayout(PrintAttributes oldAttrs, PrintAttributes newAttrs, CancellationSignal cancel,
                                   LayoutResultCallback callback, Bundle metadata) {
        if (finished || cancel.isCanceled()) { callback.onLayoutCancelled(); return; }
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(name)
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(count).build();
        // The layout is reported as changed only when the attributes differ; the content itself
        // never depends on them.
        callback.onLayoutFinished(info, !Objects.equals(oldAttrs, newAttrs));
    }

    @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor output, CancellationSignal cancel,
                                  WriteResultCallback callback) {
        worker.execute(() -> {
            try (InputStream in = new BufferedInputStream(new FileInputStream(file));
                 OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(output)) {
                byte[] buffer = new byte[64 * 1024]; int read;
                while ((read = in.read(buffer)) != -1) {
                    // Cancellation is checked after each read of up to 64 KB. It surfaces as
                    // InterruptedIOException, so the catch below reports it as cancelled rather
                    // than failed.
                    if (finished || cancel.isCanceled()) throw new InterruptedIOException();
                    out.write(buffer, 0, read);
                }
                out.flush();
                // Cancellation is checked again here because it may arrive after the last chunk
                // was copied. Pages 0 to count-1 are reported whatever range was asked for, since
                // the whole file is sent.
                main.post(() -> {
                    if (finished || cancel.isCanceled()) callback.onWriteCancelled();
                    else callback.onWriteFinished(new PageRange[] { new PageRange(0, count - 1) });
                });
            } catch (InterruptedIOException e) {
                main.post(callback::onWriteCancelled);
            } catch (IOException e) {
                // The descriptor is closed directly because the stream that wraps it may never
                // have been created, for example when the source file cannot be opened.
                try { output.close(); } catch (IOException closeError) { /* secondary failure */ }
                main.post(() -> callback.onWriteFailed(e.getMessage()));
            }
        });
    }

    @Override public void onFinish() { finished = true; worker.shutdown(); }
}
