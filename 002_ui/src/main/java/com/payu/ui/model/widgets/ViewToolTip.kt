package com.payu.ui.model.widgets

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Path
import android.graphics.Rect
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
 * Callers that place the tooltip themselves (003 UiUtils with PopupPositioner) set its looks
 * through `tooltip` and add `sheetView` to a container, placing it with updatePosition.
 */
internal class ViewToolTip private constructor(
    private val activity: Activity,
    val rootView: View?,
    val anchorView: View
) {

    enum class Position { TOP }

    private var customView: View? = null
    @ColorInt
    var color: Int = Color.BLACK
    private var marginLeft = 0
    private var marginTop = 0
    private var marginRight = 0
    private var marginBottom = 0
    /** Padding in px between the edge of the bubble and the custom view. */
    var contentPaddingLeft = 0
    var contentPaddingTop = 0
    var contentPaddingRight = 0
    var contentPaddingBottom = 0
    var corner = 0
    var arrowHeight = 0
    var arrowWidth = 0
    var distanceWithView = 0
    private var autoHide = true
    var duration = DEFAULT_DURATION
    var position = Position.TOP
    private var popupWindow: PopupWindow? = null
    private var sheet: SheetView? = null

    /**
     * A new tooltip takes down the one that is up and becomes the current one.
     */
    init {
        hide()
        current = this
    }

    /**
     * The tooltip whose looks callers set (tooltip.color = ..., tooltip.corner = ...): this one.
     */
    val tooltip: ViewToolTip
        get() = this

    val context: Context
        get() = activity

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

    /**
     * Space in px between the rounded box and the custom view inside it.
     */
    fun setTooltipPadding(left: Int, top: Int, right: Int, bottom: Int) {
        contentPaddingLeft = left
        contentPaddingTop = top
        contentPaddingRight = right
        contentPaddingBottom = bottom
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

    fun setAutoHide(autoHide: Boolean) {
        this.autoHide = autoHide
    }

    fun position(position: Position): ViewToolTip = apply { this.position = position }

    /**
     * The tooltip as a view of its own, to be added to a container by the caller. Taking it hides
     * the tooltip that is up and makes this one current, so hide() removes the view again.
     */
    val sheetView: SheetView
        get() = sheet ?: SheetView().also {
            hide()
            current = this
            sheet = it
        }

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

        val bubble = bubble(content)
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

    private fun bubble(content: View): FrameLayout = FrameLayout(activity).apply {
        background = GradientDrawable().apply {
            setColor(color)
            cornerRadius = corner.toFloat()
        }
        setPadding(contentPaddingLeft, contentPaddingTop, contentPaddingRight, contentPaddingBottom)
        addView(content)
    }

    /**
     * The rounded box with the custom view and the arrow under it, as one view.
     */
    inner class SheetView : LinearLayout(activity) {
        private val arrowParams = LinearLayout.LayoutParams(arrowWidth, arrowHeight)

        init {
            orientation = LinearLayout.VERTICAL
            customView?.let {
                addView(bubble(it), LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ))
            }
            addView(View(activity).apply { background = arrowDrawable() }, arrowParams)
        }

        /**
         * Places the laid-out view centred above anchorRect (given in the container's
         * coordinates), inside the container's width, with the arrow at the anchor's centre.
         */
        fun updatePosition(anchorRect: Rect, containerWidth: Int) {
            val anchorCenterX = anchorRect.centerX()
            val left = (anchorCenterX - width / 2).coerceAtMost(containerWidth - marginRight - width)
                .coerceAtLeast(marginLeft)
            x = left.toFloat()
            y = (anchorRect.top - height - distanceWithView).coerceAtLeast(marginTop).toFloat()
            arrowParams.leftMargin = (anchorCenterX - left - arrowWidth / 2)
                .coerceAtMost(width - corner - arrowWidth).coerceAtLeast(corner)
            requestLayout()
            if (autoHide) {
                postDelayed({ if (current === this@ViewToolTip) hide() }, duration)
            }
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

        /** The current tooltip: the one that is up, or the one made last. */
        @JvmStatic
        val instance: ViewToolTip?
            get() = current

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
            current?.sheet?.let { (it.parent as? ViewGroup)?.removeView(it) }
            current?.sheet = null
            current = null
        }
    }
}
