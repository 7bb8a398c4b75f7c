/*
 * Shows one checklist image of an inspection so the user can draw an ellipse mark, flag the image
 * as acceptable or not, edit its remark, or approve or reject a rectified image, then hands the
 * edited image back to the caller. onCreate reads the request bundle and shows the widgets that
 * fit the edit mode and image type. checkImageReady then either uses the local file or downloads
 * it from Firebase Storage before initialiseImage loads it into the DrawCircleView. saveMark
 * copies the mark and remark into the image and returns it with RESULT_OK, while a failed download
 * ends with RESULT_CANCELED. The last remark is kept in this activity's preferences so the next
 * new image can be prefilled with it.
 */
package com.velritix.ehs.activity.siteQualityInspection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.velritix.ehs.R;
import com.velritix.ehs.other.DrawCircleView;
import com.velritix.ehs.other.MyUtil;
import com.velritix.ehs.other.siteQualityInspection.RFIChecklistImage;

import java.io.File;

public class EditRFIChecklistImageMarkActivity extends AppCompatActivity  {

    private static final String TAG = EditRFIChecklistImageMarkActivity.class.getSimpleName();
    /**
     * Edit modes arrive in the bundle under DATA_IMAGE_EDIT_MODE and go back unchanged in the
     * result. They decide which layouts are visible, whether the view allows drawing (only
     * IMAGE_MARKER), and whether the save menu item shows (any mode but DISABLED).
     */
    public static final int IMAGE_EDIT_MODE_DISABLED = 0;
    public static final int IMAGE_EDIT_MODE_IMAGE_MARKER = 1;
    public static final int IMAGE_EDIT_MODE_RECTIFIED_IMAGE = 2;
    public static final int IMAGE_EDIT_MODE_RECTIFIED_IMAGE_APPROVAL = 3;

    /**
     * Key of the bundle extra in the launching intent. The keys after it are looked up inside that
     * bundle, and several are reused as plain extras in the result intent.
     */
    public static final String DATA = "data";
    public static final String DATA_CREATE_NEW = "createNew";
    public static final String DATA_IMAGE_EDIT_MODE = "editMode";
    public static final String DATA_INSPECTION_ID = "inspectionId";
    public static final String DATA_SUBFIELD_KEY = "subfieldKey";
    public static final String DATA_IMAGE_KEY = "imageKey";
    public static final String DATA_IMAGE_TYPE = "imageType";
    public static final String DATA_CHECKLIST_IMAGE = "checklistImage";

    private String inspectionId;
    private boolean createNew = true;
    private String subfieldKey = "";
    private int imageType = RFIChecklistImage.IMAGE_TYPE_INSPECTION;
    private String imageKey = null;
    private String lastRemarks = "";

    private String imageName = null;
    /**
     * Ellipse geometry copied from the image in onCreate, or left at zero for a rectified image.
     * initialiseImage draws it only when x, y, rx and ry are all non-zero, so a mark with any of
     * these at zero is not shown.
     */
    private float markX = 0, markY = 0, markRx = 0, markRy = 0, markAngle = 0;
    RFIChecklistImage currentChecklistImage;
    // Do we show image marker, rectified photo ...
    private int imageEditMode = IMAGE_EDIT_MODE_DISABLED;
    /**
     * Set by saveMark and never cleared, because the activity finishes straight after. A second
     * tap on save before the window closes therefore does nothing.
     */
    private boolean isSaving = false;

    ImageView resetMark;
    MenuItem saveMenu;
    DrawCircleView imageView;
    /**
     * Remark that is carried across launches: loaded in onCreate, updated in saveMark, written in
     * onDestroy, and put into the edit box when createNew is set.
     */
    String lastImageRemarks = "";
    EditText imageRemarksEditText;
    TextView imageRemarksText;
    TextView imageNameText;
    ImageView rectifiedImageWaitingApprovalMark;
    ImageView rectifiedImageApproveMark;
    ImageView rectifiedImageRejectMark;
    ImageView rectifiedImageRejectButton;
    ImageView rectifiedImageApproveButton;
    ToggleButton imageTypeToggleButton;

