package com.melnotro.sdk.android;

/**
 * Context of the app on whose behalf a call is made. Every caller passes null for now.
 */
public class AppContext {
}
