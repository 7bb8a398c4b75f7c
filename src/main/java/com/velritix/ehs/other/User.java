/*
 * A user model with an ID, an integer role and a string map of profile details. The role constants
 * map to display labels, and several predicates group roles into permission sets. Each named
 * profile field is read from and written to the shared info map under a fixed key. Firestore maps
 * role and info, while the ID is excluded. Parcels carry ID, role and map in that order.
 */
package com.velritix.ehs.other;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.google.firebase.firestore.Exclude;

import java.util.HashMap;

public class User implements Parcelable{
    @Exclude
    public static final int USER_ROLE_INACTIVE = -1;
    @Exclude
    public static final int USER_ROLE_MANAGER = 0;
    @Exclude
    public static final int USER_ROLE_QA = 1;
    @Exclude
    public static final int USER_ROLE_SHO = 2;
    @Exclude
    public static final int USER_ROLE_CONTRACTOR = 3;
    @Exclude
    private static final String INFO_KEY_COMPANY = "company";
    @Exclude
    private static final String INFO_KEY_COMPANY_ID = "companyId";
    @Exclude
    private static final String INFO_KEY_FIRST_NAME = "firstName";
    @Exclude
    private static final String INFO_KEY_LAST_NAME = "lastName";
    @Exclude
    private static final String INFO_KEY_EMAIL = "email";
    @Exclude
    private static final String INFO_KEY_PHONE = "phone";
    @Exclude
    private static final int INFO_COUNT = 5;

    /**
     * Maps each role value to its display label. The keys are appended in ascending order, from -1
     * to 3.
     */
    @Exclude
    private static final SparseArray<String> roleString = new SparseArray<>();

    static {
        roleString.append(USER_ROLE_INACTIVE, "Inactive");
        roleString.append(USER_ROLE_MANAGER, "Manager");
        roleString.append(USER_ROLE_QA, "QA");
        roleString.append(USER_ROLE_SHO, "SHO/PC/PE");
        roleString.append(USER_ROLE_CONTRACTOR, "Contractor");
    }

    private String id;
    private int role;
    /**
     * Holds every profile field. The named getters and setters only read and write this map under
     * their keys, so replacing it replaces all of them.
     */
    private HashMap<String, String> info = new HashMap<>();

    /**
     * Five fields default to "NA". The company ID has no default, so getCompanyId returns null
     * until it is set.
     */
    public User() {
        this.id = null;
        this.role = USER_ROLE_INACTIVE;
        info.put(INFO_KEY_COMPANY, "NA");
        info.put(INFO_KEY_FIRST_NAME, "NA");
        info.put(INFO_KEY_LAST_NAME, "NA");
        info.put(INFO_KEY_EMAIL, "NA");
        info.put(INFO_KEY_PHONE, "NA");
    }

    public User(String userId) {
        this.id = userId;
        this.role = USER_ROLE_INACTIVE;
        info.put(INFO_KEY_COMPANY, "NA");
        info.put(INFO_KEY_FIRST_NAME, "NA");
        info.put(INFO_KEY_LAST_NAME, "NA");
        info.put(INFO_KEY_EMAIL, "NA");
        info.put(INFO_KEY_PHONE, "NA");
    }

    //Parcelling part
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeInt(role);
        out.writeMap(info);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @SuppressWarnings("unchecked")
    private User(Parcel in) {
        this.id = in.readString();
        this.role = in.readInt();
        in.readMap(info, String.class.getClassLoader());
    }

