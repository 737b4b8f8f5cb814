package net.mivorio.dev260045.app515452;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a station's server says of its live stream, as its SHOUTCAST v1 status page "7.html" gives
 * it: {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE</body></html>}. {@link #empty()} stands for "no station info" and is compared
 * by identity.
 */
public class StationInfo {
    /**
     * The only "no station info" instance; callers compare against it by identity, so no other
     * all-zero StationInfo may stand for "none".
     */
    private static final StationInfo EMPTY = new StationInfo(0, 0, 0, 0, 0, 0, "");
    /**
     * Case-insensitive, and the dot crosses line breaks; the lazy group stops at the first closing
     * body tag.
     */
    private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*?)</body>");
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern ENTITY = Pattern.compile("&(amp|lt|gt|quot|apos|#\\d{1,7});");

    /** 1 when a source feeds the stream (on air), 0 when not. */
    public final int serverStatus;
    public final int currentListeners;
    /** Listeners counted once per address. */
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    StationInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The one "no station info" instance. */
    public static StationInfo empty() {
        return EMPTY;
    }

    /** The song on air; "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page: the body's text holds six whole numbers and the song title, split at
     * commas (the title may hold commas and HTML entities). Null when the page is not one.
     */
    static StationInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        // The limit of 7 leaves any further commas inside the title: "12,1,40,500,9,128,Artist -
        // Song, Live" gives "Artist - Song, Live" as the seventh field. Without a body tag, the
        // whole page is read.
        String[] fields = TAG.matcher(body.find() ? body.group(1) : page).replaceAll("").trim().split(",", 7);
        // Six fields with no seventh are a page without a title, which becomes "".
        if (fields.length < 6) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // The page's order (current, status, peak, max, unique, bitrate) is the
                // constructor's parameter order.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        String title = fields.length > 6 ? unescape(fields[6].trim()) : "";
        return new StationInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], title);
    }

    private static String unescape(String text) {
        Matcher entity = ENTITY.matcher(text);
        StringBuffer out = new StringBuffer();
        while (entity.find()) {
            String name = entity.group(1);
            // Only decimal character references and the five named entities are matched; any other
            // "&...;" stays as written.
            String value = name.startsWith("#") ? new String(Character.toChars(Integer.parseInt(name.substring(1))))
                    : name.equals("amp") ? "&" : name.equals("lt") ? "<" : name.equals("gt") ? ">"
                    : name.equals("quot") ? "\"" : "'";
            // Quoted so that a "$" or "\" in the decoded text is not read as a group reference.
            entity.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        return entity.appendTail(out).toString();
    }
}
