/* Stand-in for the Adjust attribution SDK: it prints the revenue it is given. */
package com.adjust.sdk;

public class Adjust {

	public static void trackRevenue(double amountInCents) {
		System.out.println("Adjust trackRevenue " + amountInCents);
	}
}
