package com.velritix.ehs.other.assessment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.velritix.ehs.R;
import com.velritix.ehs.other.GlideApp;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Binds each subfield status to a row showing number, area, status and one cell per image, with
 * its primary and rectified pictures. Clicks go to CustomButtonListener with row position, image
 * index and image type. enableEditing shows the row's add, edit and delete buttons.
 * enableRectifiedEditing turns empty rectified slots into add-photo targets.
 */
public class InspectionChecklistSubfieldStatusListCustomAdapter extends BaseAdapter {

    private static final String TAG = InspectionChecklistSubfieldStatusListCustomAdapter.class.getSimpleName();

    private Activity mActivity;
    private List<InspectionChecklistSubfieldStatus> inspectionStatusList;
    private LayoutInflater inflater;
    private CustomButtonListener listener; // to send click event to activity
    private StorageReference storageRef;
    private String fbStorageImageFolder;
    private boolean enableEditing;
    private boolean enableRectifiedEditing;
    private String currentInspectionId;

    public InspectionChecklistSubfieldStatusListCustomAdapter(Activity context,
                                                              CustomButtonListener listener,
                                                              boolean enableEditing,
                                                              boolean enableRectifiedEditing,
                                                              String currentInspectionId,
                                                              List<InspectionChecklistSubfieldStatus> inspectionStatusList) {
        Log.d(TAG, "InspectionChecklistSubfieldStatusListCustomAdapter()");

        this.mActivity = context;
        this.inspectionStatusList = inspectionStatusList;
        this.listener = listener;
        this.currentInspectionId = currentInspectionId;

        this.enableEditing = enableEditing;
        this.enableRectifiedEditing = enableRectifiedEditing;

        inflater = (LayoutInflater) this.mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Point to the root reference
        storageRef = FirebaseStorage.getInstance().getReference();

        // Set firebase storage folder path using the inspection doc ID of the current inspection
        this.fbStorageImageFolder = this.mActivity.getResources().getString(R.string.fb_storage_image_folder) + "/" + this.currentInspectionId;
    }

    @Override
    public int getCount() {
        return inspectionStatusList.size();
    }

    @Override
    public Object getItem(int i) {
        return inspectionStatusList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Position doubles as the id, so ids do not stay with an item when the list changes.
        return i;
    }

    /**
     * This swaps the backing list only. The caller must call notifyDataSetChanged for the list to
     * redraw.
     */
    public void updateData(List<InspectionChecklistSubfieldStatus> inspectionStatusList) {
        this.inspectionStatusList = inspectionStatusList;
    }

    public interface CustomButtonListener { // implemented by the activity to receive click events
        void onEditButtonClickListener(int position);
        void onDeleteButtonClickListener(int position);
        void onImageClickListener(int position, int imageIndex, int imageType);
        void onImageLongClickListener(int position, int imageIndex, int imageType);
        void onAddImageButtonClickListener(int position, int imageIndex);
        void onAddRemarksImageButtonClickListener(int position, int imageIndex);
        void onBrowseImageButtonClickListener(int position, int imageIndex);
    }

    static class ViewHolder {

        private TextView rowNoTextView;
        private TextView areaTextView;
        TextView statusTextView;
        LinearLayout addImageButtonsLayout;
        LinearLayout editButtonsLayout;
        LinearLayout mediaListLayout;
        ImageButton editSubfieldDetailImageButton;
        ImageButton deleteSubfieldDetailImageButton;
        ImageButton addSubfieldImageImageButton;
        ImageButton browseSubfieldImageImageButton;
        ImageButton addRemarksSubfieldImageImageButton;



    }

