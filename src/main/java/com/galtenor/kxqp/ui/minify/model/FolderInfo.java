package com.galtenor.kxqp.ui.minify.model;

/**
 * One folder of the minify home grid: the uid whose apps it holds, its name, its place in the grid
 * and its display status.
 */
public class FolderInfo {

    private int uid;
    private String name;
    private int position;
    private int status;

    public FolderInfo() {
    }

    public FolderInfo(int uid, String name, int position) {
        this.uid = uid;
        this.name = name;
        this.position = position;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Takes the name, position and status of the other entry of the same folder.
     */
    public void update(FolderInfo other) {
        if (other == null) {
            return;
        }
        this.name = other.name;
        this.position = other.position;
        this.status = other.status;
    }

    @Override
    public String toString() {
        return "FolderInfo{uid=" + uid + ", name=" + name + ", position=" + position + ", status=" + status + "}";
    }
}
