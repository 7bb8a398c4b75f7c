/*
 * Shows one inspection so that its inspector can edit checklist items, change the status, delete
 * the inspection, or request and open its PDF report. On creation it reads the user and inspection
 * from the launching intent, clears that user's notification flag and decides whether editing is
 * allowed. It then fetches the checklist template record from Firestore and, if the template file
 * is not on disk, downloads it from Firebase Storage. Only once the file is present does it attach
 * a snapshot listener on the inspection and show the list fragment. Selecting an item swaps in the
 * item fragment, whose callbacks come back here for dialogs, saves and image uploads, all acting
 * on the shared currentInspection.
 */
package com.velritix.ehs.activity.assessment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.ListResult;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.velritix.ehs.R;
import com.velritix.ehs.fragment.FragmentInspectionDetail;
import com.velritix.ehs.fragment.FragmentInspectionSubfieldDetail;
import com.velritix.ehs.other.ChecklistTemplate;
import com.velritix.ehs.other.MyUtil;
import com.velritix.ehs.other.PDFTools;
import com.velritix.ehs.other.User;
import com.velritix.ehs.other.assessment.ImageEntry;
import com.velritix.ehs.other.assessment.Inspection;
import com.velritix.ehs.other.assessment.InspectionChecklistSubfield;
import com.velritix.ehs.other.assessment.InspectionChecklistSubfieldStatus;
import com.velritix.ehs.other.assessment.InspectionChecklistSubfieldStatusImage;
import com.velritix.ehs.other.assessment.TemplateChecklistSubfield;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hosts both fragments in one placeholder container and acts as the listener both of them call
 * back into. The fragment found in that placeholder by findFragmentById decides how back
 * navigation, activity results, reloads and contractor updates behave.
 */
public class InspectionDetailActivity extends AppCompatActivity implements FragmentInspectionDetail.OnInspectionSubfieldSelectedListener, FragmentInspectionSubfieldDetail.OnInspectionSubfieldDetailEventListener {
    private static final String TAG = InspectionDetailActivity.class.getSimpleName();

    /**
     * Request code for the edit screen, matched in onActivityResult. That switch also has the item
     * fragment's request codes as case labels, so none of them can share this value.
     */
    public final static int EDIT_INSPECTION = 0;

    /**
     * Key of the bundle extra that carries the two values below. onCreate uses both right away, so
     * the launching caller must supply the user and the inspection.
     */
    public static String DATA = "data";
    public static String DATA_CURRENT_USER = "currentUser";
    public static String DATA_INSPECTION = "inspection";
    /**
     * Boolean key in the result intent built by cleanup. It tells the caller whether this screen
     * saved, saw a remote change, or deleted the inspection.
     */
    public static String RESULT_DATA_CHANGED = "dataChanged";

    /**
     * Set by item saves, reloads, remote status changes and deletion, and reported to the caller
     * by cleanup.
     */
    boolean dataChanged = false;
    /**
     * Stays true until the first server snapshot of the inspection arrives, so that the initial
     * load shows no "Data updated remotely" toast.
     */
    boolean firstRun = true;

    /**
     * Computed once by updateEditingStatus in onCreate and copied into each fragment's arguments.
     * It does not change on later snapshots; a status change closes the screen instead.
     */
    boolean enableEditing = false;

    /**
     * The value set at class load is replaced in setupTemplate, before any template path is built,
     * with a folder under the app's external files directory.
     */
    static String templateFolder = Environment.getExternalStorageDirectory() + File.separator + "checklistTemplates";
    /**
     * Full local path of the template file. It is set in downloadTemplate and passed to the list
     * fragment's loadData.
     */
    String templatePath;

    User currentUser;
    /**
     * Filled by the contractor snapshot listener. It stays null until the first contractor
     * snapshot arrives, and contactContractor refuses to open while it is null.
     */
    User currentContractor;
    /**
     * The one in-memory copy of the inspection. Item saves write all of it to Firestore, and every
     * inspection snapshot replaces the object.
     */
    Inspection currentInspection;
    ChecklistTemplate currentChecklistTemplate;
    /**
     * Fragments created by this activity. After recreation the item fragment field is rebound to
     * the restored instance in onLoadFragmentInspectionSubfieldData, because the dialogs act
     * through it.
     */
    FragmentInspectionDetail inspectionDetailFragment = null;
    FragmentInspectionSubfieldDetail inspectionSubfieldDetailFragment = null;

    /**
     * The item and area last chosen in the list. onSaveInstanceState keeps them so that a restored
     * item screen can ask for the same item again.
     */
    String currentArea;
    TemplateChecklistSubfield currentTemplateChecklistSubfield;

    /**
     * Dialog and task for loading the template. onDestroy cancels the task and dismisses the
     * dialog.
     */
    ProgressDialog downloadProgressDialog;
    FileDownloadTask templateDownloadTask;

    /**
     * The menu items are null until onCreateOptionsMenu runs, so showMenu and hideMenu check them
     * before use.
     */
    MenuItem inspectionStatusMenu;
    MenuItem inspectionStatusMenuOpen;
    MenuItem inspectionStatusMenuSubmit;
    MenuItem inspectionStatusMenuClose;
    MenuItem inspectionStatusMenuPdf;
    MenuItem inspectionStatusMenuGeneratePdf;
    MenuItem inspectionStatusMenuDownloadPdf;
    MenuItem editInspectionMenu;
    MenuItem deleteInspectionMenu;
    /**
     * Created in onCreate and shown while checkImageUpload lists the remote images.
     */
    ProgressDialog progressDialog;

    FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Every snapshot registration is added here so that removeFirestoreListeners can detach them
     * together.
     */
    List<ListenerRegistration> firestoreListeners = new ArrayList<>();
    ListenerRegistration currentInspectionListener;
    ListenerRegistration currentContractorListener;

    /**
     * Guards checkImageUpload. A second menu tap during a listing only shows the dialog again and
     * starts no second request or callback.
     */
    boolean checkReportImagesInProgress = false;

    /**
     * Local folder of the assessment images. It is used to find files for reupload and for
     * deletion.
     */
    File imageDir;

    /**
     * Makes the status bar opaque and paints it. The flag for drawing system bar backgrounds must
     * be set for setStatusBarColor to take effect. The argument is a color resource id, which
     * getColor resolves, not a color value.
     */
    public void setStatusBarColor(int resourceColor) {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(this.getColor(resourceColor));

        Log.d(TAG, "Set color: " + resourceColor);
    }

