package com.talvenix.model;

/**
 * Un port sur le bord du plateau. Occupe deux sommets adjacents d'une arête
 * (sur la côte).
 */
public class Port {

    private final PortType type;
    private final int vertex1Id;
    private final int vertex2Id;
    private final int edgeId;

    /**
     * The vertex ids are the two endpoints of coastal edge edgeId, in the edge's stored order.
     */
    public Port(PortType type, int vertex1Id, int vertex2Id, int edgeId) {
        this.type = type;
        this.vertex1Id = vertex1Id;
        this.vertex2Id = vertex2Id;
        this.edgeId = edgeId;
    }

    public PortType getType() { return type; }
    public int getVertex1Id() { return vertex1Id; }
    public int getVertex2Id() { return vertex2Id; }
    public int getEdgeId() { return edgeId; }
}
