/*
 * Builds an animated drag shadow for a dragged symbol: a background, an optional bitmap scaled
 * into a rectangle, and a small circular badge at the rectangle's top-left corner showing whether
 * the current drop spot is accepted. The framework calls onProvideShadowMetrics, which sizes the
 * shadow canvas from the metrics given to setShadowMetrics and fills the lift and drag rectangles.
 * onDrawShadow then draws whichever rectangle mCurrentRect refers to. updateDragShadow starts
 * animators that change that rectangle, the paint alpha and the badge size, and asks for a redraw
 * on each frame. resetDragShadow returns the builder to its transparent, empty state between
 * drags.
 */
package com.evtatec.calculator.dnd;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.RectEvaluator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.evtatec.calculator.R;

/** Drag shadow for math symbols, drawn with a background and a visual feedback
 * of the drop status (valid or invalid).
 */
public class MathSymbolShadowBuilder extends View.DragShadowBuilder
{

    /** Available drop feedback.
     */
    public enum Feedback
    {
        /** Set visual feedback to notify that the drop position is valid. */
        POSITIVE,
        /** Set visual feedback to notify that the drop position is invalid. */
        NEGATIVE,
        /** Set visual feedback to be empty. */
        NONE
    }

    /**
     * Chooses the symbol rectangle: updateDragShadow uses mLiftBitmapRect for LIFT and animates
     * toward mDragBitmapRect for DRAG.
     */
    public enum Size
    {
        /** Drag shadow at the symbol's own size, for when it's being lifted. */
        LIFT,
        /** Drag shadow at the drag size, for when it's actively being dragged. */
        DRAG
    }

    /**
     * Its alpha is the opacity of the whole shadow layer in onDrawShadow, and it also paints the
     * white fill and the bitmap.
     */
    private final @NonNull Paint mPaint = new Paint();

    private final Drawable mPositiveFeedbackDrawable;
    private final Drawable mNegativeFeedbackDrawable;

    private final View mBackgroundView;
    private final Drawable mBackgroundDrawable;

    /**
     * Set in onProvideShadowMetrics below API 24; the badge is then neither drawn nor reset.
     */
    private boolean mOlderAndroidVersion;
    /**
     * Height of the symbol rectangle at DRAG size; its width follows from the symbol's aspect
     * ratio.
     */
    private final int mDragShadowHeight;
    private final int mFeedbackSizeMax;
    /**
     * Current badge diameter in pixels, scaled between 0 and mFeedbackSizeMax together with the
     * badge alpha.
     */
    private int mFeedbackSize;

    private Size mTargetSize;
    private Feedback mFeedbackState;
    private @NonNull final Paint mFeedbackBackgroundPaint;
    private @Nullable Bitmap mDragShadowBitmap;
    private @Nullable Drawable mCurrentFeedbackDrawable;
    private Rect mLiftBitmapRect;
    private Rect mDragBitmapRect;
    /**
     * Rectangle drawn by onDrawShadow: mLiftBitmapRect, mDragBitmapRect, or an interpolated
     * rectangle produced by mAnim.
     */
    private Rect mCurrentRect;
    private Rect mBitmapRect;

    /**
     * In the lift metrics, left and top act as the touch offset inside the symbol and width and
     * height as its size; the drag metrics are the same shape scaled to mDragShadowHeight.
     */
    private RectF mLiftShadowMetrics;
    private RectF mDragShadowMetrics;

    private final int mAnimDuration;
    private ObjectAnimator mAnim;
    private ObjectAnimator mAlphaAnim;
    private ObjectAnimator mFeedBackAnimator;

