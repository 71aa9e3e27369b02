/*
 * Keeps license state for the native licensing flow on Android in app-private shared preferences:
 * the certificate, instance data, license data, a start date and the last successful connection
 * time. Byte arrays are stored as Base64 strings and dates as seconds. The inner class finds the
 * running Application by reflection instead of taking a Context. It can fetch license data over
 * HTTP when the app holds the internet permission. init records the certificate and clears derived
 * data only when the certificate has changed; reset clears everything and then runs init again.
 */
package com.evtatec.iink;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

class NativeUtils {

    /**
     * Calls ActivityThread.currentApplication through reflection; any exception is swallowed and
     * null is returned.
     */
    private static Application getApplication() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (android.app.Application) activityThread.getMethod("currentApplication").invoke(null, (Object[]) null);
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Each method reopens the same preferences file by name, so they all read and write one shared
     * store.
     */
    private static class CertificateCallbackAndroid {

        private static final String CERTIFICATE_KEY = "ebaed9907ac2053a6c934518a2213b42c9508908";
        private static final String LAST_CONNECTION_DATE_KEY = "s4gezc8h9q6rcqykg4zcs69ugebcxyut99mg47d9";
        private static final String INSTANCE_DATA_KEY = "9c1a5a3db7d550a39a98b80c46e6081580b226e3";
        private static final String LICENSE_DATA_KEY = "f976b2fb18f45aa807fc681736e44a554f4e0b98";
        private static final String PREFERENCES_NAME = "f4ef8bac9f1875bc2e2c2762c31bb1f949c04848";
        private static final String DATE_KEY = "4d8be95b0232d243bf67e13f764634b4b75cd6cf";

        private static final String TAG = "CertificateCallback";

        /**
         * Resolved once at construction; every method in this class goes through it.
         */
        private final Context app;

        public CertificateCallbackAndroid() {
            app = getApplication();

            // Relaxes the calling thread's StrictMode policy so that the blocking network request
            // in requestLicenseData is not rejected on that thread.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        }

        private static boolean checkInternetPermission(Context context) {
            return (PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET));
        }

        public byte[] getInstanceData() {
            SharedPreferences settings = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            String instanceData = settings.getString(INSTANCE_DATA_KEY, "");

            // Values are kept as Base64 text and decoded back to bytes on each read.
            return (Base64.decode(instanceData, Base64.DEFAULT));
        }

        public byte[] getLicenseData() {
            SharedPreferences settings = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            String licenseData = settings.getString(LICENSE_DATA_KEY, "");

            return (Base64.decode(licenseData, Base64.DEFAULT));
        }

        public byte[] requestLicenseData(String url) {
            // Without the permission no connection is attempted, and the result is an empty array,
            // the same as for a failed or non-200 request.
            if (!checkInternetPermission(app)) {
                return new byte[0];
            }

            HttpURLConnection urlConnection;

            try {
                final URL urlSite = new URL(url);
                urlConnection = (HttpURLConnection) urlSite.openConnection();
                // Only the connect timeout is set, to ten seconds; reading the body uses the
                // connection's default.
                urlConnection.setConnectTimeout(10 * 1000);
                urlConnection.addRequestProperty("Accept", "application/vnd.myscript.atk.certificate");
                urlConnection.connect();

                InputStream iStream = null;
                byte[] result = new byte[0];

                try {
                    // Any status other than 200 leaves result as the empty array.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        iStream = urlConnection.getInputStream();
                        byte[] buffer = new byte[2048];
                        int nbRead;
                        // read returns -1 at end of stream, so the loop stops there and copies the
                        // body in chunks of up to 2048 bytes.
                        while ((nbRead = iStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, nbRead);
                        }
                        result = outputStream.toByteArray();
                    }
                } finally {
                    if (iStream != null) {
                        try {
                            iStream.close();
                        } catch (IOException ignored) {}
                    }
                    // Runs whether or not the read succeeded, closing the stream and releasing the
                    // connection.
                    urlConnection.disconnect();
                }

                return result;
            } catch (IOException ignored) {
                // Any I/O failure yields empty license data
            }

            return new byte[0];
        }

        public String getDeviceId() {
            return Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        public String getAppName() {
            return app.getPackageName();
        }

        public long getDate() {
            SharedPreferences settings = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            return settings.getLong(DATE_KEY, 0);
        }

        public long getLastSuccessfulConnectionDate() {
            SharedPreferences settings = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            // -1 means no successful connection has been recorded, unlike getDate, which defaults
            // to 0.
            return settings.getLong(LAST_CONNECTION_DATE_KEY, -1);
        }

        public void init(byte[] certificate) {
            SharedPreferences settings = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            String s = settings.getString(CERTIFICATE_KEY, "");
            // Compares the decoded stored certificate with the given one. Only on a change are the
            // old instance and license data dropped and a new date written, so calling init again
            // with the same certificate keeps the existing state.
            if (!Arrays.equals(Base64.decode(s, Base64.DEFAULT), certificate)) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(CERTIFICATE_KEY, Base64.encodeToString(certificate, Base64.DEFAULT));
                editor.remove(INSTANCE_DATA_KEY);
                editor.remove(LICENSE_DATA_KEY);
                long now = System.currentTimeMillis();
                try {
                    PackageInfo i = app.getPackageManager().getPackageInfo(getAppName(), 0);
                    long first = i.firstInstallTime;
                    // Example: with a first install time of 1,000,000 ms and a current time of
                    // 5,000,000 ms, the stored date is 1,000 seconds. If the package lookup fails,
                    // the current time is used.
                    if (first < now) {
                        now = first;
                    }
                } catch (PackageManager.NameNotFoundException ignored) {}

                // Stored in seconds: the earlier of now and the first install time
                editor.putLong(DATE_KEY, now / 1000);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.apply();
            }
        }

        public void reset(byte[] certificate) {
            SharedPreferences settings = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // The removal is applied before init so that init reads the cleared store rather than
            // the old certificate.
            editor.remove(DATE_KEY);
            editor.remove(LAST_CONNECTION_DATE_KEY);
            editor.remove(CERTIFICATE_KEY);
            editor.remove(LICENSE_DATA_KEY);
            editor.remove(INSTANCE_DATA_KEY);
            editor.apply();
            init(certificate);
        }

        public void storeLicenseData(byte[] licenseData) {
            SharedPreferences settings = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(LICENSE_DATA_KEY, Base64.encodeToString(licenseData, Base64.DEFAULT));
            editor.apply();
        }

        public void storeLastSuccessfulConnectionDate() {
            SharedPreferences settings = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Seconds since the epoch, the same unit init uses for the date.
            editor.putLong(LAST_CONNECTION_DATE_KEY, System.currentTimeMillis() / 1000);
            editor.apply();
        }

        public void storeInstanceData(byte[] instanceData) {
            SharedPreferences settings = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(INSTANCE_DATA_KEY, Base64.encodeToString(instanceData, Base64.DEFAULT));
            editor.apply();
        }

    }

}
