/*
 * Asks the operator, in a modal dialog over the launcher window, whether to go on to an update.
 * showDialog builds the dialog and blocks in setVisible(true) until a button handler stores the
 * choice in confirmed and hides it; showDialog then disposes the dialog and returns that field.
 */
package cl.pelnorex.boot.app;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Modal dialog used to prompt the operator about an available update.
 * <p>
 * Blocks until the operator confirms or postpones the update.
 * </p>
 */
final class UpdateDialog extends JDialog {

	/**
	 * Operator decision captured while the dialog is visible.
	 */
	private boolean confirmed;

	private UpdateDialog(LauncherFrame parent, boolean critical) {
		super(parent, true);
		setTitle(Messages.formatMessage((critical) ? "update.dialog.required" : "update.dialog.available"));
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// Container for labels
		final JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		final JLabel label = new JLabel(Messages.formatMessage("update.dialog.message"));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(label);
		panel.add(new JLabel(" "));
		final JLabel critLabel = new JLabel(Messages.formatMessage((critical) ? "update.dialog.critical" : "update.dialog.query"));
		critLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(critLabel);
		add(panel, BorderLayout.CENTER);

		// Container for buttons
		final JPanel buttonPanel = new JPanel();
		final JButton details = new JButton(Messages.formatMessage("update.dialog.details"));
		details.addActionListener(this::onDetailsClicked);
		// Enter presses the details button, so the keyboard default is to confirm.
		getRootPane().setDefaultButton(details);
		buttonPanel.add(details);
		// A critical update offers no way to postpone: no Later button and no Escape binding.
		if (!critical) {
			final JButton later = new JButton(Messages.formatMessage("update.dialog.later"));
			later.addActionListener(this::onLaterClicked);
			// Escape postpones exactly as the Later button does.
			getRootPane().registerKeyboardAction(this::onLaterClicked, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
			buttonPanel.add(later);
		}

		add(buttonPanel, BorderLayout.SOUTH);

		// Pack and center
		pack();
		setLocationRelativeTo(parent);
	}

	private void onDetailsClicked(ActionEvent e) {
		try {
			this.confirmed = true;
			// Hiding the modal dialog is what releases the blocked setVisible(true) call in
			// showDialog.
			setVisible(false);
		} catch (Throwable tr) {
			BootSupport.showErrorDialog(this, tr, getTitle(), false);
		}
	}

	private void onLaterClicked(ActionEvent e) {
		try {
			this.confirmed = false;
			setVisible(false);
		} catch (Throwable tr) {
			BootSupport.showErrorDialog(this, tr, getTitle(), false);
		}
	}

	/**
	 * Closing the window from its title bar sets nothing, so confirmed keeps its default false,
	 * even for a critical update.
	 */
	static boolean showDialog(LauncherFrame parent, boolean critical) {
		final UpdateDialog updateDialog = new UpdateDialog(parent, critical);
		try {
			updateDialog.setVisible(true);
		} finally {
			updateDialog.dispose();
		}
		// Reading the field after dispose works because dispose only frees the native window, not
		// this object.
		return updateDialog.confirmed;
	}
}
