/*
 * Stand-in for the phone's built-in Nokia UI API (com.nokia.mid.ui.DeviceControl): the vibra
 * is handed on to the host's Display.vibrate; the last request is kept as the vibra's state.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;

public class DeviceControl {
	/** Duration in ms of the last vibra request, 0 before any. */
	public static long lastVibraMillis;

	/**
	 * freq is ignored here; in the Nokia API it sets the vibra's strength.
	 */
	public static void startVibra(int freq, long duration) {
		lastVibraMillis = duration;
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		if (midlet != null) {
			Display.getDisplay(midlet).vibrate((int) duration);
		}
	}
}