    /**
     * Order matters here. The restored inspection must replace the intent's copy before the name
     * update, the notification clearing and the editing check read it. setupTemplate then starts
     * the async chain that ends in showing the list fragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inspection_detail);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(this.getColor(R.color.assessmentColor)));
        }

        setStatusBarColor(R.color.assessmentColor);

        Intent intent = getIntent();
        Bundle data = intent.getBundleExtra(DATA);
        currentUser = data.getParcelable(DATA_CURRENT_USER);

        currentInspection = data.getParcelable(DATA_INSPECTION);
        if (savedInstanceState != null) {
            // Recreated, e.g. turned, with an item open: its restored screen asks for that item.
            currentTemplateChecklistSubfield = savedInstanceState.getParcelable("currentTemplateChecklistSubfield");
            currentArea = savedInstanceState.getString("currentArea");
            // A save from that screen writes the whole inspection, so it must not be the one opened.
            currentInspection = savedInstanceState.getParcelable("currentInspection");
        }

        // When the inspector opens their own inspection and the stored name is missing or differs
        // from their current full name, only that field is updated in Firestore. The local object
        // keeps the old value until a snapshot replaces it.
        if (currentUser.isInspector() && currentUser.getId().equals(currentInspection.getInspectorId())) {
            if (currentInspection.getInspectorName() == null || !currentUser.getFullName().equals(currentInspection.getInspectorName())) {
                ArrayMap<String, Object> updates = new ArrayMap<>();
                updates.put(getResources().getString(R.string.inspection_inspector_name), currentUser.getFullName());
                updateFSInspectionData(currentInspection, updates);
            }
        }

        // Clears the notification flag for the viewer's role, both in the local object and in
        // Firestore.
        clearNotification();

        // Must run before setupTemplate, because the fragments loaded at the end of that chain
        // copy enableEditing into their arguments.
        updateEditingStatus();

        setupTemplate();

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Processing");
        progressDialog.setMessage("Please wait...");
        progressDialog.setCanceledOnTouchOutside(true);

        // Built under the external storage root, unlike the template folder, which lives in the
        // app's external files directory.
        imageDir = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.local_parent_folder)
                + File.separator + getString(R.string.local_image_folder)
                + File.separator + getString(R.string.local_assessment_folder));
    }

    /**
     * Saves what onCreate restores. The inspection is kept because edits made on the item screen
     * live only in this object until a save writes them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("currentTemplateChecklistSubfield", currentTemplateChecklistSubfield);
        outState.putString("currentArea", currentArea);
        outState.putParcelable("currentInspection", currentInspection);
    }

    /**
     * Cancels a running template download and detaches the Firestore listeners, so that their
     * callbacks stop arriving for this finished activity.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");

        super.onDestroy();

        if (templateDownloadTask != null) {
            templateDownloadTask.cancel();
        }

        if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
            downloadProgressDialog.dismiss();
        }

        removeFirestoreListeners();
    }

    /**
     * Looks up each item once and keeps it in a field, then applies the current visibility through
     * showMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_inspection_detail_menu, menu);

        inspectionStatusMenuPdf = menu.findItem(R.id.menuPdf);
        inspectionStatusMenuGeneratePdf = menu.findItem(R.id.menuGeneratePdf);
        inspectionStatusMenuDownloadPdf = menu.findItem(R.id.menuDownloadPdf);

        inspectionStatusMenu = menu.findItem(R.id.menuStatus);
        inspectionStatusMenuOpen = menu.findItem(R.id.menuStatusOpen);
        inspectionStatusMenuSubmit = menu.findItem(R.id.menuStatusSubmitContractor);
        inspectionStatusMenuClose = menu.findItem(R.id.menuStatusClose);
        editInspectionMenu = menu.findItem(R.id.editInspection);
        deleteInspectionMenu = menu.findItem(R.id.deleteInspection);

        showMenu();

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The submit and report-generation actions run only as the callback of checkImageUpload,
        // after every listed image is confirmed in storage. Reopening sets the status without
        // asking; submit and close ask for confirmation first.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like back and discards unsaved edits on the item screen.
                backPressed(true);
                return true;

            case R.id.menuStatusSubmitContractor:
                checkImageUpload(new Runnable() {
                    @Override
                    public void run() {
                        confirmSetInspectionStatus(Inspection.STATUS_SUBMITTED_TO_CONTRACTOR);
                    }
                });
                return true;

            case R.id.menuStatusOpen:
                setInspectionStatus(Inspection.STATUS_OPEN);
                return true;

            case R.id.menuStatusClose:
                confirmSetInspectionStatus(Inspection.STATUS_CLOSE);
                return true;

            case R.id.editInspection:
                editInspection();
                return true;

            case R.id.deleteInspection:
                deleteInspection();
                return true;

            case R.id.menuGeneratePdf:
                checkImageUpload(new Runnable() {
                    @Override
                    public void run() {
                        generatePdf();
                    }
                });
                return true;

            case R.id.menuDownloadPdf:
                downloadPdf();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        backPressed(true);
    }

    /**
     * From the item screen this returns to the list. With revertAllChanges the fragment first
     * undoes its unsaved edits. Then the item's state is copied into currentInspection and the
     * whole inspection is written. From the list it finishes the activity with its result.
     */
    private void backPressed(boolean revertAllChanges) {
        Fragment inspectionSubfieldDetailFragment = this.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
        if (inspectionSubfieldDetailFragment instanceof FragmentInspectionSubfieldDetail) {
            if (revertAllChanges) {
                ((FragmentInspectionSubfieldDetail) inspectionSubfieldDetailFragment).revertChanges();
            }

            // The save runs even after a revert, so the reverted state of the item is what gets
            // written back.
            TemplateChecklistSubfield subfield = ((FragmentInspectionSubfieldDetail) inspectionSubfieldDetailFragment).getTemplateChecklistSubfield();
            currentInspection.setInspectionChecklistSubfield(subfield.getStringSubfieldLabel(), subfield.getInspectionChecklistSubfield());
            saveInspection();

            // Slides back to the list, and marks the data changed so that the caller reloads.
            loadInspectionDetailFragment(true);
            this.dataChanged = true;
        } else {
            cleanup();
        }
    }

