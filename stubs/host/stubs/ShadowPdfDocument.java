// Stand-in for android.graphics.pdf.PdfDocument, whose PDF writer is native (Skia) and has no
// Robolectric support: each page is a white bitmap the caller's Canvas draws on, and writeTo hands
// the pages to a served package (Apache PDFBox), one image a page at the page's size in points.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import dalvik.system.CloseGuard;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
	@RealObject private PdfDocument real;
	private final List<Bitmap> pages = new ArrayList<>();

	/** Any non-zero handle: the document counts as open. */
	@Implementation protected long nativeCreateDocument() { return 1; }

	@Implementation
	protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
		Bitmap page = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
		page.eraseColor(Color.WHITE);
		pages.add(page);
		return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
				ClassParameter.from(Canvas.class, new Canvas(page)), ClassParameter.from(PdfDocument.PageInfo.class, info));
	}

	@Implementation protected void finishPage(PdfDocument.Page page) { }

	@Implementation
	protected void writeTo(OutputStream out) throws IOException {
		try (PDDocument pdf = new PDDocument()) {
			for (Bitmap bitmap : pages) {
				int width = bitmap.getWidth(), height = bitmap.getHeight();
				int[] pixels = new int[width * height];
				bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
				BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				image.setRGB(0, 0, width, height, pixels, 0, width);
				PDPage page = new PDPage(new PDRectangle(width, height));
				pdf.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
					content.drawImage(LosslessFactory.createFromImage(pdf, image), 0, 0, width, height);
				}
			}
			pdf.save(out);
		}
	}

	@Implementation
	protected void close() {
		pages.clear();
		((CloseGuard) ReflectionHelpers.getField(real, "mCloseGuard")).close();
	}
}
