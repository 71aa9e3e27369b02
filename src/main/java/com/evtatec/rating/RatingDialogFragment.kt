/*
 * Shows a rating dialog that cannot be cancelled, titled with an app name, and reports which of
 * its three buttons was pressed to a Callback held only weakly. newInstance puts the name into the
 * arguments and sets the callback. On first creation onCreate reads the name from the arguments;
 * after recreation it reads it from the state that onSaveInstanceState wrote. The callback is not
 * saved with that state, so after recreation someone must call setCallback again, which
 * RatingManager does when an activity starts. show adds the dialog under TAG only when no fragment
 * with that tag exists.
 */
package com.evtatec.rating

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.evtatec.android.util.openPlayStore
import java.lang.ref.WeakReference

class RatingDialogFragment : DialogFragment() {

    interface Callback {
        fun onRate()
        fun onStop()
        fun onLater()
    }

    /**
     * The weak reference lets the owner be collected while the dialog lives. Because the field is
     * lateinit, a button press or cancel before setCallback throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var callbackRef: WeakReference<Callback>
    private lateinit var appName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing name throws in both branches, so the dialog can never be built without a title
        // name.
        appName = if (savedInstanceState == null) {
            arguments?.getString(APP_NAME_KEY, null) ?: throw IllegalArgumentException("No app name given")
        } else {
            savedInstanceState.getString(APP_NAME_KEY, null) ?: throw IllegalStateException("App name not saved")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(APP_NAME_KEY, appName)
    }

    internal fun setCallback(callback: Callback) {
        callbackRef = WeakReference(callback)
    }

    /**
     * setCancelable(false) together with setCanceledOnTouchOutside(false) makes the back key and
     * outside touches unable to dismiss it, so only the three buttons close it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.rating_dialog_title, appName))
            .setMessage(R.string.rating_dialog_message)
            .setPositiveButton(R.string.rating_dialog_rate) { _, _ ->
                openPlayStore(requireContext())
                // The store opens even when the owner has been collected; in that case only the
                // notification is skipped.
                callbackRef.get()?.onRate()
            }
            .setNegativeButton(R.string.rating_dialog_stop) { _, _ ->
                callbackRef.get()?.onStop()
            }
            .setNeutralButton(R.string.rating_dialog_later) { _, _ ->
                callbackRef.get()?.onLater()
            }
            .setCancelable(false)
            .create()
            .apply { setCanceledOnTouchOutside(false) }
    }

    override fun onCancel(dialog: DialogInterface?) {
        // When a callback is alive, a cancel counts as "later" and the default onCancel is not
        // called, because onLater returns Unit, which is not null; only with no live callback does
        // the elvis fall through to super.
        callbackRef.get()?.onLater() ?: super.onCancel(dialog)
    }

    fun show(fragmentManager: FragmentManager) {
        // showLock belongs to the companion, so it is shared by every instance, and two threads
        // cannot both pass the tag check and add two dialogs.
        synchronized(showLock) {
            // If the dialog is already added to the fragment manager, we do nothing.
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                try {
                    show(fragmentManager, TAG)
                    // Runs the add right away so that the next findFragmentByTag call already
                    // finds this dialog.
                    fragmentManager.executePendingTransactions()
                } catch (e: IllegalStateException) {
                    Log.e(TAG, "Not displaying RatingDialog", e)
                }
            }
        }
    }

    companion object {
        private const val APP_NAME_KEY = "APP_NAME_KEY"
        /**
         * Used both as the fragment tag in show and by RatingManager to find a recreated dialog.
         */
        const val TAG = "RatingDialogFragment"
        private val showLock = Any()

        fun newInstance(applicationName: String, callback: Callback): RatingDialogFragment {
            return RatingDialogFragment().apply {
                arguments = bundleOf(APP_NAME_KEY to applicationName)
                setCallback(callback)
            }
        }
    }
}
