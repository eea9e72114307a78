/*
 * Runs one board game session as a state machine: each public action first checks the current
 * GameState, then changes the board, player hands and the shared bank, and moves to the next
 * state. Play begins with a snake-order setup round (settlement, then road, per player), then
 * loops through roll, optional discard and robber steps, turn actions, and end of turn. Building,
 * buying cards and awarding bonuses may call checkVictory, which switches to GAME_OVER. Every
 * change that modifies state ends with fireUpdate, so an attached listener can redraw; log and
 * update calls do nothing when no listener is set.
 */
package com.talvenix.game;

import com.talvenix.model.Board;
import com.talvenix.model.BoardGenerator;
import com.talvenix.model.BuildingType;
import com.talvenix.model.DevelopmentCardType;
import com.talvenix.model.Edge;
import com.talvenix.model.Hex;
import com.talvenix.model.Player;
import com.talvenix.model.PortType;
import com.talvenix.model.Resource;
import com.talvenix.model.Vertex;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Holds the whole mutable game; callers must follow the state order, since any action called in
 * the wrong state throws IllegalStateException.
 */
public class Game {

    /**
     * checkVictory compares each player's total points to this threshold with >=, so reaching
     * exactly 10 wins.
     */
    public static final int VICTORY_POINTS_TO_WIN = 10;
    /**
     * Starting stock for each resource in the bank; every payment is refunded into the bank and
     * every gain from dice, setup or cards is taken out of it.
     */
    public static final int BANK_RESOURCE_COUNT = 19;

    private final Board board;
    private final List<Player> players = new ArrayList<>();
    /**
     * One seeded Random is shared by board generation, the deck, every dice roll and every steal
     * draw.
     */
    private final Random rnd;
    private final DevelopmentDeck devDeck;
    /**
     * Tracks how many cards of each resource the bank still holds; getBankAmount treats a missing
     * entry as 0.
     */
    private final Map<Resource, Integer> bank = new EnumMap<>(Resource.class);

    private GameState state;
    /**
     * Index into players; since player ids are assigned 0, 1, 2... in list order, this equals the
     * current player's id.
     */
    private int currentPlayerIndex = 0;

    // Mise en place
    private final List<Integer> setupOrder = new ArrayList<>();
    /**
     * Counts roads placed during setup; it indexes setupOrder and reaching its size ends setup.
     */
    private int setupPointer = 0;
    /**
     * Stays -1 until the first setup settlement; the setup road must touch this vertex, so
     * legalSetupRoadEdges returns nothing before then.
     */
    private int lastSetupSettlementVertexId = -1;

    // Etat transitoire
    private Dice lastDice;
    /**
     * Ids of players who still owe a discard after a 7; the state stays AWAITING_DISCARD until
     * this list is empty.
     */
    private final List<Integer> playersNeedingDiscard = new ArrayList<>();
    /**
     * Players the current player may steal from after moving the robber, filled by moveRobber and
     * checked by stealFrom.
     */
    private final List<Integer> robberStealCandidates = new ArrayList<>();
    /**
     * Limits play to one development card per turn; endTurn resets it.
     */
    private boolean devCardPlayedThisTurn = false;
    /**
     * Roads still free under the road-building card; only meaningful while the state is
     * FREE_ROAD_BUILDING.
     */
    private int freeRoadsRemaining = 0;

    private GameListener listener;
    private Player winner;

    /**
     * Players get sequential ids starting at 0, so getPlayer(id) can index the list directly, and
     * the first player in setupOrder starts setup.
     */
    public Game(List<PlayerSetup> setups, long seed) {
        this.rnd = new Random(seed);
        this.board = BoardGenerator.generate(rnd);
        this.devDeck = new DevelopmentDeck(rnd);

        for (Resource r : Resource.values()) {
            bank.put(r, BANK_RESOURCE_COUNT);
        }

        int id = 0;
        for (PlayerSetup ps : setups) {
            players.add(new Player(id++, ps.name, ps.color, ps.ai));
        }

        // The forward pass and then the reverse pass make the last player place twice in a row and
        // the first player place last.
        for (int i = 0; i < players.size(); i++) setupOrder.add(i);
        for (int i = players.size() - 1; i >= 0; i--) setupOrder.add(i);

        state = GameState.SETUP_SETTLEMENT_1;
        currentPlayerIndex = setupOrder.get(0);
    }

    public void setListener(GameListener listener) { this.listener = listener; }
    private void log(String msg) { if (listener != null) listener.onLog(msg); }
    private void fireUpdate() { if (listener != null) listener.onUpdate(); }

    // -------- Accesseurs --------
    public Board getBoard() { return board; }
    public List<Player> getPlayers() { return players; }
    public Player getPlayer(int id) { return players.get(id); }
    public Player getCurrentPlayer() { return players.get(currentPlayerIndex); }
    public GameState getState() { return state; }
    public Dice getLastDice() { return lastDice; }
    public List<Integer> getPlayersNeedingDiscard() { return playersNeedingDiscard; }
    public List<Integer> getRobberStealCandidates() { return robberStealCandidates; }
    public int getFreeRoadsRemaining() { return freeRoadsRemaining; }
    public boolean isDevCardPlayedThisTurn() { return devCardPlayedThisTurn; }
    public Player getWinner() { return winner; }