    @Exclude
    public String getId() {
        return id;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    public int getRole() {
        return role;
    }

    @Exclude
    public String getRoleString() {
        // Returns null for any role that has no entry. setRole keeps the value within -1 to 3, but
        // the parcel constructor assigns the role directly.
        return roleString.get(role);
    }

    /**
     * Out-of-range values fall back to inactive: setRole(7) gives -1, while setRole(2) stays 2.
     */
    public void setRole(int role) {
        if (role <= USER_ROLE_CONTRACTOR && role >= USER_ROLE_INACTIVE)
            this.role = role;
        else this.role = USER_ROLE_INACTIVE;
    }

    /**
     * Returns null for a key that is not in the map.
     */
    public String getInfo(String key) {
        return info.get(key);
    }

    @Exclude
    public void setCompany(String company) {
        info.put(INFO_KEY_COMPANY, company);
    }

    @Exclude
    public String getCompany() {
        return info.get(INFO_KEY_COMPANY);
    }

    @Exclude
    public void setCompanyId(String companyId) {
        info.put(INFO_KEY_COMPANY_ID, companyId);
    }

    @Exclude
    public String getCompanyId() {
        return info.get(INFO_KEY_COMPANY_ID);
    }

    @Exclude
    public void setFirstName(String firstName) {
        info.put(INFO_KEY_FIRST_NAME, firstName);
    }

    @Exclude
    public String getFirstName() {
        return info.get(INFO_KEY_FIRST_NAME);
    }

    @Exclude
    public void setLastName(String lastName) {
        info.put(INFO_KEY_LAST_NAME, lastName);
    }

    @Exclude
    public String getLastName() {
        return info.get(INFO_KEY_LAST_NAME);
    }


    @Exclude
    public String getInitials() {
        // Both names must be non-null. The initials take the first letter of each space-separated
        // word, with first-name words before last-name words, then uppercase the result. For
        // example, "mary ann" and "van dyke" give "MAVD", and the defaults give "NN".
        String[] firstNameParts = this.getFirstName().trim().split(" ");
        String[] lastNameParts = this.getLastName().trim().split(" ");

        StringBuilder builder = new StringBuilder(10);
        // Empty parts come from empty names or repeated spaces
        for (String firstNamePart : firstNameParts) {
            if (!firstNamePart.isEmpty()) {
                builder.append(firstNamePart.substring(0, 1));
            }
        }
        for (String lastNamePart : lastNameParts) {
            if (!lastNamePart.isEmpty()) {
                builder.append(lastNamePart.substring(0, 1));
            }
        }

        return builder.toString().toUpperCase();
    }

    @Exclude
    public String getEmail() {
        return info.get(INFO_KEY_EMAIL);
    }

    @Exclude
    public void setEmail(String email) {
        info.put(INFO_KEY_EMAIL, email);
    }

    @Exclude
    public String getPhone() {
        return info.get(INFO_KEY_PHONE);
    }

    @Exclude
    public void setPhone(String phone) {
        info.put(INFO_KEY_PHONE, phone);
    }

    public HashMap<String, String> getInfo() {
        return info;
    }

    /**
     * The given map is stored as is, so the "NA" defaults are gone. Any key it lacks then reads as
     * null.
     */
    public void setInfo(HashMap<String, String> info) {
        this.info = info;
    }

    @Exclude
    public String getFullName() {
        // A null part prints as "null". The defaults give "NA NA".
        return (info.get(INFO_KEY_FIRST_NAME)) + " " + info.get(INFO_KEY_LAST_NAME);
    }

    @Exclude
    @Override
    public String toString() {
        // Gives company, a dash, then the full name, for example "NA - NA NA" for a default user.
        return this.getCompany() + " - " + this.getFullName();
    }

    @Exclude
    public boolean isAdmin() {
        // True for manager, QA and SHO; false for contractor and inactive.
        return role == USER_ROLE_MANAGER || role == USER_ROLE_QA || role == USER_ROLE_SHO;
    }

    @Exclude
    public boolean isInspector() {
        // Covers only QA and SHO, so a manager is an admin but not an inspector. isEditor tests
        // the same two roles.
        return role == USER_ROLE_QA || role == USER_ROLE_SHO;
    }

    @Exclude
    public boolean isEditor() {
        return role == USER_ROLE_QA || role == USER_ROLE_SHO;
    }

    @Exclude
    public boolean isManager() {
        return role == USER_ROLE_MANAGER;
    }

    @Exclude
    public boolean isQA() {
        return role == USER_ROLE_QA;
    }

    @Exclude
    public boolean isSho() {
        return role == USER_ROLE_SHO;
    }

    @Exclude
    public boolean isContractor() {
        return role == USER_ROLE_CONTRACTOR;
    }
}
