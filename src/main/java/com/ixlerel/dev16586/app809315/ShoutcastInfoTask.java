package com.ixlerel.dev16586.app809315;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its server's /7.html status page, whose body is one line:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * song title. A page that cannot be read or parsed gives the listener null.
 */
public class ShoutcastInfoTask extends TrackInfoLoader<String> {

    public interface Listener {
        void onShoutcastInfoLoaded(ShoutcastInfo info);
    }

    public interface ItemCallback {
        void onResult(ShoutcastInfo info);

        void onStatus(String message, int code);
    }

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... urls) {
        ShoutcastInfo info;
        try {
            info = parse(fetch(new URL(new URL(urls[0]), "/7.html")));
        } catch (IOException e) {
            info = null;
        }
        // A cancelled task reports nothing, not even null.
        if (!isCancelled()) {
            listener.onShoutcastInfoLoaded(info);
        }
        return null;
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The server sends the stream itself, not the status page, to clients that are not browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Lines are joined with no separator, since the page body is a single line.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            StringBuilder page = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                page.append(line);
            }
            return page.toString();
        } finally {
            // Runs even when reading fails, so the connection is always released.
            connection.disconnect();
        }
    }

    private static ShoutcastInfo parse(String page) {
        // The song title is last and may itself hold commas.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        // An error page or any shorter body gives null.
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
