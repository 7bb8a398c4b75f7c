/*
 * Plain holder for a checklist template field's text, its guides, and its sub-field key, checklist
 * and guides, all public and empty by default.
 */
package com.velritix.ehs.other.siteQualityInspection;

public class TemplateField {
    public String field;
    public String guides;
    public String subfieldKey;
    public String subfieldChecklist;
    public String subfieldGuides;

    public TemplateField() {
        this.field = "";
        this.guides = "";
        this.subfieldKey = "";
        this.subfieldChecklist = "";
        this.subfieldGuides = "";
    }

    /**
     * The sub-field key is not a parameter here, so it stays empty until it is assigned directly.
     */
    public TemplateField(String field, String guides, String subfieldChecklist, String subfieldGuides) {
        this.field = field;
        this.guides = guides;
        this.subfieldKey = "";
        this.subfieldChecklist = subfieldChecklist;
        this.subfieldGuides = subfieldGuides;
    }
}
