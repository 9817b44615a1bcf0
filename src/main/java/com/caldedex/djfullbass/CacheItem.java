package com.caldedex.djfullbass;

/**
 * One entry of an {@link AudioCacheMap}: a file downloaded, or to be downloaded, from a URL.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** Shown to the user; the last segment of the URL. */
    String title = "";
    /** The local path of the file. */
    String path = "";
    /** The bytes downloaded so far. */
    int progress;
    /** True once the file has been downloaded to its path. */
    boolean downloaded;
    Status status = Status.READY;

    /**
     * Returns an item that stands for no entry.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
