/*
 * Lets a user re-upload inspection photos to Firebase Storage. onClickStartSync probes internet
 * reachability on a background thread; on success, startSync queries Firestore for the user's
 * inspections and fills imageList with one SyncImage per usable photo name. The list is then
 * walked one index at a time, with each storage callback starting the next index: the code looks
 * the photo up in storage and uploads the local file only when that lookup fails. imageList,
 * currentImageIdx and cancelSync are shared by every callback, and an identity check on the list
 * item stops callbacks whose run has been replaced. Back, the home button and the cancel button
 * all finish the activity with RESULT_CANCELED.
 */
package com.velritix.ehs.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.velritix.ehs.R;
import com.velritix.ehs.other.MyUtil;
import com.velritix.ehs.other.SimpleDividerItemDecoration;
import com.velritix.ehs.other.User;
import com.velritix.ehs.other.assessment.Inspection;
import com.velritix.ehs.other.assessment.InspectionChecklistSubfield;
import com.velritix.ehs.other.assessment.InspectionChecklistSubfieldStatus;
import com.velritix.ehs.other.assessment.InspectionChecklistSubfieldStatusImage;
import com.velritix.ehs.other.assessment.SyncImage;
import com.velritix.ehs.other.assessment.SyncImageListRecycleViewAdapter;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ResyncDataActivity extends AppCompatActivity {
    private static final String TAG = "ResyncDataActivity";

    /**
     * Intent extra key of the Bundle that onCreate reads, with a User parcel under
     * DATA_CURRENT_USER; if the caller leaves it out, onCreate dereferences a null bundle.
     */
    public static final String DATA = "data";
    public static final String DATA_CURRENT_USER = "currentUser";

    /**
     * Decides both which inspections are queried, by role, and which image name field of each
     * photo is synced, inspector or contractor.
     */
    User currentUser;

    LinearLayout layoutTargetInspection;

    Spinner inspectionStatusSpinner;

    TextView syncProgressText;
    TextView syncStatusText;

    FirebaseFirestore db = FirebaseFirestore.getInstance();
    FirebaseStorage storage = FirebaseStorage.getInstance();
    StorageReference storageRef = storage.getReference();
    /**
     * Empty until startSync fills it from the fb_storage_image_folder resource;
     * checkImageUploadStatus prefixes every lookup path with it.
     */
    String fbStorageImageFolder = "";

    /**
     * Serves as both the work queue and the display data: the same list object is passed to the
     * adapter and indexed by currentImageIdx, and every change to it is followed by
     * notifyDataSetChanged.
     */
    List<SyncImage> imageList = new ArrayList<>();

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private SyncImageListRecycleViewAdapter mAdapter;

    /**
     * Spinner labels whose positions are the INSPECTION_TYPE_* values, so this order and those
     * constants must stay in step.
     */
    String[] inspectionTypeArray = {"All","Open","Submitted","Rectified","Closed"};
    List<String> inspectionTypeList = new ArrayList<String>(Arrays.asList(inspectionTypeArray));

    private static int INSPECTION_TYPE_ALL = 0;
    private static int INSPECTION_TYPE_OPEN = 1;
    private static int INSPECTION_TYPE_SUBMITTED = 2;
    private static int INSPECTION_TYPE_RECTIFIED = 3;
    private static int INSPECTION_TYPE_CLOSED = 4;

    /**
     * Starts as Open; for QA/SHO users it is read again from the spinner each time a query is
     * built.
     */
    int inspectionType = INSPECTION_TYPE_OPEN;
    /**
     * Index the sequential check and upload chain is on; reset to 0 whenever the list is cleared.
     */
    int currentImageIdx = 0;

    /**
     * Set by cleanUp and read by checkImageUploadStatus before each item, so a running chain stops
     * at the next item boundary rather than in the middle of a request.
     */
    boolean cancelSync = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resync_data);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getColor(R.color.generalColor)));
        }

        Intent intent = getIntent();
        currentUser = intent.getBundleExtra(DATA).getParcelable(DATA_CURRENT_USER);

        layoutTargetInspection = (LinearLayout) findViewById(R.id.layoutTargetInspection);

        inspectionStatusSpinner = (Spinner) findViewById(R.id.inspectionStatusSpinner);

        syncProgressText = (TextView) findViewById(R.id.syncProgress);
        syncStatusText = (TextView) findViewById(R.id.syncStatus);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycleViewImages);
        // The view's size does not depend on its contents, so item changes need no re-measure of
        // the RecyclerView itself.
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new SyncImageListRecycleViewAdapter(ResyncDataActivity.this, imageList);
        mAdapter.setOnItemClickListener(new SyncImageListRecycleViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(SyncImage syncImage) {
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        // Show target inspection layout for inspector
        if (currentUser.isInspector()) {
            layoutTargetInspection.setVisibility(View.VISIBLE);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, inspectionTypeList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            inspectionStatusSpinner.setAdapter(adapter);
            // Select Open option for inspector
            inspectionStatusSpinner.setSelection(INSPECTION_TYPE_OPEN);
            // Read back so inspectionType matches the spinner; the query reads the spinner again
            // when it runs.
            inspectionType = inspectionStatusSpinner.getSelectedItemPosition();
        }
        else {
            // Non-inspectors get no spinner adapter, so the status filter stays hidden and unset.
            layoutTargetInspection.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // The action bar's up button acts like Back and finishes with RESULT_CANCELED.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    // back finishes the activity with a cancelled result
    @Override
    public void onBackPressed() {
        cleanUp(false);
    }

    /**
     * state chooses RESULT_OK when true or RESULT_CANCELED when false, and the result intent
     * carries no extras. cancelSync is set first, so a storage callback that fires before the
     * activity is gone stops instead of starting another item.
     */
    private void cleanUp(boolean state) {
        cancelSync = true;

        final Bundle data = new Bundle();
        Intent intent = new Intent();

        if (state) {
            setResult(Activity.RESULT_OK, intent);
        }
        else {
            setResult(Activity.RESULT_CANCELED, intent);
        }

        finish();
    }

    private void retriveInspectionsFromFirebase() {
        imageList.clear();
        currentImageIdx = 0;
        // Empties the list on screen at once; the completion handler clears it again before
        // refilling it.
        mAdapter.notifyDataSetChanged();

        CollectionReference colRef = db.collection(getResources().getString(R.string.fspath_inspections));
        // The default is the whole collection, unfiltered. Only the QA/SHO and contractor branches
        // narrow it, so any other role queries every inspection.
        Query query = colRef;

        // roles 1 and 2 are QA/SHO, role 3 is contractor
        if (currentUser.getRole() == User.USER_ROLE_QA || currentUser.getRole() == User.USER_ROLE_SHO) {
            Log.d(TAG, "QA/SHO inspections: " + currentUser.getId());

            // Read again here so a status picked after onCreate is applied. Position 0 (All)
            // filters by inspector only; the other positions also require an equal status.
            inspectionType = inspectionStatusSpinner.getSelectedItemPosition();
            if (inspectionType == INSPECTION_TYPE_ALL) {

                query = colRef
                        .whereEqualTo(getResources().getString(R.string.inspection_inspector_id), currentUser.getId());

            }
            else if (inspectionType == INSPECTION_TYPE_OPEN) {

                query = colRef
                        .whereEqualTo(getResources().getString(R.string.inspection_inspector_id), currentUser.getId())
                        .whereEqualTo(getResources().getString(R.string.inspection_status), Inspection.STATUS_OPEN);

            }
            else if (inspectionType == INSPECTION_TYPE_SUBMITTED) {

                query = colRef
                        .whereEqualTo(getResources().getString(R.string.inspection_inspector_id), currentUser.getId())
                        .whereEqualTo(getResources().getString(R.string.inspection_status), Inspection.STATUS_SUBMITTED_TO_CONTRACTOR);

            }
            else if (inspectionType == INSPECTION_TYPE_RECTIFIED) {

                query = colRef
                        .whereEqualTo(getResources().getString(R.string.inspection_inspector_id), currentUser.getId())
                        .whereEqualTo(getResources().getString(R.string.inspection_status), Inspection.STATUS_RECTIFIED_BY_CONTRACTOR);

            }
            else if (inspectionType == INSPECTION_TYPE_CLOSED) {

                query = colRef
                        .whereEqualTo(getResources().getString(R.string.inspection_inspector_id), currentUser.getId())
                        .whereEqualTo(getResources().getString(R.string.inspection_status), Inspection.STATUS_CLOSE);

            }
        }
        else if (currentUser.getRole() == User.USER_ROLE_CONTRACTOR) {

            Log.d(TAG, "Contractor inspections: " + currentUser.getId());

            // Contractors see only inspections assigned to them that are in the
            // submitted-to-contractor state, whatever the spinner shows.
            query = colRef
                    .whereEqualTo(getResources().getString(R.string.inspection_contractor_id), currentUser.getId())
                    .whereEqualTo(getResources().getString(R.string.inspection_status), Inspection.STATUS_SUBMITTED_TO_CONTRACTOR);

        }

        // Runs asynchronously; Task listeners fire on the main thread by default, so they update
        // views and imageList directly.
        query.get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // An unsuccessful task is only logged here; the failure listener below
                        // shows the toast.
                        if (task.isSuccessful()) {
                            if (task.getResult() != null) {
                                // A second start replaces the list its earlier query filled.
                                imageList.clear();
                                // Counter used only in the log line.
                                int i = 1;
                                for (QueryDocumentSnapshot doc : task.getResult()) {
                                    Log.d(TAG, i++ + " : " + doc.getId() + " => " + doc.getData());
                                    // Maps the document fields onto Inspection. The nested loops
                                    // then walk the subfields, their status entries and each
                                    // status's images, turning each usable name into one SyncImage
                                    // tagged with the document id.
                                    Inspection inspection = doc.toObject(Inspection.class);

                                    Map<String, InspectionChecklistSubfield> subfieldMap = inspection.getInspectionChecklistSubfields();
                                    for (Map.Entry<String, InspectionChecklistSubfield> subfieldEntry: subfieldMap.entrySet()) {
                                        InspectionChecklistSubfield subfield = subfieldEntry.getValue();
                                        for (InspectionChecklistSubfieldStatus status: subfield.getStatusList()) {
                                            for (InspectionChecklistSubfieldStatusImage image : status.getImages()) {
                                                String imageName = null;
                                                // Inspectors sync the original photo and contractors
                                                // the rectified one. A user who is both gets the
                                                // inspector name; a user who is neither gets null
                                                // and adds nothing.
                                                if (currentUser.isInspector()) {
                                                    imageName = image.getImageName();
                                                }
                                                else if (currentUser.isContractor()) {
                                                    imageName = image.getImageNameRectified();
                                                }

                                                if (imageName != null) {
                                                    // Empty names and names equal to the
                                                    // remarks_status_image resource string are skipped.
                                                    if (!imageName.isEmpty() && !imageName.equals(getString(R.string.remarks_status_image))) {
                                                        SyncImage syncImage = new SyncImage(doc.getId(), imageName);
                                                        imageList.add(syncImage);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // All rows show before any check begins; their status changes as
                                // each item is processed.
                                mAdapter.notifyDataSetChanged();


                                currentImageIdx = 0;
                                // Starts the chain at the first item, and each callback triggers
                                // the next index, so images are handled strictly one at a time in
                                // list order. With no images the call returns at once and the
                                // status text stays at "Retrieving data...".
                                checkImageUploadStatus(currentImageIdx);
                            }
                        }
                        else {
                            Log.d(TAG, "Error getting documents: ", task.getException());
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // The failure listener shows a toast and nothing else; imageList stays
                        // empty.
                        MyUtil.getInstance().showToast(ResyncDataActivity.this, "Failed to get data");
                    }
                })
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        MyUtil.getInstance().showToast(ResyncDataActivity.this, "Sync cancel");
                    }
                });
    }

    /**
     * Counts item n as in progress: k is 1-based and l is the list size. For example, n=2 with 8
     * images gives k=3 and 300/8=37 by integer division, so the text is "37% (3/8)". l is never 0
     * here, because checkImageUploadStatus returns before calling this when idx is past the end.
     * Once k equals l, which is when the last item's check begins, the text switches to completed.
     */
    private void updateSyncStatus(int n) {
        int k = n + 1;
        int l = imageList.size();
        int p = k * 100 / l;
        String progress = p + "% ";
        progress += "(" + k + "/";
        progress += l + ")";
        syncProgressText.setText(progress);

        if (k < l) {
            syncStatusText.setText("Data sync in progress");
            syncStatusText.setTextColor(getColor(R.color.DarkBlue));
        }
        else {
            syncStatusText.setText("Data sync completed");
            syncStatusText.setTextColor(getColor(R.color.DarkGreen));
        }
    }

    private void checkImageUploadStatus(final int idx) {
        // Reaching the end of the list ends the chain; nothing further is scheduled.
        if (idx >= imageList.size()) {
            return;
        }

        // Checked before each item, so cancelling takes effect between requests.
        if (cancelSync) {
            cleanUp(false);
            return;
        }

        updateSyncStatus(idx);

        final SyncImage syncImage = imageList.get(idx);

        // The download URL lookup serves as an existence check for folder/inspectionId/imageName,
        // the same path uploadImageToFS writes to.
        storageRef.child(fbStorageImageFolder + "/" + syncImage.getInspectionId() + "/" + syncImage.getImageName()).getDownloadUrl()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri downloadUrl) {
                        Log.d(TAG, idx + ": " + downloadUrl.toString());
                        // Stops when a new sync has replaced the list while this request was
                        // pending.
                        if (idx < imageList.size() && imageList.get(idx) == syncImage) {
                            // already present in storage
                            imageList.get(idx).setSyncStatus(SyncImage.SYNC_STATUS_SYNCED);
                            mAdapter.notifyDataSetChanged();
                            currentImageIdx = idx + 1;
                            checkImageUploadStatus(currentImageIdx);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Every lookup failure is treated as absence and sent to upload.
                        // currentImageIdx stays on idx because the upload callbacks advance it.
                        if (idx < imageList.size() && imageList.get(idx) == syncImage) {
                            // not found in storage, try to upload it
                            imageList.get(idx).setSyncStatus(SyncImage.SYNC_STATUS_UPLOADING);
                            mAdapter.notifyDataSetChanged();
                            currentImageIdx = idx;
                            uploadImageToFS(currentImageIdx);
                        }
                    }
                })
        ;
    }

    private void uploadImageToFS(final int idx) {
        // Called only after the bounds and identity check in the lookup failure handler, so idx is
        // valid on entry.
        final SyncImage syncImage = imageList.get(idx);

        // Local photos are read from one fixed folder under external storage, for both inspector
        // and contractor names.
        File completePath = new File(Environment.getExternalStorageDirectory()
                + File.separator + getString(R.string.local_parent_folder)
                + File.separator + getString(R.string.local_image_folder)
                + File.separator + getString(R.string.local_assessment_folder));

        File imageFile = new File(completePath, syncImage.getImageName());
        // A missing local file is marked and skipped, so the chain moves on instead of stopping.
        if (!imageFile.exists()) {
            if (idx < imageList.size()) {
                // image missing from local storage
                imageList.get(idx).setSyncStatus(SyncImage.SYNC_STATUS_LOCAL_IMAGE_NOTFOUND);
                mAdapter.notifyDataSetChanged();
                currentImageIdx = idx + 1;
                checkImageUploadStatus(currentImageIdx);
            }
            return;
        }

        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        // Uses the same folder and inspection id layout as the lookup path, so a later run finds
        // this upload and marks it synced.
        String fbImagePath = getResources().getString(R.string.fb_storage_image_folder) + "/" + syncImage.getInspectionId();

        // putFile uploads asynchronously; either listener below moves the chain on once its
        // identity check passes.
        UploadTask uploadTask = storageRef.child(fbImagePath + "/" + syncImage.getImageName()).putFile(Uri.fromFile(imageFile));
        uploadTask
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        MyUtil.getInstance().showToast(getApplicationContext(), "Error uploading image: " + syncImage.getImageName());
                        Log.d(TAG, "Error upload image: " + syncImage.getImageName());
                        // An upload failure marks the item unsynced and continues with the next image
                        // rather than stopping the run.
                        if (idx < imageList.size() && imageList.get(idx) == syncImage) {
                            imageList.get(idx).setSyncStatus(SyncImage.SYNC_STATUS_UNSYNCED);
                            mAdapter.notifyDataSetChanged();
                            currentImageIdx = idx + 1;
                            checkImageUploadStatus(currentImageIdx);
                        }
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        MyUtil.getInstance().showToast(getApplicationContext(), "Uploaded image: " + syncImage.getImageName());
                        Log.d(TAG, "Uploaded image: " + syncImage.getImageName());
                        // The identity check keeps a finished upload from an earlier run from
                        // advancing a newer list.
                        if (idx < imageList.size() && imageList.get(idx) == syncImage) {
                            imageList.get(idx).setSyncStatus(SyncImage.SYNC_STATUS_SYNCED);
                            mAdapter.notifyDataSetChanged();
                            currentImageIdx = idx + 1;
                            checkImageUploadStatus(currentImageIdx);
                        }
                    }
                });
    }

    /**
     * Button handler that stops the chain and finishes with RESULT_CANCELED.
     */
    public void cancelSync(View v) {
        cleanUp(false);
    }

    public void onClickStartSync(View v) {
        // Clears the previous run's rows before the reachability probe, so stale rows are not
        // shown while waiting.
        imageList.clear();
        currentImageIdx = 0;
        mAdapter.notifyDataSetChanged();

        syncStatusText.setText("Checking connection...");
        syncStatusText.setTextColor(getColor(R.color.DarkBlue));

        checkInternetConnection();
    }

    /**
     * Runs on the background probe thread. Both outcomes return through runOnUiThread because
     * views may only be touched on the main thread.
     */
    Runnable checkInternetConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            if(hasActiveInternetConnection())
            {
                Log.d(TAG, "has internet connection");
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Only a positive probe starts the Firestore query.
                        startSync();
                    }
                });
            }
            else
            {
                Log.d(TAG, ": has no internet connection");
                runOnUiThread(new Runnable() {
                    public void run() {
                        syncStatusText.setText("Error: Internet connenction unavailable...");
                        syncStatusText.setTextColor(getColor(R.color.DarkRed));
                    }
                });
            }
        }
    };

    private void startSync() {
        syncProgressText.setText("0%");
        syncStatusText.setText("Retrieving data...");
        syncStatusText.setTextColor(getColor(R.color.DarkBlue));

        // Loaded before the query because checkImageUploadStatus reads it for every storage path.
        fbStorageImageFolder = getString(R.string.fb_storage_image_folder);
        retriveInspectionsFromFirebase();
    }

    /**
     * Each call creates a new Timer and Thread. The probe thread starts after a 100 ms delay, and
     * the Timer ends once it has started it.
     */
    private void checkInternetConnection() {
        // The probe does blocking network I/O, which Android does not allow on the main thread.
        final Thread    reportThread    = new Thread(checkInternetConnectionRunnable);

        final Timer reportTimer = new Timer();
        TimerTask reportTask = new TimerTask() {
            @Override
            public void run() {
                reportThread.start();
                reportTimer.cancel();
            }
        };
        reportTimer.schedule(reportTask, 100);
    }

    /**
     * Reports online only if a request to a fixed public HTTPS page connects within 1.5 s and
     * returns HTTP 200. Any IOException, including a timeout or a DNS failure, gives false.
     */
    public static boolean hasActiveInternetConnection() {
        boolean hasInternet = false;
        HttpURLConnection urlc = null;
        try {
            urlc = (HttpURLConnection) (new URL("https://www.google.com").openConnection());
            urlc.setRequestProperty("User-Agent", "Test");
            // Asks the server to close after one response, so no kept-alive connection outlives
            // the check.
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(1500);
            urlc.connect();

            Log.e(TAG, "Internet connection: " + urlc.getResponseCode());

            // getResponseCode reads the response status; the code is cached after the first call,
            // so the log line above does not send a second request.
            hasInternet = (urlc.getResponseCode() == HttpURLConnection.HTTP_OK);
            return hasInternet;
        } catch (IOException e) {
            Log.e(TAG, "Error checking internet connection", e);
        } finally {
            // Released on every path, including after an exception.
            if (urlc != null)
                urlc.disconnect();
        }
        return hasInternet;
    }
}
