package com.talvenix.ui;

import com.talvenix.model.Player;
import com.talvenix.model.Resource;
import com.talvenix.ui.theme.Theme;
import com.talvenix.ui.theme.ThemeManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Carte d'un joueur : nom et couleur, points de victoire, cartes en main,
 * chevaliers joués, longueur de route et bonus. Le détail des ressources et
 * les points cachés ne sont montrés que si {@code reveal} est vrai.
 */
public class PlayerCard extends FlatPanel {

    private Player player;
    private boolean current;
    private boolean reveal;

    public PlayerCard() {
        setPreferredSize(new Dimension(260, 116));
    }

    public void setData(Player p, boolean isCurrent, boolean reveal) {
        this.player = p;
        this.current = isCurrent;
        this.reveal = reveal;
        if (reveal) {
            StringBuilder sb = new StringBuilder();
            for (Resource r : Resource.values()) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(ResourceUI.shortLabel(r)).append(" : ").append(p.getResourceCount(r));
            }
            setToolTipText(sb.toString());
        } else {
            setToolTipText(null);
        }
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (player == null) return;
        Theme t = ThemeManager.get();
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth();

        // Le joueur dont c'est le tour est encadré de la couleur d'accent.
        if (current) {
            g2.setColor(t.accent);
            g2.setStroke(new BasicStroke(2.5f));
            g2.drawRoundRect(1, 1, w - 3, getHeight() - 3, 14, 14);
        }

        // Ligne 1 : couleur, nom et points de victoire
        g2.setColor(player.getColor().getColor());
        g2.fillOval(12, 11, 14, 14);
        g2.setFont(t.fontBold);
        g2.setColor(t.textPrimary);
        g2.drawString(player.getName() + (player.isAI() ? " (IA)" : ""), 34, 23);
        int vp = reveal ? player.getTotalVictoryPoints() : player.getVisibleVictoryPoints();
        String pts = vp + " PV";
        FontMetrics fm = g2.getFontMetrics();
        g2.drawString(pts, w - 12 - fm.stringWidth(pts), 23);

        // Ligne 2 : cartes ressource
        g2.setFont(t.fontRegular);
        g2.drawString("Ressources : " + player.getTotalResourceCount(), 12, 45);

        // Ligne 3 : détail par ressource, ou main cachée
        g2.setFont(t.fontBold.deriveFont(11f));
        if (reveal) {
            int x = 12;
            for (Resource r : Resource.values()) {
                g2.setColor(ResourceUI.colorOf(r));
                g2.fillRoundRect(x, 52, 44, 18, 8, 8);
                boolean lightChip = r == Resource.GRAIN || r == Resource.WOOL;
                g2.setColor(lightChip ? new Color(0x2B2B2E) : Color.WHITE);
                g2.drawString(ResourceUI.abbrev(r) + " " + player.getResourceCount(r), x + 6, 65);
                x += 48;
            }
        } else {
            g2.setColor(t.textSecondary);
            g2.drawString("Main cachée", 12, 65);
        }

        // Ligne 4 : cartes développement, chevaliers, route
        g2.setFont(t.fontRegular);
        g2.setColor(t.textSecondary);
        g2.drawString("Dév. : " + player.getDevelopmentCards().size()
                + "   Chevaliers : " + player.getKnightsPlayed()
                + "   Route : " + player.getLongestRoadLength(), 12, 88);

        // Ligne 5 : bonus
        g2.setFont(t.fontBold.deriveFont(11f));
        g2.setColor(t.warning);
        String bonus = (player.isHasLongestRoad() ? "★ Route la plus longue   " : "")
                + (player.isHasLargestArmy() ? "★ Plus grande armée" : "");
        // Les deux bonus ensemble : police réduite jusqu'à tenir dans la carte.
        while (g2.getFontMetrics().stringWidth(bonus) > w - 24) {
            g2.setFont(g2.getFont().deriveFont(g2.getFont().getSize2D() - 0.5f));
        }
        g2.drawString(bonus, 12, 107);
        g2.dispose();
    }
}