    MathSymbolShadowBuilder(Context context)
    {
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(1f);
        // Starts fully transparent, so nothing shows until a lift fades it in or API < 24 forces
        // it opaque.
        mPaint.setAlpha(0);

        Resources resources = context.getResources();
        Resources.Theme theme = context.getTheme();

        mAnimDuration = resources.getInteger(R.integer.dnd_animation_duration);

        mPositiveFeedbackDrawable = ResourcesCompat
                .getDrawable(resources, R.drawable.ic_add, theme);
        mPositiveFeedbackDrawable.setTint(ResourcesCompat
                .getColor(resources, R.color.dnd_positive_feedback_color, theme));
        mPositiveFeedbackDrawable.setTintMode(PorterDuff.Mode.SRC_IN);

        mNegativeFeedbackDrawable = ResourcesCompat
                .getDrawable(resources, R.drawable.ic_dnd_negative_feedback, theme);
        mNegativeFeedbackDrawable.setTintMode(PorterDuff.Mode.SRC_IN);

        mFeedbackSizeMax = resources.getDimensionPixelSize(R.dimen.dnd_feedback_size);
        mFeedbackSize = 0;

        mFeedbackBackgroundPaint = new Paint();
        mFeedbackBackgroundPaint.setColor(Color.WHITE);
        mFeedbackBackgroundPaint.setAntiAlias(true);
        mFeedbackBackgroundPaint.setStrokeWidth(1f);

        mLiftBitmapRect = new Rect();
        mDragBitmapRect = new Rect();
        mCurrentRect = new Rect();
        mBitmapRect = new Rect();

        mLiftShadowMetrics = new RectF();
        mDragShadowMetrics = new RectF();

        mDragShadowHeight = resources.getDimensionPixelSize(R.dimen.dnd_big_shadow_height);

        // A detached view used only to draw the background drawable; onDrawShadow lays it out by
        // hand on every frame.
        mBackgroundView = new View(context);
        mBackgroundDrawable = ResourcesCompat.getDrawable(
                resources,
                R.drawable.drag_shadow_background,
                theme);
        mBackgroundView.setBackground(mBackgroundDrawable);
    }

