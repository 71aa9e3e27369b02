/*
 * Shows the saved history entries in a RecyclerView and keeps the list, the empty-state view and a
 * selection bar in step with a History model that the application supplies. Model work, such as
 * reload, deletion, restore, purge and timestamp updates, runs on the application's background
 * task thread. Results return to the UI thread through view.post or mHistoryList.post. Deleting is
 * two-step: the model is asked to delete and an undo snackbar appears, then either Undo restores
 * the entries or dismissal purges them. Selection lives in the model, and the fragment only starts
 * or finishes a SelectionMode bar to match it.
 */
package com.evtatec.calculator.history;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.evtatec.calculator.BackgroundTaskHandlerThread;
import com.evtatec.calculator.CalculatorApplication;
import com.evtatec.calculator.R;
import com.evtatec.calculator.export.ExportContentProvider;
import com.evtatec.calculator.navigation.NavigationFragment;
import com.evtatec.calculator.util.ImageStorage;
import com.evtatec.calculator.util.ShareUtils;
import com.evtatec.iink.MimeType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends Fragment implements NavigationFragment.ScrollableNavigationFragment, History.View, HistoryAdapter.Callback, SelectionMode.Callback {

  public static final String TAG = "HistoryFragment";

  private static final String SELECTION_MODE_KEY = "SELECTION_MODE";

  /**
   * Shared background thread from the application, used for model calls and for the timed snackbar
   * dismissal.
   */
  private BackgroundTaskHandlerThread mBackgroundTaskHandlerThread;

  /**
   * Stays null when the application has no HistoryBundle; onCreateView, onViewCreated, onResume
   * and onDestroyView test it before use.
   */
  @Nullable
  private History mHistory;

  @Nullable
  private HistoryAdapter mHistoryAdapter;

  private RecyclerView mHistoryList;

  @Nullable
  private ItemTouchHelper mItemTouchHelper;

  /**
   * Non-null only while the undo snackbar is up, so another deletion in that time reuses it and
   * only restarts its timer.
   */
  private Snackbar mSnackbar;

  /**
   * Kept so the scheduled dismissal can be cancelled and scheduled again on each new deletion.
   */
  @Nullable
  private Runnable mDismissSnackbarRunnable;

  /**
   * Non-null while the selection bar is shown; onDestroyActionMode clears it.
   */
  private SelectionMode mSelectionMode;

  /**
   * The host activity must implement this, because onHistoryItemOpened casts the activity to it.
   */
  public interface IHistoryActionCallback {
    void openHistoryEntry(@NonNull Entry historyEntry);
  }

  public HistoryFragment() {
  }

  public static HistoryFragment newInstance() {
    return new HistoryFragment();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The application must implement ImageStorage.Provider, BackgroundTaskHandlerThread.Provider
    // and HistoryDataProvider, or these casts throw ClassCastException.
    final Application application = requireActivity().getApplication();
    final ImageStorage imageStorage = ((ImageStorage.Provider) application).getImageStorage();
    mBackgroundTaskHandlerThread = ((BackgroundTaskHandlerThread.Provider) application).getBackgroundTaskHandlerThread();

    final HistoryBundle historyBundle = ((HistoryDataProvider) application).getHistoryBundle();
    // Without a bundle, mHistory and mHistoryAdapter stay null and onCreateView shows only the
    // empty-state view.
    if (historyBundle != null) {
      mHistory = historyBundle.getHistory();
      mHistoryAdapter = new HistoryAdapter(imageStorage, this);
    }
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    final FragmentActivity activity = requireActivity();
    final View view = inflater.inflate(R.layout.history_layout, container, false);

    if (mHistory != null) {
      mHistoryList = view.findViewById(R.id.history_list);
      mHistoryList.setAdapter(mHistoryAdapter);
      mHistoryList.addItemDecoration(new HistoryDividerDecoration(requireContext()));
      // Registering routes historyUpdated and historyEntryUpdated here; onDestroyView unregisters
      // before the view goes away.
      mHistory.registerView(this);

      mItemTouchHelper = new ItemTouchHelper(new HistoryItemTouchHelperCallback(activity, mHistoryAdapter));
      mItemTouchHelper.attachToRecyclerView(mHistoryList);
    } else {
      view.findViewById(R.id.history_empty_state).setVisibility(View.VISIBLE);
    }

    return view;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    if (mHistory != null) {
      // On first creation the entries are loaded off the UI thread; on recreation the model still
      // holds its state, so only the selection bar is rebuilt from it.
      if (savedInstanceState == null) {
        mBackgroundTaskHandlerThread.executeAsync(() -> {
          mHistory.reload();
        });
      } else {
        updateSelectionState(mHistory.isInSelectionMode(), mHistory.getSelectedCount());
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    if (mHistory != null) {
      // Re-applies the model's current entries without animation, so changes made while paused
      // appear on return.
      historyUpdated(mHistory.getEntries(), false);
    }
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(SELECTION_MODE_KEY, mSelectionMode != null);
  }

  @Override
  public void onDestroyView() {
    if (mItemTouchHelper != null) {
      // Detaching releases the RecyclerView the helper was bound to before that view is destroyed.
      mItemTouchHelper.attachToRecyclerView(null);
    }
    if (mHistory != null) {
      mHistory.unregisterView(this);
    }
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    if (mHistoryAdapter != null) {
      // Stops the adapter from calling back into this fragment once it is destroyed.
      mHistoryAdapter.setCallback(null);
    }
    mHistoryAdapter = null;
    super.onDestroy();
  }

  @Override
  public void scrollToTop() {
    if (mHistoryList != null) {
      mHistoryList.smoothScrollToPosition(0);
    }
  }

  @Override
  public void onHistoryItemOpened(Entry entry, int pos) {
    // Runs off the UI thread: the host activity opens the entry, and rows at adapter position 0 or
    // 1 stop there. For lower rows, the model's own instance gets a new timestamp, that value is
    // written onto the tapped entry, and a scroll to the top is posted to the UI thread.
    mBackgroundTaskHandlerThread.executeAsync(() -> {
      if (isAdded()) {
        final FragmentActivity activity = requireActivity();
        ((IHistoryActionCallback) activity).openHistoryEntry(entry);
      }
      if (pos > 1) {
        final List<Entry> entries = mHistory.getEntries();
        final int oldIndex = entries.indexOf(entry);
        if (oldIndex >= 0) {
          final Entry updated = entries.get(oldIndex);
          entry.setTimestamp(mHistory.updateTimestamp(updated));
          mHistoryList.post(this::scrollToTop);
        }
      }
    }, true);
  }

  @Override
  public void onHistoryItemShare(Entry entry) {
    // share builds the Uri and calls requireActivity on the background thread, so it throws if the
    // fragment is detached by then.
    mBackgroundTaskHandlerThread.executeAsync(() -> share(entry, MimeType.PNG));
  }

  @Override
  public void onHistoryDeletionRequested(Entry entry) {
    // The undo snackbar is shown at once, without waiting for the background deletion request.
    mBackgroundTaskHandlerThread.executeAsync(() -> {
      mHistory.requestDeletion(entry, true);
    });
    showUndoSnackbar();
  }

  @Override
  public void onHistoryItemAdded(int position) {
    // Example with 10 items: position 9 is the last and scrolls to 9, position 4 scrolls to 3 so
    // the row above stays visible, and position 0 stays 0.
    boolean isLastItem = position == mHistoryAdapter.getItemCount() - 1;
    if (!isLastItem) {
      position = Math.max(position - 1, 0);
    }
    mHistoryList.smoothScrollToPosition(position);
  }

  @Override
  public void onHistorySelectionChanged(Entry entry, int pos) {
    // toggleSelection returns the new selected count, which becomes the selection bar's title.
    final int count = mHistory.toggleSelection(entry);
    final boolean inSelectionMode = mHistory.isInSelectionMode();
    mHistoryAdapter.selectionChanged(mHistory);
    if (isAdded()) {
      updateSelectionState(inSelectionMode, count, true);
    }
  }

  /**
   * Builds the snackbar once and then, on this and every later call, cancels and reschedules its
   * dismissal, so each deletion gives a full undo duration.
   */
  private void showUndoSnackbar() {
    if (isAdded()) {
      final View view = getView();
      if (mSnackbar == null && view != null) {
        mSnackbar = Snackbar.make(view.findViewById(R.id.history_snackbar_coordinator), R.string.history_item_deleted, Snackbar.LENGTH_INDEFINITE);
        // Re-attaching the ItemTouchHelper resets its swipe state so that swiped-away rows are
        // laid out again, and then the model restores the deleted entries.
        mSnackbar.setAction(R.string.history_undo, v -> {
          mItemTouchHelper.attachToRecyclerView(null);
          mItemTouchHelper.attachToRecyclerView(mHistoryList);
          mBackgroundTaskHandlerThread.executeAsync(() -> {
            mHistory.restoreDeletedEntries();
          });
        });
        mSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
          @Override
          public void onDismissed(Snackbar snackbar, int event) {
            mSnackbar = null;
            mDismissSnackbarRunnable = null;
            mBackgroundTaskHandlerThread.executeAsync(() -> {
              mHistory.purge();
            });
            super.onDismissed(snackbar, event);
          }
        });
        mSnackbar.show();
        mDismissSnackbarRunnable = mSnackbar::dismiss;
      }
      // On the first call nothing has been scheduled yet, so the cancel has nothing to remove.
      mBackgroundTaskHandlerThread.cancelDelayedRunnable(mDismissSnackbarRunnable);
      final CalculatorApplication application = (CalculatorApplication) requireActivity().getApplication();
      final int duration = application.getUndoSnackbarDuration();
      mBackgroundTaskHandlerThread.executeDelayed(mDismissSnackbarRunnable, duration);
    }
  }

  @Override
  public void historyEntryUpdated(final String entryId) {
    final View view = getView();
    if (view != null) {
      // The weak reference keeps a queued post from holding a destroyed fragment, and the isAdded
      // check skips the update once the fragment has left.
      final WeakReference<HistoryFragment> fragmentRef = new WeakReference<>(this);
      view.post(() -> {
        final HistoryFragment fragment = fragmentRef.get();
        if (fragment != null && fragment.isAdded()) {
          fragment.mHistoryAdapter.invalidateHistoryEntry(entryId);
        }
      });
    }
  }

  @Override
  public void historyUpdated(final List<Entry> entries, final boolean animate) {
    final View view = getView();
    if (view != null && isAdded()) {
      // This callback can arrive from the background thread after reload; on the main thread it is
      // applied at once, and otherwise it is posted to the view.
      if (Looper.myLooper() == Looper.getMainLooper()) {
        applyHistoryUpdate(entries, animate);
      } else {
        final WeakReference<HistoryFragment> fragmentRef = new WeakReference<>(this);
        view.post(() -> {
          final HistoryFragment fragment = fragmentRef.get();
          if (fragment != null && fragment.isAdded()) {
            fragment.applyHistoryUpdate(entries, animate);
          }
        });
      }
    }
  }

  @UiThread
  private void applyHistoryUpdate(List<Entry> entries, boolean animate) {
    // An empty list shows the empty-state view and hides the list, and a non-empty list does the
    // reverse.
    final boolean isHistoryEmpty = entries.isEmpty();
    final View view = getView();
    view.findViewById(R.id.history_empty_state).setVisibility(isHistoryEmpty ? View.VISIBLE : View.GONE);
    view.findViewById(R.id.history_list).setVisibility(isHistoryEmpty ? View.GONE : View.VISIBLE);

    // HistoryFragment could be removed from FragmentManager at this moment, so technically
    // mHistoryAdapter could be NULL at this point.
    mHistoryAdapter.invalidateHistory(mHistory, animate);
    // Re-syncs the selection bar with the model after every refresh.
    updateSelectionState(mHistory.isInSelectionMode(), mHistory.getSelectedCount());
  }

  @Override
  public boolean onCreateSelectionMode(SelectionMode mode, Menu menu) {
    mode.getMenuInflater().inflate(R.menu.history_selection_menu, menu);
    return true;
  }

  @Override
  public boolean onPrepareSelectionMode(SelectionMode mode, Menu menu) {
    // Delete and share are disabled with zero selected, while select-all and unselect-all stay
    // enabled.
    boolean enable = mHistory.getSelectedCount() > 0;
    menu.findItem(R.id.history_delete_selection).setEnabled(enable);
    menu.findItem(R.id.history_share_selection).setEnabled(enable);
    return true;
  }

  @Override
  public boolean onSelectionItemClicked(SelectionMode mode, MenuItem item) {
    switch (item.getItemId()) {
      case R.id.history_delete_selection:
        deleteSelection();
        break;
      case R.id.history_select_all:
        selectAll();
        break;
      case R.id.history_share_selection:
        shareSelection(MimeType.PNG);
        break;
      case R.id.history_unselect_all:
        unSelectAll();
        break;
      default:
        return false;
    }
    return true;
  }

  @Override
  public void onDestroyActionMode(SelectionMode mode) {
    // Called when the bar closes; the model's selection is dismissed so that the model and the bar
    // agree.
    mSelectionMode = null;
    if (mHistory != null) {
      mHistory.dismissSelection();
    }
  }

  @UiThread
  public void updateSelectionState(boolean inSelectionMode, int count) {
    // Non-animated form, used on restore and after list refreshes; user toggles pass animate as
    // true.
    updateSelectionState(inSelectionMode, count, false);
  }

  public void updateSelectionState(boolean inSelectionMode, int count, boolean animate) {
    // HistoryFragment could be removed from FragmentManager at this moment.
    if (isAdded()) {
      // Starts the bar inside the activity's nav_appbar view when the model enters selection mode,
      // and finishes it when the model leaves.
      if (inSelectionMode && mSelectionMode == null) {
        final Activity activity = requireActivity();
        final int layoutRes = R.layout.history_selection_mode_layout;
        final ViewGroup contentParent = activity.findViewById(R.id.nav_appbar);
        mSelectionMode = SelectionMode.startSelectionMode(activity, layoutRes, contentParent, animate, this);
      } else if (!inSelectionMode && mSelectionMode != null) {
        mSelectionMode.finish();
      }
      if (mSelectionMode != null) {
        // invalidate re-runs onPrepareSelectionMode so delete and share follow the count; the
        // count picks the plural form and also fills its number.
        mSelectionMode.invalidate();
        mSelectionMode.setTitle(getResources().getQuantityString(R.plurals.history_selected_count, count, count));
      }
    }
  }

  private void deleteSelection() {
    // With nothing selected the action does nothing.
    if (mHistory != null && mHistory.getSelectedCount() > 0) {
      mBackgroundTaskHandlerThread.executeAsync(() -> {
        mHistory.requestDeleteSelection();
        // The snackbar is built on the UI thread, so it is posted back after the deletion request.
        mHistoryList.post(this::showUndoSnackbar);
      });
    }
  }

  private void selectAll() {
    if (mHistory != null) {
      mHistory.selectAll();
    }
  }

  private void unSelectAll() {
    if (mHistory != null) {
      mHistory.unselectAll();
    }
  }

  /**
   * One content Uri per selected entry, built from its id, timestamp and MIME type, all passed to
   * ShareUtils in a single call.
   */
  private void shareSelection(MimeType mimeType) {
    if (mHistory != null) {
      final List<Entry> selection = mHistory.getSelection();
      if (!selection.isEmpty()) {
        final ArrayList<Uri> parts = new ArrayList<>();
        for (Entry e : selection) {
          addContentPartToShare(e.getId(), e.getTimestamp(), mimeType, parts);
        }
        ShareUtils.shareContent(requireActivity(), parts, mimeType);
      }
    }
  }

  private void addContentPartToShare(final String id, final long timestamp, MimeType mimeType, List<Uri> uris) {
    uris.add(ExportContentProvider.getUri(id, mimeType, timestamp));
  }

  public void share(@NonNull Entry entry, @NonNull MimeType mimeType) {
    final ArrayList<Uri> parts = new ArrayList<>(1);
    addContentPartToShare(entry.getId(), entry.getTimestamp(), mimeType, parts);

    ShareUtils.shareContent(requireActivity(), parts, mimeType);
  }
}
