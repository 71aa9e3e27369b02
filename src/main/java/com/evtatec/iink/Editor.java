package com.evtatec.iink;

import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Style;
import com.evtatec.iink.text.IFontMetricsProvider;
import com.evtatec.util.IAutoCloseable;
import com.evtatec.util.IPredicate;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

/**
 * Editor class that handle actual content part.
 *
 */
public class Editor implements IAutoCloseable {

	
	
	private Engine engine;
	private Renderer renderer;
	/**
	 * 0 means no native editor: either closed or not created.
	 */
	long nativeRef;
	private ContentPart part;
	
	private ListenerList<IEditorListener> listeners;

	private ContentTree contentTree;

	private Configuration configuration;
	
	/**
	 * Editor constructor.
	 * 
	 * @param engine {@link Engine} owner element.
	 * @param renderer {@link Renderer} use by the editor.
	 */
	Editor(Engine engine, Renderer renderer) {
		this.engine = engine;
		this.renderer = renderer;
		// The native editor is created from the engine and renderer handles and is given this
		// instance. nativeRef must be set before the configuration is fetched below.
		this.nativeRef = NativeFunctions.createEditor(engine.nativeRef, renderer.nativeRef, this);
		this.part = null;
		this.listeners = new ListenerList<IEditorListener>();
		this.contentTree = new ContentTree();
		// The configuration wraps native state read from nativeRef, so this must follow
		// createEditor.
		this.configuration = new Configuration(NativeFunctions.getEditorConfiguration(nativeRef));
	}
	
	@Override
	public void close() {
		// The configuration is closed before the native editor is destroyed. Both steps are
		// guarded, so calling close twice has no effect.
		if (this.configuration != null) {
			this.configuration.close();
			this.configuration = null;			
		}
		// Zero marks the editor as closed; isClosed and checkNotClosed depend on it.
		if (nativeRef != 0) {
			NativeFunctions.destroyEditor(nativeRef);
			nativeRef = 0;
		}
	}

	public final boolean isClosed() {
		return nativeRef == 0;
	}
	private final void checkNotClosed()
	{
		if (nativeRef == 0)
		{
			// The message uses the runtime class name, so a subclass reports its own name.
			throw new IllegalStateException(this.getClass().getName() + " closed");
		}
	}


	/**
	 * Add an editor listener.
	 *
	 * @param listener {@link IEditorListener} to add.
	 */
	public final void addListener(IEditorListener listener) {
		// Listeners can be added only while the editor is open.
		checkNotClosed();
		listeners.add(listener);
	}

	/**
	 * Remove an editor listener.
	 *
	 * @param listener {@link IEditorListener} to remove.
	 */
	public final void removeListener(IEditorListener listener) {
		// Removing also requires an open editor; after close this throws instead of being ignored.
		checkNotClosed();
		listeners.remove(listener);
	}

	/**
	 * see {@link IFontMetricsProvider}
	 *
	 * @param fontMetricsProvider see {@link IFontMetricsProvider}
	 *           to set or null to remove it.
	 */
	public final void setFontMetricsProvider(IFontMetricsProvider fontMetricsProvider) {
		checkNotClosed();
		// Passing null removes any provider that was set earlier.
		NativeFunctions.setFontMetricsProvider(nativeRef, fontMetricsProvider);
	}	
	
	/**
	 * Trigger the {@link IEditorListener#partChanging(com.evtatec.iink.Editor, com.evtatec.iink.ContentPart, com.evtatec.iink.ContentPart)}
	 * of the current part to all listeners.
	 *
	 * @param oldPart Old {@link ContentPart}.
	 * @param newPart New {@link ContentPart}.
	 */
	final void partChanging(final ContentPart oldPart, final ContentPart newPart) {
		// No closed check here; listeners are notified even after close.
		listeners.forEach(new ListenerList.Consumer<IEditorListener>() {
			@Override
			public void accept(IEditorListener listener) {
				listener.partChanging(Editor.this, oldPart, newPart);
			}
		});
	}

	/**
	 * Trigger the {@link IEditorListener#partChanged(com.evtatec.iink.Editor)}
	 * of current part to all listeners.
	 */
	final void partChanged() {
		// rebuild the content tree
		contentTree.setRoot(null);
		// These callbacks do not call checkNotClosed, so they can still run after close. Guarding
		// on nativeRef keeps them from passing a zero handle.
		if (nativeRef != 0) {
			contentTree.setRoot(NativeFunctions.createContentNodes(nativeRef, contentTree));
		}
		
		// notify all listener
		listeners.forEach(new ListenerList.Consumer<IEditorListener>() {
			@Override
			public void accept(IEditorListener listener) {
				listener.partChanged(Editor.this);
			}
		});
	}

	/**
	 * Trigger the {@link IEditorListener#contentChanged(com.evtatec.iink.Editor, String[])} 
	 * of current part to all listeners.
	 *
	 * @param blockIds The ids of the new changed contents.
	 */
	final void contentChanged(final String[] blockIds) {
		
		// rebuild the content tree
		if (nativeRef != 0) {
			contentTree.setRoot(NativeFunctions.createContentNodes(nativeRef, contentTree));
		}

		// notify all listener
		listeners.forEach(new ListenerList.Consumer<IEditorListener>() {
			@Override
			public void accept(IEditorListener listener) {
				listener.contentChanged(Editor.this, blockIds);
			}
		});
	}

