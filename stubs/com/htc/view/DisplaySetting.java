package com.htc.view;

import android.view.Surface;

/**
 * STAND-IN for HTC's 3D panel API (a device). A phone without the panel has no such class; so,
 * unless the system property "htc.3d.panel" is "true", this one fails the same way, with
 * NoClassDefFoundError, and the app falls back to 2D (red-cyan). With the property set it
 * accepts every stereoscopic format.
 */
public class DisplaySetting {

	public static final String PANEL_PROPERTY = "htc.3d.panel";

	public DisplaySetting() {
		checkPanel();
	}

	public static boolean setStereoscopic3DFormat(Surface surface, int format) {
		checkPanel();
		return true;
	}

	private static void checkPanel() {
		if (!Boolean.getBoolean(PANEL_PROPERTY)) {
			throw new NoClassDefFoundError("com/htc/view/DisplaySetting");
		}
	}
}
