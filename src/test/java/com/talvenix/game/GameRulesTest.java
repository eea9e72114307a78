/*
 * Checks the rules on whole games built the same way the application builds them, each from a
 * fixed seed so that the board and every dice roll repeat from run to run. A test gets through
 * setup and the first roll with the TestGames helpers. It then builds the position it needs by
 * hand: it clears the board, empties the hands, places pieces with put and gives cards. The
 * private helpers rollOn and untilTurnOf let turns pass until a given number is rolled or a given
 * player's turn comes back. Each test makes its own Game, so no test depends on another.
 */
package com.talvenix.game;

import static com.talvenix.TestGames.afterSetup;
import static com.talvenix.TestGames.aiStep;
import static com.talvenix.TestGames.clearBoard;
import static com.talvenix.TestGames.edge;
import static com.talvenix.TestGames.emptyHands;
import static com.talvenix.TestGames.give;
import static com.talvenix.TestGames.newGame;
import static com.talvenix.TestGames.nextTurn;
import static com.talvenix.TestGames.put;
import static com.talvenix.TestGames.toTurnActions;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.talvenix.ai.AIStrategy;
import com.talvenix.model.Board;
import com.talvenix.model.BuildingType;
import com.talvenix.model.DevelopmentCardType;
import com.talvenix.model.Edge;
import com.talvenix.model.Hex;
import com.talvenix.model.Player;
import com.talvenix.model.Port;
import com.talvenix.model.Resource;
import com.talvenix.model.Vertex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The rules of the game, through Game as MainFrame creates it. */
class GameRulesTest {

    /** Job 3 — Setup: snake order, the second settlement pays, the road touches the settlement. */
    @Test
    void setupGoesInSnakeOrderAndTheSecondSettlementYieldsItsResources() {
        // All three seats are AI, but no AI is called here: the loop places every piece itself on
        // the first legal spot.
        Game g = newGame(3, false, 1);
        List<Integer> order = new ArrayList<>();
        while (g.isSetupPhase()) {
            Player p = g.getCurrentPlayer();
            // Read before placing, because placing the settlement moves the game on to a road
            // state.
            boolean second = g.getState() == GameState.SETUP_SETTLEMENT_2;
            int v = g.legalSetupSettlementVertices().get(0);
            // Snapshot of the hand, so the assertion below measures only what this settlement
            // paid.
            int before = p.getTotalResourceCount();
            order.add(p.getId());
            g.placeSetupSettlement(v);
            // Counts the hexes around the corner that produce something, once each. A corner on
            // two resource hexes and the desert should pay 2 cards in the second round.
            int productive = 0;
            for (int h : g.getBoard().getVertex(v).getAdjacentHexIds()) {
                if (g.getBoard().getHex(h).getTerrain().producesResource()) productive++;
            }
            // A first-round settlement pays nothing. A second-round one pays one card per
            // productive neighbour.
            assertEquals(second ? productive : 0, p.getTotalResourceCount() - before);
            // Before the road is placed, a second settlement is refused with
            // IllegalStateException, so each settlement must be followed by its road.
            assertThrows(IllegalStateException.class, () -> g.placeSetupSettlement(g.legalSetupSettlementVertices().get(0)));
            // Every road offered must touch the settlement just placed.
            for (int e : g.legalSetupRoadEdges()) assertTrue(g.getBoard().getEdge(e).hasVertex(v));
            g.placeSetupRoad(g.legalSetupRoadEdges().get(0));
        }
        // Snake order for three players: forward for the first round, then backward, so the last
        // seat places twice in a row.
        assertEquals(List.of(0, 1, 2, 2, 1, 0), order);
        assertEquals(GameState.AWAITING_ROLL, g.getState());
        // After setup, player 0 is the one waiting to roll.
        assertEquals(0, g.getCurrentPlayer().getId());
    }

