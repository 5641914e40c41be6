/*
 * Drives MainActivity through the JobRun harness. act runs scripted actions such as "tap", "drag",
 * "type", "pick" and "wait", and returns a report string that the tests search. Each test opens
 * the DXF below from its own temporary folder, performs one job and checks the report, the loaded
 * DrawingData or the view state. at(x, y) yields a three-word action for a model point whose
 * second and third words are screen coordinates, so the tests split it to build drags between
 * model points.
 */
package bg.zaldalix.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

/** The jobs, one short run each, through MainActivity as a person would use it (stubs.Host). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends JobRun {
	/**
	 * Model lines 1A (0,0)-(100,0) on Walls and 1B (0,60)-(100,60), a circle below them (so the lines
	 * sit where the cursor, 56 dp above the finger, reaches), a block Box and a layout Sheet A.
	 */
	private static final String DXF = String.join("\n",
			"0", "SECTION", "2", "TABLES", "0", "TABLE", "2", "LAYER", "70", "2",
			"0", "LAYER", "5", "10", "2", "0", "70", "0", "62", "7", "6", "Continuous",
			"0", "LAYER", "5", "11", "2", "Walls", "70", "0", "62", "1", "6", "Continuous",
			"0", "ENDTAB", "0", "ENDSEC",
			"0", "SECTION", "2", "BLOCKS", "0", "BLOCK", "5", "20", "2", "Box", "70", "0", "10", "0", "20", "0", "30", "0",
			"0", "LINE", "5", "21", "8", "0", "10", "0", "20", "0", "30", "0", "11", "5", "21", "5", "31", "0",
			"0", "ENDBLK", "0", "ENDSEC",
			"0", "SECTION", "2", "ENTITIES",
			"0", "LINE", "5", "1A", "8", "Walls", "10", "0", "20", "0", "30", "0", "11", "100", "21", "0", "31", "0",
			"0", "LINE", "5", "1B", "8", "0", "10", "0", "20", "60", "30", "0", "11", "100", "21", "60", "31", "0",
			"0", "CIRCLE", "5", "1D", "8", "0", "10", "50", "20", "-60", "30", "0", "40", "5",
			"0", "LINE", "5", "1C", "67", "1", "330", "R1", "8", "0", "10", "0", "20", "0", "30", "0", "11", "200", "21", "100", "31", "0",
			"0", "ENDSEC",
			"0", "SECTION", "2", "OBJECTS", "0", "LAYOUT", "5", "30", "100", "AcDbLayout", "1", "Sheet A", "71", "1", "330", "R1",
			"0", "ENDSEC", "0", "EOF", "");

	/**
	 * JUnit builds a new instance for each test, so each test gets a fresh temporary folder for
	 * the drawing it opens and the files it saves.
	 */
	private final File folder = folder();

	private static File folder() {
		// Wraps the checked IOException so the call can sit in a field initializer.
		try { return Files.createTempDirectory("main-activity").toFile(); }
		catch (java.io.IOException e) { throw new IllegalStateException(e); }
	}

	/**
	 * Opens the shared DXF from this test's folder; the reports that follow name plan.dxf.
	 */
	private Host open() throws Exception { return open(folder, DXF); }

	/** Objects shown: undo hides an added object rather than dropping it. */
	private int shown() {
		// Counting isOwnerVisible rather than objects.length matters after undo, because the
		// hidden object stays in the array.
		int count = 0;
		for (int i = 0; i < data().objects.length; i++) if (data().isOwnerVisible(i)) count++;
		return count;
	}

	@Test
	public void opensADxfAndMeasuresASnappedDistance() throws Exception {
		assertTrue(open().act("wait 100").contains("plan.dxf"));
		// Three objects load: 1A, 1B and the circle. 1C carries group code 67 = 1, which puts it
		// in paper space, so it is not among the model-space objects.
		assertEquals(3, data().objects.length);
		// Picks near (1, 1) and (99, 1) snap to 1A's endpoints (0, 0) and (100, 0), which is why
		// the distance is exactly 100 rather than 98.
		act("tap Measure", "tap Distance", at(1, 1));
		assertTrue(act(at(99, 1)).contains("Distance: 100.0000"));
	}

	@Test
	public void pansFitsAndTurnsTheView() throws Exception {
		open();
		CadView.ViewState fitted = view().snapshot();
		// In Select mode a drag pans the view, and Fit must then restore the fitted pan.
		act("tap Select", "drag 100 250 160 280");
		assertNotEquals(fitted.panX, view().snapshot().panX, 1e-3);
		act("tap Fit");
		assertEquals(fitted.panX, view().snapshot().panX, 1e-3);
		act("tap Views", "tap Isometric");
		assertEquals(-60, view().snapshot().pitch, 1e-3);
	}

	@Test
	public void selectsByTapAndByWindow() throws Exception {
		open();
		// A tap on (50, 0) hits 1A, and the report lists its handle.
		assertTrue(act(at(50, 0)).contains("Handle: 1A"));
		// Esc clears the selection. Two taps at (50, 30), midway between the lines and away from
		// every object, enter window selection mode.
		act("tap Esc", at(50, 30), at(50, 30));
		assertTrue(view().isWindowSelectionMode());
		// The window from (-10, 70) to (110, -10) encloses both lines but not the circle centred
		// at (50, -60), hence a cardinality of 2.
		String[] from = at(-10, 70).split(" "), to = at(110, -10).split(" ");
		act("drag " + from[1] + " " + from[2] + " " + to[1] + " " + to[2]);
		assertEquals(2, view().selection().cardinality());
	}

	@Test
	public void drawsALineAndATextThenUndoesAndRedoes() throws Exception {
		open();
		// The new line makes four objects, and the text then makes a fifth.
		act("tap Draw", "tap Line", at(20, 20), at(80, 40));
		assertEquals(4, data().objects.length);
		act("tap Esc", "tap Draw", "tap Text", at(50, 30));
		assertTrue(act("type Hello", "tap OK").contains("plan.dxf •"));
		assertEquals(Arrays.asList("Hello"), Arrays.asList(data().texts));
		act("tap Undo");
		assertEquals(4, shown());
		act("tap Redo");
		assertEquals(5, shown());
	}

	@Test
	public void movesRotatesByATypedAngleAndCopiesAndPastes() throws Exception {
		open();
		// A tap on (50, 60) selects 1B, and Move takes its left endpoint (0, 60) as the base
		// point.
		act(at(50, 60), "tap Edit", "tap Move", at(0, 60));
		String[] from = at(0, 60).split(" "), to = at(0, 0).split(" ");
		// The drag carries the base point to (0, 0). to[0] is the verb that at() produced, so the
		// last act repeats that action at the destination to place the move.
		act("drag " + from[1] + " " + from[2] + " " + to[1] + " " + to[2]);
		assertTrue(act(to[0] + " " + to[1] + " " + to[2]).contains("1"));
		// After the move 1B lies over 1A, and the rotate about (0, 0) by the typed 90 reports one
		// object.
		act("tap Esc", at(50, 0), "tap Edit", "tap Rotate", at(0, 0));
		assertTrue(act("type 90", "tap OK").contains("Rotated: 1"));
		// Copy takes (0, 0) as the base point, and the paste at (50, 30) adds a fourth object to
		// the three loaded.
		act("tap Edit", "tap Copy", at(0, 0));
		assertTrue(act("tap Edit", "tap Paste", at(50, 30)).contains("Pasted: 1"));
		assertEquals(4, data().objects.length);
	}

	@Test
	public void changesAPropertyAndALayer() throws Exception {
		open();
		// Selects 1B and opens its properties.
		act(at(50, 60), "tap Properties");
		// Applied through the activity's CadProperties.Editor, then described again from the edit.
		assertTrue(act("tap ByLayer", "tap Red").contains("Color | ACI 1"));
		assertTrue(data().hasEdits());
		// Toggling the visibility of Walls and applying sets the OFF bit in layerFlags[1], since
		// Walls is the second layer in the table after layer 0.
		act("tap Esc", "tap Layers", "tap Visibility: Walls", "tap Apply");
		assertEquals(LayerEditor.OFF, data().layerFlags[1] & LayerEditor.OFF);
	}

	@Test
	public void insertsABlockAndShowsAnotherSpace() throws Exception {
		open();
		// Insert places the Box block at (50, 30) as a fourth object.
		act("tap Blocks", "tap Insert");
		assertTrue(act(at(50, 30)).contains("Block inserted"));
		assertEquals(4, data().objects.length);
		// Switching to Sheet A makes its LAYOUT handle, 30, the active space.
		act("tap Model / Layout", "tap Sheet A");
		assertEquals("30", data().activeSpace);
	}

	@Test
	public void printsAndSharesALayoutAsPdf() throws Exception {
		open();
		assertTrue(act("tap Model / Layout", "tap Print: Sheet A").contains("printed: "));
		act("tap Model / Layout", "tap Share: Sheet A");
		// The share goes out as a chooser whose EXTRA_INTENT holds the PDF intent.
		Intent shared = host.sent().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", shared.getType());
		// The space in "Sheet A" is percent-encoded in the shared URI, hence Sheet%20A.pdf.
		assertTrue(shared.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("Sheet%20A.pdf"));
	}

	@Test
	public void aSnapSettingChangesWhatMeasureSnapsTo() throws Exception {
		open();
		// Before the setting changes, the second pick does not land on the midpoint, so the
		// distance starts 51.0.
		act("tap Measure", "tap Distance", at(1, 1));
		assertTrue(act(at(51, 2)).contains("Distance: 51.0"));
		// Enabling Midpoint in the snap settings makes (51, 2) snap to 1A's midpoint (50, 0),
		// giving exactly 50 from (0, 0).
		act("tap Esc", "tap Settings", "tap 3 active", "tap Midpoint", "tap Done");
		act("tap Measure", "tap Distance", at(1, 1));
		assertTrue(act(at(51, 2)).contains("Distance: 50.0000"));
	}

	@Test
	public void savesAsDxfAndReopensFromRecents() throws Exception {
		open();
		// The drawn line makes the saved drawing differ from plan.dxf before Save As writes DXF to
		// out.dxf.
		act("tap Draw", "tap Line", at(20, 20), at(80, 40), "tap File", "tap Save As", "tap DXF");
		File out = new File(folder, "out.dxf");
		assertTrue(act("pick " + out).contains("Drawing saved"));
		assertEquals(5, lines(Files.readAllBytes(out.toPath())));
		act("tap File", "tap Share file");
		Intent shared = host.sent().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/vnd.dxf", shared.getType());
		// The same lines() count read from the shared stream shows that Share file sends what was
		// saved.
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(shared.getParcelableExtra(Intent.EXTRA_STREAM))) {
			assertEquals(5, lines(in.readAllBytes()));
		}
		// Reopening plan.dxf from the home screen gives back the three original objects, so Save
		// As left the source file unchanged.
		act("tap Home", "tap plan.dxf");
		assertEquals(3, data().objects.length);
	}

	@Test
	public void reopensWithAnXrefFolder() throws Exception {
		open();
		// Picking this test's folder as the XREF folder reopens the drawing, and the home screen
		// then names the folder setting.
		act("tap References", "tap XREF folder");
		assertTrue(act("pick " + folder).contains("plan.dxf"));
		assertTrue(act("tap Home").contains("Files · XREF folder"));
	}

	@Test
	public void newFileOpensAnEmptyDrawing() {
		// Host.start with no file opens no drawing; New file then gives Drawing.dxf with no
		// objects.
		host = Host.start((String) null);
		assertTrue(act("tap New file").contains("Drawing.dxf"));
		assertEquals(0, data().objects.length);
	}

	@Test
	public void showsAndCopiesThePreviousCrashReport() throws Exception {
		// Each test's app is a new process, but statics outlive a test here: the handler is installed again.
		Field installed = CrashReports.class.getDeclaredField("installed");
		// setAccessible lets reflection write the private field, and the null target works because
		// the field is static.
		installed.setAccessible(true);
		installed.set(null, false);
		host = Host.start((String) null);
		// Posting a throwing Runnable to the decor view raises the exception on the main looper,
		// and after the wait the report appears in a dialog.
		host.activity().getWindow().getDecorView().post(() -> { throw new IllegalStateException("boom at Main"); });
		assertTrue(act("wait 100").contains("dialog: Report from the previous shutdown"));
		// Copy the report must put the exception's text on the clipboard.
		act("tap Copy the report");
		ClipboardManager clipboard = (ClipboardManager) host.activity().getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("boom at Main"));
	}
}
