package com.talvenix;

import com.talvenix.ai.AIStrategy;
import com.talvenix.game.Dice;
import com.talvenix.game.Game;
import com.talvenix.game.GameState;
import com.talvenix.game.PlayerSetup;
import com.talvenix.model.BuildingType;
import com.talvenix.model.Edge;
import com.talvenix.model.Player;
import com.talvenix.model.PlayerColor;
import com.talvenix.model.Resource;
import com.talvenix.model.Vertex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Test helpers: games created as MainFrame creates them, and AI moves dispatched as GameController does. */
public final class TestGames {

    private TestGames() {}

    /** A game of {@code n} players; seat 0 is human when {@code humanFirst}, the others are AI. */
    public static Game newGame(int n, boolean humanFirst, long seed) {
        List<PlayerSetup> setups = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Seat i takes the i-th PlayerColor, so n cannot exceed the number of colours. Seat 0
            // is AI unless humanFirst; the names "Joueur 1", "Joueur 2"… are the ones the UI tests
            // find in the log.
            setups.add(new PlayerSetup("Joueur " + (i + 1), PlayerColor.values()[i], i > 0 || !humanFirst));
        }
        return new Game(setups, seed);
    }

    /** One move for whoever the game waits for, chosen by the AI as GameController.evaluateNext does. */
    public static void aiStep(Game g) {
        Player cur = g.getCurrentPlayer();
        switch (g.getState()) {
            case SETUP_SETTLEMENT_1, SETUP_SETTLEMENT_2 -> AIStrategy.doSetupSettlement(g, cur);
            case SETUP_ROAD_1, SETUP_ROAD_2 -> AIStrategy.doSetupRoad(g, cur);
            case AWAITING_ROLL -> g.rollDice();
            // Only the first player in the discard list is served; later calls take the rest, one
            // per step.
            case AWAITING_DISCARD -> AIStrategy.doDiscard(g, g.getPlayer(g.getPlayersNeedingDiscard().get(0)));
            case AWAITING_ROBBER_MOVE -> AIStrategy.doRobberMove(g, cur);
            case AWAITING_ROBBER_STEAL -> AIStrategy.doRobberSteal(g, cur);
            case TURN_ACTIONS -> AIStrategy.doTurnAction(g, cur);
            case FREE_ROAD_BUILDING -> AIStrategy.doFreeRoad(g, cur);
            // GAME_OVER and any other state do nothing, so callers need their own stop condition.
            default -> { }
        }
    }

    /** Plays the setup phase on the first legal spots; the game then waits for player 0's first roll. */
    public static Game afterSetup(Game g) {
        while (g.isSetupPhase()) {
            if (g.getState() == GameState.SETUP_SETTLEMENT_1 || g.getState() == GameState.SETUP_SETTLEMENT_2) {
                // The first legal spot; List.get throws if none is left.
                g.placeSetupSettlement(g.legalSetupSettlementVertices().get(0));
            } else {
                g.placeSetupRoad(g.legalSetupRoadEdges().get(0));
            }
        }
        return g;
    }

    /** Rolls for the current player and lets the AI settle a 7 (discards, robber) until the main phase. */
    public static Dice toTurnActions(Game g) {
        Dice d = g.rollDice();
        while (g.getState() != GameState.TURN_ACTIONS) aiStep(g);
        return d;
    }

    /** Ends the turn and rolls for the next player. */
    public static void nextTurn(Game g) {
        g.endTurn();
        toTurnActions(g);
    }

    /** Removes every building and road from the board (the players' piece counters are left as they are). */
    public static void clearBoard(Game g) {
        for (Vertex v : g.getBoard().getVertices().values()) {
            v.setBuilding(BuildingType.NONE);
            // -1 is the no-owner id, as for roads below.
            v.setOwnerId(-1);
        }
        for (Edge e : g.getBoard().getEdges().values()) e.setRoadOwnerId(-1);
    }

    /**
     * Brings every player's hand to zero, one resource at a time.
     */
    public static void emptyHands(Game g) {
        for (Player p : g.getPlayers()) {
            for (Resource r : Resource.values()) p.addResource(r, -p.getResourceCount(r));
        }
    }

    public static void give(Player p, Map<Resource, Integer> cards) {
        for (Map.Entry<Resource, Integer> e : cards.entrySet()) p.addResource(e.getKey(), e.getValue());
    }

    /**
     * Writes the vertex directly: no cost, no placement rule, no piece counter.
     */
    public static void put(Game g, int vertexId, Player owner, BuildingType building) {
        Vertex v = g.getBoard().getVertex(vertexId);
        v.setBuilding(building);
        v.setOwnerId(owner.getId());
    }

    public static Edge edge(Game g, int v1, int v2) {
        return g.getBoard().findEdgeBetween(v1, v2);
    }

    /** Plays AI moves until the game is over; returns the number of moves, or -1 past the bound. */
    public static int playToEnd(Game g, int maxMoves) {
        for (int i = 0; i < maxMoves; i++) {
            // Checked before each step, so the result counts moves made; 0 means the game was
            // already over.
            if (g.getState() == GameState.GAME_OVER) return i;
            aiStep(g);
        }
        return -1;
    }
}
