/*
 * Draws a rounded button whose fill colour depends on whether it is enabled, its style, and hover
 * and press flags kept by a mouse listener. Swing's own border and content-area painting are
 * switched off, so paintComponent fills the shape first and then lets JButton draw the text on
 * top. Theme colours are read from ThemeManager on every paint, so a theme change shows on the
 * next repaint.
 */
package com.talvenix.ui;

import com.talvenix.ui.theme.Theme;
import com.talvenix.ui.theme.ThemeManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

/**
 * Bouton plat aux angles arrondis, aux couleurs du thème courant,
 * avec rendu anti-aliasé et effet survol.
 */
public class FlatButton extends JButton {

    public enum Style { PRIMARY, SECONDARY, DANGER }

    /**
     * SECONDARY is the default and the only style that gets an outline.
     */
    private Style style = Style.SECONDARY;
    private boolean hover = false;
    private boolean pressedDown = false;

    public FlatButton(String text) {
        super(text);
        setFocusPainted(false);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setOpaque(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setFont(ThemeManager.get().fontBold);
        setForeground(ThemeManager.get().textPrimary);
        setMargin(new Insets(8, 14, 8, 14));
        // Each flag change triggers a repaint so the fill follows the mouse.
        addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
            public void mouseExited(MouseEvent e) { hover = false; repaint(); }
            public void mousePressed(MouseEvent e) { pressedDown = true; repaint(); }
            public void mouseReleased(MouseEvent e) { pressedDown = false; repaint(); }
        });
    }

    public void setStyle(Style style) {
        this.style = style;
        repaint();
    }

    /** Réapplique les couleurs du thème courant (à appeler après un changement de thème). */
    public void refreshTheme() {
        setFont(ThemeManager.get().fontBold);
        Theme t = ThemeManager.get();
        // Sets the foreground right away; paintComponent also resets it on every paint.
        setForeground(style == Style.PRIMARY ? t.accentText : t.textPrimary);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Theme t = ThemeManager.get();
        // Draws on a copy so the anti-aliasing hint and colour do not carry over into the text
        // painting done by super.paintComponent.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Color base;
        Color fg;
        if (!isEnabled()) {
            // A disabled button ignores its style and hover state; its fill depends only on the
            // theme's dark flag.
            base = t.dark ? new Color(0x3A3F47) : new Color(0xE5E1D6);
            fg = t.textDisabled;
        } else if (style == Style.PRIMARY) {
            // Pressed and hovered share the same colour; only the idle state uses the plain
            // accent.
            base = pressedDown ? t.accentHover : (hover ? t.accentHover : t.accent);
            fg = t.accentText;
        } else if (style == Style.DANGER) {
            base = pressedDown ? t.danger.darker() : (hover ? t.danger.darker() : t.danger);
            fg = Color.WHITE;
        } else {
            base = pressedDown ? t.divider : (hover ? t.panelBackgroundAlt : t.cardBackground);
            fg = t.textPrimary;
        }

        g2.setColor(base);
        g2.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
        if (style == Style.SECONDARY) {
            g2.setColor(t.border);
            // Drawn one pixel short of the width and height so the outline stays inside the
            // component, while the fill uses the full size.
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
        }
        // The text colour is set during painting so that super.paintComponent draws the label in
        // the colour for the current state.
        setForeground(fg);
        g2.dispose();
        super.paintComponent(g);
    }
}
