// Stand-in for com.tubb.smrv.SwipeHorizontalMenuLayout (SwipeMenuRecyclerView): the real library is
// not served here. Minimal version: child 0 is the content, child 1 the end menu, laid out just past
// the right edge. Dragging left scrolls the view to reveal the menu; releasing snaps it open or shut.
package com.tubb.smrv

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

class SwipeHorizontalMenuLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var startScrollX = 0
    private var dragging = false
    private var animator: ValueAnimator? = null

    private val menuWidth: Int
        get() = if (childCount > 1) getChildAt(1).measuredWidth else 0

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (childCount > 1) {
            val menu = getChildAt(1)
            val x = width - paddingRight
            menu.layout(x, paddingTop, x + menu.measuredWidth, paddingTop + menu.measuredHeight)
        }
        if (scrollX > menuWidth) scrollTo(menuWidth, 0)
    }

    // Lets a parent ViewPager see that this row can still scroll sideways, so it doesn't take the swipe.
    override fun canScrollHorizontally(direction: Int): Boolean =
        if (direction > 0) scrollX < menuWidth else scrollX > 0

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> startGesture(ev)
            MotionEvent.ACTION_MOVE -> checkDragStart(ev)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> startGesture(ev)
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && checkDragStart(ev)) {
                    // Drop the pressed state so the drag doesn't end in a click.
                    val cancel = MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL }
                    super.onTouchEvent(cancel)
                    cancel.recycle()
                }
                if (dragging) {
                    val target = (startScrollX + (downX - ev.x)).toInt().coerceIn(0, menuWidth)
                    scrollTo(target, 0)
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                if (scrollX > menuWidth / 2) smoothOpenEndMenu() else smoothCloseEndMenu()
                return true
            }
        }
        super.onTouchEvent(ev)
        return true
    }

    private fun startGesture(ev: MotionEvent) {
        animator?.cancel()
        downX = ev.x
        downY = ev.y
        startScrollX = scrollX
        dragging = false
    }

    private fun checkDragStart(ev: MotionEvent): Boolean {
        val dx = ev.x - downX
        if (!dragging && menuWidth > 0 && abs(dx) > touchSlop && abs(dx) > abs(ev.y - downY)) {
            dragging = true
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        return dragging
    }

    private fun smoothOpenEndMenu() = smoothScrollTo(menuWidth)

    fun smoothCloseEndMenu() = smoothScrollTo(0)

    private fun smoothScrollTo(x: Int) {
        animator?.cancel()
        if (scrollX == x) return
        animator = ValueAnimator.ofInt(scrollX, x).apply {
            duration = 200
            addUpdateListener { scrollTo(it.animatedValue as Int, 0) }
            start()
        }
    }
}
