/*
 * Inflates a fixed layout with no data, arguments or listeners, and sets the host activity's title
 * once the view exists.
 */
package com.velritix.ehs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velritix.ehs.R;

public class FragmentPQSHInspections extends Fragment
{
    private static final String TAG = FragmentAccount.class.getSimpleName();

    public static final String DATA_CURRENT_USER = "currentUser";

    public FragmentPQSHInspections()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pqsh_inspection, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Set in onViewCreated, when the fragment is attached and getActivity() returns the host.
        getActivity().setTitle("Inspection List");
    }
}
