/*
 * Backs the service lock settings: a switch for the lock and a change-password entry, both kept in
 * the app's named preference file. The lock flag and the password are read through Preferences on
 * every change. Any change that needs the password is refused here and passed to
 * AlradexAdmittanceActivity with a request type. onResume then copies the stored flag back onto
 * the switch.
 */
package com.alradex.android.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import com.alradex.android.Preferences;
import com.alradex.android.R;
import com.alradex.android.util.Utils;

/**
 * Switch changes for the lock are checked against the stored password. Setting a password or
 * turning the lock off goes through AlradexAdmittanceActivity.
 */
public class AlradexPasswordSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    view.setBackgroundColor(Utils.getAttrColor(getContext(), android.R.attr.windowBackground));
  }

  @Override public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // Defaults go into the app's named preference file, and the manager is pointed at that same
    // file before the XML is added. The switch therefore reads and writes the stored lock flag
    // there.
    PreferenceManager.setDefaultValues(getContext(), Preferences.getPreferencesName(getContext()), Context.MODE_PRIVATE, R.xml.preferences_service_lock_settings, false);
    getPreferenceManager().setSharedPreferencesName(Preferences.getPreferencesName(getContext()));
    addPreferencesFromResource(R.xml.preferences_service_lock_settings);
    findPreference("change_password").setOnPreferenceClickListener(this);
    needAdmittancePreference = (SwitchPreference) findPreference("__need_admittance__");
    needAdmittancePreference.setOnPreferenceChangeListener(this);
  }

  /**
   * Only the change_password entry has this listener, so any click opens the reset flow.
   */
  @Override public boolean onPreferenceClick(Preference preference) {
    Intent intent = new Intent(getActivity(), AlradexAdmittanceActivity.class);
    intent.putExtra("requestType", AlradexAdmittanceActivity.REQUEST_TYPE_RESET);
    startActivity(intent);
    return true;
  }

  private SwitchPreference needAdmittancePreference;

  /**
   * Returns false to refuse the change in the first two cases. Example: with no stored password,
   * turning the switch on forces it unchecked and opens the new-password flow. With the lock on,
   * turning it off keeps the switch checked and runs the verify flow with requestUnset. With the
   * lock off and a password set, turning it on stores the flag and accepts the change.
   */
  @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
    // A value that is not a Boolean counts as off.
    boolean needAdmittance = (newValue instanceof Boolean) ? (boolean) newValue : false;
    boolean success = false;
    if (TextUtils.isEmpty(Preferences.getAdmittancePassword(getContext()))) {
      needAdmittancePreference.setChecked(true);
      needAdmittancePreference.setChecked(false);
      Intent intent = new Intent(getActivity(), AlradexAdmittanceActivity.class);
      intent.putExtra("requestType", AlradexAdmittanceActivity.REQUEST_TYPE_NEW);
      startActivity(intent);
    } else if (Preferences.getNeedAdmittance(getContext()) && !needAdmittance) {
      needAdmittancePreference.setChecked(false);
      needAdmittancePreference.setChecked(true);
      Intent intent = new Intent(getActivity(), AlradexAdmittanceActivity.class);
      intent.putExtra("requestType", AlradexAdmittanceActivity.REQUEST_TYPE_VERIFY);
      intent.putExtra("requestUnset", true);
      startActivity(intent);
    } else if (!Preferences.getNeedAdmittance(getContext()) && needAdmittance) {
      Preferences.setNeedAdmittance(getContext(), true);
      success = true;
    } else {
      success = true;
    }
    return success;
  }

  @Override public void onResume() {
    super.onResume();
    // Resyncs the switch from the stored value whenever the screen returns, since the rejected
    // changes above leave saving to AlradexAdmittanceActivity.
    needAdmittancePreference.setChecked(Preferences.getNeedAdmittance(getContext()));
  }
}
