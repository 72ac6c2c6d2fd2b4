/*
 * Swing window that chooses a codebase URL, checks it for a newer launcher version and starts a
 * LaunchThread for it. With one URL on the command line, the URL row is hidden and the launch
 * starts as soon as the window opens; otherwise the navigate button launches the selected combo
 * entry. checkForUpdate may open the update page in a browser and dispose the window, and then no
 * launch follows. The loading flag keeps launches to one at a time; LaunchThread clears it when it
 * finishes. Progress methods run on the launch thread, throw when a Ctrl+click on the splash has
 * requested cancellation, and post their UI changes to the event queue.
 */
package cl.pelnorex.boot.app;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/**
 * Manages URL input and application launching.
 *
 */
final class LauncherFrame extends JFrame {
    private final HttpPropsClient fetcher;
    private final BootConfig launchArgs;
    private final Preferences prefs;
    private final JComboBox<String> urlBox;
    private final JProgressBar progressBar;
    private final JPanel topPanel;
    private final String appName;
    private final String envName;
    private final String machineId;

    /**
     * Set on the event thread by startLaunch and cleared by LaunchThread through clearLoading.
     */
    private volatile boolean loading;
    private volatile boolean cancelRequested; // Access from multiple threads

    /**
     * Missing app or environment names fail before any component is built.
     */
    LauncherFrame(BootConfig launchArgs) {
        super();
        this.launchArgs = launchArgs;
        this.machineId = BootSupport.computeMachineId();
        this.fetcher = new HttpPropsClient(machineId);
        this.appName = BootSupport.getAppName();
        if (this.appName == null || this.appName.isBlank()) {
            throw new NullPointerException("Property 'boot.app.name' is not defined");
        }
        this.envName = BootSupport.getEnvName();
        if (this.envName == null || this.envName.isBlank()) {
            throw new NullPointerException("Property 'boot.env.name' is not defined");
        }
        // Keyed by app and environment, so URL history and the last reminder time are kept
        // separately for each pair.
        this.prefs = Preferences.userNodeForPackage(Main.class).node(appName).node(envName);

        // Configure window
        setResizable(false);
        setTitle(launchArgs.getTitle());
        // The res/ image is tried first and images/ is the fallback; the splash below follows the
        // same order.
        URL icon = Main.class.getResource("res/icon.jpg");
        if (icon == null) {
            icon = Main.class.getResource("images/icon.jpg");
        }
        setIconImages(Collections.singletonList(new ImageIcon(icon).getImage()));

        // Configure content pane
        JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        setContentPane(contentPane);
        topPanel = new JPanel(new BorderLayout());
        topPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
        contentPane.add(topPanel, BorderLayout.NORTH);

        // Configure navigate button
        URL navigate = Main.class.getResource("images/navigate.png");
        JButton navigateButton = new JButton(new ImageIcon(navigate));
        navigateButton.setToolTipText(Messages.lookupMessage("button.tooltip"));
        navigateButton.addActionListener(this::onLaunchClicked);
        // As the default button, it also fires when Enter is pressed in the window.
        getRootPane().setDefaultButton(navigateButton);
        navigateButton.setFocusPainted(false);
        topPanel.add(navigateButton, BorderLayout.WEST);

        // Configure combo box
        urlBox = new JComboBox<>(loadUrlHistory());
        urlBox.setToolTipText(Messages.lookupMessage("urls.tooltop"));
        if (urlBox.getItemCount() > 0) {
            urlBox.setSelectedIndex(0);
        }
        urlBox.setEditable(true);
        topPanel.add(urlBox, BorderLayout.CENTER);
        // The row becomes visible again in showError, so a failed automatic launch can still be
        // retried by hand.
        if (launchArgs.hasSingleUrl()) {
            topPanel.setVisible(false);
        }

        // Configure image label
        URL splash = Main.class.getResource("res/splash.jpg");
        if (splash == null) {
            splash = Main.class.getResource("images/splash.jpg");
        }
        JLabel imageLabel = new JLabel(new ImageIcon(splash));
        imageLabel.setToolTipText(Messages.formatMessage(
                "splash.tooltip", BootSupport.getAppVersion(), BootSupport.getPackageVersion()));
        imageLabel.setBorder(BorderFactory.createEmptyBorder(0, 3, 4, 3));
        // Ctrl+click on the splash requests cancellation of a running load.
        imageLabel.addMouseListener(new ControlClickListener());
        contentPane.add(imageLabel, BorderLayout.CENTER);

        // Configure progress bar
        progressBar = new JProgressBar();
        progressBar.setToolTipText(Messages.lookupMessage("progress.tooltip"));
        progressBar.setPreferredSize(new Dimension(100, 25));
        contentPane.add(progressBar, BorderLayout.SOUTH);

        // Configure frame
        addWindowListener(new OpenedListener());
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(null); // Center window on the screen
    }

