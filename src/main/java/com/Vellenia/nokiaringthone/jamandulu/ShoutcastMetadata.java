/*
 * Holds the seven comma-separated fields of a SHOUTcast status line and parses them from the page.
 * parse returns a new instance only when a body was found and all six numbers read. Otherwise it
 * returns the shared EMPTY instance, whose numbers are 0 and whose title is empty.
 */
package com.Vellenia.nokiaringthone.jamandulu;

/**
 * What a SHOUTcast server tells of its stream in its 7.html status line:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title.
 */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    public int currentListeners;
    /** 1 while the stream is online. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one "nothing known" value; compare with it by reference. */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** Reads a 7.html body; empty() when it is none. */
    static ShoutcastMetadata parse(String html) {
        // Keeps the text between <body> and </body>, case-insensitively and across lines; with no
        // body the string comes back unchanged, which the check below detects.
        String body = html.replaceAll("(?is).*<body>(.*)</body>.*", "$1").trim();
        // A limit of 7 keeps commas in the song title, e.g. "3,1,10,100,5,128,Artist, Song" gives
        // the title "Artist, Song".
        String[] fields = body.split(",", 7);
        if (fields.length < 7 || body.equals(html.trim())) {
            return EMPTY;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // One unreadable number drops the whole line rather than returning partial values.
            return EMPTY;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
