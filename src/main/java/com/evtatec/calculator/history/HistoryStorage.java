/*
 * Keeps calculator history in one folder: a JSON file holds the entry list, and each entry has a
 * content package named by a random UUID plus ".iink", along with related image files.
 * deserializeHistory reads the entries with Gson and then deletes .png and ".iink-files" items
 * whose names contain no entry id; serializeHistory rewrites the whole JSON file. Creating,
 * opening, saving and deleting packages goes through the Engine, and deleteEntry also removes the
 * matching history image through ImageStorage. Timestamps come from the injected clock.
 */
package com.evtatec.calculator.history;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.evtatec.calculator.util.IClock;
import com.evtatec.calculator.util.ImageStorage;
import com.evtatec.iink.ContentPackage;
import com.evtatec.iink.ContentPart;
import com.evtatec.iink.Engine;
import com.evtatec.iink.PackageOpenOption;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import kotlin.io.FilesKt;

public class HistoryStorage {

  private static final String TAG = HistoryStorage.class.getSimpleName();

  private static final String CONTENT_PACKAGE_EXTENSION = ".iink";
  private static final String HISTORY_JSON_FILE = "history.json";

  @NonNull
  private final ImageStorage mImageStorage;

  private final Engine mEngine;

  private final Gson mGson;

  private final File mHistoryFolder;
  private final File mHistoryJsonFile;

  private IClock mClock;

  public HistoryStorage(Engine engine, @NonNull ImageStorage imageStorage, File historyFolder, IClock clock) {
    mImageStorage = imageStorage;
    mEngine = engine;
    mHistoryFolder = historyFolder;
    mClock = clock;

    mGson = new GsonBuilder().create();
    mHistoryJsonFile = new File(mHistoryFolder, HISTORY_JSON_FILE);
  }

  @NonNull
  List<Entry> deserializeHistory() {
    if (mHistoryJsonFile.isFile()) {
      try (JsonReader reader = new JsonReader(new FileReader(mHistoryJsonFile))) {
        // Gson returns null for an empty document, which is treated below as an empty history.
        Entry[] historyEntries = mGson.fromJson(reader, Entry[].class);

        if (historyEntries == null) {
          return new ArrayList<>();
        } else {
          // Arrays.asList is fixed-size, so the entries are copied into an ArrayList that callers
          // can add to and remove from.
          List<Entry> entries = Arrays.asList(historyEntries);
          // Cleanup runs only after a successful parse, so a read or parse failure never deletes
          // files.
          removeOrphanHistoryFiles(entries);
          return new ArrayList<>(entries);
        }
      } catch (IOException e) {
        Log.e(TAG, "History json file not found or reading error", e);
      } catch (JsonSyntaxException e) {
        Crashlytics.logException(e);
        Log.e(TAG, "Error while parsing history json", e);
      }
    }

    // A missing file, a read error and a parse error all produce an empty list, so the caller
    // cannot tell them apart.
    return new ArrayList<>();
  }

  private void removeOrphanHistoryFiles(List<Entry> historyEntries) {
    if (mHistoryFolder == null || !mHistoryFolder.isDirectory()) {
      return;
    }

    // Only .png files and names ending in ".iink-files" are candidates; the .iink packages
    // themselves are never removed here.
    File[] files = mHistoryFolder.listFiles((dir, name) -> name.endsWith(".png") || name.endsWith(".iink-files"));
    if (files == null) {
      return;
    }

    for (File file : files) {
      boolean delete = true;
      String entryFileName = file.getName();

      for (Entry entry : historyEntries) {
        // A substring match keeps a file if its name contains any entry id; e.g. with id "abc",
        // "abc.iink-files" is kept and "xyz.png" is deleted. An empty entry list deletes every
        // candidate.
        if (entryFileName.contains(entry.getId())) {
          delete = false;
          break;
        }
      }

      if (delete) {
        // Removes directories together with their contents, which matters for the ".iink-files"
        // items.
        FilesKt.deleteRecursively(file);
      }
    }
  }

