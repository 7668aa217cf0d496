/*
 * Global config as parsed: a code and a data block with two int switches, a list of package names
 * and per-package version entries. Only the data block can be replaced, through setData.
 */
package com.galtenor.kxqp.model;

import java.util.List;

/** The server's global config. */
public class GlobalConfigBean {
    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Nothing here checks its lists, so each may be null when the config has none.
     */
    public static class DataBean {
        private int bz1show;
        private int isUploadLog;
        private List<String> support32pkg;
        private List<Pkg64ListBean> pkg64List;

        public int getBz1show() {
            return bz1show;
        }

        public int getIsUploadLog() {
            return isUploadLog;
        }

        public List<String> getSupport32pkg() {
            return support32pkg;
        }

        public List<Pkg64ListBean> getPkg64List() {
            return pkg64List;
        }

        /** The 64-bit build of an app the app ships inside: its version and how an update is pressed on the user. */
        public static class Pkg64ListBean {
            private String pkg;
            private String ver;
            /**
             * All three ui_force fields are kept as strings, so any number in them must be parsed
             * by the reader.
             */
            private String ui_force;
            private String ui_force_type;
            private String ui_force_content;

            public String getPkg() {
                return pkg;
            }

            public String getVer() {
                return ver;
            }

            public String getUi_force() {
                return ui_force;
            }

            public String getUi_force_type() {
                return ui_force_type;
            }

            public String getUi_force_content() {
                return ui_force_content;
            }
        }
    }
}
