/*
 * Builds a three-page PDF with PDFBox, opens it through PdfFiles.intent in a stubs.Host session
 * and drives the viewer by the labels a person would tap. Navigation is checked first: Next,
 * Previous and a jump to the last page through the page label. Then Print, Share file and Save As
 * must each hand on bytes identical to the saved file. Last, opening a DXF from the same File menu
 * must switch to MainActivity.
 */
package bg.zaldalix.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;
import stubs.ShadowPrintManager;

@RunWith(RobolectricTestRunner.class)
public class PdfActivityTest {
	@Test public void pagesPrintShareSaveAndOpen() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File pdf = new File(context.getFilesDir(), "plan.pdf");
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage(PDRectangle.A4));
			document.addPage(new PDPage(PDRectangle.A3));
			document.addPage(new PDPage(PDRectangle.A4));
			document.save(pdf);
		}
		// The reference bytes are read once, right after saving; print, share and save-as must
		// each reproduce them exactly, so any re-encoding of the PDF on its way out fails the
		// test.
		byte[] bytes = Files.readAllBytes(pdf.toPath());
		Host host = Host.start(PdfFiles.intent(context, Uri.fromFile(pdf), "plan.pdf"));
		assertTrue(host.screen().contains("Page 1 of 3"));
		// Page 2 was added as A3 while pages 1 and 3 are A4, so its size line is what one Next
		// should bring up.
		assertTrue(host.act("tap Next page").contains("297.0 × 420.2 mm"));
		assertTrue(host.act("tap Previous page").contains("Page 1 of 3"));
		// Tapping the page label and then "Page 3" is expected to jump straight to the last page
		// without stepping through page 2.
		host.act("tap Page 1 of 3");
		assertTrue(host.act("tap Page 3").contains("Page 3 of 3"));

		host.act("tap File");
		host.act("tap Print");
		assertArrayEquals(bytes, Files.readAllBytes(ShadowPrintManager.printed().get(0).toPath()));

		host.act("tap File");
		host.act("tap Share file");
		// The share is expected to leave as a chooser whose EXTRA_INTENT carries the PDF MIME type
		// and a stream URI that opens through the content resolver.
		Intent chooser = host.sent().get(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", send.getType());
		try (InputStream shared = context.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
			assertArrayEquals(bytes, shared.readAllBytes());
		}

		File copy = new File(context.getFilesDir(), "copy.pdf");
		host.act("tap File");
		host.act("tap Save As");
		assertTrue(host.act("pick " + copy).contains("File saved"));
		assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));

		File dxf = new File(context.getFilesDir(), "plan.dxf");
		// A DXF with only an empty ENTITIES section and EOF is enough here, since the test checks
		// only which activity takes over the open.
		Files.write(dxf.toPath(), "0\nSECTION\n2\nENTITIES\n0\nENDSEC\n0\nEOF\n".getBytes());
		host.act("tap File");
		host.act("tap Open");
		assertTrue(host.act("pick " + dxf).contains("activity: MainActivity"));
	}
}
