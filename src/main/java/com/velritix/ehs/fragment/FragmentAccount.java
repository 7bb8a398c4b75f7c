/*
 * Loads the account screen layout and fills its name, email, phone and company boxes from the User
 * passed in the fragment's arguments under DATA_CURRENT_USER. The arguments must be present and
 * hold that User, because onCreateView reads them without a check. The change-password and save
 * buttons are only located. Once the view exists, onViewCreated sets the host activity's title.
 */
package com.velritix.ehs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.velritix.ehs.R;
import com.velritix.ehs.other.User;

public class FragmentAccount extends Fragment {

    private static final String TAG = FragmentAccount.class.getSimpleName();

    // Bundle args
    public static final String DATA_CURRENT_USER = "currentUser";

    // UI variables
    EditText  editTextFirstName, editTextLastName, editTextEmail, editTextPhone, editTextCompany;
    Button buttonChangePassword, buttonSave;


    // Other variables
    User currentUser;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_account, container, false );

        // These lookups run against rootView because the fragment's own view is only attached
        // after onCreateView returns.
        editTextFirstName = (EditText) rootView.findViewById(R.id.firstName);
        editTextLastName = (EditText) rootView.findViewById(R.id.lastName);
        editTextEmail = (EditText) rootView.findViewById(R.id.email);
        editTextPhone = (EditText) rootView.findViewById(R.id.phone);
        editTextCompany = (EditText) rootView.findViewById(R.id.company);

        buttonChangePassword = (Button) rootView.findViewById(R.id.buttonChangePassword);
        buttonSave = (Button) rootView.findViewById(R.id.buttonSave);



        // Get current user from bundle
        currentUser = getArguments().getParcelable(DATA_CURRENT_USER);

        // Show current user data
        editTextFirstName.setText(currentUser.getFirstName());
        editTextLastName.setText(currentUser.getLastName());
        editTextEmail.setText(currentUser.getEmail());
        // The phone is written only when it is non-null; otherwise the box keeps the layout's
        // text, while the other fields take the user's values directly.
        if (currentUser.getPhone() != null) {
            editTextPhone.setText(currentUser.getPhone());
        }
        editTextCompany.setText(currentUser.getCompany());

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This runs after onCreateView, so the title is set again each time the view is recreated.
        getActivity().setTitle("About");
    }
}
