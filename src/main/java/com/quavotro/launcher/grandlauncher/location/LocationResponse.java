/*
 * Declares LocationResponse as an enum type with no constants.
 */
package com.quavotro.launcher.grandlauncher.location;

public enum LocationResponse {;

}
