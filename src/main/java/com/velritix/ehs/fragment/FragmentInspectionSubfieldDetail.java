/*
 * Shows one checklist subfield of an inspection and lets the user edit it. The screen holds the
 * subfield's text sections, its score, a control-measures text, severity radio buttons and a list
 * of status entries with images. The host activity implements
 * OnInspectionSubfieldDetailEventListener. onCreateView builds the views and then asks the host
 * for data, and loadData binds a TemplateChecklistSubfield to them. Every edit is written into
 * that model object. Each change to the status list reloads the adapter from the model and asks
 * the host to save. Camera and gallery images are stored in a local folder, shrunk to JPEG,
 * attached to the status whose position was recorded when its button was pressed, handed to the
 * host for upload and opened in EditMarkActivity. Their results reach the activity, which must
 * pass them to processActivityResult.
 */
package com.velritix.ehs.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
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
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

/**
 * Acts as the status adapter's button callback, so each adapter callback arrives here with
 * positions into the current status list.
 */
public class FragmentInspectionSubfieldDetail extends Fragment implements InspectionChecklistSubfieldStatusListCustomAdapter.CustomButtonListener {
    public static final String TAG = FragmentInspectionSubfieldDetail.class.getSimpleName();

    // UI Objects and variables
    LinearLayout subfieldChecklistLinearLayout;
    TextView subfieldChecklistTextView;
    /**
     * Each optional section is a layout holding a TextView; loadData sets the text and shows the
     * layout, or hides the layout when the model gives null.
     */
    LinearLayout subfieldActRegLinearLayout;
    TextView subfieldActRegTextView;
    LinearLayout subfieldGuidesLinearLayout;
    TextView subfieldGuidesTextView;
    LinearLayout subfieldRequirementsLinearLayout;
    TextView subfieldRequirementsTextView;
    LinearLayout subfieldActionsLinearLayout;
    TextView subfieldActionsTextView;
    /**
     * Refilled by updateScore from the model's score string after any change that can affect the
     * score: loading, severity and status edits.
     */
    TextView scoreTextView;

    /**
     * Gets the adapter only once, on the first loadData; later loads only replace the adapter's
     * list.
     */
    StatusListView statusListView;

    EditText controlMeasuresEditText;

    LinearLayout severityLayout;
    RadioGroup severityRadioGroup;
    RadioButton severityMinorRadioButton;
    RadioButton severitySevereRadioButton;
    RadioButton severityCriticalRadioButton;

    // Private variables
    List<InspectionChecklistSubfieldStatus> inspectionChecklistSubfieldStatusList = new ArrayList<>();
    /**
     * Null until the first loadData, then reused for every later subfield.
     */
    InspectionChecklistSubfieldStatusListCustomAdapter adapter;
    /**
     * The model that every edit in this fragment writes to; null until loadData runs, which is why
     * the text watcher checks it.
     */
    TemplateChecklistSubfield templateChecklistSubfield;
    /**
     * Taken from templateChecklistSubfield on each loadData; severity is read from and written to
     * this object.
     */
    InspectionChecklistSubfield inspectionChecklistSubfield;

    /**
     * Read from the fragment arguments; decides whether the text, severity, finish button, remarks
     * edits and image deletes are active.
     */
    boolean enableEditing = false;
    /**
     * Snapshot of the values taken by loadData; revertChanges writes these back.
     */
    int origSeverity = InspectionChecklistSubfield.SEVERITY_MINOR;
    String origRemarks = null;

    /**
     * Read from the arguments; setupUI calls getRole on it, so the arguments must carry a user.
     */
    User currentUser;

    // Event variables
    public static final String DATA_ENABLE_EDITING = "enableEditing";
    public static final String DATA_CURRENT_USER = "currentUser";
    /**
     * Request codes for startActivityForResult on the host activity; processActivityResult
     * switches on them, so they must stay distinct.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 1;
    public static final int REQUEST_BROWSE_IMAGE = 2;
    public static final int EDIT_MARK = 3;
    /**
     * Sentinel meaning no status entry was chosen; addStatusImage and dispatchEditMarkIntent stop
     * early when they see it.
     */
    private static final int INVALID_STATUS_POSITION = -1;
    /**
     * Set when a status's add-image, browse or remarks button is pressed. An image that comes back
     * from the camera or picker is attached to this entry, and the field is then reset to the
     * sentinel.
     */
    int currentStatusPosition = INVALID_STATUS_POSITION;

    // Event listener variables
    OnInspectionSubfieldDetailEventListener listener;

    // Camera parameters
    String tmpPhotoPath = null;
    /**
     * Path of the image file being attached: the camera target, or the copy of a picked image.
     */
    String currentPhotoPath = null;
    /**
     * Set by createImageFile for a capture or by the pick handler. It is the name stored in the
     * status image and used for upload.
     */
    String currentImageName;
    /**
     * Time used to build the capture file name in createImageFile.
     */
    Date currentImageDate;

