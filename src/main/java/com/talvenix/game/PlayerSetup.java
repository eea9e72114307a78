package com.talvenix.game;

import com.talvenix.model.PlayerColor;

/** Simple holder for a player's name, color, and whether they're AI-controlled. */
public class PlayerSetup {
    public final String name;
    public final PlayerColor color;
    public final boolean ai;

    /**
     * Stores the arguments as given; nothing here checks for null or duplicate colors.
     */
    public PlayerSetup(String name, PlayerColor color, boolean ai) {
        this.name = name;
        this.color = color;
        this.ai = ai;
    }
}
