/*
 * Builds a vertical side panel with a status line and the turn's action buttons, and forwards each
 * press to one Listener set through setListener. refresh(Game) reads the game state and current
 * player, enables only the actions that are affordable and legal on a human turn, and rebuilds the
 * list of owned development cards with per-type play buttons. The panel registers with
 * ThemeManager when built, and on a theme change it walks every descendant component to restyle
 * buttons and recolour labels.
 */
package com.talvenix.ui;

import com.talvenix.game.Game;
import com.talvenix.game.GameState;
import com.talvenix.model.DevelopmentCardType;
import com.talvenix.model.Player;
import com.talvenix.ui.theme.Theme;
import com.talvenix.ui.theme.ThemeManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panneau latéral : affiche le statut du tour et les boutons d'action.
 */
public class ActionPanel extends FlatPanel implements ThemeManager.ThemeListener {

    /**
     * Receives the user's choices; the panel changes no game state itself and only calls these
     * methods.
     */
    public interface Listener {
        void onRollDice();

        void onBuildRoad();

        void onBuildSettlement();

        void onBuildCity();

        void onBuyDevCard();

        void onPlayDevCard(DevelopmentCardType type);

        void onTrade();

        void onEndTurn();
    }

    /**
     * Null until setListener is called; each handler checks for null, so presses made before then
     * do nothing.
     */
    private Listener listener;

    private final JLabel statusLabel = new JLabel();
    private final FlatButton rollButton = new FlatButton("Lancer les dés");
    private final FlatButton roadButton = new FlatButton("Route (1 argile, 1 bois)");
    private final FlatButton settlementButton = new FlatButton("Colonie (argile, bois, laine, blé)");
    private final FlatButton cityButton = new FlatButton("Ville (3 minerai, 2 blé)");
    private final FlatButton devCardButton = new FlatButton("Carte développement (minerai, laine, blé)");
    /**
     * Holds one row per owned card type; it is emptied and refilled on every refresh.
     */
    private final JPanel devCardsOwned = new JPanel();
    private final FlatButton tradeButton = new FlatButton("Échanger");
    private final FlatButton endTurnButton = new FlatButton("Terminer le tour");

    /**
     * These field initialisers call ThemeManager.get() before the constructor body runs.
     */
    private final JLabel sectionBuild = sectionLabel("Construire");
    private final JLabel sectionDev = sectionLabel("Cartes développement");

