package com.talvenix.ui;

import com.talvenix.game.Game;
import com.talvenix.model.Player;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Vertical list with one card per player. Cards are matched to players by list index.
 */
public class PlayerPanel extends JPanel {

    private final List<PlayerCard> cards = new ArrayList<>();
    private final JPanel stack = new JPanel();

    public PlayerPanel() {
        setOpaque(false);
        setLayout(new BorderLayout());

        stack.setOpaque(false);
        stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
        // In NORTH the stack keeps its preferred height, so the cards are not stretched over the
        // whole panel.
        add(stack, BorderLayout.NORTH);
    }

    /** Crée les cartes une fois la liste des joueurs connue. */
    public void initPlayers(List<Player> players) {
        stack.removeAll();
        cards.clear();
        for (int i = 0; i < players.size(); i++) {
            PlayerCard card = new PlayerCard();
            card.setAlignmentX(LEFT_ALIGNMENT);
            // Unbounded width lets each card fill the row under BoxLayout, and the height stays
            // capped at 120.
            card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 120));
            cards.add(card);
            stack.add(card);
            stack.add(Box.createVerticalStrut(8));
        }
        revalidate();
        repaint();
    }

    /** Met à jour l'affichage depuis l'état du jeu. Les cartes des IA restent cachées. */
    public void refresh(Game game) {
        List<Player> players = game.getPlayers();
        Player current = game.getCurrentPlayer();
        for (int i = 0; i < players.size(); i++) {
            Player p = players.get(i);
            boolean isCurrent = (p.getId() == current.getId());
            // On ne révèle les cartes que pour le joueur humain courant
            boolean reveal = isCurrent && !p.isAI();
            // This expects the same players, in the same order, as the last initPlayers call. A
            // longer list throws IndexOutOfBoundsException.
            cards.get(i).setData(p, isCurrent, reveal);
        }
    }
}
