/*
 * Keeps one iink editor and its math content part alive across configuration changes, and owns
 * both, closing each one when it is replaced or cleared. The part is created from the package at
 * construction. loadEditor then builds an editor, attaches that part and notifies callback.
 * Settings that change the configuration name swap in a fresh, empty part. Each native object this
 * class closes is handed to refWatcher so leaks can be detected.
 */
package com.evtatec.calculator.editor

import android.graphics.Rect
import android.util.Log

import androidx.lifecycle.ViewModel

import com.google.gson.JsonObject
import com.evtatec.calculator.settings.Settings
import com.evtatec.iink.ContentBlock
import com.evtatec.iink.ContentPackage
import com.evtatec.iink.ContentPart
import com.evtatec.iink.ConversionState
import com.evtatec.iink.Editor
import com.evtatec.iink.Engine
import com.evtatec.iink.IEditorListener
import com.evtatec.iink.IRenderTarget2
import com.evtatec.iink.MimeType
import com.evtatec.iink.ext.EditorExt
import com.evtatec.iink.ext.jiix.JIIX
import com.evtatec.iink.uireferenceimplementation.FontMetricsProvider
import com.evtatec.util.Optional2
import com.squareup.leakcanary.RefWatcher

import java.io.IOException

class EditorViewModel(
    private val contentPackage: ContentPackage,
    private val refWatcher: RefWatcher
) : ViewModel() {

    fun interface EditorViewModelListener {
        fun onEditorReady(editor: Editor)
    }

    var callback: EditorViewModelListener? = null

    /**
     * Assigning a value closes the previous part if it is still open and hands it to refWatcher.
     * The new value is attached as it is.
     */
    var contentPart: ContentPart? = null
        set(value) {
            field?.let {
                if (!it.isClosed) {
                    it.close()
                    refWatcher.watch(it)
                }
            }
            field = value
        }

    /**
     * Assigning a value releases the previous editor through close, so setting null frees it.
     */
    var editor: Editor? = null
        set(value) {
            field?.let { close(it) }
            field = value
        }

    /**
     * JvmName gives Java callers canUndo() instead of getCanUndo(). These flags change only in
     * updateEditorState.
     */
    @get:JvmName("canUndo")
    var canUndo = false
    @get:JvmName("canRedo")
    var canRedo = false
    var isEmpty = true

    init {
        // create part
        contentPart = createPart()
    }

    /**
     * Recreates the editor only when none exists or the screen density changed.
     */
    fun loadEditor(
        engine: Optional2<Engine>,
        isMiddleDotEnabled: Boolean,
        xdpi: Float,
        ydpi: Float,
        fontMetricsProvider: FontMetricsProvider,
        rendererTarget: IRenderTarget2,
        theme: String
    ) {
        val renderer = editor?.renderer
        // Example: an editor rendered at 420 by 420 dpi that is loaded on a 320 dpi screen fails
        // the dpi check and is rebuilt. At the same dpi the editor is kept, and new theme or flag
        // arguments are ignored.
        if (editor == null || renderer == null || renderer.dpiX != xdpi || renderer.dpiY != ydpi) {
            // When the engine is absent, editor becomes null, which still closes the previous
            // editor.
            editor = engine.get()
                ?.let { createEditor(it, isMiddleDotEnabled, xdpi, ydpi, fontMetricsProvider, rendererTarget, theme) }
            editor?.setPart(contentPart)
        }
        // The callback fires on every call while an editor exists, even when it was not rebuilt.
        editor?.let { callback?.onEditorReady(it) }
    }

    /**
     * Detaches the part and font metrics, then closes the configuration, renderer and editor. The
     * renderer goes to refWatcher even when it was already closed.
     */
    private fun close(editorToClose: Editor) {
        editorToClose.setPart(null)
        editorToClose.setFontMetricsProvider(null)
        editorToClose.configuration?.close()
        editorToClose.renderer?.let {
            if (!it.isClosed) it.close()
            refWatcher.watch(it)
        }
        if (!editorToClose.isClosed) {
            editorToClose.close()
            refWatcher.watch(editorToClose)
        }
    }

    /**
     * The part is reset even when there is no editor, so existing content is always discarded.
     */
    fun updateMiddleDotSetting(isMiddleDotEnabled: Boolean) {
        editor?.let {
            it.configuration?.setString(
                "math.configuration.name",
                if (isMiddleDotEnabled) Settings.CALCULATOR_CONF_NAME else Settings.CALCULATOR_NO_MIDDLE_DOT_CONF_NAME
            )
        }
        resetPart()
    }

    /**
     * value is also the default passed to getBoolean. The key is written, and the part optionally
     * reset, only when the stored boolean differs from it.
     */
    fun setAutoCalculate(key: String, value: Boolean, resetPart: Boolean) {
        editor?.let { editor->
            editor.configuration?.let { configuration ->
                val autoCalculateValue = configuration.getBoolean(key, value)
                if (autoCalculateValue != value) {
                    configuration.setBoolean(key, value)
                    if (resetPart) {
                        resetPart()
                    }
                }
            }
        }
    }


    /**
     * Injects the patch {"math":{"margin":{"left","top","right","bottom"}}}. Null margins leave
     * the configuration untouched.
     */
    fun updateMargins(editor: Editor, margins: EditorMargins?) {
        if (margins == null) return
        val configurationPatch = JsonObject().apply {
            val mathPatch = JsonObject()
            JsonObject().apply {
                addProperty("left", margins.leftMarginMM)
                addProperty("top", margins.topMarginMM)
                addProperty("right", margins.rightMarginMM)
                addProperty("bottom", margins.bottomMarginMM)
                mathPatch.add("margin", this)
            }
            add("math", mathPatch)
        }
        editor.configuration?.inject(configurationPatch.toString())
    }

    /**
     * True only when a root block exists and its conversion state lacks HANDWRITING. Having no
     * editor or no root block gives false.
     */
    fun isConverted(): Boolean =
        !(editor?.rootBlock?.conversionState?.contains(ConversionState.HANDWRITING) ?: true)

    /**
     * A closed editor is skipped so that convert is not called on it.
     */
    fun convert() {
        if (editor != null && !editor!!.isClosed) {
            editor!!.convert(null, ConversionState.DIGITAL_EDIT)
        }
    }

    fun openClipboardPart() {
        editor?.paste(0f, 0f)
    }

    fun hitBlock(x: Float, y: Float): ContentBlock? = editor?.hitBlock(x, y)

    fun undo() {
        editor?.undo()
    }

    fun redo() {
        editor?.redo()
    }

    fun clear() {
        editor?.clear()
    }

    /**
     * Removing the listener first stops it from being registered twice when this is called
     * repeatedly.
     */
    fun addEditorListener(listener: IEditorListener) {
        editor?.let {
            it.removeListener(listener)
            it.addListener(listener)
        }
    }

    fun removeEditorListener(listener: IEditorListener) {
        editor?.removeListener(listener)
    }

    /**
     * Without an editor, the state falls back to no undo, no redo and empty.
     */
    fun updateEditorState() {
        canUndo = editor?.canUndo() ?: false
        canRedo = editor?.canRedo() ?: false
        isEmpty = editor?.isEmpty(null) ?: true
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun createPart(): ContentPart? = contentPackage.createPart(EditorExt.MATH_PART_TYPE)

    /**
     * An IllegalArgumentException from removal is swallowed, and in that case the part is not
     * closed here.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun removePart(part: ContentPart?) {
        try {
            part?.let {
                contentPackage.removePart(it)
                it.close()
            }
        } catch (_: IllegalArgumentException) {
        }
    }

    /**
     * The new part is created before the old one is removed. Because removePart has already closed
     * the old part, the contentPart setter finds it closed and skips it. If removal failed, the
     * setter closes the old part instead.
     */
    private fun resetPart() {
        createPart().let {
            removePart(contentPart)
            contentPart = it
            editor?.setPart(contentPart)
        }
    }

    /**
     * Returns null when there is no editor or when export throws IOException.
     */
    fun toText(contentBlock:ContentBlock?) : String? {
        try {
            return editor?.export_(contentBlock, MimeType.TEXT)
        } catch (e: IOException) {
            Log.e("EditorViewModel", "Error while exporting to text", e)
        }
        return null
    }

    /**
     * An IOException from export or an IllegalStateException during the export or parse both leave
     * the result null.
     */
    fun toJIIX(contentBlock: ContentBlock?): JIIX? {
        var jiix: JIIX? = null
        try {
            jiix = JIIX.fromString(editor?.export_(contentBlock, MimeType.JIIX))
        }
        catch (e: IOException) {
            Log.e("EditorViewModel", "Error while exporting to JIIX", e)
        }
        catch (e: IllegalStateException) {
            Log.e("EditorViewModel", "Error while exporting to JIIX", e)
        }
        return jiix
    }

    /**
     * Maps the block box corners through the renderer's view transform and truncates them with
     * toInt. Example: a box at x=10, y=20 with width=5 and height=5 under an identity transform
     * gives Rect(10, 20, 15, 25).
     */
    fun toScreenRect(contentBlock: ContentBlock?): Rect? {
        contentBlock?.let { block ->
            editor?.let {
                it.renderer?.let { renderer ->
                    renderer.viewTransform?.let { viewTransform ->

                        val topLeft = viewTransform.apply(block.box.x, block.box.y)
                        // The bottom-right corner goes through the same transform as the top-left.
                        val bottomRight = viewTransform.apply(block.box.x + block.box.width, block.box.y + block.box.height)

                        return Rect(
                            topLeft.x.toInt(),
                            topLeft.y.toInt(),
                            bottomRight.x.toInt(),
                            bottomRight.y.toInt()
                        )
                    }
                }
            }
        }
        return null
    }

    /**
     * The editor is released first, then the part, and both before the package the part was
     * created from.
     */
    override fun onCleared() {
        editor = null
        contentPart = null

        if (!contentPackage.isClosed) {
            contentPackage.close()
        }
        super.onCleared()
    }
}
