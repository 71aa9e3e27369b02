/*
 * Draws the theme's list divider beneath history entry rows, indented from the left by the
 * thumbnail start dimension. getItemOffsets reserves the divider's intrinsic height under every
 * entry row that has an adapter position. onDraw paints the divider into that gap for visible
 * entry rows, except the adapter's last item, which keeps the reserved space without a drawn line.
 */
package com.evtatec.calculator.history;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.R;

public class HistoryDividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * A single theme attribute, read at index 0 in the constructor.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private int mMarginLeft;
    private int mHeight;
    private final Drawable mDivider;

    public HistoryDividerDecoration(Context context) {
        Resources resources = context.getResources();
        final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(ATTRS);
        mDivider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        // The drawable's intrinsic height is used both for the reserved offset and for the drawn
        // bounds.
        mHeight = mDivider.getIntrinsicHeight();
        mMarginLeft = resources.getDimensionPixelSize(R.dimen.history_thumbnail_begin);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {

        int childAdapterPosition = parent.getChildAdapterPosition(view);
        if (childAdapterPosition == RecyclerView.NO_POSITION) {
            // no adapter position: no offset
            outRect.setEmpty();
        } else {
            // only history entries get a divider below them
            if (parent.getAdapter().getItemViewType(childAdapterPosition) == HistoryItem.HISTORY_ENTRY_VIEW_TYPE) {
                outRect.set(0, 0, 0, mHeight);
            } else {
                outRect.setEmpty();
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int size = parent.getAdapter().getItemCount();

        for (int i = 0; i < parent.getChildCount(); i++) {

            View view = parent.getChildAt(i);
            final int position = parent.getChildAdapterPosition(view);
            if (position == RecyclerView.NO_POSITION) {
                // no adapter position: nothing to draw
                continue;
            }
            if (parent.getAdapter().getItemViewType(position) == HistoryItem.HISTORY_ENTRY_VIEW_TYPE
                    && position < size - 1) {
                View childView = parent.getChildAt(i);
                final RecyclerView.LayoutParams params =
                        (RecyclerView.LayoutParams) childView.getLayoutParams();
                // The divider starts just below the child plus its bottom margin. For example, a
                // bottom of 300, a margin of 0 and a height of 2 give bounds from 300 to 302,
                // starting mMarginLeft pixels in from the child's left edge.
                int top = childView.getBottom() + params.bottomMargin;


                mDivider.setBounds(view.getLeft() + mMarginLeft, top, view.getRight(),
                        top + mHeight);

                mDivider.draw(c);
            }
        }
    }
}
