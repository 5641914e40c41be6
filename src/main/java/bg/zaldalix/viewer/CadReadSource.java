/*
 * Converts the main drawing, and any file it references, into readable form before the native
 * reader opens it, reusing conversions that the snapshot remembers. prepare converts the source
 * right away, then returns a resolver that maps each parent back to its original path, asks the
 * fallback for the reference and converts that file when it is first asked for.
 */
package bg.zaldalix.viewer;

import android.content.Context;

import java.io.File;
import java.io.IOException;

final class CadReadSource {
    private CadReadSource() {
    }

    private static File prepareFile(Context context, DrawingProject.Snapshot snapshot, File source,
                                   NativeCad.Progress progress) throws IOException {
        File prepared = snapshot.preparedFile(source);
        // A remembered file is reused only while it still exists on disk; otherwise the source is
        // converted again and the new file is remembered.
        if (prepared != null && prepared.isFile())
            return prepared;
        return snapshot.rememberPrepared(source,
                CadExport.prepareForRead(context, source, progress));
    }

    static NativeCad.Resolver prepare(Context context, DrawingProject.Snapshot snapshot,
                                      NativeCad.Resolver fallback) throws IOException {
        return prepare(context, snapshot, fallback, null);
    }

    static NativeCad.Resolver prepare(Context context, DrawingProject.Snapshot snapshot,
                                      NativeCad.Resolver fallback, NativeCad.Progress progress)
            throws IOException {
        prepareFile(context, snapshot, snapshot.source, progress);
        return (name, parent) -> {
            String original = snapshot.originalReadParent(parent);
            String path = fallback.resolve(name, original);
            // A null or empty path is passed on unchanged, so the fallback's not-found answer
            // reaches the reader.
            return path == null || path.isEmpty()
                    ? path
                    : prepareFile(context, snapshot, new File(path), progress).getAbsolutePath();
        };
    }
}
