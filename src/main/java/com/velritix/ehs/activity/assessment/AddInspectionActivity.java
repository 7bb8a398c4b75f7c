/*
 * Presents a form for creating a new inspection or editing an existing one. Spinners choose the
 * township, project, contractor, contractor employee and checklist template, and two picker
 * dialogs set the date and time. Firestore snapshot listeners keep the township, contractor and
 * template lists current. Choosing a township runs a one-time query for its projects, and choosing
 * a contractor fills the employee list from that contractor's employee map. Saving first makes
 * sure the chosen template file is in a local folder, downloading it from Firebase Storage if it
 * is not, then checks the selections and writes the inspection. In edit mode, each list moves its
 * spinner to the saved value once that value loads.
 */
package com.velritix.ehs.activity.assessment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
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
import com.google.firebase.firestore.EventListener;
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
import com.velritix.ehs.other.ChecklistTemplate;
import com.velritix.ehs.other.Contractor;
import com.velritix.ehs.other.ContractorEmployee;
import com.velritix.ehs.other.ContractorEmployeeComparator;
import com.velritix.ehs.other.MyUtil;
import com.velritix.ehs.other.Project;
import com.velritix.ehs.other.Township;
import com.velritix.ehs.other.User;
import com.velritix.ehs.other.assessment.Inspection;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AddInspectionActivity extends AppCompatActivity {
    private static final String TAG = AddInspectionActivity.class.getSimpleName();

    /**
     * Key under which the launching intent carries a Bundle. Inside it, DATA_CURRENT_USER holds
     * the user, and DATA_CURRENT_INSPECTION, when present, switches the screen into edit mode.
     */
    public static String DATA = "inspection";
    public static String DATA_CURRENT_USER = "currentUser";
    public static String DATA_CURRENT_INSPECTION = "currentInspection";
    public static String RESULT_DATA = "inspection";

    /**
     * This initial value, based on the external storage root, is replaced in onCreate by a path
     * under the app's external files directory before any download reads it. Because the field is
     * static, every instance of the activity shares it.
     */
    static String templateFolder = Environment.getExternalStorageDirectory() + File.separator + "checklistTemplates";

    User currentUser;
    Inspection currentInspection;

    ProgressDialog downloadProgressDialog;
    /**
     * Kept so that onDestroy can cancel a download that is still running when the screen closes.
     */
    FileDownloadTask templateDownloadTask;

    // Inspections data
    Township currentTownship;
    Project currentProject;
    Contractor currentContractor;
    ContractorEmployee currentContractorEmployee;
    /**
     * Static so that the static DatePickerFragment can write the chosen date back without holding
     * a reference to the activity. createInspection also stamps this value on all four inspection
     * dates.
     */
    static Date currentDate;
    ChecklistTemplate currentChecklistTemplate;

    List<Township> townshipList = new ArrayList<>();
    Spinner spinnerTownships;
    ArrayAdapter<Township> townshipListAdapter;

    List<Project> projectList = new ArrayList<>();
    Spinner spinnerProjects;
    ArrayAdapter<Project> projectListAdapter;

    List<Contractor> contractorList = new ArrayList<>();
    Spinner spinnerContractor;
    ArrayAdapter<Contractor> contractorListAdapter;

    List<ContractorEmployee> contractorEmployeeList = new ArrayList<>();
    Spinner spinnerContractorEmployee;
    ArrayAdapter<ContractorEmployee> contractorEmployeeListAdapter;

    /**
     * Static for the same reason as currentDate: the static setInspectionDate writes to it when
     * called from the fragment. It refers to the view of the instance whose onCreate ran most
     * recently.
     */
    static TextView textViewInspectionDate;

    List<ChecklistTemplate> checklistTemplateList = new ArrayList<>();
    Spinner spinnerChecklistTemplate;
    ArrayAdapter<ChecklistTemplate> checklistTemplateListAdapter;

    /**
     * Stops save from running twice at once. save sets it just before the template step. Each
     * outcome clears it again: a failed check in createInspection, a finished write, a failed
     * download or a cancelled one.
     */
    boolean isSavingData = false;
    /**
     * True only when the launch bundle contains an inspection. In that case currentInspection is
     * set, and the edit-mode selection code in every listener and loader reads its ids.
     */
    boolean isEditInspection = false;

    // Firestore data
    FirebaseFirestore db = FirebaseFirestore.getInstance();

    /**
     * removeFirestoreListeners goes through this list. The three named fields below hold the same
     * registrations, one each.
     */
    List<ListenerRegistration> firestoreListeners = new ArrayList<>();
    ListenerRegistration townshipsListenerRegistration;
    ListenerRegistration checklistTemplatesListenerRegistration;
    ListenerRegistration contractorsListenerRegistration;

    /**
     * The translucent-status flag is cleared and system-bar background drawing is enabled so that
     * the new status bar colour can show. The argument is a colour resource id resolved through
     * getColor, not an ARGB value.
     */
    public void setStatusBarColor(int color) {
        Window w = getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(getColor(color));
        Log.d(TAG, "Set color: " + color);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_inspection);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getColor(R.color.assessmentColor)));
        }
        setStatusBarColor(R.color.assessmentColor);

        // The user comes only from this bundle. createInspection later reads the user's id and
        // full name as the inspector.
        Bundle data = getIntent().getBundleExtra(DATA);
        if(data != null) {
            currentUser = data.getParcelable(DATA_CURRENT_USER);
            if(data.containsKey(DATA_CURRENT_INSPECTION)) {
                isEditInspection = true;
                currentInspection = data.getParcelable(DATA_CURRENT_INSPECTION);
                setTitle(R.string.activity_title_edit_inspection);
            }
        }

        // Local folder for templates
        templateFolder = this.getExternalFilesDir(getResources().getString(R.string.local_template_folder)).getAbsolutePath() + File.separator + getString(R.string.local_assessment_folder);
        // One dialog is created per activity and reused for every download. downloadTemplate sets
        // its title and message again each time it shows it.
        downloadProgressDialog = new ProgressDialog(this);

        // initialise Township spinner
        spinnerTownships = findViewById(R.id.townshipList);
        // The adapter wraps townshipList itself. The snapshot listener therefore edits that list
        // in place and calls notifyDataSetChanged instead of building a new adapter. The other
        // four spinners below follow the same pattern.
        townshipListAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, townshipList);
        townshipListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTownships.setAdapter(townshipListAdapter);

        spinnerTownships.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // An item was selected. You can retrieve the selected item using
                // parent.getItemAtPosition(pos)
                currentTownship = townshipList.get(pos);
                Log.d(TAG, "Current township: " + currentTownship);
                // Each township selection clears currentProject and reloads the project list for
                // that township. A project must then be chosen again before a save can pass its
                // checks.
                loadProjectsFromTownship(currentTownship);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // initialise Project spinner
        spinnerProjects = findViewById(R.id.projectList);
        projectListAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, projectList);
        projectListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerProjects.setAdapter(projectListAdapter);

        spinnerProjects.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // An item was selected. You can retrieve the selected item using
                // parent.getItemAtPosition(pos)
                currentProject = projectList.get(pos);
                Log.d(TAG, "Current project: " + currentProject);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // initialise Contractor spinner
        spinnerContractor = findViewById(R.id.contractorList);
        contractorListAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, contractorList);
        contractorListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerContractor.setAdapter(contractorListAdapter);

        spinnerContractor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // An item was selected. You can retrieve the selected item using
                // parent.getItemAtPosition(pos)
                currentContractor = contractorList.get(pos);
                Log.d(TAG, "Current contractor: " + currentContractor.toString());
                // Rebuilds the employee list from the chosen contractor's employee map and
                // preselects its first entry, so picking a contractor also sets
                // currentContractorEmployee.
                loadEmployeesFromContractor(currentContractor);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // initialise Contractor employee spinner
        spinnerContractorEmployee = findViewById(R.id.employeeList);
        contractorEmployeeListAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, contractorEmployeeList);
        contractorEmployeeListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerContractorEmployee.setAdapter(contractorEmployeeListAdapter);

        spinnerContractorEmployee.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // An item was selected. You can retrieve the selected item using
                // parent.getItemAtPosition(pos)
                currentContractorEmployee = contractorEmployeeList.get(pos);
                Log.d(TAG, "Current contractor employee: " + currentContractorEmployee.toString());
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // initialise inspection date textview
        textViewInspectionDate = findViewById(R.id.inspectionDate);
        // In edit mode the label starts from the inspection's creation date; otherwise it starts
        // from the current moment.
        if(isEditInspection) {
            currentDate = currentInspection.getDateCreated();
        } else {
            currentDate = new Date();
        }
        setInspectionDate(currentDate);

        // initialise checklist template spinner
        spinnerChecklistTemplate = findViewById(R.id.checklistTemplateList);
        checklistTemplateListAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, checklistTemplateList);
        checklistTemplateListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerChecklistTemplate.setAdapter(checklistTemplateListAdapter);

        spinnerChecklistTemplate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // An item was selected. You can retrieve the selected item using
                // parent.getItemAtPosition(pos)
                currentChecklistTemplate = checklistTemplateList.get(pos);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The template cannot be changed for an existing inspection. The template listener can
        // still move this disabled spinner to the saved template through setSelection.
        if(isEditInspection) {
            spinnerChecklistTemplate.setEnabled(false);
        }

        // The listeners are set up last, after every adapter and spinner field has been assigned,
        // because their callbacks use those fields.
        setupFirestoreListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen through cleanup, which reports RESULT_OK without saving. The save
        // item runs the same path as the create button.
        switch (item.getItemId()) {
            case android.R.id.home:
                backPressed();
                return true;
            case R.id.save:
                save();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        // Cancelling a download that is still running triggers its cancel listener, which resets
        // the dialog and isSavingData. The dialog is also dismissed here so it does not outlive
        // the window.
        if(templateDownloadTask != null) {
            templateDownloadTask.cancel();
        }

        if(downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
            downloadProgressDialog.dismiss();
        }
        removeFirestoreListeners();
    }

    /**
     * Returns the same RESULT_OK that a save produces, so the caller cannot tell the two apart
     * from the result code.
     */
    private void backPressed() {
        cleanup();
    }

    /**
     * Runs the same save path as the save menu item.
     */
    public void onClickCreateInspection(View view){
        save();
    }

    /**
     * Repeated taps are ignored while a save is running. A template must already be selected,
     * since its filename is read here before createInspection checks the other fields; until then
     * the save is refused.
     */
    public void save() {
        if(isSavingData) return;

        if(currentChecklistTemplate == null) {
            MyUtil.getInstance().showToast(this, "Error: Inspection type not assigned");
            return;
        }

        isSavingData = true;
        downloadTemplate(currentChecklistTemplate.filename);
    }

    /**
     * A local copy with the template's file name is treated as complete, whatever its size, and
     * the download is skipped. Otherwise the file is fetched into that same path from the storage
     * folder named by a string resource. createInspection runs only after the file is present.
     */
    private void downloadTemplate(String fileName) {
        downloadProgressDialog.setTitle("Creating inspection");
        downloadProgressDialog.setMessage("Downloading template...");
        downloadProgressDialog.show();

        String filePath = templateFolder + File.separator + fileName;
        File file = new File(filePath);
        // On this path createInspection runs synchronously. It has already cleared isSavingData on
        // each of its exits, so the reset that follows only repeats that.
        if(file.exists()) {
            // File already exist, no need to download
            downloadProgressDialog.dismiss();
            createInspection();
            isSavingData = false;
        } else {
            FirebaseStorage storage = FirebaseStorage.getInstance();
            StorageReference storageRef = storage.getReference();

            // Create a reference to the file to download
            StorageReference templateRef = storageRef.child(getResources().getString(R.string.fb_storage_template_folder) + "/" + fileName);

            // getFile writes directly to the target path. The failure listener deletes a partial
            // file so that a later save's exists check does not treat it as a finished copy.
            templateDownloadTask = templateRef.getFile(file);
            templateDownloadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // Local temp file has been created
                    downloadProgressDialog.dismiss();
                    // isSavingData is not reset here, because createInspection clears it on every
                    // exit, whether its checks pass or fail.
                    createInspection();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    // Handle any errors
                    downloadProgressDialog.dismiss();
                    try {
                        // File.delete reports failure by returning false, and that result is
                        // ignored here. The catch only covers exceptions it throws, such as a
                        // SecurityException.
                        file.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    MyUtil.getInstance().showToast(AddInspectionActivity.this, "Create inspection error: Failed to download template "+currentChecklistTemplate.filename);
                    isSavingData = false;
                }
            }).addOnCanceledListener(new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    downloadProgressDialog.dismiss();
                    // Cancellation, including the one onDestroy triggers, shows no message. It
                    // only closes the dialog and releases the save guard so that save can run
                    // again.
                    isSavingData = false;
                }
            }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // Percentage of bytes received. For example, 512 of 2048 bytes gives 25.0,
                    // shown as 25%. If the total is still 0, the double division gives NaN or
                    // infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
                    double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                    downloadProgressDialog.setMessage("Downloading template... " + (int) progress + "%");
                }
            });
        }
    }

    /**
     * Checks the selections in a fixed order: township, project, contractor employee, template.
     * The first missing one shows a toast, clears isSavingData and returns without writing
     * anything. A new inspection gets a fresh document id and is written whole. An edit sends
     * selected fields through update. Neither write is awaited, because the screen finishes
     * straight after starting it.
     */
    public void createInspection() {

        Inspection inspection = new Inspection();
        if(isEditInspection) {
            // In edit mode the object from the launch bundle is changed in place, so the update
            // map built below reads the values set in the following steps.
            inspection = currentInspection;
        }

        if(currentTownship != null) {
            inspection.setTownshipId(currentTownship.getId());
            inspection.setTownshipName(currentTownship.getTownshipName());
        } else {
            MyUtil.getInstance().showToast(this, "Error: Township not assigned");
            isSavingData = false;
            return;
        }

        if(currentProject != null) {
            inspection.setProjectId(currentProject.getId());
            inspection.setProjectName(currentProject.getProjectName());
        } else {
            MyUtil.getInstance().showToast(this, "Error: Project not assigned");
            isSavingData = false;
            return;
        }

        // The value stored as the contractor id is the selected employee's id, which is a key of
        // the contractor's employees map. In edit mode, the contractor listener looks up that key
        // to find the contractor again.
        if(currentContractorEmployee != null) {
            inspection.setContractorId(currentContractorEmployee.getId());
        } else {
            MyUtil.getInstance().showToast(this, "Error: Contractor not assigned");
            isSavingData = false;
            return;
        }

        if(currentChecklistTemplate != null) {
            inspection.setChecklistTemplateId(currentChecklistTemplate.getId());
            // The template's name is stored in the version field.
            inspection.setChecklistTemplateVersion(currentChecklistTemplate.getChecklistTemplateName());
        } else {
            MyUtil.getInstance().showToast(this, "Error: Inspection type not assigned");
            isSavingData = false;
            return;
        }

        inspection.setInspectorId(currentUser.getId());
        inspection.setInspectorName(currentUser.getFullName());

        // All four date fields receive the same picked date, so created, submitted, rectified and
        // closed begin equal.
        inspection.setDateCreated(currentDate);
        inspection.setDateSubmitted(currentDate);
        inspection.setDateRectified(currentDate);
        inspection.setDateClosed(currentDate);

        if(isEditInspection) {
            // Only these fields are sent, so fields of the stored document not listed here stay
            // unchanged. That includes the template and inspector fields set on the object above.
            Map<String, Object> data = new HashMap<>();
            data.put(getString(R.string.inspection_township_id), inspection.getTownshipId());
            data.put(getString(R.string.inspection_township_name), inspection.getTownshipName());
            data.put(getString(R.string.inspection_project_id), inspection.getProjectId());
            data.put(getString(R.string.inspection_project_name), inspection.getProjectName());
            data.put(getString(R.string.inspection_contractor_id), inspection.getContractorId());
            data.put(getString(R.string.inspection_date_created), inspection.getDateCreated());
            data.put(getString(R.string.inspection_date_submitted), inspection.getDateSubmitted());
            data.put(getString(R.string.inspection_date_rectified), inspection.getDateRectified());
            data.put(getString(R.string.inspection_date_closed), inspection.getDateClosed());
            // The month-year value comes from the Inspection object's own getter, not from a field
            // set in this method.
            data.put(getString(R.string.inspection_inspection_month_year), inspection.getInspectionMonthYear());

            // Success and failure are only logged. The activity finishes before either callback
            // can arrive, so the user sees no result.
            db.collection(getResources().getString(R.string.fspath_inspections))
                    .document(inspection.getInspectionId())
                    .update(data)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d(TAG, "Updated inspection: " + currentInspection.getInspectionId());
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.w(TAG, "Error updating inspection: " + currentInspection.getInspectionId(), e);
                        }
                    });
        } else {
            // document() with no path creates a reference with a newly generated id on the device.
            // The id can therefore be stored inside the inspection before the write.
            DocumentReference doc = db.collection(getResources().getString(R.string.fspath_inspections)).document();
            inspection.setInspectionId(doc.getId());
            // The task set returns is not observed. Firestore applies the write to its local cache
            // and sends it to the server in the background.
            doc.set(inspection);
        }

        isSavingData = false;
        // Finishing here does not wait for the write to complete.
        cleanup();
    }

    /**
     * Asks for a date and then a time in two dialogs, building the result in cal. On the time step
     * it writes the result into the activity's static currentDate and refreshes the static date
     * label. It keeps no activity reference of its own.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
        final static String DATE_KEY = "date";
        /**
         * Starts at the current moment each time the fragment is created, unless its arguments
         * supply another date.
         */
        Calendar cal = Calendar.getInstance();

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Bundle data = getArguments();
            // Arguments are set only in edit mode. They then hold the inspection's stored creation
            // date, not a date picked earlier in this session.
            if(data != null && data.containsKey(DATE_KEY)) {
                Date date = (Date) data.getSerializable(DATE_KEY);
                if(date != null) {
                    cal.setTime(date);
                }
            }

            // Use the current date as the default date in the picker
            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, which is what DatePickerDialog expects; for example,
            // March is 2.
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Only the date part of cal changes here. The chosen value takes effect only after the
         * time dialog, so dismissing that dialog leaves currentDate and the label unchanged.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Do something with the date chosen by the user
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            Log.d(TAG, "Selected date: " + currentDate.toString());

            // The time dialog opens on the hour and minute already in cal. Because the last
            // argument is false, it uses 12-hour mode.
            TimePickerDialog timePickerDialog = new TimePickerDialog(this.getActivity(), this, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false);
            timePickerDialog.show();
        }

        public void onTimeSet(TimePicker view, int hour, int minute) {
            // Do something with the time chosen by the user
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            // Seconds are zeroed, so the label's seconds show 00. Milliseconds carried over from
            // Calendar.getInstance stay in the stored date.
            cal.set(Calendar.SECOND,0);
            currentDate = cal.getTime();
            Log.d(TAG, "Selected date: " + currentDate.toString());
            setInspectionDate(currentDate);
        }
    }

    /**
     * In create mode the picker opens at the current moment, not at a date chosen earlier, because
     * no arguments are passed.
     */
    public void showDatePickerDialog(View v) {
        DialogFragment newFragment = new DatePickerFragment();
        if(isEditInspection) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(DatePickerFragment.DATE_KEY,currentInspection.getDateCreated());
            newFragment.setArguments(bundle);
        }
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * The result intent carries an empty bundle, so callers only get RESULT_OK, whatever happened
     * to any write started before.
     */
    private void cleanup() {
        Bundle result = new Bundle();
        Intent data = new Intent();
        data.putExtras(result);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Each listener first receives every matching document as ADDED, then later changes, and
     * applies them to its list in place. The queries sort by name fields, but later additions are
     * appended to the end of the list, so the sort order holds only for the first batch.
     */
    private void setupFirestoreListeners() {

        // Removing earlier registrations first stops a second call from adding every document to
        // the lists twice.
        removeFirestoreListeners();

        // Setup township listener
        Query mQuery = db.collection(getResources().getString(R.string.fspath_townships))
                .orderBy(getResources().getString(R.string.fsfield_townshipName));

        townshipsListenerRegistration = mQuery.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot queryDocumentSnapshots, @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    Log.w(TAG, "Listen error", e);
                    return;
                }

                for (DocumentChange dc : queryDocumentSnapshots.getDocumentChanges()) {
                    if (dc.getType() == DocumentChange.Type.ADDED) {
                        Log.d(TAG, "Township:" + dc.getDocument().getData());
                        Township township = dc.getDocument().toObject(Township.class);
                        // The document id is stored on the object because later MODIFIED and
                        // REMOVED events are matched by it.
                        township.setId(dc.getDocument().getId());
                        townshipList.add(township);
                    } else if (dc.getType() == DocumentChange.Type.MODIFIED) {
                        Township changedTownship = dc.getDocument().toObject(Township.class);
                        for(Township township : townshipList) {
                            if(township.getId().equals(dc.getDocument().getId())) {
                                // Only the name is copied into the existing object, so the spinner
                                // item keeps its identity and position.
                                township.setTownshipName(changedTownship.getTownshipName());
                                break;
                            }
                        }
                    } else if (dc.getType() == DocumentChange.Type.REMOVED) {
                        for(Iterator<Township> iter = townshipList.iterator(); iter.hasNext(); ) {
                            Township townshipItem = iter.next();
                            if(townshipItem.getId().equals(dc.getDocument().getId())) {
                                iter.remove();
                                break;
                            }
                        }
                    }

                    // This is reapplied after every change inside the loop, so the saved township
                    // is selected as soon as it appears in the list.
                    if(isEditInspection) {
                        for(int i = 0; i < townshipList.size(); i++) {
                            if(currentInspection.getTownshipId().equals(townshipList.get(i).getId())) {
                                spinnerTownships.setSelection(i);
                            }
                        }
                    }

                    // Notifies the adapter once for each change, not once after the loop.
                    townshipListAdapter.notifyDataSetChanged();
                    String source = queryDocumentSnapshots.getMetadata().isFromCache() ?
                            "local cache" : "server";
                    Log.d(TAG, "Data fetched from " + source);
                }
            }
        });
        firestoreListeners.add(townshipsListenerRegistration);

        // Setup contractor listener
        Query mQueryContractors = db.collection(getResources().getString(R.string.fspath_contractors))
                .orderBy(getResources().getString(R.string.fsfield_contractor_company_name));

        contractorsListenerRegistration = mQueryContractors.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot queryDocumentSnapshots, @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    Log.w(TAG, "Listen error", e);
                    return;
                }

                if (queryDocumentSnapshots == null) {
                    Log.w(TAG, "contractor snapshot null");
                    return;
                }

                for (DocumentChange dc : queryDocumentSnapshots.getDocumentChanges()) {
                    if (dc.getType() == DocumentChange.Type.ADDED) {
                        Log.d(TAG, "Contractor Added:" + dc.getDocument().getData());
                        // A document that fails to map to Contractor is logged and skipped, so the
                        // rest of the batch is still applied.
                        try {
                            Contractor contractor = dc.getDocument().toObject(Contractor.class);
                            contractor.setId(dc.getDocument().getId());
                            // contains relies on Contractor's equals, so duplicates are filtered
                            // only as far as that method compares them.
                            if(!contractorList.contains(contractor)) {
                                contractorList.add(contractor);
                                contractorListAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception ex) {
                            Log.e(TAG,ex.toString());
                        }

                    } else if (dc.getType() == DocumentChange.Type.MODIFIED) {
                        Log.d(TAG, "Contractor Modified:" + dc.getDocument().getData());
                        try {
                            Contractor changedContractor = dc.getDocument().toObject(Contractor.class);
                            changedContractor.setId(dc.getDocument().getId());

                            for(int i = 0; i < contractorList.size(); i++) {
                                if(contractorList.get(i).getId().equals(changedContractor.getId())) {
                                    // The whole object is replaced, so its employee map is
                                    // refreshed as well. currentContractor keeps pointing at the
                                    // previous object until the next selection.
                                    contractorList.set(i,changedContractor);
                                    contractorListAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        } catch (Exception ex) {
                            Log.e(TAG,ex.toString());
                        }

                    } else if (dc.getType() == DocumentChange.Type.REMOVED) {
                        Log.d(TAG, "Contractor Removed:" + dc.getDocument().getData());
                        for(Iterator<Contractor> iter = contractorList.iterator(); iter.hasNext(); ) {
                            Contractor contractorItem = iter.next();
                            if(contractorItem.getId().equals(dc.getDocument().getId())) {
                                iter.remove();
                                contractorListAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }

                    // The saved contractor id holds an employee id, so the contractor is found by
                    // searching each contractor's employee keys. The break leaves only the inner
                    // key loop, so the outer loop keeps going through the remaining contractors.
                    if(isEditInspection) {
                        for (int c = 0; c < contractorList.size(); c++) {
                            Contractor contractor = contractorList.get(c);
                            for(String key : contractor.getEmployees().keySet()) {
                                if(currentInspection.getContractorId().equals(key)) {
                                    spinnerContractor.setSelection(c);
                                    break;
                                }
                            }
                        }
                    }

                    String source = queryDocumentSnapshots.getMetadata().isFromCache() ?
                            "local cache" : "server";
                    Log.d(TAG, "Data fetched from " + source);
                }
            }
        });
        firestoreListeners.add(contractorsListenerRegistration);

        // Setup checklist templates listener
        Query mQueryChecklistTemplates = db.collection(getResources().getString(R.string.fspath_checklistTemplates))
                .orderBy(getResources().getString(R.string.fsfield_checklistTemplateName));

        checklistTemplatesListenerRegistration = mQueryChecklistTemplates.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot queryDocumentSnapshots, @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    Log.w(TAG, "Listen error", e);
                    return;
                }

                if (queryDocumentSnapshots == null) {
                    Log.w(TAG, "Checklist template snapshot null");
                    return;
                }

                // Only ADDED and REMOVED change this list. A modified template keeps the values it
                // had when it was added.
                for (DocumentChange dc : queryDocumentSnapshots.getDocumentChanges()) {
                    if (dc.getType() == DocumentChange.Type.ADDED) {
                        Log.d(TAG, "Checklist template:" + dc.getDocument().getData());
                        ChecklistTemplate checklistTemplate = dc.getDocument().toObject(ChecklistTemplate.class);
                        checklistTemplate.setId(dc.getDocument().getId());
                        checklistTemplateList.add(checklistTemplate);
                        checklistTemplateListAdapter.notifyDataSetChanged();
                    } else if (dc.getType() == DocumentChange.Type.REMOVED) {
                        for(Iterator<ChecklistTemplate> iter = checklistTemplateList.iterator(); iter.hasNext(); ) {
                            ChecklistTemplate checklistTemplateItem = iter.next();
                            if(checklistTemplateItem.getId().equals(dc.getDocument().getId())) {
                                iter.remove();
                                break;
                            }
                        }
                        checklistTemplateListAdapter.notifyDataSetChanged();
                    }

                    // Selecting the saved template here fills currentChecklistTemplate through the
                    // spinner listener, even though the spinner is disabled in edit mode.
                    if(isEditInspection) {
                        for(int i = 0; i < checklistTemplateList.size(); i++) {
                            if(currentInspection.getChecklistTemplateId().equals(checklistTemplateList.get(i).getId())) {
                                spinnerChecklistTemplate.setSelection(i);
                            }
                        }
                    }

                    String source = queryDocumentSnapshots.getMetadata().isFromCache() ?
                            "local cache" : "server";
                    Log.d(TAG, "Data fetched from " + source);
                }
            }
        });
        firestoreListeners.add(checklistTemplatesListenerRegistration);
    }

    /**
     * Clears the list and currentProject at once, then runs a one-time get on the township's
     * projects subcollection. Unlike the top-level lists, this list does not follow later changes
     * in Firestore.
     */
    private void loadProjectsFromTownship(Township township) {
        projectList.clear();
        projectListAdapter.notifyDataSetChanged();

        currentProject = null;
        db.collection(getResources().getString(R.string.fspath_townships))
                .document(township.getId())
                .collection(getResources().getString(R.string.fspath_projects))
                .orderBy(getResources().getString(R.string.fsfield_projectName))
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // The answer for a township the user has since changed away from is
                        // dropped; the query for the current one fills the list.
                        if (township != currentTownship) return;
                        if (task.isSuccessful()) {
                            // notifyDataSetChanged is called for each project added, not once
                            // after the loop.
                            for (QueryDocumentSnapshot project : task.getResult()) {
                                Log.d(TAG, "Project:" + project.getData());
                                Project p = project.toObject(Project.class);
                                p.setId(project.getId());
                                projectList.add(p);
                                projectListAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Log.d(TAG, "Error getting documents: ", task.getException());
                        }

                        // Runs after success or failure. On failure the list is empty and nothing
                        // is selected.
                        if(isEditInspection) {
                            for(int i = 0; i < projectList.size(); i++) {
                                if(currentInspection.getProjectId().equals(projectList.get(i).getId())) {
                                    spinnerProjects.setSelection(i);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Builds employees from the contractor's employee map and sorts them with
     * ContractorEmployeeComparator. The first entry is then assigned straight to
     * currentContractorEmployee, so the field is set even before the spinner reports a selection.
     */
    private void loadEmployeesFromContractor(Contractor contractor) {
        contractorEmployeeList.clear();
        contractorEmployeeListAdapter.notifyDataSetChanged();

        currentContractorEmployee = null;

        for(Object object: contractor.getEmployees().entrySet()){
            Map.Entry pair = (Map.Entry)object;

            // Each entry's key, converted with toString, becomes the employee id; its value, also
            // converted with toString, is the second constructor argument.
            ContractorEmployee contractorEmployee = new ContractorEmployee(pair.getKey().toString(),pair.getValue().toString());
            contractorEmployeeList.add(contractorEmployee);
        }
        Collections.sort(contractorEmployeeList, new ContractorEmployeeComparator());
        contractorEmployeeListAdapter.notifyDataSetChanged();

        // When the map is empty, currentContractorEmployee stays null, and createInspection then
        // refuses the save with the contractor message.
        if(contractorEmployeeList.size()>0) {
            currentContractorEmployee = contractorEmployeeList.get(0);
        }

        if(isEditInspection) {
            for(int i = 0; i < contractorEmployeeList.size(); i++) {
                if(currentInspection.getContractorId().equals(contractorEmployeeList.get(i).getId())) {
                    spinnerContractorEmployee.setSelection(i);
                }
            }
        }
    }

    /**
     * Removes every registration in the list. After this, changes from Firestore no longer reach
     * the lists or adapters.
     */
    private void removeFirestoreListeners() {
        for(ListenerRegistration registrationItem : firestoreListeners) {
            registrationItem.remove();
        }
    }

    /**
     * The pattern asks for the weekday in parentheses, then day/month/year and a 24-hour time with
     * seconds. The text is written to the static label, so it updates whichever instance last
     * assigned that field.
     */
    private static void setInspectionDate(Date date) {
        textViewInspectionDate.setText(MyUtil.getInstance().convertDateToString("(EEE) dd/MM/yyyy - HH:mm:ss",date));
    }

}