    /** Job 4 — Roll and produce: a city takes 2, the robber blocks, a bank shortage serves nobody. */
    @Test
    void aRollProducesForEachBuildingButNotUnderTheRobberNorBeyondTheBank() {
        // Clearing the board and the hands leaves only the buildings placed below to produce, so
        // the counts are exact.
        Game g = afterSetup(newGame(3, false, 2));
        clearBoard(g);
        emptyHands(g);
        Hex hex = null;
        // A red hex always has a number token, and the board test checks that red numbers are
        // never side by side. So no neighbouring hex with the same token also pays these corners.
        for (Hex h : g.getBoard().getHexes()) if (h.isRedNumber()) { hex = h; break; }
        Resource r = hex.getTerrain().getResource();
        List<Integer> corners = hex.getVertexIds();
        Player p0 = g.getPlayer(0), p1 = g.getPlayer(1);
        // put places pieces with no cost and no distance check, which lets two players share one
        // hex.
        put(g, corners.get(0), p0, BuildingType.CITY);
        put(g, corners.get(3), p1, BuildingType.SETTLEMENT);
        // The robber waits on a hex with no building, so it blocks nobody during the first
        // harvest.
        int park = parkingHex(g, hex.getId());
        int bank = g.getBankAmount(r);

        // City 2 plus settlement 1: three cards leave the bank.
        rollOn(g, hex.getNumberToken(), park);
        assertEquals(2, p0.getResourceCount(r));
        assertEquals(1, p1.getResourceCount(r));
        assertEquals(bank - 3, g.getBankAmount(r));

        // With the robber on the producing hex, the roll pays nothing and both hands stay the
        // same.
        rollOn(g, hex.getNumberToken(), hex.getId());
        assertEquals(2, p0.getResourceCount(r));
        assertEquals(1, p1.getResourceCount(r));

        // Six cities ask for 12 cards a harvest: the bank serves one harvest, not a second.
        for (int i = 0; i < 6; i++) put(g, corners.get(i), i % 2 == 0 ? p0 : p1, BuildingType.CITY);
        emptyHands(g);
        int stock = g.getBankAmount(r);
        // The stock must cover exactly one harvest of 12. For example, with a stock of 19, the
        // first harvest leaves 7. The second asks for 12 more than that, and nothing is paid at
        // all.
        assertTrue(stock >= 12 && stock < 24);
        rollOn(g, hex.getNumberToken(), park);
        assertEquals(stock - 12, g.getBankAmount(r));
        rollOn(g, hex.getNumberToken(), park);
        assertEquals(stock - 12, g.getBankAmount(r));
        assertEquals(6, p0.getResourceCount(r));
        // Each player holds three cities, so one harvest gives each of them 6.
        assertEquals(6, p1.getResourceCount(r));
    }

    /** A hex with no building around it, away from {@code hexId}. */
    private static int parkingHex(Game g, int hexId) {
        // Returns the first hex other than hexId that has no player around it. It throws if every
        // hex has a building next to it.
        for (Hex h : g.getBoard().getHexes()) {
            if (h.getId() != hexId && g.getBoard().playersAdjacentToHex(h.getId()).isEmpty()) return h.getId();
        }
        throw new IllegalStateException("no empty hex");
    }

    /** Plays turns until {@code number} is rolled, with the robber kept on {@code robberHex}. */
    private static void rollOn(Game g, int number, int robberHex) {
        // The 1000-turn bound turns an unlucky seed into a failure instead of an endless loop.
        Board b = g.getBoard();
        for (int i = 0; i < 1000; i++) {
            // The first call comes right after setup, in AWAITING_ROLL, so no turn is ended before
            // the first roll.
            if (g.getState() == GameState.TURN_ACTIONS) g.endTurn();
            // Puts the robber back every turn, because a 7 handled below moves it away.
            b.setRobberHexId(robberHex);
            int sum = g.rollDice().getSum();
            // On a 7, the AI discards, then the robber goes to an empty hex, so that no player's
            // building is blocked.
            if (sum == 7) {
                while (g.getState() == GameState.AWAITING_DISCARD) aiStep(g);
                for (Hex h : b.getHexes()) {
                    if (h.getId() != robberHex && b.playersAdjacentToHex(h.getId()).isEmpty()) {
                        g.moveRobber(h.getId());
                        break;
                    }
                }
            }
            // On return the game has just produced for number. The caller continues from the main
            // phase of that turn.
            if (sum == number) return;
        }
        fail("never rolled " + number);
    }