    public FragmentInspectionSubfieldDetail() {
        // Required empty public constructor
    }

    /**
     * Casts the context to the listener interface, so a host Activity that does not implement it
     * throws ClassCastException here.
     */
    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach");
        super.onAttach(context);
        if (context instanceof Activity) {
            listener = (OnInspectionSubfieldDetailEventListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Inflate the layout for this fragment
        View result = inflater.inflate(R.layout.fragment_inspection_subfield_detail, container, false);

        // getArguments must be present with both keys; setupUI reads enableEditing and
        // currentUser, so they are read before it runs.
        enableEditing = getArguments().getBoolean(DATA_ENABLE_EDITING);
        currentUser = getArguments().getParcelable(DATA_CURRENT_USER);
        // Restoring these keeps a camera or picker result tied to the right file name and status
        // after the fragment is recreated.
        if (savedInstanceState != null) {
            // Recreated while the camera or picker was open: its result is for this entry.
            tmpPhotoPath = savedInstanceState.getString("tmpPhotoPath");
            currentImageName = savedInstanceState.getString("currentImageName");
            currentStatusPosition = savedInstanceState.getInt("currentStatusPosition");
        }
        // The views must exist before the host is asked for data, because loadData writes into
        // them.
        setupUI(result);

        // From here the host is expected to supply the subfield through loadData; this fragment
        // only asks.
        listener.onLoadFragmentInspectionSubfieldData();

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the same three keys that onCreateView restores; the key strings must match.
        outState.putString("tmpPhotoPath", tmpPhotoPath);
        outState.putString("currentImageName", currentImageName);
        outState.putInt("currentStatusPosition", currentStatusPosition);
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
     * Looks up every view, wires the buttons and the text watcher, and applies the editing and
     * role rules once; loadData later only fills values.
     */
    private void setupUI(View view) {
        Log.d(TAG, "setupUI");
        subfieldChecklistLinearLayout = view.findViewById(R.id.textViewSubfieldChecklistLayout);
        subfieldChecklistTextView = view.findViewById(R.id.textViewSubfieldChecklist);
        subfieldActRegLinearLayout = view.findViewById(R.id.textViewSubfieldActRegLayout);
        subfieldActRegTextView = view.findViewById(R.id.textViewSubfieldActReg);
        subfieldGuidesLinearLayout = view.findViewById(R.id.textViewSubfieldGuidesLayout);
        subfieldGuidesTextView = view.findViewById(R.id.textViewSubfieldGuides);
        subfieldRequirementsLinearLayout = view.findViewById(R.id.textViewSubfieldRequirementsLayout);
        subfieldRequirementsTextView = view.findViewById(R.id.textViewSubfieldRequirements);
        subfieldActionsLinearLayout = view.findViewById(R.id.textViewSubfieldActionsLayout);
        subfieldActionsTextView = view.findViewById(R.id.textViewSubfieldActions);
        scoreTextView = view.findViewById(R.id.textViewScore);

        statusListView = (StatusListView)view.findViewById(R.id.listViewStatus);

        Button addNewStatusButton = view.findViewById(R.id.buttonAddNewStatus);
        addNewStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes position 0 with a null status. The edit callback passes a real position
                // and entry instead.
                listener.showEditSubfieldDetailDialog(0,null);
            }
        });

