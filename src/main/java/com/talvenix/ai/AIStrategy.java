package com.talvenix.ai;

import com.talvenix.game.Game;
import com.talvenix.game.GameState;
import com.talvenix.model.Board;
import com.talvenix.model.BuildingType;
import com.talvenix.model.DevelopmentCardType;
import com.talvenix.model.Edge;
import com.talvenix.model.Hex;
import com.talvenix.model.Player;
import com.talvenix.model.Resource;
import com.talvenix.model.Vertex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Heuristic decisions for AI opponents: setup placement, discarding, robber
 * handling, trade evaluation and the main-phase turn actions. Build sites
 * are ranked by production score; resource decisions are driven by the
 * next build target.
 */
public final class AIStrategy {

    /**
     * One unseeded generator shared by all AI players, so tie-breaking differs from run to run.
     */
    private static final Random RND = new Random();

    private AIStrategy() {}

    // ------------------------------------------------------------------ //
    // SETUP
    // ------------------------------------------------------------------ //

    /** Places a setup settlement at the legal vertex with the highest score. */
    public static void doSetupSettlement(Game game, Player p) {
        // The legal list must not be empty; pickBestVertex reads its first element.
        List<Integer> legal = game.legalSetupSettlementVertices();
        int best = pickBestVertex(game.getBoard(), legal);
        game.placeSetupSettlement(best);
    }

    /**
     * Places a setup road away from the just-placed settlement, extending
     * toward the best open area.
     */
    public static void doSetupRoad(Game game, Player p) {
        List<Integer> legal = game.legalSetupRoadEdges();
        Board board = game.getBoard();
        // Choose the road whose far end has the best production potential
        // among all roads adjoining the freshly placed settlement.
        int bestEdge = legal.get(0);
        // Starting at -1 lets any edge scoring 0 or more replace the default first edge.
        double bestScore = -1;
        List<Integer> shuffled = new ArrayList<>(legal);
        // Only a strictly higher score replaces the best, so shuffling first makes ties go to a
        // random edge.
        Collections.shuffle(shuffled, RND);
        for (int edgeId : shuffled) {
            Edge e = board.getEdge(edgeId);
            int other = pickOtherVertex(e, board);
            double score = BoardScorer.productionScore(board, other);
            if (score > bestScore) { bestScore = score; bestEdge = edgeId; }
        }
        game.placeSetupRoad(bestEdge);
    }

    /**
     * Returns the end away from a building. If vertex 1 is occupied, vertex 2 is returned whatever
     * it holds.
     */
    private static int pickOtherVertex(Edge e, Board board) {
        Vertex v1 = board.getVertex(e.getVertex1Id());
        Vertex v2 = board.getVertex(e.getVertex2Id());
        if (!v1.isEmpty()) return e.getVertex2Id();
        if (!v2.isEmpty()) return e.getVertex1Id();
        // Both free — default to the second vertex.
        return e.getVertex2Id();
    }

    /**
     * Candidates must not be empty. With a strict comparison, the first of the equal scores in
     * shuffled order wins.
     */
    private static int pickBestVertex(Board board, List<Integer> candidates) {
        int best = candidates.get(0);
        double bestScore = -1;
        // Randomize order so ties are broken randomly.
        List<Integer> shuffled = new ArrayList<>(candidates);
        Collections.shuffle(shuffled, RND);
        for (int vid : shuffled) {
            double score = BoardScorer.productionScore(board, vid);
            if (score > bestScore) { bestScore = score; best = vid; }
        }
        return best;
    }

    // ------------------------------------------------------------------ //
    // DISCARD (on 7)
    // ------------------------------------------------------------------ //

