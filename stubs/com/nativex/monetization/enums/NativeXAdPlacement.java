/* Stand-in for the NativeX SDK's ad placement names: only the placements the game asks for. */
package com.nativex.monetization.enums;

public enum NativeXAdPlacement {
	Game_Launch,
	Level_Failed
}
