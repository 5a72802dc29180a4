package com.nordania.spatialManager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nordania.anPackets.ANPacket;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;

/** Opens windows through the main window's menu and reads what they show. */
final class WindowProbe {
	/** The main window of a device of the given id, once its menu is built. */
	static Main open(long deviceId) {
		Main.forceDeviceId = deviceId;
		Main main = MainHarness.open();
		TestDisplay.pumpUntil(() -> item(main, main.messages.getString("status")) != null, 5000);
		return main;
	}

	static MenuItem item(Main main, String text) {
		for (MenuItem header : main.shell.getMenuBar().getItems()) {
			for (MenuItem item : header.getMenu().getItems()) {
				if (item.getText().equals(text)) {
					return item;
				}
			}
		}
		return null;
	}

	/** Selects the menu item of that text, as a click on it does. */
	static void select(Main main, String text) {
		MenuItem item = item(main, text);
		if (item == null) {
			throw new AssertionError("no menu item " + text);
		}
		item.notifyListeners(SWT.Selection, new Event());
		TestDisplay.pump(50);
		TestDisplay.settle(); // and what the window posted as it opened (its clear, when a Save starts enabled) has run
	}

	/** A packet of that id and length whose data is written little-endian through the buffer. */
	static ANPacket packet(int id, int length, java.util.function.Consumer<ByteBuffer> data) {
		ANPacket packet = new ANPacket(length, id);
		data.accept(ByteBuffer.wrap(packet.data).order(ByteOrder.LITTLE_ENDIAN));
		return packet;
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object owner, String name, Object value) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Selects the button, as a click on it does. */
	static void click(Object window, String button) {
		org.eclipse.swt.widgets.Button b = field(window, button);
		b.notifyListeners(SWT.Selection, new Event());
	}

	static String legend(Object window, String graph, int line) {
		Graph g = field(window, graph);
		return g.legendValue[line].getText();
	}

	/**
	 * Pumps events until the shown value equals the expected one and the updates queued with it
	 * have run, then compares them.
	 */
	static void shows(Object expected, Supplier<Object> shown) {
		TestDisplay.pumpUntil(() -> expected.equals(shown.get()), 2000);
		TestDisplay.pump(50);
		TestDisplay.settle();
		assertEquals(expected, shown.get());
	}
}
