/*
 * Handles the clear-history selection by queueing a ClearHistoryRunnable on the Swing event thread
 * instead of doing the clearing in the SWT handler.
 */
package com.nordania.spatialManager;

import javax.swing.SwingUtilities;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ClearHistoryListener extends SelectionAdapter {

	final Main main;

	ClearHistoryListener(Main main)
	{
		this.main = main;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {

		SwingUtilities.invokeLater(new ClearHistoryRunnable(this));
		
	}
}
