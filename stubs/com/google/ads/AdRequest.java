package com.google.ads;

/**
 * STAND-IN for the ad SDK's ad request; it carries nothing.
 */
public class AdRequest {
}
