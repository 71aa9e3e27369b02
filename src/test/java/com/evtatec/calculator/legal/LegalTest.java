/*
 * Robolectric test of the credits list, the credit detail in both layouts, and the licence screen.
 * With the default configuration, tapping a credit starts a separate detail activity, and the test
 * replays that activity's intent. With a wide landscape configuration, the same tap fills a pane
 * inside the credits activity, selects the row, and survives recreation. The licence text must
 * carry URL spans that open a view intent when clicked.
 */
package com.evtatec.calculator.legal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.EngineTestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The credits, their detail (own screen or pane) and the licence. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EngineTestApplication.class)
public class LegalTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Clicks the row bound at the given adapter position and drains the main looper, so the
     * click's posted work has run before the caller asserts. That work either starts the detail
     * activity or fills the pane. Each call also checks that the list holds 15 credits.
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
     * position must be on screen.
     */
    private static TextView tapCredit(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.credits_list);
        assertEquals(15, list.getAdapter().getItemCount());
        TextView row = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.credit_item);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    private static String content(Activity activity) {
        return ((TextView) activity.findViewById(R.id.credit_details_content)).getText().toString();
    }

    @Test
    public void creditsShowTheirTextAndTheLicenceHasWorkingLinks() {
        CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class).setup().get();
        assertEquals("Gson", tapCredit(credits, 5).getText().toString());
        // The recorded intent is handed to buildActivity, so the detail screen receives exactly
        // what the list put into it.
        Intent detail = shadowOf(credits).getNextStartedActivity();
        CreditDetailActivity activity = Robolectric.buildActivity(CreditDetailActivity.class, detail).setup().get();
        assertEquals("Gson", activity.getTitle().toString());
        assertEquals(context.getString(R.string.credits_gson_content), content(activity));

        // setQualifiers only affects activities built after it; these qualifiers select the
        // side-by-side layout.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
        ActivityController<CreditsActivity> pane = Robolectric.buildActivity(CreditsActivity.class).setup();
        credits = pane.get();
        // Position 2 is tapped before position 3, so the recreation check below can tell the last
        // click from the first.
        tapCredit(credits, 2);
        TextView row = tapCredit(credits, 3);
        // In pane mode no activity is started; the detail shows in place and takes over the
        // activity title.
        assertNull(shadowOf(credits).getNextStartedActivity());
        assertTrue(row.isSelected());
        assertEquals("Material Components", credits.getTitle().toString());
        assertEquals(context.getString(R.string.credits_mdc_content), content(credits));
        // Rotating keeps the credit clicked last, not the first one.
        credits = pane.recreate().get();
        assertEquals(context.getString(R.string.credits_mdc_content), content(credits));

        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        TextView text = eula.findViewById(R.id.eula_content);
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        // Collects every URLSpan from the start to the end of the displayed text.
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertTrue(links.length > 0);
        // URLSpan.onClick starts an ACTION_VIEW intent whose data is the span's URL; Robolectric
        // records the intent instead of launching anything.
        links[0].onClick(text);
        Intent opened = shadowOf(eula).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(links[0].getURL(), opened.getDataString());
    }
}
