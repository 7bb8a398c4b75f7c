package com.velritix.ehs.other;

/**
 * One employee of a contractor company: the user id and the name shown in the spinner.
 */
public class ContractorEmployee {
    private String id;
    private String name;

    public ContractorEmployee(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
