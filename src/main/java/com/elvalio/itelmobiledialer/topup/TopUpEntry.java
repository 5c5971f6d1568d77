/*
 * An immutable id and name pair that TopUpClient.handle builds from an id field and the FIELD_NAME
 * following it.
 */
package com.elvalio.itelmobiledialer.topup;

/**
 * A country, operator or service type as the top-up server lists it: its id and its name.
 */
public class TopUpEntry {
    private final int id;
    private final String name;

    public TopUpEntry(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
