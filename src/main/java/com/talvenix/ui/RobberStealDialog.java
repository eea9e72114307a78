/*
 * Shows a modal window with one button per candidate player id; each button is labelled with the
 * player's name and total card count. Clicking a button stores that id and disposes the window.
 * Call askVictim once after construction: because the dialog is modal, setVisible blocks until
 * dispose and then returns the stored id.
 */
package com.talvenix.ui;

import com.talvenix.game.Game;
import com.talvenix.model.Player;
import com.talvenix.ui.theme.Theme;
import com.talvenix.ui.theme.ThemeManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialogue modal pour choisir le joueur à qui voler une ressource.
 * Affiche un bouton par candidat.
 */
public class RobberStealDialog extends JDialog {

    /**
     * Stays null until a candidate button is clicked.
     */
    private Integer chosenPlayerId;

    public RobberStealDialog(Frame owner, Game game, List<Integer> candidateIds) {
        super(owner, "Voler une carte", true);
        Theme t = ThemeManager.get();

        JPanel content = new JPanel();
        content.setBackground(t.panelBackground);
        content.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        JLabel info = new JLabel("Choisissez un joueur à voler :");
        info.setForeground(t.textPrimary);
        info.setAlignmentX(LEFT_ALIGNMENT);
        content.add(info);
        content.add(Box.createVerticalStrut(10));

        // Buttons follow the order of candidateIds, and a duplicate id produces a duplicate
        // button.
        for (Integer pid : candidateIds) {
            Player p = game.getPlayer(pid);
            // The count is read once, at construction; for example, a player holding 3 resources
            // shows "(3 cartes)".
            FlatButton b = new FlatButton(p.getName() + "  (" + p.getTotalResourceCount() + " cartes)");
            b.setAlignmentX(LEFT_ALIGNMENT);
            b.setMaximumSize(new Dimension(280, 34));
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The loop variable is a fresh, effectively final value on each pass, so each
                    // listener captures its own candidate id.
                    chosenPlayerId = pid;
                    dispose();
                }
            });
            content.add(b);
            content.add(Box.createVerticalStrut(6));
        }

        setContentPane(content);
        pack();
        setResizable(false);
        setLocationRelativeTo(owner);
        // The window's close button does nothing, so the dialog stays open until a candidate
        // button disposes it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }

    /** Affiche le dialog modal, retourne l'id du joueur choisi ou null. */
    public Integer askVictim() {
        setVisible(true); // bloque jusqu'à dispose()
        return chosenPlayerId;
    }
}
