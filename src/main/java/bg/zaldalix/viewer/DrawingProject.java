/*
 * Packs a drawing session into a zip archive that holds one properties metadata entry plus copies
 * of the source CAD file and its cross-referenced files, and reads such an archive back into a
 * fresh cache folder. A caller takes a consistent copy with forSave and passes it to write, which
 * validates everything, streams a temporary zip next to the destination and then renames it into
 * place. The read method checks every entry name, size and CRC, requires the archive to hold
 * exactly the entries the metadata names, and returns a Snapshot that owns the extracted cache
 * folder until close. Snapshot also maps reference paths to files through normalized aliases, and
 * tracks prepared copies of originals under its own lock.
 */
package bg.zaldalix.viewer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Holds only static helpers; the private constructor prevents instances.
 */
final class DrawingProject {
    /**
     * Caps the zip entry count including the metadata entry; write checks 1 + files.size() and
     * read counts entries as it enumerates them.
     */
    private static final int ENTRY_COUNT_LIMIT = 128;
    static final long ENTRY_LIMIT = Long.MAX_VALUE;
    private static final String FORMAT = "zaldalix.project";
    /**
     * Shared bound on the number of references and spaces and on the length of aliases, entry
     * names and space IDs.
     */
    private static final int ITEM_LIMIT = 4096;
    private static final String METADATA = "project.properties";
    /**
     * Applies to the stored properties bytes on write, through LimitedOutputStream, and to the
     * metadata entry on read.
     */
    private static final int METADATA_LIMIT = 16 * 1024 * 1024;
    static final long TOTAL_LIMIT = Long.MAX_VALUE;
    private static final String VERSION = "1";