	/**
	 * Trigger the {@link IEditorListener2#selectionChanged(com.evtatec.iink.Editor, String[])} 
	 * of current part to all listeners.
	 *
	 * @param blockIds The ids of the new selected contents.
	 */
	final void selectionChanged(final String[] blockIds) {
		listeners.forEach(new ListenerList.Consumer<IEditorListener>() {
			@Override
			public void accept(IEditorListener listener) {
				// Only IEditorListener2 implementations receive selection changes. Plain
				// IEditorListener instances are skipped silently.
				if (listener instanceof IEditorListener2) {
					((IEditorListener2) listener).selectionChanged(Editor.this, blockIds);
				}					
			}
		});
	}

	
	/**
	 * Trigger the {@link IEditorListener2#activeBlockChanged(com.evtatec.iink.Editor, String)} 
	 * of current part to all listeners.
	 *
	 * @param blockId The id of the new active block.
	 */
	final void activeBlockChanged(final String blockId) {
		// rebuild the content tree
		if (nativeRef != 0) {
			contentTree.setRoot(NativeFunctions.createContentNodes(nativeRef, contentTree));
		}

		// notify all listener
		listeners.forEach(new ListenerList.Consumer<IEditorListener>() {
			@Override
			public void accept(IEditorListener listener) {
				if (listener instanceof IEditorListener2) {
					((IEditorListener2) listener).activeBlockChanged(Editor.this, blockId);
				}					
			}
		});
	}

	/**
	 * Trigger the {@link IEditorListener#onError(com.evtatec.iink.Editor, String, String)} 
	 * of current part to all listeners.
	 *
	 * @param blockId the id of the content block that generate the error.
	 * @param message the error message.
	 */
	final void onError(final String blockId, final String message) {
		// Errors go to every listener, with no closed check.
		listeners.forEach(new ListenerList.Consumer<IEditorListener>() {
			@Override
			public void accept(IEditorListener listener) {
				listener.onError(Editor.this, blockId, message);
			}
		});
	}


	/**
	 * Returns the {@link Engine} object that was associated to this Editor.
	 * @return the {@link Engine} object that was associated to this Editor.
	 */
	public final Engine getEngine() {
		return this.engine;
	}


	/**
	 * Returns the {@link Renderer} object that was associated to this Editor.
	 * @return the {@link Renderer} object that was associated to this Editor.
	 */
	public final Renderer getRenderer() {
		return this.renderer;
	}

	/**
	 * Returns the current {@link ContentPart} attached to this Editor, or null if no
	 * part is attached.
	 * 
	 * @return the current {@link ContentPart} attached to this Editor, or null if no
	 * part is attached.
	 */
	public final ContentPart getPart() {
		return this.part;
	}

	/**
	 * Attach a new {@link ContentPart} or detach the current {@link ContentPart} from this Editor.
	 * 
	 * Setting a new part will detach the current one.
	 * 
	 * @param part the new {@link ContentPart} to attach, or null to detach the current one.
	 */
	public final void setPart(ContentPart part) {
		checkNotClosed();
		if (part != null) {
			part.checkNotClosed();
		}
		
		// Re-setting the current part, including null over null, returns without firing
		// partChanging or partChanged.
		if (part == this.part) {
			return;
		}

		// Listeners see partChanging while this.part still holds the old part. The field is
		// updated before the native call, and partChanged then rebuilds the tree from the native
		// side, so it must run last.
		partChanging(this.part, part);
		this.part = part;
		NativeFunctions.setPart(nativeRef, part == null ? 0 : part.nativeRef);

		partChanged();
	}

	/**
	 * Clear the content of the current part for this Editor.
	 */
	public final void clear() {
		checkNotClosed();
		NativeFunctions.clear(nativeRef);
	}

	/**
	 * Check if the editor can be undone.
	 * 
	 * @return true if the Editor can be undone.
	 */
	public final boolean canUndo() {
		checkNotClosed();
		return NativeFunctions.canUndo(nativeRef);
	}
	
	/**
	 * Apply an undo action to the current part that belongs to this Editor.
	 */
	public final void undo() {
		checkNotClosed();
		NativeFunctions.undo(nativeRef);
	}

	/**
	 * Check if the editor can be redone.
	 * 
	 * @return true if the Editor can be redone.
	 */
	public final boolean canRedo() {
		checkNotClosed();
		return NativeFunctions.canRedo(nativeRef);
	}
	
	/**
	 * Apply a redo action to the current part that belongs to this Editor.
	 */
	public final void redo() {
		checkNotClosed();
		NativeFunctions.redo(nativeRef);
	}
	
	/**
	 * Returns the current index of the undo/redo stack.
	 * @return current index of the undo/redo stack.
	 */
	public final int getUndoStackIndex() {
		checkNotClosed();
		return NativeFunctions.getUndoStackIndex(nativeRef);
	}
	

