package com.evtatec.calculator.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.LruCache;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evtatec.calculator.R;
import com.evtatec.iink.ContentBlock;
import com.evtatec.iink.Editor;
import com.evtatec.iink.MimeType;
import com.evtatec.iink.uireferenceimplementation.ImageDrawer;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Stores snapshots of the different contents in the different available locations
 * (main canvas, history panel, memory panel).
 */
public class ImageStorage extends StoppableHandlerThread
{
  /**
   * Also used as the worker thread name passed to the HandlerThread.
   */
  private final static String TAG = "ImageStorage";

  /**
   * Type of the bitmaps to store.
   */
  public enum ImageType
  {
    /**
     * For bitmaps displayed in the history panel.
     * They are stored thanks to a unique (per session) content package name.
     */
    HISTORY,
    /**
     * For bitmaps displayed in the memory panel.
     * They are stored thanks to the timestamp of the calculation operation they result from.
     */
    MEMORY,
  }

  /**
   * Message codes read by onMessage(); each one fixes the type that message.obj is cast to.
   */
  private static final int REQUEST_THUMBNAIL_MSG = 0;
  private static final int REQUEST_MEMORY_IMAGE_MSG = 1;
  private static final int DECODE_MEMORY_IMAGE_MSG = 2;

  /**
   * A {@link ImageStorage} should be provided by an instance implementing this interface,
   * in order to provide a single {@link ImageStorage} instance through the app.
   */
  @FunctionalInterface
  public static interface Provider
  {
    /**
     * Return the app shared {@link ImageStorage} instance.
     *
     * @return The app {@link ImageStorage} instance.
     */
    @NonNull
    ImageStorage getImageStorage();
  }

  /**
   * Keys are history content package names or memory timestamps as decimal strings, so both image
   * types share one cache.
   */
  private LruCache<String, Bitmap> mImageCache;
  private final File mHistoryImageDir;
  private final File mMemoryImageDir;
  private Map<String, Typeface> mTypefaceMap;

