package com.ixtenix.misc;

import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

/**
 * CPU family and features of the device, with the values of the NDK's cpu-features: family 0
 * unknown, 1 ARM, 2 x86, 3 MIPS, 4 ARM64, 5 x86_64.
 */
public class Misc {

	public static int getCpuFamily() {
		String abi = Build.SUPPORTED_ABIS[0];
		if (abi.startsWith("arm64")) {
			return 4;
		} else if (abi.startsWith("arm")) {
			return 1;
		} else if (abi.equals("x86_64")) {
			return 5;
		} else if (abi.equals("x86")) {
			return 2;
		} else if (abi.startsWith("mips")) {
			return 3;
		}
		return 0;
	}

	/**
	 * Bit 0 only: ARMv7 on ARM, floating point on ARM64, SSSE3 on x86 and x86_64.
	 */
	public static int getCpuFeatures() throws IOException {
		switch (getCpuFamily()) {
		case 1:
			return Build.SUPPORTED_ABIS[0].equals("armeabi-v7a") ? 1 : 0;
		case 4:
			return 1;
		case 2:
		case 5:
			Scanner scanner = new Scanner(new File("/proc/cpuinfo"));
			try {
				return scanner.findWithinHorizon("\\bssse3\\b", 0) != null ? 1 : 0;
			} finally {
				scanner.close();
			}
		default:
			return 0;
		}
	}
}
