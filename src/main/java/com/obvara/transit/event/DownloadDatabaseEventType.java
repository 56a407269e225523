package com.obvara.transit.event;

/**
 * The different event types used to inform listeners about process of the downloading of the database
 *
 */
public enum DownloadDatabaseEventType {
    /**
     * Each constant selects which getters of DatabaseDownloadEvent return real values.
     */
    DATABASE_DOWNLOADED_EVENT,
    DATABASE_FILE_SIZE_EVENT,
    DATABASE_PROGRESS_EVENT,
    DATABASE_READY_EVENT,
    DATABASE_DOWNLOAD_ERROR_EVENT,
    DATABASE_UP_TO_DATE
}