  /**
   * Builds a new {@link ImageStorage}.
   *
   * @param context     Needed to access application files.
   * @param typefaceMap Needed to export MyScript Calculator-rendered formulas as bitmaps.
   */
  public ImageStorage(Context context,
                      Map<String, Typeface> typefaceMap)
  {
    // The thread is created but not started; requests are dropped until start() has run.
    super(TAG);

    File directory = context.getFilesDir();
    mHistoryImageDir = new File(directory, context.getString(R.string.history_directory_name));
    //noinspection ResultOfMethodCallIgnored
    mHistoryImageDir.mkdirs();

    mMemoryImageDir = new File(directory, context.getString(R.string.memory_directory_name));
    //noinspection ResultOfMethodCallIgnored
    mMemoryImageDir.mkdirs();

    mTypefaceMap = typefaceMap;

    // An LruCache that flushes the bitmap from the memory after 12,5% of the available memory is used
    mImageCache = new LruCache<String, Bitmap>((int) Runtime.getRuntime().maxMemory() / 8)
    {
      @Override
      protected int sizeOf(String key, Bitmap value)
      {
        return value.getByteCount();
      }

      @Override
      protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue)
      {
        // Only bitmaps pushed out by the size limit are recycled. remove() and put() over an
        // existing key pass evicted == false, so those bitmaps stay usable. A caller still holding
        // an evicted bitmap will find it recycled.
        if (evicted && oldValue != null && !oldValue.isRecycled()) {
          oldValue.recycle();
        }
        super.entryRemoved(evicted, key, oldValue, newValue);
      }
    };
  }

  @Override
  public synchronized void start()
  {
    // getLooper() blocks until the started thread has its Looper, so the handler must be created
    // after super.start(). isReady() stays false until this assignment.
    super.start();

    mHandler = new Handler(getLooper())
    {
      @Override
      public void handleMessage(Message msg)
      {
        ImageStorage.this.onMessage(msg);
      }
    };
  }

  /**
   * Get the {@link Bitmap} stored in memory associated with {@code key}.
   *
   * @param key Associated with this {@link Bitmap}.
   * @return The {@link Bitmap} asssociated with {@code key} or null if it doesn't exist.
   */
  public Bitmap getBitmap(String key)
  {
    return mImageCache.get(key);
  }

  /**
   * Get the file on the file system associated with {@code itemName}.
   *
   * @param itemName Name of the image file.
   * @param type     Type of the image.
   * @return The PNG file associated with {@code itemName}.
   */
  public File getBitmapFile(String itemName, ImageType type)
  {
    // The file name is itemName followed directly by the first entry of the comma-separated
    // extension list. cleanMemoryImageStorage() relies on this naming when it recovers timestamps.
    String extension = MimeType.PNG.getFileExtensions().split(",")[0].trim();
    return new File(getBitmapFileDir(type), String.format("%s%s", itemName, extension));
  }

  private File getBitmapFileDir(ImageType type)
  {
    return (type == ImageType.HISTORY) ? mHistoryImageDir : mMemoryImageDir;
  }

  /**
   * Export {@code itemToExport} from {@code editor} as PNG to the file system for later use.
   *
   * @param editor       From which to export.
   * @param itemToExport Block to export as bitmap.
   * @param itemName     Name of the PNG file that will contain the exported export.
   * @param type         Of bitmap to store to file.
   * @return True if a new PNG file were created for the stored export, false otherwise.
   */
  public boolean createImageOnFileSystem(Editor editor,
                                         @Nullable ContentBlock itemToExport,
                                         String itemName,
                                         ImageType type)
  {
    // A null or empty block yields false without touching the file system. The export runs on the
    // calling thread.
    if (itemToExport != null && !editor.isEmpty(itemToExport)) {
      File bitmapFile = getBitmapFile(itemName, type);
      try {
        ImageDrawer drawer = new ImageDrawer();
        drawer.setTypefaceMap(mTypefaceMap);
        // A transparent background lets the image sit on any panel color.
        drawer.setBackgroundColor(Color.TRANSPARENT);
        editor.export_(itemToExport, bitmapFile, MimeType.PNG, drawer);
        return true;
      } catch (IOException e) {
        Log.e(TAG, "Error during " + MimeType.PNG.getName() + " export", e);
      }
    }
    return false;
  }

  /**
   * Remove {@link Bitmap}s of memory items that are older than {@code timestamp}
   * and removes them from the cache and the disk.
   *
   * @param timestamp Limit timestamp under which we delete items.
   */
  public void cleanMemoryImageStorage(long timestamp)
  {
    String extension = MimeType.PNG.getFileExtensions().split(",")[0].trim(); // Get the first allowed extension.
    // A file is deleted only if its name before the first dot parses as a long strictly below the
    // limit. For example, "1000.png" is removed for a limit of 1001 but kept for 1000. Names that
    // do not parse are logged and left in place.
    File[] filesToDelete = mMemoryImageDir.listFiles(file ->
    {
      if (file.exists()) {
        String fileName = file.getName();
        if (fileName.endsWith(extension)) {
          String[] nameComps = fileName.split("\\.");
          try {
            long fileTimestamp = Long.parseLong(nameComps[0]);
            return fileTimestamp < timestamp;
          } catch (NumberFormatException e) {
            Log.e(TAG, "A file was misplaced in memory bitmaps dir");
          }
        }
      }
      return false;
    });

    for (File file : filesToDelete) {
      // Items are named by their timestamp, without the file extension
      String itemName = file.getName().split("\\.")[0];
      deleteImageOnFileSystem(itemName, ImageType.MEMORY);
    }
  }

  /**
   * Delete the exported export with the given {@code itemName} and
   * removes it from the cache and the disk.
   *
   * @param itemName Item to delete.
   * @param type     Of the item to delete.
   */
  public void deleteImageOnFileSystem(String itemName, ImageType type)
  {
    // remove() does not recycle, so a caller still showing this bitmap keeps a valid one. A
    // missing file is not reported as an error.
    mImageCache.remove(itemName);

    File bitmapFile = getBitmapFile(itemName, type);
    if (bitmapFile.exists() && !bitmapFile.delete()) {
      Log.e(TAG, "Error during " + bitmapFile.getPath() + " removal");
    }
  }

  /* * * * * * * * * * * * * * * * * * * * * *
   * Private methods (to run in worker Thread *
   * * * * * * * * * * * * * * * * * * * * * */

  private void onMessage(Message message)
  {
    // Unknown codes are ignored. The cast of obj must match the code chosen by the request method.
    switch (message.what) {
      case REQUEST_THUMBNAIL_MSG:
        handleThumbnailRequested((Params) message.obj);
        break;
      case REQUEST_MEMORY_IMAGE_MSG:
        handleMemoryImageRequested((MemoryParams) message.obj);
        break;
      case DECODE_MEMORY_IMAGE_MSG:
        handleDecodeMemoryImage((Pair<Long, MemoryCallback>) message.obj);
        break;
    }
  }

  /**
   * The decoded bitmap is not cached and is reported as temporary. It is null if the file is
   * missing or cannot be decoded.
   */
  private void handleDecodeMemoryImage(Pair<Long, MemoryCallback> timestampAndCallback)
  {
    long timestamp = timestampAndCallback.first;
    MemoryCallback callback = timestampAndCallback.second;
    File bitmapFile = getBitmapFile(Long.toString(timestamp), ImageType.MEMORY);
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    Bitmap bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(), options);
    if (callback != null) {
      callback.onMemoryImageAvailable(bitmap, true);
    }
  }

  /**
   * Runs on the worker thread, so the callback is invoked there too.
   */
  private void handleThumbnailRequested(Params params)
  {
    Resources resources = params.context.getResources();
    String contentPackageName = params.contentPackageName;
    HistoryCallback callback = params.callback;
    Bitmap thumbnail = mImageCache.get(contentPackageName);
    if (thumbnail == null) {
      File bitmapFile = getBitmapFile(contentPackageName, ImageType.HISTORY);

      if (bitmapFile.exists()) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = true;
        // This first pass only fills outWidth/outHeight, so nothing is allocated yet.
        BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(), options);

        /*
         ADJUST DIMENSIONS TO THE CURRENT DISPLAY CONSTRAINTS
         WITH AVOIDING ASPECT RATIO ALTERATION
         */
        int originalWidth = options.outWidth / 4;
        // For example, a 1600x800 file gives 400x200. With maxWidth 300, the result is
        // 300x(300*200/400) = 300x150, keeping the aspect ratio. Only width is capped.
        int originalHeight = options.outHeight / 4;
        if (originalWidth <= 0 || originalHeight <= 0) {
          // The callback is never invoked when the file is empty or undecodable.
          return;
        }
        boolean sideBySide = resources.getBoolean(R.bool.side_by_side);
        // The width limit is one side panel wide in side-by-side layout and two panel widths
        // otherwise.
        int maxWidth = sideBySide ? resources.getDimensionPixelSize(R.dimen.side_panel_width) : resources.getDimensionPixelSize(R.dimen.side_panel_width) * 2;
        int scaledWidth = originalWidth;
        int scaledHeight = originalHeight;
        if (scaledWidth > maxWidth) {
          scaledWidth = maxWidth;
          scaledHeight = (maxWidth * originalHeight) / originalWidth;
        }

        // CREATE THE THUMBNAIL
        options.inJustDecodeBounds = false;
        Bitmap original = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(), options);
        if (original == null) {
          return;
        }
        thumbnail = Bitmap.createScaledBitmap(original, scaledWidth, scaledHeight, true);
        // createScaledBitmap can return the same instance when the size is unchanged; recycling it
        // then would break the cached thumbnail.
        if (thumbnail != original) {
          original.recycle();
        }

        // Cache it !
        mImageCache.put(contentPackageName, thumbnail);
      }
    }
    // thumbnail is null here when no file exists for this package name.
    if (callback != null) {
      callback.onThumbnailAvailable(contentPackageName, thumbnail);
    }
  }

  private void handleMemoryImageRequested(MemoryParams params)
  {
    Editor editor = params.editor;
    ContentBlock contentBlock = params.contentBlock;
    MemoryCallback callback = params.callback;
    Long timestamp = params.timestamp;
    String timestampName = Long.toString(timestamp);

    File bitmapFile = getBitmapFile(timestampName, ImageType.MEMORY);

    // An existing file is reused as is. Without an editor and block, a missing file just decodes
    // to null.
    if (!bitmapFile.exists() && editor != null && contentBlock != null) {
      createImageOnFileSystem(editor, contentBlock, Long.toString(timestamp), ImageType.MEMORY);
    }

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    Bitmap bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(), options);
    // LruCache rejects null values
    if (bitmap != null) {
      // The image is cached under the same timestamp string that the requests look up.
      mImageCache.put(timestampName, bitmap);
    }
    if (callback != null) {
      callback.onMemoryImageAvailable(bitmap, false);
    }
  }

  /* * * * * * * * * * * * * * * * *
   * Public methods (to use in UI) *
   * * * * * * * * * * * * * * * * */

  /**
   * Get the bitmap of the thumbnail, asynchronously.
   *
   * @param context            needed to access platform resources.
   * @param contentPackageName name of the content package of the history item.
   * @param callback           to call upon image availability.
   */
  public void requestThumbnail(Context context,
                               String contentPackageName,
                               HistoryCallback callback)
  {
    // A cache hit calls back synchronously on the caller's thread, so callback must be non-null
    // here. A miss calls back later on the worker thread. If not ready, the request is dropped and
    // callback is never called.
    Bitmap bitmap = mImageCache.get(contentPackageName);
    if (bitmap != null) {
      callback.onThumbnailAvailable(contentPackageName, bitmap);
    } else if (isReady()) {
      mHandler.sendMessage(mHandler.obtainMessage(REQUEST_THUMBNAIL_MSG, new Params(context, contentPackageName, callback)));
    }
  }

  /**
   * Get the bitmap of the export, asynchronously.
   *
   * @param editor       that holds the export to export.
   * @param contentBlock to export.
   * @param stylesheet   kept along with the request.
   * @param timestamp    of the memory item, used to name the image.
   * @param callback     to call upon the image availability.
   */
  public void requestMemoryImage(Editor editor,
                                 ContentBlock contentBlock,
                                 String stylesheet,
                                 long timestamp,
                                 MemoryCallback callback)
  {
    // The cached image is reported as not temporary, matching the worker path that created it.
    Bitmap bitmap = mImageCache.get(Long.toString(timestamp));
    if (bitmap != null) {
      callback.onMemoryImageAvailable(bitmap, false);
    } else if (isReady()) {
      mHandler.sendMessage(mHandler.obtainMessage(REQUEST_MEMORY_IMAGE_MSG, new MemoryParams(editor, contentBlock, stylesheet, timestamp, callback)));
    }
  }

  /**
   * Get the bitmap associated with a mmemory item timestamp, asynchronously.
   *
   * @param timestamp of the memory item.
   * @param callback  to call upon the image availability.
   */
  public void requestMemoryImage(long timestamp, MemoryCallback callback)
  {
    // A hit here is reported as temporary, just like the decode-only path, even if the worker
    // cached it as non-temporary.
    Bitmap bitmap = mImageCache.get(Long.toString(timestamp));
    if (bitmap != null) {
      callback.onMemoryImageAvailable(bitmap, true);
    } else if (isReady()) {
      mHandler.sendMessage(mHandler.obtainMessage(DECODE_MEMORY_IMAGE_MSG, new Pair(timestamp, callback)));
    }
  }

  /**
   * Holds the Context until the worker handles the request.
   */
  static class Params
  {
    Context context;
    String contentPackageName;
    HistoryCallback callback;

    Params(Context context, String contentPackageName, HistoryCallback callback)
    {
      this.context = context;
      this.contentPackageName = contentPackageName;
      this.callback = callback;
    }
  }

  static class MemoryParams
  {
    Editor editor;
    ContentBlock contentBlock;
    MemoryCallback callback;
    long timestamp;
    String stylesheet;

    MemoryParams(Editor editor, ContentBlock contentBlock, String stylesheet, long timestamp, MemoryCallback callback)
    {
      this.editor = editor;
      this.contentBlock = contentBlock;
      this.timestamp = timestamp;
      this.callback = callback;
      this.stylesheet = stylesheet;
    }
  }

  @FunctionalInterface
  public interface HistoryCallback
  {
    void onThumbnailAvailable(String contentPackageName, Bitmap bitmap);
  }

  @FunctionalInterface
  public interface MemoryCallback
  {
    void onMemoryImageAvailable(Bitmap bitmap, boolean isTemporary);
  }
}
