/* Stand-in for the InMobi SDK's request error codes; the stand-ins only ever report no fill. */
package com.inmobi.monetization;

public enum IMErrorCode {
	NO_FILL
}