    /**
     * Discards the required number of cards, taking one at a time from the
     * most abundant resources first.
     */
    public static void doDiscard(Game game, Player p) {
        // The comparator reads toDiscard live, so each round ranks resources by what would remain
        // after the discards chosen so far.
        int must = game.discardRequiredFor(p.getId());
        // Greedy: discard most-abundant first.
        Map<Resource, Integer> toDiscard = new EnumMap<>(Resource.class);
        List<Resource> byAbundance = new ArrayList<>(Arrays.asList(Resource.values()));
        Comparator<Resource> mostLeft = new Comparator<Resource>() {
            @Override public int compare(Resource a, Resource b) {
                return (p.getResourceCount(b) - toDiscard.getOrDefault(b, 0))
                        - (p.getResourceCount(a) - toDiscard.getOrDefault(a, 0));
            }
        };
        // Iterate top-down until we have `must` discarded.
        int remaining = must;
        // Example: 5 of one resource, 3 of another, 3 to discard. Two rounds take the larger pile.
        // At the 3–3 tie the stable sort keeps that pile first, so all three come from it.
        while (remaining > 0) {
            boolean progressed = false;
            Collections.sort(byAbundance, mostLeft);
            for (Resource r : byAbundance) {
                int already = toDiscard.containsKey(r) ? toDiscard.get(r) : 0;
                if (p.getResourceCount(r) > already) {
                    toDiscard.put(r, already + 1);
                    remaining--;
                    progressed = true;
                    break;
                }
            }
            // Stops early when the hand is empty, so fewer than `must` cards may be handed to
            // discard.
            if (!progressed) break;
        }
        game.discard(p.getId(), toDiscard);
    }

    // ------------------------------------------------------------------ //
    // ROBBER
    // ------------------------------------------------------------------ //

    /** Moves the robber to the hex that hurts leading opponents most, avoiding our own buildings. */
    public static void doRobberMove(Game game, Player p) {
        Board board = game.getBoard();
        List<Integer> legal = game.legalRobberHexes();
        // The legal list must not be empty.
        int best = legal.get(0);
        // -Double.MAX_VALUE rather than Double.MIN_VALUE (which is positive), so a hex scored
        // negative by the -500 penalty can still win.
        double bestScore = -Double.MAX_VALUE;
        List<Integer> shuffled = new ArrayList<>(legal);
        Collections.shuffle(shuffled, RND);
        for (int hexId : shuffled) {
            Hex h = board.getHex(hexId);
            double score = 0;
            boolean touchesSelf = false;
            for (int vid : h.getVertexIds()) {
                Vertex v = board.getVertex(vid);
                // A negative owner id marks an empty vertex.
                if (v.getOwnerId() < 0) continue;
                if (v.getOwnerId() == p.getId()) { touchesSelf = true; continue; }
                Player owner = game.getPlayer(v.getOwnerId());
                // A city counts double, and the +1 keeps 0-VP owners from scoring zero. A city of
                // a 4-VP opponent on a 5-dot hex adds 2 * 5 * 5 = 50.
                int weight = v.getBuilding() == BuildingType.CITY ? 2 : 1;
                // Prefer big probability dots and leading opponents.
                score += weight * (owner.getVisibleVictoryPoints() + 1)
                       * h.getProbabilityDots();
            }
            // This is a penalty, not an exclusion: if every legal hex touches our own buildings,
            // one of them is still chosen.
            if (touchesSelf) score -= 500;
            if (score > bestScore) {
                bestScore = score; best = hexId;
            }
        }
        game.moveRobber(best);
    }

    /** Steals from the opponent with the best mix of victory points and hand size. */
    public static void doRobberSteal(Game game, Player p) {
        List<Integer> candidates = game.getRobberStealCandidates();
        // Candidates must not be empty; ties keep the earlier candidate.
        int best = candidates.get(0);
        double bestScore = -1;
        for (int pid : candidates) {
            Player victim = game.getPlayer(pid);
            // Victory points weigh triple: 4 VP with 2 cards scores 14 and beats 2 VP with 7 cards
            // at 13.
            double score = victim.getVisibleVictoryPoints() * 3
                         + victim.getTotalResourceCount();
            if (score > bestScore) { bestScore = score; best = pid; }
        }
        game.stealFrom(best);
    }