	/**
	 * Returns the number of possible undo's possible on the undo/redo stack.
	 * @return number of possible undo's possible on the undo/redo stack.
	 */
	public final int getPossibleUndoCount() {
		checkNotClosed();
		return NativeFunctions.getPossibleUndoCount(nativeRef);
	}

	/**
	 * Returns the number of possible redo's possible on the undo/redo stack.
	 * @return number of possible redo's possible on the undo/redo stack.
	 */
	public final int getPossibleRedoCount() {
		checkNotClosed();
		return NativeFunctions.getPossibleRedoCount(nativeRef);
	}

	
	/**
	 * Retrieves the content block identifier that is at the index position of the undo/redo stack.
	 * @param index of the requested content block identifier.
	 * @return the requested content block identifier.
	 */
	public final String getUndoRedoIdAt(int index) {
		checkNotClosed();
		return NativeFunctions.getUndoRedoIdAt(nativeRef, index);
	}
		
	/**
	 * Provide a pointer down event to the current part that belongs to this Editor.
	 * 
	 * @param x x
	 * @param y y
	 * @param t timestamp (integer)
	 * @param f force or pressure
	 * @param pointerType the pointer type, see {@link PointerType}
	 * @param pointerID any physical pointer has its own id (in case of several touch devices)
	 * @return the string returned by the native pointer down call.
	 */
	public final String pointerDown(float x, float y, long t, float f, PointerType pointerType, int pointerID) {
		checkNotClosed();
		// The pointer type is sent by ordinal, so a null type throws NullPointerException and the
		// enum order must match the native side.
		return NativeFunctions.pointerDown(nativeRef, x, y, t, f, pointerType.ordinal(), pointerID);
	}

	/**
	 * Provide a pointer move event to the current part that belongs to this Editor.
	 * 
	 * @param x x
	 * @param y y
	 * @param t timestamp (integer)
	 * @param f force or pressure
	 * @param pointerType the pointer type, see {@link PointerType}
	 * @param pointerID any physical pointer has its own id (in case of several touch devices)
	 */
	public final void pointerMove(float x, float y, long t, float f, PointerType pointerType, int pointerID) {
		checkNotClosed();
		// Same ordinal encoding and null rule as pointerDown.
		NativeFunctions.pointerMove(nativeRef, x, y, t, f, pointerType.ordinal(), pointerID);
	}
	
	/**
	 * Provide a pointerUp event to the current part that belongs to this {@link Editor}.
	 * 
	 * @param x x
	 * @param y y
	 * @param t timestamp (integer)
	 * @param f force or pressure
	 * @param pointerType the pointer type, see {@link PointerType}
	 * @param pointerID any physical pointer has its own id (in case of several touch devices)
	 */
	public final void pointerUp(float x, float y, long t, float f, PointerType pointerType, int pointerID) {
		checkNotClosed();
		// Same ordinal encoding and null rule as pointerDown.
		NativeFunctions.pointerUp(nativeRef, x, y, t, f, pointerType.ordinal(), pointerID);
	}

	/**
	 * Provide a pointerCancel event to the current part that belongs to {@link Editor}.
	 * It requires only pointer id.
	 * @param pointerID the id of the pointer to cancel.
	 */
	public final void pointerCancel(int pointerID) {
		checkNotClosed();
		NativeFunctions.pointerCancel(nativeRef, pointerID);
	}

	/**
	 * Provide a series of pointer events to the current part that belongs to this Editor.
	 * @param events the pointer events, must not be null.
	 * @param processEvents flag passed along with the events to the native call.
	 */
	public final void pointerEvents(PointerEvent[] events, boolean processEvents) {
		checkNotClosed();
		// An explicit check with a message, thrown before any native call.
		if (events == null) {
			throw new NullPointerException("Event array is required");
		}
		NativeFunctions.pointerEvents(nativeRef, events, processEvents);
	}

	/** Provide the size of the view that will be used.
	 * @param width the view width.
	 * @param height the view height.
	 */
	public void setViewSize(int width, int height){
		checkNotClosed();
		NativeFunctions.setViewSize(nativeRef, width, height);
	}
	
	/** 
	 * Ensure view offset in current part is correctly clamped between allowed range of values defined by part's views.
	 * @param offset actual view offset value, contains result of clamping
	 */
	public void clampViewOffset(Point offset) {
		checkNotClosed();
		// The offset is modified in place and holds the clamped result on return.
		NativeFunctions.clampViewOffset(nativeRef, offset);
	}
	

	/**
	 * Set the CSS theme that will be applied.
	 * 
	 * @param theme the CSS theme to apply.
	 */
	public final void setTheme(String theme) {
		checkNotClosed();
		NativeFunctions.setTheme(nativeRef, theme);
	}
	
	/**
	 * Get the CSS theme that is applied.
	 * 
	 * @return the CSS theme that is applied.
	 */
	public final String getTheme() {
		checkNotClosed();
		return NativeFunctions.getTheme(nativeRef);	
	}
	
