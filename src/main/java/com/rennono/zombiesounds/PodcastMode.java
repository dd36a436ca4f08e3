package com.rennono.zombiesounds;

/**
 * How podcast items are played: streamed, or downloaded first.
 */
public enum PodcastMode
{
    STREAM,
    DOWNLOAD
}
