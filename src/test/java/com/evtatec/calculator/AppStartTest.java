/*
 * Robolectric test of the launch path. It starts BootstrapActivity with a launcher intent, then
 * keeps building whatever activity the current one started, until none is started, so it ends on
 * the final screen however many activities the start goes through. That screen is saved as a PNG
 * plus a list of its visible texts under target/start. The test then checks that the screen is the
 * invalid-certificate one and that its button asks for the store page. Once Robolectric refuses
 * intents that no installed activity resolves, the button must start nothing.
 */
package com.evtatec.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start of the app (README: {@code mvn -B test -Dtest=AppStartTest}): launches the launcher
 * activity as Android would, follows the activities it starts, and writes a screenshot of the last
 * screen and the texts it shows to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startReachesTheInvalidCertificateScreenWhoseButtonOpensTheStore() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.evtatec.calculator", BootstrapActivity.class.getName());
        // setup() drives the activity through create, start and resume, so any activity it
        // launches while starting is already recorded for getNextStartedActivity.
        Activity activity = Robolectric.buildActivity(BootstrapActivity.class, launch).setup().get();
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            // The started intent names its target by class name; each activity is built with the
            // intent that started it, so it sees the same extras.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        View screen = activity.getWindow().getDecorView();
        record(screen);

        // Asserted only after recording, so a failing run still leaves the screenshot and texts of
        // the screen it reached.
        assertEquals(InvalidCertificateActivity.class, activity.getClass());
        activity.findViewById(R.id.invalid_certificate_goto_store).performClick();
        // Clicking the button must start a VIEW intent for the store page of this package.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.evtatec.calculator", store.getDataString());

        // With neither a store app nor a browser, the button opens nothing and the screen stays.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.invalid_certificate_goto_store).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static void record(View screen) throws Exception {
        File folder = new File("target/start");
        folder.mkdirs();
        // The decor view is measured exactly at its laid-out size, so the draw below fills a
        // bitmap of the same width and height.
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(folder, "screenshot.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter texts = new PrintWriter(new File(folder, "texts.txt"), "UTF-8")) {
            writeTexts(screen, texts);
        }
    }

    private static void writeTexts(View view, PrintWriter out) {
        // Only shown, non-empty texts are written, one per line, in depth-first order of the view
        // tree; subclasses of TextView such as buttons are listed too.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                writeTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
