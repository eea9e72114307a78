package com.talvenix.model;

/**
 * Type de batiment qu'un joueur peut poser sur un sommet.
 */
public enum BuildingType {
    /**
     * NONE stands for a vertex with no building.
     */
    NONE,
    SETTLEMENT,
    CITY
}
