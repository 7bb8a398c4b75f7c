package com.velritix.ehs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.velritix.ehs.R;
import com.velritix.ehs.other.MyUtil;
import com.velritix.ehs.other.User;
import com.velritix.ehs.service.AppService;

/**
 * Signs in by email: the user whose info.email matches is passed on to MainActivity as
 * "currentUser" inside the "data" bundle, with the notification that MainActivity handed on, if any.
 * An empty field or an unknown email keeps this screen.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";

    public static final String DATA = "data";
    public static final String DATA_CURRENT_USER = "currentUser";

    EditText editTextEmail;

    FirebaseFirestore db = FirebaseFirestore.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        editTextEmail = (EditText) findViewById(R.id.email);
    }

    public void onClickLogin(View view) {
        String email = editTextEmail.getText().toString().trim();
        if (email.isEmpty()) {
            MyUtil.getInstance().showToast(this, "Please enter your email");
            return;
        }

        db.collection(getString(R.string.fspath_users))
                .whereEqualTo("info.email", email)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Error getting user.", task.getException());
                            MyUtil.getInstance().showToast(LoginActivity.this, "Unable to sign in, please try again");
                            return;
                        }
                        for (DocumentSnapshot document : task.getResult()) {
                            User user = document.toObject(User.class);
                            user.setId(document.getId());

                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            Bundle data = new Bundle();
                            data.putParcelable(DATA_CURRENT_USER, user);
                            intent.putExtra(DATA, data);
                            intent.putExtra(AppService.NOTIFICATION_INTENT_DATA, getIntent().getBundleExtra(AppService.NOTIFICATION_INTENT_DATA));
                            startActivity(intent);
                            finish();
                            return;
                        }
                        MyUtil.getInstance().showToast(LoginActivity.this, "Unknown email");
                    }
                });
    }
}
