/*
 * Lists SyncImage entries in a RecyclerView, one numbered row per image, with its file name and a
 * coloured sync status label. The list passed to the constructor is kept by reference and read by
 * index on each bind. showView runs on every bind and resets the row's text, colour and click
 * handler. A tap hands the row's SyncImage to the listener from setOnItemClickListener, which must
 * be set before any row is tapped.
 */
package com.velritix.ehs.other.assessment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velritix.ehs.R;

import java.util.List;

public class SyncImageListRecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = SyncImageListRecycleViewAdapter.class.getSimpleName();

    private Context mContext;

    /**
     * Backing rows. Its size is the item count, and its order gives the row numbers.
     */
    private List<SyncImage> imageList;

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(SyncImage syncImage);
    }

    public SyncImageListRecycleViewAdapter(Context context, List<SyncImage> imageList) {
        mContext = context;
        this.imageList = imageList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sync_image_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The position is passed along so the row number follows the adapter position.
        SyncImage syncImage = imageList.get(position);
        ((ViewHolder)holder).showView(position, syncImage);
    }

    @Override
    public int getItemCount() {
        return imageList.size();
    }

    /**
     * Keeps the row's views, found once for each inflated row.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout layoutRow;

        TextView textViewRowNumber;
        TextView textViewImageName;
        TextView textViewSyncStatus;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            layoutRow = (LinearLayout) itemView.findViewById(R.id.layoutRow);

            textViewRowNumber = (TextView) itemView.findViewById(R.id.textViewRowNumber);
            textViewImageName = (TextView) itemView.findViewById(R.id.textViewImageName);
            textViewSyncStatus = (TextView) itemView.findViewById(R.id.textViewSyncStatus);
        }

        private void showView(int position, SyncImage syncImage) {
            // Row numbers are one-based: position 0 shows "1." and position 9 shows "10.".
            textViewRowNumber.setText((position+1)+".");
            textViewImageName.setText(syncImage.getImageName());

            // "Pending" is the label for SYNC_STATUS_UNKNOWN and for any code the branches below
            // don't match. Each known code replaces it, for example
            // SYNC_STATUS_LOCAL_IMAGE_NOTFOUND gives "Image not found" in dark red.
            String status = "Pending";
            int syncStatus = syncImage.getSyncStatus();
            if(syncStatus==SyncImage.SYNC_STATUS_UNKNOWN) {
                textViewSyncStatus.setTextColor(mContext.getColor(R.color.Chocolate));
            } else if(syncStatus==SyncImage.SYNC_STATUS_SYNCED) {
                status = "Synced";
                textViewSyncStatus.setTextColor(mContext.getColor(R.color.DarkGreen));
            } else if(syncStatus==SyncImage.SYNC_STATUS_UNSYNCED) {
                status = "Unsynced";
                textViewSyncStatus.setTextColor(mContext.getColor(R.color.DarkRed));
            } else if(syncStatus==SyncImage.SYNC_STATUS_LOCAL_IMAGE_NOTFOUND) {
                status = "Image not found";
                textViewSyncStatus.setTextColor(mContext.getColor(R.color.DarkRed));
            } else if(syncStatus==SyncImage.SYNC_STATUS_UPLOADING) {
                status = "Uploading";
                textViewSyncStatus.setTextColor(mContext.getColor(R.color.DarkBlue));
            }

            textViewSyncStatus.setText(status);

            // Rebuilt on every bind around this SyncImage, so a recycled row reports its current
            // image rather than an earlier one.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickListener.onItemClick(syncImage);
                }
            };
            layoutRow.setOnClickListener(onClickListener);
        }
    }
}
