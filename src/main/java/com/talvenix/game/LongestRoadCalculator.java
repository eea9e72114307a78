package com.talvenix.game;

import com.talvenix.model.Board;
import com.talvenix.model.Edge;
import com.talvenix.model.Vertex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Computes the length of the longest trail (continuous path without revisiting an edge) a
 * player owns. Opponent-owned settlements/cities block the trail at those vertices.
 */
public final class LongestRoadCalculator {
    private LongestRoadCalculator() {}

    /**
     * Returns 0 when the player owns no road. Every vertex touching one of their roads is tried as
     * a start, because the longest trail may begin at any of them.
     */
    public static int compute(Board board, int playerId) {
        // adjacency: vertex -> ids of the incident edges whose road is owned by playerId
        Map<Integer, List<Integer>> edgesAtVertex = new HashMap<>();
        for (Edge e : board.getEdges().values()) {
            if (e.getRoadOwnerId() != playerId) continue;
            addEdge(edgesAtVertex, e.getVertex1Id(), e.getId());
            addEdge(edgesAtVertex, e.getVertex2Id(), e.getId());
        }
        if (edgesAtVertex.isEmpty()) return 0;
        int best = 0;
        for (int startVertex : edgesAtVertex.keySet()) {
            Set<Integer> visited = new HashSet<>();
            int len = dfs(board, playerId, startVertex, visited, edgesAtVertex);
            if (len > best) best = len;
        }
        return best;
    }

    private static void addEdge(Map<Integer, List<Integer>> map, int vertexId, int edgeId) {
        List<Integer> list = map.get(vertexId);
        if (list == null) {
            list = new ArrayList<>();
            map.put(vertexId, list);
        }
        list.add(edgeId);
    }

    private static int dfs(Board board, int playerId, int vertexId, Set<Integer> visitedEdges,
                           Map<Integer, List<Integer>> edgesAtVertex) {
        List<Integer> incident = edgesAtVertex.get(vertexId);
        if (incident == null) return 0;
        int best = 0;
        for (int edgeId : incident) {
            if (visitedEdges.contains(edgeId)) continue;
            Edge edge = board.getEdge(edgeId);
            int other = edge.getOtherVertex(vertexId);
            // The edge is marked before recursing and unmarked afterwards, so no trail reuses an
            // edge but other branches can still use it.
            visitedEdges.add(edgeId);
            // Can only continue past a vertex if not owned by an opponent
            Vertex otherVertex = board.getVertex(other);
            // A negative owner id counts as unowned. The edge into a blocked vertex still scores
            // 1, but the trail stops there.
            boolean blocked = otherVertex.getOwnerId() >= 0 && otherVertex.getOwnerId() != playerId;
            int extra = blocked ? 1 : 1 + dfs(board, playerId, other, visitedEdges, edgesAtVertex);
            if (extra > best) best = extra;
            visitedEdges.remove(edgeId);
        }
        return best;
    }
}
