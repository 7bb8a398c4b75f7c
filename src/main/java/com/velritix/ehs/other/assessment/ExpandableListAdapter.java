/*
 * Shows checklist results as an expandable list with one group row per header title and one child
 * row per TemplateChecklistSubfield stored under that title. Each group row summarises its
 * children: a mark icon appears when any child has checks, and a rectified icon appears when any
 * child has a rectified image. Each child row shows its description, a severity badge once it has
 * checks, a rectified label and its score text. The header list and the map are kept by reference,
 * not copied. Every header must have a non-null list in the map, or lookups throw
 * NullPointerException.
 */
package com.velritix.ehs.other.assessment;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velritix.ehs.R;

import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private static final String TAG = ExpandableListAdapter.class.getSimpleName();

    private Context _context;
    private List<String> _listDataHeader; // header titles
    // child data keyed by header title
    private HashMap<String, List<TemplateChecklistSubfield>> _listDataChild;
    /**
     * When true, each call to getGroupView expands the group it draws, so groups open as soon as
     * they appear.
     */
    private boolean setExpanded = false;
    public ExpandableListAdapter(Context context,
                                 List<String> listDataHeader,
                                 HashMap<String, List<TemplateChecklistSubfield>> listChildData,
                                 boolean setExpanded) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        this.setExpanded = setExpanded;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Resolves the header title at groupPosition first, then indexes that title's list, so a
        // header with no map entry fails here.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        TemplateChecklistSubfield childText = (TemplateChecklistSubfield) getChild(groupPosition, childPosition);

        // Rows handed back by the list are reused, so inflation happens only for fresh rows and
        // every field below must be reset on each call.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.checklistitem_list_item, null);
        }

        TextView txtListChild = (TextView) convertView
                .findViewById(R.id.textViewSubfieldDescription);

        txtListChild.setText(childText.toString());

        TextView severity = (TextView) convertView.findViewById(R.id.textViewSeverity);

        // The badge shows only for subfields with at least one check. A severity matching none of
        // the three constants leaves whatever text and colour the reused view already had.
        if (childText.getTotalChecked() > 0) {
            severity.setVisibility(View.VISIBLE);
            int sev = childText.getSeverity();
            if (sev == InspectionChecklistSubfield.SEVERITY_MINOR) {
                severity.setText("Minor");
                severity.setBackgroundColor(ContextCompat.getColor(_context, R.color.DarkGreen));
            } else if (sev == InspectionChecklistSubfield.SEVERITY_SEVERE) {
                severity.setText("Severe");
                severity.setBackgroundColor(ContextCompat.getColor(_context, R.color.DarkOrange));
            } else if (sev == InspectionChecklistSubfield.SEVERITY_CRITICAL) {
                severity.setText("Critical");
                severity.setBackgroundColor(ContextCompat.getColor(_context, R.color.DarkRed));
            }
        } else {
            // GONE collapses the badge's space, while the rectified label below uses INVISIBLE and
            // keeps its space in the row.
            severity.setVisibility(View.GONE);
        }

        TextView rectified = (TextView) convertView.findViewById(R.id.textViewRectified);

        if (childText.hasRectifiedImage()) {
            rectified.setVisibility(View.VISIBLE);
        } else {
            rectified.setVisibility(View.INVISIBLE);
        }


        TextView scoreText = (TextView) convertView.findViewById(R.id.textViewScore);

        scoreText.setText(childText.getStringScore());

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.checklistitem_list_group, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);

        ImageView mark = (ImageView) convertView.findViewById(R.id.imageViewMark);
        ImageView rectifiedMark = (ImageView) convertView.findViewById(R.id.rectifiedMark);

        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        // The summary icons are rebuilt from all of this group's children on every render, so cost
        // grows with the child count.
        int children = this.getChildrenCount(groupPosition);

        boolean hasMark = false;
        boolean hasRectified = false;

        lblListHeader.setTextColor(ContextCompat.getColor(_context, R.color.white));
        for (int i = 0; i < children; i++) {
            TemplateChecklistSubfield item = (TemplateChecklistSubfield) getChild(groupPosition, i);

            item.getCompliance();

            int totalChecked = item.getTotalChecked();
            // This becomes true once any child has a positive check count and stays true for the
            // rest of the loop.
            hasMark = hasMark || totalChecked > 0;

            // After one child reports a rectified image, later children are no longer queried.
            if (!hasRectified) {
                hasRectified = item.hasRectifiedImage();
            }

        }

        if (hasMark) {
            mark.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the mark's slot so header text does not shift, unlike the rectified
            // mark below, which collapses with GONE.
            mark.setVisibility(View.INVISIBLE);
        }

        if (hasRectified) {
            rectifiedMark.setVisibility(View.VISIBLE);
        } else {
            rectifiedMark.setVisibility(View.GONE);
        }

        if(setExpanded) {
            // The cast assumes this adapter is attached to an ExpandableListView and fails for any
            // other parent.
            ExpandableListView eLV = (ExpandableListView) parent;
            eLV.expandGroup(groupPosition);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions (see getGroupId and getChildId), so they change when items move.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
