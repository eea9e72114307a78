package com.talvenix.model;

import java.awt.Color;

/**
 * Couleur d'un joueur (une par place autour de la table), utilisée pour ses
 * routes et ses bâtiments.
 */
public enum PlayerColor {
    RED(new Color(0xD64541)),
    BLUE(new Color(0x2F6FDE)),
    ORANGE(new Color(0xF08A24)),
    PURPLE(new Color(0x8E44AD));

    private final Color color;

    PlayerColor(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }
}
