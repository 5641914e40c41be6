// Stand-in for android.graphics.pdf.PdfRenderer and its Page (the device's PDF renderer, native
// code Robolectric lacks): Apache PDFBox opens the document, counts and
// measures its pages and renders them into the Bitmap (real pixels under NATIVE graphics).
package stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Loads the whole descriptor into PDFBox when constructed; openPage allows one page open at a time
 * through the shared pageOpen flag, and each Page shadow reads its size and renders through its
 * owner's document and renderer, with width and height swapped for pages turned 90 or 270 degrees.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
	@RealObject private PdfRenderer real;
	private ParcelFileDescriptor input;
	private PDDocument document;
	private PDFRenderer renderer;
	private boolean pageOpen;

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException {
		byte[] bytes;
		try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) { bytes = in.readAllBytes(); }
		try { document = Loader.loadPDF(bytes); }
		catch (InvalidPasswordException e) { throw new SecurityException("password required or incorrect password"); }
		this.input = input;
		renderer = new PDFRenderer(document);
	}

	/**
	 * Unlike Android, which throws IllegalStateException after close, this reads the document that
	 * close sets to null.
	 */
	@Implementation protected int getPageCount() { return document.getNumberOfPages(); }

	@Implementation
	protected PdfRenderer.Page openPage(int index) {
		if (document == null) throw new IllegalStateException("Already closed");
		if (pageOpen) throw new IllegalStateException("Current page not closed");
		if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
		pageOpen = true;
		PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
				ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
		((Page) Shadow.extract(page)).open(this, index);
		return page;
	}

	/**
	 * Unlike Android, closing twice or with a page still open does not throw here.
	 */
	@Implementation
	protected void close() {
		try { if (document != null) document.close(); if (input != null) input.close(); }
		catch (IOException ignored) { }
		document = null; input = null;
	}

	@Implements(PdfRenderer.Page.class)
	public static class Page {
		private ShadowPdfRenderer owner;
		private int index, width, height;

		@Implementation protected void __constructor__(PdfRenderer outer, int index) { }

		void open(ShadowPdfRenderer owner, int index) {
			this.owner = owner; this.index = index;
			PDPage page = owner.document.getPage(index);
			boolean turned = page.getRotation() % 180 != 0;
			width = Math.round(turned ? page.getCropBox().getHeight() : page.getCropBox().getWidth());
			height = Math.round(turned ? page.getCropBox().getWidth() : page.getCropBox().getHeight());
		}

		@Implementation protected int getWidth() { return width; }
		@Implementation protected int getHeight() { return height; }

		/** Draws the page over the bitmap: by the matrix (points to pixels) when given, else
		 *  stretched over the whole bitmap. PdfSource passes no clip. */
		@Implementation
		protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
			// Clip and mode are ignored here, unlike Android, which limits drawing to the clip and
			// checks the mode.
			int w = destination.getWidth(), h = destination.getHeight();
			Matrix matrix = transform;
			if (matrix == null) {
				matrix = new Matrix();
				matrix.setScale(w / (float) width, h / (float) height);
			}
			float[] m = new float[9];
			matrix.getValues(m);
			int[] pixels = new int[w * h];
			destination.getPixels(pixels, 0, w, 0, 0, w, h);
			// Drawn on a clear layer, then over the bitmap: the page paints only its content.
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			image.setRGB(0, 0, w, h, pixels, 0, w);
			BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = layer.createGraphics();
			g.setBackground(new Color(0, true)); // PDFBox clears the page with this; black by default
			g.transform(new AffineTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y], m[Matrix.MSKEW_X],
					m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]));
			try { owner.renderer.renderPageToGraphics(index, g); }
			catch (IOException e) { throw new IllegalStateException("Cannot render page " + index, e); }
			finally { g.dispose(); }
			Graphics2D over = image.createGraphics();
			over.drawImage(layer, 0, 0, null);
			over.dispose();
			image.getRGB(0, 0, w, h, pixels, 0, w);
			destination.setPixels(pixels, 0, w, 0, 0, w, h);
		}

		@Implementation protected void close() { owner.pageOpen = false; }
	}
}
