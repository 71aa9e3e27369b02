/*
 * Shows a single-choice list of export formats and reports the user's pick or a cancellation
 * through a Callback. newInstance drops JIIX and stores the remaining types by type name in the
 * fragment arguments. onCreate turns those names back into MimeType values, and onCreateDialog
 * preselects the first one. The callback lives only in a field set by newInstance, so an instance
 * built any other way, such as one the system recreates, has none and reports nothing.
 */
package com.evtatec.calculator.export

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.evtatec.calculator.R
import com.evtatec.iink.MimeType

class ExportFormatChooserDialog : DialogFragment() {

    companion object {
        @JvmField
        val TAG = "ExportFormatChooserDialog"

        private val MIME_TYPES_KEY = "MIME_TYPES_KEY"

        @JvmStatic
        fun newInstance(mimeTypes: Array<MimeType>, callback: Callback): ExportFormatChooserDialog {
            val result = ExportFormatChooserDialog()

            result.callback = callback

            val args = Bundle()
            // The JIIX format is not offered
            val offeredMimeTypes = mimeTypes.filter {
                mime -> mime != MimeType.JIIX
            }
            // Types are stored as typeName strings and read back in onCreate with fromTypeName.
            args.putStringArrayList(MIME_TYPES_KEY, ArrayList(offeredMimeTypes.map { mime -> mime.typeName }))
            result.setArguments(args)

            return result
        }
    }

    interface Callback {
        fun onFormatChosen(mimeType: MimeType)
        fun onCancelled()
    }

    private var callback: Callback? = null

    private lateinit var availableMimeTypes: Array<MimeType>
    private lateinit var chosenMimeType: MimeType

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing list throws here. An empty list passes, but indexing element 0 in
        // onCreateDialog then throws.
        val mimeTypesStr = requireNotNull(arguments).getStringArrayList(MIME_TYPES_KEY) ?: throw IllegalArgumentException("no mime types provided")

        availableMimeTypes = mimeTypesStr
            .map { mimeTypeStr -> MimeType.fromTypeName(mimeTypeStr) }
            .toTypedArray()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The choice resets to the first type each time the dialog is built, matching checked item
        // 0.
        chosenMimeType = availableMimeTypes[0]

        val builder = AlertDialog.Builder(context)
        val mimeTypeNames = availableMimeTypes.map { mime -> mime.getName() }.toTypedArray()
        builder.run {
            setTitle(R.string.export_format_dialog_title)
            // which is the list index, in the same order as availableMimeTypes.
            setSingleChoiceItems(mimeTypeNames, 0) { _, which ->
                chosenMimeType = availableMimeTypes[which]
            }
            setPositiveButton(R.string.export_format_choose_valid) { _, _ ->
                callback?.onFormatChosen(chosenMimeType)
            }
            // cancel() leads to onCancel, so the Cancel button, the back key and a touch outside
            // all end in onCancelled.
            setNegativeButton(R.string.export_format_choose_cancel) { dialog, _ ->
                dialog.cancel()
            }
            setCancelable(true)
        }

        return builder.create().apply { setCanceledOnTouchOutside(true) }
    }

    override fun onCancel(dialog: DialogInterface?) {
        // When a callback exists, the method returns before super.onCancel; otherwise only the
        // default handling runs.
        callback?.let {
            it.onCancelled()
            return
        }
        super.onCancel(dialog)
    }
}