    /** Builds a free road at the most productive remaining site. */
    public static void doFreeRoad(Game game, Player p) {
        List<Integer> spots = game.legalRoadEdges(p);
        // With no legal edge, the free road is silently skipped.
        if (spots.isEmpty()) return;
        Board board = game.getBoard();
        int best = spots.get(0);
        double bestScore = -1;
        for (int eid : spots) {
            Edge e = board.getEdge(eid);
            int other = pickOtherVertex(e, board);
            double score = BoardScorer.productionScore(board, other);
            if (score > bestScore) { bestScore = score; best = eid; }
        }
        game.buildRoad(best);
    }

    // ------------------------------------------------------------------ //
    // TRADE evaluation
    // ------------------------------------------------------------------ //

    /**
     * Evaluates a trade proposal. AI accepts only if it progresses or at
     * least does not hurt the next strategic build target.
     */
    public static boolean evaluateTradeOffer(Game game, Player evaluator,
                                             Map<Resource, Integer> give,
                                             Map<Resource, Integer> receive) {
        // Check the evaluator holds what it would hand over.
        if (!evaluator.hasResources(receive)) return false;
        // Compute what the evaluator still needs for its strategic goal.
        Map<Resource, Integer> target = nextBuildTarget(game, evaluator);
        // Here `give` is what the evaluator would get and `receive` what it would hand over.
        // Without a target every resource is valued at 1 or 0.2.
        Map<Resource, Integer> missing =
            target != null ? shortfall(evaluator, target)
                           : Collections.emptyMap();
        double gain = 0, cost = 0;
        for (Map.Entry<Resource, Integer> e : give.entrySet()) {
            gain += valueOf(evaluator, e.getKey(), missing) * e.getValue();
        }
        for (Map.Entry<Resource, Integer> e : receive.entrySet()) {
            cost += valueOf(evaluator, e.getKey(), missing) * e.getValue();
        }
        // The tolerance accepts even trades: one missing resource (3) for three ordinary ones (3 *
        // 1) passes.
        return gain >= cost - 0.01;
    }

    private static double valueOf(Player p, Resource r,
                                  Map<Resource, Integer> missing) {
        // Needed resources are worth 3, any resource held more than 3 of is worth 0.2, and the
        // rest are worth 1. Giving away 2 of a resource held 5 times costs 0.4.
        if (missing.containsKey(r)) return 3;  // useful
        if (p.getResourceCount(r) > 3) return 0.2;  // already flush
        return 1;
    }

    // ------------------------------------------------------------------ //
    // MAIN TURN ACTION LOOP
    // ------------------------------------------------------------------ //

    /**
     * Plays the AI's full main-phase turn: picks a single next action.
     * Caller is responsible for looping until the phase ends.
     */
    public static void doTurnAction(Game game, Player p) {
        // Outside TURN_ACTIONS this does nothing. Each call performs at most one action, in the
        // priority order below.
        if (game.getState() != GameState.TURN_ACTIONS) return;

        // 1. Try to build a city if available and affordable.
        if (tryBuildCity(game, p)) return;

        // 2. Try to build a settlement/road that opens up production.
        if (tryBuildSettlement(game, p)) return;
        // Road Building is played only when a road cannot be paid for, so resources are spent
        // first when available.
        if (tryPlayRoadBuildingIfHelpful(game, p)) return;
        if (tryBuildRoad(game, p)) return;

        // 3. Play a knight if the robber blocks us or we can take the army.
        if (tryPlayKnightIfHelpful(game, p)) return;

        // 4. Dev cards and bank trades toward the strategic target.
        if (tryPlayYearOfPlenty(game, p)) return;
        if (tryPlayMonopoly(game, p)) return;
        if (tryBankTrade(game, p)) return;

        // 5. Buy a dev card if affordable.
        if (tryBuyDevCard(game, p)) return;

        // 6. Nothing meaningful — end turn.
        game.endTurn();
    }

