/*
 * Fetches the stream server's status page on the AsyncTask worker and parses its comma list into a
 * PlaylistEntry. The page address keeps only the scheme, host and port of the stream URI. Any
 * failure while building the URL, connecting or reading gives PlaylistEntry.empty() instead of an
 * exception.
 */
package com.meldelia.szitti;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the status of a live stream from the Shoutcast status page {@code /7.html} of its
 * server: "current,status,peak,max,unique,bitrate,song title" inside the page's body. The song
 * title becomes the entry's description.
 */
class HtmlInfoTask extends InfoTask<String> {
    private static final int TIMEOUT_MS = 15000;

    HtmlInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected PlaylistEntry doInBackground(String... uris) {
        try {
            String html = readStatusPage(uris[0]);
            return (html != null) ? parse(html) : PlaylistEntry.empty();
        } catch (IOException | URISyntaxException | IllegalArgumentException e) {
            return PlaylistEntry.empty();
        }
    }

    /** Returns the body of {@code scheme://host:port/7.html} for the stream, or null. */
    private static String readStatusPage(String streamUri) throws IOException, URISyntaxException {
        URI uri = new URI(streamUri.trim());
        URL url = new URL(uri.getScheme(), uri.getHost(), uri.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast serves the status page only to browsers; others get the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 yields null, which doInBackground turns into empty().
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // The whole body is buffered before it is decoded as UTF-8.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parses a status page; the song title keeps any commas it has. Returns
     * {@link PlaylistEntry#empty()} when the page does not hold the six numbers.
     */
    static PlaylistEntry parse(String html) {
        // Tags are stripped first, so "<html><body>1,1,5,100,3,128,Song</body></html>" leaves
        // "1,1,5,100,3,128,Song".
        String text = html.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas in the title: a text ending ",128,A, B" gives a seventh
        // field of "A, B".
        String[] fields = text.split(",", 7);
        // Six fields are enough; a page with the six numbers and no title gets an empty
        // description.
        if (fields.length < 6) {
            return PlaylistEntry.empty();
        }
        PlaylistEntry entry = new PlaylistEntry();
        try {
            entry.currentListeners = Integer.parseInt(fields[0].trim());
            entry.onlineStatus = Integer.parseInt(fields[1].trim());
            entry.peakListeners = Integer.parseInt(fields[2].trim());
            entry.maxListeners = Integer.parseInt(fields[3].trim());
            entry.uniqueListeners = Integer.parseInt(fields[4].trim());
            // The sixth number is stored into bitrate as it stands, with no scaling.
            entry.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return PlaylistEntry.empty();
        }
        entry.description = (fields.length > 6) ? fields[6].trim() : "";
        return entry;
    }
}
