package bg.zaldalix.viewer;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs MainActivityTest leaves out, through MainActivity as a person would use them (stubs.Host). */
@RunWith(RobolectricTestRunner.class)
public class ViewerJobsTest extends JobRun {
	/** Line 1A (0,0)-(100,0), line 1B (0,60)-(100,60), a circle below them (within the cursor's reach), an xref Site to sub/site.dxf inserted at 0,0. */
	private static final String DXF = String.join("\n",
			"0", "SECTION", "2", "BLOCKS", "0", "BLOCK", "5", "40", "2", "Site", "70", "4", "10", "0", "20", "0", "30", "0",
			"1", "sub/site.dxf", "0", "ENDBLK", "0", "ENDSEC", "0", "SECTION", "2", "ENTITIES",
			"0", "LINE", "5", "1A", "8", "0", "10", "0", "20", "0", "30", "0", "11", "100", "21", "0", "31", "0",
			"0", "LINE", "5", "1B", "8", "0", "10", "0", "20", "60", "30", "0", "11", "100", "21", "60", "31", "0",
			"0", "CIRCLE", "5", "1D", "8", "0", "10", "50", "20", "-60", "30", "0", "40", "5",
			"0", "INSERT", "5", "2D", "8", "0", "2", "Site", "10", "0", "20", "0", "30", "0", "0", "ENDSEC", "0", "EOF", "");

	private File folder;

	private void open() throws Exception {
		folder = Files.createTempDirectory("viewer-jobs").toFile();
		open(folder, DXF);
	}

	@Test
	public void scalesByAReferenceToATypedLengthAndUndoes() throws Exception {
		open();
		// Two selected lines show what differs as "Mixed values".
		assertTrue(act(at(50, 0), at(50, 60)).contains("Handle: Mixed values"));
		act("tap Esc", at(50, 60), "tap Edit", "tap Scale by reference", at(0, 60), at(0, 60), at(100, 60), "type 50");
		assertTrue(act("tap OK", "tap Esc", at(25, 60)).contains("End X: 49.99"));
		// After Undo a tap shows the object again, not the finished command.
		assertTrue(act("tap Undo", at(75, 60)).contains("End X: 100.0"));
	}

	@Test
	public void listsAnXrefAndResolvesItFromTheXrefFolder() throws Exception {
		open();
		assertTrue(act("tap References").contains("Site | Attachment · Unresolved | sub/site.dxf"));
		File tree = new File(folder, "refs/sub");
		tree.mkdirs();
		// The site's one line, 30 below the host's first, is the loaded xref's object: a tap on it picks the insert.
		Files.write(new File(tree, "site.dxf").toPath(), ("0\nSECTION\n2\nENTITIES\n0\nLINE\n8\n0\n10\n0\n20\n-30\n30\n0\n"
				+ "11\n100\n21\n-30\n31\n0\n0\nENDSEC\n0\nEOF\n").getBytes(StandardCharsets.US_ASCII));
		act("tap XREF folder", "pick " + tree.getParent());
		assertTrue(act("tap References").contains("Attachment · Loaded"));
		assertTrue(act("back", at(50, -30)).contains("INSERT Handle: 2D"));
	}

	@Test
	public void measuresInTheLengthUnitsChosenInSettings() throws Exception {
		open();
		act("tap Settings", "tap From drawing (Not specified)", "tap Millimeters", "tap Done");
		act("tap Measure", "tap Distance", at(1, 60));
		assertTrue(act(at(99, 60)).contains(" mm"));
	}
}