    public ActionPanel() {
        // Stacks children top to bottom; every child is set to left alignment because BoxLayout
        // lines children up by their X alignment, and mixed values would offset them.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        JLabel title = new JLabel("Actions");
        title.setFont(ThemeManager.get().fontTitle);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(title);
        add(Box.createVerticalStrut(8));

        statusLabel.setFont(ThemeManager.get().fontRegular);
        statusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        statusLabel.setText("<html>Bienvenue !</html>");
        add(statusLabel);
        add(Box.createVerticalStrut(10));

        // Phase de lancer
        rollButton.setStyle(FlatButton.Style.PRIMARY);
        // addFullWidth appends its own 6-pixel gap, so with the next strut the roll button is
        // followed by 16 pixels.
        addFullWidth(rollButton);
        add(Box.createVerticalStrut(10));

        // Construction
        add(sectionBuild);
        add(Box.createVerticalStrut(4));
        addFullWidth(roadButton);
        addFullWidth(settlementButton);
        addFullWidth(cityButton);
        addFullWidth(devCardButton);
        add(Box.createVerticalStrut(10));

        // Cartes développement possédées
        add(sectionDev);
        add(Box.createVerticalStrut(4));
        devCardsOwned.setLayout(new BoxLayout(devCardsOwned, BoxLayout.Y_AXIS));
        devCardsOwned.setOpaque(false);
        devCardsOwned.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(devCardsOwned);
        add(Box.createVerticalStrut(10));

        addFullWidth(tradeButton);
        add(Box.createVerticalStrut(6));
        endTurnButton.setStyle(FlatButton.Style.PRIMARY);
        addFullWidth(endTurnButton);
        // The glue takes up any extra height, so the controls stay packed at the top.
        add(Box.createVerticalGlue());

        // Handlers only forward to the listener; refresh decides which buttons are enabled, so no
        // checks are repeated here.
        rollButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (listener != null) listener.onRollDice();
            }
        });
        roadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (listener != null) listener.onBuildRoad();
            }
        });
        settlementButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (listener != null) listener.onBuildSettlement();
            }
        });
        cityButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (listener != null) listener.onBuildCity();
            }
        });
        devCardButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (listener != null) listener.onBuyDevCard();
            }
        });
        tradeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (listener != null) listener.onTrade();
            }
        });
        endTurnButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (listener != null) listener.onEndTurn();
            }
        });

        // Registered after every child exists, so a theme change reaches all components added
        // above.
        ThemeManager.addListener(this);
    }

    private static JLabel sectionLabel(String text) {
        JLabel l = new JLabel(text.toUpperCase());
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Headings are upper-cased and drawn in the bold font at 11 points.
        l.setFont(ThemeManager.get().fontBold.deriveFont(11f));
        return l;
    }

    private void addFullWidth(JComponent c) {
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        // An unbounded width with a 34-pixel height cap lets BoxLayout stretch the control across
        // the panel without growing it vertically.
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        add(c);
        add(Box.createVerticalStrut(6));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setStatus(String html) {
        // The fixed 220-pixel body width makes the label wrap long text instead of widening the
        // panel; the caller's text is inserted as is, so its markup is rendered.
        statusLabel.setText("<html><body style='width: 220px'>" + html + "</body></html>");
    }

    /**
     * Met à jour l'activation des boutons selon l'état du jeu et les ressources
     * du joueur courant.
     */
    public void refresh(Game game) {
        GameState st = game.getState();
        Player cur = game.getCurrentPlayer();
        // While an AI player has the turn, every button is disabled.
        boolean humanTurn = !cur.isAI();

        // Rolling is offered only in AWAITING_ROLL, while every other action needs TURN_ACTIONS.
        rollButton.setEnabled(humanTurn && st == GameState.AWAITING_ROLL);

        boolean turnActions = humanTurn && st == GameState.TURN_ACTIONS;
        // A build button is enabled only if the player can pay, has pieces left where that is
        // checked, and the game reports at least one legal place for it.
        roadButton.setEnabled(turnActions && game.canAffordRoad(cur) && !game.legalRoadEdges(cur).isEmpty());
        settlementButton.setEnabled(turnActions && cur.hasResources(Game.settlementCost())
                && cur.getSettlementsLeft() > 0 && !game.legalSettlementVertices(cur).isEmpty());
        cityButton.setEnabled(turnActions && cur.hasResources(Game.cityCost())
                && cur.getCitiesLeft() > 0 && !game.legalCityVertices(cur).isEmpty());
        // Buying also needs a non-empty development deck.
        devCardButton.setEnabled(turnActions && cur.hasResources(Game.devCardCost()) && game.getDevDeckSize() > 0);
        tradeButton.setEnabled(turnActions);
        endTurnButton.setEnabled(turnActions);

        // Cartes développement possédées : comptage par type
        devCardsOwned.removeAll();
        Map<DevelopmentCardType, Integer> counts = new EnumMap<>(DevelopmentCardType.class);
        // Counts each type in the hand, e.g. a hand of A, A, B yields A→2 and B→1.
        for (DevelopmentCardType t : cur.getDevelopmentCards()) {
            Integer c = counts.get(t);
            counts.put(t, (c == null ? 0 : c) + 1);
        }
        // Iterating the enum rather than the map keeps rows in declaration order, and types with
        // no cards are skipped.
        for (final DevelopmentCardType t : DevelopmentCardType.values()) {
            Integer count = counts.get(t);
            if (count == null || count == 0) continue;
            JPanel row = new JPanel(new BorderLayout(4, 0));
            row.setOpaque(false);
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
            JLabel lbl = new JLabel(t.getDisplayName() + " ×" + count);
            lbl.setToolTipText(t.getDescription());
            lbl.setForeground(ThemeManager.get().textPrimary);
            row.add(lbl, BorderLayout.CENTER);
            // Victory point cards get a label but no play button.
            if (t != DevelopmentCardType.VICTORY_POINT) {
                FlatButton play = new FlatButton("Jouer");
                // Each button asks canPlayDevCard, so a card the game refuses right now stays
                // listed but disabled.
                play.setEnabled(turnActions && game.canPlayDevCard(cur, t));
                play.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // The loop variable is final so each anonymous listener captures the type
                        // of its own row.
                        if (listener != null) listener.onPlayDevCard(t);
                    }
                });
                row.add(play, BorderLayout.EAST);
            }
            devCardsOwned.add(row);
            devCardsOwned.add(Box.createVerticalStrut(4));
        }
        // Rows were added and removed after layout, so the panel must lay out again before
        // repainting.
        revalidate();
        repaint();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Propage le thème à tous les boutons et labels descendants.
        for (Component c : allComponents(this)) {
            if (c instanceof FlatButton) ((FlatButton) c).refreshTheme();
            // Every JLabel, the title and section headings included, takes the theme's primary
            // text colour.
            if (c instanceof JLabel) c.setForeground(theme.textPrimary);
        }
        repaint();
    }

    /**
     * Walks depth-first and returns every descendant, each parent before its children; the
     * starting container itself is not included.
     */
    private static List<Component> allComponents(Container c) {
        List<Component> result = new ArrayList<Component>();
        for (Component child : c.getComponents()) {
            result.add(child);
            if (child instanceof Container) {
                result.addAll(allComponents((Container) child));
            }
        }
        return result;
    }
}
