/*
 * Shows one inspection checklist subfield to a contractor and lets them attach rectification
 * evidence to each status slot, as a camera photo, a picked gallery image or remarks only. The
 * host activity supplies the data through loadData, and it must route its activity results back
 * through processActivityResult, because the camera, gallery and mark-editor launches are all
 * started on the activity, not on the fragment. Adapter button callbacks first record the chosen
 * slot in currentStatusPosition and currentStatusImageIdx. The returned image is then resized,
 * stored in the local assessment folder, added to the model, handed to the listener for upload and
 * opened in EditMarkActivity. Each model change goes through refreshData, which redraws the list
 * and asks the host to save. The chosen slot, temporary photo path and image name survive
 * recreation through the saved instance state.
 */
package com.velritix.ehs.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.velritix.ehs.R;
import com.velritix.ehs.activity.assessment.EditMarkActivity;
import com.velritix.ehs.other.MyUtil;
import com.velritix.ehs.other.User;
import com.velritix.ehs.other.assessment.InspectionChecklistSubfield;
import com.velritix.ehs.other.assessment.InspectionChecklistSubfieldStatus;
import com.velritix.ehs.other.assessment.InspectionChecklistSubfieldStatusImage;
import com.velritix.ehs.other.assessment.InspectionChecklistSubfieldStatusListCustomAdapter;
import com.velritix.ehs.other.assessment.StatusListView;
import com.velritix.ehs.other.assessment.TemplateChecklistSubfield;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FragmentInspectionSubfieldDetailContractor extends Fragment implements InspectionChecklistSubfieldStatusListCustomAdapter.CustomButtonListener {
    /**
     * Request code for EditMarkActivity. The host must pass results with this code, and with
     * REQUEST_IMAGE_CAPTURE and REQUEST_BROWSE_IMAGE, to processActivityResult unchanged, since
     * the switch there dispatches on them.
     */
    public static final int EDIT_MARK = 3;
    /**
     * Argument key for a boolean read in onCreateView. It gates editing in the adapter and in the
     * mark editor for rectified images.
     */
    public static final String DATA_ENABLE_EDITING = "enableEditing";
    public static final String DATA_CURRENT_USER = "currentUser";
    public static final String TAG = FragmentInspectionSubfieldDetailContractor.class.getSimpleName();
    public static final int REQUEST_IMAGE_CAPTURE = 1;
    public static final int REQUEST_BROWSE_IMAGE = 2;
    /**
     * Sentinel for both the status position and the image index. Either one at this value makes
     * addStatusRectifiedImage and dispatchEditMarkIntent do nothing.
     */
    private static final int INVALID_STATUS_POSITION = -1;
    /**
     * Callbacks the host activity must implement. onAttach casts the activity to this type, so a
     * host without it fails on attach.
     */
    public interface OnInspectionSubfieldDetailEventListener {
        void showConfirmDeleteSubfieldStatusImageDialog(int statusPosition, int imageIdx, int imageType);
        void removeRemoteImageFromFirebase(String imageName);
        void uploadLocalImageToFirebase(String imageName, String imagePath);
        void onSaveInspectionEvent();
        void onLoadFragmentInspectionSubfieldData();
        void onFinishEvent();
    }

    /**
     * Set only in onAttach, and only when the context is an Activity. onCreateView calls it
     * straight away, so a fragment attached to a non-Activity context would fail there.
     */
    OnInspectionSubfieldDetailEventListener listener;
    /**
     * The model every change goes through: images, remarks and marks are written via its methods,
     * and the status list is re-read from it on refresh.
     */
    TemplateChecklistSubfield templateChecklistSubfield;
    InspectionChecklistSubfield inspectionChecklistSubfield;
    /**
     * Starts empty so it is never null before loadData replaces it with the model's own status
     * list.
     */
    List<InspectionChecklistSubfieldStatus> inspectionChecklistSubfieldStatusList = new ArrayList<>();
    User currentUser;

    // UI VARIABLES
    TextView scoreTextView;
    TextView severityTextView;
    LinearLayout subfieldChecklistLinearLayout;
    TextView subfieldChecklistTextView;
    LinearLayout subfieldActRegLinearLayout;
    TextView subfieldActRegTextView;
    LinearLayout subfieldGuidesLinearLayout;
    TextView subfieldGuidesTextView;
    LinearLayout subfieldRequirementsLinearLayout;
    TextView subfieldRequirementsTextView;
    LinearLayout subfieldActionsLinearLayout;
    TextView subfieldActionsTextView;
    TextView controlMeasuresEditText;
    StatusListView statusListView;
    InspectionChecklistSubfieldStatusListCustomAdapter adapter;

    /**
     * Read from the arguments on each onCreateView. It is handed to the adapter when the adapter
     * is first built in loadData.
     */
    boolean enableEditing = false;

    // STATUS IMAGE
    int currentStatusPosition = INVALID_STATUS_POSITION;
    int currentStatusImageIdx = INVALID_STATUS_POSITION;
    /**
     * The file the camera was told to write into. It is set by createImageFile, promoted to
     * currentPhotoPath on success and cleared after the capture result is handled.
     */
    String tmpPhotoPath = null;
    String currentPhotoPath = null;
    /**
     * The file name stored in the model and used for upload. It is set either by createImageFile
     * or from the copied gallery file name.
     */
    String currentImageName;
    Date currentImageDate;

    /**
     * Android recreates fragments through a public no-argument constructor, so data comes only
     * through the arguments and loadData.
     */
    public FragmentInspectionSubfieldDetailContractor() {
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach");
        super.onAttach(context);
        if (context instanceof Activity) {
            // Throws ClassCastException if the activity does not implement the listener interface.
            listener = (OnInspectionSubfieldDetailEventListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // getArguments() must hold both keys. The fragment is expected to be created with an
        // arguments Bundle, otherwise this line throws.
        enableEditing = getArguments().getBoolean(DATA_ENABLE_EDITING);
        currentUser = getArguments().getParcelable(DATA_CURRENT_USER);
        if (savedInstanceState != null) {
            // Recreated while the camera or picker was open: its result is for this slot.
            tmpPhotoPath = savedInstanceState.getString("tmpPhotoPath");
            currentImageName = savedInstanceState.getString("currentImageName");
            // These keys are present whenever savedInstanceState is non-null, because
            // onSaveInstanceState always writes all four of them.
            currentStatusPosition = savedInstanceState.getInt("currentStatusPosition");
            currentStatusImageIdx = savedInstanceState.getInt("currentStatusImageIdx");
        }
        View v = inflater.inflate(R.layout.fragment_inspection_subfield_detail_contractor, container, false);
        // The views must be bound before the listener is told to load, since loadData writes into
        // all of them.
        setupUI(v);
        listener.onLoadFragmentInspectionSubfieldData();
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the pending slot and paths so that a capture or pick result arriving after the
        // fragment was recreated still finds its target file and slot.
        outState.putString("tmpPhotoPath", tmpPhotoPath);
        outState.putString("currentImageName", currentImageName);
        outState.putInt("currentStatusPosition", currentStatusPosition);
        outState.putInt("currentStatusImageIdx", currentStatusImageIdx);
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
    }

    /**
     * Binds every view that loadData writes to. The list adapter is attached later, in loadData.
     */
    private void setupUI(View v) {
        subfieldChecklistLinearLayout = (LinearLayout) v.findViewById(R.id.textViewSubfieldChecklistLayout);
        subfieldChecklistTextView = (TextView) v.findViewById(R.id.textViewSubfieldChecklist);
        subfieldActRegLinearLayout = (LinearLayout) v.findViewById(R.id.textViewSubfieldActRegLayout);
        subfieldActRegTextView = (TextView) v.findViewById(R.id.textViewSubfieldActReg);
        subfieldGuidesLinearLayout = (LinearLayout) v.findViewById(R.id.textViewSubfieldGuidesLayout);
        subfieldGuidesTextView = (TextView) v.findViewById(R.id.textViewSubfieldGuides);
        subfieldRequirementsLinearLayout = (LinearLayout) v.findViewById(R.id.textViewSubfieldRequirementsLayout);
        subfieldRequirementsTextView = (TextView) v.findViewById(R.id.textViewSubfieldRequirements);
        subfieldActionsLinearLayout = (LinearLayout) v.findViewById(R.id.textViewSubfieldActionsLayout);
        subfieldActionsTextView = (TextView) v.findViewById(R.id.textViewSubfieldActions);
        scoreTextView = (TextView) v.findViewById(R.id.textViewScore);
        severityTextView = (TextView) v.findViewById(R.id.textViewSeverity);
        statusListView = (StatusListView) v.findViewById(R.id.listViewStatus);
        controlMeasuresEditText = (TextView) v.findViewById(R.id.textControlMeasures);
    }

    /**
     * Load subfield checklist data
     */
    public void loadData(TemplateChecklistSubfield checklistSubfield) {
        Log.d(TAG, "loadData");
        Log.d(TAG, "Severity: " + checklistSubfield.getSeverity());
        this.templateChecklistSubfield = checklistSubfield;
        inspectionChecklistSubfield = checklistSubfield.getInspectionChecklistSubfield();
        inspectionChecklistSubfieldStatusList = inspectionChecklistSubfield.getStatusList();
        // The checklist line is label and checklist text joined by a hyphen. For example, label
        // "A1" and checklist "Guards fitted" show as "A1-Guards fitted".
        String checklistString = checklistSubfield.getStringSubfieldLabel() + "-" + checklistSubfield.getStringChecklist();
        String actRegString = checklistSubfield.getStringActReg();
        String guidesString = checklistSubfield.getStringGuides();
        String requirementsString = checklistSubfield.getStringRequirements();
        String actionsString = checklistSubfield.getStringActions();

        subfieldChecklistTextView.setText(checklistString);
        // Optional sections are made visible here, and hidden again for a null string.
        if (actRegString != null) {
            subfieldActRegTextView.setText(actRegString);
            subfieldActRegLinearLayout.setVisibility(View.VISIBLE);
        } else {
            subfieldActRegLinearLayout.setVisibility(View.GONE);
        }
        if (guidesString != null) {
            subfieldGuidesTextView.setText(guidesString);
            subfieldGuidesLinearLayout.setVisibility(View.VISIBLE);
        } else {
            subfieldGuidesLinearLayout.setVisibility(View.GONE);
        }
        if (requirementsString != null) {
            subfieldRequirementsTextView.setText(requirementsString);
            subfieldRequirementsLinearLayout.setVisibility(View.VISIBLE);
        } else {
            subfieldRequirementsLinearLayout.setVisibility(View.GONE);
        }
        if (actionsString != null) {
            subfieldActionsTextView.setText(actionsString);
            subfieldActionsLinearLayout.setVisibility(View.VISIBLE);
        } else {
            subfieldActionsLinearLayout.setVisibility(View.GONE);
        }

        updateScore();

        // Only the three known severity values change the label. Any other value leaves the text
        // and colour from the layout or from the previous load.
        int severity = templateChecklistSubfield.getSeverity();
        if (severity == InspectionChecklistSubfield.SEVERITY_MINOR) {
            severityTextView.setText("Minor");
            severityTextView.setBackgroundColor(getActivity().getColor(R.color.DarkGreen));
        }
        else if (severity == InspectionChecklistSubfield.SEVERITY_SEVERE) {
            severityTextView.setText("Severe");
            severityTextView.setBackgroundColor(getActivity().getColor(R.color.DarkOrange));
        }
        else if (severity == InspectionChecklistSubfield.SEVERITY_CRITICAL) {
            severityTextView.setText("Critical");
            severityTextView.setBackgroundColor(getActivity().getColor(R.color.DarkRed));
        }
        // The adapter is built once, capturing enableEditing and the inspection id from this first
        // load. Later loads only swap its data and redraw.
        if (adapter == null) {
            adapter = new InspectionChecklistSubfieldStatusListCustomAdapter(getActivity(), this, false, enableEditing, checklistSubfield.getInspectionId(), inspectionChecklistSubfieldStatusList);
        }
        else {
            adapter.updateData(inspectionChecklistSubfieldStatusList);
            adapter.notifyDataSetChanged();
        }
        // Attaches the adapter only the first time, so a reload keeps the list's existing adapter.
        if (statusListView.getAdapter() == null) {
            statusListView.setAdapter(adapter);
        }
        // Control measures are shown as text only. Nothing here reads edits back from this view.
        controlMeasuresEditText.setText(checklistSubfield.getControlMeasures());
    }

    /**
     * Re-reads the status list from the model, redraws the list, then asks the host to save. This
     * makes every image, mark or remark change made here persisted straight away.
     */
    private void refreshData() {
        Log.d(TAG, "refreshData");
        inspectionChecklistSubfieldStatusList = templateChecklistSubfield.getInspectionChecklistSubfield().getStatusList();
        adapter.notifyDataSetChanged();
        listener.onSaveInspectionEvent();
    }

    public TemplateChecklistSubfield getTemplateChecklistSubfield() {
        return this.templateChecklistSubfield;
    }
    /**
     * Update subfield score
     */
    private void updateScore() {
        // The score text comes from the model. It is refreshed only by loadData, not by
        // refreshData.
        scoreTextView.setText(templateChecklistSubfield.getStringScore());
    }

    /**
     * Returns false and changes nothing while either the slot position or the image index is still
     * the invalid sentinel. On success it also triggers a save through refreshData.
     */
    public boolean addStatusRectifiedImage(int statusPosition, int imageIdx, String imageName) {
        if (statusPosition != INVALID_STATUS_POSITION && imageIdx != INVALID_STATUS_POSITION) {
            templateChecklistSubfield.addInspectionChecklistSubfieldStatusRectifiedImage(statusPosition, imageIdx, imageName);
            refreshData();
            return true;
        }
        return false;
    }

    /**
     * Deletes the rectified image for a slot from local storage, from the model and from the
     * remote store, in that order, then saves. A slot whose rectified name is null or empty is
     * left untouched.
     */
    public void removeStatusRectifiedImage(int statusPosition, int imageIdx) {
        // The same folder that createImageFile and the gallery copy write into, so the stored name
        // alone locates the file.
        File directory = new File(Environment.getExternalStorageDirectory()
                + File.separator
                + getString(R.string.local_parent_folder)
                + File.separator
                + getString(R.string.local_image_folder)
                + File.separator
                + getString(R.string.local_assessment_folder));
        String directoryPath = directory.getAbsolutePath();
        String imageName = templateChecklistSubfield.getInspectionChecklistSubfield().getStatus(statusPosition).getImageNameRectified(imageIdx);
        if (imageName != null && !imageName.isEmpty()) {
            deleteFile(directoryPath+ File.separator + imageName);
            templateChecklistSubfield.removeInspectionChecklistSubfieldStatusRectifiedImage(statusPosition, imageIdx);
            removeImageFromFirebase(imageName);
            refreshData();
        }
    }

    /**
     * called when activity started by the owner returns result
     */
    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is processed per request code. A cancelled or failed capture just removes
        // the temporary file the camera may have created.
        Log.d(TAG, "onActivityResult: " + requestCode + ", " + requestCode);
        if (resultCode == Activity.RESULT_OK) {
            int imageExifOrientation = 0;
            InspectionChecklistSubfieldStatusImage statusImage;
            switch (requestCode) {
                case REQUEST_IMAGE_CAPTURE: {
                    Log.d(TAG, "Return from image capture");
                    // The camera wrote into the file that createImageFile prepared. A missing file
                    // means nothing was saved, and the slot is left as it was.
                    currentPhotoPath = tmpPhotoPath;
                    File currentPhotoFile = new File(currentPhotoPath);
                    if (!currentPhotoFile.exists()) {
                        MyUtil.getInstance().showToast(getActivity(), "Failed to save image. Please try again");
                    }
                    else {
                        imageExifOrientation = MyUtil.getInstance().getImageExifOrientation(currentPhotoPath);
                        // The image is rewritten in place before it is added to the model or
                        // uploaded, so both the upload and the editor see the reduced file.
                        if (resizeAndRotateImage(currentPhotoPath, imageExifOrientation)) {
                            addStatusRectifiedImage(currentStatusPosition, currentStatusImageIdx, currentImageName);
                            // The slot is copied before the reset so the mark editor can still
                            // open the image just stored.
                            int tmpStatusImageIdx = currentStatusImageIdx;
                            int tmpStatusPosition = currentStatusPosition;

                            // Clearing the slot here means a later capture with no slot chosen is
                            // refused by addStatusRectifiedImage instead of overwriting this
                            // image.
                            currentStatusPosition = INVALID_STATUS_POSITION;
                            currentStatusImageIdx = INVALID_STATUS_POSITION;

                            uploadImageToFirebase(currentImageName, currentPhotoPath);

                            dispatchEditMarkIntent(tmpStatusPosition, tmpStatusImageIdx, InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_RECTIFIED);
                        }
                        else {
                            MyUtil.getInstance().showToast(getActivity(), "Error resize image");
                            // A photo that cannot be decoded or rewritten is removed, so no orphan
                            // file stays in the folder.
                            deleteFile(tmpPhotoPath);
                        }
                        // Cleared even on failure, so a later cancelled capture does not delete
                        // this file.
                        tmpPhotoPath = null;
                    }
                }
                break;
                case REQUEST_BROWSE_IMAGE: {
                    Log.d(TAG, "Return from browse image");
                    // The picker returns a content Uri. Its MediaStore DATA column is queried to
                    // get a file path that can be copied.
                    Uri imageUri = data.getData();
                    String filePathColumn[] = {MediaStore.Images.Media.DATA};
                    if (imageUri != null) {
                        Cursor cursor = getActivity().getContentResolver().query(imageUri, filePathColumn, null, null, null);
                        if (cursor != null) {
                            // Only the first row's DATA column is read, as the picked file's path.
                            // With no row or no such column there is no path.
                            boolean hasRow = cursor.moveToFirst();
                            int index = cursor.getColumnIndex(filePathColumn[0]);
                            String filename = (hasRow && index >= 0) ? cursor.getString(index) : null;
                            cursor.close();

                            if (filename == null) {
                                MyUtil.getInstance().showToast(getActivity(), "Error: image source not found");
                            }
                            else {
                                File f = new File(filename);
                                if (!f.exists()) {
                                    MyUtil.getInstance().showToast(getActivity(), "Error: image source not found");
                                }
                                else {
                                    String newFileName = f.getName();
                                    // The copied name is the inspection head, an underscore, then
                                    // the picked name with spaces turned to underscores. For
                                    // example, head "INS7" and "my photo.jpg" give
                                    // "INS7_my_photo.jpg".
                                    newFileName = templateChecklistSubfield.getInspectionIdHead() + "_" + newFileName.replaceAll(" ", "_");
                                    File directory = new File(Environment.getExternalStorageDirectory()
                                            + File.separator
                                            + getString(R.string.local_parent_folder)
                                            + File.separator
                                            + getString(R.string.local_image_folder)
                                            + File.separator
                                            + getString(R.string.local_assessment_folder));
                                    // A pick can come before any capture, so the folder is made
                                    // here too.
                                    if (!directory.exists()) {
                                        directory.mkdirs();
                                    }
                                    // Everything from the last '.' on is kept as the extension. A
                                    // name without a '.' gets no extension.
                                    int dot = newFileName.lastIndexOf('.') < 0 ? newFileName.length() : newFileName.lastIndexOf('.');
                                    String name = newFileName.substring(0, dot);
                                    String extension = newFileName.substring(dot);
                                    // Any existing file whose name starts with the base name
                                    // counts as a clash. The prefix test also matches longer names
                                    // such as "INS7_my_photo2.jpg".
                                    File[] result = directory.listFiles(new FilenameFilter() {
                                        @Override
                                        public boolean accept(File dir, String filename) {
                                            return filename.startsWith(name);
                                        }
                                    });
                                    if (result.length > 0) {
                                        // On a clash the current Unix time in seconds is added
                                        // before the extension, for example
                                        // "INS7_my_photo_1234567.jpg". Two picks of the same file
                                        // within one second would still get the same name.
                                        newFileName = name + "_" + String.valueOf(System.currentTimeMillis() / 1000) + extension;
                                    }
                                    File newFile = new File(directory, newFileName);
                                    Log.d(TAG, "currentPhotoPath:" + newFile.getAbsolutePath());
                                    Log.d(TAG, "currentImagename;" + newFileName);
                                    try {
                                        // The picked original is only copied, never modified.
                                        // Resizing and deletion act on the copy in the assessment
                                        // folder.
                                        copy(f, newFile);
                                        currentPhotoPath = newFile.getAbsolutePath();
                                        currentImageName = newFileName;
                                        // The copy keeps the picked file's EXIF orientation,
                                        // which the resize applies.
                                        imageExifOrientation = MyUtil.getInstance().getImageExifOrientation(currentPhotoPath);
                                        if (resizeAndRotateImage(newFile.getAbsolutePath(), imageExifOrientation)) {
                                            // Same sequence as the camera path: store in the model
                                            // and save, clear the slot, upload, then open the mark
                                            // editor on the saved slot.
                                            addStatusRectifiedImage(currentStatusPosition, currentStatusImageIdx, currentImageName);
                                            int tmpStatusImageIdx = currentStatusImageIdx;
                                            int tmpStatusPosition = currentStatusPosition;

                                            currentStatusPosition = INVALID_STATUS_POSITION;
                                            currentStatusImageIdx = INVALID_STATUS_POSITION;

                                            uploadImageToFirebase(currentImageName, currentPhotoPath);

                                            dispatchEditMarkIntent(tmpStatusPosition, tmpStatusImageIdx, InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_RECTIFIED);
                                        }
                                        else {
                                            MyUtil.getInstance().showToast(getActivity(), "Error resize image");
                                            deleteFile(newFile.getAbsolutePath());
                                        }
                                    } catch (IOException e) {
                                        Log.e("Exception", e.toString());
                                    }
                                }
                            }
                        }
                    }
                }
                break;
                case EDIT_MARK: {
                    // The mark editor returns the slot and the edited image. Missing indices
                    // default to 0, which writes into the first slot of the first status.
                    int statusIdx = data.getIntExtra("statusIdx", 0);
                    int imageIdx = data.getIntExtra("imageIdx", 0);
                    statusImage = data.getParcelableExtra("statusImage");
                    // Replaces the whole status image for that slot with the edited one, then
                    // saves through refreshData.
                    templateChecklistSubfield.setInspectionChecklistSubfieldStatusImage(statusIdx, imageIdx, statusImage);
                    refreshData();
                }
                break;
            }
        }
        else if (requestCode == REQUEST_IMAGE_CAPTURE) {
            deleteFile(tmpPhotoPath);
        }
    }

    @Override
    public void onAddImageButtonClickListener(final int position, final int imageIdx) {
        // The slot is recorded before any dialog or camera launch, because the result comes back
        // later through processActivityResult and only these fields tell it where the image
        // belongs.
        currentStatusPosition = position;
        currentStatusImageIdx = imageIdx;

        InspectionChecklistSubfieldStatusImage statusImage = templateChecklistSubfield.getInspectionChecklistSubfieldStatusImage(position, imageIdx);
        // Remarks-type images offer a choice between text only and a photo. Every other image type
        // goes straight to the camera.
        if (statusImage.getImageType() == InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_REMARKS_COMPLY || statusImage.getImageType() == InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_REMARKS_NOT_COMPLY) {
            AlertDialog.Builder addImageDialogBuilder = new AlertDialog.Builder(getActivity());
            String[] options = new String[]{"Add remarks only", "Add image"};
            addImageDialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        showAddSubfieldRemarksDialog(position, imageIdx);
                    }
                    else {
                        dispatchTakePictureIntent();
                    }
                }
            });
            addImageDialogBuilder.setCancelable(true);
            addImageDialogBuilder.show();
        }
        else {
            dispatchTakePictureIntent();
        }
    }

    @Override
    public void onAddRemarksImageButtonClickListener(int position, int imageIdx) {

    }

    @Override
    public void onBrowseImageButtonClickListener(int position, int imageIdx) {
        // The slot is recorded here for the same reason as in onAddImageButtonClickListener: the
        // picker result is matched to it later.
        currentStatusPosition = position;
        currentStatusImageIdx = imageIdx;

        dispatchBrowsePictureIntent();
    }

    @Override
    public void onEditButtonClickListener(int position) {
    }

    @Override
    public void onDeleteButtonClickListener(int position) {
    }

    @Override
    public void onImageClickListener(int position, int imageIdx, int imageType) {
        // Rectified remarks reopen the remarks dialog. The two remarks-type images ignore the tap,
        // and every other type opens the mark editor, which allows editing only for rectified
        // images.
        if (imageType == InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_RECTIFIED_REMARKS) {
            showAddSubfieldRemarksDialog(position, imageIdx);
        }
        else if (imageType != InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_REMARKS_COMPLY && imageType != InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_REMARKS_NOT_COMPLY) {
            dispatchEditMarkIntent(position, imageIdx, imageType);
        }
    }

    @Override
    public void onImageLongClickListener(int position, int imageIdx, int imageType) {
        // Only rectified images can be deleted from here, and the host shows the confirmation
        // before anything is removed.
        if (imageType == InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_RECTIFIED) {
            listener.showConfirmDeleteSubfieldStatusImageDialog(position, imageIdx, imageType);
        }
    }

    /**
     * Names the new photo from the inspection head and a timestamp to the millisecond, in the
     * pattern head_yyyyMMdd_HHmmssS.jpg. It records the name and path in fields for
     * processActivityResult, and creates the folder tree if it is missing.
     */
    private File createImageFile() {
        currentImageDate = new Date();
        String dateTime = MyUtil.getInstance().convertDateToString("yyyyMMdd_HHmmssS", currentImageDate);
        currentImageName = templateChecklistSubfield.getInspectionIdHead() + "_" + dateTime + ".jpg";
        File storageDir = new File(Environment.getExternalStorageDirectory()
                + File.separator
                + getString(R.string.local_parent_folder)
                + File.separator
                + getString(R.string.local_image_folder)
                + File.separator
                + getString(R.string.local_assessment_folder));
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        File image = new File(storageDir, currentImageName);
        // Only the path is recorded. The file itself is left for the camera app to create through
        // the FileProvider Uri.
        tmpPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Returns true only when an existing file was actually deleted. A null path or a missing file
     * returns false without error.
     */
    private boolean deleteFile(String path) {
        if (path != null) {
            File f = new File(path);
            if (f.exists()) {
                return f.delete();
            }
        }
        return false;
    }

    /**
     * Edits the rectified remarks of one slot. On Done the slot becomes a remarks-only entry, with
     * its rectified image name set to the remarks placeholder string and its mark ellipse zeroed.
     */
    public void showAddSubfieldRemarksDialog(final int position, final int idx) {
        AlertDialog.Builder addRemarksDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View editTextRemarksView = inflater.inflate(R.layout.dialog_add_edit_subfield_rectified_remarks, null);
        addRemarksDialogBuilder.setView(editTextRemarksView);

        final EditText remarksEditText = (EditText) editTextRemarksView.findViewById(R.id.editTextRemarks);
        String remarks = templateChecklistSubfield.getInspectionChecklistSubfieldStatusImage(position, idx).getRemarkRectified();
        // Pre-fills the field before the dialog is built. It is set again after show() below.
        if (remarks != null && !remarks.isEmpty()) remarksEditText.setText(remarks);

        addRemarksDialogBuilder.setTitle("Add remarks");
        addRemarksDialogBuilder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String remarks = remarksEditText.getText().toString();
                // Normally unreachable, because the Done button is disabled while the field is
                // empty. This check still guards an empty submit.
                if (remarks.isEmpty()) {
                    MyUtil.getInstance().showToast(getActivity(), "Error: Remarks is not set");
                }
                else {
                    InspectionChecklistSubfieldStatusImage statusImage = templateChecklistSubfield.getInspectionChecklistSubfieldStatusImage(position, idx);
                    statusImage.setImageNameRectified(getResources().getString(R.string.remarks_status_image));
                    statusImage.setRemarkRectified(remarks.trim());
                    // Zeroing the ellipse clears any mark drawn on a previous rectified photo,
                    // since a remarks-only entry has no image to mark.
                    statusImage.setEllipseXRectified(0);
                    statusImage.setEllipseYRectified(0);
                    statusImage.setEllipseRxRectified(0);
                    statusImage.setEllipseRyRectified(0);
                    statusImage.setEllipseAngleRectified(0);

                    templateChecklistSubfield.setInspectionChecklistSubfieldStatusImage(position, idx, statusImage);

                    refreshData();
                }
            }
        });
        addRemarksDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final AlertDialog dialog = addRemarksDialogBuilder.create();
        dialog.show();
        // AlertDialog.getButton returns null until the dialog is shown, so the Done button can
        // only be disabled after show().
        if (remarks != null && !remarks.isEmpty()) {
            remarksEditText.setText(remarks);
        }
        else {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
        // Keeps Done enabled only while the field has text. For example, clearing it to ""
        // disables the button, and typing one character enables it again.
        remarksEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
                else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no camera app can handle the intent, nothing happens and no file name or path is
        // prepared.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go

            File photoFile = createImageFile();
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Log.d(TAG, "photoFile: " + photoFile.getAbsolutePath());
                // The camera app writes through a content Uri from the app's FileProvider, so the
                // authority string must match the provider declared for this folder.
                Uri imageUri = FileProvider.getUriForFile(this.getActivity(),
                        getString(R.string.file_provider_authority),
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                // Started on the activity, so the result reaches the host's onActivityResult,
                // which must forward it to processActivityResult.
                getActivity().startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
            else {
                MyUtil.getInstance().showToast(getActivity(), "Error creating temporary image file. Please try again.");
            }
        }
    }

    private void dispatchBrowsePictureIntent() {
        // ACTION_PICK on the external images collection returns a MediaStore Uri, which
        // processActivityResult resolves to a file path.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try {
            getActivity().startActivityForResult(Intent.createChooser(intent, "Select image file"), REQUEST_BROWSE_IMAGE);
        } catch (ActivityNotFoundException ex) {
            MyUtil.getInstance().showToast(getActivity(), "Please install a File Manager.");
        }
    }

    /**
     * Opens EditMarkActivity for one slot, passing the image and its indices in a Bundle under the
     * "data" extra. Its result comes back as EDIT_MARK, carrying statusIdx, imageIdx and
     * statusImage.
     */
    private void dispatchEditMarkIntent(int statusIdx, int imageIdx, int imageType) {
        // INVALID_STATUS_POSITION means no slot has been chosen.
        if (imageIdx != INVALID_STATUS_POSITION && statusIdx != INVALID_STATUS_POSITION) {
            InspectionChecklistSubfieldStatusImage statusImage = templateChecklistSubfield.getInspectionChecklistSubfieldStatusImage(statusIdx, imageIdx);
            Log.d(TAG, "dispatch: " + statusIdx + " -> " + imageIdx + ":  " + statusImage.getImageName());
            // Editing is allowed only for rectified images and only when the fragment itself
            // allows editing. Other image types open read-only.
            boolean editable = imageType == InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_RECTIFIED ? enableEditing : false;

            Intent intent = new Intent(getActivity(), EditMarkActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("inspectionId", templateChecklistSubfield.getInspectionId());
            bundle.putBoolean("enableEditing", editable);
            bundle.putInt("statusIdx", statusIdx);
            bundle.putInt("imageIdx", imageIdx);
            bundle.putInt("imageType", imageType);
            bundle.putParcelable("statusImage", statusImage);
            intent.putExtra("data", bundle);

            getActivity().startActivityForResult(intent, EDIT_MARK);
        }
    }

    /**
     * The upload is delegated to the host with the local path. This fragment only supplies the
     * name and path.
     */
    private void uploadImageToFirebase(String imageName, String imagePath) {
        Log.d(TAG, "uploadImageToFirebase: " + imageName + " -> " + imagePath);
        listener.uploadLocalImageToFirebase(imageName, imagePath);
    }

    private void removeImageFromFirebase(String imageName) {
        listener.removeRemoteImageFromFirebase(imageName);
    }

    /**
     * Shrinks an image so its width fits the limit, then rewrites it in place as JPEG at quality
     * 70, rotated by the EXIF orientation in degrees. It returns false only when the file cannot
     * be decoded or rewritten.
     */
    private boolean resizeAndRotateImage(String imagePath, int orientation) {
        Bitmap photo = BitmapFactory.decodeFile(imagePath);
        // A file that cannot be decoded as an image is refused.
        if (photo == null) {
            return false;
        }
        int w = photo.getWidth();
        int h = photo.getHeight();
        // Portrait images are capped at 1080 pixels wide, others at 1920. For example, 3024x4032
        // becomes 1080x1440, and 4032x3024 becomes 1920x1440, since height scales by maxSize over
        // the width.
        int maxSize = h > w? 1080 : 1920;
        // An image already within the width limit is left untouched, without rotation or
        // re-encoding, and still counts as success.
        if (w > maxSize) {
            Bitmap converetdImage = Bitmap.createScaledBitmap(photo, maxSize, h * maxSize / w, false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

                if (orientation != 0) {
                    Matrix m = new Matrix();
                    m.postRotate(orientation);
                    // Rotating after scaling works on the smaller bitmap. The stored width and
                    // height swap for 90 or 270 degrees.
                    converetdImage = Bitmap.createBitmap(converetdImage, 0, 0, converetdImage.getWidth(), converetdImage.getHeight(), m, true);
                    converetdImage.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                }
                else {
                    converetdImage.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                }

            File f = new File(imagePath);
            try {
                if (f.exists()) {
                    // The original is removed first so createNewFile can succeed. If that then
                    // fails, the only copy is already gone.
                    f.delete();
                }
                if(f.createNewFile()) {
                    try (FileOutputStream fo = new FileOutputStream(f)) {
                        fo.write(baos.toByteArray());
                    }
                }
                else {
                    MyUtil.getInstance().showToast(getActivity(), "Error saving image");
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Overwrites dst with the full contents of src through file channels. Both channels are closed
     * in the finally block, whether the copy succeeds or throws.
     */
    private void copy(File src, File dst) throws IOException {
        dst.delete();
        FileChannel in = new FileInputStream(src).getChannel();
        FileChannel out = null;

        try {
            out = new FileOutputStream(dst).getChannel();
            try {
                in.transferTo(0, in.size(), out);
            }
            catch (Exception e) {
                // The caller is told, so a partial copy is not used.
                Log.d("Exception", e.toString());
                // Rethrown so that processActivityResult skips the resize and model update for
                // this copy.
                throw e;
            }

        } finally {
            if (in != null) in.close();
            if (out != null) out.close();
        }
    }
}
