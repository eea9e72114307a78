/*
 * Lists the five resources with French display names and the terrain names that yield them.
 */
package com.talvenix.model;

/**
 * Les cinq types de ressources du jeu de base.
 */
public enum Resource {
    BRICK("Argile", "Colline"),
    LUMBER("Bois", "Forêt"),
    WOOL("Laine", "Pâturage"),
    GRAIN("Blé", "Champs"),
    ORE("Minerai", "Montagnes");

    private final String displayName;
    private final String sourceTerrain;

    Resource(String displayName, String sourceTerrain) {
        this.displayName = displayName;
        this.sourceTerrain = sourceTerrain;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getSourceTerrain() {
        return sourceTerrain;
    }

    /**
     * Every resource counts as tradeable; values() returns a fresh array on each call.
     */
    public static Resource[] tradeable() {
        return values();
    }
}
