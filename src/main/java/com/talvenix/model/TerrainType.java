/*
 * Lists the board's terrain kinds, each paired with the resource it yields, a French display label
 * and a fill colour. producesResource tells the desert apart by its null resource, and
 * standardDistribution builds the fixed 19-tile set for a base board.
 */
package com.talvenix.model;

import java.awt.Color;

/**
 * Types de terrain du jeu de base (5 ressources produites + le désert).
 */
public enum TerrainType {
    HILLS(Resource.BRICK, "Colline", new Color(0xC96A3C)),
    FOREST(Resource.LUMBER, "Forêt", new Color(0x2E6B33)),
    PASTURE(Resource.WOOL, "Pâturage", new Color(0x9ED66B)),
    FIELDS(Resource.GRAIN, "Champs", new Color(0xE8C547)),
    MOUNTAINS(Resource.ORE, "Montagnes", new Color(0x8C8C9E)),
    /**
     * DESERT is the only constant with a null resource, so getResource returns null for it.
     */
    DESERT(null, "Désert", new Color(0xE4D6A7));

    private final Resource resource;
    private final String displayName;
    private final Color baseColor;

    TerrainType(Resource resource, String displayName, Color baseColor) {
        this.resource = resource;
        this.displayName = displayName;
        this.baseColor = baseColor;
    }

    public Resource getResource() {
        return resource;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Color getBaseColor() {
        return baseColor;
    }

    /** Vrai si ce terrain produit une ressource (pas le désert). */
    public boolean producesResource() {
        return resource != null;
    }

    /** Distribution standard : 4 forêts, 4 pâturages, 4 champs, 3 collines, 3 montagnes, 1 désert. */
    public static TerrainType[] standardDistribution() {
        // A new array is built on every call, so a caller can shuffle or reorder it without
        // changing what later calls return.
        return new TerrainType[]{
                HILLS, HILLS, HILLS,
                FOREST, FOREST, FOREST, FOREST,
                PASTURE, PASTURE, PASTURE, PASTURE,
                FIELDS, FIELDS, FIELDS, FIELDS,
                MOUNTAINS, MOUNTAINS, MOUNTAINS,
                DESERT
        };
    }
}
