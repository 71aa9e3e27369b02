/*
 * Runs the calculator screen. It hosts a handwriting editor fragment, a memory strip that is
 * filled by drag and drop, undo, redo, clear and calculate buttons, an angle-unit toggle, a
 * fraction-notation toggle, a navigation panel or navigation activity, and sharing. Each editor
 * change is handled on a background thread. The content is copied into a fresh part of the
 * off-screen history editor, fully converted and exported as JIIX and LaTeX to refresh the
 * available notations and to decide whether to save a history entry. Preference changes reach
 * Settings through onSharedPreferenceChanged and restoreUserSettings, and invalidateMathControls
 * pushes them back to the toggles. Many button handlers hop to the background thread and then back
 * with runOnUiThread. Instance state carries undo ids, memory JSON, panel state and toggle values
 * across recreation.
 */
package com.evtatec.calculator;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.app.ShareCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;

import com.crashlytics.android.Crashlytics;
import com.evtatec.calculator.dnd.DragAndDropArea;
import com.evtatec.calculator.dnd.DragAndDropController;
import com.evtatec.calculator.dnd.DragSourceType;
import com.evtatec.calculator.editor.EditorFactoryKt;
import com.evtatec.calculator.editor.EditorFragment;
import com.evtatec.calculator.editor.EditorViewModel;
import com.evtatec.calculator.editor.InkRecordingUIDelegate;
import com.evtatec.calculator.editor.InkRecordingUIDelegateImpl;
import com.evtatec.calculator.export.ExportContentProvider;
import com.evtatec.calculator.export.ExportFormatChooserDialog;
import com.evtatec.calculator.help.HelpFragment;
import com.evtatec.calculator.history.Entry;
import com.evtatec.calculator.history.History;
import com.evtatec.calculator.history.HistoryBundle;
import com.evtatec.calculator.history.HistoryDataProvider;
import com.evtatec.calculator.history.HistoryFragment;
import com.evtatec.calculator.history.HistoryStorage;
import com.evtatec.calculator.history.SelectionMode;
import com.evtatec.calculator.memory.Memory;
import com.evtatec.calculator.memory.MemoryAdapter;
import com.evtatec.calculator.memory.MemoryItem;
import com.evtatec.calculator.navigation.IFullScreenFragment;
import com.evtatec.calculator.navigation.NavigationActivity;
import com.evtatec.calculator.navigation.NavigationFragment;
import com.evtatec.calculator.settings.Settings;
import com.evtatec.calculator.symbols.SymbolListFragment;
import com.evtatec.calculator.tutorial.TutorialFragment;
import com.evtatec.calculator.util.ImageStorage;
import com.evtatec.calculator.util.ShareUtils;
import com.evtatec.iink.Configuration;
import com.evtatec.iink.ContentPart;
import com.evtatec.iink.ConversionState;
import com.evtatec.iink.Editor;
import com.evtatec.iink.Engine;
import com.evtatec.iink.MimeType;
import com.evtatec.iink.Renderer;
import com.evtatec.iink.ext.ConfigurationExt;
import com.evtatec.iink.ext.jiix.JIIX;
import com.evtatec.rating.RatingManager;
import com.evtatec.util.Optional2;
import com.squareup.leakcanary.RefWatcher;

import dagger.android.AndroidInjection;
import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.support.HasSupportFragmentInjector;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.jetbrains.annotations.NotNull;

/**
 * Implements the callback interfaces of the editor, navigation, memory, help, history, selection
 * mode and drag-and-drop components, so this activity can be registered as their listener, and
 * supplies Dagger's fragment injector.
 */
