/*
 * Shows one inspection image with an elliptical mark drawn on it, and in editing mode lets the
 * user change the mark, the remarks and the comply type, then returns the updated status image to
 * the caller. onCreate reads the request from a nested bundle and picks either the rectified or
 * the standard set of name, ellipse and remark fields by imageType. It then builds the local image
 * folder path. checkImageReady uses the local file if it exists, or first downloads it from
 * Firebase Storage, before initialiseImage sets up the DrawCircleView. saveMark copies the view's
 * ellipse and the trimmed remarks back into the same field set and finishes with RESULT_OK, while
 * a failed download finishes with RESULT_CANCELED.
 */
package com.velritix.ehs.activity.assessment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.velritix.ehs.other.assessment.InspectionChecklistSubfieldStatusImage;

import java.io.File;

public class EditMarkActivity extends AppCompatActivity {

    private static final String TAG = EditMarkActivity.class.getSimpleName();
    /**
     * Key of the Bundle extra on the incoming intent; the other DATA_ keys are read from inside
     * that bundle, but saveMark puts the result values directly on the result intent.
     */
    public static final String DATA = "data";
    public static final String DATA_STATUS_IMAGE = "statusImage";
    public static final String DATA_ENABLE_EDITING = "enableEditing";
    public static final String DATA_IMAGE_IDX = "imageIdx";
    public static final String DATA_STATUS_IDX= "statusIdx";
    public static final String DATA_IMAGE_TYPE = "imageType";
    public static final String DATA_INSPECTION_ID = "inspectionId";
    /**
     * Assigned only in initialiseImage, so it stays null until the image file is ready; saveMark
     * and onResetMarkClicked check for that.
     */
    DrawCircleView imageView;
    private String imageName;
    private String imageFolder;
    private String imageRemarks;
    private String inspectionId;
    private boolean enableEditing = false;
    private int statusIdx = 0;
    private int imageIdx = 0;
    private int imageType = 0;
    /**
     * Ellipse values copied from the status image in onCreate; initialiseImage draws them only
     * when x, y, rx and ry are all non-zero.
     */
    private float markX = 0;
    private float markY = 0;
    private float markRx = 0;
    private float markRy = 0;
    private float markAngle = 0;
    TextView imageNameText;
    TextView imageRemarksText;
    EditText imageRemarksEditText;
    ToggleButton imageTypeToggleButton;
    ImageView resetMark;
    InspectionChecklistSubfieldStatusImage currentStatusImage;
    MenuItem saveMenu;
    ProgressDialog downloadProgressDialog;

    /**
     * Takes a colour resource id, not a colour value. FLAG_TRANSLUCENT_STATUS must be cleared and
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added, or setStatusBarColor has no visible effect.
     */
    public void setStatusBarColor(int color_resource) {
        Window window = getWindow();
        //when neither of these flags are set, the system automatically sets the status bar color with transparency

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getColor(color_resource));

