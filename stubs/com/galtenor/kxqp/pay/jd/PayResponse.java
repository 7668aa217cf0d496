// Stand-in for the JD Pay SDK's answer to a payment-info request (see PayLauncher): the
// installment sub-channel to pay through.
package com.galtenor.kxqp.pay.jd;

public class PayResponse {

    private final int subChannel;

    public PayResponse(int subChannel) {
        this.subChannel = subChannel;
    }

    public int getSubChannel() {
        return subChannel;
    }
}
