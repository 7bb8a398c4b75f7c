package com.velritix.ehs.other;

import com.google.firebase.firestore.Exclude;

import java.util.HashMap;
import java.util.Map;

/**
 * Firestore model for a contractor company: its name and its employees, user id to display name.
 * The id comes from the document id and is not stored; two contractors are equal by id.
 */
public class Contractor {
    @Exclude
    private String id;

    private String companyName;

    private HashMap<String, String> employees = new HashMap<>();

    public Contractor() {
    }

    @Exclude
    public String getId() {
        return id;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    public String getCompanyName() {
        return companyName;
    }

    public Map<String, String> getEmployees() {
        return employees;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Contractor && id != null && id.equals(((Contractor) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return companyName;
    }
}