    /**
     * Returns the first player flagged as holder, or null when no one holds the bonus.
     */
    public Player getLongestRoadHolder() {
        for (Player p : players) if (p.isHasLongestRoad()) return p;
        return null;
    }

    public Player getLargestArmyHolder() {
        for (Player p : players) if (p.isHasLargestArmy()) return p;
        return null;
    }

    public int getDevDeckSize() { return devDeck.size(); }
    /**
     * Returns 0 for a resource that has no bank entry rather than failing on unboxing.
     */
    public int getBankAmount(Resource r) { Integer v = bank.get(r); return v == null ? 0 : v; }

    // -------- Couts --------
    public static Map<Resource, Integer> roadCost() {
        Map<Resource, Integer> m = new EnumMap<>(Resource.class);
        m.put(Resource.BRICK, 1); m.put(Resource.LUMBER, 1);
        return m;
    }
    public static Map<Resource, Integer> settlementCost() {
        Map<Resource, Integer> m = new EnumMap<>(Resource.class);
        m.put(Resource.BRICK, 1); m.put(Resource.LUMBER, 1);
        m.put(Resource.WOOL, 1); m.put(Resource.GRAIN, 1);
        return m;
    }
    public static Map<Resource, Integer> cityCost() {
        Map<Resource, Integer> m = new EnumMap<>(Resource.class);
        m.put(Resource.ORE, 3); m.put(Resource.GRAIN, 2);
        return m;
    }
    public static Map<Resource, Integer> devCardCost() {
        Map<Resource, Integer> m = new EnumMap<>(Resource.class);
        m.put(Resource.ORE, 1); m.put(Resource.WOOL, 1); m.put(Resource.GRAIN, 1);
        return m;
    }

    // =========================================================
    // Mise en place
    // =========================================================

    public List<Integer> legalSetupSettlementVertices() {
        List<Integer> result = new ArrayList<>();
        for (Integer vid : board.getVertices().keySet()) {
            if (board.isVertexAvailableForSettlement(vid)) result.add(vid);
        }
        return result;
    }

    public List<Integer> legalSetupRoadEdges() {
        List<Integer> result = new ArrayList<>();
        // Before any setup settlement exists there is no anchor vertex, so the list is empty.
        if (lastSetupSettlementVertexId < 0) return result;
        Vertex v = board.getVertex(lastSetupSettlementVertexId);
        // Only free edges touching the settlement just placed qualify, so the setup road always
        // joins that settlement.
        for (Integer eid : v.getAdjacentEdgeIds()) {
            Edge e = board.getEdge(eid);
            if (e.isFree()) result.add(eid);
        }
        return result;
    }

    /**
     * Places a setup settlement for the current player at no cost and then moves to the matching
     * road state.
     */
    public void placeSetupSettlement(int vertexId) {
        if (state != GameState.SETUP_SETTLEMENT_1 && state != GameState.SETUP_SETTLEMENT_2) {
            throw new IllegalStateException("Ce n'est pas le moment de placer une colonie de départ");
        }
        if (!board.isVertexAvailableForSettlement(vertexId)) {
            throw new IllegalArgumentException("Emplacement invalide");
        }
        Player p = getCurrentPlayer();
        Vertex v = board.getVertex(vertexId);
        v.setBuilding(BuildingType.SETTLEMENT);
        v.setOwnerId(p.getId());
        p.setSettlementsLeft(p.getSettlementsLeft() - 1);
        // Remembered so placeSetupRoad and legalSetupRoadEdges can require the road to touch this
        // settlement.
        lastSetupSettlementVertexId = vertexId;

        // Au deuxieme tour : le joueur recoit les ressources adjacentes
        if (state == GameState.SETUP_SETTLEMENT_2) {
            for (Integer hexId : v.getAdjacentHexIds()) {
                Hex h = board.getHex(hexId);
                if (h.getTerrain().producesResource()) {
                    p.addResource(h.getTerrain().getResource(), 1);
                    bank.put(h.getTerrain().getResource(),
                            getBankAmount(h.getTerrain().getResource()) - 1);
                }
            }
            log(p.getName() + " place sa 2e colonie et reçoit ses ressources de départ.");
        } else {
            log(p.getName() + " place sa 1ère colonie.");
        }

        state = (state == GameState.SETUP_SETTLEMENT_1)
                ? GameState.SETUP_ROAD_1 : GameState.SETUP_ROAD_2;
        fireUpdate();
    }

