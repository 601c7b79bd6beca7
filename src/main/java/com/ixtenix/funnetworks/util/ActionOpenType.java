package com.ixtenix.funnetworks.util;

/**
 * How ActionUtils handled a link: opened normally, or through one of the custom schemes.
 */
public enum ActionOpenType {
	NORMAL, O7MSG, O7WARDROBE, O7TALKINGAPP
}
