package com.nordania.spatialManager;

import static com.nordania.spatialManager.ConfigurationWindowsTest.press;
import static com.nordania.spatialManager.WindowProbe.field;
import static com.nordania.spatialManager.WindowProbe.select;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordania.devicestandin.InProcessStandIn;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/** Ethernet Settings, offered for devices with networking (here ID 26), saving a static address. */
class EthernetSettingsTest {
	@Test
	void ethernetSettingsSaveAStaticAddress() {
		InProcessStandIn device = new InProcessStandIn(26);
		Main main = MainHarness.connect(device.port);
		try {
			// Waits up to 5 s for the item, which appears only after the device has been
			// identified.
			TestDisplay.pumpUntil(() -> WindowProbe.item(main, main.messages.getString("ethernet_settings")) != null, 5000);
			select(main, main.messages.getString("ethernet_settings"));
			EthernetSettings window = main.ethernetSettings;
			Button save = field(window, "btnSave");
			// Fails the test if Save is still disabled after 5 s, before any field is edited.
			assertTrue(TestDisplay.pumpUntil(save::isEnabled, 5000));
			Combo mode = field(window, "comboNetworkMode");
			mode.select(1);
			// select alone fires no listener in SWT, so the Selection event is sent by hand for
			// the window to react to the new mode.
			mode.notifyListeners(SWT.Selection, new Event());
			((Text) field(window, "textIpAddress")).setText("192.168.1.20");
			((Text) field(window, "textNetmask")).setText("255.255.255.0");
			// Taken before saving, so the wait below ends as soon as the device stores anything
			// different.
			byte[] before = device.stored(11);
			press(save);
			TestDisplay.pumpUntil(() -> !Arrays.equals(device.stored(11), before), 5000);
			// static address, so no automatic DNS; addresses lowest byte first
			assertArrayEquals(new byte[] {1, 0, 20, 1, (byte) 168, (byte) 192, 0, (byte) 255, (byte) 255, (byte) 255},
					Arrays.copyOf(device.stored(11), 10));
		} finally {
			// In finally, so a failed assertion still disposes every shell of the shared display.
			MainHarness.close(main);
		}
	}
}
