package com.payu.ui.model.widgets

import android.app.Activity
import android.graphics.Color
import android.graphics.Path
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.PathShape
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.annotation.ColorInt

/**
 * A plain tooltip: a PopupWindow that shows a custom view in a rounded box of the given colour,
 * with a small triangle under it pointing at the anchor view. Built fluently, e.g.
 * ViewToolTip.on(activity, anchor).customView(view).color(c).position(ViewToolTip.Position.TOP).show().
 * Only one tooltip is up at a time; hide() takes it down.
 */
internal class ViewToolTip private constructor(
    private val activity: Activity,
    private val rootView: View?,
    private val anchorView: View
) {

    enum class Position { TOP }

    private var customView: View? = null
    @ColorInt
    private var color: Int = Color.BLACK
    private var marginLeft = 0
    private var marginTop = 0
    private var marginRight = 0
    private var marginBottom = 0
    private var corner = 0
    private var arrowHeight = 0
    private var arrowWidth = 0
    private var distanceWithView = 0
    private var autoHide = true
    private var duration = DEFAULT_DURATION
    private var position = Position.TOP
    private var popupWindow: PopupWindow? = null

    fun customView(view: View): ViewToolTip = apply { customView = view }

    fun color(@ColorInt color: Int): ViewToolTip = apply { this.color = color }

    /**
     * Least distance in px between the tooltip and the edges of the root view (or the screen).
     */
    fun margin(left: Int, top: Int, right: Int, bottom: Int): ViewToolTip = apply {
        marginLeft = left
        marginTop = top
        marginRight = right
        marginBottom = bottom
    }

    fun corner(corner: Int): ViewToolTip = apply { this.corner = corner }

    fun arrowHeight(arrowHeight: Int): ViewToolTip = apply { this.arrowHeight = arrowHeight }

    fun arrowWidth(arrowWidth: Int): ViewToolTip = apply { this.arrowWidth = arrowWidth }

    /**
     * Gap in px between the arrow tip and the anchor view.
     */
    fun distanceWithView(distance: Int): ViewToolTip = apply { distanceWithView = distance }

    /**
     * With autoHide the tooltip goes away by itself after duration ms; otherwise it stays up
     * until hide() is called.
     */
    fun autoHide(autoHide: Boolean, duration: Long): ViewToolTip = apply {
        this.autoHide = autoHide
        this.duration = duration
    }

    fun position(position: Position): ViewToolTip = apply { this.position = position }

    /**
     * Hides the tooltip that is up and shows this one once the anchor has been laid out.
     */
    fun show(): ViewToolTip {
        hide()
        current = this
        anchorView.post { showNow() }
        return this
    }

    private fun showNow() {
        val content = customView ?: return
        if (current !== this || activity.isFinishing || anchorView.windowToken == null) return

        val bubble = FrameLayout(activity).apply {
            background = GradientDrawable().apply {
                setColor(color)
                cornerRadius = corner.toFloat()
            }
            addView(content)
        }
        val arrow = View(activity).apply { background = arrowDrawable() }
        val arrowParams = LinearLayout.LayoutParams(arrowWidth, arrowHeight)
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(
                bubble, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            addView(arrow, arrowParams)
        }
        val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        container.measure(unspecified, unspecified)
        val width = container.measuredWidth
        val height = container.measuredHeight

        // Bounds the tooltip must stay in: the root view if one was given, else the window.
        val bounds = rootView ?: activity.window.decorView
        val boundsLocation = IntArray(2)
        bounds.getLocationOnScreen(boundsLocation)
        val anchorLocation = IntArray(2)
        anchorView.getLocationOnScreen(anchorLocation)

        // Centred over the anchor (Position.TOP), then pulled inside the bounds.
        val anchorCenterX = anchorLocation[0] + anchorView.width / 2
        val minX = boundsLocation[0] + marginLeft
        val maxX = boundsLocation[0] + bounds.width - marginRight - width
        val x = (anchorCenterX - width / 2).coerceAtMost(maxX).coerceAtLeast(minX)
        val minY = boundsLocation[1] + marginTop
        val maxY = boundsLocation[1] + bounds.height - marginBottom - height
        val y = (anchorLocation[1] - height - distanceWithView).coerceAtMost(maxY).coerceAtLeast(minY)

        // The arrow points at the anchor's centre but stays clear of the rounded corners.
        arrowParams.leftMargin = (anchorCenterX - x - arrowWidth / 2)
            .coerceAtMost(width - corner - arrowWidth).coerceAtLeast(corner)

        popupWindow = PopupWindow(container, width, height, false).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isOutsideTouchable = false
            showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y)
        }
        if (autoHide) {
            container.postDelayed({ if (current === this) hide() }, duration)
        }
    }

    /**
     * A triangle pointing down, in the tooltip colour.
     */
    private fun arrowDrawable(): ShapeDrawable {
        val path = Path().apply {
            moveTo(0f, 0f)
            lineTo(arrowWidth.toFloat(), 0f)
            lineTo(arrowWidth / 2f, arrowHeight.toFloat())
            close()
        }
        return ShapeDrawable(PathShape(path, arrowWidth.toFloat(), arrowHeight.toFloat())).apply {
            paint.color = color
        }
    }

    companion object {
        private const val DEFAULT_DURATION = 4000L
        private var current: ViewToolTip? = null

        @JvmStatic
        fun on(activity: Activity, anchorView: View): ViewToolTip =
            ViewToolTip(activity, null, anchorView)

        @JvmStatic
        fun on(activity: Activity, rootView: View, anchorView: View): ViewToolTip =
            ViewToolTip(activity, rootView, anchorView)

        /**
         * Takes down the tooltip that is up, or drops the one waiting to be shown.
         */
        @JvmStatic
        fun hide() {
            current?.popupWindow?.dismiss()
            current?.popupWindow = null
            current = null
        }
    }
}
