/* Stand-in for the SmartMad SDK's request result codes: only the no-fill code the stand-in reports. */
package cn.smartmad.ads.android;

public enum SMRequestEventCode {
	NO_FILL
}
