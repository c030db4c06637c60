/*
 * Small Swing window with a status label above a progress bar, shown while jars download or
 * unpack. The bar is determinate when built with a positive maximum and indeterminate otherwise,
 * and makeIndeterminate switches it over for good. After construction, each public method queues
 * its work with SwingUtilities.invokeLater, so callers on any thread return at once.
 */
package com.solnofen.launcher;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class LauncherProgressBar
{
	
	private JProgressBar progressBar;
	private JFrame frame;
	private JLabel statusLabel;
	
	public LauncherProgressBar (String titleText)
	{
		this (titleText, 0 );
	}

	public LauncherProgressBar (String titleText, final int max)
	{
		final ImageIcon frameIcon = Utils.loadImageIcon();
		
		frame = new JFrame ("SOLNOFEN Launcher");
		// Closing this window exits the whole JVM, which ends the launch.
		frame.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
        if (frameIcon != null) {
            frame.setIconImage(frameIcon.getImage());
        }
        
        Container content = frame.getContentPane ();
        
		if (max > 0)
		{
			progressBar = new JProgressBar (0, max);
			progressBar.setStringPainted (true);
		}
		else
		{
			// no known maximum means indeterminate
			progressBar = new JProgressBar ();
			progressBar.setIndeterminate (true);
		}
		
		progressBar.setBorder (BorderFactory.createEmptyBorder (5, 5, 5, 5));

		statusLabel = new JLabel (titleText);
		statusLabel.setHorizontalAlignment (SwingConstants.CENTER);
		statusLabel.setBorder (BorderFactory.createEmptyBorder (5, 5, 5, 5));
		
		content.add (statusLabel, BorderLayout.NORTH);
		content.add (progressBar, BorderLayout.SOUTH);
		
	}
	
	public void show ()
	{
		SwingUtilities.invokeLater (new Runnable ()
		{
			public void run ()
			{
				frame.setMinimumSize (new Dimension (300, 100));
				frame.setLocationRelativeTo (null);
				frame.setVisible (true);	
				// The 300 by 100 minimum size keeps the window at least that large after pack.
				frame.pack ();
			}
		});
	}

	public void close ()
	{
		SwingUtilities.invokeLater (new Runnable ()
		{
			public void run ()
			{
				frame.dispose ();
			}
		});
	}

	public void updateProgress (final int val)
	{
		// Checked before queuing, to skip the work once the bar is indeterminate, and again on the
		// event thread, because makeIndeterminate may run in between.
		if (!progressBar.isIndeterminate ())
		{
			SwingUtilities.invokeLater (new Runnable ()
			{
				public void run ()
				{
					if (!progressBar.isIndeterminate ())
					{
						// Values above the maximum are clamped; for example, 1,200 against a
						// maximum of 1,000 shows 1,000.
						progressBar.setValue (Math.min (val, progressBar.getMaximum ()));
					}
				}
			});
		}
	}
	
	public void makeIndeterminate (final String newMsg)
	{
		SwingUtilities.invokeLater (new Runnable ()
		{
			public void run ()
			{
				// The value is reset to 0 and the percentage text is turned off, so no stale count
				// remains under the animation.
				progressBar.setValue (0);
				progressBar.setIndeterminate (true);
				progressBar.setStringPainted (false);
				statusLabel.setText (newMsg);
				frame.pack ();
			}
		});
	}
	
}
