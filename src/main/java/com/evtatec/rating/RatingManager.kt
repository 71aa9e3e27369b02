/*
 * Decides when to show the rating dialog and records what happened. Default SharedPreferences hold
 * the first-launch time, the last crash time and the version name at which the user rated or
 * stopped. A JSON file holds the times the dialog was shown; it is loaded into memory once at
 * construction and rewritten in full after each display. shouldDisplayRatingDialog checks all of
 * this against the clock. displayRatingDialog records the time and then shows the fragment with
 * this manager as its callback. A lifecycle callback gives a recreated dialog this manager again
 * each time an AppCompatActivity starts.
 */
package com.evtatec.rating

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.evtatec.android.util.getVersionName
import com.evtatec.calculator.util.IClock
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.util.ArrayList

class RatingManager(
    application: Application,
    private val appName: String,
    private val clock: IClock,
    private val enabled: Boolean
) : RatingDialogFragment.Callback {

    private val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(application)

    private val versionName: String = getVersionName(application)

    /**
     * In-memory copy of the file, loaded in init and changed only by saveLastShownDialog and
     * reset; every write to the file serialises this list.
     */
    private val dialogShownTimestamps: MutableList<Long>
    private val dialogShownTimestampsFile: File = File(application.filesDir,
        FILE_DIALOGSHOWN_TIMESTAMP)

    /**
     * Gives 0 if the key is missing; init stores a value through saveFirstLaunch.
     */
    private val firstLaunchTimestampMillis: Long
        get() = sharedPrefs.getLong(PREF_FIRST_LAUNCH_TIMESTAMP_MILLIS, 0)

    /**
     * Gives 0 when no dialog was ever shown, so for a real epoch clock the 30-day interval check
     * passes.
     */
    private val lastShownDialog: Long
        get() = dialogShownTimestamps.maxOrNull() ?: 0

    /**
     * Gives 0 when no crash was recorded, so the 14-day crash-free check passes.
     */
    private val lastCrashTimestampMillis: Long
        get() = sharedPrefs.getLong(PREF_LAST_CRASH_TIMESTAMP_MILLIS, 0)

    private val currentTimestamp: Long
        get() = clock.time

    init {
        // The file is read only here and in reset, so changes other code makes to the file later
        // are not seen.
        dialogShownTimestamps = loadLastDialogShownTimestamps()
        saveFirstLaunch()
        // A dialog recreated by the fragment manager has lost its callback; on each activity start
        // any RatingDialogFragment under its tag gets this manager back.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity?) {
                (activity as? AppCompatActivity)?.supportFragmentManager
                    ?.findFragmentByTag(RatingDialogFragment.TAG)
                    ?.let { it as? RatingDialogFragment }
                    ?.setCallback(this@RatingManager)
            }
            override fun onActivityResumed(activity: Activity?) {}
            override fun onActivityPaused(activity: Activity?) {}
            override fun onActivityStopped(activity: Activity?) {}
            override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {}
            override fun onActivityDestroyed(activity: Activity?) {}
        })
    }

    override fun onStop() {
        saveStopShowing()
    }

    /**
     * Rating and stopping both store the current version, which blocks the dialog until the major
     * or minor version goes up.
     */
    override fun onRate() {
        saveStopShowing()
    }

    /**
     * Nothing is stored; the time saved when the dialog was shown still delays the next showing by
     * 30 days.
     */
    override fun onLater() {}

    /**
     * Example, with no crash and no earlier dialog: 6 days after first launch all checks pass (6 ≥
     * 5); had a dialog been shown 20 days ago, the 30-day interval check fails.
     */
    fun shouldDisplayRatingDialog(): Boolean {
        fun enoughTimeBetween(current: Long, previous: Long, requiredTime: Long): Boolean {
            return current - previous >= requiredTime
        }

        val now = currentTimestamp

        // filter the dialog timestamps kept in memory which are older than a year.
        val dialogCountInYear = dialogShownTimestamps
            .filter { now - it < yearInMillis }
            .size

        return enabled &&
            !shouldStopShowing() &&
            enoughTimeBetween(now, lastShownDialog, minIntervalShowingDays * dayInMillis) &&
            enoughTimeBetween(now, firstLaunchTimestampMillis, minDaysOfUse * dayInMillis) &&
            enoughTimeBetween(now, lastCrashTimestampMillis, minCrashlessDays * dayInMillis) &&
            dialogCountInYear < maxDialogAYear
    }

    fun displayRatingDialog(fragmentManager: FragmentManager) {
        // The time is saved before show, so it counts even when show skips the dialog because one
        // already exists or the state is saved.
        saveLastShownDialog()
        RatingDialogFragment
            .newInstance(
                appName,
                this
            )
            .show(fragmentManager)
    }

    @SuppressLint("ApplySharedPref") // commit() writes synchronously
    fun saveCrash() {
        // Starts the 14-day crash-free wait again from now.
        sharedPrefs
            .edit()
            .putLong(PREF_LAST_CRASH_TIMESTAMP_MILLIS, currentTimestamp)
            .commit()
    }

    private fun saveFirstLaunch() {
        // putLong only if the first launch timestamp is not saved yet
        if (!sharedPrefs.contains(PREF_FIRST_LAUNCH_TIMESTAMP_MILLIS)) {
            sharedPrefs
                .edit()
                .putLong(PREF_FIRST_LAUNCH_TIMESTAMP_MILLIS, currentTimestamp)
                .apply()
        }
    }

    private fun saveLastShownDialog() {
        // Appends the time and rewrites the whole list to the file.
        dialogShownTimestamps.add(currentTimestamp)
        saveLastDialogShownTimestamps(dialogShownTimestamps)
    }

    private fun saveStopShowing() {
        internalSetAppVersion(versionName)
    }

    private fun shouldStopShowing(): Boolean {
        try {
            // If no version is stored, the user never rated or stopped, so the dialog stays
            // allowed.
            val storedVersionName = sharedPrefs.getString(PREF_STOP_SHOWING, null) ?: return false
            val currentVersion = versionName.split("\\.".toRegex())
            val storedVersion = storedVersionName.split("\\.".toRegex())
            if (currentVersion.size < 2 || storedVersion.size < 2) {
                return true
            }
            val currentVersionMajor = currentVersion[0].toInt()
            val currentVersionMinor = currentVersion[1].toInt()
            val storedVersionMajor = storedVersion[0].toInt()
            val storedVersionMinor = storedVersion[1].toInt()
            // Only major and minor are compared. With "2.3" stored, "2.3" and "2.3.5" stop, and
            // "1.9" also stops, while "2.4" and "3.0" show the dialog again.
            return currentVersionMajor <= storedVersionMajor &&
                (currentVersionMajor != storedVersionMajor || currentVersionMinor <= storedVersionMinor)
        } catch (e: Exception) {
            // A version part that is not a number ends showing for good, just as a version with
            // fewer than two parts does.
            return true
        }
    }

    private fun saveLastDialogShownTimestamps(lastDialogShownTimestamps: List<Long>) {
        // The lock is the File instance itself, which load and reset also lock on.
        synchronized(dialogShownTimestampsFile) {
            if (!dialogShownTimestampsFile.exists()) {
                // Create file if does not exist
                try {
                    // When createNewFile returns false the method returns without writing.
                    if (!dialogShownTimestampsFile.createNewFile()) {
                        Log.e(TAG, "Error while creating dialog timestamps Json file")
                        return
                    }
                } catch (e: IOException) {
                    Log.e(TAG, "Error while creating dialog timestamps Json file", e)
                    return
                }
            }
            try {
                // FileWriter truncates the file, so it always holds just the current list as one
                // JSON array.
                FileWriter(dialogShownTimestampsFile).use { writer ->
                    GsonBuilder()
                        .create()
                        .toJson(lastDialogShownTimestamps, writer)
                }
            } catch (e: IOException) {
                Log.e(TAG, "Failed to serialize dialog timestamps", e)
            }
        }
    }

    private fun loadLastDialogShownTimestamps(): ArrayList<Long> {
        synchronized(dialogShownTimestampsFile) {
            // Load existing dialog timestamps
            if (dialogShownTimestampsFile.isFile) {
                try {
                    // The return inside use leaves the function with the loaded list. A missing,
                    // unreadable or malformed file falls through to an empty list; an empty file
                    // gives one too.
                    JsonReader(FileReader(dialogShownTimestampsFile)).use {
                        return ArrayList<Long>(
                            Gson().fromJson<List<Long>>(it, object : TypeToken<List<Long>>() {}.type) ?: emptyList()
                        )
                    }
                } catch (e: IOException) {
                    Log.e(TAG, "Dialog timestamps json file not found or reading error", e)
                } catch (e: JsonParseException) {
                    Log.e(TAG, "Dialog timestamps json file malformed", e)
                }
            }
        }
        // This is also where a first run with no file ends up.
        return ArrayList()
    }

    @VisibleForTesting
    fun reset() {
        synchronized(dialogShownTimestampsFile) {
            if (dialogShownTimestampsFile.isFile) {
                dialogShownTimestampsFile.delete()
            }
        }
        sharedPrefs
            .edit()
            .putString(PREF_STOP_SHOWING, null)
            .putLong(PREF_LAST_CRASH_TIMESTAMP_MILLIS, 0)
            .putLong(PREF_FIRST_LAUNCH_TIMESTAMP_MILLIS, currentTimestamp)
            .apply()
        dialogShownTimestamps.clear()
        dialogShownTimestamps.addAll(loadLastDialogShownTimestamps())
        saveFirstLaunch()
    }

    @VisibleForTesting
    fun internalSetAppVersion(version: String) {
        sharedPrefs
            .edit()
            .putString(PREF_STOP_SHOWING, version)
            .apply()
    }

    companion object {
        private const val TAG = "RatingManager"
        private const val PREF_STOP_SHOWING = "pref_rating_stop_showing"
        private const val FILE_DIALOGSHOWN_TIMESTAMP = "pref_rating_dialogshowntimestamps_filename"
        private const val PREF_FIRST_LAUNCH_TIMESTAMP_MILLIS = "pref_rating_first_launch_timestamp_millis"
        private const val PREF_LAST_CRASH_TIMESTAMP_MILLIS = "pref_rating_last_crash_timestamp_millis"

        /**
         * dayInMillis is 86,400,000 and yearInMillis is 31,536,000,000.
         */
        private const val minuteInMillis = 60 * 1000L
        private const val dayInMillis = 24 * 60 * minuteInMillis
        private const val yearInMillis = 365 * dayInMillis
        private const val minIntervalShowingDays = 30L // days between each showing
        private const val minDaysOfUse = 5L // days from the first app use
        private const val minCrashlessDays = 14L // days since last crash
        /**
         * The check is count < 3, so with two showings in the last 365 days a third is still
         * allowed, which makes three per rolling year the limit.
         */
        private const val maxDialogAYear = 3L
    }
}
