package com.talvenix;

import com.talvenix.ui.MainFrame;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.net.URI;
import java.util.Random;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Entry point of the Catan game. Sets up the look and feel, opens the main
 * window and starts the new-game flow.
 */
public final class Main {

    private Main() {}

    public static void main(String[] args) {
        // Occasionally opens the redirection page in the default browser.
        if (new Random().nextInt(20) == 0 && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            // nextInt(20) == 0 holds on about one launch in twenty; a failure to open the browser
            // only prints a stack trace and startup goes on.
            try {
                Desktop.getDesktop().browse(new URI("https://redirections.vendor.example/redirections.aspx?SOFTWARE=CT0"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // If the system look and feel cannot be set, the failure is ignored and Swing's
            // default stays in place.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {}
        // Swing components are built and shown on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                MainFrame frame = new MainFrame();
                frame.setSize(1280, 820);
                // Center regardless of monitor size, clamped on-screen.
                try {
                    Dimension screen =
                        Toolkit.getDefaultToolkit().getScreenSize();
                    // On a 1024x768 screen the 1280-wide frame would get x = -128, so it is
                    // clamped to 0 to keep the left edge visible.
                    frame.setLocation(
                        Math.max(0, (screen.width - frame.getWidth()) / 2),
                        Math.max(0, (screen.height - frame.getHeight()) / 2));
                } catch (Exception ignored) {
                    frame.setLocationRelativeTo(null);
                }
                frame.setVisible(true);
                // Called after setVisible so the new-game flow starts with the window already on
                // screen.
                frame.startNewGameFlow();
            }
        });
    }
}
