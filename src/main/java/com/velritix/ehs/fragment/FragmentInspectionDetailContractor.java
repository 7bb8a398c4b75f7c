/*
 * A fragment that shows a submitted inspection as a summary header above a list of the checklist
 * subfields that have non-compliance. The host Activity must implement
 * OnInspectionSubfieldSelectedListener. onAttach loads saved preferences, and onCreateView reads
 * the argument bundle, builds the views, then asks the host to supply data. The host answers
 * through loadData, which fills the header and calls loadTemplate, and through updateInspector.
 * loadTemplate parses a template JSON file, keeps only the subfields the current inspection marks
 * as non-compliant, and refills the list the RecyclerView adapter shares. The summary's
 * visibility, the area list and the current area are saved to default SharedPreferences on detach.
 */
package com.velritix.ehs.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velritix.ehs.R;
import com.velritix.ehs.other.MyUtil;
import com.velritix.ehs.other.SimpleDividerItemDecoration;
import com.velritix.ehs.other.User;
import com.velritix.ehs.other.assessment.Inspection;
import com.velritix.ehs.other.assessment.InspectionChecklistSubfield;
import com.velritix.ehs.other.assessment.InspectionSubfieldListRecycleViewAdapter;
import com.velritix.ehs.other.assessment.TemplateChecklistSubfield;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentInspectionDetailContractor extends Fragment {
    public static final String DATA_CURRENT_USER = "currentUser";
    public static final String DATA_ENABLE_EDITING = "enableEditing";
    public static final String DATA_SHOW_SUMMARY = "showSummary";
    /**
     * Holds the same string as DATA_SHOW_SUMMARY, but this key is for SharedPreferences, not the
     * argument bundle.
     */
    public static final String PREF_KEY_SHOW_SUMMARY = "showSummary";
    public static final String PREF_KEY_CURRENT_AREA = "currentArea";
    public static final String PREF_KEY_AREA_LIST = "areaList";

    public static final String TAG = FragmentInspectionDetailContractor.class.getSimpleName();

    // Data storage
    public interface OnInspectionSubfieldSelectedListener {
        /**
         * Called with the tapped row's subfield, forwarded from the adapter's click listener.
         */
        void onInspectionSubfieldSelected(TemplateChecklistSubfield subfield);
        /**
         * Called from onCreateView after setupUI, so any updateInspector reply finds the inspector
         * views already bound.
         */
        void onRequestInspectorInfo();
        /**
         * Also called after setupUI, because loadData writes to views that exist only once setupUI
         * has run.
         */
        void onLoadFragmentInspectionDetailContractorData();
    }

    /**
     * Set only when the attaching context is an Activity; the cast throws ClassCastException if
     * that Activity does not implement the interface.
     */
    OnInspectionSubfieldSelectedListener listener;
    Inspection currentInspection;

    String templatePath;
    /**
     * The same list instance is handed to the adapter in setupUI. loadTemplate clears and refills
     * it in place, so the adapter sees changes after notifyDataSetChanged.
     */
    List<TemplateChecklistSubfield> subfieldList = new ArrayList<>();
    /**
     * Set true only after a template has been fully walked without a JSONException.
     */
    boolean isTemplateLoaded = false;

    // Data components
    User currentUser;
    User currentInspector;

    boolean enableEditing = false;
    /**
     * Starts true, is overwritten from preferences in onAttach, then from arguments in
     * onCreateView, so an explicit argument wins over the saved value.
     */
    boolean isShowSummary = true;

    // Preference Data
    LinkedList<String> areaList = new LinkedList<>();
    String currentArea;

    Context mContext;
    LinearLayout checklistItemLinearLayout;
    // UI component
    FrameLayout summaryLayout;
    TextView inspectionDateSubmittedText;
    LinearLayout inspectionSubfieldsLayout;
    TextView inspectionTownshipName;
    TextView inspectionProjectName;
    TextView inspectionInspectorName;
    TextView inspectionInspectorPhone;
    TextView inspectionInspectorEmail;
    TextView inspectionChecklistTemplateName;
    TextView inspectionScoreText;
    TextView inspectionScoreRatioText;

    // Inner Functions
    void loadPreference(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Reset before reading, so an absent key yields an empty list instead of keeping older
        // contents.
        areaList = new LinkedList<>();
        Gson gson = new Gson();

        String json = pref.getString(PREF_KEY_AREA_LIST, "");
        if(!json.equals(""))
        {
            // The TypeToken keeps the generic type, so Gson rebuilds a LinkedList of String from
            // the JSON array that savePreference wrote.
            areaList = gson.fromJson(json, new TypeToken<LinkedList<String>>(){}.getType());
        }
        currentArea = pref.getString(PREF_KEY_CURRENT_AREA, "");

        isShowSummary = pref.getBoolean(PREF_KEY_SHOW_SUMMARY, true);
    }

    void savePreference(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        Gson gson = new Gson();
        // Gson writes the list as a JSON array, the shape loadPreference expects when it reads it
        // back.
        String json = gson.toJson(areaList);
        editor.putString(PREF_KEY_AREA_LIST, json);
        editor.putString(PREF_KEY_CURRENT_AREA, currentArea);
        editor.putBoolean(PREF_KEY_SHOW_SUMMARY, isShowSummary);
        // apply() writes asynchronously and reports no result.
        editor.apply();
    }
    // Adapter object
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    InspectionSubfieldListRecycleViewAdapter mAdapter;

    // Mandatory to have blank constructor
    public FragmentInspectionDetailContractor() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_inspection_detail_contractor, container, false);

        // onAttach runs before onCreateView, so these argument values replace what loadPreference
        // set.
        if(getArguments().containsKey(DATA_SHOW_SUMMARY))
        {
            isShowSummary = getArguments().getBoolean(DATA_SHOW_SUMMARY);
        }

        if(getArguments().containsKey(DATA_ENABLE_EDITING))
        {
            enableEditing = getArguments().getBoolean(DATA_ENABLE_EDITING);
        }

        if(getArguments().containsKey(DATA_CURRENT_USER))
        {
            currentUser = getArguments().getParcelable(DATA_CURRENT_USER);
        }

        // Clear bundle data after loaded into variables
        getArguments().clear();

        // Views must be bound before the listener calls below, since the host's replies write into
        // them.
        setupUI(view);

        listener.onLoadFragmentInspectionDetailContractorData();
        listener.onRequestInspectorInfo();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach");
        super.onAttach(context);

        mContext = context;
        if(context instanceof Activity)
            listener = (OnInspectionSubfieldSelectedListener)context;

        // Loaded here rather than in onCreateView so isShowSummary is known before setupUI decides
        // how to show the summary.
        loadPreference(mContext);
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
        // save preferences
        savePreference(mContext);
    }

    private void setupUI(View view)
    {
        this.summaryLayout = (FrameLayout) view.findViewById(R.id.layoutSummary);
        // Hiding skips the animation here; opening still fades in from transparent.
        if(isShowSummary)
        {
            openSummary();
        }
        else
        {
            closeSummary(false);
        }
        inspectionSubfieldsLayout = (LinearLayout) view.findViewById(R.id.layoutInspectionSubfields);
        inspectionDateSubmittedText = (TextView) view.findViewById(R.id.date);
        inspectionTownshipName = (TextView)view.findViewById(R.id.townshipName);
        inspectionProjectName = (TextView)view.findViewById(R.id.projectName);
        inspectionInspectorName = (TextView)view.findViewById(R.id.inspectorName);
        inspectionInspectorPhone = (TextView)view.findViewById(R.id.inspectorPhone);
        inspectionInspectorEmail = (TextView)view.findViewById(R.id.inspectorEmail);
        inspectionChecklistTemplateName = (TextView)view.findViewById(R.id.checkListTemplateName);
        inspectionScoreText = (TextView)view.findViewById(R.id.score);
        inspectionScoreRatioText = (TextView)view.findViewById(R.id.scoreRatio);

        checklistItemLinearLayout = (LinearLayout) view.findViewById(R.id.checklistItemLinearLayout);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycleViewChecklistItems);
        mRecyclerView.setHasFixedSize(true);

        // Add divider to recycle view items
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new InspectionSubfieldListRecycleViewAdapter(getActivity(), subfieldList);
        // Row taps are not handled here but passed straight to the host.
        mAdapter.setOnItemClickListener(new InspectionSubfieldListRecycleViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(TemplateChecklistSubfield subfield) {
                listener.onInspectionSubfieldSelected(subfield);
            }
        });
        mRecyclerView.setAdapter(mAdapter);
    }

    public void loadData(String templatePath, Inspection currentInspection)
    {
        this.templatePath = templatePath;
        this.currentInspection = currentInspection;
        // Sets the header text directly, so it must not be called before onCreateView has bound
        // the views.
        inspectionDateSubmittedText.setText(MyUtil.getInstance().convertDateToString("(EEE) dd/MM/yyyy - HH:mm:ss", this.currentInspection.getDateSubmitted()));
        inspectionTownshipName.setText(this.currentInspection.getTownshipName());
        inspectionProjectName.setText(this.currentInspection.getProjectName());
        inspectionChecklistTemplateName.setText(this.currentInspection.getChecklistTemplateVersion());
        inspectionScoreRatioText.setText(this.currentInspection.getScoreRatioString());
        // Locale.US forces a dot as decimal separator; a total score of 87.456 is shown as
        // "87.5%".
        inspectionScoreText.setText(String.format(Locale.US, "%.1f%%", this.currentInspection.getTotalScore()));

        // currentInspection is assigned first because loadTemplate looks up each subfield's
        // compliance in it.
        loadTemplate(templatePath);
    }

    public void toggleSummary()
    {
        // Chooses by the view's actual visibility, not by isShowSummary.
        if(summaryLayout.getVisibility() == View.VISIBLE)
            closeSummary(true);
        else
            openSummary();
    }

    public void openSummary()
    {
        slideDown(summaryLayout);
        isShowSummary = true;
    }

    public void closeSummary(boolean animate)
    {
        // With animation, the view becomes GONE only when slideUp finishes, while isShowSummary is
        // set false at once.
        if(animate)
        {
            slideUp(summaryLayout);
        }
        else
            summaryLayout.setVisibility(View.GONE);

        isShowSummary = false;
    }

    public void slideUp(View view){
        // Moves the view up by its own height while fading it out, then hides it when the
        // animation ends.
        view.animate()
                .translationY(-view.getHeight())
                .alpha(0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view.setVisibility(View.GONE);
                    }
                });
    }

    // show the view, sliding it back to its original position while fading it in
    public void slideDown(View view){
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0.0f);
        // Clearing the listener matters: a view's ViewPropertyAnimator keeps its last listener, so
        // a leftover slideUp listener would set the view GONE at the end of this slide down.
        view.animate()
                .translationY(0)
                .alpha(1.0f)
                .setListener(null);
    }

    public void loadTemplate(String path)
    {
        Log.d(TAG, "LoadTemplate");
        try {

            // A template path not known yet, or a file that cannot be read, leaves the list as it
            // is.
            String json = (path == null) ? null : loadJSONFromAsset(path);
            if (json == null) {
                return;
            }
            JSONObject obj = new JSONObject(json);
            // Each template key name comes from string resources; a missing key throws
            // JSONException, which is caught below and logged.
            JSONObject settings = (JSONObject) obj.get(getResources().getString(R.string.template_key_settings));

            // subfield key settings
            JSONObject subfieldKeys = (JSONObject) settings.get(getResources().getString(R.string.template_key_settings_subfieldKeys));

            // input settings
            JSONObject inputs = (JSONObject) settings.get(getResources().getString(R.string.template_key_settings_inputs));

            // items
            JSONObject items = (JSONObject) obj.get(getResources().getString(R.string.template_key_items));

            String item_key, subfield_key;
            Iterator<String> item_iterator = items.keys();
            Iterator<String> subfield_iterator;

            JSONObject item_object, subfield_object, subfields;

            // Cleared only after the settings object is read, so an error before this line keeps
            // the old list. An error inside the loop leaves a partial list and no adapter refresh.
            subfieldList.clear();
            while(item_iterator.hasNext())
            {
                item_key = item_iterator.next();
                if(items.get(item_key) instanceof JSONObject)
                {
                    item_object = (JSONObject) items.get(item_key);
                    // Row label joins the item key and its field text, e.g. key "A1" with field
                    // "Housekeeping" gives "A1 - Housekeeping".
                    String field = item_key + " - " + item_object.get("field").toString();
                    String unformatedGuides = "(" + item_object.get("guides") + ")";
                    subfields = (JSONObject)item_object.get("subfields");
                    subfield_iterator = subfields.keys();
                    while(subfield_iterator.hasNext())
                    {
                        subfield_key = subfield_iterator.next();

                        // View data of this subfield
                        InspectionChecklistSubfield inspectionChecklistSubfield = currentInspection.getInspectionChecklistSubfield(subfield_key);

                        // If compliance data exist and there are non-compliance then add them to the display list for inspector to add nonCompliance sheet
                        if(inspectionChecklistSubfield.hasNonCompliance() && subfields.get(subfield_key) instanceof JSONObject)
                        {
                            subfield_object = (JSONObject) subfields.get(subfield_key);

                            // Each optional template text becomes null when its key is absent,
                            // rather than failing the parse.
                            String checklistValue = subfield_object.has("checklist")? subfield_object.getString("checklist") : null;
                            String actValue = subfield_object.has("act")? subfield_object.getString("act") : null;
                            String guidesValue = subfield_object.has("guides")? subfield_object.getString("guides") : null;
                            String requirementsValue = subfield_object.has("requirements")? subfield_object.getString("requirements") : null;
                            String actionsValue = subfield_object.has("actions")? subfield_object.getString("actions") : null;

                            TemplateChecklistSubfield subfieldData = new TemplateChecklistSubfield(currentInspection.getInspectionId(), field, subfield_key,
                                    checklistValue,actValue,guidesValue,requirementsValue,actionsValue, inspectionChecklistSubfield);

                            subfieldList.add(subfieldData);
                        }
                    }
                }
            }

            // One refresh after the whole rebuild, not one per added row.
            mAdapter.notifyDataSetChanged();

            isTemplateLoaded = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads from a filesystem path through FileInputStream. It returns null on any IOException,
     * which loadTemplate treats as nothing to load.
     */
    public String loadJSONFromAsset(String path) {
        String json = null;
        InputStream is = null;
        try {

            File f = new File(path);
            is = new FileInputStream(f);

            int size = is.available();

            // The buffer is sized from available() and filled by a single read call before
            // decoding as UTF-8.
            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }

    public void updateInspector(User inspector) {
        // A null inspector is logged and ignored, keeping any previously shown inspector.
        if(inspector == null)
        {
            Log.d(TAG, "Got user: null");
            return;
        }
        Log.d(TAG, "Got user: " + inspector.toString());

        currentInspector = inspector;
        // The inspector is stored even before the views exist. The name view is checked alone
        // because setupUI binds all three inspector views together.
        if(inspectionInspectorName != null)
        {
            inspectionInspectorName.setText(inspector.toString());
            inspectionInspectorPhone.setText(inspector.getPhone());
            inspectionInspectorEmail.setText(inspector.getEmail());
        }
    }
    private void hideSoftKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Returns quietly when there is no input method service or no focused view; any other
            // failure is only logged.
            if (imm == null)
                return;
            if (getActivity().getCurrentFocus() == null)
                return;
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String sanitize(String string) {
        // Trims, then upper-cases the first character, e.g. "  site a " gives "Site a"; an empty
        // or all-blank string comes back empty.
        string = string.trim();

        if (string.length() == 0) {
            return string;
        } else if (string.length() == 1) {
            return string.substring(0, 1).toUpperCase();
        } else {
            return string.substring(0, 1).toUpperCase() + string.substring(1);
        }
    }
}
