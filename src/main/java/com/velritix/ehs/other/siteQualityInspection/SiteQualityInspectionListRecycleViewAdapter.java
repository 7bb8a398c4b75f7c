/*
 * Feeds a RecyclerView with one row per site quality inspection, all using a single row layout.
 * onCreateViewHolder inflates the row and BasicViewHolder caches its child views. onBindViewHolder
 * takes the inspection at that position from the list given to the constructor, and showView fills
 * every field, colours the trade header and status, and picks a notification badge from the
 * current user's role and the inspection status. A tap anywhere on the row is passed to the
 * OnItemClickListener, which must be set through setOnItemClickListener before any row can be
 * tapped. The adapter keeps the caller's list itself rather than a copy, so item counts follow
 * that list.
 */
package com.velritix.ehs.other.siteQualityInspection;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velritix.ehs.R;
import com.velritix.ehs.other.MyUtil;
import com.velritix.ehs.other.User;

import java.util.List;

public class SiteQualityInspectionListRecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = SiteQualityInspectionListRecycleViewAdapter.class.getSimpleName();
    /**
     * The only view type. getItemViewType always returns it, so onCreateViewHolder ignores
     * viewType.
     */
    private static final int VIEW_BASIC = 0;
    boolean advanceView = false;
    boolean contractorView = false;
    private Context mContext;
    private List<SiteQualityInspection> siteQualityInspectionList;
    private User currentUser;
    private ArrayMap<String, User> contractorMap;
    private OnItemClickListener onItemClickListener;

    /**
     * Stores the references as given. getItemCount and onBindViewHolder read the list directly on
     * every call.
     */
    public SiteQualityInspectionListRecycleViewAdapter(Context context, List<SiteQualityInspection> siteQualityInspectionList, User currentUser, ArrayMap<String, User> contractorMap) {
        mContext = context;
        this.siteQualityInspectionList = siteQualityInspectionList;
        this.currentUser = currentUser;
        this.contractorMap = contractorMap;
        Log.d(TAG, "SiteQualityInspectionListRecycleViewAdapter");
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_BASIC;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches rows itself. Passing the parent
        // still lets the row's layout params come from it.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.site_quality_inspection_row_basic, parent, false);
        return new BasicViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder, which only builds BasicViewHolder, so the
        // cast below holds.
        final SiteQualityInspection inspection = siteQualityInspectionList.get(position);

        ((BasicViewHolder) holder).showView(inspection);
    }

    @Override
    public int getItemCount() {
        return siteQualityInspectionList.size();
    }

    /**
     * Receives the inspection bound to the tapped row.
     */
    public interface OnItemClickListener {
        void onItemClick(SiteQualityInspection inspection);
    }

    /**
     * Looks up each child view once per inflated row, so rebinding a recycled row only sets
     * values. Because rows are reused, showView must reset every view it changes on each bind.
     */
    class BasicViewHolder extends RecyclerView.ViewHolder {
        View v;
        RelativeLayout inspectionRowLayout;

        TextView inspectionDateCreatedText;
        TextView inspectionTimeCreatedText;

        TextView inspectionTownshipName;

        TextView inspectionProjectName;
        TextView inspectionInspectorName;
        TextView inspectionContractorName;

        TextView inspectionStatusHeaderText;
        TextView inspectionIdText;

        TextView inspectionTowerBlockText;
        TextView inspectionZoneText;
        TextView inspectionChecklistTradeNameText;
        TextView inspectionChecklistItemText;
        TextView inspectionStatus;
        TextView notificationText;

        public BasicViewHolder(View v) {
            super(v);
            inspectionRowLayout = (RelativeLayout) v.findViewById(R.id.layoutInspectionRow);

            inspectionDateCreatedText = (TextView) v.findViewById(R.id.date);
            inspectionTimeCreatedText = (TextView) v.findViewById(R.id.time);

            inspectionTownshipName = (TextView) v.findViewById(R.id.townshipName);

            inspectionProjectName = (TextView) v.findViewById(R.id.projectName);
            inspectionInspectorName = (TextView) v.findViewById(R.id.inspectorName);
            inspectionContractorName = (TextView) v.findViewById(R.id.contractorName);

            inspectionStatusHeaderText = (TextView) v.findViewById(R.id.statusHeader);
            inspectionIdText = (TextView) v.findViewById(R.id.inspectionId);

            inspectionTowerBlockText = (TextView) v.findViewById(R.id.towerBlock);
            inspectionZoneText = (TextView) v.findViewById(R.id.zone);
            inspectionChecklistTradeNameText = (TextView) v.findViewById(R.id.checklistTradeName);
            inspectionChecklistItemText = (TextView) v.findViewById(R.id.checklistItem);
            inspectionStatus = (TextView) v.findViewById(R.id.status);
            notificationText = (TextView) v.findViewById(R.id.notificationText);

            this.v = v;
        }

        private void showView(final SiteQualityInspection inspection) {
            // Shows the short trade name with only its first letter upper case, for example
            // "CIVIL" becomes "Civil".
            inspectionStatusHeaderText.setText(capitalizeFirstCharactor(inspection.getChecklistTradeNameShort()));
            // The trade name is lowercased before comparing. The trade string resources only match
            // if they are lowercase too. An unmatched trade gets no header colour.
            String checklistTypeName = inspection.getChecklistTradeName().toLowerCase();
            if(checklistTypeName.equals(mContext.getString(R.string.rfi_trade_architecture))) {
                inspectionStatusHeaderText.setBackgroundColor(mContext.getColor(R.color.rfiArchitectureColor));
            }
            else if(checklistTypeName.equals(mContext.getString(R.string.rfi_trade_civil_structural))) {
                inspectionStatusHeaderText.setBackgroundColor(mContext.getColor(R.color.rfiCivilStructuralColor));
            }
            else if(checklistTypeName.equals(mContext.getString(R.string.rfi_trade_mechanical_electrical))) {
                inspectionStatusHeaderText.setBackgroundColor(mContext.getColor(R.color.rfiMechanicalElectricalColor));
            }
            else {
                // Clears any colour left over from an earlier inspection shown in this recycled
                // row.
                inspectionStatusHeaderText.setBackground(null);
            }

            // Date and time are formatted into separate views, the date day first and the time on
            // a 24-hour clock.
            inspectionDateCreatedText.setText(MyUtil.getInstance().convertDateToString("dd/MM/yyyy", inspection.getDateCreated()));
            inspectionTimeCreatedText.setText(MyUtil.getInstance().convertDateToString("HH:mm:ss", inspection.getDateCreated()));

            inspectionTownshipName.setText(inspection.getTownshipName());

            inspectionProjectName.setText(inspection.getProjectName());

            // Block and area are joined by " - " on one line.
            inspectionTowerBlockText.setText(inspection.getBlockName() + " - " + inspection.getAreaName());
            inspectionZoneText.setText(inspection.getZonesString());
            inspectionChecklistTradeNameText.setText(inspection.getChecklistTradeName());
            inspectionChecklistItemText.setText(inspection.getChecklistName());

            inspectionInspectorName.setText(inspection.getInspectorName());
            inspectionContractorName.setText(inspection.getContractorCompanyName());

            inspectionIdText.setText(inspection.getId());

            int status = inspection.getStatus();
            if(status == SiteQualityInspection.SQ_INSPECTION_STATUS_IN_PROGRESS) {
                inspectionStatus.setTextColor(mContext.getColor(R.color.openColor));
            }
            else if(status == SiteQualityInspection.SQ_INSPECTION_STATUS_INSPECTED) {
                inspectionStatus.setTextColor(mContext.getColor(R.color.submittedColor));
            }
            else if(status == SiteQualityInspection.SQ_INSPECTION_STATUS_RECTIFIED) {
                inspectionStatus.setTextColor(mContext.getColor(R.color.rectifiedColor));
            }
            else if(status == SiteQualityInspection.SQ_INSPECTION_STATUS_CLOSED) {
                inspectionStatus.setTextColor(mContext.getColor(R.color.closedColor));
            }

            String inspectionStatusText = inspection.getStatusString();
            // A non-in-progress inspection with rejected rectified images gets " (Rejected)"
            // appended to its status text. Because this runs after the status colour above, its
            // dark red replaces that colour.
            if(status != SiteQualityInspection.SQ_INSPECTION_STATUS_IN_PROGRESS &&  inspection.hasRejectedRectifiedImages()){
                inspectionStatusText += " (Rejected)";
                inspectionStatus.setTextColor(mContext.getColor(R.color.DarkRed));
            }

            inspectionStatus.setText(inspectionStatusText);

            // The listener is built on every bind and captures this inspection, so a tap reports
            // the inspection most recently bound to the row.
            View.OnClickListener onRowClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(inspection);
                }
            };
            inspectionRowLayout.setOnClickListener(onRowClick);

