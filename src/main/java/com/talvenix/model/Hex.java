package com.talvenix.model;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Un hexagone du plateau, repéré par ses coordonnées cubiques (q, r, s).
 * Porte un terrain, un numéro (0 pour le désert) et éventuellement le voleur.
 */
public class Hex {

    private final int id;
    private final int q;
    private final int r;
    private final int s;
    private TerrainType terrain;
    private Point2D.Double center;
    private int numberToken = 0;
    private boolean hasRobber = false;
    private final List<Integer> vertexIds = new ArrayList<>();
    private final List<Integer> edgeIds = new ArrayList<>();

    public Hex(int id, int q, int r, int s) {
        this.id = id;
        this.q = q;
        this.r = r;
        this.s = s;
    }

    public int getId() { return id; }
    public int getQ() { return q; }
    public int getR() { return r; }

    /** Clé de recherche par coordonnées, identique à celle de {@link Board#getHexAt}. */
    public String coordKey() {
        return q + "," + r;
    }

    public TerrainType getTerrain() { return terrain; }
    public void setTerrain(TerrainType terrain) { this.terrain = terrain; }
    public Point2D.Double getCenter() { return center; }
    public void setCenter(Point2D.Double center) { this.center = center; }
    public int getNumberToken() { return numberToken; }
    public void setNumberToken(int numberToken) { this.numberToken = numberToken; }

    /** Vrai pour les numéros rouges (6 et 8), les plus probables. */
    public boolean isRedNumber() {
        return numberToken == 6 || numberToken == 8;
    }

    /** Nombre de points de probabilité du jeton (5 pour 6 et 8, 1 pour 2 et 12). */
    public int getProbabilityDots() {
        if (numberToken <= 0) return 0;
        return 6 - Math.abs(7 - numberToken);
    }

    public boolean isHasRobber() { return hasRobber; }
    public void setHasRobber(boolean hasRobber) { this.hasRobber = hasRobber; }
    public List<Integer> getVertexIds() { return vertexIds; }
    public List<Integer> getEdgeIds() { return edgeIds; }
}
