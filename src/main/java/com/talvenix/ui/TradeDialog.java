/*
 * Modal two-tab trade window that collects the player's choices and hands them to a Listener; it
 * moves no resources itself. In the bank tab, one shared runnable recomputes the rate text and the
 * button state whenever either combo changes, using the game's best rate, the player's stock and
 * the bank's stock. Its button forwards the two resources to onBankTrade. In the player tab, a
 * target combo and a grid of offer and request spinners per resource feed onProposeTrade, which
 * receives only positive amounts. Both buttons dispose the dialog right after calling the
 * listener.
 */
package com.talvenix.ui;

import com.talvenix.game.Game;
import com.talvenix.model.Player;
import com.talvenix.model.Resource;
import com.talvenix.ui.theme.Theme;
import com.talvenix.ui.theme.ThemeManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;

/**
 * Dialogue de commerce avec deux onglets :
 *  • « Banque / Port » — échange au meilleur taux disponible ;
 *  • « Entre joueurs » — propositions libres de paquets de ressources.
 *
 * Le dialogue est modal : les actions sont transmises au
 * {@link Listener}, puis le dialogue se ferme.
 */
public class TradeDialog extends JDialog {

    /**
     * Each method is called on the event thread from a button handler, just before the dialog
     * disposes itself.
     */
    public interface Listener {
        void onBankTrade(Resource give, Resource receive);
        void onProposeTrade(Player other, Map<Resource, Integer> offer, Map<Resource, Integer> request);
    }

