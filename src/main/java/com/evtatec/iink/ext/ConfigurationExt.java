package com.evtatec.iink.ext;

import android.content.Context;

import com.evtatec.calculator.R;

/**
 * Settings that are both user preferences and engine configuration keys.
 */
public final class ConfigurationExt {

    private ConfigurationExt() {
    }

    /**
     * The preference keys replayed into the engine configuration at start-up.
     */
    public static String[] getAllUserSettingsKeys(Context context) {
        return new String[]{
                context.getString(R.string.pref_decimals_shown_key),
                context.getString(R.string.pref_approximation_key),
                context.getString(R.string.pref_angle_unit_key),
                context.getString(R.string.pref_fraction_mode_key)
        };
    }
}
