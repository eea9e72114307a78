package com.talvenix.game;

import com.talvenix.model.Player;

/**
 * Callback interface through which the game reports log messages, state changes and the end of
 * the game.
 */
public interface GameListener {
    /**
     * Reports one log message per call; UI refreshes are signalled separately through onUpdate.
     */
    void onLog(String message);

    /** State changed; the UI should refresh. */
    void onUpdate();

    /** Fired when the game ends, with the winning player. */
    void onGameOver(Player winner);
}
