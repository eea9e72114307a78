/*
 * Builds the main window and routes board clicks to whichever GameController is current. The
 * constructor lays out player cards and the log on the west, the board in the centre and actions
 * on the east, then wires the menus. A new game goes through startNewGameFlow: askPlayers collects
 * 3 or 4 setups, a Game is built with a fresh seed, and startGame rebinds every panel and creates
 * and starts a new controller. The game and controller fields are the shared state; they stay null
 * until the first game starts.
 */
package com.talvenix.ui;

import com.talvenix.game.Game;
import com.talvenix.game.PlayerSetup;
import com.talvenix.model.Player;
import com.talvenix.model.PlayerColor;
import com.talvenix.ui.theme.ThemeManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Fenêtre principale : joueurs et journal à gauche, plateau au centre, actions
 * à droite. Relie les clics du plateau au contrôleur de la partie en cours et
 * lance les nouvelles parties.
 */
public class MainFrame extends JFrame {

    /**
     * Index 0 is human and index 1 is AI; askPlayers turns a selected index of 1 into the AI flag,
     * so the order matters.
     */
    private static final String[] PLAYER_TYPES = { "Humain", "IA" };

    private final BoardPanel boardPanel = new BoardPanel();
    private final ActionPanel actionPanel = new ActionPanel();
    private final GameLogPanel logPanel = new GameLogPanel();
    private final PlayerPanel playerPanel = new PlayerPanel();
    private final JPanel root = new JPanel(new BorderLayout(10, 10));

    /**
     * Both stay null until startGame first runs; the board listener checks for that.
     */
    private Game game;
    private GameController controller;

