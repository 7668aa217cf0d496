/*
 * A category row of the clean list. It holds the category's name and size, plus the CleanGroup
 * rows under it; copy gives a row without those groups.
 */
package com.galtenor.kxqp.cleanmaster.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A category row of the clean list, with its groups.
 */
public class CleanItem {
    private String name;
    private long size;
    private String formatSize;
    /**
     * Starts as an empty list, and setChildren swaps null for a new empty list, so getChildren
     * never returns null.
     */
    private List<CleanGroup> children = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getFormatSize() {
        return formatSize;
    }

    public void setFormatSize(String formatSize) {
        this.formatSize = formatSize;
    }

    public List<CleanGroup> getChildren() {
        return children;
    }

    public void setChildren(List<CleanGroup> children) {
        this.children = children != null ? children : new ArrayList<CleanGroup>();
    }

    /**
     * A copy of the row without its groups.
     */
    public CleanItem copy() {
        // The new item keeps its own empty children list, so adding groups to the copy leaves this
        // row's groups alone.
        CleanItem item = new CleanItem();
        item.name = name;
        item.size = size;
        item.formatSize = formatSize;
        return item;
    }
}
