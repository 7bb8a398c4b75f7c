/*
 * Shows one instruction image, or the rectified photo taken for it, and lets the user mark it up,
 * write remarks on it, or approve or reject it, depending on the mode passed in. onCreate unpacks
 * the caller's bundle, picks the file name and any stored ellipse, and shows only the controls
 * that the mode allows. checkImageReady loads the file from local storage, or downloads it from
 * Firebase Storage first, and then hands it to initialiseImage. Click handlers change the shared
 * InstructionItemImage and the drawing view. saveMark returns the item with RESULT_OK, while
 * cleanUp leaves with RESULT_CANCELED.
 */
package com.velritix.ehs.activity.instruction;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.velritix.ehs.R;
import com.velritix.ehs.other.AdvanceDrawCircleView;
import com.velritix.ehs.other.MyUtil;
import com.velritix.ehs.other.User;
import com.velritix.ehs.other.instruction.InstructionItemImage;

import java.io.File;

/**
 * One InstructionItemImage travels through the whole screen: it arrives in the intent bundle, is
 * changed by the save and approval handlers, and goes back to the caller in the result.
 */
public class EditInstructionMarkActivity extends AppCompatActivity {
    private static final String TAG = EditInstructionMarkActivity.class.getSimpleName();

    /**
     * Incoming values are read from a Bundle nested under this key. The result Intent built by
     * saveMark puts the same key names directly on the Intent instead.
     */
    public static final String DATA = "data";
    public static final String DATA_CURRENT_USER = "currentUser"; //Current user
    public static final String DATA_INSTRUCTION_ID = "instructionId"; //Instruction ID
    public static final String DATA_ITEM_KEY = "itemKey"; // Instruction item key
    public static final String DATA_IMAGE_KEY = "imageKey"; // Instruction image key
    public static final String DATA_ITEM_IMAGE = "itemImage"; // Instruction Item Image
    public static final String DATA_IMAGE_EDIT_MODE = "editMode"; // Instruction Item Image Edit Mode
    public static final String DATA_ITEM_IMAGE_TYPE = "itemImageType"; //Instruction Item Image type

    /**
     * The mode decides the controls. 0 hides Save. 1 shows the drawing buttons and enables editing
     * in the view. 2 shows the editable remarks box. 3 shows the approve and reject buttons.
     */
    public static final int IMAGE_EDIT_MODE_DISABLED = 0;
    public static final int IMAGE_EDIT_MODE_IMAGE_MARKER = 1;
    public static final int IMAGE_EDIT_MODE_RECTIFIED_IMAGE = 2;
    public static final int IMAGE_EDIT_MODE_RECTIFIED_IMAGE_APPROVAL = 3;

    private int imageEditMode = IMAGE_EDIT_MODE_DISABLED;

    private User currentUser;
    private String instructionId;  //Unique instruction id
    private String itemKey; //Instruction item key
    private String imageKey; //Instruction image key
    /**
     * Chooses which file name is read from the item and whether stored marks are loaded and drawn.
     */
    private int imageType = InstructionItemImage.IMAGE_TYPE_INSTRUCTION;

    ProgressDialog downloadProgressDialog;
    private String imageName; //Name of image file
    private String imageFolder; //Name of parent folder
    MenuItem saveMenu;

    LinearLayout layoutControlButtons;

    ImageView ellipseMark;
    ImageView arrowMark;
    ImageView tickMark;
    ImageView crossMark;
    ImageView textMark;
    TextView imageNameText;
    TextView resetMark;
    AdvanceDrawCircleView imageView;

    LinearLayout rectifiedImageRemarksTextLayout;
    TextView rectifiedImageRemarksText;
    LinearLayout rectifiedImageEditTextLayout;
    TextInputEditText rectifiedImageRemarksEditText;

    ImageView rectifiedImageWaitingApprovalMark;
    ImageView rectifiedImageRejectMark;
    ImageView rectifiedImageApproveMark;

    RelativeLayout layoutApprovalButtons;
    ImageView rectifiedImageRejectButton;
    ImageView rectifiedImageApproveButton;

    TextInputLayout imageTextLayout; //Layout of textbox
    TextInputEditText imageText; //text input

