package com.talvenix.ai;

import com.talvenix.model.Board;
import com.talvenix.model.Hex;
import com.talvenix.model.Resource;
import com.talvenix.model.Vertex;

import java.util.EnumMap;
import java.util.Map;

/**
 * Production scoring used by the AI to rank candidate build sites.
 */
final class BoardScorer {

    private BoardScorer() {}

    /** Production potential of a vertex: sum of probability dots of the
     *  adjacent productive hexes, plus a diversity bonus and a port bonus. */
    static double productionScore(Board board, int vertexId) {
        Vertex v = board.getVertex(vertexId);
        double score = 0;
        Map<Resource, Integer> pipsByResource = new EnumMap<>(Resource.class);
        for (int hexId : v.getAdjacentHexIds()) {
            Hex h = board.getHex(hexId);
            // Terrain that produces nothing adds neither pips nor diversity.
            if (!h.getTerrain().producesResource()) continue;
            int pips = h.getProbabilityDots();
            score += pips;
            Resource r = h.getTerrain().getResource();
            Integer cur = pipsByResource.get(r);
            pipsByResource.put(r, (cur == null ? 0 : cur) + pips);
        }
        // Diversity bonus: settlement on N distinct resources beats one stacked.
        int distinct = pipsByResource.size();
        // Hexes of 5, 4 and 3 dots on three different resources score 12 + 2.25 = 14.25. If two of
        // them share a resource, the score is 12 + 1.5 = 13.5.
        score += distinct * 0.75;
        // Port bonus
        if (v.getPort() != null) {
            // A specific port adds 1.0 and a generic one 0.5.
            score += v.getPort().isGeneric() ? 0.5 : 1.0;
        }
        return score;
    }

    /** Per-resource probability dots at this vertex (counting only adjacent terrain). */
    static Map<Resource, Integer> potentialResources(Board board,
                                                     int vertexId) {
        // Gives the same per-resource totals as productionScore's map, without the diversity and
        // port bonuses.
        Vertex v = board.getVertex(vertexId);
        Map<Resource, Integer> map = new EnumMap<>(Resource.class);
        for (int hexId : v.getAdjacentHexIds()) {
            Hex h = board.getHex(hexId);
            if (!h.getTerrain().producesResource()) continue;
            Resource r = h.getTerrain().getResource();
            Integer cur = map.get(r);
            map.put(r, (cur == null ? 0 : cur) + h.getProbabilityDots());
        }
        return map;
    }
}
