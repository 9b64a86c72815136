/*
 * Adds a tappable end icon to a Material text field: setActionIconId places the drawable, and
 * onTouchEvent hands touches in the icon's area to the listener instead of the text.
 */
package com.valraren.gamesdk.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import com.google.android.material.textfield.TextInputEditText

/**
 * A TextInputEditText with an action icon at its end (set with setActionIconId). Lifting a finger
 * on the icon calls the EditTextActionListener set with setListener; touches elsewhere edit the
 * text as usual.
 */
class ActionTextInputEditText : TextInputEditText {
    /**
     * When this is null, taps on the icon are still swallowed but nothing is called.
     */
    private var listener: EditTextActionListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Shows the drawable with this resource id at the end of the field, replacing any other end
     * drawable.
     */
    fun setActionIconId(iconId: Int) {
        val drawables = compoundDrawablesRelative
        // Relative drawables are ordered start, top, end, bottom; index 2 is replaced and the rest
        // are kept.
        setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], AppCompatResources.getDrawable(context, iconId), drawables[3])
    }

    fun setListener(listener: EditTextActionListener?) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The icon area counts only while an end drawable is set; without one, every touch edits
        // as usual.
        if (compoundDrawablesRelative[2] != null && isOnActionIcon(event.x)) {
            if (event.action == MotionEvent.ACTION_UP) {
                listener?.onActionClick(this)
            }
            // Down and move events on the icon are consumed too, so a tap there never moves the
            // cursor.
            return true
        }
        return super.onTouchEvent(event)
    }

    /**
     * The icon and its padding fill the end of the view: the right side, or the left one in a
     * right-to-left layout.
     */
    private fun isOnActionIcon(x: Float): Boolean {
        // totalPaddingRight covers the drawable, its drawable padding and the view's padding; in a
        // 400 px view with 60 of these, x from 340 hits the icon.
        return if (layoutDirection == View.LAYOUT_DIRECTION_RTL) x <= totalPaddingLeft else x >= width - totalPaddingRight
    }
}