	/**
	 *  Configure the editor to use the given pen style classes.
	 * @param penStyle the pen style CSS classes to use.
	 * 
	 */
	public final void setPenStyleClasses(String penStyle) {
		checkNotClosed();
		NativeFunctions.setPenStyleClasses(nativeRef, penStyle);
	}
	
	/**
	 * Get the pen style classes used by the editor.
	 * @return the pen style classes of the editor.
	 */
	public final String getPenStyleClasses() {
		checkNotClosed();
		return NativeFunctions.getPenStyleClasses(nativeRef);
	}
	
	/**
	 *  Configure the editor to use the given pen style CSS code.
	 * @param penStyle the pen style definition to use.
	 * 
	 */
	public final void setPenStyle(String penStyle) {
		checkNotClosed();
		NativeFunctions.setPenStyle(nativeRef, penStyle);
	}
	
	/**
	 * Get the pen style used by the editor.
	 * @return the pen style of the editor.
	 */
	public final String getPenStyle() {
		checkNotClosed();
		return NativeFunctions.getPenStyle(nativeRef);
	}


	/**
	 * Returns map of CSS class names to Style definitions from the current theme of the editor.
	 * @param classNameFilter (optional) a predicate {@code boolean classNameFilter(String className)},
	 *                        only the classes that {@code classNameFilter} accepts are returned.
	 * @return map of class names to Style definitions.
	 */
	public final Map<String, Style> listStyleClasses(IPredicate<String> classNameFilter) {
		checkNotClosed();
		// A null filter is passed through; per the parameter doc it is optional.
		return NativeFunctions.listStyleClasses(nativeRef, classNameFilter);
	}


	/**
	 * Returns the root block of the content that was added in the Editor.
	 * 
	 * @return the root block of the content that was added in the Editor, or null if there is none.
	 */
	public final ContentBlock getRootBlock() {
		checkNotClosed();
		ContentNode node = contentTree.getRoot();
		// Blocks come from the cached tree, not a fresh native query, and wrap whatever part is
		// current at call time.
		return node == null ? null : new ContentBlock(this.part, node);
	}

	/**
	 * Returns the block with the given block identifier.
	 * 
	 * @param id block identifier to search.
	 * @return the block with the given block identifier, or null if not found.
	 */
	public final ContentBlock getBlockById(String id) {
		checkNotClosed();
		// Returns null when the id is absent from the cached tree.
		ContentNode node = contentTree.getNodeById(id);
		return node == null ? null : new ContentBlock(this.part, node);
	}

	/**
	 * Check if the input content block are empty.
	 * 
	 * @param block {@link ContentBlock} to test.
	 * @return true if the input content block is empty.
	 */
	public final boolean isEmpty(ContentBlock block) {
		checkNotClosed();
		// A null block is passed as a null id.
		return NativeFunctions.isEmpty(nativeRef, block == null ? null : block.getId());
	}


	/**
	 * Returns types of blocks the Editor can add.
	 * @return the types of blocks the Editor supports.
	 */
	public final String[] getSupportedAddBlockTypes(){
		checkNotClosed();
		return NativeFunctions.getSupportedAddBlockTypes(nativeRef);
	}



	
	/**
	 * Returns {@link MimeType}s of the data the Editor can add for the given block type.
	 * @param supportedType the block type.
	 * @return the supported data mime types.
	 */
	public final MimeType[] getSupportedAddBlockDataMimeTypes(String supportedType){
		checkNotClosed();
		int[] mimesAsInt = NativeFunctions.getSupportedAddBlockDataMimeTypes(nativeRef, supportedType);
		MimeType[] mimes = new MimeType[mimesAsInt.length];
		for(int i = 0; i< mimes.length; i++){
			// Native values are MimeType ordinals, so the enum order must match the native side. A
			// value outside the enum throws ArrayIndexOutOfBoundsException.
			mimes[i] = MimeType.values()[mimesAsInt[i]];
		}
		return mimes;
	}




	/**
	 * Add a new block of the given type at the given position.
	 * If the block can be inserted the new block will be returned. Otherwise the <i>null</i> value will be returned.
	 * @param x x-coordinate value
	 * @param y y-coordinate value
	 * @param mimetype the type of the new block that will be added.
	 * @return the new block if inserted, otherwise <i>null</i>.
	 */
	public final ContentBlock addBlock(float x, float y, String mimetype) {
		checkNotClosed();
		// -1 and an empty string tell the native side that no initial data is supplied.
		String newBlockId = NativeFunctions.addBlock(nativeRef, x, y, mimetype, -1, "");
		// The cached tree is rebuilt before the lookup so the new block's id can be found. If the
		// id is not in the rebuilt tree, null is returned.
		contentTree.setRoot(NativeFunctions.createContentNodes(nativeRef, contentTree));
		ContentNode node = contentTree.getNodeById(newBlockId);
		return node == null ? null : new ContentBlock(this.part, node);
	}
	
