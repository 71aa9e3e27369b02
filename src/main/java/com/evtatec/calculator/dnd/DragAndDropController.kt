/*
 * Moves math content by drag and drop between an editor view and a memory view, linking Android's
 * system drag events to the editor's DragAndDropSession. A drag starts either from a memory item
 * or from the editor block under a touch point. Both paths set the memory's dragged data, create a
 * session and request an image, and the image callback supplies the shadow bitmap. Two inner
 * listeners, attached whenever editorView or memoryView is assigned, handle the system drag
 * events. The editor listener moves the session and shadow feedback and imports JIIX on drop,
 * while the memory listener records drops into memory. The session, canDrop, dropArea, currentX
 * and feedback are shared by all of these and cleared when a drag ends or is cancelled, so the
 * editor and both views must be set before any drag starts.
 */
package com.evtatec.calculator.dnd

import android.content.ClipDescription
import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Build
import android.os.Build.VERSION_CODES.N
import android.util.Log
import android.view.DragEvent
import android.view.DragEvent.ACTION_DRAG_ENDED
import android.view.DragEvent.ACTION_DRAG_ENTERED
import android.view.DragEvent.ACTION_DRAG_EXITED
import android.view.DragEvent.ACTION_DRAG_LOCATION
import android.view.DragEvent.ACTION_DRAG_STARTED
import android.view.DragEvent.ACTION_DROP
import android.view.View
import android.view.View.OnDragListener
import androidx.annotation.WorkerThread
import androidx.core.view.ViewCompat
import com.evtatec.calculator.R
import com.evtatec.calculator.dnd.DragAndDropArea.EDITOR
import com.evtatec.calculator.dnd.DragAndDropArea.MEMORY
import com.evtatec.calculator.dnd.DragSourceType.NUMERIC
import com.evtatec.calculator.dnd.MathSymbolShadowBuilder.Feedback.NEGATIVE
import com.evtatec.calculator.dnd.MathSymbolShadowBuilder.Feedback.NONE
import com.evtatec.calculator.dnd.MathSymbolShadowBuilder.Feedback.POSITIVE
import com.evtatec.calculator.memory.Memory
import com.evtatec.calculator.memory.MemoryItem
import com.evtatec.calculator.util.IClock
import com.evtatec.calculator.util.ImageStorage
import com.evtatec.iink.DragAndDropSession
import com.evtatec.iink.Editor
import com.evtatec.iink.Engine
import com.evtatec.iink.MimeType
import com.evtatec.iink.ParameterSet
import com.evtatec.iink.ext.buildDragAndDropParameterSet
import com.evtatec.iink.ext.createDragAndDropSession
import com.evtatec.iink.ext.getDragAndDropSession
import com.evtatec.iink.ext.jiix.JIIX
import com.evtatec.iink.ext.selectedDraggedBlockAt
import com.evtatec.iink.graphics.Point
import com.evtatec.iink.graphics.Rectangle
import com.evtatec.util.Optional2
import java.io.IOException
import kotlin.math.abs

/**
 * The primary constructor takes every piece of mutable drag state as a parameter.
 * olderAndroidVersion is true below API level N and decides both who starts the system drag and
 * whether the clip description is checked.
 */
