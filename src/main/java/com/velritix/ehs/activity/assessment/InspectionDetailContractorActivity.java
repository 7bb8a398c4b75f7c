/*
 * Shows one assessment inspection for the contractor, using the user and inspection taken from the
 * launching intent. It first reads the checklist template record from Firestore and downloads the
 * template file from Firebase Storage, unless a local copy already exists. Only then does it
 * attach live listeners to the inspection and its inspector and show the checklist list fragment.
 * Choosing a subfield swaps in a detail fragment, and going back copies that fragment's subfield
 * into the in-memory inspection. Image uploads and removals go out as local broadcasts. Marking
 * the inspection rectified first checks that every rectified image is in storage, then asks for
 * confirmation, writes the status fields and finishes with a result flag saying whether data
 * changed.
 */
package com.velritix.ehs.activity.assessment;

import android.app.Activity;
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
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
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
import com.velritix.ehs.fragment.FragmentInspectionDetailContractor;
import com.velritix.ehs.fragment.FragmentInspectionSubfieldDetailContractor;
import com.velritix.ehs.other.ChecklistTemplate;
import com.velritix.ehs.other.MyUtil;
import com.velritix.ehs.other.PDFTools;
import com.velritix.ehs.other.User;
import com.velritix.ehs.other.assessment.ImageEntry;
import com.velritix.ehs.other.assessment.Inspection;
import com.velritix.ehs.other.assessment.InspectionChecklistSubfieldStatusImage;
import com.velritix.ehs.other.assessment.TemplateChecklistSubfield;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hosts both checklist fragments in R.id.fragmentPlaceholder and implements their listener
 * interfaces, so the fragments ask it for data and report saves, deletions and image events back
 * to it.
 */
public class InspectionDetailContractorActivity extends AppCompatActivity implements FragmentInspectionDetailContractor.OnInspectionSubfieldSelectedListener, FragmentInspectionSubfieldDetailContractor.OnInspectionSubfieldDetailEventListener {

    private final static String TAG = InspectionDetailContractorActivity.class.getSimpleName();
    /**
     * Key of the bundle extra that carries DATA_CURRENT_USER and DATA_INSPECTION; onCreate reads
     * both from it.
     */
    public static String DATA = "data";
    public static String DATA_CURRENT_USER = "currentUser";
    public static String DATA_INSPECTION = "inspection";
    /**
     * Key of the boolean in the result intent; it tells the caller whether anything was edited or
     * updated remotely while the screen was open.
     */
    public static String RESULT_DATA_CHANGED = "dataChanged";

    /**
     * Both menu items stay null until onCreateOptionsMenu runs, so showMenu and hideMenu
     * null-check them.
     */
    MenuItem inspectionStatusMenuRectified;
    MenuItem inspectionStatusMenuDownloadPdf;

    /**
     * Set by local edits, remote snapshots and deletions, and sent back by cleanup under
     * RESULT_DATA_CHANGED.
     */
    boolean dataChanged = false;
    /**
     * Lets the first server snapshot reload the fragment without the "Data updated remotely"
     * toast; later server snapshots show it.
     */
    boolean firstRun = true;
    User currentUser;
    /**
     * Filled only by the inspector snapshot listener, so it is null until the first snapshot
     * arrives; contactInspector and onRequestInspectorInfo must cope with that.
     */
    User currentInspector;
    /**
     * Replaced wholesale by every snapshot of the inspection listener; local edits live here until
     * saveInspection writes them.
     */
    Inspection currentInspection;
    /**
     * The subfield last picked in the list; onSaveInstanceState keeps it so a recreated detail
     * fragment can be handed it again.
     */
    TemplateChecklistSubfield currentTemplateChecklistSubfield;
    ChecklistTemplate currentChecklistTemplate;
    ProgressDialog downloadProgressDialog;
    /**
     * Kept so onDestroy can cancel a download that is still running.
     */
    FileDownloadTask templateDownloadTask;
    /**
     * Set by downloadTemplate and handed to the list fragment's loadData together with
     * currentInspection.
     */
    String templatePath;
    /**
     * Local folder where rectified images are looked up by name when checkImageUpload offers to
     * reupload them.
     */
    File imageDir;