	/**
	 * Add a new block of the given type at the given position, filled with the given data.
	 * If the block can be inserted the new block will be returned. Otherwise the <i>null</i> value will be returned.
	 * @param x x-coordinate value
	 * @param y y-coordinate value
	 * @param mimetype the type of the new block that will be added.
	 * @param dataMimeTypeOfContentBlockToAdd {@link MimeType} of the dataAsString format
	 * @param dataToAddAsString data to add in new content block
	 * @return the new block if inserted, otherwise <i>null</i>.
	 */
	public final ContentBlock addBlock(float x, float y, String mimetype, MimeType dataMimeTypeOfContentBlockToAdd, String dataToAddAsString) {
		checkNotClosed();
		// A null data mime type throws NullPointerException here, before any native call.
		String newBlockId = NativeFunctions.addBlock(nativeRef, x, y, mimetype, dataMimeTypeOfContentBlockToAdd.ordinal(), dataToAddAsString);
		contentTree.setRoot(NativeFunctions.createContentNodes(nativeRef, contentTree));
		ContentNode node = contentTree.getNodeById(newBlockId);
		return node == null ? null : new ContentBlock(this.part, node);		
	}

	/**
	 * Add an image block from the given file at the given position.
	 * If the block can be inserted the new block will be returned. Otherwise the <i>null</i> value will be returned.
	 * @param x x-coordinate value
	 * @param y y-coordinate value
	 * @param imageFile the image file to add.
	 * @param mimetype the image mime-type of the file.
	 * @return the new block if inserted, otherwise <i>null</i>.
	 */
	public final ContentBlock addImage(float x, float y, File imageFile, MimeType mimetype) throws NullPointerException, IllegalArgumentException, IOException {
		checkNotClosed();
		if(imageFile == null) {
			throw new NullPointerException("Input file required");
		}
		if(mimetype == null) {
			throw new NullPointerException("Mime type required");
		}
		if(!mimetype.isImage()) {
			throw new IllegalArgumentException("Needs image input format");
		}
		// The absolute path is passed so the native side does not depend on the process working
		// directory.
		String newBlockId = NativeFunctions.addImage(nativeRef, x, y, imageFile.getAbsolutePath(), mimetype.ordinal());
		contentTree.setRoot(NativeFunctions.createContentNodes(nativeRef, contentTree));
		ContentNode node = contentTree.getNodeById(newBlockId);
		return node == null ? null : new ContentBlock(this.part, node);
	}

	/**
	 * Remove the given content block from the content part.
	 * @param block the block to remove from the content part.
	 */
	public final void removeBlock(ContentBlock block){
		checkNotClosed();
		// A null block throws NullPointerException here. The tree is rebuilt afterwards so later
		// lookups no longer find the removed id.
		NativeFunctions.removeBlock(nativeRef, block.getId());
		contentTree.setRoot(NativeFunctions.createContentNodes(nativeRef, contentTree));
	}


	
	/**
	 * Get the block that contains a point/stroke at a given location in view coordinates.
	 * @param x x-coordinate value
	 * @param y y-coordinate value
	 * @return the block containing a point or a stroke at the given location, or null if none.
	 */
	public final ContentBlock hitBlock(float x, float y) {
		checkNotClosed();
		String blockId = NativeFunctions.hitBlock(nativeRef, x, y);
		// The lookup uses the cached tree without rebuilding it, so the hit id must already be
		// present in the last built tree.
		ContentNode node = contentTree.getNodeById(blockId);
		return node == null ? null : new ContentBlock(this.part, node);
	}
	
	
	/**
	 * Returns the different conversion state the given {@link ContentBlock} can be converted to.
	 * @param block the block to query, or null.
	 * @return the supported target conversion states.
	 */
	public final ConversionState[] getSupportedTargetConversionStates(ContentBlock block){
		checkNotClosed();
		// A null block is passed as a null id.
		int[] statesAsInt = NativeFunctions.getSupportedTargetConversionStates(nativeRef, block == null ? null : block.getId());
		ConversionState[] states = new ConversionState[statesAsInt.length];
		
		// native side reports each state as a bit flag
		for(int i = 0; i< states.length; i++){
			// Each element must equal exactly one single-bit flag, 1 shifted left by a state's
			// ordinal; a state with ordinal 2 arrives as 4. An element that matches none of the
			// three, such as two bits combined, stays null in the returned array.
			if(statesAsInt[i] == (1 << ConversionState.HANDWRITING.ordinal())){
				states[i] = ConversionState.HANDWRITING;
			} else if(statesAsInt[i] == (1 << ConversionState.DIGITAL_PUBLISH.ordinal())){
				states[i] = ConversionState.DIGITAL_PUBLISH;
			} else if(statesAsInt[i] == (1 << ConversionState.DIGITAL_EDIT.ordinal())){
				states[i] = ConversionState.DIGITAL_EDIT;
			}
		}
		return states;
	}
	
