/*
 * Builds a modal dialog in which a player picks, for each resource, how many cards to give up. One
 * spinner per resource is bounded by what the player holds, and a shared update routine totals all
 * spinners after every change, enabling the confirm button only when that total equals the
 * required count. Confirming copies the non-zero counts into result and disposes the dialog.
 * askDiscard shows the dialog, waits while it is modal, then returns result.
 */
package com.talvenix.ui;

import com.talvenix.model.Player;
import com.talvenix.model.Resource;
import com.talvenix.ui.theme.Theme;
import com.talvenix.ui.theme.ThemeManager;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Boîte de dialogue obligatoire : un joueur possédant plus de 7 cartes quand
 * un 7 est tiré doit en défausser le nombre demandé.
 * Le dialogue est modal : aucune autre action n'est possible jusqu'à ce que
 * le joueur ait choisi exactement le bon nombre de cartes.
 */
public class DiscardDialog extends JDialog {

    private final Player player;
    private final int required;
    private final Map<Resource, JSpinner> spinners = new EnumMap<>(Resource.class);
    /**
     * Stays null until confirm is clicked; afterwards it holds only resources with a positive
     * count, so it is empty only when required is 0.
     */
    private Map<Resource, Integer> result;

    public DiscardDialog(Frame owner, Player player, int required) {
        super(owner, "Défausse obligatoire — " + player.getName(), true);
        this.player = player;
        this.required = required;

        Theme t = ThemeManager.get();
        JPanel content = new JPanel(new BorderLayout(10, 10));
        content.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        content.setBackground(t.panelBackground);

        JLabel info = new JLabel("<html><body style='width:260px'>Un 7 a été tiré ! "
                + player.getName() + " a plus de 7 cartes et doit en défausser <b>"
                + required + "</b>.</body></html>");
        info.setForeground(t.textPrimary);
        content.add(info, BorderLayout.NORTH);

        // One row per resource with three columns: name, amount held, spinner.
        JPanel grid = new JPanel(new GridLayout(Resource.values().length, 3, 6, 6));
        grid.setOpaque(false);
        for (Resource r : Resource.values()) {
            JLabel lbl = new JLabel(r.getDisplayName());
            lbl.setForeground(t.textPrimary);
            JLabel have = new JLabel("(possède " + player.getResourceCount(r) + ")");
            have.setForeground(t.textSecondary);
            // Starts at 0 with a floor of 0 and a ceiling of the amount held, so a resource the
            // player has none of gets a spinner stuck at 0.
            JSpinner spinner = new JSpinner(new SpinnerNumberModel(0, 0,
                    player.getResourceCount(r), 1));
            spinners.put(r, spinner);
            grid.add(lbl);
            grid.add(have);
            grid.add(spinner);
        }
        content.add(grid, BorderLayout.CENTER);

        JLabel remainingLabel = new JLabel();
        remainingLabel.setForeground(t.textPrimary);
        FlatButton confirm = new FlatButton("Confirmer");
        confirm.setStyle(FlatButton.Style.PRIMARY);

        // Recomputes the sum on every spinner change; with required 4, choosing 2 of one resource
        // and 2 of another shows "4 / 4" and enables confirm, while any other total disables it.
        Runnable updateRemaining = new Runnable() {
            public void run() {
                int total = 0;
                for (JSpinner s : spinners.values()) total += (Integer) s.getValue();
                remainingLabel.setText("Total sélectionné : " + total + " / " + required);
                confirm.setEnabled(total == required);
            }
        };
        for (JSpinner s : spinners.values()) {
            s.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) { updateRemaining.run(); }
            });
        }
        // Sets the label text and the initial button state before any spinner moves, so confirm
        // starts disabled unless required is 0.
        updateRemaining.run();

        JPanel south = new JPanel(new BorderLayout());
        south.setOpaque(false);
        south.add(remainingLabel, BorderLayout.WEST);
        south.add(confirm, BorderLayout.EAST);
        content.add(south, BorderLayout.SOUTH);

        confirm.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Zero selections are skipped, so the map lists only resources actually discarded.
                Map<Resource, Integer> r = new EnumMap<>(Resource.class);
                for (Map.Entry<Resource, JSpinner> entry : spinners.entrySet()) {
                    int v = (Integer) entry.getValue().getValue();
                    if (v > 0) r.put(entry.getKey(), v);
                }
                result = r;
                dispose();
            }
        });

        setContentPane(content);
        pack();
        setResizable(false);
        setLocationRelativeTo(owner);
        // The window's close button is ignored, so result stays null unless confirm is used.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }

    /** Affiche la boîte et renvoie la défausse choisie, ou null si non validée. */
    public Map<Resource, Integer> askDiscard() {
        // Blocks here because the dialog is modal, and returns once the confirm handler disposes
        // it.
        setVisible(true);
        return result;
    }
}
