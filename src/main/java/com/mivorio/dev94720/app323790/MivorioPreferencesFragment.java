/*
 * A preference screen fragment whose onCreatePreferences adds no preferences.
 */
package com.mivorio.dev94720.app323790;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
  @Override
  public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
  }
}
