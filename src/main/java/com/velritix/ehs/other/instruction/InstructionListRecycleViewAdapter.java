/*
 * Binds a list of Instruction objects to RecyclerView rows. For each instruction it shows the
 * instruction's dates, names, trade label and colour, item counts, and a status badge that depends
 * on the current user's role. getItemViewType picks a type from two flags, but onCreateViewHolder
 * always inflates the basic row and onBindViewHolder casts every holder to BasicViewHolder. A tap
 * on a row is passed to the OnItemClickListener together with the instruction bound to that row.
 */
package com.velritix.ehs.other.instruction;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velritix.ehs.R;
import com.velritix.ehs.other.InstructionTrade;
import com.velritix.ehs.other.MyUtil;
import com.velritix.ehs.other.User;

import java.util.List;

public class InstructionListRecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = InstructionListRecycleViewAdapter.class.getSimpleName();
    private static final int VIEW_BASIC = 0;
    private static final int VIEW_ADVANCED = 1;
    private static final int VIEW_CONTRACTOR = 2;
    private Context mContext;
    private List<Instruction> instructionList;
    private OnItemClickListener onItemClickListener;
    private User currentUser;
    /**
     * These two flags choose the view type for every position at once; contractorView wins when
     * both are true.
     */
    boolean advanceView=false;
    boolean contractorView=false;

    public interface OnItemClickListener{
        void onItemClick(Instruction instruction);
    }

    public OnItemClickListener getOnItemClickListener(){return onItemClickListener;}

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener=onItemClickListener;
    }

    /**
     * The list is held by reference and read during each bind, so any change to it must be
     * followed by the usual RecyclerView notify calls. currentUser must be non-null because every
     * bind checks its role.
     */
    public InstructionListRecycleViewAdapter(Context context, List<Instruction> instructionList,User currentUser) {
        this.mContext=context;
        this.instructionList=instructionList;
        this.currentUser=currentUser;
        Log.d(TAG,"InstructionListRecycleViewAdapter");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // every view type currently uses the basic row layout
        View rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.instruction_row_basic, parent, false);
        return new BasicViewHolder(rowView);
    }

    @Override
    public int getItemViewType(int position) {
        if(contractorView){
            return VIEW_CONTRACTOR;
        }else if(advanceView){
            return VIEW_ADVANCED;
        }else{
            return VIEW_BASIC;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Instruction instruction=instructionList.get(position);
        // This cast is valid because onCreateViewHolder creates only BasicViewHolder, whatever the
        // view type.
        BasicViewHolder basicViewHolder=(BasicViewHolder)holder;
        basicViewHolder.showView(instruction);
    }

    @Override
    public int getItemCount() {
        return instructionList.size();
    }

    /**
     * Looks up the row's views once when it is created; showView then only sets their contents on
     * each bind.
     */
    class BasicViewHolder extends RecyclerView.ViewHolder{
        TextView instructionIdText;
        TextView tradeText;
        TextView instructionTownshipName;
        TextView instructionProjectName;
        TextView instructionInspectorName;
        TextView instructionRegionText;

        TextView instructionDateCreatedText;
        TextView instructionTimeCreatedText;
        TextView instructionContractorName;
        TextView instructionStatusText;

        TextView totalInstructionItemsText;
        TextView submittedInstructionItemsText;
        TextView rectifiedInstructionItemsText;
        TextView verifiedInstructionItemsText;
        TextView closedInstructionItemsText;

        RelativeLayout instructionRowLayout;
        TextView notificationText;


        public BasicViewHolder(View v) {
            super(v);
            instructionRowLayout=(RelativeLayout) v.findViewById(R.id.layoutInstructionRow);
            instructionDateCreatedText=(TextView)v.findViewById(R.id.date);
            instructionTimeCreatedText=(TextView)v.findViewById(R.id.time);
            instructionTownshipName=(TextView)v.findViewById(R.id.townshipName);
            instructionProjectName=(TextView)v.findViewById(R.id.projectName);
            instructionInspectorName=(TextView)v.findViewById(R.id.inspectorName);
            instructionContractorName=(TextView)v.findViewById(R.id.contractorName);
            instructionStatusText=(TextView)v.findViewById(R.id.status);
            instructionIdText=(TextView)v.findViewById(R.id.instructionId);
            instructionRegionText =(TextView)v.findViewById(R.id.region);
            tradeText=(TextView)v.findViewById(R.id.trade);

            totalInstructionItemsText=(TextView)v.findViewById(R.id.textTotalInstructionItems);
            submittedInstructionItemsText=(TextView)v.findViewById(R.id.textSubmittedInstructionItems);
            rectifiedInstructionItemsText=(TextView)v.findViewById(R.id.textRectifiedInstructionItems);
            verifiedInstructionItemsText=(TextView)v.findViewById(R.id.textVerifiedInstructionItems);
            closedInstructionItemsText=(TextView)v.findViewById(R.id.textClosedInstructionItems);
            notificationText=(TextView)v.findViewById(R.id.notificationText);

        }

        private void showView(Instruction instruction){
            // The date and time come from the same getDateCreated value, formatted as "dd/MM/yyyy"
            // and "HH:mm:ss".
            instructionDateCreatedText.setText(MyUtil.getInstance()
                    .convertDateToString("dd/MM/yyyy",instruction.getDateCreated()));
            instructionTimeCreatedText.setText(MyUtil.getInstance()
                    .convertDateToString("HH:mm:ss",instruction.getDateCreated()));
            instructionTownshipName.setText(instruction.getTownshipName());
            instructionProjectName.setText(instruction.getProjectName());

            instructionInspectorName.setText(instruction.getInspectorName());
            instructionContractorName.setText(instruction.getContractorCompanyName());
            instructionIdText.setText(instruction.getInstructionId());
            instructionRegionText.setText(instruction.getRegionString());

            // When the trade id is anything other than the NA marker, the trade name, short type
            // label and tradeType decide the badge. Otherwise the string and int trade fields are
            // used.
            if(!instruction.getTradeId().equals(InstructionTrade.TRADE_ID_NA_STRING)){
                tradeText.setText(instruction.getTradeName());
                instructionStatusText.setText(capitalizeFirstCharactor(instruction.getTradeTypeNameShort()));
                int tradeType=instruction.getTradeType();
                // Quality, safety and environment each have their own colour; any other tradeType
                // falls through to instructionOtherColor.
                if(tradeType==InstructionTrade.TRADE_TYPE_QUALITY)
                    instructionStatusText.setBackgroundColor(mContext.getColor(R.color.instructionQualityColor));
                else if(tradeType==InstructionTrade.TRADE_TYPE_SAFETY)
                    instructionStatusText.setBackgroundColor(mContext.getColor(R.color.instructionSafetyHealthColor));
                else if(tradeType==InstructionTrade.TRADE_TYPE_ENVIRONMENT)
                    instructionStatusText.setBackgroundColor(mContext.getColor(R.color.instructionEnvironmentColor));
                else
                    instructionStatusText.setBackgroundColor(mContext.getColor(R.color.instructionOtherColor));
            }else {
                tradeText.setText(instruction.getTradeString());
                instructionStatusText.setText(capitalizeFirstCharactor(instruction.getTradeStringShort()));
                int trade = instruction.getTrade();
                // All six quality codes share one colour, so a new quality code must be added to
                // this list to get it.
                if (trade == Instruction.TRADE_QUALITY_MAIN ||
                        trade == Instruction.TRADE_QUALITY_ROAD_AND_DRAINAGE ||
                        trade == Instruction.TRADE_QUALITY_SEWERAGE ||
                        trade == Instruction.TRADE_QUALITY_WATER_RETICULATION ||
                        trade == Instruction.TRADE_QUALITY_HARD_LANDSCAPE ||
                        trade == Instruction.TRADE_QUALITY_SOFT_LANDSCAPE) {
                    instructionStatusText.setBackgroundColor(mContext.getColor(R.color.instructionQualityColor));
                } else if (trade == Instruction.TRADE_SAFETY_HEALTH) {
                    instructionStatusText.setBackgroundColor(mContext.getColor(R.color.instructionSafetyHealthColor));
                } else if (trade == Instruction.TRADE_ENVIRONMENT) {
                    instructionStatusText.setBackgroundColor(mContext.getColor(R.color.instructionEnvironmentColor));
                }
            }

            totalInstructionItemsText.setText(String.valueOf(instruction.getTotalItems()));
            submittedInstructionItemsText.setText(String.valueOf(instruction.getTotalSubmitted()));
            rectifiedInstructionItemsText.setText(String.valueOf(instruction.getTotalRectified()));
            verifiedInstructionItemsText.setText(String.valueOf(instruction.getTotalVerified()));
            closedInstructionItemsText.setText(String.valueOf(instruction.getTotalClosed()));

            // The first matching role branch wins. A contractor always sees a badge, either "To
            // rectify: N" with N from getTotalSubmitted when an inspected item exists, or "Waiting
            // approval" otherwise.
            if(currentUser.isContractor()){
                if(instruction.hasInspectedItem()){
                    String status = "To rectify: " + String.valueOf(instruction.getTotalSubmitted());
                    notificationText.setBackgroundColor(mContext.getColor(R.color.instructionRectifyAttentionColor));
                    notificationText.setText(status);
                    notificationText.setVisibility(View.VISIBLE);
                }else {
                    notificationText.setBackgroundColor(mContext.getColor(R.color.instructionWaitingRectificationColor));
                    notificationText.setText("Waiting approval");
                    notificationText.setVisibility(View.VISIBLE);
                }
            }else if(currentUser.isSho() && instruction.hasRectifiedItem()){
                String status = "To verify: " + String.valueOf(instruction.getTotalRectified());
                notificationText.setBackgroundColor(mContext.getColor(R.color.instructionRectifyAttentionColor));
                notificationText.setText(status);
                notificationText.setVisibility(View.VISIBLE);
            }else if(currentUser.isManager() || currentUser.isQA() || currentUser.isSho() ){
                // These checks run in a fixed priority order: all open, all closed, all verified,
                // then any inspected, any rectified, any verified. So an instruction with both
                // inspected and rectified items shows "Waiting rectification", and the badge is
                // hidden only when none of them match.
                if(instruction.allItemOpen()){
                    notificationText.setBackgroundColor(mContext.getColor(R.color.instructionOpenColor));
                    notificationText.setText("In progress");
                    notificationText.setVisibility(View.VISIBLE);
                }else if(instruction.allItemClosed()){
                    notificationText.setBackgroundColor(mContext.getColor(R.color.instructionClosedColor));
                    notificationText.setText("Closed");
                    notificationText.setVisibility(View.VISIBLE);

                }else if(instruction.allItemVerified()){
                    String status = "To close: " + String.valueOf(instruction.getTotalVerified());
                    notificationText.setBackgroundColor(mContext.getColor(R.color.instructionVerifiedColor));
                    notificationText.setText(status);
                    notificationText.setVisibility(View.VISIBLE);

                }else if(instruction.hasInspectedItem()){
                    String status = "Waiting rectification: " + String.valueOf(instruction.getTotalSubmitted());
                    notificationText.setBackgroundColor(mContext.getColor(R.color.instructionWaitingRectificationColor));
                    notificationText.setText(status);
                    notificationText.setVisibility(View.VISIBLE);
                }else if(instruction.hasRectifiedItem()){
                    String status = "Waiting verification: " + String.valueOf(instruction.getTotalRectified());
                    notificationText.setBackgroundColor(mContext.getColor(R.color.instructionWaitingRectificationColor));
                    notificationText.setText(status);
                    notificationText.setVisibility(View.VISIBLE);
                }else if(instruction.hasVerifiedItem()){
                    String status = "To close: " + String.valueOf(instruction.getTotalVerified());
                    notificationText.setBackgroundColor(mContext.getColor(R.color.instructionVerifiedColor));
                    notificationText.setText(status);
                    notificationText.setVisibility(View.VISIBLE);
                }else{
                    notificationText.setVisibility(View.GONE);
                }

            }

            // A new listener is created on every bind and captures the instruction just shown, so
            // a recycled row reports its current instruction and not an earlier one.
            View.OnClickListener rowClickListener=new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(instruction);
                }
            };
            instructionRowLayout.setOnClickListener(rowClickListener);
        }
    }

    /**
     * Turns "SAFETY" into "Safety" and "qa" into "Qa". The input must be non-null and at least one
     * character long, because substring(0,1) needs a first character.
     */
    private String capitalizeFirstCharactor(String makeCapital){
        return makeCapital.substring(0,1).toUpperCase()+makeCapital.substring(1).toLowerCase();
    }
}
