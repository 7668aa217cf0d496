package com.galtenor.kxqp.points.bean;

import java.util.List;

/**
 * Gson bean for the coins mall: the VIP exchanges and the coupon exchanges. A list missing from
 * the JSON stays null.
 */
public class CoinsMallBean {
    private List<ExchangeBean> vip;
    private List<ExchangeBean> ticket;

    public List<ExchangeBean> getVip() {
        return vip;
    }

    public List<ExchangeBean> getTicket() {
        return ticket;
    }

    /**
     * One exchange: its id, name, price in coins, how many times it may be exchanged and the end
     * day of the coupon it gives.
     */
    public static class ExchangeBean {
        private String id;
        private String name;
        private String coins;
        private String times;
        private String eday;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getCoins() {
            return coins;
        }

        public String getTimes() {
            return times;
        }

        public String getEday() {
            return eday;
        }
    }
}
