/*
 * Builds modal OK/Cancel option-pane dialogs that let the player pick one or two resources from
 * combo boxes listing every Resource constant. Both entry points return null unless OK is pressed.
 * They share one renderer so that each entry shows the resource's display name rather than its
 * enum name.
 */
package com.talvenix.ui;

import com.talvenix.model.Resource;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * Petits dialogues de choix de ressource(s).
 */
public final class ResourceChoiceDialog {

    /**
     * The private constructor prevents instances; the class only offers static helpers.
     */
    private ResourceChoiceDialog() {}

    /** Demande une ressource au joueur via une combo box. Renvoie null si annulé. */
    public static Resource askOne(Frame owner, String title, String message) {
        JComboBox<Resource> combo = new JComboBox<>(Resource.values());
        combo.setRenderer(resourceRenderer());
        Object[] msg = { message, combo };
        int r = JOptionPane.showConfirmDialog(owner, msg, title,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Cancel and closing the window both give something other than OK_OPTION, so callers must
        // handle a null result.
        if (r != JOptionPane.OK_OPTION) return null;
        // The combo preselects its first item, so pressing OK without touching it returns the
        // first Resource constant.
        return (Resource) combo.getSelectedItem();
    }

    /** Demande deux ressources dans un même dialogue. Renvoie null si annulé. */
    public static Resource[] askTwo(Frame owner, String title, String message) {
        JComboBox<Resource> a = new JComboBox<>(Resource.values());
        // The two combos are independent, so both may hold the same resource and callers receive
        // the duplicate as chosen.
        JComboBox<Resource> b = new JComboBox<>(Resource.values());
        a.setRenderer(resourceRenderer());
        b.setRenderer(resourceRenderer());
        JPanel panel = new JPanel(new GridLayout(2, 2, 6, 6));
        panel.add(new JLabel("1ère ressource :")); panel.add(a);
        panel.add(new JLabel("2e ressource :"));  panel.add(b);
        Object[] msg = { message, panel };
        int r = JOptionPane.showConfirmDialog(owner, msg, title,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (r != JOptionPane.OK_OPTION) return null;
        // Index 0 is the upper combo and index 1 the lower one, matching the on-screen order.
        return new Resource[]{ (Resource) a.getSelectedItem(), (Resource) b.getSelectedItem() };
    }

    /** Affiche le nom lisible de chaque ressource dans les combos. */
    private static ListCellRenderer<Object> resourceRenderer() {
        // Each call creates a new renderer instance, so each combo gets its own.
        return new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(
                    JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // The super call applies the list's selection colours and focus state and sets a
                // default text, which the next line then replaces.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Any value that is not a Resource, such as null, keeps the default text set by
                // the super call.
                if (value instanceof Resource) setText(((Resource) value).getDisplayName());
                return this;
            }
        };
    }
}
