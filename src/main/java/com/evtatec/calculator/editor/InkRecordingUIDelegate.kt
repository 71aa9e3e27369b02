package com.evtatec.calculator.editor

import androidx.lifecycle.LifecycleObserver

/**
 * Observes the activity lifecycle when ink recording is allowed.
 */
interface InkRecordingUIDelegate : LifecycleObserver
