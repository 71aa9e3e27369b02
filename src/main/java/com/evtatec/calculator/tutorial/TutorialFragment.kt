/*
 * Shows the tutorial as a dialog that pages through slides with a ViewPager, a page indicator and
 * back, next and done buttons. onCreateView reads the launch flag from the arguments, builds the
 * adapter with the media player configurer from the application, and restores the saved page.
 * onStart attaches the indicator and click listeners and onStop detaches them, so they are only
 * live between those calls. Each page selection restarts that slide's video and recomputes which
 * buttons show. Done records completion in shared preferences, then dismisses the dialog or
 * finishes the hosting activity.
 */
package com.evtatec.calculator.tutorial

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.evtatec.calculator.IMediaPlayerConfigurer
import com.evtatec.calculator.navigation.IFullScreenFragment

class TutorialFragment : DialogFragment(), ViewPager.OnPageChangeListener, IFullScreenFragment {

  companion object {

    const val TAG = "TutorialFragmentTag"

    @JvmStatic
    fun newInstance(firstLaunch: Boolean) = TutorialFragment().apply {
      val bundle = Bundle()
      bundle.putBoolean(TUTORIAL_ALREADY_COMPLETED, firstLaunch)
      arguments = bundle
    }
  }

  override val fullScreenFragmentTag: String get() = TAG

  @get:StringRes
  override val title get() = R.string.tutorial_activity_name

  private lateinit var pageIndicator: PageIndicator
  private lateinit var viewPager: ViewPager
  private lateinit var tutorialPagerAdapter: TutorialPagerAdapter

  private lateinit var doneButton: View
  private lateinit var nextButton: View
  private lateinit var backButton: View

  /**
   * When true, the done button appears on the last page.
   */
  private var firstLaunch = false

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    arguments?.let {
      firstLaunch = it.getBoolean(TUTORIAL_ALREADY_COMPLETED)
    } ?: throw IllegalStateException("Fragment should be created using newInstance")

    val dialogLayout: View = requireNotNull(inflater.inflate(R.layout.tutorial_fragment, container, false))

    // The cast throws ClassCastException unless the application implements
    // IMediaPlayerConfigurer.Provider.
    val mediaPlayerConfigurer = (requireActivity().application as IMediaPlayerConfigurer.Provider).getMediaPlayerConfigurer()

    tutorialPagerAdapter = TutorialPagerAdapter(childFragmentManager, mediaPlayerConfigurer)
    viewPager = dialogLayout.findViewById<ViewPager>(R.id.tutorial_pager).apply {
      adapter = tutorialPagerAdapter
      // Restores the page saved by onSaveInstanceState under the same key, and starts at page 0 on
      // a fresh launch.
      currentItem = savedInstanceState?.getInt("CURRENT_STEP_KEY", 0) ?: 0
    }

    pageIndicator = dialogLayout.findViewById(R.id.tutorial_pager_indicator)

    doneButton = dialogLayout.findViewById(R.id.tutorial_done_button)
    nextButton = dialogLayout.findViewById(R.id.tutorial_next_button)
    backButton = dialogLayout.findViewById(R.id.tutorial_back_button)

    // Window features must be requested before content is set, which is why this runs while the
    // view is being created.
    dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
    // Taps outside do not close the tutorial; it closes only through cancel or the done button.
    dialog?.setCanceledOnTouchOutside(false)

    return dialogLayout
  }

  override fun onStart() {
    super.onStart()

    pageIndicator.setPageChangeListener(this)
    pageIndicator.setViewPager(viewPager)

    doneButton.setOnClickListener { onDoneButtonClicked() }
    nextButton.setOnClickListener { onNextButtonClicked() }
    backButton.setOnClickListener { onBackButtonClicked() }

    // Sets the first button state for the restored page, because the page listener is attached
    // after the current item was already set.
    updateButtonsState(viewPager.currentItem)

    // Dialog sized to its content on post runnable execution
    dialog?.let {
      val decorView = activity?.window?.decorView
      // Deferred with post so the decor view has been measured. For example, a 1080x1920 decor
      // view with a max size of 900 gives a dialog 900 wide and 900 plus the control bar high.
      decorView?.post {
        (dialog?.window)?.let {
          val maxSize = resources.getDimensionPixelSize(R.dimen.tutorial_dialog_max_size)
          val controlBarSize = resources.getDimensionPixelSize(R.dimen.tutorial_control_bar_size)
          val width = decorView.measuredWidth.coerceAtMost(maxSize)
          val height = decorView.measuredHeight.coerceAtMost(maxSize) + controlBarSize
          it.setLayout(width, height)
        }
        // Cancelling, for example with back, is forwarded to the activity's back handling.
        dialog?.setOnCancelListener { onDialogCancelled() }
      }
    }
  }

  /**
   * Callback used to send back button info to the activity
   */
  internal fun onDialogCancelled() = activity?.onBackPressed()

  /**
   * Updates the state of the button bar according to [position]
   * The [doneButton] is only displayed on the last page when [firstLaunch] is set
   */
  private fun updateButtonsState(position: Int) {
    backButton.visibility = if (position == 0) View.GONE else View.VISIBLE
    val isLastPage = position == tutorialPagerAdapter.count - 1
    nextButton.visibility = if (isLastPage) View.GONE else View.VISIBLE
    // For example, with a count of 4 at position 3, back shows, next hides, and done shows only
    // when firstLaunch is true.
    doneButton.visibility = if (firstLaunch && isLastPage) View.VISIBLE else View.GONE
  }

  /**
   * Dismisses the current tutorial and makes sure it will never be shown again automatically
   */
  private fun onDoneButtonClicked() {
    // Saved first, so isTutorialCompleted returns true afterwards whichever way the tutorial is
    // closed.
    setTutorialCompleted(context)
    dialog?.let {
      it.dismiss()
    } ?: activity?.let { // Without a dialog, the hosting activity is finished instead
      it.setResult(Activity.RESULT_OK)
      it.finish()
    }
  }

  /**
   * Goes to next page if not already
   */
  private fun onNextButtonClicked() {
    val currentPageIndex = viewPager.currentItem
    // Keeps the index within 0..count-1; nothing happens on the last page.
    if (currentPageIndex + 1 < tutorialPagerAdapter.count) {
      viewPager.currentItem = currentPageIndex + 1
    }
  }

  /**
   * Goes to previous page if not already
   */
  private fun onBackButtonClicked() {
    val currentPageIndex = viewPager.currentItem
    if (currentPageIndex - 1 >= 0) {
      viewPager.currentItem = currentPageIndex - 1
    }
  }

  override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    // unused
  }

  override fun onPageSelected(position: Int) {
    // Restart video of the selected page
    tutorialPagerAdapter.getItem(position).restartVideo()
    updateButtonsState(position)
  }

  override fun onPageScrollStateChanged(state: Int) {
    // unused
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putInt("CURRENT_STEP_KEY", viewPager.currentItem)
  }

  override fun onStop() {
    // Clears every listener set in onStart so a stopped fragment gets no clicks or page callbacks;
    // onStart sets them again.
    dialog?.setOnCancelListener(null)
    doneButton.setOnClickListener(null)
    nextButton.setOnClickListener(null)
    backButton.setOnClickListener(null)
    pageIndicator.setViewPager(null)
    pageIndicator.setPageChangeListener(null)
    super.onStop()
  }

  override fun onDestroy() {
    // Drops the adapter's configurer so any slide instantiated later receives null.
    tutorialPagerAdapter.resetMediaPlayerConfigurer()
    super.onDestroy()
  }
}
