package com.ixtenix.ffmpeg;

import com.ixtenix.misc.Misc;

import java.io.IOException;

/**
 * The CPU queries of the ffmpeg wrapper, answered in Java.
 */
public class JFFMPEG {

	public static int getCPUFamily() {
		return Misc.getCpuFamily();
	}

	public static int getCPUFeatures() throws IOException {
		return Misc.getCpuFeatures();
	}
}
