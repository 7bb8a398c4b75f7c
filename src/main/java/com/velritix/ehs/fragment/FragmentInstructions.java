/*
 * Shows the list of instructions in a RecyclerView fed by the host activity, which must implement
 * InstructionListEventListener. On resume and on swipe-refresh the fragment asks the listener for
 * the list. The activity answers through setInstructionList or updateInstruction, which edit
 * instructionList in place and notify the adapter built over it. The add button is allowed only
 * for manager, QA or SHO users, decided once in onCreateView, and otherwise follows scrolling like
 * a fade-out on drag and fade-in at rest. The scroll position is saved in onPause and restored in
 * onResume through a static bundle.
 */
package com.velritix.ehs.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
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
import com.velritix.ehs.activity.instruction.AddInstructionActivity;
import com.velritix.ehs.activity.instruction.InstructionDetailActivity;
import com.velritix.ehs.other.SimpleDividerItemDecoration;
import com.velritix.ehs.other.User;
import com.velritix.ehs.other.instruction.Instruction;
import com.velritix.ehs.other.instruction.InstructionListRecycleViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentInstructions extends Fragment implements SwipeRefreshLayout.OnRefreshListener
{
    private static final String TAG = FragmentInstructions.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private InstructionListRecycleViewAdapter mAdapter;

    /**
     * Request codes for the host activity's startActivityForResult; processActivityResult ignores
     * both.
     */
    public static final int LOAD_INSTRUCTION = 30;
    public static final int ADD_INSTRUCTION = 31;


    public static final String DATA_INSTRUCTION_LIST = "dataInstructionList";
    public static final String DATA_CURRENT_USER = "currentUser";


    FloatingActionButton fab;

    User currentUser;
    SwipeRefreshLayout swipeLayout;

    List<Instruction> instructionList = new ArrayList<>();

    /**
     * Set once in onCreateView from the user's roles and read by showFAB, so later role changes
     * are not picked up.
     */
    boolean bShowFAB = false;


    public interface InstructionListEventListener
    {
        void onEventGetInstructionList();
    }
    /**
     * Set in onAttach; it stays null if the host is not an Activity.
     */
    InstructionListEventListener listener;

    public FragmentInstructions()
    {

    }

    /**
     * Static, so the saved scroll state outlives this instance and is shared by every
     * FragmentInstructions; a new instance restores the position the previous one saved.
     */
    private static Bundle mBundleRecyclerViewState;
    private final String KEY_RECYCLER_STATE = "recycler_state";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        Bundle extras = getArguments();
        // Arguments holding DATA_CURRENT_USER are required, since the role checks below use the
        // user.
        currentUser = extras.getParcelable(DATA_CURRENT_USER);
        View v = inflater.inflate(R.layout.fragment_instructions, container, false);
        swipeLayout = v.findViewById(R.id.swiperefresh);
        swipeLayout.setOnRefreshListener(this);


        mRecyclerView = v.findViewById(R.id.recycleViewInstructions);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);


        // specify an adapter
        mAdapter = new InstructionListRecycleViewAdapter(getActivity(),instructionList,currentUser);
        mAdapter.setOnItemClickListener(new InstructionListRecycleViewAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(Instruction instruction)
            {
                Intent intent = new Intent(getActivity(), InstructionDetailActivity.class);
                Bundle dataToSend = new Bundle();
                // Plain string keys are used here, unlike the add flow, which uses
                // AddInstructionActivity's constants.
                dataToSend.putParcelable("currentUser", currentUser);
                dataToSend.putParcelable("currentInstruction", instruction);
                intent.putExtra("data", dataToSend);
                // Started through the activity, so the result goes to the activity;
                // processActivityResult does nothing with it, and the reload in onResume refreshes
                // the list.
                getActivity().startActivityForResult(intent,LOAD_INSTRUCTION);
            }
        });

        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Dragging hides the button and idle shows it, subject to bShowFAB; settling
                // leaves it as it is.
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
        });

        fab = v.findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AddInstructionActivity.class);
                Bundle dataToSend = new Bundle();
                dataToSend.putParcelable(AddInstructionActivity.DATA_CURRENT_USER,currentUser);
                intent.putExtra(AddInstructionActivity.DATA,dataToSend);
                getActivity().startActivityForResult(intent,ADD_INSTRUCTION);
            }
        });

        // Managers, QA and SHO users may add instructions; for everyone else the button starts
        // hidden and showFAB keeps it hidden.
        if(currentUser.isManager()|| currentUser.isQA() || currentUser.isSho())
        {
            bShowFAB = true;
        }
        else
        {
            bShowFAB = false;
        }

        if(bShowFAB)
        {
            fab.show();
        }
        else
        {
            fab.hide();
        }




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
            // InstructionListEventListener.
            listener = (InstructionListEventListener) context;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Inspection List");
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

        // Restores the position saved by the last onPause before asking for fresh data; the bundle
        // is null only until the first pause in the process.
        if (mBundleRecyclerViewState != null) {
            Parcelable listState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);

            mRecyclerView.getLayoutManager().onRestoreInstanceState(listState);

        }

        // Reloads on each resume, including after returning from the detail or add screens.
        listener.onEventGetInstructionList();
    }
    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(TAG,"onPause");

        // Overwrites the static bundle with the layout manager's current state on every pause.
        mBundleRecyclerViewState = new Bundle();
        Parcelable listState = mRecyclerView.getLayoutManager().onSaveInstanceState();
        mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, listState);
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
     * Results for LOAD_INSTRUCTION and ADD_INSTRUCTION are ignored; the reload in onResume covers
     * both.
     */
    public void processActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    public void loadData()
    {
        Log.d(TAG, "Load data");
        listener.onEventGetInstructionList();
    }


    /**
     * Clears, refills and notifies in place, then stops the spinner and sets the title with the
     * count, e.g. 7 items give "Inspection List (7)".
     */
    public void setInstructionList(Bundle listBundle)
    {
        Log.d(TAG, "setInstructionList");

        if(instructionList != null)
        {
            instructionList.clear();
        }

        List<Instruction> data = listBundle.getParcelableArrayList(DATA_INSTRUCTION_LIST);
        // With no list in the bundle, the rows stay cleared and the spinner stops. The title is
        // left as it was.
        if (data == null)
        {
            mAdapter.notifyDataSetChanged();
            stopRefresh();
            return;
        }

        for(Instruction item: data)
        {
            instructionList.add(item);
        }

        mAdapter.notifyDataSetChanged();
        stopRefresh();
        getActivity().setTitle("Inspection List (" + instructionList.size()+")");
    }

    /**
     * Replaces the first entry with the same id; unknown ids are not added, though the adapter is
     * still notified.
     */
    public void updateInstruction(Instruction instruction)
    {
        for(int i=0;(i<instructionList.size());i++)
        {
            if(instructionList.get(i).getInstructionId().equals(instruction.getInstructionId()))
            {
                instructionList.set(i,instruction);
                break;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    public void clearData()
    {
        instructionList.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Fades the button out over 200 ms before hiding it; the fade is skipped when the button is
     * already GONE.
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
    /**
     * When bShowFAB is false the button is hidden with no fade; otherwise it fades in over 200 ms
     * and is shown when the fade ends.
     */
    private void showFAB()
    {
        if(!bShowFAB)
        {
            fab.hide();
            return;
        }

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
