/*
 * Connects the game model to the Swing window, acting as both the game's listener and the action
 * panel's listener, so model events and button clicks both arrive here. After each model update it
 * redraws the player, action and board panels, then evaluateNext reads the game state. Depending
 * on that state it schedules an AI move on a one-shot timer, highlights legal targets on the board
 * for a human, or opens a discard or steal dialog. Board clicks are routed by the current state
 * together with pendingAction, which the build buttons set. Game calls made from clicks and
 * dialogs are wrapped so that a rejected action shows its exception message instead of
 * propagating.
 */
package com.talvenix.ui;

import com.talvenix.ai.AIStrategy;
import com.talvenix.game.Game;
import com.talvenix.game.GameListener;
import com.talvenix.game.GameState;
import com.talvenix.model.DevelopmentCardType;
import com.talvenix.model.Player;
import com.talvenix.model.Resource;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Controller central. Écoute les événements du {@link Game}, déclenche les
 * actions IA, affiche les dialogues modaux nécessaires et met à jour
 * l'interface en conséquence.
 *
 * Toute interaction humaine sur la carte ou les panneaux passe par ce
 * contrôleur qui revalide côté modèle (Game.* lève une exception si l'action
 * est illégale).
 */
public class GameController implements GameListener, ActionPanel.Listener {

    /**
     * Action en attente du prochain clic sur la carte (route, colonie ou ville
     * pour la phase de jeu normale).
     */
    private enum PendingAction { NONE, ROAD, SETTLEMENT, CITY }

    /**
     * The model that every action is sent through; it calls back onLog, onUpdate and onGameOver.
     */
    private final Game game;
    private final MainFrame frame;

    /**
     * What the next vertex or edge click means during TURN_ACTIONS; the build buttons set it, and
     * evaluateNext resets it to NONE whenever it dispatches TURN_ACTIONS.
     */
    private PendingAction pendingAction = PendingAction.NONE;
    /**
     * Holds at most one pending AI action, because scheduleAI stops a running timer before
     * replacing it.
     */
    private Timer aiTimer;
    // Empêche d'afficher plusieurs dialogues modaux de défausse simultanément.
    private boolean discardDialogShowing = false;
    /**
     * Same guard as discardDialogShowing, for the robber steal dialog.
     */
    private boolean stealDialogShowing = false;

    /**
     * Registers this instance for model events and action panel clicks; nothing is drawn until
     * start is called.
     */
    public GameController(Game game, MainFrame frame) {
        this.game = game;
        this.frame = frame;
        game.setListener(this);
        frame.getActionPanel().setListener(this);
    }

    /**
     * Draws the initial state and starts the first prompt or AI move; call it once, after
     * construction.
     */
    public void start() {
        refreshAll();
        evaluateNext();
    }

    // ============================================================
    //  GameListener
    // ============================================================

    @Override
    public void onLog(String message) {
        // Each model message is appended to the log panel as its own line.
        frame.getLogPanel().appendLog(message);
    }

    @Override
    public void onUpdate() {
        // Redraws first, so the panels match the new state before evaluateNext prompts for it or
        // schedules an AI move.
        refreshAll();
        evaluateNext();
    }

    @Override
    public void onGameOver(Player winner) {
        // Does a final redraw, then names the winner in the status line and the game-over display;
        // no further dispatch starts from here.
        refreshAll();
        frame.setStatusText("Partie terminée — " + winner.getName() + " a gagné.");
        frame.showGameOver(winner);
    }

    // ============================================================
    //  Refresh & dispatch
    // ============================================================

    private void refreshAll() {
        frame.getPlayerPanel().refresh(game);
        frame.getActionPanel().refresh(game);
        frame.getBoardPanel().refresh();
    }

