package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class Main$9 extends SelectionAdapter {
	final Main main;

	Main$9(Main main) {
		this.main = main;
	}

	public void widgetSelected(SelectionEvent e) {
		main.satellites.open();
	}
}