	/**
	 * Convert the given {@link ContentBlock} to the given {@link ConversionState}.
	 * @param block the {@link ContentBlock} to convert
	 * @param state the {@link ConversionState} type.
	 */
	public final void convert(ContentBlock block, ConversionState state){
		checkNotClosed();
		int conversionStateFlag = 0;
		switch(state){
		case HANDWRITING:
			// Encodes the state the same way the decoding above reads it: 1 shifted left by its
			// ordinal. A null state throws NullPointerException at the switch. Any other enum
			// constant falls to default and sends 0.
			conversionStateFlag = 1 << ConversionState.HANDWRITING.ordinal();
			break;
		case DIGITAL_PUBLISH:
			conversionStateFlag = 1 << ConversionState.DIGITAL_PUBLISH.ordinal();
			break;
		case DIGITAL_EDIT:
			conversionStateFlag = 1 << ConversionState.DIGITAL_EDIT.ordinal();
			break;
		default:
			break;
		}
		NativeFunctions.convert(nativeRef, block == null ? null : block.getId(), conversionStateFlag);
	}
	
	/**
	 * Returns the different {@link MimeType} the given block can be exported to.
	 * 
	 * @param block the {@link ContentBlock} for which the export formats are requested.
	 * @return the export formats supported by the block content. 
	 */	
	public final MimeType[] getSupportedExportMimeTypes(ContentBlock block){
		checkNotClosed();
		// A null block is passed as a null id.
		int[] mimesAsInt = NativeFunctions.getSupportedExportMimeTypes(nativeRef, block == null ? null : block.getId());
		MimeType[] mimes = new MimeType[mimesAsInt.length];
		for(int i = 0; i< mimes.length; i++){
			// Same ordinal mapping as for add-block data types.
			mimes[i] = MimeType.values()[mimesAsInt[i]];
		}
		return mimes;
	}
	
	/**
	 * Export the given content block to the given {@link MimeType} textual output encoding.
	 * @param block the block to export. Can be <i>null</i> to export the full content part.
	 * @param mimetype the mimetype to export.
	 * @return the content block exported to the given output encoding.
	 * @throws IOException
	 */
	public final String export_(ContentBlock block, MimeType mimetype) 
			throws NullPointerException, IllegalArgumentException, IllegalStateException, UnsupportedOperationException, IOException {
		checkNotClosed();
		if(mimetype == null) {
			throw new NullPointerException("Mime type required");
		}
		if(!mimetype.isTextual()) {
			throw new IllegalArgumentException("Needs textual output format");
		}
		// 0 means no export parameter set.
		return NativeFunctions.doExport1(nativeRef, block == null ? null : block.getId(), mimetype.ordinal(),0 );
	}

	/**
	 * Export the given content block to the given {@link MimeType} output encoding. 
	 * Options to export are not given.
	 * 
	 * @param block the block to export. Can be <i>null</i> to export the full content part.
	 * @param outputStream the output stream where to write.
	 * @param exportMimeType the mimetype to export.
	 * @param imageDrawer {@link IImageDrawer} used for non textual export
	 * @throws IllegalStateException if editor already closed
	 * @throws NullPointerException if input is null
	 * @throws IOException
	 */
	public final void export_(ContentBlock block, OutputStream outputStream, MimeType exportMimeType, IImageDrawer imageDrawer)		
			throws NullPointerException, IllegalStateException, UnsupportedOperationException, IOException {
		// A null parameter set is sent to the native side as handle 0.
		export_(block, outputStream, exportMimeType, imageDrawer, null);
	}

	/**
	 * Export the given content block to the given {@link MimeType} output encoding.
	 * Textual output is written as UTF-8 and the stream is closed afterwards.
	 * 
	 * @param block the block to export. Can be <i>null</i> to export the full content part.
	 * @param outputStream the output stream where to write.
	 * @param exportMimeType the mimetype to export.
	 * @param imageDrawer {@link IImageDrawer} used for non textual export
	 * @param exportParamSet optional export parameters, or null
	 * @throws IllegalStateException if editor already closed
	 * @throws NullPointerException if input is null
	 * @throws IOException
	 */
	public final void export_(ContentBlock block, OutputStream outputStream, MimeType exportMimeType, IImageDrawer imageDrawer, ParameterSet exportParamSet) 
			throws NullPointerException, IllegalStateException, UnsupportedOperationException, IOException {
		checkNotClosed();
		if(outputStream == null) {
			throw new NullPointerException("Output stream required");
		}
		if(exportMimeType== null) {
			throw new NullPointerException("Mime type required");
		}
		// Textual formats are fetched as one string and written as UTF-8. Closing the writer also
		// closes the caller's stream.
		if(exportMimeType.isTextual()){
			// 0 means no export parameter set; imageDrawer is not used for textual output.
			String exported = NativeFunctions.doExport1(nativeRef, block == null ? null : block.getId(), exportMimeType.ordinal(), exportParamSet == null ? 0 : exportParamSet.nativeRef );
			OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");
			try {
				writer.write(exported);
				writer.flush();
			} finally {
				writer.close();
			}
		}
		else{
			// Binary formats are streamed through a channel over the caller's stream. This branch
			// does not close the stream, unlike the textual branch.
			WritableByteChannel channel = Channels.newChannel(outputStream);
			NativeFunctions.doExport3(nativeRef, block == null ? null : block.getId(), channel, exportMimeType.ordinal(), imageDrawer, exportParamSet == null ? 0 : exportParamSet.nativeRef);			
		}		
	}

