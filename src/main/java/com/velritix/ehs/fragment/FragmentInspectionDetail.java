/*
 * Shows one inspection's summary header and its checklist template as an expandable list of items
 * and subfields, and keeps the "area" text the user types. On attach, the host activity becomes
 * the listener, and the area list, current area and summary flag are loaded from default
 * SharedPreferences. onCreateView reads the arguments and builds the views, then asks the listener
 * for data. The host is expected to call loadData, which fills the header and then parses the
 * template file, and updateContractor. Tapping a subfield sends it and the sanitized area to the
 * listener and records the area in a list of at most 10 entries, newest first. onDetach saves the
 * preferences and the list's scroll state, which setupUI restores if this same instance builds its
 * view again.
 */
package com.velritix.ehs.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velritix.ehs.R;
import com.velritix.ehs.other.MyUtil;
import com.velritix.ehs.other.User;
import com.velritix.ehs.other.assessment.ExpandableListAdapter;
import com.velritix.ehs.other.assessment.Inspection;
import com.velritix.ehs.other.assessment.TemplateChecklistSubfield;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentInspectionDetail extends Fragment {

    public static final String TAG = FragmentInspectionDetail.class.getSimpleName();

    // Callback interface
    OnInspectionSubfieldSelectedListener listener;

    // Constants
    public static final String PREF_KEY_AREA_LIST = "areaList";
    public static final String PREF_KEY_CURRENT_AREA = "currentArea";
    public static final String PREF_KEY_SHOW_SUMMARY = "showSummary";

    // Bundle args
    public static final String DATA_CURRENT_USER = "currentUser";
    /**
     * This key holds the same string as PREF_KEY_SHOW_SUMMARY, but it is read from the arguments
     * Bundle; when it is present, it overrides the stored preference for this view.
     */
    public static final String DATA_SHOW_SUMMARY = "showSummary";
    public static final String DATA_ENABLE_EDITING = "enableEditing";

    // UI variables
    FrameLayout summaryLayout;
    LinearLayout inspectionSubfieldsLayout, checklistItemLinearLayout;
    TextView inspectionDateCreatedText, inspectionTownshipName, inspectionProjectName,
             inspectionInspectorName,
             inspectionContractorName, inspectionContractorPhone, inspectionContractorEmail,
             inspectionChecklistTemplateName,
             inspectionStatusText, inspectionReportText, inspectionScoreRatioText, inspectionScoreText;
    ExpandableListView expListView;
    ExpandableListAdapter listAdapter;
    /**
     * Each header string built in loadTemplate is the key of its subfield list in listDataChild;
     * loadTemplate clears and refills both of these same instances in place, then notifies
     * listAdapter, which was built over them.
     */
    List<String> listDataHeader = new ArrayList<>();
    HashMap<String, List<TemplateChecklistSubfield>> listDataChild = new HashMap<>();
    AutoCompleteTextView autocompleteTextViewAreaList; //Save and persist

    // Other variables
    Context mContext;               //To be used in onDetach
    String templatePath;
    Inspection currentInspection;
    /**
     * currentUser comes only from the arguments; currentContractor comes only through
     * updateContractor.
     */
    User currentContractor, currentUser; // Passed down to fragment //
    String currentArea;
    boolean isTemplateLoaded = false;
    /**
     * Most recent area first, capped at 10 by the child-click handler; stored as JSON under
     * PREF_KEY_AREA_LIST.
     */
    LinkedList<String> areaList = new LinkedList<String>();   //Inspect area list
    boolean enableEditing  = false;
    boolean isShowSummary  = true;
    /**
     * The index of the first visible row and its pixel offset from the top, captured in onDetach
     * and handed to setSelectionFromTop in setupUI.
     */
    int mListPosition=0;
    int mItemPosition=0;
    Parcelable expandableListViewState;


    // SharedPreferences - onAttach
    void loadPreference(Context context) {
        // Called from onAttach, so these values exist before onCreateView builds the views that
        // show them; a missing or empty JSON string leaves areaList as a new empty list, and the
        // summary flag defaults to true.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Load area list from Json
        areaList = new LinkedList<String>();
        Gson gson = new Gson();
        String json = pref.getString(PREF_KEY_AREA_LIST, "");     //Return default "" if not found
        if (!json.equals("")) {
            Type type = new TypeToken<LinkedList<String>>(){}.getType();
            // Gson rebuilds the list in stored order, e.g. ["Roof","Lobby"] gives Roof first.
            areaList = gson.fromJson(json, type);
        }

        // An empty string means no area yet; setupUI puts it into the text box as it is.
        currentArea = pref.getString(PREF_KEY_CURRENT_AREA, "");
        isShowSummary = pref.getBoolean(PREF_KEY_SHOW_SUMMARY, true);
        Log.d(TAG,"Load preference: "+isShowSummary);
    }

    // SharedPreferences - onDetach
    void savePreference(Context context) {
        Log.d(TAG,"Save preference: "+isShowSummary);
        // Stores the three values that loadPreference reads back; apply() updates the in-memory
        // preferences at once and writes to disk asynchronously.
        SharedPreferences.Editor editor =  PreferenceManager.getDefaultSharedPreferences(context).edit();

        Gson gson = new Gson();
        String json = gson.toJson(areaList);
        editor.putString(PREF_KEY_AREA_LIST, json);
        editor.putString(PREF_KEY_CURRENT_AREA, currentArea);
        editor.putBoolean(PREF_KEY_SHOW_SUMMARY, isShowSummary);
        editor.apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG,"onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_inspection_detail, container, false);

        // Get bundle intent from Activity
        if (getArguments().containsKey(DATA_SHOW_SUMMARY)) {
            // Arguments override the preference loaded in onAttach.
            isShowSummary = getArguments().getBoolean(DATA_SHOW_SUMMARY);
        }
        if (getArguments().containsKey(DATA_ENABLE_EDITING)) {
            enableEditing = getArguments().getBoolean(DATA_ENABLE_EDITING);
        }
        if (getArguments().containsKey(DATA_CURRENT_USER)) {
            currentUser = getArguments().getParcelable(DATA_CURRENT_USER);
        }
        // After clearing, a later onCreateView on the same instance finds no keys and keeps the
        // current field values, including any summary state the user has toggled since.
        getArguments().clear();


        // Set up UI
        setupUI(rootView);


        // setupUI must run first: loadData and updateContractor write into the views it locates,
        // which matters if the host answers these requests at once. The listener is set in
        // onAttach, so the host activity must implement the interface.
        listener.onLoadFragmentInspectionDetailData();
        listener.onRequestContractorInfo();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG,"onAttach");
        super.onAttach(context);

        // Kept because onDetach needs a Context for savePreference.
        mContext = context;
        // If the context is an Activity that does not implement the interface, this cast throws;
        // if the context is not an Activity, listener stays null.
        if (context instanceof Activity){
            listener =(OnInspectionSubfieldSelectedListener) context;
        }

        loadPreference(mContext);

    }

    @Override
    public void onDetach() {
        Log.d(TAG,"onDetach");
        super.onDetach();

        // Paired with loadPreference in onAttach, so area changes made while attached carry over
        // to the next attach.
        savePreference(mContext);


        // Save listview's state first
        expandableListViewState = expListView.onSaveInstanceState();

        mListPosition = expListView.getFirstVisiblePosition();
        View v = expListView.getChildAt(0);
        // With no child row, as with an empty list, the offset falls back to 0.
        mItemPosition = (v == null) ? 0 : v.getTop();



    }

    /**
     * The host activity implements this, as the cast in onAttach requires. The area passed with a
     * selected subfield is sanitized and may be empty.
     */
    public interface OnInspectionSubfieldSelectedListener {
        void onInspectionSubfieldSelected(TemplateChecklistSubfield subfield, String currentArea);
        void onLoadFragmentInspectionDetailData();
        void onRequestContractorInfo();
    }

    private void setupUI(View rootView) {
        summaryLayout = (FrameLayout) rootView.findViewById(R.id.layoutSummary);

        // The panel is set from isShowSummary, coming from the preference or the arguments; hiding
        // here happens without animation.
        if (isShowSummary) {
            openSummary();
        } else {
            closeSummary(false);                       // OnCreate
        }

        inspectionSubfieldsLayout = (LinearLayout) rootView.findViewById(R.id.layoutInspectionSubfields);

        inspectionDateCreatedText = (TextView) rootView.findViewById(R.id.date);
        inspectionTownshipName = (TextView) rootView.findViewById(R.id.townshipName);
        inspectionProjectName = (TextView) rootView.findViewById(R.id.projectName);
        inspectionInspectorName = (TextView) rootView.findViewById(R.id.inspectorName);
        inspectionContractorName = (TextView) rootView.findViewById(R.id.contractorName);
        inspectionContractorPhone = (TextView) rootView.findViewById(R.id.contractorPhone);
        inspectionContractorEmail = (TextView) rootView.findViewById(R.id.contractorEmail);
        inspectionChecklistTemplateName = (TextView) rootView.findViewById(R.id.checkListTemplateName);
        inspectionStatusText = (TextView) rootView.findViewById(R.id.status);
        inspectionReportText = (TextView) rootView.findViewById(R.id.report);
        inspectionScoreText = (TextView) rootView.findViewById(R.id.score);
        inspectionScoreRatioText = (TextView) rootView.findViewById(R.id.scoreRatio);



        checklistItemLinearLayout = (LinearLayout) rootView.findViewById(R.id. checklistItemLinearLayout);

        // The adapter is built over areaList itself, so reordering areaList and calling
        // notifyDataSetChanged changes what the dropdown offers.
        final ArrayAdapter<String> areaListAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, areaList);
        autocompleteTextViewAreaList = (AutoCompleteTextView)
                rootView.findViewById(R.id.autocompleteTextViewAreaList);
        autocompleteTextViewAreaList.setAdapter(areaListAdapter);
        // Opens the suggestions on a tap instead of waiting for typed characters.
        autocompleteTextViewAreaList.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                autocompleteTextViewAreaList.showDropDown();

            }
        });
        // Moves the chosen area to the front so the list stays most-recent-first, e.g. [A, B, C]
        // with C chosen becomes [C, A, B]; the item is read from the adapter view because the
        // index counts the filtered rows.
        autocompleteTextViewAreaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                Log.d(TAG,"clicked: "+String.valueOf(index));

                // Get selected value (index refers to the filtered dropdown list)
                String selectedValue = (String) adapterView.getItemAtPosition(index);

                // Remove
                areaList.remove(selectedValue);

                // Add to top of the list
                areaList.addFirst(selectedValue);

                for (String area: areaList) {
                    Log.d(TAG, area);
                }

                // Assigned the newly ordered areaList to the adapter
                areaListAdapter.notifyDataSetChanged();

                hideSoftKeyboard();
            }
        });

        // Load whatever stored in currentArea stored in pref
        autocompleteTextViewAreaList.setText(currentArea);

        // When editing is off the area row is hidden, but the box still holds currentArea, which
        // updateCurrentArea reads on every list interaction.
        if (!enableEditing) {
            LinearLayout layoutAreaInput = (LinearLayout) rootView.findViewById(R.id.layoutAreaInput);
            layoutAreaInput.setVisibility(View.GONE);
        }


        Button buttonClearAreaText = (Button) rootView.findViewById(R.id.buttonClearAreaText);
        buttonClearAreaText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears only the box; currentArea changes at the next group or child event, when
                // updateCurrentArea runs.
                autocompleteTextViewAreaList.setText("");
            }
        });


        // get the listview
        expListView = (ExpandableListView) rootView.findViewById(R.id.checklistItemList);

        listAdapter = new ExpandableListAdapter(getActivity(), listDataHeader, listDataChild, false);

        // setting list adapter
        expListView.setAdapter(listAdapter);


        ///////////////////////////////////////////////////////////////////////////////////////////////////////
        expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {

                // Expanding any group collapses the summary with animation, and it records the box
                // text as currentArea.
                closeSummary(true);

                hideSoftKeyboard();

                // Get currentArea from UI
                updateCurrentArea();


            }
        });
        ///////////////////////////////////////////////////////////////////////////////////////////////////////
        expListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                hideSoftKeyboard();

                // Get currentArea from UI
                updateCurrentArea();

                for (int i=0; i<expListView.getExpandableListAdapter().getGroupCount(); i++) {
                    boolean isExpanded = expListView.isGroupExpanded(i);
                }

            }
        });

        // The area is read and sanitized before the listener receives it. Then a new non-empty
        // area is pushed to the front, and when that makes 11 entries the last one is dropped. So
        // 10 stored areas plus "Roof" leave Roof and the 9 newest. An area already in the list
        // keeps its place here.
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view,
                                        int groupPosition, int childPosition, long l) {

                // Close keyboard when user selects a subfield
                hideSoftKeyboard();

                // Get currentArea from UI
                // It can be changed by user after FragmentInspectionDetail is loaded
                updateCurrentArea();

                // Pass the selected checklist subfield to the listener
                listener.onInspectionSubfieldSelected(
                        listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition),
                        currentArea);

                //Now - Save currentArea into areaList if unique
                if (!currentArea.isEmpty()) {
                    if (!areaList.contains(currentArea)) {
                        areaList.addFirst(currentArea);

                        //Limit areaList size to 10 items
                        if (areaList.size() > 10) {
                            areaList.removeLast();
                        }
                    }
                }

                 // Returning false reports the click as not consumed to ExpandableListView.
                 return false;
            }
        });


        // Restore previous listview's state
        if (expandableListViewState != null) {
            Log.d(TAG,"trying to restore listview state..");
            // Restoring the saved state brings back the expanded groups; setSelectionFromTop then
            // scrolls to the saved row and pixel offset.
            expListView.onRestoreInstanceState(expandableListViewState);
            expListView.setSelectionFromTop(mListPosition,mItemPosition);
        }

    }


    /**
     * Needs setupUI to have run so the views exist. It is the only place in this class that sets
     * templatePath and currentInspection, and loadTemplate needs currentInspection for every
     * subfield.
     */
    public void loadData(String path, Inspection inspection) {

        templatePath = path;
        currentInspection = inspection;

        // Set date
        inspectionDateCreatedText.setText(MyUtil.getInstance().convertDateToString("(EEE) dd/MM/yyyy - HH:mm:ss",
                currentInspection.getDateCreated()));

        inspectionTownshipName.setText(currentInspection.getTownshipName());

        inspectionProjectName.setText(currentInspection.getProjectName());

        inspectionChecklistTemplateName.setText(currentInspection.getChecklistTemplateVersion());

        inspectionInspectorName.setText(currentInspection.getInspectorName());



        // Update status +report - text and color
        String reportText = "";
        // Each known status sets its own text and colour; any other value is shown like an open
        // inspection.
        if (currentInspection.getStatus() == Inspection.STATUS_OPEN) {
            inspectionStatusText.setText(MyUtil.getInstance().capitalizeFirstCharactor( Inspection.STATUS_OPEN_STRING));
            inspectionStatusText.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkGreen));
        } else if (currentInspection.getStatus() == Inspection.STATUS_SUBMITTED_TO_CONTRACTOR) {
            String statusText = MyUtil.getInstance().capitalizeFirstCharactor(Inspection.STATUS_SUBMITTED_TO_CONTRACTOR_STRING);

            // Only admins see read state, and isNotifyContractor() true is shown as Unread.
            if (currentUser != null && currentUser.isAdmin()) {
                // Notified - unread
                if (currentInspection.isNotifyContractor()) {
                    statusText += " (Unread)";
                } else {
                    statusText += " (Read)";
                }
            }

            inspectionStatusText.setText(statusText);
            inspectionStatusText.setTextColor(ContextCompat.getColor(getActivity(), R.color.Chocolate));
        } else if (currentInspection.getStatus() == Inspection.STATUS_RECTIFIED_BY_CONTRACTOR) {
            inspectionStatusText.setText(MyUtil.getInstance().capitalizeFirstCharactor(Inspection.STATUS_RECTIFIED_BY_CONTRACTOR_STRING));
            inspectionStatusText.setTextColor(ContextCompat.getColor(getActivity(), R.color.DarkBlue));
        } else if (currentInspection.getStatus() == Inspection.STATUS_CLOSE) {
            inspectionStatusText.setText(MyUtil.getInstance().capitalizeFirstCharactor(Inspection.STATUS_CLOSE_STRING));
            inspectionStatusText.setTextColor(ContextCompat.getColor(getActivity(), R.color.DarkRed));
        } else {    // Default
            inspectionStatusText.setText(MyUtil.getInstance().capitalizeFirstCharactor(Inspection.STATUS_OPEN_STRING));
            inspectionStatusText.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkGreen));
        }

        // Shows "no report" only when both URL and filename are null. Otherwise the text starts as
        // the id plus ".pdf" (an id of 42 gives 42.pdf). A filename replaces it when present, with
        // the generation time on a second line when that is known.
        if (currentInspection.getReportUrl() == null && currentInspection.getReportFilename() == null) {
            reportText = "Report not generated";
            inspectionReportText.setText(reportText);
            inspectionReportText.setTextColor(ContextCompat.getColor(getActivity(), R.color.Chocolate));

        } else {
            reportText = currentInspection.getInspectionId() + ".pdf";
            if (currentInspection.getReportFilename() != null) {
                reportText = currentInspection.getReportFilename();
                if (currentInspection.getReportDateGenerated() != null) {
                    reportText += "\n(Generated: " + MyUtil.getInstance().convertDateToString("dd/MM/yyyy - HH:mm:ss",
                            currentInspection.getReportDateGenerated()) + ")";
                }
            }
            inspectionReportText.setText(reportText);
            inspectionReportText.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkGray));
        }


        // Update score text and color
        inspectionScoreRatioText.setText(currentInspection.getScoreRatioString());
        // One decimal and a percent sign under Locale.US, so 87.26 shows as 87.3% with a dot as
        // the decimal separator.
        inspectionScoreText.setText(String.format(Locale.US, "%.1f%%", currentInspection.getTotalScore()));


        // Now that we have the inspection- load the template
        loadTemplate(templatePath);
    }

    /**
     * Decides by the panel's visibility, not isShowSummary; during a slide-up the panel stays
     * VISIBLE until the animation ends, so a toggle then opens it again.
     */
    public void toggleSummary() {


        if (summaryLayout.getVisibility() == View.VISIBLE) {

            closeSummary(true);       // User CLICKS - showing
        } else {

            openSummary();            // User CLICKS - not showing
        }
    }


    public void openSummary() {

        slideDown(summaryLayout);
        // savePreference stores this flag, so the last open or closed state carries over to the
        // next attach.
        isShowSummary = true;
    }

    public void closeSummary(boolean isAnimate) {
        if (isAnimate) {
            slideUp(summaryLayout);   //ANIMATE
        } else {
            summaryLayout.setVisibility(View.GONE);
        }
        isShowSummary = false;
    }

    // View sliding animation
    // To animate view slide out from bottom to top
    public void slideUp(final View view){
        // Moves the view up by its own height while fading out, then sets GONE so it stops taking
        // layout space; slideDown passes a null listener so this GONE action does not carry over
        // to its own animation.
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


    // To animate view slide in from top to bottom
    public void slideDown(View view){
        // Made visible at alpha 0 before animating back to zero translation and full alpha; after
        // closeSummary(false) the translation was never changed, so only the fade shows.
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0.0f);

        view.animate()
                .translationY(0)
                .alpha(1.0f)
                .setListener(null);
    }





    public void loadTemplate(String filePath ){
        // The template has a settings object and an items object, with key names taken from string
        // resources. Each item key becomes a header "key - field", e.g. key 1 with field
        // Scaffolding gives "1 - Scaffolding", and "\n(guides)" is added when guides is non-empty.
        // The item's object-valued subfields become its children. The settings lookups throw
        // JSONException if any of those keys is missing.
        Log.d(TAG, "LoadTemplate");

        try {
            // A template path not known yet, or a file that cannot be read, leaves the lists as
            // they are.
            String json = (filePath == null) ? null : loadJSONFromAsset(filePath);
            if (json == null) {
                return;
            }
            JSONObject jsonObject = new JSONObject(json);

            JSONObject jsonObjectSettings = (JSONObject) jsonObject.get(getResources().getString(R.string.template_key_settings));
            JSONObject jsonObjectSubFieldLabels = (JSONObject) jsonObjectSettings.get(getResources().getString(R.string.template_key_settings_subfieldKeys));
            JSONObject jsonObjectInputs = (JSONObject) jsonObjectSettings.get(getResources().getString(R.string.template_key_settings_inputs));

            JSONObject jsonObjectItems = (JSONObject) jsonObject.get(getResources().getString(R.string.template_key_items));

            Iterator<String> iterItem = jsonObjectItems.keys();

            // Clearing happens only after the file is read and the top-level keys are found, so an
            // earlier failure keeps the previous lists; a JSONException after this point leaves
            // them partly filled, not yet passed to notifyDataSetChanged, and isTemplateLoaded
            // unchanged.
            listDataHeader.clear();
            listDataChild.clear();

            while (iterItem.hasNext()) {
                String itemKey = iterItem.next();

                // Items whose value is not an object are skipped.
                if (jsonObjectItems.get(itemKey) instanceof JSONObject) {


                    JSONObject jsonObjectItem = (JSONObject) jsonObjectItems.get(itemKey);

                    // get throws JSONException if field or guides is missing, which ends the whole
                    // parse.
                    String parentName =  itemKey +" - "+ jsonObjectItem.get("field").toString();

                    String guideString = jsonObjectItem.get("guides").toString();
                    if (guideString != null && !guideString.isEmpty()) {
                        parentName += "\n(" + guideString + ")";
                    }


                    listDataHeader.add(parentName);

                    JSONObject jsonObjectSubfields = (JSONObject) jsonObjectItem.get("subfields");

                    List<TemplateChecklistSubfield> subfields  = new ArrayList<>();

                    Iterator<String> iterSubField = jsonObjectSubfields.keys();






                    while (iterSubField.hasNext()) {
                        String subfieldKey = iterSubField.next();
                        if (jsonObjectSubfields.get(subfieldKey) instanceof JSONObject) {
                            JSONObject jsonObjectSubField = (JSONObject) jsonObjectSubfields.get(subfieldKey);





                            // Optional text keys become null when absent. Each subfield also gets
                            // the inspection's recorded entry for its key.
                            String fieldString = (jsonObjectSubField.has("checklist"))? jsonObjectSubField.getString("checklist") : null ;
                            String actString = (jsonObjectSubField.has("act"))? jsonObjectSubField.getString("act") : null;
                            String guidesString = (jsonObjectSubField.has("guides"))? jsonObjectSubField.getString("guides") : null;
                            String requirementsString = (jsonObjectSubField.has("requirements"))? jsonObjectSubField.getString("requirements") : null;
                            String actionString = (jsonObjectSubField.has("actions")) ? jsonObjectSubField.getString("actions") : null;



                            // Add to subfield list. If this subfield already has recorded data
                            // use that Entry to fill in the TemplateChecklistSubfield's value
                            subfields.add(new TemplateChecklistSubfield(currentInspection.getInspectionId(), parentName, subfieldKey,
                                    fieldString, actString, guidesString,
                                    requirementsString, actionString, currentInspection.getInspectionChecklistSubfield(subfieldKey)));



                        }
                    }

                    // The list goes under the header just added, even when it has no subfields,
                    // which leaves the group with no children.
                    if (listDataHeader.size()>0) {
                        listDataChild.put(listDataHeader.get(listDataHeader.size() - 1), subfields); // Header, Child data
                    }

                }
            }



            // Only a complete parse refreshes the list and marks the template as loaded.
            listAdapter.notifyDataSetChanged();
            isTemplateLoaded = true;


        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Reads the file at this filesystem path, not an app asset, into a UTF-8 string; any
     * IOException gives null, which loadTemplate treats as nothing to load.
     */
    public String loadJSONFromAsset(String filePath) {
        String json = null;
        try {
            File file = new File(filePath);
            InputStream is = new FileInputStream(file);

            int size = is.available();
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

    public void updateContractor(User contractor) {
        // A null contractor is ignored and keeps any earlier one.
        if (contractor == null) {
            Log.d(TAG, "Got contractor: null");
            return;
        }

        Log.d(TAG, "Got contractor: " + contractor.toString());

        currentContractor = contractor;
        // If the views are not located yet, the contractor is stored but not shown.
        if (inspectionContractorName != null) {
            inspectionContractorName.setText(currentContractor.toString());
            inspectionContractorPhone.setText(currentContractor.getPhone());
            inspectionContractorEmail.setText(currentContractor.getEmail());
        }

    }

    private void hideSoftKeyboard() {
        // Clears the area box's focus first, then hides the keyboard for whichever view still has
        // focus; any exception, e.g. when the fragment has no activity, is printed and ignored.
        try {
            autocompleteTextViewAreaList.clearFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null && getActivity().getCurrentFocus() != null) {
                inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Read changes Done by user on the autocompleteTextViewAreaList
    private void updateCurrentArea() {
        // Get currentArea from UI
        currentArea = autocompleteTextViewAreaList.getText().toString();
        // The sanitized text is written back so the box shows exactly what is stored and later
        // passed on, e.g. "  roof " becomes "Roof".
        currentArea = sanitize(currentArea);

        // Post changes
        autocompleteTextViewAreaList.setText(currentArea);
    }

    /**
     * Trims, then upper-cases only the first character in the default locale, leaving the rest as
     * typed: "" stays "", "a" gives "A", "north WING" gives "North WING".
     */
    private String sanitize(String s) {

        s = s.trim();
        if (s.length() == 0) {
            return s;
        } else if (s.length() == 1){
            return s.substring(0, 1).toUpperCase();
        }

        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }
}
