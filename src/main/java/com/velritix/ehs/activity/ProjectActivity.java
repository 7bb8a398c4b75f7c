package com.velritix.ehs.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velritix.ehs.R;
import com.velritix.ehs.other.Project;

/**
 * Shows the project passed under DATA, a bundle that holds the Project under the same key.
 */
public class ProjectActivity extends AppCompatActivity {

    public static final String DATA = "project";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project);

        Project project = getIntent().getBundleExtra(DATA).getParcelable(DATA);
        setTitle(project.getProjectName());
        ((TextView) findViewById(R.id.projectName)).setText(project.getProjectName());
    }
}
