/*
 * Builds a new site quality inspection from a chain of dependent selections and stores it in
 * Firestore. Picking a project loads its township name, blocks and assigned checklist types. A
 * type loads its checklist items into checklistMap and then its groups, and a group filters those
 * items into the checklist spinner. A block loads its areas, an area loads candidate zones, and
 * checkZoneList offers only the zones where the selected item is assigned and not yet opened.
 * Saving validates the selections, asks for confirmation, fetches the item's JSON template, writes
 * the inspection under a new document id, marks the item opened for the zone and returns the
 * inspection to the caller.
 */
package com.velritix.ehs.activity.siteQualityInspection;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.velritix.ehs.R;
import com.velritix.ehs.other.MyUtil;
import com.velritix.ehs.other.Project;
import com.velritix.ehs.other.Township;
import com.velritix.ehs.other.User;
import com.velritix.ehs.other.siteQualityInspection.Area;
import com.velritix.ehs.other.siteQualityInspection.Block;
import com.velritix.ehs.other.siteQualityInspection.ChecklistGroup;
import com.velritix.ehs.other.siteQualityInspection.ChecklistItem;
import com.velritix.ehs.other.siteQualityInspection.ChecklistType;
import com.velritix.ehs.other.siteQualityInspection.SiteQualityInspection;
import com.velritix.ehs.other.siteQualityInspection.SiteQualityInspectionItem;
import com.velritix.ehs.other.siteQualityInspection.TemplateField;
import com.velritix.ehs.other.siteQualityInspection.Zone;
import com.velritix.ehs.other.siteQualityInspection.ZoneComparator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddSiteQualityInspectionActivity extends AppCompatActivity {

    private static final String TAG = AddSiteQualityInspectionActivity.class.getSimpleName();

    /**
     * Keys of the bundle the caller passes under the DATA extra. The user is needed before
     * setupFirestoreListeners and createInspection can run. Passing an inspection under
     * DATA_CURRENT_INSPECTION switches the activity into edit mode.
     */
    public static String DATA = "data";
    public static String DATA_CURRENT_USER = "currentUser";
    public static String DATA_CURRENT_INSPECTION = "currentInspection";

    /**
     * Key under which cleanup returns currentInspection in the result intent, for RESULT_OK and
     * for RESULT_CANCELED alike.
     */
    public static String RESULT_DATA = "siteQualityInspection";

    // Define some constants that represent the different interaction states in which the activity can be
    private static int STATE_SEARCH = 0;
    private static int STATE_SEARCH_NO_RESULT = 1;
    private static int STATE_SHOW_SEARCH_RESULT = 2;

    int currentState = STATE_SEARCH;

    /**
     * Created in setupTemplate and dismissed when the template is found, downloaded, fails or is
     * cancelled; onDestroy also closes it if it is still showing.
     */
    ProgressDialog downloadProgressDialog;
    FileDownloadTask templateDownloadTask;
    /**
     * downloadTemplate reads this only after setupTemplate has replaced it with a folder under the
     * app's external files directory.
     */
    static String templateFolder = Environment.getExternalStorageDirectory() + File.separator + "checklistTemplates";

    // System
    FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Holds snapshot-listener registrations so onDestroy can detach them; one-shot get() calls
     * made elsewhere are not tracked here.
     */
    List<ListenerRegistration> firestoreListeners = new ArrayList<>();

    /**
     * Read from the launching intent. It is dereferenced without a null check in
     * setupFirestoreListeners and createInspection, so the caller must supply it.
     */
    User currentUser;
    SiteQualityInspection currentInspection;
    Township currentTownship;

    // Data
    ArrayMap<String, String> projectTownshipMap = new ArrayMap<>();
    List<Project> projectList = new ArrayList<>();
    List<ChecklistType> checklistTypeList = new ArrayList<>();
    List<ChecklistGroup> checklistGroupList = new ArrayList<>();
    /**
     * checklistList backs the checklist spinner and holds only the items of the selected group;
     * checklistMap holds every item of the selected type, keyed by document id, and is the pool
     * the group filter draws from.
     */
    List<ChecklistItem> checklistList = new ArrayList<>();
    ArrayMap<String, ChecklistItem> checklistMap = new ArrayMap<>();
    List<Block> blockList = new ArrayList<>();
    List<Area> areaList = new ArrayList<>();
    List<Zone> zoneList = new ArrayList<>();
    /**
     * zoneListTmp holds all zones of the selected area as candidates, while zoneList backs the
     * spinner and holds only the candidates that pass the checklist filter in checkZoneList.
     */
    List<Zone> zoneListTmp = new ArrayList<>();
    List<SiteQualityInspectionItem> siteQualityInspectionItemList = new ArrayList<>();
    List<String> siteQualityInspectionItemZones = new ArrayList<>();

    /**
     * Current spinner selections. Each one is reset to null whenever a parent selection changes,
     * and createInspection refuses to build an inspection while a required one is null.
     */
    Project currentProject;
    ChecklistType currentChecklistType;
    ChecklistGroup currentChecklistGroup;
    ChecklistItem currentChecklistItem;
    Block currentBlock;
    Area currentArea;
    Zone currentZone;

    boolean isSavingData = false;

    /**
     * Set only when an inspection is passed in; it picks the title, makes the shown date the
     * inspection's creation date and changes how the date picker is started.
     */
    boolean isEditInspection = false;

    HashSet<String> availableZones = new HashSet<>();

    // Views
    TableLayout inputTable;

    /**
     * Static so that the static DatePickerFragment can update it through setInspectionDate;
     * onCreate assigns it before setInspectionDate is first called.
     */
    static TextView textViewInspectionDate;

    TextView textViewTownshipName;

    Spinner spinnerProjects;
    ArrayAdapter<Project> projectListAdapter;
    Spinner spinnerChecklistTypes;
    ArrayAdapter<ChecklistType> checklistTypeListAdapter;
    Spinner spinnerChecklistGroup;
    ArrayAdapter<ChecklistGroup> checklistGroupListAdapter;
    Spinner spinnerChecklist;
    ArrayAdapter<ChecklistItem> checklistListAdapter;
    Spinner spinnerBlocks;
    ArrayAdapter<Block> blockListAdapter;
    Spinner spinnerAreas;
    ArrayAdapter<Area> areaListAdapter;
    Spinner spinnerZones;
    ArrayAdapter<Zone> zoneListAdapter;

    ArrayAdapter<SiteQualityInspectionItem> siteQualityInspectionItemAdapter;

    // Extra
    static Date currentDate;

    ListenerRegistration townshipsListenerRegistration;

    ListenerRegistration projectsListenerRegistration;

    ListenerRegistration checklistTypesListenerRegistration;

    /**
     * Clears the translucent-status flag and asks the window to draw the system bar background,
     * without which setStatusBarColor has no visible effect. colorId is a color resource id,
     * resolved through getColor, not a packed color value.
     */
    public void setStatusBarColor(int colorId) {
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(this.getColor(colorId));

        Log.d(TAG, "Set color: " + colorId);
    }

    /**
     * Extras are read before the views are set up because the title and the initial date depend on
     * isEditInspection. Firestore listeners are started last, after every adapter exists, because
     * their callbacks fill those adapters. When an adapter first gets items, the spinner selects
     * position 0 and fires onItemSelected, which drives the load cascade without any tap.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_site_quality_inspection);

        // Setup custom actionbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getColor(R.color.pqshInspectionColor)));
        }

        setStatusBarColor(R.color.pqshInspectionColor);

        // Get extra data
        Bundle extras = getIntent().getBundleExtra(DATA);
        // Without the DATA bundle, currentUser stays null and isEditInspection stays false; the
        // user is then needed by setupFirestoreListeners a few lines later.
        if (extras != null) {
            if (extras.containsKey(DATA_CURRENT_USER)) {
                this.currentUser = extras.getParcelable(DATA_CURRENT_USER);
            }
            if (extras.containsKey(DATA_CURRENT_INSPECTION)) {
                isEditInspection = true;
                this.currentInspection = extras.getParcelable(DATA_CURRENT_INSPECTION);

                setTitle("Edit Inspection");
            } else {
                setTitle("Add Inspection");
            }
        }

        // Init views
        inputTable = findViewById(R.id.inputTable);

        // Setup township name
        textViewTownshipName = findViewById(R.id.townshipName);

        // Setup projects spinner
        spinnerProjects = findViewById(R.id.projectList);
        // The adapter wraps projectList itself, so the snapshot listener edits the list and then
        // only calls notifyDataSetChanged.
        projectListAdapter = new ArrayAdapter<Project>(this, R.layout.spinner_item, projectList);
        projectListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerProjects.setAdapter(projectListAdapter);
        // A project change starts three independent loads. Blocks clear blocks, areas and zones;
        // checklist types clear types, groups and items; the township lookup only updates the
        // label and its cache.
        spinnerProjects.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                currentProject = projectList.get(position);
                Log.d(TAG, "Current project: " + currentProject);
                loadTownshipFromProject(currentProject);
                loadBlocksFromProject(currentProject);
                loadChecklistTypeFromProject(currentProject);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Setup checklist types list
        spinnerChecklistTypes = findViewById(R.id.checklistTypeList);
        checklistTypeListAdapter = new ArrayAdapter<ChecklistType>(this, R.layout.spinner_item, checklistTypeList);
        checklistTypeListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerChecklistTypes.setAdapter(checklistTypeListAdapter);
        // A type change loads that type's items first and then its groups; see
        // loadChecklistItemsFromChecklistType for why the order matters.
        spinnerChecklistTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                currentChecklistType = checklistTypeList.get(position);
                Log.d(TAG, "Current checklist type: " + currentChecklistType + ": " + currentChecklistType.getId());
                loadChecklistItemsFromChecklistType(currentChecklistType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Setup checklist group list
        spinnerChecklistGroup = findViewById(R.id.checklistGroupList);
        checklistGroupListAdapter = new ArrayAdapter<ChecklistGroup>(this, R.layout.spinner_item, checklistGroupList);
        checklistGroupListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerChecklistGroup.setAdapter(checklistGroupListAdapter);
        // A group only filters items already held in checklistMap, so no Firestore call is made
        // here.
        spinnerChecklistGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                currentChecklistGroup = checklistGroupList.get(position);
                Log.d(TAG, "Current checklist group: " + currentChecklistGroup + ": " + currentChecklistGroup.getId());
                loadChecklistItemsFromChecklistGroup(currentChecklistGroup);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Setup checklist list
        spinnerChecklist = findViewById(R.id.checklistList);
        checklistListAdapter = new ArrayAdapter<ChecklistItem>(this, R.layout.spinner_item, checklistList);
        checklistListAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_multiline);
        spinnerChecklist.setAdapter(checklistListAdapter);
        // Which zones are offered depends on the chosen checklist item, so a new item re-runs the
        // zone check over the stored candidates of the current area without reloading them.
        spinnerChecklist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                currentChecklistItem = checklistList.get(position);
                Log.d(TAG, "Current checklist: " + currentChecklistItem + ": " + currentChecklistItem.getId());
                // zoneListTmp is empty until an area's zones have loaded, and in that case this
                // only clears the zone spinner.
                checkZoneList(zoneListTmp);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Setup block list
        spinnerBlocks = findViewById(R.id.blockList);
        blockListAdapter = new ArrayAdapter<Block>(this, R.layout.spinner_item, blockList);
        blockListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBlocks.setAdapter(blockListAdapter);
        // A block change clears areas and zones before loading the block's areas.
        spinnerBlocks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                currentBlock = blockList.get(position);
                Log.d(TAG, "Current block: " + currentBlock + ": " + currentBlock.getId());
                loadAreasFromBlock(currentBlock);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Setup area list
        spinnerAreas = findViewById(R.id.areaList);
        areaListAdapter = new ArrayAdapter<Area>(this, R.layout.spinner_item, areaList);
        areaListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAreas.setAdapter(areaListAdapter);
        // An area change clears the zones and then loads the area's candidate zones.
        spinnerAreas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                currentArea = areaList.get(position);
                Log.d(TAG, "Current area: " + currentArea + ": " + currentArea.getId());
                loadZonesFromArea(currentArea);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Setup zone list
        spinnerZones = findViewById(R.id.zoneList);
        zoneListAdapter = new ArrayAdapter<Zone>(this, R.layout.spinner_item, zoneList);
        zoneListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerZones.setAdapter(zoneListAdapter);
        // Choosing a zone only records it; createInspection reads it later.
        spinnerZones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                currentZone = zoneList.get(position);
                Log.d(TAG, "Current zone: " + currentZone + ": " + currentZone.getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Inspection date
        textViewInspectionDate = findViewById(R.id.inspectionDate);

        // In edit mode the edited inspection's date is shown and saved.
        if (!isEditInspection) {
            // The new inspection starts at the time the screen opened until the user picks another
            // date and time.
            currentDate = new Date();
        } else {
            currentDate = currentInspection.getDateCreated();
        }

        // Shows the chosen date at once; DatePickerFragment calls this again after a new time is
        // set.
        setInspectionDate(currentDate);

        // Setup data
        setupFirestoreListeners();
    }

    /**
     * Returns true without inflating a menu, so the bar shows no items; the home/up button is
     * still handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation ends the activity through backPressed with RESULT_CANCELED.
            case android.R.id.home:
                backPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Closes a progress dialog that is still showing so it does not outlive the activity, then
     * detaches the project listener.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
            downloadProgressDialog.dismiss();
        }
        removeFirestoreListeners();
    }

    /**
     * Even on cancel, cleanup sends back currentInspection. It may be null, the inspection passed
     * in for editing, or one built by createInspection but not stored.
     */
    private void backPressed() {
        cleanup(RESULT_CANCELED);
    }

    public void onClickSearchInspection(View view) {
    }

    /**
     * Wired from the layout's create button.
     */
    public void onClickCreateInspection(View view) {
        save();
    }

    /**
     * isSavingData blocks repeated taps while an inspection is being built. It is reset on every
     * validation failure, when the confirmation dialog is cancelled or dismissed, and when the
     * template cannot be downloaded or read; it is still set during the template download.
     */
    public void save() {
        // Returns at once if a build, confirmation or template load is already in progress, so
        // repeated taps cannot create two inspections.
        if (isSavingData) {
            return;
        }
        isSavingData = true;
        createInspection();
    }

    /**
     * Shows the fields of the inspection that createInspection has just built. "Create" continues
     * to setupTemplate and leaves isSavingData set. "Cancel", the back key or a touch outside
     * resets it so save can run again.
     */
    public void showConfirmationDialog () {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        // Inflated with a null parent because the dialog supplies its own container.
        View dialogView = inflater.inflate(R.layout.dialog_confirm_rfi_details, null);
        dialogBuilder.setView(dialogView);

        TextView textViewConfirmationText = dialogView.findViewById(R.id.confirmationText);
        TextView textViewTownship = dialogView.findViewById(R.id.township);
        TextView textViewProject = dialogView.findViewById(R.id.project);
        TextView textViewTrade = dialogView.findViewById(R.id.trade);
        TextView textViewChecklist = dialogView.findViewById(R.id.checklistList);
        TextView textViewBlock = dialogView.findViewById(R.id.blockTower);
        TextView textViewArea = dialogView.findViewById(R.id.areaLevel);
        TextView textViewZone = dialogView.findViewById(R.id.zoneUnit);

        textViewConfirmationText.setText("Details of RFI cannot be changed once created. Please confirm all details of RFI is correct.");
        textViewTownship.setText(currentInspection.getTownshipName());
        textViewProject.setText(currentInspection.getProjectName());
        textViewTrade.setText(currentInspection.getChecklistTradeName());
        textViewChecklist.setText(currentInspection.getChecklistName());
        textViewBlock.setText(currentInspection.getBlockName());
        textViewArea.setText(currentInspection.getAreaName());
        textViewZone.setText(currentInspection.getZonesString());

        dialogBuilder.setTitle("Confirm create RFI");
        dialogBuilder.setPositiveButton("Create", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                setupTemplate();
            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                isSavingData = false;
            }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                isSavingData = false;
            }
        });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Copies the current selections into a new SiteQualityInspection and checks them in a fixed
     * order: type, item, project, block, area, zone. The first missing one shows a toast, clears
     * isSavingData and stops. For example, with a type chosen but no item, only "Checklist item
     * not assigned" appears and the later fields are not checked.
     */
    public void createInspection() {
        SiteQualityInspection si = new SiteQualityInspection();

        if (currentChecklistType == null) {
            MyUtil.getInstance().showToast(this, "Error: Checklist type not assigned");
            isSavingData = false;
            return;
        }

        si.setChecklistTradeId(currentChecklistType.getId());
        si.setChecklistTradeName(currentChecklistType.getChecklistType());

        if (currentChecklistItem == null) {
            MyUtil.getInstance().showToast(this, "Error: Checklist item not assigned");
            isSavingData = false;
            return;
        }

        si.setChecklistTemplateId(currentChecklistItem.getId());
        si.setChecklistName(currentChecklistItem.getChecklistName());

        // A missing project is reported as a missing township because the township id comes from
        // the project.
        if (currentProject == null) {
            MyUtil.getInstance().showToast(this, "Error: Township not assigned");
            isSavingData = false;
            return;
        }

        si.setTownshipId(currentProject.getTownshipId());
        // Taken from the cache that loadTownshipFromProject fills, so it is null if that lookup
        // has not finished or failed.
        si.setTownshipName(projectTownshipMap.get(currentProject.getId()));

        if (currentProject == null) {
            MyUtil.getInstance().showToast(this, "Error: Project not assigned");
            isSavingData = false;
            return;
        }

        si.setProjectId(currentProject.getId());
        si.setProjectName(currentProject.getProjectName());

        if (currentBlock == null) {
            MyUtil.getInstance().showToast(this, "Error: Block not assigned");
            isSavingData = false;
            return;
        }

        si.setBlockId(currentBlock.getId());
        si.setBlockName(currentBlock.getBlockName());

        if (currentArea == null) {
            MyUtil.getInstance().showToast(this, "Error: Area not assigned");
            isSavingData = false;
            return;
        }

        si.setAreaId(currentArea.getId());
        si.setAreaName(currentArea.getAreaName());

        if (currentZone == null) {
            MyUtil.getInstance().showToast(this, "Error: Zone not assigned");
            isSavingData = false;
            return;
        }

        // The inspection is created with the single zone chosen in the spinner.
        si.addZone(currentZone.getId(), currentZone);

        // The contractor company id always comes from the project's main contractor. The company
        // name is set only when the creator is a contractor with a company set.
        si.setContractorCompanyId(currentProject.getMainContractor());

        if (currentUser.isContractor() && currentUser.getCompany() != null) {
            si.setContractorCompanyName(currentUser.getCompany());
        }

        si.setCreatorId(currentUser.getId());
        si.setCreatorName(currentUser.getFullName());

        // Access comes from the project: its read-access users may read, and its project team may
        // write.
        si.setReadAccessUsers(currentProject.getReadAccessUsers());
        si.setWriteAccessUsers(currentProject.getProjectTeam());

        // Uses the shared date that the picker may have changed since onCreate.
        si.setDateCreated(currentDate);

        // Replaces any inspection passed in for editing; from here on this is the object that
        // cleanup returns.
        currentInspection = si;

        showConfirmationDialog();
    }

    /**
     * In edit mode the fragment gets an empty Bundle, which has no DATE_KEY, so in both modes
     * onCreateDialog starts from the fragment's own Calendar, which holds the current time.
     */
    public void showDatePickerDialog(View view) {
        DialogFragment newFragment = new DatePickerFragment();
        if (isEditInspection) {
            newFragment.setArguments(new Bundle());
        }
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Shows a date picker and then a time picker, and writes the combined value into the
     * activity's static currentDate and the static date label. Both are static fields, so the
     * fragment needs no reference to the activity instance. If the time dialog is cancelled, the
     * picked date is dropped and currentDate keeps its old value.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

        static final String DATE_KEY = "date";
        /**
         * Created with the current time. Only year, month, day, hour and minute are overwritten
         * later, so seconds and milliseconds stay as they were when the fragment was created.
         */
        Calendar cal = Calendar.getInstance();

        /**
         * A Date under DATE_KEY, if present and not null, seeds the picker; otherwise it starts
         * from the fragment's current time.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            if (args != null && args.containsKey(DATE_KEY)) {
                Date date = (Date) args.getSerializable(DATE_KEY);
                if (date != null) {
                    // Use the passed date as the default date in the picker
                    cal.setTime(date);
                }
            }

            int year = cal.get(Calendar.YEAR);
            // Calendar months are zero-based, January being 0, which is the form DatePickerDialog
            // expects, so no shift is needed.
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Stores the chosen day in cal and opens the time picker at cal's hour and minute;
         * currentDate changes only in onTimeSet.
         */
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);

            // currentDate still holds the earlier value at this point.
            Log.d(TAG, "Selected date: " + currentDate.toString());

            // The last argument false shows a 12-hour clock with AM/PM; onTimeSet still receives
            // the hour as 0 to 23.
            new TimePickerDialog(getActivity(), this, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false).show();
        }

        /**
         * Completes the date-and-time pick: sets the hour and minute on cal, publishes the result
         * as currentDate and refreshes the label.
         */
        @Override
        public void onTimeSet(TimePicker timePicker, int hour, int min) {
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, min);

            currentDate = cal.getTime();
            Log.d(TAG, "Selected date: " + currentDate.toString());

            setInspectionDate(currentDate);
        }
    }

    /**
     * Puts currentInspection as a Parcelable under RESULT_DATA, sets the result code and finishes;
     * the caller tells success from cancel only by the code.
     */
    private void cleanup(int result) {
        Bundle sendBackBundle = new Bundle();
        sendBackBundle.putParcelable(RESULT_DATA, currentInspection);

        Intent returnIntent;
        returnIntent = new Intent();
        returnIntent.putExtras(sendBackBundle);

        setResult(result, returnIntent);
        finish();
    }

    /**
     * Keeps projectList in step with Firestore through a live snapshot listener. Contractors see
     * projects whose main contractor equals their company id; other users see projects whose team
     * array contains their user id. Both queries are sorted by project name.
     */
    private void setupFirestoreListeners() {
        // Detaches any listeners registered before, so a second setup does not leave an older
        // query running.
        removeFirestoreListeners();

        // Setup Firestore listeners
        Query projectQuery;

        if (currentUser.isContractor()) {
            projectQuery = db.collection(getResources().getString(R.string.fspath_projects))
                    .whereEqualTo(getResources().getString(R.string.fsfield_project_main_contractor),
                            currentUser.getCompanyId());
        } else {
            projectQuery = db.collection(getResources().getString(R.string.fspath_projects))
                    .whereArrayContains(getResources().getString(R.string.fsfield_project_project_team),
                            currentUser.getId());
        }

        projectQuery = projectQuery.orderBy(getResources().getString(R.string.fsfield_project_project_name));

        projectsListenerRegistration = projectQuery.addSnapshotListener(new EventListener<QuerySnapshot>() {
                @Override
                public void onEvent(@Nullable QuerySnapshot snapshots,
                                    @Nullable FirebaseFirestoreException e) {
                    // On a listen error the list is left as it is; snapshots is only used when e
                    // is null.
                    if (e != null) {
                        Log.w(TAG, "Listen error", e);
                        return;
                    }

                    // The first snapshot reports every matching project as ADDED; later snapshots
                    // report only the changes since the previous one.
                    for (DocumentChange dc : snapshots.getDocumentChanges()) {
                        String source = snapshots.getMetadata().isFromCache() ? "local cache" : "server";
                        Log.d(TAG, "Data fetched from " + source);

                        try {
                            if (dc.getType() == DocumentChange.Type.ADDED) {
                                Log.d(TAG, "Project:" + dc.getDocument().getData());
                                Project project = dc.getDocument().toObject(Project.class);
                                project.setId(dc.getDocument().getId());
                                // The document id is copied into the object because toObject does
                                // not fill it, and later lookups, subcollection paths and the
                                // township cache are keyed by it.
                                projectList.add(project);
                            }
                            else if (dc.getType() == DocumentChange.Type.MODIFIED) {
                                Project project = dc.getDocument().toObject(Project.class);
                                for (Project p : projectList) {
                                    if (p.getId().equals(dc.getDocument().getId())) {
                                        p.setProjectName(project.getProjectName());
                                        break;
                                    }
                                }
                            }
                            else if (dc.getType() == DocumentChange.Type.REMOVED) {
                                // Uses an explicit iterator so the match can be removed from the
                                // list while looping over it.
                                Iterator<Project> iterator = projectList.iterator();
                                while (iterator.hasNext()) {
                                    Project p = iterator.next();
                                    if (p.getId().equals(dc.getDocument().getId())) {
                                        iterator.remove();
                                        break;
                                    }
                                }
                            }

                            if (isEditInspection) {
                                for (int i = 0; i < projectList.size(); i++) {
                                }
                            }

                            // Runs after each change, so the spinner is refreshed once per
                            // document change.
                            projectListAdapter.notifyDataSetChanged();
                        } catch (Exception ex) {
                            // A change that throws is logged and skipped; the remaining changes in
                            // the same snapshot are still applied.
                            Log.d(TAG, "Error adding project: " + ex.toString());
                        }
                    }
                }
            });

        firestoreListeners.add(projectsListenerRegistration);
    }

    /**
     * Fills the township label from projectTownshipMap, a cache of project id to township name,
     * and fetches the township document only on a cache miss. A project without a township id
     * returns early and leaves the label showing the previous text. createInspection reads the
     * same cache to name the township in the inspection.
     */
    private void loadTownshipFromProject(Project project) {
        if (project.getTownshipId() == null) {
            return;
        }

        if (projectTownshipMap.containsKey(project.getId())) {
            textViewTownshipName.setText(projectTownshipMap.get(project.getId()));
            return;
        }

        db.collection(getResources().getString(R.string.fspath_townships))
                .document(project.getTownshipId())
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if (document.exists()) {
                                String queryResult;
                                queryResult = document.getString(getResources().getString(R.string.fsfield_townshipName));
                                textViewTownshipName.setText(queryResult);
                                // Caches the name only when the document exists; a failed or
                                // missing lookup leaves no entry and is tried again on the next
                                // selection.
                                projectTownshipMap.put(project.getId(), queryResult);
                            } else {
                                Log.d(TAG, "No such document");
                            }
                        } else {
                            Log.d(TAG, "get failed with ", task.getException());
                        }
                    }
                });
    }

    /**
     * Clears blocks, areas, zones and their selections before the query, so a child chosen under
     * the previous project cannot be saved with the new one. It then fetches the project's blocks
     * subcollection sorted by block name. Failure leaves the lists empty and logs the error.
     */
    private void loadBlocksFromProject(Project project) {
        blockList.clear();
        blockListAdapter.notifyDataSetChanged();
        currentBlock = null;
        areaList.clear();
        areaListAdapter.notifyDataSetChanged();
        currentArea = null;
        zoneList.clear();
        zoneListAdapter.notifyDataSetChanged();
        currentZone = null;
        db.collection(getResources().getString(R.string.fspath_projects)).document(project.getId())
                .collection(getResources().getString(R.string.fspath_projects_blocks))
                .orderBy(getResources().getString(R.string.fsfield_project_blocks_block_name))
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Log.d(TAG, "Block: " + document.getData());
                                Block block = document.toObject(Block.class);
                                block.setId(document.getId());
                                blockList.add(block);
                            }
                            blockListAdapter.notifyDataSetChanged();
                        } else {
                            Log.d(TAG, "Error getting documents: ", task.getException());
                        }

                        if (isEditInspection) {
                            for (int i = 0; i < blockList.size(); i++) {
                            }
                        }
                    }
                });
    }

    /**
     * Requires a township id, as loadTownshipFromProject does. It clears the types, groups, items
     * and their selections, then fetches the project's assigned checklists sorted by checklist
     * type. Each document becomes one ChecklistType, whose document id later addresses its items
     * and groups.
     */
    private void loadChecklistTypeFromProject(Project project) {
        if (project.getTownshipId() == null) {
            return;
        }

        checklistTypeList.clear();
        checklistTypeListAdapter.notifyDataSetChanged();
        currentChecklistType = null;
        checklistGroupList.clear();
        currentChecklistGroup = null;
        checklistGroupListAdapter.notifyDataSetChanged();
        checklistList.clear();
        currentChecklistItem = null;
        checklistListAdapter.notifyDataSetChanged();

        db.collection(getResources().getString(R.string.fspath_projects)).document(project.getId())
                .collection(getResources().getString(R.string.fspath_projects_assigned_checklists))
                .orderBy(getResources().getString(R.string.fsfield_project_assigned_checklists_checklist_type))
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Log.d(TAG, "Checklist type: " + document.getData());
                                ChecklistType checklistType = document.toObject(ChecklistType.class);
                                checklistType.setId(document.getId());
                                checklistTypeList.add(checklistType);
                            }
                            checklistTypeListAdapter.notifyDataSetChanged();
                        } else {
                            Log.d(TAG, "Error getting documents: ", task.getException());
                        }
                    }
                });
    }

    /**
     * Works in two steps. It loads every checklist document of the type into checklistMap by id,
     * and only after that succeeds does it fetch the groups. Because groups reach the spinner only
     * after the map is full, a group selection always filters against the complete item pool. If
     * the first query fails, no groups are loaded.
     */
    private void loadChecklistItemsFromChecklistType(ChecklistType checklistType) {
        checklistMap.clear();
        checklistGroupList.clear();
        currentChecklistGroup = null;
        checklistGroupListAdapter.notifyDataSetChanged();
        checklistList.clear();
        currentChecklistItem = null;
        checklistListAdapter.notifyDataSetChanged();

        db.collection(getResources().getString(R.string.fspath_projects))
                .document(currentProject.getId())
                .collection(getResources().getString(R.string.fspath_projects_assigned_checklists))
                .document(checklistType.getId())
                .collection(getResources().getString(R.string.fspath_projects_assigned_checklists_checklists))
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Log.d(TAG, "ChecklistItem:" + document.getId() + " " + document.getData());
                                ChecklistItem checklistItem = document.toObject(ChecklistItem.class);
                                checklistItem.setId(document.getId());
                                checklistMap.put(checklistItem.getId(), checklistItem);
                            }
                            loadChecklistGroupFromChecklistType(checklistType);
                        } else {
                            Log.d(TAG, "Error getting documents: ", task.getException());
                        }
                    }
                });
    }

    /**
     * Fetches the type's checklist groups sorted by group name. Calling clear on the adapter also
     * empties checklistList, because the adapter wraps that list.
     */
    private void loadChecklistGroupFromChecklistType(ChecklistType checklistType) {
        checklistGroupList.clear();
        checklistGroupListAdapter.notifyDataSetChanged();
        currentChecklistGroup = null;
        checklistListAdapter.clear();
        checklistListAdapter.notifyDataSetChanged();
        currentChecklistItem = null;

        db.collection(getResources().getString(R.string.fspath_projects))
                .document(currentProject.getId())
                .collection(getResources().getString(R.string.fspath_projects_assigned_checklists))
                .document(checklistType.getId())
                .collection(getResources().getString(R.string.fspath_projects_assigned_checklists_checklist_groups))
                .orderBy(getResources().getString(R.string.fsfield_project_assigned_checklists_checklist_groups_checklist_group_name))
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Log.d(TAG, "ChecklistGroup:" + document.getId() + " " + document.getData());
                                ChecklistGroup checklistGroup = document.toObject(ChecklistGroup.class);
                                checklistGroup.setId(document.getId());
                                checklistGroupList.add(checklistGroup);
                            }
                            checklistGroupListAdapter.notifyDataSetChanged();
                        } else {
                            Log.d(TAG, "Error getting documents: ", task.getException());
                        }
                    }
                });
    }

    /**
     * Rebuilds checklistList from the group's id array after a 100 ms delay on the main thread,
     * keeping the array's order and skipping ids missing from checklistMap. For example, ids [a,
     * b, c] with only a and c in the map give [a, c].
     */
    private void loadChecklistItemsFromChecklistGroup(ChecklistGroup checklistGroup) {
        checklistList.clear();
        currentChecklistItem = null;
        checklistListAdapter.notifyDataSetChanged();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (String checklistId : checklistGroup.getChecklistArray()) {
                    if (checklistMap.containsKey(checklistId)) {
                        checklistList.add(checklistMap.get(checklistId));
                    }
                }
                checklistListAdapter.notifyDataSetChanged();
            }
        }, 100);
    }

    /**
     * Clears areas and zones and their selections, then fetches the block's areas from the
     * top-level blocks collection, sorted by area name.
     */
    private void loadAreasFromBlock(Block block) {
        areaList.clear();
        areaListAdapter.notifyDataSetChanged();
        currentArea = null;
        zoneList.clear();
        zoneListAdapter.notifyDataSetChanged();
        currentZone = null;

        db.collection(getResources().getString(R.string.fspath_blocks)).document(block.getId())
                .collection(getResources().getString(R.string.fspath_blocks_areas))
                .orderBy(getResources().getString(R.string.fsfield_block_area_name))
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Log.d(TAG, "ChecklistItem:" + document.getId() + " " + document.getData());
                                Area area = document.toObject(Area.class);
                                area.setId(document.getId());
                                areaList.add(area);
                            }
                            areaListAdapter.notifyDataSetChanged();
                        } else {
                            Log.d(TAG, "Error getting documents: ", task.getException());
                        }

                        if (isEditInspection) {
                            for (int i = 0; i < areaList.size(); i++) {
                            }
                        }
                    }
                });
    }

    /**
     * Clears the shown zones, the selection and the candidate list, then collects every zone of
     * the area, sorted by zone name, into zoneListTmp. It then hands that list to checkZoneList
     * for the per-zone checklist filter.
     */
    private void loadZonesFromArea(Area area) {
        zoneList.clear();
        zoneListAdapter.notifyDataSetChanged();
        currentZone = null;
        zoneListTmp.clear();
        db.collection(getResources().getString(R.string.fspath_areas)).document(area.getId())
                .collection(getResources().getString(R.string.fspath_areas_zones))
                .orderBy(getResources().getString(R.string.fsfield_area_zone_name))
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // The zones of an area that is no longer selected are dropped.
                        if (area != currentArea) {
                            // The comparison is by object identity, so even choosing the same area
                            // again after another one counts as a new selection.
                            return;
                        }
                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Log.d(TAG, "Zone:" + document.getId() + " " + document.getData());
                                Zone zone = document.toObject(Zone.class);
                                zone.setId(document.getId());
                                zoneListTmp.add(zone);
                            }
                            // Candidates are filtered only after all of them are collected, so
                            // checkZoneList sees the complete list for this area.
                            checkZoneList(zoneListTmp);
                        } else {
                            Log.d(TAG, "Error getting documents: ", task.getException());
                        }

                        if (isEditInspection) {
                            for (int i = 0; i < zoneList.size(); i++) {
                            }
                        }
                    }
                });
    }

    /**
     * The parameter shadows the field: zoneList here is the candidate list, and this.zoneList
     * backs the spinner. Both callers pass zoneListTmp. One query per candidate reads its
     * checklists subcollection. Replies arrive in any order, so the spinner list is sorted again
     * after each addition. Example: candidates Z1, Z2, Z3 with the selected item assigned in Z1
     * and Z3 but already opened in Z3 gives [Z1].
     */
    private void checkZoneList (List<Zone> zoneList) {
        Log.d(TAG, "checkZoneList");
        // The spinner list and selection are cleared before any reply arrives, so only zones
        // confirmed by the replies to this call or to later calls are shown.
        this.zoneList.clear();
        zoneListAdapter.notifyDataSetChanged();
        currentZone = null;

        for (Zone z : zoneList) {
            final Zone zFinal = z;

            db.collection(getResources().getString(R.string.fspath_zones)).document(z.getId())
                    .collection(getResources().getString(R.string.fspath_zones_checklists))
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                for (QueryDocumentSnapshot document : task.getResult()) {
                                    Log.d(TAG, "Zone:" + document.getId() + " " + document.getData());

                                    try {
                                        // Unchecked casts: a field stored with another type throws
                                        // ClassCastException, and the catch below logs it and
                                        // skips that document only.
                                        List<String> assignedChecklists = (List<String>) document.get("assignedChecklists");
                                        Map<String, Object> openedChecklists = (Map<String, Object>) document.get("openedChecklists");
                                        // Uses currentChecklistItem as it is when each callback
                                        // runs, not when the queries were sent. If no checklist
                                        // item is selected yet, no zone is offered. A reply that
                                        // comes after a newer check, for a zone no longer a
                                        // candidate or already offered, adds nothing.
                                        if (assignedChecklists != null && currentChecklistItem != null) {
                                            // Only offer zones where the checklist is assigned and not opened yet
                                            if (assignedChecklists.contains(currentChecklistItem.getId())
                                                    && (openedChecklists == null || !openedChecklists.containsKey(currentChecklistItem.getId()))
                                                    && zoneListTmp.contains(zFinal) && !AddSiteQualityInspectionActivity.this.zoneList.contains(zFinal)) {
                                                // A zone can have several checklist documents, and
                                                // the contains check keeps it from being added twice
                                                // when more than one matches.
                                                AddSiteQualityInspectionActivity.this.zoneList.add(zFinal);
                                                Collections.sort(AddSiteQualityInspectionActivity.this.zoneList, new ZoneComparator(ZoneComparator.SORT_ASCENDING));
                                                zoneListAdapter.notifyDataSetChanged();
                                            }
                                            Log.d(TAG, "Assigned checklist for zone: " + zFinal.getZoneName());
                                            for (String s : assignedChecklists) {
                                                Log.d(TAG, s);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, e.toString());
                                    }
                                }
                                // Also refreshes the spinner when a reply adds no zone.
                                zoneListAdapter.notifyDataSetChanged();
                            } else {
                                Log.d(TAG, "Error getting documents: ", task.getException());
                            }
                        }
                    });
        }
    }

    /**
     * Detaches each registered snapshot listener so no callback touches the views after onDestroy.
     */
    private void removeFirestoreListeners() {
        for (ListenerRegistration listenerRegistration : firestoreListeners) {
            listenerRegistration.remove();
        }
    }

    /**
     * Static so that DatePickerFragment can call it. Formats the date as the abbreviated weekday
     * in parentheses, then day/month/four-digit year, then 24-hour hours:minutes:seconds.
     */
    private static void setInspectionDate(Date date) {
        String strDate = MyUtil.getInstance().convertDateToString("(EEE) dd/MM/yyyy - HH:mm:ss", date);
        textViewInspectionDate.setText(strDate);
    }

    private void loadProjectsFromTownship(Township township) {
    }

    /**
     * Starts the template stage once the user confirms. It needs the template and trade ids that
     * createInspection set, and shows a progress dialog that a touch outside cannot dismiss. It
     * also points templateFolder at the RFI subfolder of the app's external template folder before
     * downloadTemplate builds the local path. The file name comes from currentChecklistItem, the
     * item selected when the inspection was built.
     */
    private void setupTemplate() {
        if (currentInspection.getChecklistTemplateId() == null || currentInspection.getChecklistTradeId() == null) {
            // Error
            MyUtil.getInstance().showToast(this, "Fatal error: Template not set");
            return;
        }

        Log.d(TAG, "setupTemplate()");
        // Download template file
        downloadProgressDialog = new ProgressDialog(this);
        downloadProgressDialog.setTitle("Preparing data");
        downloadProgressDialog.setMessage("Loading data...");
        downloadProgressDialog.setCanceledOnTouchOutside(false);
        downloadProgressDialog.show();

        templateFolder = getExternalFilesDir(getResources().getString(R.string.local_template_folder)).getAbsolutePath() + File.separator + getString(R.string.local_rfi_folder);

        downloadTemplate(currentChecklistItem.getFilename());
    }

    /**
     * Reuses a local copy if one exists at the expected path; otherwise it downloads the template
     * from Storage into that path. The remote path is the storage template folder, then "RFIs",
     * then the inspection's project id, then the file name. Success continues to loadTemplate.
     * Failure or cancel closes the dialog and clears isSavingData so save can be tapped again.
     */
    private void downloadTemplate(String filename) {
        Log.d(TAG, "downloadTemplate");
        downloadProgressDialog.setMessage("Downloading template...");
        downloadProgressDialog.show();

        final String templateFilename = filename;
        final String localFilepath = templateFolder + File.separator + templateFilename;
        final File file = new File(localFilepath);
        if (file.exists()) {
            downloadProgressDialog.dismiss();
            loadTemplate(localFilepath);
        } else {
            FirebaseStorage storage = FirebaseStorage.getInstance();
            StorageReference storageRef = storage.getReference();
            StorageReference templateRef = storageRef.child(getResources().getString(R.string.fb_storage_template_folder) + "/RFIs/" + currentInspection.getProjectId() + "/" + templateFilename);
            Log.d(TAG, "RFI template: " + templateRef.toString());
            templateDownloadTask = templateRef.getFile(file);
            templateDownloadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    downloadProgressDialog.dismiss();
                    // Local temp file has been created
                    loadTemplate(localFilepath);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    downloadProgressDialog.dismiss();
                    try {
                        // Removes any partial file so a later attempt does not find it and treat
                        // it as a cached template.
                        file.delete();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Handle any errors
                    MyUtil.getInstance().showToast(AddSiteQualityInspectionActivity.this, "Template load error: Failed to download template " + templateFilename);
                    isSavingData = false;
                }
            }).addOnCanceledListener(new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    downloadProgressDialog.dismiss();
                    isSavingData = false;
                }
            }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // Percentage of bytes received. For example, 50,000 of 200,000 bytes gives
                    // 25.0, shown as "25%" after the int cast.
                    double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                    downloadProgressDialog.setMessage("Downloading template... " + (int) progress +"%");
                }
            });
        }
    }


    /**
     * Reads the template JSON and, for each object under the items key, walks its subfields
     * object. The key of each subfield that is itself an object is added to the inspection's RFI
     * checklist subfields. Entries that are not objects are skipped. A missing "field", "guides"
     * or "subfields" makes get throw JSONException, so nothing is written. After parsing, the
     * inspection is stored, the item is marked opened for the zone and the activity returns
     * RESULT_OK.
     */
    public void loadTemplate(String filename) {
        Log.d(TAG, "LoadTemplate: " + filename);

        try {
            String json = loadJSONFromAsset(filename);
            // A file that cannot be read gives null, which the parser does not report as a
            // JSONException.
            if (json == null) {
                // Turns the unreadable case into the same JSONException path as a parse error, so
                // both show one toast and clear isSavingData.
                throw new JSONException("Template file not readable: " + filename);
            }
            JSONObject jsonObject = new JSONObject(json);

            Log.d(TAG, "asd");

            JSONObject jsonObjectItems = (JSONObject) jsonObject.get(getResources().getString(R.string.template_key_items));

            Iterator<String> keys = jsonObjectItems.keys();

            while(keys.hasNext()) {
                String key = keys.next();

                if (jsonObjectItems.get(key) instanceof JSONObject) {
                    JSONObject jsonObjectItem = (JSONObject) jsonObjectItems.get(key);

                    // The field label joins the item key and its "field" value with " - ".
                    String field = key + " - " + jsonObjectItem.get("field").toString();
                    String guides = jsonObjectItem.get("guides").toString();

                    JSONObject jsonObjectSubfields = (JSONObject) jsonObjectItem.get("subfields");
                    Iterator<String> subfieldKeys = jsonObjectSubfields.keys();
                    while(subfieldKeys.hasNext()) {
                        String subfieldKey = subfieldKeys.next();

                        if (jsonObjectSubfields.get(subfieldKey) instanceof JSONObject) {
                            JSONObject jsonObjectSubfield = (JSONObject) jsonObjectSubfields.get(subfieldKey);

                            TemplateField item = new TemplateField();
                            item.field = field;
                            item.guides = guides;
                            item.subfieldKey = subfieldKey;

                            if (jsonObjectSubfield.has("checklist")) {
                                item.subfieldChecklist = jsonObjectSubfield.getString("checklist");
                            }
                            if (jsonObjectSubfield.has("act")) {
                                jsonObjectSubfield.getString("act");
                            }
                            if (jsonObjectSubfield.has("guides")) {
                                item.subfieldGuides = jsonObjectSubfield.getString("guides");
                            }
                            if (jsonObjectSubfield.has("requirements")) {
                                jsonObjectSubfield.getString("requirements");
                            }
                            if (jsonObjectSubfield.has("actions")) {
                                jsonObjectSubfield.getString("actions");
                            }

                            // Only the subfield key is stored on the inspection; keys are added in
                            // the order keys() yields them.
                            currentInspection.addRfiChecklistSubfields(item.subfieldKey);
                        }
                    }
                }
            }

            // Create PQSH RFIs
            DocumentReference documentReference = db.collection(getResources().getString(R.string.fspath_site_quality_inspection)).document();

            // document() with no path makes a new random id on the client, so the id can be set on
            // the inspection before it is written and is also in the object that cleanup returns.
            currentInspection.setId(documentReference.getId());
            String inspectionId = documentReference.getId();
            Log.d(TAG, "Created RFI: " + inspectionId);

            // The write is not awaited; the activity finishes straight after, and failures are not
            // reported here.
            documentReference.set(currentInspection);

            // Mark the checklist as opened for this zone
            String zoneId = currentZone.getId();
            // The zone's checklist document is addressed by the checklist type id. The dotted path
            // sets one entry of the openedChecklists map, keyed by the item id, to the server
            // time. That is the map checkZoneList reads, so this zone is no longer offered for
            // this item.
            String checklistId = currentChecklistType.getId();
            String checklistItemId = currentChecklistItem.getId();

            db.collection(getResources().getString(R.string.fspath_zones)).document(zoneId)
                    .collection(getResources().getString(R.string.fspath_zones_checklists)).document(checklistId)
                    .update("openedChecklists." + checklistItemId, FieldValue.serverTimestamp());

            // Cleared before leaving, although cleanup finishes the activity straight away.
            isSavingData = false;

            cleanup(RESULT_OK);

        } catch (JSONException e) {
            // On a parse or read error the activity stays open, and save() may be tapped again.
            e.printStackTrace();
            Log.d(TAG, "erroro2");
            MyUtil.getInstance().showToast(this, "Template load error: Failed to load template");
            // The activity stays open on a read or parse error, so save may be tapped again.
            isSavingData = false;
        }
    }

    /**
     * Reads a file from the given filesystem path, not from app assets. The buffer is sized by
     * available() and decoded as UTF-8. Any IOException is logged and gives null, which
     * loadTemplate turns into a JSONException.
     */
    public String loadJSONFromAsset(String filepath) {
        String json = null;
        try {
            // Read from external storage
            File file = new File(filepath);
            InputStream is = new FileInputStream(file);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            Log.d(TAG, "error");
            ex.printStackTrace();
            return null;
        }
        return json;
    }
}
