/*
 * Models the parallel ad strategy config as Gson maps it from JSON: a switch value plus a splash
 * and an insert section, each holding lists of ad lineups. The JSON keys "switch" and "short" are
 * Java keywords, so @SerializedName binds them to switchX and shortX. SplashParallelStrategy reads
 * isEnable and the splash section.
 */
package com.galtenor.kxqp.splash.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ParallelStrategyBean {
    private ParallelBean splash;
    private ParallelBean insert;
    @SerializedName("switch")
    private int switchX;

    public ParallelBean getSplash() {
        return splash;
    }

    public void setSplash(ParallelBean splash) {
        this.splash = splash;
    }

    public ParallelBean getInsert() {
        return insert;
    }

    public void setInsert(ParallelBean insert) {
        this.insert = insert;
    }

    public int getSwitchX() {
        return switchX;
    }

    public void setSwitchX(int switchX) {
        this.switchX = switchX;
    }

    /**
     * Only the value 1 enables the strategy. A missing key leaves the int at 0, so the strategy
     * then counts as off.
     */
    public boolean isEnable() {
        return switchX == 1;
    }

    @Override
    public String toString() {
        return "SplashStrategeyBean{" +
            "splash=" + splash +
            ", insert=" + insert +
            ", switchX=" + switchX +
            '}';
    }

    public static class ParallelBean {
        /**
         * Each of these is a list of inner lists of ad beans. Each one stays null when its key is
         * absent from the JSON, since none has an initializer.
         */
        private List<List<ParallelAdBean>> main;
        private List<List<ParallelAdBean>> app;
        @SerializedName("short")
        private List<List<ParallelAdBean>> shortX;

        public List<List<ParallelAdBean>> getMain() {
            return main;
        }

        public void setMain(List<List<ParallelAdBean>> main) {
            this.main = main;
        }

        public List<List<ParallelAdBean>> getApp() {
            return app;
        }

        public void setApp(List<List<ParallelAdBean>> app) {
            this.app = app;
        }

        public List<List<ParallelAdBean>> getShortX() {
            return shortX;
        }

        public void setShortX(List<List<ParallelAdBean>> shortX) {
            this.shortX = shortX;
        }


        @Override
        public String toString() {
            return "SplashBean{" +
                "main=" + main +
                ", app=" + app +
                ", shortX=" + shortX +
                '}';
        }
    }
}
