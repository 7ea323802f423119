package org.Lanrenix.AbdulrhmanMosad;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Fetches the Shoutcast status page 7.html of a stream's server (same scheme, host and port as the
 * stream URL) and parses its single comma-separated line: current listeners, stream status (1 when
 * a source is connected), peak listeners, max listeners, unique listeners, bitrate and song title.
 * The title is everything after the sixth comma, so it may hold commas itself.
 * <p>
 * The result reaches the listener on the main thread. On failure the listener first hears
 * onError(spec, code) and then onCompleted(SevenData.emptyItem()), so a caller waiting for the
 * task to finish always hears the end. A cancelled task reports nothing.
 */
public class SevenTask extends CancellableTask<String, SevenData> {
    /**
     * The server has no status page (4xx reply), or the spec is not an http(s) URL.
     */
    static final int ERROR_PAGE_MISSING = -1;
    /**
     * Passing failure: connection refused or timed out, read error, server error (5xx).
     */
    private static final int ERROR_NETWORK = -2;
    /**
     * The reply is not a status page (not HTTP, or a body without the status line).
     */
    static final int ERROR_NOT_STATUS_PAGE = -3;
    private static final int TIMEOUT_MILLISECS = 10000;
    /**
     * A status page is a few hundred bytes; a server that answers with the stream itself is not
     * read further than this.
     */
    private static final int MAX_PAGE_BYTES = 16384;
    /**
     * Shoutcast servers serve the stream, not the page, to clients that are not browsers.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android)";
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private final Listener mListener;
    private volatile String mSpec;
    private volatile int mErrorCode;
    private volatile HttpURLConnection mConnection;

    /**
     * Receives the outcome of a SevenTask on the main thread.
     */
    public interface Listener {
        /**
         * @param metadata the parsed page, or SevenData.emptyItem() after an error
         */
        void onCompleted(SevenData metadata);

        /**
         * @param resource the stream URL the task was executed with
         * @param code     -1 no status page on the server, -3 the reply is not a status page (the
         *                 page is no use for this stream); -2 a passing network failure
         */
        void onError(String resource, int code);
    }

    /**
     * @param listener told the outcome on the main thread; may be null
     */
    public SevenTask(Listener listener) {
        mListener = listener;
    }

    /**
     * The stream URL given to execute (set as soon as execute returns), or null before.
     */
    public String getSpec() {
        return mSpec;
    }

    /**
     * Parses the text of a 7.html page: the body's tags are dropped and the remaining line must
     * hold six numbers and a title, comma separated.
     *
     * @return the data, or null when the text is not a status page
     */
    static SevenData parse(String page) {
        String text = page;
        int body = indexOfIgnoreCase(text, "<body", 0);
        if (body >= 0) {
            int start = text.indexOf('>', body);
            if (start < 0) {
                return null;
            }
            int end = indexOfIgnoreCase(text, "</body", start);
            text = text.substring(start + 1, end >= 0 ? end : text.length());
        }
        text = TAG.matcher(text).replaceAll("").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        for (int i = 0; i < 6; i++) {
            if (!NUMBER.matcher(fields[i].trim()).matches()) {
                return null;
            }
        }
        return new SevenData("1".equals(fields[1].trim()), unescapeHtml(fields[6].trim()));
    }

    private static int indexOfIgnoreCase(String text, String what, int from) {
        return text.toLowerCase(Locale.US).indexOf(what, from);
    }

    /**
     * Replaces the character references a server puts in the title.
     */
    private static String unescapeHtml(String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            int semi = (ch == '&' ? text.indexOf(';', i) : -1);
            if (semi > i + 1 && semi - i <= 10) {
                String name = text.substring(i + 1, semi);
                String value = null;
                if ("amp".equals(name)) {
                    value = "&";
                } else if ("lt".equals(name)) {
                    value = "<";
                } else if ("gt".equals(name)) {
                    value = ">";
                } else if ("quot".equals(name)) {
                    value = "\"";
                } else if ("apos".equals(name)) {
                    value = "'";
                } else if (name.startsWith("#")) {
                    try {
                        int cp = (name.startsWith("#x") || name.startsWith("#X")) ?
                                Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                        value = new String(Character.toChars(cp));
                    } catch (IllegalArgumentException ignore) {
                        // not a character reference, kept as it is
                    }
                }
                if (value != null) {
                    sb.append(value);
                    i = semi + 1;
                    continue;
                }
            }
            sb.append(ch);
            i++;
        }
        return sb.toString();
    }

    @Override
    protected void onPreExecute(String spec) {
        mSpec = spec;
    }

    @Override
    protected SevenData doInBackground(String spec) {
        URL page;
        try {
            URL url = new URL(spec);
            String protocol = url.getProtocol();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                mErrorCode = ERROR_PAGE_MISSING;
                return null;
            }
            page = new URL(protocol, url.getHost(), url.getPort(), "/7.html");
        } catch (MalformedURLException | NullPointerException e) {
            mErrorCode = ERROR_PAGE_MISSING;
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) page.openConnection();
            mConnection = connection;
            if (isCancelled()) {
                return null;
            }
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            int code = connection.getResponseCode();
            if (code >= 400 && code < 500) {
                mErrorCode = ERROR_PAGE_MISSING;
                return null;
            } else if (code < 200 || code >= 300) {
                // -1 is a reply that is not HTTP at all (a bare stream)
                mErrorCode = (code == -1 ? ERROR_NOT_STATUS_PAGE : ERROR_NETWORK);
                return null;
            }
            SevenData data = parse(readPage(connection.getInputStream()));
            if (data == null) {
                mErrorCode = ERROR_NOT_STATUS_PAGE;
            }
            return data;
        } catch (IOException | RuntimeException e) {
            mErrorCode = ERROR_NETWORK;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            mConnection = null;
        }
    }

    /**
     * Reads at most MAX_PAGE_BYTES of the page.
     */
    private static String readPage(InputStream in) throws IOException {
        try {
            byte[] buffer = new byte[MAX_PAGE_BYTES];
            int length = 0;
            int read;
            while (length < buffer.length && (read = in.read(buffer, length, buffer.length - length)) != -1) {
                length += read;
            }
            return IcyMetadataTask.decode(buffer, 0, length);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onCancelled() {
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(SevenData data) {
        if (mListener == null) {
            return;
        }
        if (data == null) {
            mListener.onError(mSpec, mErrorCode);
            // The listener may have cancelled this task while handling the error.
            if (!isCancelled()) {
                mListener.onCompleted(SevenData.emptyItem());
            }
        } else {
            mListener.onCompleted(data);
        }
    }
}
