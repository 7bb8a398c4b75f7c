package com.velritix.ehs.other;

import com.google.firebase.firestore.Exclude;

/**
 * Firestore model for an assessment checklist template: its name and the file that holds it in
 * Storage's template folder. The id comes from the document id and is not stored.
 */
public class ChecklistTemplate {
    @Exclude
    private String id;

    private String checklistTemplateName;

    public String filename;

    public ChecklistTemplate() {
    }

    @Exclude
    public String getId() {
        return id;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    public String getChecklistTemplateName() {
        return checklistTemplateName;
    }

    @Override
    public String toString() {
        return checklistTemplateName;
    }
}
