/*
 * Runs as a background job that downloads the movie and series catalogs from a fixed portal's
 * player API and stores each as a sorted JSON array through MainActivity.writeSectionCache.
 * onStartJob reads the saved credentials and, on a worker thread, calls syncSection for movies and
 * then for series. Each section first builds a category id-to-name map, then fetches the item
 * list, turns each entry into a uniform catalog object and sorts by a numeric sortValue. All
 * network reads go through downloadText, which throws on non-2xx statuses, so one failure skips
 * the remaining sections and asks the scheduler to retry.
 */
package tv.belveza.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogSyncService extends JobService {
    private static final String PORTAL_URL = "http://portal.example:25461";

    @Override
    public boolean onStartJob(JobParameters params) {
        // Returning true below tells the scheduler the work continues off the main thread, so
        // every path in this thread must end in jobFinished.
        new Thread(() -> {
            boolean failed = false;
            try {
                SharedPreferences prefs = getSharedPreferences("bixi.native", MODE_PRIVATE);
                String username = prefs.getString("username", "");
                String password = prefs.getString("password", "");
                if (username == null || username.trim().isEmpty() || password == null || password.trim().isEmpty()) {
                    // Missing or blank credentials end the job without a reschedule, because
                    // retrying would not change the result.
                    jobFinished(params, false);
                    return;
                }
                // Movies run before series, so a movie failure means the series cache is not
                // refreshed on this run.
                syncSection(username, password, "movie");
                syncSection(username, password, "series");
            } catch (Exception ignored) {
                failed = true;
            }
            // The second argument is the reschedule request, so it is true only when an exception
            // was caught.
            jobFinished(params, failed);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule a job stopped before it finished.
        return true;
    }

    private void syncSection(String username, String password, String section) throws Exception {
        // Any section other than "series" is treated as movies.
        String listAction = "series".equals(section) ? "get_series" : "get_vod_streams";
        String categoryAction = "series".equals(section) ? "get_series_categories" : "get_vod_categories";
        // Categories are fetched before the list, so a failed category request aborts the section
        // before the list is downloaded.
        JSONObject categoryNames = categoryMap(username, password, categoryAction);
        JSONArray rawList = new JSONArray(downloadText(buildPlayerApiUrl(username, password, listAction)));
        ArrayList<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < rawList.length(); i++) {
            JSONObject raw = rawList.optJSONObject(i);
            if (raw == null) {
                continue;
            }
            // Movies get a playable stream URL built from the credentials, while series get a
            // "bixi-series:" id string instead.
            items.add("series".equals(section)
                    ? seriesCatalogItem(raw, categoryNames)
                    : movieCatalogItem(username, password, raw, categoryNames));
        }
        // The sort is descending, and List.sort is stable, so entries with equal values keep the
        // portal's order. For example, values 1700, 0 and 1600 end up as 1700, 1600, 0.
        items.sort((left, right) -> Long.compare(right.optLong("sortValue"), left.optLong("sortValue")));
        JSONArray out = new JSONArray();
        for (JSONObject item : items) {
            out.put(item);
        }
        MainActivity.writeSectionCache(this, section, out.toString());
    }

    private JSONObject movieCatalogItem(String username, String password, JSONObject item, JSONObject categoryNames)
            throws Exception {
        String streamId = item.optString("stream_id");
        String ext = item.optString("container_extension", "mkv");
        JSONObject out = catalogItem(
                "movie",
                item.optString("name"),
                categoryNames.optString(item.optString("category_id"), "Peliculas"),
                streamUrl("movie", username, password, streamId, ext),
                firstImage(item, "stream_icon", "movie_image", "cover", "cover_big", "backdrop_path"),
                item.optString("plot"));
        out.put("contentId", streamId);
        // The keys are tried in this order, so "added" wins for movies, while series prefer
        // "last_modified".
        out.put("sortValue", jsonLong(item, "added", "created_at", "last_modified"));
        return out;
    }

    private JSONObject seriesCatalogItem(JSONObject item, JSONObject categoryNames) throws Exception {
        String seriesId = item.optString("series_id");
        JSONObject out = catalogItem(
                "series",
                item.optString("name"),
                categoryNames.optString(item.optString("category_id"), "Series"),
                "bixi-series:" + seriesId,
                firstImage(item, "cover", "cover_big", "stream_icon", "movie_image", "backdrop_path"),
                item.optString("plot"));
        out.put("contentId", seriesId);
        out.put("sortValue", jsonLong(item, "last_modified", "added", "created_at"));
        return out;
    }

    private JSONObject catalogItem(String mediaKind, String title, String group, String url, String logo, String plot)
            throws Exception {
        JSONObject item = new JSONObject();
        item.put("type", mediaKind);
        // Blank titles and groups are replaced with defaults, and null fields become empty
        // strings, so consumers always find every key.
        item.put("title", title == null || title.trim().isEmpty() ? "Sin titulo" : title);
        item.put("group", group == null || group.trim().isEmpty() ? "General" : group);
        item.put("url", url == null ? "" : url);
        item.put("logo", logo == null ? "" : logo);
        item.put("plot", plot == null ? "" : plot);
        item.put("mediaKind", mediaKind == null ? "" : mediaKind);
        return item;
    }

    private JSONObject categoryMap(String username, String password, String action) throws Exception {
        JSONArray categories = new JSONArray(downloadText(buildPlayerApiUrl(username, password, action)));
        JSONObject out = new JSONObject();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category != null) {
                // A later category with the same id overwrites an earlier one. An item whose
                // category id is not in this map falls back to the section default at lookup.
                out.put(category.optString("category_id"), category.optString("category_name", "General"));
            }
        }
        return out;
    }

    private String buildPlayerApiUrl(String username, String password, String action) throws Exception {
        // Query values are form-encoded, so a space becomes "+", which is valid in a query string.
        String params = "username=" + URLEncoder.encode(username, StandardCharsets.UTF_8.name()) +
                "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8.name()) +
                "&action=" + URLEncoder.encode(action, StandardCharsets.UTF_8.name());
        return PORTAL_URL + "/player_api.php?" + params;
    }

    private String streamUrl(String kind, String username, String password, String id, String ext) throws Exception {
        // An empty extension becomes m3u8, and others are trimmed. For example, id 42 with " mp4 "
        // gives .../movie/user/pass/42.mp4.
        String safeExt = ext == null || ext.trim().isEmpty() ? "m3u8" : ext.trim();
        // The credentials are path segments, so each is encoded, with a space as %20.
        return PORTAL_URL + "/" + kind
                + "/" + URLEncoder.encode(username, StandardCharsets.UTF_8.name()).replace("+", "%20")
                + "/" + URLEncoder.encode(password, StandardCharsets.UTF_8.name()).replace("+", "%20")
                + "/" + id + "." + safeExt;
    }

    private String downloadText(String urlText) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlText).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(45000);
        connection.setRequestProperty("User-Agent", "BIXI-Android");
        int code = connection.getResponseCode();
        // Error responses are read from the error stream so that the body is consumed before
        // disconnecting. The body is then discarded, and only the status code is thrown.
        InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A newline is appended after every line, which the JSON parsers ignore as
                // whitespace.
                out.append(line).append('\n');
            }
        } finally {
            connection.disconnect();
        }
        if (code < 200 || code >= 300) {
            // For example, a 404 surfaces as "HTTP 404" and propagates up to onStartJob.
            throw new IllegalStateException("HTTP " + code);
        }
        return out.toString();
    }

    private String firstImage(JSONObject item, String... keys) {
        // Keys are checked in the caller's priority order, and the first non-empty normalized
        // value wins.
        for (String key : keys) {
            String value = imageValue(item.opt(key));
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    private String imageValue(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return "";
        }
        // For a real JSON array, the first element that normalizes to a non-empty URL is used.
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                String item = normalizeImageUrl(array.optString(i));
                if (!item.isEmpty()) {
                    return item;
                }
            }
            return "";
        }
        String text = String.valueOf(value).trim();
        // Some portals send image lists as JSON array text
        if (text.startsWith("[") && text.endsWith("]")) {
            try {
                JSONArray array = new JSONArray(text);
                for (int i = 0; i < array.length(); i++) {
                    String item = normalizeImageUrl(array.optString(i));
                    if (!item.isEmpty()) {
                        return item;
                    }
                }
                return "";
            } catch (Exception ignored) {
                // Text that only looks like an array but does not parse is treated as a single
                // URL.
                return normalizeImageUrl(text);
            }
        }
        return normalizeImageUrl(text);
    }

    private String normalizeImageUrl(String value) {
        if (value == null) {
            return "";
        }
        // Escaped slashes are unescaped, and the literal text "null" counts as no image.
        String clean = value.trim().replace("\\/", "/");
        if (clean.isEmpty() || "null".equalsIgnoreCase(clean)) {
            return "";
        }
        // This poster size segment is swapped for the larger w500 size.
        clean = clean.replace("/w150_and_h225_bestv2/", "/w500/");
        if (clean.startsWith("//")) {
            return "https:" + clean;
        }
        if (clean.startsWith("/")) {
            // Root-relative paths are resolved against the fixed image base. For example,
            // "/abc.jpg" becomes that base followed by "/abc.jpg".
            return "https://image.tmdb.org/t/p/w500" + clean;
        }
        return clean;
    }

    private long jsonLong(JSONObject item, String... keys) {
        for (String key : keys) {
            Object value = item.opt(key);
            if (value == null || JSONObject.NULL.equals(value)) {
                continue;
            }
            if (value instanceof Number) {
                // Numbers are truncated to long, so 1.7E9 gives 1700000000.
                return ((Number) value).longValue();
            }
            try {
                String text = String.valueOf(value).trim();
                if (!text.isEmpty()) {
                    // Text that does not parse as a long, such as a formatted date, throws and is
                    // caught, and the next key is tried. If no key yields a value, the result is
                    // 0, which sorts those items last among non-negative values.
                    return Long.parseLong(text);
                }
            } catch (Exception ignored) {
            }
        }
        return 0L;
    }
}