    ProgressDialog downloadProgressDialog;
    /**
     * Only assigned when the bundle is present. checkImageReady and initialiseImage build the
     * image path from it.
     */
    private String imageFolder;

    private static String PREF_LAST_IMAGE_REMARKS = "lastImageRemarks";

    /**
     * getPreferences uses a file private to this activity. If nothing has been saved yet, the
     * remark is the empty default.
     */
    private void loadPreference(){
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        lastImageRemarks = pref.getString(PREF_LAST_IMAGE_REMARKS, "");
        Log.d(TAG, "Load xx: " + lastImageRemarks);
    }

    /**
     * commit writes synchronously. It is called from onDestroy, so the value is stored before the
     * activity is gone.
     */
    private void savePreference(){
        Log.d(TAG, "Save xx: " + lastImageRemarks);
        SharedPreferences pref = getPreferences(this.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_LAST_IMAGE_REMARKS, lastImageRemarks);
        editor.commit();
    }

    /**
     * The translucent flag is cleared and the bar-background flag is added because the window
     * ignores setStatusBarColor unless it draws the system bar backgrounds itself.
     */
    public void setStatusBarColor(int idRes) {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(this.getColor(idRes));

        Log.d(TAG, "Set color: " + idRes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_rfi_mark);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            int buttonColor = getColor(R.color.assessmentColor);
            ab.setBackgroundDrawable(new ColorDrawable(buttonColor));
        }
        setStatusBarColor(R.color.assessmentColor);

        loadPreference();

        resetMark = findViewById(R.id.resetMark);

        // Every setup step below reads currentChecklistImage, which is only filled from this
        // bundle.
        Bundle bundle = getIntent().getBundleExtra(DATA);
        if(bundle != null) {
            createNew = bundle.getBoolean(DATA_CREATE_NEW);
            imageEditMode = bundle.getInt(DATA_IMAGE_EDIT_MODE);
            inspectionId = bundle.getString(DATA_INSPECTION_ID);
            subfieldKey = bundle.getString(DATA_SUBFIELD_KEY);
            imageKey = bundle.getString(DATA_IMAGE_KEY);
            imageType = bundle.getInt(DATA_IMAGE_TYPE);
            currentChecklistImage = bundle.getParcelable(DATA_CHECKLIST_IMAGE);
            // Local folder: external storage root, then the parent, image and RFI folder names
            // from string resources, joined with the file separator.
            imageFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                    getString(R.string.local_parent_folder) + File.separator + getString(R.string.local_image_folder) +
                    File.separator + getString(R.string.local_rfi_folder);

            // Image type 1 is a rectification image, which carries no mark
            if (imageType == RFIChecklistImage.IMAGE_TYPE_RECTIFIED){
                markX = 0;
                markY = 0;
                markRx = 0;
                markRy = 0;
                markAngle = 0;
            }
            else{
                markX = currentChecklistImage.getEllipseX();
                markY = currentChecklistImage.getEllipseY();
                markRx = currentChecklistImage.getEllipseRx();
                markRy = currentChecklistImage.getEllipseRy();
                markAngle = currentChecklistImage.getEllipseAngle();
            }
        }

        setTitle("Image Edit");

        getSupportActionBar().setElevation(0);
        imageNameText = findViewById(R.id.imageName);
        downloadProgressDialog = new ProgressDialog(this);

