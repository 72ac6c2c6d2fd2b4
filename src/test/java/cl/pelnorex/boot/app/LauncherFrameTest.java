/*
 * Drives LauncherFrame on the event thread the way a user would: choosing a URL, pressing the
 * default button with or without Ctrl, Ctrl-clicking the splash and answering option panes. It
 * checks the URL history kept in Preferences, the update offer and its reminder period, cache
 * clearing, download cancelling, and error reports in the dialog and the log. Each test uses a
 * fresh preferences node named after its own environment, set in boot.env.name before the frame is
 * built, so history and reminders do not cross between tests. Folders served under TestSupport's
 * loopback codebase supply the PARs and update files.
 */
package cl.pelnorex.boot.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The window's jobs, driven through its own buttons, listeners and dialogs as a user drives them.
 */
class LauncherFrameTest {

	@BeforeAll
	static void trustBootKey() throws Exception {
		// Launches check PAR entries against the trusted key, so it must be set before any test
		// presses navigate.
		TestSupport.trustBootKey();
		System.setProperty("boot.app.name", "hello");
	}

	@Test
	void listsTheKeptHistoryThenTheGivenUrlsAndSavesTheLaunchedOneFirst() throws Exception {
		final Preferences prefs = prefs("urls");
		final URI codebase = TestSupport.publish("urls/", new Properties());
		// The kept history starts with an entry that is not among the given URLs.
		prefs.put("boot.url.0", "http://gone/");
		prefs.put("boot.url.1", "http://a/");
		prefs.put("boot.url.2", codebase.toString());
		final LauncherFrame frame = frame("urls", "--boot.url=http://a/", "--boot.url=" + codebase, "--boot.url=http://new/");
		final JComboBox<?> urls = (JComboBox<?>) find(frame, JComboBox.class).get(0);
		// Given URLs that are also in the history come first, in history order, then the remaining
		// given ones. The absent entry is dropped: history (gone, a, codebase) with given (a,
		// codebase, new) yields (a, codebase, new).
		assertEquals(List.of("http://a/", codebase.toString(), "http://new/"),
				List.of(urls.getItemAt(0), urls.getItemAt(1), urls.getItemAt(2)));
		EventQueue.invokeAndWait(() -> urls.setSelectedIndex(1));
		// The launch uses the selected second item, the served codebase.
		navigate(frame, 0);
		TestSupport.await(() -> !frame.isDisplayable());
		TestSupport.exit();
		// The launched URL moves to the front and the rest keep their order: (codebase, a, new).
		assertEquals(List.of(codebase.toString(), "http://a/", "http://new/"),
				List.of(prefs.get("boot.url.0", ""), prefs.get("boot.url.1", ""), prefs.get("boot.url.2", "")));

		prefs("none");
		// With no URL arguments and an empty history, the boot.codebase property becomes the only
		// entry. It is cleared once the frame exists, since the frame reads it while being built.
		System.setProperty("boot.codebase", "http://codebase/");
		final JComboBox<?> none = (JComboBox<?>) find(frame("none"), JComboBox.class).get(0);
		System.clearProperty("boot.codebase");
		assertEquals(1, none.getItemCount());
		assertEquals("http://codebase/", none.getItemAt(0));
	}

	@Test
	void offersNewerVersionsOncePerReminderPeriodAndOpensTheirPage() throws Exception {
		prefs("update");
		final Properties update = new Properties();
		update.setProperty("boot.update.hello.update.version", "1.10");
		final Path updateFile = TestSupport.DIR.resolve("update/update.bin");
		TestSupport.writeUpdate(updateFile, update);
		final URI codebase = TestSupport.CODEBASE.resolve("update/");
		final LauncherFrame frame = frame("update", "--boot.url=" + codebase, "--boot.url=http://other/");
		navigate(frame, 0);
		// A non-mandatory offer shows two buttons; the second one is "later".
		List<Component> buttons = find(TestSupport.dialog(), JButton.class);
		assertEquals(2, buttons.size());
		EventQueue.invokeAndWait(((JButton) buttons.get(1))::doClick);
		// Later: the launch goes on (and finds no PAR)
		assertTrue(TestSupport.answer(JOptionPane.OK_OPTION).startsWith("PAR file not found"));
		// Within the reminder period no dialog comes first
		navigate(frame, 0);
		assertTrue(TestSupport.answer(JOptionPane.OK_OPTION).startsWith("PAR file not found"));

		// A mandatory offer with an info page leaves a single button, which closes the window and
		// opens the page.
		update.setProperty("boot.update.hello.update.mandatory", "true");
		update.setProperty("boot.update.hello.update.info.uri", "info.html?lang=es");
		TestSupport.writeUpdate(updateFile, update);
		navigate(frame, 0);
		buttons = find(TestSupport.dialog(), JButton.class);
		assertEquals(1, buttons.size());
		EventQueue.invokeAndWait(((JButton) buttons.get(0))::doClick);
		TestSupport.await(() -> !frame.isDisplayable());
		// The test environment's browser writes each opened address to this file. The info URI
		// resolves against the codebase and gets the platform id appended after its own query with
		// &: info.html?lang=es becomes codebase + info.html?lang=es&system= + platform id.
		final Path browser = Path.of(System.getenv("BOOT_BROWSER_LOG"));
		final String page = codebase + "info.html?lang=es&system=" + BootSupport.platformId();
		// The browser opens asynchronously, so the test polls until the file holds the page
		// address.
		TestSupport.await(() -> Files.exists(browser) && read(browser).contains(page));
	}