    /**
     * An OK result from the edit screen re-runs setupTemplate, which fetches the template record
     * again by the inspection's template id, then opens the summary. Image results are forwarded
     * only while the item fragment fills the placeholder.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: " + requestCode + ", " + resultCode);

        switch (requestCode) {
            case EDIT_INSPECTION:
                if (resultCode == RESULT_OK) {
                    setupTemplate();
                    showFragmentSummary();
                }
                break;

            // Photo results are handled by the subfield detail fragment
            case FragmentInspectionSubfieldDetail.EDIT_MARK:
            case FragmentInspectionSubfieldDetail.REQUEST_IMAGE_CAPTURE:
            case FragmentInspectionSubfieldDetail.REQUEST_BROWSE_IMAGE:
                Fragment inspectionSubfieldDetailFragment = this.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
                if (inspectionSubfieldDetailFragment instanceof FragmentInspectionSubfieldDetail) {
                    ((FragmentInspectionSubfieldDetail) inspectionSubfieldDetailFragment).processActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    /**
     * Single exit path. It always returns RESULT_OK, with dataChanged in the extras telling the
     * caller whether to reload.
     */
    private void cleanup() {
        Bundle resultData = new Bundle();
        resultData.putBoolean(RESULT_DATA_CHANGED, this.dataChanged);
        Intent intent = new Intent();
        intent.putExtras(resultData);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * First step of the load chain: fetch the template record by id, then call downloadTemplate
     * with its filename. A missing id finishes at once. A failed fetch, a missing document or an
     * unmappable document each dismiss the dialog with a toast and leave the screen without a
     * fragment.
     */
    private void setupTemplate() {
        if (currentInspection.getChecklistTemplateId() == null) {
            MyUtil.getInstance().showToast(this, "Fatal error: Template not set");
            finish();
            return;
        }

        Log.d(TAG, "setupTemplate()");

        downloadProgressDialog = new ProgressDialog(this);
        downloadProgressDialog.setTitle("Preparing data");
        downloadProgressDialog.setMessage("Loading data...");
        downloadProgressDialog.setCanceledOnTouchOutside(false);
        // Cannot be dismissed by an outside touch, so the user waits for the fetch and download.
        downloadProgressDialog.show();

        // Overwrites the static field on every call. The path is built here because
        // getExternalFilesDir needs a context.
        templateFolder = getExternalFilesDir(this.getResources().getString(R.string.local_template_folder)).getAbsolutePath() + File.separator + getString(R.string.local_assessment_folder);

        db.collection(getResources().getString(R.string.fspath_checklistTemplates)).document(currentInspection.getChecklistTemplateId()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                Log.d(TAG, "got TemplateInfo from firestore");

                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        Log.d(TAG, document.getId() + " => " + document.getData());

                        currentChecklistTemplate = document.toObject(ChecklistTemplate.class);
                        if (currentChecklistTemplate != null) {
                            downloadTemplate(currentChecklistTemplate.filename);
                        } else {
                            Log.d(TAG, "No such document");
                            downloadProgressDialog.dismiss();
                            MyUtil.getInstance().showToast(InspectionDetailActivity.this, "Error loading template");
                        }
                    } else {
                        Log.d(TAG, "No such document");
                        downloadProgressDialog.dismiss();
                        MyUtil.getInstance().showToast(InspectionDetailActivity.this, "Error loading template");
                    }
                } else {
                    downloadProgressDialog.dismiss();
                    MyUtil.getInstance().showToast(InspectionDetailActivity.this, "Error loading template");
                }
            }
        });
    }

    /**
     * Uses a local copy if one exists under the same filename, otherwise downloads it. Both ways
     * end in setupFirestoreListeners and then loadInspectionDetailFragment, so the listeners and
     * the list appear only once the template file is on disk.
     */
    private void downloadTemplate(final String templateFilename) {
        // Reached from the template fetch, which may complete after the activity is gone.
        if (isDestroyed()) {return;}

        Log.d(TAG, "downloadTemplate");

        downloadProgressDialog.setMessage("Downloading template...");
        downloadProgressDialog.show();

        templatePath = templateFolder + File.separator + templateFilename;
        final File localTemplateFile = new File(templatePath);

        // Any file with this name counts as current, so a template is fetched again only when its
        // record names a different file.
        if (localTemplateFile.exists()) {
            downloadProgressDialog.dismiss();

            setupFirestoreListeners();
            loadInspectionDetailFragment(false);
        } else {
            StorageReference storageRef = FirebaseStorage.getInstance().getReference();
            StorageReference templateRef = storageRef.child(this.getResources().getString(R.string.fb_storage_template_folder) + "/" + templateFilename);
            // Kept in a field so that onDestroy can cancel it.
            templateDownloadTask = templateRef.getFile(localTemplateFile);

            templateDownloadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // Local temp file has been created
                    downloadProgressDialog.dismiss();
                    // The same path as above, rebuilt from the template record's filename.
                    templatePath = templateFolder + File.separator + currentChecklistTemplate.filename;
                    setupFirestoreListeners();
                    loadInspectionDetailFragment(false);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    // Handle failure
                    downloadProgressDialog.dismiss();
                    try {
                        // Removes whatever was written at the target, so that the exists check
                        // above does not accept it on the next open.
                        localTemplateFile.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    MyUtil.getInstance().showToast(InspectionDetailActivity.this, "Template load error: Failed to download template " + templateFilename);
                    // Without a template nothing can be shown, so the screen returns to the
                    // caller.
                    cleanup();
                }
            }).addOnCanceledListener(new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    downloadProgressDialog.dismiss();
                }
            }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // Percent done; for example, 512 of 2048 bytes gives 25.0, shown as "25%".
                    double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                    downloadProgressDialog.setMessage("Downloading template... " + (int) progress + "%");
                }
            });
        }
    }

    /**
     * If the list fragment already fills the placeholder, it only reloads its data. Otherwise the
     * single list fragment instance, created on first use, replaces whatever is there. The
     * destroyed check is needed because this is reached from async callbacks.
     */
    private void loadInspectionDetailFragment(boolean animate) {
        if (isDestroyed()) {return;}

        Log.d(TAG, "loadInspectionDetailFragment");

        showMenu();

        Fragment inspectionDetailFragment = this.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
        if (inspectionDetailFragment instanceof FragmentInspectionDetail) {
            ((FragmentInspectionDetail) inspectionDetailFragment).loadData(templatePath, currentInspection);
        } else {
            // The instance is reused on every return from the item screen, so its arguments,
            // including enableEditing and showSummary, are set only once.
            if (this.inspectionDetailFragment == null) {
                Log.d(TAG, "loadInspectionDetailFragment: NEW");

                this.inspectionDetailFragment = new FragmentInspectionDetail();

                Bundle data = new Bundle();
                data.putBoolean("showSummary", true);
                data.putBoolean("enableEditing", enableEditing);
                data.putParcelable("currentUser", currentUser);
                this.inspectionDetailFragment.setArguments(data);
            }

            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            if (animate) {
                transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
            }
            transaction.replace(R.id.fragmentPlaceholder, this.inspectionDetailFragment);
            // Allowing state loss lets the swap run from async callbacks after the state may
            // already have been saved. The cost is that such a swap might not be restored.
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Hides the menu while an item is shown. When the list is in the placeholder, a new item
     * fragment replaces it each time. The item is not in its arguments;
     * onLoadFragmentInspectionSubfieldData hands it currentTemplateChecklistSubfield.
     */
    private void loadInspectionSubfieldDetailFragment(TemplateChecklistSubfield subfield, boolean animate) {
        hideMenu();

        Fragment inspectionSubfieldDetailFragment = this.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
        if (inspectionSubfieldDetailFragment instanceof FragmentInspectionSubfieldDetail) {
            ((FragmentInspectionSubfieldDetail) inspectionSubfieldDetailFragment).loadData(subfield);
        } else {
            this.inspectionSubfieldDetailFragment = new FragmentInspectionSubfieldDetail();

            Bundle data = new Bundle();
            data.putBoolean("enableEditing", enableEditing);
            data.putParcelable("currentUser", currentUser);
            this.inspectionSubfieldDetailFragment.setArguments(data);

            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            if (animate) {
                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
            }
            transaction.replace(R.id.fragmentPlaceholder, this.inspectionSubfieldDetailFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Pushes contractor details to the list fragment only while it fills the placeholder; the item
     * screen gets none.
     */
    public void notifyContractorChange(User contractor) {
        Log.d(TAG, "notifyContractorChange");

        Fragment inspectionDetailFragment = this.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
        if (inspectionDetailFragment instanceof FragmentInspectionDetail) {
            ((FragmentInspectionDetail) inspectionDetailFragment).updateContractor(contractor);
        }
    }

    /**
     * Public with a View parameter, the form a layout onClick attribute calls. It does nothing
     * until the list fragment has been created here.
     */
    public void toggleSummary(View view) {
        if (inspectionDetailFragment != null) {
            inspectionDetailFragment.toggleSummary();
        }
    }

    @Override
    public void onLoadFragmentInspectionDetailData() {
        Fragment inspectionDetailFragment = this.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
        if (inspectionDetailFragment instanceof FragmentInspectionDetail) {
            ((FragmentInspectionDetail) inspectionDetailFragment).loadData(templatePath, currentInspection);
        }
    }

    @Override
    public void onInspectionSubfieldSelected(TemplateChecklistSubfield subfield, String area) {
        this.currentArea = area;
        this.currentTemplateChecklistSubfield = subfield;

        loadInspectionSubfieldDetailFragment(subfield, true);
    }

    @Override
    public void onRequestContractorInfo() {
        notifyContractorChange(currentContractor);
    }

    @Override
    public void onLoadFragmentInspectionSubfieldData() {
        Fragment inspectionSubfieldDetailFragment = this.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
        if (inspectionSubfieldDetailFragment instanceof FragmentInspectionSubfieldDetail) {
            // After recreation this is the restored instance, which the saves and dialogs then use.
            this.inspectionSubfieldDetailFragment = (FragmentInspectionSubfieldDetail) inspectionSubfieldDetailFragment;
            ((FragmentInspectionSubfieldDetail) inspectionSubfieldDetailFragment).loadData(currentTemplateChecklistSubfield);
        }
    }

    @Override
    public void onSaveInspectionEvent() {
        // Uses the fragment instance stored at creation or restoration. loadData() reuses that same
        // instance, so it stays current.
        TemplateChecklistSubfield subfield = this.inspectionSubfieldDetailFragment.getTemplateChecklistSubfield();
        // Puts the item into the inspection under its label and overwrites the stored document
        // with the whole object.
        currentInspection.setInspectionChecklistSubfield(subfield.getStringSubfieldLabel(), subfield.getInspectionChecklistSubfield());
        saveInspection();
    }

    @Override
    public void onFinishEvent() {
        backPressed(false);
    }

    @Override
    public void showAddSubfieldRemarksDialog(int statusIdx) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(InspectionDetailActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_add_edit_subfield_remarks, null);
        alertDialogBuilder.setView(dialogView);

        final EditText editText = dialogView.findViewById(R.id.editTextRemarks);
        final RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroupCompliance);

        alertDialogBuilder
                .setTitle("Add remarks");

        alertDialogBuilder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String remarks = editText.getText().toString();

                // 2 = complied remark, 3 = non-complied remark
                int imageType;
                if (radioGroup.getCheckedRadioButtonId() == R.id.radioButtonComply) {
                    imageType = InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_REMARKS_COMPLY;
                } else {
                    imageType = InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_REMARKS_NOT_COMPLY;
                }

                // Backs up the Done button, which the watcher below keeps disabled while the field
                // is empty.
                if (remarks.isEmpty()) {
                    MyUtil.getInstance().showToast(InspectionDetailActivity.this, "Error: Remarks is not set");
                    return;
                }

                InspectionChecklistSubfieldStatusImage statusImage = new InspectionChecklistSubfieldStatusImage();
                statusImage.setImageName(InspectionDetailActivity.this.getResources().getString(R.string.remarks_status_image));
                statusImage.setRemark(remarks.trim());
                statusImage.setImageType(imageType);

                inspectionSubfieldDetailFragment.addStatusImage(statusIdx, statusImage);
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        AlertDialog b = alertDialogBuilder.create();
        b.show();

        Button okButton = b.getButton(DialogInterface.BUTTON_POSITIVE);
        // Done starts disabled and is enabled once the text is non-empty. The button exists only
        // after show(), hence this order.
        okButton.setEnabled(false);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    b.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    b.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);

                }
            }
        });
    }

    @Override
    public void showEditSubfieldRemarksDialog(int statusIdx, int imgIdx, InspectionChecklistSubfieldStatusImage statusImage) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(InspectionDetailActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_add_edit_subfield_remarks, null);
        alertDialogBuilder.setView(dialogView);

        final EditText editText = dialogView.findViewById(R.id.editTextRemarks);
        if (statusImage.getRemark() != null) {
            editText.setText(statusImage.getRemark());
        }

        final RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroupCompliance);
        if (statusImage.getImageType() == InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_REMARKS_COMPLY) {
            radioGroup.check(R.id.radioButtonComply);
        } else {
            radioGroup.check(R.id.radioButtonNotComply);
        }

        alertDialogBuilder
                .setTitle("Edit remarks");

        alertDialogBuilder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String remarks = editText.getText().toString();

                int imageType;
                if (radioGroup.getCheckedRadioButtonId() == R.id.radioButtonComply) {
                    imageType = InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_REMARKS_COMPLY;
                } else {
                    imageType = InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_REMARKS_NOT_COMPLY;
                }

                if (remarks.isEmpty()) {
                    MyUtil.getInstance().showToast(getApplicationContext(), "Error: Remarks is not set");
                    return;
                }

                InspectionChecklistSubfieldStatusImage statusImage = new InspectionChecklistSubfieldStatusImage();
                statusImage.setImageName(getResources().getString(R.string.remarks_status_image));
                statusImage.setRemark(remarks.trim());
                statusImage.setImageType(imageType);

                inspectionSubfieldDetailFragment.updateStatusImage(statusIdx, imgIdx, statusImage);
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        AlertDialog b = alertDialogBuilder.create();
        // Done is not disabled here, so the text filled in above can be saved at once. An empty
        // start is caught by the check in onClick.
        b.show();

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    b.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    b.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);

                }
            }
        });
    }

    @Override
    public void showEditSubfieldDetailDialog(int statusIdx, InspectionChecklistSubfieldStatus subfieldCompliance) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(InspectionDetailActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_edit_subfield_status, null);
        alertDialogBuilder.setView(dialogView);

        final EditText editTextArea = dialogView.findViewById(R.id.editTextArea);
        // A new entry defaults to the area chosen in the list. For an edit, this is replaced after
        // show() with the entry's own area.
        editTextArea.setText(currentArea);
        final EditText editTextComply = dialogView.findViewById(R.id.editTextComply);
        final EditText editTextNotComply = dialogView.findViewById(R.id.editTextNotComply);

        alertDialogBuilder
                .setTitle("Edit Status Entry");

        alertDialogBuilder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String area = editTextArea.getText().toString();

                String complyStr = editTextComply.getText().toString();
                // An empty field counts as 0. Text that is not an int, such as a value above
                // 2147483647, is rejected.
                int compliance = 0;
                int nonCompliance = 0;
                try {
                    if (!complyStr.isEmpty()) {
                        compliance = Integer.parseInt(complyStr);
                    }

                    String notComplyStr = editTextNotComply.getText().toString();
                    if (!notComplyStr.isEmpty()) {
                        nonCompliance = Integer.parseInt(notComplyStr);
                    }
                } catch (NumberFormatException e) {
                    MyUtil.getInstance().showToast(getApplicationContext(), "Error: Compliance value is too large");
                    return;
                }

                // Checks run in order: numbers, then area, then the sum.
                if (area.isEmpty()) {
                    MyUtil.getInstance().showToast(getApplicationContext(), "Error: Area is not set");
                    return;
                }

                // For example, 0 and 0 is refused, while 4 and 0, or 0 and 3, pass.
                if (compliance + nonCompliance == 0) {
                    MyUtil.getInstance().showToast(getApplicationContext(), "Error: Compliance value cannot be both zero");
                    return;
                }

                if (subfieldCompliance != null) {
                    subfieldCompliance.setArea(area);
                    subfieldCompliance.setCompliance(compliance);
                    subfieldCompliance.setNonCompliance(nonCompliance);

                    inspectionSubfieldDetailFragment.updateStatusEntry(statusIdx, subfieldCompliance);
                } else {
                    InspectionChecklistSubfieldStatus newEntry = new InspectionChecklistSubfieldStatus();
                    newEntry.setArea(area);
                    newEntry.setCompliance(compliance);
                    newEntry.setNonCompliance(nonCompliance);

                    inspectionSubfieldDetailFragment.addNewStatus(newEntry);
                }
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        AlertDialog b = alertDialogBuilder.create();
        b.show();

        // Filling in after show() overrides the list area set above with the entry's own area.
        if (subfieldCompliance != null) {
            editTextArea.setText(subfieldCompliance.getArea());
        }

        if (subfieldCompliance != null) {
            int compliance = subfieldCompliance.getCompliance();
            int nonCompliance = subfieldCompliance.getNonCompliance();

            editTextComply.setText(String.valueOf(compliance));
            editTextNotComply.setText(String.valueOf(nonCompliance));
        }
    }

    @Override
    public void showConfirmDeleteSubfieldStatusDialog(int statusIdx) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(InspectionDetailActivity.this);
        LayoutInflater inflater = getLayoutInflater();

        alertDialogBuilder
                .setTitle("Delete Status");
        alertDialogBuilder.setMessage("Are you sure you want to delete this entry?");

        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                inspectionSubfieldDetailFragment.removeStatusEntry(statusIdx);
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        AlertDialog b = alertDialogBuilder.create();
        b.show();
    }

    @Override
    public void showConfirmDeleteSubfieldStatusImageDialog(int statusIdx, int imgIdx, int imageType) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(InspectionDetailActivity.this);
        LayoutInflater inflater = getLayoutInflater();

        alertDialogBuilder
                .setTitle("Delete Image");
        alertDialogBuilder.setMessage("Are you sure you want to delete this image?");

        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (imageType != InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_RECTIFIED) {
                    inspectionSubfieldDetailFragment.removeStatusImage(statusIdx, imgIdx);
                }
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        AlertDialog b = alertDialogBuilder.create();
        b.show();
    }

    @Override
    public void uploadLocalImageToFirebase(String filename, String localPath) {
        this.sendUploadImageBroadcast(currentInspection.getInspectionId(), filename, localPath);
    }

    @Override
    public void removeRemoteImageFromFirebase(String filename) {
        this.sendRemoveImageBroadcast(currentInspection.getInspectionId(), filename);

        // Create a storage reference from our app
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        String folder = this.getResources().getString(R.string.fb_storage_image_folder) + "/" + currentInspection.getInspectionId();

        // Create a reference to the file to delete
        StorageReference imageRef = storageRef.child(folder + "/" + filename);

        // Delete the file
        imageRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // File deleted successfully
                MyUtil.getInstance().showToast(getApplicationContext(), "Remote image deleted: " + filename);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
            }
        });
    }

    /**
     * The action string and extra keys form the contract with the receiver; the type extra marks
     * this as an assessment image.
     */
    private void sendUploadImageBroadcast(String inspectionId, String imageName, String imagePath) {
        Intent intent = new Intent("com.velritix.ehs.upload_image");
        intent.putExtra("inspectionType", ImageEntry.IMAGE_TYPE_ASSESSMENT);
        intent.putExtra("inspectionId", inspectionId);
        intent.putExtra("imageName", imageName);
        intent.putExtra("imagePath", imagePath);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendRemoveImageBroadcast(String inspectionId, String imageName) {
        Intent intent = new Intent("com.velritix.ehs.remove_image");
        intent.putExtra("inspectionType", ImageEntry.IMAGE_TYPE_ASSESSMENT);
        intent.putExtra("inspectionId", inspectionId);
        intent.putExtra("imageName", imageName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Attaches one listener to the inspection document. Each snapshot replaces currentInspection.
     * A status change, or a server report that the document is gone, closes the screen. A changed
     * contractor moves the contractor listener, and server snapshots refresh the visible fragment.
     */
    private void setupFirestoreListeners() {
        // Detaches earlier registrations first, so that a repeated call does not leave two
        // listeners on the document.
        removeFirestoreListeners();

        currentInspectionListener = db.collection(getResources().getString(R.string.fspath_inspections)).document(currentInspection.getInspectionId()).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e);
                    return;
                }

                // Pending writes mean the snapshot carries this device's unsent changes. Only
                // server snapshots trigger reloads and deletion handling, so local saves do not
                // reload the screen under the user.
                String source = snapshot != null && snapshot.getMetadata().hasPendingWrites()
                        ? "Local" : "Server";

                if (snapshot != null && snapshot.exists()) {
                    Log.d(TAG, "Inspection Changed: " + source + " data: " + snapshot.getData());

                    // Captured before the object is replaced, so that the new snapshot can be
                    // compared with them.
                    String lastContractor = currentInspection.getContractorId();
                    int lastInspectionStatus = currentInspection.getStatus();

                    currentInspection = snapshot.toObject(Inspection.class);

                    // When the mapped object has no id, the document id is used, since saves and
                    // updates build their document path from it.
                    if (currentInspection != null && currentInspection.getInspectionId() == null) {
                        currentInspection.setInspectionId(snapshot.getId());
                    }

                    // Any status difference, for example open to submitted, ends the screen with
                    // dataChanged set, since enableEditing is computed only in onCreate.
                    if (currentInspection != null && currentInspection.getStatus() != lastInspectionStatus) {
                        MyUtil.getInstance().showToast(InspectionDetailActivity.this, "Inspection status updated remotely");
                        dataChanged = true;
                        cleanup();
                        return;
                    }

                    // The contractor listener is attached on the first snapshot, and moved
                    // whenever the contractor id differs from the previous one.
                    if (currentContractorListener == null) {
                        setupContractorListener(currentInspection.getContractorId());
                    } else if (!lastContractor.equals(currentInspection.getContractorId())) {
                        Log.d(TAG, "lastContractor != currentContractor: ");
                        if (currentContractorListener != null) {
                            removeContractorListener();
                        }
                        setupContractorListener(currentInspection.getContractorId());
                    }

                    // The first server snapshot after attaching only loads the data. Later ones
                    // also toast.
                    if (source.equals("Server")) {
                        if (!firstRun) {
                            MyUtil.getInstance().showToast(InspectionDetailActivity.this, "Data updated remotely");
                        }
                        firstRun = false;

                        reloadFragment();
                    }
                } else {
                    // The server reports the document gone, so the screen closes with dataChanged
                    // set.
                    Log.d(TAG, source + " data: null");
                    if (source.equals("Server")) {
                        dataChanged = true;
                        cleanup();
                    }
                }
            }
        });
        firestoreListeners.add(currentInspectionListener);
    }

    /**
     * Needs a contractor id; without one it toasts and attaches nothing, and currentContractor
     * stays null. Each snapshot replaces currentContractor, sets its id from the argument and
     * forwards it to the list fragment.
     */
    private void setupContractorListener(String contractorId) {
        if (contractorId == null) {
            MyUtil.getInstance().showToast(this, "Error: Contractor not assigned");
            return;
        }

        Log.d(TAG, "setupContractorListener");

        currentContractorListener = db.collection(getResources().getString(R.string.fspath_users)).document(contractorId).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    Log.w(TAG, "Listen error", e);
                    return;
                }

                String source = snapshot != null && snapshot.getMetadata().hasPendingWrites()
                        ? "Local" : "Server";

                if (snapshot != null && snapshot.exists()) {
                    Log.d(TAG, "Contractor changed: " + source + " data: " + snapshot.getData());
                    currentContractor = snapshot.toObject(User.class);
                    currentContractor.setId(contractorId);
                    notifyContractorChange(currentContractor);
                } else {
                    Log.d(TAG, source + " data: null");
                }
            }
        });
        firestoreListeners.add(currentContractorListener);
    }

    /**
     * Detaches the contractor registration, takes it out of the shared list and clears the field,
     * so that the next setup starts fresh.
     */
    private void removeContractorListener() {
        if (currentContractorListener != null) {
            currentContractorListener.remove();
        }
        firestoreListeners.remove(currentContractorListener);
        currentContractorListener = null;
    }

    /**
     * Detaches every registration recorded in the list. onDestroy and setupFirestoreListeners both
     * rely on this.
     */
    private void removeFirestoreListeners() {
        for (ListenerRegistration listener : firestoreListeners) {
            listener.remove();
        }
        // Cleared so the next inspection snapshot attaches the contractor listener again.
        currentContractorListener = null;
    }

    /**
     * Overwrites the whole document with the local object, so any field changed remotely since the
     * last snapshot is replaced by the local value.
     */
    private void saveInspection() {
        db.collection(getResources().getString(R.string.fspath_inspections)).document(currentInspection.getInspectionId()).set(currentInspection);
    }

    /**
     * Field-level update: fields not in the map are left as stored, unlike saveInspection.
     */
    private void updateFSInspectionData(Inspection inspection, ArrayMap<String, Object> updateFields) {
        db.collection(getResources().getString(R.string.fspath_inspections))
                .document(inspection.getInspectionId())
                .update(updateFields);
    }

    /**
     * The contractor role is checked first, then the inspector check. A user who is neither
     * changes nothing locally or remotely.
     */
    private void clearNotification() {
        String notificationField = null;
        // Role 3 is the contractor role
        if (currentUser.getRole() == User.USER_ROLE_CONTRACTOR) {
            currentInspection.setNotifyContractor(false);
            notificationField = getResources().getString(R.string.inspection_notify_contractor);
        } else if (currentUser.isInspector()) {
            currentInspection.setNotifyInspector(false);
            notificationField = getResources().getString(R.string.inspection_notify_inspector);
        }

        if (notificationField != null) {
            db.collection(getResources().getString(R.string.fspath_inspections))
                    .document(currentInspection.getInspectionId())
                    .update(notificationField, false);
        }
    }

    /**
     * All three conditions must hold: the viewer is this inspection's inspector, has editor
     * rights, and the status is open. For example, the inspector viewing a submitted inspection
     * gets read-only screens.
     */
    private void updateEditingStatus() {
        if (!currentUser.getId().equals(currentInspection.getInspectorId())) {
            enableEditing = false;
            return;
        }

        if (!currentUser.isEditor()) {
            enableEditing = false;
            return;
        }

        if (currentInspection.getStatus() == Inspection.STATUS_OPEN) {
            enableEditing = true;
        } else {
            enableEditing = false;
        }
    }

    /**
     * Asks once before a status change; Yes calls setInspectionStatus.
     */
    private void confirmSetInspectionStatus(int status) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(InspectionDetailActivity.this);
        LayoutInflater inflater = getLayoutInflater();

        alertDialogBuilder
                .setTitle("Confirmation required");
        alertDialogBuilder.setMessage("Inspection status cannot be changed once committed. Please confirm to proceed.");

        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                setInspectionStatus(status);
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        AlertDialog b = alertDialogBuilder.create();
        b.show();
    }

    /**
     * Sets the status with its matching flag and date, then writes only those fields. Submitted
     * notifies the contractor, rectified notifies the inspector, and any other status clears both
     * flags, adding a close date when closed. cleanup runs right after the write is issued,
     * without waiting for it.
     */
    private void setInspectionStatus(int status) {
        currentInspection.setStatus(status);

        if (status == Inspection.STATUS_SUBMITTED_TO_CONTRACTOR) {
            currentInspection.setNotifyContractor(true);
            currentInspection.setDateSubmitted(new Date());
        } else if (status == Inspection.STATUS_RECTIFIED_BY_CONTRACTOR) {
            currentInspection.setNotifyInspector(true);
            currentInspection.setDateRectified(new Date());
        } else {
            if (status == Inspection.STATUS_CLOSE) {
                currentInspection.setDateClosed(new Date());
            }
            currentInspection.setNotifyContractor(false);
            currentInspection.setNotifyInspector(false);
        }

        // Values are read back from currentInspection, so the written fields match the local
        // object.
        ArrayMap<String, Object> updates = new ArrayMap<>();
        updates.put(getResources().getString(R.string.inspection_status), currentInspection.getStatus());
        updates.put(getResources().getString(R.string.inspection_notify_inspector), currentInspection.isNotifyInspector());
        updates.put(getResources().getString(R.string.inspection_notify_contractor), currentInspection.isNotifyContractor());

        if (status == Inspection.STATUS_SUBMITTED_TO_CONTRACTOR) {
            updates.put(getResources().getString(R.string.inspection_date_submitted), currentInspection.getDateSubmitted());
        } else if (status == Inspection.STATUS_RECTIFIED_BY_CONTRACTOR) {
            updates.put(getResources().getString(R.string.inspection_date_rectified), currentInspection.getDateRectified());
        } else {
            if (status == Inspection.STATUS_CLOSE) {
                updates.put(getResources().getString(R.string.inspection_date_closed), currentInspection.getDateClosed());
            }
        }

        updateFSInspectionData(currentInspection, updates);

        cleanup();
    }

    /**
     * Opens the edit screen with the current user and inspection; its OK result is handled under
     * EDIT_INSPECTION.
     */
    private void editInspection() {
        Intent intent = new Intent(this, AddInspectionActivity.class);
        Bundle data = new Bundle();
        data.putParcelable(AddInspectionActivity.DATA_CURRENT_USER, currentUser);
        data.putParcelable(AddInspectionActivity.DATA_CURRENT_INSPECTION, currentInspection);
        intent.putExtra(AddInspectionActivity.DATA, data);
        InspectionDetailActivity.this.startActivityForResult(intent, EDIT_INSPECTION);
    }

    /**
     * inspectionId is captured when the dialog is built, so the document deleted is the one shown
     * then. After a successful delete, each image of each status of each item loses its local file
     * and its remote copy, which is also broadcast.
     */
    private void deleteInspection() {
        final String inspectionId = currentInspection.getInspectionId();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(InspectionDetailActivity.this);

        alertDialogBuilder
                .setTitle("Delete Inspection");
        alertDialogBuilder.setMessage("Are you sure you want to delete this inspection?");

        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                db.collection(getResources().getString(R.string.fspath_inspections)).document(inspectionId).delete()
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Log.d(TAG, "DocumentSnapshot successfully deleted!");

                                Collection<InspectionChecklistSubfield> subfieldCollection = currentInspection.getInspectionChecklistSubfieldMap().values();
                                for (InspectionChecklistSubfield subfield : subfieldCollection) {
                                    List<InspectionChecklistSubfieldStatus> statusList = subfield.getStatusList();
                                    for (InspectionChecklistSubfieldStatus status : statusList) {
                                        int imageSize = status.getImages().size();
                                        for (int idx = 0; idx < imageSize; idx++) {
                                            String image = status.getImages().get(idx).getImageName();
                                            String imageFilePath = imageDir + File.separator + image;
                                            deleteLocalFile(imageFilePath);
                                            removeRemoteImageFromFirebase(image);
                                        }
                                    }
                                }

                                dataChanged = true;
                                // Finishes only on success; on failure the screen stays open with
                                // just a log entry.
                                cleanup();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "Error deleting document", e);
                    }
                });
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        AlertDialog b = alertDialogBuilder.create();
        b.show();
    }

    /**
     * A report is requested by writing this inspection's id into a field of a control document. If
     * a report URL exists, or the filename equals the waiting-status string, the user is asked
     * first; otherwise the request is written directly.
     */
    private void generatePdf() {
        if (currentInspection.getReportUrl() != null || (currentInspection.getReportFilename() != null
                && currentInspection.getReportFilename().equals(getString(R.string.text_report_generation_status_waiting)))) {
            final String reportFilename = currentInspection.getReportFilename();

            // Adds ".pdf" when the stored name lacks it; for example, "abc" becomes "abc.pdf".
            String modReportFilename = reportFilename;
            if (reportFilename != null && !reportFilename.endsWith(".pdf")) {
                modReportFilename += ".pdf";
            }
            String folder = getString(R.string.local_parent_folder) + File.separator
                    + getString(R.string.local_report_folder) + File.separator
                    + getString(R.string.local_assessment_folder);

            final File tempFile = new File(Environment.getExternalStorageDirectory()
                    + File.separator + folder
                    + File.separator + modReportFilename);

            String dialogTitle = "Generate report";
            String dialogMessage = null;

            // A local copy changes the title, but the waiting state below takes precedence over
            // it.
            if (tempFile.exists()) {
                dialogTitle = "Report Exists";
            }

            if (currentInspection.getReportFilename() != null && currentInspection.getReportFilename().equals(getString(R.string.text_report_generation_status_waiting))) {
                dialogTitle = "Report Generation in progress";
                dialogMessage = "Report generation in process queue. Are you sure you want to regenerate report?";
            } else {
                dialogMessage = "Do you want to regenerate report? This action will overwrite existing report.";
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(InspectionDetailActivity.this);
            alertDialogBuilder
                    .setTitle(dialogTitle);
            alertDialogBuilder.setMessage(dialogMessage);

            alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The old local copy is removed before the new request is written.
                    deleteLocalFile(tempFile.getAbsolutePath());

                    db.collection(getString(R.string.fspath_controls))
                            .document(getString(R.string.fspath_controls_server_monthly))
                            .update(getString(R.string.fsfield_generateStatus), currentInspection.getInspectionId());
                    // Opens the summary only if the list fragment is visible.
                    showFragmentSummary();
                }
            });
            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });

            AlertDialog b = alertDialogBuilder.create();
            b.show();
        } else {
            db.collection(getString(R.string.fspath_controls))
                    .document(getString(R.string.fspath_controls_server_monthly))
                    .update(getString(R.string.fsfield_generateStatus), currentInspection.getInspectionId());
        }
    }

    /**
     * Without a stored report filename, the name defaults to the inspection id plus ".pdf"; for
     * example, id "abc" gives "abc.pdf". PDFTools then gets the URL, the name and the generation
     * date.
     */
    private void downloadPdf() {
        String filename = currentInspection.getInspectionId() + ".pdf";
        if (currentInspection.getReportFilename() != null) {
            filename = currentInspection.getReportFilename();
        }
        PDFTools.showPDFUrl(this, PDFTools.PDF_TYPE_ASSESSMENT, currentInspection.getReportUrl(), filename, currentInspection.getReportDateGenerated());
    }

    /**
     * Lists the inspection's storage folder and compares its item names with the inspection's
     * image list, skipping the remarks string. If all are present, callback runs. Otherwise the
     * user is offered a reupload of the missing ones, callback does not run, and the menu action
     * must be repeated.
     */
    private void checkImageUpload(final Runnable callback) {
        if (checkReportImagesInProgress) {
            progressDialog.show();
            return;
        }

        // Set before the async listing and cleared in both completion handlers.
        checkReportImagesInProgress = true;

        progressDialog.show();

        FirebaseStorage storage = FirebaseStorage.getInstance();

        String folder = this.getResources().getString(R.string.fb_storage_image_folder) + "/" + currentInspection.getInspectionId();
        StorageReference imageFileRef = storage.getReference().child(folder);
        Log.d(TAG, "List file ref: " + imageFileRef.toString());

        imageFileRef.listAll()
                .addOnSuccessListener(new OnSuccessListener<ListResult>() {
                    @Override
                    public void onSuccess(ListResult listResult) {
                        checkReportImagesInProgress = false;

                        progressDialog.dismiss();

                        for (StorageReference prefix : listResult.getPrefixes()) {
                            Log.d(TAG, "List file prefix: " + prefix.toString());
                        }


                        // Only direct items count; subfolders, returned as prefixes, are logged
                        // and not compared.
                        Set<String> firebaseImgSet = new HashSet<>();
                        for (StorageReference item : listResult.getItems()) {
                            String newRemoteFile = item.getName();

                            firebaseImgSet.add(newRemoteFile);

                            Log.d(TAG, "List file item: " + item.getName());
                        }

                        ArrayList<String> imageNameList = currentInspection.getImageList();
                        final ArrayList<String> imageNameUploadList = new ArrayList<>();
                        for (String image : imageNameList) {
                            Log.d(TAG, "List file inspection file: " + image);
                            // For example, an image list of a.jpg, b.jpg and the remarks name,
                            // with only a.jpg in storage, gives an upload list of just b.jpg.
                            if (!firebaseImgSet.contains(image) && !image.equals(getString(R.string.remarks_status_image))) {
                                Log.d(TAG, "List file: image not uploaded: " + image);
                                imageNameUploadList.add(image);
                            }
                        }

                        if (imageNameUploadList.size() > 0) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(InspectionDetailActivity.this);
                            alertDialog.setTitle("Error proceeding");
                            String message = imageNameUploadList.size() + " unsynced image(s) detected. Please try again after all images are uploaded.\n" +
                                    "Reupload unsynced images?";

                            alertDialog.setMessage(message);

                            alertDialog.setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Each missing image is looked up in imageDir by name.
                                            // An absent file gets its own error dialog, and a
                                            // present one is broadcast for upload.
                                            for (String imageName : imageNameUploadList) {
                                                File file = new File(imageDir, imageName);
                                                if (!file.exists()) {
                                                    showErrorDialog("Upload error! Image not found: " + imageName);
                                                } else {
                                                    uploadLocalImageToFirebase(imageName, file.getAbsolutePath());
                                                }
                                            }
                                        }
                                    });

                            alertDialog.setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });

                            AlertDialog alert = alertDialog.create();
                            alert.show();
                        } else {
                            callback.run();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        checkReportImagesInProgress = false;

                        progressDialog.dismiss();

                        Log.d(TAG, "List file: error");
                        MyUtil.getInstance().showToast(InspectionDetailActivity.this, "Error checking image upload status");
                    }
                });
    }

    /**
     * Returns false only for a null path; a missing file or an unsuccessful delete still returns
     * true.
     */
    private boolean deleteLocalFile(String filepath) {
        if (filepath != null) {
            File tempFile = new File(filepath);
            if (tempFile.exists()) {
                tempFile.delete();
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Refreshes the visible fragment from the new currentInspection. The list reloads its data;
     * the item screen gets the item with the same label taken from the new inspection. dataChanged
     * is set even when neither fragment is visible.
     */
    private void reloadFragment() {
        Log.d(TAG, "reloadFragment");

        Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
        if (fragment instanceof FragmentInspectionDetail) {
            if (fragment != null && fragment.isVisible()) {
                loadInspectionDetailFragment(false);
            }
        } else if (fragment instanceof FragmentInspectionSubfieldDetail) {
            if (fragment != null && fragment.isVisible()) {
                // Looks the item up by label, so the template item stays the same while its
                // inspection data comes from the snapshot.
                String label = this.currentTemplateChecklistSubfield.getStringSubfieldLabel();
                this.currentTemplateChecklistSubfield.setInspectionChecklistSubfield(currentInspection.getInspectionChecklistSubfield(label));
                loadInspectionSubfieldDetailFragment(this.currentTemplateChecklistSubfield, false);
            }
        }

        this.dataChanged = true;
    }

    private void showFragmentSummary() {
        Log.d(TAG, "showFragmentSummary");

        Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
        // Acts only on a visible list fragment; the item screen is left as it is.
        if (fragment instanceof FragmentInspectionDetail) {
            if (fragment != null && fragment.isVisible()) {
                ((FragmentInspectionDetail) fragment).openSummary();
            }
        }
    }

    /**
     * Starts from everything hidden. Edit and delete appear when editing is enabled. For editors,
     * the status menu offers submit when open, and submit and close when rectified. The PDF menu
     * appears whenever it exists, with download only when a report URL is set.
     */
    private void showMenu() {
        hideMenu();

        if (enableEditing) {
            if (editInspectionMenu != null) {
                editInspectionMenu.setVisible(true);
            }
            if (deleteInspectionMenu != null) {
                deleteInspectionMenu.setVisible(true);
            }
        }

        if (currentUser.isEditor()) {
            if (inspectionStatusMenu != null) {
                inspectionStatusMenu.setVisible(false);
                // The child items come from the same inflated menu as their parent, so only the
                // parent is null-checked.
                inspectionStatusMenuOpen.setVisible(false);
                inspectionStatusMenuSubmit.setVisible(false);
                inspectionStatusMenuClose.setVisible(false);

                if (currentInspection.getStatus() == Inspection.STATUS_OPEN) {
                    inspectionStatusMenu.setVisible(true);
                    inspectionStatusMenuSubmit.setVisible(true);
                } else if (currentInspection.getStatus() == Inspection.STATUS_RECTIFIED_BY_CONTRACTOR) {
                    inspectionStatusMenu.setVisible(true);
                    inspectionStatusMenuSubmit.setVisible(true);
                    inspectionStatusMenuClose.setVisible(true);
                }
            }
        }

        if (inspectionStatusMenuPdf != null) {
            inspectionStatusMenuPdf.setVisible(true);

            if (inspectionStatusMenuDownloadPdf != null) {
                Log.d(TAG, "report: " + currentInspection.getReportUrl());
                if (currentInspection.getReportUrl() != null) {
                    inspectionStatusMenuDownloadPdf.setVisible(true);
                } else {
                    inspectionStatusMenuDownloadPdf.setVisible(false);
                }
            }
        }
    }

    /**
     * Hides the top-level items only; children keep their state until showMenu sets them.
     */
    private void hideMenu() {
        if (inspectionStatusMenu != null) {
            inspectionStatusMenu.setVisible(false);
        }

        if (editInspectionMenu != null) {
            editInspectionMenu.setVisible(false);
        }

        if (deleteInspectionMenu != null) {
            deleteInspectionMenu.setVisible(false);
        }

        if (inspectionStatusMenuPdf != null) {
            inspectionStatusMenuPdf.setVisible(false);
        }
    }

    /**
     * Called from a layout click. It builds a contact dialog whose buttons appear only for details
     * that are set and not the string "NA"; the message and call buttons both depend on the phone
     * number.
     */
    public void contactContractor(View view) {
        if (currentContractor == null) {
            MyUtil.getInstance().showToast(InspectionDetailActivity.this, "Contractor unassigned");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(InspectionDetailActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_contact_user, null);
        builder.setView(dialogView);

        final AlertDialog alertDialog = builder.show();


        ImageButton whatsaapButton = dialogView.findViewById(R.id.imageButtonWhatsapp);
        if (currentContractor.getPhone() == null || currentContractor.getPhone().equals("NA")) {
            whatsaapButton.setVisibility(View.GONE);
        } else {
            whatsaapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    startWhatsAppIntent(currentContractor.getPhone());
                }
            });
        }

        ImageButton mailButton = dialogView.findViewById(R.id.imageButtonMail);
        if (currentContractor.getEmail() == null || currentContractor.getEmail().equals("NA")) {
            mailButton.setVisibility(View.GONE);
        } else {
            mailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    startEmailIntent();
                }
            });
        }

        ImageButton callButton = dialogView.findViewById(R.id.imageButtonCall);
        if (currentContractor.getPhone() == null || currentContractor.getPhone().equals("NA")) {
            callButton.setVisibility(View.GONE);
        } else {
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();

                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call. It starts only if some app resolves the intent.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + currentContractor.getPhone()));
                    if (callIntent.resolveActivity(InspectionDetailActivity.this.getPackageManager()) != null) {
                        startActivity(callIntent);
                    }
                }
            });
        }
    }

    /**
     * Offers a chooser of apps that accept a plain-text send, with the contractor's address filled
     * in. The catch covers the case where no app can open the chooser.
     */
    private void startEmailIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{currentContractor.getEmail()});
        try {
            startActivity(Intent.createChooser(intent, "Choose mailing app"));
        } catch (ActivityNotFoundException ex) {
            MyUtil.getInstance().showToast(InspectionDetailActivity.this, "No suitable mailing app found");
        }
    }

    /**
     * Checks that the package named in the call is installed by asking for its info, which throws
     * when it is absent. It then opens a smsto: conversation for the number, limited to that
     * package.
     */
    public void startWhatsAppIntent(final String number) {
        PackageManager pm = InspectionDetailActivity.this.getPackageManager();
        try {

            //Check if package exists or not. If not then code
            //in catch block will be called
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);

            final Uri uri = Uri.parse("smsto:" + number);
            final Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.setPackage("com.whatsapp");
            startActivity(Intent.createChooser(intent, ""));

        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(this, "WhatsApp not Installed",
                    Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * One-button error dialog, used for each image that a reupload cannot find.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(InspectionDetailActivity.this);

        alertDialogBuilder
                .setTitle("Error");
        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog b = alertDialogBuilder.create();
        b.show();
    }
}
