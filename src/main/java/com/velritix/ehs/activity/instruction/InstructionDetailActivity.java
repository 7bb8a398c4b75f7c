package com.velritix.ehs.activity.instruction;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.ListResult;
import com.google.firebase.storage.StorageReference;
import com.velritix.ehs.R;
import com.velritix.ehs.other.InstructionTrade;
import com.velritix.ehs.other.MyUtil;
import com.velritix.ehs.other.PDFTools;
import com.velritix.ehs.other.SimpleDividerItemDecoration;
import com.velritix.ehs.other.User;
import com.velritix.ehs.other.assessment.ImageEntry;
import com.velritix.ehs.other.instruction.Instruction;
import com.velritix.ehs.other.instruction.InstructionItem;
import com.velritix.ehs.other.instruction.InstructionItemImage;
import com.velritix.ehs.other.instruction.InstructionItemListRecycleViewAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * State is held in fields rather than passed along because the camera, gallery and editor results
 * arrive later in onActivityResult, possibly after the activity was recreated. The instruction,
 * the pending image slot and the camera output path are therefore saved in onSaveInstanceState and
 * read back in onCreate.
 */
public class InstructionDetailActivity extends AppCompatActivity {
    private static final String TAG = InstructionDetailActivity.class.getSimpleName();

    /**
     * Launch contract: the intent carries a Bundle under DATA, and that bundle holds the User and
     * the Instruction parcels under the two keys below. The instruction key is also reused as the
     * key for the saved instance state.
     */
    public static final String DATA = "data";
    public static final String DATA_CURRENT_USER = "currentUser";
    public static final String DATA_CURRENT_INSTRUCTION = "currentInstruction";
    /**
     * Key under which the last location typed for a new item is kept in the default shared
     * preferences, so the next new-item dialog starts with it even after the activity was closed.
     */
    public static final String PREF_KEY_CURRENT_LOCATION = "currentLocation";

    /**
     * Request code for AddInstructionActivity. It must stay distinct from REQUEST_IMAGE_CAPTURE,
     * REQUEST_BROWSE_IMAGE and EDIT_MARK (1, 2 and 3), since onActivityResult tells the results
     * apart only by this number.
     */
    public static final int EDIT_INSTRUCTION = 0;

    NestedScrollView mainScrollView;
    TextView projectNameText, townshipNameText, dateText, instructionRegionText, instructionTradeText;
    TextView inspectorNameText, contractorNameText, reportText, rectifiedReportText;
    View footer;
    Button submitAllBtn, addNewStatusBtn;

    private RecyclerView mRecyclerView;
    private InstructionItemListRecycleViewAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    MenuItem editInstructionMenu, deleteInstructionMenu, menuPdf, menuGeneratePdf, menuGenerateRectifiedPdf;

    User currentUser;
    Instruction currentInstruction;

    File reportDir, imageDir;

    /**
     * Draft values of the new-item dialog. The text watchers copy every keystroke here, so
     * cancelling and reopening the dialog restores what was typed; cleanTmpVariables resets all of
     * them except tmpLocation after a save.
     */
    String tmpLocation = "", tmpDescription = "";
    int tmpType = InstructionItem.TYPE_NON_CONFORMANCE;
    String tmpAction = "";

    /**
     * Absolute path the camera app is told to write to. createImageFile sets it just before the
     * capture intent starts, it is saved across recreation, and onActivityResult copies it into
     * currentPhotoPath and then clears it.
     */
    String tmpPhotoPath = null;
    String currentPhotoPath = null;
    /**
     * File name (not path) of the image being added; it is the name stored in the model, uploaded
     * to storage and compared against storage listings. Set by createImageFile for camera shots
     * and by the gallery branch of onActivityResult after a successful copy.
     */
    String currentImageName;
    /**
     * Set only by createImageFile and not included in the saved instance state.
     */
    Date currentImageDate;


    /**
     * Target slot of a pending image action: the item key, the image key within that item, and
     * whether the original instruction image or its rectified counterpart is meant. The adapter's
     * click and long-click callbacks set all three before launching the camera, gallery or editor.
     */
    String currentInstructionItemKey = null;
    String currentImageKey = null;
    int currentImageType = InstructionItemImage.IMAGE_TYPE_INSTRUCTION;

    /**
     * Single Firestore handle used by the snapshot listener and by every save and delete method
     * below.
     */
    FirebaseFirestore db = FirebaseFirestore.getInstance();

    /**
     * Guards the storage listing started by the submit-all button so a second tap while the
     * listing runs only reshows the progress dialog instead of starting another listing.
     */
    private boolean submitAllInProgress = false;