	@Test
	void clearsTheCachedParsWhenAskedOnControlNavigate() throws Exception {
		prefs("clear");
		final URI codebase = TestSupport.publish("clear/", new Properties());
		final LauncherFrame first = frame("clear", "--boot.url=" + codebase, "--boot.url=http://other/");
		navigate(first, 0);
		TestSupport.await(() -> !first.isDisplayable());
		TestSupport.exit();
		TestSupport.STATUSES.clear();
		final LauncherFrame second = frame("clear", "--boot.url=" + codebase, "--boot.url=http://other/");
		// Ctrl on navigate asks first whether to clear the cached PARs, and the test answers yes.
		navigate(second, ActionEvent.CTRL_MASK);
		assertEquals(Messages.lookupMessage("clear.cache"), TestSupport.answer(JOptionPane.YES_OPTION));
		TestSupport.await(() -> !second.isDisplayable());
		TestSupport.exit();
		// Fetched whole (200), where the cached copy would have been answered 304
		assertEquals(List.of(200), TestSupport.STATUSES);
		assertEquals("true", System.getProperty("hello.clearall"));
	}

	@Test
	void cancelsTheRunningDownloadOnControlClick() throws Exception {
		prefs("cancel");
		final URI codebase = TestSupport.publish("cancel/", new Properties());
		final LauncherFrame frame = frame("cancel", "--boot.url=" + codebase, "--boot.url=http://other/");
		try {
			// A two-second wait before each server answer keeps the download running long enough
			// to be cancelled.
			TestSupport.delay = 2000;
			navigate(frame, ActionEvent.CTRL_MASK);
			// Declines clearing the cache so the launch goes straight to downloading.
			TestSupport.answer(JOptionPane.NO_OPTION);
			// Gives the launch time to reach the delayed request before the splash is clicked.
			Thread.sleep(700);
			// The splash is the center component of the content pane's BorderLayout.
			final Component splash = ((BorderLayout) frame.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER);
			EventQueue.invokeAndWait(() -> splash.dispatchEvent(
					new MouseEvent(splash, MouseEvent.MOUSE_CLICKED, 0, InputEvent.CTRL_DOWN_MASK, 1, 1, 1, false)));
			assertEquals(Messages.lookupMessage("load.cancelled"), TestSupport.answer(JOptionPane.OK_OPTION));
		} finally {
			TestSupport.delay = 0;
		}
		// After a cancel, the same window can still launch normally through to closing.
		navigate(frame, 0);
		TestSupport.await(() -> !frame.isDisplayable());
		TestSupport.exit();
	}

	@Test
	void reportsUnreachableServersAndNestedCausesInTheDialogAndTheLog() throws Exception {
		prefs("errors");
		// Nothing listens on loopback port 1. The nanoTime path makes the message unique to this
		// run, so the log search cannot match an older log.
		final String unreachable = "--boot.url=http://127.0.0.1:1/" + System.nanoTime() + "/";
		navigate(frame("errors", unreachable, "--boot.url=http://other/"), 0);
		// For hello, an unreachable update file stops the launch with the connect error.
		assertEquals(Messages.lookupMessage("props.connect.error"), TestSupport.answer(JOptionPane.OK_OPTION));
		final String message;
		try {
			// For this application an unreachable update file is no update: the launch goes on
			System.setProperty("boot.app.name", "sqlwizard");
			navigate(frame("errors", unreachable, "--boot.url=http://other/"), 0);
			message = TestSupport.answer(JOptionPane.OK_OPTION);
		} finally {
			System.setProperty("boot.app.name", "hello");
		}
		// substring(11) drops the 11-character "--boot.url=" prefix. The message names the PAR
		// URL, then the cause's class on the next line.
		final String nested = "Error downloading PAR file: " + unreachable.substring(11) + "pars/sqlwizard.par"
				+ System.lineSeparator() + "java.net.ConnectException";
		assertTrue(message.startsWith(nested), message);
		// Any of the launcher's log files in the temp folder may hold this run's message.
		try (var logs = Files.newDirectoryStream(Path.of(System.getProperty("java.io.tmpdir")), "acme-boot-app-*.txt")) {
			boolean logged = false;
			for (Path log : logs) {
				logged |= read(log).contains(nested);
			}
			assertTrue(logged);
		}
	}

	private static String read(Path file) {
		// Returns an empty string on any failure so polling can continue while a file is missing
		// or half written.
		try {
			return Files.readString(file);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Empties the preferences of an environment of the test's own.
	 */
	private static Preferences prefs(String env) throws Exception {
		final Preferences app = Preferences.userNodeForPackage(Main.class).node("hello");
		// removeNode followed by node gives back an empty node under the same name.
		app.node(env).removeNode();
		return app.node(env);
	}

	/**
	 * Opens the launcher window as Main does.
	 */
	private static LauncherFrame frame(String env, String... args) throws Exception {
		System.setProperty("boot.env.name", env);
		final LauncherFrame[] frame = new LauncherFrame[1];
		// A one-element array carries the frame out of the lambda, which cannot assign a local
		// variable.
		EventQueue.invokeAndWait(() -> (frame[0] = new LauncherFrame(new BootConfig(args))).setVisible(true));
		return frame[0];
	}

	/**
	 * Presses the navigate button, with Ctrl when the modifiers say so.
	 */
	private static void navigate(LauncherFrame frame, int modifiers) {
		// The frame's default button is the navigate button.
		final JButton button = frame.getRootPane().getDefaultButton();
		// invokeLater rather than invokeAndWait, because the action may open a modal dialog that
		// would block the caller until the test answers it.
		EventQueue.invokeLater(() -> button.getActionListeners()[0]
				.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, "", modifiers)));
	}

	/**
	 * Depth-first search of the component tree; once a component matches, its children are not
	 * searched.
	 */
	private static List<Component> find(Container container, Class<?> type) {
		final List<Component> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(component);
			} else if (component instanceof Container inner) {
				found.addAll(find(inner, type));
			}
		}
		return found;
	}
}
