/*
 * Routes drawing files through the native CAD layer: before reading, large files without an AC
 * header get converted to a mesh file, and headers in the LEGACY set are rewritten to a temporary
 * DWG. Saving builds a JSON plan of per-space layers and edits and passes it to the native writer.
 * The same writer, run in "normalize" or "units" mode, also does the read-side conversion and
 * reads unit metadata. Every native call receives the path of the verified codec from codec() and
 * a memory budget from memoryBudget(). Temporary outputs live in the app cache and are deleted
 * whenever the native step throws.
 */
package bg.zaldalix.viewer;

import android.app.ActivityManager;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Prepares CAD files for reading and writes DWG/DXF documents through the native CAD codec. */
final class CadExport {
    /**
     * Header strings accepted as they are; prepareForRead normalizes only strings that are in
     * LEGACY and not in this set.
     */
    private static final Set<String> DIRECT =
        new HashSet<>(Arrays.asList("AC1014", "AC1015", "AC1021", "AC1024", "AC1027", "AC1032"));
    private static final Set<String> LEGACY =
        new HashSet<>(Arrays.asList("AC1009", "AC1012", "AC1018"));

    static File prepareForRead(Context context, File source) throws IOException {
        return prepareForRead(context, source, null);
    }

    static File prepareForRead(Context context, File source, NativeCad.Progress progress)
        throws IOException {
        byte[] header = new byte[6];
        int read;
        try (InputStream input = new FileInputStream(source)) {
            read = input.read(header);
        }
        // A file shorter than six bytes skips both conversions and is returned as given.
        if (read == header.length) {
            String version = new String(header, StandardCharsets.US_ASCII);
            // 32L << 20 is 33,554,432 bytes, so a 40 MB text file goes to the large-file path. If
            // the native step returns false, the temp file is removed and the checks below run,
            // but a header not starting with "AC" never matches LEGACY, so the source is returned.
            if (!version.startsWith("AC") && source.length() > (32L << 20)) {
                File normalized = File.createTempFile(
                    "large-mesh-", ".scmesh", context.getCacheDir());
                boolean accepted;
                try {
                    accepted = NativeCad.prepareLargeDxf(
                        source.getAbsolutePath(), normalized.getAbsolutePath(), progress);
                } catch (Throwable error) {
                    // Deleting before rethrowing keeps a half-written temp file out of the cache
                    // directory.
                    normalized.delete();
                    throw error;
                }
                if (accepted) {
                    return normalized;
                }
                normalized.delete();
            }
            // The caller reads the returned copy instead of the original; it stays in the cache
            // directory, and this method does not delete it.
            if (!DIRECT.contains(version) && LEGACY.contains(version)) {
                File normalized = File.createTempFile("legacy-dwg-", ".dwg", context.getCacheDir());
                try {
                    NativeCad.writeCadWithBudget(
                        source.getAbsolutePath(), normalized.getAbsolutePath(), "{}",
                        codec(context).getAbsolutePath(), "normalize", memoryBudget(context));
                } catch (Throwable error) {
                    normalized.delete();
                    throw error;
                }
                return normalized;
            }
        }
        return source;
    }

    static void write(Context context, DrawingProject.Snapshot source, File destination, String format)
        throws IOException {
        write(context, source, destination, format, null);
    }

    /**
     * "zaldalix" is saved by DrawingProject without the codec, and only dwg and dxf reach the
     * native writer. An invalid dwgVersion fails before anything is written. A null one leaves
     * outputVersion out of the plan.
     */
    static void write(
        Context context, DrawingProject.Snapshot source, File destination, String format,
        String dwgVersion)
        throws IOException {
        // The format is checked before any JSON is built, so an unknown format fails without
        // touching the destination.
        if ("zaldalix".equals(format)) {
            DrawingProject.write(destination, source);
            return;
        }
        if (!"dwg".equals(format) && !"dxf".equals(format)) {
            throw new IOException("Unsupported drawing output format");
        }
        String planJson;
        try {
            JSONObject plan = new JSONObject();
            JSONObject layers = new JSONObject();
            JSONObject edits = new JSONObject();
            plan.put("version", 1);
            plan.put("activeSpace", source.activeSpace);
            // The version is validated inside the JSON block, but it throws an IOException
            // directly, so it is not wrapped by the catch below.
            if (dwgVersion != null) {
                if (!DwgVersions.valid(dwgVersion)) {
                    throw new IOException("Unsupported DWG output version");
                }
                plan.put("outputVersion", dwgVersion);
            }
            // The two maps are copied while holding the snapshot's monitor, so code that also
            // synchronizes on the snapshot cannot change them mid-copy; the JSON is finished
            // outside the lock.
            synchronized (source) {
                for (Map.Entry<String, String[]> entry : source.layersBySpace.entrySet()) {
                    JSONArray values = new JSONArray();
                    for (String handle : entry.getValue()) {
                        values.put(handle);
                    }
                    layers.put(entry.getKey(), values);
                }
                for (Map.Entry<String, String> entry : source.editsBySpace.entrySet()) {
                    edits.put(entry.getKey(), entry.getValue());
                }
            }
            plan.put("layersBySpace", layers);
            plan.put("editsBySpace", edits);
            planJson = plan.toString();
        } catch (JSONException error) {
            throw new IOException("The drawing edits could not be prepared for export.", error);
        }
        // The limit is in UTF-16 chars, not bytes: 32 << 20 is 33,554,432 chars.
        if (planJson.length() > (32 << 20)) {
            throw new IOException("The drawing export plan is too large.");
        }
        NativeCad.writeCadWithBudget(
            source.source.getAbsolutePath(), destination.getAbsolutePath(), planJson,
            codec(context).getAbsolutePath(), format, memoryBudget(context));
    }

