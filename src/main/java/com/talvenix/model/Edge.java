package com.talvenix.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Une arête du plateau. Relie deux sommets. 1 hexagone adjacent en bordure,
 * 2 à l'intérieur. Suivi de la route placée (joueur propriétaire).
 */
public class Edge {

    private final int id;
    private final int vertex1Id;
    private final int vertex2Id;
    /**
     * Filled by the generator: one hex id for a coastal edge, two for an inner edge.
     */
    private final List<Integer> hexIds = new ArrayList<>();

    /**
     * -1 means no road. isFree treats any negative value as free.
     */
    private int roadOwnerId = -1;

    public Edge(int id, int vertex1Id, int vertex2Id) {
        this.id = id;
        this.vertex1Id = vertex1Id;
        this.vertex2Id = vertex2Id;
    }

    public int getId() { return id; }
    public int getVertex1Id() { return vertex1Id; }
    public int getVertex2Id() { return vertex2Id; }

    public boolean hasVertex(int vertexId) {
        return vertex1Id == vertexId || vertex2Id == vertexId;
    }

    /** Renvoie l'autre sommet de l'arête étant donné un sommet source. */
    public int getOtherVertex(int vertexId) {
        if (vertex1Id == vertexId) return vertex2Id;
        if (vertex2Id == vertexId) return vertex1Id;
        throw new IllegalArgumentException("Sommet non relié à cette arête");
    }

    public List<Integer> getHexIds() { return hexIds; }

    public int getRoadOwnerId() { return roadOwnerId; }
    public void setRoadOwnerId(int roadOwnerId) { this.roadOwnerId = roadOwnerId; }
    public boolean isFree() { return roadOwnerId < 0; }
}
