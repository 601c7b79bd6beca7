package com.ixtenix.unity.social;

/**
 * A social network that the engine signs in to and asks for the user and friends.
 */
public interface SocialInterface {
}