    private static boolean tryBuildCity(Game game, Player p) {
        List<Integer> spots = game.legalCityVertices(p);
        if (spots.isEmpty()) return false;
        if (!p.hasResources(Game.cityCost())) return false;
        if (p.getCitiesLeft() <= 0) return false;
        int best = pickBestVertex(game.getBoard(), spots);
        game.buildCity(best);
        return true;
    }

    private static boolean tryBuildSettlement(Game game, Player p) {
        List<Integer> spots = game.legalSettlementVertices(p);
        if (spots.isEmpty()) return false;
        if (!p.hasResources(Game.settlementCost())) return false;
        if (p.getSettlementsLeft() <= 0) return false;
        int best = pickBestVertex(game.getBoard(), spots);
        game.buildSettlement(best);
        return true;
    }

    private static boolean tryBuildRoad(Game game, Player p) {
        if (!p.hasResources(Game.roadCost())) return false;
        if (p.getRoadsLeft() <= 0) return false;
        List<Integer> spots = game.legalRoadEdges(p);
        if (spots.isEmpty()) return false;
        // Prefer the road that most directly opens good territory.
        Board board = game.getBoard();
        int best = spots.get(0);
        double bestScore = -1;
        for (int eid : spots) {
            Edge e = board.getEdge(eid);
            int other = pickOtherVertex(e, board);
            double score = BoardScorer.productionScore(board, other);
            if (score > bestScore) { bestScore = score; best = eid; }
        }
        game.buildRoad(best);
        return true;
    }

    private static boolean tryPlayRoadBuildingIfHelpful(Game game, Player p) {
        if (!game.canPlayDevCard(p, DevelopmentCardType.ROAD_BUILDING)) return false;
        // Road Building is most valuable when we can't afford the road we
        // want to build anyway.
        if (p.hasResources(Game.roadCost())) return false;
        // The card is not played when there is nowhere to build or no roads left.
        if (game.legalRoadEdges(p).isEmpty()) return false;
        if (p.getRoadsLeft() <= 0) return false;
        game.playRoadBuilding();
        return true;
    }

    private static boolean tryPlayKnightIfHelpful(Game game, Player p) {
        if (!game.canPlayDevCard(p, DevelopmentCardType.KNIGHT)) return false;
        // Move robber off our settlements or chase largest army.
        Board board = game.getBoard();
        boolean robberOnOwnTile = false;
        Hex robberHex = board.getHex(board.getRobberHexId());
        if (robberHex != null) {
            for (int vid : robberHex.getVertexIds()) {
                Vertex v = board.getVertex(vid);
                if (v.getOwnerId() == p.getId()) { robberOnOwnTile = true; break; }
            }
        }
        Player armyHolder = game.getLargestArmyHolder();
        // A null holder also counts as not us; chasing begins once 2 knights have been played.
        boolean chasingLargestArmy =
            (armyHolder != p) && p.getKnightsPlayed() >= 2;
        if (!robberOnOwnTile && !chasingLargestArmy) return false;
        game.playKnight();
        return true;
    }

    private static boolean tryPlayYearOfPlenty(Game game, Player p) {
        if (!game.canPlayDevCard(p, DevelopmentCardType.YEAR_OF_PLENTY)) return false;
        Map<Resource, Integer> target = nextBuildTarget(game, p);
        if (target == null) return false;
        Map<Resource, Integer> missing = shortfall(p, target);
        if (missing.isEmpty()) return false;
        // Only worth it when at most two kinds are missing.
        if (missing.size() > 2) return false;
        // EnumMap iterates in enum declaration order. With one kind missing, r2 equals r1 and both
        // cards are that resource, so the bank must hold 2 of it.
        Iterator<Resource> it = missing.keySet().iterator();
        Resource r1 = it.next();
        Resource r2 = it.hasNext() ? it.next() : r1;
        if (game.getBankAmount(r1) < 1 || game.getBankAmount(r2) < (r1 == r2 ? 2 : 1)) return false;
        game.playYearOfPlenty(r1, r2);
        return true;
    }

