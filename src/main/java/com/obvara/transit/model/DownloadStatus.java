/*
 * Lifecycle states Model tracks for database download and validity.
 */
package com.obvara.transit.model;

public enum DownloadStatus {
    NONE,
    RUNNING,
    COMPLETED,
    FAILED,
    INVALID
}