    /**
     * Takes a color resource id, not a color value; getColor resolves it. The translucent-status
     * flag is cleared and the system-bar-background flag added because the window only paints a
     * status bar color under those flags.
     */
    public void setStatusBarColor(int color) {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getColor(color));
        Log.d(TAG, "Set color: " + color);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_detail_contractor);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getColor(R.color.assessmentColor)));
        }
        setStatusBarColor(R.color.assessmentColor);
        Intent intent = getIntent();
        // The caller must put the DATA bundle with both parcelables; without it the getParcelable
        // calls have nothing to read from.
        Bundle bundle = intent.getBundleExtra(DATA);
        currentUser = bundle.getParcelable(DATA_CURRENT_USER);
        currentInspection = bundle.getParcelable(DATA_INSPECTION);
        if (savedInstanceState != null) {
            // Recreated, e.g. turned, with an item open: its restored screen asks for that item.
            currentTemplateChecklistSubfield = savedInstanceState.getParcelable("currentTemplateChecklistSubfield");
            // A save from that screen writes the whole inspection, so it must not be the one opened.
            currentInspection = savedInstanceState.getParcelable("currentInspection");
        }
        // These steps need currentUser and currentInspection, including any restored copy.
        // updateEditingStatus must run before the list fragment is built, because enableEditing
        // goes into its arguments; setupTemplate starts the asynchronous chain that builds it.
        clearNotification();
        updateEditingStatus();
        setupTemplate();
        // Used by checkImageUpload. It is created after setupTemplate is called, which is still
        // early enough because the template fetch finishes asynchronously.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Processing");
        progressDialog.setMessage("Please wait...");
        progressDialog.setCanceledOnTouchOutside(true);
        // Base folder for rectified images: the external storage root followed by three folder
        // names taken from string resources.
        imageDir = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.local_parent_folder) + File.separator + getString(R.string.local_image_folder) + File.separator + getString(R.string.local_assessment_folder));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back in onCreate, so a recreated activity keeps the open subfield
        // and any in-memory inspection edits.
        outState.putParcelable("currentTemplateChecklistSubfield", currentTemplateChecklistSubfield);
        outState.putParcelable("currentInspection", currentInspection);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        // Canceling stops the download's success path from loading a fragment into a destroyed
        // activity; its cancel listener only dismisses the dialog.
        if (templateDownloadTask != null) {
            templateDownloadTask.cancel();
        }
        if (downloadProgressDialog != null) {
            if (downloadProgressDialog.isShowing()) {
                downloadProgressDialog.dismiss();
            }
        }
        // Stops every snapshot listener so later remote changes no longer call into this instance.
        removeFirestoreListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_inspection_detail_contractor_menu, menu);
        inspectionStatusMenuRectified = menu.findItem(R.id.menuStatusRectified);
        inspectionStatusMenuDownloadPdf = menu.findItem(R.id.menuDownloadPdf);
        // Both items start hidden; showMenu reveals them each time the list fragment is loaded.
        hideMenu();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menuStatusRectified:
                // Marking rectified is gated twice: checkImageUpload runs the callback only when
                // every rectified image is in storage, and the callback still asks for
                // confirmation before writing.
                checkImageUpload(new Runnable() {
                    @Override
                    public void run() {
                        confirmSetInspectionStatus(Inspection.STATUS_RECTIFIED_BY_CONTRACTOR);
                    }
                });
                return true;
            case R.id.menuDownloadPdf:
                downloadPdf();
                return true;
            // The toolbar's up arrow takes the same path as the system back button.
            case android.R.id.home:
                backPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        backPressed();
    }

    /**
     * With the detail fragment shown, back copies its subfield into currentInspection under the
     * subfield's label and returns to the list, sliding from the left. Nothing is written to
     * Firestore here; that only happens through onSaveInspectionEvent. From the list, back
     * finishes the activity with a result.
     */
    private void backPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
        if (fragment instanceof FragmentInspectionSubfieldDetailContractor) {
            TemplateChecklistSubfield templateChecklistSubfield = ((FragmentInspectionSubfieldDetailContractor) fragment).getTemplateChecklistSubfield();
            currentInspection.setInspectionChecklistSubfield(templateChecklistSubfield.getStringSubfieldLabel(), templateChecklistSubfield.getInspectionChecklistSubfield());
            loadInspectionDetailFragment(true);
            dataChanged = true;
        } else {
            cleanup();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: " + requestCode + ", " + resultCode);
        // Only the subfield fragment's three request codes (edit mark, capture, browse) are
        // forwarded, and only while that fragment is the one shown; otherwise the result is
        // dropped.
        if (requestCode == FragmentInspectionSubfieldDetailContractor.EDIT_MARK || requestCode == FragmentInspectionSubfieldDetailContractor.REQUEST_IMAGE_CAPTURE || requestCode == FragmentInspectionSubfieldDetailContractor.REQUEST_BROWSE_IMAGE) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
            if (fragment instanceof FragmentInspectionSubfieldDetailContractor) {
                ((FragmentInspectionSubfieldDetailContractor) fragment).processActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Every exit path ends here: back from the list, a failed download, a remote status change or
     * deletion, and a committed status. Each returns RESULT_OK, and the caller tells the cases
     * apart only by the dataChanged flag.
     */
    private void cleanup() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(RESULT_DATA_CHANGED, dataChanged);
        Intent returnIntent = new Intent();
        returnIntent.putExtras(bundle);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Static and therefore shared by all instances. setupTemplate overwrites it with the
     * app-specific external files folder plus the assessment subfolder before any template path is
     * built from it.
     */
    static String templateFolder = Environment.getExternalStorageDirectory() + File.separator + "checklistTemplates";
    FirebaseFirestore db = FirebaseFirestore.getInstance();

    /**
     * Without a template id the activity finishes right away. Otherwise a progress dialog that
     * cannot be dismissed by tapping outside is shown while the template record is read by id. The
     * record's filename then drives downloadTemplate. Each failure path (task error, missing
     * document, or a document that does not convert) dismisses the dialog and shows the same toast
     * without loading a fragment.
     */
    private void setupTemplate() {
        if (currentInspection.getChecklistTemplateId() == null) {
            MyUtil.getInstance().showToast(this, "Fatal error: Template not set");
            finish();
        } else {
            Log.d(TAG, "setupTemplate()");
            downloadProgressDialog = new ProgressDialog(this);
            downloadProgressDialog.setTitle("Preparing inspection");
            downloadProgressDialog.setMessage("Loading data...");
            downloadProgressDialog.setCanceledOnTouchOutside(false);
            downloadProgressDialog.show();
            templateFolder = getExternalFilesDir(getResources().getString(R.string.local_template_folder)).getAbsolutePath() + File.separator + getString(R.string.local_assessment_folder);
            db.collection(getResources().getString(R.string.fspath_checklistTemplates))
                    .document(currentInspection.getChecklistTemplateId())
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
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
                                        MyUtil.getInstance().showToast(InspectionDetailContractorActivity.this, "Error loading template");
                                    }
                                } else {
                                    Log.d(TAG, "No such document");
                                    downloadProgressDialog.dismiss();
                                    MyUtil.getInstance().showToast(InspectionDetailContractorActivity.this, "Error loading template");
                                }
                            } else {
                                downloadProgressDialog.dismiss();
                                MyUtil.getInstance().showToast(InspectionDetailContractorActivity.this, "Error loading template");
                            }
                        }
                    });
        }
    }

    /**
     * Uses templateFolder/filename as a cache. An existing local file is used as is, with no check
     * against the remote copy. Otherwise the file is fetched from the storage template folder into
     * that path. In both cases the Firestore listeners are attached before the list fragment is
     * loaded.
     */
    private void downloadTemplate(String templateFilename) {
        // Reached from the template fetch, which may complete after the activity is gone.
        if (isDestroyed()) return;
        Log.d(TAG, "downloadTemplate");
        downloadProgressDialog.setMessage("Downloading template...");
        downloadProgressDialog.show();
        templatePath = templateFolder + File.separator + templateFilename;
        File templateFile = new File(templatePath);
        if (templateFile.exists()) {
            downloadProgressDialog.dismiss();
            setupFirestoreListeners();
            loadInspectionDetailFragment(false);
        } else {
            templateDownloadTask = FirebaseStorage.getInstance().getReference().child(getResources().getString(R.string.fb_storage_template_folder) + "/" + templateFilename).getFile(templateFile);
            templateDownloadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    downloadProgressDialog.dismiss();
                    // Recomputes the same path as above from the template record's filename before
                    // the fragment is loaded with it.
                    templatePath = templateFolder + File.separator + currentChecklistTemplate.filename;
                    setupFirestoreListeners();
                    loadInspectionDetailFragment(false);
                }
            })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // The partly written file is deleted because a later open would
                            // otherwise find it and use it as a cached template; the activity then
                            // finishes.
                            downloadProgressDialog.dismiss();
                            try {
                                templateFile.delete();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            MyUtil.getInstance().showToast(InspectionDetailContractorActivity.this, "Template load error: Failed to download template " + templateFilename);
                            cleanup();
                        }
                    }).addOnCanceledListener(new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    downloadProgressDialog.dismiss();
                }
            })
                    .addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                            // Multiplying by 100.0 makes the division floating point, so the
                            // percentage is not truncated to 0 until the end; for example, 512 of
                            // 2048 bytes gives 25.0, shown as 25%.
                            double rawPercent = (taskSnapshot.getBytesTransferred() * 100.0) / taskSnapshot.getTotalByteCount();
                            int percent = (int) rawPercent;
                            downloadProgressDialog.setMessage("Downloading template... " + percent + "%");
                        }
                    });
        }
    }

    /**
     * Created once and reused each time the user comes back from a subfield, so its arguments,
     * including enableEditing, are fixed at first creation.
     */
    FragmentInspectionDetailContractor inspectionDetailContractorFragment = null;
    FragmentInspectionSubfieldDetailContractor inspectionSubfieldDetailContractorFragment = null;
    ListenerRegistration currentInspectionListener;
    ListenerRegistration currentInspectorListener;
    /**
     * Decided once in onCreate by updateEditingStatus; it is copied into each fragment's arguments
     * and controls the rectified menu item.
     */
    boolean enableEditing = false;

    /**
     * Called from asynchronous Firestore and Storage callbacks, hence the destroyed check and
     * commitAllowingStateLoss, since the state may already be saved. A list fragment already shown
     * is only reloaded with templatePath and currentInspection. Otherwise the stored instance
     * (created if needed) replaces whatever is in the placeholder; slideTransition animates the
     * return from a subfield.
     */
    private void loadInspectionDetailFragment(boolean slideTransition) {
        if (isDestroyed()) return;
        Log.d(TAG, "loadInspectionDetailContractorFragment");
        showMenu();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
        if (fragment instanceof FragmentInspectionDetailContractor) {
            ((FragmentInspectionDetailContractor) fragment).loadData(templatePath, currentInspection);
        } else {
            if (inspectionDetailContractorFragment == null) {
                inspectionDetailContractorFragment = new FragmentInspectionDetailContractor();
                // Pass display settings and current user to fragment through bundle
                Bundle bundle = new Bundle();
                bundle.putBoolean("showSummary", true);
                bundle.putBoolean("enableEditing", enableEditing);
                bundle.putParcelable("currentUser", currentUser);
                inspectionDetailContractorFragment.setArguments(bundle);
            }
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (slideTransition) {
                fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
            }
            fragmentTransaction.replace(R.id.fragmentPlaceholder, inspectionDetailContractorFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Hides the menu because its actions apply to the whole inspection. A detail fragment already
     * shown is reloaded with currentTemplateChecklistSubfield. Otherwise a new fragment is created
     * each time with no subfield in its arguments, and onLoadFragmentInspectionSubfieldData hands
     * it currentTemplateChecklistSubfield when it asks.
     */
    private void loadInspectionSubfieldDetailFragment(TemplateChecklistSubfield templateChecklistSubfield, boolean slideTransition) {
        hideMenu();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
        if (fragment instanceof FragmentInspectionSubfieldDetailContractor) {
            ((FragmentInspectionSubfieldDetailContractor) fragment).loadData(currentTemplateChecklistSubfield);
        } else {
            inspectionSubfieldDetailContractorFragment = new FragmentInspectionSubfieldDetailContractor();
            // Pass editing setting and current user to fragment through bundle
            Bundle bundle = new Bundle();
            bundle.putBoolean("enableEditing", enableEditing);
            bundle.putParcelable("currentUser", currentUser);
            inspectionSubfieldDetailContractorFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (slideTransition) {
                fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
            }
            fragmentTransaction.replace(R.id.fragmentPlaceholder, inspectionSubfieldDetailContractorFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Only the list fragment receives inspector updates. While the detail fragment is shown the
     * update is dropped, and the list fragment can fetch it again through onRequestInspectorInfo.
     */
    public void notifyInspectorChange(User user) {
        Log.d(TAG, "notifyInspectorChange");
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
        if (fragment instanceof FragmentInspectionDetailContractor) {
            ((FragmentInspectionDetailContractor) fragment).updateInspector(user);
        }
    }

    /**
     * Takes a View, the signature of a layout onClick handler; it forwards to the stored list
     * fragment whether or not that fragment is currently shown.
     */
    public void toggleSummary(View view) {
        if (inspectionDetailContractorFragment != null) {
            inspectionDetailContractorFragment.toggleSummary();
        }
    }

    @Override
    public void onLoadFragmentInspectionDetailContractorData() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
        if (fragment instanceof FragmentInspectionDetailContractor) {
            ((FragmentInspectionDetailContractor) fragment).loadData(templatePath, currentInspection);
        }
    }

    @Override
    public void onInspectionSubfieldSelected(TemplateChecklistSubfield assessmentSubfieldData) {
        // Stored before the fragment switch so the detail fragment's data request, reloadFragment
        // and onSaveInstanceState all see the chosen subfield.
        currentTemplateChecklistSubfield = assessmentSubfieldData;
        loadInspectionSubfieldDetailFragment(assessmentSubfieldData, true);
    }

    @Override
    public void onRequestInspectorInfo() {
        // Sends the cached inspector, which is null until the inspector listener's first snapshot.
        notifyInspectorChange(currentInspector);
    }

    @Override
    public void onLoadFragmentInspectionSubfieldData() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
        if (fragment instanceof FragmentInspectionSubfieldDetailContractor) {
            // After recreation this is the restored instance, which the saves and dialogs then use.
            inspectionSubfieldDetailContractorFragment = (FragmentInspectionSubfieldDetailContractor) fragment;
            ((FragmentInspectionSubfieldDetailContractor) fragment).loadData(currentTemplateChecklistSubfield);
        }
    }

    @Override
    public void onSaveInspectionEvent() {
        // Uses the stored subfield fragment reference, which is the one most recently created or
        // restored.
        TemplateChecklistSubfield templateChecklistSubfield = inspectionSubfieldDetailContractorFragment.getTemplateChecklistSubfield();
        // The edited subfield replaces the one stored under its label, then the whole inspection
        // is written. That write comes back through the inspection listener, and its
        // server-confirmed snapshot reloads the visible fragment.
        currentInspection.setInspectionChecklistSubfield(templateChecklistSubfield.getStringSubfieldLabel(), templateChecklistSubfield.getInspectionChecklistSubfield());
        saveInspection();
    }

    @Override
    public void onFinishEvent() {
        backPressed();
    }

    @Override
    public void showConfirmDeleteSubfieldStatusImageDialog(int statusIdx, int imageIdx, int imageType) {
        // statusIdx and imageIdx are passed untouched to the subfield fragment, which owns the
        // image lists they index.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete Image");
        builder.setMessage("Are you sure you want to delete this image?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (imageType) {
                    // Only this image type acts on the confirmation; any other type closes the
                    // dialog without a change.
                    case InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_RECTIFIED:
                        // Instruct subfield fragment to delete rectification image
                        inspectionSubfieldDetailContractorFragment.removeStatusRectifiedImage(statusIdx, imageIdx);
                        break;
                    default:
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    @Override
    public void uploadLocalImageToFirebase(String imageName, String imagePath) {
        // Nothing is uploaded here: a receiver of the local broadcast does the upload, keyed by
        // the inspection id and image name.
        sendUploadImageBroadcast(currentInspection.getInspectionId(), imageName, imagePath);
    }

    @Override
    public void removeRemoteImageFromFirebase(String imageName) {
        // Remove from local queue if upload still in progress
        sendRemoveImageBroadcast(currentInspection.getInspectionId(), imageName);
        // Remove from remote storage
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        String imageFolder = getResources().getString(R.string.fb_storage_image_folder) + "/" + currentInspection.getInspectionId();
        StorageReference imageRef = storageRef.child(imageFolder + "/" + imageName);
        // Delete the file
        imageRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // File deleted successfully
                MyUtil.getInstance().showToast(getApplicationContext(), "Remote image deleted: " + imageName);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
            }
        });
    }

    /**
     * The action string and extra keys must match what the upload receiver reads;
     * IMAGE_TYPE_ASSESSMENT tells it which kind of inspection the image belongs to.
     */
    private void sendUploadImageBroadcast(String inspectionId, String imageName, String imagePath) {
        Intent broadcastIntent = new Intent("com.velritix.ehs.upload_image");
        broadcastIntent.putExtra("inspectionType", ImageEntry.IMAGE_TYPE_ASSESSMENT);
        broadcastIntent.putExtra("inspectionId", inspectionId);
        broadcastIntent.putExtra("imageName", imageName);
        broadcastIntent.putExtra("imagePath", imagePath);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Same contract as the upload broadcast but without a path, since only the name and inspection
     * id identify the queued entry.
     */
    private void sendRemoveImageBroadcast(String inspectionId, String imageName) {
        Intent broadcastIntent = new Intent("com.velritix.ehs.remove_image");
        broadcastIntent.putExtra("inspectionType", ImageEntry.IMAGE_TYPE_ASSESSMENT);
        broadcastIntent.putExtra("inspectionId", inspectionId);
        broadcastIntent.putExtra("imageName", imageName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Old registrations are removed first, then the inspection document is watched. A snapshot
     * with pending writes is this device's own unconfirmed write ("Local"); any other snapshot is
     * treated as "Server".
     */
    private void setupFirestoreListeners() {
        removeFirestoreListeners();
        currentInspectionListener = db.collection(getResources().getString(R.string.fspath_inspections)).document(currentInspection.getInspectionId()).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot,
                                @Nullable FirebaseFirestoreException e) {
                // A listen error is only logged; the listener stays registered and
                // currentInspection keeps its last value.
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e);
                    return;
                }
                String source = snapshot != null && snapshot.getMetadata().hasPendingWrites()
                        ? "Local" : "Server";
                if (snapshot != null && snapshot.exists()) {
                    Log.d(TAG, "Inspection Changed: " + source + " data: " + snapshot.getData());
                    // The previous inspector id and status are captured before the snapshot
                    // replaces currentInspection, because both are compared against the new values
                    // below.
                    String lastInspector = currentInspection.getInspectorId();
                    int lastStatus = currentInspection.getStatus();
                    currentInspection = snapshot.toObject(Inspection.class);
                    if (currentInspection != null) {
                        // The stored document may lack its own id field, so it is restored from
                        // the document id that every later write and storage path uses.
                        if (currentInspection.getInspectionId() == null) {
                            currentInspection.setInspectionId(snapshot.getId());
                        }
                        // Any status change, for example one set from another device, closes the
                        // screen with dataChanged set. setInspectionStatus changes the local
                        // status before writing, so its own write arrives with an equal status and
                        // does not land here.
                        if (currentInspection.getStatus() != lastStatus) {
                            MyUtil.getInstance().showToast(InspectionDetailContractorActivity.this, "Inspection status updated remotely");
                            dataChanged = true;
                            cleanup();
                            return;
                        }
                        // Remove and reattach inspector listener if necessary
                        if (currentInspectorListener == null) {
                            setupInspectorListener(currentInspection.getInspectorId());
                        } else if (lastInspector == null || !lastInspector.equals(currentInspection.getInspectorId())) {
                            Log.d(TAG, "lastInspector != currentInspector: " );
                            if (currentInspectorListener != null) {
                                removeInspectorListener();
                            }
                            setupInspectorListener(currentInspection.getInspectorId());
                        }
                        // Only server snapshots reload the visible fragment, so this device's own
                        // unconfirmed writes do not redraw it twice.
                        if (source.equals("Server")) {
                            if (!firstRun) {
                                MyUtil.getInstance().showToast(InspectionDetailContractorActivity.this, "Data updated remotely");
                            }
                            firstRun = false;
                            reloadFragment();
                        }
                    }
                } else {
                    Log.d(TAG, source + " data: null");
                    // A missing document from the server means the inspection no longer exists, so
                    // the screen closes and reports a change.
                    if (source.equals("Server")) {
                        dataChanged = true;
                        cleanup();
                    }
                }
            }
        });
        firestoreListeners.add(currentInspectionListener);
    }

    private void setupInspectorListener(String inspectorId) {
        Log.d(TAG, "setupInspectorListener");
        // Each existing user snapshot replaces currentInspector and is pushed to the list
        // fragment. The id is set from inspectorId because the converted object is given it here
        // rather than read from the document. A missing document is only logged, and the previous
        // currentInspector stays.
        currentInspectorListener = db.collection(getResources().getString(R.string.fspath_users)).document(inspectorId).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot,
                                @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    Log.w(TAG, "Listen error", e);
                    return;
                }
                String source = snapshot != null && snapshot.getMetadata().hasPendingWrites()
                        ? "Local" : "Server";
                if (snapshot != null && snapshot.exists()) {
                    Log.d(TAG, "Inspector changed: " + source + " data: " + snapshot.getData());
                    currentInspector = snapshot.toObject(User.class);
                    if (currentInspector != null) {
                        currentInspector.setId(inspectorId);
                        notifyInspectorChange(currentInspector);
                    }
                } else {
                    Log.d(TAG, source + " data: null");
                }
            }
        });
        firestoreListeners.add(currentInspectorListener);
    }

    /**
     * Removes the registration, drops it from firestoreListeners and clears the field, so the
     * inspection listener can attach a new one for the new inspector.
     */
    private void removeInspectorListener() {
        if (currentInspectorListener != null) {
            currentInspectorListener.remove();
        }
        firestoreListeners.remove(currentInspectorListener);
        currentInspectorListener = null;
    }

    /**
     * Holds every registration made, so onDestroy can stop them all through
     * removeFirestoreListeners.
     */
    List<ListenerRegistration> firestoreListeners = new ArrayList<>();
    private void removeFirestoreListeners() {
        for (ListenerRegistration listener : firestoreListeners) {
            listener.remove();
        }
    }

    /**
     * set replaces the whole document with currentInspection's fields; no completion listener is
     * attached, so a failed write is not reported here.
     */
    private void saveInspection() {
        db.collection(getResources().getString(R.string.fspath_inspections)).document(currentInspection.getInspectionId())
                .set(currentInspection);
    }

    /**
     * update writes only the given fields and leaves the rest of the document as it is.
     */
    private void updateFSInspectionData(Inspection inspection, ArrayMap<String, Object> data) {
        db.collection(getResources().getString(R.string.fspath_inspections)).document(inspection.getInspectionId())
                .update(data);
    }

    /**
     * A contractor clears the contractor flag and an inspector clears the inspector flag, both in
     * memory and in Firestore. The contractor check comes first, so a user matching both only
     * clears the contractor flag. Any other role changes nothing.
     */
    private void clearNotification() {
        String notifyField = null;
        if (currentUser.getRole() == User.USER_ROLE_CONTRACTOR) {
            notifyField = getResources().getString(R.string.inspection_notify_contractor);
            currentInspection.setNotifyContractor(false);
        } else if (currentUser.isInspector()) {
            notifyField = getResources().getString(R.string.inspection_notify_inspector);
            currentInspection.setNotifyInspector(false);
        }
        if (notifyField != null) {
            db.collection(getResources().getString(R.string.fspath_inspections))
                    .document(currentInspection.getInspectionId())
                    .update(notifyField, false);
        }
    }

    private void updateEditingStatus() {
        // Only the contractor assigned to the inspection may edit it
        if (currentUser.getId().equals(currentInspection.getContractorId())) {
            enableEditing = true;
        } else {
            enableEditing = false;
        }
    }

    /**
     * The status passed in is only applied when the user taps Yes; Cancel leaves everything
     * unchanged.
     */
    private void confirmSetInspectionStatus(int status) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirmation required");
        String message = "Inspection status cannot be changed once committed. Please confirm to proceed.";
        builder.setMessage(message);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setInspectionStatus(status);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Rectified raises the inspector's notify flag and stamps the rectification date; any other
     * status clears both notify flags. All four fields are then written in one update, including
     * the contractor flag and date as they stand, and the activity finishes without waiting for
     * the write.
     */
    private void setInspectionStatus(int status) {
        currentInspection.setStatus(status);
        if (status == Inspection.STATUS_RECTIFIED_BY_CONTRACTOR) {
            currentInspection.setNotifyInspector(true);
            currentInspection.setDateRectified(new Date());
        } else {
            currentInspection.setNotifyContractor(false);
            currentInspection.setNotifyInspector(false);
        }
        ArrayMap<String, Object> fieldsToUpdate = new ArrayMap<>();
        fieldsToUpdate.put(getResources().getString(R.string.inspection_status), currentInspection.getStatus());
        fieldsToUpdate.put(getResources().getString(R.string.inspection_notify_inspector), currentInspection.isNotifyInspector());
        fieldsToUpdate.put(getResources().getString(R.string.inspection_notify_contractor), currentInspection.isNotifyContractor());
        fieldsToUpdate.put(getResources().getString(R.string.inspection_date_rectified), currentInspection.getDateRectified());
        updateFSInspectionData(currentInspection, fieldsToUpdate);
        cleanup();
    }

    /**
     * The file name defaults to the inspection id plus ".pdf" (id "abc" gives "abc.pdf") unless
     * the inspection stores a report file name. The menu item that leads here is shown only when a
     * report URL exists.
     */
    private void downloadPdf() {
        String filename = currentInspection.getInspectionId() + ".pdf";
        if (currentInspection.getReportFilename() != null) {
            filename = currentInspection.getReportFilename();
        }
        PDFTools.showPDFUrl(InspectionDetailContractorActivity.this, PDFTools.PDF_TYPE_ASSESSMENT, currentInspection.getReportUrl(), filename, currentInspection.getReportDateGenerated());
    }

    /**
     * Returns true for any non-null path, whether or not a file existed or was deleted; only a
     * null path gives false.
     */
    private boolean deleteLocalFile(String filepath) {
        if (filepath != null) {
            File pdfFile = new File(filepath);
            if (pdfFile.exists()) {
                pdfFile.delete();
            }
            return true;
        }
        return false;
    }

    /**
     * Only a visible fragment is reloaded. For the detail fragment, the subfield is first
     * refreshed from currentInspection by its label, so the screen shows the stored version.
     * dataChanged is set even when neither fragment is visible.
     */
    private void reloadFragment() {
        Log.d(TAG, "reloadFragment");
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
        if (fragment instanceof FragmentInspectionDetailContractor) {
            if (fragment.isVisible()) {
                loadInspectionDetailFragment(false);
            }
        } else if (fragment instanceof FragmentInspectionSubfieldDetailContractor) {
            if (fragment.isVisible()) {
                String label = currentTemplateChecklistSubfield.getStringSubfieldLabel();
                currentTemplateChecklistSubfield.setInspectionChecklistSubfield(currentInspection.getInspectionChecklistSubfield(label));
                loadInspectionSubfieldDetailFragment(currentTemplateChecklistSubfield, false);
            }
        }
        dataChanged = true;
    }

    /**
     * The rectified action appears only for the assigned contractor, and the PDF action only once
     * the inspection has a report URL.
     */
    private void showMenu() {
        hideMenu(); // hide all first
        if (inspectionStatusMenuRectified != null) {
            inspectionStatusMenuRectified.setVisible(enableEditing);
        }
        if (inspectionStatusMenuDownloadPdf != null) {
            Log.d(TAG, "report: " + currentInspection.getReportUrl());
            if (currentInspection.getReportUrl() != null) {
                inspectionStatusMenuDownloadPdf.setVisible(true);
            }
        }
    }

    private void hideMenu() {
        if (inspectionStatusMenuRectified != null) inspectionStatusMenuRectified.setVisible(false);
        if (inspectionStatusMenuDownloadPdf != null)
            inspectionStatusMenuDownloadPdf.setVisible(false);
    }

    /**
     * Needs currentInspector, loaded by the inspector listener. A phone or email of null or "NA"
     * hides its buttons. The phone number drives both the WhatsApp and the call button.
     */
    public void contactInspector(View view) {
        if (currentInspector == null) {
            MyUtil.getInstance().showToast(this, "Inspector details not available");
            return;
        }
        // builder.show() both creates and shows the dialog and returns it, so each button can
        // dismiss it before starting another app.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_contact_user, null);
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.show();
        ImageButton imageButtonWhatsapp = dialogView.findViewById(R.id.imageButtonWhatsapp);
        if (currentInspector.getPhone() == null || currentInspector.getPhone().equals("NA")) {
            imageButtonWhatsapp.setVisibility(View.GONE);
        } else {
            imageButtonWhatsapp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    startWhatsAppIntent(currentInspector.getPhone());
                }
            });
        }
        ImageButton imageButtonMail = dialogView.findViewById(R.id.imageButtonMail);
        if (currentInspector.getEmail() == null || currentInspector.getEmail().equals("NA")) {
            imageButtonMail.setVisibility(View.GONE);
        } else {
            imageButtonMail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    startEmailIntent();
                }
            });
        }
        ImageButton imageButtonPhone = dialogView.findViewById(R.id.imageButtonCall);
        if (currentInspector.getPhone() == null || currentInspector.getPhone().equals("NA")) {
            imageButtonPhone.setVisibility(View.GONE);
        } else {
            imageButtonPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call; when no app resolves the intent, the tap does nothing.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + currentInspector.getPhone()));
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * The inspector's address goes in EXTRA_EMAIL as a one-element array, as ACTION_SEND expects;
     * with no app able to send, a toast is shown instead.
     */
    private void startEmailIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{currentInspector.getEmail()});
        try {
            startActivity(Intent.createChooser(intent, "Choose mailing app"));
        } catch (ActivityNotFoundException ex) {
            MyUtil.getInstance().showToast(this, "No suitable mailing app found");
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is not found, which leads to
     * the toast. Otherwise an smsto: intent with the number is limited to that package.
     */
    public void startWhatsAppIntent(String phoneNum) {
        PackageManager packageManager = getPackageManager();

        try {
            packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
            Uri uri = Uri.parse("smsto:" + phoneNum);
            Intent i = new Intent(Intent.ACTION_SENDTO, uri);
            i.setPackage("com.whatsapp");
            startActivity(Intent.createChooser(i, ""));
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(this, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Blocks a second storage listing while one is pending: a repeat tap only reshows the dialog,
     * and its callback is never run.
     */
    boolean checkReportImagesInProgress = false;
    ProgressDialog progressDialog;
    /**
     * Lists the inspection's storage folder and compares the item names with the inspection's
     * rectified image list. The remarks status image name is skipped, being excluded from the
     * comparison. For example, a list of a.jpg and b.jpg against stored a.jpg gives "1 unsynced
     * image(s)". The callback runs only when nothing is missing. After a reupload, a failed
     * listing or Cancel, the user has to pick the menu action again.
     */
    private void checkImageUpload(final Runnable callback) {
        if (checkReportImagesInProgress) {
            progressDialog.show();
        } else {
            checkReportImagesInProgress = true;
            progressDialog.show();
            FirebaseStorage storage = FirebaseStorage.getInstance();
            String imageFolder = getResources().getString(R.string.fb_storage_image_folder) + "/" + currentInspection.getInspectionId();
            StorageReference listRef = storage.getReference().child(imageFolder);
            Log.d(TAG, "List file ref: " + listRef.toString());
            listRef.listAll()
                    .addOnSuccessListener(new OnSuccessListener<ListResult>() {
                        @Override
                        public void onSuccess(ListResult listResult) {
                            checkReportImagesInProgress = false;
                            progressDialog.dismiss();
                            // Only items directly in the folder are counted; subfolder prefixes
                            // are just logged, so images inside them would count as missing.
                            for (StorageReference prefix : listResult.getPrefixes()) {
                                // All the prefixes under listRef.
                                // You may call listAll() recursively on them.
                                Log.d(TAG, "List file prefix: " + prefix.toString());
                            }
                            Set<String> uploadedImages = new HashSet<>();
                            for (StorageReference item : listResult.getItems()) {
                                // All the items under listRef.
                                uploadedImages.add(item.getName());
                                Log.d(TAG, "List file item: " + item.getName());
                            }
                            ArrayList<String> images = currentInspection.getRectifiedImageList();
                            ArrayList<String> reuploadImageList = new ArrayList<>();
                            for (String image : images) {
                                Log.d(TAG, "List file inspection file: " + image);
                                if (!uploadedImages.contains(image) && !image.equals(getString(R.string.remarks_status_image))) {
                                    Log.d(TAG, "List file: image not uploaded: " + image);
                                    reuploadImageList.add(image);
                                }
                            }
                            if (reuploadImageList.size() > 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(InspectionDetailContractorActivity.this);
                                builder.setTitle("Error proceeding");
                                String message = reuploadImageList.size() + " unsynced image(s) detected. Please try again after all images are uploaded.\nReupload unsynced images?";
                                builder.setMessage(message);
                                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Each missing image is reuploaded from imageDir when the
                                        // file is still there; a missing local file gets its own
                                        // error dialog, so several can stack.
                                        for (String rectifiedImage : reuploadImageList) {
                                            File imageFile = new File(imageDir, rectifiedImage);
                                            if (imageFile.exists()) {
                                                uploadLocalImageToFirebase(rectifiedImage, imageFile.getAbsolutePath());
                                            } else {
                                                showErrorDialog("Upload error! Image not found: " + rectifiedImage);

                                            }
                                        }
                                    }
                                })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                builder.create().show();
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
                            MyUtil.getInstance().showToast(InspectionDetailContractorActivity.this, "Error checking image upload status");
                        }
                    });
        }
    }

    /**
     * Shows one dialog per call with only a Close button, which simply dismisses it.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error");
        builder.setMessage(message);
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }
}
