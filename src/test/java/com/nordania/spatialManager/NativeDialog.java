/*
 * Answers a native GTK dialog without a user. A 100 ms timer on the shared test display scans
 * GTK's visible toplevel windows. When it finds a message box or file chooser, it emits that
 * window's "response" signal with the given code. For a file chooser, the file name is set on one
 * pass and the response is sent on a later pass, once the chooser reports a chosen file. The timer
 * reschedules itself until a response has been sent.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;

/**
 * Answers the next message box or file dialog the program opens, as a user would, from inside the
 * dialog's own event loop (GTK 3); in a file dialog the file is chosen first.
 */
final class NativeDialog {
	static final int YES = 64, FILE_ACCEPTED = -3;

	static void answer(int response, String file) {
		TestDisplay.get().timerExec(100, new Runnable() {
			// Lives in this one Runnable across its timer passes, so the file name is set only
			// once; later passes let the chooser fall through to the response branch.
			boolean fileSet;

			@Override
			public void run() {
				long list = GTK.gtk_window_list_toplevels();
				boolean answered = false;
				for (int i = 0; i < OS.g_list_length(list) && !answered; i++) {
					long window = OS.g_list_nth_data(list, i);
					String type = Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(window), false);
					if (!GTK.gtk_widget_get_visible(window)) {
						continue;
					}
					if (type.equals("GtkFileChooserDialog") && !fileSet) {
						byte[] name = Converter.javaStringToCString(file);
						long pointer = OS.g_malloc(name.length);
						C.memmove(pointer, name, name.length);
						GTK3.gtk_file_chooser_set_filename(window, pointer);
						OS.g_free(pointer);
						fileSet = true;
					} else if (type.equals("GtkMessageDialog") || type.equals("GtkFileChooserDialog") && chosen(window)) {
						OS.g_signal_emit_by_name(window, Converter.javaStringToCString("response"), response);
						answered = true;
					}
				}
				OS.g_list_free(list);
				if (!answered) {
					TestDisplay.get().timerExec(100, this);
				}
			}
		});
	}

	/**
	 * Reports whether the chooser has a file. The returned string is freed at once, and only its
	 * pointer is tested against zero.
	 */
	private static boolean chosen(long chooser) {
		long name = GTK3.gtk_file_chooser_get_filename(chooser);
		OS.g_free(name);
		return name != 0;
	}
}
