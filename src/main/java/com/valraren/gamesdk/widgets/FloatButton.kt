/*
 * Shows a draggable button in a window added through the activity's WindowManager, floating over
 * the activity. Touches on the inner image drive it. A drag moves the window by editing the shared
 * layout params, and a short touch counts as a click that centers the button at the top and calls
 * the listener. Each release starts a five-second timer that dims the image, then a three-second
 * timer that snaps the button half off the nearest screen edge. The params, both timers and the
 * window manager are shared by the touch handler and every positioning method, so cleanResources
 * must come last because it drops the window manager they all dereference.
 */
package com.valraren.gamesdk.widgets

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.CountDownTimer
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R
import kotlin.math.abs

@SuppressLint("NewApi")
class FloatButton(activity: Activity) : FrameLayout(activity) {
    var chatheadImageView: ImageView
    /**
     * Points at this view, which is what gets added, moved and removed from the window;
     * cleanResources sets it to null, after which hide and show would throw.
     */
    var chatHeadView: FloatButton? = null
    /**
     * Window layout shared by the touch handler and every positioning method; x and y are pixel
     * offsets of the window, and changes only show after updateViewLayout.
     */
    var params: WindowManager.LayoutParams
    var isDestroyView = false
    var displayMetrics: DisplayMetrics? = null
    var windowManager: WindowManager? = null
    var onChatHeadListener: ChatHeadListener? = null
    /**
     * Given in dp here and turned into pixels in init, e.g. 50 at density 2 becomes 100; half of
     * it is how far the button hangs past an edge.
     */
    var buttonSize = 50
    var density = 0f

    /**
     * Started only when fiveTimer finishes; when it ends the button snaps to an edge.
     */
    var threeTimer: CountDownTimer
    /**
     * Started on each release; it dims the image and then starts threeTimer, so an untouched
     * button snaps about eight seconds after release.
     */
    var fiveTimer: CountDownTimer

    /**
     * Refreshes the one shared DisplayMetrics on every call, so a rotation is picked up; needs
     * windowManager, so it throws after cleanResources.
     */
    fun getDisplayWidth(): Int {
        if (displayMetrics == null) displayMetrics = DisplayMetrics()
        windowManager!!.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics!!.widthPixels
    }

    val displayHeight: Int
        get() {
            if (displayMetrics == null) displayMetrics = DisplayMetrics()
            windowManager!!.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics!!.heightPixels
        }


    /**
     * A null listener is ignored, so a listener once set cannot be cleared here.
     */
    fun setOnChatheadClickListener(listener: ChatHeadListener?) {
        if (listener != null) {
            onChatHeadListener = listener
        }
    }

    init {
        chatHeadView = this
        windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT)
        // Replaces the type passed to the constructor just above.
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        // This later gravity is the one kept, so x and y count from the top-left corner.
        params.gravity = Gravity.TOP or Gravity.LEFT
        params.x = 0
        params.y = 150