class DragAndDropController(
    private val shadowBuilder: MathSymbolShadowBuilder,
    private val dragItemId: String,
    private val clock: IClock,
    private val listener: Callback,
    private val imageStorage: ImageStorage,
    private val parameterSet: ParameterSet?,
    private var dragAndDropSession: DragAndDropSession? = null,
    private var canDrop: Boolean = false,
    private var dropArea: DragAndDropArea? = null,
    var editor: Editor? = null,
    var memory: Memory? = null,
    private var currentX: Float = 0f,
    private var feedback: MathSymbolShadowBuilder.Feedback = NONE,
    private val olderAndroidVersion: Boolean = Build.VERSION.SDK_INT < N,
    private val stylesheet: String = ""
) {
    /**
     * Assigning a view removes the listener from the previous one and attaches a new
     * EditorDragListener, so each assignment also starts with reset listener state.
     */
    var editorView: View? = null
        set(value) {
            field?.setOnDragListener(null)
            field = value
            field?.setOnDragListener(EditorDragListener())
        }
    var memoryView: View? = null
        set(value) {
            // The old memory view is detached first, and the new one is raised in its parent's
            // drawing order before it gets a fresh MemoryDragListener.
            field?.setOnDragListener(null)
            field = value
            field?.bringToFront()
            field?.setOnDragListener(MemoryDragListener())
        }
    /**
     * This is true from the moment a session is created until cancelDragAndDrop or
     * ACTION_DRAG_ENDED clears it, whether or not the system drag has started yet.
     */
    val isDragging: Boolean
        get() = dragAndDropSession != null



    /** Editor that must be set at this point; throws otherwise.  */
    private val checkedEditor: Editor
        get() = requireNotNull(editor)

    /**
     * parameterSet is built only when the engine is present; otherwise JIIX export gets null
     * parameters, and olderAndroidVersion keeps its API-level default.
     */
    constructor(
        context: Context,
        clock: IClock,
        listener: Callback,
        engine: Optional2<Engine?>,
        imageStorage: ImageStorage,
        stylesheet: String
    ) : this(
        shadowBuilder = MathSymbolShadowBuilder(context),
        dragItemId = context.getString(R.string.uri_type_clipboard_name),
        clock = clock,
        listener = listener,
        imageStorage = imageStorage,
        parameterSet = engine.get()?.let{it.buildDragAndDropParameterSet()},
        dragAndDropSession = null,
        canDrop = false,
        dropArea = null,
        editor = null,
        memory = null,
        currentX = 0f,
        feedback = NONE,
        stylesheet = stylesheet
    )

    /** Editor view that must be set at this point; throws otherwise.  */
    private val checkedEditorView: View
        get() = requireNotNull(editorView)

    /** Memory view that must be set at this point; throws otherwise.  */
    private val checkedMemoryView: View
        get() = requireNotNull(memoryView)

    // region drag start / cancel

    /** Start a new drag and drop from the memory.  */
    fun startDragAndDrop(memoryItem: MemoryItem) {
        // Creating the session ends any session the editor already holds; if creation returns
        // null, no dragged data is set and nothing more happens.
        dragAndDropSession = createDragAndDropSession()
        if (dragAndDropSession == null) {
            return
        }
        val timestamp = memoryItem.timestamp
        memory?.setDraggedData(memoryItem)
        // The drag continues in onMemoryImageAvailable once the image is ready, using the dragged
        // data set just above.
        imageStorage.requestMemoryImage(timestamp, ImageStorage.MemoryCallback(::onMemoryImageAvailable))
    }

    /** Start a new drag and drop from the editor.  */
    fun startDragAndDrop(downX: Float, downY: Float): DragSourceType {
        // While a drag is running, a new touch never selects a block and simply reports NUMERIC.
        if (dragAndDropSession != null) {
            return NUMERIC
        }
        // The helper returns the block under the touch point and its source type; a null block
        // means nothing draggable was hit, and the type is returned unchanged without a session.
        val result = checkedEditor.selectedDraggedBlockAt(downX, downY)
        val contentBlock = result.first
        var dragSourceType = result.second
        if (contentBlock == null) {
            return dragSourceType
        }
        try {
            val jiix = checkedEditor.export_(contentBlock, MimeType.JIIX, parameterSet)
            val jiixObject = JIIX.fromString(jiix)
            // Content that is not converted math is never dragged, and no session is created for
            // it.
            if (jiixObject == null || !jiixObject.isConverted) {
                return dragSourceType
            }
            val timestamp = clock.time
            val jiixDraggedObject: JIIX = jiixObject.expressions.iterator().next() as JIIX
            val bb = jiixDraggedObject.boundingBox
            val renderer = checkedEditor.renderer
            val viewTransform = renderer.viewTransform

            // Calculate RectF from input coordinates.
            val topLeft = viewTransform.apply(bb.x, bb.y)
            // The touch offset inside the block becomes the rect origin. For example, down
            // (150,220) with topLeft (100,200) gives origin (50,20), and bottomRight (180,240)
            // gives size (80,40), so inputRect is (50,20,130,60).
            val origin = Point(downX - topLeft.x, downY - topLeft.y)
            val bottomRight = viewTransform.apply(bb.x + bb.width, bb.y + bb.height)
            val size = Point(bottomRight.x - topLeft.x, bottomRight.y - topLeft.y)
            val inputRect = RectF(origin.x, origin.y, origin.x + size.x, origin.y + size.y)
            shadowBuilder.setShadowMetrics(inputRect)
            // The DRAG size metrics, not LIFT, set the item size given to the session below.
            val shadowMetrics = shadowBuilder.getShadowMetrics(MathSymbolShadowBuilder.Size.DRAG)
            val latex = checkedEditor.export_(contentBlock, MimeType.LATEX)
            val text = checkedEditor.export_(contentBlock, MimeType.TEXT)
            val memoryItem = MemoryItem(text, latex, jiix, timestamp)
            memory?.setDraggedData(memoryItem)
            // From API level N on, the system drag starts here from the memory view with EDITOR as
            // local state; older versions start it in the image callback instead.
            if (!olderAndroidVersion) {
                ViewCompat.startDragAndDrop(
                    checkedMemoryView,
                    memoryItem.toClipData(dragItemId, false),
                    shadowBuilder,
                    EDITOR,
                    CALCULATOR_DRAG_FLAGS
                )
            }
            // The session is created after the system drag is requested, and any earlier editor
            // session is cancelled and closed first.
            dragAndDropSession = createDragAndDropSession()
            dragAndDropSession?.setDragItemSize(Rectangle(
                0f,
                0f,
                shadowMetrics.width(),
                shadowMetrics.height()
            ))
            imageStorage.requestMemoryImage(
                checkedEditor,
                contentBlock,
                stylesheet,
                timestamp,
                ImageStorage.MemoryCallback(::onMemoryImageAvailable)
            )
        } catch (e: IOException) {
            // After a logged failure, execution still reaches the posted start below, which acts
            // on whatever session exists at that time.
            Log.e(TAG, "Error while handling selection", e)
        } catch (e: IllegalStateException) {
            Log.e(TAG, "Error while handling selection", e)
        }
        // Posting defers session start to the editor view's message queue, after this method
        // returns, and it uses the original touch point.
        checkedEditorView.post { dragAndDropSession?.start(downX, downY) }
        return dragSourceType
    }

    /** Cancel a running drag and drop operation.  */
    fun cancelDragAndDrop() {
        // The system drag tied to the memory view is cancelled before the session is cancelled and
        // closed. The field is cleared even when no session existed.
        ViewCompat.cancelDragAndDrop(checkedMemoryView)
        if (dragAndDropSession != null) {
            dragAndDropSession!!.cancel()
            dragAndDropSession!!.close()
        }
        dragAndDropSession = null
    }

    @WorkerThread
    private fun onMemoryImageAvailable(bitmap: Bitmap, decodeOnly: Boolean) {
        // The session is read once into a local, so the null check and the later calls use the
        // same object even if the field changes.
        val session = dragAndDropSession
        if (session != null) {
            // The shadow builder receives a mutable copy of the bitmap rather than the bitmap that
            // was passed in.
            shadowBuilder.setDragShadowBitmap(bitmap.copy(bitmap.config, true))
            if (decodeOnly) {
                val width = bitmap.width
                val height = bitmap.height
                // The rect has the bitmap's size, shifted by half of each dimension. For example,
                // a 200x100 bitmap gives (100,50,300,150).
                val rectF = RectF(
                    width / 2f,
                    height / 2f,
                    width / 2f + width,
                    height / 2f + height
                )
                shadowBuilder.setShadowMetrics(rectF)
                session.setDragItemSize(
                    Rectangle(0f, 0f, width.toFloat(), height.toFloat()))
                // This path starts the system drag from the editor view with MEMORY as local
                // state, then starts the session at the origin and refreshes the shadow with the
                // current feedback.
                ViewCompat.startDragAndDrop(
                    checkedEditorView,
                    memory?.draggedData?.toClipData(dragItemId, false),
                    shadowBuilder,
                    MEMORY,
                    CALCULATOR_DRAG_FLAGS
                )
                session.start(0f, 0f)
                shadowBuilder.updateDragShadow(
                    editorView,
                    MathSymbolShadowBuilder.Size.DRAG,
                    feedback
                )
            } else if (olderAndroidVersion) {
                // On older Android versions the system drag starts once the image is ready.
                ViewCompat.startDragAndDrop(
                    checkedEditorView,
                    memory?.draggedData?.toClipData(dragItemId, false),
                    shadowBuilder,
                    EDITOR,
                    CALCULATOR_DRAG_FLAGS
                )
            }
        }
    }

    /**
     * Any session the editor still holds is cancelled and closed before the replacement is
     * created.
     */
    private fun createDragAndDropSession(): DragAndDropSession? {
        checkedEditor.getDragAndDropSession()?.let {
            it.cancel()
            it.close()
        }
        return checkedEditor.createDragAndDropSession()
    }
    // endregion // region listeners

    private inner class EditorDragListener : OnDragListener {

        /**
         * dragStarted switches the shadow from LIFT to DRAG. shouldDisplayFeedback stays false
         * until the pointer is over the root block or over no block at all.
         */
        internal var dragStarted = false
        internal var shouldDisplayFeedback = false
        /**
         * Drop coordinates are kept here so ACTION_DRAG_ENDED can pass them to the session.
         */
        private var xDropped = 0f
        private var yDropped = 0f
        /**
         * These are screen offsets of the editor view, nonzero only below API level N.
         */
        private var xOffset = 0
        private var yOffset = 0
        /**
         * This is the position of the first event, used for the 20-pixel movement threshold.
         */
        private var xStart = 0f
        private var yStart = 0f

        override fun onDrag(v: View, event: DragEvent): Boolean {
            when (event.action) {
                ACTION_DRAG_STARTED -> {
                    dropArea = DragAndDropArea.NONE
                    // Returning false for a foreign drag means this view receives no further
                    // events for that drag.
                    if (!supportsDrag(event)) {
                        return false
                    }
                    // Below N, event coordinates are shifted by the view's on-screen location;
                    // from N on the offsets are zero.
                    if (Build.VERSION.SDK_INT < N) {
                        val pos = IntArray(2)
                        checkedEditorView.getLocationOnScreen(pos)
                        xOffset = pos[0]
                        yOffset = pos[1]
                    } else {
                        xOffset = 0
                        yOffset = 0
                    }
                    dragStarted = false
                    xStart = event.x
                    yStart = event.y
                    feedback = NONE
                    shadowBuilder.updateDragShadow(v, MathSymbolShadowBuilder.Size.LIFT, feedback)
                }

                ACTION_DRAG_ENTERED -> {
                }

                ACTION_DRAG_LOCATION -> {
                    val x = event.x
                    val y = event.y
                    currentX = x
                    // The hit test runs only until feedback is enabled, and a hitBlock exception
                    // counts as no block.
                    if (!shouldDisplayFeedback) {
                        val hitBlock = try {
                            checkedEditor.hitBlock(x, y)
                        } catch (e: RuntimeException) {
                            null
                        }
                        if (hitBlock != null) {
                            if (hitBlock.id == checkedEditor.rootBlock?.id) {
                                shouldDisplayFeedback = true
                            }
                        } else {
                            shouldDisplayFeedback = true
                        }
                    }
                    // Without a session, canDrop is false and the feedback becomes NEGATIVE.
                    canDrop = dragAndDropSession?.canDrop(x, y) ?: false
                    feedback = if (canDrop) NONE else NEGATIVE
                    // For drags that start in the editor, feedback is suppressed while the pointer
                    // is still over a non-root block.
                    if (event.localState === EDITOR && !shouldDisplayFeedback) {
                        feedback = NONE
                    }
                    // Either axis can cross the threshold: a start of (100,100) and an event at
                    // (115,125) differ by 25 in y, so dragStarted becomes true and stays true.
                    if (abs(xStart - event.x) > 20 || abs(yStart - event.y) > 20) {
                        dragStarted = true
                    }
                    val shadowSize = if (dragStarted) MathSymbolShadowBuilder.Size.DRAG else MathSymbolShadowBuilder.Size.LIFT
                    shadowBuilder.updateDragShadow(v, shadowSize, feedback)
                    val shadowMetrics = shadowBuilder.getShadowMetrics(shadowSize)
                    // The session position is the pointer minus the shadow's top-left metric and
                    // the view offset.
                    dragAndDropSession?.update(
                            x - shadowMetrics.left - xOffset,
                            y - shadowMetrics.top - yOffset
                    )
                }

                ACTION_DRAG_EXITED -> {
                }

                // A drop is imported only when the last location update allowed it; a failed drop
                // still returns true.
                ACTION_DROP -> if (canDrop) {
                    val jiix = JIIX.fromString(memory?.draggedData?.jiix)
                    if (jiix != null) {
                        val parent = JIIX.fromString(
                            checkedEditor.export_(
                                checkedEditor.rootBlock,
                                MimeType.JIIX
                            )
                        )
                        // The ratio rescales the dragged content to the root block's scale. For
                        // example, a parent scale of 2 and a dragged scale of 1 gives 2, and when
                        // there is no parent the ratio is 1.
                        val scale = (parent?.scale
                            ?: jiix.scale) / jiix.scale
                        val viewTransform = checkedEditor.renderer.viewTransform
                        // Inverting the transform maps view coordinates into editor model
                        // coordinates for the translation below.
                        viewTransform.invert()

                        // Apply the offset of the drop compared to the drag start
                        val offsetPoint = viewTransform.apply(xOffset.toFloat(), yOffset.toFloat())
                        xDropped = event.x + xOffset
                        yDropped = event.y + yOffset
                        val dropPoint = viewTransform.apply(xDropped, yDropped)
                        jiix.resize(scale)
                        jiix.translate(offsetPoint, dropPoint)
                        checkedEditor.import_(MimeType.JIIX, jiix.toString(), checkedEditor.rootBlock)
                        // Setting EDITOR makes ACTION_DRAG_ENDED call drop on the session instead
                        // of cancel.
                        dropArea = EDITOR
                    }
                }

                ACTION_DRAG_ENDED -> {
                    // The session is finished exactly once here, then closed and cleared. The
                    // listener receives the area and an x corrected by the offset, and the dragged
                    // data is cleared last.
                    shouldDisplayFeedback = false
                    shadowBuilder.resetDragShadow()
                    if (dropArea == EDITOR) {
                        dragAndDropSession?.drop(xDropped, yDropped)
                    } else {
                        dragAndDropSession?.cancel()
                    }
                    dragAndDropSession?.close()
                    dragAndDropSession = null
                    listener.onDragAndDropEnded(dropArea, currentX - xOffset)
                    memory?.setDraggedData(null)
                }
            }
            return true
        }
    }

    /** Returns true if the drag was started by this controller and, on newer Android versions,
     * its description has the plain text type the calculator supports.  */
    private fun supportsDrag(event: DragEvent): Boolean {
        // Only drags started by the start methods carry a DragAndDropArea as local state, so this
        // check recognises drags begun by this controller.
        val isOwnDrag = event.localState is DragAndDropArea
        return isOwnDrag && (olderAndroidVersion || (event.clipDescription?.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)?:false))
    }

    /**
     * onDragAndDropStarted is called from the memory view's ACTION_DRAG_STARTED, and
     * onDragAndDropEnded from the editor view's ACTION_DRAG_ENDED.
     */
    interface Callback {
        fun onDragAndDropStarted()
        fun onDragAndDropEnded(dropArea: DragAndDropArea?, x: Float)
    }

    private inner class MemoryDragListener : OnDragListener {
        /**
         * isInDropZone follows enter and exit events, and wasOut records that a drag has left the
         * memory view at least once.
         */
        private var isInDropZone = false
        private var wasOut = false
        override fun onDrag(v: View, event: DragEvent): Boolean {
            when (event.action) {
                ACTION_DRAG_STARTED -> {
                    dropArea = DragAndDropArea.NONE
                    if (supportsDrag(event)) {
                        // The start callback fires only for this controller's own drags, from the
                        // memory view's listener.
                        listener.onDragAndDropStarted()

                        // Show drag shadow
                        if (event.localState === MEMORY) {
                            feedback = NONE
                            shadowBuilder.updateDragShadow(v, MathSymbolShadowBuilder.Size.DRAG, feedback)
                        }
                    } else {
                        return false
                    }
                }

                ACTION_DRAG_ENTERED -> {
                    isInDropZone = true
                    val canDrop = memory?.canDrop() ?: false
                    feedback = if (canDrop) POSITIVE else NEGATIVE
                    // A drag that began in memory shows no feedback until it has left the memory
                    // view once.
                    if (event.localState === MEMORY && !wasOut) {
                        feedback = NONE
                    }
                    shadowBuilder.updateDragShadow(v, MathSymbolShadowBuilder.Size.DRAG, feedback)
                }

                // currentX is also written here, in memory-view coordinates, and is reported to
                // the listener when the drag ends.
                ACTION_DRAG_LOCATION -> currentX = event.x
                ACTION_DRAG_EXITED -> {
                    isInDropZone = false
                    wasOut = true
                }

                ACTION_DROP -> {
                    // Only drags from the editor that are released inside the memory view count.
                    // MEMORY is not EDITOR, so the editor listener then cancels the session rather
                    // than dropping it.
                    return if (event.localState === EDITOR && isInDropZone) {
                        dropArea = MEMORY
                        true
                    } else {
                        false
                    }
                }

                ACTION_DRAG_ENDED -> {
                    // wasOut is reset so the next drag from memory again starts with no feedback.
                    wasOut = false
                    shadowBuilder.resetDragShadow()
                }
            }
            return true
        }
    }

    companion object {
        private const val TAG = "DragAndDropController"
    }
    // endregion
}