    /**
     * Starts the launch automatically when the window first opens, only in single-URL mode and
     * when no launch is running.
     */
    private final class OpenedListener extends WindowAdapter {
        private LauncherFrame frame;

        private OpenedListener() {
            super();
            this.frame = LauncherFrame.this;
        }

        @Override
        public final void windowOpened(WindowEvent e) {
            try {
                if (frame.loading) {
                    return;
                }
                if (!frame.launchArgs.hasSingleUrl()) {
                    return;
                }
                URI codebase = BootSupport.toCodebaseUri(frame.launchArgs.getUrls().get(0));
                // A true result means the update page was opened and this window is already
                // disposed.
                if (frame.checkForUpdate(codebase)) {
                    return;
                }
                frame.startLaunch(codebase, false);
            } catch (Throwable e1) {
                // Errors appear in a dialog and reveal the URL row.
                frame.showError(e1);
            }
        }
    }

    /**
     * Only sets the flag; the launch thread sees it at its next progress call through
     * checkCancelled.
     */
    private final class ControlClickListener extends MouseAdapter {
        private LauncherFrame frame;

        private ControlClickListener() {
            super();
            this.frame = LauncherFrame.this;
        }

        @Override
        public final void mouseClicked(MouseEvent e) {
            // Request cancellation of the current load
            if (e.isControlDown()) {
                frame.cancelRequested = true;
            }
        }
    }

