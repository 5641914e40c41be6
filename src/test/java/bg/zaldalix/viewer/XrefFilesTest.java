/*
 * Lays out a small folder of drawings and one text file, serves it through the stubs.DocumentTree
 * provider as a documents tree, and resolves reference paths against it. Resolution is tried from
 * the root drawing and from a sub-folder drawing. The test then checks how many references
 * snapshot lists, and that a case-only duplicate name makes a fresh XrefFiles fail.
 */
package bg.zaldalix.viewer;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.io.*;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** XrefFiles: a reference resolves by relative path, else by a unique file name. */
@RunWith(RobolectricTestRunner.class)
public class XrefFilesTest {
    /**
     * Both the tree URIs and the registration of the stub provider use this one authority, so
     * DocumentsContract calls reach stubs.DocumentTree.
     */
    private static final String AUTHORITY = "com.android.externalstorage.documents";
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private void file(String name) throws IOException {
        File f = new File(folder.getRoot(), name);
        f.getParentFile().mkdirs();
        // Each file holds its own relative path as text, so text() reveals which file a resolve
        // returned.
        Files.write(f.toPath(), name.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void resolvesByPathThenUniqueName() throws IOException {
        for (String name : new String[] { "main.dwg", "sub/wall.dwg", "sub/Door.DXF", "other/wall.dwg", "notes.txt" })
            file(name);
        Context c = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(stubs.DocumentTree.class, AUTHORITY);
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getRoot().getAbsolutePath());
        // try-with-resources closes the XrefFiles before the folder is changed at the end of the
        // test.
        try (XrefFiles x = new XrefFiles(c, tree)) {
            File root = x.root(DocumentsContract.buildDocumentUriUsingTree(tree,
                    new File(folder.getRoot(), "main.dwg").getAbsolutePath()), "main.dwg");
            // Backslashes and letter case in a reference are tolerated: SUB\Wall.dwg is expected
            // to find sub/wall.dwg.
            String wall = x.resolve("SUB\\Wall.dwg", root.getPath());
            assertEquals("sub/wall.dwg", text(wall));
            // From sub/wall.dwg, "Door.dxf" is its neighbour; an absolute path goes by the unique name.
            assertEquals("sub/Door.DXF", text(x.resolve("Door.dxf", wall)));
            assertEquals("sub/Door.DXF", text(x.resolve("C:\\cad\\door.dxf", root.getPath())));
            assertEquals("other/wall.dwg", text(x.resolve("../other/wall.dwg", wall)));
            // wall.dwg is not unique, notes.txt is no drawing, and ".." may not climb out.
            assertEquals("", x.resolve("C:\\cad\\wall.dwg", root.getPath()));
            assertEquals("", x.resolve("../../sub/wall.dwg", wall));
            assertEquals("", x.resolve("notes.txt", root.getPath()));
            // The snapshot is expected to list 3 references, as many as there are drawings besides
            // main.dwg; notes.txt is not counted.
            DrawingProject.Snapshot s = x.snapshot(root, "main.dwg");
            assertEquals("main.dwg", s.sourceRelativePath);
            assertEquals(3, s.references.size());
        }
        // Adding sub/WALL.DWG next to sub/wall.dwg gives two names that differ only in case.
        file("sub/WALL.DWG");
        // Building a new XrefFiles over the tree and closing it is now expected to throw
        // IOException.
        assertThrows(IOException.class, () -> new XrefFiles(c, tree).close());
    }
}
