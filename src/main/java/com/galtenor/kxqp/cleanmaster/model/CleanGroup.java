package com.galtenor.kxqp.cleanmaster.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A group row of the clean list: files of one kind under a category.
 */
public class CleanGroup extends CleanItem {
    private List<String> paths = new ArrayList<>();
    private CleanItem parent;
    private boolean end;

    public List<String> getPaths() {
        return paths;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }

    public CleanItem getParent() {
        return parent;
    }

    public void setParent(CleanItem parent) {
        this.parent = parent;
    }

    /**
     * @return true for the last group of its category
     */
    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }
}
