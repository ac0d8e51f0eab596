/*
 * A plain holder pairing the name shown on a chip with its db name, such as "vegan" for the
 * "Vegan" chip in the tests.
 */
package com.garrivia.chickenfree.ModelClasses;

/**
 * One category chip: the name shown and the db name that follows are keyed by.
 */
public class Category {

    private String name;
    private String dbname;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDbname() {
        return dbname;
    }

    public void setDbname(String dbname) {
        this.dbname = dbname;
    }
}
