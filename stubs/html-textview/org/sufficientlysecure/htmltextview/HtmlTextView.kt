// Stand-in for html-textview (org.sufficientlysecure:html-textview), which no Maven repository
// serves. Written from the calls in Fragment_Detail only.
package org.sufficientlysecure.htmltextview

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

/** A TextView that renders HTML, with its links reported to an [OnClickATagListener]. */
class HtmlTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs) {

    private var onClickATagListener: OnClickATagListener? = null

    fun setOnClickATagListener(listener: OnClickATagListener?) {
        onClickATagListener = listener
    }

    /** Renders [html]; its <img> sources are asked of [imageGetter] (none shown without one). */
    fun setHtml(html: String, imageGetter: Html.ImageGetter?) {
        val spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, imageGetter, null)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(html, imageGetter, null)
        }
        val text = SpannableStringBuilder(spanned)
        for (urlSpan in text.getSpans(0, text.length, URLSpan::class.java)) {
            val start = text.getSpanStart(urlSpan)
            val end = text.getSpanEnd(urlSpan)
            val flags = text.getSpanFlags(urlSpan)
            text.removeSpan(urlSpan)
            text.setSpan(LinkSpan(urlSpan, text.subSequence(start, end).toString()), start, end, flags)
        }
        movementMethod = LinkMovementMethod.getInstance()
        setText(text)
    }

    /** A link that asks the listener first and opens the URL itself when the listener does not. */
    private inner class LinkSpan(private val urlSpan: URLSpan, private val spannedText: String) : ClickableSpan() {
        override fun onClick(widget: View) {
            if (onClickATagListener?.onClick(widget, spannedText, urlSpan.url) != true) {
                urlSpan.onClick(widget)
            }
        }
    }
}
