/*
 * Shows a small frame whose read-only text area collects launch progress lines. show, updateStatus
 * and close all post their work to the Swing event thread with invokeLater, so they can be called
 * from any thread and take effect in call order.
 */
package com.solnofen.launcher;

import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class StatusWindow {

	private JFrame frame;
	private JTextArea textArea;

	public StatusWindow(){
		ImageIcon frameIcon = Utils.loadImageIcon();
		frame = new JFrame(Main.WINDOW_TITLE);
		// Closing the frame by hand exits the JVM; close() disposes it without that exit.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		if(frameIcon != null){
			frame.setIconImage(frameIcon.getImage());
		}

		textArea = new JTextArea("------------ Launcher Version: " + Main.VERSION + " ------------ \n");

		textArea.setEditable(false);

		textArea.setMargin(new Insets(5, 5, 5, 5));

		textArea.setFont(textArea.getFont().deriveFont(14.0f));

		JScrollPane scrollPane = new JScrollPane(textArea);

		frame.add(scrollPane);
	}

	/**
	 * Show the StatusWindow
	 */
	public void show() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.setSize(500, 250);
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
		});
	}

	/**
	 * Close the StatusWindow
	 */
	public void close() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.dispose();
			}
		});
	}

	/**
	 * Update the StatusWindow status text
	 * @param text to added on the status text area
	 */
	public void updateStatus(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Each call adds one line, so callers pass text without a newline.
				textArea.append(text);
				textArea.append("\n");
			}
		});
	}
}
