/*
 * Shows one site quality inspection; the user's role and its status decide what may change. The
 * user and inspection come from the launching intent; a JSON checklist template, cached locally or
 * fetched from Firebase Storage, supplies the adapter's subfield rows. A Firestore snapshot
 * listener replaces currentSiteQualityInspection on each change and re-checks access. Taken or
 * picked photos are resized into a local folder, recorded on the inspection, saved to Firestore,
 * broadcast for upload and opened in the mark editor, whose result is saved back. Status changes
 * and PDF requests first check a Storage listing for unuploaded images.
 */
package com.velritix.ehs.activity.siteQualityInspection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.ListResult;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.velritix.ehs.R;
import com.velritix.ehs.other.MyUtil;
import com.velritix.ehs.other.PDFTools;
import com.velritix.ehs.other.SimpleDividerItemDecoration;
import com.velritix.ehs.other.User;
import com.velritix.ehs.other.assessment.ImageEntry;
import com.velritix.ehs.other.siteQualityInspection.RFIChecklistImage;
import com.velritix.ehs.other.siteQualityInspection.RFIChecklistSubfield;
import com.velritix.ehs.other.siteQualityInspection.RFIChecklistSubfieldRecycleViewAdapter;
import com.velritix.ehs.other.siteQualityInspection.SiteQualityInspection;
import com.velritix.ehs.other.siteQualityInspection.SiteQualityInspectionItem;
import com.velritix.ehs.other.siteQualityInspection.TemplateField;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteQualityInspectionDetailActivity extends AppCompatActivity {
    private static final String TAG = SiteQualityInspectionDetailActivity.class.getSimpleName();
    /**
     * Intent contract: the launcher puts a Bundle under DATA, and onCreate reads the user from
     * DATA_CURRENT_USER and the inspection from DATA_CURRENT_INSPECTION inside it. Both must be
     * present, because onCreate uses the inspection id at once.
     */
    public static final String DATA = "data";
    public static final String DATA_CURRENT_INSPECTION = "currentSiteQualityInspection";
    public static final String DATA_CURRENT_USER = "currentUser";
    /**
     * Request codes handed to startActivityForResult; onActivityResult branches on them.
     * REQUEST_IMAGE_CAPTURE and REQUEST_BROWSE_IMAGE bring in a new photo. EDIT_MARK brings back
     * an image edited in EditRFIChecklistImageMarkActivity. EDIT_INSPECTION brings back a
     * replacement inspection under AddSiteQualityInspectionActivity.RESULT_DATA.
     */
    public static final int EDIT_INSPECTION = 0;
    public static final int REQUEST_IMAGE_CAPTURE = 1;
    public static final int REQUEST_BROWSE_IMAGE = 2;
    public static final int EDIT_MARK = 3;
    boolean showGridline = false;
    /**
     * Static, so every instance of this activity shares the value. setupTemplate replaces this
     * starting path with the app-specific external files folder plus the RFI subfolder before
     * downloadTemplate builds any file path from it.
     */
    static String templateFolder = Environment.getExternalStorageDirectory() + File.separator + "checklistTemplates";
    /**
     * Holds one TemplateField per template subfield, appended by loadTemplate. The same list
     * object is passed to the adapter constructor in onCreate. loadTemplate ends with
     * notifyDataSetChanged so the new rows are drawn.
     */
    List<TemplateField> templateList = new ArrayList<TemplateField>();

    User currentUser;
    SiteQualityInspection currentSiteQualityInspection;
    /**
     * Permission flags, all reset and recomputed by updateEditingPermission. enableEditing and
     * enableAddRectifiedImage are pushed into the adapter and also read by the long-click handler.
     * enableApproveRectifiedImage is read only when dispatchEditMarkIntent picks the editor mode.
     * All three stay false until the options menu is first created, because that is where
     * updateEditingPermission first runs.
     */
    boolean enableEditing = false;
    boolean enableAddRectifiedImage = false;
    boolean enableApproveRectifiedImage = false;

    TextView projectNameText;
    TextView towerBlockNameText;
    TextView townshipNameText;
    TextView zoneText;
    TextView dateText;
    TextView checklistTradeNameText;
    TextView checklistItemText;
    TextView inspectorNameText;
    TextView contractorNameText;
    TextView statusText;
    TextView inspectionReportText;
    TextView inspectionRectifiedReportText;
    /**
     * Local folder for every inspection image and rectified image. The model stores images by file
     * name only. createImageFile, deleteImageFile and the reupload dialogs resolve those names
     * against this folder.
     */
    File imageDir;

    /**
     * Context carried from launching the camera, picker or editor to onActivityResult.
     * tmpPhotoPath is the camera target set by createImageFile, and it becomes currentPhotoPath
     * when the photo comes back. The adapter callbacks set the subfield key, image key and image
     * type before any launch. Several of these are saved in onSaveInstanceState, so a result
     * delivered to a recreated activity still finds them.
     */
    String tmpPhotoPath = null;
    String currentPhotoPath = null;
    String currentImageName;
    Date currentImageDate;
    int currentImageType = RFIChecklistImage.IMAGE_TYPE_INSPECTION; //0=normal image; 1=rectified image
    String currentRFIChecklistSubfieldKey = null;
    String currentImageKey = null;
    RFIChecklistImage currentItemImage = null;

    NestedScrollView mainScrollView;
    private RecyclerView mRecyclerView;
    private RFIChecklistSubfieldRecycleViewAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    ArrayAdapter<SiteQualityInspectionItem> siteQualityInspectionItemAdapter;

    FirebaseFirestore db = FirebaseFirestore.getInstance();

    /**
     * Menu items cached by onCreateOptionsMenu. They are null until the menu is inflated, which is
     * why updateMenuStatus and updatePdfMenu check each one before changing its visibility.
     */
    MenuItem editSiteQualityInspectionMenu;
    MenuItem deleteSiteQualityInspectionMenu;
    MenuItem siteQualityInspectionStatusMenu;
    MenuItem siteQualityInspectionStatusMenuInspected;
    MenuItem siteQualityInspectionStatusMenuRectified;
    MenuItem siteQualityInspectionStatusMenuClosed;
    MenuItem siteQualityInspectionStatusMenuGeneratePdf;
    MenuItem siteQualityInspectionStatusMenuGenerateRectifiedPdf;
    MenuItem siteQualityInspectionStatusMenuDownloadPdf;
    MenuItem siteQualityInspectionStatusMenuDownloadRectifiedPdf;
    MenuItem siteQualityInspectionStatusMenuPdf;

    /**
     * Kept so onDestroy can cancel a template download that is still running; the cancel listener
     * then deletes the partial file.
     */
    FileDownloadTask templateDownloadTask;
    ProgressDialog downloadProgressDialog;
    ProgressDialog progressDialog;
    /**
     * Re-entry guards for checkImageUpload and checkRectifiedImageUpload. While a listing is
     * outstanding, a second call only shows progressDialog again, and its callback is never run.
     * Each flag is cleared in its listing's success and failure listeners.
     */
    boolean checkUploadImagesInProgress=false;
    boolean checkUploadRectifiedImagesInProgress=false;
    /**
     * Registration of the inspection document's snapshot listener. removeFirestoreListener removes
     * it before a status commit and in onDestroy.
     */
    ListenerRegistration rfiListener;


    /**
     * Takes a color resource id, not a color value. Clearing the translucent-status flag and
     * adding the draws-system-bar-backgrounds flag are needed for Window.setStatusBarColor to have
     * a visible effect.
     */
    public void setStatusBarColor(int color) {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getColor(color));
        Log.d(TAG, "Set color: " + color);
    }

    /**
     * Order matters here: views are bound before initData fills them, the adapter exists before
     * setupTemplate can notify it, and the snapshot listener is attached last. The template and
     * the listener both complete asynchronously, so the screen first shows the parceled
     * inspection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_quality_inspection_detail);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null ){
            actionBar.setBackgroundDrawable(new ColorDrawable(getColor(R.color.pqshInspectionColor)));
        }
        setStatusBarColor(R.color.pqshInspectionColor);

        Bundle bundle = getIntent().getBundleExtra(DATA);
        currentUser = bundle.getParcelable(DATA_CURRENT_USER);
        currentSiteQualityInspection = bundle.getParcelable(DATA_CURRENT_INSPECTION);
        Log.d(TAG, "ID: " + currentSiteQualityInspection.getId());

        mainScrollView = (NestedScrollView) findViewById(R.id.mainScrollView);
        projectNameText = (TextView) findViewById(R.id.projectName);
        townshipNameText = (TextView) findViewById(R.id.townshipName);
        towerBlockNameText = (TextView) findViewById(R.id.towerBlock);
        zoneText = (TextView) findViewById(R.id.zone);
        dateText = (TextView) findViewById(R.id.date);
        checklistTradeNameText = (TextView) findViewById(R.id.checklistTradeName);
        checklistItemText = (TextView) findViewById(R.id.checklistItem);
        inspectorNameText = (TextView) findViewById(R.id.inspectorName);
        contractorNameText = (TextView) findViewById(R.id.contractorName);
        statusText = (TextView) findViewById(R.id.status);
        inspectionReportText = (TextView) findViewById(R.id.report);
        inspectionRectifiedReportText = (TextView) findViewById(R.id.rectifiedReport);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycleViewRfiChecklistSubfields);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);
        // The list sits inside mainScrollView. Turning off its own focus and nested scrolling lets
        // the outer NestedScrollView scroll the header and the list together as one page.
        mRecyclerView.setFocusable(false);
        mRecyclerView.setNestedScrollingEnabled(false);

        // Divide list items into vertical separators
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new RFIChecklistSubfieldRecycleViewAdapter(this, currentSiteQualityInspection.getId(), templateList, currentSiteQualityInspection.getRfiChecklistSubfields());
        // The adapter above was given the inspection id, the shared template list and the
        // inspection's subfield map. The status is pushed here and again each time
        // updateMenuStatus runs.
        mAdapter.updateSiteInspectionStatus(currentSiteQualityInspection.getStatus());
        mRecyclerView.setAdapter(mAdapter);

        // Adapter callbacks. Each one stores the subfield key, image key and image type in the
        // current* fields before starting the camera, picker or editor. For camera and picker
        // results, onActivityResult reads those fields rather than anything in the returned
        // intent.
        mAdapter.setOnEventListener(new RFIChecklistSubfieldRecycleViewAdapter.OnEventListener() {
            @Override
            public void onChecklistSubfieldStatusChangedListener(String subfieldKey, int status) {
                // The model is updated first so the adapter row can be refreshed from it. Only the
                // nested status field of this subfield is then written to Firestore.
                currentSiteQualityInspection.setRfiChecklistSubfieldStatus(subfieldKey, status);
                mAdapter.updateRfiChecklistSubfieldMapItem(subfieldKey, currentSiteQualityInspection.getRfiChecklistSubfieldItem(subfieldKey));
                saveSiteQualityInspectionSubfieldStatus(subfieldKey, status);
            }

            @Override
            public void onAddImageButtonClickListener(String subfieldKey) {
                // The add and browse buttons always create an inspection image. A rectified image
                // is only attached by clicking or long-clicking an existing image.
                currentImageType = RFIChecklistImage.IMAGE_TYPE_INSPECTION;
                currentRFIChecklistSubfieldKey = subfieldKey;
                dispatchTakePictureIntent();
            }

            @Override
            public void onBrowseImageButtonClickListener(String subfieldKey) {
                currentImageType = RFIChecklistImage.IMAGE_TYPE_INSPECTION;
                currentRFIChecklistSubfieldKey = subfieldKey;
                dispatchBrowsePictureIntent();
            }

            @Override
            public void onImageClickListener(String subfieldKey, String imageKey, int imageType) {
                currentRFIChecklistSubfieldKey = subfieldKey;
                currentImageKey = imageKey;
                currentImageType = imageType;
                // If the image key no longer exists in the subfield, nothing happens. Clicking a
                // rectified slot that has no rectified file yet opens the camera to fill it. Any
                // other click opens the editor through displayImage, where role and status choose
                // the mode.
                RFIChecklistImage item = currentSiteQualityInspection.getRfiChecklistSubfieldItem(subfieldKey).getImage(imageKey);
                if (item == null) {
                    return;
                }
                if (currentImageType == RFIChecklistImage.IMAGE_TYPE_RECTIFIED && currentSiteQualityInspection.getRfiChecklistSubfieldItem(subfieldKey).getImage(imageKey).getRectifiedImageName() == null) {
                    dispatchTakePictureIntent();
                } else {
                    displayImage(subfieldKey, imageKey, imageType);
                }
            }

            @Override
            public void onImageLongClickListener(String subfieldKey, String imageKey, int imageType) {
                currentRFIChecklistSubfieldKey = subfieldKey;
                currentImageKey = imageKey;
                currentImageType = imageType;
                // Long-click rules. With editing on and the inspection in progress, any image can
                // be deleted, and deleting an inspection image also drops its rectified file.
                // Otherwise, when rectified images may be added, only rectified slots react: an
                // empty slot opens the gallery picker, and a filled slot asks to delete the
                // rectified file. Every other case ignores the long click.
                if (enableEditing && currentSiteQualityInspection.getStatus() == SiteQualityInspection.SQ_INSPECTION_STATUS_IN_PROGRESS) {
                    currentRFIChecklistSubfieldKey = subfieldKey;
                    deleteImage(subfieldKey, imageKey, imageType);
                } else if (enableAddRectifiedImage) {
                    if (imageType == RFIChecklistImage.IMAGE_TYPE_RECTIFIED) {
                        RFIChecklistImage item = currentSiteQualityInspection.getRfiChecklistSubfieldItem(subfieldKey).getImage(imageKey);
                        if (item == null) {
                            return;
                        }
                        if (item.getRectifiedImageName() == null) {
                            dispatchBrowsePictureIntent();
                        } else {
                            deleteImage(subfieldKey, imageKey, imageType);
                        }
                    }
                }
            }
        });

        // Shared by both upload checks. It is shown when a listing starts and dismissed by that
        // listing's success or failure listener.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Processing");
        progressDialog.setMessage("Please wait...");
        progressDialog.setCanceledOnTouchOutside(true);

        // Built from three string resources under the external storage root. createImageFile and
        // the browse branch of onActivityResult create it on demand.
        imageDir = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.local_parent_folder) +
                File.separator + getString(R.string.local_image_folder) + File.separator +getString(R.string.local_rfi_folder));

        Log.d(TAG, "Oncreate");

        // initData shows the parceled inspection now. setupTemplate and setupFirestoreListener
        // both start asynchronous Firestore reads, and their listeners run later on the main
        // thread.
        initData();

        Log.d(TAG, "initData()");

        setupTemplate();

        setupFirestoreListener();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Cancels a template download that may still be running and dismisses its progress dialog so
     * it is not left attached to a destroyed window. It also removes the snapshot listener, so
     * later document changes no longer touch this screen.
     */
    @Override
    public void onDestroy(){
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        if(templateDownloadTask!=null){
            templateDownloadTask.cancel();
        }

        if(downloadProgressDialog!=null && downloadProgressDialog.isShowing()){
            downloadProgressDialog.dismiss();
        }

        removeFirestoreListener();
    }



    /**
     * currentPhotoPath is not saved because the camera branch of onActivityResult rebuilds it from
     * tmpPhotoPath.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match the ones read in onRestoreInstanceState.
        outState.putIntArray("ARTICLE_SCROLL_POSITION",
                new int[]{mainScrollView.getScrollX(), mainScrollView.getScrollY()});
        // What onActivityResult reads when the camera, gallery or editor returns to a recreated
        // screen.
        outState.putString("tmpPhotoPath", tmpPhotoPath);
        outState.putString("currentImageName", currentImageName);
        outState.putInt("currentImageType", currentImageType);
        outState.putString("currentRFIChecklistSubfieldKey", currentRFIChecklistSubfieldKey);
        outState.putString("currentImageKey", currentImageKey);
    }

    /**
     * Restores the photo context saved in onSaveInstanceState. This runs before onActivityResult
     * delivers a pending camera, picker or editor result to a recreated activity, so that handler
     * sees the same subfield, image key and file path it started with.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        tmpPhotoPath = savedInstanceState.getString("tmpPhotoPath");
        currentImageName = savedInstanceState.getString("currentImageName");
        currentImageType = savedInstanceState.getInt("currentImageType");
        currentRFIChecklistSubfieldKey = savedInstanceState.getString("currentRFIChecklistSubfieldKey");
        currentImageKey = savedInstanceState.getString("currentImageKey");

        final int[] position = savedInstanceState.getIntArray("ARTICLE_SCROLL_POSITION");
        // Posting waits until the restored content has been laid out. Scrolling straight away
        // could be clamped to the smaller height of a view that is not yet filled.
        if(position != null)
            mainScrollView.post(new Runnable() {
                public void run() {
                    mainScrollView.scrollTo(position[0], position[1]);
                }
            });
        else
            mainScrollView.scrollTo(0,0);
    }


    /**
     * Caches every menu item and then runs updateMenuStatus, which also sets the status label, the
     * adapter's status and the editing permissions. Those permissions are therefore first computed
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_site_quality_inspection_detail_menu, menu);

        editSiteQualityInspectionMenu = menu.findItem(R.id.editSiteQualityInspection);
        deleteSiteQualityInspectionMenu = menu.findItem(R.id.deleteSiteQualityInspection);
        siteQualityInspectionStatusMenu = menu.findItem(R.id.menuStatus);
        siteQualityInspectionStatusMenuInspected = menu.findItem(R.id.menuStatusInspected);
        siteQualityInspectionStatusMenuRectified = menu.findItem(R.id.menuStatusRectified);
        siteQualityInspectionStatusMenuClosed = menu.findItem(R.id.menuStatusClosed);
        siteQualityInspectionStatusMenuPdf = menu.findItem(R.id.menuPdf);
        siteQualityInspectionStatusMenuGeneratePdf = menu.findItem(R.id.menuGeneratePdf);
        siteQualityInspectionStatusMenuGenerateRectifiedPdf = menu.findItem(R.id.menuGenerateRectifiedPdf);
        siteQualityInspectionStatusMenuDownloadPdf = menu.findItem(R.id.menuDownloadPdf);
        siteQualityInspectionStatusMenuDownloadRectifiedPdf = menu.findItem(R.id.menuDownloadRectifiedPdf);

        updateMenuStatus();

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * PDF generation and the Inspected and Rectified transitions run their action only as the
     * callback of an upload check, so nothing happens until Storage holds every referenced image.
     * Inspected and Closed also require every subfield status to be set. Closed skips the upload
     * check.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.editSiteQualityInspection:{
                editSiteQualityInspection();
                return true;
            }
            case R.id.deleteSiteQualityInspection:{
                // An inspection flagged as edited gets an extra warning first. Its Continue button
                // leads to the normal delete confirmation, so the user confirms twice.
                if (currentSiteQualityInspection.isEditted()) {
                    showInspectionEdittedWarning();
                } else {
                    deleteSiteQualityInspection();
                }
                return true;
            }
            case R.id.menuGeneratePdf: {
                checkImageUpload(new Runnable() {
                    @Override
                    public void run() {
                        generatePdf();
                    }
                });
                return true;
            }
            case R.id.menuGenerateRectifiedPdf: {
                checkRectifiedImageUpload(new Runnable() {
                    @Override
                    public void run() {
                        generateRectifiedPdf();
                    }
                });
                return true;
            }
            case R.id.menuDownloadPdf: {
                downloadPdf();
                return true;
            }
            case R.id.menuDownloadRectifiedPdf: {
                downloadRectifiedPdf();
                return true;
            }
            case R.id.menuStatusInspected:{
                if (checkAllSubfieldStatusSet()){
                    checkImageUpload(new Runnable() {
                        @Override
                        public void run() {
                            confirmSetInspectionStatus(SiteQualityInspection.SQ_INSPECTION_STATUS_INSPECTED);
                        }
                    });
                } else {
                    showErrorDialog("Submission error", "The following subfields are not set:\n" + currentSiteQualityInspection.getUnsetSubfields());
                }
                return true;
            }
            case R.id.menuStatusRectified:{
                checkRectifiedImageUpload(new Runnable() {
                    @Override
                    public void run() {
                        confirmSetInspectionStatus(SiteQualityInspection.SQ_INSPECTION_STATUS_RECTIFIED);
                    }
                });
                return true;
            }
            case R.id.menuStatusClosed:{
                if (checkAllSubfieldStatusSet()){
                    confirmSetInspectionStatus(SiteQualityInspection.SQ_INSPECTION_STATUS_CLOSED);
                } else {
                    showErrorDialog("Submission error", "The following subfields are not set:\n" + currentSiteQualityInspection.getUnsetSubfields());
                }
                return true;
            }
            case android.R.id.home: {
                // Up navigation goes through cleanup, so the caller receives RESULT_OK, as with
                // every other exit that uses it.
                cleanup();
                return true;
            }
            default:{
                return super.onOptionsItemSelected(item);
            }
        }
    }


    /**
     * Handles four results. Camera and picker results both end the same way: the image is resized,
     * attached to the model, saved to Firestore and broadcast for upload, the adapter is
     * refreshed, and the mark editor opens on it with createNew true. The editor result is saved
     * back as a whole image object.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: " + requestCode + ", " + resultCode);
        // A replacement inspection only refreshes the header text. The menu, adapter and
        // permissions keep their previous state until the snapshot listener reports a change.
        if (requestCode == EDIT_INSPECTION) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    if (extras.containsKey(AddSiteQualityInspectionActivity.RESULT_DATA)) {
                        currentSiteQualityInspection = extras.getParcelable(AddSiteQualityInspectionActivity.RESULT_DATA);
                        initData();
                    }
                }
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "Return from image capture");

                // The camera wrote straight to the file from createImageFile through EXTRA_OUTPUT,
                // so the path comes from tmpPhotoPath and not from the returned intent.
                currentPhotoPath = tmpPhotoPath;
                String imageSrc = currentPhotoPath;
                if (!new File(imageSrc).exists()) {
                    MyUtil.getInstance().showToast(this, "Failed to save image. Please try again");
                } else {
                    // The EXIF orientation value is passed on as a rotation angle in degrees; zero
                    // means no rotation.
                    int orientation = MyUtil.getInstance().getImageExifOrientation(imageSrc);
                    Log.d(TAG, "Orientation: " + orientation);
                    if (resizeAndRotateImage(imageSrc, orientation)) {
                        String key = null;
                        // An inspection photo becomes a new RFIChecklistImage stored under a
                        // freshly generated key. A rectified photo instead fills the rectified
                        // name, date and creator of the existing image at currentImageKey. Only
                        // those four fields are written, so the original image and its approval
                        // fields stay as stored in Firestore.
                        if (currentImageType == RFIChecklistImage.IMAGE_TYPE_INSPECTION) {
                            RFIChecklistImage item = new RFIChecklistImage(currentImageName);
                            item.setImageCreatorId(currentUser.getId());
                            item.setImageCreatorName(currentUser.getFullName());
                            currentSiteQualityInspection.getRfiChecklistSubfieldItem(currentRFIChecklistSubfieldKey).setImage(item.generateKey(), item);
                            saveSiteQualityInspectionChecklistSubfieldImage(currentRFIChecklistSubfieldKey, item);
                            key = item.getKey();
                        } else if (currentImageType == RFIChecklistImage.IMAGE_TYPE_RECTIFIED) {
                            currentSiteQualityInspection.getRfiChecklistSubfieldItem(currentRFIChecklistSubfieldKey).getImage(currentImageKey).setRectifiedImageName(currentImageName);
                            currentSiteQualityInspection.getRfiChecklistSubfieldItem(currentRFIChecklistSubfieldKey).getImage(currentImageKey).setRectifiedImageDateCreated(new Date());
                            currentSiteQualityInspection.getRfiChecklistSubfieldItem(currentRFIChecklistSubfieldKey).getImage(currentImageKey).setRectifiedImageCreatorId(currentUser.getId());
                            currentSiteQualityInspection.getRfiChecklistSubfieldItem(currentRFIChecklistSubfieldKey).getImage(currentImageKey).setRectifiedImageCreatorName(currentUser.getFullName());
                            saveSiteQualityInspectionChecklistSubfieldRectifiedImage(currentRFIChecklistSubfieldKey, currentImageKey, currentSiteQualityInspection.getRfiChecklistSubfieldItem(currentRFIChecklistSubfieldKey).getImage(currentImageKey));
                            key = currentImageKey;
                        }

                        // The upload is only requested here, and whatever receives the broadcast
                        // carries it out. This is why checkImageUpload later compares the model's
                        // image names with Storage.
                        uploadLocalImageToFirebase(currentImageName, currentPhotoPath);

                        mAdapter.updateRfiChecklistSubfieldMapItem(currentRFIChecklistSubfieldKey, currentSiteQualityInspection.getRfiChecklistSubfieldItem(currentRFIChecklistSubfieldKey));
                        mAdapter.notifyDataSetChanged();

                        // key is the new image's key, or the existing image's key for a rectified
                        // photo. createNew is sent as true because the image was just added.
                        dispatchEditMarkIntent(currentRFIChecklistSubfieldKey, key, currentImageType, true);
                    } else {
                        MyUtil.getInstance().showToast(this, "Error resize image");
                        deleteLocalFile(tmpPhotoPath);
                    }
                    tmpPhotoPath = null;
                }
            }
        } else if (requestCode == REQUEST_BROWSE_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "requst browse image");
                // The picked URI is turned into a file path through the MediaStore DATA column,
                // and the file is copied into imageDir. The resize that follows works on the copy,
                // so the picker's source is never modified.
                Uri selectedImageUri = data.getData();
                String[] projection = {MediaStore.MediaColumns.DATA};
                if (selectedImageUri == null) {
                    return;
                }
                Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null,
                        null);
                if (cursor == null)
                    return;
                // No row or no DATA column leaves no path, reported below as a missing source.
                boolean hasRow = cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(projection[0]);
                String selectedImagePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                cursor.close();
                Log.d(TAG, "Src: " + selectedImagePath);

                if (selectedImagePath == null) {
                    MyUtil.getInstance().showToast(this, "Error: image source not found");
                    return;
                }
                File imgFile = new File(selectedImagePath);

                if (! imgFile.exists()) {
                    MyUtil.getInstance().showToast(this, "Error: image source not found");
                    return;
                }
                String imageName = imgFile.getName();
                // Example: id "A1" and picked file "IMG 01.jpg" give "A1_IMG_01.jpg", identifier
                // "A1_IMG_01" and extension ".jpg". The split is at the last '.'; a picked name
                // without one gets no extension.
                String newImageName = currentSiteQualityInspection.getId() + "_" + imageName.replaceAll(" ", "_");
                int dot = newImageName.lastIndexOf('.') < 0 ? newImageName.length() : newImageName.lastIndexOf('.');
                String identifier = newImageName.substring(0, dot);
                String fileExtension = newImageName.substring(dot);

                // Creating the folder first keeps listFiles from returning null for a missing
                // directory.
                imageDir.mkdirs();
                File[] relatedFiles = imageDir.listFiles(new FilenameFilter(){
                    @Override
                    public boolean accept(File file, String fileIdentifier) {
                        return fileIdentifier.startsWith(identifier);
                    }
                });

                // Any existing file whose name starts with the identifier forces a
                // seconds-timestamp suffix. Example: if A1_IMG_01.jpg is already present, the copy
                // is named A1_IMG_01_<seconds>.jpg. The prefix test also matches earlier suffixed
                // copies and longer names such as A1_IMG_010.jpg.
                if (relatedFiles.length > 0){
                    newImageName = identifier + "_" + String.valueOf(System.currentTimeMillis()/1000) + fileExtension;
                }
                File dest = new File(imageDir, newImageName);
                Log.d(TAG, "currentPhotoPath:" + dest.getAbsolutePath());
                Log.d(TAG, "currentImagename;" + newImageName);
                try {
                    // copy deletes any file already at dest before writing.
                    copy(imgFile, dest);

                    currentPhotoPath = dest.getAbsolutePath();
                    currentImageName = newImageName;

                    int orientation = MyUtil.getInstance().getImageExifOrientation(dest.getAbsolutePath());

                    // Only the copy in imageDir is resized and rotated. If that fails, the copy is
                    // deleted and the model is left untouched.
                    if (resizeAndRotateImage(dest.getAbsolutePath(), orientation)) {
                        String key = null;
                        if (currentImageType == RFIChecklistImage.IMAGE_TYPE_INSPECTION) {
                            RFIChecklistImage item = new RFIChecklistImage(currentImageName);
                            item.setImageCreatorId(currentUser.getId());
                            item.setImageCreatorName(currentUser.getFullName());
                            currentSiteQualityInspection.getRfiChecklistSubfieldItem(currentRFIChecklistSubfieldKey).setImage(item.generateKey(), item);
                            saveSiteQualityInspectionChecklistSubfieldImage(currentRFIChecklistSubfieldKey, item);
                            key = item.getKey();
                        } else if (currentImageType == RFIChecklistImage.IMAGE_TYPE_RECTIFIED) {
                            currentSiteQualityInspection.getRfiChecklistSubfieldItem(currentRFIChecklistSubfieldKey).getImage(currentImageKey).setRectifiedImageName(currentImageName);
                            currentSiteQualityInspection.getRfiChecklistSubfieldItem(currentRFIChecklistSubfieldKey).getImage(currentImageKey).setRectifiedImageDateCreated(new Date());
                            currentSiteQualityInspection.getRfiChecklistSubfieldItem(currentRFIChecklistSubfieldKey).getImage(currentImageKey).setRectifiedImageCreatorId(currentUser.getId());
                            currentSiteQualityInspection.getRfiChecklistSubfieldItem(currentRFIChecklistSubfieldKey).getImage(currentImageKey).setRectifiedImageCreatorName(currentUser.getFullName());
                            saveSiteQualityInspectionChecklistSubfieldRectifiedImage(currentRFIChecklistSubfieldKey, currentImageKey, currentSiteQualityInspection.getRfiChecklistSubfieldItem(currentRFIChecklistSubfieldKey).getImage(currentImageKey));
                            key = currentImageKey;
                        }

                        uploadLocalImageToFirebase(currentImageName, currentPhotoPath);

                        mAdapter.updateRfiChecklistSubfieldMapItem(currentRFIChecklistSubfieldKey, currentSiteQualityInspection.getRfiChecklistSubfieldItem(currentRFIChecklistSubfieldKey));
                        mAdapter.notifyDataSetChanged();


                        dispatchEditMarkIntent(currentRFIChecklistSubfieldKey, key, currentImageType, true);
                    } else {
                        MyUtil.getInstance().showToast(this, "Error resize image");
                        deleteLocalFile(dest.getAbsolutePath());
                    }
                    tmpPhotoPath = null;
                } catch (IOException e) {
                    // A failed copy is only logged. No image is added, and the user sees no
                    // message.
                    Log.e("Exception", e.toString());
                }
            }
        } else if (requestCode == EDIT_MARK) {
            if (resultCode == Activity.RESULT_OK) {
                // The editor returns the subfield key, image key, edited image, image type and the
                // mode it ran in. A missing type falls back to inspection type, and a missing mode
                // falls back to view-only.
                String subfieldKey = data.getStringExtra("subfieldKey");
                String imageKey = data.getStringExtra("imageKey");
                RFIChecklistImage checklistImage = data.getParcelableExtra("checklistImage");
                int imageType = data.getIntExtra("imageType", RFIChecklistImage.IMAGE_TYPE_INSPECTION);
                int editMode = data.getIntExtra("editMode", EditRFIChecklistImageMarkActivity.IMAGE_EDIT_MODE_DISABLED);

                // In the approval mode set in dispatchEditMarkIntent, approval 1 stamps date and
                // approver only where they are still null, so saving an approved image again keeps
                // the first approver. Any other approval value clears all three approval fields.
                if (editMode == EditRFIChecklistImageMarkActivity.IMAGE_EDIT_MODE_RECTIFIED_IMAGE_APPROVAL) {
                    if (checklistImage.getRectifiedImageApproval() == RFIChecklistImage.RECTIFIED_IMAGE_APPROVED) {
                        if (checklistImage.getRectifiedImageDateApproved() == null) {
                            checklistImage.setRectifiedImageDateApproved(new Date());
                        }

                        if (checklistImage.getRectifiedImageApprovalUserId() == null) {
                            checklistImage.setRectifiedImageApprovalUserId(currentUser.getId());
                        }

                        if (checklistImage.getRectifiedImageApprovalUserName() == null) {
                            checklistImage.setRectifiedImageApprovalUserName(currentUser.getFullName());
                        }
                    } else {
                        checklistImage.setRectifiedImageDateApproved(null);
                        checklistImage.setRectifiedImageApprovalUserId(null);
                        checklistImage.setRectifiedImageApprovalUserName(null);
                    }
                }

                // The whole returned image replaces the model entry and the Firestore map entry at
                // images.<key>. The adapter refresh uses currentRFIChecklistSubfieldKey, which is
                // the subfield the editor was opened for when this screen launched it.
                currentSiteQualityInspection.getRfiChecklistSubfieldItem(subfieldKey).setImage(imageKey, checklistImage);
                saveSiteQualityInspectionChecklistSubfieldImage(subfieldKey, checklistImage);

                mAdapter.updateRfiChecklistSubfieldMapItem(currentRFIChecklistSubfieldKey, currentSiteQualityInspection.getRfiChecklistSubfieldItem(currentRFIChecklistSubfieldKey));
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Single-message variant with a fixed Error title. It shows nothing once the activity is
     * finishing, so callbacks that arrive after finish can still call it.
     */
    private void showErrorDialog(String message) {
        if (isFinishing()){
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle("Error");
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        AlertDialog b = dialogBuilder.create();
        b.show();
    }

    /**
     * Checks the target status against the images before asking for confirmation. Rectified needs
     * every rectified image present and none rejected. Closed needs none rejected. Inspected has
     * no image check here because the menu handler already checked subfield statuses.
     */
    private void confirmSetInspectionStatus(final int status) {
        boolean invalidStatus = false;
        if (status == SiteQualityInspection.SQ_INSPECTION_STATUS_RECTIFIED){
            if (currentSiteQualityInspection.hasMissingRectifiedImages()){
                invalidStatus = true;
                showErrorDialog("There are items with missing rectification image. Please confirm all rectification images are completed");
                return;
            }

            if (currentSiteQualityInspection.hasRejectedRectifiedImages()){
                invalidStatus = true;
            }
        } else if (status == SiteQualityInspection.SQ_INSPECTION_STATUS_CLOSED){
            if (currentSiteQualityInspection.hasRejectedRectifiedImages()){
                invalidStatus = true;
            }
        }

        if (invalidStatus){
            showErrorDialog("There are rejected images. Please confirm all rejected images are resolved.");
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle("Confirmation required");
        dialogBuilder.setMessage("Inspection status cannot be changed once committed. Please confirm to proceed.");

        final int newStatus = status;
        dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // On confirm, the new status is set locally, and for Inspected the current user
                // becomes the inspector if none is recorded. The listener is removed before the
                // write so the screen does not react to its own update while it finishes. cleanup
                // then closes the screen without waiting for the write to complete.
                currentSiteQualityInspection.setStatus(newStatus);

                if (newStatus == SiteQualityInspection.SQ_INSPECTION_STATUS_INSPECTED) {
                    if (currentSiteQualityInspection.getInspectorId() == null || currentSiteQualityInspection.getInspectorId().isEmpty()) {
                        currentSiteQualityInspection.setInspectorId(currentUser.getId());
                        currentSiteQualityInspection.setInspectorName(currentUser.getFullName());
                    }
                }

                removeFirestoreListener();
                saveSiteQualityInspectionStatus();
                cleanup();
            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //pass
            }
        });
        AlertDialog b = dialogBuilder.create();

        if (!isFinishing()) {
            b.show();
        }
    }

    /**
     * Titled variant with an alert icon. The unset-subfield report uses it, with getUnsetSubfields
     * supplying the list shown after the fixed first line.
     */
    private void showErrorDialog(String title, String message){
        new android.app.AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which){
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private boolean checkAllSubfieldStatusSet() {
        return currentSiteQualityInspection.checkAllSubfieldStatusSet();
    }

    /**
     * Builds the user's initials followed by an underscore; for initials AB the result is AB_.
     */
    String getSiteQualityInspectionSerial() {
        return currentUser.getInitials() + "_";
    }

    private void hideMenu() {
        siteQualityInspectionStatusMenu.setVisible(false);
    }

    /**
     * Inspected, Closed, Delete and the status submenu start hidden and are then shown by role. An
     * SHO who created an in-progress inspection may delete it. An SHO with write access gets
     * Inspected while in progress, and Inspected plus Closed while rectified. A contractor may
     * delete while in progress and gets Rectified while inspected. Afterwards the method recolors
     * the status label and refreshes the adapter status, the editing permissions and the PDF
     * items, so one call refreshes everything that depends on status.
     */
    private void updateMenuStatus() {
        if (siteQualityInspectionStatusMenuInspected != null) {
            siteQualityInspectionStatusMenuInspected.setVisible(false);
        }

        if (siteQualityInspectionStatusMenuClosed != null) {
            siteQualityInspectionStatusMenuClosed.setVisible(false);
        }

        if (deleteSiteQualityInspectionMenu != null) {
            deleteSiteQualityInspectionMenu.setVisible(false);
        }

        if (siteQualityInspectionStatusMenu != null) {
            siteQualityInspectionStatusMenu.setVisible(false);
        }

        if (currentUser.isSho()) {
            if (currentSiteQualityInspection.getStatus() == SiteQualityInspection.SQ_INSPECTION_STATUS_IN_PROGRESS && currentSiteQualityInspection.getCreatorId().equals(currentUser.getId())) {
                if (deleteSiteQualityInspectionMenu != null) {
                    deleteSiteQualityInspectionMenu.setVisible(true);
                }
            }

            if (currentSiteQualityInspection.getWriteAccessUsers().contains(currentUser.getId())) {
                if (currentSiteQualityInspection.getStatus() == SiteQualityInspection.SQ_INSPECTION_STATUS_IN_PROGRESS) {
                    if (siteQualityInspectionStatusMenu != null) {
                        siteQualityInspectionStatusMenu.setVisible(true);
                    }

                    if (siteQualityInspectionStatusMenuInspected != null) {
                        siteQualityInspectionStatusMenuInspected.setVisible(true);
                    }
                } else if (currentSiteQualityInspection.getStatus() == SiteQualityInspection.SQ_INSPECTION_STATUS_RECTIFIED) {
                    if (siteQualityInspectionStatusMenu != null) {
                        siteQualityInspectionStatusMenu.setVisible(true);
                    }

                    if (siteQualityInspectionStatusMenuInspected != null) {
                        siteQualityInspectionStatusMenuInspected.setVisible(true);
                    }

                    if (siteQualityInspectionStatusMenuClosed != null) {
                        siteQualityInspectionStatusMenuClosed.setVisible(true);
                    }
                }
            } else if (currentSiteQualityInspection.getReadAccessUsers().contains(currentUser.getId())) {

            }
        } else if (currentUser.isContractor()) {
            if (currentSiteQualityInspection.getStatus() == SiteQualityInspection.SQ_INSPECTION_STATUS_IN_PROGRESS) {
                if (deleteSiteQualityInspectionMenu != null) {
                    deleteSiteQualityInspectionMenu.setVisible(true);
                }
            }

            if (currentSiteQualityInspection.getStatus() == SiteQualityInspection.SQ_INSPECTION_STATUS_INSPECTED) {
                if (siteQualityInspectionStatusMenu != null) {
                    siteQualityInspectionStatusMenu.setVisible(true);
                }

                if (siteQualityInspectionStatusMenuRectified != null) {
                    siteQualityInspectionStatusMenuRectified.setVisible(true);
                }
            }
        }

        // Label colors by status: in progress dark green, inspected chocolate, rectified dark
        // blue, closed dark red. An inspected inspection with rejected rectified images gets a
        // (Rejected) suffix and is shown in dark red.
        int status = currentSiteQualityInspection.getStatus();
        if (status == SiteQualityInspection.SQ_INSPECTION_STATUS_IN_PROGRESS) {
            statusText.setTextColor(getColor(R.color.darkGreen));
        } else if (status == SiteQualityInspection.SQ_INSPECTION_STATUS_INSPECTED) {
            statusText.setTextColor(getColor(R.color.Chocolate));
        } else if (status == SiteQualityInspection.SQ_INSPECTION_STATUS_RECTIFIED) {
            statusText.setTextColor(getColor(R.color.DarkBlue));
        } else if (status == SiteQualityInspection.SQ_INSPECTION_STATUS_CLOSED) {
            statusText.setTextColor(getColor(R.color.DarkRed));
        }

        String statusString = currentSiteQualityInspection.getStatusString();
        if (status == SiteQualityInspection.SQ_INSPECTION_STATUS_INSPECTED) {
            if (currentSiteQualityInspection.hasRejectedRectifiedImages()) {
                statusString += " (Rejected)";
                statusText.setTextColor(getColor(R.color.DarkRed));
            }
        }

        statusText.setText(statusString);

        mAdapter.updateSiteInspectionStatus(status);

        updateEditingPermission();

        updatePdfMenu();
    }

    /**
     * Generate report is offered whenever the PDF menu exists. Generate rectified report appears
     * only when the status value is at or above RECTIFIED. Each download item appears only when
     * its report URL is set.
     */
    private void updatePdfMenu() {
        if (siteQualityInspectionStatusMenuPdf != null) {
            siteQualityInspectionStatusMenuPdf.setVisible(true);

            if (siteQualityInspectionStatusMenuGeneratePdf != null) {
                siteQualityInspectionStatusMenuGeneratePdf.setVisible(true);
            }

            if (siteQualityInspectionStatusMenuGenerateRectifiedPdf != null) {
                if (currentSiteQualityInspection.getStatus() >= SiteQualityInspection.SQ_INSPECTION_STATUS_RECTIFIED) {
                    siteQualityInspectionStatusMenuGenerateRectifiedPdf.setVisible(true);
                } else {
                    siteQualityInspectionStatusMenuGenerateRectifiedPdf.setVisible(false);
                }
            }

            if (siteQualityInspectionStatusMenuDownloadPdf != null) {
                if (currentSiteQualityInspection.getReportUrl() != null) {
                    siteQualityInspectionStatusMenuDownloadPdf.setVisible(true);
                } else {
                    siteQualityInspectionStatusMenuDownloadPdf.setVisible(false);
                }
            }

            if (siteQualityInspectionStatusMenuDownloadRectifiedPdf != null) {
                if (currentSiteQualityInspection.getRectifiedReportUrl() != null) {
                    siteQualityInspectionStatusMenuDownloadRectifiedPdf.setVisible(true);
                } else {
                    siteQualityInspectionStatusMenuDownloadRectifiedPdf.setVisible(false);
                }
            }
        }
    }

    /**
     * All three flags are reset first, so a user who matches none of the roles below gets
     * read-only access. A manager is sent away from an in-progress inspection. QA needs read
     * access. An SHO with write access may edit while in progress and approve rectified images
     * while rectified; an SHO with read access may only view. A contractor whose company matches
     * may add rectified images while inspected. Any failed check calls cleanup and returns before
     * the flags reach the adapter.
     */
    private void updateEditingPermission() {
        enableAddRectifiedImage = false;
        enableEditing = false;
        enableApproveRectifiedImage = false;

        if (currentUser.isManager()) {
            if (currentSiteQualityInspection.getStatus() != SiteQualityInspection.SQ_INSPECTION_STATUS_IN_PROGRESS) {
                enableEditing = false;
            } else {
                //User should not have access unless assigned
                cleanup();
                return;
            }
        }

        if (currentUser.isQA()) {
            if (currentSiteQualityInspection.getReadAccessUsers().contains(currentUser.getId())) {
                //Allow access and view only
                //Access will change as the inspection progresses
                enableEditing = false;
            } else {
                //User should not have access unless assigned
                cleanup();
                return;
            }
        } else if (currentUser.isSho()) {
            //SHO have write access to inspections which they own or they are assigned to (as a assistant)
            if (currentSiteQualityInspection.getWriteAccessUsers().contains(currentUser.getId())) {
                if (currentSiteQualityInspection.getStatus() == SiteQualityInspection.SQ_INSPECTION_STATUS_IN_PROGRESS) {
                    enableEditing = true;
                } else if (currentSiteQualityInspection.getStatus() == SiteQualityInspection.SQ_INSPECTION_STATUS_INSPECTED) {
                    enableEditing = false;
                } else if (currentSiteQualityInspection.getStatus() == SiteQualityInspection.SQ_INSPECTION_STATUS_RECTIFIED) {
                    enableEditing = false;
                    enableApproveRectifiedImage = true;
                } else {
                    enableEditing = false;
                }
            } else if (currentSiteQualityInspection.getReadAccessUsers().contains(currentUser.getId())) {
                //Allow access and view only
                //Access will change as the inspection progresses
                enableEditing = false;
            } else {
                //User should not have access unless assigned
                cleanup();
                return;
            }
        } else if (currentUser.isContractor()) {
            //Contractor can only have access to inspections that they are assigned to based on their companyId
            if (currentSiteQualityInspection.getContractorCompanyId().equals(currentUser.getCompanyId())) {
                enableEditing = false;

                if (currentSiteQualityInspection.getStatus() == SiteQualityInspection.SQ_INSPECTION_STATUS_INSPECTED) {
                    enableAddRectifiedImage = true;
                }
            } else {
                cleanup();
                return;
            }
        }

        mAdapter.setEnableEditing(enableEditing);
        mAdapter.setEnableAddRectifiedImage(enableAddRectifiedImage);
    }


    //Show inspection information
    private void initData() {
        // Fills the header from currentSiteQualityInspection. It runs on create, after an edit
        // result and after each changed snapshot, and it touches neither the menu nor the adapter.
        projectNameText.setText(currentSiteQualityInspection.getProjectName());
        townshipNameText.setText(currentSiteQualityInspection.getTownshipName());
        towerBlockNameText.setText(currentSiteQualityInspection.getBlockName() + " - " + currentSiteQualityInspection.getAreaName());
        zoneText.setText(currentSiteQualityInspection.getZonesString());
        dateText.setText(currentSiteQualityInspection.getDateCreated().toString());
        checklistTradeNameText.setText(currentSiteQualityInspection.getChecklistTradeName());
        checklistItemText.setText(currentSiteQualityInspection.getChecklistName());
        inspectorNameText.setText(currentSiteQualityInspection.getInspectorName());
        contractorNameText.setText(currentSiteQualityInspection.getContractorCompanyName());

        // Report label. With neither a URL nor a filename, it reads as not generated. Otherwise it
        // shows the filename, or <id>.pdf when only the URL exists, plus the generation time when
        // known: R1 becomes R1 followed by a line (Generated: dd/MM/yyyy - HH:mm:ss). The filename
        // may also hold the waiting marker that generatePdf compares against, and it is then shown
        // as it is.
        if (currentSiteQualityInspection.getReportUrl() == null && currentSiteQualityInspection.getReportFilename() == null) {
            inspectionReportText.setText("Report not generated");
            inspectionReportText.setTextColor(getColor(R.color.Chocolate));
        } else {
            String reportFilename = currentSiteQualityInspection.getId() + ".pdf";
            if (currentSiteQualityInspection.getReportFilename() != null) {
                reportFilename = currentSiteQualityInspection.getReportFilename();
                if (currentSiteQualityInspection.getReportDateGenerated() != null) {
                    reportFilename += "\n(Generated: " + MyUtil.getInstance().convertDateToString("dd/MM/yyyy - HH:mm:ss", currentSiteQualityInspection.getReportDateGenerated()) + ")";
                }
            }
            inspectionReportText.setText(reportFilename);
            inspectionReportText.setTextColor(getColor(R.color.darkGray));
        }

        // The rectified report label follows the same rules, with the same <id>.pdf fallback name.
        if (currentSiteQualityInspection.getRectifiedReportUrl() == null && currentSiteQualityInspection.getRectifiedReportFilename() == null) {
            inspectionRectifiedReportText.setText("Rectified report not generated");
            inspectionRectifiedReportText.setTextColor(getColor(R.color.Chocolate));
        } else {
            String reportFilename = currentSiteQualityInspection.getId() + ".pdf";
            if (currentSiteQualityInspection.getRectifiedReportFilename() != null) {
                reportFilename = currentSiteQualityInspection.getRectifiedReportFilename();
                if (currentSiteQualityInspection.getRectifiedReportDateGenerated() != null) {
                    reportFilename += "\n(Generated: " + MyUtil.getInstance().convertDateToString("dd/MM/yyyy - HH:mm:ss", currentSiteQualityInspection.getRectifiedReportDateGenerated()) + ")";
                }
            }
            inspectionRectifiedReportText.setText(reportFilename);
            inspectionRectifiedReportText.setTextColor(getColor(R.color.darkGray));
        }
    }

    private void editSiteQualityInspection(){
        return;
    }

    /**
     * Only adds a warning; Continue opens the ordinary delete confirmation.
     */
    private void showInspectionEdittedWarning(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle("RFI Modified");
        dialogBuilder.setMessage("RFI is edited by inspector. Press Continue to proceed. You will be prompt for RFI delete confirmation.");
        dialogBuilder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                deleteSiteQualityInspection();
            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //pass
            }
        });

        AlertDialog b = dialogBuilder.create();
        b.show();
    }

    /**
     * On confirmation, every inspection image and rectified image of every subfield is removed
     * locally and in Storage, with remove broadcasts, before the document delete is sent.
     * deleteImageFile skips null rectified names. Only a successful delete closes the screen, and
     * the snapshot listener also calls cleanup when it sees the document gone. A failed delete is
     * only logged, and the removed images are not restored.
     */
    private void deleteSiteQualityInspection(){
        final String id = currentSiteQualityInspection.getId();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle("Delete RFI");
        dialogBuilder.setMessage("Are you sure you want to delete this RFI?");
        dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                for (RFIChecklistSubfield item: currentSiteQualityInspection.getRfiChecklistSubfields().values()){
                    for (RFIChecklistImage image: item.getImages().values()){
                        deleteImageFile(image.getImageName());
                        deleteImageFile(image.getRectifiedImageName());
                    }
                }

                db.collection(getResources().getString(R.string.fspath_site_quality_inspection)).document(id)
                        .delete()
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Log.d(TAG, "DocumentSnapshot successfully deleted!");
                                cleanup();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.w(TAG, "Error deleting document", e);
                            }
                        });
            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //pass
            }
        });
        AlertDialog b = dialogBuilder.create();
        b.show();
    }

    /**
     * Returns false only for a null path. Any non-null path returns true, whether or not a file
     * existed or the delete succeeded.
     */
    private boolean deleteLocalFile(String filePath){
        if (filePath != null) {
            File mFile = new File(filePath);
            if (mFile.exists()) {
                mFile.delete();
            }
            return true;
        }
        return false;
    }


    /**
     * Ends the screen with RESULT_OK and an empty extras bundle. It serves both normal exits and
     * users who fail an access check, so the result does not tell the caller which happened.
     */
    private void cleanup(){
        Log.d(TAG, "Cleanup");

        Bundle bundle = new Bundle();

        Intent intent = new Intent();
        intent.putExtras(bundle);
        this.setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * The template id and the trade id are both required. If either is missing, the screen
     * finishes without cleanup, so the caller gets the default canceled result. The template
     * document is read from projects/<projectId>/<assigned
     * checklists>/<tradeId>/<checklists>/<templateId>, with each collection name taken from a
     * string resource. Its filename field names the JSON file.
     */
    private void setupTemplate(){
        if (currentSiteQualityInspection.getChecklistTemplateId() == null ||
                currentSiteQualityInspection.getChecklistTradeId() == null) {
            MyUtil.getInstance().showToast(this, "Fatal error: Template not set");
            finish();
            return;
        }

        Log.d(TAG, "setupTemplate()");

        downloadProgressDialog = new ProgressDialog(this);
        downloadProgressDialog.setTitle("Preparing data");
        downloadProgressDialog.setMessage("Loading data...");
        downloadProgressDialog.setCanceledOnTouchOutside(false);
        if (!isFinishing()) {
            downloadProgressDialog.show();
        }

        // Recomputed on each call, so the template cache lives in the app-specific external files
        // area and not under the starting path in the field declaration.
        templateFolder = getExternalFilesDir(getResources().getString(R.string.local_template_folder)).getAbsolutePath() + File.separator + getString(R.string.local_rfi_folder);

        db.collection(getResources().getString(R.string.fspath_projects)).document(currentSiteQualityInspection.getProjectId())
                .collection(getResources().getString(R.string.fspath_projects_assigned_checklists)).document(currentSiteQualityInspection.getChecklistTradeId())
                .collection(getResources().getString(R.string.fspath_projects_assigned_checklists_checklists)).document(currentSiteQualityInspection.getChecklistTemplateId())
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        Log.d(TAG, "got TemplateInfo from firestore");
                        // downloadTemplate shows the dialog again; every other outcome leaves it
                        // closed.
                        downloadProgressDialog.dismiss();
                        // A failed read only closes the dialog; the screen stays open with no
                        // template rows.
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if (document != null && document.exists()) {
                                Log.d(TAG, document.getId() + " => " + document.getData());
                                // A missing document or a missing filename field shows a toast and
                                // leaves the screen open without rows. A failed download, by
                                // contrast, closes the screen.
                                if (document.getData() != null && document.getData().containsKey("filename")) {
                                    String templateFilename = (String) document.getData().get("filename");
                                    Log.d(TAG, "RFI Template: " + templateFilename);
                                    downloadTemplate(templateFilename);
                                } else {
                                    Log.d(TAG, "No such document");
                                    MyUtil.getInstance().showToast(SiteQualityInspectionDetailActivity.this, "Error loading template");
                                }
                            } else {
                                Log.d(TAG, "No such document");
                                MyUtil.getInstance().showToast(SiteQualityInspectionDetailActivity.this, "Error loading template");
                            }
                        }
                    }
                });
    }

    /**
     * Templates are cached by file name. An existing file at templateFolder/<name> is loaded
     * without contacting Storage, so a changed template stored under the same name is not fetched
     * again. Otherwise the file is downloaded from <template folder>/RFIs/<projectId>/<name> in
     * Storage.
     */
    private void downloadTemplate(String templateFileName) {
        Log.d(TAG, "downloadTemplate");
        downloadProgressDialog.setMessage("Downloading template...");
        if (!isFinishing()) {
            downloadProgressDialog.show();
        }

        final String templateFilePath = templateFolder +  File.separator + templateFileName;
        final File localFile = new File(templateFilePath);

        if (localFile.exists()) {
            downloadProgressDialog.dismiss();
            loadTemplate(templateFilePath);
        } else {
            FirebaseStorage storage = FirebaseStorage.getInstance();
            StorageReference pathReference = storage.getReference().child(getResources().getString(R.string.fb_storage_template_folder) + "/RFIs/" + currentSiteQualityInspection.getProjectId() + "/" + templateFileName);
            templateDownloadTask = pathReference.getFile(localFile);
            templateDownloadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    downloadProgressDialog.dismiss();
                    // Successfully downloaded data to local file
                    loadTemplate(templateFilePath);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    // A failed download deletes the partial file so it is not taken for a cached
                    // template next time, then closes the screen.
                    downloadProgressDialog.dismiss();
                    // Handle failed download
                    try {
                        localFile.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    MyUtil.getInstance().showToast(SiteQualityInspectionDetailActivity.this, "Template load error: Failed to download template " + templateFileName);
                    cleanup();
                }
            }).addOnCanceledListener(new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    downloadProgressDialog.dismiss();
                    // A cancelled download leaves a partial file, which must not count as a
                    // cached template either.
                    localFile.delete();
                }
            }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // Percent of bytes received, truncated to an integer: 512 of 2048 bytes shows
                    // 25%.
                    double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                    downloadProgressDialog.setMessage("Downloading template... " + (int) progress + "%");
                }
            });
        }
    }

    /**
     * Expected JSON: the root holds an object under the key from template_key_items, whose entries
     * are groups with field, guides and a subfields object. Each subfield entry becomes one
     * TemplateField labelled with the group key and field; group 1 with field Formwork gives 1 -
     * Formwork. Its key is registered on the inspection through addRfiChecklistSubfields. Entries
     * that are not objects are skipped. A JSONException stops parsing: fields already appended
     * stay in templateList, but the adapter is not notified.
     */
    public void loadTemplate(String templatePath) {
        Log.d(TAG, "LoadTemplate: " + templatePath);

        try {
            String json = loadJSONFromAsset(templatePath);
            // A file that cannot be read gives null, which the parser does not report as a
            // JSONException.
            if (json == null) {
                throw new JSONException("Template file not readable: " + templatePath);
            }
            JSONObject obj = new JSONObject(json);
            Log.d(TAG, "asd");
            //Get tree
            JSONObject checklist = (JSONObject) obj.get(getResources().getString(R.string.template_key_items));

            Iterator<String> itemGroupIterator = checklist.keys();
            while(itemGroupIterator.hasNext()){
                String itemGroupKey = itemGroupIterator.next();
                Object itemGroupObject = checklist.get(itemGroupKey);

                if (itemGroupObject instanceof JSONObject){
                    JSONObject itemGroup = (JSONObject) itemGroupObject;

                    // Group-level field, guides and subfields are required. If any is absent, a
                    // JSONException ends the whole load.
                    String field = itemGroupKey + " - " + itemGroup.get("field").toString();
                    String guides = itemGroup.get("guides").toString();

                    JSONObject subfields = (JSONObject) itemGroup.get("subfields");

                    Iterator<String> subfieldIterator = subfields.keys();
                    while(subfieldIterator.hasNext()){
                        String mapKey = subfieldIterator.next();
                        Object mapObject = subfields.get(mapKey);

                        if (mapObject instanceof JSONObject){
                            JSONObject item = (JSONObject) mapObject;

                            TemplateField templateField = new TemplateField();
                            templateField.field = field;
                            templateField.guides = guides;
                            templateField.subfieldKey = mapKey;

                            // Per-subfield values are optional; only checklist and guides are kept
                            // on the TemplateField.
                            if (item.has("checklist")) {
                                templateField.subfieldChecklist = item.getString("checklist");
                            }

                            if (item.has("act")){
                                String act = item.getString("act");
                            }

                            if (item.has("guides")){
                                templateField.subfieldGuides = item.getString("guides");
                            }

                            if (item.has("requirements")){
                                String requirements = item.getString("requirements");
                            }

                            if (item.has("actions")){
                                String actions = item.getString("actions");
                            }

                            templateList.add(templateField);
                            currentSiteQualityInspection.addRfiChecklistSubfields(templateField.subfieldKey);
                        }
                    }


                }
            }

            showChecklistSubfields();

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "erroro2");
        }
    }

    /**
     * Reads the file at the given filesystem path. The buffer is sized from available() and filled
     * with a single read, then decoded as UTF-8. An IOException yields null, which loadTemplate
     * turns into a JSONException.
     */
    public String loadJSONFromAsset(String filepath) {
            String json = null;
            try {
                File file = new File(filepath);

                InputStream is = new FileInputStream(file);

                int size = is.available();

                byte[] buffer = new byte[size];

                is.read(buffer);

                is.close();

                json = new String(buffer, "UTF-8");

            }catch (IOException ex) {
                Log.d(TAG, "error");
                ex.printStackTrace();
                return null;
            }
            return json;
    }

    /**
     * Logs each template entry as index: key checklist - guides, then notifies the adapter so the
     * rows built by loadTemplate are drawn.
     */
    private void showChecklistSubfields() {
        Log.d(TAG, "Checklist Subfields");

        int i = 0;
        for (int c=0; c < templateList.size(); c++){
            String key = templateList.get(c).subfieldKey;

            Log.d(TAG, i + ": " + key + " " + templateList.get(c).subfieldChecklist + " - " + templateList.get(c).subfieldGuides);
            i++;
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Deleting an inspection image also deletes its rectified file and removes the whole image
     * entry from the model and from Firestore. Deleting a rectified image only clears
     * rectifiedImageName and rewrites the image object, so the rectified creator, date and
     * approval values remain. If the image is already gone when Yes is pressed, nothing happens.
     */
    private void deleteImage(final String subfieldKey, final String imageKey, final int imageType){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle("Delete Image");
        dialogBuilder.setMessage("Are you sure you want to delete this image?");
        if (imageType == RFIChecklistImage.IMAGE_TYPE_INSPECTION) {
            dialogBuilder.setMessage("Are you sure you want to delete this image? WARNING: Existing rectified image will be deleted as well.");
        }
        dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                RFIChecklistImage item = currentSiteQualityInspection.getRfiChecklistSubfieldItem(subfieldKey).getImage(imageKey);
                if (item == null) {
                    return;
                }
                if (imageType == RFIChecklistImage.IMAGE_TYPE_INSPECTION) {
                    deleteImageFile(item.getRectifiedImageName());
                    deleteImageFile(item.getImageName());

                    currentSiteQualityInspection.getRfiChecklistSubfieldItem(subfieldKey).removeImage(imageKey);
                    deleteSiteQualityInspectionChecklistSubfieldImage(subfieldKey, imageKey);
                } else if (imageType == RFIChecklistImage.IMAGE_TYPE_RECTIFIED) {
                    deleteImageFile(item.getRectifiedImageName());
                    currentSiteQualityInspection.getRfiChecklistSubfieldItem(subfieldKey).getImage(imageKey).setRectifiedImageName(null);

                    saveSiteQualityInspectionChecklistSubfieldImage(subfieldKey, item);
                }
                mAdapter.updateRfiChecklistSubfieldMapItem(subfieldKey, currentSiteQualityInspection.getRfiChecklistSubfieldItem(subfieldKey));
                mAdapter.notifyDataSetChanged();
            }
        });

        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //pass
            }
        });

        AlertDialog b = dialogBuilder.create();
        b.show();
    }

    /**
     * Names the file <idHead>_<yyyyMMdd>_<HHmmssS>.jpg from the current time and creates the
     * folder if it is missing. As side effects it sets currentImageName and tmpPhotoPath, which
     * onActivityResult reads when the camera returns.
     */
    private File createImageFile() {
        currentImageDate = new Date();
        String timeStamp = MyUtil.getInstance().convertDateToString("yyyyMMdd_HHmmssS", currentImageDate);
        currentImageName = currentSiteQualityInspection.getIdHead() + "_" + timeStamp + ".jpg";

        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }

        File image = new File(imageDir, currentImageName);
        tmpPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Requests remote removal, by broadcast and by a direct Storage delete, even when no local
     * file exists. The return value reports only the local delete. A null name returns false and
     * does nothing.
     */
    private boolean deleteImageFile(String imageName) {
        if (imageName == null) {
            return false;
        }
        removeRemoteImageFromFirebase(imageName);
        File file = new File(imageDir, imageName);
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Opens the editor on an existing image with createNew false; dispatchEditMarkIntent decides
     * the editor's mode.
     */
    private void displayImage(String subfieldKey, String imageKey, int imageType) {
        dispatchEditMarkIntent(subfieldKey, imageKey, imageType, false);
    }

    /**
     * editMode sent to the editor. 0 is view only. 1 is an SHO marking an original image while
     * editing an in-progress inspection. 2 is a contractor on a rectified image while INSPECTED. 3
     * is an SHO approving a rectified image while RECTIFIED, the mode onActivityResult tests.
     */
    private void dispatchEditMarkIntent(String subfieldKey, String imageKey, int imageType, boolean createNew) {
        RFIChecklistImage item = currentSiteQualityInspection.getRfiChecklistSubfieldItem(subfieldKey).getImage(imageKey);
        if (item == null) {
            return;
        }
        // Remembers the image being opened. An image key missing from the subfield opens nothing.
        currentItemImage = item;
        Intent intent = new Intent(this, EditRFIChecklistImageMarkActivity.class);

        // The mode starts as view-only and is raised only for the exact role, flag and status
        // combinations below. For example, a contractor opening an inspection image always gets
        // view-only.
        int editMode = EditRFIChecklistImageMarkActivity.IMAGE_EDIT_MODE_DISABLED;
        if (imageType == RFIChecklistImage.IMAGE_TYPE_INSPECTION) {
            if (currentUser.isSho()) {
                if (enableEditing) {
                    if (currentSiteQualityInspection.getStatus() == SiteQualityInspection.SQ_INSPECTION_STATUS_IN_PROGRESS) {
                        editMode = EditRFIChecklistImageMarkActivity.IMAGE_EDIT_MODE_IMAGE_MARKER;
                    }
                }
            }
        } else if (imageType == RFIChecklistImage.IMAGE_TYPE_RECTIFIED) {
            if (currentUser.isContractor()) {
                if (currentSiteQualityInspection.getStatus() == SiteQualityInspection.SQ_INSPECTION_STATUS_INSPECTED) {
                    editMode = EditRFIChecklistImageMarkActivity.IMAGE_EDIT_MODE_RECTIFIED_IMAGE;
                }
            } else if (currentUser.isSho()) {
                if (enableApproveRectifiedImage) {
                    if (currentSiteQualityInspection.getStatus() == SiteQualityInspection.SQ_INSPECTION_STATUS_RECTIFIED) {
                        editMode = EditRFIChecklistImageMarkActivity.IMAGE_EDIT_MODE_RECTIFIED_IMAGE_APPROVAL;
                    }
                }
            }
        }

        // Bundle keys read by the editor. The result it returns carries subfieldKey, imageKey,
        // checklistImage, imageType and editMode, as read in onActivityResult.
        Bundle bundle = new Bundle();
        bundle.putBoolean("createNew", createNew);
        bundle.putInt("editMode", editMode);
        bundle.putString("inspectionId", currentSiteQualityInspection.getId());
        bundle.putString("subfieldKey", subfieldKey);
        bundle.putString("imageKey", imageKey);
        bundle.putInt("imageType", imageType);
        bundle.putParcelable("checklistImage", item);

        intent.putExtra("data", bundle);
        startActivityForResult(intent, EDIT_MARK);
    }

    // Use to generate file using camera
    private void dispatchTakePictureIntent() {
        // If no app handles ACTION_IMAGE_CAPTURE, the method returns without any message.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = createImageFile();

            // Continue only if the File was successfully created
            if (photoFile != null) {
                Log.d(TAG, "photoFile: " + photoFile.getAbsolutePath());
                // The camera gets a content URI from the FileProvider rather than a raw file path.
                // The authority string must match the provider declared for the app.
                Uri photoURI = FileProvider.getUriForFile(this,
                        getString(R.string.file_provider_authority),
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            } else {
                MyUtil.getInstance().showToast(this, "Error creating temporary image file. Please try again.");
            }
        }
    }

    //Use a file from an external app and copy to local directory
    private void dispatchBrowsePictureIntent(){
        // The picker returns a content URI in the result intent. onActivityResult resolves it to a
        // file path and copies the file.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try {
            startActivityForResult(
                    Intent.createChooser(intent, "Select image file"),
                    REQUEST_BROWSE_IMAGE);
        } catch (ActivityNotFoundException ex) {
            MyUtil.getInstance().showToast(this, "Please install a File Manager.");
        }
    }

    /**
     * Limits width to 1920 for landscape and to 1080 for portrait (height > width), keeping the
     * aspect ratio. Example: 4000x3000 becomes 1920x1440; 3000x4000 becomes 1080x1440. A file that
     * does not decode as an image returns false.
     */
    private boolean resizeAndRotateImage(String imagePath, int orientation) {
        // The whole image is decoded at full size. A file that does not decode returns false, and
        // the caller then deletes it.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            return false;
        }
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        int max = 1920;
        if (height > width) {
            max = 1080;
        }

        if (width > max) {
            height = height * max / width;
            width = max;
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            // Rotation happens after scaling, so the width limit applies before the turn: a
            // 4000x3000 photo with orientation 90 is scaled to 1920x1440 and saved as 1440x1920.
            if (orientation != 0) {
                Matrix mat = new Matrix();
                mat.postRotate(orientation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
                // Re-encoded as JPEG at quality 70 whatever the source format, and later written
                // over the file at imagePath.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bytes);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bytes);
            }

            File destinationFile = new File(imagePath);

            try {
                // The old file is deleted and recreated before writing. If it cannot be created,
                // the user sees Error saving image and false is returned; any other exception also
                // returns false.
                if (destinationFile.exists()) {
                    boolean deleted = destinationFile.delete();
                }

                if (!destinationFile.createNewFile()) {
                    MyUtil.getInstance().showToast(this, "Error saving image");
                    return false;
                }
                FileOutputStream fo = new FileOutputStream(destinationFile);
                fo.write(bytes.toByteArray());
                fo.close();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Reads only the bounds, not the pixels. An image wider than it is tall counts as landscape; a
     * square image counts as portrait.
     */
    private int getImageOrientation(String srcImg) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcImg, bounds);

        int orientation;
        if (bounds.outWidth > bounds.outHeight) {
            orientation = RFIChecklistImage.ORIENTATION_LANDSCAPE;
        } else {
            orientation = RFIChecklistImage.ORIENTATION_PORTRAIT;
        }
        return orientation;
    }

    /**
     * Copies src file to dst file.
     * If the dst file does not exist, it is created
     */
    private void copy(File src, File dst) throws IOException {
        if (dst.exists()) {
            dst.delete();
        }

        // Any existing dst has already been deleted. The whole of src is then transferred through
        // file channels, and any failure during the transfer is rethrown as IOException, with both
        // channels closed in finally.
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = new FileOutputStream(dst).getChannel();
        try {
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch(Exception e) {
            Log.d("Exception", e.toString());
            throw new IOException(e);
        } finally {
            if (inChannel != null)
                inChannel.close();
            outChannel.close();
        }
    }


    /**
     * Lists the direct items of the inspection's Storage image folder and compares their names
     * with getImageList, ignoring the remarks status image name. If any name is missing, the user
     * is offered a reupload and the callback does not run, so the action must be chosen again once
     * uploads finish. The callback runs only when nothing is missing. A failed listing shows a
     * toast and drops the callback.
     */
    private void checkImageUpload(final Runnable callback){
        if (checkUploadImagesInProgress) {
            progressDialog.show();
            return;
        }

        checkUploadImagesInProgress = true;

        progressDialog.show();
        FirebaseStorage storage = FirebaseStorage.getInstance();
        String path = getResources().getString(R.string.fb_storage_rfi_image_folder) + "/" + currentSiteQualityInspection.getId();
        StorageReference pathReference = storage.getReference().child(path);
        Log.d(TAG, "List file ref: " + pathReference.toString());
        pathReference.listAll()
                .addOnSuccessListener(new OnSuccessListener<ListResult>() {
                    @Override
                    public void onSuccess(ListResult listResult) {
                        checkUploadImagesInProgress = false;
                        progressDialog.dismiss();
                        for (StorageReference prefix : listResult.getPrefixes()) {
                            Log.d(TAG, "List file prefix: " + prefix.toString());
                        }

                        Set<String> uploadedImageList = new HashSet<String>();
                        for (StorageReference item : listResult.getItems()) {
                            uploadedImageList.add(item.getName());
                            Log.d(TAG, "List file item: " + item.getName());
                        }

                        ArrayList<String> inspectionImageList = currentSiteQualityInspection.getImageList();
                        final ArrayList<String> reuploadImageNames = new ArrayList<>();
                        for (String imageName : inspectionImageList) {
                            Log.d(TAG, "List file inspection file: " + imageName);
                            if (!uploadedImageList.contains(imageName)) {
                                if (!imageName.equals(getString(R.string.remarks_status_image))) {
                                    Log.d(TAG, "List file: image not uploaded: " + imageName);
                                    reuploadImageNames.add(imageName);
                                }
                            }
                        }

                        // Example: three inspection images, one of them absent from Storage, give
                        // 1 unsynced image(s). Yes sends an upload broadcast for each missing file
                        // found in imageDir and shows an error dialog for each one not found
                        // locally.
                        if (reuploadImageNames.size() > 0) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SiteQualityInspectionDetailActivity.this);

                            dialogBuilder.setTitle("Error proceeding");
                            dialogBuilder.setMessage(reuploadImageNames.size() + " unsynced image(s) detected. Please try again after all images are uploaded.\nReupload unsynced images?");

                            dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    for (String imageName : reuploadImageNames) {
                                        File imageFile = new File(imageDir, imageName);
                                        if (imageFile.exists()) {
                                            uploadLocalImageToFirebase(imageName, imageFile.getAbsolutePath());
                                        } else {
                                            //Image not found
                                            showErrorDialog("Upload error! Image not found: " + imageName);
                                        }
                                    }
                                }
                            });

                            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    //pass
                                }
                            });
                            AlertDialog b = dialogBuilder.create();
                            b.show();
                        } else {
                            callback.run();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        checkUploadImagesInProgress = false;
                        progressDialog.dismiss();
                        Log.d(TAG, "List file: error");
                        MyUtil.getInstance().showToast(SiteQualityInspectionDetailActivity.this, "Error checking image upload status");
                    }
                });
    }

    /**
     * Same check as checkImageUpload against the same Storage folder, but it compares
     * getRectifiedImageList. It has its own re-entry flag, so both checks can be outstanding at
     * once.
     */
    private void checkRectifiedImageUpload(final Runnable callback){
        if (checkUploadRectifiedImagesInProgress) {
            progressDialog.show();
            return;
        }

        checkUploadRectifiedImagesInProgress = true;

        progressDialog.show();
        FirebaseStorage storage = FirebaseStorage.getInstance();
        String path = getResources().getString(R.string.fb_storage_rfi_image_folder) + "/" + currentSiteQualityInspection.getId();
        StorageReference pathReference = storage.getReference().child(path);
        Log.d(TAG, "List file ref: " + pathReference.toString());
        pathReference.listAll()
                .addOnSuccessListener(new OnSuccessListener<ListResult>() {
                    @Override
                    public void onSuccess(ListResult listResult) {
                        checkUploadRectifiedImagesInProgress = false;
                        progressDialog.dismiss();
                        for (StorageReference prefix : listResult.getPrefixes()) {
                            Log.d(TAG, "List file prefix: " + prefix.toString());
                        }

                        Set<String> uploadedImageList = new HashSet<String>();
                        for (StorageReference item : listResult.getItems()) {
                            uploadedImageList.add(item.getName());
                            Log.d(TAG, "List file item: " + item.getName());
                        }

                        ArrayList<String> rectifiedImageList = currentSiteQualityInspection.getRectifiedImageList();
                        final ArrayList<String> reuploadImageNames = new ArrayList<>();
                        for (String imageName : rectifiedImageList) {
                            Log.d(TAG, "List file rectified inspection file: " + imageName);
                            if (!uploadedImageList.contains(imageName)) {
                                if (!imageName.equals(getString(R.string.remarks_status_image))) {
                                    Log.d(TAG, "List file: rectified image not uploaded: " + imageName);
                                    reuploadImageNames.add(imageName);
                                }
                            }
                        }

                        if (reuploadImageNames.size() > 0) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SiteQualityInspectionDetailActivity.this);

                            dialogBuilder.setTitle("Error proceeding");
                            dialogBuilder.setMessage(reuploadImageNames.size() + " unsynced image(s) detected. Please try again after all images are uploaded.\nReupload unsynced images?");

                            dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    for (String imageName : reuploadImageNames) {
                                        File imageFile = new File(imageDir, imageName);
                                        if (imageFile.exists()) {
                                            uploadLocalImageToFirebase(imageName, imageFile.getAbsolutePath());
                                        } else {
                                            //Image not found
                                            showErrorDialog("Upload error! Image not found: " + imageName);
                                        }
                                    }
                                }
                            });

                            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    //pass
                                }
                            });
                            AlertDialog b = dialogBuilder.create();
                            b.show();
                        } else {
                            callback.run();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        checkUploadRectifiedImagesInProgress = false;
                        progressDialog.dismiss();
                        Log.d(TAG, "List file: error");
                        MyUtil.getInstance().showToast(SiteQualityInspectionDetailActivity.this, "Error checking image upload status");
                    }
                });
    }

    /**
     * Prevents registering a second snapshot listener; removeFirestoreListener resets it.
     */
    boolean isListenerSetup = false;
    /**
     * Keeps currentSiteQualityInspection in step with its Firestore document, and syncs the
     * contractor company name once.
     */
    private void setupFirestoreListener(){
        if (isListenerSetup){
            return;
        }
        Log.d(TAG, "Setup firestore listeners");

        removeFirestoreListener();

        isListenerSetup = true;
        final DocumentReference docRef = db.collection(getResources().getString(R.string.fspath_site_quality_inspection)).document(currentSiteQualityInspection.getId());
        rfiListener = docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                // A listener error is only logged; the last good inspection stays on screen.
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e);
                    return;
                }

                if (snapshot != null && snapshot.exists()) {
                    Log.d(TAG, "Current data: " + snapshot.getData());

                    // The status and a Gson JSON copy of the old inspection are taken before the
                    // snapshot replaces the object. The change checks below therefore compare
                    // against what was shown.
                    int currentStatus = currentSiteQualityInspection.getStatus();
                    String oldInspectionJson = MyUtil.getInstance().objectToGson(currentSiteQualityInspection);

                    currentSiteQualityInspection = snapshot.toObject(SiteQualityInspection.class);

                    // Access is checked again on every snapshot. Managers skip the check. A
                    // contractor needs a non-empty company id equal to the inspection's contractor
                    // company. Anyone else must be in the write or read access list. A failed
                    // check calls cleanup, but the rest of this event still runs.
                    if (!currentUser.isManager()) {
                        if (currentUser.isContractor()) {
                            String companyId = currentUser.getCompanyId();
                            if (companyId == null || companyId.isEmpty()) {
                                cleanup();
                            }
                            if (currentSiteQualityInspection.getContractorCompanyId() == null || !currentSiteQualityInspection.getContractorCompanyId().equals(companyId)) {
                                cleanup();
                            }
                        } else {
                            if (!currentSiteQualityInspection.getWriteAccessUsers().contains(currentUser.getId()) && !currentSiteQualityInspection.getReadAccessUsers().contains(currentUser.getId())) {
                                cleanup();
                            }
                        }
                    }

                    if (currentSiteQualityInspection == null) {
                        return;
                    }

                    // If the stored id is missing or differs from the document id, the document id
                    // is set locally and written back.
                    if (currentSiteQualityInspection.getId() == null || !currentSiteQualityInspection.getId().equals(snapshot.getId())) {
                        currentSiteQualityInspection.setId(snapshot.getId());
                        saveSiteQualityInspectionId();
                    }

                    String newInspectionJson = MyUtil.getInstance().objectToGson(currentSiteQualityInspection);
                    Log.d(TAG, "HASHCODE: " + newInspectionJson.equals(oldInspectionJson));
                    // Identical JSON means nothing visible changed, so the UI is left alone.
                    if (newInspectionJson.equals(oldInspectionJson)) {
                        return;
                    }

                    // On every change, the header, PDF items and adapter data are refreshed. The
                    // menu, permissions and status label are refreshed only when the status value
                    // changed.
                    initData();

                    updatePdfMenu();
                    int newStatus = currentSiteQualityInspection.getStatus();
                    if (newStatus != currentStatus) {
                        updateMenuStatus();
                    }

                    mAdapter.updateRfiChecklistSubfieldMap(currentSiteQualityInspection.getRfiChecklistSubfields());

                    mAdapter.notifyDataSetChanged();
                } else {
                    // A missing document, for example after deletion, closes the screen.
                    Log.d(TAG, "Current data: null");
                    cleanup();
                }
            }
        });

        // Reads the contractor company document once. If its name field is present and the
        // inspection has no name or a different one, the label is updated and the name is written
        // back to the inspection document. A failed read is only logged.
        if (currentSiteQualityInspection.getContractorCompanyId() != null) {
            //Get contractorCompany name
            db.collection(getResources().getString(R.string.fspath_contractors)).document(currentSiteQualityInspection.getContractorCompanyId())
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document != null && document.exists()) {
                                    String contractorCompanyName = document.getString(getResources().getString(R.string.fsfield_contractor_company_name));
                                    if (contractorCompanyName != null) {
                                        if (currentSiteQualityInspection.getContractorCompanyName() == null) {
                                            currentSiteQualityInspection.setContractorCompanyName(contractorCompanyName);
                                            contractorNameText.setText(currentSiteQualityInspection.getContractorCompanyName());
                                            saveSiteQualityInspectionContractorCompanyName();
                                        } else if (!currentSiteQualityInspection.getContractorCompanyName().equals(contractorCompanyName)) {
                                            currentSiteQualityInspection.setContractorCompanyName(contractorCompanyName);
                                            contractorNameText.setText(currentSiteQualityInspection.getContractorCompanyName());
                                            saveSiteQualityInspectionContractorCompanyName();
                                        }
                                    }
                                } else {
                                    Log.d(TAG, "No such document");
                                }
                            } else {
                                Log.d(TAG, "get failed with ", task.getException());
                            }
                        }
                    });
        }
    }

    /**
     * Removes the registration if one exists, and clears isListenerSetup so setupFirestoreListener
     * may register again.
     */
    private void removeFirestoreListener() {
        if (rfiListener != null) {
            rfiListener.remove();
        }
        isListenerSetup = false;
    }

    /**
     * Writes the inspection's id into its own document under the id field name; the result is not
     * observed.
     */
    private void saveSiteQualityInspectionId() {
        db.collection(getResources().getString(R.string.fspath_site_quality_inspection)).document(currentSiteQualityInspection.getId())
                .update(getResources().getString(R.string.fsfield_rfi_id), currentSiteQualityInspection.getId());
    }

    private void saveSiteQualityInspectionContractorCompanyName() {
        db.collection(getResources().getString(R.string.fspath_site_quality_inspection)).document(currentSiteQualityInspection.getId())
                .update(getResources().getString(R.string.fsfield_rfi_contractor_company_name), currentSiteQualityInspection.getContractorCompanyName());
    }

    /**
     * Both branches write the status and the four date fields from the model. Every status other
     * than RECTIFIED also writes the inspector id and name, which confirmSetInspectionStatus may
     * just have filled for Inspected. The write is not awaited, because the caller closes the
     * screen right after.
     */
    private void saveSiteQualityInspectionStatus() {
        if (currentSiteQualityInspection.getStatus() == SiteQualityInspection.SQ_INSPECTION_STATUS_RECTIFIED) {
            db.collection(getResources().getString(R.string.fspath_site_quality_inspection)).document(currentSiteQualityInspection.getId())
                    .update(
                            getResources().getString(R.string.fsfield_rfi_status), currentSiteQualityInspection.getStatus(),
                            getResources().getString(R.string.fsfield_rfi_dateCreated), currentSiteQualityInspection.getDateCreated(),
                            getResources().getString(R.string.fsfield_rfi_dateSubmitted), currentSiteQualityInspection.getDateSubmitted(),
                            getResources().getString(R.string.fsfield_rfi_dateRectified), currentSiteQualityInspection.getDateRectified(),
                            getResources().getString(R.string.fsfield_rfi_dateClosed), currentSiteQualityInspection.getDateClosed());
        } else {
            db.collection(getResources().getString(R.string.fspath_site_quality_inspection)).document(currentSiteQualityInspection.getId())
                    .update(
                            getResources().getString(R.string.fsfield_rfi_status), currentSiteQualityInspection.getStatus(),
                            getResources().getString(R.string.fsfield_rfi_dateCreated), currentSiteQualityInspection.getDateCreated(),
                            getResources().getString(R.string.fsfield_rfi_dateSubmitted), currentSiteQualityInspection.getDateSubmitted(),
                            getResources().getString(R.string.fsfield_rfi_dateRectified), currentSiteQualityInspection.getDateRectified(),
                            getResources().getString(R.string.fsfield_rfi_dateClosed), currentSiteQualityInspection.getDateClosed(),
                            getResources().getString(R.string.fsfield_rfi_inspector_id), currentSiteQualityInspection.getInspectorId(),
                            getResources().getString(R.string.fsfield_rfi_inspector_name), currentSiteQualityInspection.getInspectorName());
        }
    }

    /**
     * Writes through the dotted path rfiChecklistSubfields.<key>.status, so only this one nested
     * field changes. Firestore treats dots in such a path as separators, so subfield keys must
     * contain no dot.
     */
    private void saveSiteQualityInspectionSubfieldStatus(final String subfieldKey, int status) {
        Log.d(TAG, "ID: " + currentSiteQualityInspection.getId());
        Log.d(TAG, "Subfield: " + subfieldKey);
        Log.d(TAG, "Status: " + status);

        db.collection(getResources().getString(R.string.fspath_site_quality_inspection)).document(currentSiteQualityInspection.getId())
                .update(
                        "rfiChecklistSubfields." + subfieldKey + ".status", status);
    }

    /**
     * A null subfield key writes nothing. The image object is written whole at
     * rfiChecklistSubfields.<key>.images.<image key>, replacing whatever map was stored there. The
     * path uses item.getKey(), which must be the key the image is stored under in the model.
     */
    private void saveSiteQualityInspectionChecklistSubfieldImage(final String subfieldKey, final RFIChecklistImage item) {
        if (subfieldKey == null) {
            return;
        }

        Map updates = new HashMap<>();
        String prefix = "rfiChecklistSubfields." + subfieldKey + ".images.";

        updates.put(prefix + item.getKey(), item);

        db.collection(getResources().getString(R.string.fspath_site_quality_inspection)).document(currentSiteQualityInspection.getId())
                .update(updates)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "Updated rfi subfield image: " + subfieldKey + "-" + item.getKey());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "Error updating instruction: " + subfieldKey + "-" + item.getKey(), e);
                    }
                });
    }

    /**
     * FieldValue.delete removes this image entry from the nested images map; the subfield's other
     * images stay.
     */
    private void deleteSiteQualityInspectionChecklistSubfieldImage(final String subfieldKey, final String imageKey) {
        Map updates = new HashMap<>();
        updates.put("rfiChecklistSubfields." + subfieldKey + ".images." + imageKey, FieldValue.delete());

        db.collection(getResources().getString(R.string.fspath_site_quality_inspection)).document(currentSiteQualityInspection.getId())
                .update(updates)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "Deleted rfi subfielditem : " + subfieldKey + "-" + imageKey);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "Error Deleting rfi subfielditem : " + subfieldKey + "-" + imageKey, e);
                    }
                });
    }

    /**
     * Writes only the four rectified fields of one image, so its inspection data and approval
     * fields stay as stored. A null subfield key or image key writes nothing.
     */
    public void saveSiteQualityInspectionChecklistSubfieldRectifiedImage(final String subfieldKey, final String imageKey, final RFIChecklistImage item) {
        if (subfieldKey == null || imageKey == null) {
            return;
        }

        Map updates = new HashMap<>();
        String prefix = "rfiChecklistSubfields." + subfieldKey + ".images." + imageKey;

        updates.put(prefix + ".rectifiedImageName", item.getRectifiedImageName());
        updates.put(prefix + ".rectifiedImageCreatorId", item.getRectifiedImageCreatorId());
        updates.put(prefix + ".rectifiedImageCreatorName", item.getRectifiedImageCreatorName());
        updates.put(prefix + ".rectifiedImageDateCreated", item.getRectifiedImageDateCreated());

        db.collection(getResources().getString(R.string.fspath_site_quality_inspection)).document(currentSiteQualityInspection.getId())
                .update(updates)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "Updated rfi subfield rectified image: " + subfieldKey + "-" + imageKey);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "Error  rfi subfield rectified image: " + subfieldKey + "-" + imageKey, e);
                    }
                });
    }

    /**
     * Only broadcasts an upload request with the inspection id, image name and local path. A
     * receiver of that action does the transfer, and nothing here waits for it.
     */
    public void uploadLocalImageToFirebase(String imageName, String localPath) {
        sendUploadImageBroadcast(currentSiteQualityInspection.getId(), imageName, localPath);
    }

    /**
     * Sends the remove broadcast and also deletes images/<id>/<filename> in Storage directly.
     * Success shows a toast through the application context. A failure, such as a file that was
     * never uploaded, is ignored.
     */
    public void removeRemoteImageFromFirebase(String filename) {
        sendRemoveImageBroadcast(currentSiteQualityInspection.getId(), filename);

        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();

        String path = getResources().getString(R.string.fb_storage_rfi_image_folder) + "/" + currentSiteQualityInspection.getId();
        // Create a reference to the file to delete
        StorageReference imageRef = storageRef.child(path + "/" + filename);

        // Delete the file
        imageRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                MyUtil.getInstance().showToast(getApplicationContext(), "Remote image deleted: " + filename);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
            }
        });
    }

    /**
     * Both broadcasts go through LocalBroadcastManager, so only receivers in this process see
     * them. inspectionType marks the image as belonging to an RFI.
     */
    private void sendUploadImageBroadcast(String inspectionId, String imageName, String imagePath) {
        Intent intent = new Intent("com.velritix.ehs.upload_image");
        intent.putExtra("inspectionType", ImageEntry.IMAGE_TYPE_RFI);
        intent.putExtra("inspectionId", inspectionId);
        intent.putExtra("imageName", imageName);
        intent.putExtra("imagePath", imagePath);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendRemoveImageBroadcast(String inspectionId, String imageName) {
        Intent intent = new Intent("com.velritix.ehs.remove_image");
        intent.putExtra("inspectionType", ImageEntry.IMAGE_TYPE_RFI);
        intent.putExtra("inspectionId", inspectionId);
        intent.putExtra("imageName", imageName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Report generation is requested by writing this inspection's id into the generateStatus field
     * of the RFI reports control document. With no URL and no pending waiting marker, the request
     * goes out at once. Otherwise the user must confirm, and Yes deletes the local PDF copy before
     * requesting again.
     */
    private void generatePdf() {
        if (currentSiteQualityInspection.getReportUrl() == null &&
                (currentSiteQualityInspection.getReportFilename() == null || !currentSiteQualityInspection.getReportFilename().equals(getString(R.string.text_report_generation_status_waiting)))) {
            db.collection(getString(R.string.fspath_controls)).document(getString(R.string.fspath_controls_rfi_reports))
                    .update(
                            getString(R.string.fsfield_generateStatus), currentSiteQualityInspection.getId()
                    );
        } else {
            //check if file exists
            String reportFilename = currentSiteQualityInspection.getReportFilename();
            // A filename without .pdf gets it appended for the local lookup: R1 becomes R1.pdf
            // under <external storage>/<parent>/<report>/<rfi>.
            if (reportFilename != null) {
                if (!reportFilename.endsWith(".pdf")){
                    reportFilename += ".pdf";
                }
            }
            final String pdfFileName = reportFilename;

            String localPdfPath = getString(R.string.local_parent_folder) + File.separator + getString(R.string.local_report_folder) +
                    File.separator + getString(R.string.local_rfi_folder);
            final File localPath = new File(Environment.getExternalStorageDirectory() + File.separator + localPdfPath + File.separator + pdfFileName);

            String alertTitle = "Generate report";
            String alertMessage = "Do you want to regenerate report? This action will overwrite existing report.";

            // The title shows whether a local copy exists. A pending request overrides both the
            // title and the message.
            if (localPath.exists()) {
                alertTitle = "Report Exists";
            }

            if (currentSiteQualityInspection.getReportFilename() != null && currentSiteQualityInspection.getReportFilename().equals(getString(R.string.text_report_generation_status_waiting))) {
                alertTitle = "Report Generation in progress";
                alertMessage = "Report generation in process queue. Are you sure you want to regenerate report?";
            }


            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

            dialogBuilder.setTitle(alertTitle);
            dialogBuilder.setMessage(alertMessage);
            dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    deleteLocalFile(localPath.getAbsolutePath());
                    db.collection(getString(R.string.fspath_controls)).document(getString(R.string.fspath_controls_rfi_reports))
                            .update(
                                    getString(R.string.fsfield_generateStatus), currentSiteQualityInspection.getId()
                            );
                }
            });
            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //pass
                }
            });
            AlertDialog b = dialogBuilder.create();
            b.show();
        }
    }


    /**
     * Same flow as generatePdf, using the rectified report fields and the rectified reports
     * control document.
     */
    private void generateRectifiedPdf() {
        if (currentSiteQualityInspection.getRectifiedReportUrl() == null &&
                (currentSiteQualityInspection.getRectifiedReportFilename() == null || !currentSiteQualityInspection.getRectifiedReportFilename().equals(getString(R.string.text_report_generation_status_waiting)))) {
            db.collection(getString(R.string.fspath_controls)).document(getString(R.string.fspath_controls_rfi_rectified_reports))
                    .update(
                            getString(R.string.fsfield_generateStatus), currentSiteQualityInspection.getId()
                    );
        } else {
            //check if file exists
            String reportFilename  = currentSiteQualityInspection.getRectifiedReportFilename();
            if (reportFilename != null) {
                if (!reportFilename.endsWith(".pdf")){
                    reportFilename += ".pdf";
                }
            }
            final String pdfFileName = reportFilename;

            String localPdfPath = getString(R.string.local_parent_folder) + File.separator + getString(R.string.local_report_folder) +
                    File.separator + getString(R.string.local_rfi_folder);
            final File localPath = new File(Environment.getExternalStorageDirectory() + File.separator + localPdfPath + File.separator + pdfFileName);

            String alertTitle = "Generate rectified report";
            String alertMessage = "Do you want to regenerate rectified report? This action will overwrite existing report.";

            if (localPath.exists()) {
                alertTitle = "Rectified Report Exists";
            }

            if (currentSiteQualityInspection.getRectifiedReportFilename() != null && currentSiteQualityInspection.getRectifiedReportFilename().equals(getString(R.string.text_report_generation_status_waiting))) {
                alertTitle = "Report Generation in progress";
                alertMessage = "Report generation in process queue. Are you sure you want to regenerate report?";
            }


            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

            dialogBuilder.setTitle(alertTitle);
            dialogBuilder.setMessage(alertMessage);
            dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    deleteLocalFile(localPath.getAbsolutePath());
                    db.collection(getString(R.string.fspath_controls)).document(getString(R.string.fspath_controls_rfi_rectified_reports))
                            .update(
                                    getString(R.string.fsfield_generateStatus), currentSiteQualityInspection.getId()
                            );
                }
            });
            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //pass
                }
            });
            AlertDialog b = dialogBuilder.create();
            b.show();
        }
    }

    /**
     * Hands the report URL, a display name, and the generation date to PDFTools for viewing. The
     * display name is the stored filename, or <id>.pdf when none is stored.
     */
    private void downloadPdf() {
        final String defaultFilename = currentSiteQualityInspection.getId() + ".pdf";
        final String filename = currentSiteQualityInspection.getReportFilename() != null ? currentSiteQualityInspection.getReportFilename() : defaultFilename;

        PDFTools.showPDFUrl(this, PDFTools.PDF_TYPE_RFI, currentSiteQualityInspection.getReportUrl(), filename, currentSiteQualityInspection.getReportDateGenerated());
    }

    /**
     * Same as downloadPdf for the rectified report, and it also passes PDF_TYPE_RFI.
     */
    private void downloadRectifiedPdf() {
        final String defaultFilename = currentSiteQualityInspection.getId() + ".pdf";
        final String filename = currentSiteQualityInspection.getRectifiedReportFilename() != null ? currentSiteQualityInspection.getRectifiedReportFilename() : defaultFilename;

        PDFTools.showPDFUrl(this, PDFTools.PDF_TYPE_RFI, currentSiteQualityInspection.getRectifiedReportUrl(), filename, currentSiteQualityInspection.getRectifiedReportDateGenerated());
    }
}
