/*
 * Maps each Resource constant to a fixed display colour, a short French label and a two-letter
 * abbreviation through three parallel switches. A constant missing from a switch falls to its
 * default (gray or "?").
 */
package com.talvenix.ui;

import com.talvenix.model.Resource;

import java.awt.Color;

/** Helpers communs pour les ressources en UI (couleurs + libellés courts). */
public final class ResourceUI {

    private ResourceUI() {}

    /**
     * A new Color is created on every call. A null resource throws NullPointerException at the
     * switch, as in the other two methods.
     */
    public static Color colorOf(Resource r) {
        switch (r) {
            case BRICK:  return new Color(0xC9, 0x6A, 0x3C);
            case LUMBER: return new Color(0x2E, 0x6B, 0x33);
            case WOOL:   return new Color(0x8F, 0xC8, 0x5B);
            case GRAIN:  return new Color(0xE8, 0xC5, 0x47);
            case ORE:    return new Color(0x8C, 0x8C, 0x9E);
            default:     return Color.GRAY;
        }
    }

    /** Libellé français court. */
    public static String shortLabel(Resource r) {
        switch (r) {
            case BRICK:  return "Argile";
            case LUMBER: return "Bois";
            case WOOL:   return "Laine";
            case GRAIN:  return "Blé";
            case ORE:    return "Minerai";
            default:     return "?";
        }
    }

    /** Abréviation sur 2 lettres. */
    public static String abbrev(Resource r) {
        // Each abbreviation is the first two letters of the matching short label, in upper case:
        // BRICK gives "Argile" and "AR".
        switch (r) {
            case BRICK:  return "AR";
            case LUMBER: return "BO";
            case WOOL:   return "LA";
            case GRAIN:  return "BL";
            case ORE:    return "MI";
            default:     return "?";
        }
    }
}
