package com.pos.driver;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The driver's preferences; changes wait in one editor until apply() writes them.
 */
final class SettingsHelper {
    private SharedPreferences.Editor pending;

    final SharedPreferences preferences;

    SettingsHelper(Context context) {
        this.preferences = context.getSharedPreferences("com.pos.driver", Context.MODE_PRIVATE);
        pending = this.preferences.edit();
    }

    void apply() {
        if (pending != null) {
            pending.apply();
        }
    }
}
