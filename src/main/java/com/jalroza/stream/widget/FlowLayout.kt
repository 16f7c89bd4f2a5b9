/*
 * Lays children out left to right and wraps to a new row when the next child would overrun the
 * available width. onMeasure does all the placement, storing each visible child's top-left corner
 * in its FlowLayout.LayoutParams. onLayout only reads those corners back, so it depends on the
 * preceding measure pass.
 */
package com.jalroza.stream.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.jalroza.stream.R
import kotlin.math.max

class FlowLayout : ViewGroup {

    /**
     * Pixel gap used both between items on a row and between rows; it is 0 unless set in code or
     * by the itemSpacing attribute.
     */
    var itemSpacing: Int = 0

    constructor(context: Context) : super(context)

    constructor(c: Context, attrs: AttributeSet?) : super(c, attrs) {
        c.obtainStyledAttributes(attrs, R.styleable.FlowLayout_Layout, 0, 0).apply {
            itemSpacing = getDimensionPixelSize(R.styleable.FlowLayout_Layout_itemSpacing, 0)
            recycle()
        }
    }

    /**
     * Example: with widthSize 300, itemSpacing 10 and three 100-wide children, x is 0 and 110,
     * then 220+100 > 300 wraps the third to x 0, y = row height + 10.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)

        var lineWidth = 0
        var lineHeight = 0

        var maxWidth = 0
        var maxHeight = 0

        var offset = 0
        val count = childCount
        for (i in 0 until count) {
            val child = getChildAt(i)
            if (child.visibility != View.VISIBLE) continue
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            val cw = child.measuredWidth
            val ch = child.measuredHeight
            val lp = child.layoutParams
            // The end margin and the child's end padding are subtracted in the fit test, so a
            // child may overhang widthSize by that much.
            val me = if (lp is ViewGroup.MarginLayoutParams) lp.marginEnd else 0
            // Wrap to a new line when the child does not fit into the remaining width
            if (lineWidth + cw - me - child.paddingEnd > widthSize) {
                maxWidth = max(maxWidth, lineWidth)
                // The next row starts below the finished row's tallest child plus the spacing.
                offset += itemSpacing + lineHeight
                lineWidth = 0
                lineHeight = 0
            }
            lineHeight = max(lineHeight, ch)
            maxHeight = max(maxHeight, ch + offset)
            // Zero-width children add no trailing gap.
            val os = if (cw == 0) 0 else itemSpacing
            (child.layoutParams as LayoutParams).run {
                x = lineWidth
                y = offset
            }
            lineWidth += cw + os
        }

        // lineWidth is included because the last row is never folded into maxWidth; both widths
        // carry a trailing itemSpacing.
        setMeasuredDimension(
            resolveSize(max(lineWidth, maxWidth), widthMeasureSpec),
            resolveSize(maxHeight, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val count = childCount
        for (i in 0 until count) {
            val child = getChildAt(i)
            (child.layoutParams as LayoutParams).apply {
                child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            }
        }
    }

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return LayoutParams(context, attrs)
    }

    override fun generateDefaultLayoutParams(): LayoutParams {
        return LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams): LayoutParams {
        return LayoutParams(p)
    }

    /**
     * Accepting only this LayoutParams type keeps the casts in onMeasure and onLayout valid.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams): Boolean {
        return p is LayoutParams
    }

    class LayoutParams : ViewGroup.MarginLayoutParams {

        var x = 0
        var y = 0
        var spacing = -1

        constructor(c: Context, attrs: AttributeSet?) : super(c, attrs) {
            c.obtainStyledAttributes(attrs, R.styleable.FlowLayout_Layout, 0, 0).apply {
                spacing = 0
                recycle()
            }
        }

        constructor(source: ViewGroup.LayoutParams) : super(source)

        constructor(source: ViewGroup.MarginLayoutParams) : super(source)

        constructor(width: Int, height: Int) : super(width, height) {
            spacing = 0
        }
    }
}
