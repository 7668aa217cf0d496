package com.galtenor.staticslio.bean;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.ID;

/**
 * One statistics event: category and action name the event, value tells it apart (a package, a
 * page...), count says how often it happened since the last upload.
 */
public class StatBean {
    @ID
    @Column
    private long id;
    @Column
    private int category;
    @Column
    private int action;
    @Column
    private String value;
    @Column
    private int count;
    @Column
    private long time;

    public StatBean() {
    }

    public StatBean(int category, int action, String value) {
        this.category = category;
        this.action = action;
        this.value = value;
        this.count = 1;
    }

    public int getCategory() {
        return category;
    }

    public int getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * An event without a category or action names nothing and is not kept.
     */
    public boolean isForbidden() {
        return category <= 0 || action <= 0;
    }

    @Override
    public String toString() {
        return "StatBean{" + category + "," + action + "," + value + " x" + count + "}";
    }
}
