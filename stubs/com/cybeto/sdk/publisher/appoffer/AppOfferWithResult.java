/*
 * Stand-in for the Bee7 SDK's offer with its display result. The game wall screens here only pass
 * it on, so it carries nothing.
 */
package com.cybeto.sdk.publisher.appoffer;

public class AppOfferWithResult {
}
