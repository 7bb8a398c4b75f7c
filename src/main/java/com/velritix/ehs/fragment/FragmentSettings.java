/*
 * Shows the settings screen built from R.xml.preferences for the user passed in the fragment
 * arguments. onCreatePreferences reads that user, loads the preferences and wires two clickable
 * entries. Manual image sync opens ResyncDataActivity, and the update check is handed to the host
 * activity through OnSettingsEventListener. Between onResume and onPause the fragment listens for
 * preference changes and sends the Wi-Fi image upload flag out as a local broadcast.
 */
package com.velritix.ehs.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.velritix.ehs.R;
import com.velritix.ehs.activity.ResyncDataActivity;
import com.velritix.ehs.other.MyUtil;
import com.velritix.ehs.other.User;

public class FragmentSettings extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener{
    private static final String TAG = FragmentSettings.class.getSimpleName();

    public static final String KEY_PREF_WIFI_IMAGE_UPLOAD = "key_pref_wifi_image_upload";
    public static final String KEY_PREF_MANUAL_SYNC = "key_pref_manual_sync_images";
    public static final String KEY_PREF_CHECK_APP_UPDATE = "key_pref_check_app_update";
    public static final String DATA_CURRENT_USER = "currentUser";

    SharedPreferences sharedPreferences;

    /**
     * Set in onAttach from the host activity; the update-check click calls it without a null
     * check.
     */
    OnSettingsEventListener listener;

    User currentUser;

    public interface OnSettingsEventListener{
        void onSettingsEventCheckUpdate();
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // The arguments must carry the user under DATA_CURRENT_USER, because the sync click
        // handler reads its roles.
        currentUser = getArguments().getParcelable(DATA_CURRENT_USER);
        addPreferencesFromResource(R.xml.preferences);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        setupButtonListeners();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        getActivity().setTitle("Settings");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            // A host activity that does not implement OnSettingsEventListener makes this cast
            // throw a ClassCastException.
            listener = (OnSettingsEventListener) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Only the Wi-Fi upload key produces a broadcast; changes to any other key are ignored.
        if (s.equals(KEY_PREF_WIFI_IMAGE_UPLOAD)) {
            sendPrefChangedBroadcast(sharedPreferences.getBoolean(KEY_PREF_WIFI_IMAGE_UPLOAD, false));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister the preference change listener
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
    private void sendPrefChangedBroadcast(Boolean prefValue){
        // Receivers registered with LocalBroadcastManager for this action read the new value from
        // the wifiImageUpload extra; the broadcast stays inside this app's process.
        Intent intent = new Intent("com.velritix.ehs.pref_changed");
        intent.putExtra("wifiImageUpload", prefValue);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }


    public static final int RESYNC_DATA = 41;

    private void dispatchResyncDataIntent(){
        // Launch the ResyncDataActivity window
        Intent intent = new Intent(getActivity(), ResyncDataActivity.class);
        Bundle data = new Bundle();
        data.putParcelable(DATA_CURRENT_USER, currentUser);
        intent.putExtra("data", data);
        // The activity starts this, not the fragment, so the result with RESYNC_DATA goes to the
        // activity's onActivityResult.
        getActivity().startActivityForResult(intent, RESYNC_DATA);
    }

    // set up the button listeners
    private void setupButtonListeners(){

        Preference button = findPreference(KEY_PREF_MANUAL_SYNC);
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Only inspectors and contractors may resync; any other user just sees a toast.
                if(currentUser.isInspector() || currentUser.isContractor()) {
                    dispatchResyncDataIntent();
                } else {
                    MyUtil.getInstance().showToast(getActivity(), "This function is only available to inspector and contractor");
                }
                // Returning true marks the click as handled.
                return true;
            }
        });

        button = findPreference(KEY_PREF_CHECK_APP_UPDATE);
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // listener is only set when the fragment is attached to an Activity, so this click
                // needs an Activity host.
                listener.onSettingsEventCheckUpdate();
                return true;
            }
        });
    }

}