    /**
     * Builds the row from a fresh inflate on every call and attaches one image cell per entry in
     * the status's image list.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        InspectionChecklistSubfieldStatus inspectionStatus = inspectionStatusList.get(position);
        List<InspectionChecklistSubfieldStatusImage> simageList = inspectionStatus.getImages();

        ViewHolder viewHolder = new ViewHolder();
        final View rowView = inflater.inflate(R.layout.inspection_subfield_status_row, parent, false);
        rowView.setTag(viewHolder);

        viewHolder.rowNoTextView = rowView.findViewById(R.id.textViewRowNumber);
        viewHolder.areaTextView = rowView.findViewById(R.id.textViewArea);
        viewHolder.statusTextView = rowView.findViewById(R.id.textViewStatus);
        viewHolder.mediaListLayout = rowView.findViewById(R.id.linearLayoutMediaList);
        viewHolder.addImageButtonsLayout = rowView.findViewById(R.id.layoutAddImageButtons);
        viewHolder.editButtonsLayout = rowView.findViewById(R.id.layoutEditButtons);

        // When editing is off, no handlers are attached and the add-image button fields stay null,
        // so only the hidden layout is touched.
        if (enableEditing) {

            // Set event handle to listen to "add image subfield assessment button click"
            viewHolder.addSubfieldImageImageButton = rowView.findViewById(R.id.imageButtonAddImageSubfieldDetail);
            viewHolder.addSubfieldImageImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Row-level buttons always pass image index 0. The per-image add and browse
                    // handlers on empty rectified slots pass that image's own index.
                    listener.onAddImageButtonClickListener(position, 0);
                }
            });

            // Set event handle to listen to "browse image subfield assessment button click"
            viewHolder.browseSubfieldImageImageButton = rowView.findViewById(R.id.imageButtonBrowseImageSubfieldDetail);
            viewHolder.browseSubfieldImageImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onBrowseImageButtonClickListener(position, 0);
                }
            });

            // Set event handle to listen to "add remarks image subfield assessment button click"
            viewHolder.addRemarksSubfieldImageImageButton = rowView.findViewById(R.id.imageButtonAddRemarksSubfieldDetail);
            viewHolder.addRemarksSubfieldImageImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onAddRemarksImageButtonClickListener(position, 0);
                }
            });

        } else {

            viewHolder.addImageButtonsLayout.setVisibility(View.GONE);

        }

        // When editing is off, the edit and delete button fields likewise stay null.
        if (enableEditing) {

            // Set event handle to listen to "edit subfield assessment button click"
            viewHolder.editSubfieldDetailImageButton = rowView.findViewById(R.id.imageButtonEditSubfieldDetail);
            viewHolder.editSubfieldDetailImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onEditButtonClickListener(position);
                }
            });

            // Set event handle to listen to "delete subfield button click"
            viewHolder.deleteSubfieldDetailImageButton = rowView.findViewById(R.id.imageButtonDeleteSubfieldDetail);
            viewHolder.deleteSubfieldDetailImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onDeleteButtonClickListener(position);
                }
            });

        } else {

            viewHolder.editButtonsLayout.setVisibility(View.GONE);

        }

        rowView.setTag(viewHolder);

        // Rows are numbered from 1, e.g. position 0 shows "1.".
        viewHolder.rowNoTextView.setText(String.format(Locale.getDefault(), "%d.", position + 1));
        viewHolder.areaTextView.setText(inspectionStatus.getArea());
        viewHolder.statusTextView.setText(inspectionStatus.getStringStatus());

        // Delete existing...
        viewHolder.mediaListLayout.removeAllViews();

        for (int imgIdx = 0; imgIdx < simageList.size(); imgIdx++) {

            final InspectionChecklistSubfieldStatusImage simage = simageList.get(imgIdx);
            // These final copies are captured by the listeners, so each callback reports this
            // row's position and this image's index and type as they were at bind time.
            final int myIndex = imgIdx;
            final int myPosition = position;
            final int myImageType = simage.getImageType();

            // The cell is inflated without a parent and added to the media list at the end of the
            // loop. Any layout params on the cell's root are therefore not applied.
            View view = inflater.inflate(R.layout.inspection_subfield_status_image_cell, null);

            // access the layout components
            ImageView image = view.findViewById(R.id._image);
            ImageView imageViewMark = view.findViewById(R.id.imageViewMark);
            TextView imageRemarks = view.findViewById(R.id.imageRemarks);

            // The mark icon shows only when the ellipse radius is nonzero. INVISIBLE keeps its
            // space, so cells keep the same layout either way.
            if (simage.getEllipseRx() != 0) {

                imageViewMark.setVisibility(View.VISIBLE);

            } else {

                imageViewMark.setVisibility(View.INVISIBLE);
            }

            // Set click action for image
            image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    listener.onImageClickListener(myPosition, myIndex, myImageType);

                }
            });

            // Set long click action for image
            image.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    listener.onImageLongClickListener(myPosition, myIndex, myImageType);

                    // Returning true consumes the long press, so the tap handler does not also
                    // fire.
                    return true;
                }
            });

            String subfieldAssessmentImageRemark = simage.getRemark();
            // Remark text is set only when non-empty. Otherwise the layout's default text stays.
            if ( (subfieldAssessmentImageRemark != null) && (!subfieldAssessmentImageRemark.isEmpty()) ) {

                imageRemarks.setText(subfieldAssessmentImageRemark);

            }

            String imageName = simage.getImageName();
            // Images are decoded at 250x250 px. centerCrop is applied after fitCenter.
            RequestOptions options = new RequestOptions()
                    .fitCenter()
                    .centerCrop()
                    .override(250, 250);
            File tempFile = isLocalImageExists(imageName);

            // The remarks placeholder name is checked before the local file, so it always shows
            // the bundled drawable. Order of lookup is placeholder, then local file, then Firebase
            // Storage. imageName must be non-null here because equals is called on it.
            if (imageName.equals(mActivity.getResources().getString(R.string.remarks_status_image))) {

                int drawableId = mActivity.getResources().getIdentifier("remarks_status_image", "drawable", mActivity.getPackageName());

                Glide.with(mActivity)
                        .load(drawableId)
                        .apply(options)
                        .into(image);

            } else if (tempFile != null) { // Check if local image exists

                Glide.with(mActivity) // Finds the correct Activity, retrieves the current RequestManager, and begins a Load
                        .load(tempFile) // Accepts a File pointing to the local image
                        .apply(options) // Applies various options to the request (target-independent).
                        .into(image); // Into sets the target into which the resulting image will be loaded

            } else {

                int drawableId = mActivity.getResources().getIdentifier("image_not_found_square", "drawable", mActivity.getPackageName());

                // Fallback drawable resource
                Object myImageRef = drawableId; // if image URI is not available or corrupted, load this image...

                // With an empty name there is nothing to open, so tap is removed and only the
                // fallback drawable is loaded.
                if (!imageName.isEmpty()) { // Check if the subfield-assessment has an image attached...

                    // Reference to an image file in Firebase Storage: Child references can also take paths delimited by '/'
                    StorageReference imageRef = storageRef.child(fbStorageImageFolder + "/" + simage.getImageName());
                    Log.d(TAG, "imageRef: " + imageRef.toString());

                    myImageRef = imageRef;

                } else {

                    // Since there is no image, remove click action
                    image.setOnClickListener(null);

                }

                //Load image in background thread
                GlideApp.with(mActivity)
                        .load(myImageRef) // Accepts a StorageReference object (a reference to an object in Firebase storage) as path to download an image from Firebase prior to load.
                        .placeholder(drawableId)
                        .apply(options)
                        .listener(new RequestListener<Drawable>() {

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                                // Since there is no image, set click action to null
                                image.setOnClickListener(null);

                                // Returning false lets Glide go on to update the target itself
                                // after the click action is removed.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(image);

            }

            final TextView imageNameText = view.findViewById(R.id._imageName);
            // Color the image name by image type
            if (simage.getImageType() == InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_COMPLY) {
                imageNameText.setText("Comply");
                imageNameText.setTextColor(mActivity.getColor(R.color.darkGreen));
            } else if (simage.getImageType() == InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_NOT_COMPLY) {
                imageNameText.setText("Not comply");
                imageNameText.setTextColor(mActivity.getColor(R.color.DarkRed));
            } else if (simage.getImageType() == InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_REMARKS_COMPLY) {
                imageNameText.setText("Comply");
                imageNameText.setTextColor(mActivity.getColor(R.color.darkGreen));
            } else if (simage.getImageType() == InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_REMARKS_NOT_COMPLY) {
                imageNameText.setText("Not comply");
                imageNameText.setTextColor(mActivity.getColor(R.color.DarkRed));
            } else if (simage.getImageType() == InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_RECTIFIED) {
                imageNameText.setText("Rectified");
                imageNameText.setTextColor(mActivity.getColor(R.color.DarkBlue));
            }

            ImageView imageR = view.findViewById(R.id._imageRectified);
            ImageView imageViewMarkR = view.findViewById(R.id.imageViewMarkRectified);
            TextView imageRemarksR = view.findViewById(R.id.imageRectifiedRemarks);

            if (simage.getEllipseRxRectified() != 0) {

                imageViewMarkR.setVisibility(View.VISIBLE);

            } else {

                imageViewMarkR.setVisibility(View.INVISIBLE);
            }

            final TextView imageNameTextR = view.findViewById(R.id._imageNameRectified);
            // The rectified label always reads Rectified. It is hidden when an add-photo slot is
            // shown instead.
            imageNameTextR.setText("Rectified");
            imageNameTextR.setTextColor(mActivity.getColor(R.color.DarkBlue));

            // Set click action for image
            imageR.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The rectified image always reports the rectified image type, whatever the primary
                    // image's type is.
                    listener.onImageClickListener(myPosition, myIndex, InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_RECTIFIED);

                }
            });

            // Set long click action for image
            imageR.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    listener.onImageLongClickListener(myPosition, myIndex, InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_RECTIFIED);

                    return true;
                }
            });

            String subfieldAssessmentImageRemarkR = simage.getRemarkRectified();
            if ( (subfieldAssessmentImageRemarkR != null) && (!subfieldAssessmentImageRemarkR.isEmpty()) ) {

                imageRemarksR.setText(subfieldAssessmentImageRemarkR);

            }

            String imageNameR = simage.getImageNameRectified();
            // The rectified cell shows when a rectified image name exists or rectified editing is
            // on. With neither, the whole rectified layout is hidden in the else branch below.
            if ( ((imageNameR != null) && (!imageNameR.isEmpty())) || (enableRectifiedEditing) ) {

                String imageNameInMap = simage.getImageNameRectified();
                File tempFileR = isLocalImageExists(simage.getImageNameRectified());

                // The rectified name may be null here, hence the explicit check. Tapping this
                // placeholder reports image type 5, replacing the type 4 tap handler set above.
                if ( (imageNameInMap != null) && (imageNameInMap.equals(mActivity.getResources().getString(R.string.remarks_status_image))) ) {

                    int drawableId = mActivity.getResources().getIdentifier("remarks_status_image", "drawable", mActivity.getPackageName());

                    // Set click action for image
                    imageR.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            listener.onImageClickListener(myPosition, myIndex, InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_RECTIFIED_REMARKS);

                        }
                    });

                    Glide.with(mActivity)
                            .load(drawableId)
                            .apply(options)
                            .into(imageR);

                } else if (tempFileR != null) { // Check if local image exists

                    Glide.with(mActivity) // Finds the correct Activity, retrieves the current RequestManager, and begins a Load
                            .load(tempFileR) // Accepts a File pointing to the local image
                            .apply(options) // Applies various options to the request (target-independent).
                            .into(imageR); // Into sets the target into which the resulting image will be loaded

                } else {

                    int drawableId = 0;

                    if (enableRectifiedEditing && ((imageNameR == null) || imageNameR.isEmpty())) { // if enabled and empty, set add photo image holder

                        // The add_photo holder marks an empty slot the user can fill. Its label is
                        // hidden so only the holder shows.
                        drawableId = mActivity.getResources().getIdentifier("add_photo", "drawable", mActivity.getPackageName());

                        // Hide the rectified textview if enabled
                        imageNameTextR.setVisibility(View.GONE);

                    } else { // set image not found image holder

                        drawableId = mActivity.getResources().getIdentifier("image_not_found_square", "drawable", mActivity.getPackageName());

                    }

                    // Fallback drawable resource
                    Object myImageRef = drawableId; // if image URI is not available or corrupted, load this image...

                    // A non-empty rectified name is loaded from Firebase Storage. Otherwise the
                    // fallback drawable id itself is loaded, and with rectified editing on, tap
                    // adds and long press browses for this image's own index.
                    if ( (imageNameR != null) && (!imageNameR.isEmpty()) ) { // Check if the subfield-assessment has an image attached...

                        // Reference to an image file in Firebase Storage: Child references can also take paths delimited by '/'
                        StorageReference imageRefRectified = storageRef.child(fbStorageImageFolder + "/" + imageNameR);
                        Log.d(TAG, "imageRef Rectified: " + imageRefRectified.toString());

                        myImageRef = imageRefRectified;

                    } else if (enableRectifiedEditing) {

                        // Set click action to allow addition of image
                        imageR.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                listener.onAddImageButtonClickListener(myPosition, myIndex);
                            }
                        });

                        // Set long click action
                        imageR.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {

                                listener.onBrowseImageButtonClickListener(myPosition, myIndex);

                                return true;
                            }
                        });

                    }

                    //Load image in background thread
                    GlideApp.with(mActivity)
                            .load(myImageRef) // Accepts a StorageReference object (a reference to an object in Firebase storage) as path to download an image from Firebase prior to load.
                            .placeholder(drawableId)
                            .apply(options)
                            .listener(new RequestListener<Drawable>() {

                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                                    // Since there is no image, set click action to null
                                    imageR.setOnClickListener(null);

                                    imageR.setOnLongClickListener(null);

                                    if (enableRectifiedEditing) {

                                        // Set click action to allow addition of image
                                        imageR.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {

                                                listener.onAddImageButtonClickListener(myPosition, myIndex);
                                            }
                                        });

                                        // Set long click action
                                        imageR.setOnLongClickListener(new View.OnLongClickListener() {
                                            @Override
                                            public boolean onLongClick(View v) {

                                                listener.onBrowseImageButtonClickListener(myPosition, myIndex);

                                                return true;
                                            }
                                        });

                                    }

                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .into(imageR);

                }

            } else {

                LinearLayout imageRectifiedLayout = view.findViewById(R.id.layoutRectifiedImage); // Hide entire layout if there are no images
                imageRectifiedLayout.setVisibility(View.GONE);

            }

            viewHolder.mediaListLayout.addView(view);

        }

        return rowView;
    }

    /* Check the existence of the image file in the phone's external storage... */
    private File isLocalImageExists(String imageName) {

        if ( (imageName != null) && (!imageName.isEmpty()) ) {

            // Get absolute file path of local image folder
            String localImagePathStr = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + mActivity.getString(R.string.local_parent_folder)
                    + File.separator + mActivity.getString(R.string.local_image_folder)
                    + File.separator + mActivity.getString(R.string.local_assessment_folder);

            // Get absolute file path of local image
            String localImageAbsFilePathStr = localImagePathStr + File.separator + imageName;

            File tempFile = new File(localImageAbsFilePathStr);

            if (tempFile.exists()) { // Check whether the specified local image file exists
                Log.d(TAG, "isLocalImageExists Exists imagePath: " + localImageAbsFilePathStr);

                return tempFile;

            } else {

                Log.d(TAG, "isLocalImageExists Not Exists imagePath: " + localImageAbsFilePathStr);

            }

        } else {

            Log.d(TAG, "isLocalImageExists image null: " + imageName);
        }

        return null;
    }
}
