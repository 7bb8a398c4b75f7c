/*
 * Shows a pull-to-refresh list of ten generated projects and opens ProjectActivity for the tapped
 * one. Both onCreateView and onRefresh go through loadData, which empties the projects list,
 * refills it through createData and installs a fresh adapter over it. The click handler reads from
 * that same projects list by position.
 */
package com.velritix.ehs.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velritix.ehs.R;
import com.velritix.ehs.activity.ProjectActivity;
import com.velritix.ehs.other.Project;
import com.velritix.ehs.other.ProjectListCustomAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FragmentProjects extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    public static int LOAD_PROJECT;
    SwipeRefreshLayout swipeLayout;
    ListView listViewProject;

    List<Project> projects = new ArrayList<Project>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_projects,
                container, false);

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        swipeLayout.setOnRefreshListener(this);

        listViewProject = (ListView) rootView.findViewById(R.id.listViewProjects);
        listViewProject.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped project is put in a Bundle under ProjectActivity.DATA, and that
                // Bundle is put in the intent under the same key.
                Intent intent = new Intent(getActivity(), ProjectActivity.class);
                Bundle data = new Bundle();
                data.putParcelable(ProjectActivity.DATA, projects.get(i));
                intent.putExtra(ProjectActivity.DATA, data);
                startActivityForResult(intent, LOAD_PROJECT);
            }
        });

        loadData();

        return rootView;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        getActivity().setTitle("Projects List");
    }


    @Override
    public void onRefresh() {
        loadData();
        // Loading here is synchronous, so the spinner can be stopped as soon as loadData returns.
        stopRefresh();
    }

    public void stopRefresh(){
        swipeLayout.setRefreshing(false);
    }

    public void loadData(){
        if(projects != null){
            projects.clear();
        }
        createData();
        // A new adapter is built on every load instead of notifying the previous one.
        ProjectListCustomAdapter adapter = new ProjectListCustomAdapter(getActivity(), projects);
        listViewProject.setAdapter(adapter);
    }

    private void createData(){
        for (int i = 0; i < 10; i++) {
            Project p = new Project();
            // Ids count from zero and names from one. For i = 0 the id is "Project 0" and the name
            // is "Project 1", up to "Project 9" and "Project 10".
            p.setId("Project "+String.format(Locale.US, "%d", i));
            p.setProjectName("Project "+Integer.toString(i + 1));
            projects.add(p);
        }
    }
}
