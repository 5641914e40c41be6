// The start, run by stubs/start through surefire: starts the Graph stand-in
// on target/start/drive (the OneDrive), then MainActivity through Host with the drawing given
// (property start.drawing), and performs the action lines of the file in property start.actions,
// printing the report after each.
package stubs;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stubs.graph.GraphStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class StartRun {
	@After public void stop() { GraphStandIn.stop(); }

	@Test public void run() throws Exception {
		File drive = new File("target/start/drive");
		GraphStandIn.start(drive);
		String drawing = System.getProperty("start.drawing", "");
		Host host = Host.start(drawing.isEmpty() ? null : drawing);
		android.view.View screen = host.activity().getWindow().getDecorView();
		System.out.print("== start" + (drawing.isEmpty() ? "" : " " + drawing) + " (screen " + screen.getWidth() + " × "
				+ screen.getHeight() + " px)\n" + host.act("") + "\n");
		String actions = System.getProperty("start.actions", "");
		if (actions.isEmpty()) return;
		for (String line : Files.readAllLines(new File(actions).toPath())) {
			if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
			System.out.print("== " + line.trim() + "\n" + host.act(line) + "\n");
		}
	}
}