    /**
     * Lowercases with the root locale so ".ZALDALIX" still matches under locales whose default
     * lowercase of "I" is not "i".
     */
    static boolean isProject(String path) {
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".zaldalix");
    }

    /**
     * Copies under the source's monitor, the same lock its synchronized methods use, so
     * canonicalFiles and canonicalSource cannot change mid-copy. Layer arrays are cloned so later
     * array edits in the source do not reach the copy; ownedCache stays null, so only the original
     * removes the cache folder.
     */
    static Snapshot forSave(Snapshot source) {
        synchronized (source) {
            Snapshot copy = new Snapshot(source.source, source.sourceName);
            copy.sourceRelativePath = source.sourceRelativePath;
            copy.activeSpace = source.activeSpace;
            copy.units = source.units;
            for (Map.Entry<String, String[]> space : source.layersBySpace.entrySet())
                copy.layersBySpace.put(space.getKey(), space.getValue().clone());
            copy.editsBySpace.putAll(source.editsBySpace);
            copy.references.putAll(source.references);
            copy.canonicalSource = source.canonicalSource;
            copy.canonicalFiles.putAll(source.canonicalFiles);
            return copy;
        }
    }

    /**
     * Both paths are canonicalized before comparing, so links or ".." segments cannot place the
     * file outside the cache; the file must sit directly inside that folder, which the snapshot
     * then owns and deletes on close.
     */
    static Snapshot ownedSource(File source, String name, File cache) throws IOException {
        File root = cache.getCanonicalFile();
        File file = source.getCanonicalFile();
        if (!root.isDirectory() || !file.isFile()
                || !root.equals(file.getParentFile()))
            throw new IOException("Invalid generated drawing cache");
        Snapshot snapshot = new Snapshot(file, name);
        snapshot.ownedCache = root;
        return snapshot;
    }

    /**
     * All metadata is built and every payload checked before any file is created, then the archive
     * is streamed to a temporary file in the destination folder and renamed over the destination,
     * so a failure leaves an existing project unchanged.
     */
    static void write(File destination, Snapshot snapshot) throws IOException {
        File parent = destination.getAbsoluteFile().getParentFile();
        if (parent == null || !parent.isDirectory())
            throw new IOException("Project cache folder does not exist");
        if (destination.isDirectory())
            throw new IOException("Project destination is a folder");

        // Maps archive entry names to their files in write order; the metadata entry is written
        // separately ahead of these.
        LinkedHashMap<String, File> files = new LinkedHashMap<>();
        Properties props = new Properties();
        props.setProperty("format", FORMAT);
        props.setProperty("version", VERSION);
        props.setProperty("source.name", displayName(snapshot.sourceName));
        props.setProperty("source.relative", validAlias(snapshot.sourceRelativePath));
        props.setProperty("activeSpace", Objects.toString(snapshot.activeSpace, "0"));

        // Only ".dxf" survives as an extension; for example "Plan.DXF" gives "source/drawing.dxf"
        // and any other name gives "source/drawing.dwg".
        String sourceEntry = "source/drawing" + extension(snapshot.sourceName);
        props.setProperty("source.entry", sourceEntry);
        files.put(sourceEntry, snapshot.source);
        // Keyed by canonical path so the same file reached through several aliases is stored once;
        // a reference to the source file reuses the source entry.
        LinkedHashMap<String, String> entries = new LinkedHashMap<>();
        entries.put(snapshot.source.getCanonicalPath(), sourceEntry);

        // Used only to detect ambiguity: one normalized alias naming two different canonical files
        // throws. Seeding it with the source's relative path makes a colliding reference alias
        // point at that same file.
        LinkedHashMap<String, File> resolved = new LinkedHashMap<>();
        addAlias(resolved, snapshot.sourceRelativePath, snapshot.source);
        int references = 0;
        for (Map.Entry<String, File> reference : new LinkedHashMap<>(snapshot.references).entrySet()) {
            if (references >= ITEM_LIMIT)
                throw new IOException("Too many XREF aliases");
            String alias = validAlias(reference.getKey());
            addAlias(resolved, alias, reference.getValue());
            String canonical = reference.getValue().getCanonicalPath();
            String entry = entries.get(canonical);
            if (entry == null) {
                // Numbering uses files.size(), which already counts the source, so the first
                // distinct reference becomes "references/0001.dwg", the next "references/0002...";
                // aliases that reuse an existing entry do not advance it.
                entry = String.format(Locale.ROOT, "references/%04d%s",
                        files.size(), extension(alias));
                files.put(entry, reference.getValue());
                entries.put(canonical, entry);
            }
            // Every alias gets its own numbered pair even when several share one entry.
            props.setProperty("reference." + references + ".alias", alias);
            props.setProperty("reference." + references + ".entry", entry);
            references++;
        }
        props.setProperty("reference.count", Integer.toString(references));

        // The union keeps layer keys first, then spaces that only have edits; such a space is
        // saved with layer.count 0, and a space without edits gets an empty edits value.
        LinkedHashSet<String> spaces = new LinkedHashSet<>(snapshot.layersBySpace.keySet());
        spaces.addAll(snapshot.editsBySpace.keySet());
        if (spaces.size() > ITEM_LIMIT)
            throw new IOException("Too many saved spaces");
        int savedSpaces = 0;
        int totalLayers = 0;
        for (String space : spaces) {
            if (space == null || space.length() > ITEM_LIMIT)
                throw new IOException("Invalid space ID");
            String prefix = "space." + savedSpaces + ".";
            props.setProperty(prefix + "id", space);
            String[] layers = snapshot.layersBySpace.get(space);
            if (layers == null)
                layers = new String[0];
            // The 20,000 per space and 50,000 total bounds match those read enforces.
            if (layers.length > 20_000
                    || (totalLayers += layers.length) > 50_000)
                throw new IOException("Too many layer settings");
            props.setProperty(prefix + "layer.count", Integer.toString(layers.length));
            for (int i = 0; i < layers.length; i++)
                props.setProperty(prefix + "layer." + i,
                        Objects.requireNonNull(layers[i], "layer state"));
            props.setProperty(prefix + "edits",
                    Objects.toString(snapshot.editsBySpace.get(space), ""));
            savedSpaces++;
        }
        props.setProperty("space.count", Integer.toString(savedSpaces));

        // The extra 1 is the metadata entry: 127 payload files pass, 128 throw.
        if (1 + files.size() > ENTRY_COUNT_LIMIT)
            throw new IOException("Project contains more than 128 files");

        ByteArrayOutputStream metadataBytes = new ByteArrayOutputStream();
        // Aborts the store once encoded output passes 16 MiB so the in-memory buffer cannot grow
        // without bound.
        try (Writer writer = new OutputStreamWriter(new LimitedOutputStream(
                metadataBytes, METADATA_LIMIT), StandardCharsets.UTF_8)) {
            props.store(writer, "ZaldaLix project - original CAD sources and session edits");
        }
        byte[] metadata = metadataBytes.toByteArray();
        long total = metadata.length;
        // Checks each payload exists, keeps a running byte total, and refuses a destination that
        // is itself one of the payloads, since the final rename would replace that file.
        for (File file : files.values()) {
            if (!file.isFile() || file.length() > ENTRY_LIMIT)
                throw new IOException("Missing or oversized CAD source: " + file.getName());
            total += file.length();
            if (total > TOTAL_LIMIT)
                throw new IOException("Project exceeds available file addressing");
            if (destination.getCanonicalFile().equals(file.getCanonicalFile()))
                throw new IOException("Project destination cannot replace its CAD source");
        }

        // Created in the destination's own folder so the later rename stays within one file
        // system.
        File temporary = File.createTempFile("zaldalix-project-", ".tmp", parent);
        try {
            try (FileOutputStream stream = new FileOutputStream(temporary);
                    ZipOutputStream zip = new ZipOutputStream(stream)) {
                zip.setLevel(Deflater.BEST_SPEED);
                zip.putNextEntry(new ZipEntry(METADATA));
                zip.write(metadata);
                zip.closeEntry();
                // Single-element array acting as a running byte total shared across copy calls,
                // starting after the metadata.
                long[] written = {metadata.length};
                for (Map.Entry<String, File> file : files.entrySet()) {
                    zip.putNextEntry(new ZipEntry(file.getKey()));
                    try (InputStream input = new FileInputStream(file.getValue())) {
                        copy(input, zip, ENTRY_LIMIT, written);
                    }
                    zip.closeEntry();
                }
                // Finishing writes the central directory; the flush and sync push all bytes to
                // disk before the rename exposes the file.
                zip.finish();
                zip.flush();
                stream.getFD().sync();
            }
            // Runs after the streams close, so the renamed file is complete.
            replace(temporary, destination);
        } catch (Throwable failed) {
            temporary.delete();
            throw failed;
        }
    }

    /**
     * Extracts into a new uniquely named folder under cacheParent; on success the returned
     * Snapshot owns that folder, and on any failure the folder and its files are removed before
     * rethrowing.
     */
    static Snapshot read(File project, File cacheParent) throws IOException {
        if (!cacheParent.isDirectory())
            throw new IOException("Project cache folder does not exist");
        // A random UUID name keeps concurrent reads apart; mkdir fails if the folder already
        // exists.
        File cache = new File(cacheParent, "zaldalix-project-" + UUID.randomUUID());
        if (!cache.mkdir())
            throw new IOException("Cannot create project cache");
        Snapshot snapshot = null;
        try (ZipFile zip = new ZipFile(project)) {
            LinkedHashMap<String, ZipEntry> entries = new LinkedHashMap<>();
            long total = 0;
            for (Enumeration<? extends ZipEntry> it = zip.entries(); it.hasMoreElements();) {
                ZipEntry entry = it.nextElement();
                validEntry(entry.getName());
                // Map.put returns the earlier entry for a repeated name, which is how duplicates
                // are caught.
                if (entry.isDirectory() || entries.put(entry.getName(), entry) != null)
                    throw new IOException("Duplicate or directory entry in project");
                if (entries.size() > ENTRY_COUNT_LIMIT)
                    throw new IOException("Project contains more than 128 files");
                // An unknown size is reported as -1 and rejected, so every entry carries a
                // declared size that copyEntry later compares with the actual bytes.
                long size = entry.getSize();
                if (size < 0 || size > ENTRY_LIMIT)
                    throw new IOException("Invalid project entry size");
                total += size;
                if (total > TOTAL_LIMIT)
                    throw new IOException("Project exceeds available file addressing");
            }
            ZipEntry metaEntry = entries.get(METADATA);
            // The declared size is checked first; copyEntry then enforces the limit on the bytes
            // actually inflated.
            if (metaEntry == null || metaEntry.getSize() > METADATA_LIMIT)
                throw new IOException("Missing or oversized project metadata");
            // One running byte total shared by the metadata and every payload extraction.
            long[] read = {0};
            ByteArrayOutputStream metadata = new ByteArrayOutputStream();
            copyEntry(zip, metaEntry, metadata, METADATA_LIMIT, read);

            Properties props = new Properties();
            try (Reader reader = new InputStreamReader(new ByteArrayInputStream(metadata.toByteArray()),
                    StandardCharsets.UTF_8)) {
                props.load(reader);
            } catch (IllegalArgumentException badText) {
                throw new IOException("Invalid project metadata", badText);
            }
            if (!FORMAT.equals(props.getProperty("format"))
                    || !VERSION.equals(props.getProperty("version")))
                throw new IOException("Unsupported ZaldaLix project format");

            String sourceName = displayName(required(props, "source.name"));
            String sourcePath = required(props, "source.entry");
            validEntry(sourcePath);
            if (!sourcePath.startsWith("source/"))
                throw new IOException("Invalid project source entry");
            // Insertion order is metadata, source, then references in first-use order; references
            // sharing an entry collapse to one element.
            LinkedHashSet<String> used = new LinkedHashSet<>();
            used.add(METADATA);
            used.add(sourcePath);
            int references = number(props, "reference.count", ITEM_LIMIT);
            ArrayList<String> aliases = new ArrayList<>();
            ArrayList<String> referencePaths = new ArrayList<>();
            for (int i = 0; i < references; i++) {
                String alias = validAlias(required(props, "reference." + i + ".alias"));
                String path = required(props, "reference." + i + ".entry");
                validEntry(path);
                // A reference may reuse the source entry, matching how write stores a reference to
                // the source file.
                if (!path.equals(sourcePath) && !path.startsWith("references/"))
                    throw new IOException("Invalid XREF payload entry");
                aliases.add(alias);
                referencePaths.add(path);
                used.add(path);
            }
            // Set equality rejects both archive entries the metadata never names and named entries
            // missing from the archive.
            if (!used.equals(entries.keySet()))
                throw new IOException("Missing or unexpected files in project");

            LinkedHashMap<String, File> extracted = new LinkedHashMap<>();
            int reference = 0;
            for (String path : used) {
                if (METADATA.equals(path))
                    continue;
                // For example used = {project.properties, source/drawing.dxf, references/0001.dwg}
                // yields "source.dxf" and "reference-0.dwg" in the cache.
                String name = (path.equals(sourcePath) ? "source" : "reference-" + reference++)
                        + extension(path);
                File file = new File(cache, name);
                try (OutputStream stream = new FileOutputStream(file)) {
                    copyEntry(zip, entries.get(path), stream, ENTRY_LIMIT, read);
                }
                extracted.put(path, file);
            }

            File source = extracted.get(sourcePath);
            // From here the catch block cleans up through snapshot.close, which also deletes the
            // owned cache folder.
            snapshot = new Snapshot(source, sourceName);
            snapshot.ownedCache = cache;
            snapshot.sourceRelativePath = validAlias(required(props, "source.relative"));
            snapshot.activeSpace = props.getProperty("activeSpace", "0");
            // aliasMap only repeats the ambiguity check from write. snapshot.references receives
            // normalized, lowercased keys from addAlias rather than the stored alias text.
            LinkedHashMap<String, File> aliasMap = new LinkedHashMap<>();
            addAlias(aliasMap, snapshot.sourceRelativePath, snapshot.source);
            for (int i = 0; i < aliases.size(); i++) {
                addAlias(aliasMap, aliases.get(i), extracted.get(referencePaths.get(i)));
                addAlias(snapshot.references, aliases.get(i), extracted.get(referencePaths.get(i)));
            }

            int spaces = number(props, "space.count", ITEM_LIMIT);
            int totalLayers = 0;
            for (int i = 0; i < spaces; i++) {
                String prefix = "space." + i + ".";
                String space = required(props, prefix + "id");
                // layersBySpace receives every space read so far, so it doubles as the repeated-ID
                // check.
                if (space.length() > ITEM_LIMIT || snapshot.layersBySpace.containsKey(space))
                    throw new IOException("Invalid or repeated space ID");
                // The per-space bound of 20,000 comes from number; the running total is capped at
                // 50,000 as in write.
                int layerCount = number(props, prefix + "layer.count", 20_000);
                if ((totalLayers += layerCount) > 50_000)
                    throw new IOException("Too many layer settings");
                String[] layers = new String[layerCount];
                for (int layer = 0; layer < layerCount; layer++)
                    layers[layer] = required(props, prefix + "layer." + layer);
                snapshot.layersBySpace.put(space, layers);
                snapshot.editsBySpace.put(space, props.getProperty(prefix + "edits", ""));
            }
            return snapshot;
        } catch (Exception failed) {
            if (snapshot != null)
                snapshot.close();
            else {
                // Only plain files are removed; deleting the folder succeeds only once it is
                // empty.
                File[] files = cache.listFiles();
                if (files != null)
                    for (File file : files)
                        if (file.isFile())
                            file.delete();
                cache.delete();
            }
            if (failed instanceof IOException)
                throw (IOException) failed;
            throw new IOException("Cannot read ZaldaLix project", failed);
        }
    }

    private static String required(Properties props, String key) throws IOException {
        String value = props.getProperty(key);
        if (value == null)
            throw new IOException("Missing project field: " + key);
        return value;
    }

    /**
     * Out-of-range values go through NumberFormatException so they share one message; for example
     * reference.count=5000 exceeds 4096 and throws "Invalid project count: reference.count".
     */
    private static int number(Properties props, String key, int max) throws IOException {
        try {
            int value = Integer.parseInt(required(props, key));
            if (value < 0 || value > max)
                throw new NumberFormatException();
            return value;
        } catch (NumberFormatException invalid) {
            throw new IOException("Invalid project count: " + key, invalid);
        }
    }

    /**
     * Keeps only the last path segment under either separator; for example "C:\plans\A.dwg" gives
     * "A.dwg", while null, empty or names ending in a separator give "drawing.dwg".
     */
    private static String displayName(String candidate) {
        if (candidate == null || candidate.isEmpty())
            candidate = "drawing.dwg";
        candidate = candidate.replace('\\', '/');
        candidate = candidate.substring(candidate.lastIndexOf('/') + 1);
        return candidate.isEmpty() ? "drawing.dwg" : candidate;
    }

    private static String extension(String name) {
        return name.toLowerCase(Locale.ROOT).endsWith(".dxf") ? ".dxf" : ".dwg";
    }

    /**
     * Treats a leading slash or a drive letter and colon, such as "c:x.dwg", as absolute.
     */
    private static boolean absolute(String path) {
        return path.startsWith("/") || path.matches("^[A-Za-z]:.*");
    }

    /**
     * Drops empty and "." segments, applies ".." to the previous segment, and lowercases the
     * result. Example: "a\b/../C.dwg" gives "a/c.dwg", while "../x.dwg" and absolute paths give
     * null.
     */
    private static String normalize(String path) {
        if (absolute(path))
            return null;
        ArrayDeque<String> parts = new ArrayDeque<>();
        for (String part : path.replace('\\', '/').split("/")) {
            if (part.isEmpty() || part.equals("."))
                continue;
            if (part.equals("..")) {
                if (parts.isEmpty())
                    return null;
                parts.removeLast();
            } else
                parts.add(part);
        }
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (result.length() > 0)
                result.append('/');
            result.append(part);
        }
        return result.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Rejects null, empty, overlong, NUL-containing, absolute or root-escaping aliases and ones
     * that normalize to nothing such as "./". The returned value only has backslashes turned into
     * slashes; case and "." segments remain.
     */
    private static String validAlias(String alias) throws IOException {
        if (alias == null || alias.isEmpty() || alias.length() > ITEM_LIMIT
                || alias.indexOf('\0') >= 0 || normalize(alias) == null
                || normalize(alias).isEmpty())
            throw new IOException("Invalid project reference path");
        return alias.replace('\\', '/');
    }

    /**
     * Keys by the normalized form, so "Refs/A.DWG" and "refs/./a.dwg" share a key; re-adding the
     * same canonical file is allowed, while a different file throws.
     */
    private static void addAlias(Map<String, File> aliases, String alias,
            File file) throws IOException {
        String key = normalize(validAlias(alias));
        File previous = aliases.get(key);
        if (previous != null && !previous.getCanonicalFile()
                .equals(file.getCanonicalFile()))
            throw new IOException("Ambiguous XREF path: " + alias);
        aliases.put(key, file);
    }

    /**
     * Matches if either the absolute or the canonical path string equals the given path exactly.
     */
    private static boolean samePath(File file, String path) throws IOException {
        return file.getAbsolutePath().equals(path)
                || file.getCanonicalPath().equals(path);
    }

    /**
     * Stricter than validAlias: names must use "/" only, and the split with limit -1 keeps
     * trailing empty segments, so "a/", "a//b", "./a" and "a/../b" are all rejected.
     */
    private static void validEntry(String entry) throws IOException {
        if (entry == null || entry.isEmpty() || entry.length() > ITEM_LIMIT
                || entry.indexOf('\\') >= 0 || entry.indexOf('\0') >= 0
                || absolute(entry))
            throw new IOException("Unsafe project entry path");
        for (String part : entry.split("/", -1))
            if (part.isEmpty() || part.equals(".") || part.equals(".."))
                throw new IOException("Unsafe project entry path");
    }

    /**
     * Reads in 64 KiB chunks and checks for thread interruption between reads. Both the per-call
     * count and the shared total are tested before writing, so an over-limit chunk is never
     * written.
     */
    private static long copy(InputStream input, OutputStream output, long maximum,
            long[] total) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long copied = 0;
        for (int count; (count = input.read(buffer)) != -1;) {
            if (Thread.currentThread().isInterrupted())
                throw new IOException("Project operation cancelled");
            copied += count;
            total[0] += count;
            if (copied > maximum || total[0] > TOTAL_LIMIT)
                throw new IOException("Project file/total size limit exceeded");
            output.write(buffer, 0, count);
        }
        return copied;
    }

    /**
     * Compares the byte count and CRC32 of the inflated data with the values the archive declares;
     * on mismatch the output may already hold partial data, which the caller's cleanup removes.
     */
    private static void copyEntry(ZipFile zip, ZipEntry entry, OutputStream output,
            long maximum, long[] total) throws IOException {
        CRC32 crc = new CRC32();
        long copied;
        try (CheckedInputStream input = new CheckedInputStream(
                zip.getInputStream(entry), crc)) {
            copied = copy(input, output, maximum, total);
        }
        if (copied != entry.getSize() || crc.getValue() != entry.getCrc())
            throw new IOException("Project entry checksum/size mismatch: "
                    + entry.getName());
    }

    // Moves the existing target aside first and restores it if the new file cannot take its place.
    private static void replace(File source, File target) throws IOException {
        // A direct rename succeeds where the platform lets it replace the target or no target
        // exists.
        if (source.renameTo(target))
            return;
        // The target was absent yet the rename still failed, so moving it aside cannot help.
        if (!target.exists())
            throw new IOException("Cannot commit project snapshot");
        // createTempFile reserves a unique name; deleting it frees that name so the old target can
        // be renamed onto it.
        File backup = File.createTempFile("zaldalix-previous-", ".tmp",
                target.getAbsoluteFile().getParentFile());
        if (!backup.delete() || !target.renameTo(backup))
            throw new IOException("Cannot replace project snapshot");
        if (!source.renameTo(target)) {
            // If the old file cannot be moved back, the message carries the backup's path so the
            // previous project is not lost.
            if (!backup.renameTo(target))
                throw new IOException("Cannot commit project snapshot; original remains at "
                        + backup.getAbsolutePath());
            throw new IOException("Cannot commit project snapshot");
        }
        // The backup is deleted only after the new file is in place.
        backup.delete();
    }

    private DrawingProject() {
    }

    /**
     * Holds one session's state; the synchronized methods guard canonicalFiles, canonicalSource
     * and ownedCache, while the other fields are read and written directly by callers. close
     * deletes prepared files and any owned cache folder.
     */
    static final class Snapshot implements AutoCloseable {
        final File source;
        final String sourceName;
        String sourceRelativePath;
        String activeSpace = "0";
        DrawingUnits units;
        final LinkedHashMap<String, String[]> layersBySpace =
                new LinkedHashMap<>();
        final LinkedHashMap<String, String> editsBySpace = new LinkedHashMap<>();
        final LinkedHashMap<String, File> references = new LinkedHashMap<>();
        /**
         * Maps an original file's absolute path to its prepared copy.
         */
        private final LinkedHashMap<String, File> canonicalFiles =
                new LinkedHashMap<>();
        /**
         * Set by rememberPrepared when the source itself gets a prepared copy; readSource then
         * returns it.
         */
        File canonicalSource;
        private File ownedCache;

        Snapshot(File source, String sourceName) {
            this.source = Objects.requireNonNull(source);
            this.sourceName = displayName(sourceName);
            this.sourceRelativePath = this.sourceName;
        }

        synchronized File readSource() {
            return canonicalSource != null ? canonicalSource : source;
        }

        /**
         * Returns null when the original has no prepared copy recorded.
         */
        synchronized File preparedFile(File original) {
            return canonicalFiles.get(original.getAbsolutePath());
        }

        /**
         * If a prepared copy already exists on disk it wins and the new one is deleted, unless it
         * is that same file or the original. A stale record is dropped first. When prepared is
         * canonically the original, nothing is recorded and the original is returned.
         */
        synchronized File rememberPrepared(File original, File prepared)
                throws IOException {
            boolean same = original.getCanonicalFile()
                    .equals(prepared.getCanonicalFile());
            File cached = canonicalFiles.get(original.getAbsolutePath());
            if (cached != null && cached.isFile()) {
                if (!cached.equals(prepared) && !same)
                    prepared.delete();
                return cached;
            }
            canonicalFiles.remove(original.getAbsolutePath());
            if (!same)
                canonicalFiles.put(original.getAbsolutePath(), prepared);
            if (!same && original.getCanonicalFile()
                    .equals(source.getCanonicalFile()))
                canonicalSource = prepared;
            return same ? original : prepared;
        }

        /**
         * Maps a prepared copy's path back to the original's absolute path, so references resolve
         * relative to the original's location; other paths pass through unchanged.
         */
        synchronized String originalReadParent(String readingParent) throws IOException {
            if (readingParent == null)
                return null;
            for (Map.Entry<String, File> file : canonicalFiles.entrySet())
                if (samePath(file.getValue(), readingParent))
                    return file.getKey();
            return readingParent;
        }

        /**
         * Builds a fresh alias map, finds the alias whose file is readingParent and resolves the
         * reference against that alias's folder. For example, parent "plans/main.dwg" with
         * "..\xref\B.DWG" gives "plans/../xref/B.DWG", normalized to "xref/b.dwg". Returns "" when
         * nothing matches.
         */
        String resolve(String reference, String readingParent) throws IOException {
            if (reference == null || reference.isEmpty())
                return "";
            LinkedHashMap<String, File> aliases = new LinkedHashMap<>();
            addAlias(aliases, sourceRelativePath, source);
            for (Map.Entry<String, File> entry : references.entrySet())
                addAlias(aliases, entry.getKey(), entry.getValue());
            String parent = null;
            if (readingParent != null)
                for (Map.Entry<String, File> entry : aliases.entrySet())
                    if (samePath(entry.getValue(), readingParent)) {
                        parent = entry.getKey();
                        break;
                    }
            reference = reference.replace('\\', '/');
            // With no known parent, the reference is resolved from the alias root.
            int cut = parent == null ? -1 : parent.lastIndexOf('/');
            String parentDir = cut < 0 ? "" : parent.substring(0, cut + 1);
            String candidate = absolute(reference) ? null
                    : normalize(parentDir + reference);
            File file = candidate == null ? null : aliases.get(candidate);
            if (file != null)
                return file.getAbsolutePath();
            // Fall back to a unique match on the file name alone.
            String wanted = reference.substring(reference.lastIndexOf('/') + 1)
                    .toLowerCase(Locale.ROOT);
            File match = null;
            for (Map.Entry<String, File> entry : aliases.entrySet()) {
                String name = entry.getKey().substring(entry.getKey().lastIndexOf('/') + 1);
                if (name.equals(wanted)) {
                    // Two different files with the same name make the match ambiguous, so "" is
                    // returned; one file listed under several aliases still counts as one match.
                    if (match != null && !match.getCanonicalFile()
                            .equals(entry.getValue().getCanonicalFile()))
                        return "";
                    match = entry.getValue();
                }
            }
            return match == null ? "" : match.getAbsolutePath();
        }

        @Override
        public synchronized void close() {
            for (File cached : canonicalFiles.values())
                cached.delete();
            canonicalFiles.clear();
            canonicalSource = null;
            File cache = ownedCache;
            ownedCache = null;
            if (cache != null) {
                File[] files = cache.listFiles();
                if (files != null)
                    for (File generated : files)
                        if (generated.isFile())
                            generated.delete();
                cache.delete();
            }
        }
    }

    /**
     * Counts bytes and throws before forwarding any write that would pass the limit, so the buffer
     * never holds more than limit bytes.
     */
    private static final class LimitedOutputStream
            extends FilterOutputStream {
        private final int limit;
        private int count;

        LimitedOutputStream(OutputStream output, int limit) {
            super(output);
            this.limit = limit;
        }

        @Override
        public void write(int value) throws IOException {
            if (++count > limit)
                throw new IOException("Project metadata exceeds 16 MiB");
            out.write(value);
        }

        @Override
        public void write(byte[] bytes, int offset, int length)
                throws IOException {
            // Comparing with the remaining room instead of count + length avoids int overflow;
            // with count at limit - 10, an 11-byte write throws.
            if (length > limit - count)
                throw new IOException("Project metadata exceeds 16 MiB");
            count += length;
            out.write(bytes, offset, length);
        }
    }
}