    /** Job 5 — A 7: only hands above 7 cards discard half; the robber must move; a neighbour is robbed. */
    @Test
    void aSevenMakesOnlyHandsAboveSevenDiscardThenTheRobberMovesAndSteals() {
        Game g = afterSetup(newGame(3, false, 3));
        Player p0 = g.getPlayer(0), p1 = g.getPlayer(1), p2 = g.getPlayer(2);
        // The hands are reset before every roll, so when the 7 comes they are known: 9 cards, 7
        // cards and 2 cards. The bound of 500 stops a run with no 7.
        for (int i = 0; ; i++) {
            assertTrue(i < 500);
            emptyHands(g);
            give(p0, Map.of(Resource.BRICK, 5, Resource.ORE, 4));
            give(p1, Map.of(Resource.WOOL, 7));
            give(p2, Map.of(Resource.GRAIN, 2));
            if (g.rollDice().getSum() == 7) break;
            g.endTurn();
        }
        assertEquals(GameState.AWAITING_DISCARD, g.getState());
        // Only the 9-card hand is above 7. A hand of exactly 7 keeps its cards.
        assertEquals(List.of(0), g.getPlayersNeedingDiscard());
        // Half of 9, rounded down, is 4.
        assertEquals(4, g.discardRequiredFor(0));
        // Too few cards are refused, and so is a discard from a player who owes none.
        assertThrows(IllegalArgumentException.class, () -> g.discard(0, Map.of(Resource.BRICK, 3)));
        assertThrows(IllegalArgumentException.class, () -> g.discard(1, Map.of(Resource.WOOL, 3)));
        assertEquals(9, p0.getTotalResourceCount());
        g.discard(0, Map.of(Resource.BRICK, 4));
        assertEquals(5, p0.getTotalResourceCount());
        assertEquals(7, p1.getTotalResourceCount());
        // Once the last required discard is made, the robber has to move.
        assertEquals(GameState.AWAITING_ROBBER_MOVE, g.getState());

        Board b = g.getBoard();
        int robber = b.getRobberHexId();
        // Leaving the robber where it is counts as no move.
        assertThrows(IllegalArgumentException.class, () -> g.moveRobber(robber));
        Player thief = g.getCurrentPlayer();
        // The victim is the next seat. target is the last hex, other than the robber's, that
        // touches one of that player's setup buildings.
        Player victim = g.getPlayer((thief.getId() + 1) % 3);
        int target = -1;
        for (Hex h : b.getHexes()) {
            if (h.getId() != robber && b.playersAdjacentToHex(h.getId()).contains(victim.getId())) target = h.getId();
        }
        g.moveRobber(target);
        assertTrue(b.getHex(target).isHasRobber());
        assertEquals(GameState.AWAITING_ROBBER_STEAL, g.getState());
        assertTrue(g.getRobberStealCandidates().contains(victim.getId()));
        // The player who moves the robber can never be robbed by it.
        assertFalse(g.getRobberStealCandidates().contains(thief.getId()));
        int victimCards = victim.getTotalResourceCount(), thiefCards = thief.getTotalResourceCount();
        g.stealFrom(victim.getId());
        assertEquals(victimCards - 1, victim.getTotalResourceCount());
        // The theft moves exactly one card from the victim to the thief.
        assertEquals(thiefCards + 1, thief.getTotalResourceCount());
        assertEquals(GameState.TURN_ACTIONS, g.getState());
    }

