package bg.zaldalix.viewer;

import android.opengl.Matrix;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import stubs.Host;

/** What the job tests share: MainActivity run through stubs.Host, and the steps they take on it. */
abstract class JobRun {
	Host host;

	/** Writes the text as the named file in the folder (made if missing). */
	static File write(File folder, String name, String text) throws IOException {
		folder.mkdirs();
		File file = new File(folder, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
		return file;
	}

	/** The LINE records in a DXF file's bytes. */
	static int lines(byte[] dxf) {
		return new String(dxf, StandardCharsets.US_ASCII).split("\nLINE\n", -1).length - 1;
	}

	/** Starts on the DXF, written as plan.dxf in the folder. */
	Host open(File folder, String dxf) throws IOException {
		host = Host.start(write(folder, "plan.dxf", dxf).getPath());
		return host;
	}

	/** Runs the lines and returns the last report. */
	String act(String... lines) {
		String report = "";
		for (String line : lines) report = host.act(line);
		return report;
	}

	CadView view() { return find(host.activity().getWindow().getDecorView()); }

	private static CadView find(View view) {
		if (view instanceof CadView) return (CadView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				CadView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}

	DrawingData data() { return view().frame.data; }

	/** A tap whose picking cursor lands on the world point (the cursor sits 56 dp above the finger). */
	String at(double x, double y) {
		CadView view = view();
		DrawingData d = view.frame.data;
		float[] clip = new float[4];
		Matrix.multiplyMV(clip, 0, view.frame.matrix, 0, new float[]{(float) ((x - d.worldCenterX) / d.worldScale),
				(float) ((y - d.worldCenterY) / d.worldScale), (float) (-d.worldCenterZ / d.worldScale), 1}, 0);
		return String.format(Locale.ROOT, "tap %.1f %.1f", (clip[0] / clip[3] + 1) * view.getWidth() / 2,
				(1 - clip[1] / clip[3]) * view.getHeight() / 2 + view.cursorOffsetPx());
	}
}
