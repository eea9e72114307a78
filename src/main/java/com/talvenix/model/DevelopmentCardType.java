/*
 * Enumerates development card kinds with a French display name and rule text, and builds the
 * unshuffled 25-card standard deck.
 */
package com.talvenix.model;

/**
 * Les différents types de cartes « Développement » (25 cartes au total) :
 *   14 Chevalier, 5 Point de Victoire, 2 Construction de Route,
 *    2 Année d'Abondance, 2 Monopole.
 */
public enum DevelopmentCardType {

    KNIGHT("Chevalier",
            "Déplace le voleur et vole une ressource. 3 chevaliers joués = plus grande armée."),
    ROAD_BUILDING("Construction de route",
            "Construisez 2 routes gratuitement."),
    YEAR_OF_PLENTY("Année d'abondance",
            "Piochez 2 ressources de votre choix dans la banque."),
    MONOPOLY("Monopole",
            "Tous les autres joueurs vous donnent toutes leurs ressources d'un type choisi."),
    VICTORY_POINT("Point de victoire",
            "1 point de victoire caché.");

    private final String displayName;
    private final String description;

    DevelopmentCardType(String displayName, String description) {
        this.displayName = displayName;
        this.description = description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    /** Liste complète du paquet standard (25 cartes), non mélangée. */
    public static DevelopmentCardType[] standardDeck() {
        // A new array per call, filled in groups: indices 0–13 Knight, 14–18 Victory Point, 19–20
        // Road Building, 21–22 Year of Plenty, 23–24 Monopoly. The group counts must total 25, or
        // idx overruns the array or slots stay null.
        DevelopmentCardType[] deck = new DevelopmentCardType[25];
        int idx = 0;
        for (int i = 0; i < 14; i++) deck[idx++] = KNIGHT;
        for (int i = 0; i < 5; i++) deck[idx++] = VICTORY_POINT;
        for (int i = 0; i < 2; i++) deck[idx++] = ROAD_BUILDING;
        for (int i = 0; i < 2; i++) deck[idx++] = YEAR_OF_PLENTY;
        for (int i = 0; i < 2; i++) deck[idx++] = MONOPOLY;
        return deck;
    }
}
