/*
 * Paints a flat rounded card in the current theme's colours; PlayerCard calls this first and draws
 * on top.
 */
package com.talvenix.ui;

import com.talvenix.ui.theme.Theme;
import com.talvenix.ui.theme.ThemeManager;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * Panneau « carte » plat aux angles arrondis, peint aux couleurs du thème courant.
 */
public class FlatPanel extends JPanel {

    public FlatPanel() {
        // Non-opaque so the parent's background shows in the corners the round fill leaves
        // unpainted.
        setOpaque(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Theme t = ThemeManager.get();
        // A copy keeps hint and colour changes off the caller's Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(t.cardBackground);
        g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
        g2.setColor(t.border);
        g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
        g2.dispose();
    }
}
