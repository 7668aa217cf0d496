/*
 * Records the tips already shown, one entry per package, with its tip id and a count.
 */
package com.galtenor.kxqp.model;

import java.util.ArrayList;
import java.util.List;

/** The start-app tips the user has already seen, per package. */
public class UsedStartAppConfigBean {
    /**
     * Starts as an empty list and has no setter, so it is never null and toString can call size
     * safely.
     */
    private List<UsedDataBean> data = new ArrayList<>();

    public List<UsedDataBean> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "UsedStartAppConfigBean{" + data.size() + "}";
    }

    public static class UsedDataBean {
        private String pkg;
        private int tip_id;
        /**
         * Set only by the constructor and has no getter.
         */
        private int count;

        public UsedDataBean(String pkg, int tipId, int count) {
            this.pkg = pkg;
            this.tip_id = tipId;
            this.count = count;
        }

        public String getPkg() {
            return pkg;
        }

        public int getTip_id() {
            return tip_id;
        }

        public void setTip_id(int tipId) {
            this.tip_id = tipId;
        }
    }
}
