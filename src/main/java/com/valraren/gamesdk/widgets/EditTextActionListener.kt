/*
 * Callback for an action click; the view passed may be null.
 */
package com.valraren.gamesdk.widgets

import android.view.View

 interface EditTextActionListener {
    fun onActionClick(v: View?)
}
