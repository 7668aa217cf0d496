/*
 * Holds a Gson-mapped task list grouped into three categories, each a list of TaskBean entries
 * carrying an id, a coin amount, a times count, a used-times count and a name. Gson fills the
 * fields by matching JSON keys to field names, so renaming a field changes which key it reads.
 * toString only formats the current values into one string.
 */
package com.galtenor.kxqp.points.bean;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SignTask {
    /**
     * The JSON key "new" is a Java keyword and cannot be a field name, so this annotation maps it
     * onto newUser; without it newUser would stay null after parsing.
     */
    @SerializedName("new")
    private List<TaskBean> newUser;
    private List<TaskBean> day;
    private List<TaskBean> download;

    public List<TaskBean> getNewUser() {
        return newUser;
    }

    public void setNewUser(List<TaskBean> newUser) {
        this.newUser = newUser;
    }

    public List<TaskBean> getDay() {
        return day;
    }

    public void setDay(List<TaskBean> day) {
        this.day = day;
    }

    public List<TaskBean> getDownload() {
        return download;
    }

    public void setDownload(List<TaskBean> download) {
        this.download = download;
    }

    @NonNull
    @Override
    public String toString() {
        return "SignTask{" +
                "newUser=" + newUser +
                ", day='" + day + '\'' +
                ", download='" + download +
                '}';
    }

    /**
     * Static, so it can be created without an outer SignTask; its field names are matched to JSON
     * keys as written, so use_times reads a key spelled use_times.
     */
    public static class TaskBean {
        private String id;
        /**
         * Kept as the parsed String; callers must convert it before doing arithmetic.
         */
        private String coins;
        private int times;
        private int use_times;
        private String name;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getCoins() {
            return coins;
        }

        public void setCoins(String coins) {
            this.coins = coins;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getTimes() {
            return times;
        }

        public void setTimes(int times) {
            this.times = times;
        }

        public int getUse_times() {
            return use_times;
        }

        public void setUse_times(int use_times) {
            this.use_times = use_times;
        }

        @NonNull
        @Override
        public String toString() {
            return "TaskBean{" +
                    "id=" + id +
                    ", coins='" + coins + '\'' +
                    ", times='" + times + '\'' +
                    ", use_times='" + use_times + '\'' +
                    ", name='" + name +
                    '}';
        }
    }


}