    public TradeDialog(Frame owner, Game game, Player current, Listener listener) {
        super(owner, "Échanger", true);
        Theme t = ThemeManager.get();

        JTabbedPane tabs = new JTabbedPane();

        /* -- Onglet 1 : Banque / Port ------------------------------------------ */
        JPanel bankPanel = new JPanel();
        bankPanel.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        bankPanel.setBackground(t.panelBackground);
        bankPanel.setLayout(new BoxLayout(bankPanel, BoxLayout.Y_AXIS));

        JComboBox<Resource> giveCombo = new JComboBox<Resource>(Resource.values());
        JComboBox<Resource> receiveCombo = new JComboBox<Resource>(Resource.values());
        // Index 1 makes receive differ from give (index 0) at first, so the button can start
        // enabled; this needs at least two Resource constants.
        receiveCombo.setSelectedIndex(1);
        JLabel rateLabel = new JLabel();

        JPanel row1 = labeledRow("Vous donnez :", giveCombo);
        JPanel row2 = labeledRow("Vous recevez :", receiveCombo);
        bankPanel.add(row1);
        bankPanel.add(Box.createVerticalStrut(6));
        bankPanel.add(row2);
        bankPanel.add(Box.createVerticalStrut(6));
        bankPanel.add(rateLabel);
        bankPanel.add(Box.createVerticalStrut(12));
        FlatButton bankTradeBtn = new FlatButton("Échanger avec la banque");
        bankTradeBtn.setStyle(FlatButton.Style.PRIMARY);
        bankPanel.add(bankTradeBtn);

        // Mise à jour du taux dynamique
        final Runnable updateRate = new Runnable() {
            public void run() {
                Resource g = (Resource) giveCombo.getSelectedItem();
                Resource r = (Resource) receiveCombo.getSelectedItem();
                // Trading a resource for itself is refused by disabling the button until the
                // selections differ.
                if (g == r) {
                    rateLabel.setText("Choisissez deux ressources différentes.");
                    bankTradeBtn.setEnabled(false);
                    return;
                }
                // For example, a rate of 4 while holding 3 disables the button; holding 4 enables
                // it if the bank still has at least one of the received resource.
                int rate = game.bestBankRateFor(current, g);
                rateLabel.setText("Taux disponible : " + rate + " " + g.getDisplayName()
                        + " → 1 " + r.getDisplayName()
                        + "  (vous possédez " + current.getResourceCount(g) + ")");
                bankTradeBtn.setEnabled(current.getResourceCount(g) >= rate
                        && game.getBankAmount(r) > 0);
            }
        };
        giveCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { updateRate.run(); }
        });
        receiveCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { updateRate.run(); }
        });
        // Runs once so the label text and button state are correct before any combo event fires.
        updateRate.run();

        bankTradeBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The selections are read at click time; the enabled state was computed for these
                // same selections at the last combo change.
                listener.onBankTrade(
                    (Resource) giveCombo.getSelectedItem(),
                    (Resource) receiveCombo.getSelectedItem());
                dispose();
            }
        });

        tabs.addTab("Banque / Port", bankPanel);

        /* -- Onglet 2 : entre joueurs ------------------------------------------ */
        JPanel playerPanel = new JPanel();
        playerPanel.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        playerPanel.setBackground(t.panelBackground);
        playerPanel.setLayout(new BoxLayout(playerPanel, BoxLayout.Y_AXIS));

        List<Player> others = new ArrayList<Player>();
        // Uses an identity comparison, so current is excluded only if it is the same instance that
        // getPlayers returns.
        for (Player p : game.getPlayers()) if (p != current) others.add(p);
        // Players are shown through their toString, since no renderer is set. If there are no
        // other players, the combo is empty and a null target is passed on.
        JComboBox<Player> targetCombo = new JComboBox<Player>(others.toArray(new Player[0]));
        playerPanel.add(labeledRow("Proposer à :", targetCombo));
        playerPanel.add(Box.createVerticalStrut(8));

        // Pour chaque ressource, deux spinners (offre / demande)
        JPanel grid = new JPanel(new GridLayout(Resource.values().length + 1, 3, 4, 4));
        grid.setOpaque(false);
        grid.add(new JLabel(""));
        grid.add(boldLabel("Vous donnez"));
        grid.add(boldLabel("Vous recevez"));

        final Map<Resource, JSpinner> giveSpinners = new EnumMap<Resource, JSpinner>(Resource.class);
        final Map<Resource, JSpinner> receiveSpinners = new EnumMap<Resource, JSpinner>(Resource.class);
        for (Resource r : Resource.values()) {
            grid.add(new JLabel(r.getDisplayName()));
            // The offer maximum is the player's count at construction, floored at 0; holding 2 ore
            // allows offering 0 to 2.
            JSpinner giveSp = new JSpinner(new SpinnerNumberModel(0, 0,
                    Math.max(0, current.getResourceCount(r)), 1));
            // Requests are capped at Game.BANK_RESOURCE_COUNT, whatever the target player actually
            // holds.
            JSpinner recvSp = new JSpinner(new SpinnerNumberModel(0, 0, Game.BANK_RESOURCE_COUNT, 1));
            giveSpinners.put(r, giveSp);
            receiveSpinners.put(r, recvSp);
            grid.add(giveSp);
            grid.add(recvSp);
        }
        playerPanel.add(grid);
        playerPanel.add(Box.createVerticalStrut(12));
        FlatButton proposeBtn = new FlatButton("Proposer l'échange");
        proposeBtn.setStyle(FlatButton.Style.PRIMARY);
        playerPanel.add(proposeBtn);

        proposeBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Map<Resource, Integer> give = new EnumMap<Resource, Integer>(Resource.class);
                Map<Resource, Integer> receive = new EnumMap<Resource, Integer>(Resource.class);
                for (Resource r : Resource.values()) {
                    // A SpinnerNumberModel built from int arguments holds Integer values, so the
                    // cast and unboxing hold.
                    int giveAmount = (Integer) giveSpinners.get(r).getValue();
                    int receiveAmount = (Integer) receiveSpinners.get(r).getValue();
                    // Zero amounts are left out; offering 1 brick and requesting 2 grain gives
                    // {BRICK=1} and {GRAIN=2}.
                    if (giveAmount > 0) give.put(r, giveAmount);
                    if (receiveAmount > 0) receive.put(r, receiveAmount);
                }
                // When every spinner is zero, the click is ignored and the dialog stays open.
                if (give.isEmpty() && receive.isEmpty()) return;
                Player target = (Player) targetCombo.getSelectedItem();
                listener.onProposeTrade(target, give, receive);
                dispose();
            }
        });
        tabs.addTab("Entre joueurs", playerPanel);

        setContentPane(tabs);
        pack();
        setResizable(false);
        setLocationRelativeTo(owner);
    }

    /**
     * The field fills the centre beside a fixed-width label. The 28-pixel maximum height keeps the
     * vertical BoxLayout from stretching the row.
     */
    private static JPanel labeledRow(String label, JComponent field) {
        JPanel p = new JPanel(new BorderLayout(8, 0));
        p.setOpaque(false);
        p.setAlignmentX(LEFT_ALIGNMENT);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        JLabel l = new JLabel(label);
        p.add(l, BorderLayout.WEST);
        p.add(field, BorderLayout.CENTER);
        return p;
    }

    private static JLabel boldLabel(String s) {
        JLabel l = new JLabel(s);
        // Derives an 11-point copy of the theme's bold font for the column headers.
        l.setFont(ThemeManager.get().fontBold.deriveFont(11f));
        return l;
    }
}
