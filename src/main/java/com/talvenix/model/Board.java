/*
 * Keeps the generated board as lookup tables, with hexes by list order, by id and by "q,r" text,
 * and vertices, edges and ports linked by integer ids. Neighbour lookup, robber moves, owner
 * queries and the settlement distance check all resolve ids through these maps, so each vertex a
 * hex refers to must be added before those queries run.
 */
package com.talvenix.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plateau de jeu complet : 19 hexagones, 54 sommets, 72 arêtes et 9 ports.
 * Toutes les références entre éléments sont faites par identifiants entiers.
 */
public class Board {

    private final List<Hex> hexes = new ArrayList<>();
    private final Map<Integer, Hex> hexById = new HashMap<>();
    /**
     * Keyed by Hex.coordKey(), but getHexAt builds its key as q + "," + r, so lookups only succeed
     * if coordKey produces that same text.
     */
    private final Map<String, Hex> hexByCoord = new HashMap<>();

    private final Map<Integer, Vertex> vertices = new HashMap<>();
    private final Map<Integer, Edge> edges = new HashMap<>();
    private final List<Port> ports = new ArrayList<>();

    /**
     * -1 means no robber yet; with no hex using id -1, the first move finds no old hex to clear.
     */
    private int robberHexId = -1;

    public void addHex(Hex h) {
        hexes.add(h);
        hexById.put(h.getId(), h);
        hexByCoord.put(h.coordKey(), h);
    }

    public List<Hex> getHexes() {
        return hexes;
    }

    public Hex getHex(int id) {
        return hexById.get(id);
    }

    public Hex getHexAt(int q, int r) {
        return hexByCoord.get(q + "," + r);
    }

    public void addVertex(Vertex v) {
        vertices.put(v.getId(), v);
    }

    public Vertex getVertex(int id) {
        return vertices.get(id);
    }

    public Map<Integer, Vertex> getVertices() {
        return vertices;
    }

    public void addEdge(Edge e) {
        edges.put(e.getId(), e);
    }

    public Edge getEdge(int id) {
        return edges.get(id);
    }

    public Map<Integer, Edge> getEdges() {
        return edges;
    }

    public Edge findEdgeBetween(int v1, int v2) {
        for (Edge e : edges.values()) {
            if ((e.getVertex1Id() == v1 && e.getVertex2Id() == v2)
                    || (e.getVertex1Id() == v2 && e.getVertex2Id() == v1)) {
                return e;
            }
        }
        return null;
    }

    public List<Port> getPorts() {
        return ports;
    }

    public int getRobberHexId() {
        return robberHexId;
    }

    public void setRobberHexId(int robberHexId) {
        // The hasRobber flags move only for a non-negative id; a negative id just overwrites the
        // stored value.
        if (robberHexId >= 0) {
            Hex old = getHex(this.robberHexId);
            if (old != null) old.setHasRobber(false);
            Hex newHex = getHex(robberHexId);
            if (newHex != null) newHex.setHasRobber(true);
        }
        this.robberHexId = robberHexId;
    }

    public List<Hex> neighborsOf(Hex h) {
        List<Hex> result = new ArrayList<>();
        // Axial (q, r) offsets of the six neighbours; offsets outside the board find no hex, so
        // border hexes get fewer than six.
        int[][] dirs = {{1, -1}, {1, 0}, {0, 1}, {-1, 1}, {-1, 0}, {0, -1}};
        for (int[] d : dirs) {
            Hex n = getHexAt(h.getQ() + d[0], h.getR() + d[1]);
            if (n != null) result.add(n);
        }
        return result;
    }

    public List<Integer> playersAdjacentToHex(int hexId) {
        List<Integer> result = new ArrayList<>();
        Hex h = getHex(hexId);
        if (h == null) return result;
        for (int vertexId : h.getVertexIds()) {
            Vertex v = getVertex(vertexId);
            // A negative owner id marks an unowned corner; contains() lists a player once even if
            // they hold several corners.
            if (v.getOwnerId() >= 0 && !result.contains(v.getOwnerId())) {
                result.add(v.getOwnerId());
            }
        }
        return result;
    }

    /**
     * Distance rule: the vertex and each neighbouring vertex must be empty, so a building one
     * corner away blocks it and one two corners away does not.
     */
    public boolean isVertexAvailableForSettlement(int vertexId) {
        Vertex v = getVertex(vertexId);
        if (v == null || !v.isEmpty()) return false;
        for (int adj : v.getAdjacentVertexIds()) {
            Vertex av = getVertex(adj);
            if (av != null && !av.isEmpty()) return false;
        }
        return true;
    }
}
