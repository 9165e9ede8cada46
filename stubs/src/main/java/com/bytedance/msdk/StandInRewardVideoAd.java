/*
 * Stand-in for a reward video ad that the CSJ ad SDK loads (ad service): not the real SDK. It keeps
 * its mediation result (the best eCPM, or none) and, inside, the bids the ad networks made, each a
 * price in a named currency.
 */
package com.bytedance.msdk;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

import java.util.ArrayList;
import java.util.List;

public class StandInRewardVideoAd implements TTRewardVideoAd {
    private final MediationAdEcpmInfo bestEcpm;
    private final List<Bid> bids = new ArrayList<>();

    /**
     * bestEcpm is the eCPM mediation reports for the ad, or null when it reports none.
     */
    public StandInRewardVideoAd(String bestEcpm) {
        this.bestEcpm = bestEcpm == null ? null : new MediationAdEcpmInfo(bestEcpm);
    }

    public StandInRewardVideoAd addBid(String currency, double price) {
        bids.add(new Bid(currency, price));
        return this;
    }

    @Override
    public MediationBaseManager getMediationManager() {
        return () -> bestEcpm;
    }

    /**
     * One ad network's bid; bids order by price.
     */
    public static final class Bid implements Comparable<Bid> {
        private final String currency;
        private final double price;

        public Bid(String currency, double price) {
            this.currency = currency;
            this.price = price;
        }

        @Override
        public int compareTo(Bid other) {
            return Double.compare(price, other.price);
        }
    }
}
