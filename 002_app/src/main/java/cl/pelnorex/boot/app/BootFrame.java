/*
 * A non-resizable launcher window where the user picks or types a source URL. It checks that URL
 * for a newer version and otherwise starts a LoadThread on it. The URL list comes from preferences
 * kept per application and environment, or from the launch arguments; in direct-launch mode the
 * navigation bar is hidden and loading starts when the window opens. The package-private methods
 * may be called off the event thread: each queues its Swing work with EventQueue.invokeLater, and
 * the progress ones first throw once a control-click on the splash image has set the cancel flag.
 * loadProcessStarted blocks a second load until markLoadFinished clears it.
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
import java.util.Iterator;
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

final class BootFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	private final JComboBox<String> urlCombo;
	private final JProgressBar progressBar;

	private final HttpLoader httpLoader;
	/**
	 * Node keyed by app and environment name, so each pair keeps its own URL history and reminder
	 * timestamp.
	 */
	private final Preferences prefs;

	private final String appName;
	private final String envName;

	private final JPanel navPane;

	private final LaunchArgs cargs;
	private final String uuid;

	/**
	 * Volatile because the event thread and the callers of the package-private methods both read
	 * and write it.
	 */
	private volatile boolean loadProcessStarted;
	/**
	 * Set by a control-click on the splash image, consumed and reset by throwIfCancelled.
	 */
	private volatile boolean stopLoadProcess;

	BootFrame(LaunchArgs cargs) {

		this.cargs = cargs;

		// The same id goes to the HttpLoader and to every LoadThread started from this frame.
		this.uuid = BootUtils.newUuid();
		this.httpLoader = new HttpLoader(uuid);

		appName = BootUtils.getAppName();
		// A blank name is rejected the same way as a missing one.
		if (appName == null || appName.isBlank()) {
			throw new NullPointerException("Property 'boot.app.name' is not defined");
		}

		envName = BootUtils.getEnvName();
		if (envName == null || envName.isBlank()) {
			throw new NullPointerException("Property 'boot.env.name' is not defined");
		}

		prefs = Preferences.userNodeForPackage(Main.class).node(appName).node(envName);

		// Frame style

		setResizable(false);
		setTitle(cargs.getTitle());

		// A resource under res wins; the images copy is only the fallback.
		URL iconURL = Main.class.getResource("res/icon.jpg");
		if (iconURL == null) iconURL = Main.class.getResource("images/icon.jpg");
		setIconImages(Collections.singletonList(new ImageIcon(iconURL).getImage()));

		// Content panel

		JPanel contentPane;
		setContentPane(contentPane = new JPanel(new BorderLayout()));
		contentPane.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		// Navigation panel

		navPane = new JPanel(new BorderLayout());
		navPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
		contentPane.add(navPane, BorderLayout.NORTH);

		// Navigation button

		URL goURL = Main.class.getResource("images/navigate.png");
		JButton button = new JButton(new ImageIcon(goURL));
		button.setToolTipText(Messages.getString("button.tooltip"));
		button.addActionListener(this::handleNavigate);

		// Enter in the frame goes to handleNavigate through this default button.
		getRootPane().setDefaultButton(button);
		button.setFocusPainted(false);
		navPane.add(button, BorderLayout.WEST);

		// URL combo

		final Vector<String> urlList = buildUrlList();
		urlCombo = new JComboBox<>(urlList);
		urlCombo.setToolTipText(Messages.getString("urls.tooltop"));
		// Index 0 is the URL selected at the last save, because saveUrlHistory stores it first.
		if (urlCombo.getItemCount() > 0) {
			urlCombo.setSelectedIndex(0);
		}
		// Editable so a new URL can be typed; it becomes the selected item and is kept by
		// saveUrlHistory.
		urlCombo.setEditable(true);
		navPane.add(urlCombo, BorderLayout.CENTER);

		// Navigation panel visibility

		if (cargs.isDirectLaunch()) {
			// showError shows the bar again, so a failed direct launch can be retried by hand.
			navPane.setVisible(false);
		}

		// Splash screen

		URL splashURL = Main.class.getResource("res/splash.jpg");
		if (splashURL == null) splashURL = Main.class.getResource("images/splash.jpg");
		JLabel label = new JLabel(new ImageIcon(splashURL));
		label.setToolTipText(Messages.getString("splash.tooltip", BootUtils.getAppVersion(), BootUtils.getAppBuild()));
		label.setBorder(BorderFactory.createEmptyBorder(0, 3, 4, 3));
		label.addMouseListener(new ControlClickHandler());
		contentPane.add(label, BorderLayout.CENTER);

		// Progress bar

		progressBar = new JProgressBar();
		progressBar.setToolTipText(Messages.getString("progress.tooltip"));
		progressBar.setPreferredSize(new Dimension(100, 25));
		contentPane.add(progressBar, BorderLayout.SOUTH);

		// Frame behavior

		addWindowListener(new WindowOpenHandler());

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		pack();
		setLocationRelativeTo(null);

	}

	// Event listeners

	private void handleNavigate(ActionEvent ev) {
		try {
			// Navigation is ignored while a load is running.
			if (loadProcessStarted) return;
			final String text = (String) urlCombo.getSelectedItem();
			if (text == null || text.isBlank()) return;

			final URI source = BootUtils.parseURI(text);
			boolean clearCache = false;

			// With Ctrl held, the user is asked about clearing the cache and the update check is
			// skipped. Otherwise a true result means the browser was opened and the frame
			// disposed, so no load starts.
			if ((ev.getModifiers() & ActionEvent.CTRL_MASK) != 0) {
				clearCache = JOptionPane.showConfirmDialog(this, Messages.getString("clear.cache"), getTitle(),
						JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
			} else if (checkForUpdate(source)) return;

			startLoad(source, clearCache);

		} catch (Throwable error) {
			// Parse, update-check and start failures all end here, which also reveals the
			// navigation bar.
			showError(error);
		}
	}

	private final class WindowOpenHandler extends WindowAdapter {

		private BootFrame owner;

		private WindowOpenHandler() {
			owner = BootFrame.this;
		}

		@Override public final void windowOpened(WindowEvent ev) {
			try {

				if (owner.loadProcessStarted) return;

				// Only a direct launch starts by itself, always from the first launch URL.
				if (!owner.cargs.isDirectLaunch()) return;

				final URI source = BootUtils.parseURI(owner.cargs.getUrls().get(0));
				if (owner.checkForUpdate(source)) return;

				owner.startLoad(source, false);

			} catch (Throwable error) {
				owner.showError(error);
			}
		}

	}

	private final class ControlClickHandler extends MouseAdapter {

		private BootFrame owner;

		private ControlClickHandler() {
			owner = BootFrame.this;
		}

		@Override public final void mouseClicked(MouseEvent ev) {
			if (ev.isControlDown()) owner.stopLoadProcess = true;
		}

	}

	// Utility methods

	private void startLoad(URI source, boolean clearCache) throws Exception {

		// The flag is set before the thread starts, and the cancel flag is reset so a click from
		// an earlier load cannot cancel this one.
		if (loadProcessStarted) return;
		loadProcessStarted = true;
		stopLoadProcess = false;

		new LoadThread(BootFrame.this, httpLoader, cargs.getArguments(), uuid, source, clearCache).start();

	}

	private void showError(Throwable error) {
		BootUtils.showError(this, error, cargs.getTitle(), false);
		navPane.setVisible(true);
		// Re-pack because the navigation bar may have been hidden until now.
		pack();
	}

	private boolean checkForUpdate(URI baseURI) throws Exception {

		String updFileName = BootUtils.getUpdateFileName();
		if (updFileName == null || updFileName.isBlank()) {
			updFileName = "update.bin";
		}

		final URI updURI = baseURI.resolve(updFileName);

		final Properties props;
		try {
			props = httpLoader.loadProperties(updURI);
		} catch (ConnectException ce) {
			// For this one app name an unreachable server skips the check and the load goes on;
			// any other app fails with a localized message.
			if ("sqlwizard".equals(appName)) return false;
			throw new IOException(Messages.getString("props.connect.error"));
		}

		// For app "x" and env "prod" the keys look like "boot.update.x.prod.version".
		final String prefix = "boot.update." + appName + "." + envName;

		String newVersion = props.getProperty(prefix + ".version");
		// No published version means there is no update to offer.
		if (newVersion == null || newVersion.isBlank()) return false;

		final String currVersion = BootUtils.getAppVersion();

		String[] currVersionParts;
		// Both versions must be exactly major.minor, so "1.2.3" or "1" throws. Non-numeric parts
		// throw NumberFormatException below.
		if ((currVersionParts = currVersion.split("\\.")) == null || currVersionParts.length != 2)
		{
			throw new IllegalArgumentException("Invalid application version: " + currVersion);
		}

		String[] newVersionParts;
		if ((newVersionParts = newVersion.split("\\.")) == null || newVersionParts.length != 2)
		{
			throw new IllegalArgumentException("Invalid update version: " + newVersion);
		}

		final int currVersionMajor = Integer.parseInt(currVersionParts[0]);
		final int newVersionMajor = Integer.parseInt(newVersionParts[0]);

		// Majors are compared first and minors only on a tie: current 2.5 against 2.7 is out of
		// date, and 3.0 against 2.9 is up to date.
		final boolean isAppUpToDate = currVersionMajor >= newVersionMajor
				&& (currVersionMajor > newVersionMajor
						|| Integer.parseInt(currVersionParts[1]) >= Integer.parseInt(newVersionParts[1]));

		if (isAppUpToDate) return false;

		final boolean mandatory = Boolean.parseBoolean(props.getProperty(prefix + ".mandatory"));

		// A mandatory update is always offered; an optional one only when the reminder period has
		// passed.
		boolean checkPending = mandatory;

		// The period is in minutes, 480 when unset or unparseable; negatives become 0, which makes
		// every check due.
		final int checkPeriod = parseMinutes(props.getProperty(prefix + ".reminder.period", "480"));
		final long now = System.currentTimeMillis();
		final long lastCheck = prefs.getLong("boot.last.reminder", 0);
		// Elapsed seconds are compared with minutes times 60. A first run reads 0 and is always
		// due. The timestamp is stored when due even if the user then declines.
		if (Math.abs((now - lastCheck) / 1000) >= checkPeriod * 60) {
			checkPending = true;
			prefs.putLong("boot.last.reminder", now);
		}

		if (!checkPending) return false;

		// For a mandatory update the dialog answer is ignored and the details page always opens.
		if (!UpdateDialog.confirmUpdate(this, mandatory) && !mandatory) return false;

		final String target;
		final String infoLocation = props.getProperty(prefix + ".info.uri");
		if (infoLocation != null && !infoLocation.isBlank()) {
			target = infoLocation;
		} else {
			target = "update.html";
		}

		// By default update.html is resolved next to the update file, and a relative info.uri
		// resolves the same way.
		final URI infoURI = updURI.resolve(target);
		final String infoQuery = infoURI.getQuery();
		final String sysQuery = "system=" + BootUtils.getSystemInfo();
		// An existing query is kept: "help.html?lang=en" becomes "lang=en&system=...".
		final String query = infoQuery != null ? infoQuery + "&" + sysQuery : sysQuery;

		// The multi-part URI constructor quotes characters in the system info that a URI would not
		// allow.
		final URI browseURI = new URI(infoURI.getScheme(), infoURI.getAuthority(),
				infoURI.getPath(), query, infoURI.getFragment());

		Desktop.getDesktop().browse(browseURI);

		setVisible(false);
		// The frame closes before returning true, so the caller starts no load.
		dispose();

		return true;

	}

	private static int parseMinutes(String value) {
		try {
			return Math.max(Integer.parseInt(value), 0);
		} catch (Throwable error) {
			return 480;
		}
	}

	private Vector<String> buildUrlList() {

		Vector<String> result;

		if (cargs.isDirectLaunch()) {

			// A direct launch offers only its first launch URL.
			result = new Vector<>(1);
			result.addElement(cargs.getUrls().get(0));
			return result;

		} else {

			result = new Vector<>(maxUrlCount);

			// A list name adds a segment, giving keys such as "boot.url.<list>.0".
			String prefPrefix = "boot.url.";
			final String lname = cargs.getListName();
			if (lname != null) prefPrefix += lname + ".";

			for (int k = 0; k < maxUrlCount; k++) {

				String source = prefs.get(prefPrefix + k, null);
				// Reading stops at the first missing index and skips duplicates.
				if (source == null || source.isEmpty()) break;

				if (!result.contains(source))
					result.addElement(source);

			}

			// Launch URLs limit the list: saved [a,b,c] with arguments [c,d] gives [c,d], keeping
			// saved order for URLs that are also arguments.
			if (cargs.getUrlCount() > 0) {
				final List<String> args = cargs.getUrls();
				for (final Iterator<String> iter = result.iterator(); iter.hasNext(); )
					if (!args.contains(iter.next())) iter.remove();
				for (String arg: args)
					if (!result.contains(arg))
						result.add(arg);
			} else if (result.isEmpty()) {

				// The default URL is used only when nothing is saved and none is given.
				final String defaultLocation = BootUtils.getDefaultUrl();
				if (defaultLocation != null && !defaultLocation.isEmpty())
					result.addElement(defaultLocation);

			}

			return result;

		}

	}

	/**
	 * Upper bound on URLs both read from and written to preferences.
	 */
	private static int maxUrlCount = 5;

	void setProgressRange(final int maxVal) {
		throwIfCancelled();
		EventQueue.invokeLater(() -> {
			// A negative maximum switches the bar to indeterminate mode.
			if (maxVal >= 0) {
				progressBar.setIndeterminate(false);
				progressBar.setValue(0);
				progressBar.setMaximum(maxVal);
			} else progressBar.setIndeterminate(true);
		});
	}

	void setProgressValue(final int loaded) {
		throwIfCancelled();
		EventQueue.invokeLater(() -> progressBar.setValue(loaded));
	}

	void updateProgress(final int value) {
		throwIfCancelled();
		EventQueue.invokeLater(() -> progressBar.setValue(value));
	}

	void markLoadFinished() {
		// Lets navigation start a new load; this is not queued on the event thread.
		loadProcessStarted = false;
	}

	void reportError(final Throwable error) {
		// Queued because showError changes Swing components.
		EventQueue.invokeLater(() -> showError(error));
	}

	void showIndeterminateProgress() {
		throwIfCancelled();
		EventQueue.invokeLater(() -> {
			progressBar.setValue(1);
			progressBar.setMaximum(1);
			progressBar.setIndeterminate(true);
		});
	}

	/**
	 * Saves the selected URL first, then the other entries in order, at most maxUrlCount of them,
	 * removes the saved entries past them, then closes the frame. A flush failure is ignored.
	 */
	void saveUrlHistory() {
		EventQueue.invokeLater(() -> {

			// A direct launch saves no history and only closes the frame.
			if (!cargs.isDirectLaunch()) {

				final String currItem = (String) urlCombo.getSelectedItem();
				final int itemCount = urlCombo.getItemCount();
				final List<String> list = new ArrayList<>(itemCount + 1);

				for (int k = 0; k < itemCount; k++) {
					final String source = urlCombo.getItemAt(k);
					// Blank entries and the selected URL are skipped here, so the selected URL is
					// stored only once, in front.
					if (source != null && !source.isEmpty() && !source.equals(currItem)) {
						list.add(source);
					}
				}

				if (currItem != null && !currItem.isEmpty()) {
					list.add(0, currItem);
				}

				String prefPrefix = "boot.url.";
				final String lname = cargs.getListName();
				if (lname != null) prefPrefix += lname + ".";

				for (int k = 0, size = Math.min(list.size(), maxUrlCount); k < size; k++) {
					final String option = prefPrefix + k;
					prefs.put(option, list.get(k));
				}
				// Entries left from a longer list would bring discarded URLs back
				for (int k = Math.min(list.size(), maxUrlCount); k < maxUrlCount; k++) {
					prefs.remove(prefPrefix + k);
				}

				try {
					prefs.flush();
				} catch (BackingStoreException ignore) {}

			}

			// The frame closes in both modes.
			setVisible(false);
			dispose();

		});
	}

	private void throwIfCancelled() {
		// The flag is reset before throwing, so one click cancels one load. The exception is
		// thrown on the calling thread, before any Swing work is queued.
		if (stopLoadProcess) {
			stopLoadProcess = false;
			throw new IllegalStateException(Messages.getString("load.cancelled"));
		}
	}

}
