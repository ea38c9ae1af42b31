/*
 * Declares an empty final class with no members or behavior.
 */
package com.mivonor.utils;

public final class FacebookHelper {
}
