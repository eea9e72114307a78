/*
 * Drives the real Swing window from end to end: each test builds a MainFrame, attaches a Game
 * through the new-game dialog or through startGame, then clicks buttons, board points and dialogs
 * and checks the game state, the layout or painted pixels. Every Swing access goes through onEdt,
 * which runs the work on the event dispatch thread and waits for its result. Clicks that open
 * modal dialogs are posted with invokeLater so that onEdt returns, and the test thread then polls
 * for the dialog by title. The frame and game fields hold the current window and game so that
 * closeEverything can detach and dispose them after each test.
 */
package com.talvenix.ui;

import static com.talvenix.TestGames.afterSetup;
import static com.talvenix.TestGames.emptyHands;
import static com.talvenix.TestGames.give;
import static com.talvenix.TestGames.newGame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.talvenix.Main;
import com.talvenix.game.Game;
import com.talvenix.game.GameState;
import com.talvenix.model.DevelopmentCardType;
import com.talvenix.model.Edge;
import com.talvenix.model.Hex;
import com.talvenix.model.Player;
import com.talvenix.model.PlayerColor;
import com.talvenix.model.Resource;
import com.talvenix.ui.theme.Theme;
import com.talvenix.ui.theme.ThemeManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The UI jobs, through the real window, controller and panels (on a display: xvfb-run in CI). */
class MainFrameTest {

    /**
     * Window under test, set by showFrame or startHumanGame; the Main test never sets it, since it
     * finds its window through the dialog's owner.
     */
    private MainFrame frame;
    /**
     * Game under test, either built by startHumanGame or read back from the frame's private field
     * once the dialog has started one.
     */
    private Game game;

