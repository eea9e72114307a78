/*
 * Holds one player's state: a count per resource, development cards in hand, bought this turn and
 * played, remaining pieces, knights played, road length and the two bonus flags. Resource changes
 * go through addResource, which keeps each count at zero or more. Costs are checked with
 * hasResources and paid with payResources. Victory points are computed from pieces used, bonus
 * flags and Victory Point cards rather than stored.
 */
package com.talvenix.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Joueur humain ou IA. Conserve son inventaire de ressources, ses cartes
 * «Développement», ses pièces restantes et ses points de victoire
 * (constructions, plus grande armée, plus longue route, cartes Point de Victoire).
 */
public class Player {

    /**
     * Piece limits; victory points count how many pieces have been taken from these stocks.
     */
    public static final int MAX_SETTLEMENTS = 5;
    public static final int MAX_CITIES = 4;
    public static final int MAX_ROADS = 15;

    private final int id;
    private String name;
    private final PlayerColor color;
    private final boolean ai;

    /**
     * The constructor seeds 0 for every resource, so each key is present from the start.
     */
    private final Map<Resource, Integer> resources = new EnumMap<>(Resource.class);
    private final List<DevelopmentCardType> developmentCards = new ArrayList<>();
    private final List<DevelopmentCardType> cardsBoughtThisTurn = new ArrayList<>();
    private final List<DevelopmentCardType> playedDevelopmentCards = new ArrayList<>();

    private int settlementsLeft = MAX_SETTLEMENTS;
    private int citiesLeft = MAX_CITIES;
    private int roadsLeft = MAX_ROADS;

    private int knightsPlayed = 0;
    private int longestRoadLength = 0;

    private boolean hasLongestRoad = false;
    private boolean hasLargestArmy = false;

    public Player(int id, String name, PlayerColor color, boolean ai) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.ai = ai;
        for (Resource r : Resource.values()) {
            resources.put(r, 0);
        }
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public PlayerColor getColor() { return color; }
    public boolean isAI() { return ai; }

    public int getResourceCount(Resource r) {
        Integer v = resources.get(r);
        return v == null ? 0 : v;
    }

    public int getTotalResourceCount() {
        int total = 0;
        for (int v : resources.values()) total += v;
        return total;
    }

    public void addResource(Resource r, int amount) {
        // Clamps at zero: adding -3 to a count of 2 stores 0, not -1.
        resources.put(r, Math.max(0, getResourceCount(r) + amount));
    }

    public boolean hasResources(Map<Resource, Integer> cost) {
        for (Map.Entry<Resource, Integer> e : cost.entrySet()) {
            if (getResourceCount(e.getKey()) < e.getValue()) return false;
        }
        return true;
    }

    /**
     * Does no affordability check; call hasResources first, since any shortfall is clamped to zero
     * rather than rejected.
     */
    public void payResources(Map<Resource, Integer> cost) {
        for (Map.Entry<Resource, Integer> e : cost.entrySet()) {
            addResource(e.getKey(), -e.getValue());
        }
    }

    /**
     * A copy, so changes to it leave the player unchanged.
     */
    public Map<Resource, Integer> getResourcesSnapshot() {
        return new EnumMap<>(resources);
    }

    /**
     * These return the live lists, so changes made through them alter the player.
     */
    public List<DevelopmentCardType> getDevelopmentCards() { return developmentCards; }
    public List<DevelopmentCardType> getCardsBoughtThisTurn() { return cardsBoughtThisTurn; }
    public List<DevelopmentCardType> getPlayedDevelopmentCards() { return playedDevelopmentCards; }

    public int countDevCard(DevelopmentCardType type) {
        int c = 0;
        for (DevelopmentCardType t : developmentCards) if (t == type) c++;
        return c;
    }

    public void clearCardsBoughtThisTurn() {
        cardsBoughtThisTurn.clear();
    }

    public int getSettlementsLeft() { return settlementsLeft; }
    public void setSettlementsLeft(int v) { this.settlementsLeft = v; }
    public int getCitiesLeft() { return citiesLeft; }
    public void setCitiesLeft(int v) { this.citiesLeft = v; }
    public int getRoadsLeft() { return roadsLeft; }
    public void setRoadsLeft(int v) { this.roadsLeft = v; }

    public int getKnightsPlayed() { return knightsPlayed; }
    public void incrementKnightsPlayed() { knightsPlayed++; }
    public int getLongestRoadLength() { return longestRoadLength; }
    public void setLongestRoadLength(int longestRoadLength) { this.longestRoadLength = longestRoadLength; }
    public boolean isHasLongestRoad() { return hasLongestRoad; }
    public void setHasLongestRoad(boolean hasLongestRoad) { this.hasLongestRoad = hasLongestRoad; }
    public boolean isHasLargestArmy() { return hasLargestArmy; }
    public void setHasLargestArmy(boolean hasLargestArmy) { this.hasLargestArmy = hasLargestArmy; }

    public int getVisibleVictoryPoints() {
        int vp = 0;
        // Settlements and cities taken from stock count 1 and 2 points: 2 settlements left and 3
        // cities left give 3 + 2 = 5, plus 2 per bonus flag.
        vp += (MAX_SETTLEMENTS - settlementsLeft);
        vp += (MAX_CITIES - citiesLeft) * 2;
        if (hasLongestRoad) vp += 2;
        if (hasLargestArmy) vp += 2;
        return vp;
    }

    public int getTotalVictoryPoints() {
        int vp = getVisibleVictoryPoints();
        // Adds 1 per Victory Point card in developmentCards; cardsBoughtThisTurn is not read here.
        for (DevelopmentCardType t : developmentCards) {
            if (t == DevelopmentCardType.VICTORY_POINT) vp += 1;
        }
        return vp;
    }

    @Override
    public String toString() {
        return name;
    }
}
