/*
 * Static helpers for handling PDF documents: deciding from a name or content MIME type whether a
 * URI is a PDF, finding a display name, forcing a .pdf suffix, copying streams and building the
 * intent that opens PdfActivity with read permission granted.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

final class PdfFiles {
    static boolean named(String name) {
        // The check ignores case, e.g. "Report.PDF" matches.
        return name != null && name.toLowerCase(Locale.ROOT).endsWith(".pdf");
    }

    static boolean matches(Context context, Uri uri, String name) {
        if (named(name)) return true;
        try {
            // A resolver failure counts as not a PDF rather than propagating.
            return "application/pdf".equalsIgnoreCase(context.getContentResolver().getType(uri));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static String name(Context context, Uri uri) {
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            // File URIs are named from their path; any other scheme asks the provider for its
            // display name.
            return new File(uri.getPath()).getName();
        }
        try (Cursor cursor = context.getContentResolver()
                .query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
        } catch (RuntimeException ignored) {
        }
        // Used when the provider gives no row, a null name or throws.
        return "Document.pdf";
    }

    static String pdfName(String name) {
        return named(name) ? name : name + ".pdf";
    }

    static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[65_536];
        // Copies in 64 KiB chunks until end of stream; neither stream is closed or flushed here.
        for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
    }

    static Intent intent(Context context, Uri uri, String name) {
        return new Intent(context, PdfActivity.class).setData(uri)
                .putExtra("filename", name)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private PdfFiles() {
    }
}
