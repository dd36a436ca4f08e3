package com.rennono.zombiesounds;

/**
 * The status of a SHOUTcast stream server, as its /7.html page gives it:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title.
 */
class ShoutcastInfo
{
    /**
     * One shared instance, so callers must not change its fields.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /** The info that stands for no lookup made. */
    static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    String getSongTitle()
    {
        return songTitle;
    }

    /** Parses a status page; null when it isn't one. */
    static ShoutcastInfo parse(String html)
    {
        // Tags are stripped, and the limit of 7 splits only at the first six commas, so a title
        // keeps its own commas: "<body>12,1,40,100,9,128,A, B</body>" gives the title "A, B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the page is not a status page.
        if (fields.length < 7)
            return null;
        try
        {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        }
        catch (NumberFormatException e)
        {
            // One field that is not a number rejects the whole page.
            return null;
        }
    }
}