    /**
     * Places a setup road, then moves to the next player in snake order and picks that player's
     * settlement round.
     */
    public void placeSetupRoad(int edgeId) {
        if (state != GameState.SETUP_ROAD_1 && state != GameState.SETUP_ROAD_2) {
            throw new IllegalStateException("Ce n'est pas le moment de placer une route de départ");
        }
        Edge e = board.getEdge(edgeId);
        // The road must be free and must share a vertex with the settlement this player just
        // placed.
        if (e == null || !e.isFree() || !e.hasVertex(lastSetupSettlementVertexId)) {
            throw new IllegalArgumentException("Route invalide");
        }
        Player p = getCurrentPlayer();
        e.setRoadOwnerId(p.getId());
        p.setRoadsLeft(p.getRoadsLeft() - 1);
        log(p.getName() + " place sa route de départ.");

        boolean wasRound1 = (state == GameState.SETUP_ROAD_1);

        // Each road finishes one player's setup turn, so the pointer moves forward once per road.
        setupPointer++;
        if (setupPointer >= setupOrder.size()) {
            // Fin de la mise en place
            state = GameState.AWAITING_ROLL;
            // After the reverse pass, the player at setupOrder[0] takes the first real turn.
            currentPlayerIndex = setupOrder.get(0);
            log("Fin de la mise en place. " + getCurrentPlayer().getName()
                    + " commence la partie !");
        } else {
            currentPlayerIndex = setupOrder.get(setupPointer);
            // Determiner l'etat suivant selon la position dans l'ordre
            state = wasRound1 ? GameState.SETUP_SETTLEMENT_1 : GameState.SETUP_SETTLEMENT_2;
            // Si on vient de dépasser le pic (max setupPointer == players.size() au premier round)
            if (wasRound1 && setupPointer >= players.size()) {
                state = GameState.SETUP_SETTLEMENT_2;
            }
        }
        fireUpdate();
    }

    // =========================================================
    // Tour de jeu : lancer de des
    // =========================================================

    public Dice rollDice() {
        if (state != GameState.AWAITING_ROLL) {
            throw new IllegalStateException("Ce n'est pas le moment de lancer les dés");
        }
        Dice d = new Dice(rnd);
        lastDice = d;
        log(getCurrentPlayer().getName() + " lance les dés : "
                + d.getDie1() + " + " + d.getDie2() + " = " + d.getSum());

        if (d.getSum() == 7) {
            playersNeedingDiscard.clear();
            for (Player p : players) {
                // Only hands above 7 cards owe a discard of half, rounded down: 9 cards owe 4, and
                // 7 cards owe nothing.
                int must = p.getTotalResourceCount() > 7 ? p.getTotalResourceCount() / 2 : 0;
                if (must > 0) playersNeedingDiscard.add(p.getId());
            }
            // With no discards owed, the discard step is skipped and play goes straight to moving
            // the robber.
            if (playersNeedingDiscard.isEmpty()) {
                state = GameState.AWAITING_ROBBER_MOVE;
            } else {
                state = GameState.AWAITING_DISCARD;
            }
        } else {
            distributeResources(d.getSum());
            state = GameState.TURN_ACTIONS;
        }
        fireUpdate();
        return d;
    }

