package com.evtatec.calculator.tutorial

import android.content.Context
import androidx.annotation.VisibleForTesting

/**
 * All three functions share this file and key; renaming either makes a completed tutorial read as
 * never completed.
 */
private const val TUTORIAL_SHARED_PREF_NAME = "TutorialHelperSharedPrefs"
const val TUTORIAL_ALREADY_COMPLETED = "TutorialAlreadyCompleted"

/**
 * Save in shared prefs that the tutorial has been completed
 */
fun setTutorialCompleted(context: Context?) =
  context?.getSharedPreferences(TUTORIAL_SHARED_PREF_NAME, Context.MODE_PRIVATE)
      ?.edit()
      ?.putBoolean(TUTORIAL_ALREADY_COMPLETED, true)
      ?.apply()

/**
 * Check whether the tutorial has already been seen all the way through
 *
 * @return false if user has never completed the tutorial, true otherwise.
 * */
fun isTutorialCompleted(context: Context?): Boolean {
  // A null context reads as false, the same as never completed.
  return context?.getSharedPreferences(TUTORIAL_SHARED_PREF_NAME, Context.MODE_PRIVATE)
      ?.getBoolean(TUTORIAL_ALREADY_COMPLETED, false) ?: false
}

@VisibleForTesting
fun resetTutorialState(context: Context?) =
  context?.getSharedPreferences(TUTORIAL_SHARED_PREF_NAME, Context.MODE_PRIVATE)
      ?.edit()
      ?.putBoolean(TUTORIAL_ALREADY_COMPLETED, false)
      ?.apply()