    /**
     * Inspecte l'état courant et, selon ce qu'on attend, soit demande une
     * action au joueur humain (interaction UI), soit programme une action IA,
     * soit affiche un dialogue modal.
     */
    private void evaluateNext() {
        // Returns early at GAME_OVER so no timer or dialog starts after the end; states not listed
        // in the switch leave the UI unchanged.
        GameState st = game.getState();
        if (st == GameState.GAME_OVER) return;

        switch (st) {
            case SETUP_SETTLEMENT_1:
            case SETUP_SETTLEMENT_2: {
                // cur is captured as final, so the delayed AI runnable acts for the player who was
                // current at dispatch time, even though it runs 650 ms later.
                final Player cur = game.getCurrentPlayer();
                frame.setStatusText(cur.getName() + " — placez votre colonie de départ.");
                if (cur.isAI()) {
                    scheduleAI(new Runnable() {
                        @Override public void run() { AIStrategy.doSetupSettlement(game, cur); }
                    });
                } else {
                    // A human is offered only the vertices the game reports as legal, and the
                    // click is then handled by onBoardVertexClicked.
                    frame.getBoardPanel().setSelection(BoardPanel.SelectionMode.VERTEX,
                            game.legalSetupSettlementVertices());
                }
                break;
            }
            case SETUP_ROAD_1:
            case SETUP_ROAD_2: {
                final Player cur = game.getCurrentPlayer();
                frame.setStatusText(cur.getName() + " — placez votre route de départ.");
                if (cur.isAI()) {
                    scheduleAI(new Runnable() {
                        @Override public void run() { AIStrategy.doSetupRoad(game, cur); }
                    });
                } else {
                    frame.getBoardPanel().setSelection(BoardPanel.SelectionMode.EDGE,
                            game.legalSetupRoadEdges());
                }
                break;
            }
            case AWAITING_ROLL: {
                final Player cur = game.getCurrentPlayer();
                // Clears any leftover highlights so nothing on the board is clickable; a human
                // rolls with the roll button, which reaches onRollDice.
                frame.getBoardPanel().setSelection(BoardPanel.SelectionMode.NONE, Collections.emptyList());
                frame.setStatusText("Au tour de " + cur.getName() + " — lancez les dés.");
                if (cur.isAI()) {
                    scheduleAI(new Runnable() {
                        @Override public void run() { game.rollDice(); }
                    });
                }
                break;
            }
            case AWAITING_DISCARD: {
                // Only the first listed player is handled per dispatch; with a pending list of [2,
                // 0], player 2 discards first, and the next dispatch takes whoever is still
                // listed. An empty list shows nothing and starts no timer.
                List<Integer> pending = game.getPlayersNeedingDiscard();
                if (pending.isEmpty()) break;
                final Player p = game.getPlayer(pending.get(0));
                frame.setStatusText(p.getName() + " doit défausser "
                        + game.discardRequiredFor(p.getId()) + " carte(s).");
                if (p.isAI()) {
                    scheduleAI(new Runnable() {
                        @Override public void run() { AIStrategy.doDiscard(game, p); }
                    });
                } else {
                    // The guard prevents a second modal dialog while one is already queued or
                    // open.
                    if (!discardDialogShowing) showDiscardDialogFor(p);
                }
                break;
            }
            case AWAITING_ROBBER_MOVE: {
                final Player cur = game.getCurrentPlayer();
                frame.setStatusText(cur.getName() + " doit déplacer le voleur.");
                if (cur.isAI()) {
                    scheduleAI(new Runnable() {
                        @Override public void run() { AIStrategy.doRobberMove(game, cur); }
                    });
                } else {
                    // HEX mode highlights the legal robber hexes, and the click is routed through
                    // onBoardHexClicked.
                    frame.getBoardPanel().setSelection(BoardPanel.SelectionMode.HEX, game.legalRobberHexes());
                }
                break;
            }
            case AWAITING_ROBBER_STEAL: {
                final Player cur = game.getCurrentPlayer();
                frame.setStatusText(cur.getName() + " choisit sa victime.");
                if (cur.isAI()) {
                    scheduleAI(new Runnable() {
                        @Override public void run() { AIStrategy.doRobberSteal(game, cur); }
                    });
                } else {
                    // The guard prevents a second steal dialog while one is queued or open.
                    if (!stealDialogShowing) showRobberStealDialogFor(cur);
                }
                break;
            }
            case TURN_ACTIONS: {
                final Player cur = game.getCurrentPlayer();
                // Drops any half-chosen build, so a click left over from an earlier action does
                // nothing until a build button is pressed again.
                pendingAction = PendingAction.NONE;
                frame.getBoardPanel().setSelection(BoardPanel.SelectionMode.NONE, Collections.emptyList());
                frame.setStatusText("Au tour de " + cur.getName()
                        + " — construisez, échangez ou terminez votre tour.");
                if (cur.isAI()) {
                    scheduleAI(new Runnable() {
                        @Override public void run() { AIStrategy.doTurnAction(game, cur); }
                    });
                }
                break;
            }
            case FREE_ROAD_BUILDING: {
                final Player cur = game.getCurrentPlayer();
                // The remaining count is read from the game each time, so the status line shows,
                // for example, "2 restante(s)" and then "1 restante(s)".
                frame.setStatusText(cur.getName() + " — route gratuite ("
                        + game.getFreeRoadsRemaining() + " restante(s)).");
                if (cur.isAI()) {
                    scheduleAI(new Runnable() {
                        @Override public void run() { AIStrategy.doFreeRoad(game, cur); }
                    });
                } else {
                    // Free roads use the ordinary legal-road set for this player; the click is
                    // handled by the FREE_ROAD_BUILDING branch of onBoardEdgeClicked, which does
                    // not look at pendingAction.
                    frame.getBoardPanel().setSelection(BoardPanel.SelectionMode.EDGE,
                            game.legalRoadEdges(cur));
                }
                break;
            }
        }
    }

