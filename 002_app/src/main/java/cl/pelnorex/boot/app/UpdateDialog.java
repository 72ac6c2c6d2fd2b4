/*
 * A modal dialog that asks whether to open the update details. confirmUpdate builds it, blocks
 * while it is shown, disposes it and returns whether Details was chosen. In the mandatory form the
 * Later button and its Escape binding are left out. Closing the window by other means leaves the
 * answer false.
 */
package cl.pelnorex.boot.app;

import java.awt.BorderLayout;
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
import javax.swing.WindowConstants;

final class UpdateDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays false unless Details is clicked, so closing the window counts as Later.
	 */
	private boolean performUpdate;

	private UpdateDialog(BootFrame owner, boolean mandatory) {

		// Modal, so setVisible(true) in confirmUpdate blocks until one of the handlers hides the
		// dialog.
		super(owner, true);

		// Dialog style

		setTitle(Messages.getString(mandatory ? "update.dialog.required" : "update.dialog.available"));
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// Content panel

		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JLabel label = new JLabel(Messages.getString("update.dialog.message"));
		label.setAlignmentX(CENTER_ALIGNMENT);
		contentPane.add(label);
		contentPane.add(new JLabel(" "));

		label = new JLabel(Messages.getString(mandatory ? "update.dialog.critical" : "update.dialog.query"));
		label.setAlignmentX(CENTER_ALIGNMENT);
		contentPane.add(label);

		add(contentPane, BorderLayout.CENTER);

		// Button panel

		JPanel buttonsPane = new JPanel();

		// Details button

		JButton button = new JButton(Messages.getString("update.dialog.details"));
		button.addActionListener(this::onDetailsClicked);

		// Enter chooses Details.
		getRootPane().setDefaultButton(button);
		buttonsPane.add(button);

		// Later button

		if (!mandatory) {
			button = new JButton(Messages.getString("update.dialog.later"));
			button.addActionListener(this::onLaterClicked);
			// Escape has the same effect as Later, but only when the update is optional.
			getRootPane().registerKeyboardAction(this::onLaterClicked,
					KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
					JComponent.WHEN_IN_FOCUSED_WINDOW);
			buttonsPane.add(button);
		}

		add(buttonsPane, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(owner);

	}

	// Event listeners

	private void onDetailsClicked(ActionEvent ev) {
		try {
			performUpdate = true;
			// Hiding the dialog returns control to the blocked setVisible call in confirmUpdate.
			setVisible(false);
		} catch (Throwable error) {
			BootUtils.showError(this, error, getTitle(), false);
		}
	}

	private void onLaterClicked(ActionEvent ev) {
		try {
			performUpdate = false;
			setVisible(false);
		} catch (Throwable error) {
			BootUtils.showError(this, error, getTitle(), false);
		}
	}

	// Utility methods

	static boolean confirmUpdate(BootFrame owner, boolean mandatory) {
		final UpdateDialog dialog = new UpdateDialog(owner, mandatory);
		try {
			dialog.setVisible(true);
		} finally {
			// Disposal runs even if showing fails. The answer is still read afterwards because it
			// is a plain field.
			dialog.dispose();
		}
		return dialog.performUpdate;
	}

}
