/*
 * Declares the Java entry points into the native CAD library, which is loaded when this class is
 * first initialized. Every native method is static synchronized, so all of them lock the NativeCad
 * class and run one at a time across threads. A long read or write therefore delays even a short
 * call such as propertyCacheInfo. Read calls return DrawingData and can call back into Java
 * through Progress and Resolver while they hold that lock.
 */
package bg.zaldalix.viewer;

import java.io.IOException;

/** Thin Java boundary for the native CAD library. */
public final class NativeCad {
    static {
        // Runs once when the class is initialized, so the native methods are bound before any of
        // them can be called; if loading fails, that initialization throws.
        System.loadLibrary("zaldalix");
    }

    /**
     * No instances are needed because every member is static.
     */
    private NativeCad() {}

    /** Receives progress reports from a running native call. */
    public interface Progress { void progress(int percent, String phase); }

    /** Resolves a file referenced by the drawing being read. */
    public interface Resolver { String resolve(String fileName, String baseDirectory) throws IOException; }

    public static synchronized native DrawingData read(
            String path, Progress progress, Resolver resolver) throws IOException;

    public static synchronized native DrawingData readConfigured(
            String path, Progress progress, Resolver resolver, String hlrName,
            String[] serializedOptions) throws IOException;

    public static synchronized native DrawingData readMeshView(
            String path, float[] densityTable, String tempDir,
            String[] serializedOptions) throws IOException;

    public static synchronized native DrawingData readPropertyRender(
            String path, Resolver resolver, String tempDir,
            String[] serializedOptions) throws IOException;

    public static synchronized native DrawingData readThumbnail(
            String path, Resolver resolver, String tempDir,
            String[] serializedOptions) throws IOException;

    public static synchronized native void clearPropertyCache();

    /**
     * Package-private, unlike the other entry points, so it can be reached only from this package.
     */
    static synchronized native String propertyCacheInfo();

    public static synchronized native void writeCad(
            String path, String format, String vectorizerPath, String tempDirectory,
            String options) throws IOException;

    public static synchronized native void writeCadWithBudget(
            String path, String format, String vectorizerPath, String tempDirectory,
            String options, long maxBytes) throws IOException;

    public static synchronized native boolean prepareLargeDxf(
            String cadPath, String dxfPath, Progress progress) throws IOException;
}