        controlMeasuresEditText = view.findViewById(R.id.editTextControlMeasures);
        // Only afterTextChanged does work: it writes the trimmed text into the model on every
        // change.
        controlMeasuresEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "afterTextChanged: " + s.toString());
                // Text changes before loadData are dropped. The setText inside loadData also fires
                // this, so a stored " abc " is written back as "abc".
                if (templateChecklistSubfield != null) {
                    templateChecklistSubfield.setControlMeasures(s.toString().trim());
                }
            }
        });
        final Button clearAreaTextButton = view.findViewById(R.id.buttonClearAreaText);
        clearAreaTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the watcher, so the model's control measures become an empty
                // string.
                controlMeasuresEditText.setText("");
            }
        });
        // When editing is off the text is disabled but drawn in black so it stays readable, and
        // the clear button is removed.
        controlMeasuresEditText.setEnabled(enableEditing);
        if (!enableEditing) {
            controlMeasuresEditText.setTextColor(getActivity().getColor(R.color.black));
            clearAreaTextButton.setVisibility(View.GONE);
        }

        severityLayout = view.findViewById(R.id.layoutSeverityInput);
        severityRadioGroup = (RadioGroup)view.findViewById(R.id.radioGroupSeverity);
        severityMinorRadioButton = (RadioButton)view.findViewById(R.id.radioButtonSeverityMinor);
        severitySevereRadioButton = (RadioButton)view.findViewById(R.id.radioButtonSeveritySevere);
        severityCriticalRadioButton = (RadioButton)view.findViewById(R.id.radioButtonSeverityCritical);
        // only users with role 1 may change the severity
        if (currentUser.getRole() == User.USER_ROLE_QA) {
            for (int i = 0; i < severityRadioGroup.getChildCount(); i++) {
                severityRadioGroup.getChildAt(i).setEnabled(enableEditing);
            }
        } else {
            for (int i = 0; i < severityRadioGroup.getChildCount(); i++) {
                severityRadioGroup.getChildAt(i).setEnabled(false);
            }
        }

        LinearLayout controlButtonsLayout = view.findViewById(R.id.layoutControlButtons);
        // The finish button is wired only when editing; otherwise the whole button row is hidden.
        if (enableEditing) {
            Button finishButton = view.findViewById(R.id.buttonFinish);
            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onFinishEvent();
                }
            });
        } else {
            controlButtonsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds a subfield to the views and may be called again for another subfield. Optional
     * sections the subfield lacks are hidden again.
     */
    public void loadData(TemplateChecklistSubfield data) {
        // Replaces all bound state with the new subfield; the status list reference is the model's
        // own list, which the adapter then shares.
        Log.d(TAG, "loadData");
        templateChecklistSubfield = data;
        inspectionChecklistSubfield = data.getInspectionChecklistSubfield();
        inspectionChecklistSubfieldStatusList = inspectionChecklistSubfield.getStatusList();

        // The heading joins the label and checklist with a dash, for example "A" and "Fire exits"
        // give "A-Fire exits".
        String subfieldChecklist = data.getStringSubfieldLabel() + "-" + data.getStringChecklist();
        String subfieldActReg = data.getStringActReg();
        String subfieldGuides = data.getStringGuides();
        String subfieldRequirements = data.getStringRequirements();
        String subfieldActions = data.getStringActions();

        // checklist is definitely available
        subfieldChecklistTextView.setText(subfieldChecklist);

        // others are optional
        if (subfieldActReg != null) {
            subfieldActRegTextView.setText(subfieldActReg);
            subfieldActRegLinearLayout.setVisibility(View.VISIBLE);
        } else {
            subfieldActRegLinearLayout.setVisibility(View.GONE);
        }
        if (subfieldGuides != null) {
            subfieldGuidesTextView.setText(subfieldGuides);
            subfieldGuidesLinearLayout.setVisibility(View.VISIBLE);
        } else {
            subfieldGuidesLinearLayout.setVisibility(View.GONE);
        }
        if (subfieldRequirements != null) {
            subfieldRequirementsTextView.setText(subfieldRequirements);
            subfieldRequirementsLinearLayout.setVisibility(View.VISIBLE);
        } else {
            subfieldRequirementsLinearLayout.setVisibility(View.GONE);
        }
        if (subfieldActions != null) {
            subfieldActionsTextView.setText(subfieldActions);
            subfieldActionsLinearLayout.setVisibility(View.VISIBLE);
        } else {
            subfieldActionsLinearLayout.setVisibility(View.GONE);
        }

        // score is definitely available
        updateScore();

        // The snapshot is taken before setText, because setText fires the watcher, which writes
        // the trimmed text into the model.
        final String controlMeasure = data.getControlMeasures();
        origRemarks = controlMeasure;
        Log.d(TAG, "Control measure: " + controlMeasure);
        controlMeasuresEditText.setText(controlMeasure, TextView.BufferType.EDITABLE);

        // severity is definitely available
        int severity = inspectionChecklistSubfield.getSeverity();
        origSeverity = severity;
        Log.d(TAG, "Severity: " + severity);
        if (severity == InspectionChecklistSubfield.SEVERITY_MINOR) {
            Log.d(TAG, "Minor");
            severityMinorRadioButton.setChecked(true);
        }
        else if (severity == InspectionChecklistSubfield.SEVERITY_SEVERE) {
            Log.d(TAG, "Severe");
            severitySevereRadioButton.setChecked(true);
        }
        else if (severity == InspectionChecklistSubfield.SEVERITY_CRITICAL) {
            Log.d(TAG, "Critical");
            severityCriticalRadioButton.setChecked(true);
        }

        // On the first load no listener is set yet, so the setChecked calls above write nothing.
        // On later loads the previous listener fires, but it reads the field, so it writes the
        // same severity into the newly bound subfield.
        severityRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioButtonSeverityMinor) {
                    inspectionChecklistSubfield.setSeverity(InspectionChecklistSubfield.SEVERITY_MINOR);
                }
                else if (checkedId == R.id.radioButtonSeveritySevere) {
                    inspectionChecklistSubfield.setSeverity(InspectionChecklistSubfield.SEVERITY_SEVERE);
                }
                else if (checkedId == R.id.radioButtonSeverityCritical) {
                    inspectionChecklistSubfield.setSeverity(InspectionChecklistSubfield.SEVERITY_CRITICAL);
                }
                // The score shown depends on severity, so it is recomputed after each change.
                updateScore();
            }
        });

        // The adapter is built once with the editing flag, a fixed false flag and the inspection
        // id. Later calls only give it the new list and redraw.
        if (adapter == null) {
            adapter = new InspectionChecklistSubfieldStatusListCustomAdapter(getActivity(),
                    this,
                    enableEditing,
                    false,
                    data.getInspectionId(),
                    inspectionChecklistSubfieldStatusList);
        } else {
            adapter.updateData(inspectionChecklistSubfieldStatusList);
            adapter.notifyDataSetChanged();
        }
        // Sets the adapter only if the list view has none, so repeated loads keep the same
        // adapter.
        if (statusListView.getAdapter() == null) {
            statusListView.setAdapter(adapter);
        }
    }

    /**
     * Reads the list from the model again rather than using the cached reference. This keeps the
     * adapter and onEditButtonClickListener on the model's current list. The host is then asked to
     * save after every status or image change.
     */
    private void refreshData() {
        Log.d(TAG, "refreshData");
        inspectionChecklistSubfieldStatusList = templateChecklistSubfield.getInspectionChecklistSubfield().getStatusList();
        adapter.updateData(inspectionChecklistSubfieldStatusList);
        adapter.notifyDataSetChanged();
        listener.onSaveInspectionEvent();
    }

    public TemplateChecklistSubfield getTemplateChecklistSubfield() {
        return templateChecklistSubfield;
    }

    /**
     * Undoes only severity and control measures, back to the values of the last loadData. Status
     * and image changes were already saved through refreshData and are not undone.
     */
    public void revertChanges() {
        inspectionChecklistSubfield.setSeverity(origSeverity);
        templateChecklistSubfield.setControlMeasures(origRemarks);
    }

    private void updateScore() {
        scoreTextView.setText(templateChecklistSubfield.getStringScore());
    }

    /**
     * Used by the host after its new-status dialog; the model adds the entry, then the score and
     * list are refreshed and saved.
     */
    public void addNewStatus(InspectionChecklistSubfieldStatus status) {
        Log.d(TAG, "Add new status");
        templateChecklistSubfield.addInspectionChecklistSubfieldStatus(status);
        updateScore();
        refreshData();
    }

    /**
     * Replaces the entry at statusIdx in the model, then reloads, saves and updates the score.
     */
    public void updateStatusEntry(int statusIdx, InspectionChecklistSubfieldStatus status) {
        Log.d(TAG, "updateStatusEntry");
        templateChecklistSubfield.setInspectionChecklistSubfieldStatus(statusIdx, status);
        refreshData();
        updateScore();
    }

    /**
     * Every image of the status is deleted locally and from remote storage before the status is
     * removed, because after removal statusIdx no longer points at it.
     */
    public void removeStatusEntry(int statusIdx) {
        int imageCount = templateChecklistSubfield.getInspectionChecklistSubfield().getStatus(statusIdx).getImages().size();
        // Same folder as createImageFile and the pick handler: external storage root plus three
        // folder names from string resources.
        File externalFolder = new File(Environment.getExternalStorageDirectory() + File.separator +
                getString(R.string.local_parent_folder) + File.separator +
                getString(R.string.local_image_folder) + File.separator +
                getString(R.string.local_assessment_folder));
        String folder = externalFolder.getAbsolutePath();
        for (int i=0; i<imageCount; ++i) {
            String remoteImageName = templateChecklistSubfield.getInspectionChecklistSubfield().getStatus(statusIdx).getImages().get(i).getImageName();
            String localImagePath = folder + File.separator + remoteImageName;
            deleteFile(localImagePath);
            // Remote removal is done through the host by image name only.
            removeImageFromFirebase(remoteImageName);
        }
        templateChecklistSubfield.removeInspectionChecklistSubfieldStatus(statusIdx);
        updateScore();
        refreshData();
    }

    /**
     * Returns the model's index of the new image, or the sentinel when no status was chosen.
     * dispatchEditMarkIntent then does nothing.
     */
    public int addStatusImage(int statusIdx, InspectionChecklistSubfieldStatusImage image) {
        if (statusIdx == INVALID_STATUS_POSITION) {
            return INVALID_STATUS_POSITION;
        }

        int imageIdx = templateChecklistSubfield.addInspectionChecklistSubfieldStatusImage(statusIdx, image);
        refreshData();
        return imageIdx;
    }

    /**
     * The name is read before the model entry is removed; it is needed for both the local file and
     * the remote delete.
     */
    public void removeStatusImage(int statusIdx, int imageIdx) {
        File externalFolder = new File(Environment.getExternalStorageDirectory() + File.separator +
                getString(R.string.local_parent_folder) + File.separator +
                getString(R.string.local_image_folder) + File.separator +
                getString(R.string.local_assessment_folder));
        String folder = externalFolder.getAbsolutePath();
        String name = templateChecklistSubfield.getInspectionChecklistSubfield().getStatus(statusIdx).getImages().get(imageIdx).getImageName();
        deleteFile(folder + File.separator + name);
        templateChecklistSubfield.removeInspectionChecklistSubfieldStatusImage(statusIdx, imageIdx);
        removeImageFromFirebase(name);
        refreshData();
    }

    /**
     * Replaces one image in the model and saves; EDIT_MARK results take the same path inline.
     */
    public void updateStatusImage(int statusIdx, int imageIdx, InspectionChecklistSubfieldStatusImage image) {
        templateChecklistSubfield.setInspectionChecklistSubfieldStatusImage(statusIdx, imageIdx, image);
        refreshData();
    }

    /**
     * Must be called by the host with its activity results, since every launch here uses the
     * activity's startActivityForResult. On a non-OK result only a capture leaves a file behind,
     * the camera target, so only that is deleted.
     */
    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode + ", " + resultCode);
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                deleteFile(tmpPhotoPath);
            }
            return;
        }

        Uri uri = null;

        switch(requestCode) {
            case EDIT_MARK: {
                // The editor is expected to send back the indices it was opened with; 0 is used
                // when an extra is absent.
                int statusIdx = data.getIntExtra("statusIdx", 0);
                int imageIdx = data.getIntExtra("imageIdx", 0);
                InspectionChecklistSubfieldStatusImage statusImage = data.getParcelableExtra("statusImage");
                templateChecklistSubfield.setInspectionChecklistSubfieldStatusImage(statusIdx,
                        imageIdx,
                        statusImage);
                refreshData();
                break;
            }
            // The camera app writes to tmpPhotoPath through the EXTRA_OUTPUT URI, so a missing
            // file means nothing was saved.
            case REQUEST_IMAGE_CAPTURE:
                Log.d(TAG, "Return from image capture");
                currentPhotoPath = tmpPhotoPath;
                File f = new File(currentPhotoPath);
                if (!f.exists()) {
                    MyUtil.getInstance().showToast(getActivity(),"Failed to save image. Please try again");
                    return;
                }

                // The EXIF orientation is passed on so the shrunk copy can be turned upright.
                int orientation = MyUtil.getInstance().getImageExifOrientation(currentPhotoPath);
                Log.d(TAG, "Orientation: " + orientation);
                // Resize image
                if (resizeAndRotateImage(currentPhotoPath, orientation)) {
                    InspectionChecklistSubfieldStatusImage image = new InspectionChecklistSubfieldStatusImage();
                    image.setImageName(currentImageName);
                    // The status position is read before it is reset to the sentinel, so the
                    // editor is opened on the entry that just got the image.
                    int imageIdx = addStatusImage(currentStatusPosition, image);
                    int statusIdx = currentStatusPosition;
                    currentStatusPosition = INVALID_STATUS_POSITION;
                    // The photo is handed to the host for upload, then opened for marking as a
                    // not-comply image.
                    uploadImageToFirebase(currentImageName, currentPhotoPath);
                    dispatchEditMarkIntent(statusIdx, imageIdx, InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_NOT_COMPLY);
                } else {
                    MyUtil.getInstance().showToast(getActivity(),"Error resize image");
                    deleteFile(tmpPhotoPath);
                }
                // Cleared once the capture is handled; the next capture sets a new path in
                // createImageFile.
                tmpPhotoPath = null;
                break;
            case REQUEST_BROWSE_IMAGE:
                Log.d(TAG, "requst browse image");
                // Get the url of the image from the data
                uri = data.getData();
                String myFilePath = null;

                // The DATA column gives a file system path, which the code needs to copy the image
                // with java.io.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                // Get the cursor
                if (uri != null) {
                    Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
                    if (cursor != null) {
                        // Move to first row
                        boolean hasRow = cursor.moveToFirst();
                        //Get the column index of MediaStore.Images.Media.DATA
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        //Get the path, if the provider gave a row with that column
                        if (hasRow && columnIndex >= 0) {
                            myFilePath = cursor.getString(columnIndex);
                        }

                        //Close the cursor
                        cursor.close();
                        Log.d(TAG, "Src: " + myFilePath);
                        if (myFilePath == null) {
                            MyUtil.getInstance().showToast(getActivity(), "Error: image source not found");
                            return;
                        }
                        File source = new File(myFilePath);
                        if (!source.exists()) {
                            MyUtil.getInstance().showToast(getActivity(), "Error: image source not found");
                            return;
                        }

                        // Spaces become underscores and the inspection id head is put in front.
                        // For example "IMG 01.jpg" with head "X" becomes "X_IMG_01.jpg".
                        String tmpImageName = source.getName();
                        // remove space if any
                        tmpImageName = tmpImageName.replaceAll(" ", "_");

                        // imageName = inspectionId + "_" + tmpImageName
                        String imageName = templateChecklistSubfield.getInspectionIdHead() + "_" + tmpImageName;

                        // Copy image
                        File externalFolder = new File(Environment.getExternalStorageDirectory() + File.separator +
                                getString(R.string.local_parent_folder) + File.separator +
                                getString(R.string.local_image_folder) + File.separator +
                                getString(R.string.local_assessment_folder));
                        // A pick can come before any capture, so the folder tree is made here too.
                        if (!externalFolder.exists()) {
                            externalFolder.mkdirs();
                        }

                        // check if there's a file with the same name in the destination folder
                        // if yes, change imageName = filename_timestamp.ext
                        String filenameWithoutExt = null;
                        String filenameExt = null;
                        boolean fileSameNameExists = false;
                        // The split is at the last '.'. A name without one gets no extension.
                        int dotIdx = imageName.lastIndexOf('.');
                        if (dotIdx < 0) {
                            dotIdx = imageName.length();
                        }
                        filenameWithoutExt = imageName.substring(0, dotIdx);
                        filenameExt = imageName.substring(dotIdx);
                        final String finalFilenameWithoutExt = filenameWithoutExt;
                        // The match is a prefix test on the stem, so "X_IMG_012.png" also counts
                        // as a clash for "X_IMG_01".
                        File[] files = externalFolder.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                return (name.startsWith(finalFilenameWithoutExt));
                            }
                        });
                        if (files.length > 0) {
                            fileSameNameExists = true;
                        }
                        if (fileSameNameExists) {
                            // On a clash, the current time in whole seconds is inserted before the
                            // extension, as stem + "_" + seconds + ext.
                            long curTimestamp = System.currentTimeMillis() / 1000;
                            imageName = filenameWithoutExt + "_" + String.valueOf(curTimestamp) + filenameExt;
                        }

                        File newImageFile = new File(externalFolder, imageName);
                        Log.d(TAG, "currentPhotoPath:" + newImageFile.getAbsolutePath());
                        Log.d(TAG, "currentImagename;" + imageName);

                        // The picked file is copied first, and only the copy is resized and
                        // rewritten, so the user's source image is never changed.
                        try {
                            copy(source, newImageFile);
                            currentPhotoPath = newImageFile.getAbsolutePath();
                            currentImageName = imageName;
                            int orientation2 = MyUtil.getInstance().getImageExifOrientation(newImageFile.getAbsolutePath());
                            Log.d(TAG, "Orientation: " + orientation2);
                            // Resize image
                            if (resizeAndRotateImage(newImageFile.getAbsolutePath(), orientation2)) {
                                InspectionChecklistSubfieldStatusImage image = new InspectionChecklistSubfieldStatusImage();
                                image.setImageName(imageName);
                                // Same order as the capture case: attach, reset the position,
                                // upload, then open the editor.
                                int imageIdx = addStatusImage(currentStatusPosition, image);
                                int statusIdx = currentStatusPosition;
                                currentStatusPosition = INVALID_STATUS_POSITION;
                                uploadImageToFirebase(currentImageName, currentPhotoPath);
                                dispatchEditMarkIntent(statusIdx, imageIdx, InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_NOT_COMPLY);
                            } else {
                                MyUtil.getInstance().showToast(getActivity(), "Error resize image");
                                deleteFile(newImageFile.getAbsolutePath());
                            }
                        } catch (IOException e) {
                            Log.e("Exception", e.toString());
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onEditButtonClickListener(int position) {
        // The position indexes the list last given to the adapter.
        listener.showEditSubfieldDetailDialog(position, inspectionChecklistSubfieldStatusList.get(position));
    }

    @Override
    public void onDeleteButtonClickListener(int position) {
        listener.showConfirmDeleteSubfieldStatusDialog(position);
    }

    @Override
    public void onAddImageButtonClickListener(int statusIdx, int imageIdx) {
        Log.d(TAG, "onAddImageButtonClickListener: " + statusIdx);
        currentStatusPosition = statusIdx;
        dispatchTakePictureIntent();
    }

    @Override
    public void onBrowseImageButtonClickListener(int statusIdx, int imageIdx) {
        currentStatusPosition = statusIdx;
        dispatchBrowsePictureIntent();
    }

    /**
     * Records the status and asks the host for a remarks dialog on it.
     */
    @Override
    public void onAddRemarksImageButtonClickListener(int statusIdx, int imageIdx) {
        currentStatusPosition = statusIdx;
        listener.showAddSubfieldRemarksDialog(currentStatusPosition);
    }

    /**
     * Both remarks types open an edit dialog, only while editing. Rectified remarks do nothing.
     * Any other type is an image and opens the mark editor.
     */
    @Override
    public void onImageClickListener(int statusIdx, int imageIdx, int imageType) {
        switch(imageType) {
            case InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_REMARKS_COMPLY: // fall through
            case InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_REMARKS_NOT_COMPLY:
                // remarks entries
                if (enableEditing) {
                    listener.showEditSubfieldRemarksDialog(statusIdx,
                            imageIdx,
                            templateChecklistSubfield.getInspectionChecklistSubfieldStatusImage(statusIdx, imageIdx));
                }
                break;
            case InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_RECTIFIED_REMARKS:
                break;
            default: // image
                dispatchEditMarkIntent(statusIdx, imageIdx, imageType);
                break;
        }
    }

    @Override
    public void onImageLongClickListener(int statusIdx, int imageIdx, int imageType) {
        if ((imageType != InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_RECTIFIED) && enableEditing) {
            listener.showConfirmDeleteSubfieldStatusImageDialog(statusIdx, imageIdx, imageType);
        }
    }

    /**
     * Names the file from the inspection id head and the current time in "yyyyMMdd_HHmmssS" form
     * with ".jpg". It also sets currentImageName and tmpPhotoPath, which the capture result needs,
     * and creates the folder tree when missing.
     */
    private File createImageFile() {
        currentImageDate = new Date();
        String currentImageNameTmp = MyUtil.getInstance().convertDateToString("yyyyMMdd_HHmmssS", currentImageDate);
        // currentImageName = inspectionId + "_" + timestamp + ".jpg"
        currentImageName = templateChecklistSubfield.getInspectionIdHead() + "_" + currentImageNameTmp + ".jpg";

        File file = new File(Environment.getExternalStorageDirectory() + File.separator +
                getString(R.string.local_parent_folder) + File.separator +
                getString(R.string.local_image_folder) + File.separator +
                getString(R.string.local_assessment_folder));

        if (!file.exists()) {
            file.mkdirs();
        }

        File tmpPhotoFile = new File(file, currentImageName);
        tmpPhotoPath = tmpPhotoFile.getAbsolutePath();

        return tmpPhotoFile;
    }

    /**
     * Returns false for a null path, a missing file or a failed delete, and true only when the
     * file was removed.
     */
    private boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * When no camera app resolves the intent, nothing happens and currentStatusPosition stays set.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = createImageFile();

            if (photoFile != null) {
                Log.d(TAG, "photoFile: " + photoFile.getAbsolutePath());
                // The FileProvider URI lets the camera app write into this app's target file; the
                // authority string must match the provider declared for the app.
                Uri photoUri = FileProvider.getUriForFile(getActivity(),
                        getString(R.string.file_provider_authority), photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                getActivity().startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
            else {
                MyUtil.getInstance().showToast(getActivity(),"Error creating temporary image file. Please try again.");
            }
        }
    }

    /**
     * The chooser throws ActivityNotFoundException when no app can pick images; the user is then
     * told with a toast.
     */
    private void dispatchBrowsePictureIntent() {
        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        try {
            getActivity().startActivityForResult(Intent.createChooser(pickPhotoIntent, "Select image file"), REQUEST_BROWSE_IMAGE);
        } catch (ActivityNotFoundException e) {
            //alert user that file manager not working
            MyUtil.getInstance().showToast(getActivity(),"Please install a File Manager.");
        }
    }

    /**
     * Opens EditMarkActivity on one status image, with the indices and the image in a Bundle under
     * "data". The EDIT_MARK result is read back as statusIdx, imageIdx and statusImage extras.
     */
    private void dispatchEditMarkIntent(int statusIdx, int imageIdx, final int statusImageType) {
        if ((imageIdx == INVALID_STATUS_POSITION) || (statusIdx == INVALID_STATUS_POSITION)) {
            return;
        }

        InspectionChecklistSubfieldStatusImage image = templateChecklistSubfield.getInspectionChecklistSubfieldStatusImage(statusIdx, imageIdx);
        Log.d(TAG, "dispatch: " + statusIdx + " -> " + imageIdx + ":  " + image.getImageName());

        // Rectified images always open read-only; other types follow the fragment's editing flag.
        boolean enableEditing = (statusImageType == InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_RECTIFIED) ? false : this.enableEditing;

        Intent editMarkIntent = new Intent(getActivity(), EditMarkActivity.class);

        Bundle data = new Bundle();
        data.putBoolean("enableEditing", enableEditing);
        data.putString("inspectionId", templateChecklistSubfield.getInspectionId());
        data.putInt("statusIdx", statusIdx);
        data.putInt("imageIdx", imageIdx);
        data.putInt("imageType", statusImageType);
        data.putParcelable("statusImage", image);
        editMarkIntent.putExtra("data", data);

        getActivity().startActivityForResult(editMarkIntent, EDIT_MARK);
    }

    /**
     * Upload is done by the host under the given name from the given local path.
     */
    private void uploadImageToFirebase(String imageName, String path) {
        Log.d(TAG, "uploadImageToFirebase: " + imageName + " -> " + path);
        listener.uploadLocalImageToFirebase(imageName, path);
    }

    private void removeImageFromFirebase(String imageName) {
        listener.removeRemoteImageFromFirebase(imageName);
    }

    /**
     * Shrinks an image to a target width, turns it by the orientation, and rewrites the same file
     * as JPEG at quality 70. It returns false when the file cannot be decoded or written. The
     * target width is 1080 for portrait and 1920 otherwise. When the width is already at or below
     * the target, it returns true and leaves the file as it is.
     */
    private boolean resizeAndRotateImage(String path, int orientation) {
        Bitmap inputBitmap = BitmapFactory.decodeFile(path);
        // A file that cannot be decoded as an image is refused.
        if (inputBitmap == null) {
            return false;
        }

        int h = inputBitmap.getHeight();
        int w = inputBitmap.getWidth();
        int newW = 0;
        int newH = 0;

        // Maintain aspect ratio
        if (h > w) {
            newW = 1080;
        } else {
            newW = 1920;
        }

        if (w <= newW) {
            // no need to compress the original image
            return true;
        }

        // Height keeps the aspect ratio in integer math, for example 4000x3000 gives 1920x1440,
        // and 3000 wide by 4000 high gives 1080x1440.
        newH = (newW * h) / w;
        Bitmap outputBitmap = Bitmap.createScaledBitmap(inputBitmap, newW, newH, false);

        // Rotate the bitmap
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // No need to rotate if orientation is 0
        if (orientation != 0) {
            Matrix matrix = new Matrix();
            // The orientation value is used directly as the rotation in degrees.
            matrix.postRotate(orientation);

            Bitmap bmRotated = Bitmap.createBitmap(outputBitmap, 0, 0, outputBitmap.getWidth(), outputBitmap.getHeight(), matrix, true);
            bmRotated.compress(Bitmap.CompressFormat.JPEG, 70, bytes);
        }
        else {
            outputBitmap.compress(Bitmap.CompressFormat.JPEG, 70, bytes);
        }

        File file = new File(path);

        try {
            // The file is deleted and created again, then the JPEG bytes are written; any
            // exception makes the method return false.
            if (file.exists()) {
                file.delete();
            }
            //noinspection ResultOfMethodCallIgnored
            if (!file.createNewFile()) {
                MyUtil.getInstance().showToast(getActivity(), "Error saving image");
                return false;
            }
            try (FileOutputStream fo = new FileOutputStream(file)) {
                fo.write(bytes.toByteArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * The destination is deleted first so old content is not kept. Opening, transfer and closing
     * errors throw IOException to the caller; transfer errors are logged first.
     */
    private void copy(File src, File dst) throws IOException {
        // Delete the copy if it exists
        dst.delete();

        // Copies the whole source in one transferTo from offset 0 over its full size; both
        // channels are closed in the finally block whether or not the transfer succeeds.
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = null;
        try
        {
            outChannel = new FileOutputStream(dst).getChannel();
            // Transfer bytes from in to out
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        catch(Exception e) {
            Log.d("Exception", e.toString());
            throw e;
        }
        finally
        {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Contract the host activity must meet. The fragment calls it for data loading, finishing,
     * every dialog, saving, and uploading and removing remote images.
     */
    public interface OnInspectionSubfieldDetailEventListener {
        void onLoadFragmentInspectionSubfieldData();
        void onFinishEvent();
        void showEditSubfieldDetailDialog(int position, InspectionChecklistSubfieldStatus inspectionChecklistSubfieldStatus);
        void showConfirmDeleteSubfieldStatusDialog(int position);
        void showAddSubfieldRemarksDialog(int position);
        void showEditSubfieldRemarksDialog(int statusIdx, int imageIdx, InspectionChecklistSubfieldStatusImage inspectionChecklistSubfieldStatusImage);
        void showConfirmDeleteSubfieldStatusImageDialog(int statusIdx, int imageIdx, int entryType);
        void onSaveInspectionEvent();
        void uploadLocalImageToFirebase(String imageName, String path);
        void removeRemoteImageFromFirebase(String imageName);
    }

}
