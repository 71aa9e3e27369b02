/*
 * Hosts a handwriting editor view whose Editor lives in an EditorViewModel created in onCreate
 * from the stylesheet and file path passed as arguments. onActivityCreated asks a background
 * thread to load the editor, and the view model reports back through onEditorReady, which switches
 * to the UI thread to attach the editor to the view and input controller, reset rendering and
 * margins, and register this fragment as editor listener. onStart and onStop attach and detach
 * input, settings and editor listeners, and onStop snapshots settings so that onStart can re-apply
 * those changed while stopped. A single tap on a numeric block opens a contextual menu whose copy
 * item puts the block's text on the clipboard. Most public operations forward to the view model
 * and do nothing, or return a default, once it is gone.
 */
package com.evtatec.calculator.editor;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.snackbar.Snackbar;
import com.evtatec.calculator.BackgroundTaskHandlerThread;
import com.evtatec.calculator.R;
import com.evtatec.calculator.settings.Settings;
import com.evtatec.iink.ContentBlock;
import com.evtatec.iink.ContentPart;
import com.evtatec.iink.Editor;
import com.evtatec.iink.Engine;
import com.evtatec.iink.IEditorListener;
import com.evtatec.iink.Renderer;
import com.evtatec.iink.ext.ContentBlockKtxKt;
import com.evtatec.iink.ext.jiix.JIIX;
import com.evtatec.iink.uireferenceimplementation.EditorView;
import com.evtatec.iink.uireferenceimplementation.FontMetricsProvider;
import com.evtatec.iink.uireferenceimplementation.IInputControllerListener;
import com.evtatec.iink.uireferenceimplementation.InputController;
import com.evtatec.util.Optional2;
import com.squareup.leakcanary.RefWatcher;

import dagger.android.support.AndroidSupportInjection;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

import org.jetbrains.annotations.NotNull;

