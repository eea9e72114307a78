/*
 * Shows the game's event history in a read-only, word-wrapping text area under a title, and keeps
 * the newest line scrolled into view. It applies the current theme's colours when built and
 * registers with ThemeManager so the colours follow later theme changes.
 */
package com.talvenix.ui;

import com.talvenix.ui.theme.Theme;
import com.talvenix.ui.theme.ThemeManager;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

/**
 * Panneau de journal : affiche l'historique des événements de la partie.
 */
public class GameLogPanel extends FlatPanel implements ThemeManager.ThemeListener {

    private final JTextArea area = new JTextArea();
    private final JScrollPane scroll;

    public GameLogPanel() {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JLabel title = new JLabel("Journal de la partie");
        title.setFont(ThemeManager.get().fontBold);
        title.setBorder(BorderFactory.createEmptyBorder(0, 2, 6, 0));
        add(title, BorderLayout.NORTH);

        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setFont(ThemeManager.get().fontRegular);
        area.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        DefaultCaret caret = (DefaultCaret) area.getCaret();
        // ALWAYS_UPDATE makes the caret follow every document change, even changes made off the
        // event thread, so the view tracks appended lines.
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

        scroll = new JScrollPane(area);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        add(scroll, BorderLayout.CENTER);

        applyTheme(ThemeManager.get());
        ThemeManager.addListener(this);
    }

    public void appendLog(String msg) {
        area.append(msg + "\n");
        // Moving the caret to the end of the document scrolls the area to the newly appended line.
        area.setCaretPosition(area.getDocument().getLength());
    }

    public void clearLog() {
        area.setText("");
    }

    private void applyTheme(Theme t) {
        area.setBackground(t.logBackground);
        area.setForeground(t.textPrimary);
        area.setCaretColor(t.textPrimary);
        scroll.getViewport().setBackground(t.logBackground);
        // The title is recoloured by finding it among this panel's direct children, so any JLabel
        // added directly here picks up the text colour too.
        for (Component c : getComponents()) {
            if (c instanceof JLabel) c.setForeground(t.textPrimary);
        }
        setBackground(t.cardBackground);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        applyTheme(theme);
        // Repaints after the new colours are set so the panel's own background updates at once.
        repaint();
    }
}
