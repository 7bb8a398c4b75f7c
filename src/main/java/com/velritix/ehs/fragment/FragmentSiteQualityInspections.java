/*
 * Shows the RFI list of site quality inspections in a RecyclerView and gets its data from the host
 * activity through SiteQualityInspectionListEventListener. loadData only sends a request. The list
 * and contractor data arrive through the public setters, which change siteQualityInspectionList
 * and contractorMap in place and then call notifyDataSetChanged. When the arguments name an rfi,
 * each delivered list is searched for it and the view smooth-scrolls to it 500 ms later; once a
 * scroll ends with that row visible, the id is dropped and the host is told. The add button is
 * kept for contractors and isSho users and fades out while the list is dragged.
 */
package com.velritix.ehs.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velritix.ehs.R;
import com.velritix.ehs.activity.siteQualityInspection.AddSiteQualityInspectionActivity;
import com.velritix.ehs.activity.siteQualityInspection.SiteQualityInspectionDetailActivity;
import com.velritix.ehs.other.SimpleDividerItemDecoration;
import com.velritix.ehs.other.User;
import com.velritix.ehs.other.siteQualityInspection.SiteQualityInspection;
import com.velritix.ehs.other.siteQualityInspection.SiteQualityInspectionListRecycleViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentSiteQualityInspections extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = FragmentSiteQualityInspections.class.getSimpleName();
    /**
     * Request codes for the detail and add screens. The activity starts both screens, so the
     * results go to the activity's onActivityResult.
     */
    public static final int LOAD_INSPECTION = 20, ADD_INSPECTION = 21;
    public static final String DATA_INSPECTION_LIST = "dataInspectionList";
    public static final String DATA_LIST_FILTERED = "listFiltered";
    public static final String DATA_SCROLL_TO_RFI_ID = "scrollToRfiId";

    public static final String DATA_CURRENT_USER = "currentUser";

    FloatingActionButton fab;
    SwipeRefreshLayout swipeLayout;
    List<SiteQualityInspection> siteQualityInspectionList = new ArrayList<SiteQualityInspection>();
    SiteQualityInspectionListEventListener listener;
    ArrayMap<String, User> contractorMap = new ArrayMap<>();

    private RecyclerView mRecyclerView;
    private SiteQualityInspectionListRecycleViewAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Static so the saved scroll state outlives this fragment instance; the next instance restores
     * it in onResume.
     */
    private static Bundle mBundleRecyclerViewState;
    private final String KEY_RECYCLER_STATE = "recycler_state";

    /**
     * True for contractors and isSho users. showFAB checks it, so scrolling never shows the button
     * to anyone else.
     */
    boolean bShowFAB = false;
    /**
     * Cleared once the scroll target has been seen on screen, which stops later deliveries from
     * scrolling again.
     */
    String scrollToRfiId = null;
    Handler scrollHandler = new Handler();
    /**
     * Index of scrollToRfiId in the most recently delivered list, or -1 when the rfi is not in
     * that list.
     */
    int scrollToPos = 0;

    Runnable scrollRunnable;

    User currentUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_site_quality_inspections,
                container, false);

        // The arguments must hold the user; it decides the add button's visibility and is passed
        // to the adapter and to each activity launched from here.
        currentUser = getArguments().getParcelable(DATA_CURRENT_USER);

        // get the rfiId passed to us; if passed, we will scroll to this rfi
        scrollToRfiId = getArguments().getString(DATA_SCROLL_TO_RFI_ID);

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        swipeLayout.setOnRefreshListener(this);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycleViewSiteQualityInspections);
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter is given the list and map fields themselves; later updates change them in
        // place and only notify.
        mAdapter = new SiteQualityInspectionListRecycleViewAdapter(getActivity(), siteQualityInspectionList, currentUser,
                contractorMap);

        mAdapter.setOnItemClickListener(new SiteQualityInspectionListRecycleViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(SiteQualityInspection inspection) {
                Intent intent = new Intent(getActivity(), SiteQualityInspectionDetailActivity.class);
                Bundle data = new Bundle();
                data.putParcelable(DATA_CURRENT_USER, currentUser);
                data.putParcelable("currentSiteQualityInspection", inspection);
                intent.putExtra("data", data);
                getActivity().startActivityForResult(intent, LOAD_INSPECTION);
            }
        });

        mRecyclerView.setAdapter(mAdapter);

        // Dragging fades the add button out and coming to rest fades it back in; settling leaves
        // it as it is.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                switch(newState)
                {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        System.out.println("Scrolling now");
                        // Hide the FAB
                        hideFAB();

                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        System.out.println("The RecyclerView is not scrolling");
                        // Show the FAB
                        showFAB();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        System.out.println("Scroll Settling");
                        break;
                }
            }
        });

        // add inspection button
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddSiteQualityInspectionActivity.class);
                Bundle data = new Bundle();
                data.putParcelable(AddSiteQualityInspectionActivity.DATA_CURRENT_USER, currentUser);
                intent.putExtra(AddSiteQualityInspectionActivity.DATA, data);
                getActivity().startActivityForResult(intent, ADD_INSPECTION);
            }
        });
        // Only contractors and isSho users may add inspections.
        if (currentUser.isContractor()||currentUser.isSho()) {
            bShowFAB = true;
        }else{
            bShowFAB = false;
        }
        if (bShowFAB){
            fab.show();
        }else{
            fab.hide();
        }

        // The host answers this request; onResume asks again each time the fragment comes back to
        // the foreground.
        loadData();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach");

        super.onAttach(context);
        if (context instanceof Activity){
            // The host activity must implement SiteQualityInspectionListEventListener, or this
            // cast throws. loadData, onResume and the scroll listener all call listener without a
            // null check.
            listener = (SiteQualityInspectionListEventListener) context;
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        getActivity().setTitle("RFI List");
    }

    @Override
    public void onRefresh() {
        // The spinner keeps running until setSiteQualityInspectionList calls stopRefresh.
        loadData();
    }

    public void stopRefresh(){
        swipeLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        loadData();

        // retrieve recycler view position
        if (mBundleRecyclerViewState != null) {
            // The bundle exists only after an onPause of this instance or an earlier one, since
            // the field is static.
            Parcelable listState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
            mRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }

        listener.onEventGetSiteQualityInspectionList();
        // get contractors
        listener.onEventGetContractorMap();

    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");

        // save RecyclerView state
        mBundleRecyclerViewState = new Bundle();
        // Saves the layout manager state, including the scroll position, on every pause so that
        // onResume can reapply it.
        Parcelable listState = mRecyclerView.getLayoutManager().onSaveInstanceState();
        mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, listState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // A scroll still pending would run on this fragment's old list view.
        scrollHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
    }

    // ask the activity for the inspection list
    public void loadData() {

        Log.d(TAG, "Load data");
        listener.onEventGetSiteQualityInspectionList();
    }

    // clear the list shown on the UI
    public void clearData() {
        siteQualityInspectionList.clear();
        mAdapter.notifyDataSetChanged();
    }

    // load the received list into the recycler view
    public void setSiteQualityInspectionList(Bundle data) {
        Log.d(TAG, "setSiteQualityInspectionList");

        // The list is emptied and refilled in place rather than replaced, so the adapter keeps
        // working on the same object.
        if (siteQualityInspectionList != null) {
            siteQualityInspectionList.clear();
        }

        List<SiteQualityInspection> inspectionList = data.getParcelableArrayList(DATA_INSPECTION_LIST);
        boolean listFiltered = data.getBoolean(DATA_LIST_FILTERED);

        int i = 0;
        // -1 until the rfi is found in this list.
        scrollToPos = -1;

        // If the id occurs more than once, the last match sets scrollToPos. For example, with the
        // target at indices 3 and 7, scrollToPos ends as 7.
        for(SiteQualityInspection inspection:inspectionList){
            siteQualityInspectionList.add(inspection);

            // find pos of the rfi we need to scroll to
            if (scrollToRfiId != null && inspection.getId().equals(scrollToRfiId)){
                scrollToPos = i;
            }
            ++i;
        }

        Log.d(TAG, "Scroll to pos: "+scrollToRfiId+" : "+scrollToPos);
        mAdapter.notifyDataSetChanged();
        // Ends the swipe spinner that onRefresh started, because the data arrives here and not
        // during onRefresh.
        stopRefresh();

        // For 12 inspections from a filtered query the title reads "RFI List (12) - Filtered".
        String title = "RFI List ("+siteQualityInspectionList.size()+")";
        if (listFiltered){
            title +=" - Filtered";
        }
        getActivity().setTitle(title);

        // scroll to RFIId if passed and retrieved
        scrollHandler.removeCallbacksAndMessages(null);
        // The removeCallbacksAndMessages(null) above drops any scroll still pending from an
        // earlier delivery. Only the latest position is scrolled to, 500 ms after a delivery that
        // holds the rfi.
        if (scrollToRfiId != null && scrollToPos >= 0){
            scrollRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Scrolling to: " + scrollToRfiId + " : "+scrollToPos);
                    // Removing the listener before adding it keeps onScrollListener registered
                    // only once, even if an earlier run never reached an idle state.
                    mRecyclerView.removeOnScrollListener(onScrollListener);
                    mRecyclerView.addOnScrollListener(onScrollListener);
                    // A smooth scroll ends in SCROLL_STATE_IDLE, where onScrollListener checks
                    // whether the target row is on screen.
                    mRecyclerView.smoothScrollToPosition(scrollToPos);
                }
            };
            Log.d(TAG, "Scroll to: "+scrollToRfiId+" : "+scrollToPos);
            scrollHandler.postDelayed(scrollRunnable, 500);
        }
    }

    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            switch (newState){
                case RecyclerView.SCROLL_STATE_IDLE:
                    // The listener detaches at the first idle state, so each posted scroll is
                    // checked only once.
                    recyclerView.removeOnScrollListener(this);
                    // check if scrollPos is visible
                    LinearLayoutManager manager = (LinearLayoutManager)mRecyclerView.getLayoutManager();
                    int first = manager.findFirstVisibleItemPosition();
                    int last = manager.findLastVisibleItemPosition();
                    Log.d(TAG, "Scroll complete: "+first+", "+last);

                    // Visible means first <= scrollToPos <= last. For example, target 12 with rows
                    // 8 to 14 on screen counts as visible, so the id is cleared and the host is
                    // told. If the row is off screen, the id stays and the next delivery scrolls
                    // again.
                    if (scrollToPos == first || scrollToPos == last || (scrollToPos > first && scrollToPos < last)){
                        scrollToRfiId = null;
                        listener.onEventClearScrollToRfiId();
                    }
                    break;
            }
        }
    };

    // replace the matching inspection and refresh the list
    public void updateSiteQualityInspection(SiteQualityInspection siteQualityInspection) {
        Log.d(TAG, "data changed: "+siteQualityInspection.getId()+": "+siteQualityInspection.getStatus());
        // Replaces the first entry with the same id. If no entry matches, the list is unchanged
        // but the adapter is still refreshed.
        for (int i = 0; i < siteQualityInspectionList.size(); i++) {
            if (siteQualityInspectionList.get(i).getId().equals(siteQualityInspection.getId())) {
                siteQualityInspectionList.set(i, siteQualityInspection);
                break;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    //===============================================================================================================
    // get contractor info
    //===============================================================================================================

    // update the contractor map with response
    public void updateContractorMap(ArrayMap<String, User> contractorMap){
        // Entries are copied into the existing map instead of replacing the field, so the map
        // object given to the adapter in onCreateView stays the one that is updated.
        this.contractorMap.clear();
        for (String key: contractorMap.keySet()){
            this.contractorMap.put(key, contractorMap.get(key));
        }
        // update the adapter
        mAdapter.notifyDataSetChanged();
    }

    public void updateContractor(User contractor){
        // Adds the entry, or overwrites the one already stored under the contractor's id.
        contractorMap.put(contractor.getId(), contractor);
        mAdapter.notifyDataSetChanged();
    }

    public void removeContractor(String id){
        // The adapter is refreshed only when an entry was actually removed.
        if (contractorMap.containsKey(id)){
            contractorMap.remove(id);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void processActivityResult(int requestCode, int resultCode, Intent data){
    }

    /**
     * Implemented by the host activity. The first two methods ask it for data; the third reports
     * that the scroll target was shown on screen.
     */
    public interface SiteQualityInspectionListEventListener{
        void onEventGetSiteQualityInspectionList();
        void onEventGetContractorMap();
        void onEventClearScrollToRfiId();
    }

    //===============================================================================================================
    // FAB hide/show animation
    //===============================================================================================================
    private void hideFAB() {
        // The button is already hidden, so no fade is started.
        if (fab.getVisibility() == View.GONE) {
            return;
        }

        Log.d(TAG, "HideFAB2");

        // Fades from full to zero opacity over 200 ms, then hides the button when the animation
        // ends.
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0f);
        anim.setDuration(200);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fab.hide();
                Log.d(TAG, "HideFAB3");
            }
        });
        fab.startAnimation(anim);
    }

    private void showFAB() {
        // if the FAB was not meant to be visible, we don't need to show it
        if (!bShowFAB){
            return;
        }

        // Fades from zero to full opacity over 200 ms, then calls show when the animation ends.
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1f);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fab.show();
            }
        });
        anim.setDuration(200);
        fab.startAnimation(anim);
    }
}