//------ Notification Logic --------------//
            if(currentUser.isContractor()) {
                if (inspection.getStatus() == SiteQualityInspection.SQ_INSPECTION_STATUS_INSPECTED && inspection.hasRejectedRectifiedImages()) {
                    notificationText.setBackgroundColor(mContext.getColor(R.color.rfiRejectedColor));
                    notificationText.setText("Rejected");
                    notificationText.setVisibility(View.VISIBLE);
                }
                else if (inspection.getStatus() == SiteQualityInspection.SQ_INSPECTION_STATUS_INSPECTED) {
                    notificationText.setBackgroundColor(mContext.getColor(R.color.rfiTodoRectificationColor));
                    notificationText.setText("To rectify");
                    notificationText.setVisibility(View.VISIBLE);
                }
                else if(inspection.getStatus() == SiteQualityInspection.SQ_INSPECTION_STATUS_RECTIFIED) {
                    notificationText.setBackgroundColor(mContext.getColor(R.color.rfiWaitingApprovalColor));
                    notificationText.setText("Waiting\nApproval");
                    notificationText.setVisibility(View.VISIBLE);
                }
                else if(inspection.getStatus() == SiteQualityInspection.SQ_INSPECTION_STATUS_CLOSED) {
                    notificationText.setBackgroundColor(mContext.getColor(R.color.rfiClosedColor));
                    notificationText.setText("Closed");
                    notificationText.setVisibility(View.VISIBLE);
                }
                else {
                    notificationText.setVisibility(View.GONE);
                }
            }
            else {
                // Write access is decided by whether the current user's id is in this inspection's
                // write-access list.
                if(inspection.getWriteAccessUsers().contains(currentUser.getId())) {
                    if (inspection.getStatus() == SiteQualityInspection.SQ_INSPECTION_STATUS_INSPECTED && inspection.hasRejectedRectifiedImages()) {
                        notificationText.setBackgroundColor(mContext.getColor(R.color.rfiRejectedColor));
                        notificationText.setText("Waiting\nre-rectificaiton");
                        notificationText.setVisibility(View.VISIBLE);
                    }
                    else if (inspection.getStatus() == SiteQualityInspection.SQ_INSPECTION_STATUS_INSPECTED) {
                        notificationText.setBackgroundColor(mContext.getColor(R.color.rfiWaitingRectificationColor));
                        notificationText.setText("Waiting\nrectification");
                        notificationText.setVisibility(View.VISIBLE);
                    }
                    else if(inspection.getStatus() == SiteQualityInspection.SQ_INSPECTION_STATUS_RECTIFIED) {
                        notificationText.setBackgroundColor(mContext.getColor(R.color.rfiTodoApprovalColor));
                        notificationText.setText("To approve");
                        notificationText.setVisibility(View.VISIBLE);
                    }
                    else if(inspection.getStatus() == SiteQualityInspection.SQ_INSPECTION_STATUS_CLOSED) {
                        notificationText.setBackgroundColor(mContext.getColor(R.color.rfiClosedColor));
                        notificationText.setText("Closed");
                        notificationText.setVisibility(View.VISIBLE);
                    }
                    else {
                        notificationText.setVisibility(View.GONE);
                    }
                }
                else {
                    notificationText.setBackgroundColor(mContext.getColor(R.color.rfiReadOnlyColor));
                    notificationText.setText("Read only");
                    notificationText.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Hiding sets the row to GONE and shrinks its layout params to zero, so it takes no space
         * in the list. Showing restores wrap-content height and full width. setLayoutParams is
         * called so the changed params are applied.
         */
        public void setVisibility(boolean visibility) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) this.itemView.getLayoutParams();
            if (visibility) {
                params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                params.width = RecyclerView.LayoutParams.MATCH_PARENT;
                itemView.setVisibility(View.VISIBLE);
            } else {
                itemView.setVisibility(View.GONE);
                params.height = 0;
                params.width = 0;
            }
            itemView.setLayoutParams(params);
        }
    }

    /**
     * Upper-cases the first character and lower-cases the rest, for example "civil STRUCTURAL"
     * becomes "Civil structural". The text needs at least one character.
     */
    private String capitalizeFirstCharactor(String text) {
        return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
    }
}
