/*
 * Serves exported item images to other apps through content URIs whose path holds an item id, a
 * MimeType name and a timestamp, as built by getUri. query, openFile and the asset-file methods
 * all go through openOrGenerateFile, which parses those three segments. For image types it creates
 * the export file on the first request by decoding the item's stored PNG, flattening it onto white
 * and recompressing it in the requested format. Later requests that map to the same file name
 * reuse the file already in the exports folder, and insert, delete and update always throw.
 */
package com.evtatec.calculator.export

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.util.Log
import com.evtatec.calculator.R
import com.evtatec.iink.MimeType
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale

class ExportContentProvider : ContentProvider() {
    private val TAG = "ExportContentProvider"

    /**
     * Positions in Uri.pathSegments, matching the order in which getUri appends the segments.
     */
    private val INDEX_ITEMID = 0
    private val INDEX_MIME_TYPE = 1
    private val INDEX_TIMESTAMP = 2

    private val EXPORTS_FOLDER_NAME = "exports"

    companion object {
        @JvmStatic
        fun getUri(
            itemId: String,
            mimeType: MimeType,
            timestamp: Long
        ): Uri {
            return Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.evtatec.calculator.huawei.export")
                .appendEncodedPath(itemId)
                .appendEncodedPath(mimeType.name)
                .appendEncodedPath(timestamp.toString())
                    .build()
        }
    }

    // Provider interfaces
    override fun onCreate(): Boolean {
        // There is no DB to initialize
        // => do nothing + return success
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Nothing {
        throw UnsupportedOperationException("No external inserts")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String?>?): Nothing {
        throw UnsupportedOperationException("No external deletes")
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String?>?): Nothing {
        throw UnsupportedOperationException("No external updates")
    }

    /**
     * A null projection falls back to display name and size. No other columns are recognised; they
     * are left out of the cursor.
     */
    override fun query(uri: Uri, projection: Array<String?>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        // Null covers a non-image type, an item without a stored image, an image type other than
        // PNG or JPEG, and a failed export.
        val file = openOrGenerateFile(uri) ?: return null
        val cols: Array<String?>
        val values: Array<Any?>

        val proj = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)

        cols = arrayOfNulls(proj.size)
        values = arrayOfNulls(proj.size)

        // i counts only recognised columns, and copyOf(i) trims the unused trailing slots. For
        // example, the projection [SIZE, "foo", DISPLAY_NAME] yields the columns [SIZE,
        // DISPLAY_NAME].
        var i = 0
        for (col in proj) {
            if (OpenableColumns.DISPLAY_NAME == col) {
                cols[i] = OpenableColumns.DISPLAY_NAME
                values[i++] = file.name
            } else if (OpenableColumns.SIZE == col) {
                cols[i] = OpenableColumns.SIZE
                values[i++] = file.length()
            }
        }

        // One row, because each URI maps to exactly one file.
        val cursor = MatrixCursor(cols.copyOf(i), 1)
        cursor.addRow(values.copyOf(i))
        return cursor
    }

    override fun getType(uri: Uri): String? {
        // The segment holds the MimeType name written by getUri, not a MIME string; typeName
        // supplies the MIME string.
        val mimeTypeName = uri.pathSegments[INDEX_MIME_TYPE]
        val mimeType = MimeType.valueOf(mimeTypeName)

        return mimeType.typeName
    }

