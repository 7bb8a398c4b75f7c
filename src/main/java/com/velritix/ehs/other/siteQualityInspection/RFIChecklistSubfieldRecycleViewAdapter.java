/*
 * Binds one row per TemplateField of an RFI checklist, showing its label, checklist text, guides,
 * status radio buttons and a horizontal strip of image cells. Each row looks up its state in the
 * subfield map by subfieldKey, adding an empty RFIChecklistSubfield when the key is missing, so
 * that map fills as rows are bound. Thumbnails come from a file in local external storage when one
 * exists, else from Firebase Storage under fbStorageImageFolder, else a placeholder drawable.
 * Clicks, long clicks and status changes go only to the OnEventListener. The setters change
 * inspectionStatus, enableEditing and enableAddRectifiedImage and then rebind every row, because
 * those three values decide what each row shows and allows.
 */
package com.velritix.ehs.other.siteQualityInspection;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class RFIChecklistSubfieldRecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = RFIChecklistSubfieldRecycleViewAdapter.class.getSimpleName();

    /**
     * Receives every user action from the rows; the click handlers call it directly, so it is set
     * through setOnEventListener before rows can be tapped.
     */
    private OnEventListener listener;
    private Context mContext;
    /**
     * Holds the caller's list itself, because the constructor assigns the reference; getItemCount
     * and onBindViewHolder read it on each call.
     */
    private List<TemplateField> rfiChecklistSubfieldsList = new ArrayList<TemplateField>();
    /**
     * Holds the caller's map itself, so the entries that showView adds and the update methods
     * write are also seen by the caller.
     */
    private HashMap<String, RFIChecklistSubfield> rfiChecklistSubfieldsMap = new HashMap<>();
    /**
     * Root reference of the default Firebase Storage bucket; each remote image path is resolved as
     * a child of it.
     */
    private StorageReference storageRef;
    private String fbStorageImageFolder;
    private boolean enableEditing = false;
    private boolean  enableAddRectifiedImage = false;
    /**
     * Starts as in progress, which means editing is allowed if enableEditing is also true and
     * rectified images stay hidden until updateSiteInspectionStatus changes it.
     */
    private int inspectionStatus = SiteQualityInspection.SQ_INSPECTION_STATUS_IN_PROGRESS;

    public RFIChecklistSubfieldRecycleViewAdapter(Context mContext,
                                                  String inspectionId,
                                                  List<TemplateField> rfiChecklistSubfieldsList,
                                                  HashMap<String, RFIChecklistSubfield> rfiChecklistSubfieldsMap) {

        this.mContext  = mContext;
        this.rfiChecklistSubfieldsList = rfiChecklistSubfieldsList;
        this.rfiChecklistSubfieldsMap = rfiChecklistSubfieldsMap;

        storageRef = FirebaseStorage.getInstance().getReference();

        // Base storage folder for this RFI, e.g. "<rfi folder>/<inspectionId>". Image names are
        // appended to it.
        this.fbStorageImageFolder = this.mContext.getResources().getString(R.string.fb_storage_rfi_image_folder)+"/"+inspectionId;
    }

    public void setOnEventListener(OnEventListener eventListener) {
        this.listener = eventListener;
    }

    /**
     * Callbacks raised from row views, each carrying the subfieldKey of the row; imageType is
     * IMAGE_TYPE_INSPECTION for the main thumbnail or IMAGE_TYPE_RECTIFIED for the rectified one.
     */
    public interface OnEventListener {

        void onImageClickListener(String fieldKey, String imageKey, int imageType);

        void onImageLongClickListener(String fieldKey, String imageKey, int imageType);

        void onAddImageButtonClickListener(String fieldKey);

        void onBrowseImageButtonClickListener(String fieldKey);

        /**
         * status is one of the four RFI_CHECKLIST_SUBFIELD_STATUS constants; a checkedId of -1,
         * which RadioGroup reports when its selection is cleared while a listener is attached, is
         * sent as UNSET.
         */
        void onChecklistSubfieldStatusChangedListener(String fieldKey, int status);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rfi_checklist_subfield_row, parent, false);
        return new RFIChecklistSubfieldRecycleViewAdapter.BasicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        TemplateField item = rfiChecklistSubfieldsList.get(position);
        ((RFIChecklistSubfieldRecycleViewAdapter.BasicViewHolder)holder).showView(item);
    }

    @Override
    public int getItemCount() {
        return rfiChecklistSubfieldsList.size();
    }

    /**
     * Caches the row's views once at creation; showView resets all of them on each bind because
     * RecyclerView reuses the holder for other subfields.
     */
    class BasicViewHolder extends RecyclerView.ViewHolder {

        private LayoutInflater inflater;
        RelativeLayout rfiSubfieldRowLayout;
        TextView label;
        TextView subfieldChecklistText;
        TextView subfieldGuidesText;
        RadioGroup radioGroupStatus;

        RadioButton radioButtonAcceptable;
        RadioButton radioButtonNotAcceptable;
        RadioButton radioButtonNA;

        ImageButton imageButtonAddRFIChecklistImage;
        ImageButton imageButtonBrowseRFIChecklistImage;
        LinearLayout mediaListLayout;

        public BasicViewHolder(View view) {
            super(view);

            this.rfiSubfieldRowLayout = view.findViewById(R.id.layoutRfiSubfieldRow);
            this.label = view.findViewById(R.id.label);
            this.subfieldChecklistText = view.findViewById(R.id.subfieldChecklist);
            this.subfieldGuidesText = view.findViewById(R.id.subfieldGuides);

            this.radioGroupStatus = view.findViewById(R.id.radioGroupStatus);
            this.radioButtonAcceptable = view.findViewById(R.id.radioButtonAcceptable);
            this.radioButtonNotAcceptable = view.findViewById(R.id.radioButtonNotAcceptable);
            this.radioButtonNA = view.findViewById(R.id.radioButtonNA);

            this.imageButtonAddRFIChecklistImage = view.findViewById(R.id.imageButtonAddRFIChecklistImage);
            this.imageButtonBrowseRFIChecklistImage = view.findViewById(R.id.imageButtonBrowseRFIChecklistImage);

            this.mediaListLayout = view.findViewById(R.id.linearLayoutMediaList);
        }

        /**
         * Fills the row from the TemplateField and from the subfield map entry with the same key,
         * rebuilds the image strip from scratch, then applies the editing rules.
         */
        private void showView(TemplateField item){

            // The label shows the raw subfieldKey, the same string used as the map key and passed
            // to every callback.
            label.setText(item.subfieldKey);
            subfieldChecklistText.setText(item.subfieldChecklist);
            subfieldGuidesText.setText(item.subfieldGuides);

            String key = item.subfieldKey;


            // Listeners are replaced on every bind, so a recycled row reports its current key and
            // not the key captured by an earlier bind.
            imageButtonAddRFIChecklistImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAddImageButtonClickListener(key);
                }
            });

            imageButtonBrowseRFIChecklistImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onBrowseImageButtonClickListener(key);
                }
            });

            // A subfield not yet in the map is bound as a new, unset one, so a recycled row keeps
            // none of the previous subfield's status, images or status listener. The editing block
            // at the end of showView runs for every row.
            if(!rfiChecklistSubfieldsMap.containsKey(key)){
                rfiChecklistSubfieldsMap.put(key, new RFIChecklistSubfield());
            }
            if(rfiChecklistSubfieldsMap.containsKey(key)){
                // Detach the old listener before clearCheck and setChecked, or those programmatic
                // changes would fire it with the key of the row that was bound before and report a
                // status the user never chose.
                radioGroupStatus.setOnCheckedChangeListener(null);

                RFIChecklistSubfield rfiChecklistSubfield = rfiChecklistSubfieldsMap.get(key);
                // Clears any selection left from a previous bind so that a subfield whose status
                // matches none of the three constants, such as UNSET, shows no button checked.
                radioGroupStatus.clearCheck();

                if(rfiChecklistSubfield.getStatus() == RFIChecklistSubfield.RFI_CHECKLIST_SUBFIELD_STATUS_ACCEPTABLE){
                    radioButtonAcceptable.setChecked(true);
                }
                else if(rfiChecklistSubfield.getStatus() == RFIChecklistSubfield.RFI_CHECKLIST_SUBFIELD_STATUS_NOT_ACCEPTABLE){
                    radioButtonNotAcceptable.setChecked(true);
                }
                else if(rfiChecklistSubfield.getStatus() == RFIChecklistSubfield.RFI_CHECKLIST_SUBFIELD_STATUS_NA){
                    radioButtonNA.setChecked(true);
                }

                radioGroupStatus.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {

                        if (checkedId == R.id.radioButtonAcceptable) {
                            listener.onChecklistSubfieldStatusChangedListener(key, RFIChecklistSubfield.RFI_CHECKLIST_SUBFIELD_STATUS_ACCEPTABLE);
                        } else if (checkedId == R.id.radioButtonNotAcceptable) {
                            listener.onChecklistSubfieldStatusChangedListener(key, RFIChecklistSubfield.RFI_CHECKLIST_SUBFIELD_STATUS_NOT_ACCEPTABLE);
                        } else if (checkedId == R.id.radioButtonNA) {
                            listener.onChecklistSubfieldStatusChangedListener(key, RFIChecklistSubfield.RFI_CHECKLIST_SUBFIELD_STATUS_NA);
                        } else {
                            listener.onChecklistSubfieldStatusChangedListener(key, RFIChecklistSubfield.RFI_CHECKLIST_SUBFIELD_STATUS_UNSET);
                        }
                    }
                });

                // getImages() is dereferenced directly, so each subfield in the map must return a
                // non-null map, which may be empty.
                HashMap<String, RFIChecklistImage> images = rfiChecklistSubfield.getImages();

                // HashMap values have no fixed order, so they are copied into a list and sorted by
                // RFIChecklistImageComparator in its ascending mode to give a stable left-to-right
                // order.
                List<RFIChecklistImage> list = new ArrayList<RFIChecklistImage>(images.values());
                Collections.sort(list, new RFIChecklistImageComparator(RFIChecklistImageComparator.SORT_ASCENDING));

                // Without this, a recycled row would keep the previous subfield's image cells and
                // add new ones after them.
                mediaListLayout.removeAllViews();

                for (RFIChecklistImage img : list) {

                    String imageKey = img.getKey();

                    // A new cell is inflated for each image on each bind, so text colours and
                    // listeners start from layout defaults; with a null parent the cell's own
                    // layout_ attributes are not applied and addView gives it default params.
                    final View root = LayoutInflater.from(mContext).inflate(R.layout.rfi_checklist_subfield_image_cell, null);

                    final ImageView imageView = (ImageView) root.findViewById(R.id._image);
                    ImageView imageMark = (ImageView) root.findViewById(R.id.imageViewMark);
                    TextView imageRemarks = (TextView) root.findViewById(R.id.imageRemarks);
                    ImageView rectifiedImageView = (ImageView) root.findViewById(R.id.rectifiedRfiImage);

                    // The mark appears when getEllipseRx() is nonzero or a remark is present; for
                    // example Rx 0 with remark "crack" shows it, and Rx 0 with a null or empty
                    // remark hides it.
                    if(img.getEllipseRx() ==  0 && (img.getRemark() == null || img.getRemark().isEmpty())){
                        imageMark.setVisibility(View.INVISIBLE);
                    }
                    else{
                        imageMark.setVisibility((View.VISIBLE));
                    }

                    // image type 0: original image
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onImageClickListener(key, imageKey, RFIChecklistImage.IMAGE_TYPE_INSPECTION);
                        }
                    });
                    imageView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            listener.onImageLongClickListener(key, imageKey, RFIChecklistImage.IMAGE_TYPE_INSPECTION);
                            return true;
                        }
                    });

                    String remarks = img.getRemark();
                    // A null or empty remark leaves the layout's default text, since the cell is
                    // newly inflated.
                    if (remarks != null && !remarks.isEmpty()) {
                        imageRemarks.setText(remarks);
                    }

                    String imgName = img.getImageName();

                    // Decodes each thumbnail at 250 by 250 pixels, keeping the strip's memory use
                    // small whatever the source size.
                    RequestOptions options = new RequestOptions()
                                                .fitCenter()
                                                .centerCrop()
                                                .override(250, 250);

                    // The local file is looked up before the name checks, and it is only used when
                    // the name is not the special remarks image name.
                    File imageToLoad = isLocalImageExists(imgName);

                    // An image whose name equals the remarks_status_image string is not a photo;
                    // the drawable of that name is shown instead, looked up by name at runtime.
                    if (imgName.equals(mContext.getResources().getString(R.string.remarks_status_image))) {

                        int image_id = mContext.getResources().getIdentifier("remarks_status_image", "drawable", mContext.getPackageName());
                        Glide.with(mContext)
                                .load(image_id)
                                .apply(options)
                                .into(imageView);
                    }
                    else if (imageToLoad != null){

                        Glide.with(mContext)
                                .load(imageToLoad)
                                .apply(options)
                                .into(imageView);
                    }
                    else {

                        int image_id = mContext.getResources().getIdentifier("image_not_found_square", "drawable", mContext.getPackageName());

                        // Starts as the not-found drawable, so an image with an empty name loads
                        // that drawable as its content.
                        Object modelToLoad = image_id;

                        if(!imgName.isEmpty()) {
                            // Remote path is <rfi image folder>/<inspectionId>/<image name>, matching
                            // fbStorageImageFolder built in the constructor.
                            StorageReference imageRef = storageRef.child(fbStorageImageFolder + "/" + img.getImageName());
                            modelToLoad = imageRef;
                            Log.d(TAG, "imageRef: " + imageRef.toString());
                        }else{
                            // With no name there is nothing to open, so the thumbnail stops
                            // reacting to taps; the long-click listener is kept.
                            imageView.setOnClickListener(null);
                        }

                        // The placeholder shows while the remote load runs; returning false from
                        // both callbacks leaves Glide to update the view as it normally would.
                        GlideApp.with(mContext)
                                .load(modelToLoad)
                                .placeholder(image_id)
                                .apply(options)
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                                        // A remote image that cannot be loaded can no longer be
                                        // opened by tapping; long click still reports it.
                                        imageView.setOnClickListener(null);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                                        return false;
                                    }
                                })
                                .into(imageView);
                    }

                    TextView imageNameText = (TextView) root.findViewById(R.id._imageName);
                    // The caption shows the image's status text; only acceptable (dark green) and
                    // not acceptable (dark red) get a colour, and other statuses keep the layout
                    // colour.
                    imageNameText.setText(img.getStatusString());

                    if (img.getStatus() == RFIChecklistImage.STATUS_ACCEPTABLE) {

                        imageNameText.setTextColor(mContext.getColor(R.color.darkGreen));
                    }
                    else if (img.getStatus() == RFIChecklistImage.STATUS_NOT_ACCEPTABLE) {

                        imageNameText.setTextColor(mContext.getColor(R.color.DarkRed));
                    }

                    ImageView rectifiedImageRemarksMark = (ImageView) root.findViewById(R.id.rectifiedImageRemarksMark);
                    ImageView rectifiedImageWaitingApprovalMark = (ImageView) root.findViewById(R.id.rectifiedImageWaitingApprovalMark);
                    ImageView rectifiedImageApproveMark = (ImageView) root.findViewById(R.id.rectifiedImageApproveMark);
                    ImageView rectifiedImageRejectMark = (ImageView) root.findViewById(R.id.rectifiedImageRejectMark);

                    // Every rectified view starts hidden and is then shown only by the checks
                    // below, so a cell never shows marks that do not apply to its image.
                    rectifiedImageView.setVisibility(View.INVISIBLE);
                    rectifiedImageRemarksMark.setVisibility(View.INVISIBLE);
                    rectifiedImageWaitingApprovalMark.setVisibility(View.INVISIBLE);
                    rectifiedImageApproveMark.setVisibility(View.INVISIBLE);
                    rectifiedImageRejectMark.setVisibility(View.INVISIBLE);

                    // Rectified images appear only after the inspection leaves the in-progress
                    // state, and then only if one exists or adding is enabled; for example, not in
                    // progress, no rectified name and enableAddRectifiedImage true shows the
                    // add-photo slot.
                    if(inspectionStatus != SiteQualityInspection.SQ_INSPECTION_STATUS_IN_PROGRESS){

                        if(img.getRectifiedImageName() != null){

                            rectifiedImageView.setVisibility(View.VISIBLE);
                        }
                        else if(enableAddRectifiedImage){

                            rectifiedImageView.setVisibility(View.VISIBLE);
                        }
                    }
                    // A hidden rectified view gets no listeners, so it cannot send
                    // IMAGE_TYPE_RECTIFIED events.
                    if(rectifiedImageView.getVisibility() == View.VISIBLE){

                        // image type 1: rectified image
                        rectifiedImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                listener.onImageClickListener(key, imageKey, RFIChecklistImage.IMAGE_TYPE_RECTIFIED);
                            }
                        });

                        rectifiedImageView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {

                                listener.onImageLongClickListener(key, imageKey, RFIChecklistImage.IMAGE_TYPE_RECTIFIED);

                                return true;
                            }
                        });

                        String rectifiedImageName = img.getRectifiedImageName();
                        // Resolved by name at runtime; no_image_id is the placeholder while a
                        // rectified image loads, and add_photo_id fills the empty slot.
                        int no_image_id = mContext.getResources().getIdentifier("image_not_found_square", "drawable", mContext.getPackageName());
                        int add_photo_id = mContext.getResources().getIdentifier("add_photo", "drawable", mContext.getPackageName());

                        // Loading follows the same order as the main thumbnail, local file first,
                        // then the same Firebase folder.
                        if(rectifiedImageName != null) {

                            File rfiRectifiedImageToLoad = isLocalImageExists(rectifiedImageName);

                            if(rfiRectifiedImageToLoad != null){

                                GlideApp.with(mContext)
                                        .load(rfiRectifiedImageToLoad)
                                        .placeholder(no_image_id)
                                        .apply(options)
                                        .into(rectifiedImageView);
                            }
                            else{

                                StorageReference imageRef = storageRef.child(fbStorageImageFolder + "/" + rectifiedImageName);
                                GlideApp.with(mContext)
                                        .load(imageRef)
                                        .placeholder(no_image_id)
                                        .apply(options)
                                        .listener(new RequestListener<Drawable>() {
                                            @Override
                                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                                                // Only the click listener is cleared on failure;
                                                // long click still reports the rectified image.
                                                rectifiedImageView.setOnClickListener(null);
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                                                return false;
                                            }
                                        })
                                        .into(rectifiedImageView);
                            }

                            // The remarks mark reflects the rectified image's own remark, separate
                            // from the main image's mark.
                            if(img.getRectifiedImageRemark() != null && !img.getRectifiedImageRemark().isEmpty()){

                                rectifiedImageRemarksMark.setVisibility(View.VISIBLE);
                            }

                            // approval: -1 waiting, 1 approved, 0 rejected
                            if(img.getRectifiedImageApproval() == RFIChecklistImage.RECTIFIED_IMAGE_UNCHECKED){

                                rectifiedImageWaitingApprovalMark.setVisibility(View.VISIBLE);
                            }
                            else if(img.getRectifiedImageApproval() == RFIChecklistImage.RECTIFIED_IMAGE_APPROVED){

                                rectifiedImageApproveMark.setVisibility(View.VISIBLE);
                            }
                            else if(img.getRectifiedImageApproval() == RFIChecklistImage.RECTIFIED_IMAGE_REJECTED){

                                rectifiedImageRejectMark.setVisibility(View.VISIBLE);
                            }
                        }
                        else{

                            // No rectified image exists yet, so the slot shows the add-photo
                            // drawable; tapping it still reports IMAGE_TYPE_RECTIFIED with this
                            // image's key for the listener to act on.
                            GlideApp.with(mContext)
                                    .load(add_photo_id)
                                    .apply(options)
                                    .into(rectifiedImageView);
                        }
                    }

                    mediaListLayout.addView(root);
                }
            }

            // Editing needs both conditions; for example status in progress with enableEditing
            // false still gives the read-only branch.
            if(inspectionStatus == SiteQualityInspection.SQ_INSPECTION_STATUS_IN_PROGRESS && enableEditing){

                imageButtonAddRFIChecklistImage.setVisibility(View.VISIBLE);
                imageButtonBrowseRFIChecklistImage.setVisibility(View.VISIBLE);

                radioButtonAcceptable.setEnabled(true);
                radioButtonNotAcceptable.setEnabled(true);
                radioButtonNA.setEnabled(true);

                radioButtonAcceptable.setClickable(true);
                radioButtonNotAcceptable.setClickable(true);
                radioButtonNA.setClickable(true);
            }
            else{

                // GONE rather than INVISIBLE, so the hidden add and browse buttons take no room in
                // the row.
                imageButtonAddRFIChecklistImage.setVisibility(View.GONE);
                imageButtonBrowseRFIChecklistImage.setVisibility(View.GONE);

                // In read-only mode only the checked button stays enabled, so the chosen status
                // stays readable while the others are greyed out; setClickable(false) stops any
                // change.
                radioButtonAcceptable.setEnabled(radioButtonAcceptable.isChecked());
                radioButtonNotAcceptable.setEnabled(radioButtonNotAcceptable.isChecked());
                radioButtonNA.setEnabled(radioButtonNA.isChecked());

                radioButtonAcceptable.setClickable(false);
                radioButtonNotAcceptable.setClickable(false);
                radioButtonNA.setClickable(false);
            }
        }
    }

    /**
     * Upper-cases the first character and lower-cases the rest, e.g. "nOT aPPLICABLE" becomes "Not
     * applicable"; an empty string throws StringIndexOutOfBoundsException from substring(0, 1).
     */
    private String capitalizeFirstCharactor(String word){
        return word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase();
    }

    /**
     * Merges into the shared map: keys in the argument overwrite existing entries and other keys
     * stay; no rebind is triggered, so rows show the change only after a notify call.
     */
    public void updateRfiChecklistSubfieldMap(HashMap<String, RFIChecklistSubfield> rfiChecklistSubfieldsMap) {
        this.rfiChecklistSubfieldsMap.putAll(rfiChecklistSubfieldsMap);
    }

    /**
     * Replaces or adds a single entry without rebinding; the row changes on screen only after it
     * is next bound or notified.
     */
    public void updateRfiChecklistSubfieldMapItem(String key, RFIChecklistSubfield rfiChecklistSubfield){
        this.rfiChecklistSubfieldsMap.put(key, rfiChecklistSubfield);
    }

    /**
     * Rebinds all rows because the status decides whether editing is possible and whether
     * rectified images appear.
     */
    public void updateSiteInspectionStatus(int inspectionStatus){

        this.inspectionStatus = inspectionStatus;
        notifyDataSetChanged();
    }

    /**
     * Returns the File for imageName when it exists on local storage, otherwise null; a null or
     * empty name also returns null without touching the file system.
     */
    private File isLocalImageExists(String imageName){

        File file=null;

        if(imageName == null || imageName.isEmpty()){
            Log.d(TAG, "isLocalImageExists image null: "+imageName);
        }else{
            // Path is <external
            // storage>/<local_parent_folder>/<local_image_folder>/<local_rfi_folder>/<imageName>,
            // shared by inspection and rectified images.
            String imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                    mContext.getString(R.string.local_parent_folder) + File.separator +
                    mContext.getString(R.string.local_image_folder) + File.separator +
                    mContext.getString(R.string.local_rfi_folder) + File.separator +
                    imageName;
            file = new File(imagePath);
            if (file.exists()) {
                Log.d(TAG, "isLocalImageExists Exists imagePath: "+imagePath);
            }else{
                file = null;
                Log.d(TAG, "isLocalImageExists Not Exists imagePath: "+imagePath);
            }
        }

        return file;
    }

    /**
     * Takes effect on screen only while inspectionStatus is in progress; in any other status the
     * rows stay read-only whatever this flag is.
     */
    public void setEnableEditing(boolean enableEditing){

        this.enableEditing = enableEditing;
        notifyDataSetChanged();
    }

    /**
     * Only matters once the inspection is not in progress, where it lets images with no rectified
     * image show the add-photo slot.
     */
    public void setEnableAddRectifiedImage(boolean enableAddRectifiedImage){

        this.enableAddRectifiedImage = enableAddRectifiedImage;
        notifyDataSetChanged();
    }
}
