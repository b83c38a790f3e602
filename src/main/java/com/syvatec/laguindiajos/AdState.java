package com.syvatec.laguindiajos;

/**
 * When an interstitial runs the caller's action.
 */
final class AdState {
    /**
     * Callers compare these values as plain ints, so each must stay distinct.
     */
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_STOP = 2;
    static final int ON_STOP_OR_DESTROY = 3;

    private AdState() {
    }
}
