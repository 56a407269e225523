/*
 * Declares an empty final helper class with no fields, methods or behavior.
 */
package com.obvara.transit.util;

public final class ApiModelHelper {
}