    /**
     * Picks a native memory ceiling in tiers from free system memory. For example, availMem of 1.8
     * GiB passes the 1536 MiB check, fails the 2 GiB check and yields 512 MiB. A missing service,
     * a low-RAM device or the lowMemory flag all give the smallest tier.
     */
    static long memoryBudget(Context context) {
        ActivityManager manager =
            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return 256L << 20;
        }
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memory);
        if (manager.isLowRamDevice() || memory.lowMemory) {
            return 256L << 20;
        }
        if (memory.availMem < (1536L << 20)) {
            return 256L << 20;
        }
        if (memory.availMem < (2L << 30)) {
            return 512L << 20;
        }
        if (memory.availMem < (3L << 30)) {
            return 768L << 20;
        }
        return 1L << 30;
    }

    static DrawingUnits readUnits(Context context, DrawingProject.Snapshot source)
        throws IOException {
        // Units are cached on the snapshot, so the file and native code are consulted at most once
        // per successful read.
        if (source.units != null) {
            return source.units;
        }
        byte[] signature = new byte[6];
        try (InputStream input = new FileInputStream(source.source)) {
            input.read(signature);
        }
        // The array starts zero-filled, so a file shorter than two bytes also counts as non-AC and
        // gets a text parse first.
        if (signature[0] != 'A' || signature[1] != 'C') {
            DrawingUnits textUnits = DxfUnits.read(source.source);
            if (textUnits != null) {
                source.units = textUnits;
                return textUnits;
            }
        }
        File result = File.createTempFile("drawing-units-", ".json", context.getCacheDir());
        try {
            NativeCad.writeCadWithBudget(source.source.getAbsolutePath(), result.getAbsolutePath(),
                "{}", codec(context).getAbsolutePath(), "units", memoryBudget(context));
            // 64L << 10 is 65,536 bytes; the check also keeps the int cast below from truncating.
            if (result.length() > (64L << 10)) {
                throw new IOException("Oversized drawing units metadata");
            }
            byte[] bytes = new byte[(int) result.length()];
            try (DataInputStream input = new DataInputStream(new FileInputStream(result))) {
                input.readFully(bytes);
            }
            source.units = DrawingUnits.parse(new String(bytes, StandardCharsets.UTF_8));
            return source.units;
        } finally {
            // The temp JSON is removed on success and on failure, since its content is already
            // parsed into source.units.
            result.delete();
        }
    }

    /**
     * Extracts the bundled codec script into the code cache under its expected SHA-256 name. An
     * already installed non-empty file is returned without re-hashing. Otherwise the asset is
     * copied to a temp file while it is hashed, compared with the expected digest and renamed into
     * place.
     */
    static File codec(Context context) throws IOException {
        Context application = context.getApplicationContext();
        String checksum;
        try (InputStream input = application.getAssets().open("cad/cad-codec.sha256")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[128];
            int read;
            while ((read = input.read(chunk)) != -1) out.write(chunk, 0, read);
            checksum = new String(out.toByteArray(), StandardCharsets.US_ASCII).trim();
        }
        // Only 64 lowercase hex digits pass, which also keeps the value safe to use as a file name
        // below.
        if (!checksum.matches("[a-f0-9]{64}")) {
            throw new IOException("Invalid CAD codec checksum");
        }
        File cacheRoot = new File(application.getCodeCacheDir(), "cad-codec");
        if (!cacheRoot.isDirectory() && !cacheRoot.mkdirs()) {
            throw new IOException("Cannot create CAD codec cache");
        }
        File cached = new File(cacheRoot, checksum + ".js");
        if (cached.isFile() && cached.length() > 0L) return cached;
        File candidate = File.createTempFile("codec-", ".tmp", cacheRoot);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream codec = application.getAssets().open("cad/cad-codec.js");
                 OutputStream output = new FileOutputStream(candidate)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = codec.read(buffer)) != -1) {
                    // Checked once per 64 KiB chunk, so cancelling the export stops the copy and
                    // the finally block removes the partial file.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("CAD export was cancelled");
                    }
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
            }
            StringBuilder actual = new StringBuilder();
            for (byte value : digest.digest()) {
                // The & 0xff stops negative bytes from sign-extending, so each byte becomes
                // exactly two hex digits.
                actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            if (!actual.toString().equals(checksum)) {
                throw new IOException("CAD codec checksum mismatch");
            }
            synchronized (CadExport.class) {
                // The class lock makes concurrent installs take turns: if another thread renamed
                // its copy first, cached already exists, the rename is skipped and this candidate
                // is just deleted.
                if (!cached.isFile() && !candidate.renameTo(cached)) {
                    throw new IOException("Cannot install CAD codec cache");
                }
            }
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform is required to provide SHA-256, so this path is not expected to
            // run.
            throw new AssertionError(error);
        } finally {
            // After a successful rename the temp path no longer exists, so this delete only
            // removes failed or losing copies.
            candidate.delete();
        }
        return cached;
    }
}
