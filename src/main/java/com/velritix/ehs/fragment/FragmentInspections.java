/*
 * Shows the list of inspections in a RecyclerView and leaves all data fetching to the host
 * activity, which must implement InspectionListEventListener. On resume and on swipe-refresh the
 * fragment asks the listener for data. The activity answers through setInspectionList,
 * updateInspection, the contractor-map methods and updateCurrentUser, each of which edits
 * inspectionList or contractorMap in place and notifies the adapter built over those same
 * collections. Tapping a row or the add button starts a detail or add screen through the host
 * activity, which has to pass results back to processActivityResult. The add button fades out
 * while the user drags and back in when scrolling stops, but only for inspectors.
 */
package com.velritix.ehs.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velritix.ehs.R;
import com.velritix.ehs.activity.assessment.AddInspectionActivity;
import com.velritix.ehs.activity.assessment.InspectionDetailActivity;
import com.velritix.ehs.activity.assessment.InspectionDetailContractorActivity;
import com.velritix.ehs.other.SimpleDividerItemDecoration;
import com.velritix.ehs.other.User;
import com.velritix.ehs.other.assessment.Inspection;
import com.velritix.ehs.other.assessment.InspectionListRecycleViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentInspections extends Fragment implements  SwipeRefreshLayout.OnRefreshListener
{
    private static final String TAG = FragmentInspections.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private InspectionListRecycleViewAdapter mAdapter;

    /**
     * Request codes passed to the host activity's startActivityForResult; processActivityResult
     * reacts only to LOAD_INSPECTION.
     */
    public static final int LOAD_INSPECTION = 10;
    public static final int ADD_INSPECTION = 11;

    /**
     * Bundle keys: setInspectionList reads the list under DATA_INSPECTION_LIST, and onCreateView
     * reads the user from the fragment arguments under DATA_CURRENT_USER.
     */
    public static final String DATA_INSPECTION_LIST = "dataInspectionList";
    public static final String DATA_CURRENT_USER = "currentUser";

    FloatingActionButton fab;
    private TextView textLoadMoreData;

    User currentUser;
    SwipeRefreshLayout swipeLayout;

    /**
     * Both collections are handed to the adapter in onCreateView and are afterwards only cleared
     * and refilled, never reassigned, so the instances the adapter received stay the ones being
     * updated.
     */
    List<Inspection> inspectionList = new ArrayList<>();
    ArrayMap<String,User> contractorMap = new ArrayMap<>();
    /**
     * Callbacks the host activity must implement; the fragment never loads data itself and expects
     * the activity to call back into the public setters below.
     */
    public interface InspectionListEventListener
    {
        void onEventGetInspectionList();
        void onEventLoadMoreData();
        void onEventGetContractorMap();
        void onEventUpdateUser();
    }
    /**
     * Set in onAttach from the host context; it stays null if the host is not an Activity.
     */
    InspectionListEventListener listener;

    public FragmentInspections()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        Bundle extras = getArguments();
        // The user comes only from the arguments, so the fragment must be created with an
        // arguments Bundle holding DATA_CURRENT_USER; if getArguments() returns null this line
        // throws.
        currentUser = extras.getParcelable(DATA_CURRENT_USER);
        View v = inflater.inflate(R.layout.fragment_inspections, container, false);
        swipeLayout = v.findViewById(R.id.swiperefresh);
        swipeLayout.setOnRefreshListener(this);

        textLoadMoreData = v.findViewById(R.id.textLoadMoreData);
        textLoadMoreData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the prompt right after asking for more; onScrolled shows it again the next
                // time the last row is fully visible.
                listener.onEventLoadMoreData();
                textLoadMoreData.setVisibility(View.GONE);
            }
        });

        mRecyclerView = v.findViewById(R.id.recycleViewInspections);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Dragging hides the add button and coming to rest shows it again; settling after
                // a fling changes nothing, so the button stays hidden until the list stops.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        System.out.println("The RecyclerView is not scrolling");
                        showFAB();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        System.out.println("Scrolling now");
                        hideFAB();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        System.out.println("Scroll Settling");
                        break;
                }
            }

            // Fades in the "load more" prompt once the end of the list is reached
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The cast holds because the layout manager set above is a LinearLayoutManager.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstVisibleItemCount = layoutManager.findFirstCompletelyVisibleItemPosition();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                int lastVisibleItemCount = layoutManager.findLastVisibleItemPosition();
                int lastCompleteVisibleItemCount = layoutManager.findLastCompletelyVisibleItemPosition();
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();

                // Case 1: every row fits on screen, so there is nothing to page in and the prompt
                // stays hidden; e.g. 5 rows with first fully visible 0 and last fully visible 4
                // gives 4 + 1 == 5. With an empty list both positions are -1, so this fails and
                // case 2 matches (0 >= 0).
                if (firstVisibleItemCount == 0 && lastCompleteVisibleItemCount + 1 == totalItemCount)
                {
                    textLoadMoreData.setVisibility(View.GONE);
                }
                else if (lastCompleteVisibleItemCount + 1 >= totalItemCount)
                {
                    // Case 2: the last row is fully visible in a longer list, e.g. 20 rows with
                    // last fully visible 19; the fade-in runs only when the prompt is not already
                    // visible, so repeated scroll events do not restart it.
                    if (textLoadMoreData.getVisibility()!=View.VISIBLE) {
                        textLoadMoreData.setAlpha(0);
                        textLoadMoreData.setVisibility(View.VISIBLE);
                        textLoadMoreData
                                .animate()
                                .alpha(1.0f)
                                .setDuration(500)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        // Pins alpha at full once the fade ends.
                                        textLoadMoreData.setAlpha(1.0f);
                                    }
                                });
                        // Keeps the last row in view as the prompt appears.
                        recyclerView.scrollToPosition(totalItemCount - 1);
                    }
                }
                else if ((firstVisibleItemPosition + visibleItemCount) < totalItemCount ||
                        firstVisibleItemCount == 0)
                {
                    // Case 3: the user has moved away from the end, e.g. first visible 3 plus 8
                    // visible children is 11 < 20 rows, or is back at the top, so the prompt is
                    // hidden.
                    textLoadMoreData.setVisibility(View.GONE);
                }
            }
        });





        // specify an adapter
        mAdapter = new InspectionListRecycleViewAdapter(getActivity(),
                currentUser,inspectionList,contractorMap);
        // Contractors get the contractor detail screen and all other users the standard one; both
        // receive the same bundle built with InspectionDetailActivity's key constants.
        mAdapter.setOnItemClickListener(new InspectionListRecycleViewAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(Inspection currentInspection)
            {
                Intent intent;

                if(currentUser.isContractor()) {
                    intent = new Intent(getActivity(), InspectionDetailContractorActivity.class);
                }
                else {
                    intent = new Intent(getActivity(), InspectionDetailActivity.class);
                }
                Bundle dataToSend = new Bundle();
                dataToSend.putParcelable(InspectionDetailActivity.DATA_CURRENT_USER, currentUser);
                dataToSend.putParcelable(InspectionDetailActivity.DATA_INSPECTION, currentInspection);
                intent.putExtra(InspectionDetailActivity.DATA, dataToSend);

                // Started through the activity rather than the fragment, so the result is
                // delivered to the activity, which has to forward it to processActivityResult.
                getActivity().startActivityForResult(intent,LOAD_INSPECTION);
            }
        });


        mRecyclerView.setAdapter(mAdapter);

        fab = v.findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getActivity(), AddInspectionActivity.class);
                Bundle dataToSend = new Bundle();
                dataToSend.putParcelable(AddInspectionActivity.DATA_CURRENT_USER,currentUser);
                intent.putExtra(AddInspectionActivity.DATA,dataToSend);
                // ADD_INSPECTION results are not handled in processActivityResult; the list is
                // reloaded by onResume when this fragment comes back.
                getActivity().startActivityForResult(intent,ADD_INSPECTION);
            }
        });

        // Starts with the button hidden; it first appears when scrolling stops or when
        // updateCurrentUser runs.
        hideFAB();

        return v;
    }

    @Override
    public void onAttach(Context context)
    {
        Log.d(TAG,"onAttach");
        super.onAttach(context);

        if (context instanceof Activity)
        {
            // The cast throws ClassCastException if the host Activity does not implement
            // InspectionListEventListener.
            listener = (InspectionListEventListener) context;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Assessment List");
    }

    @Override
    public void onRefresh()
    {
        // This method performs the actual data-refresh operation.
        loadData();
    }
    public void stopRefresh()
    {
        swipeLayout.setRefreshing(false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG,"onResume");
        Log.d(TAG,"onEventGetInspectionList");
        // Each resume requests the list, the contractor map and a fresh user, so returning from a
        // detail or add screen reloads everything; the answers come back through the public
        // setters.
        listener.onEventGetInspectionList();
        Log.d(TAG,"onEventGetContractorMap");
        listener.onEventGetContractorMap();
        Log.d(TAG,"onEventUpdateUser");
        listener.onEventUpdateUser();
    }
    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(TAG,"onPause");
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG,"onDestroy");
    }
    @Override
    public void onDetach()
    {
        super.onDetach();
        Log.d(TAG,"onDetach");
    }

    /**
     * Called by the host with its activity results. It reloads only when a LOAD_INSPECTION result
     * is RESULT_OK and its extras hold RESULT_DATA_CHANGED set to true; a missing key, false, a
     * cancel or any other request code leaves the list as it is.
     */
    public void processActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == LOAD_INSPECTION)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                Bundle extras = data.getExtras();
                if (extras != null)
                {
                    if ((extras.containsKey(InspectionDetailActivity.RESULT_DATA_CHANGED))
                            && (extras.getBoolean(InspectionDetailActivity.RESULT_DATA_CHANGED)))
                    {
                        loadData();
                    }
                }
            }
        }
    }

    /**
     * Only asks the host for the list; the swipe spinner is stopped later, in setInspectionList.
     */
    public void loadData()
    {
        Log.d(TAG, "Load data");
        listener.onEventGetInspectionList();
    }

    /**
     * Must run after onCreateView, since it uses fab and mAdapter. The role may have changed, so
     * showFAB checks isInspector again and either fades the button in or hides it.
     */
    public void updateCurrentUser(User updatedUser)
    {
        currentUser = updatedUser;
        showFAB(); //try to show the add button
        mAdapter.updateCurrentUser(currentUser);
    }

    /**
     * Replaces the list contents in place, then stops the swipe spinner and shows the count in the
     * title, e.g. 12 items give "Assessment List (12)".
     */
    public void setInspectionList(Bundle listBundle)
    {
        Log.d(TAG, "setInspectionList");

        if(inspectionList != null)
        {
            inspectionList.clear();
        }

        List<Inspection> data = listBundle.getParcelableArrayList(DATA_INSPECTION_LIST);

        for(Inspection item: data)
        {
            inspectionList.add(item);
        }

        mAdapter.notifyDataSetChanged();
        stopRefresh();
        getActivity().setTitle("Assessment List (" + inspectionList.size()+")");
    }

    /**
     * Replaces only the first entry whose id matches; an inspection with an unknown id is not
     * appended, yet the adapter is still notified.
     */
    public void updateInspection(Inspection inspection)
    {
        Log.d(TAG, "data changed: "+ inspection.getInspectionId()+": "+ inspection.getStatus());

        for(int i=0;(i<inspectionList.size());i++)
        {
            if(inspectionList.get(i).getInspectionId().equals(inspection.getInspectionId()))
            {
                inspectionList.set(i,inspection);
                break;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Copies the entries into the existing map instead of keeping the caller's map, so later
     * changes to newContractorList do not show up here.
     */
    public void updateContractorMap(ArrayMap<String,User> newContractorList)
    {
        contractorMap.clear();

        for(String key: newContractorList.keySet())
        {
            contractorMap.put(key,newContractorList.get(key));
        }

        mAdapter.notifyDataSetChanged();
    }
    public void updateContractor(User contractor)
    {
        // Inserts or replaces, keyed by contractor id.
        contractorMap.put(contractor.getId(),contractor);
        mAdapter.notifyDataSetChanged();
    }
    public void removeContractor(String contractorId)
    {
        // Notifies the adapter only when an entry was actually removed.
        if(contractorMap.containsKey(contractorId))
        {
            contractorMap.remove(contractorId);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Empties both collections; the current user and the button state are left untouched.
     */
    public void clearData()
    {
        inspectionList.clear();
        contractorMap.clear();
        mAdapter.notifyDataSetChanged();
    }

    public void showAdvanceView(boolean show)
    {
        // Does nothing until onCreateView has built the adapter.
        if (mAdapter!=null)
        {
            mAdapter.showAdvanceView(show);
        }
    }

    /**
     * Fades the button out over 200 ms and calls fab.hide() only when the fade ends; the early
     * return skips the fade when the button is already GONE, so repeated drags do not replay it.
     */
    private void hideFAB()
    {
        if(fab.getVisibility()==View.GONE)
        {
            return;
        }

        Log.d(TAG,"HideFAB2");

        AlphaAnimation animation1 = new AlphaAnimation(1f, 0f);
        animation1.setDuration(200);
        animation1.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {}

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationEnd(Animation animation)
            {
                fab.hide();
                Log.d(TAG,"HideFAB3");
            }
        });

        fab.startAnimation(animation1);
    }
    private void showFAB()
    {
        // The role is checked on every call, so a user update that removes the inspector role
        // hides the button at the next scroll stop.
        if(!currentUser.isInspector())
        {
            hideFAB();
            return;
        }

        // Fades in over 200 ms, then fab.show() makes the button visible; the fade plays on each
        // call, even when the button is already showing.
        AlphaAnimation animation1 = new AlphaAnimation(0, 1f);
        animation1.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {}

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationEnd(Animation animation)
            {
                fab.show();
            }
        });
        animation1.setDuration(200);

        fab.startAnimation(animation1);
    }


}
