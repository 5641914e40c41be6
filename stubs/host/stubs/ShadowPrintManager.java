// Stand-in for android.print.PrintManager and the print spooler behind it (a device):
// print() runs the adapter's onStart, onLayout and onWrite into a PDF file under
// target/print/, as the spooler would before sending it to a printer, and records that file
// (printed()) so a test or the start can see what was printed.
package stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(PrintManager.class)
public class ShadowPrintManager {
	private static final List<File> printed = new ArrayList<>();

	/** The PDF files the spooler has received, oldest first. */
	public static List<File> printed() { return printed; }

	@Resetter public static void reset() { printed.clear(); }

	@Implementation
	protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
		File spool = new File("target/print");
		spool.mkdirs();
		File file = new File(spool, name.replaceAll("[^\\w.-]", "_") + "-" + System.nanoTime() + ".pdf");
		adapter.onStart();
		adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
			@Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
				ParcelFileDescriptor output;
				try {
					output = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY
							| ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
				} catch (IOException e) { adapter.onFinish(); return; }
				adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(),
						new PrintDocumentAdapter.WriteResultCallback() {
					@Override public void onWriteFinished(PageRange[] pages) { printed.add(file); adapter.onFinish(); }
					@Override public void onWriteFailed(CharSequence error) { file.delete(); adapter.onFinish(); }
					@Override public void onWriteCancelled() { file.delete(); adapter.onFinish(); }
				});
			}
			@Override public void onLayoutFailed(CharSequence error) { adapter.onFinish(); }
			@Override public void onLayoutCancelled() { adapter.onFinish(); }
		}, new Bundle());
		return null;
	}
}