    public MainFrame() {
        super("Catan");
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        root.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Le journal sous les cartes des joueurs : les actions ont toute la hauteur à droite.
        JPanel west = new JPanel(new BorderLayout(0, 10));
        west.setOpaque(false);
        // Only the width counts here: BorderLayout stretches a WEST child to the full height.
        west.setPreferredSize(new Dimension(270, 0));
        west.add(playerPanel, BorderLayout.NORTH);
        west.add(logPanel, BorderLayout.CENTER);
        root.add(west, BorderLayout.WEST);
        root.add(boardPanel, BorderLayout.CENTER);
        JPanel east = new JPanel(new BorderLayout());
        east.setOpaque(false);
        east.setPreferredSize(new Dimension(360, 0));
        east.add(actionPanel, BorderLayout.CENTER);
        root.add(east, BorderLayout.EAST);
        setContentPane(root);

        // Les clics sur le plateau vont au contrôleur de la partie en cours.
        boardPanel.setBoardListener(new BoardPanel.Listener() {
            @Override public void onVertexClicked(int vertexId) {
                // The controller field is read at click time, so clicks go to the latest game and
                // are ignored before the first one.
                if (controller != null) controller.onBoardVertexClicked(vertexId);
            }
            @Override public void onEdgeClicked(int edgeId) {
                if (controller != null) controller.onBoardEdgeClicked(edgeId);
            }
            @Override public void onHexClicked(int hexId) {
                if (controller != null) controller.onBoardHexClicked(hexId);
            }
        });

        JMenuBar bar = new JMenuBar();
        JMenu gameMenu = new JMenu("Partie");
        JMenuItem newGame = new JMenuItem("Nouvelle partie");
        newGame.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { startNewGameFlow(); }
        });
        gameMenu.add(newGame);
        JMenu viewMenu = new JMenu("Affichage");
        // Starts checked if the current theme is already dark.
        final JCheckBoxMenuItem darkItem = new JCheckBoxMenuItem("Thème sombre", ThemeManager.get().dark);
        darkItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ThemeManager.setDark(darkItem.isSelected());
                // setDark builds a new Theme and notifies listeners; applyTheme then updates the
                // root background and repaints, since painted components read ThemeManager.get()
                // each time.
                applyTheme();
            }
        });
        viewMenu.add(darkItem);
        bar.add(gameMenu);
        bar.add(viewMenu);
        setJMenuBar(bar);

        // Initial call so the root background matches the starting theme.
        applyTheme();
    }

    /** Fond de la fenêtre, puis repeint ce qui lit le thème en se peignant (plateau, cartes). */
    private void applyTheme() {
        root.setBackground(ThemeManager.get().panelBackground);
        repaint();
    }

    public BoardPanel getBoardPanel() { return boardPanel; }
    public ActionPanel getActionPanel() { return actionPanel; }
    public GameLogPanel getLogPanel() { return logPanel; }
    public PlayerPanel getPlayerPanel() { return playerPanel; }

    public void setStatusText(String text) {
        actionPanel.setStatus(text);
    }

    public void showError(String message) {
        JOptionPane.showMessageDialog(this, message, "Erreur", JOptionPane.ERROR_MESSAGE);
    }

    public void showGameOver(Player winner) {
        boardPanel.clearSelection();
        Object[] options = { "Nouvelle partie", "Fermer" };
        // Returns the index of the chosen button: 0 starts a new game, while 1 or closing the
        // dialog (-1) just leaves.
        int r = JOptionPane.showOptionDialog(this,
                winner.getName() + " remporte la partie avec "
                        + winner.getTotalVictoryPoints() + " points de victoire !",
                "Partie terminée", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
                null, options, options[0]);
        if (r == 0) startNewGameFlow();
    }

    /** Demande les joueurs puis lance une nouvelle partie ; l'annulation ne lance rien. */
    public void startNewGameFlow() {
        List<PlayerSetup> setups = askPlayers();
        if (setups == null) return;
        // Each new game gets a seed taken from a freshly created Random.
        startGame(new Game(setups, new Random().nextLong()));
    }

    /** Relie la partie au plateau, aux cartes, au journal et à un nouveau contrôleur, puis la démarre. */
    void startGame(Game newGame) {
        // The outgoing game's listener is cleared before the field is replaced.
        if (game != null) game.setListener(null);
        game = newGame;
        boardPanel.setGame(game);
        boardPanel.clearSelection();
        playerPanel.initPlayers(game.getPlayers());
        logPanel.clearLog();
        // A new controller per game; the board listener picks it up through the field.
        controller = new GameController(game, this);
        // Started last, once the board, player cards and log show the new game.
        controller.start();
    }

    /** Dialogue modal : 3 ou 4 joueurs, chacun avec un nom et humain ou IA. */
    private List<PlayerSetup> askPlayers() {
        PlayerColor[] seats = PlayerColor.values();
        final JComboBox<Integer> countCombo = new JComboBox<>(new Integer[] { 3, 4 });
        // The boxed seat count selects the matching item: with the four colours shown it selects
        // 4.
        countCombo.setSelectedItem(seats.length);
        final JTextField[] names = new JTextField[seats.length];
        final List<JComboBox<String>> types = new ArrayList<>();

        JPanel panel = new JPanel(new BorderLayout(0, 10));
        JPanel top = new JPanel(new BorderLayout(8, 0));
        top.add(new JLabel("Nombre de joueurs :"), BorderLayout.WEST);
        top.add(countCombo, BorderLayout.CENTER);
        panel.add(top, BorderLayout.NORTH);

        JPanel grid = new JPanel(new GridLayout(seats.length, 3, 8, 6));
        for (int i = 0; i < seats.length; i++) {
            JLabel seat = new JLabel("  Joueur " + (i + 1));
            seat.setBorder(BorderFactory.createMatteBorder(0, 6, 0, 0, seats[i].getColor()));
            names[i] = new JTextField(12);
            names[i].setToolTipText("Vide : « Joueur " + (i + 1) + " »");
            JComboBox<String> type = new JComboBox<>(PLAYER_TYPES);
            // Seat 1 defaults to human, the others to AI.
            type.setSelectedIndex(i == 0 ? 0 : 1);
            types.add(type);
            grid.add(seat);
            grid.add(names[i]);
            grid.add(type);
        }
        panel.add(grid, BorderLayout.CENTER);

        // Only the last seat is toggled by the count; with four colours that is index 3.
        final int last = seats.length - 1;
        countCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean four = (Integer) countCombo.getSelectedItem() == 4;
                // Disabling keeps the typed text, but the loop below stops at count, so a disabled
                // seat is never read when 3 is chosen.
                names[last].setEnabled(four);
                types.get(last).setEnabled(four);
            }
        });

        Object[] options = { "Commencer", "Annuler" };
        int r = JOptionPane.showOptionDialog(this, panel, "Nouvelle partie",
                JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        // Anything but Commencer, including closing the dialog, cancels and returns null.
        if (r != 0) return null;

        List<PlayerSetup> setups = new ArrayList<>();
        int count = (Integer) countCombo.getSelectedItem();
        for (int i = 0; i < count; i++) {
            String name = names[i].getText().trim();
            // A blank name falls back to the seat label, e.g. i = 2 gives Joueur 3.
            if (name.isEmpty()) name = "Joueur " + (i + 1);
            // The colour comes from the seat position and the AI flag from type index 1.
            setups.add(new PlayerSetup(name, seats[i], types.get(i).getSelectedIndex() == 1));
        }
        return setups;
    }
}
