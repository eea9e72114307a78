package com.talvenix.game;

import com.talvenix.model.DevelopmentCardType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Pioche des 25 cartes développement, mélangée avec le générateur de la partie. */
public class DevelopmentDeck {
    private final List<DevelopmentCardType> cards = new ArrayList<>();

    public DevelopmentDeck(Random rnd) {
        Collections.addAll(cards, DevelopmentCardType.standardDeck());
        Collections.shuffle(cards, rnd);
    }

    public int size() { return cards.size(); }
    public boolean isEmpty() { return cards.isEmpty(); }

    /** Retire et renvoie la carte du dessus. */
    public DevelopmentCardType draw() {
        return cards.remove(cards.size() - 1);
    }
}
