/*
 * Per-package entries, each with one tip. isValid needs only a non-null list, so an empty list
 * counts as valid, unlike BackupAppConfigBean, which also needs at least one entry.
 */
package com.galtenor.kxqp.model;

import java.util.List;

/** The tips the server sets for starting or adding an app, per package. */
public class StartAppConfigBean {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public boolean isValid() {
        return data != null;
    }

    @Override
    public String toString() {
        // Prints only the number of entries.
        return "StartAppConfigBean{" + (data == null ? 0 : data.size()) + "}";
    }

    public static class DataBean {
        private String pkg;
        private TipBean tip;

        public String getPkg() {
            return pkg;
        }

        public TipBean getTip() {
            return tip;
        }

        /** A tip: id (0 none), type (1 with a do-not-show box), action (4 opens the market), texts and links. */
        public static class TipBean {
            private int tip_id;
            private int tip_type;
            private int tip_action;
            private String tip_title;
            private String tip_content;
            private String tip_url;
            private String tip_h5;
            private String target_pkg;
            /**
             * An int, so a missing value reads as 0.
             */
            private int market;

            public int getTip_id() {
                return tip_id;
            }

            /**
             * The only setter in TipBean, so tip_id is the one field a caller can change after
             * parsing.
             */
            public void setTip_id(int tip_id) {
                this.tip_id = tip_id;
            }

            public int getTip_type() {
                return tip_type;
            }

            public int getTip_action() {
                return tip_action;
            }

            public String getTip_title() {
                return tip_title;
            }

            public String getTip_content() {
                return tip_content;
            }

            public String getTip_url() {
                return tip_url;
            }

            public String getTip_h5() {
                return tip_h5;
            }

            public String getTarget_pkg() {
                return target_pkg;
            }

            public int getMarket() {
                return market;
            }
        }
    }
}
