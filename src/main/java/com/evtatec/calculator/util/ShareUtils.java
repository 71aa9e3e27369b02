package com.evtatec.calculator.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;

import com.evtatec.calculator.R;
import com.evtatec.iink.MimeType;

import java.util.List;

/**
 * Utility class to send MyScript Calculator content to other apps.
 */
public final class ShareUtils
{
  private ShareUtils()
  {
  }

  /**
   * Call Android share dialog supplying the various {@code filesToShare}.
   *
   * @param activity     Used to start the new activity.
   * @param filesToShare To send through share.
   * @param fileType     Of the files to send through share.
   */
  public static void shareContent(Activity activity,
                                  List<Uri> filesToShare,
                                  MimeType fileType)
  {
    String appName = activity.getString(R.string.app_name);
    String platformName = activity.getString(R.string.share_platform);
    String url = activity.getString(R.string.share_url);
    String hashtag = activity.getString(R.string.share_hashtag);
    // R.string.share_text must take four format arguments in this order: app name, platform, URL,
    // hashtag.
    String text = activity.getString(R.string.share_text, appName, platformName, url, hashtag);
    // One MIME type is declared for every attached stream, so all files must share fileType.
    ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity)
                                                                 .setType(fileType.getTypeName())
                                                                 .setText(text)
                                                                 .setChooserTitle(R.string.share_chooser_title);
    // An empty list still opens the chooser with only the text.
    for (Uri file : filesToShare) {
      builder.addStream(file);
    }
    builder.startChooser();
  }

  /**
   * Show to the user altert dialog saying that an error has occured
   * when sharing the content.
   *
   * @param context Used to create the dialog.
   */
  public static void showShareError(Context context)
  {
    // The only button just dismisses the dialog; no retry is offered.
    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
    alertDialog.setTitle(context.getString(R.string.share_error_title));
    alertDialog.setMessage(context.getString(R.string.share_error_body));
    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                          context.getString(R.string.share_error_action),
                          (dialog, id) -> dialog.dismiss());
    alertDialog.show();
  }
}