public class MainActivity extends AppCompatActivity
  implements SharedPreferences.OnSharedPreferenceChangeListener,
  EditorFragment.EditorCallback,
  HasSupportFragmentInjector,
  NavigationFragment.INavigationListener,
  Memory.MemoryListener,
  HelpFragment.IHelpActionCallback,
  HistoryFragment.IHistoryActionCallback,
  SelectionMode.ActivityCallback,
  DragAndDropController.Callback
{
  /** The (app-specific) tag of this class. */
  private static final String TAG = "MainActivity";

  /**
   * Request code passed to NavigationActivity.start; onActivityResult handles results only when
   * they carry this code.
   */
  private static final int NAVIGATION_MENU_REQUESTED = 3574;

  /**
   * Tags used to look up fragments that already exist after recreation, so they are reused rather
   * than added a second time.
   */
  private static final String NAVIGATION_FRAGMENT_TAG = "NavigationFragmentTag";
  private static final String TUTORIAL_FRAGMENT_TAG = "TutorialFragmentTag";

  /** The key of the intent extra specifying whether or not to show the tutorial popup */
  private final static String SHOW_TUTORIAL_POPUP_KEY = "ShowTutorialPopupKey";

  /** The serialized undo ids. */
  private final static String UNDO_IDS_KEY = "com.evtatec.calculator.undo_ids";

  /** The serialized memory. */
  private final static String MEMORY_KEY = "com.evtatec.calculator.memory";

  /**
   * Bundle key for whether the side navigation panel was open; onCreate reads it back and falls
   * back to the resource default.
   */
  private final static String SIDE_NAVIGATION_OPENED = "com.evtatec.calculator.side_nav_opened";
  /**
   * Bundle key set to true unless the state was saved for a configuration change; when true,
   * onCreate reloads every user setting from preferences instead of trusting the saved toggle
   * values.
   */
  private final static String NEED_FULL_RESTORE = "com.evtatec.calculator.need_full_restore";

  /**
   * Bundle keys for toggle state that is restored directly only on a configuration-change
   * recreation.
   */
  private final static String ANGLE_UNIT = "com.evtatec.calculator.angle_unit";

  private final static String FRACTION_MODE_ENABLED = "com.evtatec.calculator.fraction_mode_enabled";
  private final static String FRACTION_MODE_LABEL = "com.evtatec.calculator.fraction_mode_label";

  private final static String AUTO_CALCULATE = "com.evtatec.calculator.auto_calculate";

  /**
   * The history LaTeX is checked for this command to record whether an entry was written with a
   * middle dot for multiplication.
   */
  private static final String MIDDLE_DOT_LATEX = "\\cdot";

  /**
   * Exported LaTeX that contains this text is never saved as a new history entry.
   */
  private static final String QUESTION_MARK_LATEX = "?";

  /**
   * Launches the activity. onCreate reads the tutorial flag and then resets it to false in the
   * same intent once the popup is shown, so a recreated activity does not show the tutorial again.
   */
  public static void start(Context context, boolean showTutorialPopup)
  {
    Intent intent = new Intent(context, MainActivity.class);
    intent.putExtra(SHOW_TUTORIAL_POPUP_KEY, showTutorialPopup);
    context.startActivity(intent);
  }

  /**
   * Filled by AndroidInjection.inject at the start of onCreate; none of the injected fields may be
   * used before that call.
   */
  @Inject
  DispatchingAndroidInjector<Fragment> mFragmentInjector;

  @Inject
  RefWatcher mRefWatcher;

  /**
   * May hold no engine. In that case onCreate creates neither the editor fragment nor the export
   * editor, and mEditorFragment stays null.
   */
  @Inject
  Optional2<Engine> mEngine;

  /**
   * Fonts keyed by name, given to the export editor factory so off-screen rendering uses the same
   * typefaces.
   */
  @Inject
  @Named("fonts")
  Map<String, Typeface> mTypefaces;

  @Inject
  Settings mSettings;

  @Inject
  RatingManager mRatingManager;

  /**
   * Read from a resource boolean. When true, navigation lives in a panel inside this layout; when
   * false, the home button starts NavigationActivity instead.
   */
  private boolean mIsSideBySide;

  /** The undo ids already handled. */
  private Set<String> mUndoIds;

  /** The undo button. */
  private View mUndoBtn;

  /** The redo button. */
  private View mRedoBtn;

  /** The clear button. */
  private View mClearBtn;

  /** The angle unit toggle button. */
  private TextView mAngleUnitToggle;

  /** The current angle unit. */
  private boolean mAngleUnitIsDegrees;

  /**
   * A click cycles to the next available notation, and a long press opens a popup listing all of
   * them. invalidateMathControls enables it only when more than one notation is available.
   */
  private TextView mFractionModeToggle;

  /**
   * When true the calculate button is hidden. It is set by onAutoCalculateChanged and carried
   * through instance state.
   */
  private boolean mAutoCalculate;

  private Button mCalculateTrigger;

  /** The progress View. */
  private View mProgressView;

  /**
   * Null when no engine was injected, so every use checks it first; background tasks also
   * synchronize on it while reading the editor.
   */
  @Nullable
  private EditorFragment mEditorFragment;

  /**
   * Top strip that receives memory drops. Its height grows by the memory panel's height while the
   * panel is shown, and the editor's top limit follows that height.
   */
  private View mDropZone;

  /**
   * Created only when the ink-recording resource flag is set; it observes the activity lifecycle
   * until onDestroy removes it.
   */
  @Nullable
  private InkRecordingUIDelegate mInkRecordingUIDelegate;

  /** Storage for rendered images. */
  private ImageStorage mImageStorage;

  /**
   * History, its storage and the history editor are taken together from the application's history
   * bundle; all three stay null when the bundle is null.
   */
  @Nullable
  private  History mHistory;
  @Nullable
  private HistoryStorage mHistoryStorage;
  @Nullable
  private Editor mHistoryEditor;
  /**
   * Off-screen editor that receives pasted content for image export. It is released and set to
   * null in onDestroy.
   */
  private Editor mExportEditor;

  /**
   * Obtained from the application and started in onCreate if it is not ready yet; tasks queued on
   * it run off the UI thread.
   */
  private BackgroundTaskHandlerThread mBackgroundTaskHandlerThread;

  private NavigationFragment mNavigationFragment;
  /**
   * Non-null between onSelectionModeStarted and onSelectionModeExited; a back press finishes it
   * instead of leaving the activity.
   */
  private SelectionMode mSelectionMode;

  /** The memory data. */
  private Memory mMemory;

  /**
   * Zero means no color is saved. The first selection-mode start stores the current status bar
   * color here, and the exit restores it and resets this to zero.
   */
  @ColorInt
  private int mOriginalStatusBarColor = 0;

  /** The memory render. */
  private RecyclerView mMemoryList;
  /** The memory render adapter. */
  private MemoryAdapter mMemoryAdapter;

  /** The memory side panel. */
  private View mMemoryPanel;

  /**
   * Coordinates dragging between the editor and the memory strip. It gets the memory and drop zone
   * in onCreate and the editor and its view in onEditorReady.
   */
  private DragAndDropController mDragAndDropController;

  /**
   * True while the side panel transition runs; toggleNavigationPanel ignores requests until
   * onTransitionEnd clears it.
   */
  private boolean mIsNavigationPanelAnimating;
  /**
   * Whether the side panel is open. The animated toggle flips it at transition start, and it is
   * saved in instance state.
   */
  private boolean mIsNavigationPanelOpened;
  /**
   * The current action mode, tracked so the touch interceptor can close a floating memory menu on
   * the next touch.
   */
  @Nullable
  private ActionMode mActionMode;

  @Override
  public AndroidInjector<Fragment> supportFragmentInjector()
  {
    return mFragmentInjector;
  }

  /**
   * Injection and the ink-recording observer are set up before super.onCreate, which may restore
   * fragments that need this activity's injector. After that the method wires views, restores
   * memory, undo ids and panel state from the bundle, creates or reuses fragments, and then either
   * reloads all settings or reapplies the saved toggle state.
   */
  @Override
  @UiThread
  protected void onCreate(Bundle savedInstanceState)
  {
    AndroidInjection.inject(this);
    final boolean allowInkRecording = getResources().getBoolean(R.bool.editor_allow_ink_recording);
    if (allowInkRecording)
    {
      mInkRecordingUIDelegate = new InkRecordingUIDelegateImpl(this);
      getLifecycle().addObserver(mInkRecordingUIDelegate);
    }
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main_activity);
    // The handler thread and image storage are shared through the application. Each is started
    // only when not ready, so a recreated activity reuses the running ones.
    mBackgroundTaskHandlerThread = ((BackgroundTaskHandlerThread.Provider) getApplication()).getBackgroundTaskHandlerThread();
    if (!mBackgroundTaskHandlerThread.isReady())
    {
      mBackgroundTaskHandlerThread.start();
    }

    mImageStorage = ((ImageStorage.Provider) getApplication()).getImageStorage();
    if (!mImageStorage.isReady())
    {
      mImageStorage.start();
    }

    final WeakReference<MainActivity> weakThis = new WeakReference<>(this);

    // A maximal Z makes the interceptor receive touches before other views. Its listener returns
    // true only to dismiss a floating action mode, so other touches pass through.
    View touchInterceptorView = findViewById(R.id.main_touch_interceptor);
    ViewCompat.setZ(touchInterceptorView, Float.MAX_VALUE);
    touchInterceptorView.setOnTouchListener((v, evt) -> onTouchInterception(v, evt));

    setSupportActionBar(findViewById(R.id.main_toolbar));
    ActionBar actionBar = getSupportActionBar();
    // The hamburger icon opens the navigation through onOptionsItemSelected's home case.
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowTitleEnabled(false);

    actionBar.setHomeAsUpIndicator(R.drawable.ic_hamburger);

    mMemory = new Memory();

    final Resources resources = getResources();
    // Synchronized because onEditorContentChanged reads, adds and clears ids on the background
    // thread while onSaveInstanceState copies them on the UI thread.
    mUndoIds = Collections.synchronizedSet(new HashSet<>());
    if (savedInstanceState != null)
    {
      ArrayList<String> ids = savedInstanceState.getStringArrayList(UNDO_IDS_KEY);
      if (ids != null)
      {
        mUndoIds.addAll(ids);
      }
      // An empty string is passed when no memory JSON was saved.
      mMemory.fromJson(savedInstanceState.getString(MEMORY_KEY, ""));
      mIsNavigationPanelOpened = savedInstanceState.getBoolean(SIDE_NAVIGATION_OPENED, resources.getBoolean(R.bool.side_nav_opened_default));
    }
    else
    {
      mIsNavigationPanelOpened = resources.getBoolean(R.bool.side_nav_opened_default);
    }

    mMemoryList = findViewById(R.id.memory_list);
    // The adapter shows a snapshot of the memory items, so every change to mMemory is followed by
    // swapData.
    mMemoryAdapter = new MemoryAdapter();
    mMemoryAdapter.setListener(this);
    mMemoryAdapter.swapData(mMemory.getAllItems());
    mMemoryList.setAdapter(mMemoryAdapter);

    mDropZone = findViewById(R.id.drop_zone);

    mMemoryPanel = findViewById(R.id.memory_panel);

    CalculatorApplication app = (CalculatorApplication)getApplication();

    FragmentManager fm = getSupportFragmentManager();
    // Setup editor
    Engine engine = mEngine.get();
    if (engine != null)
    {
      mEditorFragment = (EditorFragment) fm.findFragmentByTag(EditorFragment.TAG);
      if (mEditorFragment == null)
      {
        // If we don't find an existing EditorFragment, we create one.
        // Otherwise, it means that the Activity was re-created (e.g. after an orientation change).
        // In such a case, we don't want to re-create the Fragment but just keep the existing one.
        String packageName = app.getEditorPackageName();
        File file = new File(getFilesDir(), packageName);

        mEditorFragment = EditorFragment.newInstance(file, StylesheetKt.stylesheet(this, true));

        fm.beginTransaction()
          .add(R.id.editor_container, mEditorFragment, EditorFragment.TAG)
          .commit();
      }

      // Registers this activity for editor callbacks such as onEditorContentChanged and
      // onEditorReady; onDestroy clears it.
      mEditorFragment.setEditorSettingsCallback(this);

      // Off-screen editor used to export the content.
      mExportEditor = EditorFactoryKt.createEditor(this, engine, mTypefaces);
    }

    // The application object must implement HistoryDataProvider, otherwise this cast throws.
    HistoryDataProvider provider = ((HistoryDataProvider)getApplication());

    HistoryBundle bundle = provider.getHistoryBundle();
    if (bundle != null) {
      mHistory = bundle.getHistory();
      mHistoryStorage = bundle.getHistoryStorage();
      mHistoryEditor = bundle.getHistoryEditor();
    }

    mProgressView = findViewById(R.id.main_progressbar);

    // The editor and editor view are handed over later in onEditorReady, once the editor exists.
    mDragAndDropController = new DragAndDropController(this, app.getClock(), this, mEngine, mImageStorage, StylesheetKt.stylesheet(this, false));
    mDragAndDropController.setMemory(mMemory);
    mDragAndDropController.setMemoryView(mDropZone);

    mIsSideBySide = resources.getBoolean(R.bool.side_by_side);
    if (mIsSideBySide)
    {
      mNavigationFragment = (NavigationFragment) fm.findFragmentByTag(NAVIGATION_FRAGMENT_TAG);
      if (mNavigationFragment == null)
      {
        mNavigationFragment = NavigationFragment.newInstance();
      }

      mNavigationFragment.setNavigationListener(this);

      // A fragment restored by the FragmentManager is already added, so it is only placed into the
      // panel the first time.
      if (!mNavigationFragment.isAdded())
      {
        // If not added yet, replace the panel content
        fm.beginTransaction()
          .replace(R.id.navigation_panel, mNavigationFragment, NAVIGATION_FRAGMENT_TAG)
          .commit();
      }
      // Without animation the toggle moves the guideline and sets the panel visibility from the
      // unchanged mIsNavigationPanelOpened, which applies the restored open state as it is.
      if (mIsNavigationPanelOpened)
      {
        toggleNavigationPanel(false);
      }
    }

    // Fix the editor container size once the root layout has been measured.
    final View editorContainer = findViewById(R.id.editor_container);
    // Posted so it runs after the first layout pass, when the root has measured sizes. The editor
    // container is then fixed at the root's full width and height, and updateEditorSize later adds
    // or subtracts the side panel width from that fixed width. The weak reference lets a destroyed
    // activity be skipped.
    editorContainer.post(() -> {
      // If the activity is out-lived, ignore.
      MainActivity mainActivity = weakThis.get();
      if (mainActivity == null)
      {
        return;
      }

      final ConstraintLayout root = mainActivity.<ConstraintLayout>findViewById(R.id.activity_main);
      final ConstraintSet set = new ConstraintSet();
      set.clone(root);
      set.constrainHeight(R.id.editor_container, root.getMeasuredHeight());
      set.constrainWidth(R.id.editor_container, root.getMeasuredWidth());
      set.applyTo(root);
    });

    // Click listeners set here are cleared in onDestroy; the long-click listener on the fraction
    // toggle is not cleared there.
    mUndoBtn = findViewById(R.id.editor_undo);
    mUndoBtn.setOnClickListener((View v) -> { onUndoClicked(v); });
    mRedoBtn = findViewById(R.id.editor_redo);
    mRedoBtn.setOnClickListener((View v) -> { onRedoClicked(v); });
    mClearBtn = findViewById(R.id.editor_clear);
    mClearBtn.setOnClickListener((View v) -> { onClearClicked(v); });
    mAngleUnitToggle = findViewById(R.id.editor_angleunit_toggle);
    mAngleUnitToggle.setOnClickListener((View v) -> { onAngleUnitToggle(v); });
    mFractionModeToggle = findViewById(R.id.editing_fraction_mode_toggler);
    mFractionModeToggle.setOnClickListener((View v) -> { onFractionModeToggle(v); });
    mFractionModeToggle.setOnLongClickListener((View v) -> { return showAvailableNotations(v); });
    mCalculateTrigger = findViewById(R.id.editor_calculate_trigger);
    mCalculateTrigger.setOnClickListener(v -> onCalculateClicked(v));

    // Unregistered in onDestroy, so preference changes reach onSharedPreferenceChanged only while
    // this activity exists.
    mSettings.registerListener(this);

    // On a first launch, or on recreation not caused by a configuration change, all settings are
    // reread from preferences. After a configuration change the saved toggle values are reused,
    // with the current field and view values as fallbacks.
    boolean isRestoreNeeded = savedInstanceState == null || savedInstanceState.getBoolean(NEED_FULL_RESTORE);
    if (isRestoreNeeded)
    {
      restoreAllUserSettings(mSettings.getPreferences());
    }
    else
    {
      mAngleUnitIsDegrees = savedInstanceState.getBoolean(ANGLE_UNIT, mAngleUnitIsDegrees);
      mFractionModeToggle.setText(savedInstanceState.getCharSequence(FRACTION_MODE_LABEL, mFractionModeToggle.getText()));
      mFractionModeToggle.setEnabled(savedInstanceState.getBoolean(FRACTION_MODE_ENABLED, mFractionModeToggle.isEnabled()));
      mAutoCalculate = savedInstanceState.getBoolean(AUTO_CALCULATE, mAutoCalculate);
      // Only the icon button states are recomputed here; the labels come straight from the bundle.
      invalidateIconButtons();
    }

    Intent intent = getIntent();
    boolean shouldShowTutorialPopup = intent.getBooleanExtra(SHOW_TUTORIAL_POPUP_KEY, false);
    TutorialFragment tutorialFragment = (TutorialFragment) fm.findFragmentByTag(TUTORIAL_FRAGMENT_TAG);
    if (tutorialFragment == null)
    {
      if (shouldShowTutorialPopup)
      {
        tutorialFragment = TutorialFragment.newInstance(true);
      }
    }

    // tutorialFragment cannot be null here, because a true flag means it was found or just
    // created. Resetting the extra stops a later recreation, which sees the same intent, from
    // showing it again.
    if (shouldShowTutorialPopup && (tutorialFragment.isAdded() == false))
    {
      tutorialFragment.show(fm, TUTORIAL_FRAGMENT_TAG);
      intent.putExtra(SHOW_TUTORIAL_POPUP_KEY, false);
    }
  }

  /**
   * Both branches are posted so they run with measured sizes. With memory items, the panel is
   * shown instantly (duration 0) and the empty-area label is hidden. Without items, the editor's
   * top limit is set to the drop zone's height.
   */
  @Override
  @UiThread
  protected void onResume()
  {
    super.onResume();
    final WeakReference<MainActivity> weakThis = new WeakReference<>(this);
    if (hasMemoryItems())
    {
      mMemoryPanel.post(() -> {
        MainActivity activity = weakThis.get();
        if (activity == null)
          return;
        activity.findViewById(R.id.memory_empty_drop_area_label).setVisibility(View.GONE);
        activity.animateMemoryPanel(true, 0);
      });
    }
    else
      mDropZone.post(() -> {
        MainActivity activity = weakThis.get();
        if (activity != null)
          if (activity.mEditorFragment != null)
            activity.mEditorFragment.setTopLimit(activity.mDropZone.getMeasuredHeight());
      });
  }

  /**
   * Builds a popup with decimal, rational and mixed entries. The current mode and the three
   * availability flags are read together under the mSettings lock so they match one another. Each
   * entry is enabled if available and selected if current; a click stores the mode, converts if
   * needed and dismisses the popup. Returns true to consume the long click.
   */
  private boolean showAvailableNotations(View anchor)
  {
    View rootView = getLayoutInflater().inflate(R.layout.fraction_mode_popup_menu, null);
    final PopupWindow popup = new PopupWindow(rootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    popup.setOutsideTouchable(true);
    popup.setFocusable(true);
    popup.setElevation(/* dp */ 4.f);
    popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    // Measured before showing so the popup's height is known for the vertical offset below.
    rootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    String currentFractionMode;
    boolean isDecimalNotationEnabled;
    boolean isRationalNotationEnabled;
    boolean isMixedNotationEnabled;
    synchronized(mSettings)
    {
      currentFractionMode = mSettings.getCurrentFractionMode();
      isDecimalNotationEnabled = mSettings.isDecimalNotationAvailable();
      isRationalNotationEnabled = mSettings.isRationalNotationAvailable();
      isMixedNotationEnabled = mSettings.isMixedNotationAvailable();
    }

    View decimal = rootView.findViewById(R.id.fraction_decimal);
    decimal.setEnabled(isDecimalNotationEnabled);
    decimal.setSelected(currentFractionMode.equals("decimal"));
    decimal.setOnClickListener(v -> {
      setCurrentFractionMode("decimal");
      convertIfNeeded();
      popup.dismiss();
    });

    View rational = rootView.findViewById(R.id.fraction_rational);
    rational.setEnabled(isRationalNotationEnabled);
    rational.setSelected(currentFractionMode.equals("rational"));
    rational.setOnClickListener(v -> {
      setCurrentFractionMode("rational");
      convertIfNeeded();
      popup.dismiss();
    });

    View mixed = rootView.findViewById(R.id.fraction_mixed);
    mixed.setEnabled(isMixedNotationEnabled);
    mixed.setSelected(currentFractionMode.equals("mixed"));
    mixed.setOnClickListener(v -> {
      setCurrentFractionMode("mixed");
      convertIfNeeded();
      popup.dismiss();
    });

    // The negative offset shifts the popup up by its own measured height from the default position
    // under the anchor.
    popup.showAsDropDown(anchor, 0,
      -rootView.getMeasuredHeight());
    return true;
  }

  /**
   * Stores the mode in Settings and refreshes the toggle labels; callers convert the content
   * separately.
   */
  private void setCurrentFractionMode(String mode)
  {
    mSettings.setFractionMode(mode);
    invalidateMathControls();
  }

  /**
   * Any drag already in progress is cancelled before a new one starts. The method returns true
   * only when the source type is OTHER, which is also the case that shows the invalid-source
   * toast; it returns false without a controller.
   */
  @Override
  public boolean onDragAndDropRequested(float x, float y)
  {
    boolean result = false;
    if (mDragAndDropController != null)
    {
      if (mDragAndDropController.isDragging())
      {
        mDragAndDropController.cancelDragAndDrop();
      }

      DragSourceType dragSourceType = mDragAndDropController.startDragAndDrop(x, y);
      result = dragSourceType == DragSourceType.OTHER;

      if (result)
      {
        Toast.makeText(this, getString(R.string.dnd_invalid_source), Toast.LENGTH_LONG).show();
      }
    }
    return result;
  }

  /**
   * Each change queues one background task. A new history part is created first, and nothing
   * happens if that fails. Under the fragment lock the button refresh is posted; empty or closed
   * content clears the notations and stops. Otherwise the current undo id is compared with handled
   * ids, and the content is copied, pasted into the history editor, fully converted and exported
   * as JIIX to refresh the notations. Only an unhandled undo id goes on to the LaTeX export and
   * the history save or timestamp update. The finally block detaches and closes the part in every
   * case.
   */
  @WorkerThread
  @Override
  public void onEditorContentChanged()
  {
    mBackgroundTaskHandlerThread.executeAsync(() -> {
      String id = mHistoryStorage.getNewContentPackageName();
      ContentPart part = mHistoryStorage.createNewContentPart(id);
      if (part == null)
        return;
      try
      {
        // Checked inside the try so the finally block still detaches and closes the new part.
        if (mEditorFragment == null)
        {
          return;
        }
        // Undo ids already handled are not exported to the history again.
        boolean canExport;
        boolean undoStackHasChanged;
        String undoRedoId = null;
        synchronized (mEditorFragment)
        {
          EditorViewModel viewModel = mEditorFragment.getViewModel();
          Editor editor = viewModel != null ? viewModel.getEditor() : null;
          canExport = editor != null;
          if (canExport)
          {
            updateEditorButtons();
            if (viewModel.isEmpty() || editor.isClosed() || editor.getPart() == null)
            {
              updateAvailableNotations(null);
              return;
            }
            // The id of the current undo step identifies this state of the content. For example,
            // if a previous pass already added that id, undoStackHasChanged is false and the task
            // stops after the notation update.
            undoRedoId = editor.getUndoRedoIdAt(editor.getUndoStackIndex());
            undoStackHasChanged = !mUndoIds.contains(undoRedoId);
            editor.waitForIdle();

            // copy current document from its previous package
            editor.copy(null);
          }
          else
          {
            undoStackHasChanged = false;
          }
        }

        mHistoryEditor.setPart(part);

        mHistoryEditor.paste(0.f, 0.f);
        mHistoryEditor.waitForIdle();

        // Measured before the forced conversion below, so it is true only when the pasted content
        // held no handwriting, meaning it was already converted.
        boolean isConverted = !mHistoryEditor.getRootBlock().getConversionState().contains(ConversionState.HANDWRITING);

        // force full conversion in order to process jiix
        mHistoryEditor.convert(null, ConversionState.DIGITAL_EDIT);
        mHistoryEditor.waitForIdle();

        String latex = null;
        @Nullable String jiixStr = null;
        try
        {
          jiixStr = mHistoryEditor.export_(null, MimeType.JIIX);
        }
        catch (IOException | IllegalStateException e)
        {
          Log.e(TAG, "Failed to export block as JIIX or latex", e);
        }
        // jiixStr stays null if the export failed, and updateAvailableNotations then clears the
        // notations.
        JIIX jiix = JIIX.fromString(jiixStr);

        updateAvailableNotations(jiix);

        // Stops only when an editor was read and its undo id was already handled; with no editor
        // the flow continues.
        if (canExport && !undoStackHasChanged)
        {
          return;
        }

        // When the editor can neither undo nor redo, ids from an undo history that no longer
        // exists are forgotten.
        if (!mEditorFragment.canUndo() && !mEditorFragment.canRedo())
        {
          mUndoIds.clear();
        }

        if (mHistory != null)
        {
          try
          {
            latex = mHistoryEditor.export_(null, MimeType.LATEX);
            if (jiix != null && !TextUtils.isEmpty(latex))
            {
              // A non-null entry means this exact LaTeX is already in history.
              Entry returnedEntry = mHistory.getEntryFromLatex(latex);
              boolean isPristineContent = returnedEntry != null;

              boolean isGenerated = jiix.hasGenerated();
              boolean containsQuestion = latex.contains(QUESTION_MARK_LATEX);

              // A new entry is saved only when the result was generated, the content was converted
              // before forcing, no question mark is present and the LaTeX is not already in
              // history. An existing entry is instead moved to most recent by updating its
              // timestamp.
              if (isGenerated && isConverted && !containsQuestion && !isPristineContent)
              {
                saveToHistory(latex, id);
              }
              else if (isPristineContent && !mHistory.isMostRecent(returnedEntry))
              {
                mHistory.updateTimestamp(returnedEntry);
              }
            }
          } catch (IOException e)
          {
            Log.e(TAG, "Failed to export block as JIIX or latex", e);
          }
          // Recorded whether or not anything was saved, so the same undo step is not processed
          // again; this happens only when history exists.
          mUndoIds.add(undoRedoId);
        }
      } finally
      {
        // Detaching first lets the part and its package be closed.
        mHistoryEditor.setPart(null);
        part.getPackage().close();
        part.close();
      }
      });
  }

  /**
   * Hands the live editor and its view to the drag-and-drop controller; nothing is handed over
   * without an editor fragment.
   */
  @Override
  public void onEditorReady(Editor editor)
  {
    if (mEditorFragment != null)
    {
      mDragAndDropController.setEditor(editor);
      mDragAndDropController.setEditorView(mEditorFragment.getView());
    }
  }

  /**
   * Before adding the entry, the history editor's math configuration name is switched to match the
   * middle dot setting, with the standard configuration assumed when the key is missing. The entry
   * is stored with a flag for whether the LaTeX contains the middle dot command. The part is then
   * saved, an image is rendered under the same id, and the entry is invalidated once that image
   * has been written.
   */
  @WorkerThread
  private void saveToHistory(String latex, String id)
  {
    if (mEditorFragment != null)
    {
      if (mHistory == null)
      {
        return;
      }

      boolean enableMiddleDot = mSettings.getMiddleDot();
      Configuration configuration = mHistoryEditor.getConfiguration();

      final String expectedConfigurationName;
      if (enableMiddleDot)
      {
        expectedConfigurationName = Settings.CALCULATOR_CONF_NAME;
      } else
      {
        expectedConfigurationName = Settings.CALCULATOR_NO_MIDDLE_DOT_CONF_NAME;
      }
      final String currentConfigurationName = configuration.getString(
        "math.configuration.name", Settings.CALCULATOR_CONF_NAME);
      if (!currentConfigurationName.equals(expectedConfigurationName))
      {
        configuration.setString("math.configuration.name", expectedConfigurationName);
      }
      boolean hasMiddleDot = latex.contains(MIDDLE_DOT_LATEX);
      mHistory.addToHistory(id, latex, hasMiddleDot);

      ContentPart contentPart = mHistoryEditor.getPart();
      mHistoryStorage.save(contentPart);
      if (mImageStorage.createImageOnFileSystem(mHistoryEditor, mHistoryEditor.getRootBlock(), id, ImageStorage.ImageType.HISTORY))
      {
        mHistory.invalidate(id);

      }
    }
  }

  /**
   * The panel is animated in only when memory is empty, since a non-empty memory keeps it shown
   * already. Editor input stays off until onDragAndDropEnded.
   */
  @Override
  public void onDragAndDropStarted()
  {
    if (mMemory.isEmpty())
      animateMemoryPanel(true);
    if (mEditorFragment != null)
      mEditorFragment.setInputEnabled(false);
  }

  /**
   * For a memory drop, an insertion index is found among the visible children by comparing mx with
   * each child's midpoint relative to the drop zone. For example, with the drop zone at screen x
   * 100 and a child at x 160 that is 80 wide, the threshold is 160 − 100 + 40 = 100, so mx 90
   * inserts at that child's position and mx 120 checks the next child. With no match the index is
   * the visible child count. A drop that memory refuses shows the duplicate-entry toast.
   */
  @Override
  public void onDragAndDropEnded(DragAndDropArea area, float mx)
  {
    if (area == DragAndDropArea.MEMORY)
    {
      if (mMemory.canDrop())
      {
        int visibleChildCount = mMemoryList.getChildCount();

        int[] location = new int[2];
        mDropZone.getLocationOnScreen(location);
        int dropZoneLocationX = location[0];
        int index = visibleChildCount;
        for (int i = 0; i < visibleChildCount; i++)
        {
          View child = mMemoryList.getChildAt(i);
          child.getLocationOnScreen(location);
          int childLocationX = location[0];
          if (mx <= childLocationX - dropZoneLocationX + child.getMeasuredWidth() / 2)
          {
            index = mMemoryList.getChildAdapterPosition(child);
            break;
          }
        }

        boolean wasEmpty = mMemory.isEmpty();
        // drop returns the index actually used, which the list scrolls to.
        int insertionIndex = mMemory.drop(index);
        boolean isEmpty = mMemory.isEmpty();
        if (wasEmpty && !isEmpty)
        {
          findViewById(R.id.memory_empty_drop_area_label).setVisibility(View.GONE);
        }

        mMemoryAdapter.swapData(mMemory.getAllItems());
        if (wasEmpty)
        {
          mMemoryList.setVisibility(View.VISIBLE);
        }
        mMemoryList.scrollToPosition(insertionIndex);
      }
      else
      {
        Toast.makeText(this, getString(R.string.dnd_duplicate_memory_entry), Toast.LENGTH_LONG).show();
      }
    }
    // An empty memory hides the panel, otherwise the drag highlight is cleared; input is
    // re-enabled either way.
    if (mMemory.isEmpty())
      animateMemoryPanel(false);
    else
      setFocusedMemoryEntry(null);
    if (mEditorFragment != null)
      mEditorFragment.setInputEnabled(true);
  }

  @VisibleForTesting
  public void animateMemoryPanel(boolean show)
  {
    animateMemoryPanel(show, getResources().getInteger(R.integer.memory_animation_duration));
  }

  /**
   * Returns at once if the panel is already in the requested shown state. The drop zone height is
   * changed by the panel height inside a delayed transition. For example, a 120 px zone with a 200
   * px panel becomes 320 when shown and goes from 320 back to 120 when hidden. The panel becomes
   * visible at transition start when showing and invisible at the end when hiding, and the
   * listener then removes itself. The editor's top limit follows the new height.
   */
  @UiThread
  private void animateMemoryPanel(boolean show, int duration)
  {
    int newVisibility = show ? View.VISIBLE : View.INVISIBLE;
    // isShown also needs every ancestor to be visible, not only the panel itself.
    if (show == mMemoryPanel.isShown())
      return;
    Transition transition = new AutoTransition();
    transition.setDuration(duration);
    transition.setInterpolator(new AccelerateInterpolator());
    transition.addListener(new TransitionListenerAdapter()
    {
      @Override
      public void onTransitionStart(@NonNull Transition animatedTransition)
      {
        if (show)
          mMemoryPanel.setVisibility(View.VISIBLE);
      }

      @Override
      public void onTransitionEnd(@NonNull Transition animatedTransition)
      {
        if (!show)
          mMemoryPanel.setVisibility(View.INVISIBLE);
        animatedTransition.removeListener(this);
      }
    });

    ConstraintLayout root = findViewById(R.id.activity_main);
    View dropZone = findViewById(R.id.drop_zone);
    int memoryPanelHeight = mMemoryPanel.getMeasuredHeight();
    int dropZoneHeight = dropZone.getMeasuredHeight();

    ConstraintSet set = new ConstraintSet();
    set.clone(root);
    int newDropZoneHeight;
    if (newVisibility == View.VISIBLE)
      newDropZoneHeight = dropZoneHeight + memoryPanelHeight;
    else newDropZoneHeight = dropZoneHeight - memoryPanelHeight;
    set.constrainHeight(R.id.drop_zone, newDropZoneHeight);
    TransitionManager.beginDelayedTransition(root, transition);
    set.applyTo(root);

    if (mEditorFragment != null)
      mEditorFragment.setTopLimit(newDropZoneHeight);
  }

  /**
   * The drop zone consumes down and pointer-down events so touches there do not reach the views
   * below; onStop removes that listener. The oldest memory timestamp, which is now when memory is
   * empty, is passed to the image cleanup on the background thread. For example, items at 300 and
   * 500 with now at 1000 give 300. The rating dialog is shown when the manager asks for it.
   */
  @Override
  @UiThread
  protected void onStart()
  {
    super.onStart();

    mDropZone.setOnTouchListener((v, evt) -> (evt.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN || (evt.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN);

    long now = ((CalculatorApplication) getApplication()).getClock().getTime();
    long eldestTimeStamp = now;
    if (mMemory != null)
    {
      for (MemoryItem item : mMemory.getAllItems())
      {
        eldestTimeStamp = Math.min(item.timestamp, eldestTimeStamp);
      }
    }

    final long eldestTimestampFinal = eldestTimeStamp;
    mBackgroundTaskHandlerThread.executeAsync(() -> mImageStorage.cleanMemoryImageStorage(eldestTimestampFinal));

    if (mRatingManager.shouldDisplayRatingDialog())
    {
      mRatingManager.displayRatingDialog(getSupportFragmentManager());
    }
  }

  @Override
  @UiThread
  protected void onStop()
  {
    mDropZone.setOnTouchListener(null);
    super.onStop();
  }

  /**
   * Releases in dependency order. The export renderer is closed before the export editor, whose
   * part is detached and whose configuration is closed before the editor itself; each released
   * object is given to the RefWatcher. Listeners are cleared, and any drag is cancelled before the
   * controller's references are dropped.
   */
  @Override
  protected void onDestroy()
  {
    mBackgroundTaskHandlerThread.close();
    mMemoryAdapter.setListener(null);
    mSettings.unregisterListener(this);

    mClearBtn.setOnClickListener(null);
    mRedoBtn.setOnClickListener(null);
    mUndoBtn.setOnClickListener(null);
    mAngleUnitToggle.setOnClickListener(null);
    mFractionModeToggle.setOnClickListener(null);
    mCalculateTrigger.setOnClickListener(null);

    findViewById(R.id.main_touch_interceptor).setOnTouchListener(null);

    if (mExportEditor != null) {
      Renderer exportRenderer = mExportEditor.getRenderer();
      if (exportRenderer != null)
      {
        // Release the export renderer before the editor
        exportRenderer.close();
        mRefWatcher.watch(exportRenderer);
      }
      mExportEditor.setPart(null);
      mExportEditor.getConfiguration().close();
      mExportEditor.close();
      mRefWatcher.watch(mExportEditor);
      mExportEditor = null;
    }

    if (mEditorFragment != null)
    {
      mEditorFragment.setEditorSettingsCallback(null);
    }

    if (mInkRecordingUIDelegate != null)
    {
      mRefWatcher.watch(mInkRecordingUIDelegate);
      getLifecycle().removeObserver(mInkRecordingUIDelegate);
      mInkRecordingUIDelegate = null;
    }

    if (mDragAndDropController.isDragging())
    {
      mDragAndDropController.cancelDragAndDrop();
    }
    mDragAndDropController.setEditor(null);
    mDragAndDropController.setEditorView(null);
    mDragAndDropController.setMemory(null);
    mDragAndDropController.setMemoryView(null);

    super.onDestroy();
  }

  private boolean hasMemoryItems()
  {
    return mMemory.getCount() > 0;
  }

  /**
   * Notations are cleared first because no content has been analysed yet. Every user setting key
   * is then applied without a live refresh, and the controls are refreshed once at the end.
   */
  @UiThread
  private void restoreAllUserSettings(SharedPreferences sharedPreferences)
  {
    // in all restore cases, availableNotations should be cleared out
    mSettings.updateAvailableNotations(null);

    final String[] allUserSettingKeys = ConfigurationExt.getAllUserSettingsKeys(this);

    for (String key : allUserSettingKeys)
    {
      restoreUserSettings(sharedPreferences, key, false);
    }
    invalidateMathControls();
    invalidateIconButtons();
  }

  /**
   * Applies one preference to Settings. The decimals preference is a string index, and the count
   * is one more, so "2" gives 3 decimals. The approximation index is mapped to a truncated-or-not
   * flag. The angle unit also updates mAngleUnitIsDegrees, and the fraction mode defaults to
   * "decimal". Only the angle-unit and fraction-mode keys request a refresh, and only when
   * performLiveRefresh is set. The index strings go through Integer.parseInt, which throws on
   * non-numeric text.
   */
  private void restoreUserSettings(SharedPreferences sharedPreferences, String key, boolean performLiveRefresh)
  {
    boolean shouldRefresh = true;

    if (getString(R.string.pref_decimals_shown_key).equals(key))
    {
      String defaultDecimalCount = Settings.getDefaultDecimalsIndex(this);
      int recoveredIndex = Integer.parseInt(sharedPreferences.getString(key, defaultDecimalCount));
      mSettings.setDecimalCount(recoveredIndex + 1);
      shouldRefresh = false;
    }
    else if (getString(R.string.pref_approximation_key).equals(key))
    {
      String defaultApproximation = Settings.getDefaultApproximationIndex(this);
      int index = Integer.parseInt(sharedPreferences.getString(key, defaultApproximation));
      mSettings.setApproximation(mSettings.isTruncatedApproximationIndex(index));
      shouldRefresh = false;
    }
    else if (getString(R.string.pref_angle_unit_key).equals(key))
    {
      mAngleUnitIsDegrees = sharedPreferences.getBoolean(key, Settings.isUnitDegreeByDefault());
      mSettings.setAngleUnit(mAngleUnitIsDegrees);
    }
    else if (getString(R.string.pref_fraction_mode_key).equals(key))
    {
      String fractionMode = sharedPreferences.getString(getString(R.string.pref_fraction_mode_key), "decimal");
      mSettings.setFractionMode(fractionMode);
    }
    else
    {
      shouldRefresh = false;
    }
    if (performLiveRefresh && shouldRefresh)
    {
      invalidateMathControls();
    }
  }

  /**
   * Undo and redo follow the fragment's stacks, and clear and calculate need non-empty content;
   * nothing changes without an editor fragment.
   */
  @UiThread
  private void invalidateIconButtons()
  {
    if (mEditorFragment != null)
    {
      boolean emptyEditor = mEditorFragment.isEmpty();
      mUndoBtn.setEnabled(mEditorFragment.canUndo());
      mRedoBtn.setEnabled(mEditorFragment.canRedo());
      mClearBtn.setEnabled(!emptyEditor);
      mCalculateTrigger.setEnabled(!emptyEditor);
    }
  }

  /**
   * The fraction toggle is enabled only when more than one notation is available; for example, a
   * list holding only decimal disables it. The calculate button is hidden while auto-calculate is
   * on.
   */
  @UiThread
  private void invalidateMathControls()
  {
    String angleUnit = getString( mAngleUnitIsDegrees ? R.string.editor_angle_degrees :
      R.string.editor_angle_radians );
    mAngleUnitToggle.setText(angleUnit);
    mFractionModeToggle.setText(mSettings.getFractionModeLabel());
    mFractionModeToggle.setEnabled(mSettings.getAvailableNotations().size() > 1);
    mCalculateTrigger.setVisibility(mAutoCalculate ? View.GONE : View.VISIBLE);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // The undo ids are copied into a list because the Bundle needs an ArrayList.
    outState.putStringArrayList(UNDO_IDS_KEY, new ArrayList<String>(mUndoIds));
    outState.putString(MEMORY_KEY, mMemory.toJson());

    outState.putBoolean(SIDE_NAVIGATION_OPENED, mIsNavigationPanelOpened);

    // False on configuration changes, so the next onCreate reuses the toggle values saved below
    // instead of rereading every preference.
    outState.putBoolean(NEED_FULL_RESTORE, !isChangingConfigurations());

    outState.putBoolean(ANGLE_UNIT, mAngleUnitIsDegrees);
    outState.putCharSequence(FRACTION_MODE_LABEL, mFractionModeToggle.getText());
    outState.putBoolean(FRACTION_MODE_ENABLED, mFractionModeToggle.isEnabled());
    outState.putBoolean(AUTO_CALCULATE, mAutoCalculate);


    super.onSaveInstanceState(outState);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    final MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.activity_main, menu);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Share is enabled only for non-empty content, and the crash item is visible only when the
   * instrumented-features resource is true.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    final MenuItem menuShare = menu.findItem(R.id.menu_share);
    if (menuShare != null && mEditorFragment != null) {
      menuShare.setEnabled(!mEditorFragment.isEmpty());
    }
    boolean enableInstrumentedFeatures = getResources().getBoolean(R.bool.enable_instrumented_features);
    menu.findItem(R.id.menu_crash).setVisible(enableInstrumentedFeatures);
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_share:
        shareContent();
        return true;
      case R.id.menu_crash:
        triggerCrash();
        return true;
      case android.R.id.home:
        // Animated toggle of the side panel, or NavigationActivity when the layout is not side by
        // side.
        toggleNavigationPanel(true);
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Checks the instrumented-features flag again, so the crash is triggered only on builds that
   * allow it.
   */
  private void triggerCrash()
  {
    boolean enableInstrumentedFeatures = getResources().getBoolean(R.bool.enable_instrumented_features);
    if (enableInstrumentedFeatures)
    {
      Crashlytics.getInstance().crash();
    }
  }

  /**
   * The share item is disabled until the export finishes or is cancelled, and then re-enabled from
   * the editor's emptiness. With the export-all-types resource, a dialog offers the editor's
   * supported types: image types go through shareEditorContentAsImage, and other types are
   * exported as text and shared through a chooser. Otherwise PNG is shared directly. Nothing
   * happens without an open editor.
   */
  @UiThread
  /**
   * Start the share action.
   */
  private void shareContent() {
    if (mEditorFragment == null) {
      return;
    }

    final Editor editor = mEditorFragment.getEditor();
    if (editor == null || editor.isClosed()) {
      return;
    }
    final View shareMenu = findViewById(R.id.menu_share);
    shareMenu.setEnabled(false);
    if (getResources().getBoolean(R.bool.use_export_all_types)) {
      final ExportFormatChooserDialog exportFormatChooserDialog = ExportFormatChooserDialog.newInstance(
        editor.getSupportedExportMimeTypes(null), new ExportFormatChooserDialog.Callback() {

          @Override
          public void onFormatChosen(@NotNull MimeType mimeType) {
            if (mimeType.isImage()) {
              showProgressSpinner(true);
              shareEditorContentAsImage(mimeType);

            } else {
              showProgressSpinner(true);
              try {
                // Text export runs synchronously on the UI thread, inside the callback.
                final String exportResult = editor.export_(null, mimeType);
                ShareCompat.IntentBuilder
                  .from(MainActivity.this)
                  .setType(mimeType.getTypeName())
                  .setText(exportResult)
                  .setChooserTitle(R.string.share_chooser_title)
                  .startChooser();

              } catch (IOException e) {
                Log.e(TAG, "Error during " + mimeType.getName() + " export", e);
                ShareUtils.showShareError(MainActivity.this);
              } finally {
                shareMenu.setEnabled(mEditorFragment != null && !mEditorFragment.isEmpty());
                showProgressSpinner(false);
              }
            }
          }

          @Override
          public void onCancelled() {
            shareMenu.setEnabled(mEditorFragment != null && !mEditorFragment.isEmpty());
            showProgressSpinner(false);
          }
      });
      exportFormatChooserDialog.show(getSupportFragmentManager(), ExportFormatChooserDialog.TAG);
    } else {
      shareEditorContentAsImage(MimeType.PNG);
    }
  }

  /**
   * Copies the live content and pastes it into a new part of the export editor. A background task
   * then waits for the editor, renders an image file named by the part id, detaches the part,
   * removes it from the view model and closes it. Back on the UI thread, the image is shared
   * through the content provider URI or an error toast is shown, and the share item and spinner
   * are reset. Throws IllegalStateException when the live editor or the export editor is missing.
   */
  @UiThread
  private void shareEditorContentAsImage(MimeType mimeType) {
    final Editor editorFragmentEditor = getEditor();
    if (editorFragmentEditor != null) {
      editorFragmentEditor.waitForIdle();

      // Copy the current content so that it can be pasted into the export editor
      editorFragmentEditor.copy(null);

      final Editor exportEditor = getExportEditor();
      if (exportEditor == null) {
        throw new IllegalStateException("Export Editor not available");
      }
      final EditorViewModel editorViewModel = mEditorFragment != null ? mEditorFragment.getViewModel() : null;
      final ContentPart exportContentPart = editorViewModel != null ? editorViewModel.createPart() : null;

      if (exportContentPart != null) {
        final String exportPartID = exportContentPart.getId();
        exportEditor.setPart(exportContentPart);
        exportEditor.paste(0.f, 0.f);


        mBackgroundTaskHandlerThread.executeAsync(() -> {
          exportEditor.waitForIdle();

          final boolean hasProducedImage = mImageStorage.createImageOnFileSystem(exportEditor, exportEditor.getRootBlock(),
            exportPartID, ImageStorage.ImageType.HISTORY);

          exportEditor.setPart(null);
          editorViewModel.removePart(exportContentPart);
          exportContentPart.close();

          runOnUiThread(() -> {
          if (hasProducedImage) {
            // The URI combines the part id, the mime type and the current time in milliseconds.
            final Uri uri = ExportContentProvider.getUri(exportPartID, mimeType, System.currentTimeMillis());
            List<Uri> shareUris = new ArrayList<>(1);
            shareUris.add(uri);
            ShareUtils.shareContent(MainActivity.this, shareUris, mimeType);

          } else {
            // Just display an error toast
            Toast.makeText(MainActivity.this, R.string.share_error_body, Toast.LENGTH_LONG).show();
          }
          findViewById(R.id.menu_share).setEnabled(mEditorFragment != null && !mEditorFragment.isEmpty());
          showProgressSpinner(false);
        });
        });
      }
    } else {
      throw new IllegalStateException("Editor not available");
    }
  }

  /**
   * Undo runs on the background thread. An IllegalStateException, raised when canUndo and undo
   * disagree, is logged and reported to Crashlytics rather than crashing the app.
   */
  @UiThread
  private void onUndoClicked(View v)
  {
    mBackgroundTaskHandlerThread.executeAsync(() -> {
      if (mEditorFragment == null)
      {
        return;
      }
      try
      {
        mEditorFragment.undo();
      }
      catch(IllegalStateException e)
      {
        Log.e(TAG, "Unexpected desync in canUndo/undo", e);
        Crashlytics.logException(e);
      }
    }, true);
  }

  @UiThread
  private void onRedoClicked(View v)
  {
    mBackgroundTaskHandlerThread.executeAsync(() -> {
      if (mEditorFragment == null)
      {
        return;
      }
      try
      {
        mEditorFragment.redo();
      }
      catch(IllegalStateException e)
      {
        Log.e(TAG, "Unexpected desync in canRedo/redo", e);
        Crashlytics.logException(e);
      }
    }, true);
  }

  @UiThread
  private void onClearClicked(View v)
  {
    mBackgroundTaskHandlerThread.executeAsync(this::clear, true);
  }
  @UiThread
  private void onCalculateClicked(View v)
  {
    mBackgroundTaskHandlerThread.executeAsync(this::convert, true);
  }

  /**
   * The flag is flipped and stored on the background thread, and the conversion check then returns
   * to the UI thread.
   */
  @UiThread
  private void onAngleUnitToggle(View v)
  {
    mBackgroundTaskHandlerThread.executeAsync(() -> {
      mAngleUnitIsDegrees = !mAngleUnitIsDegrees;
      mSettings.setAngleUnit(mAngleUnitIsDegrees);
      runOnUiThread(this::convertIfNeeded);
    }, true);
  }

  /**
   * Picks the next notation cyclically. For example, with [decimal, rational, mixed] and current
   * mixed, (2 + 1) % 3 = 0 gives decimal. A current mode missing from the list gives indexOf −1,
   * which selects the first entry. The choice is applied and converted on the UI thread.
   */
  @UiThread
  private void onFractionModeToggle(View v)
  {
    mBackgroundTaskHandlerThread.executeAsync(() -> {
      final String currentFractionMode = mSettings.getCurrentFractionMode();
      final List<String> availableNotations = mSettings.getAvailableNotations();
      final String nextFractionMode =
        availableNotations.get((availableNotations.indexOf(currentFractionMode) + 1)
          % availableNotations.size());
      runOnUiThread(() -> {
        setCurrentFractionMode(nextFractionMode);
        convertIfNeeded();
      });
    }, true);
  }

  /**
   * Converts only non-empty content that is not converted yet, so a toggle change re-renders a
   * result that already exists.
   */
  @UiThread
  private void convertIfNeeded() {
    if (mEditorFragment != null && !mEditorFragment.isEmpty() && !mEditorFragment.isConverted()) {
      convert();
    }
  }

  /**
   * Any conversion exception is logged and not rethrown.
   */
  @WorkerThread
  private void convert() {
    if (mEditorFragment == null) {
      return;
    }

    try {
      mEditorFragment.convert();
    } catch (Exception e) {
      Log.e(TAG, "Error while converting", e);
    }
  }

  /**
   * Clears only when both the editor fragment and the history editor exist.
   */
  private void clear() {
    if (mEditorFragment != null && mHistoryEditor != null) {
      mEditorFragment.clear();
    }
  }

  /**
   * Posts to the UI thread, because it is called from the background task in
   * onEditorContentChanged.
   */
  @WorkerThread
  private void updateEditorButtons()
  {
    runOnUiThread(() ->
    {
      invalidateOptionsMenu();
      invalidateIconButtons();
    });
  }

  /**
   * Notations are stored only when the JIIX exists, has generated results and lists notations;
   * otherwise they are cleared with null. A copy of the collection is stored, and the controls are
   * refreshed on the UI thread.
   */
  @WorkerThread
  private void updateAvailableNotations(JIIX jiix)
  {
    boolean availableNotationsIsAvailable = jiix != null && jiix.hasGenerated();
    Collection<String> availableNotations = jiix != null ? jiix.availableNotations : null;

    mSettings.updateAvailableNotations(
      availableNotationsIsAvailable && availableNotations != null
        ? new ArrayList<String>(availableNotations)
        : null);

    runOnUiThread(() -> invalidateMathControls());
  }

  @Override
  public void onAutoCalculateChanged(boolean autoCalculate)
  {
    mAutoCalculate = autoCalculate;
    invalidateMathControls();
  }

  /**
   * The crash-report and app-analytics keys make the application reconfigure analytics with both
   * current flags and the resource id of the key that changed; zero marks "neither". Every other
   * key goes to restoreUserSettings with a live refresh.
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
   {

    int analyticsToSetUp = 0;

    int crashReportsPrefRes = R.string.pref_crash_reports_key;

    if (getString(crashReportsPrefRes).equals(key))
    {
      analyticsToSetUp = crashReportsPrefRes;
    }
    else
    {
      int appAnalyticsPrefRes = R.string.pref_app_analytics_key;
      if (getString(appAnalyticsPrefRes).equals(key))
      {
        analyticsToSetUp = appAnalyticsPrefRes;
      }
    }

    if (analyticsToSetUp != 0)
    {
      CalculatorApplication app = (CalculatorApplication)getApplication();
      app.setupAnalytics(mSettings.isAppAnalyticsEnabled(),
        mSettings.isCrashReportsEnabled(),
        analyticsToSetUp);
    }
    else
    {
      restoreUserSettings(sharedPreferences, key, true);
    }
  }

  @Nullable
  @VisibleForTesting
  public Editor getEditor()
  {
    return mEditorFragment != null ? mEditorFragment.getEditor() : null;
  }

  @Nullable
  @VisibleForTesting
  public Editor getExportEditor()
  {
    return mExportEditor;
  }

  @Nullable
  @VisibleForTesting
  public Memory getMemory()
  {
    return mMemory;
  }

  @Nullable
  @VisibleForTesting
  public MemoryAdapter getMemoryAdapter()
  {
    return mMemoryAdapter;
  }

  /**
   * Marks the item as selected and shows its actions. On Android M and later a floating action
   * mode is placed over the item's screen rectangle; older versions use a PopupMenu anchored to
   * the item. Closing either one clears the selection.
   */
  @Override
  public void onMemorySelected(MemoryItem item, View itemView)
  {
    setFocusedMemoryEntry(item);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      // Callback2 positions the floating action mode over the selected memory item
      ActionMode.Callback2 actionModeCallback = new ActionMode.Callback2()
      {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
          MenuInflater inflater = mode.getMenuInflater();
          inflater.inflate(R.menu.memory_item_actions, menu);
          return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
          // Returning false leaves the menu inflated in onCreateActionMode unchanged.
          return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem)
        {
          // The mode is finished only when the action was handled.
          boolean actionConsumedItemClick = onMemoryAction(item, menuItem);
          if (actionConsumedItemClick)
          {
            mode.finish();
          }
          return actionConsumedItemClick;
        }
        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
          setFocusedMemoryEntry(null);
        }

        @Override
        public void onGetContentRect(ActionMode mode, View view, Rect outRect)
        {
          super.onGetContentRect(mode, view, outRect);
          int[] loc = new int[2];
          itemView.getLocationOnScreen(loc);
          outRect.set(loc[0], loc[1], loc[0] + itemView.getMeasuredWidth(), loc[1] + itemView.getMeasuredHeight());
        }
      };

      startActionMode(actionModeCallback, ActionMode.TYPE_FLOATING);
    }
    else
    {
      final PopupMenu menu = new PopupMenu(this, itemView);
      menu.getMenuInflater().inflate(R.menu.memory_item_actions, menu.getMenu());

      menu.setOnMenuItemClickListener(menuItem -> onMemoryAction(item, menuItem));
      menu.show();
      // The listener removes itself after clearing the selection.
      menu.setOnDismissListener(popupMenu -> {
        setFocusedMemoryEntry(null);
        menu.setOnDismissListener(null);
      });
    }
  }

  /**
   * Handles delete, delete all and copy, and returns true only for those. Removing the last item
   * hides the panel and shows the empty drop label again. Copy puts the item's clip data on the
   * system clipboard.
   */
  private boolean onMemoryAction(MemoryItem item, MenuItem menuItem)
  {
    switch (menuItem.getItemId())
    {
      case R.id.memory_item_action_delete:
      {
        mMemory.removeItem(item);
        mMemoryAdapter.swapData(mMemory.getAllItems());

        boolean emptyList = mMemory.isEmpty();
        if (emptyList)
        {
          animateMemoryPanel(false);
          findViewById(R.id.memory_empty_drop_area_label).setVisibility(View.VISIBLE);
        }
        return true;
      }
      case R.id.memory_item_action_delete_all:
      {
        mMemory.clear();
        mMemoryAdapter.swapData(mMemory.getAllItems());

        animateMemoryPanel(false);
        findViewById(R.id.memory_empty_drop_area_label).setVisibility(View.VISIBLE);
        return true;
      }

      case R.id.memory_item_action_copy:
      {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = item.toClipData(getString(R.string.uri_type_clipboard_name), false);
        clipboard.setPrimaryClip(clip);
        return true;
      }
    }
    return false;
  }

  /**
   * Marks the item as selected and starts a drag from memory; onDragAndDropEnded later clears the
   * selection.
   */
  @Override
  public void onMemoryDragged(MemoryItem item, View itemView)
  {
    setFocusedMemoryEntry(item);
    mDragAndDropController.startDragAndDrop(item);
  }

  /**
   * A null item clears the selection, and the whole list is redrawn to update the highlight.
   */
  private void setFocusedMemoryEntry(MemoryItem item)
  {
    this.mMemory.setSelectedEntry(item);
    this.mMemoryAdapter.notifyDataSetChanged();
  }

  /**
   * Ignored while a panel transition runs. In side-by-side mode the guideline moves to 0 when it
   * currently sits right of 0, and to the panel width otherwise; with a 320 px panel, a closed
   * guideline at 0 moves to 320. The animated path flips the open flag at transition start, shows
   * the panel at start when opening, hides it at the end when closing and resizes the editor. The
   * plain path keeps the flag. Otherwise NavigationActivity is started for a result.
   */
  private void toggleNavigationPanel(boolean animate)
  {
    if (mIsNavigationPanelAnimating) return;

    if (mIsSideBySide)
    {
      View navigationPanel = findViewById(R.id.navigation_panel);
      final Guideline guideline = findViewById(R.id.middle_guideline);
      final ConstraintLayout constraintLayout = findViewById(R.id.side_by_side_layout);

      final ConstraintSet constraintSet = new ConstraintSet();
      constraintSet.clone(constraintLayout);

      // The guideline position tells whether the panel is currently opened
      constraintSet.setGuidelineBegin(
        R.id.middle_guideline,
        guideline.getRight() > 0 ? 0 : getResources().getDimensionPixelSize(R.dimen.side_panel_width));
      constraintSet.applyTo(constraintLayout);

      if (animate)
      {
        Transition transition = new AutoTransition();
        transition.setDuration(getResources().getInteger(R.integer.sibe_by_side_animation_duration));
        transition.setInterpolator(new AccelerateInterpolator());
        transition.addListener(new TransitionListenerAdapter()
        {
          @Override
          public void onTransitionStart(@NonNull Transition transition)
          {
            mIsNavigationPanelAnimating = true;
            mIsNavigationPanelOpened = !mIsNavigationPanelOpened;
            if (mIsNavigationPanelOpened)
              navigationPanel.setVisibility(View.VISIBLE);
            updateActionBarState();
          }

          @Override
          public void onTransitionEnd(@NonNull Transition transition)
          {
            updateEditorSize();

            transition.removeListener(this);
            mIsNavigationPanelAnimating = false;
            if (!mIsNavigationPanelOpened)
              navigationPanel.setVisibility(View.INVISIBLE);
          }
        });
        TransitionManager.beginDelayedTransition(constraintLayout, transition);
      }
      else
      {
        navigationPanel.setVisibility(mIsNavigationPanelOpened ? View.VISIBLE : View.INVISIBLE);
        updateActionBarState();
        updateEditorSize();
      }
    }
    else
    {
      NavigationActivity.start(this, NAVIGATION_MENU_REQUESTED);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // OPEN_PART_RESULT_CODE carries a part id and its middle dot flag to open, and
    // SWITCH_TO_SIDE_BY_SIDE_RESULT_CODE toggles the panel.
    // The open is posted to the editor view to run on the UI thread, and openHistoryEntry then
    // moves it to the background thread.
    if (requestCode == NAVIGATION_MENU_REQUESTED)
    {
      if (resultCode == NavigationActivity.OPEN_PART_RESULT_CODE)
      {
        final String partId = data.getStringExtra(NavigationActivity.HISTORY_ENTRY_TO_OPEN_ID);
        final boolean hadMiddleDot = data.getBooleanExtra(NavigationActivity.PART_TO_OPEN_HAS_MIDDLE_DOT, false);
        mEditorFragment.getView().post(() -> openHistoryEntry(partId, hadMiddleDot));
      }
      else if (resultCode == NavigationActivity.SWITCH_TO_SIDE_BY_SIDE_RESULT_CODE)
      {
        // Applied without animation, like the restore in onCreate.
        toggleNavigationPanel(false);
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The hamburger is hidden while the side panel is open.
   */
  private void updateActionBarState()
  {
    getSupportActionBar().setDisplayHomeAsUpEnabled(!mIsNavigationPanelOpened);
  }

  /**
   * Changes the fixed editor width set in onCreate by the panel width: subtracted when the
   * guideline is right of 0, added otherwise. For example, 1200 with a 320 px panel becomes 880
   * when opened and returns to 1200 when closed. It runs on the UI thread and skips a destroyed
   * activity.
   */
  private void updateEditorSize()
  {
    final WeakReference<MainActivity> weakThis = new WeakReference<>(this);

    runOnUiThread(() ->
    {
      // If the activity is out-lived, ignore.
      MainActivity mainActivity = weakThis.get();
      if (mainActivity == null)
      {
        return;
      }

      Guideline guideline = mainActivity.findViewById(R.id.middle_guideline);

      int sidePanelSize = mainActivity.findViewById(R.id.navigation_panel).getMeasuredWidth();
      View editorContainer = mainActivity.findViewById(R.id.editor_container);

      ViewGroup.LayoutParams params = editorContainer.getLayoutParams();
      params.width += guideline.getRight() > 0 ? -sidePanelSize : +sidePanelSize;

      editorContainer.setLayoutParams(params);
    });
  }

  @Override
  public void onNavigationCloseRequest()
  {
    toggleNavigationPanel(true);
  }

  /**
   * Shows or hide the progress spinner.
   * @param show True to show the progress spinner, false otherwise.
   */
  private void showProgressSpinner(boolean show)
  {
    if (mProgressView != null)
    {
      mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Reuses an existing tutorial fragment or creates one, then shows it full screen inside the
   * navigation fragment.
   */
  @Override
  public void onTutorialRequested()
  {
    FragmentManager fragmentManager = getSupportFragmentManager();
    TutorialFragment tutorialFragment = (TutorialFragment) fragmentManager.findFragmentByTag(
      TUTORIAL_FRAGMENT_TAG);
    if (tutorialFragment == null)
    {
      tutorialFragment = TutorialFragment.newInstance(false);
    }

    setFragmentInNavigation(tutorialFragment);
  }

  @Override
  public void onSymbolListRequested()
  {
    FragmentManager fragmentManager = getSupportFragmentManager();
    SymbolListFragment symbolListFragment = (SymbolListFragment) fragmentManager.findFragmentByTag(
      SymbolListFragment.TAG);
    if (symbolListFragment == null)
    {
      symbolListFragment = SymbolListFragment.newInstance();
    }

    setFragmentInNavigation(symbolListFragment);
  }

  /**
   * Does nothing unless the navigation fragment exists and is added, which happens only in
   * side-by-side mode.
   */
  private void setFragmentInNavigation(IFullScreenFragment fragment)
  {
    if (mNavigationFragment != null && mNavigationFragment.isAdded())
      mNavigationFragment.setFragmentFullScreen(fragment);
  }

  @Override
  public void openHistoryEntry(Entry entry)
  {
    openHistoryEntry(entry.getId(), entry.getHasMiddleDot());
  }

  /**
   * On the main thread the work is queued on the background thread; elsewhere it runs inline. It
   * opens the stored part. If the entry was written with a middle dot that is now off, a dialog
   * asks whether to enable it; enabling stores the setting and opens the entry again, and
   * dismissal closes the part and its package. Otherwise the part is opened in the editor and
   * closed together with its package.
   */
  @WorkerThread
  public void openHistoryEntry(String partId, boolean hasMiddleDot)
  {
    Runnable r = () -> {
      if (mHistory == null)
      {
        return;
      }

      final ContentPart contentPart = mHistoryStorage.openPart(partId);
      boolean isMiddleDotEnabled = mSettings.getMiddleDot();

      // Check whether the current setting for middle dot is the setting that was in place when this
      // history item was created.
      if (hasMiddleDot && !isMiddleDotEnabled)
      {
        // If it's not, post a dialog for the user to decide
        runOnUiThread(() -> new AlertDialog.Builder(this)
          .setTitle(getString(R.string.middle_dot_popup_title))
          .setMessage(getString(R.string.middle_dot_popup_body))
          .setCancelable(true)
          .setNegativeButton(getString(android.R.string.cancel), null)
          .setPositiveButton(getString(R.string.middle_dot_popup_enable),
            (final DialogInterface dialog, final int which) -> {
              mSettings.setMiddleDot(true);
              // Opened again after the settings listeners, whose editor reset would wipe it.
              runOnUiThread(() -> openHistoryEntry(partId, hasMiddleDot));
            })
          .setOnDismissListener(dialog -> {
            contentPart.close();
            contentPart.getPackage().close();
          })
          .show());
      }
      else
      {
        openPart(contentPart);
        contentPart.close();
        contentPart.getPackage().close();
      }
    };

    // Run on the background thread when called from the main thread
    if (Looper.myLooper() == getMainLooper())
    {
      mBackgroundTaskHandlerThread.executeAsync(r, true);
    }
    else
    {
      r.run();
    }
  }

  /**
   * Loads the part into the history editor, waits, and copies it to the clipboard so the editor
   * fragment can open the clipboard content. The part is then detached so the caller can close it.
   * Nothing happens without history.
   */
  @WorkerThread
  private void openPart(ContentPart contentPart)
  {
    if (mHistory == null)
    {
      return;
    }

    mHistoryEditor.setPart(contentPart);
    mHistoryEditor.waitForIdle();
    mHistoryEditor.copy(null);

    if (mEditorFragment != null)
    {
      mEditorFragment.openClipboardPart();
    }
    mHistoryEditor.setPart(null);
  }

  @Override
  public void onActionModeStarted(@NonNull ActionMode mode)
  {
    super.onActionModeStarted(mode);
    // Kept so onTouchInterception can finish a floating memory menu.
    mActionMode = mode;
  }

  @Override
  public void onActionModeFinished(@NonNull ActionMode mode)
  {
    super.onActionModeFinished(mode);
    mActionMode = null;
  }

  /**
   * On Android M and later, a touch while a floating action mode is open finishes it and consumes
   * the event; otherwise the touch passes through.
   */
  private boolean onTouchInterception(View v, MotionEvent evt)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      if (mActionMode != null && mActionMode.getType() == ActionMode.TYPE_FLOATING)
      {
        mActionMode.finish();
        return true;
      }
    }
    return false;
  }

  /**
   * The status bar color is saved only when none is saved yet, then switched to the selection
   * color. The navigation toolbar and bottom navigation are hidden. Throws when the navigation
   * fragment cannot be found, which happens outside side-by-side mode.
   */
  @Override
  public void onSelectionModeStarted(SelectionMode selectionMode)
  {
    mSelectionMode = selectionMode;
    if (mOriginalStatusBarColor == 0)
    {
      mOriginalStatusBarColor = getWindow().getStatusBarColor();
      getWindow().setStatusBarColor(ResourcesCompat.getColor(getResources(), R.color.history_selection_status_bar_color, getTheme()));
    }
    findViewById(R.id.navigation_toolbar).setVisibility(View.GONE);
    NavigationFragment nf = ((NavigationFragment) getSupportFragmentManager().findFragmentByTag(NAVIGATION_FRAGMENT_TAG));
    if (nf == null)
      throw new IllegalStateException("Unable to find " + NAVIGATION_FRAGMENT_TAG);
    nf.hideBottomNavigation();
  }

  /**
   * Restores the saved status bar color and resets the saved value to zero so the next selection
   * saves afresh, then shows the toolbar and bottom navigation again.
   */
  @Override
  public void onSelectionModeExited(SelectionMode mode)
  {
    getWindow().setStatusBarColor(mOriginalStatusBarColor);
    mOriginalStatusBarColor = 0;
    mSelectionMode = null;
    findViewById(R.id.navigation_toolbar).setVisibility(View.VISIBLE);
    NavigationFragment nf = ((NavigationFragment) getSupportFragmentManager().findFragmentByTag(NAVIGATION_FRAGMENT_TAG));
    if (nf == null)
      throw new IllegalStateException("Unable to find " + NAVIGATION_FRAGMENT_TAG);
    nf.showBottomNavigation();
  }

  @Override
  public void onBackPressed()
  {
    // Back first leaves history selection mode, and only then falls through to the default
    // behaviour.
    if (mSelectionMode != null)
    {
      mSelectionMode.finish();
    }
    else
    {
      super.onBackPressed();
    }
  }
}
