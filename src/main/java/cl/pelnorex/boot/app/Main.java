/*
 * Parses the arguments, then on the event thread sets the Nimbus look and feel, checks this
 * launcher's jar signature and opens the LauncherFrame; any failure is shown in an error dialog
 * instead.
 */
package cl.pelnorex.boot.app;

import java.awt.EventQueue;

import javax.swing.UIManager;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

/**
 * Main class to run the boot application.
 */
public final class Main {
    private Main() {}

    /**
     * Application main entry point.
     *
     * @param args command line arguments.
     */
    public static void main(String[] args) {
        final BootConfig config = new BootConfig(args);
        EventQueue.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(new NimbusLookAndFeel());
                // The window opens only when the check passes.
                if (!JarSignatureVerifier.isJarTrusted(Main.class)) {
                    throw new Exception("Invalid local resource");
                }
                new LauncherFrame(config).setVisible(true);
            } catch (Throwable e) {
                BootSupport.showErrorDialog(null, e, config.getTitle(), true);
            }
        });
    }
}
