/*
 * Shows the installed app version next to the latest version supplied in the fragment arguments.
 * The update button is enabled only when the two differ. The installed version falls back to
 * "DEMO" when the package lookup throws NameNotFoundException.
 */
package com.velritix.ehs.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velritix.ehs.R;

public class FragmentUpdateApp extends Fragment {

    public static final String LATEST_APP_VERSION = "latestAppVersion";

    TextView versionText, latestVersionText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        String appVersion = "DEMO";
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Without a LATEST_APP_VERSION argument, the latest version equals the installed one, so
        // the button ends up disabled.
        String latestVersion = appVersion;
        if (getArguments().containsKey(LATEST_APP_VERSION)){
            latestVersion = getArguments().getString(LATEST_APP_VERSION);
        }

        View view = inflater.inflate(R.layout.fragment_update_app, container, false);

        versionText = (TextView) view.findViewById(R.id.appName);
        latestVersionText = (TextView) view.findViewById(R.id.latestAppVersion);

        versionText.setText(appVersion);
        latestVersionText.setText(latestVersion);

        Button button = (Button) view.findViewById(R.id.buttonUpdateApp);
        // This is a plain string comparison: "1.2" and "1.2.0" count as different, so the button
        // stays enabled.
        if (appVersion.equals(latestVersion)){
            button.setEnabled(false);
        }

        return view;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        getActivity().setTitle("Update App");
    }
}