        // Setup toggle button: status 0 unchecked, status 1 checked
        imageTypeToggleButton = (ToggleButton) findViewById(R.id.toggleButtonImageType);
        // Only STATUS_ACCEPTABLE leaves the toggle unchecked. Any other status, not only
        // STATUS_NOT_ACCEPTABLE, shows it as checked.
        if (currentChecklistImage.getStatus() == RFIChecklistImage.STATUS_ACCEPTABLE){
            imageTypeToggleButton.setChecked(false);
        }
        else{
            imageTypeToggleButton.setChecked(true);
        }
        // The listener is attached after the initial setChecked, so setting the starting state
        // does not write a status back into the image.
        imageTypeToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    currentChecklistImage.setStatus(RFIChecklistImage.STATUS_NOT_ACCEPTABLE);
                } else {
                    currentChecklistImage.setStatus(RFIChecklistImage.STATUS_ACCEPTABLE);
                }
            }
        });

        imageRemarksEditText = findViewById(R.id.imageRemarks);
        imageRemarksText = findViewById(R.id.imageRemarksText);
        rectifiedImageWaitingApprovalMark = findViewById(R.id.rectifiedImageWaitingApprovalMark);
        rectifiedImageApproveMark = findViewById(R.id.rectifiedImageApproveMark);
        rectifiedImageRejectMark = findViewById(R.id.rectifiedImageRejectMark);
        rectifiedImageRejectButton = findViewById(R.id.rectifiedImageRejectButton);
        rectifiedImageApproveButton = findViewById(R.id.rectifiedImageApproveButton);

        LinearLayout remarksLayout = findViewById(R.id.layoutRemarks);
        LinearLayout controlButtonsLayout = findViewById(R.id.layoutControlButtons);
        RelativeLayout approvalButtonsLayout = findViewById(R.id.layoutApprovalButtons);

        // Show relevant widgets
        if (imageEditMode == IMAGE_EDIT_MODE_DISABLED){
            remarksLayout.setVisibility(View.VISIBLE);
            controlButtonsLayout.setVisibility(View.GONE);
            approvalButtonsLayout.setVisibility(View.GONE);
        }
        else if (imageEditMode == IMAGE_EDIT_MODE_IMAGE_MARKER){
            controlButtonsLayout.setVisibility(View.VISIBLE);
            imageTypeToggleButton.setVisibility(View.VISIBLE);
            resetMark.setVisibility(View.VISIBLE);
            remarksLayout.setVisibility(View.GONE);
            approvalButtonsLayout.setVisibility(View.GONE);
        }
        else if (imageEditMode == IMAGE_EDIT_MODE_RECTIFIED_IMAGE){
            controlButtonsLayout.setVisibility(View.VISIBLE);
            imageTypeToggleButton.setVisibility(View.GONE);
            resetMark.setVisibility(View.GONE);
            remarksLayout.setVisibility(View.GONE);
            approvalButtonsLayout.setVisibility(View.GONE);
        }
        else if (imageEditMode == IMAGE_EDIT_MODE_RECTIFIED_IMAGE_APPROVAL){

            // In approval mode the remarks layout is shown, but the approval buttons appear only
            // for a rectified image. An approval value matching none of the three constants leaves
            // the buttons with their layout tints.
            controlButtonsLayout.setVisibility(View.GONE);
            remarksLayout.setVisibility(View.VISIBLE);

            if (imageType == RFIChecklistImage.IMAGE_TYPE_RECTIFIED){
                approvalButtonsLayout.setVisibility(View.VISIBLE);

                // Approval: -1 waiting, 1 approved, 0 rejected
                if (currentChecklistImage.getRectifiedImageApproval() == RFIChecklistImage.RECTIFIED_IMAGE_UNCHECKED){
                    setRectifiedImageApprovalButtonInactive();
                }
                else if (currentChecklistImage.getRectifiedImageApproval() == RFIChecklistImage.RECTIFIED_IMAGE_APPROVED){
                    setApproveRectifiedImageButtonActive();
                }
                else if (currentChecklistImage.getRectifiedImageApproval() == RFIChecklistImage.RECTIFIED_IMAGE_REJECTED){
                    setRejectRectifiedImageButtonActive();
                }

            }
        }

        // This runs after the mode checks, so a rectified image never shows the toggle or the
        // reset button, even in marker mode.
        if (imageType == RFIChecklistImage.IMAGE_TYPE_RECTIFIED) {
            imageTypeToggleButton.setVisibility(View.GONE);
            resetMark.setVisibility(View.GONE);
        }

        // Set image name, remarks. If this is a rectification, use the rectification keys
        if(imageType == RFIChecklistImage.IMAGE_TYPE_INSPECTION){
            imageName = currentChecklistImage.getImageName();
            imageRemarksEditText.setText(currentChecklistImage.getRemark());
            imageRemarksText.setText(currentChecklistImage.getRemark());
        }
        else if(imageType == RFIChecklistImage.IMAGE_TYPE_RECTIFIED){
            imageName = currentChecklistImage.getRectifiedImageName();
            imageRemarksEditText.setText(currentChecklistImage.getRectifiedImageRemark());
            imageRemarksText.setText(currentChecklistImage.getRectifiedImageRemark());
        }

        // imageName stays null for an image type other than the two handled above, and the same
        // name is then used for the local file and the download.
        imageNameText.setText(imageName);

        // For a new image the edit box is refilled with the remembered remark. The read-only text
        // view keeps the image's own remark.
        if (createNew){
            Log.d(TAG, "xx createNew");
            imageRemarksEditText.setText(lastImageRemarks);
        }

        // This may return before the image is ready because the download is asynchronous. The
        // approval marks below are set regardless.
        checkImageReady(imageFolder,imageName);

        updateApprovalMark();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.edit_mark_menu, menu);
        // The item is kept so onPrepareOptionsMenu can hide or show it. Android calls that method
        // only after this one has built the menu.
        saveMenu = menu.findItem(R.id.saveEditMark);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        if (imageEditMode == IMAGE_EDIT_MODE_DISABLED){
            saveMenu.setVisible(false);
        }
        else{
            saveMenu.setVisible(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Going back sets no result, so the caller gets RESULT_CANCELED and none of the edits.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.saveEditMark:
                saveMark();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy(){
        // The dialog is dismissed so its window is not left attached to a destroyed activity,
        // which can happen if a download is still running.
        if (downloadProgressDialog != null && downloadProgressDialog.isShowing()){
            downloadProgressDialog.dismiss();
        }

        // This also runs after back or a failed download, so it stores whatever remark was loaded
        // or last set by saveMark.
        savePreference();

        super.onDestroy();
    }

    /**
     * A file already on disk is used as it is. Otherwise the dialog is shown and the file is
     * fetched, and initialiseImage runs only after a successful download.
     */
    private void checkImageReady(String imageFolder, String imageName){
        // Check if the image file exists
        String imagePath = imageFolder + File.separator + imageName;
        File imageFile = new File(imagePath);
        if(imageFile.exists()){
            initialiseImage();
        }
        else {
            // Make sure the folder exists
            File folder = new File(imageFolder);
            if (!folder.exists()) {
                // The result of mkdirs is not checked. If the folder cannot be made, the download
                // below fails and the failure branch closes the activity.
                folder.mkdirs();
            }
            downloadProgressDialog.setTitle("Preparing Image");
            downloadProgressDialog.show();

            // Download the file from firebase
            // Create a storage reference from our app
            FirebaseStorage storage = FirebaseStorage.getInstance();
            StorageReference storageRef = storage.getReference();
            String storageFolder = getResources().getString(R.string.fb_storage_rfi_image_folder)+"/"+inspectionId;
            // Remote path is the RFI storage folder from resources, then the inspection id, then
            // the same image name that is used locally.
            StorageReference imageRef = storageRef.child(storageFolder +"/"+ imageName);

            // The download writes straight into the local file that later checks test with
            // exists(), so a finished download is reused on later opens.
            imageRef.getFile(imageFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    downloadProgressDialog.dismiss();
                    initialiseImage();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    // Handle any errors
                    downloadProgressDialog.dismiss();
                    try {
                        // The partly written file is removed. Otherwise the next open would find
                        // it, skip the download and try to show a broken image.
                        imageFile.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    MyUtil.getInstance().showToast(EditRFIChecklistImageMarkActivity.this, "Image load error: Failed to download image " + imageName);
                    // The activity closes with RESULT_CANCELED, so the caller receives no image
                    // after a failed download.
                    cleanUp(false);
                }

            }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onProgress(FileDownloadTask.TaskSnapshot snapshot) {
                    // Percentage of bytes received, truncated for display: 512 of 2048 bytes gives
                    // 25.0, shown as "25%".
                    double progress = (100.0 * snapshot.getBytesTransferred()) / snapshot.getTotalByteCount();
                    downloadProgressDialog.setMessage("Downloading image... " + (int)progress + "%");
                }
            });
        }
    }

    private void initialiseImage(){
        // imageView is assigned only here, after the file exists. Until then it stays null, and
        // saveMark and onResetMarkClicked check for that.
        imageView = findViewById(R.id.drawCircleView);

        // -1: take the orientation from the image's EXIF data
        imageView.setOrientation(DrawCircleView.ORIENTATION_USE_EXIF);
        String imagePath = imageFolder + File.separator + imageName;
        imageView.setImage(ImageSource.uri(imagePath));

        // angle is not part of the test: a mark with a zero angle but non-zero centre and radii is
        // still drawn.
        if(markX != 0 && markY != 0 && markRx != 0 && markRy != 0){
            imageView.setEllipse(markX, markY, markRx, markRy, markAngle);
        }

        // Drawing is enabled only in marker mode. In every other mode the image is view-only.
        if (imageEditMode == IMAGE_EDIT_MODE_IMAGE_MARKER) imageView.setEnableEditing(true);
        else imageView.setEnableEditing(false);
    }

    /**
     * Sets an empty result intent with OK or CANCELED and closes. The only caller shown passes
     * false after a failed download.
     */
    private void cleanUp(boolean result) {
        Intent returnIntent = new Intent();
        if (result) setResult(Activity.RESULT_OK, returnIntent);
        else setResult(Activity.RESULT_CANCELED, returnIntent);

        finish();
    }

    /**
     * In DISABLED mode nothing is copied, and the image goes back as it arrived. The result is
     * RESULT_OK in every mode.
     */
    public void saveMark(){
        if (isSaving) return; // Can only save one at a time
        isSaving = true;

        if (imageEditMode != IMAGE_EDIT_MODE_DISABLED) {
            // For a rectified image only its own remark is written, and its mark fields are left
            // as they came in.
            if (imageType == RFIChecklistImage.IMAGE_TYPE_RECTIFIED) {
                String remark = imageRemarksEditText.getText().toString().trim();
                currentChecklistImage.setRectifiedImageRemark(remark);
            } else {
                // Until the image is shown there is no mark to read, so the image keeps the one it
                // came with.
                if (imageView != null) {
                    currentChecklistImage.setEllipseX(imageView.getEllipseX());
                    currentChecklistImage.setEllipseY(imageView.getEllipseY());
                    currentChecklistImage.setEllipseRx(imageView.getEllipseRx());
                    currentChecklistImage.setEllipseRy(imageView.getEllipseRy());
                    currentChecklistImage.setEllipseAngle(imageView.getEllipseAngle());
                }

                String remark = imageRemarksEditText.getText().toString().trim();
                currentChecklistImage.setRemark(remark);
            }

            lastImageRemarks = currentChecklistImage.getRemark();
        }

        // The keys received in the bundle are echoed back so the caller can tell which subfield
        // and image the returned object belongs to.
        Intent returnIntent = new Intent();
        returnIntent.putExtra(DATA_SUBFIELD_KEY, subfieldKey);
        returnIntent.putExtra(DATA_IMAGE_KEY, imageKey);
        returnIntent.putExtra(DATA_CHECKLIST_IMAGE, currentChecklistImage);
        returnIntent.putExtra(DATA_IMAGE_TYPE, imageType);
        returnIntent.putExtra(DATA_IMAGE_EDIT_MODE, imageEditMode);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * This is referenced from the layout. The reset button is visible only in marker mode. Before
     * the image is shown there is no mark to reset.
     */
    public void onResetMarkClicked(View v){
        if (imageView != null) {
            imageView.reset();
        }
    }

    /**
     * Only the edit box is cleared. The image's remark changes only when saveMark reads the box.
     */
    public void onClearRemarksClicked(View v){
        imageRemarksEditText.setText("");
    }

    /**
     * Button tints, the stored approval and the status marks are all updated. The new approval
     * reaches the caller only when saveMark returns the image.
     */
    public void onRejectRectifiedImageClick(View v) {
        setRejectRectifiedImageButtonActive();
        currentChecklistImage.setRectifiedImageApproval(RFIChecklistImage.RECTIFIED_IMAGE_REJECTED);
        updateApprovalMark();
    }

    public void onApproveRectifiedImageClick(View view) {
        setApproveRectifiedImageButtonActive();
        currentChecklistImage.setRectifiedImageApproval(RFIChecklistImage.RECTIFIED_IMAGE_APPROVED);
        updateApprovalMark();
    }

    /**
     * Exactly one button is highlighted (reject in red) and the other is dimmed, so the two
     * buttons always show a single choice.
     */
    private void setRejectRectifiedImageButtonActive() {
        rectifiedImageRejectButton.setBackgroundTintList(getResources().getColorStateList(R.color.red));
        rectifiedImageApproveButton.setBackgroundTintList(getResources().getColorStateList(R.color.DimGray));
    }

    public void setApproveRectifiedImageButtonActive() {
        rectifiedImageRejectButton.setBackgroundTintList(getResources().getColorStateList(R.color.DimGray));
        rectifiedImageApproveButton.setBackgroundTintList(getResources().getColorStateList(R.color.green));
    }

    /**
     * Both buttons are dimmed for a rectified image that is still waiting for a decision.
     */
    public void setRectifiedImageApprovalButtonInactive() {
        rectifiedImageApproveButton.setBackgroundTintList(getResources().getColorStateList(R.color.DimGray));
        rectifiedImageRejectButton.setBackgroundTintList(getResources().getColorStateList(R.color.DimGray));
    }

    /**
     * All three marks are hidden first, so at most one shows. For an inspection image none is
     * shown.
     */
    private void updateApprovalMark() {
        rectifiedImageWaitingApprovalMark.setVisibility(View.GONE);
        rectifiedImageRejectMark.setVisibility(View.GONE);
        rectifiedImageApproveMark.setVisibility(View.GONE);

        if(imageType != RFIChecklistImage.IMAGE_TYPE_RECTIFIED) return;

        if(currentChecklistImage.getRectifiedImageApproval() == RFIChecklistImage.RECTIFIED_IMAGE_UNCHECKED){
            rectifiedImageWaitingApprovalMark.setVisibility(View.VISIBLE);
        }
        else if(currentChecklistImage.getRectifiedImageApproval() == RFIChecklistImage.RECTIFIED_IMAGE_REJECTED){
            rectifiedImageRejectMark.setVisibility(View.VISIBLE);
        }
        else if(currentChecklistImage.getRectifiedImageApproval() == RFIChecklistImage.RECTIFIED_IMAGE_APPROVED){
            rectifiedImageApproveMark.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the same path as the save menu item, so the isSaving guard covers both.
     */
    public void onClickSaveMarker(View view) {
        saveMark();
    }
}