	/**
	 * @deprecated use {@link #export_(ContentBlock, String, IImageDrawer)}
	 * Export the given content block to the given file.
	 * 
	 * @param block the block to export. Can be <i>null</i> to export the full content part.
	 * @param file the output file.
	 * @param imageDrawer {@link IImageDrawer} used for the export
	 */
	@Deprecated
	public final void export_(ContentBlock block, File file, IImageDrawer imageDrawer)
			throws NullPointerException, IllegalArgumentException, IllegalStateException, UnsupportedOperationException, IOException {
		checkNotClosed();
		if(file == null) {
			throw new NullPointerException("Output file required");
		}
		// -1 sends no mime type, and 0L no parameter set.
		NativeFunctions.doExport2(nativeRef, block == null ? null : block.getId(), file.getAbsolutePath(), -1, imageDrawer, 0L);
	}

	/**
	 * @deprecated use {@link Editor#export_(ContentBlock, String, MimeType, IImageDrawer)}
	 * Export the given content block to the given file using the given mimetype.
	 * 
	 * @param block the block to export. Can be <i>null</i> to export the full content part.
	 * @param file the output file.
	 * @param exportMimeType the mimetype to export.
	 * @param imageDrawer {@link IImageDrawer} used for the export
	 */
	@Deprecated
	public final void export_(ContentBlock block, File file, MimeType exportMimeType, IImageDrawer imageDrawer)	
		throws NullPointerException, IllegalStateException, UnsupportedOperationException, IOException {
		checkNotClosed();
		if(file == null) {
			throw new NullPointerException("Output file required");
		}
		if(exportMimeType == null) {
			throw new NullPointerException("Mime type required");
		}
		// 0L means no export parameter set.
		NativeFunctions.doExport2(nativeRef, block == null ? null : block.getId(), file.getAbsolutePath(), exportMimeType.ordinal(), imageDrawer, 0L);
	}


	/**
	 * Export the given content block to the given file.
	 * 
	 * @param block the block to export. Can be <i>null</i> to export the full content part.
	 * @param exportedFileName the exported full file name (path/filename).
	 * @param imageDrawer {@link IImageDrawer} used for the export
	 * @throws IllegalStateException if editor already closed
	 * @throws NullPointerException if input parameter is null  
	 */
	public final void export_(ContentBlock block, String exportedFileName, IImageDrawer imageDrawer)
			throws NullPointerException, IllegalArgumentException, IllegalStateException, UnsupportedOperationException, IOException {
		checkNotClosed();
		if(exportedFileName == null) {
			throw new NullPointerException("Output file name required");
		}
		// -1 sends no mime type, as in the File overload.
		NativeFunctions.doExport2(nativeRef, block == null ? null : block.getId(), exportedFileName, -1, imageDrawer, 0L);
	}

	/**
	 * Export the given content block to the given file using the given mimetype.
	 * 
	 * @param block the block to export. Can be <i>null</i> to export the full content part.
	 * @param exportedFileName the exported full file name (path/filename).
	 * @param imageFormat the mimetype to export.
	 * @param imageDrawer {@link IImageDrawer} used for the export
	 * @throws IllegalStateException if editor already closed
	 * @throws NullPointerException if input parameter is null  
	 */
	public final void export_(ContentBlock block, String exportedFileName, MimeType imageFormat, IImageDrawer imageDrawer)
			throws NullPointerException, IllegalStateException, UnsupportedOperationException, IOException {
		checkNotClosed();
		if(exportedFileName == null) {
			throw new NullPointerException("Output file name required");
		}
		if(imageFormat == null) {
			throw new NullPointerException("Mime type required");
		}				
		// A null imageDrawer is passed through to the native side unchanged.
		NativeFunctions.doExport2(nativeRef, block == null ? null : block.getId(), exportedFileName, imageFormat.ordinal(), imageDrawer, 0L);
	}

	
	/**
	 * Export the given content block to the given {@link MimeType} textual output encoding.
	 * @param block the block to export. Can be <i>null</i> to export the full content part.
	 * @param mimetype the mimetype to export.
	 * @param exportParamSet optional export parameters, or null
	 * @return the content block exported to the given output encoding.
	 * @throws IllegalStateException if editor already closed
	 * @throws IOException
	 */
	public final String export_(ContentBlock block, MimeType mimetype, ParameterSet exportParamSet) 
			throws NullPointerException, IllegalArgumentException, IllegalStateException, UnsupportedOperationException, IOException {
		checkNotClosed();
		if(mimetype == null) {
			throw new NullPointerException("Mime type required");
		}
		if(!mimetype.isTextual()) {
			throw new IllegalArgumentException("Needs textual output format");
		}
		return NativeFunctions.doExport1(nativeRef, block == null ? null : block.getId(), mimetype.ordinal(), exportParamSet == null ? 0 : exportParamSet.nativeRef );
	}

	
	/**
	 * Export the given content block to the given file.
	 * 
	 * @param block the block to export. Can be <i>null</i> to export the full content part.
	 * @param exportedFileName the exported full file name (path/filename).
	 * @param imageDrawer {@link IImageDrawer} used for the export
	 * @param exportParamSet optional export parameters, or null
	 * @throws IllegalStateException if editor already closed
	 * @throws IOException
	 */
	public final void export_(ContentBlock block, String exportedFileName, IImageDrawer imageDrawer, ParameterSet exportParamSet)
			throws NullPointerException, IllegalArgumentException, IOException {
		checkNotClosed();
		if(exportedFileName == null) {
			throw new NullPointerException("Output file name required");
		}
		// -1 sends no mime type. A null parameter set becomes handle 0.
		NativeFunctions.doExport2(nativeRef, block == null ? null : block.getId(), exportedFileName, -1, imageDrawer, exportParamSet == null ? 0 : exportParamSet.nativeRef);
	}

	
	/**
	 * Export the given content block to the given file using the given mimetype.
	 * 
	 * @param block the block to export. Can be <i>null</i> to export the full content part.
	 * @param exportedFileName the exported full file name (path/filename).
	 * @param exportMimeType the mimetype to export.
	 * @param imageDrawer {@link IImageDrawer} used for the export
	 * @param exportParamSet optional export parameters, or null
	 * @throws IllegalStateException if editor already closed
	 * @throws NullPointerException if input parameter is null  
	 */
	public final void export_(ContentBlock block, String exportedFileName, MimeType exportMimeType, IImageDrawer imageDrawer, ParameterSet exportParamSet)
			throws NullPointerException, IllegalStateException, UnsupportedOperationException, IOException {		
		checkNotClosed();
		if(exportedFileName == null) {
			throw new NullPointerException("Output file name required");
		}
		if(exportMimeType == null) {
			throw new NullPointerException("Mime type required");
		}				
		// A null parameter set becomes handle 0.
		NativeFunctions.doExport2(nativeRef, block == null ? null : block.getId(), exportedFileName, exportMimeType.ordinal(), imageDrawer, exportParamSet == null ? 0 : exportParamSet.nativeRef);		
	}


	
	
