/*
 * The host's PdfRenderer: a stand-in for android.graphics.pdf.PdfRenderer and its Page, registered
 * as Robolectric shadows (src/test/resources/robolectric.properties), because Robolectric's own
 * PdfRenderer can't open a file on SDK 35. Apache PDFBox reads and draws the pages. Only what
 * PdfActivity calls: the page count, each page's size in points, and drawing a page into a bitmap.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class HostPdfRenderer {

    @RealObject
    private PdfRenderer real;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // There is no check on the index or for a page already open, where Android's PdfRenderer
        // throws in both cases.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class Page {

        private HostPdfRenderer renderer;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer outer, int index) {
            this.renderer = Shadow.extract(outer);
            this.index = index;
        }

        private PDRectangle box() {
            return renderer.document.getPage(index).getCropBox();
        }

        @Implementation
        protected int getWidth() {
            return Math.round(box().getWidth());
        }

        @Implementation
        protected int getHeight() {
            return Math.round(box().getHeight());
        }

        /** Draws the whole page over the bitmap's pixels, scaled to the bitmap's size. */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) throws IOException {
            // Clip, transform and render mode are ignored, and the page is always stretched over
            // the whole bitmap, which Android does only when clip and transform are both null.
            int w = destination.getWidth(), h = destination.getHeight();
            BufferedImage page = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = page.createGraphics();
            graphics.setBackground(new java.awt.Color(0, true));
            new PDFRenderer(renderer.document).renderPageToGraphics(index, graphics,
                    w / box().getWidth(), h / box().getHeight());
            graphics.dispose();
            int[] pixels = new int[w * h];
            destination.getPixels(pixels, 0, w, 0, 0, w, h);
            BufferedImage under = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            under.setRGB(0, 0, w, h, pixels, 0, w);
            graphics = under.createGraphics();
            graphics.drawImage(page, 0, 0, null);
            graphics.dispose();
            destination.setPixels(under.getRGB(0, 0, w, h, pixels, 0, w), 0, w, 0, 0, w, h);
        }

        /**
         * This is empty, so a page never counts as closed.
         */
        @Implementation
        protected void close() {
        }
    }
}
