package com.ixtenix.funnetworks.util;

/**
 * Marks a class whose field names must stay as written, because it is read from or written to
 * JSON.
 */
public interface NonObfuscatable {
}
