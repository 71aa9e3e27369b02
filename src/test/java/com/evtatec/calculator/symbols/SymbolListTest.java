/*
 * Checks the symbol list on a large landscape screen in two places. First it opens as
 * SymbolListActivity, and its rows are read through the adapter. Then it opens from the help panel
 * of MainActivity's navigation, where it fills the full-screen container and hides the bottom
 * menu. Clicking the toolbar's image button closes it again, empties the container and restores
 * the bottom menu and the previous title. Both places must show the same 16 rows.
 */
package com.evtatec.calculator.symbols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.EngineTestApplication;
import com.evtatec.calculator.MainActivity;
import com.evtatec.calculator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The symbol list, as its own activity and full screen inside the navigation. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EngineTestApplication.class)
public class SymbolListTest {

    /**
     * Runs the work queued on the main looper, so that the fragment changes posted by a click have
     * happened before the next lookup or assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates and binds a fresh view holder for the position, so the text is read whether or not
     * RecyclerView has laid that row out as a child.
     */
    private static String row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        // Even positions are category headers and odd positions are their symbol lines, so the
        // view id is chosen by parity. With 16 items that makes 8 categories: for example,
        // position 14 is "Constants" and 15 holds its symbols.
        return ((TextView) holder.itemView.findViewById(position % 2 == 0 ? R.id.symbol_list_category_label : R.id.symbol_list_items)).getText().toString();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void categoriesAndSymbolsShowAsActivityAndInTheNavigation() {
        SymbolListActivity activity = Robolectric.buildActivity(SymbolListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.math_symbol_list);
        assertEquals(16, list.getAdapter().getItemCount());
        // The adapter count alone would pass with an unlaid list, so this checks that rows were
        // actually attached.
        assertTrue(list.getChildCount() > 0);
        assertEquals("Basic operations", row(list, 0));
        assertEquals("+        −        ×        ÷        =", row(list, 1));
        assertEquals("Constants", row(list, 14));
        assertEquals("π        e", row(list, 15));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home item opens the navigation. The test then clicks help and the symbols button,
        // idling after each step because each one posts its view changes.
        shadowOf(main).clickMenuItem(android.R.id.home);
        idle();
        main.findViewById(R.id.nav_menu_help_item).performClick();
        idle();
        main.findViewById(R.id.help_symbols_button).performClick();
        idle();
        View fullScreen = main.findViewById(R.id.navigation_fullscreen_fragment_container);
        Toolbar toolbar = main.findViewById(R.id.navigation_toolbar);
        assertEquals(View.VISIBLE, fullScreen.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.nav_bottom_menu).getVisibility());
        assertEquals(main.getString(R.string.symbols_activity_name), toolbar.getTitle().toString());
        assertEquals(16, ((RecyclerView) fullScreen.findViewById(R.id.math_symbol_list)).getAdapter().getItemCount());

        // The toolbar's up button has no id to find it by, so every ImageButton child of the
        // toolbar is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        idle();
        assertEquals(View.GONE, fullScreen.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_bottom_menu).getVisibility());
        // Expects the list fragment to be removed from the container, not only hidden.
        assertEquals(0, ((ViewGroup) fullScreen).getChildCount());
        assertFalse(toolbar.getTitle().toString().equals(main.getString(R.string.symbols_activity_name)));
    }
}
