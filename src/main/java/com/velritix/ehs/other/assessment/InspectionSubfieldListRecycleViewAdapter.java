/*
 * Displays a list of checklist subfields as rows in a RecyclerView, each showing the field label,
 * the subfield label joined to its checklist text, a colour-coded severity badge and a score. The
 * caller supplies the context and the list at construction. The list is kept by reference and read
 * by index on every bind, so changes to it appear once the adapter is notified. Each bind gives
 * the row a fresh click handler that passes the bound subfield to the listener from
 * setOnItemClickListener, which must be set before any row is tapped.
 */
package com.velritix.ehs.other.assessment;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velritix.ehs.R;

import java.util.List;

public class InspectionSubfieldListRecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = InspectionSubfieldListRecycleViewAdapter.class.getSimpleName();

    private Context mContext;

    /**
     * Backing items, read by position in onBindViewHolder. Every item must hold an
     * InspectionChecklistSubfield, since the severity lookup in showView reads through it.
     */
    private List<TemplateChecklistSubfield> templateChecklistSubfieldList;

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(TemplateChecklistSubfield templateChecklistSubfield);
    }

    public InspectionSubfieldListRecycleViewAdapter(Context context, List<TemplateChecklistSubfield> templateChecklistSubfieldList) {
        mContext = context;
        this.templateChecklistSubfieldList = templateChecklistSubfieldList;


        Log.d(TAG, "InspectionSubfieldListRecycleViewAdapter");
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the RecyclerView attach the row itself, while the
        // parent's layout params still apply to it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.inspection_subfield_row, parent, false);
        return new InspectionSubfieldListRecycleViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TemplateChecklistSubfield templateChecklistSubfield = templateChecklistSubfieldList.get(position);

        ((InspectionSubfieldListRecycleViewAdapter.ViewHolder)holder).showView(templateChecklistSubfield);
    }

    @Override
    public int getItemCount() {
        return templateChecklistSubfieldList.size();
    }

    private String capitalizeFirstCharactor(String value) {
        return value.substring(0, 1).toUpperCase() + value.substring(1).toLowerCase();
    }

    /**
     * Holds the row's views, looked up once when the row is inflated so that binding needs no
     * repeated findViewById calls.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout layoutSubfieldRow;
        TextView textViewField;
        TextView textViewSubfieldDescription;
        TextView textViewSeverity;
        TextView textViewScore;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            layoutSubfieldRow = (LinearLayout) itemView.findViewById(R.id.layoutSubfieldRow);

            textViewField = (TextView) itemView.findViewById(R.id.textViewField);
            textViewSubfieldDescription = (TextView) itemView.findViewById(R.id.textViewSubfieldDescription);
            textViewSeverity = (TextView) itemView.findViewById(R.id.textViewSeverity);
            textViewScore = (TextView) itemView.findViewById(R.id.textViewScore);
        }

        /**
         * Called from onBindViewHolder on every bind, so a recycled row is reset to the given
         * item. The description text comes from the item's toString, which gives "subfieldLabel -
         * checklist".
         */
        private void showView(TemplateChecklistSubfield templateChecklistSubfield) {
            textViewField.setText(templateChecklistSubfield.getStringFieldLabel());
            textViewSubfieldDescription.setText(templateChecklistSubfield.toString());

            int severity = templateChecklistSubfield.getSeverity();
            // Each severity constant gets its own label and colour, for example SEVERITY_SEVERE
            // shows "Severe" on dark orange.
            if(severity== InspectionChecklistSubfield.SEVERITY_MINOR) {
                textViewSeverity.setText("Minor");
                textViewSeverity.setBackgroundColor(mContext.getColor(R.color.DarkGreen));
            } else if(severity== InspectionChecklistSubfield.SEVERITY_SEVERE) {
                textViewSeverity.setText("Severe");
                textViewSeverity.setBackgroundColor(mContext.getColor(R.color.DarkOrange));
            } else if(severity== InspectionChecklistSubfield.SEVERITY_CRITICAL) {
                textViewSeverity.setText("Critical");
                textViewSeverity.setBackgroundColor(mContext.getColor(R.color.DarkRed));
            }

            // Shows "0/0" when the item has no InspectionChecklistSubfield, and otherwise that
            // object's own score string.
            textViewScore.setText(templateChecklistSubfield.getStringScore());

            // Created on every bind and capturing this item, so a recycled row always reports the
            // subfield it currently shows.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickListener.onItemClick(templateChecklistSubfield);
                }
            };
            layoutSubfieldRow.setOnClickListener(onClickListener);
        }
    }
}