    private static boolean tryPlayMonopoly(Game game, Player p) {
        if (!game.canPlayDevCard(p, DevelopmentCardType.MONOPOLY)) return false;
        // Choose the resource with the most weight in opposing hands.
        Resource best = null;
        // Starting at 3 means Monopoly is played only when opponents together hold at least 4 of a
        // resource; ties keep the earlier enum value.
        int bestTotal = 3;
        for (Resource r : Resource.values()) {
            int total = 0;
            for (Player other : game.getPlayers()) {
                if (other == p) continue;
                total += other.getResourceCount(r);
            }
            if (total > bestTotal) { bestTotal = total; best = r; }
        }
        if (best == null) return false;
        game.playMonopoly(best);
        return true;
    }

    private static boolean tryBankTrade(Game game, Player p) {
        Map<Resource, Integer> target = nextBuildTarget(game, p);
        if (target == null) return false;
        Map<Resource, Integer> missing = shortfall(p, target);
        if (missing.isEmpty()) return false;
        // Try to use 4:1 (or cheaper port) bank trades with excess resources.
        for (Map.Entry<Resource, Integer> need : missing.entrySet()) {
            Resource r = need.getKey();
            for (Resource g : Resource.values()) {
                if (g == r) continue;
                int rate = game.bestBankRateFor(p, g);
                // Cards the target itself needs are never traded away. At rate 4, holding 5 with 2
                // reserved leaves a surplus of 3, so no trade.
                int reserved = target.containsKey(g) ? target.get(g) : 0;
                int surplus = p.getResourceCount(g) - reserved;
                if (surplus >= rate) {
                    if (game.getBankAmount(r) > 0) {
                        // Only one trade per call; later calls continue toward the target.
                        game.tradeWithBank(g, r);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean tryBuyDevCard(Game game, Player p) {
        if (game.getDevDeckSize() <= 0) return false;
        if (!p.hasResources(Game.devCardCost())) return false;
        game.buyDevelopmentCard();
        return true;
    }

    // ------------------------------------------------------------------ //
    // NEXT BUILD TARGET — drives resource availability and trade decisions
    // ------------------------------------------------------------------ //

    /** Returns the next cost target (city, settlement, road, or dev card). */
    private static Map<Resource, Integer> nextBuildTarget(Game game, Player p) {
        // Priority is city, settlement, road, then dev card. The cost is returned even when
        // unaffordable, because it drives trades and Year of Plenty.
        if (!game.legalCityVertices(p).isEmpty() && p.getCitiesLeft() > 0) {
            return Game.cityCost();
        }
        if (!game.legalSettlementVertices(p).isEmpty()
                && p.getSettlementsLeft() > 0) {
            return Game.settlementCost();
        }
        if (p.getRoadsLeft() > 0
                && !game.legalRoadEdges(p).isEmpty()) {
            return Game.roadCost();
        }
        if (game.getDevDeckSize() > 0) {
            return Game.devCardCost();
        }
        return null;
    }

    /**
     * Only positive shortfalls are stored, so an empty map means the cost is affordable.
     */
    private static Map<Resource, Integer> shortfall(Player p,
                                                    Map<Resource, Integer> cost) {
        Map<Resource, Integer> missing = new EnumMap<>(Resource.class);
        for (Map.Entry<Resource, Integer> e : cost.entrySet()) {
            int need = e.getValue() - p.getResourceCount(e.getKey());
            if (need > 0) missing.put(e.getKey(), need);
        }
        return missing;
    }
}
