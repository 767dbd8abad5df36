/*
 * Encodes text as a QR code with ZXing and renders it as a black-on-white bitmap. The setters
 * return the generator so calls chain, and each read of qrCode encodes afresh with the current
 * settings.
 */
package uk.org.tellalia.walkreg.ui.tabs.membership.membership

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Builds a square QR code bitmap of the content, 200 dp a side.
 */
class QRCodeGenerator private constructor(private val context: Context) {

    private var mContent: String = ""
    private var mErrorCorrectionLevel: ErrorCorrectionLevel = ErrorCorrectionLevel.L
    /**
     * Quiet-zone width in QR modules, passed as ZXing's MARGIN hint.
     */
    private var mMargin: Int = 4

    fun setContent(content: String): QRCodeGenerator {
        mContent = content
        return this
    }

    fun setErrorCorrectionLevel(level: ErrorCorrectionLevel): QRCodeGenerator {
        mErrorCorrectionLevel = level
        return this
    }

    fun setMargin(margin: Int): QRCodeGenerator {
        mMargin = margin
        return this
    }

    /**
     * Null when the content can't be encoded.
     */
    val qrCode: Bitmap?
        get() {
            // Example: on a density 2.0 screen the requested side is 400 px.
            val size = (200 * context.resources.displayMetrics.density).toInt()
            val hints = mapOf(EncodeHintType.ERROR_CORRECTION to mErrorCorrectionLevel, EncodeHintType.MARGIN to mMargin)
            val matrix = try {
                // ZXing scales the code to fill the requested size, but returns a larger matrix if
                // the code needs more modules than that, so the bitmap can exceed size.
                QRCodeWriter().encode(mContent, BarcodeFormat.QR_CODE, size, size, hints)
            } catch (e: WriterException) {
                return null
            }
            val pixels = IntArray(matrix.width * matrix.height)
            for (y in 0 until matrix.height) {
                for (x in 0 until matrix.width) {
                    // Row-major: pixel (x, y) lands at index y * width + x, the order createBitmap
                    // expects.
                    pixels[y * matrix.width + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
                }
            }
            return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        }

    companion object {
        fun newInstance(context: Context): QRCodeGenerator {
            return QRCodeGenerator(context)
        }
    }
}
