package com.evtatec.calculator.history;

import android.animation.Animator;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.evtatec.android.util.AnimatableKtxKt;
import com.evtatec.calculator.R;

public class SelectionMode {

    public interface Callback {
        boolean onCreateSelectionMode(SelectionMode mode, Menu menu);

        boolean onPrepareSelectionMode(SelectionMode mode, Menu menu);

        boolean onSelectionItemClicked(SelectionMode mode, MenuItem item);

        void onDestroyActionMode(SelectionMode mode);
    }

    public interface ActivityCallback {
        void onSelectionModeStarted(SelectionMode mode);

        void onSelectionModeExited(SelectionMode mode);
    }

    /**
     * The callback, activity, toolbar and root view are all cleared on teardown; a non-null
     * mToolbar is what marks the mode as live.
     */
    private Callback mCallback;
    private Activity mActivity;
    private Toolbar mToolbar;
    private View mSelectionRootView;

    /**
     * Start a contextual action mode.
     * <p>
     * <p>
     * This will cause the action mode to appear in the space of the
     * supplied {@link ViewGroup}.
     *
     * @param activity     activity that the {@link SelectionMode} is attached to
     * @param contentLayout preferably a ConstraintLayout onto which the selection mode must be added
     * @param callback     instance of {@link Callback}
     * @return the started SelectionMode
     */
    @NonNull
    public static SelectionMode startSelectionMode(Activity activity, @LayoutRes int selectionModeToolbarLayout, ViewGroup contentLayout, boolean withAnimation, Callback callback) {
        return new SelectionMode(activity, selectionModeToolbarLayout, contentLayout, withAnimation, callback);
    }

    private SelectionMode(Activity activity, @LayoutRes int selectionModeToolbarLayout, ViewGroup contentLayout, boolean withAnimation, Callback callback) {
        mActivity = activity;

        // Inflating with a null parent ignores the layout root's XML layout params, so addView
        // gives the view the content layout's default params.
        View actionModeRootView = LayoutInflater.from(activity).inflate(selectionModeToolbarLayout, null);
        contentLayout.addView(actionModeRootView);
        mSelectionRootView = actionModeRootView;
        mCallback = callback;

        mToolbar = actionModeRootView.findViewById(R.id.selection_mode_toolbar);
        Menu menu = mToolbar.getMenu();
        // On refusal, destroy(false) removes the view without animation or callbacks, and the
        // returned instance is inert.
        if (mCallback == null || !mCallback.onCreateSelectionMode(this, menu)) {
            destroy(false);
        } else {
            mToolbar.setNavigationOnClickListener(v -> finish());

            // mCallback is checked again inside the listener because teardown sets it to null.
            mToolbar.setOnMenuItemClickListener(item -> mCallback != null && mCallback.onSelectionItemClicked(this, item));

            if (withAnimation) {
                AnimatableKtxKt.setNavigationIcon(mToolbar, R.drawable.nav_close_to_back_avd, true);
            } else {
                mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            }
            mToolbar.setNavigationContentDescription(android.R.string.cancel);

            // show it
            if (withAnimation) {
                int contentWidth = contentLayout.getMeasuredWidth();
                int contentHeight = contentLayout.getMeasuredHeight();

                // The circle is centered at x 0 and y equal to the content layout's bottom, and
                // grows from radius 0 to the larger measured side, e.g. 1080 by 600 gives 1080.
                Animator rippleAnimation = ViewAnimationUtils.createCircularReveal(
                    mSelectionRootView,
                    0,
                    contentLayout.getBottom(),
                    0,
                    Math.max(contentWidth, contentHeight));
                rippleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                // The duration in milliseconds is read from an integer resource.
                rippleAnimation.setDuration(mActivity.getResources().getInteger(R.integer.selection_mode_ripple_duration));

                // The view is made visible before the animation starts so the reveal is seen.
                mSelectionRootView.setVisibility(View.VISIBLE);
                rippleAnimation.start();
            } else {
                mSelectionRootView.setVisibility(View.VISIBLE);
            }

            if (mActivity instanceof ActivityCallback) {
                ((ActivityCallback) mActivity).onSelectionModeStarted(this);
            }
        }
    }

    /**
     * Invalidate the selection state semi-screen at which point the {@link Callback#onPrepareSelectionMode(SelectionMode, Menu)} method of callback
     * will be invoked again.
     */
    public void invalidate() {
        if (mCallback != null && mToolbar != null) {
            // The boolean returned by onPrepareSelectionMode is ignored.
            mCallback.onPrepareSelectionMode(this, mToolbar.getMenu());
        }
    }

    /**
     * Set the title.
     *
     * @param title the title for the semi-screen
     */
    public void setTitle(String title) {
        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }
    }

    /**
     * Set the subtitle.
     *
     * @param subtitle subtitle for the semi-screen
     */
    public void setSubtitle(String subtitle) {
        if (mToolbar != null) {
            mToolbar.setSubtitle(subtitle);
        }
    }

    /**
     * Get the menu.
     *
     * @return Menu for the semi-screen (may be null)
     */
    @Nullable
    public Menu getMenu() {
        return mToolbar != null
            ? mToolbar.getMenu()
            : null;
    }

    /**
     * Returns a {@link MenuInflater} of given {@link Activity}.
     *
     * @return A {@link MenuInflater} instance
     */
    @Nullable
    public MenuInflater getMenuInflater() {
        return mActivity != null
            ? mActivity.getMenuInflater()
            : null;
    }

    /**
     * Finishes the selection mode.
     */
    public void finish() {
        destroy(true);
    }

    private void destroy(boolean sendCallback) {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.drawable.nav_back_to_close_avd);

            final View selectionView = mSelectionRootView;
            // The parent is captured now because mSelectionRootView is cleared before the fade-out
            // listener runs and removes the view.
            final ViewGroup parent = (ViewGroup) selectionView.getParent();

            if (sendCallback) {
                AnimatableKtxKt.setNavigationIcon(mToolbar, R.drawable.nav_back_to_close_avd, true);

                AlphaAnimation animation = new AlphaAnimation(1f, 0f);
                animation.setDuration(mActivity.getResources().getInteger(R.integer.selection_mode_fade_out_duration));
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The listener is detached before the view is removed from the parent
                        // captured earlier.
                        animation.setAnimationListener(null);
                        parent.removeView(selectionView);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                selectionView.setAlpha(1f);
                selectionView.startAnimation(animation);

                selectionView.setVisibility(View.GONE);
            } else {
                // With no callbacks requested, the view is removed immediately without animating.
                parent.removeView(selectionView);
            }

            mSelectionRootView = null;

            // Clearing the menu and both listeners stops the toolbar from calling into this object
            // after teardown.
            mToolbar.getMenu().clear();
            mToolbar.setNavigationOnClickListener(null);
            mToolbar.setOnMenuItemClickListener(null);
            mToolbar = null;

            // Callbacks fire only when finishing, never when onCreateSelectionMode refused during
            // construction.
            if (sendCallback) {
                if (mCallback != null) {
                    mCallback.onDestroyActionMode(this);
                }

                if (mActivity instanceof ActivityCallback) {
                    ((ActivityCallback) mActivity).onSelectionModeExited(this);
                }
            }

            // Clearing these makes invalidate a no-op and getMenuInflater return null from now on.
            mCallback = null;
            mActivity = null;
        }
    }
}
