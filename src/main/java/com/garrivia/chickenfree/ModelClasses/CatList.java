/*
 * A plain holder for one group of categories: a display name, a db name and the Category children.
 */
package com.garrivia.chickenfree.ModelClasses;

import java.util.ArrayList;

/**
 * A group of category chips: its name, its db name and its child categories.
 */
public class CatList {

    private String name;
    private String dbName;
    /**
     * Starts as an empty list, so the getter is non-null until a setter passes null; the setter
     * keeps the caller's list rather than a copy.
     */
    private ArrayList<Category> childCatArrayList = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public ArrayList<Category> getChildCatArrayList() {
        return childCatArrayList;
    }

    public void setChildCatArrayList(ArrayList<Category> childCatArrayList) {
        this.childCatArrayList = childCatArrayList;
    }
}
