/*
 * Holds one parsed snapshot of a stream server's status: six listener and stream counts plus the
 * current song title. parse pulls the text between the body tags out of the status page and splits
 * it into seven fields. It returns null for any page it cannot read. empty() supplies a shared
 * all-zero instance for callers that need a value anyway.
 */
package com.mivorio.dev442089.app485010;

import java.util.Locale;

/**
 * A stream server's status, as its 7.html page reports it in one line:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
final class ShoutcastInfo {
    /**
     * Built through the normal constructor, so every count is 0 and the title is the empty string.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(new String[] {"0", "0", "0", "0", "0", "0", ""});

    final int currentListeners;
    /**
     * Holds the raw STREAMSTATUS number; 0 is the value the empty instance carries.
     */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    private ShoutcastInfo(String[] fields) {
        // Each count is trimmed first, so a field such as " 3" still parses. A non-numeric field
        // throws NumberFormatException, which parse catches.
        currentListeners = Integer.parseInt(fields[0].trim());
        online = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        // The title is stored untrimmed, exactly as the page gives it.
        streamTitle = fields[6];
    }

    /** The "no station data" result; callers compare it by reference. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Reads the status line from the page's body, or returns null when the page holds none. The
     * song title may itself contain commas.
     */
    static ShoutcastInfo parse(String page) {
        // The tags are searched in a lower-cased copy so that "<BODY>" also matches. The substring
        // is then cut from the original page, which keeps the title's own letter case.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // A missing tag, or a closing tag that comes before the opening one, means the page holds
        // no status line.
        if (start < 0 || end < start) {
            return null;
        }
        // Six characters skips "<body>". The limit of 7 leaves any later commas inside the title.
        // For example, "3,1,10,100,5,128,Artist - A, B" gives fields[6] = "Artist - A, B".
        String[] fields = page.substring(start + 6, end).split(",", 7);
        try {
            // Fewer than seven fields, or any count that is not a number, yields null rather than
            // a partial result.
            return fields.length == 7 ? new ShoutcastInfo(fields) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
