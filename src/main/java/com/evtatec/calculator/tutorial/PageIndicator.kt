/*
 * Draws one bullet image per ViewPager page in a horizontally scrolling row and keeps the selected
 * bullet in step with the pager. setViewPager moves this view's page-change listener from the old
 * pager to the new one and rebuilds the bullets from the adapter count. After that, onPageSelected
 * moves the selection, and every pager callback is passed on to the optional listener. Tapping a
 * bullet sets the pager's current item from that bullet's tag. Every constructor runs init, which
 * sets the drawable and padding that bullet creation needs.
 */
package com.evtatec.calculator.tutorial

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

class PageIndicator : HorizontalScrollView, ViewPager.OnPageChangeListener {

    private var viewPager: ViewPager? = null
    private var listener: ViewPager.OnPageChangeListener? = null
    private lateinit var indicatorList: LinearLayout
    private var currentItem: Int = 0
    private lateinit var itemDrawable: Drawable
    private var imagePadding: Int = 0

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    @SuppressWarnings("unused")
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        init(context, attrs)
    }

    /**
     * Padding starts from the pager_indicator_padding dimension and is replaced by bullet_padding
     * when attributes are given. With attributes, bullet_drawable is required, and requireNotNull
     * throws if it is absent. Without attributes, a bundled drawable is used.
     */
    private fun init(context: Context, attrs: AttributeSet?) {
        indicatorList = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        addView(indicatorList, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        ))
        imagePadding = context.resources.getDimension(R.dimen.pager_indicator_padding).toInt()
        currentItem = 0

        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator)
            itemDrawable = requireNotNull(typedArray.getDrawable(R.styleable.PageIndicator_bullet_drawable))
            imagePadding = typedArray.getDimension(
                R.styleable.PageIndicator_bullet_padding,
                imagePadding.toFloat()
            ).toInt()
            typedArray.recycle()
        } else {
            itemDrawable = requireNotNull(ContextCompat.getDrawable(context, R.drawable.ic_pager_indicator_tutorial))
        }
    }

    fun setViewPager(viewPager: ViewPager?) {
        this.viewPager?.removeOnPageChangeListener(this)
        this.viewPager = viewPager
        this.viewPager?.addOnPageChangeListener(this)
        setStepCount()
    }

    private fun setStepCount() {
        viewPager?.apply {
            // Inside apply, currentItem on the right is the ViewPager's, so the rebuilt bullets
            // select the pager's current page.
            this@PageIndicator.currentItem = currentItem
            // Every page counts as unlocked, so all bullets are enabled; the pager must already
            // have an adapter, or the !! throws.
            val count = adapter!!.count
            setStepCount(count, count)
        }
    }

    private fun setStepCount(actualTotal: Int, unlockedCount: Int) {
        for (i in 0 until actualTotal) {
            // Existing bullets are reused by index and only missing ones are created, so switching
            // pagers keeps the existing bullet views.
            val image: ImageView = (indicatorList.getChildAt(i) as? ImageView)
                ?: ImageView(context).apply {
                    // A new drawable from the constant state gives each bullet its own instance,
                    // so selected and enabled states apply per bullet.
                    setImageDrawable(itemDrawable.constantState?.newDrawable())
                    setPadding(imagePadding, imagePadding, imagePadding, imagePadding)
                    // The tag holds the page index that the click handler reads back.
                    tag = i
                    setOnClickListener(object : OnClickListener {
                        override fun onClick(view: View) {
                            viewPager?.apply {
                                currentItem = view.tag as Int
                            }
                        }
                    })
                    indicatorList.addView(this)
                }
            image.isSelected = i == currentItem
            // Bullets at or past unlockedCount are disabled; for example, a total of 5 with 3
            // unlocked enables indices 0 to 2.
            image.isEnabled = i < unlockedCount
        }
        // Bullets left from a pager with more pages are removed.
        indicatorList.removeViews(actualTotal, indicatorList.childCount - actualTotal)
    }

    /**
     * Only the old and new bullets change, and both indices must exist as ImageView children, or
     * the cast throws.
     */
    private fun setCurrentItem(position: Int) {
        (indicatorList.getChildAt(currentItem) as ImageView).isSelected = false
        (indicatorList.getChildAt(position) as ImageView).isSelected = true
        currentItem = position
    }

    fun setPageChangeListener(listener: ViewPager.OnPageChangeListener?) {
        this.listener = listener
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        listener?.onPageScrolled(position, positionOffset, positionOffsetPixels)
    }

    override fun onPageSelected(position: Int) {
        setCurrentItem(position)
        listener?.onPageSelected(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
        listener?.onPageScrollStateChanged(state)
    }
}
