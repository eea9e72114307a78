package com.talvenix.game;

/** High-level game phases, used to gate which actions are legal. */
public enum GameState {
    /**
     * Two setup rounds, each placing a settlement and then a road, come before AWAITING_ROLL.
     */
    SETUP_SETTLEMENT_1,
    SETUP_ROAD_1,
    SETUP_SETTLEMENT_2,
    SETUP_ROAD_2,
    AWAITING_ROLL,          // normal turn: current player must roll
    AWAITING_DISCARD,       // 7 rolled: players with too many cards discarding
    AWAITING_ROBBER_MOVE,   // current player moves the robber
    AWAITING_ROBBER_STEAL,  // choose whom to steal from (multiple targets)
    TURN_ACTIONS,           // main phase: trade, build, dev cards, end turn
    FREE_ROAD_BUILDING,     // dev card: free roads
    GAME_OVER
}
