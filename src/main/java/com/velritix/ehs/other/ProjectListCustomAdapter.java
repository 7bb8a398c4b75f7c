/*
 * Shows each project as a single text row.
 */
package com.velritix.ehs.other;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Lists projects by name, one row each.
 */
public class ProjectListCustomAdapter extends ArrayAdapter<Project> {
    public ProjectListCustomAdapter(Context context, List<Project> projects) {
        // The built-in one-text-view layout displays each item's toString, which for a Project is
        // its name.
        super(context, android.R.layout.simple_list_item_1, projects);
    }
}
