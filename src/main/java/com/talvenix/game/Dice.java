package com.talvenix.game;

import java.util.Random;

/** Un lancer de deux dés à six faces, tiré avec le générateur de la partie. */
public class Dice {
    private final int die1;
    private final int die2;

    public Dice(Random rnd) {
        this.die1 = rnd.nextInt(6) + 1;
        this.die2 = rnd.nextInt(6) + 1;
    }

    public int getDie1() { return die1; }
    public int getDie2() { return die2; }
    public int getSum() { return die1 + die2; }
}
