package com.evtatec.calculator.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.evtatec.calculator.settings.Settings;
import com.evtatec.calculator.util.ImageStorage;
import com.evtatec.iink.ContentPart;
import com.evtatec.iink.Engine;
import com.evtatec.iink.TestEngines;
import com.evtatec.util.Optional2;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HistoryStorageTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final File folder = new File(context.getFilesDir(), "history");

    private HistoryStorage storage() {
        Engine engine = TestEngines.create();
        new Settings(context, Optional2.of(engine)).setHistoryFolder(folder);
        folder.mkdirs();
        return new HistoryStorage(engine, new ImageStorage(context, Collections.emptyMap()), folder, System::currentTimeMillis);
    }

    @Test
    public void partIsSavedOpenedAgainAfterARestartAndDeleted() {
        HistoryStorage storage = storage();
        String packageName = storage.getNewContentPackageName();
        ContentPart part = storage.createNewContentPart(packageName);
        assertNotNull(part);
        String id = part.getId();
        storage.save(part);

        ContentPart reopened = storage().openPart(packageName);
        assertEquals(id, reopened.getId());

        HistoryStorage restarted = storage();
        restarted.deleteEntry(packageName);
        assertThrows(IllegalArgumentException.class, () -> restarted.openPart(packageName));
    }
}
