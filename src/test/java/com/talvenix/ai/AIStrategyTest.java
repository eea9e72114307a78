package com.talvenix.ai;

import static com.talvenix.TestGames.afterSetup;
import static com.talvenix.TestGames.give;
import static com.talvenix.TestGames.newGame;
import static com.talvenix.TestGames.playToEnd;
import static com.talvenix.TestGames.toTurnActions;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvenix.game.Game;
import com.talvenix.game.GameState;
import com.talvenix.model.BuildingType;
import com.talvenix.model.Player;
import com.talvenix.model.Vertex;

import org.junit.jupiter.api.Test;

/** The AI, called as GameController calls it. */
class AIStrategyTest {

    /** Jobs 9 and 10 — AI players play whole games by themselves, to a winner with 10 points. */
    @Test
    void fourAiPlayersPlayOnToAWinner() {
        // 30 seeds, each bounded at 20000 moves; "> 0" also fails on -1.
        for (long seed = 0; seed < 30; seed++) {
            Game g = newGame(4, false, seed);
            assertTrue(playToEnd(g, 20000) > 0, "seed " + seed);
            assertEquals(GameState.GAME_OVER, g.getState());
            assertTrue(g.getWinner().getTotalVictoryPoints() >= Game.VICTORY_POINTS_TO_WIN);
        }
    }

    /** Job 3 — The AI places its setup settlement on the best-scored legal corner. */
    @Test
    void setupSettlementGoesToTheBestScoredCorner() {
        Game g = newGame(3, false, 12);
        double best = 0;
        for (int v : g.legalSetupSettlementVertices()) best = Math.max(best, BoardScorer.productionScore(g.getBoard(), v));
        AIStrategy.doSetupSettlement(g, g.getCurrentPlayer());
        for (Vertex v : g.getBoard().getVertices().values()) {
            // Seat 0 owns only the corner just placed; it must match the best score, and a tie
            // with another corner still passes.
            if (v.getOwnerId() == 0) assertEquals(best, BoardScorer.productionScore(g.getBoard(), v.getId()));
        }
    }

    /** With its 4 cities built, an AI holding a settlement and the cost of a city does something else. */
    @Test
    void noCityLeftMeansNoCityAttempt() {
        Game g = afterSetup(newGame(3, false, 13));
        toTurnActions(g);
        Player p = g.getCurrentPlayer();
        // No city piece left, but the city cost in hand: the AI must neither throw nor turn any of
        // its settlements into a city.
        p.setCitiesLeft(0);
        give(p, Game.cityCost());
        assertDoesNotThrow(() -> AIStrategy.doTurnAction(g, p));
        for (Vertex v : g.getBoard().getVertices().values()) {
            assertTrue(v.getOwnerId() != p.getId() || v.getBuilding() == BuildingType.SETTLEMENT);
        }
    }
}
