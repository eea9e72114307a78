/*
 * Holds one fixed set of fonts and colours, chosen once by the constructor's dark flag. Every
 * field is final, so switching theme means building a new instance; ThemeManager does that, and
 * painting code such as FlatPanel and PlayerCard reads the current instance each time it paints.
 */
package com.talvenix.ui.theme;

import java.awt.Color;
import java.awt.Font;

/**
 * Palette et polices de l'interface. Deux variantes : claire (par défaut) et
 * sombre ; les composants lisent {@link ThemeManager#get()} au moment de se peindre.
 */
public class Theme {

    /**
     * Read by MainFrame to set the initial state of the dark-theme menu item.
     */
    public final boolean dark;

    /**
     * Fonts are the same in both variants; only the colours depend on dark.
     */
    public final Font fontTitle = new Font(Font.SANS_SERIF, Font.BOLD, 17);
    public final Font fontRegular = new Font(Font.SANS_SERIF, Font.PLAIN, 13);
    public final Font fontBold = new Font(Font.SANS_SERIF, Font.BOLD, 13);

    public final Color textPrimary;
    public final Color textSecondary;
    public final Color textDisabled;
    public final Color accent;
    public final Color accentHover;
    public final Color accentText;
    public final Color danger;
    public final Color warning;
    public final Color divider;
    public final Color panelBackground;
    public final Color panelBackgroundAlt;
    public final Color cardBackground;
    public final Color border;
    public final Color boardWater;
    public final Color logBackground;

    /**
     * Package-private, so instances are created inside this package, as ThemeManager does; each
     * branch must assign every final colour field or the class won't compile.
     */
    Theme(boolean dark) {
        this.dark = dark;
        if (dark) {
            textPrimary = new Color(0xE8E9EC);
            textSecondary = new Color(0xA5AAB3);
            textDisabled = new Color(0x6A6F78);
            accent = new Color(0x4C8DFF);
            accentHover = new Color(0x6FA3FF);
            accentText = Color.WHITE;
            danger = new Color(0xFF6B5E);
            warning = new Color(0xF0B429);
            divider = new Color(0x3A3F47);
            panelBackground = new Color(0x1C2026);
            panelBackgroundAlt = new Color(0x2A2F37);
            cardBackground = new Color(0x252A31);
            border = new Color(0x3A3F47);
            boardWater = new Color(0x1D3A55);
            logBackground = new Color(0x1A1E23);
        } else {
            textPrimary = new Color(0x2B2B2E);
            textSecondary = new Color(0x6B6B72);
            textDisabled = new Color(0xA3A09A);
            accent = new Color(0x2F6FDE);
            accentHover = new Color(0x2559B5);
            accentText = Color.WHITE;
            danger = new Color(0xC0392B);
            warning = new Color(0xE08E0B);
            divider = new Color(0xDDD8CC);
            // Window background, set on MainFrame's root panel by applyTheme.
            panelBackground = new Color(0xF2EEE5);
            panelBackgroundAlt = new Color(0xE9E4D8);
            // FlatPanel fills its rounded card with this colour and outlines it with border.
            cardBackground = new Color(0xFFFFFF);
            border = new Color(0xD8D2C4);
            boardWater = new Color(0x6FA8DC);
            logBackground = new Color(0xFBFAF6);
        }
    }
}
