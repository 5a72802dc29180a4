/*
 * On resize, splits main.table's client width across its first two columns with a 160-pixel floor;
 * an odd width such as 201 gives 101 and 100.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

class SatelliteTableResizer extends ControlAdapter {
	final Main main;

	SatelliteTableResizer(Main main) {
		this.main = main;
	}

	public void controlResized(ControlEvent e) {
		int width = main.table.getClientArea().width;

		if (width < 160)
			width = 160;

		main.table.getColumn(0).setWidth(width - width / 2);
		main.table.getColumn(1).setWidth(width / 2);
	}
}
