/*
 * Writes a project zip from a Snapshot that holds a source file, reference aliases, layer states
 * and edit journals per space. It then reads the zip into a cache folder and checks what comes
 * back. It also checks snapshots that write must refuse, and hand-built zips that read must
 * refuse. Every refused read must leave the cache folder empty.
 */
package bg.zaldalix.viewer;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.*;
import java.io.*;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DrawingProject: the .zaldalix zip written and read back, malformed projects refused. */
public class DrawingProjectTest {
    /**
     * TemporaryFolder gives each test a fresh root and removes it afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private File file(String name, String text) throws IOException {
        File f = new File(folder.getRoot(), name);
        // Parent folders are made so that nested names like "in/sub/wall.dwg" can be written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String text(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void writeReadRoundTrip() throws IOException {
        File source = file("in/plan.dxf", "SOURCE");
        File wall = file("in/sub/wall.dwg", "WALL");
        DrawingProject.Snapshot s = new DrawingProject.Snapshot(source, "C:\\work\\plan.DXF");
        s.activeSpace = "2";
        s.references.put("sub/wall.dwg", wall);
        // Two spellings of one alias point to the same file, and a third alias names the source
        // itself.
        s.references.put("Sub\\WALL.dwg", wall);
        s.references.put("plan.DXF", source);
        s.layersBySpace.put("0", new String[] { "a;1", "b;2" });
        // Space "2" gets an edit journal but no layer states; the read gives it an empty layer
        // array.
        s.editsBySpace.put("2", "SCEDITS 3 Mg K\n");
        File project = new File(folder.getRoot(), "p.zaldalix");
        DrawingProject.write(project, s);

        File cache = folder.newFolder("cache");
        // The read extracts entries into the cache folder, and close is called once the checks are
        // done.
        DrawingProject.Snapshot r = DrawingProject.read(project, cache);
        assertEquals("plan.DXF", r.sourceName);
        assertEquals("2", r.activeSpace);
        assertEquals("SOURCE", text(r.source));
        // Aliases come back normalized; the two spellings of wall.dwg are one entry.
        assertEquals(2, r.references.size());
        File read = r.references.get("sub/wall.dwg");
        assertEquals("WALL", text(read));
        assertEquals(r.source, r.references.get("plan.dxf"));
        // resolve accepts any spelling of a stored alias and returns the extracted path; an
        // unknown alias gives "".
        assertEquals(read.getAbsolutePath(), r.resolve("Sub\\WALL.DWG", r.source.getPath()));
        assertEquals("", r.resolve("sub/door.dwg", r.source.getPath()));
        assertArrayEquals(new String[] { "a;1", "b;2" }, r.layersBySpace.get("0"));
        assertEquals(0, r.layersBySpace.get("2").length);
        assertEquals("SCEDITS 3 Mg K\n", r.editsBySpace.get("2"));
        r.close();

        // Two aliases may not normalize alike for different files, ...
        DrawingProject.Snapshot ambiguous = new DrawingProject.Snapshot(source, "plan.dxf");
        ambiguous.references.put("a.dwg", wall);
        // "a.dwg" and "A.DWG" normalize alike but name different files, so the write must throw.
        ambiguous.references.put("A.DWG", source);
        assertThrows(IOException.class, () -> DrawingProject.write(project, ambiguous));
        DrawingProject.Snapshot climbing = new DrawingProject.Snapshot(source, "plan.dxf");
        climbing.references.put("../a.dwg", wall);
        // ... nor may an alias climb out, nor the project replace its source.
        assertThrows(IOException.class, () -> DrawingProject.write(project, climbing));
        // A project written over its own source is refused, and the source keeps its bytes.
        assertThrows(IOException.class, () -> DrawingProject.write(source, new DrawingProject.Snapshot(source, "p.dxf")));
        assertEquals("SOURCE", text(source));
    }

    /**
     * Builds a zip with project.properties first, followed by each named entry holding a single
     * byte.
     */
    private File zip(String properties, String... entries) throws IOException {
        File f = folder.newFile();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry("project.properties"));
            z.write(properties.getBytes(StandardCharsets.UTF_8));
            for (String entry : entries) {
                z.putNextEntry(new ZipEntry(entry));
                z.write(1);
            }
        }
        return f;
    }

    @Test
    public void malformedProjectsAreRefused() throws IOException {
        String good = "format=zaldalix.project\nversion=1\nsource.name=a.dwg\nsource.entry=source/drawing.dwg\n"
                + "source.relative=a.dwg\nreference.count=0\nspace.count=0\n";
        File cache = folder.newFolder("cache");
        DrawingProject.read(zip(good, "source/drawing.dwg"), cache).close();
        // Each case must be refused. The cases are: an extra entry, a source entry that climbs
        // out, a source entry outside "source/", version 2, and a reference whose entry is
        // "y/x.dwg".
        String[][] bad = { { good, "extra.txt" }, { good.replace("entry=source/", "entry=../") },
                { good.replace("entry=source/", "entry=other/") }, { good.replace("version=1", "version=2") },
                { good.replace("count=0\nspace", "count=1\nreference.0.alias=x.dwg\nreference.0.entry=y/x.dwg\nspace"), "y/x.dwg" } };
        for (String[] project : bad) {
            String[] entries = java.util.Arrays.copyOf(project, project.length);
            // The first slot is replaced by the case's own source.entry value, so every zip
            // carries its source entry. For the first case the entries are "source/drawing.dwg"
            // and "extra.txt".
            entries[0] = project[0].replaceAll("(?s).*source.entry=([^\n]*).*", "$1");
            File zip = zip(project[0], entries);
            assertThrows(project[0], IOException.class, () -> DrawingProject.read(zip, cache));
        }
        // The properties are good but the zip has no source entry at all.
        assertThrows(IOException.class, () -> DrawingProject.read(zip(good), cache));
        // Every refused read removed its cache folder.
        assertEquals(0, cache.list().length);
    }
}
