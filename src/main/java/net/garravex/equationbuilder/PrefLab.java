/*
 * Stores the search-field mask and the current filter in the app's default SharedPreferences
 * behind a lazily made single instance. The instance keeps the application context, not the
 * caller's activity.
 */
package net.garravex.equationbuilder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

@SuppressWarnings("WeakerAccess")
public class PrefLab {

    private static final String PREF_SEARCH_FIELDS = "searchFields";
    private static final String PREF_CUR_FILTER = "curFilter";
    private static PrefLab sPrefLab;

    private final SharedPreferences mPreferences;

    static PrefLab get(Context context) {
        if (sPrefLab == null) sPrefLab = new PrefLab(context.getApplicationContext());
        return sPrefLab;
    }

    private PrefLab(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    int getSearchFields() {
        // 7 selects all fields when nothing is stored.
        return mPreferences.getInt(PREF_SEARCH_FIELDS, 7);
    }

    void setSearchFields(int searchFields) {
        mPreferences.edit().putInt(PREF_SEARCH_FIELDS, searchFields).apply();
    }

    String getCurFilter() {
        // null means no filter is saved.
        return mPreferences.getString(PREF_CUR_FILTER, null);
    }

    void setCurFilter(String filter) {
        // apply writes in the background. Passing null removes the key, so getCurFilter returns
        // null again.
        mPreferences.edit().putString(PREF_CUR_FILTER, filter).apply();
    }
}
