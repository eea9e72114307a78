/*
 * Holds the two sides of a trade as per-resource counts: what the offerer hands over and what they
 * get back. The add methods accumulate counts into either side, and the total methods sum one
 * side.
 */
package com.talvenix.model;

import java.util.EnumMap;
import java.util.Map;

/**
 * Une offre d'échange : ce que l'offrant donne et ce qu'il reçoit.
 */
public class TradeOffer {
    private final Map<Resource, Integer> give = new EnumMap<>(Resource.class);
    private final Map<Resource, Integer> receive = new EnumMap<>(Resource.class);

    public Map<Resource, Integer> getGive() {
        return give;
    }

    public Map<Resource, Integer> getReceive() {
        return receive;
    }

    public void addGive(Resource r, int amount) {
        Integer cur = give.get(r);
        // Adds onto any existing count, so two calls of 2 brick give 4; the amount is not checked,
        // so a negative value lowers the count.
        give.put(r, (cur == null ? 0 : cur) + amount);
    }

    public void addReceive(Resource r, int amount) {
        Integer cur = receive.get(r);
        receive.put(r, (cur == null ? 0 : cur) + amount);
    }

    public int totalGive() {
        int t = 0;
        // Sums every resource on this side, e.g. 2 brick plus 1 ore gives 3; an empty side gives
        // 0.
        for (int v : give.values()) t += v;
        return t;
    }

    public int totalReceive() {
        int t = 0;
        for (int v : receive.values()) t += v;
        return t;
    }
}
