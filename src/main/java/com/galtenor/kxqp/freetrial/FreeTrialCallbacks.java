/*
 * Defines the callback contracts for free-trial requests. TrialListener has ten result and timeout
 * methods, and StatusCallback carries a single int status. Abstract adapters give empty bodies to
 * different subsets, so callers override only what they handle. BaseTrialAdapter leaves onSuccess,
 * onSuccessWithState and onError abstract. PartialTrialAdapter stubs only onSuccessWithState.
 * FullTrialAdapter and VipTrialAdapter end up with every method stubbed.
 */
package com.galtenor.kxqp.freetrial;

public class FreeTrialCallbacks {

    /**
     * Each status method carries the flags freeB and freeA. FreeTrialManager applies its grant
     * side effects only when freeA is true.
     */
    public interface TrialListener {
        void onSuccess();
        void onSuccessWithState(boolean freeB, boolean freeA);
        void onError();
        void onSuccessWithVipFreeStatus(boolean freeB, boolean freeA);
        void onVipFreeTimeOut();
        void onSuccessWithMultiFreeStatus(boolean freeB, boolean freeA);
        void onMultiFreeTimeOut();
        void onSuccessWithNoAdFreeStatus(boolean freeB, boolean freeA);
        void onNoAdFreeTimeOut();
        void onSuccessWithStatusChange();
    }

    /**
     * Together with PartialTrialAdapter's stub, these nine make all ten TrialListener methods
     * empty.
     */
    public abstract static class FullTrialAdapter extends PartialTrialAdapter {
        @Override
        public void onError() {}

        @Override
        public void onSuccess() {}

        @Override
        public void onSuccessWithVipFreeStatus(boolean freeB, boolean freeA) {}

        @Override
        public void onVipFreeTimeOut() {}

        @Override
        public void onSuccessWithMultiFreeStatus(boolean freeB, boolean freeA) {}

        @Override
        public void onMultiFreeTimeOut() {}

        @Override
        public void onSuccessWithNoAdFreeStatus(boolean freeB, boolean freeA) {}

        @Override
        public void onNoAdFreeTimeOut() {}

        @Override
        public void onSuccessWithStatusChange() {}
    }

    /**
     * FreeTrialManager wraps its trial requests in this, so any status or timeout callback
     * arriving there falls into these empty bodies.
     */
    public abstract static class BaseTrialAdapter implements TrialListener {
        @Override
        public void onSuccessWithVipFreeStatus(boolean freeB, boolean freeA) {}

        @Override
        public void onVipFreeTimeOut() {}

        @Override
        public void onSuccessWithMultiFreeStatus(boolean freeB, boolean freeA) {}

        @Override
        public void onMultiFreeTimeOut() {}

        @Override
        public void onSuccessWithNoAdFreeStatus(boolean freeB, boolean freeA) {}

        @Override
        public void onNoAdFreeTimeOut() {}

        @Override
        public void onSuccessWithStatusChange() {}
    }

    public abstract static class PartialTrialAdapter implements TrialListener {
        @Override
        public void onSuccessWithState(boolean freeB, boolean freeA) { }
    }

    public abstract static class VipTrialAdapter extends BaseTrialAdapter {
        @Override
        public void onError() { }

        @Override
        public void onSuccess() { }

        @Override
        public void onSuccessWithState(boolean freeB, boolean freeA) { }
    }

    /**
     * FreeTrialManager.tryFreePay reports 1 for a granted trial, 2 for a refused one and 3 on
     * error.
     */
    public interface StatusCallback {
        void onStatusChanged(int status);
    }
}
