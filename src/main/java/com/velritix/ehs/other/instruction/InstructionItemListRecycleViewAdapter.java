/*
 * Shows the items of one instruction as rows in a RecyclerView, each row with up to four
 * instruction images and, beneath them, up to four rectified images. The adapter keeps its own
 * list of items, built from a map and sorted by the item comparator. Each bind runs showView,
 * which fills the texts, sets the status colour and wires the click handlers. It then loads each
 * image from a local file when one exists, and otherwise from a Firebase Storage folder named
 * after the instruction. Four flags set from outside decide which controls a row shows. Taps are
 * reported through two listener interfaces; the adapter never changes its own data in response to
 * a tap.
 */
package com.velritix.ehs.other.instruction;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.velritix.ehs.R;
import com.velritix.ehs.other.GlideApp;
import com.velritix.ehs.other.MyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * One row layout and one holder type serve every position, and the row index is the index into the
 * sorted instructionItemList.
 */
public class InstructionItemListRecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = InstructionItemListRecycleViewAdapter.class.getSimpleName();
    private Context mContext;
    private String currentInstructionId;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    /**
     * This is the only data behind positions: getItemCount, onBindViewHolder and the move buttons
     * all index into it. It is replaced as a whole rather than edited, except by
     * updatetInstructionItemListItem.
     */
    private ArrayList<InstructionItem> instructionItemList = new ArrayList<>();
    /**
     * This is a colour resource id, not a packed ARGB value, because each holder passes it to
     * Context.getColor.
     */
    private int color;
    /**
     * These flags are read only inside showView at bind time, so changing one affects rows bound
     * afterwards. Rows already on screen keep their old controls until they are bound again, for
     * example after notifyDataSetChanged.
     */
    private boolean enableImageInput = false;
    private boolean enableRectifiedImageInput = false;
    private boolean enableItemSorting = false;
    private boolean enableContractorView = false;
    private StorageReference storageRef;
    /**
     * This is the storage path prefix for remote images, built once in the constructor from a
     * string resource and the instruction id. Each image name is appended to it as one more path
     * segment.
     */
    private String fbStorageImageFolder;

    /**
     * imageKey is the slot index as a string, "0" to "3". imageType separates instruction images
     * from rectified images, and action carries Instruction.MOVE_ITEM_UP or MOVE_ITEM_DOWN.
     */
    public interface OnItemClickListener {
        void onItemClick(InstructionItem instructionItem);
        void onButtonMoveClick(String instructionItemKey1, String instructionItemKey2, int action);
        void onImageClick(String instructionItemKey, String imageKey, int imageType);
    }

    /**
     * The row's long-click handler ignores the boolean from onItemLongClick and always reports the
     * event as consumed.
     */
    public interface OnItemLongClickListener {
        boolean onItemLongClick(InstructionItem instructionItem);
        void onImageLongClick(String instructionItemKey, String imageKey, int imageType);
    }

    /**
     * The values of the map are copied into a new list, so later changes to the map do not reach
     * the adapter unless setInstructionItemList is called. Getting the string resource here
     * requires a non-null context, and fbStorageImageFolder is fixed for the life of the adapter.
     */
    public InstructionItemListRecycleViewAdapter(Context context, String currentInstructionId, HashMap<String, InstructionItem> instructionItemList, int color) {
        this.mContext = context;
        this.instructionItemList = new ArrayList<>(instructionItemList.values());
        // The map has no order, so this sort is what makes row positions, the row numbers and the
        // move-button neighbours match the items' order index.
        Collections.sort(this.instructionItemList, new InstructionItemComparator(InstructionItemComparator.SORT_ASCENDING, InstructionItemComparator.SORT_ORDER_IDX));
        this.color = color;
        this.currentInstructionId = currentInstructionId;
        storageRef = FirebaseStorage.getInstance().getReference();
        this.fbStorageImageFolder = mContext.getResources().getString(R.string.fb_storage_instruction_image_folder) + "/" + this.currentInstructionId;
    }

    /**
     * Set both listeners before the rows can be tapped, because the row, image and move handlers
     * call them directly.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.instruction_item_row_basic, parent, false);
        return new BasicViewHolder(view, this.color);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Every bind redraws the whole row through showView, because recycled holders still carry
        // the visibility and listeners of their previous item.
        InstructionItem instructionItem = instructionItemList.get(position);
        ((BasicViewHolder) holder).showView(instructionItem);
    }

    @Override
    public int getItemCount() {
        return instructionItemList.size();
    }

    /**
     * The holder finds its views once and collects them into lists ordered by slot, where list
     * index i matches image key String.valueOf(i). The image loops below depend on every list
     * being in this same 0 to 3 order.
     */
    class BasicViewHolder extends RecyclerView.ViewHolder {
        /**
         * This is the colour resource id, copied from the adapter, used for the number label.
         */
        int colorScheme;

        RelativeLayout instructionRowLayout;
        TextView label;
        TextView locationText;
        TextView descriptionText;
        TextView typeText;
        TextView statusText;
        TextView actionText;
        ImageButton imageButtonMoveUp;
        ImageButton imageButtonMoveDown;
        LinearLayout layoutRectifiedImage;

        ImageView imageView1;
        ImageView imageView2;
        ImageView imageView3;
        ImageView imageView4;

        /**
         * These are the four instruction image slots, and index i maps to image key "i".
         */
        List<ImageView> imageViews = new ArrayList<>();

        ImageView imageViewMark1;
        ImageView imageViewMark2;
        ImageView imageViewMark3;
        ImageView imageViewMark4;

        /**
         * These lists run parallel to the image lists: entry i in each one belongs to slot i.
         */
        List<ImageView> imageViewMarks = new ArrayList<>();
        List<ImageView> rectifiedImageViews = new ArrayList<>();
        List<ImageView> rectifiedImageRemarksMarkViews = new ArrayList<>();
        List<ImageView> rectifiedImageWaitingApprovalMarks = new ArrayList<>();
        List<ImageView> rectifiedImageApproveMarks = new ArrayList<>();
        List<ImageView> rectifiedImageRejectMarks = new ArrayList<>();

        public BasicViewHolder(@NonNull View itemView, int color) {
            super(itemView);
            this.instructionRowLayout = itemView.findViewById(R.id.layoutInstructionRow);
            this.label = itemView.findViewById(R.id.label);
            this.colorScheme = color;
            // The label colour never changes between items, so it is set once here and not on each
            // bind.
            this.label.setBackgroundColor(mContext.getColor(this.colorScheme));
            this.locationText = itemView.findViewById(R.id.location);
            this.descriptionText = itemView.findViewById(R.id.description);
            this.typeText = itemView.findViewById(R.id.type);
            this.statusText = itemView.findViewById(R.id.status);
            this.actionText = itemView.findViewById(R.id.action);
            this.imageButtonMoveUp = itemView.findViewById(R.id.imageButtonMoveUp);
            this.imageButtonMoveDown = itemView.findViewById(R.id.imageButtonMoveDown);
            this.layoutRectifiedImage = itemView.findViewById(R.id.linearLayoutRectifiedImage);
            this.imageView1 = itemView.findViewById(R.id.instructionImage1);
            this.imageView2 = itemView.findViewById(R.id.instructionImage2);
            this.imageView3 = itemView.findViewById(R.id.instructionImage3);
            this.imageView4 = itemView.findViewById(R.id.instructionImage4);
            this.imageViewMark1 = itemView.findViewById(R.id.imageViewMark1);
            this.imageViewMark2 = itemView.findViewById(R.id.imageViewMark2);
            this.imageViewMark3 = itemView.findViewById(R.id.imageViewMark3);
            this.imageViewMark4 = itemView.findViewById(R.id.imageViewMark4);
            this.imageViews.add(this.imageView1);
            this.imageViews.add(this.imageView2);
            this.imageViews.add(this.imageView3);
            this.imageViews.add(this.imageView4);
            this.imageViewMarks.add(this.imageViewMark1);
            this.imageViewMarks.add(this.imageViewMark2);
            this.imageViewMarks.add(this.imageViewMark3);
            this.imageViewMarks.add(this.imageViewMark4);
            // These four views and their mark lists follow the same slot order as imageViews. The
            // rectified image in slot i belongs to the instruction image in slot i.
            this.rectifiedImageViews.add(itemView.findViewById(R.id.instructionRectifiedImage1));
            this.rectifiedImageViews.add(itemView.findViewById(R.id.instructionRectifiedImage2));
            this.rectifiedImageViews.add(itemView.findViewById(R.id.instructionRectifiedImage3));
            this.rectifiedImageViews.add(itemView.findViewById(R.id.instructionRectifiedImage4));
            this.rectifiedImageRemarksMarkViews.add(itemView.findViewById(R.id.rectifiedImageRemarksMark1));
            this.rectifiedImageRemarksMarkViews.add(itemView.findViewById(R.id.rectifiedImageRemarksMark2));
            this.rectifiedImageRemarksMarkViews.add(itemView.findViewById(R.id.rectifiedImageRemarksMark3));
            this.rectifiedImageRemarksMarkViews.add(itemView.findViewById(R.id.rectifiedImageRemarksMark4));
            this.rectifiedImageWaitingApprovalMarks.add(itemView.findViewById(R.id.rectifiedImageWaitingApprovalMark1));
            this.rectifiedImageWaitingApprovalMarks.add(itemView.findViewById(R.id.rectifiedImageWaitingApprovalMark2));
            this.rectifiedImageWaitingApprovalMarks.add(itemView.findViewById(R.id.rectifiedImageWaitingApprovalMark3));
            this.rectifiedImageWaitingApprovalMarks.add(itemView.findViewById(R.id.rectifiedImageWaitingApprovalMark4));
            this.rectifiedImageApproveMarks.add(itemView.findViewById(R.id.rectifiedImageApproveMark1));
            this.rectifiedImageApproveMarks.add(itemView.findViewById(R.id.rectifiedImageApproveMark2));
            this.rectifiedImageApproveMarks.add(itemView.findViewById(R.id.rectifiedImageApproveMark3));
            this.rectifiedImageApproveMarks.add(itemView.findViewById(R.id.rectifiedImageApproveMark4));
            this.rectifiedImageRejectMarks.add(itemView.findViewById(R.id.rectifiedImageRejectMark1));
            this.rectifiedImageRejectMarks.add(itemView.findViewById(R.id.rectifiedImageRejectMark2));
            this.rectifiedImageRejectMarks.add(itemView.findViewById(R.id.rectifiedImageRejectMark3));
            this.rectifiedImageRejectMarks.add(itemView.findViewById(R.id.rectifiedImageRejectMark4));
        }

        private void showView(InstructionItem instructionItem) {
            // The shown number is the layout position plus one, so the first row reads "1". It
            // follows the row's place in the list and is not taken from the item's own order
            // index.
            this.label.setText(String.valueOf(getLayoutPosition() + 1));
            // A null location or description leaves the TextView untouched instead of clearing it.
            if (instructionItem.getLocation() != null) {
                this.locationText.setText(instructionItem.getLocation());
            }
            if (instructionItem.getDescription() != null) {
                this.descriptionText.setText(instructionItem.getDescription());
            }
            this.typeText.setText(instructionItem.getTypeString());
            String statusString = instructionItem.getStatusString();
            // A date suffix is added only when the status is rectified and a date is present,
            // formatted as dd/MM/yyyy HH:mm:ss inside brackets. For a submitted item the
            // contractor view adds "(Rejected)" if any rectified image was rejected. Failing that,
            // it adds "(Waiting for rectification)" only for the non-conformance type. Any other
            // view always adds "(Submitted to contractor)".
            if (instructionItem.getStatus() == InstructionItem.STATUS_RECTIFIED && instructionItem.getDateRectified() != null) {
                statusString = statusString + " (" + MyUtil.getInstance().convertDateToString("dd/MM/yyyy HH:mm:ss", instructionItem.getDateRectified()) + ")";
            } else if (instructionItem.getStatus() == InstructionItem.STATUS_SUBMITTED) {
                if (enableContractorView) {
                    if (instructionItem.hasRejectedRectifiedImage()) {
                        statusString = statusString + " (Rejected)";
                    } else if (instructionItem.getType() == InstructionItem.TYPE_NON_CONFORMANCE) {
                        statusString = statusString + " (Waiting for rectification)";
                    }
                } else {
                    statusString = statusString + " (Submitted to contractor)";
                }
            }
            this.statusText.setText(statusString);

            // Each known status gets its own colour, and submitted turns red only for a rejected
            // image in contractor view. A status outside these five leaves the colour the TextView
            // already had.
            int status = instructionItem.getStatus();
            if (status == InstructionItem.STATUS_OPEN) {
                this.statusText.setTextColor(mContext.getColor(R.color.openColor));
            } else if (status == InstructionItem.STATUS_SUBMITTED) {
                if (instructionItem.hasRejectedRectifiedImage() && enableContractorView) {
                    this.statusText.setTextColor(mContext.getColor(R.color.rejectedColor));
                } else {
                    this.statusText.setTextColor(mContext.getColor(R.color.submittedColor));
                }
            }else if (status == InstructionItem.STATUS_RECTIFIED) {
                this.statusText.setTextColor(mContext.getColor(R.color.rectifiedColor));
            }else if (status == InstructionItem.STATUS_VERIFIED) {
                this.statusText.setTextColor(mContext.getColor(R.color.verifiedColor));
            }else if (status == InstructionItem.STATUS_CLOSE) {
                this.statusText.setTextColor(mContext.getColor(R.color.closedColor));
            }

            this.actionText.setText(instructionItem.getAction());
            // Both handlers capture the item bound now, so a tap reports the item the row was last
            // bound to.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(instructionItem);
                }
            };
            View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onItemLongClickListener.onItemLongClick(instructionItem);
                    return true;
                }
            };
            this.instructionRowLayout.setOnClickListener(onClickListener);
            this.instructionRowLayout.setOnLongClickListener(onLongClickListener);

            //Set up move buttons
            if (!enableItemSorting) {
                // Sorting is off, so both arrows are hidden and their old click handlers are left
                // in place but cannot be reached.
                this.imageButtonMoveUp.setVisibility(View.GONE);
                this.imageButtonMoveDown.setVisibility(View.GONE);
            } else {
                // The first row cannot move up and the last row cannot move down, so those arrows
                // are hidden. With a single item both arrows are hidden.
                if (getLayoutPosition() == 0) {
                    this.imageButtonMoveUp.setVisibility(View.GONE);
                } else {
                    this.imageButtonMoveUp.setVisibility(View.VISIBLE);
                    this.imageButtonMoveUp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The position is read again at tap time instead of being captured at
                            // bind time, so the neighbour is looked up from where the row is now.
                            int selectedIdx = getLayoutPosition();
                            if (instructionItemList.size() != 1) {
                                if (selectedIdx != 0) { //Not allow to move if there is only one record or the selectedIdx is currently at 0
                                    // For example, with three items a tap on the up arrow of the
                                    // second row (index 1) sends this item's key, the key at index
                                    // 0 and MOVE_ITEM_UP. The swap itself is left to the listener.
                                    InstructionItem instructionItem2 = instructionItemList.get(selectedIdx - 1); //item 2 is the one above item 1 to swap with
                                    onItemClickListener.onButtonMoveClick(instructionItem.getKey(), instructionItem2.getKey(), Instruction.MOVE_ITEM_UP);
                                }
                            }
                        }
                    });
                }

                // The last index is size minus one. With four items the row at index 3 shows no
                // down arrow.
                if (getLayoutPosition() == instructionItemList.size() - 1) {
                    this.imageButtonMoveDown.setVisibility(View.GONE);
                } else {
                    this.imageButtonMoveDown.setVisibility(View.VISIBLE);
                    this.imageButtonMoveDown.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int selectedIdx = getLayoutPosition();
                            // The bound check mirrors the visibility rule above. It guards the get
                            // at selectedIdx + 1 so it cannot run past the end of the list.
                            int selectedIdxMax = instructionItemList.size() - 1;
                            if (instructionItemList.size() != 1) {
                                if (selectedIdx != selectedIdxMax) { //Not allow to move if there is only one record or the selectedIdx is currently at the last position
                                    // For example, with four items a tap on the down arrow of
                                    // index 1 pairs this item with the one at index 2 and sends
                                    // MOVE_ITEM_DOWN.
                                    InstructionItem instructionItem2 = instructionItemList.get(selectedIdx + 1); //item 2 is the one below item 1 to swap with
                                    onItemClickListener.onButtonMoveClick(instructionItem.getKey(), instructionItem2.getKey(), Instruction.MOVE_ITEM_DOWN);
                                }
                            }
                        }
                    });
                }
            }

            //Instruction Images- Click Listeners
            for (int i = 0; i < this.imageViews.size(); i++) {
                // The slot index is turned into the image key passed to the listener, so slot 2
                // reports key "2". The loading loop below may later remove these handlers from
                // some slots.
                String idx = Integer.toString(i);
                this.imageViews.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClickListener.onImageClick(instructionItem.getKey(), idx, InstructionItemImage.IMAGE_TYPE_INSTRUCTION);
                    }
                });
                this.imageViews.get(i).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        onItemLongClickListener.onImageLongClick(instructionItem.getKey(), idx, InstructionItemImage.IMAGE_TYPE_INSTRUCTION);
                        return true;
                    }
                });
            }

            // The rectified row is hidden for items with no instruction images, for the comply
            // type and for open items. Only items that are not open, not comply, and have at least
            // one image show it.
            if (instructionItem.getImageCount() == 0) {
                this.layoutRectifiedImage.setVisibility(View.GONE);
            } else if (instructionItem.getType() == InstructionItem.TYPE_COMPLY) {
                this.layoutRectifiedImage.setVisibility(View.GONE);
            } else if (instructionItem.getStatus() == InstructionItem.STATUS_OPEN){ //No need to display rectified image layout for open instructions
                this.layoutRectifiedImage.setVisibility(View.GONE);
            } else {
                this.layoutRectifiedImage.setVisibility(View.VISIBLE);
                //Rectified Images- Click Listeners
                for (int i = 0; i < this.rectifiedImageViews.size(); i++) {
                    String idx = Integer.toString(i);
                    this.rectifiedImageViews.get(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onItemClickListener.onImageClick(instructionItem.getKey(), idx, InstructionItemImage.IMAGE_TYPE_INSTRUCTION_RECTIFIED);
                        }
                    });
                    this.rectifiedImageViews.get(i).setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            onItemLongClickListener.onImageLongClick(instructionItem.getKey(), idx, InstructionItemImage.IMAGE_TYPE_INSTRUCTION_RECTIFIED);
                            return true;
                        }
                    });
                }
            }

            //Load images
            RequestOptions requestOptions = new RequestOptions()
                    .fitCenter()
                    .centerCrop()
                    .override(250, 250);

            // Drawables are looked up by name at runtime. The resulting ids are used as the
            // placeholder while loading and as the add-photo tile for empty slots.
            int defaultImageNotFoundDrawable = mContext.getResources().getIdentifier("image_not_found_square", "drawable", mContext.getPackageName());
            int defaultAddPhotoDrawable = mContext.getResources().getIdentifier("add_photo", "drawable", mContext.getPackageName());

            for (int i = 0; i < this.imageViews.size(); i++) {
                String idx = Integer.toString(i);
                // Each slot is reset to visible with its mark hidden before the item's own state
                // is applied. Without this, a recycled row would keep the visibility from its last
                // item.
                this.imageViews.get(i).setVisibility(View.VISIBLE);
                this.imageViewMarks.get(i).setVisibility(View.INVISIBLE);
                if (instructionItem.getImage(idx) != null) {
                    // Long press on an existing image is kept only while image input is enabled
                    // and the item is open. In every other state the image can still be tapped but
                    // not long-pressed.
                    if (!enableImageInput || instructionItem.getStatus() != InstructionItem.STATUS_OPEN) {
                        this.imageViews.get(i).setOnLongClickListener(null);
                    }
                    String imageName = instructionItem.getImage(idx).getImageName();
                    // A copy on the device is preferred. Only when no local file is found is the
                    // image loaded from Firebase Storage.
                    File imageFile1 = isLocalImageExists(imageName);
                    if (imageFile1 != null) {
                        GlideApp.with(mContext)
                                .load(imageFile1)
                                .placeholder(defaultImageNotFoundDrawable)
                                .apply(requestOptions)
                                .into(this.imageViews.get(i));
                    } else {
                        // The remote path is the instruction folder plus the image name, the same
                        // name used for the local lookup.
                        StorageReference mImageRef = storageRef.child(fbStorageImageFolder + "/" + imageName);
                        final int tempIdx = i;
                        GlideApp.with(mContext)
                                .load(mImageRef)
                                .placeholder(defaultImageNotFoundDrawable)
                                .apply(requestOptions)
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        // When the remote load fails, tapping the slot is disabled
                                        // so no image can be opened from it. Returning false lets
                                        // Glide finish the failure on the target in its usual way.
                                        imageViews.get(tempIdx).setOnClickListener(null);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        return false;
                                    }
                                })
                                .into(this.imageViews.get(i));
                    }
                    // The small mark is shown only for images whose hasMark is true. Otherwise it
                    // stays invisible from the reset above.
                    if (instructionItem.getImage(idx).hasMark()) {
                        this.imageViewMarks.get(i).setVisibility(View.VISIBLE);
                    }
                } else {
                    // An empty slot shows the add-photo tile only while image input is on and the
                    // item is open. Its click handler stays, so a tap reports this slot's key for
                    // a new image.
                    if (enableImageInput && instructionItem.getStatus() == InstructionItem.STATUS_OPEN) {
                        GlideApp.with(mContext)
                                .load(defaultAddPhotoDrawable)
                                .apply(requestOptions)
                                .into(this.imageViews.get(i));
                    } else {
                        // In any other state an empty slot loses both handlers and becomes
                        // INVISIBLE rather than GONE, so the other slots keep their positions.
                        this.imageViews.get(i).setOnClickListener(null);
                        this.imageViews.get(i).setOnLongClickListener(null);
                        this.imageViews.get(i).setVisibility(View.INVISIBLE);
                    }
                }
            }


            //Rectified images
            if (instructionItem.getImageCount() > 0) {
                for (int i = 0; i < this.rectifiedImageViews.size(); i++) {
                    // All four marks on every slot start hidden each bind, so only the marks that
                    // apply to the current item are switched on below.
                    this.rectifiedImageRemarksMarkViews.get(i).setVisibility(View.GONE);
                    this.rectifiedImageWaitingApprovalMarks.get(i).setVisibility(View.GONE);
                    this.rectifiedImageApproveMarks.get(i).setVisibility(View.GONE);
                    this.rectifiedImageRejectMarks.get(i).setVisibility(View.GONE);
                    String idx = Integer.toString(i);
                    if (instructionItem.getImage(idx) != null) {
                        // A rectified slot is shown only where an instruction image exists in the
                        // same slot. Slots without one are made invisible at the end of the loop.
                        this.rectifiedImageViews.get(i).setVisibility(View.VISIBLE);
                        String rectifiedImageName = instructionItem.getImage(idx).getRectifiedImageName();
                        if (rectifiedImageName == null) {
                            // With no rectified image yet, the add-photo tile appears only if
                            // rectified input is on and the item is submitted. Otherwise the slot
                            // is cleared and hidden.
                            if (enableRectifiedImageInput && instructionItem.getStatus() == InstructionItem.STATUS_SUBMITTED) {
                                GlideApp.with(mContext)
                                        .load(defaultAddPhotoDrawable)
                                        .apply(requestOptions)
                                        .into(this.rectifiedImageViews.get(i));
                            } else {
                                this.rectifiedImageViews.get(i).setOnClickListener(null);
                                this.rectifiedImageViews.get(i).setOnLongClickListener(null);
                                this.rectifiedImageViews.get(i).setVisibility(View.INVISIBLE);
                            }
                        } else {
                            // An existing rectified image can be long-pressed only while rectified
                            // input is on and the item is submitted, the same state in which a new
                            // one could be added.
                            if (!enableRectifiedImageInput || instructionItem.getStatus() != InstructionItem.STATUS_SUBMITTED) {
                                this.rectifiedImageViews.get(i).setOnLongClickListener(null);
                            }
                            File imageFile2 = isLocalImageExists(rectifiedImageName);
                            if (imageFile2 != null) {
                                GlideApp.with(mContext)
                                        .load(imageFile2)
                                        .placeholder(defaultImageNotFoundDrawable)
                                        .apply(requestOptions)
                                        .into(this.rectifiedImageViews.get(i));
                            } else {
                                // Rectified images are loaded from the same instruction folder as
                                // the instruction images, using the rectified file name.
                                StorageReference mImageRef = storageRef.child(fbStorageImageFolder + "/" + rectifiedImageName);
                                final int tempIdx = i;
                                GlideApp.with(mContext)
                                        .load(mImageRef)
                                        .placeholder(defaultImageNotFoundDrawable)
                                        .apply(requestOptions)
                                        .listener(new RequestListener<Drawable>() {
                                            @Override
                                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                                // A failed remote load removes the tap handler for
                                                // this rectified slot only, the same way as the
                                                // instruction images above.
                                                rectifiedImageViews.get(tempIdx).setOnClickListener(null);
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                                return false;
                                            }
                                        })
                                        .into(this.rectifiedImageViews.get(i));
                            }
                            // The remarks mark appears only for non-null, non-empty remarks, so a
                            // blank string counts as no remark.
                            String rectifiedImageRemarks = instructionItem.getImage(idx).getRectifiedImageRemarks();
                            if (rectifiedImageRemarks != null && !rectifiedImageRemarks.isEmpty()) {
                                this.rectifiedImageRemarksMarkViews.get(i).setVisibility(View.VISIBLE);
                            }
                            // At most one of the waiting, approved and rejected marks is shown. An
                            // approval value outside these three leaves all of them hidden from
                            // the reset at the top of the loop.
                            if (instructionItem.getImage(idx).getRectifiedImageApproval() == InstructionItemImage.RECTIFIED_IMAGE_UNCHECKED) {
                                this.rectifiedImageWaitingApprovalMarks.get(i).setVisibility(View.VISIBLE);
                                this.rectifiedImageApproveMarks.get(i).setVisibility(View.GONE);
                                this.rectifiedImageRejectMarks.get(i).setVisibility(View.GONE);
                            } else if (instructionItem.getImage(idx).getRectifiedImageApproval() == InstructionItemImage.RECTIFIED_IMAGE_APPROVED) {
                                this.rectifiedImageWaitingApprovalMarks.get(i).setVisibility(View.GONE);
                                this.rectifiedImageApproveMarks.get(i).setVisibility(View.VISIBLE);
                                this.rectifiedImageRejectMarks.get(i).setVisibility(View.GONE);
                            } else if (instructionItem.getImage(idx).getRectifiedImageApproval() == InstructionItemImage.RECTIFIED_IMAGE_REJECTED) {
                                this.rectifiedImageWaitingApprovalMarks.get(i).setVisibility(View.GONE);
                                this.rectifiedImageApproveMarks.get(i).setVisibility(View.GONE);
                                this.rectifiedImageRejectMarks.get(i).setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // INVISIBLE keeps the slot's space, so rectified image i stays under
                        // instruction image i.
                        this.rectifiedImageViews.get(i).setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * The first character is made upper case and the rest lower case, so "sITE" becomes "Site".
     * The string must hold at least one character, because substring(0, 1) throws on an empty
     * string.
     */
    private String capitalizeFirstCharactor(String string) {
        return string.substring(0, 1).toUpperCase() + string.substring(1).toLowerCase();
    }

    /**
     * Returns the file only when it exists on disk. A null or empty name, or a missing file,
     * returns null and each case is logged. Callers treat null as the signal to load from Firebase
     * Storage instead.
     */
    private File isLocalImageExists(String image) {
        if (image != null && !image.isEmpty()) {
            // The path is the external storage root followed by three folder names from string
            // resources and then the image name, each joined with the platform separator.
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            String myFilePath = root
                    + File.separator + mContext.getString(R.string.local_parent_folder)
                    + File.separator + mContext.getString(R.string.local_image_folder)
                    + File.separator + mContext.getString(R.string.local_instruction_folder);
            String photoPath = myFilePath + File.separator + image;
            File file = new File(photoPath);
            if (file.exists()) {
                Log.d(TAG, "isLocalImageExists Exists imagePath: " + photoPath);
                return file;
            } else {
                Log.d(TAG, "isLocalImageExists Not Exists imagePath: " + photoPath);
            }
        } else {
            Log.d(TAG, "isLocalImageExists image null: " + image);
        }
        return null;
    }

    /**
     * The map's values replace the whole list and are sorted the same way as in the constructor.
     * notifyDataSetChanged then rebinds every visible row, which also picks up any flag changes.
     */
    public void setInstructionItemList(HashMap<String, InstructionItem> instructionItemList) {
        this.instructionItemList = new ArrayList<>(instructionItemList.values());
        Collections.sort(this.instructionItemList, new InstructionItemComparator(InstructionItemComparator.SORT_ASCENDING, InstructionItemComparator.SORT_ORDER_IDX));
        this.notifyDataSetChanged();
    }

    /**
     * Replaces the first entry whose order index equals the given item's, matching on order index
     * rather than key. If nothing matches, the list is left unchanged. No notify call is made, so
     * the row is redrawn only when the caller notifies the adapter or the row is bound again.
     */
    public void updatetInstructionItemListItem(InstructionItem instructionItem) {
        int index = -1;
        for (int i = 0; i < instructionItemList.size(); i++) {
            if (instructionItemList.get(i).getOrderIdx() == instructionItem.getOrderIdx()) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            instructionItemList.set(index, instructionItem);
        }
    }

    /**
     * Like the other setters, this only stores the flag. It takes effect on the next bind of each
     * row.
     */
    public void setEnableImageInput(boolean enableImageInput) {
        this.enableImageInput = enableImageInput;
    }

    public void setEnableRectifiedImageInput(boolean enableRectifiedImageInput) {
        this.enableRectifiedImageInput = enableRectifiedImageInput;
    }

    public void setEnableItemSorting(boolean enableItemSorting) {
        this.enableItemSorting = enableItemSorting;
    }

    public void setEnableContractorView(boolean enableContractorView) {
        this.enableContractorView = enableContractorView;
    }
}