    /**
     * Holds the drawing mode chosen by the most recent mark-button tap, and is kept in step with
     * the view's own mode.
     */
    private int editMode = AdvanceDrawCircleView.EDIT_MODE_NA;
    private InstructionItemImage instructionItemImage; //Instruction item image data class
    /**
     * Copied from the item only for instruction images. A value of zero in x, y, Rx or Ry counts
     * as no ellipse when initialiseImage draws.
     */
    private float markX = 0;
    private float markY = 0;
    private float markRx = 0;
    private float markRy = 0;
    private float markAngle = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_instruction_mark);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getColor(R.color.instructionColor)));
        }
        setStatusBarColor(R.color.instructionColor);

        Intent receivedIntent = getIntent();
        // If the caller sent no bundle, every field keeps its default and the item stays null.
        Bundle data = receivedIntent.getBundleExtra(DATA);
        if(data!=null) {
            currentUser = data.getParcelable(DATA_CURRENT_USER);
            instructionId = data.getString(DATA_INSTRUCTION_ID);
            itemKey = data.getString(DATA_ITEM_KEY);
            imageKey = data.getString(DATA_IMAGE_KEY);
            // Bundle.getInt returns 0 for a missing key, so these two reads replace the field
            // defaults whenever a bundle exists.
            imageType = data.getInt(DATA_ITEM_IMAGE_TYPE);
            instructionItemImage = data.getParcelable(DATA_ITEM_IMAGE);
            imageEditMode = data.getInt(DATA_IMAGE_EDIT_MODE);

            // The local cache folder sits under external storage, built from three string
            // resources. Local and downloaded files share the path imageFolder/imageName.
            imageFolder = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+ getString(R.string.local_parent_folder) + File.separator + getString(R.string.local_image_folder) + File.separator + getString(R.string.local_instruction_folder);
            Log.d(TAG,"dispatchEditMarkIntent: " + imageType);
            // An instruction image brings its ellipse geometry with it. A rectified image uses a
            // separate file name, and its mark values stay 0.
            if(imageType==InstructionItemImage.IMAGE_TYPE_INSTRUCTION) {
                imageName = instructionItemImage.getImageName();
                markX = instructionItemImage.getEllipseX();
                markY = instructionItemImage.getEllipseY();
                markRx = instructionItemImage.getEllipseRx();
                markRy = instructionItemImage.getEllipseRy();
                markAngle = instructionItemImage.getEllipseAngle();
            } else {
                imageName = instructionItemImage.getRectifiedImageName();
                Log.d(TAG,"dispatchEditMarkIntent: " + imageName);
            }
        }

        setTitle("Image Edit");
        getSupportActionBar().setElevation(0);

        imageNameText = findViewById(R.id.imageName);
        imageNameText.setText(imageName);

        layoutControlButtons = findViewById(R.id.layoutControlButtons);
        ellipseMark = findViewById(R.id.ellipseMark);
        arrowMark = findViewById(R.id.arrowMark);
        tickMark = findViewById(R.id.tickMark);
        crossMark = findViewById(R.id.crossMark);
        textMark = findViewById(R.id.textMark);
        resetMark = findViewById(R.id.resetMark);
        imageTextLayout = findViewById(R.id.imageTextLayout);
        imageText = findViewById(R.id.imageText);
        // The stored text is set before the watcher is attached. Otherwise this setText would fire
        // afterTextChanged while imageView is still unassigned, because only initialiseImage
        // assigns it.
        if(instructionItemImage.getImageText()!=null)
            imageText.setText(instructionItemImage.getImageText());

        // Pushes every edit of the text box straight to the view, so the drawn text follows the
        // typing.
        imageText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable!=null)
                    imageView.setImageText(editable.toString());
            }
        });

        // The drawing buttons appear only in marker mode. In every other mode the image can only
        // be viewed.
        if(imageEditMode==IMAGE_EDIT_MODE_IMAGE_MARKER) {
            layoutControlButtons.setVisibility(View.VISIBLE);
        } else {
            layoutControlButtons.setVisibility(View.GONE);
        }


        rectifiedImageRemarksTextLayout = findViewById(R.id.rectifiedImageRemarksTextLayout);
        rectifiedImageRemarksText = findViewById(R.id.rectifiedImageRemarksText);
        // Read-only remarks appear only for rectified images, and only when viewing (mode 0) or
        // approving (mode 3).
        if((imageEditMode==IMAGE_EDIT_MODE_DISABLED || imageEditMode==IMAGE_EDIT_MODE_RECTIFIED_IMAGE_APPROVAL) && imageType==InstructionItemImage.IMAGE_TYPE_INSTRUCTION_RECTIFIED) {
            rectifiedImageRemarksTextLayout.setVisibility(View.VISIBLE);
            rectifiedImageRemarksText.setText(instructionItemImage.getRectifiedImageRemarks());
        } else {
            rectifiedImageRemarksTextLayout.setVisibility(View.GONE);
        }

        rectifiedImageEditTextLayout = findViewById(R.id.rectifiedImageRemarksEditTextLayout);
        rectifiedImageRemarksEditText = findViewById(R.id.rectifiedImageRemarksEditText);
        // Mode 2 swaps in the editable remarks box, seeded with the current remarks. saveMark
        // reads it back.
        if(imageEditMode==IMAGE_EDIT_MODE_RECTIFIED_IMAGE) {
            rectifiedImageEditTextLayout.setVisibility(View.VISIBLE);
            rectifiedImageRemarksEditText.setText(instructionItemImage.getRectifiedImageRemarks());
        } else {
            rectifiedImageEditTextLayout.setVisibility(View.GONE);
        }

        downloadProgressDialog = new ProgressDialog(EditInstructionMarkActivity.this);
        // If the file is already cached, the image loads at once. Otherwise it loads later, in the
        // download success callback.
        checkImageReady(imageFolder,imageName); //Check if image file is available in local folder if yes then load otherwise download from firebase


        rectifiedImageWaitingApprovalMark = findViewById(R.id.rectifiedImageWaitingApprovalMark);
        rectifiedImageApproveMark = findViewById(R.id.rectifiedImageApproveMark);
        rectifiedImageRejectMark = findViewById(R.id.rectifiedImageRejectMark);

        layoutApprovalButtons = findViewById(R.id.layoutApprovalButtons);
        rectifiedImageRejectButton = findViewById(R.id.rectifiedImageRejectButton);
        rectifiedImageApproveButton = findViewById(R.id.rectifiedImageApproveButton);
        // The approval buttons start out tinted to match the stored status. An unchecked status
        // leaves both buttons grey.
        if(imageEditMode==IMAGE_EDIT_MODE_RECTIFIED_IMAGE_APPROVAL) {
            layoutApprovalButtons.setVisibility(View.VISIBLE);
            // Approval status: -1 waiting, 1 approved, 0 rejected
            if(instructionItemImage.getRectifiedImageApproval()==InstructionItemImage.RECTIFIED_IMAGE_UNCHECKED)
                setRectifiedImageApprovalButtonInactive();
            else if(instructionItemImage.getRectifiedImageApproval()==InstructionItemImage.RECTIFIED_IMAGE_APPROVED)
                setApproveRectifiedImageButtonActive();
            else if(instructionItemImage.getRectifiedImageApproval()==InstructionItemImage.RECTIFIED_IMAGE_REJECTED)
                setRejectRectifiedImageButtonActive();
        } else {
            layoutApprovalButtons.setVisibility(View.GONE);
        }

        // Runs after all three mark views are found, and shows the status mark in every mode, not
        // just approval.
        updateApprovalMark();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_mark_menu,menu);
        // Kept so that onPrepareOptionsMenu can toggle it without searching the menu again.
        saveMenu = menu.findItem(R.id.saveEditMark);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Save is offered in modes 1, 2 and 3 and hidden in view-only mode 0.
        if(imageEditMode!=IMAGE_EDIT_MODE_DISABLED)
            saveMenu.setVisible(true);
        else
            saveMenu.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.saveEditMark:
                saveMark();
                return true;

            // Up acts as cancel: cleanUp(false) ends with RESULT_CANCELED, so any edits made to
            // the item are dropped.
            case android.R.id.home:
                cleanUp(false);
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**This function will check if image file is available in local folder. If available will load image.
     * If not available will download from firebase into local folder
     * @param filePath - Path of the local folder
     * @param fileName - Name of the image
     */
    private void checkImageReady(String filePath, final String fileName) {
        // Only the local parameter is reassigned; imageFolder keeps the folder path for later use.
        filePath = filePath + File.separator + fileName;
        final File imageFile = new File(filePath);

        if(imageFile.exists()) { // if file exist load from local
            initialiseImage();  // call function to load image
        } else { // if file does not exist download from firebase.
            // The folder must exist before getFile writes into imageFile, or the download has
            // nowhere to go.
            File directory = new File(imageFolder);
            if (!directory.exists())
                directory.mkdirs();

            downloadProgressDialog.setTitle("Preparing Image");
            // Back on the dialog leaves the screen, which has no image to work on until the
            // download ends.
            downloadProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cleanUp(false);
                }
            });
            downloadProgressDialog.show();

            //Get firebase storage instance
            FirebaseStorage storage = FirebaseStorage.getInstance();
            //Get a storage reference from the app
            StorageReference storageRef = storage.getReference();
            // The remote object lives at the storage-folder string resource, then instructionId,
            // then the file name.
            String fbImagePath = getResources().getString(R.string.fb_storage_instruction_image_folder)+"/"+instructionId;
            //Create storage reference for the image
            StorageReference imageRef = storageRef.child(fbImagePath+"/"+fileName);

            // These Task listeners are attached without an executor, so they run on the main
            // thread and can touch the dialog and views directly.
            imageRef.getFile(imageFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    downloadProgressDialog.dismiss();
                    initialiseImage();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    downloadProgressDialog.dismiss();
                    try {
                        // The partial file is deleted so that the next open does not find it with
                        // exists() and skip the download.
                        imageFile.delete();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    MyUtil.getInstance().showToast(EditInstructionMarkActivity.this,"Image load error: Failed to download image "+ fileName);
                    cleanUp(false);
                }
            }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onProgress(@NonNull FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // For example, 512 of 2048 bytes gives 100.0 × 512 / 2048 = 25.0, which is
                    // shown as "25%". The int cast drops the fraction.
                    double progress = (100.00 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                    downloadProgressDialog.setMessage("Downloading image... "+(int) progress + "%");
                }
            });
        }
    }

    /**This function will initialise the image.*/
    private void initialiseImage() {
        // This is the only place imageView is assigned, so the handlers that use it depend on this
        // having run.
        imageView = (AdvanceDrawCircleView) findViewById(R.id.advanceDrawCircleView);
        // Lets the view rotate the picture from its EXIF tag, so photos show upright.
        imageView.setOrientation(AdvanceDrawCircleView.ORIENTATION_USE_EXIF);
        String imageSourceString = imageFolder + File.separator + imageName;
        imageView.setImage(ImageSource.uri(imageSourceString));

        //Check if there are ellipse values to paint
        if (imageType == InstructionItemImage.IMAGE_TYPE_INSTRUCTION) {
            // Each of the four values must be non-zero. For example, x=0, y=120, Rx=40, Ry=30
            // draws nothing, while a zero angle is allowed.
            if (markX != 0 && markY != 0 && markRx != 0 && markRy != 0) { //Check if x,y,radius are non-zero
                imageView.setEllipse(markX, markY, markRx, markRy, markAngle);
            }

            // Arrows, ticks, crosses and text are restored only for instruction images. Rectified
            // photos show no marks.
            imageView.setArrowList(instructionItemImage.getArrowList());
            imageView.setTickList(instructionItemImage.getTickList());
            imageView.setCrossList(instructionItemImage.getCrossList());
            imageView.setImageText(instructionItemImage.getImageText());
            imageView.setImageTextPos(instructionItemImage.getImageTextPos());
        }

        // Touch editing is enabled only in marker mode, matching the visibility of the drawing
        // buttons.
        if(imageEditMode==IMAGE_EDIT_MODE_IMAGE_MARKER)
            imageView.setEnableEditing(true);
        else
            imageView.setEnableEditing(false);
    }

    /**
     * Sends back an empty Intent. Every call in this class passes false, so leaving by Up, by
     * cancelling the dialog, or after a failed download yields RESULT_CANCELED.
     */
    private void cleanUp(boolean isSaved) {
        Intent data = new Intent();
        if(isSaved)
            setResult(RESULT_OK, data);
        else
            setResult(RESULT_CANCELED, data);
        finish();
    }

    /**
     * Reached from the menu and from onClickSaveMarker. It copies the view or form state that
     * matters for the mode into the item and returns it.
     */
    public void saveMark() {
        // In marker mode, everything drawn is copied from the view, including an ellipse the user
        // cleared or never drew.
        if(imageEditMode==IMAGE_EDIT_MODE_IMAGE_MARKER) {
            instructionItemImage.setEllipseX(imageView.getEllipseX());
            instructionItemImage.setEllipseY(imageView.getEllipseY());
            instructionItemImage.setEllipseRx(imageView.getEllipseRx());
            instructionItemImage.setEllipseRy(imageView.getEllipseRy());
            instructionItemImage.setEllipseAngle(imageView.getEllipseAngle());

            instructionItemImage.setArrowList(imageView.getArrowList());
            instructionItemImage.setTickList(imageView.getTickList());
            instructionItemImage.setCrossList(imageView.getCrossList());
            instructionItemImage.setImageText(imageView.getImageText());
            instructionItemImage.setImageTextPos(imageView.getImageTextPos());
        } else if(imageEditMode==IMAGE_EDIT_MODE_RECTIFIED_IMAGE) {
            // In mode 2, only the remarks are taken. In approval mode, nothing is copied here,
            // because the click handlers have already written the approval value onto the item.
            instructionItemImage.setRectifiedImageRemarks(rectifiedImageRemarksEditText.getText().toString());
        }

        // The caller gets back the mode and both keys, so it can tell which stored image the
        // returned item replaces.
        Intent data = new Intent();
        data.putExtra(DATA_IMAGE_EDIT_MODE,imageEditMode);
        data.putExtra(DATA_ITEM_KEY,itemKey);
        data.putExtra(DATA_IMAGE_KEY,imageKey);
        data.putExtra(DATA_ITEM_IMAGE,instructionItemImage); //Return the Instruction image
        setResult(RESULT_OK, data);
        finish();
    }

    // Edit modes: -1 none, 0 ellipse, 1 arrow, 2 tick, 3 cross, 4 text
    public void onEllipseMarkClicked(View view) {
        // Tapping the active tool again turns drawing off. For example, in ellipse mode a second
        // ellipse tap sets EDIT_MODE_NA, and every button returns to white.
        editMode = AdvanceDrawCircleView.EDIT_MODE_ELLIPSE;
        if(imageView.getEditMode()==editMode)
            editMode = AdvanceDrawCircleView.EDIT_MODE_NA;
        imageView.setEditMode(editMode);
        updateEditButtons();
    }

    /**
     * Same toggle as the ellipse button, for arrows.
     */
    public void onArrowMarkClicked(View view) {
        editMode = AdvanceDrawCircleView.EDIT_MODE_ARROW;
        if(imageView.getEditMode()==editMode)
            editMode = AdvanceDrawCircleView.EDIT_MODE_NA;
        imageView.setEditMode(editMode);
        updateEditButtons();
    }

    /**
     * Same toggle, for ticks.
     */
    public void onTickMarkClicked(View view) {
        editMode = AdvanceDrawCircleView.EDIT_MODE_TICK;
        if(imageView.getEditMode()==editMode)
            editMode = AdvanceDrawCircleView.EDIT_MODE_NA;
        imageView.setEditMode(editMode);
        updateEditButtons();
    }

    /**
     * Same toggle, for crosses.
     */
    public void onCrossMarkClicked(View view) {
        editMode = AdvanceDrawCircleView.EDIT_MODE_CROSS;
        if(imageView.getEditMode()==editMode)
            editMode = AdvanceDrawCircleView.EDIT_MODE_NA;
        imageView.setEditMode(editMode);
        updateEditButtons();
    }

    /**
     * Same toggle, for text. It also shows the text box through updateEditButtons.
     */
    public void onTextMarkClicked(View view) {
        editMode = AdvanceDrawCircleView.EDIT_MODE_TEXT;
        if(imageView.getEditMode()==editMode)
            editMode = AdvanceDrawCircleView.EDIT_MODE_NA;
        imageView.setEditMode(editMode);
        updateEditButtons();
    }

    public void onResetMarkClicked(View view) {

        // Clears marks in the view only. The item is unchanged until saveMark copies the view's
        // state into it.
        imageView.reset();
    }

    private void updateEditButtons() {

        // Everything is reset to white and the text box hidden first, so at most one tool is
        // highlighted after each tap.
        ellipseMark.setColorFilter(getColor(R.color.White));
        arrowMark.setColorFilter(getColor(R.color.White));
        tickMark.setColorFilter(getColor(R.color.White));
        crossMark.setColorFilter(getColor(R.color.White));
        textMark.setColorFilter(getColor(R.color.White));
        imageTextLayout.setVisibility(View.GONE);

        if (editMode == AdvanceDrawCircleView.EDIT_MODE_ELLIPSE){
            ellipseMark.setColorFilter(getColor(R.color.LawnGreen));
        } else if (editMode == AdvanceDrawCircleView.EDIT_MODE_ARROW) {
            arrowMark.setColorFilter(getColor(R.color.LawnGreen));
        } else if (editMode == AdvanceDrawCircleView.EDIT_MODE_TICK) {
            tickMark.setColorFilter(getColor(R.color.LawnGreen));
        } else if (editMode == AdvanceDrawCircleView.EDIT_MODE_CROSS) {
            crossMark.setColorFilter(getColor(R.color.LawnGreen));
        } else if (editMode == AdvanceDrawCircleView.EDIT_MODE_TEXT) {
            textMark.setColorFilter(getColor(R.color.LawnGreen));
            // The text input appears only while text mode is active.
            imageTextLayout.setVisibility(View.VISIBLE);
        }
    }

    public void onClearRemarksClicked(View view) {
        // Clears only the form. The empty remarks reach the item only if the user then saves in
        // mode 2.
        rectifiedImageRemarksEditText.setText("");
    }

    public void onRejectRectifiedImageClick(View view) {
        setRejectRectifiedImageButtonActive();
        // The item is changed at once, but the caller only sees it if saveMark returns it. Leaving
        // any other way drops the change.
        instructionItemImage.setRectifiedImageApproval(InstructionItemImage.RECTIFIED_IMAGE_REJECTED);
        updateApprovalMark();
    }

    public void onApproveRectifiedImageClick(View view) {
        setApproveRectifiedImageButtonActive();
        // Mirrors the reject handler: tint, store the status on the item, then refresh the status
        // mark.
        instructionItemImage.setRectifiedImageApproval(InstructionItemImage.RECTIFIED_IMAGE_APPROVED);
        updateApprovalMark();
    }

    private void setRejectRectifiedImageButtonActive() {
        // Red marks reject as chosen, and the other button is greyed out, so only one choice looks
        // active.
        rectifiedImageRejectButton.setBackgroundTintList(getResources().getColorStateList(R.color.red));
        rectifiedImageApproveButton.setBackgroundTintList(getResources().getColorStateList(R.color.DimGray));
    }

    public void setApproveRectifiedImageButtonActive() {
        rectifiedImageRejectButton.setBackgroundTintList(getResources().getColorStateList(R.color.DimGray));
        // Green marks approve as chosen, and reject is greyed out.
        rectifiedImageApproveButton.setBackgroundTintList(getResources().getColorStateList(R.color.green));
    }

    public void setRectifiedImageApprovalButtonInactive() {
        // Both grey means no decision yet.
        rectifiedImageApproveButton.setBackgroundTintList(getResources().getColorStateList(R.color.DimGray));
        rectifiedImageRejectButton.setBackgroundTintList(getResources().getColorStateList(R.color.DimGray));
    }

    private void updateApprovalMark() {
        // All three marks are hidden first, so at most one shows. A status matching none of the
        // three constants leaves them all hidden.
        rectifiedImageWaitingApprovalMark.setVisibility(View.GONE);
        rectifiedImageRejectMark.setVisibility(View.GONE);
        rectifiedImageApproveMark.setVisibility(View.GONE);

        // Instruction images have no approval status, so no mark is shown for them.
        if(imageType!=InstructionItemImage.IMAGE_TYPE_INSTRUCTION_RECTIFIED)
            return;

        if(instructionItemImage.getRectifiedImageApproval()==InstructionItemImage.RECTIFIED_IMAGE_UNCHECKED)
            rectifiedImageWaitingApprovalMark.setVisibility(View.VISIBLE);
        else if(instructionItemImage.getRectifiedImageApproval()==InstructionItemImage.RECTIFIED_IMAGE_REJECTED)
            rectifiedImageRejectMark.setVisibility(View.VISIBLE);
        else if(instructionItemImage.getRectifiedImageApproval()==InstructionItemImage.RECTIFIED_IMAGE_APPROVED)
            rectifiedImageApproveMark.setVisibility(View.VISIBLE);
    }

    /**
     * Handler for the save button in the layout, doing the same as the Save menu item.
     */
    public void onClickSaveMarker(View view) {
        saveMark();
    }

    /**
     * Expects a color resource id, not a color value, and resolves it with getColor.
     */
    public void setStatusBarColor(int color) {
        Window window = getWindow();
        // The translucent-status flag is cleared and the bar-background flag added, because
        // setStatusBarColor has no visible effect without them.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getColor(color));
        Log.d(TAG, "Set color: " + color);
    }
}
