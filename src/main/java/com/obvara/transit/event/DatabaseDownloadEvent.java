package com.obvara.transit.event;

/**
 * This class can contain one of the following events:
 *
 * DATABASE_READY_EVENT
 *  - Indicates that the database is ready, contains its timestamp and sha1
 *
 * DATABASE_DOWNLOADED_EVENT
 *  - Indicates that the database download is finished
 *
 * DATABASE_FILE_SIZE_EVENT
 *  - Contains the filesize of the database archive that's downloading
 *
 * DATABASE_PROGRESS_EVENT
 *  - Contains the downloaded amount of bytes
 *
 * DATABASE_DOWNLOAD_ERROR_EVENT
 *  - Indicates that the download failed, contains the reason
 *
 * DATABASE_UP_TO_DATE
 *  - Indicates that the database is already up to date
 *
 */
public class DatabaseDownloadEvent {

    /**
     * Decides which payload field is meaningful. Getters for fields that don't belong to this type
     * return -1 (or null for sha1) instead of the field's default 0.
     */
    public DownloadDatabaseEventType eventType;
    private int reason;
    private long filesize;
    private long progress;
    private long timestamp;
    private String sha1;


    /**
     * The downloaded event carries a reason just like the error event, and getReason returns it
     * for both types.
     */
    public static DatabaseDownloadEvent createDatabaseDownloadedEvent(int reason) {
        DatabaseDownloadEvent event = new DatabaseDownloadEvent(DownloadDatabaseEventType.DATABASE_DOWNLOADED_EVENT);
        event.setReason(reason);
        return event;
    }

    public static DatabaseDownloadEvent createDatabaseFilesizeEvent(long filesize) {
        DatabaseDownloadEvent event = new DatabaseDownloadEvent(DownloadDatabaseEventType.DATABASE_FILE_SIZE_EVENT);
        event.setFilesize(filesize);
        return event;
    }

    public static DatabaseDownloadEvent createDatabaseProgressEvent(long progress) {
        DatabaseDownloadEvent event = new DatabaseDownloadEvent(DownloadDatabaseEventType.DATABASE_PROGRESS_EVENT);
        event.setProgress(progress);
        return event;
    }

    public static DatabaseDownloadEvent createDatabaseReadyEvent(long timestamp, String sha1) {
        DatabaseDownloadEvent event = new DatabaseDownloadEvent(DownloadDatabaseEventType.DATABASE_READY_EVENT);
        event.setTimestamp(timestamp);
        event.setSha1(sha1);
        return event;
    }

    public static DatabaseDownloadEvent createDatabaseErrorEvent(int reason) {
        DatabaseDownloadEvent event = new DatabaseDownloadEvent(DownloadDatabaseEventType.DATABASE_DOWNLOAD_ERROR_EVENT);
        event.setReason(reason);
        return event;
    }

    /**
     * This event has no payload, so every getter returns -1 or null for it.
     */
    public static DatabaseDownloadEvent createDatabaseUpToDateEvent() {
        DatabaseDownloadEvent event = new DatabaseDownloadEvent(DownloadDatabaseEventType.DATABASE_UP_TO_DATE);
        return event;
    }


    /**
     * Private so instances only come from the factory methods, each of which sets exactly the
     * fields its type exposes.
     */
    private DatabaseDownloadEvent(DownloadDatabaseEventType eventType) {
        this.eventType = eventType;
    }


    // private setter for internal use
    private void setReason(int reason) {
        this.reason = reason;
    }

    /**
     *
     * This method returns the reason if the event is of type DATABASE_DOWNLOADED_EVENT or DATABASE_DOWNLOAD_ERROR_EVENT
     * Returns -1 if the event is of another type
     *
     * @return the reason
     */
    public int getReason() {

        // A stored reason of -1 looks the same to callers as a type that has no reason.
        if (eventType != DownloadDatabaseEventType.DATABASE_DOWNLOADED_EVENT && eventType != DownloadDatabaseEventType.DATABASE_DOWNLOAD_ERROR_EVENT) {
            return -1;
        }

        return reason;
    }


    // private setter for internal use
    private void setFilesize(long filesize) {
        this.filesize = filesize;
    }


    /**
     * This method returns the file size if the event is of type DATABASE_FILE_SIZE_EVENT
     * Returns -1 if the event is of another type
     *
     * @return the file size
     */
    public long getFilesize() {

        // Type check comes first, so a file size of 0 from a progress event is never reported as
        // 0.
        if (eventType != DownloadDatabaseEventType.DATABASE_FILE_SIZE_EVENT) {
            return -1;
        }

        return filesize;
    }


    // private setter for internal use
    private void setProgress(long progress) {
        this.progress = progress;
    }


    /**
     * This method returns the downloaded progress if the event is of type DATABASE_PROGRESS_EVENT
     * Returns -1 if the event is of another type
     *
     * @return the downloaded progress
     */
    public long getProgress() {

        if (eventType != DownloadDatabaseEventType.DATABASE_PROGRESS_EVENT) {
            return -1;
        }

        return progress;
    }

    // private setter for internal use
    private void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * This method returns the timestamp if the event is of type DATABASE_READY_EVENT
     * Returns -1 if the event is of another type
     *
     * @return the database timestamp
     */
    public long getTimestamp() {

        // The timestamp and sha1 are only exposed for the ready event, which sets both together.
        if (eventType != DownloadDatabaseEventType.DATABASE_READY_EVENT) {
            return -1;
        }

        return timestamp;
    }

    // private setter for internal use
    private void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    /**
     * This method returns the sha1 if the event is of type DATABASE_READY_EVENT
     * Returns null if the event is of another type
     *
     * @return the sha1 of the downloaded database
     */
    public String getSha1() {

        if (eventType != DownloadDatabaseEventType.DATABASE_READY_EVENT) {
            return null;
        }

        return sha1;
    }



}
