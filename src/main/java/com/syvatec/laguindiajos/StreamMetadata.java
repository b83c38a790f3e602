package com.syvatec.laguindiajos;

/**
 * A SHOUTcast server's status line, the body of its /7.html page:
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 */
public class StreamMetadata {
    /**
     * Shared by all callers, so its fields must never be set.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * The one instance meaning "nothing fetched"; callers compare it by identity.
     */
    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return this.songTitle;
    }

    /**
     * Parses a /7.html page, or returns null when it holds no status line. The song title is the
     * rest of the line, so it may itself hold commas.
     */
    static StreamMetadata parse(String page) {
        if (page == null) {
            return null;
        }
        // Lower case only for finding the tags; the values are cut from the page as sent.
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return null;
        }
        // 6 is the length of "<body>"; "<body>12,1,40,100,9,128,A, B</body>" gives the title "A,
        // B".
        String[] values = page.substring(start + 6, end).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        // One count that is not a number rejects the whole line.
        try {
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.status = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = values[6].trim();
        return metadata;
    }
}
