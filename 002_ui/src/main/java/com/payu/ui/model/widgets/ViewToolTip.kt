package com.payu.ui.model.widgets

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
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
 * It can also be shown as a view inside the window (frame), as SnackbarHelper does through
 * AddViewRunnable.
 */
class ViewToolTip private constructor(
    private val activity: Activity,
    val rootView: View?,
    val anchorView: View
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

    // The tooltip as a view in the window (SnackbarHelper): it is set up, made current, and
    // AddViewRunnable adds frame to a container of the window and reveals it over the anchor.

    /** Padding in px between the edge of the bubble and the custom view, in the frame. */
    var contentPaddingLeft = 0
    var contentPaddingTop = 0
    var contentPaddingRight = 0
    var contentPaddingBottom = 0

    /** The custom view that the tooltip shows. */
    val contentView: View?
        get() = customView

    private var shownFrame: ExpandableFrame? = null

    /** This tooltip as a view, made on first use from the settings made before. */
    val frame: ExpandableFrame
        get() = shownFrame ?: ExpandableFrame().also { shownFrame = it }

    /** Hides the tooltip that is up and makes this one current, without opening a popup. */
    fun makeCurrent(): ViewToolTip = apply {
        hide()
        current = this
    }

    fun interface RevealListener {
        fun onRevealed(frame: ExpandableFrame)
    }

    fun interface CollapseListener {
        fun onCollapsed(frame: ExpandableFrame)
    }

    /**
     * The bubble with its arrow, invisible until reveal(rect) puts it over the anchor's rect
     * (given in the coordinates of the container that the frame is in).
     */
    inner class ExpandableFrame : FrameLayout(activity) {
        /** The anchor's rect that the frame was last placed against. */
        var lastRect: Rect? = null
        var revealListener: RevealListener? = null
        var collapseListener: CollapseListener? = null
        private val arrow = View(activity)

        init {
            visibility = View.INVISIBLE
            val bubble = FrameLayout(activity)
            bubble.background = GradientDrawable().apply {
                setColor(color)
                cornerRadius = corner.toFloat()
            }
            bubble.setPadding(contentPaddingLeft, contentPaddingTop, contentPaddingRight, contentPaddingBottom)
            customView?.let { bubble.addView(it) }
            arrow.background = arrowDrawable()
            val column = LinearLayout(activity)
            column.orientation = LinearLayout.VERTICAL
            column.addView(bubble, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            column.addView(arrow, LinearLayout.LayoutParams(arrowWidth, arrowHeight))
            addView(column)
        }

        /**
         * Fits the frame into a container of the given width (less the margins). True when it
         * had to be laid out again, so the reveal waits for the next draw pass.
         */
        fun canReveal(rect: Rect, containerWidth: Int): Boolean {
            val maxWidth = containerWidth - marginLeft - marginRight
            if (maxWidth <= 0 || width <= maxWidth) return false
            layoutParams = layoutParams.apply { width = maxWidth }
            return true
        }

        /**
         * Places the frame above rect (Position.TOP), inside its container, and fades it in;
         * with autoHide it goes away after duration ms.
         */
        fun reveal(rect: Rect) {
            val container = parent as? View ?: return
            x = (rect.centerX() - width / 2).coerceAtMost(container.width - marginRight - width)
                .coerceAtLeast(marginLeft).toFloat()
            y = (rect.top - height - distanceWithView).coerceAtMost(container.height - marginBottom - height)
                .coerceAtLeast(marginTop).toFloat()
            arrow.translationX = (rect.centerX() - x.toInt() - arrowWidth / 2)
                .coerceAtMost(width - corner - arrowWidth).coerceAtLeast(corner).toFloat()
            alpha = 0f
            visibility = View.VISIBLE
            animate().alpha(1f).setListener(ChainedAnimatorListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (autoHide) postDelayed({ if (current === this@ViewToolTip) hide() }, duration)
                }
            }, this))
        }

        /** Fades the frame out and takes it out of its container. */
        fun collapse() {
            animate().alpha(0f).setListener(OnAnimationEndNotifier(this))
                .withEndAction { (parent as? ViewGroup)?.removeView(this) }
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

        /** The current tooltip: the one that is up, or the one being laid into a window. */
        @JvmStatic
        val instance: ViewToolTip?
            get() = current

        /**
         * Takes down the tooltip that is up, or drops the one waiting to be shown.
         */
        @JvmStatic
        fun hide() {
            current?.shownFrame?.collapse()
            current?.popupWindow?.dismiss()
            current?.popupWindow = null
            current = null
        }
    }
}