  @SuppressWarnings({"WeakerAccess", "BooleanMethodIsAlwaysInverted"})
  boolean serializeHistory(History history) {
    //create history json file if it doesn't exist
    if (!mHistoryJsonFile.exists()) {
      try {
        // Returns false without writing when the file cannot be created.
        if (!mHistoryJsonFile.createNewFile()) {
          Log.e(TAG, "Error while creating history Json file");

          return false;
        }
      } catch (IOException e) {
        Crashlytics.logException(e);
        Log.e(TAG, "Error while creating history Json file", e);

        return false;
      }
    }

    //serialize entries list into the Json file
    try (FileWriter fileWriter = new FileWriter(mHistoryJsonFile)) {
      Gson gson = new GsonBuilder().create();
      // FileWriter is opened without append, so the file is truncated and the full entry list is
      // rewritten on every call.
      gson.toJson(history.getEntries(), fileWriter);

    } catch (IOException e) {
      Crashlytics.logException(e);
      Log.e(TAG, "Failed to serialize history", e);

      return false;
    }

    return true;
  }

  @NonNull
  public String getNewContentPackageName() {
    // A random UUID keeps names distinct, and the same name is used later as the key for both the
    // package file and its image.
    return UUID.randomUUID().toString()
        + CONTENT_PACKAGE_EXTENSION;
  }

  private ContentPackage createNewContentPackage(@NonNull String packageName) {
    ContentPackage contentPackage = null;

    try {
      File packageFile = new File(mHistoryFolder, packageName);
      // CREATE_NEW makes a fresh package; an IOException is only logged and results in a null
      // return.
      contentPackage = mEngine.openPackage(packageFile, PackageOpenOption.CREATE_NEW);
    } catch (IOException e) {
      Log.e(TAG, "Failed to open package '" + packageName + "'", e);
    }

    return contentPackage;
  }

  /**
   * Create a new content part.
   *
   * @param packageName name of the package to be created
   * @return the newly created content part
   */
  @Nullable
  public ContentPart createNewContentPart(@NonNull String packageName) {
    ContentPackage contentPackage = createNewContentPackage(packageName);
    // Both a failed open and a closed package yield null instead of a part.
    if (contentPackage == null || contentPackage.isClosed()) {
      return null;
    }

    return contentPackage.createPart("Math");
  }

  void deleteEntry(@NonNull String packageName) {
    deleteContentPackage(packageName);
    // The image is deleted even when package deletion failed, because deleteContentPackage only
    // logs errors.
    mImageStorage.deleteImageOnFileSystem(packageName, ImageStorage.ImageType.HISTORY);
  }

  private void deleteContentPackage(@NonNull String packageName) {
    File file = getContentPackageFile(packageName);

    try {
      mEngine.deletePackage(file);
    } catch (IOException e) {
      Log.e(TAG, "There was a problem while deleting '" + packageName + "' content package file", e);
    }
  }

  @Nullable
  public ContentPart openPart(@NonNull String packageName) {
    ContentPart part;
    File file = getContentPackageFile(packageName);

    try {
      // Returns the first part, or null when the package has none; a missing or unreadable package
      // becomes an unchecked IllegalArgumentException instead of a null.
      ContentPackage contentPackage = mEngine.openPackage(file, PackageOpenOption.EXISTING);
      part = contentPackage.getPartCount() > 0 ? contentPackage.getPart(0) : null;
    } catch (IOException e) {
      Log.e(TAG, "Error while trying to open package " + packageName, e);
      throw new IllegalArgumentException("Specified " + packageName + " doesn't exist");
    }

    return part;
  }

  private File getContentPackageFile(@NonNull String packageName) {
    return new File(mHistoryFolder, packageName);
  }

  public long getTime() {
    return mClock.getTime();
  }

  public void save(@NonNull ContentPart part) {
    try {
      // Saves the package containing the part to its temporary storage; a failure is only logged.
      part.getPackage().saveToTemp();
    } catch (IOException e) {
      Log.e(TAG, "There was a problem while saving " + part.getId() + "content part", e);
    }
  }
}
