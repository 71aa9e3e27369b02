/*
 * Implements InkRecordingUIDelegate, built from an AppCompatActivity.
 */
package com.evtatec.calculator.editor

import androidx.appcompat.app.AppCompatActivity

class InkRecordingUIDelegateImpl(activity: AppCompatActivity) : InkRecordingUIDelegate
