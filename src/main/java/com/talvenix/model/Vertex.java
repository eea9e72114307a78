/*
 * Models one board corner as mutable state: an id fixed at construction, a position set
 * afterwards, and the building, owner and optional port placed there. Neighbouring hexes, vertices
 * and edges are kept as id lists that the getters return directly, so the board is linked by
 * adding ids to those lists.
 */
package com.talvenix.model;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Un sommet du plateau : point de jonction de 1, 2 ou 3 hexagones.
 * Peut accueillir une colonie ou une ville.
 */
public class Vertex {
    private final int id;
    /**
     * Null until setPosition is called.
     */
    private Point2D.Double position;
    /**
     * These lists hold ids rather than object references, and each getter returns the list itself,
     * not a copy.
     */
    private final List<Integer> adjacentHexIds = new ArrayList<>();
    private final List<Integer> adjacentVertexIds = new ArrayList<>();
    private final List<Integer> adjacentEdgeIds = new ArrayList<>();
    /**
     * A fresh vertex has no building and owner -1, which no real player id uses here; setBuilding
     * and setOwnerId are independent, so placing a piece sets both.
     */
    private BuildingType building = BuildingType.NONE;
    private int ownerId = -1;
    /** Non-null si ce sommet donne accès à un port. */
    private PortType port;

    public Vertex(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public Point2D.Double getPosition() {
        return position;
    }

    public void setPosition(Point2D.Double position) {
        this.position = position;
    }

    public List<Integer> getAdjacentHexIds() {
        return adjacentHexIds;
    }

    public List<Integer> getAdjacentVertexIds() {
        return adjacentVertexIds;
    }

    public List<Integer> getAdjacentEdgeIds() {
        return adjacentEdgeIds;
    }

    public BuildingType getBuilding() {
        return building;
    }

    public void setBuilding(BuildingType building) {
        this.building = building;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public PortType getPort() {
        return port;
    }

    public void setPort(PortType port) {
        this.port = port;
    }

    public boolean isEmpty() {
        // Tests only the building, so both a settlement and a city make the vertex occupied
        // whatever ownerId holds.
        return building == BuildingType.NONE;
    }
}