    /**
     * Reads the remembered location into tmpLocation; with nothing stored it falls back to an
     * empty string, so the dialog's location field starts empty and its Done button starts
     * disabled.
     */
    void loadPreference() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        tmpLocation = preferences.getString(PREF_KEY_CURRENT_LOCATION, "");
    }

    /**
     * Called from onDestroy so whatever location was last typed into a new-item dialog is kept for
     * the next session; apply() writes asynchronously and does not report failure.
     */
    void savePreference() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putString(PREF_KEY_CURRENT_LOCATION, tmpLocation);
        edit.apply();
    }

    /**
     * Takes a color resource id, not a color value: it is resolved with getColor. The translucent
     * flag is cleared and the draw-backgrounds flag set because the window paints the status bar
     * color only in that state. The log line prints the resource id.
     */
    public void setStatusBarColor(int color) {
        Window window = getWindow();
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // finally change the color
        window.setStatusBarColor(this.getColor(color));
        Log.d(TAG, "Set color: " + color);
    }

    /**
     * Selects which report generateReportStep1 and generateReportStep2 deal with: the instruction
     * report or the rectified report. Each maps to its own controls document when a generation is
     * requested.
     */
    public static final int REPORT_TYPE_INSTRUCTION = 0;
    public static final int REPORT_TYPE_RECTIFIED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction_detail);

        // getSupportActionBar returns null when the theme supplies no action bar, so the
        // background is set only when one exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(this.getColor(R.color.instructionColor)));
        }
        setStatusBarColor(R.color.instructionColor);

        loadPreference();

        Intent dataIntent = getIntent();
        // Callers must put a bundle under DATA; without it dataBundle is null and the next line
        // throws. The user always comes from the intent, while the instruction may be replaced
        // just below.
        Bundle dataBundle = dataIntent.getBundleExtra(DATA);
        currentUser = dataBundle.getParcelable(DATA_CURRENT_USER);
        currentInstruction = dataBundle.getParcelable(DATA_CURRENT_INSTRUCTION);
        // The saved instruction takes precedence over the one in the intent because it may hold
        // changes made since launch, such as an image slot filled just before the camera opened.
        if (savedInstanceState != null) {
            // Recreated, e.g. turned while the camera was open: the result to come needs these.
            currentInstruction = savedInstanceState.getParcelable(DATA_CURRENT_INSTRUCTION);
            tmpPhotoPath = savedInstanceState.getString("tmpPhotoPath");
            currentImageName = savedInstanceState.getString("currentImageName");
            currentInstructionItemKey = savedInstanceState.getString("currentInstructionItemKey");
            currentImageKey = savedInstanceState.getString("currentImageKey");
            currentImageType = savedInstanceState.getInt("currentImageType");
        }

        // UI
        mainScrollView = findViewById(R.id.mainScrollView);
        projectNameText = findViewById(R.id.projectName);
        townshipNameText = findViewById(R.id.townshipName);
        dateText = findViewById(R.id.date);
        instructionRegionText = findViewById(R.id.instructionRegion);
        instructionTradeText = findViewById(R.id.instructionTrade);
        inspectorNameText = findViewById(R.id.inspectorName);
        contractorNameText = findViewById(R.id.contractorName);

        reportText = findViewById(R.id.report);
        rectifiedReportText = findViewById(R.id.rectifiedReport);
        footer = findViewById(R.id.footer);
        submitAllBtn = findViewById(R.id.submitAllBtn);

        // Both progress dialogs are built once and reused. Because they can be dismissed by
        // touching outside, the matching in-progress flag may still be set while no dialog shows;
        // a further tap then only brings the dialog back until the listing finishes.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Preparing pdf");
        progressDialog.setMessage("processing...");
        progressDialog.setCanceledOnTouchOutside(true);

        submissionProgressDialog = new ProgressDialog(this);
        submissionProgressDialog.setTitle("Submission");
        submissionProgressDialog.setMessage("In progress...");
        submissionProgressDialog.setCanceledOnTouchOutside(true);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycleViewInstructionItems);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);
        // The list sits inside a NestedScrollView, so its own scrolling is turned off and the
        // outer view scrolls the whole page; making it unfocusable keeps it from grabbing focus
        // and jumping the page when it is filled.
        mRecyclerView.setFocusable(false);
        mRecyclerView.setNestedScrollingEnabled(false);

        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        int themeColor = R.color.instructionQualityColor;
        if (!currentInstruction.getTradeId().equals(InstructionTrade.TRADE_ID_NA_STRING)) {
            if (currentInstruction.getTradeType() == InstructionTrade.TRADE_TYPE_QUALITY) {
                themeColor = R.color.instructionQualityColor;
            } else if (currentInstruction.getTradeType() == InstructionTrade.TRADE_TYPE_SAFETY) {
                themeColor = R.color.instructionSafetyHealthColor;
            } else if (currentInstruction.getTradeType() == InstructionTrade.TRADE_TYPE_ENVIRONMENT) {
                themeColor = R.color.instructionEnvironmentColor;
            } else {
                themeColor = R.color.instructionOtherColor;
            }
        } else {
            if (currentInstruction.getTrade() == Instruction.TRADE_QUALITY_MAIN
                    || currentInstruction.getTrade() == Instruction.TRADE_QUALITY_ROAD_AND_DRAINAGE
                    || currentInstruction.getTrade() == Instruction.TRADE_QUALITY_SEWERAGE
                    || currentInstruction.getTrade() == Instruction.TRADE_QUALITY_WATER_RETICULATION
                    || currentInstruction.getTrade() == Instruction.TRADE_QUALITY_HARD_LANDSCAPE
                    || currentInstruction.getTrade() == Instruction.TRADE_QUALITY_SOFT_LANDSCAPE) {
                themeColor = R.color.instructionQualityColor;
            } else if (currentInstruction.getTrade() == Instruction.TRADE_SAFETY_HEALTH) {
                themeColor = R.color.instructionSafetyHealthColor;
            } else if (currentInstruction.getTrade() == Instruction.TRADE_ENVIRONMENT) {
                themeColor = R.color.instructionEnvironmentColor;
            } else {
                themeColor = R.color.instructionQualityColor;
            }
        }
        // The adapter is built from the instruction's item map; every later change to items is
        // pushed to it through setInstructionItemList or updatetInstructionItemListItem followed
        // by notifyDataSetChanged.
        mAdapter = new InstructionItemListRecycleViewAdapter(this, currentInstruction.getInstructionId(), currentInstruction.getInstructionItems(), themeColor);
        mAdapter.setOnItemClickListener(new InstructionItemListRecycleViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(InstructionItem item) {
                // A tap acts by item status and role: open items are edited by the inspector;
                // submitted items are verified by an SHO with access or rectified by the assigned
                // contractor; rectified items are verified or rejected by an SHO; verified items
                // are closed by the inspector. A tap that matches no rule does nothing.
                if (item.getStatus() == InstructionItem.STATUS_OPEN) {
                    // open
                    // showaddinstruction
                    if (currentUserHasEditAccess()) {
                        showEditInstructionItemDialog(item);
                    }
                } else if (item.getStatus() == InstructionItem.STATUS_SUBMITTED) {
                    // An SHO counts here if they are the inspector or are listed among the
                    // write-access users. A contractor counts only when the instruction's
                    // contractor company id is set and equals the user's company id.
                    if (currentUser.isSho() && (currentInstruction.getInspectorId().equals(currentUser.getId()) || currentInstruction.getWriteAccessUsers().contains(currentUser.getId()))) {
                        // SHO side
                        showVerifyInstructionItemDialog(item);
                    } else if (currentUser.isContractor() && currentInstruction.getContractorCompanyId() != null && currentInstruction.getContractorCompanyId().equals(currentUser.getCompanyId())) {
                        // contractor side
                        if(item.getType()==InstructionItem.TYPE_NON_CONFORMANCE) {
                            if(item.hasRectifiedImage()) {
                                if(item.hasRejectedRectifiedImage()) {
                                    showErrorDialog("Error submission. Item contains rejected images. Please resolve rejected images and try again.");
                                } else {
                                    showRectifyInstructionItemDialog(item);
                                }
                            } else {
                                showErrorDialog("Please add rectify image before submitting.");
                            }
                        } else {
                            showRectifyInstructionItemDialog(item);
                        }
                    }
                } else if (item.getStatus() == InstructionItem.STATUS_RECTIFIED) {
                    if (currentUser.isSho() && (currentInstruction.getInspectorId().equals(currentUser.getId()) || currentInstruction.getWriteAccessUsers().contains(currentUser.getId()))) {
                        // SHO side
                        showVerifyOrRejectInstructionItemDialog(item);
                    }
                } else if (item.getStatus() == InstructionItem.STATUS_VERIFIED) {
                    // Since && binds tighter than ||, each role is paired with the inspector
                    // check, so only the inspector, acting as manager, QA or SHO, may close a
                    // verified item.
                    if (currentUser.isManager() && currentInstruction.getInspectorId().equals(currentUser.getId())
                            || currentUser.isQA() && currentInstruction.getInspectorId().equals(currentUser.getId())
                            || currentUser.isSho() && currentInstruction.getInspectorId().equals(currentUser.getId())) {
                        // Manager side
                        showCloseInstructionItemDialog(item);
                    }
                }
            }

            @Override
            public void onImageClick(String instructionItemKey, String imageKey, int imageType) {
                // The slot is stored before anything is launched because
                // dispatchTakePictureIntent, the later onActivityResult and the editor all read
                // these fields rather than taking the keys as arguments.
                currentInstructionItemKey = instructionItemKey;
                currentImageKey = imageKey;
                currentImageType = imageType;

                // An empty slot opens the camera and a filled one opens the image in the editor.
                // In the rectified branch getImage is dereferenced, so a rectified slot is
                // expected to sit on an existing instruction image; its empty state is a null
                // rectified image name.
                if (imageType == InstructionItemImage.IMAGE_TYPE_INSTRUCTION) {
                    if (currentInstruction.getInstructionItem(instructionItemKey).getImage(imageKey) == null) {
                        dispatchTakePictureIntent();
                    } else {
                        displayImage(instructionItemKey, imageKey, imageType);
                    }
                } else if (imageType == InstructionItemImage.IMAGE_TYPE_INSTRUCTION_RECTIFIED) {
                    if (currentInstruction.getInstructionItem(currentInstructionItemKey).getImage(currentImageKey).getRectifiedImageName() == null) {
                        dispatchTakePictureIntent();
                    } else {
                        displayImage(instructionItemKey, imageKey, imageType);
                    }
                }
            }

            @Override
            public void onButtonMoveClick(String instructionItemKey, String instructionItemKey2, int direction) {
                // The model reorders the two neighbouring items first, the adapter is refreshed
                // from the reordered map, and then only the two order indexes are written, leaving
                // the rest of both items untouched in Firestore.
                currentInstruction.moveInstructionItem(instructionItemKey, instructionItemKey2, direction);
                mAdapter.setInstructionItemList(currentInstruction.getInstructionItems());
                // Save this new order back to firebase
                saveInstructionItemOrderIdx(instructionItemKey, instructionItemKey2);
            }
        });

        mAdapter.setOnItemLongClickListener(new InstructionItemListRecycleViewAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(InstructionItem item) {
                // delete
                if (item.getStatus() == InstructionItem.STATUS_OPEN && currentUserHasEditAccess()) {
                    deleteInstructionItem(item);
                }
                return true;
            }

            @Override
            public void onImageLongClick(String instructionItemKey, String imageKey, int imageType) {
                // Long press mirrors the click: on an empty slot it opens the gallery instead of
                // the camera, and on a filled slot it asks to delete the image. The slot fields
                // are set first for the same reason as in onImageClick.
                currentImageType = imageType;
                currentInstructionItemKey = instructionItemKey;
                currentImageKey = imageKey;

                if (imageType == InstructionItemImage.IMAGE_TYPE_INSTRUCTION) {
                    if (currentInstruction.getInstructionItem(instructionItemKey).getImage(imageKey) == null) {
                        dispatchBrowsePictureIntent();
                    } else {
                        deleteImage(instructionItemKey, imageKey, imageType);
                    }
                } else if (imageType == InstructionItemImage.IMAGE_TYPE_INSTRUCTION_RECTIFIED) {
                    if (currentInstruction.getInstructionItem(currentInstructionItemKey).getImage(currentImageKey).getRectifiedImageName() == null) {
                        dispatchBrowsePictureIntent();
                    } else {
                        // approved rectified images cannot be deleted
                        if (currentInstruction.getInstructionItem(currentInstructionItemKey).getImage(currentImageKey).getRectifiedImageApproval()
                                != InstructionItemImage.RECTIFIED_IMAGE_APPROVED) {
                            deleteImage(instructionItemKey, imageKey, imageType);
                        }
                    }
                }
            }
        });

        mRecyclerView.setAdapter(mAdapter);

        // restrict viewing
        checkAccessPermission();

        addNewStatusBtn = findViewById(R.id.buttonAddNewStatus);
        addNewStatusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNewInstructionItem();
            }
        });

        Button finishBtn = findViewById(R.id.buttonFinish);
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanup();
            }
        });
        // Buttons are set now from the intent's copy; the menu does not exist yet, so its
        // visibility is set later when onCreateOptionsMenu calls updateMenu.
        updateButtons();

        // Reports and images live in folders under external storage whose names come from string
        // resources. These folders must exist before images are copied in or reports looked up,
        // hence the mkdirs calls; their results are not checked.
        reportDir = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.local_parent_folder) + File.separator + getString(R.string.local_report_folder) + File.separator + getString(R.string.local_instruction_folder));
        imageDir = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.local_parent_folder) + File.separator + getString(R.string.local_image_folder) + File.separator + getString(R.string.local_instruction_folder));

        if (!reportDir.exists()) {
            reportDir.mkdirs();
        }
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }

        Log.d(TAG, "Oncreate");

        // initData fills the header from the intent's or the saved copy. The snapshot listener then
        // replaces currentInstruction with the server copy and redraws only if it differs.
        initData();
        Log.d(TAG, "initData()");
        // Registered last so that the header and adapter already show the local copy; the first
        // snapshot then replaces it only if the server copy differs.
        setupFirestoreListener();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The location draft is saved and the snapshot listener detached here, so no snapshot
        // callback touches the views of a destroyed activity.
        super.onDestroy();
        savePreference();
        removeFirestoreListener();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The scroll offset, the instruction and the slot that a pending camera, gallery or editor
        // result is for; the listener then brings the instruction up to date.
        savedInstanceState.putIntArray("ARTICLE_SCROLL_POSITION", new int[]{mainScrollView.getScrollX(), mainScrollView.getScrollY()});
        savedInstanceState.putParcelable(DATA_CURRENT_INSTRUCTION, currentInstruction);
        savedInstanceState.putString("tmpPhotoPath", tmpPhotoPath);
        savedInstanceState.putString("currentImageName", currentImageName);
        savedInstanceState.putString("currentInstructionItemKey", currentInstructionItemKey);
        savedInstanceState.putString("currentImageKey", currentImageKey);
        savedInstanceState.putInt("currentImageType", currentImageType);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate has filled the views, but the list may not be laid out yet, so
        // the scroll is posted to run after layout; scrolling at once could be clamped to a
        // shorter page.
        final int[] position = savedInstanceState.getIntArray("ARTICLE_SCROLL_POSITION");
        if (position != null) {
            mainScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mainScrollView.scrollTo(position[0], position[1]);
                }
            });
        } else {
            mainScrollView.scrollTo(0, 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_instruction_detail_menu, menu);
        // The menu items are kept in fields because updateMenu and updatePdfMenu are called from
        // the listener and from status saves; those methods return early while these fields are
        // still null.
        menuPdf = menu.findItem(R.id.menuPdf);
        menuGeneratePdf = menu.findItem(R.id.menuGeneratePdf);
        menuGenerateRectifiedPdf = menu.findItem(R.id.menuGenerateRectifiedPdf);

        editInstructionMenu = menu.findItem(R.id.editInstruction);
        deleteInstructionMenu = menu.findItem(R.id.deleteInstruction);

        updateMenu();

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Prepare the menu; this is called right before the menu is shown.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Up navigation goes through cleanup like the Finish button, so the caller always receives
        // RESULT_OK with an empty bundle.
        if (id == android.R.id.home) {
            cleanup();
            return true;
        } else if (id == R.id.deleteInstruction) {
            deleteInstruction();
            return true;
        } else if (id == R.id.editInstruction) {
            editInstruction();
            return true;
        } else if (id == R.id.saveInstruction) {
            return true;
        } else if (id == R.id.menuGeneratePdf) {
            generateReportStep1(REPORT_TYPE_INSTRUCTION);
            return true;
        } else if (id == R.id.menuGenerateRectifiedPdf) {
            generateReportStep1(REPORT_TYPE_RECTIFIED);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static final int REQUEST_IMAGE_CAPTURE = 1;
    public static final int REQUEST_BROWSE_IMAGE = 2;
    public static final int EDIT_MARK = 3;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: " + requestCode + ", " + resultCode);

        // AddInstructionActivity returns the edited instruction under RESULT_DATA; it replaces
        // currentInstruction and the header is redrawn. Any result without that key, or a cancel,
        // leaves everything as it was.
        if (requestCode == EDIT_INSTRUCTION) {
            if (resultCode == RESULT_OK) {
                Bundle results = data.getExtras();
                if (results != null && results.containsKey(AddInstructionActivity.RESULT_DATA)) {
                    currentInstruction = results.getParcelable(AddInstructionActivity.RESULT_DATA);
                    initData();
                    mAdapter.notifyDataSetChanged();
                }
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
            // proceedFlag decides whether the editor opens after the photo is processed; it is
            // cleared only when resizing fails. A cancelled capture does nothing, and the slot
            // stays empty.
            boolean proceedFlag = true;

            if (resultCode == RESULT_OK) {
                Log.d(TAG, "Return from image capture");

                currentPhotoPath = tmpPhotoPath;

                if (!(new File(currentPhotoPath)).exists()) {
                    MyUtil.getInstance().showToast(this, "Failed to save image. Please try again");
                    return;
                }

                // Rotate picture
                int imageRotation = MyUtil.getInstance().getImageExifOrientation(currentPhotoPath);
                Log.d(TAG, "Orientation: " + imageRotation);

                if (resizeAndRotateImage(currentPhotoPath, imageRotation)) {
                    // For an instruction image a fresh InstructionItemImage named after the new
                    // file fills the slot and the whole image object is written. For a rectified
                    // image the existing image entry only gets its rectified name, creator and
                    // creation date, and only the rectified fields are written.
                    if (currentImageType == InstructionItemImage.IMAGE_TYPE_INSTRUCTION) {
                        InstructionItemImage currentInstructionItemImage = new InstructionItemImage(currentImageName);
                        currentInstruction.getInstructionItem(currentInstructionItemKey).setImage(currentImageKey, currentInstructionItemImage);
                        // Save this change back to firebase
                        saveInstructionItemImageDetail(currentInstructionItemKey, currentImageKey);
                    } else if (currentImageType == InstructionItemImage.IMAGE_TYPE_INSTRUCTION_RECTIFIED) {
                        currentInstruction.getInstructionItem(currentInstructionItemKey).getImage(currentImageKey).setRectifiedImageName(currentImageName);
                        currentInstruction.getInstructionItem(currentInstructionItemKey).getImage(currentImageKey).setRectifiedImageCreatorId(currentUser.getId());
                        currentInstruction.getInstructionItem(currentInstructionItemKey).getImage(currentImageKey).setRectifiedImageCreatorName(currentUser.getFullName());
                        currentInstruction.getInstructionItem(currentInstructionItemKey).getImage(currentImageKey).setRectifiedImageDateCreated(new Date());
                        // Save this change back to firebase
                        saveInstructionItemRectifiedImageDetail(currentInstructionItemKey, currentImageKey);
                    }

                    // upload image to firebase
                    uploadLocalImageToFirebase(currentImageName, currentPhotoPath);

                    // Update this change in adapter
                    mAdapter.updatetInstructionItemListItem(currentInstruction.getInstructionItem(currentInstructionItemKey));
                    mAdapter.notifyDataSetChanged();
                } else {
                    // A file that could not be decoded or rewritten is deleted so it is never
                    // uploaded, and the editor is not opened for it.
                    MyUtil.getInstance().showToast(this, "Error resize image");
                    deleteLocalFile(tmpPhotoPath);
                    proceedFlag = false;
                }

                // Cleared so that a stale path is not reused if the activity is recreated before
                // the next capture.
                tmpPhotoPath = null;

                if (proceedFlag) {
                    dispatchEditMarkIntent(currentInstructionItemKey, currentImageKey, currentImageType);
                }
            }
        } else if (requestCode == REQUEST_BROWSE_IMAGE) {
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "requst browse image");


                // The gallery returns a content URI; its file path is looked up through the
                // MediaStore DATA column so the file can be copied directly into the local image
                // folder.
                Uri uri = data.getData();

                String[] filePath = {MediaStore.Images.Media.DATA};
                if (uri == null) {
                    return;
                }
                // Get the cursor
                Cursor cursor = getContentResolver().query(uri, filePath, null, null, null);

                if (cursor == null) {
                    return;
                }

                // Move to first row
                boolean hasRow = cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePath[0]);

                // No row or no DATA column leaves no path, reported below as a missing source.
                String srcFilePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;

                cursor.close();

                Log.d(TAG, "Src: " + srcFilePath);

                if (srcFilePath == null) {
                    MyUtil.getInstance().showToast(this, "Error: image source not found");
                    return;
                }
                File src = new File(srcFilePath);

                if (!src.exists()) {
                    MyUtil.getInstance().showToast(this, "Error: image source not found");
                    return;
                }

                String srcImageName = src.getName();

                // The copy gets the instruction id head as a prefix and spaces turned into
                // underscores: with head H, a picked file "site photo.jpg" becomes "H_site
                // photo.jpg" with the space replaced, that is "H_site_photo.jpg". This local
                // variable shadows the field until the copy succeeds.
                String currentImageName = currentInstruction.getInstructionIdHead() + "_" + srcImageName.replaceAll(" ", "_");


                // The split is at the last dot; a name without one gets no extension.
                int dot = currentImageName.lastIndexOf('.') < 0 ? currentImageName.length() : currentImageName.lastIndexOf('.');
                final String imageNamePrefix = currentImageName.substring(0, dot);
                final String imageNameExtension = currentImageName.substring(dot);

                // Any file in imageDir whose name starts with the prefix counts as a clash,
                // including earlier renamed copies. Continuing the example, an existing
                // "H_site_photo.jpg" turns the new name into "H_site_photo_" plus the current Unix
                // time in seconds plus ".jpg". listFiles returns null if imageDir cannot be read.
                File[] filesOfPrefix = imageDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String s) {
                        return s.startsWith(imageNamePrefix);
                    }
                });

                // avoid name clashes with existing local images
                if (filesOfPrefix.length > 0) {
                    currentImageName = imageNamePrefix + "_" + String.valueOf((System.currentTimeMillis() / 1000L)) + imageNameExtension;
                }

                File dst = new File(imageDir, currentImageName);
                Log.d(TAG, "currentPhotoPath:" + dst.getAbsolutePath());
                Log.d(TAG, "currentImagename;" + currentImageName);

                // The picked file is copied first and only the copy is resized and rotated, so the
                // gallery original stays unchanged.
                try {
                    copy(src, dst);

                    currentPhotoPath = dst.getAbsolutePath();
                    // The field is updated only once the copy has succeeded; if copy throws, the
                    // previous name stays and the slot remains empty.
                    this.currentImageName = currentImageName;

                    int imageRotation = MyUtil.getInstance().getImageExifOrientation(dst.getAbsolutePath());

                    boolean proceedFlag = true;
                    if (resizeAndRotateImage(dst.getAbsolutePath(), imageRotation)) {
                        if (currentImageType == InstructionItemImage.IMAGE_TYPE_INSTRUCTION) {
                            InstructionItemImage currentInstructionItemImage = new InstructionItemImage(this.currentImageName);
                            currentInstruction.getInstructionItem(currentInstructionItemKey).setImage(currentImageKey, currentInstructionItemImage);
                            // Save this change back to firebase
                            saveInstructionItemImageDetail(currentInstructionItemKey, currentImageKey);
                        } else if (currentImageType == InstructionItemImage.IMAGE_TYPE_INSTRUCTION_RECTIFIED) {
                            currentInstruction.getInstructionItem(currentInstructionItemKey).getImage(currentImageKey).setRectifiedImageName(this.currentImageName);
                            currentInstruction.getInstructionItem(currentInstructionItemKey).getImage(currentImageKey).setRectifiedImageCreatorId(currentUser.getId());
                            currentInstruction.getInstructionItem(currentInstructionItemKey).getImage(currentImageKey).setRectifiedImageCreatorName(currentUser.getFullName());
                            currentInstruction.getInstructionItem(currentInstructionItemKey).getImage(currentImageKey).setRectifiedImageDateCreated(new Date());
                            // Save this change back to firebase
                            saveInstructionItemRectifiedImageDetail(currentInstructionItemKey, currentImageKey);
                        }

                        // Update this change in adapter
                        mAdapter.updatetInstructionItemListItem(currentInstruction.getInstructionItem(currentInstructionItemKey));
                        mAdapter.notifyDataSetChanged();

                        // upload image to firebase
                        uploadLocalImageToFirebase(currentImageName, currentPhotoPath);
                    } else {
                        MyUtil.getInstance().showToast(this, "Error resize image");
                        deleteLocalFile(dst.getAbsolutePath());
                        proceedFlag = false;
                    }

                    tmpPhotoPath = null;

                    if (proceedFlag) {
                        dispatchEditMarkIntent(currentInstructionItemKey, currentImageKey, currentImageType);
                    }
                } catch (IOException e) {
                    Log.e("Exception", e.toString());
                }
            }

        } else if (requestCode == EDIT_MARK) {
            if (resultCode == RESULT_OK) {
                // The editor returns the item key, image key, the whole edited image and the mode
                // it ran in. The image always replaces the in-memory one, but the mode decides
                // which fields reach Firestore: the view-only mode writes nothing, the marker mode
                // writes the whole image, the rectified mode writes the rectified fields, and the
                // approval mode writes only the approval fields.
                int editType = data.getIntExtra("editMode", EditInstructionMarkActivity.IMAGE_EDIT_MODE_DISABLED);
                String itemKey = data.getStringExtra("itemKey");
                String imageKey = data.getStringExtra("imageKey");
                InstructionItemImage itemImage = data.getParcelableExtra("itemImage");
                currentInstruction.setInstructionItemImage(itemKey, imageKey, itemImage);

                // 1: standard edit, 2: rectified image upload, 3: rectified image acceptance
                if (editType == EditInstructionMarkActivity.IMAGE_EDIT_MODE_IMAGE_MARKER) {
                    saveInstructionItemImageDetail(itemKey, imageKey);
                } else if (editType == EditInstructionMarkActivity.IMAGE_EDIT_MODE_RECTIFIED_IMAGE) {
                    saveInstructionItemRectifiedImageDetail(itemKey, imageKey);
                } else if (editType == EditInstructionMarkActivity.IMAGE_EDIT_MODE_RECTIFIED_IMAGE_APPROVAL) {
                    saveInstructionItemRectifiedImageApprovalDetail(itemKey, imageKey);
                }

                // Update this change in adapter
                mAdapter.updatetInstructionItemListItem(currentInstruction.getInstructionItem(itemKey));
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Checks run in order: every item needs an image, the list must not be empty, and no listing
     * may be running. Only then is the storage folder listed, and the items are submitted only
     * after the user confirms that no image is missing.
     */
    public void onClickSubmitAllBtn(View v) {
        /*
         * Verify images
         * */
        if(!currentInstruction.allItemHasImage()) {
            showErrorDialog("One or more items contain no images. Please add at least one image before submitting");
            return;
        }

        if(currentInstruction.getInstructionItems().size()==0) {
            showErrorDialog("Please add one or more instruction item before submitting");
            return;
        }

        if (submitAllInProgress) {
            submissionProgressDialog.show();
            MyUtil.getInstance().showToast(this, "Submission in progress");
            return;
        }
        submitAllInProgress = true;
        submissionProgressDialog.show();

        FirebaseStorage fbStorage = FirebaseStorage.getInstance();
        final String instructionImageUploadFolder = getResources().getString(R.string.fb_storage_instruction_image_folder) + "/" + currentInstruction.getInstructionId();
        StorageReference listFileRef = fbStorage.getReference().child(instructionImageUploadFolder);
        Log.d(TAG, "List file ref: " + listFileRef.toString());
        // listAll returns the files and subfolders directly under the instruction's image folder;
        // only file names are compared, so an image is considered uploaded when a file of the same
        // name exists there.
        listFileRef.listAll()
                .addOnSuccessListener(new OnSuccessListener<ListResult>() {
                    @Override
                    public void onSuccess(ListResult listResult) {
                        submitAllInProgress = false;
                        submissionProgressDialog.dismiss();

                        for (StorageReference prefix : listResult.getPrefixes()) {
                            Log.d(TAG, "List file prefix: " + prefix.toString());
                            // All the prefixes under listRef.
                            // You may call listAll() recursively on them.
                        }

                        Set<String> uploadedImageSet = new HashSet<>();

                        for (StorageReference item : listResult.getItems()) {
                            // All the items under listRef.
                            uploadedImageSet.add(item.getName());
                            Log.d(TAG, "List file item: " + item.getName());
                        }

                        // Every image name the instruction refers to must appear in storage. For
                        // example, with local names a.jpg and b.jpg and only a.jpg listed, b.jpg
                        // is collected and the dialog reports 1 unsynced image.
                        final ArrayList<String> localImageList = currentInstruction.getImageList();
                        final ArrayList<String> reuploadImageNameListF = new ArrayList<>();
                        for (String localImageName : localImageList) {
                            if (!uploadedImageSet.contains(localImageName)) {
                                Log.d(TAG, "List file: image not uploaded: " + localImageName);
                                reuploadImageNameListF.add(localImageName);
                            }
                        }

                        if (reuploadImageNameListF.size() > 0) {
                            // error dialog
                            AlertDialog.Builder builder = new AlertDialog.Builder(InstructionDetailActivity.this);
                            builder.setTitle("Error submission");
                            builder.setMessage(reuploadImageNameListF.size() + " unsynced image(s) detected. Please try again after all images are uploaded.\n" +
                                    "Reupload unsynced images?");
                            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // upload
                                    for (String imageName : reuploadImageNameListF) {
                                        File localImage = new File(imageDir, imageName);
                                        if (!localImage.exists()) {
                                            showErrorDialog("Upload error! Image not found: " + imageName);
                                        } else {
                                            uploadLocalImageToFirebase(imageName, localImage.getAbsolutePath());
                                        }
                                    }
                                }
                            });

                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //cancel
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            // confirmation dialog
                            AlertDialog.Builder builder = new AlertDialog.Builder(InstructionDetailActivity.this);
                            builder.setTitle("Submit all items");
                            builder.setMessage("Are you sure you want to submit all items?");
                            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // submit
                                    currentInstruction.submitAll();
                                    mAdapter.setInstructionItemList(currentInstruction.getInstructionItems());
                                    saveInstructionItemAllStatus();
                                    updateButtons();
                                    updateMenu();
                                }
                            });

                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //cancel
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Clearing the flag on failure lets the user retry at once instead of
                        // being told a submission is still running.
                        submitAllInProgress = false;
                        submissionProgressDialog.dismiss();
                        Log.d(TAG, "List file: error");
                        MyUtil.getInstance().showToast(InstructionDetailActivity.this, "Error checking image upload status");
                    }
                });
    }

    /**
     * Edit access means the user is the inspector and holds the manager, QA or SHO role. Users
     * listed among the write-access users are not included here, unlike in the SHO approval checks
     * below.
     */
    private boolean currentUserHasEditAccess() {
        if ((currentUser.isManager() && currentInstruction.getInspectorId().equals(currentUser.getId()))
                || (currentUser.isQA() && currentInstruction.getInspectorId().equals(currentUser.getId()))
                || (currentUser.isSho() && currentInstruction.getInspectorId().equals(currentUser.getId()))) {
            return true;
        }
        return false;
    }

    /**
     * The contractor check needs both a set contractor company id on the instruction and a match
     * with the user's company id; a null company id denies access.
     */
    private boolean currentUserHasEditRectifiedImageAccess() {
        if (currentUser.isContractor() && currentInstruction.getContractorCompanyId() != null && currentInstruction.getContractorCompanyId().equals(currentUser.getCompanyId())) {
            return true;
        }
        return false;
    }

    /**
     * Used for rectified items: an SHO may approve rectified images when they are the inspector or
     * are listed among the write-access users.
     */
    private boolean currentUserHasApproveRectifiedImageAccess() {
        if (currentUser.isSho() && (currentInstruction.getInspectorId().equals(currentUser.getId()) || currentInstruction.getWriteAccessUsers().contains(currentUser.getId()))) {
            return true;
        }
        return false;
    }

    /**
     * Used for verified items: the inspector as manager or QA, or an SHO who is the inspector or a
     * write-access user.
     */
    private boolean currentUserHasApproveVerifiedImageAccess() {
        if (currentUser.isManager() && currentInstruction.getInspectorId().equals(currentUser.getId())
                || (currentUser.isQA() && currentInstruction.getInspectorId().equals(currentUser.getId()))
                || (currentUser.isSho() && (currentInstruction.getInspectorId().equals(currentUser.getId()) || currentInstruction.getWriteAccessUsers().contains(currentUser.getId())))) {
            return true;
        }
        return false;
    }

    /**
     * Users other than SHOs and contractors always get access. An SHO sees an instruction freely
     * while it has no unsubmitted item and is not fully closed; otherwise only the inspector and
     * read-access users may view it. A contractor needs a matching company and is also denied
     * while items are unsubmitted or once all are closed. For example, a contractor of the right
     * company opening an instruction whose items are all closed is sent back.
     */
    private boolean currentUserHasViewAccess() {
        boolean verifyStatus = true;
        if (currentUser.isSho()) {
            // Access is restricted while items are unsubmitted or once all items are closed
            if (!currentInstruction.hasUnsubmittedItem() && !currentInstruction.allItemClosed()) {
                verifyStatus = true;
            } else {
                if (currentInstruction.getInspectorId().equals(currentUser.getId()) || currentInstruction.getReadAccessUsers().contains(currentUser.getId())) {
                    verifyStatus = true;
                } else {
                    verifyStatus = false;
                }
            }
        } else if (currentUser.isContractor()) {
            if (currentInstruction.getContractorCompanyId() != null && currentInstruction.getContractorCompanyId().equals(currentUser.getCompanyId())) {
                verifyStatus = true;
            } else {
                verifyStatus = false;
            }
            if (currentInstruction.hasUnsubmittedItem() || currentInstruction.allItemClosed()) {
                verifyStatus = false;
            }
        }

        return verifyStatus;
    }

    /**
     * A user without view access is sent back at once. The adapter flags are only ever switched on
     * here, never off; this runs again on every changed snapshot, so a gained right takes effect
     * live.
     */
    private void checkAccessPermission() {
        if (!currentUserHasViewAccess()) {
            cleanup();
            return;
        }

        if (currentUserHasEditAccess()) {
            mAdapter.setEnableImageInput(true);
            mAdapter.setEnableItemSorting(true);
        }
        if (currentUser.isContractor()) {
            if (currentInstruction.getContractorCompanyId() != null && currentInstruction.getContractorCompanyId().equals(currentUser.getCompanyId())) {
                mAdapter.setEnableRectifiedImageInput(true);
            }
            mAdapter.setEnableContractorView(true);
        }
    }

    /**
     * Fills the header from currentInstruction. It is called at start-up, after an edit returns
     * and after each changed snapshot, so it must set every view fully, including clearing click
     * listeners when a report disappears.
     */
    private void initData() {
        projectNameText.setText(currentInstruction.getProjectName());
        townshipNameText.setText(currentInstruction.getTownshipName());
        dateText.setText(currentInstruction.getDateCreated().toString());
        instructionRegionText.setText(currentInstruction.getRegionString());
        if (!currentInstruction.getTradeId().equals(InstructionTrade.TRADE_ID_NA_STRING)) {
            instructionTradeText.setText(currentInstruction.getTradeName());
        } else {
            instructionTradeText.setText(currentInstruction.getTradeString());
        }

        inspectorNameText.setText(currentInstruction.getInspectorName());
        contractorNameText.setText(currentInstruction.getContractorCompanyName());

        // With neither a URL nor a filename the report is shown as not generated: its click
        // listener is removed and the underline flag cleared by masking it out of the paint flags.
        if (currentInstruction.getReportUrl() == null && currentInstruction.getReportFilename() == null) {
            reportText.setText("Report not generated");
            reportText.setTextColor(this.getColor(R.color.Chocolate));
            reportText.setOnClickListener(null);
            reportText.setPaintFlags(reportText.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
        } else {
            // When only a URL exists the label falls back to the instruction id plus ".pdf". A
            // stored filename replaces it, and a stored generation date is appended on a second
            // line formatted as dd/MM/yyyy - HH:mm:ss.
            String textReport = currentInstruction.getInstructionId() + ".pdf";
            if (currentInstruction.getReportFilename() != null) {
                textReport = currentInstruction.getReportFilename();
                if (currentInstruction.getReportDateGenerated() != null) {
                    textReport += "\n(Generated: " + MyUtil.getInstance().convertDateToString("dd/MM/yyyy - HH:mm:ss", currentInstruction.getReportDateGenerated()) + ")";
                }
            }
            reportText.setText(textReport);
            reportText.setTextColor(this.getColor(R.color.darkGray));
            reportText.setPaintFlags(reportText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            reportText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    downloadPdf();
                }
            });
        }


        // Same rules as the instruction report, applied to the rectified report fields; a click
        // opens downloadRectifiedPdf instead.
        if (currentInstruction.getRectifiedReportUrl() == null && currentInstruction.getRectifiedReportFilename() == null) {
            rectifiedReportText.setText("Rectified report not generated");
            rectifiedReportText.setTextColor(this.getColor(R.color.Chocolate));
            rectifiedReportText.setOnClickListener(null);
            rectifiedReportText.setPaintFlags(rectifiedReportText.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
        } else {
            String textReport = currentInstruction.getInstructionId() + ".pdf";
            if (currentInstruction.getRectifiedReportFilename() != null) {
                textReport = currentInstruction.getRectifiedReportFilename();
                if (currentInstruction.getRectifiedReportDateGenerated() != null) {
                    textReport += "\n(Generated: " + MyUtil.getInstance().convertDateToString("dd/MM/yyyy - HH:mm:ss", currentInstruction.getRectifiedReportDateGenerated()) + ")";
                }
            }
            rectifiedReportText.setText(textReport);
            rectifiedReportText.setTextColor(this.getColor(R.color.darkGray));
            rectifiedReportText.setPaintFlags(rectifiedReportText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            rectifiedReportText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    downloadRectifiedPdf();
                }
            });
        }
    }

    /**
     * Starts by hiding the PDF, edit and delete items, then shows edit and delete only for a user
     * with edit access while the instruction is not submitted; the PDF entries are handled by
     * updatePdfMenu.
     */
    private void updateMenu() {
        if (menuPdf == null || deleteInstructionMenu == null || editInstructionMenu == null) {
            return;
        }

        menuPdf.setVisible(false);
        editInstructionMenu.setVisible(false);
        deleteInstructionMenu.setVisible(false);

        if (currentUserHasEditAccess() && !currentInstruction.isSubmitted()) {
            editInstructionMenu.setVisible(true);
            deleteInstructionMenu.setVisible(true);
        }

        updatePdfMenu();
    }

    /**
     * The instruction report entry is shown whenever the PDF menu exists. The rectified report
     * entry needs at least one item with none in progress and none submitted: totals of 3 items, 0
     * in progress and 0 submitted show it, while 0 items or any submitted item hide it.
     */
    private void updatePdfMenu() {
        if (menuPdf != null) {
            menuPdf.setVisible(true);
            if (menuGeneratePdf != null) {
                menuGeneratePdf.setVisible(true);
            }
            if (menuGenerateRectifiedPdf != null) {
                if (currentInstruction.getTotalItems() != 0
                        && currentInstruction.getTotalInProgress() == 0
                        && currentInstruction.getTotalSubmitted() == 0
                ) {
                    menuGenerateRectifiedPdf.setVisible(true);
                } else {
                    menuGenerateRectifiedPdf.setVisible(false);
                }
            }
        }
    }

    /**
     * Both buttons start hidden and only a user with edit access can see them: with unsubmitted
     * items both show, with no items only the add button shows, and once every item is submitted
     * neither shows.
     */
    private void updateButtons() {
        submitAllBtn.setVisibility(View.GONE);
        addNewStatusBtn.setVisibility(View.GONE);

        if (currentUserHasEditAccess()) {
            if (currentInstruction.hasUnsubmittedItem()) {
                submitAllBtn.setVisibility(View.VISIBLE);
                addNewStatusBtn.setVisibility(View.VISIBLE);
            } else if (currentInstruction.getInstructionItems().size() == 0) {
                addNewStatusBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The edit screen receives the current user and instruction in the same bundle layout used to
     * launch this activity; its result comes back under EDIT_INSTRUCTION.
     */
    private void editInstruction() {
        Intent intent = new Intent(this, AddInstructionActivity.class);
        Bundle args = new Bundle();
        args.putParcelable(AddInstructionActivity.DATA_CURRENT_USER, currentUser);
        args.putParcelable(AddInstructionActivity.DATA_CURRENT_INSTRUCTION, currentInstruction);
        intent.putExtra(AddInstructionActivity.DATA, args);
        startActivityForResult(intent, EDIT_INSTRUCTION);
    }

    /**
     * On confirmation every image file of every item, original and rectified, is removed locally
     * and from storage, then the document is deleted and the activity finishes without waiting for
     * the deletion to complete.
     */
    private void deleteInstruction() {
        AlertDialog.Builder builder = new AlertDialog.Builder(InstructionDetailActivity.this);
        builder.setTitle("Delete Inspection");
        builder.setMessage("Are you sure you want to delete this inspection? Inspection items cannot be edited after submission.");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // delete
                for (InstructionItem instructionItem : currentInstruction.getInstructionItems().values()) {
                    for (InstructionItemImage instructionItemImage : instructionItem.getImages().values()) {
                        deleteImageFile(instructionItemImage.getImageName());
                        deleteImageFile(instructionItemImage.getRectifiedImageName());
                    }
                }

                deleteInstructionFromFS(currentInstruction);
                cleanup();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //cancel
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void addNewInstructionItem() {
        showEditInstructionItemDialog(null);
    }

    /**
     * The model is updated before the Firestore write so the totals written alongside the field
     * deletion already exclude the removed item.
     */
    private void deleteInstructionItem(final InstructionItem instructionItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(InstructionDetailActivity.this);
        builder.setTitle("Delete Inspection Item");
        builder.setMessage("Are you sure you want to delete this inspection item?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // delete
                for (InstructionItemImage instructionItemImage : instructionItem.getImages().values()) {
                    deleteImageFile(instructionItemImage.getImageName());
                    deleteImageFile(instructionItemImage.getRectifiedImageName());
                }
                currentInstruction.deleteInstructionItem(instructionItem.getKey());
                mAdapter.setInstructionItemList(currentInstruction.getInstructionItems());
                mAdapter.notifyDataSetChanged();
                deleteInstructionItemFromFS(instructionItem.getKey());
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //cancel
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A null item means a new item: the fields start from the draft values, and Done creates the
     * item and writes it with its order index. A non-null item is edited in place and written
     * without touching its order index.
     */
    public void showEditInstructionItemDialog(final InstructionItem instructionItem) {
        final boolean isNewItem = (instructionItem == null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_edit_instruction_item, null);
        builder.setView(dialogView);

        final TextInputEditText locationEditText = dialogView.findViewById(R.id.editTextLocation);
        final TextInputEditText descriptionEditText = dialogView.findViewById(R.id.editTextDescription);

        final RadioGroup typeRadioGroup = dialogView.findViewById(R.id.radioGroupType);
        RadioButton typeNCRadioBtn = dialogView.findViewById(R.id.radioButtonNonConformance);
        RadioButton typeComplyRadioBtn = dialogView.findViewById(R.id.radioButtonComply);

        final TextInputEditText actionEditText = dialogView.findViewById(R.id.editTextAction);

        // type 0: non-conformance, type 1: comply
        if (instructionItem != null) {
            locationEditText.setText(instructionItem.getLocation());
            descriptionEditText.setText(instructionItem.getDescription());
            if (instructionItem.getType() == InstructionItem.TYPE_NON_CONFORMANCE) {
                typeNCRadioBtn.setChecked(true);
            } else if (instructionItem.getType() == InstructionItem.TYPE_COMPLY) {
                typeComplyRadioBtn.setChecked(true);
            }
            actionEditText.setText(instructionItem.getAction());
        } else {
            locationEditText.setText(tmpLocation);
            descriptionEditText.setText(tmpDescription);
            if (tmpType == InstructionItem.TYPE_NON_CONFORMANCE) {
                typeNCRadioBtn.setChecked(true);
            } else if (tmpType == InstructionItem.TYPE_COMPLY) {
                typeComplyRadioBtn.setChecked(true);
            }
            actionEditText.setText(tmpAction);
        }


        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // verify
                String location = locationEditText.getText().toString().trim();
                String description = descriptionEditText.getText().toString().trim();
                String action = actionEditText.getText().toString().trim();
                // When neither radio button is checked the item defaults to non-conformance.
                int type = InstructionItem.TYPE_NON_CONFORMANCE;
                if (typeRadioGroup.getCheckedRadioButtonId() == R.id.radioButtonNonConformance) {
                    type = InstructionItem.TYPE_NON_CONFORMANCE;
                } else if (typeRadioGroup.getCheckedRadioButtonId() == R.id.radioButtonComply) {
                    type = InstructionItem.TYPE_COMPLY;
                }

                // Done is enabled only while the location field has text, but text of only spaces
                // passes that check and trims to empty here; the dialog then closes with an error
                // toast and nothing is saved.
                if (location.isEmpty()) {
                    MyUtil.getInstance().showToast(getApplicationContext(), "Error: Location not set");
                } else {
                    if (isNewItem) {
                        InstructionItem item = new InstructionItem();

                        item.setLocation(location);
                        item.setDescription(description);
                        item.setAction(action);
                        item.setType(type);

                        // The new item's key comes from the InstructionItem constructor, and that
                        // key is used both in the map and in the Firestore field path.
                        currentInstruction.addInstructionItem(item.getKey(), item);
                        mAdapter.setInstructionItemList(currentInstruction.getInstructionItems());

                        // Save item
                        saveInstructionItemDetails(item.getKey(), isNewItem);

                    } else {
                        instructionItem.setLocation(location);
                        instructionItem.setDescription(description);
                        instructionItem.setAction(action);
                        instructionItem.setType(type);

                        currentInstruction.setInstructionItem(instructionItem.getKey(), instructionItem);
                        mAdapter.updatetInstructionItemListItem(currentInstruction.getInstructionItem(instructionItem.getKey()));

                        // Save item
                        saveInstructionItemDetails(instructionItem.getKey(), isNewItem);
                    }

                    mAdapter.notifyDataSetChanged();
                    updateButtons();

                    // The draft is reset after a successful save, but tmpLocation is kept, so the
                    // next new item starts at the same location.
                    cleanTmpVariables();

                    // scroll down to the new item
                    if (isNewItem) {
                        // The 50 ms delay lets the RecyclerView lay out the new row before the
                        // page scrolls to the footer; scrolling at once would stop short of it.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mainScrollView.smoothScrollTo(0, footer.getTop());
                                footer.getParent().requestChildFocus(footer, footer);
                            }
                        }, 50);
                    }
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //cancel
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

        // The positive button exists only once the dialog is shown, so it can be disabled only
        // after show(); calling getButton earlier returns null.
        if (locationEditText.getText().toString().isEmpty()) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }

        locationEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only a new item's location is kept as a draft, so editing an existing item never
                // changes the remembered location.
                if (instructionItem == null) {
                    tmpLocation = editable.toString();
                }

                if (TextUtils.isEmpty(editable)) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });

        descriptionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                tmpDescription = editable.toString();
            }
        });

        actionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                tmpAction = editable.toString();
            }
        });

        typeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioButtonNonConformance) {
                    tmpType = InstructionItem.TYPE_NON_CONFORMANCE;
                } else if (checkedId == R.id.radioButtonComply) {
                    tmpType = InstructionItem.TYPE_COMPLY;
                }
            }
        });
    }

    /**
     * On confirmation the item becomes verified with the current user recorded as verifier, and
     * saveInstructionItemStatus writes the status, dates, totals and image approval fields.
     */
    private void showVerifyInstructionItemDialog(final InstructionItem instructionItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(InstructionDetailActivity.this);
        builder.setTitle("Verify Inspection Item");
        builder.setMessage("Are you sure you want to verify this inspection item? Status of this inspection item will be changed to verified. No further changes can be done after this step.");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentInstruction.setInstructionItemStatus(instructionItem.getKey(), InstructionItem.STATUS_VERIFIED, currentUser.getId(), currentUser.getFullName());
                mAdapter.updatetInstructionItemListItem(currentInstruction.getInstructionItem(instructionItem.getKey()));
                mAdapter.notifyDataSetChanged();
                saveInstructionItemStatus(instructionItem.getKey());
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //cancel
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Guards the rectify listing the same way submitAllInProgress guards submit-all; both flows
     * share submissionProgressDialog.
     */
    boolean submitRectifiedItemInProgress = false;
    ProgressDialog submissionProgressDialog;

    /**
     * Before a contractor submits a rectified item, storage is listed and only this item's
     * rectified images are checked. Any missing one blocks the submission; otherwise a
     * confirmation moves the item to rectified.
     */
    private void showRectifyInstructionItemDialog(final InstructionItem instructionItem) {
        if (submitRectifiedItemInProgress) {
            submissionProgressDialog.show();
            MyUtil.getInstance().showToast(this, "Submission in progress");
            return;
        }
        submitRectifiedItemInProgress = true;
        submissionProgressDialog.show();

        FirebaseStorage fbStorage = FirebaseStorage.getInstance();
        final String instructionImageUploadFolder = getResources().getString(R.string.fb_storage_instruction_image_folder) + "/" + currentInstruction.getInstructionId();
        StorageReference listFileRef = fbStorage.getReference().child(instructionImageUploadFolder);
        Log.d(TAG, "List file ref: " + listFileRef.toString());
        listFileRef.listAll()
                .addOnSuccessListener(new OnSuccessListener<ListResult>() {
                    @Override
                    public void onSuccess(ListResult listResult) {
                        submitRectifiedItemInProgress = false;
                        submissionProgressDialog.dismiss();

                        for (StorageReference prefix : listResult.getPrefixes()) {
                            Log.d(TAG, "List file prefix: " + prefix.toString());
                            // All the prefixes under listRef.
                            // You may call listAll() recursively on them.
                        }

                        Set<String> uploadedImageSet = new HashSet<>();

                        for (StorageReference item : listResult.getItems()) {
                            // All the items under listRef.
                            uploadedImageSet.add(item.getName());
                            Log.d(TAG, "List file item: " + item.getName());
                        }

                        HashMap<String, InstructionItemImage> imageHashMap = instructionItem.getImages();
                        ArrayList<InstructionItemImage> recommunicateImageList = new ArrayList<>();
                        // Only images with a rectified name are checked. For example, an item
                        // whose two images have rectified names r1 and r2, with only r1 in
                        // storage, collects the second image.
                        for (InstructionItemImage itemImage : imageHashMap.values()) {
                            if (itemImage.getRectifiedImageName() != null) {
                                if (!uploadedImageSet.contains(itemImage.getRectifiedImageName())) {
                                    Log.d(TAG, "List file: image not uploaded: " + itemImage.getRectifiedImageName());
                                    recommunicateImageList.add(itemImage);
                                }
                            }
                        }


                        if (recommunicateImageList.size() > 0) {
                            String message;

                            // only the creator of a rectified image can re-upload it
                            final ArrayList<String> reuploadImageNameListF = new ArrayList<>();
                            for (InstructionItemImage itemImage : recommunicateImageList) {
                                // Images without a recorded creator, or created by someone else,
                                // are not offered for re-upload, since their files are expected
                                // only on the creator's device.
                                if (itemImage.getRectifiedImageCreatorId() != null) {
                                    if (itemImage.getRectifiedImageCreatorId().equals(currentUser.getId())) {
                                        reuploadImageNameListF.add(itemImage.getRectifiedImageName());
                                    }
                                }
                            }

                            // With at least one image this user can re-upload, the dialog offers
                            // Yes and Cancel; otherwise it only informs and offers Close.
                            if (reuploadImageNameListF.size() > 0) {
                                message = reuploadImageNameListF.size() + " unsynced image(s) detected. Please try again after all images are uploaded.\n" +
                                        "Reupload unsynced images?";
                            } else {
                                message = "Unsynced images detected. Please try again after all images are uploaded.";
                            }

                            // error dialog
                            AlertDialog.Builder builder = new AlertDialog.Builder(InstructionDetailActivity.this);
                            builder.setTitle("Error submission");
                            builder.setMessage(message);

                            if (reuploadImageNameListF.size() > 0) {
                                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // upload
                                        for (String imageName : reuploadImageNameListF) {
                                            File localImage = new File(imageDir, imageName);
                                            if (!localImage.exists()) {
                                                showErrorDialog("Upload error! Image not found: " + imageName);
                                            } else {
                                                uploadLocalImageToFirebase(imageName, localImage.getAbsolutePath());
                                            }
                                        }
                                    }
                                });

                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //cancel
                                    }
                                });
                            } else {
                                builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //cancel
                                    }
                                });
                            }
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            // confirmation dialog
                            AlertDialog.Builder builder = new AlertDialog.Builder(InstructionDetailActivity.this);
                            builder.setTitle("Rectify Inspection Item");
                            builder.setMessage("Are you sure you want to submit this inspection item for verification? No further changes can be done after this step.");
                            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The item moves to rectified with the contractor recorded as
                                    // the rectifying user, then status, dates, totals and image
                                    // approval fields are written together.
                                    currentInstruction.setInstructionItemStatus(instructionItem.getKey(), InstructionItem.STATUS_RECTIFIED, currentUser.getId(), currentUser.getFullName());
                                    mAdapter.updatetInstructionItemListItem(currentInstruction.getInstructionItem(instructionItem.getKey()));
                                    mAdapter.notifyDataSetChanged();
                                    saveInstructionItemStatus(instructionItem.getKey());
                                }
                            });

                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //cancel
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        submitRectifiedItemInProgress = false;
                        submissionProgressDialog.dismiss();
                        Log.d(TAG, "List file: error");
                        MyUtil.getInstance().showToast(InstructionDetailActivity.this, "Error checking image upload status");
                    }
                });
    }

    /**
     * If any rectified image of the item is rejected, the only choice is to send the item back to
     * submitted for the contractor; otherwise the SHO can verify it.
     */
    private void showVerifyOrRejectInstructionItemDialog(final InstructionItem instructionItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(InstructionDetailActivity.this);

        if (instructionItem.hasRejectedRectifiedImage()) {
            builder.setTitle("Reject Inspection Item");
            builder.setMessage("Reject and re-submit inspection item to contractor for re-rectification.");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    currentInstruction.setInstructionItemStatus(instructionItem.getKey(), InstructionItem.STATUS_SUBMITTED, currentUser.getId(), currentUser.getFullName());
                    mAdapter.updatetInstructionItemListItem(currentInstruction.getInstructionItem(instructionItem.getKey()));
                    mAdapter.notifyDataSetChanged();
                    saveInstructionItemStatus(instructionItem.getKey());
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //cancel
                }
            });
        } else {
            builder.setTitle("Verify Inspection Item");
            builder.setMessage("Verify and approve this inspection item. Unchecked rectified images will be automatically approved");
            builder.setPositiveButton("Verify", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    currentInstruction.setInstructionItemStatus(instructionItem.getKey(), InstructionItem.STATUS_VERIFIED, currentUser.getId(), currentUser.getFullName());
                    mAdapter.updatetInstructionItemListItem(currentInstruction.getInstructionItem(instructionItem.getKey()));
                    mAdapter.notifyDataSetChanged();
                    saveInstructionItemStatus(instructionItem.getKey());
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //cancel
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same rejection rule as for verification. Without rejected images the inspector can close the
     * item or, through the neutral button, send it back to submitted.
     */
    private void showCloseInstructionItemDialog(final InstructionItem instructionItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(InstructionDetailActivity.this);

        if (instructionItem.hasRejectedRectifiedImage()) {
            builder.setTitle("Reject Inspection Item");
            builder.setMessage("Reject and re-submit inspection item to contractor for re-rectification.");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    currentInstruction.setInstructionItemStatus(instructionItem.getKey(), InstructionItem.STATUS_SUBMITTED, currentUser.getId(), currentUser.getFullName());
                    mAdapter.updatetInstructionItemListItem(currentInstruction.getInstructionItem(instructionItem.getKey()));
                    mAdapter.notifyDataSetChanged();
                    saveInstructionItemStatus(instructionItem.getKey());
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //cancel
                }
            });
        } else {
            builder.setTitle("Close or Reject Inspection Item");
            builder.setMessage("Approve or reject this inspection item? Unchecked rectified images will be automatically approved if item is closed");
            builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    currentInstruction.setInstructionItemStatus(instructionItem.getKey(), InstructionItem.STATUS_CLOSE, currentUser.getId(), currentUser.getFullName());
                    mAdapter.updatetInstructionItemListItem(currentInstruction.getInstructionItem(instructionItem.getKey()));
                    mAdapter.notifyDataSetChanged();
                    saveInstructionItemStatus(instructionItem.getKey());
                }
            });

            builder.setNeutralButton("Reject", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    currentInstruction.setInstructionItemStatus(instructionItem.getKey(), InstructionItem.STATUS_SUBMITTED, currentUser.getId(), currentUser.getFullName());
                    mAdapter.updatetInstructionItemListItem(currentInstruction.getInstructionItem(instructionItem.getKey()));
                    mAdapter.notifyDataSetChanged();
                    saveInstructionItemStatus(instructionItem.getKey());
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //cancel
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Used for every blocking message here; it only informs and changes no state.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(InstructionDetailActivity.this);
        builder.setTitle("Error");
        builder.setMessage(message);
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //cancel
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Deleting an instruction image also removes its rectified image, because the rectified image
     * belongs to the same entry; deleting only a rectified image keeps the instruction image.
     */
    private void deleteImage(final String instructionItemKey, final String imageKey, final int imageType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(InstructionDetailActivity.this);
        builder.setTitle("Delete Image");

        builder.setMessage("Are you sure you want to delete this image?");
        if (imageType == InstructionItemImage.IMAGE_TYPE_INSTRUCTION) {
            builder.setMessage("Are you sure you want to delete this image? WARNING: Existing rectified image will be deleted as well.");
        }

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The image entry is fetched before it is removed so both file names are still
                // available after removeImage.
                InstructionItemImage instructionItemImage = currentInstruction.getInstructionItem(instructionItemKey).getImage(imageKey);

                if (imageType == InstructionItemImage.IMAGE_TYPE_INSTRUCTION) {
                    // Delete rectified image
                    deleteImageFile(instructionItemImage.getRectifiedImageName());
                    // Remove references to rectified image
                    currentInstruction.getInstructionItem(instructionItemKey).getImage(imageKey).setRectifiedImageName(null);

                    // Remove this image reference
                    currentInstruction.getInstructionItem(instructionItemKey).removeImage(imageKey);
                    // delete image
                    deleteImageFile(instructionItemImage.getImageName());
                    // Save change to firebase
                    saveInstructionItemImageDetail(instructionItemKey, imageKey);
                } else if (imageType == InstructionItemImage.IMAGE_TYPE_INSTRUCTION_RECTIFIED) {
                    deleteImageFile(instructionItemImage.getRectifiedImageName());

                    // The approval is reset to unchecked so a retaken rectified image starts
                    // unreviewed. The creator and approval-user fields are left as they were and
                    // written back unchanged.
                    currentInstruction.getInstructionItem(instructionItemKey).getImage(imageKey).setRectifiedImageName(null);
                    currentInstruction.getInstructionItem(instructionItemKey).getImage(imageKey).setRectifiedImageApproval(InstructionItemImage.RECTIFIED_IMAGE_UNCHECKED);
                    // save change to firebase
                    saveInstructionItemRectifiedImageDetail(instructionItemKey, imageKey);
                }

                // Update
                mAdapter.updatetInstructionItemListItem(currentInstruction.getInstructionItem(instructionItemKey));
                mAdapter.notifyDataSetChanged();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //cancel
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only names the file and records its path; the file itself is created by the camera app
     * through the FileProvider URI. Names follow "<id head>_<yyyyMMdd_HHmmssS>.jpg", so two shots
     * within the same millisecond would share a name.
     */
    private File createImageFile() {
        // Create an image file name

        currentImageDate = new Date();
        String timeStamp = MyUtil.getInstance().convertDateToString("yyyyMMdd_HHmmssS", currentImageDate);
        currentImageName = currentInstruction.getInstructionIdHead() + "_" + timeStamp + ".jpg";

        File image = new File(imageDir, currentImageName);

        tmpPhotoPath = image.getAbsolutePath();

        return image;
    }

    /**
     * A null name returns false without touching storage. Otherwise the remote removal is
     * requested first, even if no local file exists, and true is returned only when a local file
     * existed and was deleted.
     */
    private boolean deleteImageFile(String imageFilename) {
        if (imageFilename == null) {
            return false;
        }

        removeRemoteImageFromFirebase(imageFilename);

        File image = new File(imageDir, imageFilename);
        if (image.exists()) {
            if (image.delete()) {
                return true;
            }
        }
        return false;
    }

    private void displayImage(final String currentInstructionItemKey, final String currentImageKey, final int currentImageType) {
        dispatchEditMarkIntent(currentInstructionItemKey, currentImageKey, currentImageType);
    }

    /**
     * The edit mode passed to the editor depends on item status, role and image type: the
     * inspector marks instruction images on open items; the contractor edits rectified images on
     * submitted items unless already approved; approvers review rectified images on rectified or
     * verified items. Every other combination opens the image view-only; for example, a contractor
     * tapping an approved rectified image gets the disabled mode.
     */
    private void dispatchEditMarkIntent(final String instructionItemKey, final String imageKey, final int imageType) {
        InstructionItemImage itemImage = currentInstruction.getInstructionItem(instructionItemKey).getImage(imageKey);

        // 0: view only, 1: standard edit, 2: rectified image upload, 3: rectified image acceptance
        int editMode = EditInstructionMarkActivity.IMAGE_EDIT_MODE_DISABLED;

        int itemStatus = currentInstruction.getInstructionItem(instructionItemKey).getStatus();

        // ITEM STATUS OPEN - EDIT ORIGINAL IMAGE
        if (itemStatus == InstructionItem.STATUS_OPEN
                && currentUserHasEditAccess()) {
            if (imageType == InstructionItemImage.IMAGE_TYPE_INSTRUCTION) {
                editMode = EditInstructionMarkActivity.IMAGE_EDIT_MODE_IMAGE_MARKER;
            }
        }

        // ITEM STATUS SUBMITTED - EDIT CONTRACTOR RECTIFIED IMAGE
        else if (itemStatus == InstructionItem.STATUS_SUBMITTED
                && currentUserHasEditRectifiedImageAccess()) {
            if (imageType == InstructionItemImage.IMAGE_TYPE_INSTRUCTION_RECTIFIED) {
                if (itemImage.getRectifiedImageApproval() == InstructionItemImage.RECTIFIED_IMAGE_APPROVED) {
                    editMode = EditInstructionMarkActivity.IMAGE_EDIT_MODE_DISABLED;
                } else {
                    editMode = EditInstructionMarkActivity.IMAGE_EDIT_MODE_RECTIFIED_IMAGE;
                }
            }
        }

        // ITEM STATUS RECTIFIED - EDIT SHO ACCEPTANCE OF CONTRACTOR'S RECTIFIED IMAGE
        else if (itemStatus == InstructionItem.STATUS_RECTIFIED
                && currentUserHasApproveRectifiedImageAccess()) {
            if (imageType == InstructionItemImage.IMAGE_TYPE_INSTRUCTION_RECTIFIED) {
                editMode = EditInstructionMarkActivity.IMAGE_EDIT_MODE_RECTIFIED_IMAGE_APPROVAL;
            }
        }

        // ITEM STATUS VERIFIED - EDIT MANAGER ACCEPTANCE OF SHO APPROVED RECTIFIED IMAGE
        else if (itemStatus == InstructionItem.STATUS_VERIFIED
                && currentUserHasApproveVerifiedImageAccess()) {
            if (imageType == InstructionItemImage.IMAGE_TYPE_INSTRUCTION_RECTIFIED) {
                editMode = EditInstructionMarkActivity.IMAGE_EDIT_MODE_RECTIFIED_IMAGE_APPROVAL;
            }
        }

        // The editor gets the whole image parcel plus the keys, and hands back the keys, the
        // edited image and the mode used, which onActivityResult relies on under EDIT_MARK.
        Intent intent = new Intent(this, EditInstructionMarkActivity.class);
        Bundle args = new Bundle();
        args.putParcelable("currentUser", currentUser);
        args.putString("instructionId", currentInstruction.getInstructionId());
        args.putString("itemKey", instructionItemKey);
        args.putString("imageKey", imageKey);
        args.putInt("itemImageType", imageType);
        args.putParcelable("itemImage", itemImage);
        args.putInt("editMode", editMode);
        intent.putExtra("data", args);
        startActivityForResult(intent, EDIT_MARK);
    }

    /**
     * When no app can take pictures the method returns without any message; createImageFile never
     * returns null, so its else branch does not run.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(this.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = createImageFile();
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Log.d(TAG, "photoFile: " + photoFile.getAbsolutePath());
                // FileProvider builds a content URI for the target file; the authority string must
                // match the provider declared for the app, or getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            } else {
                MyUtil.getInstance().showToast(this, "Error creating temporary image file. Please try again.");
            }
        }
    }

    /**
     * Wrapped in a chooser; the toast appears only if no app at all can handle the pick.
     */
    private void dispatchBrowsePictureIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try {
            startActivityForResult(Intent.createChooser(intent,
                    "Select image file"), REQUEST_BROWSE_IMAGE);
        } catch (ActivityNotFoundException ex) {
            MyUtil.getInstance().showToast(this, "Please install a File Manager.");
        }
    }

    /**
     * Landscape images are capped at 1920 px wide and portrait ones at 1080 px wide, keeping the
     * aspect ratio: 4000x3000 becomes 1920x1440, and 3000x4000 becomes 1080x1440. An image already
     * within its cap, such as 1000x800, returns true with the file left as it is on disk, rotation
     * included.
     */
    private boolean resizeAndRotateImage(String filePath, int imageRotation) {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        // A file that does not decode as an image is refused.
        if (bitmap == null) {
            return false;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int newWidth = 1920;
        if (height > width) {
            // newHeight = 1080
            newWidth = 1080;
        }

        if (width > newWidth) {
            // need resize
            int newHeight = height * newWidth / width;
            Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            if (imageRotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(imageRotation);
                scaleBitmap = Bitmap.createBitmap(scaleBitmap, 0, 0, scaleBitmap.getWidth(), scaleBitmap.getHeight(), matrix, true);
            }

            // The scaled and rotated bitmap is stored as JPEG at quality 70, replacing the
            // original file under the same path, so names in the model stay valid.
            scaleBitmap.compress(Bitmap.CompressFormat.JPEG, 70, bytes);

            File compressImg = new File(filePath);
            try {
                if (compressImg.exists()) {
                    compressImg.delete();
                }

                if (!compressImg.createNewFile()) {
                    MyUtil.getInstance().showToast(this, "Error saving image");
                    return false;
                }
                FileOutputStream fos = new FileOutputStream(compressImg);
                fos.write(bytes.toByteArray());
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    private int getImageOrientation(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        // 0: landscape, 1: portrait
        int orientation = InstructionItemImage.ORIENTATION_PORTRAIT;
        if (options.outWidth > options.outHeight) {
            orientation = InstructionItemImage.ORIENTATION_LANDSCAPE;
        }
        return orientation;
    }


    /**
     * Copies src into dst with a single channel transfer, removing any existing dst first.
     * Exceptions from the transfer itself are logged here and raised to the caller as an
     * IOException, as are those from opening or closing the channels.
     */
    private void copy(File src, File dst) throws IOException {
        dst.delete();
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = new FileOutputStream(dst).getChannel();
        try {
            try {
                long offset = 0;
                long length = inChannel.size();
                long bytesWritten = inChannel.transferTo(offset, length, outChannel);
            } catch (Exception e) {
                Log.d("Exception", e.toString());
                throw new IOException(e);
            }

        } finally {
            if (inChannel != null)
                inChannel.close();
            outChannel.close();
        }
    }

    /**
     * Every exit goes through here and always reports RESULT_OK with an empty bundle, so the
     * caller is told nothing about what changed and must reload on its own.
     */
    private void cleanup() {
        Bundle dataBundle = new Bundle();

        // Return data
        Intent intent = new Intent();
        intent.putExtras(dataBundle);

        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * Handle of the snapshot listener; isListenerSetup keeps a second call from registering
     * another one.
     */
    ListenerRegistration instructionListener;
    boolean isListenerSetup = false;

    /**
     * Any earlier registration is removed before a new one is added, so at most one listener
     * updates currentInstruction at a time.
     */
    private void setupFirestoreListener() {
        if (isListenerSetup) {
            return;
        }

        Log.d(TAG, "Setup firestore listeners");
        // remove
        removeFirestoreListener();

        isListenerSetup = true;
        DocumentReference docRef = db.collection(getResources().getString(R.string.fspath_instructions)).document(currentInstruction.getInstructionId());
        instructionListener = docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot,
                                @Nullable FirebaseFirestoreException e) {
                // A listen error is only logged; the screen keeps showing the last known
                // instruction.
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e);
                    return;
                }

                if (snapshot != null && snapshot.exists()) {
                    Log.d(TAG, "Current data: " + snapshot.getData());
                    // Change detection compares the string forms from objectToGson before and
                    // after the replacement. The new object always replaces currentInstruction,
                    // but access, header, menu, buttons and list are refreshed only when the
                    // strings differ, which skips redrawing when the snapshot echoes a local
                    // write.
                    String oldInstructionHashCode = MyUtil.getInstance().objectToGson(currentInstruction);
                    currentInstruction = snapshot.toObject(Instruction.class);
                    String currentInstructionHashCode = MyUtil.getInstance().objectToGson(currentInstruction);
                    Log.d(TAG, "DEVHASHCODE: old " + oldInstructionHashCode);
                    Log.d(TAG, "DEVHASHCODE: new " + currentInstructionHashCode);
                    Log.d(TAG, "DEVHASHCODE: " + currentInstructionHashCode.equals(oldInstructionHashCode));
                    // refresh only when the instruction has changed
                    if (!currentInstructionHashCode.equals(oldInstructionHashCode)) {
                        checkAccessPermission();
                        initData();
                        updateMenu();
                        updateButtons();
                        mAdapter.setInstructionItemList(currentInstruction.getInstructionItems());
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    Log.d(TAG, "Current data: null");
                    // For delete
                    cleanup();
                }
            }
        });
    }

    /**
     * Clearing the flag allows setupFirestoreListener to register again after a removal.
     */
    private void removeFirestoreListener() {
        if(instructionListener!=null) {
            instructionListener.remove();
        }
        isListenerSetup = false;
    }

    private void saveInstructionToFS(Instruction instruction) {
        if (instruction.getInstructionId() != null) {
            db.collection(getResources().getString(R.string.fspath_instructions))
                    .document(instruction.getInstructionId())
                    .set(instruction);
        }
    }

    /**
     * Dotted field paths update just the order index of each of the two moved items inside the
     * nested item map, leaving every other field of the document untouched.
     */
    private void saveInstructionItemOrderIdx(String instructionItem1Key, String instructionItem2Key) {
        InstructionItem item1 = currentInstruction.getInstructionItem(instructionItem1Key);
        InstructionItem item2 = currentInstruction.getInstructionItem(instructionItem2Key);

        Map<String, Object> updateMap = new HashMap<>();
        String returnPathFsfieldPrefix = "instructionItems." + instructionItem1Key + ".";
        updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_order_idx), item1.getOrderIdx());
        returnPathFsfieldPrefix = "instructionItems." + instructionItem2Key + ".";
        updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_order_idx), item2.getOrderIdx());

        db.collection(getResources().getString(R.string.fspath_instructions))
                .document(currentInstruction.getInstructionId())
                .update(updateMap)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "Updated instruction order idx: " + currentInstruction.getInstructionId());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "Error updating instruction: " + currentInstruction.getInstructionId(), e);
                    }
                });
    }

    /**
     * Writes the totals, one item's status fields and, for each of its images, the approval
     * fields, for example "instructionItems.<item key>.images.<image key>.rectifiedImageApproval".
     * updateMenu runs first so the rectified report entry already reflects the new totals.
     */
    private void saveInstructionItemStatus(String instructionItemKey) {
        updateMenu();
        Map<String, Object> updateMap = new HashMap<>();

        updateMap.put(getString(R.string.fsfield_instruction_total_items), currentInstruction.getTotalItems());
        updateMap.put(getString(R.string.fsfield_instruction_total_inprogress), currentInstruction.getTotalInProgress());
        updateMap.put(getString(R.string.fsfield_instruction_total_submitted), currentInstruction.getTotalSubmitted());
        updateMap.put(getString(R.string.fsfield_instruction_total_rectified), currentInstruction.getTotalRectified());
        updateMap.put(getString(R.string.fsfield_instruction_total_verified), currentInstruction.getTotalVerified());
        updateMap.put(getString(R.string.fsfield_instruction_total_closed), currentInstruction.getTotalClosed());

        InstructionItem instructionItem = currentInstruction.getInstructionItem(instructionItemKey);

        String returnPathFsfieldPrefix = "instructionItems." + instructionItemKey + ".";

        updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_status), instructionItem.getStatus());
        updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_date_created), instructionItem.getDateCreated());
        updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_date_rectified), instructionItem.getDateRectified());
        updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_date_submitted), instructionItem.getDateSubmitted());
        updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_date_verified), instructionItem.getDateVerified());
        updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_date_closed), instructionItem.getDateClosed());
        updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_rectified_user_id), instructionItem.getRectifiedUserId());
        updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_rectified_user_name), instructionItem.getRectifiedUserName());
        updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_verified_user_id), instructionItem.getVerifiedUserId());
        updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_verified_user_name), instructionItem.getVerifiedUserName());
        // images

        HashMap<String, InstructionItemImage> itemImageHashMap = instructionItem.getImages();
        for (Map.Entry<String, InstructionItemImage> entry : itemImageHashMap.entrySet()) {
            returnPathFsfieldPrefix = "instructionItems." + instructionItemKey + "." + "images" + ".";
            updateMap.put(returnPathFsfieldPrefix + entry.getKey() + "." + "rectifiedImageApproval", entry.getValue().getRectifiedImageApproval());
            updateMap.put(returnPathFsfieldPrefix + entry.getKey() + "." + "rectifiedImageApprovalUserId", entry.getValue().getRectifiedImageApprovalUserId());
            updateMap.put(returnPathFsfieldPrefix + entry.getKey() + "." + "rectifiedImageApprovalUserName", entry.getValue().getRectifiedImageApprovalUserName());
            updateMap.put(returnPathFsfieldPrefix + entry.getKey() + "." + "rectifiedImageDateApproved", entry.getValue().getRectifiedImageDateApproved());
        }

        db.collection(getResources().getString(R.string.fspath_instructions))
                .document(currentInstruction.getInstructionId())
                .update(updateMap)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "Updated all instruction item status: " + currentInstruction.getInstructionId());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "Error updating all instruction item status: " + currentInstruction.getInstructionId(), e);
                    }
                });
    }

    /**
     * Used after submitAll: writes the totals plus the status and dates of every item in one
     * update, so the document never holds some items submitted and others not from this action.
     */
    private void saveInstructionItemAllStatus() {
        Map<String, Object> updateMap = new HashMap<>();

        updateMap.put(getString(R.string.fsfield_instruction_total_items), currentInstruction.getTotalItems());
        updateMap.put(getString(R.string.fsfield_instruction_total_inprogress), currentInstruction.getTotalInProgress());
        updateMap.put(getString(R.string.fsfield_instruction_total_submitted), currentInstruction.getTotalSubmitted());
        updateMap.put(getString(R.string.fsfield_instruction_total_rectified), currentInstruction.getTotalRectified());
        updateMap.put(getString(R.string.fsfield_instruction_total_verified), currentInstruction.getTotalVerified());
        updateMap.put(getString(R.string.fsfield_instruction_total_closed), currentInstruction.getTotalClosed());

        String returnPathFsfieldPrefix;
        for (Map.Entry<String, InstructionItem> entry : currentInstruction.getInstructionItems().entrySet()) {
            returnPathFsfieldPrefix = "instructionItems" + "." + entry.getKey() + ".";
            updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_status), entry.getValue().getStatus());
            updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_date_created), entry.getValue().getDateCreated());
            updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_date_rectified), entry.getValue().getDateRectified());
            updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_date_submitted), entry.getValue().getDateSubmitted());
            updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_date_verified), entry.getValue().getDateVerified());
            updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_date_closed), entry.getValue().getDateClosed());
        }

        db.collection(getResources().getString(R.string.fspath_instructions))
                .document(currentInstruction.getInstructionId())
                .update(updateMap)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "Updated all instruction item status: " + currentInstruction.getInstructionId());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "Error updating all instruction item status: " + currentInstruction.getInstructionId(), e);
                    }
                });
    }

    /**
     * Writes the totals and one item's editable fields; the order index is included only for new
     * items, so editing an item never disturbs the order set by moves.
     */
    private void saveInstructionItemDetails(String instructionItemKey, boolean includeOrderIdx) {
        InstructionItem instructionItem = currentInstruction.getInstructionItem(instructionItemKey);

        Map<String, Object> updateMap = new HashMap<>();

        String returnPathFsfieldPrefix = "instructionItems" + "." + instructionItemKey + ".";

        updateMap.put(getString(R.string.fsfield_instruction_total_items), currentInstruction.getTotalItems());
        updateMap.put(getString(R.string.fsfield_instruction_total_inprogress), currentInstruction.getTotalInProgress());
        updateMap.put(getString(R.string.fsfield_instruction_total_submitted), currentInstruction.getTotalSubmitted());
        updateMap.put(getString(R.string.fsfield_instruction_total_rectified), currentInstruction.getTotalRectified());
        updateMap.put(getString(R.string.fsfield_instruction_total_verified), currentInstruction.getTotalVerified());
        updateMap.put(getString(R.string.fsfield_instruction_total_closed), currentInstruction.getTotalClosed());

        updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_location), instructionItem.getLocation());
        updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_description), instructionItem.getDescription());
        updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_status), instructionItem.getStatus());
        updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_compliance), instructionItem.getType());
        updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_action), instructionItem.getAction());
        updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_date_created), instructionItem.getDateCreated());
        updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_date_rectified), instructionItem.getDateRectified());
        updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_date_submitted), instructionItem.getDateSubmitted());
        updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_date_verified), instructionItem.getDateVerified());
        updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_date_closed), instructionItem.getDateClosed());

        if (includeOrderIdx) {
            updateMap.put(returnPathFsfieldPrefix + getString(R.string.fsfield_instruction_item_order_idx), instructionItem.getOrderIdx());
        }

        Log.d(TAG, "DEV: item key: " + returnPathFsfieldPrefix);
        Log.d(TAG, "DEV: item details: " + updateMap.toString());


        db.collection(getResources().getString(R.string.fspath_instructions))
                .document(currentInstruction.getInstructionId())
                .update(updateMap)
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
    }

    /**
     * The whole image entry is written or, when the slot is empty, removed with a field delete;
     * this covers adding, marking and deleting an instruction image.
     */
    private void saveInstructionItemImageDetail(String instructionItemKey, String imageKey) {
        InstructionItem instructionItem = currentInstruction.getInstructionItem(instructionItemKey);

        Map<String, Object> updateMap = new HashMap<>();

        InstructionItemImage instructionItemImage = instructionItem.getImage(imageKey);
        String returnPathFsfieldPrefix = "instructionItems" + "." + instructionItemKey + "." + "images" + "." + imageKey;

        if (instructionItemImage == null) {
            updateMap.put(returnPathFsfieldPrefix, FieldValue.delete());
        } else {
            updateMap.put(returnPathFsfieldPrefix, instructionItemImage);
        }

        db.collection(getResources().getString(R.string.fspath_instructions))
                .document(currentInstruction.getInstructionId())
                .update(updateMap)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "Updated instruction item image detail: " + currentInstruction.getInstructionId());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "Error updating instructionitem image detail: " + currentInstruction.getInstructionId(), e);
                    }
                });
    }

    /**
     * Writes only the rectified fields of one image, so the instruction image's own name and marks
     * stay as they are on the document.
     */
    private void saveInstructionItemRectifiedImageDetail(String instructionItemKey, String imageKey) {
        InstructionItem instructionItem = currentInstruction.getInstructionItem(instructionItemKey);

        Map<String, Object> updateMap = new HashMap<>();

        InstructionItemImage instructionItemImage = instructionItem.getImage(imageKey);
        String returnPathFsfieldPrefix = "instructionItems" + "." + instructionItemKey + "." + "images" + "." + imageKey + ".";

        updateMap.put(returnPathFsfieldPrefix + "rectifiedImageName", instructionItemImage.getRectifiedImageName());
        updateMap.put(returnPathFsfieldPrefix + "rectifiedImageRemarks", instructionItemImage.getRectifiedImageRemarks());
        updateMap.put(returnPathFsfieldPrefix + "rectifiedImageApproval", instructionItemImage.getRectifiedImageApproval());
        updateMap.put(returnPathFsfieldPrefix + "rectifiedImageCreatorId", instructionItemImage.getRectifiedImageCreatorId());
        updateMap.put(returnPathFsfieldPrefix + "rectifiedImageCreatorName", instructionItemImage.getRectifiedImageCreatorName());
        updateMap.put(returnPathFsfieldPrefix + "rectifiedImageDateCreated", instructionItemImage.getRectifiedImageDateCreated());
        updateMap.put(returnPathFsfieldPrefix + "rectifiedImageApprovalUserId", instructionItemImage.getRectifiedImageApprovalUserId());
        updateMap.put(returnPathFsfieldPrefix + "rectifiedImageApprovalUserName", instructionItemImage.getRectifiedImageApprovalUserName());
        updateMap.put(returnPathFsfieldPrefix + "rectifiedImageDateApproved", instructionItemImage.getRectifiedImageDateApproved());

        db.collection(getResources().getString(R.string.fspath_instructions))
                .document(currentInstruction.getInstructionId())
                .update(updateMap)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "Updated instruction item image detail: " + currentInstruction.getInstructionId());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "Error updating instructionitem image detail: " + currentInstruction.getInstructionId(), e);
                    }
                });
    }

    /**
     * Writes only the four approval fields, the subset an approver changes in the editor.
     */
    private void saveInstructionItemRectifiedImageApprovalDetail(String instructionItemKey, String imageKey) {
        InstructionItem instructionItem = currentInstruction.getInstructionItem(instructionItemKey);

        Map<String, Object> updateMap = new HashMap<>();

        InstructionItemImage instructionItemImage = instructionItem.getImage(imageKey);
        String returnPathFsfieldPrefix = "instructionItems" + "." + instructionItemKey + "." + "images" + "." + imageKey + ".";

        updateMap.put(returnPathFsfieldPrefix + "rectifiedImageApproval", instructionItemImage.getRectifiedImageApproval());
        updateMap.put(returnPathFsfieldPrefix + "rectifiedImageApprovalUserId", instructionItemImage.getRectifiedImageApprovalUserId());
        updateMap.put(returnPathFsfieldPrefix + "rectifiedImageApprovalUserName", instructionItemImage.getRectifiedImageApprovalUserName());
        updateMap.put(returnPathFsfieldPrefix + "rectifiedImageDateApproved", instructionItemImage.getRectifiedImageDateApproved());


        db.collection(getResources().getString(R.string.fspath_instructions))
                .document(currentInstruction.getInstructionId())
                .update(updateMap)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "Updated instruction item image approval detail: " + currentInstruction.getInstructionId());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "Error updating instructionitem image approval detail: " + currentInstruction.getInstructionId(), e);
                    }
                });
    }

    private void saveInstructionPdfDetails() {
        Map<String, Object> updateMap = new HashMap<>();

        updateMap.put(getString(R.string.fsfield_instruction_report_filename), currentInstruction.getReportFilename());
        updateMap.put(getString(R.string.fsfield_instruction_report_generated_date), currentInstruction.getReportDateGenerated());

        db.collection(getResources().getString(R.string.fspath_instructions))
                .document(currentInstruction.getInstructionId())
                .update(updateMap)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "Updated instruction report detail: " + currentInstruction.getInstructionId());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "Error updating instruction report detail: " + currentInstruction.getInstructionId(), e);
                    }
                });
    }

    /**
     * The totals are read from the model after the item was removed from it, and the item's whole
     * entry is removed from the nested map in the same update.
     */
    private void deleteInstructionItemFromFS(String instructionItemKey) {
        Map<String, Object> updateMap = new HashMap<>();

        updateMap.put(getString(R.string.fsfield_instruction_total_items), currentInstruction.getTotalItems());
        updateMap.put(getString(R.string.fsfield_instruction_total_inprogress), currentInstruction.getTotalInProgress());
        updateMap.put(getString(R.string.fsfield_instruction_total_submitted), currentInstruction.getTotalSubmitted());
        updateMap.put(getString(R.string.fsfield_instruction_total_rectified), currentInstruction.getTotalRectified());
        updateMap.put(getString(R.string.fsfield_instruction_total_verified), currentInstruction.getTotalVerified());
        updateMap.put(getString(R.string.fsfield_instruction_total_closed), currentInstruction.getTotalClosed());

        updateMap.put("instructionItems" + "." + instructionItemKey, FieldValue.delete());

        db.collection(getResources().getString(R.string.fspath_instructions))
                .document(currentInstruction.getInstructionId())
                .update(updateMap)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "Deleted instruction item : " + instructionItemKey);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "Error Deleting instruction item : " + instructionItemKey, e);
                    }
                });
    }

    /**
     * A null id means the instruction was never stored, so nothing is sent. The snapshot listener
     * sees the deletion as a missing document.
     */
    private void deleteInstructionFromFS(Instruction instruction) {
        if (instruction.getInstructionId() != null) {
            db.collection(getResources().getString(R.string.fspath_instructions))
                    .document(instruction.getInstructionId())
                    .delete()
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d(TAG, "DocumentSnapshot successfully deleted!");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.w(TAG, "Error deleting document", e);
                        }
                    });
        }
    }

    /**
     * The upload itself is not done here: a local broadcast carries the instruction id, file name
     * and path to whatever receiver handles uploads.
     */
    public void uploadLocalImageToFirebase(String localImageName, String localImagePath) {
        sendUploadImageBroadcast(currentInstruction.getInstructionId(), localImageName, localImagePath);
    }

    /**
     * Removal is both broadcast and done directly in storage under the instruction's image folder;
     * success shows a toast, failure is silent.
     */
    public void removeRemoteImageFromFirebase(String imageName) {
        sendRemoveImageBroadcast(currentInstruction.getInstructionId(), imageName);

        FirebaseStorage fbStorage = FirebaseStorage.getInstance();
        StorageReference storageRef = fbStorage.getReference();

        String instructionImageUploadFolder = getResources().getString(R.string.fb_storage_instruction_image_folder) + "/" + currentInstruction.getInstructionId();
        StorageReference imageRef = storageRef.child(instructionImageUploadFolder + "/" + imageName);

        imageRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                MyUtil.getInstance().showToast(getApplicationContext(), "Remote image deleted: " + imageName);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
            }
        });
    }

    /**
     * Both broadcasts tag the image as an instruction image so a shared receiver can tell it apart
     * from other image types.
     */
    private void sendUploadImageBroadcast(String inspectionId, String imageName, String imagePath) {
        Intent broadcastIntent = new Intent("com.velritix.ehs.upload_image");
        broadcastIntent.putExtra("inspectionType", ImageEntry.IMAGE_TYPE_INSTRUCTION);
        broadcastIntent.putExtra("inspectionId", inspectionId);
        broadcastIntent.putExtra("imageName", imageName);
        broadcastIntent.putExtra("imagePath", imagePath);
        LocalBroadcastManager.getInstance(InstructionDetailActivity.this).sendBroadcast(broadcastIntent);
    }

    private void sendRemoveImageBroadcast(String inspectionId, String imageName) {
        Intent broadcastIntent = new Intent("com.velritix.ehs.remove_image");
        broadcastIntent.putExtra("inspectionType", ImageEntry.IMAGE_TYPE_INSTRUCTION);
        broadcastIntent.putExtra("inspectionId", inspectionId);
        broadcastIntent.putExtra("imageName", imageName);
        LocalBroadcastManager.getInstance(InstructionDetailActivity.this).sendBroadcast(broadcastIntent);
    }

    /**
     * tmpLocation is left out on purpose here so that the location carries over to the next new
     * item.
     */
    private void cleanTmpVariables() {
        tmpDescription = "";
        tmpType = InstructionItem.TYPE_NON_CONFORMANCE;
        tmpAction = "";
    }

    /*
     * PDF
     * */
    ProgressDialog progressDialog;
    private static final String PDF_MIME_TYPE = "application/pdf";
    private static final String HTML_MIME_TYPE = "text/html";

    /**
     * The filename falls back to "<instruction id>.pdf" when none is stored; the URL and
     * generation date are passed on so PDFTools can open the report.
     */
    private void downloadPdf() {
        String filename = currentInstruction.getInstructionId() + ".pdf";
        if (currentInstruction.getReportFilename() != null) {
            filename = currentInstruction.getReportFilename();
        }
        // The rectified report is opened with the same PDF type as the instruction report; only
        // the URL, filename and date differ.
        PDFTools.showPDFUrl(this, PDFTools.PDF_TYPE_INSTRUCTION, currentInstruction.getReportUrl(), filename,
                currentInstruction.getReportDateGenerated());
    }

    private void downloadRectifiedPdf() {
        String filename = currentInstruction.getInstructionId() + ".pdf";
        if (currentInstruction.getRectifiedReportFilename() != null) {
            filename = currentInstruction.getRectifiedReportFilename();
        }
        PDFTools.showPDFUrl(this, PDFTools.PDF_TYPE_INSTRUCTION, currentInstruction.getRectifiedReportUrl(), filename,
                currentInstruction.getRectifiedReportDateGenerated());
    }

    /**
     * Guards the storage listing before report generation, so repeated taps only reshow
     * progressDialog.
     */
    boolean checkReportImagesInProgress = false;
    /**
     * Report generation needs every item to have an image, at least one item, and all referenced
     * images present in storage; only then does generateReportStep2 run.
     */
    private void generateReportStep1(final int reportType) {
        // Verify images
        if (!currentInstruction.allItemHasImage()) {
            showErrorDialog("One or more items contain no images. Please add at least one image before generating report");
            return;
        }

        if(currentInstruction.getInstructionItems().size()==0) {
            showErrorDialog("Please add one or more instruction item generating report");
            return;
        }

        if (checkReportImagesInProgress) {
            progressDialog.show();
            return;
        }
        checkReportImagesInProgress = true;
        progressDialog.show();

        FirebaseStorage fbStorage = FirebaseStorage.getInstance();
        final String instructionImageUploadFolder = getResources().getString(R.string.fb_storage_instruction_image_folder) + "/" + currentInstruction.getInstructionId();
        StorageReference listFileRef = fbStorage.getReference().child(instructionImageUploadFolder);
        Log.d(TAG, "List file ref: " + listFileRef.toString());
        listFileRef.listAll()
                .addOnSuccessListener(new OnSuccessListener<ListResult>() {
                    @Override
                    public void onSuccess(ListResult listResult) {
                        checkReportImagesInProgress = false;
                        progressDialog.dismiss();

                        for (StorageReference prefix : listResult.getPrefixes()) {
                            Log.d(TAG, "List file prefix: " + prefix.toString());
                            // All the prefixes under listRef.
                            // You may call listAll() recursively on them.
                        }

                        Set<String> uploadedImageSet = new HashSet<>();

                        for (StorageReference item : listResult.getItems()) {
                            // All the items under listRef.
                            uploadedImageSet.add(item.getName());
                            Log.d(TAG, "List file item: " + item.getName());
                        }

                        final ArrayList<String> localImageList = currentInstruction.getImageList();
                        final ArrayList<String> reuploadImageNameListF = new ArrayList<>();
                        for (String localImageName : localImageList) {
                            if (!uploadedImageSet.contains(localImageName)) {
                                Log.d(TAG, "List file: image not uploaded: " + localImageName);
                                reuploadImageNameListF.add(localImageName);
                            }
                        }

                        if (reuploadImageNameListF.size() > 0) {
                            // error dialog
                            AlertDialog.Builder builder = new AlertDialog.Builder(InstructionDetailActivity.this);
                            builder.setTitle("Error generating report");
                            // Only the inspector is offered the re-upload, since the missing files
                            // are expected on their device; any other user is told to contact the
                            // inspector by name.
                            if (currentInstruction.getInspectorId().equals(currentUser.getId())) {
                                builder.setMessage(reuploadImageNameListF.size() + " unsynced image(s) detected. Please try again after all images are uploaded.\n" +
                                        "Reupload unsynced images?");
                                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // upload
                                        for (String imageName : reuploadImageNameListF) {
                                            File localImage = new File(imageDir, imageName);
                                            if (!localImage.exists()) {
                                                showErrorDialog("Upload error! Image not found: " + imageName);
                                            } else {
                                                uploadLocalImageToFirebase(imageName, localImage.getAbsolutePath());
                                            }
                                        }
                                    }
                                });

                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //cancel
                                    }
                                });
                            } else {
                                builder.setMessage("Missing inspection images detected. To resolve this issue, please contact inspection creator:\n" +
                                        currentInstruction.getInspectorName());
                                builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //cancel
                                    }
                                });
                            }

                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            generateReportStep2(reportType);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        checkReportImagesInProgress = false;
                        progressDialog.dismiss();
                        Log.d(TAG, "List file: error");
                        MyUtil.getInstance().showToast(InstructionDetailActivity.this, "Error checking image upload status");
                    }
                });
    }

    /**
     * A report already exists when its URL is set or when its filename equals the waiting-status
     * string. In that case the user confirms before regenerating; otherwise the request is made at
     * once. For example, a rectified report with a URL asks first, while an instruction with no
     * report fields requests straight away.
     */
    private void generateReportStep2(final int reportType) {
        boolean inprogressDialog = false;
        if (reportType == REPORT_TYPE_INSTRUCTION && (currentInstruction.getReportUrl() != null
                || (currentInstruction.getReportFilename() != null && currentInstruction.getReportFilename().equals(getString(R.string.text_report_generation_status_waiting))))) {
            inprogressDialog = true;
        } else if (reportType == REPORT_TYPE_RECTIFIED && (currentInstruction.getRectifiedReportUrl() != null
                || (currentInstruction.getRectifiedReportFilename() != null && currentInstruction.getRectifiedReportFilename().equals(getString(R.string.text_report_generation_status_waiting))))) {
            inprogressDialog = true;
        }

        if (inprogressDialog) {
            String reportFilename = null;
            if (reportType == REPORT_TYPE_INSTRUCTION) {
                reportFilename = currentInstruction.getReportFilename();
            }
            if (reportType == REPORT_TYPE_RECTIFIED) {
                reportFilename = currentInstruction.getRectifiedReportFilename();
            }
            // With no stored name the report was opened as "<instructionId>.pdf", as in downloadPdf.
            if (reportFilename == null) {
                reportFilename = currentInstruction.getInstructionId();
            }
            // A stored name without ".pdf" gets it appended, so with no name at all the cached
            // file looked up is "<instruction id>.pdf".
            if (reportFilename != null && !reportFilename.endsWith(".pdf")) {
                reportFilename += ".pdf";
            }
            final File reportFile = new File(reportDir, reportFilename);
            String dialogTitle = "Generate report";
            if (reportType == REPORT_TYPE_RECTIFIED) {
                dialogTitle = "Generate rectified report";
            }

            if (reportFile.exists()) {
                dialogTitle = "Report Exists";
            }

            String dialogMessage = "Do you want to regenerate report? This action will overwrite existing report.";
            // The in-queue wording is used when either report's filename holds the waiting-status
            // string, whichever report type was asked for.
            if ((currentInstruction.getReportFilename() != null && currentInstruction.getReportFilename().equals(getString(R.string.text_report_generation_status_waiting)))
                    || (currentInstruction.getRectifiedReportFilename() != null && currentInstruction.getRectifiedReportFilename().equals(getString(R.string.text_report_generation_status_waiting)))) {
                dialogTitle = "Report Generation in progress";
                dialogMessage = "Report generation in process queue. Are you sure you want to regenerate report?";
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(InstructionDetailActivity.this);
            builder.setTitle(dialogTitle);
            builder.setMessage(dialogMessage);
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // process
                    deleteLocalFile(reportFile.getAbsolutePath());
                    if (reportType == REPORT_TYPE_INSTRUCTION) {
                        db.collection(getString(R.string.fspath_controls))
                                .document(getString(R.string.fspath_controls_instruction_reports))
                                .update(getString(R.string.fsfield_generateStatus), currentInstruction.getInstructionId());
                    } else if (reportType == REPORT_TYPE_RECTIFIED) {
                        db.collection(getString(R.string.fspath_controls))
                                .document(getString(R.string.fspath_controls_instruction_rectified_reports))
                                .update(getString(R.string.fsfield_generateStatus), currentInstruction.getInstructionId());
                    }
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //cancel
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // With no existing report the request is written without asking; when report fields
            // later change on the instruction document, the snapshot listener redraws them through
            // initData.
            if (reportType == REPORT_TYPE_INSTRUCTION) {
                db.collection(getString(R.string.fspath_controls))
                        .document(getString(R.string.fspath_controls_instruction_reports))
                        .update(getString(R.string.fsfield_generateStatus), currentInstruction.getInstructionId());
            } else if (reportType == REPORT_TYPE_RECTIFIED) {
                db.collection(getString(R.string.fspath_controls))
                        .document(getString(R.string.fspath_controls_instruction_rectified_reports))
                        .update(getString(R.string.fsfield_generateStatus), currentInstruction.getInstructionId());
            }
        }
    }

    /**
     * Returns true for any non-null path, whether or not a file existed or was deleted; false only
     * for a null path.
     */
    private boolean deleteLocalFile(String filePath) {
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            return true;
        }
        return false;
    }
}