    /**
     * A blank or empty selection does nothing. With Ctrl held, the user is asked whether to clear
     * the cache and the update check is skipped; otherwise the update check may stop the launch.
     */
    private void onLaunchClicked(ActionEvent e) {
        try {
            if (loading) {
                return;
            }
            String url;
            if ((url = (String) urlBox.getSelectedItem()) == null || url.isBlank()) {
                return;
            }
            URI codebase = BootSupport.toCodebaseUri(url);
            boolean clearAll = false;
            if ((e.getModifiers() & ActionEvent.CTRL_MASK) != 0) {
                clearAll = JOptionPane.showConfirmDialog(this,
                        Messages.lookupMessage("clear.cache"),
                        getTitle(), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
            } else if (checkForUpdate(codebase)) {
                return;
            }
            startLaunch(codebase, clearAll);
        } catch (Throwable e1) {
            showError(e1);
        }
    }

    /**
     * The flags change on the event thread before the thread starts, so a second click sees
     * loading at once; resetting cancelRequested keeps an earlier Ctrl+click from aborting this
     * launch. The machine id is passed as the uuid.
     */
    private void startLaunch(URI codebase, boolean clearAll) throws Exception {
        if (loading) {
            return;
        }
        loading = true;
        cancelRequested = false;
        new LaunchThread(this, fetcher, launchArgs.getArgs(), machineId, codebase, clearAll).start();
    }

    /**
     * Repacks because revealing the URL row changes the window's size.
     */
    private void showError(Throwable e1) {
        BootSupport.showErrorDialog(this, e1, launchArgs.getTitle(), false);
        topPanel.setVisible(true);
        pack();
    }

    /**
     * Returns true only when the update page was opened and the window disposed, telling the
     * caller not to launch. The update file, update.bin by default, is resolved against the
     * codebase and read as properties; a connection failure counts as "no update" for one specific
     * app name and is an error for every other. Settings are read under boot.update.<app>.<env>.
     */
    private boolean checkForUpdate(URI codebase) throws Exception {
        String updateFile;
        if ((updateFile = BootSupport.getUpdateUri()) == null || updateFile.isBlank()) {
            updateFile = "update.bin"; // Default update file
        }

        URI updateUri = codebase.resolve(updateFile);
        Properties updateProp;
        try {
            updateProp = fetcher.fetchProperties(updateUri);
        } catch (ConnectException conn) {
            if ("sqlwizard".equals(appName)) {
                return false;
            }
            throw new IOException(Messages.lookupMessage("props.connect.error"));
        }

        String prefix = "boot.update." + appName + "." + envName;
        String configVersion;
        if ((configVersion = updateProp.getProperty(prefix + ".version")) == null || configVersion.isBlank()) {
            return false; // Missing configuration
        }

        String currentVersion = BootSupport.getAppVersion();
        String[] configParts = configVersion.split("\\.");
        String[] currentParts = currentVersion.split("\\.");

        // Both versions must be exactly "major.minor"; non-numeric parts throw
        // NumberFormatException from parseInt.
        if (currentParts == null || currentParts.length != 2) {
            throw new IllegalArgumentException("Invalid application version: " + currentVersion);
        }
        if (configParts == null || configParts.length != 2) {
            throw new IllegalArgumentException("Invalid update version: " + configVersion);
        }

        // Majors decide first and minors only on a tie: current "2.3" against config "2.5" is
        // outdated, while "3.0" against "2.9" is current.
        int currentMajor = Integer.parseInt(currentParts[0]);
        int configMajor = Integer.parseInt(configParts[0]);
        boolean isCurrent = currentMajor >= configMajor;
        if (isCurrent && currentMajor == configMajor) {
            int currentMinor = Integer.parseInt(currentParts[1]);
            int configMinor = Integer.parseInt(configParts[1]);
            isCurrent = currentMinor >= configMinor;
        }
        if (isCurrent) {
            return false; // Up to date
        }

        // A mandatory update shows the dialog every time, whatever the reminder says, and its
        // answer is ignored.
        boolean mandatory = Boolean.parseBoolean(updateProp.getProperty(prefix + ".mandatory"));
        int reminderPeriod = parseReminderPeriod(
                updateProp.getProperty(prefix + ".reminder.period", "480")); // Default 8hs
        long now = System.currentTimeMillis();
        // The period is in minutes and compared in seconds: 480 gives 28800 s. With no stored time
        // the default 0 makes the first check due; abs keeps a clock set backwards from blocking
        // reminders.
        boolean dueReminder = Math.abs((now - prefs.getLong("boot.last.reminder", 0)) / 1000) >= reminderPeriod * 60;
        if (dueReminder) {
            prefs.putLong("boot.last.reminder", now);
        }
        if (!dueReminder && !mandatory) {
            return false;
        }

        if (!UpdateDialog.showDialog(this, mandatory) && !mandatory) {
            return false;
        }

        String downloadPath;
        if ((downloadPath = updateProp.getProperty(prefix + ".info.uri")) == null || downloadPath.isBlank()) {
            // Default update info file
            downloadPath = "update.html";
        }
        // Resolved against the update file's URI, so a relative info path sits next to update.bin.
        updateUri = updateUri.resolve(downloadPath);

        // Any query already on the info URI is kept and system=<platform id> appended, e.g.
        // "lang=es&system=…".
        String query = "system=" + BootSupport.platformId();
        if ((downloadPath = updateUri.getQuery()) != null) {
            query = downloadPath + "&" + query;
        }

        updateUri = new URI(updateUri.getScheme(),
                updateUri.getAuthority(), updateUri.getPath(), query, updateUri.getFragment());
        Desktop.getDesktop().browse(updateUri);
        setVisible(false);
        dispose();
        return true;
    }

    /**
     * A negative period is clamped to 0, which makes every check due; unparsable text falls back
     * to 480 minutes.
     */
    private static int parseReminderPeriod(String period) {
        try {
            return Math.max(Integer.parseInt(period), 0); // 0 means always active
        } catch (Throwable e) {
            return 480; // 8 hours if any error
        }
    }

    /**
     * Caps both the entries read from preferences and those written back.
     */
    private static int maxUrls = 5;

    /**
     * In single-URL mode the list is that URL alone. Otherwise entries boot.url.[list.]0 to 4 are
     * read in order until the first missing or empty key. With command-line URLs, stored entries
     * not on the command line are dropped and new ones appended: stored [A, B] with arguments [B,
     * C] gives [B, C]. With none and an empty history, the configured codebase becomes the only
     * choice.
     */
    private Vector<String> loadUrlHistory() {
        // Load and merge URL choices from properties and command line
        Vector<String> choices = new Vector<>(maxUrls);
        if (!launchArgs.hasSingleUrl()) {
            // Load previous URL entries from properties
            String keyPrefix = "boot.url.";
            String name;
            if ((name = launchArgs.getListName()) != null) { // Specify command line argument
                keyPrefix += name + ".";
            }

            for (int i = 0; i < maxUrls; i++) {
                String value;
                if ((value = prefs.get(keyPrefix + i, null)) == null || value.isEmpty()) {
                    break;
                }
                // It is possible to find duplications if properties are manually edited
                if (!choices.contains(value)) {
                    choices.addElement(value);
                }
            }

            int count;
            if ((count = launchArgs.getUrlCount()) > 0) {
                // Filter previous values using the command line arguments
                List<String> args = launchArgs.getUrls();
                choices.removeIf((String option) -> !args.contains(option));
                // Add new values from command line to allow different environments
                for (String next : args) {
                    // It is still possible to find duplications
                    if (!choices.contains(next)) {
                        choices.add(next);
                    }
                }
            } else {
                String codebase;
                if (choices.isEmpty() && (codebase = BootSupport.getCodebase()) != null && !codebase.isEmpty()) {
                    choices.addElement(codebase);
                }
            }
        } else {
            choices.addElement(launchArgs.getUrls().get(0));
        }
        return choices;
    }

    // Invocations from LaunchThread

    final void startProgress(int value) {
        // Called on the launch thread, so a pending cancellation throws there before any UI change
        // is queued. A value of 0 or more resets to determinate mode with that maximum; a negative
        // one switches to indeterminate mode.
        checkCancelled();
        EventQueue.invokeLater(() -> {
            if (value >= 0) { // Determinate mode
                progressBar.setIndeterminate(false);
                progressBar.setValue(0);
                progressBar.setMaximum(value);
            } else { // Indeterminate mode
                progressBar.setIndeterminate(true);
            }
        });
    }

    final void setProgress(int value) {
        checkCancelled();
        EventQueue.invokeLater(() -> progressBar.setValue(value));
    }

    final void setProgressValue(int value) {
        checkCancelled();
        EventQueue.invokeLater(() -> progressBar.setValue(value));
    }

    /**
     * Called from LaunchThread's finally block.
     */
    final void clearLoading() {
        loading = false;
    }

    /**
     * Marshals the error dialog onto the event thread.
     */
    final void reportFailure(Throwable t) {
        EventQueue.invokeLater(() -> showError(t));
    }

    /**
     * Filling the bar (value 1 of 1) before switching it to indeterminate marks the end of the
     * download phase.
     */
    final void showIndeterminate() {
        checkCancelled();
        EventQueue.invokeLater(() -> {
            progressBar.setValue(1);
            progressBar.setMaximum(1);
            progressBar.setIndeterminate(true);
        });
    }

    /**
     * For example, items [A, B, C] with C selected are saved as [C, A, B]; a typed URL that is not
     * among the items is still saved first, because the selection is read separately. A
     * BackingStoreException is ignored so the window still closes.
     */
    final void saveUrlsAndClose() {
        EventQueue.invokeLater(() -> {
            if (!launchArgs.hasSingleUrl()) {
                // It is assumed there is no duplicated value. Save only the first maxUrls
                String latestUrl = (String) urlBox.getSelectedItem();
                int max;
                // The selected URL goes first, then the others in order, capped at maxUrls.
                // Indices above the new count are removed.
                ArrayList<String> values = new ArrayList<>((max = urlBox.getItemCount()) + 1);
                for (int i = 0; i < max; i++) {
                    String item;
                    if ((item = urlBox.getItemAt(i)) == null || item.isEmpty() || item.equals(latestUrl)) {
                        continue;
                    }
                    values.add(item);
                }
                if (latestUrl != null && !latestUrl.isEmpty()) {
                    values.add(0, latestUrl); // Selected has precedence
                }

                String keyPrefix = "boot.url.";
                String name;
                if ((name = launchArgs.getListName()) != null) { // Specify command line argument
                    keyPrefix += name + ".";
                }
                max = Math.min(values.size(), maxUrls);
                for (int i = 0; i < max; i++) {
                    prefs.put(keyPrefix + i, values.get(i));
                }
                // Entries left from a longer list would bring discarded URLs back
                for (int i = max; i < maxUrls; i++) {
                    prefs.remove(keyPrefix + i);
                }
                try {
                    prefs.flush();
                } catch (BackingStoreException ignore) {
                }
            }

            setVisible(false);
            dispose();
        });
    }

    /**
     * Clearing the flag before throwing makes one request cancel a single load; the caller on the
     * launch thread receives the IllegalStateException.
     */
    private void checkCancelled() {
        if (cancelRequested) {
            cancelRequested = false;
            throw new IllegalStateException(Messages.lookupMessage("load.cancelled"));
        }
    }
}
