/*
 * Reads and writes the calculator's user settings in the default SharedPreferences and copies the
 * ones the recognition engine needs into its Configuration. Getters fall back to defaults from
 * resources. List-style preferences such as approximation, decimals and palm rejection are stored
 * as string indexes into string-array resources. When the injected Optional2 holds no engine, the
 * setters skip the engine part, though some still save the preference first. mAvailableNotations,
 * guarded by this instance's lock, holds the fraction notations on offer, and
 * getCurrentFractionMode uses it to choose the notation that applies.
 */
package com.evtatec.calculator.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.evtatec.calculator.R;
import com.evtatec.iink.Configuration;
import com.evtatec.iink.Engine;
import com.evtatec.util.Optional2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class Settings
{
    public static final String CALCULATOR_CONF_NAME = "Calculator";

    /**
     * Fixed engine options written by setApplicationSettings; they are not user preferences.
     */
    private static final boolean CALCULATOR_REJECT_LONG_STROKE = false;

    private static final boolean CALCULATOR_REJECT_SHORT_STROKE = false;

    public static final String CALCULATOR_NO_MIDDLE_DOT_CONF_NAME = "Calculator-no-middle-dot";

    private static final boolean CALCULATOR_IMPORT_JIIX_FORCE_CLEAR = false;

    private static final boolean CALCULATOR_ENABLE_ANIMATIONS = true;

    private static final boolean CALCULATOR_ENABLE_OVERWRITE = true;

    private static final boolean CALCULATOR_CONVERT_ON_STYLESHEET_CHANGE = false;

    private static final boolean CALCULATOR_ENABLE_MERGELINE = true;

    /**
     * Passed as renderer.sqrt.bar-scale in setApplicationSettings.
     */
    private static final float CALCULATOR_SQRT_BAR_SCALE_VALUE = 2.5f;

    /**
     * Literal key, not a resource string; when it is absent, isUserConsentDone reads false.
     */
    private static final String USER_CONSENT_WAS_SHOWN_KEY = "USER_CONSENT_WAS_SHOWN";

    @NonNull
    private Context mContext;
    @NonNull
    private List<String> mAvailableNotations;
    /**
     * May be empty; each engine-facing method calls get() every time and skips the engine part
     * when it returns null.
     */
    @NonNull
    private Optional2<Engine> mEngine;

    private SharedPreferences mPreferences;

    @Inject
    public Settings(@NonNull Context context, @NonNull Optional2<Engine> engine)
    {
        mContext = context;
        mPreferences = getSharedPreferences(context);
        mEngine = engine;
        // Starts empty, so until updateAvailableNotations runs no notation counts as available and
        // getCurrentFractionMode takes its substitution branch.
        mAvailableNotations = new ArrayList<>();
    }

    private static SharedPreferences getSharedPreferences(@NonNull Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getFractionModeLabel()
    {
        // Resolves the effective mode first, so the label reflects any substitution for an
        // unavailable notation and not just the stored value.
        String currentMode = getCurrentFractionMode();
        // An empty mode falls back to the decimal label.
        if (TextUtils.isEmpty(currentMode))
        {
            return getDefaultFractionModeLabel();
        }

        switch (currentMode)
        {
        case "rational":
            return mContext.getString(R.string.pref_mode_rational_label);
        case "mixed":
            return mContext.getString(R.string.pref_mode_mixed_label);
        case "decimal":
            return mContext.getString(R.string.pref_mode_decimal_label);
        // Unknown modes show the decimal label instead of failing.
        default:
            return getDefaultFractionModeLabel();
        }
    }

    private String getDefaultFractionModeLabel()
    {
        return mContext.getString(R.string.pref_mode_decimal_label);
    }

    private static boolean getDefaultAutomaticCalculation(Context context)
    {
        return context.getResources().getBoolean(R.bool.pref_defaultAutomaticCalculation);
    }

    private static boolean getDefaultUsePenValue(Context context)
    {
        return context.getResources().getBoolean(R.bool.pref_defaultUsePen);
    }

    private static boolean getDefaultMiddleDotValue(Context context)
    {
        return context.getResources().getBoolean(R.bool.pref_defaultMiddleDot);
    }

    private static boolean getDefaultAppAnalytics(Context context)
    {
        return context.getResources().getBoolean(R.bool.pref_defaultAppAnalytics);
    }

    private static boolean getDefaultCrashAnalytics(Context context)
    {
        return context.getResources().getBoolean(R.bool.pref_defaultCrashReports);
    }

    @Deprecated
    public SharedPreferences getPreferences()
    {
        return mPreferences;
    }

    public boolean getAutoCalculate()
    {
        // Keys are resource strings looked up on every call; when a key is absent, the default
        // comes from a bool resource.
        return mPreferences.getBoolean(mContext.getString(R.string.pref_automatic_calculation_key), getDefaultAutomaticCalculation(mContext));
    }

    public String getApproximation()
    {
        // Falls back to the default index, the form the preference stores.
        return mPreferences.getString(mContext.getString(R.string.pref_approximation_key), getDefaultApproximationIndex(mContext));
    }

    public String getDecimalsNumber()
    {
        // The stored value is an index string, as with approximation; getDefaultDecimalsValue
        // shows how the default index maps into decimalsNames.
        return mPreferences.getString(mContext.getString(R.string.pref_decimals_shown_key), getDefaultDecimalsIndex(mContext));
    }

    public boolean getUsePen()
    {
        return mPreferences.getBoolean(mContext.getString(R.string.pref_use_pen_key), getDefaultUsePenValue(mContext));
    }

    public boolean isPalmRejectionEnabled()
    {
        // Always enabled; only the hand side can be configured.
        return true;
    }

    public boolean isPalmRejectionLeftHanded()
    {
        // The stored string is parsed as an index into palmRejectionNames; for example, "1"
        // selects the second name, and left-handed means that name equals the left label. A
        // non-numeric value throws NumberFormatException, and an index beyond the array throws
        // ArrayIndexOutOfBoundsException.
        int selectedIndex = Integer.parseInt(mPreferences.getString(mContext.getString(R.string.pref_palm_rejection_key), getDefaultPalmRejectionIndex(mContext)));
        Resources resources = mContext.getResources();
        String[] palmRejectionNames = resources.getStringArray(R.array.palmRejectionNames);
        return palmRejectionNames[selectedIndex].equals(mContext.getString(R.string.pref_palm_rejection_left));
    }

    public boolean getMiddleDot()
    {
        return mPreferences.getBoolean(mContext.getString(R.string.pref_middle_dot_key), getDefaultMiddleDotValue(mContext));
    }

    public void setMiddleDot(boolean enabled)
    {
        mPreferences.edit().putBoolean(mContext.getString(R.string.pref_middle_dot_key), enabled).apply();
    }

    public boolean isTruncatedApproximationIndex(int selectedIndex)
    {
        Resources resources = mContext.getResources();
        String[] approximationNames = resources.getStringArray(R.array.approximationNames);
        // Compares names, not indexes, so moving the truncated entry to another place in
        // approximationNames still gives the right answer.
        return approximationNames[selectedIndex].equals(resources.getString(R.string.pref_approximation_truncated));
    }

    public static String getDefaultApproximationIndex(Context context)
    {
        return context.getResources().getString(R.string.pref_defaultApproximationIndex);
    }

    public static String getDefaultApproximationValue(Context context)
    {
        Resources resources = context.getResources();
        String[] approximationNames = resources.getStringArray(R.array.approximationNames);
        // Turns the default index resource into its display name; for example, index "0" gives
        // approximationNames[0].
        return approximationNames[Integer.parseInt(getDefaultApproximationIndex(context))];
    }

    public static String getDefaultDecimalsIndex(Context context)
    {
        return context.getResources().getString(R.string.pref_defaultDecimalsIndex);
    }

    public static String getDefaultDecimalsValue(Context context)
    {
        Resources resources = context.getResources();
        String[] decimalsNames = resources.getStringArray(R.array.decimalsNames);
        return decimalsNames[Integer.parseInt(getDefaultDecimalsIndex(context))];
    }

    public static String getDefaultPalmRejectionIndex(Context context)
    {
        return context.getResources().getString(R.string.pref_defaultPalmRejectionIndex);
    }

    /**
     * Picks the notation in three steps: the saved preference if it is available, else the
     * engine's configured notation if that is available, else a substitute chosen from the engine
     * notation. For example, with available notations [decimal, rational], a saved "mixed" and an
     * engine "mixed", the first two steps fail and the mixed case returns "rational".
     */
    public String getCurrentFractionMode()
    {
        String engineNotation = null;

        Engine engine = mEngine.get();
        if (engine != null)
        {
            // The engine configuration uses the same key as the preference and falls back to
            // decimal when it has no value.
            engineNotation = engine.getConfiguration().getString(mContext.getString(R.string.pref_fraction_mode_key), getDefaultFractionMode());
        }
        else
        {
            engineNotation = getDefaultFractionMode();
        }
        // Reads the default SharedPreferences again, the same store as mPreferences, with decimal
        // as the fallback.
        String savedNotation = PreferenceManager.getDefaultSharedPreferences(mContext).getString(mContext.getString(R.string.pref_fraction_mode_key), "decimal");

        String notationToSet = null;

        boolean isAvailableSavedNotation;
        boolean isAvailableEngineNotation;
        // Both membership tests run under one lock so they see the same list; the two availability
        // helpers below take the lock again on their own.
        synchronized (this)
        {
            isAvailableSavedNotation = mAvailableNotations.contains(savedNotation);
            isAvailableEngineNotation = mAvailableNotations.contains(engineNotation);
        }

        boolean isRationalNotationAvailable = isRationalNotationAvailable();
        boolean isMixedNotationAvailable = isMixedNotationAvailable();

        // Check if the current notation is available
        if (!isAvailableSavedNotation)
        {
            if (!isAvailableEngineNotation)
            {
                // If the current notation is not available, we take the best candidate for replacement
                switch (engineNotation)
                {
                    case "decimal":
                        notationToSet = isMixedNotationAvailable ? "mixed" : "rational";
                        break;
                    case "rational":
                        notationToSet = isMixedNotationAvailable ? "mixed" : "decimal";
                        break;
                    case "mixed":
                        notationToSet = isRationalNotationAvailable ? "rational" : "decimal";
                        break;
                    default:
                        // Only the three known names have substitutes; any other engine value
                        // throws.
                        throw new IllegalArgumentException("Invalid notation " + engineNotation);
                }
            }
            else
            {
                notationToSet = engineNotation;
            }
        }
        else
        {
            notationToSet = savedNotation;
        }

        return notationToSet;
    }

    public void setFractionMode(String fractionMode)
    {
        // The preference is saved even without an engine, so the choice is kept when no engine is
        // present.
        mPreferences.edit().putString(mContext.getString(R.string.pref_fraction_mode_key), fractionMode).apply();

        Engine engine = mEngine.get();
        if (engine == null)
            return;

        engine.getConfiguration().setString(mContext.getString(R.string.pref_fraction_mode_key), fractionMode);
    }

    public void setAngleUnit(boolean isDegree)
    {
        mPreferences.edit().putBoolean(mContext.getString(R.string.pref_angle_unit_key), isDegree).apply();
        Engine engine = mEngine.get();
        if (engine == null)
            return;

        // The preference holds a boolean, while the engine receives the string deg or rad.
        engine.getConfiguration().setString(mContext.getString(R.string.pref_angle_unit_key), isDegree ? "deg" : "rad");
    }

    public static boolean isUnitDegreeByDefault()
    {
        return true;
    }

    /**
     * Unlike setFractionMode, this method and setDecimalCount change only the engine and never
     * write the preference.
     */
    public void setApproximation(boolean isUserTruncated)
    {
        Engine engine = mEngine.get();
        if (engine == null)
            return;

        engine.getConfiguration().setString(mContext.getString(R.string.pref_approximation_key), isUserTruncated ?
                "truncate" :
                "half up");
    }

    public void setDecimalCount(int digits)
    {
        Engine engine = mEngine.get();
        if (engine == null)
            return;

        engine.getConfiguration().setNumber(mContext.getString(R.string.pref_decimals_shown_key), digits);
    }

    private String getConfDir()
    {
        // Points into the app's own package file, so the engine reads configuration from the
        // assets/conf folder inside it.
        return "zip://" + mContext.getPackageCodePath() + "!/assets/conf";
    }

    /**
     * Writes fixed engine options plus the configuration search path; with no engine it returns
     * before writing anything.
     */
    public void setApplicationSettings()
    {
        Engine engine = mEngine.get();
        if (engine == null)
            return;

        Configuration configuration = engine.getConfiguration();
        configuration.setBoolean("math.solver.enable-merge-lines", CALCULATOR_ENABLE_MERGELINE);
        configuration.setString("math.undo-redo.mode", "session");
        configuration.setString("math.solver.options", "numeric");
        configuration.setBoolean("math.enable-overwrite", CALCULATOR_ENABLE_OVERWRITE);
        configuration.setBoolean("math.convert.animate", CALCULATOR_ENABLE_ANIMATIONS);
        configuration.setBoolean("import.jiix.force-clear", CALCULATOR_IMPORT_JIIX_FORCE_CLEAR);
        configuration.setNumber("renderer.sqrt.bar-scale", CALCULATOR_SQRT_BAR_SCALE_VALUE);
        configuration.setBoolean("convert.force.on-stylesheet-change", CALCULATOR_CONVERT_ON_STYLESHEET_CHANGE);
        configuration.setBoolean("math.reject.long-stroke", CALCULATOR_REJECT_LONG_STROKE);
        configuration.setBoolean("math.reject.short-stroke", CALCULATOR_REJECT_SHORT_STROKE);
        configuration.setStringArray("configuration-manager.search-path", new String[]{getConfDir()});
    }

    @VisibleForTesting
    public static void resetDefaults(@NonNull Context context)
    {
        // Resets with the consent flag cleared.
        resetDefaults(context, false);
    }

    @VisibleForTesting
    public static void resetDefaults(@NonNull Context context, boolean isUserConsentDone)
    {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Puts every preference back to its resource or hard-coded default, storing the list
        // settings as their default index strings.
        editor.putString(context.getString(R.string.pref_fraction_mode_key), getDefaultFractionMode())
                .putBoolean(context.getString(R.string.pref_angle_unit_key), isUnitDegreeByDefault())
                .putBoolean(context.getString(R.string.pref_automatic_calculation_key), getDefaultAutomaticCalculation(context))
                .putString(context.getString(R.string.pref_approximation_key), getDefaultApproximationIndex(context))
                .putString(context.getString(R.string.pref_decimals_shown_key), getDefaultDecimalsIndex(context))
                .putBoolean(context.getString(R.string.pref_middle_dot_key), getDefaultMiddleDotValue(context))
                .putBoolean(context.getString(R.string.pref_use_pen_key), getDefaultUsePenValue(context))
                .putString(context.getString(R.string.pref_palm_rejection_key), getDefaultPalmRejectionIndex(context))
                .putBoolean(context.getString(R.string.pref_app_analytics_key), getDefaultAppAnalytics(context))
                .putBoolean(context.getString(R.string.pref_crash_reports_key), getDefaultCrashAnalytics(context))
        ;
        // The consent flag goes through its own editor and is applied asynchronously, while the
        // other defaults are committed synchronously on the next line.
        setUserConsentDone(context, isUserConsentDone);
        editor.commit();
    }

    private static String getDefaultFractionMode()
    {
        return "decimal";
    }

    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @NonNull
    public synchronized List<String> getAvailableNotations()
    {
        // Returns a copy, so callers cannot change the list the lock protects.
        return new ArrayList<>(mAvailableNotations);
    }

    public synchronized boolean isDecimalNotationAvailable()
    {
        return mAvailableNotations.contains("decimal");
    }

    public synchronized boolean isRationalNotationAvailable()
    {
        return mAvailableNotations.contains("rational");
    }

    public synchronized boolean isMixedNotationAvailable()
    {
        return mAvailableNotations.contains("mixed");
    }

    /**
     * A null list makes all three notations available; otherwise the given list is stored as it
     * is, without copying.
     */
    public void updateAvailableNotations(@Nullable List<String> notations)
    {
        synchronized (this)
        {
            if(notations == null)
            {
                mAvailableNotations.clear();
                mAvailableNotations.add("decimal");
                mAvailableNotations.add("rational");
                mAvailableNotations.add("mixed");
            }
            else
                mAvailableNotations = notations;

        }
    }

    public void setHistoryFolder(File historyFolder)
    {
        Engine engine = mEngine.get();
        if (engine == null)
            return;

        // Sets the engine's temporary folder for content packages to the folder's absolute path.
        engine.getConfiguration().setString("content-package.temp-folder", historyFolder.getAbsolutePath());
    }

    public void setCrashReportsEnabled(boolean enable)
    {
        mPreferences.edit().putBoolean(mContext.getString(R.string.pref_crash_reports_key), enable).apply();
    }

    public boolean isCrashReportsEnabled()
    {
        // The default comes from the same bool resource as getDefaultCrashAnalytics, so it agrees
        // with what resetDefaults writes.
        return mPreferences.getBoolean(mContext.getString(R.string.pref_crash_reports_key), mContext.getResources().getBoolean(R.bool.pref_defaultCrashReports));
    }

    public void setAppAnalyticsEnabled(boolean enable)
    {
        mPreferences.edit().putBoolean(mContext.getString(R.string.pref_app_analytics_key), enable).apply();
    }

    public boolean isAppAnalyticsEnabled()
    {
        return mPreferences.getBoolean(mContext.getString(R.string.pref_app_analytics_key), mContext.getResources().getBoolean(R.bool.pref_defaultAppAnalytics));
    }
  
    public static void setUserConsentDone(@NonNull Context context, boolean wasShown)
    {
        getSharedPreferences(context).edit().putBoolean(USER_CONSENT_WAS_SHOWN_KEY, wasShown).apply();
    }

    public static boolean isUserConsentDone(Context context)
    {
        // An absent key reads as false, so consent counts as not done until
        // setUserConsentDone(true) is called.
        return getSharedPreferences(context).getBoolean(USER_CONSENT_WAS_SHOWN_KEY, false);
    }
}
