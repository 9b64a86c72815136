// Stand-in for html-textview (org.sufficientlysecure:html-textview), which no Maven repository
// serves. Written from the calls in Fragment_Detail only.
package org.sufficientlysecure.htmltextview

import android.view.View

/** Told of a tap on an <a> link: the link's text and its href. Returns true when it handled the tap. */
fun interface OnClickATagListener {
    fun onClick(widget: View, spannedText: String, href: String?): Boolean
}