        Log.d(TAG,"Set color: "+color_resource);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_mark);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            //Custom color for action bar.
            actionBar.setBackgroundDrawable(new ColorDrawable(getColor(R.color.assessmentColor)));
        }
        setStatusBarColor(R.color.assessmentColor);


        resetMark = findViewById(R.id.resetMark);

        // If the bundle is missing, the fields keep their defaults: read-only mode, indices 0 and
        // the standard image type.
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra(DATA);

        if (bundle != null){
            enableEditing = bundle.getBoolean(DATA_ENABLE_EDITING);
            inspectionId = bundle.getString(DATA_INSPECTION_ID);
            statusIdx = bundle.getInt(DATA_STATUS_IDX);
            imageIdx = bundle.getInt(DATA_IMAGE_IDX);
            imageType = bundle.getInt(DATA_IMAGE_TYPE);
            currentStatusImage = bundle.getParcelable(DATA_STATUS_IMAGE);

            Log.d(TAG,"statusIdx:  "+ statusIdx);
            Log.d(TAG,"imageIdx:  "+ imageIdx);
            Log.d(TAG,"imageName: "+ currentStatusImage.getImageName());

            // The same folder is used by checkImageReady for the download target and by
            // initialiseImage for the file to display, so both must agree on this path.
            imageFolder = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + File.separator + getString(R.string.local_parent_folder)
                    + File.separator + getString(R.string.local_image_folder) + File.separator
                    + getString(R.string.local_assessment_folder);

            // Type 4 refers to the rectified image
            if (imageType == InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_RECTIFIED){
                // saveMark makes the same IMAGE_TYPE_RECTIFIED choice, so the fields read here and the
                // fields written there must stay paired.
                imageName = currentStatusImage.getImageNameRectified();
                markX = currentStatusImage.getEllipseXRectified();
                markY = currentStatusImage.getEllipseYRectified();
                markRx = currentStatusImage.getEllipseRxRectified();
                markRy = currentStatusImage.getEllipseRyRectified();
                markAngle = currentStatusImage.getEllipseAngleRectified();
                imageRemarks = currentStatusImage.getRemarkRectified();
            }else{
                imageName = currentStatusImage.getImageName();
                markX = currentStatusImage.getEllipseX();
                markY = currentStatusImage.getEllipseY();
                markRx = currentStatusImage.getEllipseRx();
                markRy = currentStatusImage.getEllipseRy();
                markAngle = currentStatusImage.getEllipseAngle();
                imageRemarks = currentStatusImage.getRemark();
            }
        }

        // Set the title
        if (enableEditing){
            // In read-only mode the title shows the image file name instead.
            this.setTitle("Marker Edit");
        }else{
            this.setTitle(imageName);
        }

        // Remove shadow under the action bar
        getSupportActionBar().setElevation(0);

        imageNameText = findViewById(R.id.imageName);
        imageNameText.setText(imageName);

        downloadProgressDialog = new ProgressDialog(this);

        imageTypeToggleButton = this.findViewById(R.id.toggleButtonImageType);
        // Checked means not comply, so any type other than IMAGE_TYPE_COMPLY starts checked.
        if (currentStatusImage.getImageType() == InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_COMPLY){
            imageTypeToggleButton.setChecked(false);
        }else{
            imageTypeToggleButton.setChecked(true);
        }

        // Writes straight into currentStatusImage. The change reaches the caller only through
        // saveMark, because leaving by Back sets no result data.
        imageTypeToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked){
                    currentStatusImage.setImageType(InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_NOT_COMPLY);
                }else{
                    currentStatusImage.setImageType(InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_COMPLY);
                }
            }
        });

        imageRemarksEditText = findViewById(R.id.imageRemarks);
        imageRemarksText = findViewById(R.id.imageRemarksText);

        // Both views get the remarks: the EditText is used in editing mode and the TextView in
        // read-only mode.
        if (imageRemarks != null) {
            imageRemarksEditText.setText(imageRemarks);
            imageRemarksText.setText(imageRemarks);
        }

        // In read-only mode the control buttons are removed and the plain remarks layout is shown
        // instead.
        if (!enableEditing){
            LinearLayout layoutControlButtons = findViewById(R.id.layoutControlButtons);
            LinearLayout layoutRemarks = findViewById(R.id.layoutRemarks);
            layoutControlButtons.setVisibility(View.GONE);
            layoutRemarks.setVisibility(View.VISIBLE);
        }

        // For a rectified image the comply type cannot be changed here.
        if (imageType == InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_RECTIFIED){
            imageTypeToggleButton.setVisibility(View.GONE);
        }

        // Called last because it may call initialiseImage at once, and that relies on imageFolder,
        // imageName and the mark fields set above.
        checkImageReady(imageFolder, imageName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_mark_menu, menu);

        // Kept so onPrepareOptionsMenu can hide Save when editing is disabled.
        saveMenu = menu.findItem(R.id.saveEditMark);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The framework calls this after onCreateOptionsMenu, so saveMenu is already set here.
        saveMenu.setVisible(enableEditing);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id){
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Finishes without calling setResult, so the caller receives RESULT_CANCELED and
                // no data.
                onBackPressed();
                return true;
            case R.id.saveEditMark:
                saveMark();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        // Closes the dialog if the activity is destroyed while a download is still showing
        // progress, so the dialog does not outlive its window.
        if(downloadProgressDialog != null && downloadProgressDialog.isShowing()){
            downloadProgressDialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Resolves directory plus fileName. If the file exists, the image is shown at once; otherwise
     * the file is downloaded into that same path and shown on success.
     */
    private void checkImageReady(final String directory, final String fileName){
        final String imgFilePath = directory + File.separator + fileName;
        final File imgFile = new File(imgFilePath);

        // If the file doesn't exist
        if (!imgFile.exists()) {
            //Make the directory
            File folder = new File(directory);
            // The download target's parent folder must exist before getFile can write into it.
            if (!folder.exists())
                folder.mkdirs();

            downloadProgressDialog.setTitle("Preparing Image");
            downloadProgressDialog.show();

            // The remote object path is the storage folder resource, then the inspection id, then
            // the file name.
            StorageReference mStorageRef = FirebaseStorage.getInstance().getReference();

            // Load image from Google Firebase storage
            String firebaseImagePath =
                    this.getResources().getString(R.string.fb_storage_image_folder) + "/" + inspectionId;

            mStorageRef.child(firebaseImagePath + "/" +fileName).getFile(imgFile)
                    .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                            // Local temp file for the image has been updated
                            downloadProgressDialog.dismiss();
                            // Firebase task listeners run on the main thread by default, so the
                            // view can be set up directly here.
                            initialiseImage();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    downloadProgressDialog.dismiss();
                    try {
                        // Removes any partial file so the exists() check does not treat a broken
                        // download as ready the next time.
                        imgFile.delete();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    MyUtil.getInstance().showToast(
                            EditMarkActivity.this,
                            "Image load error: Failed to download image " + fileName);
                    // Leaves the activity with RESULT_CANCELED, because there is no image to mark.
                    cleanUp(false);
                }
            }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // Percent of bytes received; for example, 512 of 2048 bytes gives 25.0, shown
                    // as "25%".
                    double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                    downloadProgressDialog.setMessage("Downloading image... " + (int)progress + "%");
                }
            });
        }else{
            initialiseImage();
        }
    }

    private void initialiseImage(){
        imageView = findViewById(R.id.drawCircleView);
        // Honours the photo's EXIF rotation, so camera images appear upright.
        imageView.setOrientation(DrawCircleView.ORIENTATION_USE_EXIF);
        String imagePath = imageFolder + File.separator +imageName;
        imageView.setImage(ImageSource.uri(imagePath));
        // A zero in any of the four values counts as no mark, so nothing is drawn and the view
        // starts without an ellipse.
        if ((markX != 0) && (markY != 0) && (markRx !=0) && (markRy !=0)) {
            imageView.setEllipse(markX, markY, markRx, markRy, markAngle);
        }
        // Passes the mode to the view so the ellipse can be changed only when editing is enabled.
        imageView.setEnableEditing(enableEditing);
    }

    /**
     * Sets RESULT_OK or RESULT_CANCELED with an empty intent, then closes the activity.
     */
    private void cleanUp(boolean isSuccess){
        Intent intent = new Intent();
        if(isSuccess){
            setResult(Activity.RESULT_OK, intent);
        }else{
            setResult(Activity.RESULT_CANCELED, intent);
        }
        finish();
    }

    public void saveMark(){
        // The mark can only be read once the image has loaded.
        if (imageView == null) {
            MyUtil.getInstance().showToast(this, "Image is not ready");
            return;
        }
        // Must mirror the field choice made in onCreate, or the mark read from one set would be
        // saved into the other.
        if (imageType == InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_RECTIFIED){
            currentStatusImage.setEllipseXRectified(imageView.getEllipseX());
            currentStatusImage.setEllipseYRectified(imageView.getEllipseY());
            currentStatusImage.setEllipseRxRectified(imageView.getEllipseRx());
            currentStatusImage.setEllipseRyRectified(imageView.getEllipseRy());
            currentStatusImage.setEllipseAngleRectified(imageView.getEllipseAngle());
            // Trimmed, so a remark of only spaces is stored as an empty string.
            String remarks = imageRemarksEditText.getText().toString().trim();
            currentStatusImage.setRemarkRectified(remarks);

        }else {
            currentStatusImage.setEllipseX(imageView.getEllipseX());
            currentStatusImage.setEllipseY(imageView.getEllipseY());
            currentStatusImage.setEllipseRx(imageView.getEllipseRx());
            currentStatusImage.setEllipseRy(imageView.getEllipseRy());
            currentStatusImage.setEllipseAngle(imageView.getEllipseAngle());
            String remarks = imageRemarksEditText.getText().toString().trim();
            currentStatusImage.setRemark(remarks);
        }

        // The caller gets back the two indices it sent plus the modified status image, so it can
        // replace that image in its own list.
        Intent intent = new Intent();
        intent.putExtra(DATA_STATUS_IDX,statusIdx);
        intent.putExtra(DATA_IMAGE_IDX,imageIdx);
        intent.putExtra(DATA_STATUS_IMAGE,currentStatusImage);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Before the image is initialised, imageView is still null and there is no mark to reset.
     */
    public void onResetMarkClicked(View view) {
        if (imageView == null) return;
        // After the view is reset, the reset control is made visible.
        imageView.reset();
        resetMark.setVisibility(View.VISIBLE);
    }

    /**
     * Clears only the text box; the stored remark changes only when saveMark runs.
     */
    public void onClearRemarksClicked(View view) {
        imageRemarksEditText.setText("");
    }
}