    /** Job 6 — Build: the cost, a legal spot, a piece left; the cost goes back to the bank. */
    @Test
    void buildingNeedsItsCostALegalSpotAndAPieceLeftAndPaysTheBank() {
        Game g = afterSetup(newGame(3, false, 4));
        toTurnActions(g);
        Player p = g.getCurrentPlayer();
        emptyHands(g);
        // Without cards, the road fails on cost first, with that exact message, and the edge stays
        // free.
        int road = g.legalRoadEdges(p).get(0);
        assertEquals("Ressources insuffisantes",
                assertThrows(IllegalArgumentException.class, () -> g.buildRoad(road)).getMessage());
        assertTrue(g.getBoard().getEdge(road).isFree());

        give(p, Game.roadCost());
        // Keeps the last free edge that is not legal for p, so the connection error is checked
        // while the cost is in hand.
        int away = -1;
        for (Edge e : g.getBoard().getEdges().values()) {
            if (e.isFree() && !g.legalRoadEdges(p).contains(e.getId())) away = e.getId();
        }
        int awayId = away;
        assertEquals("La route doit être connectée à votre réseau",
                assertThrows(IllegalArgumentException.class, () -> g.buildRoad(awayId)).getMessage());
        int brick = g.getBankAmount(Resource.BRICK);
        g.buildRoad(road);
        assertEquals(p.getId(), g.getBoard().getEdge(road).getRoadOwnerId());
        // The road's brick goes back to the bank.
        assertEquals(brick + 1, g.getBankAmount(Resource.BRICK));
        assertEquals(0, p.getTotalResourceCount());
        // Three roads are used: two from setup and this one.
        assertEquals(Player.MAX_ROADS - 3, p.getRoadsLeft());

        // Distance rule: no settlement next to a building.
        int own = g.legalCityVertices(p).get(0);
        int next = g.getBoard().getVertex(own).getAdjacentVertexIds().get(0);
        give(p, Game.settlementCost());
        assertThrows(IllegalArgumentException.class, () -> g.buildSettlement(next));
        assertFalse(g.legalSettlementVertices(p).contains(next));

        // A city replaces one's own settlement, never another's.
        give(p, Game.cityCost());
        // A corner that is legal for the next player's city holds that player's settlement, and p
        // may not upgrade it.
        int theirs = g.legalCityVertices(g.getPlayer((p.getId() + 1) % 3)).get(0);
        assertThrows(IllegalArgumentException.class, () -> g.buildCity(theirs));
        int points = p.getVisibleVictoryPoints();
        g.buildCity(own);
        assertEquals(BuildingType.CITY, g.getBoard().getVertex(own).getBuilding());
        // The city adds one visible point and uses one city piece.
        assertEquals(points + 1, p.getVisibleVictoryPoints());
        assertEquals(Player.MAX_CITIES - 1, p.getCitiesLeft());

        p.setRoadsLeft(0);
        give(p, Game.roadCost());
        // Cards in hand are not enough when no road piece is left, and the error names the missing
        // piece.
        assertFalse(g.canAffordRoad(p));
        int other = g.legalRoadEdges(p).get(0);
        assertEquals("Plus de route disponible",
                assertThrows(IllegalArgumentException.class, () -> g.buildRoad(other)).getMessage());
    }

    /** Job 7 — Development cards: bought from the deck, one played a turn, never the turn it is bought. */
    @Test
    void developmentCardsArePlayedOneATurnAndNeverTheTurnTheyAreBought() {
        Game g = afterSetup(newGame(3, false, 5));
        toTurnActions(g);
        Player p = g.getCurrentPlayer();
        emptyHands(g);
        give(p, Game.devCardCost());
        g.buyDevelopmentCard();
        // One card is drawn from the deck and the cost leaves the hand.
        assertEquals(24, g.getDevDeckSize());
        assertEquals(0, p.getTotalResourceCount());
        DevelopmentCardType bought = p.getDevelopmentCards().get(0);
        // A card bought this turn cannot be played this turn.
        assertFalse(g.canPlayDevCard(p, bought));

        // Cards added straight to the list have no purchase turn recorded here, and the test plays
        // them at once.
        p.getDevelopmentCards().addAll(List.of(DevelopmentCardType.MONOPOLY, DevelopmentCardType.YEAR_OF_PLENTY,
                DevelopmentCardType.KNIGHT, DevelopmentCardType.ROAD_BUILDING, DevelopmentCardType.VICTORY_POINT));
        // Victory point cards count only in the total: the added one, plus the bought one if it is
        // of that type.
        int hidden = bought == DevelopmentCardType.VICTORY_POINT ? 2 : 1;
        assertEquals(p.getVisibleVictoryPoints() + hidden, p.getTotalVictoryPoints());

        g.getPlayer(1).addResource(Resource.ORE, 3);
        g.getPlayer(2).addResource(Resource.ORE, 2);
        // Monopoly takes every ore from the others: 3 plus 2 gives 5.
        g.playMonopoly(Resource.ORE);
        assertEquals(5, p.getResourceCount(Resource.ORE));
        assertEquals(0, g.getPlayer(1).getResourceCount(Resource.ORE) + g.getPlayer(2).getResourceCount(Resource.ORE));
        // A second development card in the same turn is refused.
        assertThrows(IllegalArgumentException.class, () -> g.playYearOfPlenty(Resource.GRAIN, Resource.WOOL));

        untilTurnOf(g, p);
        int grain = p.getResourceCount(Resource.GRAIN), bank = g.getBankAmount(Resource.GRAIN);
        // Year of Plenty may take two of the same resource, both from the bank.
        g.playYearOfPlenty(Resource.GRAIN, Resource.GRAIN);
        assertEquals(grain + 2, p.getResourceCount(Resource.GRAIN));
        assertEquals(bank - 2, g.getBankAmount(Resource.GRAIN));

        untilTurnOf(g, p);
        g.playKnight();
        assertEquals(1, p.getKnightsPlayed());
        // A knight sends the game to the robber move, and the AI then finishes the robber steps.
        assertEquals(GameState.AWAITING_ROBBER_MOVE, g.getState());
        while (g.getState() != GameState.TURN_ACTIONS) aiStep(g);

        untilTurnOf(g, p);
        int cards = p.getTotalResourceCount(), roads = p.getRoadsLeft();
        g.playRoadBuilding();
        assertEquals(GameState.FREE_ROAD_BUILDING, g.getState());
        g.buildRoad(g.legalRoadEdges(p).get(0));
        g.buildRoad(g.legalRoadEdges(p).get(0));
        assertEquals(GameState.TURN_ACTIONS, g.getState());
        assertEquals(roads - 2, p.getRoadsLeft());
        // Road Building places two roads at no cost and then returns to the main phase.
        assertEquals(cards, p.getTotalResourceCount());
    }

