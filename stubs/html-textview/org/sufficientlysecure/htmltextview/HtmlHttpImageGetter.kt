// Stand-in for html-textview (org.sufficientlysecure:html-textview), which no Maven repository
// serves. Written from the calls in Fragment_Detail only.
package org.sufficientlysecure.htmltextview

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.Log
import android.widget.TextView
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * An ImageGetter for http(s) images: each <img> first takes an empty placeholder, the image is
 * downloaded in the background, and the text view is laid out again when it arrives, the image
 * scaled down to the view's width if it is wider.
 */
class HtmlHttpImageGetter(private val textView: TextView) : Html.ImageGetter {

    private val mainHandler = Handler(Looper.getMainLooper())
    private var compressImage = false

    /** With true, images are decoded at a reduced size (a power of two) no wider than the screen. */
    fun enableCompressImage(enable: Boolean) {
        compressImage = enable
    }

    override fun getDrawable(source: String): Drawable {
        val placeholder = UrlDrawable()
        if (source.startsWith("http://", ignoreCase = true) || source.startsWith("https://", ignoreCase = true)) {
            val compress = compressImage
            val maxWidth = textView.resources.displayMetrics.widthPixels
            executor.execute {
                val bitmap = download(source, if (compress) maxWidth else 0)
                if (bitmap != null) {
                    mainHandler.post { show(placeholder, bitmap) }
                }
            }
        }
        return placeholder
    }

    private fun show(placeholder: UrlDrawable, bitmap: Bitmap) {
        val drawable = BitmapDrawable(textView.resources, bitmap)
        var width = drawable.intrinsicWidth
        var height = drawable.intrinsicHeight
        val available = textView.width - textView.paddingLeft - textView.paddingRight
        if (available in 1 until width) {
            height = height * available / width
            width = available
        }
        drawable.setBounds(0, 0, width, height)
        placeholder.drawable = drawable
        placeholder.setBounds(0, 0, width, height)
        // Setting the same text again lays it out with the placeholder's new size.
        textView.text = textView.text
    }

    private fun download(source: String, maxWidth: Int): Bitmap? {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(source).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            val bytes = connection.inputStream.use { it.readBytes() }
            val options = BitmapFactory.Options()
            if (maxWidth > 0) {
                options.inJustDecodeBounds = true
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                var sampleSize = 1
                while (options.outWidth / (sampleSize * 2) >= maxWidth) {
                    sampleSize *= 2
                }
                options.inJustDecodeBounds = false
                options.inSampleSize = sampleSize
            }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        } catch (e: IOException) {
            Log.w(TAG, "Could not load image $source: ${e.message}")
            return null
        } finally {
            connection?.disconnect()
        }
    }

    /** Draws the downloaded image once it is there, and nothing before. */
    private class UrlDrawable : Drawable() {
        var drawable: Drawable? = null

        override fun draw(canvas: Canvas) {
            drawable?.draw(canvas)
        }

        override fun setAlpha(alpha: Int) {
            drawable?.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            drawable?.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    companion object {
        private const val TAG = "HtmlHttpImageGetter"
        private const val TIMEOUT_MS = 10000

        /** Daemon threads, so that pending downloads never keep the process alive. */
        private val executor: ExecutorService = Executors.newFixedThreadPool(2) { runnable ->
            Thread(runnable, TAG).apply { isDaemon = true }
        }
    }
}
