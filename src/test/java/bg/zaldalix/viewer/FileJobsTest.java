/*
 * Each test writes its files into a per-instance temporary folder, starts the host on one of them,
 * and drives it with text commands through act. The cases are a refused DWG followed by a Google
 * Drive pick, a truncated DXF that stays out of recents, a removal from recents, a project save
 * and reopen, and a return from a PDF.
 */
package bg.zaldalix.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

/**
 * Opening, recents and projects where MainActivityTest doesn't go, through MainActivity (stubs.Host).
 * The waits let reads and writes on the activity's worker end before the screen is checked.
 */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest extends JobRun {
	/**
	 * A minimal DXF: one LINE with handle 1A on layer 0, from (0,0,0) to (100,0,0), then ENDSEC
	 * and EOF.
	 */
	private static final String DXF = "0\nSECTION\n2\nENTITIES\n0\nLINE\n5\n1A\n8\n0\n10\n0\n20\n0\n30\n0\n11\n100\n21\n0\n31\n0\n"
			+ "0\nENDSEC\n0\nEOF\n";
	/**
	 * nanoTime gives every test instance its own folder.
	 */
	private final File folder = new File(System.getProperty("java.io.tmpdir"), "file-jobs-" + System.nanoTime());
	private String file(String name, String text) throws Exception { return write(folder, name, text).getPath(); }

	@Test
	public void refusesADwgThenOpensFromGoogleDrive() throws Exception {
		// The file holds only the six ASCII characters "AC1032".
		host = Host.start(file("old.dwg", "AC1032"));
		assertTrue(act("wait 500").contains("DWG drawings need the native CAD library"));
		act("tap Close", "tap Google Drive");
		assertTrue(act("pick " + file("plan.dxf", DXF), "wait 500", "tap Home").contains("plan.dxf | Google Drive"));
	}

	@Test
	public void refusesACutOffDxfAndLeavesItOutOfRecents() throws Exception {
		// Cutting before "0\nENDSEC" drops both ENDSEC and EOF, which is the refusal the report
		// names.
		host = Host.start(file("cut.dxf", DXF.substring(0, DXF.indexOf("0\nENDSEC"))));
		assertTrue(act("wait 500").contains("Drawing could not be opened | cut.dxf The drawing is cut off: it has no EOF marker."));
		assertTrue(act("tap Close").contains("No recent drawings"));
	}

	@Test
	public void removesADrawingFromRecents() throws Exception {
		host = Host.start(file("plan.dxf", DXF));
		act("wait 500", "tap Home", "longpress plan.dxf");
		assertTrue(act("tap Remove from recents").contains("No recent drawings"));
	}

	@Test
	public void reopensASavedProject() throws Exception {
		host = Host.start(file("plan.dxf", DXF));
		// The two taps at world points draw one more line. That line is saved into the project, so
		// the reopened drawing holds two objects.
		act("wait 500", "tap Draw", "tap Line", at(20, 20), at(80, 40), "tap Esc", "tap File", "tap Save As", "tap ZaldaLix project", "pick " + new File(folder, "plan.zaldalix"), "wait 500");
		act("tap File", "tap Close file");
		assertFalse(act("tap plan.zaldalix", "wait 500").contains("could not be opened"));
		assertEquals(2, data().objects.length);
	}

	@Test
	public void backFromAPdfListsItInRecents() throws Exception {
		// An empty file is written first to get its path; PDFBox then saves a one-page document
		// over it.
		String pdf = file("doc.pdf", "");
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			document.save(pdf);
		}
		host = Host.start(pdf);
		assertTrue(act("wait 500", "tap Back").contains("doc.pdf | Files"));
	}
}
