/*
 * Runs MainActivity against GraphStandIn, which serves a temporary drive folder in place of the
 * OneDrive service. Before each test the activity starts with no file, signs in and opens plan.dxf
 * from OneDrive. The tests then draw lines, wait for auto-save and read the drive's plan.dxf to
 * see what was uploaded, or turn the drive's lease entry into a folder to force read-only mode.
 */
package bg.zaldalix.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.Host;
import stubs.graph.GraphStandIn;

/** OneDrive through MainActivity: a OneDrive drawing's auto-save, its pending copy, its edit lease. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class OneDriveJobsTest extends JobRun {
	/**
	 * The file holds two lines only, so lines() stays 2 until a drawn line is uploaded.
	 */
	private static final String DXF = String.join("\n", "0", "SECTION", "2", "ENTITIES",
			"0", "LINE", "5", "1A", "8", "0", "10", "0", "20", "0", "30", "0", "11", "100", "21", "0", "31", "0",
			"0", "LINE", "5", "1B", "8", "0", "10", "0", "20", "60", "30", "0", "11", "100", "21", "60", "31", "0",
			"0", "ENDSEC", "0", "EOF", "");
	@Rule public TemporaryFolder temp = new TemporaryFolder();
	private File drive, plan;

	/**
	 * The drive file and the Graph service exist before sign-in, so signing in and opening
	 * plan.dxf can reach them.
	 */
	@Before public void start() throws Exception {
		drive = temp.newFolder("drive");
		plan = write(drive, "plan.dxf", DXF);
		GraphStandIn.start(drive);
		// A new app process: MicrosoftSignIn's static application would keep the last test's context.
		java.lang.reflect.Field application = MicrosoftSignIn.class.getDeclaredField("application");
		application.setAccessible(true);
		application.set(null, null);
		host = Host.start((String) null);
		act("tap OneDrive", "tap Sign in", "tap plan.dxf");
	}

	@After public void stop() { GraphStandIn.stop(); }

	private int lines() throws Exception { return lines(Files.readAllBytes(plan.toPath())); }

	/**
	 * Draws a line between screen points (300, y) and (500, y + 100), and Esc then ends the
	 * command.
	 */
	private void drawLine(int y) { act("tap Draw", "tap Line", "tap 300 " + y, "tap 500 " + (y + 100), "tap Esc"); }

	@Test public void anEditIsAutoSavedAndAFailedUploadIsRetriedFromItsPendingCopy() throws Exception {
		drawLine(700);
		// The four-second wait lets auto-save upload the edit, after which the drive copy holds
		// three lines.
		String report = act("wait 4000");
		assertTrue(report, report.contains("Drawing saved"));
		assertEquals(3, lines());
		// With the service stopped, the next auto-save fails, and the edit is kept as a pending
		// upload listed on the OneDrive page.
		GraphStandIn.stop();
		drawLine(400);
		report = act("wait 4000");
		assertTrue(report, report.contains("Drawing not saved"));
		assertTrue(act("tap Close", "tap Home", "tap OneDrive").contains("Pending OneDrive uploads"));
		// Once the service is back, reopening plan.dxf uploads the pending copy: four lines, the
		// offline one included, and no failure dialog.
		GraphStandIn.start(drive);
		act("tap Refresh", "tap plan.dxf");
		report = act("wait 4000");
		assertTrue(report, report.contains("Drawing saved"));
		assertFalse(report, report.contains("dialog: Drawing not saved"));
		assertEquals(4, lines());
	}

	@Test public void aLeaseHeldOnAnotherDeviceMakesTheDrawingReadOnlyUntilEditingIsRetried() throws Exception {
		// Opening plan.dxf for editing in start() left one drive entry whose name starts with
		// OneDriveSession.PREFIX.
		File lease = drive.listFiles((folder, name) -> name.startsWith(OneDriveSession.PREFIX))[0];
		act("tap File", "tap Close file");
		// mkdir succeeds only because closing the file removed that entry. Recreating it as a
		// folder makes the lease look held elsewhere, so reopening is read-only and Line does not
		// start.
		assertTrue(lease.mkdir());
		String report = act("tap OneDrive", "tap plan.dxf");
		assertTrue(report, report.contains("OneDrive session pending · Read only"));
		assertFalse(act("tap Draw", "tap Line").contains("Line: choose the start point."));
		// Deleting the folder lets Retry editing take the lease again, and Line starts.
		assertTrue(lease.delete());
		report = act("tap File", "tap Retry editing");
		assertFalse(report, report.contains("Read only"));
		assertTrue(act("tap Draw", "tap Line").contains("Line: choose the start point."));
	}
}
