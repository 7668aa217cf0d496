/*
 * A server answer with a code, a message and a data block holding a times count, a rule text and
 * the coupon list. toString prints only the code and the message.
 */
package com.galtenor.kxqp.model;

import java.util.List;

/** The new-user gift: how many times it is shown, its rule and its coupons. */
public class NewUserGiftConfigBean {
    private int code;
    private String msg;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getData() {
        return data;
    }

    @Override
    public String toString() {
        return "NewUserGiftConfigBean{code=" + code + ", msg=" + msg + "}";
    }

    public static class DataBean {
        /**
         * An int, so a missing value reads as 0.
         */
        private int times;
        private String ruleText;
        private List<TicketBean> ticket;

        public int getTimes() {
            return times;
        }

        public String getRuleText() {
            return ruleText;
        }

        public List<TicketBean> getTicket() {
            return ticket;
        }

        /**
         * Every coupon field, value and unit included, is a string, so any number in them must be
         * parsed by the reader.
         */
        public static class TicketBean {
            private String value;
            private String unit;
            private String couponTitle;
            private String couponMsg;
            private String ticketEndTimeMsg;

            public String getValue() {
                return value;
            }

            public String getUnit() {
                return unit;
            }

            public String getCouponTitle() {
                return couponTitle;
            }

            public String getCouponMsg() {
                return couponMsg;
            }

            public String getTicketEndTimeMsg() {
                return ticketEndTimeMsg;
            }
        }
    }
}
