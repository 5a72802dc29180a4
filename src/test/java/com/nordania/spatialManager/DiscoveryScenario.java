package com.nordania.spatialManager;

import static com.nordania.spatialManager.WindowProbe.field;
import static com.nordania.spatialManager.WindowProbe.item;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Table;

/**
 * The program side of DiscoveryDisplayTest, which runs it in a network namespace whose only
 * interface besides loopback is the test's veth: opens Tools › Device Discovery, connects to the
 * first device listed and prints what the windows show, a line each.
 */
final class DiscoveryScenario {
	public static void main(String[] args) {
		int status = 0;
		try {
			Main m = MainHarness.open();
			// serial chosen in the main window; the device listens on the network port the program keeps
			m.comboConnectionType.select(0);
			System.out.println("port " + m.networkPort);
			TestDisplay.pumpUntil(() -> item(m, "Device Discovery") != null, 3000);
			WindowProbe.select(m, "Device Discovery");
			Combo interfaces = field(m.discoveryDisplay, "comboInterfaces");
			Table table = field(m.discoveryDisplay, "discoveryTable");
			System.out.println("name column " + (table.getColumn(0).getWidth() > 0 ? "shown" : "hidden"));
			TestDisplay.pumpUntil(() -> table.getItemCount() > 0, 10000);
			for (int i = 0; i < table.getItemCount(); i++)
				System.out.println("listed " + table.getItem(i).getText(0) + " at " + table.getItem(i).getText(3) + " on " + interfaces.getText());
			// Chosen again while it is open, the window stays up (its update thread is not restarted).
			WindowProbe.select(m, "Device Discovery");
			System.out.println("reopened " + !m.discoveryDisplay.shell.isDisposed());
			table.select(0);
			table.notifyListeners(SWT.Selection, null);
			WindowProbe.click(m.discoveryDisplay, "btnConnect");
			TestDisplay.pumpUntil(() -> m.deviceInformation.getDeviceId() != 0, 10000);
			System.out.println("device " + m.deviceInformation.getDeviceId() + " at " + m.comboPort.getText());
		} catch (Throwable e) {
			e.printStackTrace();
			status = 1;
		}
		System.out.flush();
		System.exit(status);
	}
}
