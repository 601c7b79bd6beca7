/*
 * Stand-in for the Facebook SDK's HTTP method of a Graph request (only GET is used).
 */
package com.facebook;

public enum HttpMethod {
	GET
}