    /**
     * Pays out every hex showing the rolled number that is free of the robber, in three passes:
     * collect demand, cancel any resource the bank cannot fully cover, then pay.
     */
    private void distributeResources(int rolled) {
        // 1. Calcul du total demande par ressource (pour appliquer la regle de rareté)
        Map<Resource, Integer> demandPerResource = new EnumMap<>(Resource.class);
        Map<Integer, Map<Resource, Integer>> gainByPlayer = new HashMap<>();

        for (Hex h : board.getHexes()) {
            // Hexes with a different number or with the robber on them produce nothing this roll.
            if (h.getNumberToken() != rolled || h.isHasRobber()) continue;
            if (!h.getTerrain().producesResource()) continue;
            Resource res = h.getTerrain().getResource();
            for (Integer vid : h.getVertexIds()) {
                Vertex v = board.getVertex(vid);
                // Vertices without an owner (id below 0) hold no building and are skipped.
                if (v.getOwnerId() < 0) continue;
                // A city yields 2 cards and a settlement 1; demand and each player's gain are
                // added up separately.
                int amount = (v.getBuilding() == BuildingType.CITY) ? 2 : 1;
                demandPerResource.put(res, (demandPerResource.get(res) == null ? 0 : demandPerResource.get(res)) + amount);
                Map<Resource, Integer> g = gainByPlayer.get(v.getOwnerId());
                if (g == null) { g = new EnumMap<>(Resource.class); gainByPlayer.put(v.getOwnerId(), g); }
                g.put(res, (g.get(res) == null ? 0 : g.get(res)) + amount);
            }
        }

        // 2. Si demande > stock banque pour une ressource, personne ne recoit
        for (Map.Entry<Resource, Integer> d : demandPerResource.entrySet()) {
            // Shortage is judged per resource across all players: with 2 ore in the bank and a
            // city plus a settlement on an ore hex, demand is 3 > 2, so nobody gets ore.
            if (d.getValue() > getBankAmount(d.getKey())) {
                log("Stock de " + d.getKey().getDisplayName()
                        + " insuffisant en banque : personne ne reçoit cette ressource ce tour-ci.");
                // Retirer cette ressource de tous les joueurs
                for (Map<Resource, Integer> g : gainByPlayer.values()) g.remove(d.getKey());
            }
        }

        // 3. Distribution effective
        for (Map.Entry<Integer, Map<Resource, Integer>> entry : gainByPlayer.entrySet()) {
            Player p = getPlayer(entry.getKey());
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<Resource, Integer> re : entry.getValue().entrySet()) {
                p.addResource(re.getKey(), re.getValue());
                bank.put(re.getKey(), getBankAmount(re.getKey()) - re.getValue());
                if (sb.length() > 0) sb.append(", ");
                sb.append(re.getValue()).append(" ").append(re.getKey().getDisplayName());
            }
            if (sb.length() > 0) {
                log(p.getName() + " reçoit " + sb + ".");
            }
        }
    }

    // -------- Defausse et voleur --------

    public int discardRequiredFor(int playerId) {
        return getPlayer(playerId).getTotalResourceCount() / 2;
    }

    /**
     * Takes one listed player's discard, which must total exactly the required count and be fully
     * held, returns the cards to the bank, and moves on to the robber after the last discard.
     */
    public void discard(int playerId, Map<Resource, Integer> toDiscard) {
        if (state != GameState.AWAITING_DISCARD) {
            throw new IllegalStateException("Aucune défausse attendue");
        }
        if (!playersNeedingDiscard.contains(playerId)) {
            throw new IllegalArgumentException("Ce joueur n'a pas à défausser");
        }
        int total = 0;
        for (int v : toDiscard.values()) total += v;
        if (total != discardRequiredFor(playerId)) {
            throw new IllegalArgumentException("Nombre de cartes à défausser incorrect");
        }
        Player p = getPlayer(playerId);
        if (!p.hasResources(toDiscard)) {
            throw new IllegalArgumentException("Ressources insuffisantes pour cette défausse");
        }
        p.payResources(toDiscard);
        for (Map.Entry<Resource, Integer> e : toDiscard.entrySet()) {
            bank.put(e.getKey(), getBankAmount(e.getKey()) + e.getValue());
        }
        log(p.getName() + " défausse " + total + " carte(s).");
        // Removing by Integer.valueOf removes the id as an element rather than by position.
        playersNeedingDiscard.remove(Integer.valueOf(playerId));
        if (playersNeedingDiscard.isEmpty()) {
            state = GameState.AWAITING_ROBBER_MOVE;
        }
        fireUpdate();
    }

    /**
     * Every hex except the one holding the robber is offered, since the robber must move.
     */
    public List<Integer> legalRobberHexes() {
        List<Integer> result = new ArrayList<>();
        for (Hex h : board.getHexes()) {
            if (h.getId() == board.getRobberHexId()) continue;
            result.add(h.getId());
        }
        return result;
    }

    /**
     * Moves the robber, then works out who can be robbed: opponents with a building next to the
     * hex and at least one card.
     */
    public void moveRobber(int hexId) {
        if (state != GameState.AWAITING_ROBBER_MOVE) {
            throw new IllegalStateException("Ce n'est pas le moment de déplacer le voleur");
        }
        if (hexId == board.getRobberHexId()) {
            throw new IllegalArgumentException("Le voleur doit changer d'hexagone");
        }
        board.setRobberHexId(hexId);
        Player current = getCurrentPlayer();
        log(current.getName() + " déplace le voleur.");

        // Determiner les cibles de vol adjacentes
        robberStealCandidates.clear();
        for (Integer pid : board.playersAdjacentToHex(hexId)) {
            // The mover is never a candidate, even if they own a building on that hex.
            if (pid == current.getId()) continue;
            if (getPlayer(pid).getTotalResourceCount() > 0) {
                robberStealCandidates.add(pid);
            }
        }
        // With no one to rob, play goes straight back to turn actions.
        if (robberStealCandidates.isEmpty()) {
            state = GameState.TURN_ACTIONS;
        } else {
            state = GameState.AWAITING_ROBBER_STEAL;
        }
        fireUpdate();
    }

    /**
     * Steals one random card from a listed victim and returns to turn actions.
     */
    public void stealFrom(int victimId) {
        if (state != GameState.AWAITING_ROBBER_STEAL) {
            throw new IllegalStateException("Aucun vol attendu");
        }
        if (!robberStealCandidates.contains(victimId)) {
            throw new IllegalArgumentException("Cible de vol invalide");
        }
        Player thief = getCurrentPlayer();
        Player victim = getPlayer(victimId);

        // Selection aleatoire d'une carte parmi les ressources de la victime
        List<Resource> pool = new ArrayList<>();
        // The pool lists every card the victim holds, so each card is equally likely: with 3 brick
        // and 1 ore, brick is taken 3 times in 4.
        for (Resource r : Resource.values()) {
            for (int i = 0; i < victim.getResourceCount(r); i++) pool.add(r);
        }
        if (!pool.isEmpty()) {
            Resource stolen = pool.get(rnd.nextInt(pool.size()));
            // The card passes directly from player to player; the bank is not involved.
            victim.addResource(stolen, -1);
            thief.addResource(stolen, 1);
            log(thief.getName() + " vole une carte à " + victim.getName() + ".");
        }
        state = GameState.TURN_ACTIONS;
        fireUpdate();
    }

    // =========================================================
    // Actions du tour
    // =========================================================

    public boolean canAffordRoad(Player p) { return p.hasResources(roadCost()) && p.getRoadsLeft() > 0; }

    /**
     * Lists every free edge that touches the player's buildings or roads, using the same rule
     * buildRoad enforces.
     */
    public List<Integer> legalRoadEdges(Player p) {
        List<Integer> result = new ArrayList<>();
        for (Edge e : board.getEdges().values()) {
            if (!e.isFree()) continue;
            // La route doit se connecter a une route ou un batiment du joueur
            if (edgeConnectsToPlayer(e, p.getId())) {
                result.add(e.getId());
            }
        }
        return result;
    }

    /**
     * True if either endpoint carries the player's building, or any edge meeting either endpoint
     * carries the player's road.
     */
    private boolean edgeConnectsToPlayer(Edge e, int playerId) {
        Vertex v1 = board.getVertex(e.getVertex1Id());
        Vertex v2 = board.getVertex(e.getVertex2Id());
        if (v1.getOwnerId() == playerId || v2.getOwnerId() == playerId) return true;
        for (Integer adjEdgeId : v1.getAdjacentEdgeIds()) {
            Edge ae = board.getEdge(adjEdgeId);
            if (ae.getRoadOwnerId() == playerId) return true;
        }
        for (Integer adjEdgeId : v2.getAdjacentEdgeIds()) {
            Edge ae = board.getEdge(adjEdgeId);
            if (ae.getRoadOwnerId() == playerId) return true;
        }
        return false;
    }

    /**
     * Builds a paid road during turn actions, or a free one while FREE_ROAD_BUILDING is active;
     * both need a free edge connected to the player and a road piece left.
     */
    public void buildRoad(int edgeId) {
        boolean free = (state == GameState.FREE_ROAD_BUILDING);
        if (state != GameState.TURN_ACTIONS && !free) {
            throw new IllegalStateException("Ce n'est pas le moment de construire une route");
        }
        Player p = getCurrentPlayer();
        Edge e = board.getEdge(edgeId);
        if (e == null || !e.isFree()) throw new IllegalArgumentException("Route invalide");
        if (!edgeConnectsToPlayer(e, p.getId())) {
            throw new IllegalArgumentException("La route doit être connectée à votre réseau");
        }
        if (p.getRoadsLeft() <= 0) {
            throw new IllegalArgumentException("Plus de route disponible");
        }
        // Free roads skip the cost check and payment; paid roads send their cost to the bank.
        if (!free) {
            if (!p.hasResources(roadCost())) throw new IllegalArgumentException("Ressources insuffisantes");
            p.payResources(roadCost());
            refundToBank(roadCost());
        }
        e.setRoadOwnerId(p.getId());
        p.setRoadsLeft(p.getRoadsLeft() - 1);
        log(p.getName() + " construit une route.");

        if (free) {
            freeRoadsRemaining--;
            // Free building ends early when no pieces or legal edges remain, so the state cannot
            // get stuck in FREE_ROAD_BUILDING.
            if (freeRoadsRemaining <= 0 || legalRoadEdges(p).isEmpty()) {
                state = GameState.TURN_ACTIONS;
            }
        }
        // Road lengths are recomputed for every player after each road, since a new road can
        // change the bonus holder.
        updateLongestRoad();
        fireUpdate();
    }

    /**
     * A settlement spot must pass the board availability rule and touch an edge carrying one of
     * the player's roads.
     */
    public List<Integer> legalSettlementVertices(Player p) {
        List<Integer> result = new ArrayList<>();
        for (Integer vid : board.getVertices().keySet()) {
            if (!board.isVertexAvailableForSettlement(vid)) continue;
            Vertex v = board.getVertex(vid);
            boolean connected = false;
            for (Integer eid : v.getAdjacentEdgeIds()) {
                Edge e = board.getEdge(eid);
                if (e.getRoadOwnerId() == p.getId()) { connected = true; break; }
            }
            if (connected) result.add(vid);
        }
        return result;
    }

    /**
     * Checks are done in order (state, spot, road connection, pieces, cost), and nothing is paid
     * until all of them pass.
     */
    public void buildSettlement(int vertexId) {
        if (state != GameState.TURN_ACTIONS) {
            throw new IllegalStateException("Ce n'est pas le moment de construire une colonie");
        }
        Player p = getCurrentPlayer();
        if (!board.isVertexAvailableForSettlement(vertexId)) {
            throw new IllegalArgumentException("Emplacement invalide");
        }
        Vertex v = board.getVertex(vertexId);
        boolean connected = false;
        for (Integer eid : v.getAdjacentEdgeIds()) {
            Edge e = board.getEdge(eid);
            if (e.getRoadOwnerId() == p.getId()) { connected = true; break; }
        }
        if (!connected) throw new IllegalArgumentException("La colonie doit être reliée à une de vos routes");
        if (p.getSettlementsLeft() <= 0) throw new IllegalArgumentException("Plus de colonie disponible");
        if (!p.hasResources(settlementCost())) throw new IllegalArgumentException("Ressources insuffisantes");

        p.payResources(settlementCost());
        refundToBank(settlementCost());
        v.setBuilding(BuildingType.SETTLEMENT);
        v.setOwnerId(p.getId());
        p.setSettlementsLeft(p.getSettlementsLeft() - 1);

        log(p.getName() + " construit une colonie.");
        updateLongestRoad(); // peut briser la route la plus longue d'un adversaire
        checkVictory(p);
        fireUpdate();
    }

    /**
     * Only the player's own settlements can be upgraded.
     */
    public List<Integer> legalCityVertices(Player p) {
        List<Integer> result = new ArrayList<>();
        for (Vertex v : board.getVertices().values()) {
            if (v.getOwnerId() == p.getId() && v.getBuilding() == BuildingType.SETTLEMENT) {
                result.add(v.getId());
            }
        }
        return result;
    }

    public void buildCity(int vertexId) {
        if (state != GameState.TURN_ACTIONS) {
            throw new IllegalStateException("Ce n'est pas le moment de construire une ville");
        }
        Player p = getCurrentPlayer();
        Vertex v = board.getVertex(vertexId);
        if (v == null || v.getOwnerId() != p.getId() || v.getBuilding() != BuildingType.SETTLEMENT) {
            throw new IllegalArgumentException("Emplacement invalide pour une ville");
        }
        if (p.getCitiesLeft() <= 0) throw new IllegalArgumentException("Plus de ville disponible");
        if (!p.hasResources(cityCost())) throw new IllegalArgumentException("Ressources insuffisantes");

        p.payResources(cityCost());
        refundToBank(cityCost());
        v.setBuilding(BuildingType.CITY);
        p.setCitiesLeft(p.getCitiesLeft() - 1);
        // A city replaces a settlement, so that settlement piece returns to the player's supply.
        p.setSettlementsLeft(p.getSettlementsLeft() + 1);
        log(p.getName() + " construit une ville.");
        checkVictory(p);
        fireUpdate();
    }

    /**
     * Puts paid costs back into the bank stock, so bank totals stay matched to the cards in play.
     */
    private void refundToBank(Map<Resource, Integer> cost) {
        for (Map.Entry<Resource, Integer> e : cost.entrySet()) {
            bank.put(e.getKey(), getBankAmount(e.getKey()) + e.getValue());
        }
    }

    // -------- Cartes developpement --------

    public void buyDevelopmentCard() {
        if (state != GameState.TURN_ACTIONS) {
            throw new IllegalStateException("Ce n'est pas le moment d'acheter une carte");
        }
        Player p = getCurrentPlayer();
        if (devDeck.isEmpty()) throw new IllegalArgumentException("Pioche de cartes développement épuisée");
        if (!p.hasResources(devCardCost())) throw new IllegalArgumentException("Ressources insuffisantes");
        p.payResources(devCardCost());
        refundToBank(devCardCost());
        DevelopmentCardType card = devDeck.draw();
        p.getDevelopmentCards().add(card);
        // Recording the purchase is what stops canPlayDevCard from allowing this card on the turn
        // it was bought.
        p.getCardsBoughtThisTurn().add(card);
        log(p.getName() + " achète une carte développement.");
        if (card == DevelopmentCardType.VICTORY_POINT) {
            checkVictory(p);
        }
        fireUpdate();
    }

    /**
     * A card is playable only in TURN_ACTIONS, only if no card was played this turn, never for
     * victory points, and only if a copy bought on an earlier turn exists: owning 2 knights with 1
     * bought this turn leaves 1 playable.
     */
    public boolean canPlayDevCard(Player p, DevelopmentCardType type) {
        if (state != GameState.TURN_ACTIONS) return false;
        if (devCardPlayedThisTurn) return false;
        if (type == DevelopmentCardType.VICTORY_POINT) return false;
        // Comptage : carte possedee dont aucune n'a ete achetee ce tour-ci
        int owned = p.countDevCard(type);
        int boughtThisTurn = 0;
        for (DevelopmentCardType t : p.getCardsBoughtThisTurn()) {
            if (t == type) boughtThisTurn++;
        }
        return (owned - boughtThisTurn) > 0;
    }

    /**
     * Playing a knight sends play back to AWAITING_ROBBER_MOVE, so the robber move and steal steps
     * follow, after which play returns to turn actions.
     */
    public void playKnight() {
        Player p = getCurrentPlayer();
        if (!canPlayDevCard(p, DevelopmentCardType.KNIGHT)) {
            throw new IllegalArgumentException("Impossible de jouer un chevalier maintenant");
        }
        consumeDevCard(p, DevelopmentCardType.KNIGHT);
        p.incrementKnightsPlayed();
        devCardPlayedThisTurn = true;
        log(p.getName() + " joue un Chevalier.");
        state = GameState.AWAITING_ROBBER_MOVE;
        updateLargestArmy();
        fireUpdate();
    }

    public void playRoadBuilding() {
        Player p = getCurrentPlayer();
        if (!canPlayDevCard(p, DevelopmentCardType.ROAD_BUILDING)) {
            throw new IllegalArgumentException("Impossible de jouer cette carte maintenant");
        }
        consumeDevCard(p, DevelopmentCardType.ROAD_BUILDING);
        devCardPlayedThisTurn = true;
        log(p.getName() + " joue Construction de route.");
        // Capped by the road pieces left: with 1 road left, only one free road is granted.
        freeRoadsRemaining = Math.min(2, p.getRoadsLeft());
        // If nothing can be built, the card is still used up and the state stays TURN_ACTIONS.
        if (freeRoadsRemaining > 0 && !legalRoadEdges(p).isEmpty()) {
            state = GameState.FREE_ROAD_BUILDING;
        } else {
            log("Aucune route disponible à construire.");
        }
        fireUpdate();
    }

    public void playYearOfPlenty(Resource r1, Resource r2) {
        Player p = getCurrentPlayer();
        if (!canPlayDevCard(p, DevelopmentCardType.YEAR_OF_PLENTY)) {
            throw new IllegalArgumentException("Impossible de jouer cette carte maintenant");
        }
        // Taking the same resource twice requires the bank to hold at least 2 of it, and the check
        // happens before the card is used up.
        if (getBankAmount(r1) < 1 || getBankAmount(r2) < (r1 == r2 ? 2 : 1)) {
            throw new IllegalArgumentException("Banque épuisée pour cette ressource");
        }
        consumeDevCard(p, DevelopmentCardType.YEAR_OF_PLENTY);
        devCardPlayedThisTurn = true;
        p.addResource(r1, 1);
        bank.put(r1, getBankAmount(r1) - 1);
        p.addResource(r2, 1);
        bank.put(r2, getBankAmount(r2) - 1);
        log(p.getName() + " joue Année d'abondance et reçoit "
                + r1.getDisplayName() + " + " + r2.getDisplayName() + ".");
        fireUpdate();
    }

    /**
     * Moves every card of the named resource from each opponent to the player; the bank does not
     * change.
     */
    public void playMonopoly(Resource r) {
        Player p = getCurrentPlayer();
        if (!canPlayDevCard(p, DevelopmentCardType.MONOPOLY)) {
            throw new IllegalArgumentException("Impossible de jouer cette carte maintenant");
        }
        consumeDevCard(p, DevelopmentCardType.MONOPOLY);
        devCardPlayedThisTurn = true;
        int total = 0;
        for (Player other : players) {
            if (other == p) continue;
            int n = other.getResourceCount(r);
            if (n > 0) {
                other.addResource(r, -n);
                p.addResource(r, n);
                total += n;
            }
        }
        log(p.getName() + " joue Monopole sur " + r.getDisplayName()
                + " et récupère " + total + " carte(s).");
        fireUpdate();
    }

    /**
     * List.remove(Object) takes out one matching card, so one copy is consumed even when several
     * are held.
     */
    private void consumeDevCard(Player p, DevelopmentCardType type) {
        p.getDevelopmentCards().remove(type);
        p.getPlayedDevelopmentCards().add(type);
    }

    // -------- Echanges --------

    public int bestBankRateFor(Player p, Resource r) {
        int rate = 4;
        for (Vertex v : board.getVertices().values()) {
            if (v.getOwnerId() != p.getId() || v.getPort() == null) continue;
            PortType pt = v.getPort();
            if (pt.isGeneric()) {
                if (rate > 3) rate = 3;
            } else if (pt.getResource() == r) {
                rate = 2;
            }
        }
        return rate;
    }

    /**
     * Trades at the best rate the player has for the resource given, and needs at least one card
     * of the wanted resource in the bank.
     */
    public void tradeWithBank(Resource give, Resource receive) {
        if (state != GameState.TURN_ACTIONS) {
            throw new IllegalStateException("Ce n'est pas le moment d'échanger");
        }
        if (give == receive) throw new IllegalArgumentException("Ressources identiques");
        Player p = getCurrentPlayer();
        int rate = bestBankRateFor(p, give);
        if (p.getResourceCount(give) < rate) {
            throw new IllegalArgumentException("Ressources insuffisantes pour cet échange");
        }
        if (getBankAmount(receive) < 1) {
            throw new IllegalArgumentException("Banque épuisée pour cette ressource");
        }
        p.addResource(give, -rate);
        bank.put(give, getBankAmount(give) + rate);
        p.addResource(receive, 1);
        bank.put(receive, getBankAmount(receive) - 1);
        log(p.getName() + " échange " + rate + " " + give.getDisplayName()
                + " contre 1 " + receive.getDisplayName() + " (banque).");
        fireUpdate();
    }

    /**
     * Swaps cards directly between two players after checking each can pay their side; the bank is
     * not involved.
     */
    public void executePlayerTrade(Player from, Player to,
                                   Map<Resource, Integer> give, Map<Resource, Integer> receive) {
        if (state != GameState.TURN_ACTIONS) {
            throw new IllegalStateException("Ce n'est pas le moment d'échanger");
        }
        if (!from.hasResources(give)) {
            throw new IllegalArgumentException(from.getName() + " n'a pas assez de ressources");
        }
        if (!to.hasResources(receive)) {
            throw new IllegalArgumentException(to.getName() + " n'a pas assez de ressources");
        }
        from.payResources(give);
        to.payResources(receive);
        for (Map.Entry<Resource, Integer> e : give.entrySet()) to.addResource(e.getKey(), e.getValue());
        for (Map.Entry<Resource, Integer> e : receive.entrySet()) from.addResource(e.getKey(), e.getValue());
        log(from.getName() + " échange avec " + to.getName() + ".");
        fireUpdate();
    }

    // -------- Fin de tour --------

    public void endTurn() {
        if (state != GameState.TURN_ACTIONS) {
            throw new IllegalStateException("Impossible de terminer le tour maintenant");
        }
        Player p = getCurrentPlayer();
        // Clearing purchases lets cards bought this turn be played on the player's next turn.
        p.clearCardsBoughtThisTurn();
        devCardPlayedThisTurn = false;
        // Turns pass in plain list order, wrapping from the last player back to 0.
        currentPlayerIndex = (currentPlayerIndex + 1) % players.size();
        state = GameState.AWAITING_ROLL;
        log("Au tour de " + getCurrentPlayer().getName() + ".");
        fireUpdate();
    }

    // -------- Victoire --------

    private void checkVictory(Player p) {
        if (state == GameState.GAME_OVER) return;
        if (p.getTotalVictoryPoints() >= VICTORY_POINTS_TO_WIN) {
            winner = p;
            state = GameState.GAME_OVER;
            log(p.getName() + " remporte la partie avec "
                    + p.getTotalVictoryPoints() + " points de victoire !");
            if (listener != null) listener.onGameOver(p);
        }
    }

    // -------- Bonus route la plus longue / plus grande armee --------

    private void updateLongestRoad() {
        int bestLen = 0;
        List<Player> leaders = new ArrayList<>();
        for (Player p : players) {
            int len = LongestRoadCalculator.compute(board, p.getId());
            p.setLongestRoadLength(len);
            if (len > bestLen) {
                bestLen = len; leaders.clear(); leaders.add(p);
            } else if (len == bestLen && len > 0) {
                leaders.add(p);
            }
        }
        Player current = getLongestRoadHolder();
        // If the best length drops below 5, such as after a settlement cuts a road, the holder
        // loses the bonus and no one gets it.
        if (bestLen < 5) {
            if (current != null) current.setHasLongestRoad(false);
            return;
        }
        if (leaders.size() == 1) {
            Player newHolder = leaders.get(0);
            if (current != newHolder) {
                if (current != null) current.setHasLongestRoad(false);
                newHolder.setHasLongestRoad(true);
                log(newHolder.getName() + " obtient la Route la plus longue ("
                        + bestLen + " segments).");
                checkVictory(newHolder);
            }
        } else {
            // choix d'egalite : garder le detenteur actuel s'il est parmi les leaders
            if (current != null && !leaders.contains(current)) {
                current.setHasLongestRoad(false);
            }
        }
    }

    /**
     * Only a player with at least 3 knights played who strictly beats the current holder's count
     * takes over: a holder at 3 loses the bonus to a player reaching 4, but not to one who ties at
     * 3.
     */
    private void updateLargestArmy() {
        Player current = getLargestArmyHolder();
        // en cas d'egalite, le detenteur actuel conserve le bonus
        Player best = current;
        int bestCount = current != null ? current.getKnightsPlayed() : 0;
        for (Player p : players) {
            if (p.getKnightsPlayed() >= 3 && p.getKnightsPlayed() > bestCount) {
                bestCount = p.getKnightsPlayed();
                best = p;
            }
        }
        if (best != null && best != current) {
            if (current != null) current.setHasLargestArmy(false);
            best.setHasLargestArmy(true);
            log(best.getName() + " obtient la Plus grande armée ("
                    + bestCount + " chevaliers).");
            checkVictory(best);
        }
    }

    /**
     * True in any of the four setup states, including both road placements.
     */
    public boolean isSetupPhase() {
        return state == GameState.SETUP_SETTLEMENT_1 || state == GameState.SETUP_ROAD_1
                || state == GameState.SETUP_SETTLEMENT_2 || state == GameState.SETUP_ROAD_2;
    }
}