    /**
     * Runs on the event thread after every test; any MainFrame still open, including one opened by
     * Main.main, is found through Window.getWindows rather than through the fields.
     */
    @AfterEach
    void closeEverything() {
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof MainFrame) {
                    // The game is read reflectively from each frame and its listener cleared
                    // before dispose, so game events stop going to a window that is being torn
                    // down.
                    Game g = (Game) field(w, "game");
                    if (g != null) g.setListener(null);
                }
                w.dispose();
            }
            if (game != null) game.setListener(null);
            // Restores the light theme so a test that switches to dark cannot change the colours
            // later pixel checks expect.
            ThemeManager.setDark(false);
            return null;
        });
    }

    /** Job 1 — Start: Main opens the centred 1280×820 window, then asks for the players. */
    @Test
    void mainOpensTheCentredWindowAndAsksForThePlayers() {
        // Main.main returns while the new-game dialog is still showing; the window under test is
        // then reached as that dialog's owner.
        Main.main(new String[0]);
        JDialog ask = dialog("Nouvelle partie");
        MainFrame main = (MainFrame) ask.getOwner();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        assertTrue(main.isVisible());
        assertEquals(new Dimension(1280, 820), main.getSize());
        // Centring, clamped at zero: on a 1920×1080 screen the expected point is ((1920−1280)/2,
        // (1080−820)/2) = (320, 130); on a screen narrower than 1280 the x becomes 0.
        assertEquals(new Point(Math.max(0, (screen.width - 1280) / 2), Math.max(0, (screen.height - 820) / 2)),
                main.getLocation());
        onEdt(() -> button(ask, "Annuler").doClick());
        waitFor("dialog closed", () -> !ask.isVisible());
        // Cancelling the first dialog must leave the frame with no game at all.
        assertNull(field(main, "game"));
    }

    /** Jobs 2 and 3 — New game with the chosen seats; the human clicks highlighted spots, the AI places alone. */
    @Test
    void theNewGameDialogStartsTheGameAndTheHumanPlacesByClickingWhileTheAiPlacesAlone() {
        frame = showFrame();
        // Posted rather than run through onEdt, because the modal dialog would block the
        // event-thread call until it closed.
        SwingUtilities.invokeLater(frame::startNewGameFlow);
        JDialog ask = dialog("Nouvelle partie");
        onEdt(() -> {
            // The first combo holds the seat count; seat 2's name field is left untouched and is
            // expected to come out as "Joueur 2".
            all(ask, JComboBox.class).get(0).setSelectedItem(3);
            List<JTextField> names = all(ask, JTextField.class);
            names.get(0).setText("Alice");
            names.get(2).setText("Chloé");
            button(ask, "Commencer").doClick();
        });
        waitFor("game started", () -> field(frame, "game") != null);
        game = (Game) field(frame, "game");
        List<Player> players = game.getPlayers();
        assertEquals(List.of("Alice", "Joueur 2", "Chloé"), List.of(players.get(0).getName(),
                players.get(1).getName(), players.get(2).getName()));
        // Only the first seat is human; the other two seats are expected to be AI.
        assertEquals(List.of(false, true, true), List.of(players.get(0).isAI(), players.get(1).isAI(), players.get(2).isAI()));
        assertSame(PlayerColor.ORANGE, players.get(2).getColor());
        assertEquals(3, all(frame.getPlayerPanel(), PlayerCard.class).size());
        assertEquals(19, game.getBoard().getHexes().size());

        BoardPanel board = frame.getBoardPanel();
        // During setup the board's highlighted ids are vertices; after the settlement is placed
        // they switch to edges, and the first one must touch the corner just taken.
        int corner = legalIds(board).get(0);
        clickBoard(board, game.getBoard().getVertex(corner).getPosition());
        assertEquals(0, game.getBoard().getVertex(corner).getOwnerId());
        Edge road = game.getBoard().getEdge(legalIds(board).get(0));
        assertTrue(road.hasVertex(corner));
        clickBoard(board, middle(road));
        assertEquals(0, road.getRoadOwnerId());

        // With three seats in snake order (0, 1, 2, 2, 1, 0), the turn is back at player 0 in the
        // second settlement round only after both AI seats have placed twice, which the loop then
        // counts.
        waitFor("AI setup", () -> game.getState() == GameState.SETUP_SETTLEMENT_2 && game.getCurrentPlayer().getId() == 0);
        for (int id = 1; id <= 2; id++) {
            int owned = 0;
            for (var v : game.getBoard().getVertices().values()) if (v.getOwnerId() == id) owned++;
            assertEquals(2, owned);
        }
    }

    /** Job 5 — A 7: the human discards in DiscardDialog, the AI alone, then the robber and RobberStealDialog. */
    @Test
    void onASevenTheHumanDiscardsInItsDialogThenMovesTheRobberAndChoosesWhomToRob() {
        // Seed 1 is expected to give a 7 on the first roll, which is what opens the discard
        // dialog.
        startHumanGame(1);
        Player human = game.getPlayer(0), ai = game.getPlayer(1);
        onEdt(() -> {
            emptyHands(game);
            // Hands of nine: the human holds 5 brick and 4 ore and the AI 9 wool; both must
            // discard 4, leaving the 5 each checked below.
            give(human, Map.of(Resource.BRICK, 5, Resource.ORE, 4));
            give(ai, Map.of(Resource.WOOL, 9));
            // The roll is posted from inside the event thread so the modal discard dialog opens
            // only after this onEdt call returns.
            SwingUtilities.invokeLater(() -> button(frame.getActionPanel(), "Lancer les dés").doClick());
        });
        JDialog discard = dialog("Défausse obligatoire — Joueur 1");
        onEdt(() -> {
            AbstractButton confirm = button(discard, "Confirmer");
            // Confirm stays disabled until the spinners add up to the required count; the spinners
            // follow Resource ordinal order, so 4 brick meets the 4 required.
            assertFalse(confirm.isEnabled());
            all(discard, JSpinner.class).get(Resource.BRICK.ordinal()).setValue(4);
            confirm.doClick();
        });
        waitFor("robber to move", () -> game.getState() == GameState.AWAITING_ROBBER_MOVE);
        assertEquals(5, human.getTotalResourceCount());
        assertEquals(5, ai.getTotalResourceCount());

        // Takes the last robber-free hex that touches player 1, so that player 1 has something to
        // be robbed of.
        int target = -1;
        for (Hex h : game.getBoard().getHexes()) {
            if (!h.isHasRobber() && game.getBoard().playersAdjacentToHex(h.getId()).contains(1)) target = h.getId();
        }
        clickBoard(frame.getBoardPanel(), game.getBoard().getHex(target).getCenter());
        JDialog steal = dialog("Voler une carte");
        onEdt(() -> {
            // Player 1 is shown as "Joueur 2"; its steal button is found by prefix.
            for (AbstractButton b : all(steal, AbstractButton.class)) if (b.getText().startsWith("Joueur 2")) b.doClick();
        });
        waitFor("stolen", () -> game.getState() == GameState.TURN_ACTIONS);
        // Exactly one card moves: the human goes from 5 to 6, the AI from 5 to 4.
        assertEquals(6, human.getTotalResourceCount());
        assertEquals(4, ai.getTotalResourceCount());
    }

    /** Job 6 — Build: the button follows what the player can afford and place; a click on a highlighted edge builds. */
    @Test
    void buildButtonsFollowWhatThePlayerCanAffordAndAClickOnAHighlightedEdgeBuilds() {
        // Seed 0 is expected to give a roll other than 7, leaving the game straight in
        // TURN_ACTIONS.
        startHumanGame(0);
        Player human = game.getPlayer(0);
        onEdt(() -> button(frame.getActionPanel(), "Lancer les dés").doClick());
        assertEquals(GameState.TURN_ACTIONS, game.getState());
        AbstractButton road = button(frame.getActionPanel(), "Route (1 argile, 1 bois)");
        onEdt(() -> {
            // An empty hand disables the road button and the road cost enables it; refresh is
            // needed each time because the panel does not watch the hand.
            emptyHands(game);
            frame.getActionPanel().refresh(game);
            assertFalse(road.isEnabled());
            give(human, Game.roadCost());
            frame.getActionPanel().refresh(game);
            assertTrue(road.isEnabled());
            road.doClick();
        });
        BoardPanel board = frame.getBoardPanel();
        // Clicking the button puts the board in placement mode, highlighting exactly the edges the
        // game says are legal.
        assertEquals(game.legalRoadEdges(human), legalIds(board));
        // Bank lumber before the build; paying for the road must return one lumber to it.
        int lumber = game.getBankAmount(Resource.LUMBER);
        Edge edge = game.getBoard().getEdge(legalIds(board).get(0));
        clickBoard(board, middle(edge));
        assertEquals(0, edge.getRoadOwnerId());
        assertEquals(lumber + 1, game.getBankAmount(Resource.LUMBER));
        // Paying empties the hand again, so the button turns off without a manual refresh.
        assertFalse(road.isEnabled());
    }

    /** Job 7 — A development card played from the panel; Monopoly asks for its resource (ResourceChoiceDialog). */
    @Test
    void monopolyIsPlayedFromThePanelWithItsResourceChoice() {
        startHumanGame(0);
        onEdt(() -> {
            button(frame.getActionPanel(), "Lancer les dés").doClick();
            emptyHands(game);
            // The opponents hold 2 and 3 ore, so monopoly on ore must leave the human with 5.
            game.getPlayer(1).addResource(Resource.ORE, 2);
            game.getPlayer(2).addResource(Resource.ORE, 3);
            game.getPlayer(0).getDevelopmentCards().add(DevelopmentCardType.MONOPOLY);
            frame.getActionPanel().refresh(game);
            SwingUtilities.invokeLater(() -> button(frame.getActionPanel(), "Jouer").doClick());
        });
        JDialog choice = dialog("Monopole");
        onEdt(() -> {
            all(choice, JComboBox.class).get(0).setSelectedItem(Resource.ORE);
            // The OK label is read from the look-and-feel defaults, so the lookup matches whatever
            // locale the option pane uses.
            button(choice, UIManager.getString("OptionPane.okButtonText")).doClick();
        });
        waitFor("monopoly", () -> game.getPlayer(0).getResourceCount(Resource.ORE) == 5);
        assertTrue(game.isDevCardPlayedThisTurn());
    }

    /** Job 8 — TradeDialog: a 4:1 bank trade, then an offer that the AI refuses. */
    @Test
    void theTradeDialogTradesWithTheBankAndAnAiRefusesAnOfferItCannotPay() {
        startHumanGame(0);
        Player human = game.getPlayer(0);
        onEdt(() -> {
            button(frame.getActionPanel(), "Lancer les dés").doClick();
            emptyHands(game);
            // Four wool is exactly one 4:1 bank trade; the first combo gives and the second
            // receives, leaving 1 ore and 0 wool.
            give(human, Map.of(Resource.WOOL, 4));
            SwingUtilities.invokeLater(() -> button(frame.getActionPanel(), "Échanger").doClick());
        });
        JDialog trade = dialog("Échanger");
        onEdt(() -> {
            List<JComboBox> combos = all(trade, JComboBox.class);
            combos.get(0).setSelectedItem(Resource.WOOL);
            combos.get(1).setSelectedItem(Resource.ORE);
            button(trade, "Échanger avec la banque").doClick();
        });
        waitFor("bank trade", () -> human.getResourceCount(Resource.ORE) == 1);
        assertEquals(0, human.getResourceCount(Resource.WOOL));

        onEdt(() -> SwingUtilities.invokeLater(() -> button(frame.getActionPanel(), "Échanger").doClick()));
        JDialog offer = dialog("Échanger");
        onEdt(() -> {
            List<JSpinner> spinners = all(offer, JSpinner.class);
            // Spinners come in one pair per resource, in ordinal order; the second of the brick
            // pair is set to 5 brick, which no emptied AI hand can pay.
            spinners.get(2 * Resource.BRICK.ordinal() + 1).setValue(5);
            // Posted so the modal refusal message can open after this call returns.
            SwingUtilities.invokeLater(() -> button(offer, "Proposer l'échange").doClick());
        });
        JDialog refused = dialog("Échange refusé");
        onEdt(() -> button(refused, UIManager.getString("OptionPane.okButtonText")).doClick());
        // A refused offer leaves the hand at the single ore from the bank trade.
        assertEquals(1, human.getTotalResourceCount());
    }

    /** Job 9 — "Terminer le tour" passes on; the AI players then play their whole turns alone. */
    @Test
    void endingTheTurnLetsTheAiPlayersPlayTheirWholeTurns() {
        startHumanGame(0);
        onEdt(() -> {
            button(frame.getActionPanel(), "Lancer les dés").doClick();
            emptyHands(game);
            // Ending the turn inside the same event-thread call makes the turn pass to player 1 at
            // once; the AI turns then run until player 0 is again waiting to roll.
            button(frame.getActionPanel(), "Terminer le tour").doClick();
        });
        assertEquals(1, game.getCurrentPlayer().getId());
        waitFor("AI turns", () -> game.getCurrentPlayer().getId() == 0 && game.getState() == GameState.AWAITING_ROLL);
        String log = logText();
        assertTrue(log.contains("Au tour de Joueur 3.") && log.contains("Au tour de Joueur 1."), log);
        assertTrue(button(frame.getActionPanel(), "Lancer les dés").isEnabled());
    }

    /** Job 10 — The winning knight ends the game: the end is shown, a new game is offered, the game stays over. */
    @Test
    void theWinIsShownANewGameIsOfferedAndTheGameStaysOver() {
        startHumanGame(0);
        Player human = game.getPlayer(0);
        onEdt(() -> {
            button(frame.getActionPanel(), "Lancer les dés").doClick();
            // Six victory-point cards, two knights already counted and a third knight in hand;
            // playing it is expected to bring the score to a win.
            for (int i = 0; i < 6; i++) human.getDevelopmentCards().add(DevelopmentCardType.VICTORY_POINT);
            human.incrementKnightsPlayed();
            human.incrementKnightsPlayed();
            human.getDevelopmentCards().add(DevelopmentCardType.KNIGHT);
            frame.getActionPanel().refresh(game);
            SwingUtilities.invokeLater(() -> button(frame.getActionPanel(), "Jouer").doClick());
        });
        JDialog end = dialog("Partie terminée");
        assertEquals(GameState.GAME_OVER, game.getState());
        assertFalse(button(frame.getActionPanel(), "Terminer le tour").isEnabled());
        // The new-game button is posted because it opens a modal dialog; cancelling that dialog
        // must leave the finished game and its winner untouched.
        onEdt(() -> SwingUtilities.invokeLater(() -> button(end, "Nouvelle partie").doClick()));
        JDialog ask = dialog("Nouvelle partie");
        onEdt(() -> button(ask, "Annuler").doClick());
        waitFor("dialog closed", () -> !ask.isVisible());
        assertEquals(GameState.GAME_OVER, game.getState());
        assertSame(human, game.getWinner());
    }

    /** Job 11 — Player cards show only the hand of the human on turn; the log shows the events. */
    @Test
    void playerCardsHideTheHandsOfOthersAndTheLogShowsTheEvents() {
        startHumanGame(0);
        List<PlayerCard> cards = all(frame.getPlayerPanel(), PlayerCard.class);
        // Only the human whose turn it is shows a tooltip; an AI card shows none.
        assertNotNull(cards.get(0).getToolTipText());
        assertNull(cards.get(1).getToolTipText());
        onEdt(() -> button(frame.getActionPanel(), "Lancer les dés").doClick());
        assertTrue(logText().contains("Joueur 1 lance les dés : "), logText());
        onEdt(() -> button(frame.getActionPanel(), "Terminer le tour").doClick());
        // Once the turn passes to an AI, the human's card hides its tooltip too.
        assertNull(cards.get(0).getToolTipText());
        assertNull(cards.get(1).getToolTipText());
        assertTrue(logText().contains("Au tour de Joueur 2."));
    }

    /** Jobs 7, 9 and 11 — At the window's size, five kinds of card leave "Terminer le tour", the cards and the log in view. */
    @Test
    void atTheWindowsSizeFiveKindsOfCardLeaveEveryActionTheCardsAndTheLogInView() {
        startHumanGame(4, 0);
        onEdt(() -> {
            // 1280×770 inside: the 820-high window less a usual title bar.
            frame.setSize(1280, 770 + frame.getHeight() - frame.getContentPane().getHeight());
            button(frame.getActionPanel(), "Lancer les dés").doClick();
            // One card of every development card type, the crowded case for the action panel.
            for (DevelopmentCardType t : DevelopmentCardType.values()) game.getPlayer(0).getDevelopmentCards().add(t);
            frame.getActionPanel().refresh(game);
            frame.setStatusText("Joueur 1 : construisez, jouez une carte, échangez ou terminez le tour quand vous voulez.");
            frame.validate();
        });
        ActionPanel actions = frame.getActionPanel();
        Container content = frame.getContentPane();
        List<Component> inView = new ArrayList<>(all(frame.getPlayerPanel(), PlayerCard.class));
        inView.add(frame.getLogPanel());
        inView.add(button(actions, "Échanger"));
        inView.add(button(actions, "Terminer le tour"));
        onEdt(() -> {
            // The action panel must get at least its preferred height; each checked component's
            // bounds, converted into content-pane coordinates, must lie wholly inside and not be
            // squashed below its preferred height.
            assertTrue(actions.getHeight() >= actions.getPreferredSize().height, actions.getSize() + " < " + actions.getPreferredSize());
            for (Component c : inView) {
                Rectangle r = SwingUtilities.convertRectangle(c.getParent(), c.getBounds(), content);
                assertTrue(new Rectangle(content.getSize()).contains(r) && r.height >= c.getPreferredSize().height, c + " at " + r);
            }
            return null;
        });
        // The turn must still end normally after the layout pass.
        onEdt(() -> button(actions, "Terminer le tour").doClick());
        assertEquals(1, game.getCurrentPlayer().getId());
    }

    /** Job 10 — The card of a player who holds both bonuses shows both labels whole, inside the card. */
    @Test
    void bothBonusLabelsEndInsideTheCard() {
        startHumanGame(4, 0);
        onEdt(() -> {
            game.getPlayer(1).setHasLongestRoad(true);
            game.getPlayer(1).setHasLargestArmy(true);
            frame.getPlayerPanel().refresh(game);
        });
        BufferedImage card = image(all(frame.getPlayerPanel(), PlayerCard.class).get(1));
        int w = card.getWidth();
        // The card is expected to be 270 pixels wide at this window size.
        assertEquals(270, w);
        int background = ThemeManager.get().cardBackground.getRGB();
        boolean rightHalfDrawn = false;
        // Rows 94 to 107 hold the bonus labels: with w = 270, some pixel in x 135..257 must differ
        // from the background, while x 258..266 must stay background, so no label runs into the
        // card's edge.
        for (int y = 94; y <= 107; y++) {
            for (int x = w / 2; x < w - 12; x++) rightHalfDrawn |= card.getRGB(x, y) != background;
            for (int x = w - 12; x < w - 3; x++) assertEquals(background, card.getRGB(x, y), "bonus drawn at " + x + "," + y);
        }
        assertTrue(rightHalfDrawn);
    }

    /** Job 12 — "Thème sombre" redraws the board, buttons, cards and log in the dark colours, and back. */
    @Test
    void theDarkThemeItemRedrawsTheWindowInTheOtherColours() {
        startHumanGame(0);
        JMenuItem item = null;
        // The item is found by its text across every menu, so its place in the menu bar does not
        // matter.
        for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
            JMenu menu = frame.getJMenuBar().getMenu(m);
            for (int i = 0; i < menu.getItemCount(); i++) if ("Thème sombre".equals(menu.getItem(i).getText())) item = menu.getItem(i);
        }
        JMenuItem dark = item;
        // Switches to dark and then back to light, checking each component's painted colour
        // against the current theme on both passes.
        for (boolean on : new boolean[] { true, false }) {
            onEdt(() -> dark.doClick());
            Theme t = ThemeManager.get();
            assertEquals(on, t.dark);
            assertEquals(t.boardWater.getRGB(), pixel(frame.getBoardPanel(), 2, 2));
            PlayerCard card = all(frame.getPlayerPanel(), PlayerCard.class).get(1);
            assertEquals(t.cardBackground.getRGB(), pixel(card, card.getWidth() - 5, card.getHeight() / 2));
            assertEquals(t.logBackground, all(frame.getLogPanel(), JTextArea.class).get(0).getBackground());
            AbstractButton roll = button(frame.getActionPanel(), "Lancer les dés");
            assertEquals(t.accent.getRGB(), pixel(roll, 5, roll.getHeight() / 2));
            assertEquals(t.textPrimary, all(frame.getActionPanel(), JLabel.class).get(0).getForeground());
            assertEquals(t.panelBackground, frame.getContentPane().getBackground());
        }
    }

    // ------------------------------------------------------------------ helpers

    private static MainFrame showFrame() {
        // The frame is created, sized and shown on the event thread; the test then sizes it like
        // the window Main opens.
        return onEdt(() -> {
            MainFrame f = new MainFrame();
            f.setSize(1280, 820);
            f.setVisible(true);
            return f;
        });
    }

    /** A game set up on the first legal spots, player 0 human, joined to the window by startNewGameFlow's own startGame. */
    private void startHumanGame(long seed) {
        // Three seats by default.
        startHumanGame(3, seed);
    }

    private void startHumanGame(int players, long seed) {
        frame = showFrame();
        // The game is built off the event thread and then handed to the window on it.
        game = afterSetup(newGame(players, true, seed));
        onEdt(() -> frame.startGame(game));
    }

    private String logText() {
        return onEdt(() -> all(frame.getLogPanel(), JTextArea.class).get(0).getText());
    }

    @SuppressWarnings("unchecked")
    private static List<Integer> legalIds(BoardPanel board) {
        // The private legalIds list is copied on the event thread, so later board changes do not
        // alter the list the test holds.
        return onEdt(() -> new ArrayList<>((List<Integer>) field(board, "legalIds")));
    }

    private Point2D.Double middle(Edge e) {
        Point2D.Double a = game.getBoard().getVertex(e.getVertex1Id()).getPosition();
        Point2D.Double b = game.getBoard().getVertex(e.getVertex2Id()).getPosition();
        // Midpoint of the road's two corners: corners (0,0) and (10,4) give (5,2), a point on the
        // edge between them.
        return new Point2D.Double((a.x + b.x) / 2, (a.y + b.y) / 2);
    }

    /** Clicks the board where {@code boardPoint} is drawn. */
    private static void clickBoard(BoardPanel board, Point2D.Double boardPoint) {
        onEdt(() -> {
            // The private toScreen converts board coordinates into panel pixels; the left-button
            // single click is then dispatched straight to the panel, with no real mouse involved.
            Method toScreen = BoardPanel.class.getDeclaredMethod("toScreen", Point2D.Double.class);
            toScreen.setAccessible(true);
            Point2D.Double p = (Point2D.Double) toScreen.invoke(board, boardPoint);
            board.dispatchEvent(new MouseEvent(board, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    (int) Math.round(p.x), (int) Math.round(p.y), 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    private static int pixel(Component c, int x, int y) {
        return image(c).getRGB(x, y);
    }

    private static BufferedImage image(Component c) {
        return onEdt(() -> {
            // Paints the component at its current size into an offscreen ARGB image, on the event
            // thread, so the test reads colours without capturing the screen.
            BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
            c.paint(img.getGraphics());
            return img;
        });
    }

    private static JDialog dialog(String title) {
        // A one-slot array lets the polling lambda hand back the dialog; if several showing
        // dialogs share the title, the last one found is kept.
        JDialog[] found = new JDialog[1];
        waitFor("dialog " + title, () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) found[0] = (JDialog) w;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static AbstractButton button(Container c, String text) {
        return onEdt(() -> {
            // Returns the first button with exactly this text, searched depth first; a missing
            // button fails the test.
            for (AbstractButton b : all(c, AbstractButton.class)) if (text.equals(b.getText())) return b;
            throw new AssertionError("no button " + text);
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> all(Container c, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) result.add((T) child);
            if (child instanceof Container) result.addAll(all((Container) child, type));
        }
        return result;
    }

    private static Object field(Object o, String name) {
        try {
            // getDeclaredField sees only fields declared on the object's own class, not inherited
            // ones.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Unlike a plain supplier, the check may throw, which onEdt turns into a test failure.
     */
    private interface Check { boolean ok() throws Exception; }

    private static void waitFor(String what, Check check) {
        // Polls every 50 ms for up to 30 seconds, running each check on the event thread so it
        // reads state consistently with the UI.
        long end = System.currentTimeMillis() + 30000;
        while (!onEdt(check::ok)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * The Runnable is wrapped so that it returns null through the same path as a Callable.
     */
    private static void onEdt(Runnable r) {
        onEdt(Executors.callable(r));
    }

    private static <T> T onEdt(Callable<T> c) {
        FutureTask<T> task = new FutureTask<>(c);
        try {
            // On the event thread the work is called directly, because invokeAndWait cannot be
            // called from that thread.
            if (SwingUtilities.isEventDispatchThread()) return c.call();
            SwingUtilities.invokeAndWait(task);
            return task.get();
        } catch (Exception e) {
            // Unwraps the ExecutionException from the task, so an assertion failing inside the
            // callable is reported as its cause.
            throw new AssertionError(e.getCause() != null ? e.getCause() : e);
        }
    }
}
