package com.rennono.zombiesounds;

/**
 * Told when a metadata task ends: with the metadata, or null when it could not be read, or
 * cancelled.
 */
interface MetadataListener
{
    /**
     * result is null when the metadata could not be read.
     */
    void onLoadFinished(AndroidMetadata result, String newBadHtml);

    /**
     * Called instead of onLoadFinished when the task was cancelled.
     */
    void onLoadCancelled();
}