public class EditorFragment extends Fragment
  implements SharedPreferences.OnSharedPreferenceChangeListener,
  IInputControllerListener,
  IEditorListener
{
  public static final String TAG = "EditorFragment";

  private static final String STYLESHEET_ARG = "STYLESHEET";
  private static final String EDITOR_PATH_ARG = "EDITOR_PATH";

  /**
   * Sentinel stored in mPostponedTopLimitUpdate when no top limit is waiting for the view to
   * exist.
   */
  private static final int INVALID_POSTPONED_TOP_LIMIT_UPDATE = -1;

  /**
   * Set in onCreate and cleared in onDestroy, so every use checks for null first.
   */
  @Nullable
  private EditorViewModel mViewModel;
  private EditorView mEditorView;
  InputController mInputController;
  /**
   * Settings snapshot taken in onStop; onStart compares it with current settings, then sets it
   * back to null so the comparison runs once per stop.
   */
  private Bundle mStateBundle;

  /**
   * Holds a top limit requested while mEditorView was null; onCreateView applies it.
   */
  private int mPostponedTopLimitUpdate = INVALID_POSTPONED_TOP_LIMIT_UPDATE;

  @Inject
  Optional2<Engine> mEngine;

  @Inject
  Settings mSettings;

  @Inject
  RefWatcher mRefWatcher;

  @Inject
  @Named("fonts")
  Map<String, Typeface> mTypefaces;

  private String mStylesheet;
  /**
   * Receiver of editor readiness, content, auto-calculate and drag requests; cleared in onDestroy.
   */
  private @Nullable EditorCallback mEditorCallback;

  /**
   * Invisible view moved over the tapped block to anchor the PopupMenu used below Android M.
   */
  private View mMenuAnchorView;

  public interface EditorCallback {
    void onEditorReady(Editor editor);

    void onEditorContentChanged();

    void onAutoCalculateChanged(boolean autoCalculate);

    boolean onDragAndDropRequested(float x, float y);
  }

  @NonNull
  public static EditorFragment newInstance(File path, String stylesheet)
  {
    Bundle args = new Bundle();
    args.putString(STYLESHEET_ARG, stylesheet);
    args.putString(EDITOR_PATH_ARG, path.getAbsolutePath());
    EditorFragment fragment = new EditorFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    // Injection comes before super.onCreate so mEngine, mSettings, mRefWatcher and mTypefaces are
    // set before the view model factory below reads them.
    AndroidSupportInjection.inject(this);

    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    if (args == null) {
      throw new IllegalArgumentException();
    }
    mStylesheet = args.getString(STYLESHEET_ARG);
    String editorPath = args.getString(EDITOR_PATH_ARG);
    ViewModelProvider.Factory editorViewModelFactory = new EditorViewModelFactory(mEngine, editorPath, mRefWatcher);
    // The provider is scoped to this fragment, so the factory only builds a view model when none
    // exists yet and an existing one survives configuration changes.
    mViewModel = ViewModelProviders.of(this, editorViewModelFactory).get(EditorViewModel.class);
    mViewModel.setCallback(this::onEditorReady);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState)
  {
    View layout = inflater.inflate(R.layout.editor_fragment, container, false);
    mEditorView = layout.findViewById(R.id.editor_view);
    // A new controller is made for every created view, since it is bound to this view instance.
    mInputController = new InputController(requireContext(), mEditorView);
    mEditorView.setTypefaces(mTypefaces);

    mMenuAnchorView = layout.findViewById(R.id.editor_popup_anchor);

    if (mPostponedTopLimitUpdate != INVALID_POSTPONED_TOP_LIMIT_UPDATE) {
      setTopLimit(mPostponedTopLimitUpdate);
    }

    return layout;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The application must implement BackgroundTaskHandlerThread.Provider; otherwise this cast
    // throws ClassCastException.
    BackgroundTaskHandlerThread backgroundHandler =
        ((BackgroundTaskHandlerThread.Provider) requireActivity().getApplication()).getBackgroundTaskHandlerThread();
    // The queued task holds only a weak reference, so it does not keep the fragment alive and
    // returns quietly if the fragment was collected or its view model cleared.
    WeakReference<EditorFragment> editorFragmentRef = new WeakReference<>(this);
    backgroundHandler.executeAsync(() -> {
        EditorFragment self = editorFragmentRef.get();
        EditorViewModel viewModel = (self == null) ? null : self.mViewModel;
        if (viewModel == null) {
          return;
        }
        DisplayMetrics displayMetrics = self.getResources().getDisplayMetrics();
        FontMetricsProvider fontMetricsProvider = new FontMetricsProvider(displayMetrics, self.mTypefaces);
        viewModel.loadEditor(self.mEngine, self.mSettings.getMiddleDot(),
          displayMetrics.xdpi, displayMetrics.ydpi, fontMetricsProvider,
          self.mEditorView, self.mStylesheet);
    });
  }

  private void onEditorReady(@NotNull  Editor editor)
  {
    // Loading ends off the UI thread, so the work is posted to it; the isAdded check drops the
    // result when the fragment has been detached in the meantime.
    requireActivity().runOnUiThread(() -> {
      if (!isAdded()) {
        return;
      }

      if (mEditorView != null) {
        mEditorView.setEditor(editor);
      }

      if (mEditorCallback != null) {
        mEditorCallback.onEditorReady(editor);
      }

      // The renderer starts at offset (0, 0) and scale 1 before the margins are computed and
      // handed to the view model.
      Renderer renderer = Objects.requireNonNull(editor.getRenderer());
      renderer.setViewOffset(0, 0);
      renderer.setViewScale(1);

      EditorMargins editorMargins = computeMargins();
      mViewModel.updateMargins(editor, editorMargins);

      mInputController.setEditor(editor);
      mInputController.setPalmRejection(mSettings.isPalmRejectionEnabled(), mSettings.isPalmRejectionLeftHanded());
      if (mEditorView != null) {
        mEditorView.setVisibility(View.VISIBLE);
      }
      addEditorListener(this);
      // Passing false pushes the current auto-calculate setting to the view model without asking
      // it to refresh the view.
      updateAutoCalculate(false);
    });
  }

  @Override
  public void onStart()
  {
    super.onStart();
    addEditorListener(this);
    mInputController.setScrollEnabled(false);
    mInputController.setListener(this);
    mEditorView.setInputController(mInputController);
    mSettings.registerListener(this);

    // The input mode value is chosen from the use-pen setting alone.
    mInputController.setInputMode(mSettings.getUsePen() ? 2 : 0);

    // Re-apply settings changed while the fragment was stopped
    if (mStateBundle != null) {
        // The current setting is the default, so a key missing from the snapshot counts as
        // unchanged and triggers nothing.
        boolean autoCalculateStateBundle = mStateBundle.getBoolean(getString(R.string.pref_automatic_calculation_key),
                mSettings.getAutoCalculate());
        if (autoCalculateStateBundle != mSettings.getAutoCalculate()) {
            updateAutoCalculate();
        }

        boolean middleDotStateBundle = mStateBundle.getBoolean(getString(R.string.pref_middle_dot_key),
                mSettings.getMiddleDot());
        if (middleDotStateBundle != mSettings.getMiddleDot()) {
            updateMiddleDotSetting();
        }

        // Only the left-handed flag is compared, but both palm-rejection values are re-applied
        // when it differs.
        boolean palmRejectionStateBundle = mStateBundle.getBoolean(getString(R.string.pref_palm_rejection_key),
                mSettings.isPalmRejectionLeftHanded());
        if (palmRejectionStateBundle != mSettings.isPalmRejectionLeftHanded()) {
            mInputController.setPalmRejection(mSettings.isPalmRejectionEnabled(), mSettings.isPalmRejectionLeftHanded());
        }

        mStateBundle = null;
    }
  }

  @Override
  public void onStop()
  {

      // Six settings are saved, but onStart reads back only the auto-calculate, middle-dot and
      // palm-rejection booleans.
      mStateBundle = new Bundle();
      mStateBundle.putBoolean(getString(R.string.pref_automatic_calculation_key), mSettings.getAutoCalculate());
      mStateBundle.putString(getString(R.string.pref_decimals_shown_key), mSettings.getDecimalsNumber());
      mStateBundle.putString(getString(R.string.pref_approximation_key), mSettings.getApproximation());
      mStateBundle.putBoolean(getString(R.string.pref_middle_dot_key), mSettings.getMiddleDot());
      mStateBundle.putBoolean(getString(R.string.pref_use_pen_key), mSettings.getUsePen());
      mStateBundle.putBoolean(getString(R.string.pref_palm_rejection_key), mSettings.isPalmRejectionLeftHanded());

    // Undoes onStart's registrations, so no input, settings or editor events reach a stopped
    // fragment.
    mInputController.setListener(null);
    mEditorView.setInputController(null);
    mSettings.unregisterListener(this);
    removeEditorListener(this);
    super.onStop();
  }

  @Override
  public void onDestroyView()
  {
    // Detaching under the fragment's lock (also taken in onDestroy) stops the view model from
    // calling back into a fragment without a view.
    synchronized (this) {
      if (mViewModel != null) {
        mViewModel.setCallback(null);
        mViewModel.setEditor(null);
      }
    }
    if (mInputController != null) {
      mInputController.setHandleMotionEventListener(null);
      mInputController.setEditor(null);
      mInputController.setListener(null);
    }
    mEditorView.setInputController(null);
    mEditorView.setEditor(null);
    mEditorView.close();
    // With mEditorView null, setTopLimit postpones its value and onEditorReady skips the view
    // steps.
    mEditorView = null;
    super.onDestroyView();
  }

  @Override
  public void onDestroy()
  {
    synchronized (this) {
      mViewModel.setCallback(null);
    }
    mEditorCallback = null;
    // After this, undo, redo, clear and the other forwarding methods do nothing or return their
    // defaults.
    mViewModel = null;
    super.onDestroy();
  }

  private void bindDebugView()
  {
    View rootView = getView();
    if (isAdded() && rootView != null) {
      if (getResources().getBoolean(R.bool.editor_show_debug)) {
        TextView partIdTextView = rootView.findViewById(R.id.editor_item_partId);
        // partChanged runs on a worker thread, so the text update is posted to the view's thread
        // and checks isAdded again there.
        partIdTextView.post(() -> {
          ContentPart contentPart = isAdded() ? mViewModel.getContentPart() : null;
          if (contentPart != null) {
            partIdTextView.setText(contentPart.getId());
          }
        });
      }
    }
  }

  public void setEditorSettingsCallback(EditorCallback callback)
  {
    mEditorCallback = callback;
  }

  private void addEditorListener(IEditorListener editorListener)
  {
    if (mViewModel != null) {
      mViewModel.addEditorListener(editorListener);
    }
  }

  private void removeEditorListener(IEditorListener editorListener)
  {
    if (mViewModel != null) {
      mViewModel.removeEditorListener(editorListener);
    }
  }

  public void undo()
  {
    if (mViewModel != null) {
      mViewModel.undo();
    }
  }

  public void redo()
  {
    if (mViewModel != null) {
      mViewModel.redo();
    }
  }

  public void clear()
  {
    if (mViewModel != null) {
      mViewModel.clear();
    }
  }

  public boolean canUndo()
  {
    return (mViewModel != null) && mViewModel.canUndo();
  }

  public boolean canRedo()
  {
    return (mViewModel != null) && mViewModel.canRedo();
  }

  /**
   * With no view model the content is reported as empty.
   */
  public boolean isEmpty() {
    return (mViewModel == null) || mViewModel.isEmpty();
  }

  public boolean isConverted() {
    return (mViewModel != null) && mViewModel.isConverted();
  }

  @Nullable
  public Editor getEditor()
  {
    return (mViewModel != null) ? mViewModel.getEditor() : null;
  }

  @Nullable
  public EditorViewModel getViewModel() {
    return mViewModel;
  }

  public void setTopLimit(int toolbarTopLimit)
  {
    // Before onCreateView, or after onDestroyView, the value is kept and applied when the next
    // view is created.
    if (mEditorView == null) {
      mPostponedTopLimitUpdate = toolbarTopLimit;
    } else {
      mEditorView.setTopLimit(toolbarTopLimit);
      mPostponedTopLimitUpdate = INVALID_POSTPONED_TOP_LIMIT_UPDATE;
    }
  }

  public void setInputEnabled(boolean enableInput) {
    // Passing false detaches the controller so touches are ignored; mEditorView must exist when
    // this is called.
    mEditorView.setInputController(enableInput ? mInputController : null);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    // Events arriving while the fragment is not added are dropped, and keys other than these four
    // are ignored.
    if (isAdded()) {
      if (getString(R.string.pref_use_pen_key).equals(key)) {
        boolean usePen = mSettings.getUsePen();
        mInputController.setInputMode(usePen ? 2 : 0);
      }
      else if (getString(R.string.pref_automatic_calculation_key).equals(key)) {
        updateAutoCalculate();
      }
      else if (getString(R.string.pref_middle_dot_key).equals(key)) {
        updateMiddleDotSetting();
      }
      else if (getString(R.string.pref_palm_rejection_key).equals(key)) {
        mInputController.setPalmRejection(mSettings.isPalmRejectionEnabled(), mSettings.isPalmRejectionLeftHanded());
      }
    }
  }

  public void updateAutoCalculate()
  {
    // The public variant always asks the view model to refresh the view.
    updateAutoCalculate(true);
  }

  private void updateAutoCalculate(boolean updateView)
  {
    // Order: the view model gets the new value, then editor state is refreshed and the callback is
    // notified.
    boolean autoCalculate = mSettings.getAutoCalculate();
    if (mViewModel != null) {
      mViewModel.setAutoCalculate(getString(R.string.pref_automatic_calculation_key), autoCalculate, updateView);
    }
    updateEditorState();
    if (mEditorCallback != null) {
      mEditorCallback.onAutoCalculateChanged(autoCalculate);
    }
  }

  public void updateMiddleDotSetting()
  {
    if (mViewModel != null) {
      mViewModel.updateMiddleDotSetting(mSettings.getMiddleDot());
    }
    updateEditorState();
  }

  @Nullable
  private EditorMargins computeMargins()
  {
    // Returns null until the fragment has a view; otherwise it places the top and bottom
    // guidelines and returns all four margins in millimeters.
    View rootView = getView();
    if (!isAdded() || rootView == null) {
      return null;
    }

    TypedValue typedValue = new TypedValue();
    Resources resources = getResources();
    // Falls back to 0 when the theme defines no action bar size.
    int actionBarSize = requireContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)
      ? TypedValue.complexToDimensionPixelSize(typedValue.data, resources.getDisplayMetrics()) : 0;
    int topToolbarSize = resources.getDimensionPixelSize(R.dimen.toolbar_icon_size);
    int bottomToolbarSize = resources.getDimensionPixelSize(R.dimen.toolbar_icon_size);
    Guideline topGuideline = rootView.findViewById(R.id.editor_util_area_top);
    Guideline bottomGuideline = rootView.findViewById(R.id.editor_util_area_bottom);
    // The top area covers the action bar plus two toolbar heights; e.g. 168 px + 144 px + 144 px =
    // 456 px, and at 480 xdpi (about 18.9 px per mm) top is about 24.1 mm.
    int topOffset = actionBarSize + topToolbarSize + bottomToolbarSize;
    int bottomOffset = bottomToolbarSize;
    topGuideline.setGuidelineBegin(topOffset);
    bottomGuideline.setGuidelineEnd(bottomOffset);

    // Compute left / right margins, in millimeters
    float mm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, resources.getDisplayMetrics());
    Guideline leftGuideline = rootView.findViewById(R.id.editor_util_area_left);
    Guideline rightGuideline = rootView.findViewById(R.id.editor_util_area_right);
    // Left and right come from the guidelines' laid-out positions; before layout, getLeft,
    // getRight and getWidth return 0.
    float left = leftGuideline.getLeft() / mm;
    float right = (rootView.getWidth() - rightGuideline.getRight()) / mm;
    float top = topOffset / mm;
    float bottom = bottomOffset / mm;

    return new EditorMargins(left, top, right, bottom);
  }

  public void convert()
  {
    if (mViewModel != null) {
      mViewModel.convert();
    }
  }

  public void openClipboardPart()
  {
    if (mViewModel != null) {
      mViewModel.openClipboardPart();
    }
    updateEditorState();
  }

  // IInputControllerListener

  @Override
  public boolean onSingleTap(float x, float y)
  {
    // Returns true only when a contextual menu was opened for a numeric block that has a number;
    // every other outcome returns false so the tap is not consumed.
    if (mViewModel == null) {
      return false;
    }

    ContentBlock hitBlock;
    // A failure while hit-testing is logged and treated as an unhandled tap.
    try {
      hitBlock = mViewModel.hitBlock(x, y);
    } catch (Exception e) {
      Log.e(TAG, "Error while hitting block at (" + x + ", " + y + ")", e);
      return false;
    }

    if (hitBlock == null || !ContentBlockKtxKt.isNumeric(hitBlock)) {
      return false;
    }

    JIIX jiix = mViewModel.toJIIX(hitBlock);
    if (jiix == null) {
      return false;
    } else if (jiix.hasNumber()) {
      // The rectangle is in view coordinates; the floating menu adds the view's screen position
      // later.
      Rect boundingBoxScreen = mViewModel.toScreenRect(hitBlock);

      // Android M and later get a floating action mode; older versions show a PopupMenu at the
      // invisible anchor view.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        requireActivity().startActionMode(new ActionMode.Callback2() {
          @Override
          public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.editor_contextual_menu, menu);
            return true;
          }

          @Override
          public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Nothing in the menu changes after creation.
            return false;
          }

          @Override
          public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The menu closes before the item is handled.
            mode.finish();
            return onContextualMenuItemClicked(item, hitBlock);
          }

          @Override
          public void onDestroyActionMode(ActionMode mode) {

          }

          @Override
          public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
            super.onGetContentRect(mode, view, outRect);
            // A block at view x 100 inside a view placed at screen x 40 yields a content rectangle
            // starting at screen x 140.
            outRect.set(boundingBoxScreen);

            int[] viewLocation = new int[2];
            getView().getLocationOnScreen(viewLocation);
            outRect.offset(viewLocation[0], viewLocation[1]);
          }
        }, ActionMode.TYPE_FLOATING);
      } else {
        // The anchor stays invisible and only sets where the popup appears, at the block's
        // top-left corner.
        mMenuAnchorView.setX(boundingBoxScreen.left);
        mMenuAnchorView.setY(boundingBoxScreen.top);
        mMenuAnchorView.setVisibility(View.INVISIBLE);
        PopupMenu popup = new PopupMenu(requireContext(), mMenuAnchorView, Gravity.CENTER);
        popup.getMenuInflater().inflate(R.menu.editor_contextual_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> onContextualMenuItemClicked(item, hitBlock));
        popup.show();
      }

      return true;
    }

    return false;
  }

  @Override
  public boolean onLongPress(float x, float y)
  {
    if (mEditorCallback == null) {
      return false;
    }
    // Long presses are consumed only if a callback exists and accepts the drag request.
    return mEditorCallback.onDragAndDropRequested(x, y);
  }

  @UiThread
  public boolean onContextualMenuItemClicked(MenuItem item, ContentBlock block)
  {
    // Returns false if the fragment is detached or its view model is gone, since both the context
    // and the view model are needed.
    if (!isAdded() || mViewModel == null) {
      return false;
    }

    if (item.getItemId() == R.id.copy_as_text) {
      String stringToCopy = mViewModel.toText(block);
      // Null or empty text leaves the clipboard untouched and reports the item as not handled.
      if ((stringToCopy == null) || stringToCopy.isEmpty()) {
        return false;
      }
      // The copied text also serves as the clip's label.
      ClipData clip = ClipData.newPlainText(stringToCopy, stringToCopy);
      ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
      clipboard.setPrimaryClip(clip);
    } else {
      Snackbar.make(getView(), "Not yet implemented", 2000).show();
    }

    return true;
  }

  public void updateEditorState()
  {
    if (mViewModel != null) {
      mViewModel.updateEditorState();
    }
    if (mEditorCallback != null) {
      mEditorCallback.onEditorContentChanged();
    }
  }

  // IEditorListener
  @WorkerThread
  @Override
  public void partChanged(Editor editor)
  {
    // Debug binding posts its own UI work, so calling it from the worker thread is allowed.
    bindDebugView();
    if (mEditorCallback != null) {
      mEditorCallback.onEditorContentChanged();
    }
  }

  @WorkerThread
  @Override
  public void contentChanged(Editor editor, String[] blockIds)
  {
    // Goes through updateEditorState so the view model refreshes before the callback hears of the
    // change.
    updateEditorState();
  }

  @Override
  public void partChanging(Editor editor, ContentPart oldPart, ContentPart newPart) { /* noop */ }

  @Override
  public void onError(Editor editor, String blockId, String message)
  {
    // Editing errors are only logged; no state is changed.
    Log.e(TAG, "Failed to edit block '" + blockId + "': " + message);
  }
}