	/**
	 * Returns import mimetypes supported by the editor for the given content block.
	 * @param block the content block, or null.
	 * @return an array of possible mimetypes.
	 */
	public final MimeType[] getSupportedImportMimeTypes(ContentBlock block){
		checkNotClosed();
		int[] mimesAsInt = NativeFunctions.getSupportedImportMimeTypes(nativeRef, block == null ? null : block.getId());
		MimeType[] mimes = new MimeType[mimesAsInt.length];
		for(int i = 0; i< mimes.length; i++){
			// Same ordinal mapping as for add-block data types.
			mimes[i] = MimeType.values()[mimesAsInt[i]];
		}
		return mimes;
	}


	/**
	 * Imports data of the given mime-type into the given content block.
	 * @param mime the content mime-type to import
	 * @param data the data to import.
	 * @param block the block to import into, or null.
	 */
	public final void import_(MimeType mime, String data, ContentBlock block) throws IllegalStateException	{
		checkNotClosed();
		// A null mime throws NullPointerException. A null block passes a null id.
		NativeFunctions.doImport(nativeRef, mime.ordinal(), data, block == null ? null : block.getId());
	}

	/**
	 * Copy the given blocks to the clipboard.
	 * @param block the block to copy to the clipboard. If null, the full content is copied.
	 * @throws IllegalStateException if editor already closed
	 */
	public final void copy(ContentBlock block) throws IllegalStateException
	{
		checkNotClosed();
		
		// A null block passes a null id, which copies the full content.
		NativeFunctions.copy(nativeRef, block == null ? null : block.getId());
	}


	/**
	 * Paste the clipboard content at the given position.
	 * @param x x-coordinate value
	 * @param y y-coordinate value
	 * @throws IllegalStateException if editor already closed
	 */
	public final void paste(float x, float y) throws IllegalStateException
	{
		checkNotClosed();
		
		NativeFunctions.paste(nativeRef, x, y);
	}


	/**
	 * Indicates if the Editor has any pending background operations (pen activity rendering,
	 * recognition, ...)
	 * @return true if idle i.e. no such pending operations.
	 */
	public final boolean isIdle() {
		checkNotClosed();
		return NativeFunctions.isIdle(nativeRef);
	}
	

	/**
	 * Method that blocks until there are no more pending background operations
	 * attached to this Editor.
	 */
	public final void waitForIdle() {
		checkNotClosed();
		// Blocks the calling thread until the native side reports no pending work.
		NativeFunctions.waitForIdle(nativeRef);
	}

	//Check if scroll is allowed for the current content part.
	public final boolean isScrollAllowed() {
		checkNotClosed();
		return NativeFunctions.isScrollAllowed(nativeRef);	
	}

	
	/**
	 * Returns the {@link Configuration} object of this Editor.
	 * 
	 * @return the {@link Configuration} object of this Editor.
	 */
	public final Configuration getConfiguration(){
		checkNotClosed();
		// Always the same object created in the constructor. close() closes it and sets the field
		// to null.
		return this.configuration;
	}
}