    // ============================================================
    //  AI scheduling
    // ============================================================

    private void scheduleAI(Runnable action) {
        // Cancels any AI action still waiting, so only the most recently scheduled one runs. It
        // runs after 650 ms on the Swing event thread. An exception from it is only displayed as
        // "Erreur IA", and nothing is rescheduled here.
        if (aiTimer != null && aiTimer.isRunning()) aiTimer.stop();
        aiTimer = new Timer(650, new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                aiTimer.stop();
                try {
                    action.run();
                } catch (Exception ex) {
                    frame.showError("Erreur IA : " + ex.getMessage());
                }
            }
        });
        // One-shot: the action fires a single time for each scheduleAI call.
        aiTimer.setRepeats(false);
        aiTimer.start();
    }

    // ============================================================
    //  Discard / robber dialogs (humain)
    // ============================================================

    private void showDiscardDialogFor(final Player p) {
        // The flag is set synchronously, before invokeLater, so that an evaluateNext running
        // before the dialog actually opens sees it and does not queue a second dialog.
        discardDialogShowing = true;
        SwingUtilities.invokeLater(new Runnable() {
            @Override public void run() {
                // The required count is read when the dialog is built, not when the dialog was
                // scheduled.
                DiscardDialog d = new DiscardDialog(frame, p, game.discardRequiredFor(p.getId()));
                Map<Resource, Integer> res = d.askDiscard();
                // The flag is cleared before game.discard or evaluateNext runs, so a following
                // dispatch may open the dialog again, whether for this player or for the next one.
                discardDialogShowing = false;
                if (res != null) {
                    try {
                        game.discard(p.getId(), res);
                    } catch (Exception ex) {
                        frame.showError(ex.getMessage());
                        // Re-évaluer afin que le dialogue se ré-affiche si nécessaire.
                        evaluateNext();
                    }
                } else {
                    // Annulé : re-déclencher.
                    evaluateNext();
                }
            }
        });
    }

    private void showRobberStealDialogFor(final Player cur) {
        stealDialogShowing = true;
        SwingUtilities.invokeLater(new Runnable() {
            @Override public void run() {
                // The candidates are read from the game when the dialog runs; the chosen Integer
                // is passed unchanged to stealFrom, and a null result triggers a new dispatch.
                RobberStealDialog d = new RobberStealDialog(frame, game, game.getRobberStealCandidates());
                Integer victim = d.askVictim();
                stealDialogShowing = false;
                if (victim != null) {
                    try {
                        game.stealFrom(victim);
                    } catch (Exception ex) {
                        frame.showError(ex.getMessage());
                        evaluateNext();
                    }
                } else {
                    evaluateNext();
                }
            }
        });
    }

    // ============================================================
    //  Board click dispatch
    // ============================================================

    public void onBoardVertexClicked(int vertexId) {
        // In the setup states a click places the starting settlement; in TURN_ACTIONS it uses
        // pendingAction. Any other state, or NONE, ignores the click without a message. The game
        // revalidates each placement and throws on an illegal one, and that exception text is
        // shown.
        GameState st = game.getState();
        try {
            if (st == GameState.SETUP_SETTLEMENT_1 || st == GameState.SETUP_SETTLEMENT_2) {
                game.placeSetupSettlement(vertexId);
            } else if (st == GameState.TURN_ACTIONS && pendingAction == PendingAction.SETTLEMENT) {
                game.buildSettlement(vertexId);
            } else if (st == GameState.TURN_ACTIONS && pendingAction == PendingAction.CITY) {
                game.buildCity(vertexId);
            }
        } catch (Exception ex) {
            frame.showError(ex.getMessage());
        }
    }

    public void onBoardEdgeClicked(int edgeId) {
        GameState st = game.getState();
        try {
            // Setup states place the starting road, TURN_ACTIONS needs pendingAction ROAD, and
            // FREE_ROAD_BUILDING always builds; any other state ignores the click.
            if (st == GameState.SETUP_ROAD_1 || st == GameState.SETUP_ROAD_2) {
                game.placeSetupRoad(edgeId);
            } else if (st == GameState.TURN_ACTIONS && pendingAction == PendingAction.ROAD) {
                game.buildRoad(edgeId);
            } else if (st == GameState.FREE_ROAD_BUILDING) {
                game.buildRoad(edgeId);
            }
        } catch (Exception ex) {
            frame.showError(ex.getMessage());
        }
    }

    public void onBoardHexClicked(int hexId) {
        GameState st = game.getState();
        try {
            // Hex clicks are acted on only while the robber must be moved.
            if (st == GameState.AWAITING_ROBBER_MOVE) {
                game.moveRobber(hexId);
            }
        } catch (Exception ex) {
            frame.showError(ex.getMessage());
        }
    }

    // ============================================================
    //  ActionPanel handlers
    // ============================================================

    @Override
    public void onRollDice() {
        // Whether rolling is allowed is left to the game; a refusal shows its message.
        try { game.rollDice(); } catch (Exception ex) { frame.showError(ex.getMessage()); }
    }

    @Override
    public void onBuildRoad() {
        // Only arms the next edge click and highlights the legal edges; nothing is built until the
        // board is clicked. The same holds for the settlement and city buttons below.
        pendingAction = PendingAction.ROAD;
        frame.getBoardPanel().setSelection(BoardPanel.SelectionMode.EDGE,
                game.legalRoadEdges(game.getCurrentPlayer()));
        frame.setStatusText("Cliquez sur une arête surlignée pour construire une route.");
    }

    @Override
    public void onBuildSettlement() {
        pendingAction = PendingAction.SETTLEMENT;
        frame.getBoardPanel().setSelection(BoardPanel.SelectionMode.VERTEX,
                game.legalSettlementVertices(game.getCurrentPlayer()));
        frame.setStatusText("Cliquez sur un sommet surligné pour construire une colonie.");
    }

    @Override
    public void onBuildCity() {
        pendingAction = PendingAction.CITY;
        frame.getBoardPanel().setSelection(BoardPanel.SelectionMode.VERTEX,
                game.legalCityVertices(game.getCurrentPlayer()));
        frame.setStatusText("Cliquez sur une de vos colonies pour la transformer en ville.");
    }

    @Override
    public void onBuyDevCard() {
        // Whether the player can afford the card is checked by the game, which throws if not.
        try { game.buyDevelopmentCard(); } catch (Exception ex) { frame.showError(ex.getMessage()); }
    }

    @Override
    public void onPlayDevCard(DevelopmentCardType type) {
        try {
            // Knight and road building call straight into the game. Year of plenty and monopoly
            // first ask for resources, and a null answer (dialog cancelled) makes no game call.
            switch (type) {
                case KNIGHT:
                    game.playKnight();
                    break;
                case ROAD_BUILDING:
                    game.playRoadBuilding();
                    break;
                case YEAR_OF_PLENTY: {
                    Resource[] picks = ResourceChoiceDialog.askTwo(frame,
                            "Année d'abondance",
                            "Choisissez 2 ressources à recevoir de la banque :");
                    // askTwo returns an array whose first two entries are the two resources sent
                    // to the bank.
                    if (picks != null) game.playYearOfPlenty(picks[0], picks[1]);
                    break;
                }
                case MONOPOLY: {
                    Resource pick = ResourceChoiceDialog.askOne(frame,
                            "Monopole",
                            "Choisissez la ressource à monopoliser :");
                    if (pick != null) game.playMonopoly(pick);
                    break;
                }
                // Any other card type does nothing here.
                default:
                    break;
            }
        } catch (Exception ex) {
            frame.showError(ex.getMessage());
        }
    }

    @Override
    public void onTrade() {
        // The current player is captured once, so every proposal made from this dialog comes from
        // the same player.
        final Player cur = game.getCurrentPlayer();
        TradeDialog dialog = new TradeDialog(frame, game, cur, new TradeDialog.Listener() {
            @Override public void onBankTrade(Resource give, Resource receive) {
                try {
                    game.tradeWithBank(give, receive);
                } catch (Exception ex) {
                    frame.showError(ex.getMessage());
                }
            }
            @Override public void onProposeTrade(Player target,
                                                 Map<Resource, Integer> give,
                                                 Map<Resource, Integer> receive) {
                handlePlayerTradeProposal(cur, target, give, receive);
            }
        });
        dialog.setVisible(true);
    }

    private void handlePlayerTradeProposal(Player from, Player target,
                                           Map<Resource, Integer> give,
                                           Map<Resource, Integer> receive) {
        // An AI target decides through evaluateTradeOffer, and an accepted trade executes at once.
        // A human target is asked on this same screen, so give and receive are shown swapped: the
        // target would receive give and hand over receive.
        if (target.isAI()) {
            boolean accept = AIStrategy.evaluateTradeOffer(game, target, give, receive);
            if (accept) {
                try {
                    game.executePlayerTrade(from, target, give, receive);
                    // The acceptance is logged only after executePlayerTrade returns without
                    // throwing.
                    frame.getLogPanel().appendLog(target.getName() + " accepte l'échange proposé par " + from.getName() + ".");
                } catch (Exception ex) {
                    frame.showError(ex.getMessage());
                }
            } else {
                JOptionPane.showMessageDialog(frame,
                        target.getName() + " refuse cet échange.",
                        "Échange refusé", JOptionPane.INFORMATION_MESSAGE);
            }
        } else {
            // Cible humaine : on lui demande si elle accepte.
            String message = from.getName() + " vous propose un échange :\n"
                    + "Vous recevriez : " + describe(give) + "\n"
                    + "Vous donneriez : " + describe(receive) + "\n\nAcceptez-vous ?";
            int r = JOptionPane.showConfirmDialog(frame, message,
                    "Proposition de " + from.getName(), JOptionPane.YES_NO_OPTION);
            // Only YES executes the trade; NO or closing the dialog drops the offer without a
            // message.
            if (r == JOptionPane.YES_OPTION) {
                try {
                    game.executePlayerTrade(from, target, give, receive);
                } catch (Exception ex) {
                    frame.showError(ex.getMessage());
                }
            }
        }
    }

    /**
     * An empty map gives "rien"; otherwise each entry becomes "count name", joined by ", " in the
     * map's iteration order, so two entries with counts 2 and 1 read "2 <name>, 1 <name>".
     */
    private static String describe(Map<Resource, Integer> map) {
        if (map.isEmpty()) return "rien";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Resource, Integer> e : map.entrySet()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(e.getValue()).append(" ").append(e.getKey().getDisplayName());
        }
        return sb.toString();
    }

    @Override
    public void onEndTurn() {
        // The game validates ending the turn and throws if it is not allowed; the next player's
        // prompt arrives through onUpdate.
        try { game.endTurn(); } catch (Exception ex) { frame.showError(ex.getMessage()); }
    }
}