    /** Ends the turn; the AI plays the others' turns until {@code p} has rolled again. */
    private static void untilTurnOf(Game g, Player p) {
        // Ends p's turn. The AI plays the other seats until p is waiting to roll, then p rolls and
        // any 7 is settled.
        g.endTurn();
        while (g.getCurrentPlayer() != p || g.getState() != GameState.AWAITING_ROLL) aiStep(g);
        toTurnActions(g);
    }

    /** Job 8 — Trade: 4:1, 3:1 at a generic port, 2:1 at that resource's port; an offer needs both hands. */
    @Test
    void bankRatesFollowThePortsAndAPlayerTradeSwapsBothHands() {
        Game g = afterSetup(newGame(3, false, 6));
        toTurnActions(g);
        // Clearing after the roll removes the setup buildings, so p owns no port and starts from
        // the 4:1 rate.
        clearBoard(g);
        emptyHands(g);
        Player p = g.getCurrentPlayer();
        give(p, Map.of(Resource.WOOL, 7));
        // 4:1 with no port: 7 wool become 3 wool and 1 ore.
        g.tradeWithBank(Resource.WOOL, Resource.ORE);
        assertEquals(3, p.getResourceCount(Resource.WOOL));
        assertEquals(1, p.getResourceCount(Resource.ORE));
        // Three wool are below the rate, so the trade is refused.
        assertThrows(IllegalArgumentException.class, () -> g.tradeWithBank(Resource.WOOL, Resource.ORE));

        // Keeps the last generic port and the last resource port in the list.
        Port generic = null, special = null;
        for (Port port : g.getBoard().getPorts()) {
            if (port.getType().isGeneric()) generic = port; else special = port;
        }
        put(g, generic.getVertex1Id(), p, BuildingType.SETTLEMENT);
        Resource r = special.getType().getResource();
        Resource other = r == Resource.WOOL ? Resource.ORE : Resource.WOOL;
        // A settlement on a generic port gives 3:1 for every resource.
        assertEquals(3, g.bestBankRateFor(p, r));
        put(g, special.getVertex1Id(), p, BuildingType.SETTLEMENT);
        // The resource port lowers only its own resource to 2:1. Another resource keeps 3:1.
        assertEquals(2, g.bestBankRateFor(p, r));
        assertEquals(3, g.bestBankRateFor(p, other));

        // An AI accepts what helps its next build (a development card here), refuses what costs it more.
        emptyHands(g);
        Player ai = g.getPlayer((p.getId() + 1) % 3);
        give(ai, Map.of(Resource.BRICK, 1, Resource.ORE, 1));
        give(p, Map.of(Resource.GRAIN, 1, Resource.LUMBER, 1));
        Map<Resource, Integer> grain = Map.of(Resource.GRAIN, 1);
        Map<Resource, Integer> brick = Map.of(Resource.BRICK, 1);
        // The AI receives grain and gives brick, which helps its next build.
        assertTrue(AIStrategy.evaluateTradeOffer(g, ai, grain, brick));
        // Two cards for one is refused.
        assertFalse(AIStrategy.evaluateTradeOffer(g, ai, Map.of(Resource.LUMBER, 1),
                Map.of(Resource.ORE, 1, Resource.BRICK, 1)));
        // The AI is asked for wool it does not hold. The trade is refused, and executing it
        // throws.
        assertFalse(AIStrategy.evaluateTradeOffer(g, ai, grain, Map.of(Resource.WOOL, 1)));
        assertThrows(IllegalArgumentException.class, () -> g.executePlayerTrade(p, ai, grain, Map.of(Resource.WOOL, 1)));
        // After the trade, each hand holds what the other gave.
        g.executePlayerTrade(p, ai, grain, brick);
        assertEquals(1, p.getResourceCount(Resource.BRICK));
        assertEquals(1, ai.getResourceCount(Resource.GRAIN));
        assertEquals(0, ai.getResourceCount(Resource.BRICK));
    }