        val inflater =
            activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.float_button_layout, this, true)
        chatheadImageView = findViewById(R.id.chathead_imageview)
        // The layout takes the image's starting alpha; dimming halves it and restoring copies it
        // back to the image.
        this.alpha = (chatheadImageView.alpha)
        chatheadImageView.setImageResource(R.drawable.ic_profile)
        val padding = Utils.convertDPToPixels(activity, 4)
        chatheadImageView.setPadding(padding, padding, padding, padding)
        chatheadImageView.scaleType = ImageView.ScaleType.FIT_XY
        density = activity.resources.displayMetrics.density
        buttonSize = (buttonSize * density).toInt()
        threeTimer = object : CountDownTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                setPositionToEdge()
            }
        }
        fiveTimer = object : CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                chatheadImageView.alpha = alpha / 2f
                invalidate()
                threeTimer.start()
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The button starts dimmed, though no timer runs until the first release.
            chatheadImageView.alpha = alpha / 2f
        }
        // Attaches the view at once, so the button appears as soon as it is constructed.
        windowManager!!.addView(chatHeadView, params)
        setListeners()
    }

    private fun setListeners() {
        chatheadImageView.setOnClickListener { onChatHeadListener?.onClick(chatHeadView) }
        chatheadImageView.setOnTouchListener(object : View.OnTouchListener {
            // Window position and raw finger position at ACTION_DOWN; moves are applied as offsets
            // from them.
            private var initialX = 0
            private var initialY = 0
            private var initialTouchX = 0f
            private var initialTouchY = 0f
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        initialX = params.x
                        initialY = params.y
                        initialTouchX = event.rawX
                        initialTouchY = event.rawY
                        // A new touch stops the idle sequence of the last release
                        fiveTimer.cancel()
                        threeTimer.cancel()
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            chatheadImageView.alpha = alpha
                        }
                        invalidate()
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        fiveTimer.start()
                        // Click test compares the image area with an area grown by how far the
                        // finger went. For a 100×100 image and a move of 3 px in x and 4 px in y,
                        // 103×104 = 10712 differs by 712, a click; a pure 11 px move in x differs
                        // by 1100, a drag.
                        val Xdiff = chatheadImageView.width + abs(event.rawX - initialTouchX).toInt()
                        val Ydiff = chatheadImageView.height + abs(event.rawY - initialTouchY).toInt()
                        val beforeTouch = chatheadImageView.width * chatheadImageView.height
                        val afterTouch = Xdiff * Ydiff

                        // A small change in the touched area counts as a click
                        val Diff = abs(afterTouch - beforeTouch)
                        if (Diff <= 1000) {
                            moveToTop()
                            v.performClick()
                            return false
                        }
                        // After a drag, the button is clamped only if its corner ended left of or
                        // above the screen, or more than half a button short of the right or
                        // bottom edge.
                        if (params.x < 0 || params.x > getDisplayWidth() - buttonSize / 2 || params.y < 0 || params.y > displayHeight - buttonSize / 2) {
                            alignView()
                        }
                        return true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Raw screen coordinates are used because the view moves under the finger,
                        // so view-relative ones would shift during the drag.
                        params.x = initialX + (event.rawX - initialTouchX).toInt()
                        params.y = initialY + (event.rawY - initialTouchY).toInt()
                        try {
                            // Exceptions from the update are dropped, so a failed move is simply
                            // skipped.
                            windowManager!!.updateViewLayout(chatHeadView, params)
                        } catch (e: Exception) {
                        }
                        return true
                    }
                }
                // Other actions, such as ACTION_CANCEL, are not handled and leave the idle timers
                // stopped.
                return false
            }
        })
    }

    /**
     * Picks the screen quarter holding the window's corner, compares its distance to the nearer
     * side edge with its distance to the nearer top or bottom edge, and moves it to the closer
     * one, half hidden. On a 1080×1920 screen with a 100 px button, x 100 and y 300 is in the
     * top-left quarter; 100 is not above 300, so x becomes -50 and y stays.
     */
    fun setPositionToEdge() {
        if (params.x < getDisplayWidth() / 2) {
            if (params.y < displayHeight / 2) {
                if (params.x > params.y) {
                    params.y = -buttonSize / 2
                } else {
                    params.x = -buttonSize / 2
                }
            } else if (params.y >= displayHeight / 2) {
                // Distance to the bottom edge is displayHeight - y.
                if (params.x > displayHeight - params.y) {
                    params.y = displayHeight - buttonSize / 2
                } else {
                    params.x = -buttonSize / 2
                }
            }
        } else if (params.x >= getDisplayWidth() / 2) {
            if (params.y < displayHeight / 2) {
                // Distance to the right edge is the width minus x.
                if (getDisplayWidth() - params.x > params.y) {
                    params.y = -buttonSize / 2
                } else {
                    params.x = getDisplayWidth() - buttonSize / 2
                }
            } else if (params.y >= displayHeight / 2) {
                if (getDisplayWidth() - params.x > displayHeight - params.y) {
                    params.y = displayHeight - buttonSize / 2
                } else {
                    params.x = getDisplayWidth() - buttonSize / 2
                }
            }
        }
        try {
            windowManager!!.updateViewLayout(chatHeadView, params)
        } catch (e: Exception) {
        }
    }

    /**
     * Clamps each axis on its own: past the left or top by more than half a button, it is set to
     * hang half off that edge; beyond width minus two buttons, or height minus one button, it is
     * set to hang half off the right or bottom.
     */
    fun alignView() {
        if (params.x < -buttonSize / 2) {
            params.x = -buttonSize / 2
        } else if (params.x > getDisplayWidth() - buttonSize * 2) {
            params.x = getDisplayWidth() - buttonSize / 2
        }
        if (params.y < -buttonSize / 2) {
            params.y = -buttonSize / 2
        } else if (params.y > displayHeight - buttonSize) {
            params.y = displayHeight - buttonSize / 2
        }
        try {
            windowManager!!.updateViewLayout(chatHeadView, params)
        } catch (e: Exception) {
        }
    }

    /**
     * Restores full alpha; the fiveTimer started by the same release still dims it later. With a
     * 1080 px width and 100 px button, x = 490 centers it at the top.
     */
    fun moveToTop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) this.chatheadImageView.alpha = this.alpha
        invalidate()
        params.x = (getDisplayWidth() - buttonSize) / 2
        params.y = 0
        try {
            windowManager!!.updateViewLayout(chatHeadView, params)
        } catch (e: Exception) {
        }
    }

    /**
     * Only visibility changes; the window stays attached and the timers keep running, so a hidden
     * button can still snap to an edge.
     */
    fun hide() {
        chatHeadView!!.visibility = View.GONE
    }

    fun show() {
        chatHeadView!!.visibility = View.VISIBLE
    }

    fun cleanResources() {
        // The idle timers would move a button that is gone
        fiveTimer.cancel()
        threeTimer.cancel()
        // Nulling both afterwards makes a second call skip the removal; any later call that reads
        // the display size or moves the button will throw.
        if (windowManager != null) {
            if (chatHeadView != null) {
                try {
                    windowManager!!.removeView(chatHeadView)
                    Log.i("Button", "Remove button")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            windowManager = null
            chatHeadView = null
        }
    }

    /**
     * An interface for any class wishing to register a click listener on this
     * chatHead view
     */
    interface ChatHeadListener {
        /**
         * Receives chatHeadView, which is null once cleanResources has run.
         */
        fun onClick(button: FloatButton?)
    }
}
