package com.talvenix.ui.theme;

import java.util.ArrayList;
import java.util.List;

/**
 * Thème courant de l'application et notification des composants abonnés
 * lorsqu'il change.
 */
public final class ThemeManager {

    public interface ThemeListener {
        void onThemeChanged(Theme theme);
    }

    private static Theme current = new Theme(false);
    private static final List<ThemeListener> listeners = new ArrayList<>();

    private ThemeManager() {}

    public static Theme get() {
        return current;
    }

    public static void addListener(ThemeListener l) {
        listeners.add(l);
    }

    /** Passe au thème sombre ou clair et prévient les abonnés. */
    public static void setDark(boolean dark) {
        current = new Theme(dark);
        for (ThemeListener l : listeners) l.onThemeChanged(current);
    }
}