    /** Job 10 — Longest Road: 5 roads at least, a tie keeps the holder, an opponent's settlement cuts it. */
    @Test
    void longestRoadNeedsFiveATieKeepsTheHolderAndAnOpponentsSettlementCutsIt() {
        Game g = afterSetup(newGame(3, false, 7));
        clearBoard(g);
        emptyHands(g);
        toTurnActions(g);
        Player p = g.getCurrentPlayer();
        // Roads follow the corners of the centre hex, one edge after another, from p's settlement.
        List<Integer> ring = g.getBoard().getHexAt(0, 0).getVertexIds();
        put(g, ring.get(0), p, BuildingType.SETTLEMENT);
        int points = p.getVisibleVictoryPoints();
        for (int i = 0; i < 5; i++) {
            // No holder until the fifth connected road.
            assertNull(g.getLongestRoadHolder());
            give(p, Game.roadCost());
            g.buildRoad(edge(g, ring.get(i), ring.get(i + 1)).getId());
        }
        assertSame(p, g.getLongestRoadHolder());
        // Longest Road is worth two visible points.
        assertEquals(points + 2, p.getVisibleVictoryPoints());

        nextTurn(g);
        Player q = g.getCurrentPlayer();
        List<Integer> far = g.getBoard().getHexAt(2, -2).getVertexIds();
        put(g, far.get(0), q, BuildingType.SETTLEMENT);
        // Four roads are set directly and the fifth is built, so q also reaches 5. A tie leaves
        // the bonus with p.
        for (int i = 0; i < 4; i++) edge(g, far.get(i), far.get(i + 1)).setRoadOwnerId(q.getId());
        give(q, Game.roadCost());
        g.buildRoad(edge(g, far.get(4), far.get(5)).getId());
        assertEquals(5, q.getLongestRoadLength());
        assertSame(p, g.getLongestRoadHolder());

        int cut = ring.get(3);
        // Gives q the spokes leading out of the cut corner, which connects q's network to it so
        // the settlement is legal there.
        for (int e : g.getBoard().getVertex(cut).getAdjacentEdgeIds()) {
            Edge spoke = g.getBoard().getEdge(e);
            if (!ring.contains(spoke.getOtherVertex(cut))) spoke.setRoadOwnerId(q.getId());
        }
        give(q, Game.settlementCost());
        // q's settlement at the fourth corner splits p's five roads into 3 and 2. So p drops to 3,
        // q's 5 takes the bonus, and p loses its two points.
        g.buildSettlement(cut);
        assertEquals(3, p.getLongestRoadLength());
        assertSame(q, g.getLongestRoadHolder());
        assertEquals(points, p.getVisibleVictoryPoints());
    }

    /** Job 10 — Largest Army: 3 knights at least, a tie keeps the holder, more knights take it. */
    @Test
    void largestArmyNeedsThreeKnightsAndATieKeepsTheHolder() {
        Game g = afterSetup(newGame(3, false, 8));
        toTurnActions(g);
        // Knights before each play. After the play they are 2, 3, 3 and 4, by players 0, 1, 2,
        // then 0 again.
        int[] before = { 1, 2, 2, 3 };
        Player[] holders = new Player[4];
        for (int turn = 0; turn < 4; turn++) {
            Player p = g.getCurrentPlayer();
            while (p.getKnightsPlayed() < before[turn]) p.incrementKnightsPlayed();
            p.getDevelopmentCards().add(DevelopmentCardType.KNIGHT);
            g.playKnight();
            holders[turn] = g.getLargestArmyHolder();
            while (g.getState() != GameState.TURN_ACTIONS) aiStep(g);
            nextTurn(g);
        }
        // Two knights are not enough. Three give the army, a tie at 3 keeps player 1, and 4 pass
        // it to player 0.
        assertNull(holders[0]);
        assertSame(g.getPlayer(1), holders[1]);
        assertSame(g.getPlayer(1), holders[2]);
        assertSame(g.getPlayer(0), holders[3]);
        assertTrue(g.getPlayer(0).isHasLargestArmy() && !g.getPlayer(1).isHasLargestArmy());
    }

