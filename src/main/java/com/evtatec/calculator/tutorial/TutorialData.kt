/*
 * Holds one tutorial page's resource IDs: a raw video, a title string and a body string.
 */
package com.evtatec.calculator.tutorial

import androidx.annotation.RawRes
import androidx.annotation.StringRes
import androidx.annotation.VisibleForTesting

@VisibleForTesting
data class TutorialData(@RawRes val video: Int, @StringRes val titleStringRes: Int, @StringRes val bodyStringRes: Int)
