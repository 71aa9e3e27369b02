/*
 * Lets the user swipe history entry rows sideways: a left swipe asks the row's view holder to
 * delete its item, and a right swipe asks it to share and then rebinds the row. The constructor
 * resolves colors, tinted icons, labels and sizes once from the activity's resources and theme.
 * onChildDraw reuses them on every frame to paint a colored strip with an icon and a label behind
 * the sliding row, then hands off to the base class to move the row. Dragging is disabled, and
 * getSwipeDirs allows swipes only on history entry rows.
 */
package com.evtatec.calculator.history;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.R;

public class HistoryItemTouchHelperCallback extends ItemTouchHelper.SimpleCallback {

  @NonNull
  private final HistoryAdapter mAdapter;

  @NonNull
  private final Rect mDrawRect;

  private final int mTextMargin;
  private final int mIconSize;

  @NonNull
  private final Paint mTextPaint;

  @ColorInt
  private final int mDeleteBackgroundColor;

  @NonNull
  private final Drawable mDeleteIcon;

  @NonNull
  private final String mDeleteText;

  @ColorInt
  private final int mShareBackgroundColor;

  @NonNull
  private final String mShareText;

  @NonNull
  private final Drawable mShareIcon;

  HistoryItemTouchHelperCallback(@NonNull Activity activity, @NonNull HistoryAdapter adapter) {
    // Zero drag flags turn off reordering; both horizontal directions are the default swipe flags,
    // which getSwipeDirs narrows per row.
    super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);

    Resources res = activity.getResources();
    Resources.Theme theme = activity.getTheme();
    @ColorInt
    int swipeContentColor = ResourcesCompat.getColor(res, R.color.extra_action_foreground_color, theme);

    mTextMargin = res.getDimensionPixelSize(R.dimen.history_delete_text_margin);
    mIconSize = res.getDimensionPixelSize(R.dimen.history_icon_size);
    int textSize = res.getDimensionPixelSize(R.dimen.history_delete_text_size);

    mDeleteBackgroundColor = ResourcesCompat.getColor(res, R.color.history_delete_color, theme);
    mDeleteIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_delete, theme);
    //noinspection ConstantConditions
    mDeleteIcon.setTint(swipeContentColor);
    mDeleteText = res.getString(R.string.history_item_delete);

    mShareBackgroundColor = ResourcesCompat.getColor(res, R.color.history_share_color, theme);
    mShareIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_share, theme);
    //noinspection ConstantConditions
    mShareIcon.setTint(swipeContentColor);
    mShareText = res.getString(R.string.history_share);

    mAdapter = adapter;

    mDrawRect = new Rect();

    mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    mTextPaint.setColor(swipeContentColor);
    mTextPaint.setTextSize(textSize);
    mTextPaint.setTypeface(Typeface.DEFAULT);
  }

  @Override
  public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
    return false;
  }

  @Override
  public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    // Any direction other than LEFT is handled as share; with the flags set here, only LEFT or
    // RIGHT can arrive.
    if (direction == ItemTouchHelper.LEFT) {
      ((HistoryItemEntryViewHolder) viewHolder).onItemDeletionRequested();
    } else {
      ((HistoryItemEntryViewHolder) viewHolder).onItemShared();
      // A shared row stays in the list, so it is rebound to bring it back from its swiped-out
      // position.
      mAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
    }
  }

  @Override
  public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
    // only history entry items can be swiped
    if (viewHolder.getItemViewType() == HistoryItem.HISTORY_ENTRY_VIEW_TYPE) {
      return ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
    }

    return 0;
  }

  @Override
  public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
    // A dX of exactly zero counts as LEFT; the strip computed below then has zero width.
    int direction = dX > 0 ? ItemTouchHelper.RIGHT : ItemTouchHelper.LEFT;

    View itemView = viewHolder.itemView;
    // Gives the view's bounds in its own coordinates, so left is its scroll offset and right is
    // left plus its width; the canvas is moved to the item's position further down.
    itemView.getDrawingRect(mDrawRect);

    // Centers the icon vertically, e.g. row height 160 and icon 48 give top 56 and bottom 104.
    int iconTop = itemView.getMeasuredHeight() / 2 - mIconSize / 2;
    int iconBottom = iconTop + mIconSize;
    int iconLeft;
    int iconRight;
    int textX;
    int backgroundColor;
    Drawable icon;
    String text;

    if (direction == ItemTouchHelper.LEFT) {
      // dX is negative on a left swipe, so the strip's x values are the right edge and the right
      // edge plus dX, e.g. width 1080 and dX -200 give 1080 and 880.
      mDrawRect.set(mDrawRect.right, 0, (int) (mDrawRect.right + dX), mDrawRect.bottom);

      backgroundColor = mDeleteBackgroundColor;
      text = mDeleteText;
      icon = mDeleteIcon;
      // The icon sits half an icon inset from the right edge, and the right-aligned label ends
      // mTextMargin to its left.
      iconRight = itemView.getRight() - mIconSize / 2;
      iconLeft = iconRight - mIconSize;
      textX = iconLeft - mTextMargin;

      mTextPaint.setTextAlign(Paint.Align.RIGHT);
    } else {
      // On a right swipe the strip runs from the left edge out to the swipe distance dX.
      mDrawRect.set(mDrawRect.left, 0, (int) dX, mDrawRect.bottom);

      backgroundColor = mShareBackgroundColor;
      text = mShareText;
      icon = mShareIcon;
      iconLeft = itemView.getLeft() + mIconSize / 2;
      iconRight = iconLeft + mIconSize;
      textX = iconRight + mTextMargin;

      mTextPaint.setTextAlign(Paint.Align.LEFT);
    }

    // Moves the origin to the item's top-left corner so that the strip and icon bounds, which are
    // built relative to the item, land on it.
    c.translate(itemView.getLeft(), itemView.getTop());
    c.clipRect(mDrawRect);
    c.drawColor(backgroundColor);
    icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
    icon.draw(c);

    // mDrawRect is reused to hold the label's bounds; placing the baseline at mid-height plus half
    // the text height centers the text, e.g. height 160 and text height 30 give a baseline at 95.
    mTextPaint.getTextBounds(text, 0, text.length(), mDrawRect);
    c.drawText(text, textX, itemView.getMeasuredHeight() / 2 + mDrawRect.height() / 2, mTextPaint);

    // The base implementation translates the row by dX so it slides over the strip painted above.
    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
  }
}