    /** Job 10 — Victory: the 10th point ends the game, also in the middle of a knight or of free roads. */
    @Test
    void theTenthPointEndsTheGameAndItStaysOver() {
        Game g = afterSetup(newGame(3, false, 9));
        // Counts onGameOver calls, which must be exactly one.
        int[] endings = { 0 };
        g.setListener(new GameListener() {
            @Override public void onLog(String message) { }
            @Override public void onUpdate() { }
            @Override public void onGameOver(Player winner) { endings[0]++; }
        });
        toTurnActions(g);
        Player p = g.getCurrentPlayer();
        // Six hidden points, plus two knights already played, so the third knight brings Largest
        // Army.
        for (int i = 0; i < 6; i++) p.getDevelopmentCards().add(DevelopmentCardType.VICTORY_POINT);
        p.incrementKnightsPlayed();
        p.incrementKnightsPlayed();
        p.getDevelopmentCards().add(DevelopmentCardType.KNIGHT);
        g.playKnight();
        // The game is expected to end inside playKnight, before the robber is moved.
        assertEquals(GameState.GAME_OVER, g.getState());
        assertSame(p, g.getWinner());
        assertEquals(1, endings[0]);
        int hex = g.legalRobberHexes().get(0);
        // Once the game is over, robber moves, ending the turn and rolling are all refused.
        assertThrows(IllegalStateException.class, () -> g.moveRobber(hex));
        assertThrows(IllegalStateException.class, g::endTurn);
        assertThrows(IllegalStateException.class, g::rollDice);

        Game h = afterSetup(newGame(3, false, 10));
        toTurnActions(h);
        clearBoard(h);
        Player q = h.getCurrentPlayer();
        for (int i = 0; i < 6; i++) q.getDevelopmentCards().add(DevelopmentCardType.VICTORY_POINT);
        List<Integer> ring = h.getBoard().getHexAt(0, 0).getVertexIds();
        put(h, ring.get(0), q, BuildingType.SETTLEMENT);
        // Three roads set directly on the ring, and two free roads then make five in a row. The
        // game must end on the second free road.
        for (int i = 0; i < 3; i++) edge(h, ring.get(i), ring.get(i + 1)).setRoadOwnerId(q.getId());
        q.getDevelopmentCards().add(DevelopmentCardType.ROAD_BUILDING);
        h.playRoadBuilding();
        h.buildRoad(edge(h, ring.get(3), ring.get(4)).getId());
        h.buildRoad(edge(h, ring.get(4), ring.get(5)).getId());
        assertEquals(GameState.GAME_OVER, h.getState());
        assertSame(q, h.getWinner());
    }

    /** Job 2 — New game: the generated board. */
    @Test
    void theBoardHasNineteenHexesNoRedNumbersSideBySideNinePortsAndTheRobberOnTheDesert() {
        Board b = newGame(4, false, 11).getBoard();
        // 19 hexes, 54 corners, 72 edges and 9 ports for the four-player board.
        assertEquals(19, b.getHexes().size());
        assertEquals(54, b.getVertices().size());
        assertEquals(72, b.getEdges().size());
        assertEquals(9, b.getPorts().size());
        int tokens = 0;
        for (Hex h : b.getHexes()) {
            boolean desert = !h.getTerrain().producesResource();
            // The desert is the only hex with no token, and it holds the robber at the start.
            assertEquals(desert, h.isHasRobber());
            assertEquals(desert, h.getNumberToken() == 0);
            if (!desert) tokens++;
            // No two red numbers may be neighbours.
            for (Hex n : b.neighborsOf(h)) assertFalse(h.isRedNumber() && n.isRedNumber());
        }
        assertEquals(18, tokens);
        // Every corner touches at least one hex.
        for (Vertex v : b.getVertices().values()) assertTrue(v.getAdjacentHexIds().size() >= 1);
    }
}