    // Implement open methods to allow reading the file content

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // Opening triggers generation, so the file exists on disk before the descriptor is
        // created.
        val file = openOrGenerateFile(uri) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    @Throws(FileNotFoundException::class)
    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor? {
        // The requested mode is ignored: assets are always opened read-only, with no length
        // reported.
        return AssetFileDescriptor(openFile(uri, "r"), 0, AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    @Throws(FileNotFoundException::class)
    override fun openAssetFile(uri: Uri, mode: String, signal: CancellationSignal?): AssetFileDescriptor? {
        // The cancellation signal is not consulted, so generation runs to completion.
        return openAssetFile(uri, mode)
    }

    @Throws(FileNotFoundException::class)
    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor? {
        // The file is served directly only when getStreamTypes reports a match for the filter;
        // otherwise the ContentProvider default decides.
        return if (getStreamTypes(uri, mimeTypeFilter) != null) {
            openAssetFile(uri, "r")
        } else {
            super.openTypedAssetFile(uri, mimeTypeFilter, opts)
        }
    }

    // Internal helpers

    private fun openOrGenerateFile(uri: Uri) : File? {
        val itemId = uri.pathSegments[INDEX_ITEMID]
        val mimeTypeStr = uri.pathSegments[INDEX_MIME_TYPE]
        val mimeType = MimeType.valueOf(mimeTypeStr)
        // A segment that is not a valid number throws NumberFormatException.
        val timestamp = uri.pathSegments[INDEX_TIMESTAMP].toLong()

        // Only supporting images
        if (mimeType.isImage) return openOrGenerateImage(itemId, mimeType, timestamp)

        // Other mime types
        return null
    }

    private fun openOrGenerateImage(
        itemId: String,
        mimeType: MimeType,
        timestamp: Long
    ) : File? {
        val appContext = requireNotNull(context)

        // getFileExtensions returns a comma-separated list; only its first entry, trimmed, is
        // used.
        val fileExtension = mimeType.getFileExtensions().split(",").first().trim()

        // The file name depends only on the timestamp and the extension, not on itemId, so those
        // two values alone determine which cached file is reused.
        val exportFile = getOutputFile(appContext.filesDir, timestamp, fileExtension)

        // An existing export is returned unchanged, with no regeneration.
        if (!exportFile.exists()) {
            // The item images are ImageStorage's PNG files, whatever the requested export.
            val imageExtension = MimeType.PNG.getFileExtensions().split(",").first().trim()
            // The clipboard item is read from the memory directory; every other id is looked up in
            // the history directory.
            val itemFile: File = if (itemId == appContext.getString(R.string.uri_type_clipboard_name)) {
                val memoryDirectory = File(appContext.filesDir, appContext.getString(R.string.memory_directory_name))
                File(memoryDirectory, String.format("%s%s", itemId, imageExtension))
            } else {
                val historyDirectory = File(appContext.filesDir, appContext.getString(R.string.history_directory_name))
                File(historyDirectory, String.format("%s%s", itemId, imageExtension))
            }

            if (!itemFile.exists()) {
                Log.e(TAG, "Requesting export for an item that doesn't have an image")
                return null
            }

            // The exported file is delivered with a white background
            val compressFormat: CompressFormat
            // isImage admitted the type, but only PNG and JPEG can be written here.
            when (mimeType) {
                MimeType.PNG -> compressFormat = CompressFormat.PNG
                MimeType.JPEG -> compressFormat = CompressFormat.JPEG
                else -> {
                    Log.e(TAG, "Unsupported mimeType ${mimeType.getName()}")
                    return null
                }
            }

            val decodeOptions = BitmapFactory.Options()
            decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888
            val originalBitmap = BitmapFactory.decodeFile(itemFile.absolutePath, decodeOptions)
            // The copy is mutable, which Canvas needs in order to draw into it.
            val newBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(newBitmap)
            // DST_OVER paints white only behind existing pixels. Transparent areas turn white
            // while the drawn content stays unchanged.
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.DST_OVER)
            try {
                // use closes the stream even if compress throws, before the catch block runs.
                FileOutputStream(exportFile).use { out ->
                    newBitmap.compress(compressFormat, 100, out)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error during image export", e)
                return null
            } finally {
                // finally also runs after the return in the catch block, so both bitmaps are freed
                // on every path that reaches the try.
                originalBitmap.recycle()
                newBitmap.recycle()
            }
        }

        return exportFile
    }

    private fun getOutputFile(rootDirectory: File, timestamp: Long, fileExtension: String): File {
        val exportDirectory = File(rootDirectory, EXPORTS_FOLDER_NAME)

        // Will fail silently if directory already exists
        exportDirectory.mkdirs()

        // The format has millisecond resolution, so items exported within the same second get
        // their own file names.
        val dateFormatter = SimpleDateFormat("yyyy-MM-dd @ HH:mm:ss.SSS", Locale.US)
        // The name is the app name, a space, the formatted time, and then the extension with no
        // separator. The formatter uses the device's default time zone, and Locale.US keeps the
        // digits ASCII.
        val filename = String.format(
            "%s %s%s",
            requireNotNull(context).getString(R.string.app_name),
            dateFormatter.format(timestamp),
            fileExtension
        )

        return File(exportDirectory, filename)
    }
}
