/*
 * Runs the screen that creates a new instruction record or edits one passed in, and returns it to
 * the caller as the activity result. onCreate reads the user and an optional instruction from a
 * bundle in the intent, wires the region, township, project and trade spinners to backing lists,
 * and starts Firestore snapshot listeners that fill the township and trade lists. Picking a
 * township queries that township's projects. The nested DatePickerFragment shows a date dialog and
 * then a time dialog, and writes the choice into the static currentDate and date view. save copies
 * the selections into the instruction, then either updates the stored document or creates a new
 * one, and finishes through cleanup.
 */
package com.velritix.ehs.activity.instruction;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FileDownloadTask;
import com.velritix.ehs.R;
import com.velritix.ehs.other.Contractor;
import com.velritix.ehs.other.InstructionTrade;
import com.velritix.ehs.other.MyUtil;
import com.velritix.ehs.other.Project;
import com.velritix.ehs.other.Township;
import com.velritix.ehs.other.User;
import com.velritix.ehs.other.instruction.Instruction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AddInstructionActivity extends AppCompatActivity {
    private static final String TAG = AddInstructionActivity.class.getSimpleName();

    /**
     * Intent extra key for the bundle that holds the user and the optional instruction under the
     * two keys below.
     */
    public static String DATA = "instruction";
    public static String DATA_CURRENT_USER = "currentUser";
    public static String DATA_CURRENT_INSTRUCTION = "currentInstruction";
    /**
     * Key under which cleanup puts the instruction in the result intent.
     */
    public static String RESULT_DATA = "instruction";
    /**
     * In edit mode this is the instruction parcel from the intent. In create mode it stays null
     * until createInstruction builds a new one.
     */
    Instruction currentInstruction;
    User currentUser;
    Township currentTownship;
    List<Township> townshipList = new ArrayList<>();
    /**
     * Static so that the static DatePickerFragment, which holds no reference to this activity, can
     * write the picked value; onCreate resets it for each new screen.
     */
    static Date currentDate;
    Spinner spinnerTownships;
    ArrayAdapter<Township> townshipListAdapter;
    Project currentProject;
    List<Project> projectList = new ArrayList<>();
    ArrayAdapter<Project> projectListAdapter;
    Spinner spinnerProjects;
    InstructionTrade currentTrade;
    List<InstructionTrade> tradeList = new ArrayList<>();
    ArrayAdapter<InstructionTrade> tradeListAdapter;
    Spinner spinnerTrade;
    Spinner spinnerRegion;
    ArrayAdapter<String> regionAdapter;
    /**
     * Holds the region spinner's position, used directly as the region value. Edit mode also
     * passes the stored region to setSelection as a position, so the order of
     * Instruction.arrayRegion has to match the region codes.
     */
    int currentRegion = Instruction.REGION_CENTRAL;
    FileDownloadTask templateDownloadTask;
    Contractor currentContractor;
    /**
     * Static for the same reason as currentDate; setInstructionDate writes to whichever view the
     * latest onCreate found. onDestroy clears it if it is still this screen's view.
     */
    static TextView textViewInstructionDate;
    /**
     * Set by save and cleared on every return path of createInstruction, so a second save is
     * ignored while one is running.
     */
    boolean isSavingData = false;
    /**
     * True only when the intent bundle carries an instruction. It switches the title, the date
     * source, the spinner preselection and whether saving updates or creates.
     */
    boolean isEditInstruction = false;

    /**
     * Takes a color resource id, not a color value; getColor resolves it. The window must not be
     * translucent and must draw the system bar background, otherwise setStatusBarColor has no
     * effect, which is why the two flag calls come first.
     */
    public void setStatusBarColor(int color) {
        Window window = getWindow();
// clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
// finally change the color
        window.setStatusBarColor(this.getColor(color));
        // Logs the resource id that was passed in, not the resolved color.
        Log.d(TAG, "Set color: " + color);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_instruction);

        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setBackgroundDrawable(new ColorDrawable(this.getColor(R.color.instructionColor)));
        }
        setStatusBarColor(R.color.instructionColor);

        // Both values sit inside one bundle under DATA. With no bundle the screen is in create
        // mode and currentUser stays null.
        Intent intent = getIntent();
        Bundle intentData = intent.getBundleExtra(DATA);
        if(intentData != null) {
            if(intentData.containsKey(DATA_CURRENT_USER)) {
                currentUser = intentData.getParcelable(DATA_CURRENT_USER);
            }

            if(intentData.containsKey(DATA_CURRENT_INSTRUCTION)) {
                isEditInstruction = true;
                currentInstruction = intentData.getParcelable(DATA_CURRENT_INSTRUCTION);
                setTitle("Edit Inspection");
            }
        }
        spinnerRegion = findViewById(R.id.regionSpinner);
        // The regions come from a fixed array rather than Firestore, so this spinner is filled as
        // soon as the adapter is set.
        regionAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, Instruction.arrayRegion);
        regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRegion.setAdapter(regionAdapter);

        spinnerRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                currentRegion = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //Nothing
            }
        });

        spinnerTownships = findViewById(R.id.townshipList);
        // The adapter wraps townshipList itself, so the snapshot listener changes the list
        // directly and then calls notifyDataSetChanged instead of replacing the adapter.
        townshipListAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, townshipList);
        townshipListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTownships.setAdapter(townshipListAdapter);

        spinnerTownships.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                currentTownship = townshipList.get(position);
                Log.d(TAG, "Current township: " +currentTownship);
                // Each selection reloads the project list and resets currentProject, so a project
                // chosen under the previous township is never saved with the new one.
                loadProjectsFromTownship(currentTownship);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //Nothing
            }
        });

        spinnerProjects = findViewById(R.id.projectList);
        // Starts empty; loadProjectsFromTownship fills projectList after a township is chosen.
        projectListAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, projectList);
        projectListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerProjects.setAdapter(projectListAdapter);

        spinnerProjects.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                currentProject = projectList.get(position);
                Log.d(TAG, "Current project: " +currentProject);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //Nothing
            }
        });

        textViewInstructionDate = findViewById(R.id.instructionDate);

        spinnerTrade = findViewById(R.id.tradeSpinner);
        // Filled by the trade snapshot listener in setupFirestoreListeners.
        tradeListAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, tradeList);
        tradeListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTrade.setAdapter(tradeListAdapter);

        spinnerTrade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                currentTrade = tradeList.get(position);
                Log.d(TAG, "Current trade: " +currentTrade);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //Nothing
            }
        });

        // Edit mode starts from the stored creation date and selects the stored region. Create
        // mode starts from the current time.
        if(isEditInstruction) {
            currentDate = currentInstruction.getDateCreated();
            spinnerRegion.setSelection(currentInstruction.getRegion());
        } else {
            currentDate = new Date();
        }

        // Shows the starting date at once; a later pick in the date and time dialogs overwrites
        // it.
        setInstructionDate(currentDate);

        // Runs last because the listener callbacks use the adapters and spinners created above.
        setupFirestoreListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // The action bar home button leaves without saving; the caller gets RESULT_CANCELED.
            case android.R.id.home:
                backPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Stops both snapshot listeners so they no longer change the lists or spinners of a
        // destroyed screen.
        removeFirestoreListeners();
        // Lets go of this screen's date view, unless a newer screen has already taken the field.
        if(textViewInstructionDate == findViewById(R.id.instructionDate)) {
            textViewInstructionDate = null;
        }
    }

    /**
     * Only the action bar home button reaches this; the result carries currentInstruction, which
     * is null if a new instruction was never built.
     */
    private void backPressed() {
        cleanup(Activity.RESULT_CANCELED);
    }

    /**
     * Takes a View so it matches the click handler signature; the view itself is ignored.
     */
    public void onClickCreateInstruction(View view) {
        save();
    }

    public void save() {
        // Drops repeated taps while a save is still running.
        if(isSavingData) {
            return;
        }

        isSavingData = true;

        createInstruction();
    }

    /**
     * Edit mode reuses the passed instruction, keeping its ID; create mode starts from a new
     * Instruction. A missing township, project or trade shows a toast and leaves the activity open.
     */
    public void createInstruction() {
        // A new Instruction has no ID yet; the create branch below assigns one.
        if(!isEditInstruction) {
            currentInstruction = new Instruction();
        }

        // Inspector fields come from the user in the intent and are set on every save.
        currentInstruction.setInspectorId(currentUser.getId());
        currentInstruction.setInspectorName(currentUser.getFullName());
        currentInstruction.setInspectorInitials(currentUser.getInitials());
        // Region has no null check, because currentRegion always holds a spinner position or its
        // default.
        currentInstruction.setRegion(currentRegion);

        if(currentTownship != null) {
            currentInstruction.setTownshipId(currentTownship.getId());
            currentInstruction.setTownshipName(currentTownship.getTownshipName());
        } else {
            MyUtil.getInstance().showToast(this, "Error: Township not set");
            isSavingData = false;
            return;
        }

        if(currentProject != null) {
            currentInstruction.setProjectId(currentProject.getId());
            currentInstruction.setProjectName(currentProject.getProjectName());
        } else {
            MyUtil.getInstance().showToast(this, "Error: Project not set");
            isSavingData = false;
            return;
        }

        if(currentTrade == null) {
            MyUtil.getInstance().showToast(this, "Error: Trade not set");
            isSavingData = false;
            return;
        }

        // The date is always taken from currentDate, so in edit mode a newly picked date replaces
        // the stored creation date.
        currentInstruction.setDateCreated(currentDate);
        // The trade is copied in several forms: the legacy value, the id, the name, the type and
        // the type name.
        currentInstruction.setTrade(currentTrade.getLegacyTrade());
        currentInstruction.setTradeId(currentTrade.getTradeId());
        currentInstruction.setTradeName(currentTrade.getTradeName());
        currentInstruction.setTradeType(currentTrade.getTradeType());
        currentInstruction.setTradeTypeName(currentTrade.getTradeTypeName());

        // Edit mode writes only the fields listed here, under names taken from string resources.
        // The inspector fields set above change the returned object but not the stored document.
        if(isEditInstruction) {
            Map<String, Object> updatedFields = new HashMap<>();
            updatedFields.put(getString(R.string.fsfield_instruction_region), currentInstruction.getRegion());
            updatedFields.put(getString(R.string.fsfield_instruction_township_id), currentInstruction.getTownshipId());
            updatedFields.put(getString(R.string.fsfield_instruction_township_name), currentInstruction.getTownshipName());
            updatedFields.put(getString(R.string.fsfield_instruction_project_id), currentInstruction.getProjectId());
            updatedFields.put(getString(R.string.fsfield_instruction_project_name), currentInstruction.getProjectName());
            updatedFields.put(getString(R.string.fsfield_instruction_date_created), currentInstruction.getDateCreated());
            updatedFields.put(getString(R.string.fsfield_instruction_trade), currentInstruction.getTrade());
            updatedFields.put(getString(R.string.fsfield_instruction_trade_id), currentInstruction.getTradeId());
            updatedFields.put(getString(R.string.fsfield_instruction_trade_name), currentInstruction.getTradeName());
            updatedFields.put(getString(R.string.fsfield_instruction_trade_type), currentInstruction.getTradeType());
            updatedFields.put(getString(R.string.fsfield_instruction_trade_type_name), currentInstruction.getTradeTypeName());

            // The document is looked up by the instruction's existing ID. Success and failure are
            // only logged; the screen closes without waiting for either.
            db.collection(getResources().getString(R.string.fspath_instructions))
                    .document(currentInstruction.getInstructionId())
                    .update(updatedFields)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d(TAG, "Updated instruction: " + currentInstruction.getInstructionId());
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.w(TAG, "Error updating instruction: " + currentInstruction.getInstructionId(), e);
                        }
                    });
        } else {
            // document() with no argument creates a reference with a new client-generated ID, so
            // the ID is known before anything is written.
            DocumentReference newDocument = db.collection(getResources().getString(R.string.fspath_instructions))
                    .document();
            // The instruction gets the ID before set(), so the stored object and the one returned
            // to the caller carry the same ID.
            currentInstruction.setInstructionId(newDocument.getId());

            // No listener is attached to this write; errors are not reported here.
            newDocument.set(currentInstruction);
        }

        // Runs right after the write is issued, not after it completes.
        isSavingData = false;

        // The caller receives the instruction as built above, with its ID set in both modes.
        cleanup(Activity.RESULT_OK);
    }

    /**
     * Only edit mode passes a starting date, and it is the stored creation date, not currentDate.
     * A date picked earlier in the same session is therefore not where the dialog starts. Create
     * mode starts at the current time.
     */
    public void showDatePickerDialog(View v) {
        DialogFragment frag = new DatePickerFragment();

        if(isEditInstruction) {
            Bundle args = new Bundle();
            args.putSerializable(DatePickerFragment.DATE_KEY, currentInstruction.getDateCreated());
            frag.setArguments(args);
        }

        frag.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Opens a date dialog, then a time dialog from onDateSet, and finally writes the combined
     * value in onTimeSet. Cancelling either dialog leaves currentDate unchanged.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
        /**
         * Set to the moment the fragment is created, or to the edit date in onCreateDialog.
         * Seconds and milliseconds are never changed by the dialogs, so they stay at that starting
         * value.
         */
        Calendar cal = Calendar.getInstance();
        static final String DATE_KEY = "date";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle bundle = getArguments();
            if(bundle != null && bundle.containsKey(DatePickerFragment.DATE_KEY)) {
                // Start the picker at the date being edited
                Date dateEdit = (Date)bundle.getSerializable(DatePickerFragment.DATE_KEY);
                if(dateEdit != null) {
                    cal.setTime(dateEdit);
                }
            }

            // Calendar.MONTH is zero-based, as DatePickerDialog expects, so no offset is needed in
            // either direction.
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Only the date parts change here; hour and minute still hold the starting value and
            // become the time dialog's defaults.
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);

            Log.d(TAG, "Selected date: " + currentDate.toString());

            // Ask for the time once the date is picked
            TimePickerDialog frag = new TimePickerDialog(getActivity(), this, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false);
            frag.show();
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // If the dialog opened at 10:15:42 and the user picks 2:30 PM, hourOfDay is 14 and
            // minute 30. The seconds stay at 42, so the stored time is 14:30:42.
            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal.set(Calendar.MINUTE, minute);

            // Writes the static field that createInstruction later saves.
            currentDate = cal.getTime();

            Log.d(TAG, "Selected date: " + currentDate.toString());

            // Updates whichever date view the most recent onCreate stored.
            setInstructionDate(currentDate);
        }
    }

    /**
     * Every exit path goes through here: the result intent always carries currentInstruction under
     * RESULT_DATA, and the activity finishes.
     */
    private void cleanup(int resultCode) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(RESULT_DATA, currentInstruction);

        Intent returnIntent = new Intent();
        returnIntent.putExtras(bundle);
        setResult(resultCode, returnIntent);
        finish();
    }

    //Firestore
    FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Both snapshot registrations are kept here so removeFirestoreListeners can stop them
     * together.
     */
    List<ListenerRegistration> firestoreListeners = new ArrayList<>();
    ListenerRegistration townshipsListenerRegistration;
    ListenerRegistration instructionTradeListenerRegistration;

    private void setupFirestoreListeners() {
        // Removes any registrations already in the list before new ones are added.
        removeFirestoreListeners();

        // Listen for changes in the townships
        townshipsListenerRegistration = db.collection(getResources().getString(R.string.fspath_townships))
                .orderBy(getResources().getString(R.string.fsfield_townshipName))
                            .addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot docSnapshots,
                                @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    Log.w(TAG, "Listen error", e);
                    return;
                }

                // On the first snapshot every document in the query comes as ADDED, in the order
                // set by orderBy on the township name. Later snapshots carry only the changes.
                for (DocumentChange dc : docSnapshots.getDocumentChanges()) {
                    switch (dc.getType()) {
                        // New townships are appended at the end of the list, not placed at their
                        // position in the query order.
                        case ADDED:
                            Log.d(TAG, "Township:" + dc.getDocument().getData());
                            Township township = dc.getDocument().toObject(Township.class);
                            // The Firestore document ID becomes the township ID. MODIFIED, REMOVED
                            // and the edit-mode match below all compare against it.
                            township.setId(dc.getDocument().getId());

                            townshipList.add(township);
                            break;
                        case MODIFIED:
                            // Only the name is copied onto the existing object, so references held
                            // elsewhere, such as currentTownship, stay valid.
                            Township township1 = dc.getDocument().toObject(Township.class);
                            for(Township t: townshipList) {
                                if(t.getId().equals(dc.getDocument().getId())) {
                                    t.setTownshipName(township1.getTownshipName());
                                    break;
                                }
                            }
                            break;
                        case REMOVED:
                            // Removes through the iterator so the list can be changed while it is
                            // being walked; only the first match is removed.
                            for(Iterator<Township> it = townshipList.iterator(); it.hasNext();) {
                                Township t = it.next();
                                if(t.getId().equals(dc.getDocument().getId())) {
                                    it.remove();
                                    break;
                                }
                            }
                            break;
                    }

                    // Runs after every change, so the stored township is selected again each time
                    // the list updates. If the position changes, the spinner listener fires and
                    // loads that township's projects.
                    if(isEditInstruction) {
                        for (int i=0; i<townshipList.size(); i++) {
                            if(currentInstruction.getTownshipId() != null && currentInstruction.getTownshipId().equals(townshipList.get(i).getId())) {
                                spinnerTownships.setSelection(i);
                            }
                        }
                    }

                    // Called once per change rather than once per snapshot.
                    townshipListAdapter.notifyDataSetChanged();

                    // Logged once per document change, not once per snapshot.
                    String source = docSnapshots.getMetadata().isFromCache() ?
                            "local cache" : "server";
                    Log.d(TAG, "Data fetched from " + source);
                }
            }
        });

        // Add registration to a list so we can clean them up later.
        firestoreListeners.add(townshipsListenerRegistration);

        // Listen for changes in the trades
        instructionTradeListenerRegistration = db.collection(getResources().getString(R.string.fspath_instruction_trade))
                .orderBy(getResources().getString(R.string.fsfield_instruction_trade_order))
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot docSnapshots,
                                        @Nullable FirebaseFirestoreException e) {
                        if (e != null) {
                            Log.w(TAG, "Listen error", e);
                            return;
                        }

                        // Same pattern as the township listener, except that trades are matched by
                        // the tradeId field instead of the document ID.
                        for (DocumentChange dc : docSnapshots.getDocumentChanges()) {
                            switch (dc.getType()) {
                                case ADDED:
                                    Log.d(TAG, "Instruction trade:" + dc.getDocument().getData());
                                    InstructionTrade trade = dc.getDocument().toObject(InstructionTrade.class);
                                    // The document ID is not copied onto the trade; only the
                                    // fields mapped by toObject are kept.
                                    tradeList.add(trade);
                                    break;
                                case MODIFIED:
                                    // The changed document is mapped to find its tradeId, and then
                                    // only the name and type fields are copied onto the entry in
                                    // the list.
                                    InstructionTrade trade2 = dc.getDocument().toObject(InstructionTrade.class);
                                    for(InstructionTrade t: tradeList) {
                                        if(t.getTradeId().equals(trade2.getTradeId())) {
                                            t.setTradeName(trade2.getTradeName());
                                            t.setTradeType(trade2.getTradeType());
                                            t.setTradeTypeName(trade2.getTradeTypeName());
                                            break;
                                        }
                                    }
                                    break;
                                case REMOVED:
                                    // The removed document's contents are mapped only to read its
                                    // tradeId for the match.
                                    InstructionTrade trade3 = dc.getDocument().toObject(InstructionTrade.class);
                                    for(Iterator<InstructionTrade> it = tradeList.iterator(); it.hasNext();) {
                                        InstructionTrade t = it.next();
                                        if(t.getTradeId().equals(trade3.getTradeId())) {
                                            it.remove();
                                            break;
                                        }
                                    }
                                    break;
                            }

                            // Selects the stored trade again after each change, as the township
                            // listener does for townships.
                            if(isEditInstruction) {
                                for (int i=0; i<tradeList.size(); i++) {
                                    if(currentInstruction.getTradeId() != null && currentInstruction.getTradeId().equals(tradeList.get(i).getTradeId())) {
                                        spinnerTrade.setSelection(i);
                                    }
                                }
                            }

                            tradeListAdapter.notifyDataSetChanged();

                            String source = docSnapshots.getMetadata().isFromCache() ?
                                    "local cache" : "server";
                            Log.d(TAG, "Data fetched from " + source);
                        }
                    }
                });

        // Add registration to a list so we can clean them up later.
        firestoreListeners.add(instructionTradeListenerRegistration);
    }

    /**
     * Clears the project list and currentProject at once, so saving reports a missing project
     * until the query answers and a project is selected. The query is a single get, not a
     * listener, so later project changes are not seen.
     */
    private void loadProjectsFromTownship(Township township) {
        projectList.clear();
        projectListAdapter.notifyDataSetChanged();
        currentProject = null;

        db.collection(getResources().getString(R.string.fspath_townships)).document(township.getId())
                .collection(getResources().getString(R.string.fspath_projects))
                .orderBy(getResources().getString(R.string.fsfield_projectName))
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // Only the reply for the township selected now fills the list, and it
                        // replaces what an earlier reply for the same township put there.
                        if (township != currentTownship) {
                            return;
                        }
                        // Cleared again because the list may already hold an earlier reply for the
                        // same township.
                        projectList.clear();
                        projectListAdapter.notifyDataSetChanged();
                        if (task.isSuccessful()) {
                            // Projects arrive sorted by name from the query, and each takes its
                            // Firestore document ID as its ID.
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Log.d(TAG, "Project:" + document.getData());
                                Project project = document.toObject(Project.class);
                                project.setId(document.getId());
                                projectList.add(project);
                                projectListAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // On failure the list stays empty, so saving is blocked with the
                            // missing-project toast.
                            Log.d(TAG, "Error getting documents: ", task.getException());
                        }

                        // In edit mode the stored project is selected if it belongs to the
                        // township now chosen; otherwise the spinner keeps whatever it selected by
                        // default.
                        if(isEditInstruction) {
                            for (int j=0; j<projectList.size(); j++) {
                                if(currentInstruction.getProjectId() != null && currentInstruction.getProjectId().equals(projectList.get(j).getId())) {
                                    spinnerProjects.setSelection(j);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * The registrations stay in the list after remove is called on them.
     */
    private void removeFirestoreListeners() {
        for(ListenerRegistration l: firestoreListeners) {
            l.remove();
        }
    }

    /**
     * The day name is shown in brackets, followed by day/month/year and the 24-hour time with
     * seconds. The method writes to the static view, so it depends on onCreate having set
     * textViewInstructionDate.
     */
    private static void setInstructionDate(Date date) {
        textViewInstructionDate.setText(MyUtil.getInstance().convertDateToString("(EEE) dd/MM/yyyy - HH:mm:ss", date));
    }
}
