/*
 * Supplies one TutorialSlideFragment per entry in TutorialSlideFragment.PAGES_DATA and hands each
 * instantiated slide the media player configurer. instantiateItem records each slide in a
 * SparseArray keyed by position. destroyItem clears that slide's configurer and removes it, so the
 * array holds just the slides the pager currently keeps. getItem reuses those entries when
 * present.
 */
package com.evtatec.calculator.tutorial

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.evtatec.calculator.IMediaPlayerConfigurer

class TutorialPagerAdapter(fragmentManager: FragmentManager,
                           private var mediaPlayerConfigurer: IMediaPlayerConfigurer?)
  : FragmentPagerAdapter(fragmentManager) {

  /**
   * Used to keep track of all fragments to be able to update their mediaPlayerConfigurer
   */
  private val fragments = SparseArray<TutorialSlideFragment>()

  internal fun resetMediaPlayerConfigurer() {
    // Affects only slides instantiated afterwards; tracked slides keep their current reference.
    mediaPlayerConfigurer = null
  }

  // Reuses the tracked fragment at this index when there is one
  override fun getItem(position: Int): TutorialSlideFragment {
    return fragments.get(position) ?: TutorialSlideFragment.newInstance(position)
  }

  override fun instantiateItem(container: ViewGroup, position: Int): TutorialSlideFragment {
    val fragment = super.instantiateItem(container, position) as TutorialSlideFragment
    fragment.mediaPlayerConfigurer = mediaPlayerConfigurer
    fragments.put(position, fragment)
    return fragment
  }

  override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
    super.destroyItem(container, position, obj)
    fragments[position].mediaPlayerConfigurer = null
    fragments.remove(position)
  }

  override fun getCount(): Int {
    return TutorialSlideFragment.PAGES_DATA.size
  }
}