    /**
     * Update shadow view.
     *
     * @param targetSize   Needed drag size.
     * @param feedbackState Needed feedback status.
     */
    public void updateDragShadow(
            final View view,
            Size targetSize,
            Feedback feedbackState)
    {
        // Only changes into or out of NONE animate the badge; switching between POSITIVE and
        // NEGATIVE just changes the icon onDrawShadow picks.
        if ((feedbackState != mFeedbackState)
                && ((mFeedbackState == Feedback.NONE)|| (feedbackState == Feedback.NONE))) {
            if ((mFeedBackAnimator != null)
                    && (mFeedBackAnimator.isRunning() || mFeedBackAnimator.isStarted())) {
                // Reversing a running fade turns it around from its current value, so a quick
                // show-then-hide doesn't jump.
                mFeedBackAnimator.reverse();
            } else {
                int alpha = (feedbackState == Feedback.NONE) ? 0 : 255;
                mFeedBackAnimator = ObjectAnimator.ofPropertyValuesHolder(mCurrentFeedbackDrawable,
                  PropertyValuesHolder.ofInt("alpha", alpha));
                mFeedBackAnimator.setTarget(mCurrentFeedbackDrawable);
                mFeedBackAnimator.setDuration(mAnimDuration);
                mFeedBackAnimator.addUpdateListener(animation -> {
                    int drawableAlpha = (int) animation.getAnimatedValue();
                    // Both icons and the circle share one alpha, so whichever icon onDrawShadow
                    // picks already has the right opacity.
                    mPositiveFeedbackDrawable.setAlpha(drawableAlpha);
                    mNegativeFeedbackDrawable.setAlpha(drawableAlpha);
                    mFeedbackBackgroundPaint.setAlpha(drawableAlpha);
                    // Size follows alpha linearly; with mFeedbackSizeMax 48 and alpha 128 this
                    // gives 48/255*128 ≈ 24.09, truncated to 24.
                    mFeedbackSize = (int) (((float) mFeedbackSizeMax / 255) * drawableAlpha);
                    // Each frame asks the framework to call onDrawShadow again with the new
                    // values.
                    ViewCompat.updateDragShadow(view, this);
                });
                mFeedBackAnimator.start();
            }
        }
        mFeedbackState = feedbackState;

        if (targetSize == Size.LIFT) {
            mCurrentRect = mLiftBitmapRect;
            if (((mAlphaAnim == null)
                    || (!mAlphaAnim.isRunning() || !mAlphaAnim.isStarted()))) {

                // Fades from the paint's current alpha to opaque; the listener copies each value
                // into mPaint, which onDrawShadow reads, so 0.5 becomes alpha 127.
                mAlphaAnim = ObjectAnimator
                        .ofFloat(
                                mBackgroundView,
                                View.ALPHA,
                                mPaint.getAlpha() / 255f, 1f);
                mAlphaAnim.addUpdateListener(animation -> {
                    float value = (float) animation.getAnimatedValue();
                    mPaint.setAlpha((int) (value * 255));
                    ViewCompat.updateDragShadow(view, this);
                });
                mAlphaAnim.setDuration(mAnimDuration);
                mAlphaAnim.start();
            }
        } else if (mTargetSize != targetSize) {
            // If a size animation is still going, the fade is stopped and forced to opaque so the
            // new animation starts from a visible shadow.
            if ((mAnim != null)
                    && (mAnim.isStarted() || mAnim.isRunning())) {
                cancelAnimator(mAlphaAnim);
                mPaint.setAlpha(255);
                cancelAnimator(mAnim);
            }

            // RectEvaluator without a reuse rectangle returns a new Rect per frame and the
            // listener reassigns mCurrentRect to it, so the lift and drag rectangles themselves
            // stay unchanged.
            mAnim = ObjectAnimator
                    .ofObject(mCurrentRect,
                            "",
                            new RectEvaluator(),
                            mCurrentRect,
                            mDragBitmapRect);
            mAnim.setDuration(mAnimDuration);
            mAnim.addUpdateListener(animation -> {
                mCurrentRect = (Rect) animation.getAnimatedValue();
                ViewCompat.updateDragShadow(view, this);
            });
            mAnim.start();
        } else {
            // Same size as before: only a redraw is needed, for example after a feedback change.
            ViewCompat.updateDragShadow(view, this);
        }

        // Stored after the branches so the comparison above sees the previous size.
        mTargetSize = targetSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProvideShadowMetrics(Point dragShadowSize, Point touchPoint)
    {
        float symbolLeft = mLiftShadowMetrics.left;
        float symbolTop = mLiftShadowMetrics.top;
        float symbolWidth = mLiftShadowMetrics.width();
        float symbolHeight = mLiftShadowMetrics.height();

        // Width that keeps the symbol's aspect ratio at mDragShadowHeight; max(height, 1) avoids
        // dividing by zero when the metrics are empty.
        float dragAreaWidth = mDragShadowHeight * symbolWidth / Math.max(symbolHeight, 1F);
        float maxWidth = Math.max(symbolWidth, dragAreaWidth);
        float maxHeight = Math.max(symbolHeight, mDragShadowHeight);
        // Room for the larger size, the badge on both sides and extra slack so the drag rectangle,
        // anchored at the touch point, still fits. Example: left 10, top 5, width 40, height 20,
        // drag height 60, feedback max 24 give dragAreaWidth 120, maxWidth 120, maxHeight 60 and a
        // 278 x 163 shadow.
        dragShadowSize.set(
                (int) ((mFeedbackSizeMax * 2) + maxWidth + (maxWidth - symbolLeft)),
                (int) ((mFeedbackSizeMax * 2) + maxHeight + (maxHeight - symbolTop)));

        // Lift bitmap is centered in the shadow
        float symbolBitmapLeft = (dragShadowSize.x / 2f) - (symbolWidth / 2f);
        // In the example the left is 139 - 20 = 119 and the top 81.5 - 10 = 71.5, so after
        // truncation the lift rectangle is (119, 71, 159, 91).
        float symbolBitmapTop = (dragShadowSize.y / 2f) - (symbolHeight / 2f);
        mLiftBitmapRect.set(
                (int) symbolBitmapLeft,
                (int) symbolBitmapTop,
                (int) (symbolBitmapLeft + symbolWidth),
                (int) (symbolBitmapTop + symbolHeight));

        // The touch point keeps the touch offset inside the lift rectangle: (129, 76) in the
        // example.
        touchPoint.set(
                (int) (symbolBitmapLeft + symbolLeft),
                (int) (symbolBitmapTop + symbolTop));

        // The touch offset as a fraction of the symbol size (0.25 and 0.25 in the example) puts
        // the touch at the same relative spot in the drag rectangle.
        float widthDragRatio = symbolLeft / Math.max(symbolWidth, 1);
        float heightDragRatio = symbolTop / Math.max(symbolHeight, 1);
        float dragBitmapLeft = widthDragRatio * dragAreaWidth;
        float dragBitmapTop = heightDragRatio * mDragShadowHeight;
        // Drag metrics in the symbol's own coordinates, (30, 15, 150, 75) in the example;
        // getShadowMetrics returns them for DRAG.
        mDragShadowMetrics.set(dragBitmapLeft, dragBitmapTop, dragBitmapLeft + dragAreaWidth, dragBitmapTop + mDragShadowHeight);
        dragBitmapLeft = (touchPoint.x - dragBitmapLeft);
        dragBitmapTop = (touchPoint.y - dragBitmapTop);
        // Anchored so the touch point stays put: 129 - 30 = 99 and 76 - 15 = 61 give (99, 61, 219,
        // 121), inside the 278 x 163 shadow.
        mDragBitmapRect.set(
                (int) dragBitmapLeft,
                (int) dragBitmapTop,
                (int) (dragBitmapLeft + dragAreaWidth),
                (int) (dragBitmapTop + mDragShadowHeight));

        // View.updateDragShadow exists only from API 24, so earlier versions can't animate; the
        // shadow is drawn opaque and at drag size.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mOlderAndroidVersion = true;
            mCurrentRect = mDragBitmapRect;
            mPaint.setAlpha(255);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDrawShadow(Canvas canvas)
    {
        // Everything is drawn into a layer with mPaint's alpha, so fading that alpha fades
        // background, bitmap and badge together; the last restore closes this layer.
        canvas
                .saveLayerAlpha(0f,
                        0f,
                        canvas.getWidth(),
                        canvas.getHeight(),
                        mPaint.getAlpha(),
                        Canvas.ALL_SAVE_FLAG);

        int stop = mCurrentRect.right;
        int start = mCurrentRect.left;
        int top = mCurrentRect.top;
        int bottom = mCurrentRect.bottom;

        // The background extends a quarter of the drawable's intrinsic width past each side, e.g.
        // 10 px for a 40 px drawable.
        float bgStrokeWidthDiff = mBackgroundDrawable.getIntrinsicWidth() * 0.25f;
        canvas.save();
        // View.draw paints at the view's own origin, so the canvas is moved to where the
        // background belongs first.
        canvas.translate(start - bgStrokeWidthDiff, top - bgStrokeWidthDiff);
        mBackgroundView.layout((int) (start - bgStrokeWidthDiff),
                (int) (top - bgStrokeWidthDiff),
                (int) (stop + bgStrokeWidthDiff),
                (int) (bottom + bgStrokeWidthDiff));
        mBackgroundView.draw(canvas);
        canvas.restore();

        // Without a bitmap only the background is drawn; the white rectangle gives the bitmap an
        // opaque backing, and both are scaled into the current rectangle.
        if (mDragShadowBitmap != null) {
            mBitmapRect.set(start, top, stop, bottom);
            canvas.drawRect(mBitmapRect, mPaint);
            canvas.drawBitmap(mDragShadowBitmap, null, mBitmapRect, mPaint);
        }

        // Feedback is not drawn below API level 24
        if (!mOlderAndroidVersion) {
            // The badge is centered a third of the background overhang up and left of the
            // rectangle's top-left corner; at size 0 it has no area.
            float feedbackMargin = bgStrokeWidthDiff / 3;
            float feedbackStart = start - feedbackMargin - (mFeedbackSize / 2f);
            float feedbackEnd = feedbackStart + mFeedbackSize;
            float feedbackTop = top - feedbackMargin - (mFeedbackSize / 2f);
            float feedbackBottom = feedbackTop + mFeedbackSize;

            // A 360° sweep that includes the center fills a disk, inset 10 px on each side, behind
            // the icon.
            canvas.drawArc(feedbackStart + 10,
                    feedbackTop + 10,
                    feedbackEnd - 10,
                    feedbackBottom - 10,
                    0,
                    360,
                    true,
                    mFeedbackBackgroundPaint);

            // In NONE the previous icon is kept so it can fade out while the badge shrinks.
            if (mFeedbackState != Feedback.NONE) {
                mCurrentFeedbackDrawable = mFeedbackState == Feedback.POSITIVE
                        ? mPositiveFeedbackDrawable
                        : mNegativeFeedbackDrawable;
            }

            mCurrentFeedbackDrawable.setBounds((int) feedbackStart,
                                               (int) feedbackTop,
                                               (int) feedbackEnd,
                                               (int) feedbackBottom);
            mCurrentFeedbackDrawable.draw(canvas);
        }
        canvas.restore();
    }

    /**
     * Sets bitmap to be drawn over drag shadow.
     *
     * @param bitmap bitmap to be drawn.
     */
    public void setDragShadowBitmap(Bitmap bitmap)
    {
        // The previous bitmap is recycled before being replaced, so a bitmap must not be drawn
        // elsewhere after it is swapped out; null only releases the old one.
        if (mDragShadowBitmap != null) {
            if (!mDragShadowBitmap.isRecycled()) {
                mDragShadowBitmap.recycle();
            }
        }
        mDragShadowBitmap = bitmap;
    }

    /**
     * Cancel animator.
     *
     * @param anim animator to be cancelled.
     */
    private static void cancelAnimator(Animator anim)
    {
        // Null is ignored, listeners are detached first, and cancel runs only on an animator that
        // has started.
        if (anim != null) {
            anim.removeAllListeners();
            if (anim.isRunning() || anim.isStarted()) {
                anim.cancel();
            }
        }
    }

    /**
     * Reset shadow view.
     */
    public void resetDragShadow()
    {
        setDragShadowBitmap(null);
        // Alpha 0 makes the next lift fade in from transparent.
        mPaint.setAlpha(0);
        cancelAnimator(mAnim);
        cancelAnimator(mAlphaAnim);

        // Feedback values are reset only on API 24 and up, the only versions that draw them.
        if (!mOlderAndroidVersion) {
            cancelAnimator(mFeedBackAnimator);
            mFeedbackSize = 0;
            if (mCurrentFeedbackDrawable != null) {
                mCurrentFeedbackDrawable.setAlpha(0);
                mCurrentFeedbackDrawable.setBounds(0, 0, 0, 0);
            }
        }

        // Empties the rectangle last passed to setShadowMetrics, so a drag without new metrics
        // gets zero size.
        if (mLiftShadowMetrics != null) {
            mLiftShadowMetrics.setEmpty();
        }
    }

    /** Set the current lift metrics of the shadow.
     * Shadow size and positions depends on these metrics
     *
     * @param shadowMetrics New metrics of shadow.
     */
    public void setShadowMetrics(@NonNull RectF shadowMetrics)
    {
        // Kept by reference, not copied, so resetDragShadow also empties the caller's rectangle;
        // onProvideShadowMetrics reads it, so it must be set before the drag starts.
        mLiftShadowMetrics = shadowMetrics;
    }

    /**
     * Retrieve metrics of shadow image.
     *
     * @return The current computed metrics of the shadow, according to the drag shadow size.
     */
    @NonNull
    public RectF getShadowMetrics(Size targetSize)
    {
        // Returns the builder's own rectangles; the DRAG one is filled only after
        // onProvideShadowMetrics has run.
        return targetSize == Size.DRAG ?  mDragShadowMetrics : mLiftShadowMetrics;
    }

}
