/*
 * Binds a list of inspections to RecyclerView rows in one of three layouts. Contractors get the
 * contractor layout; other users get an advanced or a basic layout, chosen by a boolean stored in
 * the default shared preferences. getItemViewType picks one type for every row from the
 * contractorView and advanceView flags, and onCreateViewHolder and onBindViewHolder test the same
 * flags to inflate and cast the matching holder. Each holder's showView fills in dates, names,
 * status label and score, sets a corner-triangle background from the user's role and notify flags,
 * and sends row taps to the shared OnItemClickListener. showAdvanceView saves the setting and
 * redraws the rows, while updateCurrentUser only recomputes the contractor flag.
 */
package com.velritix.ehs.other.assessment;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velritix.ehs.R;
import com.velritix.ehs.other.MyUtil;
import com.velritix.ehs.other.User;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The row holders are inner classes, so they read currentUser, contractorMap, mContext and the
 * click listener straight from this adapter instance.
 */
public class InspectionListRecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = InspectionListRecycleViewAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read it on each call, so
     * changes the owner makes appear once the adapter is notified.
     */
    private List<Inspection> inspectionList;
    /**
     * Maps contractor id to User; a row whose contractor id is not a key shows the unassigned text
     * instead.
     */
    private ArrayMap<String, User> contractorMap;

    /**
     * Drives the read-only marker, the triangle backgrounds, the Read/Unread tag and, in the
     * contractor layout, whether days elapsed appear; updateCurrentUser replaces it.
     */
    private User currentUser;

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder; they only
     * need to be distinct.
     */
    private static final int VIEW_BASIC = 0;
    private static final int VIEW_ADVANCED = 1;
    private static final int VIEW_CONTRACTOR = 2;

    /**
     * Receives the Inspection behind a tapped row; it is installed through setOnItemClickListener.
     */
    public interface OnItemClickListener {
        void onItemClick(Inspection item);
    }

    /**
     * The row listeners read this field when a click happens, not when the row is bound, so a
     * listener set after binding still receives clicks.
     */
    private OnItemClickListener onItemClickListener;

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * advanceView mirrors the stored advanceView preference; contractorView follows the current
     * user's contractor status and takes priority over advanceView in getItemViewType.
     */
    boolean advanceView = false;
    boolean contractorView = false;

    public InspectionListRecycleViewAdapter(Context context, User currentUser, List<Inspection> inspectionList, ArrayMap<String, User> contractorMap) {
        this.mContext = context;
        this.inspectionList = inspectionList;
        this.contractorMap = contractorMap;
        this.currentUser = currentUser;

        // Show different view for contractor
        if(currentUser.isContractor())
            contractorView = true;

        // Runs after contractorView is set; a contractor still loads the stored advanced setting,
        // but it is ignored while contractorView is true.
        loadPreference();

        Log.d(TAG, "InspectionListRecycleViewAdapter");
    }

    /**
     * Load the data from preference
     */
    void loadPreference() {
        Log.d(TAG, "loadPref");
        // Reads the app-wide default preferences under the key advanceView, which gives false when
        // nothing has been saved yet.
        SharedPreferences sp =  PreferenceManager.getDefaultSharedPreferences(mContext);
        advanceView = (sp.getBoolean("advanceView", false));
    }

    /**
     * Save data into preference
     */
    void savePreference() {
        Log.d(TAG, "savePref");
        SharedPreferences sp =  PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor spe = sp.edit();
        // apply writes to disk in the background, but the in-memory preferences hold the new value
        // at once, so a later loadPreference reads it back.
        spe.putBoolean("advanceView", advanceView);
        spe.apply();
    }

    /**
     * create holder view and bind with layout
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The switch covers every value getItemViewType can return, so this null start value is
        // always replaced before the return.
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        switch (viewType) {
            case VIEW_BASIC:
                // attachToRoot is false because RecyclerView adds the row view itself; passing the
                // parent still lets the layout params from the row XML apply.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.inspection_row_basic, parent, false);
                viewHolder = new BasicViewHolder(view);
                break;
            case VIEW_ADVANCED:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.inspection_row_advance, parent, false);
                viewHolder = new AdvancedViewHolder(view);
                break;
            case VIEW_CONTRACTOR:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.inspection_row_contractor, parent, false);
                viewHolder = new ContractorViewHolder(view);
                break;
        }
        return viewHolder;
    }

    /**
     * Check view type return based on setting
     */
    @Override
    public int getItemViewType(int position) {

        // Every position gets the same type, so the list never mixes layouts; the contractor check
        // comes first, so a contractor sees the contractor layout even when advanceView is true.
        if(contractorView)
            return VIEW_CONTRACTOR;
        else
            return (advanceView ? VIEW_ADVANCED : VIEW_BASIC);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        Log.d(TAG, "onBindView " + position + ": " + contractorMap.size());
        Inspection i = inspectionList.get(position);
        // The casts below hold because they test the flags in the same order getItemViewType used
        // when the holder class was chosen.
        if(contractorView) {
            ((ContractorViewHolder) holder).showView(i);
        }
        else if(advanceView) {
            ((AdvancedViewHolder) holder).showView(i);
        } else {
            ((BasicViewHolder) holder).showView(i);
        }
    }

    @Override
    public int getItemCount() {

        return inspectionList.size();
    }

    /**
     * Compact layout for users who are not contractors: a short status label on a coloured
     * background, days elapsed for open inspections, and a Read/Unread tag for admins.
     */
    class BasicViewHolder extends RecyclerView.ViewHolder {

        LinearLayout inspectionRowLayout;
        TextView inspectionReadOnlyText;
        TextView inspectionDateCreatedText;
        TextView inspectionDayElapsedText;
        TextView inspectionTownshipName;
        TextView inspectionProjectName;
        TextView inspectionId;
        TextView inspectionInspectorName;
        TextView inspectionContractorName;
        TextView inspectionChecklistTemplateName;
        TextView inspectionStatusText;
        TextView inspectionScoreText;
        TextView contractorReadText;

        /**
         * Each child view is looked up once when the holder is created, so binding does not search
         * the view tree again.
         */
        public BasicViewHolder(@NonNull View itemView) {
            super(itemView);
            inspectionRowLayout = itemView.findViewById(R.id.layoutInspectionRow);
            inspectionReadOnlyText = itemView.findViewById(R.id.readOnly);
            inspectionDateCreatedText = itemView.findViewById(R.id.date);
            inspectionDayElapsedText = itemView.findViewById(R.id.dayElapsed);
            inspectionTownshipName = itemView.findViewById(R.id.townshipName);
            inspectionProjectName = itemView.findViewById(R.id.projectName);
            inspectionId = itemView.findViewById(R.id.checkListInspectionid);
            inspectionInspectorName = itemView.findViewById(R.id.inspectorName);
            inspectionContractorName = itemView.findViewById(R.id.contractorName);
            inspectionChecklistTemplateName = itemView.findViewById(R.id.checkListTemplateName);
            inspectionStatusText = itemView.findViewById(R.id.status);
            inspectionScoreText = itemView.findViewById(R.id.score);
            contractorReadText = itemView.findViewById(R.id.contractorRead);
        }

        private void showView(Inspection inspection) {
            // Marks the row read-only when the current user is not its inspector; with a null
            // user, the marker and background keep whatever the layout or an earlier binding set.
            if(currentUser != null) {
                if (!currentUser.getId().equals(inspection.getInspectorId())) {
                    inspectionReadOnlyText.setVisibility(View.VISIBLE);
                } else {
                    inspectionReadOnlyText.setVisibility(View.GONE);
                }

                // Role 3 is the contractor role
                if(currentUser.getRole() == User.USER_ROLE_CONTRACTOR) {
                    // Contractor-role users see a red corner when a contractor notification is
                    // pending; admins see a green one when an inspector notification is pending.
                    // The explicit null background clears a triangle left over from a recycled
                    // row.
                    if (inspection.isNotifyContractor()) {
                        inspectionRowLayout.setBackground(mContext.getResources().getDrawable(R.drawable.corner_triangle_red));
                    } else {
                        inspectionRowLayout.setBackground(null);
                    }
                } else if(currentUser.isAdmin()) {
                    if (inspection.isNotifyInspector()) {
                        inspectionRowLayout.setBackground(mContext.getResources().getDrawable(R.drawable.corner_triangle_green));
                    } else {
                        inspectionRowLayout.setBackground(null);
                    }
                }
            }
            // The date is always written day/month/year, whatever the device locale.
            inspectionDateCreatedText.setText(MyUtil.getInstance().convertDateToString("dd/MM/yyyy", inspection.getDateCreated()));

            if( inspection.getStatus() == Inspection.STATUS_OPEN) {
                MyUtil myUtil = MyUtil.getInstance();
                // day is the day count MyUtil works out from creation to now: 1 gives "(1 day)", 5
                // gives "(5 days)", and 0 or a negative value leaves the text empty.
                long day = myUtil.getDifferenceDays(inspection.getDateCreated(), new Date());
                if( day == 1)
                    inspectionDayElapsedText.setText("(" + day + " day)");
                else if( day > 1)
                    inspectionDayElapsedText.setText("(" + day + " days)");
                else
                    inspectionDayElapsedText.setText("");
            } else
                inspectionDayElapsedText.setText("");

            inspectionTownshipName.setText(inspection.getTownshipName());
            inspectionProjectName.setText(inspection.getProjectName());
            inspectionId.setText(inspection.getInspectionId());
            inspectionInspectorName.setText(inspection.getInspectorName());

            // containsKey is checked before get, so toString is only called on an entry that
            // exists; a missing id falls through to the unassigned label.
            if(contractorMap.containsKey(inspection.getContractorId())) {
                inspectionContractorName.setText(contractorMap.get(inspection.getContractorId()).toString());

            } else {
                inspectionContractorName.setText(mContext.getResources().getString(R.string.text_unassigned));
            }
            // This column shows the checklist template version.
            inspectionChecklistTemplateName.setText(inspection.getChecklistTemplateVersion());

            // Contractor read state is hidden by default
            contractorReadText.setVisibility(View.INVISIBLE);

            // The read tag was just hidden on this bind; only the submitted branch below shows it
            // again, and only to admins. INVISIBLE keeps its space, so the columns stay aligned.
            if (inspection.getStatus() == Inspection.STATUS_OPEN) {
                inspectionStatusText.setText(capitalizeFirstCharactor(Inspection.STATUS_OPEN_STRING_SHORT));
                inspectionStatusText.setBackgroundColor(mContext.getColor(R.color.darkGreen));
            } else if (inspection.getStatus() == Inspection.STATUS_SUBMITTED_TO_CONTRACTOR) {
                inspectionStatusText.setText(capitalizeFirstCharactor(Inspection.STATUS_SUBMITTED_TO_CONTRACTOR_STRING_SHORT));
                inspectionStatusText.setBackgroundColor(mContext.getColor(R.color.Chocolate));
                if(currentUser != null) {
                    if (currentUser.isAdmin()) {
                        contractorReadText.setVisibility(View.VISIBLE);
                        // A pending contractor notification shows a red Unread, and no pending
                        // notification shows a green Read.
                        if(inspection.isNotifyContractor()) {
                            contractorReadText.setText("Unread");
                            contractorReadText.setTextColor(mContext.getColor(R.color.red));
                        }
                        else {
                            contractorReadText.setText("Read");
                            contractorReadText.setTextColor(mContext.getColor(R.color.Green));
                        }

                    }
                }
            } else if (inspection.getStatus() == Inspection.STATUS_RECTIFIED_BY_CONTRACTOR) {
                inspectionStatusText.setText(capitalizeFirstCharactor(Inspection.STATUS_RECTIFIED_BY_CONTRACTOR_STRING_SHORT));
                inspectionStatusText.setBackgroundColor(mContext.getColor(R.color.DarkBlue));
            } else if (inspection.getStatus() == Inspection.STATUS_CLOSE) {
                inspectionStatusText.setText(capitalizeFirstCharactor(Inspection.STATUS_CLOSE_STRING_SHORT));
                inspectionStatusText.setBackgroundColor(mContext.getColor(R.color.DarkRed));

            } else {
                // Any status that matches none of the four known codes is shown as open.
                inspectionStatusText.setText(capitalizeFirstCharactor(Inspection.STATUS_OPEN_STRING_SHORT));
                inspectionStatusText.setBackgroundColor(mContext.getColor(R.color.darkGreen));
            }
            // Locale.US forces a dot as the decimal separator; one decimal place plus a literal
            // percent sign, so 87.46 becomes 87.5%.
            inspectionScoreText.setText(String.format(Locale.US, "%.1f%%", inspection.getTotalScore()));

            // A new listener is created on each bind and captures this inspection, so a recycled
            // row reports the item it shows now.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickListener.onItemClick(inspection);
                }
            };

            inspectionRowLayout.setOnClickListener(onClickListener);

        }
    }

    /**
     * Detailed layout for users who are not contractors when advanceView is on: full status names
     * as coloured text, the full date and time with weekday, and the read state added to the
     * status text.
     */
    class AdvancedViewHolder extends RecyclerView.ViewHolder {

        LinearLayout inspectionRowLayout;
        TextView refIdTextView;
        TextView inspectionDateCreatedText;
        TextView inspectionTownshipName;
        TextView inspectionProjectName;
        TextView inspectionContractorName;
        TextView inspectionChecklistTemplateName;
        TextView inspectionStatusText;
        TextView inspectionScoreText;


        public AdvancedViewHolder(@NonNull View itemView) {
            super(itemView);
            inspectionRowLayout = itemView.findViewById(R.id.layoutInspectionRow);
            refIdTextView = itemView.findViewById(R.id.refId);
            inspectionDateCreatedText = itemView.findViewById(R.id.date);
            inspectionTownshipName = itemView.findViewById(R.id.townshipName);
            inspectionProjectName = itemView.findViewById(R.id.projectName);
            inspectionContractorName = itemView.findViewById(R.id.contractorName);
            inspectionChecklistTemplateName = itemView.findViewById(R.id.checkListTemplateName);
            inspectionStatusText = itemView.findViewById(R.id.status);
            inspectionScoreText = itemView.findViewById(R.id.score);
        }

        private void showView(Inspection inspection) {

            // Same role-based corner triangle as the basic layout; this layout has no read-only
            // marker or days-elapsed text.
            if(currentUser != null) {
                // Role 3 is the contractor role
                if(currentUser.getRole() == User.USER_ROLE_CONTRACTOR) {
                    if (inspection.isNotifyContractor()) {
                        inspectionRowLayout.setBackground(mContext.getResources().getDrawable(R.drawable.corner_triangle_red));
                    } else {
                        inspectionRowLayout.setBackground(null);
                    }
                } else if(currentUser.isAdmin()) {
                    if (inspection.isNotifyInspector()) {
                        inspectionRowLayout.setBackground(mContext.getResources().getDrawable(R.drawable.corner_triangle_green));
                    } else {
                        inspectionRowLayout.setBackground(null);
                    }
                }
            }

            refIdTextView.setText(inspection.getInspectionId());
            // Adds the weekday in brackets and a 24-hour time to the second after the date.
            inspectionDateCreatedText.setText(MyUtil.getInstance().convertDateToString("(EEE) dd/MM/yyyy - HH:mm:ss", inspection.getDateCreated()));
            inspectionTownshipName.setText(inspection.getTownshipName());
            inspectionProjectName.setText(inspection.getProjectName());

            if(contractorMap.containsKey(inspection.getContractorId())) {
                inspectionContractorName.setText(contractorMap.get(inspection.getContractorId()).toString());
            } else {
                inspectionContractorName.setText(mContext.getResources().getString(R.string.text_unassigned));

            }
            inspectionChecklistTemplateName.setText(inspection.getChecklistTemplateVersion());

            if (inspection.getStatus() == Inspection.STATUS_OPEN) {
                inspectionStatusText.setText(capitalizeFirstCharactor(Inspection.STATUS_OPEN_STRING));
                inspectionStatusText.setTextColor(mContext.getColor(R.color.darkGreen));
            } else if (inspection.getStatus() == Inspection.STATUS_SUBMITTED_TO_CONTRACTOR) {
                // For admins the status gets " (Unread)" or " (Read)" appended. Unread also sets
                // the red triangle, which replaces a green one set above, since the admin branch
                // there only checks the inspector flag.
                String status = capitalizeFirstCharactor(Inspection.STATUS_SUBMITTED_TO_CONTRACTOR_STRING);
                if(currentUser != null) {
                    if (currentUser.isAdmin()) {
                        if(inspection.isNotifyContractor()) {
                            status += " (Unread)";
                            inspectionRowLayout.setBackground(mContext.getResources().getDrawable(R.drawable.corner_triangle_red));
                        }
                        else {
                            status += " (Read)";
                        }
                    }
                }
                // Text colour, not background, carries the status in this layout, unlike the basic
                // and contractor layouts.
                inspectionStatusText.setText(status);
                inspectionStatusText.setTextColor(mContext.getColor(R.color.Chocolate));
            } else if (inspection.getStatus() == Inspection.STATUS_RECTIFIED_BY_CONTRACTOR) {
                inspectionStatusText.setText(capitalizeFirstCharactor(Inspection.STATUS_RECTIFIED_BY_CONTRACTOR_STRING));
                inspectionStatusText.setTextColor(mContext.getColor(R.color.DarkBlue));
            } else if (inspection.getStatus() == Inspection.STATUS_CLOSE) {
                inspectionStatusText.setText(capitalizeFirstCharactor(Inspection.STATUS_CLOSE_STRING));
                inspectionStatusText.setTextColor(mContext.getColor(R.color.DarkRed));

            } else {
                // Unknown status codes are shown with the full open name and colour.
                inspectionStatusText.setText(capitalizeFirstCharactor(Inspection.STATUS_OPEN_STRING));
                inspectionStatusText.setTextColor(mContext.getColor(R.color.darkGreen));
            }
            // Same one-decimal percentage as the basic layout, with a dot separator whatever the
            // locale.
            inspectionScoreText.setText(String.format(Locale.US, "%.1f%%", inspection.getTotalScore()));

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickListener.onItemClick(inspection);
                }
            };

            inspectionRowLayout.setOnClickListener(onClickListener);

        }
    }


    /**
     * Used whenever the current user is a contractor. It mirrors the basic layout but checks
     * read-only against the contractor id and shows days elapsed by role instead of by status.
     */
    class ContractorViewHolder extends RecyclerView.ViewHolder {

        LinearLayout inspectionRowLayout;
        TextView inspectionReadOnlyText;
        TextView inspectionDateCreatedText;
        TextView inspectionDayElapsedText;
        TextView inspectionTownshipName;
        TextView inspectionProjectName;
        TextView inspectionId;
        TextView inspectionInspectorName;
        TextView inspectionContractorName;
        TextView inspectionChecklistTemplateName;
        TextView inspectionStatusText;
        TextView inspectionScoreText;
        TextView contractorReadText;

        public ContractorViewHolder(@NonNull View itemView) {
            super(itemView);
            inspectionRowLayout = itemView.findViewById(R.id.layoutInspectionRow);
            inspectionReadOnlyText = itemView.findViewById(R.id.readOnly);
            inspectionDateCreatedText = itemView.findViewById(R.id.date);
            inspectionDayElapsedText = itemView.findViewById(R.id.dayElapsed);
            inspectionTownshipName = itemView.findViewById(R.id.townshipName);
            inspectionProjectName = itemView.findViewById(R.id.projectName);
            inspectionId = itemView.findViewById(R.id.checkListInspectionid);
            inspectionInspectorName = itemView.findViewById(R.id.inspectorName);
            inspectionContractorName = itemView.findViewById(R.id.contractorName);
            inspectionChecklistTemplateName = itemView.findViewById(R.id.checkListTemplateName);
            inspectionStatusText = itemView.findViewById(R.id.status);
            inspectionScoreText = itemView.findViewById(R.id.score);
            contractorReadText = itemView.findViewById(R.id.contractorRead);
        }

        private void showView(Inspection inspection) {

            // Show read only if the user is not the assigned contractor
            if (currentUser != null) {
                // The row is read-only unless the current user is the contractor assigned to the
                // inspection.
                if (!currentUser.getId().equals(inspection.getContractorId())) {
                    inspectionReadOnlyText.setVisibility(View.VISIBLE);
                } else {
                    inspectionReadOnlyText.setVisibility(View.GONE);
                }
                // Role 3 is the contractor role
                if (currentUser.getRole() == User.USER_ROLE_CONTRACTOR) {
                    if (inspection.isNotifyContractor()) {
                        inspectionRowLayout.setBackground(mContext.getResources().getDrawable(R.drawable.corner_triangle_red));
                    } else {
                        inspectionRowLayout.setBackground(null);
                    }
                } else if (currentUser.isAdmin()) {
                    if (inspection.isNotifyInspector()) {
                        inspectionRowLayout.setBackground(mContext.getResources().getDrawable(R.drawable.corner_triangle_green));
                    } else {
                        inspectionRowLayout.setBackground(null);
                    }
                }
            }
            inspectionDateCreatedText.setText(MyUtil.getInstance().convertDateToString("dd/MM/yyyy", inspection.getDateCreated()));

            // Days elapsed are shown to contractors only
            if (currentUser.getRole() == User.USER_ROLE_CONTRACTOR) {
                // Days elapsed depend only on the role, so closed or rectified inspections still
                // show their age; the singular and plural forms follow the same rule as the basic
                // layout.
                MyUtil myUtil = MyUtil.getInstance();
                long day = myUtil.getDifferenceDays(inspection.getDateCreated(), new Date());
                if (day == 1)
                    inspectionDayElapsedText.setText("(" + day + " day)");
                else if (day > 1)
                    inspectionDayElapsedText.setText("(" + day + " days)");
                else
                    inspectionDayElapsedText.setText("");
            } else {
                inspectionDayElapsedText.setText("");
            }

            inspectionTownshipName.setText(inspection.getTownshipName());
            inspectionProjectName.setText(inspection.getProjectName());
            inspectionId.setText(inspection.getInspectionId());
            inspectionInspectorName.setText(inspection.getInspectorName());

            // The same contractor-name lookup as the other layouts, with the unassigned text when
            // the id is not in the map.
            if (contractorMap.containsKey(inspection.getContractorId())) {
                inspectionContractorName.setText(contractorMap.get(inspection.getContractorId()).toString());

            } else {
                inspectionContractorName.setText(mContext.getResources().getString(R.string.text_unassigned));
            }
            inspectionChecklistTemplateName.setText(inspection.getChecklistTemplateVersion());


            // Contractor read state is hidden by default
            contractorReadText.setVisibility(View.INVISIBLE);

            // Short status labels on coloured backgrounds, the same as the basic layout; an
            // unknown status again falls back to open.
            if (inspection.getStatus() == Inspection.STATUS_OPEN) {
                inspectionStatusText.setText(capitalizeFirstCharactor(Inspection.STATUS_OPEN_STRING_SHORT));
                inspectionStatusText.setBackgroundColor(mContext.getColor(R.color.darkGreen));
            } else if (inspection.getStatus() == Inspection.STATUS_SUBMITTED_TO_CONTRACTOR) {
                inspectionStatusText.setText(capitalizeFirstCharactor(Inspection.STATUS_SUBMITTED_TO_CONTRACTOR_STRING_SHORT));
                inspectionStatusText.setBackgroundColor(mContext.getColor(R.color.Chocolate));
                if (currentUser != null) {
                    if (currentUser.isAdmin()) {
                        // The tag is shown only when the user also passes isAdmin; otherwise it
                        // stays invisible from the reset above.
                        contractorReadText.setVisibility(View.VISIBLE);
                        if (inspection.isNotifyContractor()) {
                            contractorReadText.setText("Unread");
                            contractorReadText.setTextColor(mContext.getColor(R.color.red));
                        } else {
                            contractorReadText.setText("Read");
                            contractorReadText.setTextColor(mContext.getColor(R.color.Green));
                        }

                    }
                }
            } else if (inspection.getStatus() == Inspection.STATUS_RECTIFIED_BY_CONTRACTOR) {
                inspectionStatusText.setText(capitalizeFirstCharactor(Inspection.STATUS_RECTIFIED_BY_CONTRACTOR_STRING_SHORT));
                inspectionStatusText.setBackgroundColor(mContext.getColor(R.color.DarkBlue));
            } else if (inspection.getStatus() == Inspection.STATUS_CLOSE) {
                inspectionStatusText.setText(capitalizeFirstCharactor(Inspection.STATUS_CLOSE_STRING_SHORT));
                inspectionStatusText.setBackgroundColor(mContext.getColor(R.color.DarkRed));

            } else {
                inspectionStatusText.setText(capitalizeFirstCharactor(Inspection.STATUS_OPEN_STRING_SHORT));
                inspectionStatusText.setBackgroundColor(mContext.getColor(R.color.darkGreen));
            }
            // Same one-decimal percentage with a dot separator.
            inspectionScoreText.setText(String.format(Locale.US, "%.1f%%", inspection.getTotalScore()));

            // Captures this row's inspection at bind time; the adapter's listener field is read
            // when the click happens.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickListener.onItemClick(inspection);
                }
            };

            inspectionRowLayout.setOnClickListener(onClickListener);

        }
    }

    /**
     * Capitalize first character of text and lower-case the rest
     */
    private String capitalizeFirstCharactor(String str) {
        // Needs a non-null string at least one character long; for example "sUBMITTED" becomes
        // "Submitted". The case changes use the default locale.
        return str.substring(0,1).toUpperCase() + (str.substring(1, str.length()).toLowerCase());
    }


    /**
     * Advance view setting
     */
    public void showAdvanceView(boolean b) {
        // Saves the choice before redrawing, so a later adapter reads it back in loadPreference.
        // notifyDataSetChanged makes RecyclerView ask for view types again and rebind every row;
        // nothing visible changes while contractorView is true.
        advanceView = b;
        savePreference();
        notifyDataSetChanged();
    }

    /**
     * update current user and view
     */
    public void updateCurrentUser(User currentUser) {

        // Only the user and the contractor flag change here; rows already on screen keep their
        // layout and markings until the adapter is next notified.
        this.currentUser = currentUser;

        // isContractor chooses the layout, while the holders compare getRole with
        // USER_ROLE_CONTRACTOR for their markings; these are two separate calls on User.
        if(this.currentUser.isContractor())
            contractorView = true;
        else
            contractorView = false;
    }
}
