/*
 * Each getter reads, and each setter writes, one key of the private live_chat_pref file. apply
 * writes in the background, but later reads in the same process already see the new value.
 */
package com.telneria.livechat.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The install's uid, whether the intro was seen and whether the policy agreement is still to show.
 */
public class PreferenceHandler {

    private static final String UID = "uid";
    private static final String INTRO = "intro";
    private static final String AGREEMENT = "show_agreement";
    private final SharedPreferences preferences;

    public PreferenceHandler(Context context) {
        preferences = context.getSharedPreferences("live_chat_pref", Context.MODE_PRIVATE);
    }

    public String getUID() {
        // Returns the literal default until setUID runs, so callers can test for it.
        return preferences.getString(UID, "default");
    }

    public void setUID(String uid) {
        preferences.edit().putString(UID, uid).apply();
    }

    public void setIntro(boolean seen) {
        preferences.edit().putBoolean(INTRO, seen).apply();
    }

    public boolean showAgreementDialog() {
        // True until insertAgreement(false) is stored, so a fresh install shows the dialog.
        return preferences.getBoolean(AGREEMENT, true);
    }

    public void insertAgreement(boolean show) {
        preferences.edit().putBoolean(AGREEMENT, show).apply();
    }
}
