// Stands in for android.graphics.pdf.PdfRenderer (Robolectric has no working one): shadows of it and
// of its Page hand the work to Apache PDFBox and copy the rendered page into the given Bitmap.
package stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject lateinit var real: PdfRenderer
    lateinit var doc: PDDocument

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        System.setProperty("java.awt.headless", "true")
        val stream = FileInputStream(input.fileDescriptor) // not closed: that would close input
        stream.channel.position(0)
        doc = Loader.loadPDF(stream.readBytes())
    }

    @Implementation fun getPageCount(): Int = doc.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until doc.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))
    }

    @Implementation fun close() = doc.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var owner: ShadowPdfRenderer
    private var index = 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        owner = Shadow.extract(renderer)
        this.index = index
    }

    private val box get() = owner.doc.getPage(index).cropBox

    @Implementation fun getWidth() = box.width.toInt()
    @Implementation fun getHeight() = box.height.toInt()
    @Implementation fun close() {}

    /** Draws the whole page scaled to the bitmap (clip and transform are ignored). */
    @Implementation
    fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
        val w = bitmap.width
        val h = bitmap.height
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.background = Color.WHITE // PDFBox clears the page with it
        PDFRenderer(owner.doc).renderPageToGraphics(index, g, w / box.width, h / box.height)
        g.dispose()
        bitmap.setPixels(img.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h)
    }
}
