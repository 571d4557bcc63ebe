/*
 * Runs offline video downloads as a started foreground service. Each start command carries a JSON
 * item, and its URL is fetched on its own thread into a ".part" file under the app's private files
 * folder, which is then renamed into place. Two JSON index files in that folder are kept: one of
 * finished downloads, newest first, and one of downloads in progress with their percentage. Each
 * stage (started, progress, complete, error) is sent as a broadcast limited to the app's own
 * package and shown in one shared notification. A counter of running downloads, guarded by the
 * service lock, decides when foreground ends and the service stops.
 */
package tv.belveza.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BixiDownloadService extends Service {
    public static final String ACTION_START_DOWNLOAD = "tv.belveza.app.action.START_DOWNLOAD";
    public static final String ACTION_DOWNLOAD_EVENT = "tv.belveza.app.action.DOWNLOAD_EVENT";
    /**
     * Carries the JSON item; runDownload reads its id, title, url, type and username fields.
     */
    public static final String EXTRA_PAYLOAD = "payload";
    /**
     * Holds one of "started", "progress", "complete" or "error", as sent by runDownload.
     */
    public static final String EXTRA_EVENT = "event";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_PROGRESS = "progress";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_ITEM = "item";

    private static final String CHANNEL_ID = "bixi_downloads";
    private static final int NOTIFICATION_ID = 2647;
    private static final String DOWNLOADS_DIR = "bixi-offline";
    private static final String DOWNLOADS_INDEX = "bixi-downloads.json";
    private static final String ACTIVE_DOWNLOADS_INDEX = "bixi-active-downloads.json";
    private static final String KIND_MOVIE = "movie";
    private static final String KIND_SERIES = "series";
    /**
     * Limits are per kind and per username, counted only over the finished index; downloads still
     * in progress are not counted.
     */
    private static final int MAX_MOVIE_DOWNLOADS = 5;
    private static final int MAX_SERIES_DOWNLOADS = 10;

    /**
     * Counts starts whose thread has not yet called finish; read and changed only under the
     * service lock.
     */
    private int runningDownloads;
    private int lastStartId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives an empty payload, which fails JSON parsing and takes the error path,
        // so finish still balances the counter.
        final String payload = intent == null ? "" : intent.getStringExtra(EXTRA_PAYLOAD);
        synchronized (this) {
            runningDownloads++;
            lastStartId = startId;
        }
        // Called on every start with the same ID, so the one notification is replaced by an
        // indeterminate "Preparando descarga".
        startForeground(NOTIFICATION_ID, buildNotification("Preparando descarga", 0, true));
        // Each start gets its own thread. The service stops only when the last running one
        // finishes, and then only for the most recent start.
        new Thread(() -> runDownload(payload, startId)).start();
        // If the process is killed, the service is not recreated and interrupted downloads are not
        // resumed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void runDownload(String payload, int startId) {
        // Declared outside the try so the catch can delete the partial file and name the id in the
        // error event; id stays "" if parsing fails.
        File partFile = null;
        String id = "";
        try {
            JSONObject item = new JSONObject(payload);
            id = item.optString("id");
            final String title = item.optString("title", "BIXI");
            final String url = item.optString("url");
            // Any type other than "series", including a missing one, is stored and counted as a
            // movie.
            final String type = KIND_SERIES.equals(item.optString("type")) ? KIND_SERIES : KIND_MOVIE;
            final String username = item.optString("username", "");
            // Blank ids are rejected before any file is named after them.
            if (id.trim().isEmpty() || url.trim().isEmpty()) throw new IllegalArgumentException("Descarga invalida");
            if (!isDirectDownloadUrl(url)) throw new IllegalArgumentException("Este formato no permite descarga directa");

            JSONArray downloads = readDownloadsIndex();
            // An entry whose file still exists is reported complete again without downloading. One
            // whose file is gone is dropped from this copy so it does not count toward the limit.
            JSONObject existing = findDownload(downloads, id);
            if (existing != null) {
                File existingFile = new File(existing.optString("path", ""));
                if (existingFile.exists()) {
                    broadcastComplete(existing);
                    finish(startId, "Descarga lista", 100);
                    return;
                }
                downloads = removeDownload(downloads, id);
            }

            int limit = KIND_SERIES.equals(type) ? MAX_SERIES_DOWNLOADS : MAX_MOVIE_DOWNLOADS;
            // Example: a user with five finished movies gets 5 >= 5, so a sixth movie fails with
            // an error event.
            if (downloadCount(downloads, type, username) >= limit) {
                throw new IllegalStateException("Limite de descargas alcanzado");
            }

            // The normalised type and username are written back so both indexes store the values
            // that downloadCount compares.
            item.put("type", type);
            item.put("username", username);
            item.put("status", "downloading");
            item.put("progress", 0);
            // The item is in the active index at 0% before any bytes arrive.
            upsertActiveDownload(item);
            broadcast("started", id, item.toString(), 0, "");
            updateNotification(title, 0, false);

            File dir = downloadsDirectory();
            String extension = extensionForUrl(url);
            // fileInDirectory rejects an id such as "../x" whose canonical path would leave the
            // downloads folder.
            partFile = fileInDirectory(dir, id + ".part");
            File finalFile = fileInDirectory(dir, id + "." + extension);
            // The returned connection has already answered after any redirects, so getResponseCode
            // below reads that same reply.
            HttpURLConnection connection = openDownloadConnection(url);
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                connection.disconnect();
                throw new IllegalStateException("HTTP " + responseCode);
            }

            // -1 when the server sends no length; then progress stays 0 and the notification is
            // indeterminate.
            long total = connection.getContentLengthLong();
            long downloaded = 0;
            // Starting at -1 makes the first report come at 2%, then at 5%, 8% and so on.
            int lastProgress = -1;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(partFile, false)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    downloaded += read;
                    // Capped at 99 so 100 is only reported after the rename. Example: 250,000 of
                    // 1,000,000 bytes gives 25; the multiplication is done in long.
                    int progress = total > 0 ? (int) Math.min(99, downloaded * 100 / total) : 0;
                    // Report only every 3% when the size is known, to limit index writes and broadcasts
                    if (total <= 0 || progress >= lastProgress + 3) {
                        lastProgress = progress;
                        updateActiveProgress(id, progress);
                        broadcast("progress", id, "", progress, "");
                        updateNotification(title, progress, total <= 0);
                    }
                }
            } finally {
                connection.disconnect();
            }

            // The target is cleared first so the rename does not depend on replacing an existing
            // file.
            if (finalFile.exists()) finalFile.delete();
            if (!partFile.renameTo(finalFile)) throw new IllegalStateException("No se pudo guardar la descarga");
            item.put("status", "ready");
            item.put("progress", 100);
            item.put("path", finalFile.getAbsolutePath());
            // Size is read from the renamed file, so it reflects what was actually written.
            item.put("size", finalFile.length());
            item.put("savedAt", System.currentTimeMillis());

            // The new entry goes first, so the index stays ordered newest first. The index is read
            // again under the lock, so downloads that finished meanwhile are kept.
            synchronized (this) {
                // Removing the id first keeps a single entry per id in the finished index.
                downloads = removeDownload(readDownloadsIndex(), id);
                JSONArray nextDownloads = new JSONArray();
                nextDownloads.put(item);
                for (int i = 0; i < downloads.length(); i++) {
                    JSONObject previous = downloads.optJSONObject(i);
                    if (previous != null) nextDownloads.put(previous);
                }
                writeDownloadsIndex(nextDownloads);
            }
            // Removed only after the finished index is written, so a reader may briefly see the
            // item in both indexes but never in neither.
            removeActiveDownload(id);

            broadcastComplete(item);
            finish(startId, "Descarga completada", 100);
        } catch (Exception error) {
            // Any failure, including HTTP errors, a blocked path or the limit, ends here; a null
            // exception message is sent as "".
            if (partFile != null && partFile.exists()) partFile.delete();
            removeActiveDownload(id);
            broadcast("error", id, "", 0, error.getMessage());
            // The title contains "No se pudo", which buildNotification uses to show the failed
            // state.
            finish(startId, "No se pudo descargar", 0);
        }
    }

    /**
     * DETACH leaves the final notification visible after the service leaves foreground.
     * stopForeground(false) does the same on older versions. Both wait for the other downloads.
     */
    private void finish(int startId, String title, int progress) {
        // Shown before the counter check, so it may later be replaced by another running
        // download's notification, which shares the same ID.
        updateNotification(title, progress, false);
        synchronized (this) {
            // While other downloads run, the service stays in foreground and keeps running.
            if (--runningDownloads > 0) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_DETACH);
            } else {
                stopForeground(false);
            }
            // stopSelf with an ID does nothing if a newer start has arrived since, which keeps a
            // just-started download alive.
            stopSelf(lastStartId);
        }
    }

    private void broadcastComplete(JSONObject item) {
        broadcast("complete", item.optString("id"), item.toString(), 100, "");
    }

    private void broadcast(String event, String id, String item, int progress, String message) {
        Intent intent = new Intent(ACTION_DOWNLOAD_EVENT);
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_EVENT, event);
        // Nulls become "" so receivers always find string extras.
        intent.putExtra(EXTRA_ID, id == null ? "" : id);
        intent.putExtra(EXTRA_ITEM, item == null ? "" : item);
        intent.putExtra(EXTRA_PROGRESS, progress);
        intent.putExtra(EXTRA_MESSAGE, message == null ? "" : message);
        sendBroadcast(intent);
    }

    private void updateNotification(String title, int progress, boolean indeterminate) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(NOTIFICATION_ID, buildNotification(title, progress, indeterminate));
    }

    private Notification buildNotification(String title, int progress, boolean indeterminate) {
        ensureChannel();
        Intent intent = new Intent(this, MainActivity.class);
        // The one request code 0 means every notification shares the same PendingIntent, refreshed
        // by FLAG_UPDATE_CURRENT.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        String safeTitle = title == null || title.trim().isEmpty() ? "Descargando contenido" : title;
        // Example: 150 is clamped to 100 and shows the done state; -5 becomes 0.
        int safeProgress = Math.max(0, Math.min(100, progress));
        // Example: "Movie" at 42 gives "Movie - 42%"; at 0, 100 or when indeterminate only the
        // title is shown.
        String text = !indeterminate && safeProgress > 0 && safeProgress < 100
                ? safeTitle + " - " + safeProgress + "%"
                : safeTitle;
        boolean done = safeProgress >= 100;
        // Failure notifications are recognised by their title text
        boolean failed = safeTitle.toLowerCase(Locale.US).contains("no se pudo");
        boolean finalState = done || failed;
        // Final states use the done icon only on success; failures keep the download icon but
        // change the title.
        builder.setSmallIcon(done ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_sys_download)
                .setContentTitle(done ? "BIXI - descarga lista" : failed ? "BIXI - descarga fallida" : "BIXI")
                .setContentText(text)
                .setSubText(finalState || indeterminate ? "" : safeProgress + "%")
                .setContentIntent(pendingIntent)
                .setOngoing(!finalState)
                .setAutoCancel(finalState)
                .setOnlyAlertOnce(true)
                .setProgress(finalState ? 0 : 100, finalState ? 0 : safeProgress, indeterminate && !finalState);
        builder.setColor(0xFF176FFF);
        return builder.build();
    }

    private void ensureChannel() {
        // Channels exist only from Android O; older builders take no channel ID.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Created once; IMPORTANCE_LOW lets progress updates appear without sound.
        if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Descargas BIXI", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Progreso de descargas offline de BIXI");
            manager.createNotificationChannel(channel);
        }
    }

    private File downloadsDirectory() {
        File dir = new File(getFilesDir(), DOWNLOADS_DIR);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private File fileInDirectory(File dir, String name) throws IOException {
        File file = new File(dir, name);
        // The separator is appended so a sibling folder such as "bixi-offline2" does not pass the
        // prefix check.
        String base = dir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) throw new IllegalArgumentException("Descarga invalida");
        return file;
    }

    private File downloadsIndexFile() {
        return new File(downloadsDirectory(), DOWNLOADS_INDEX);
    }

    private File activeDownloadsIndexFile() {
        return new File(downloadsDirectory(), ACTIVE_DOWNLOADS_INDEX);
    }

    private JSONArray readDownloadsIndex() throws Exception {
        File file = downloadsIndexFile();
        // A missing file means no finished downloads yet.
        if (!file.exists()) return new JSONArray();
        try (FileInputStream input = new FileInputStream(file)) {
            // The whole file is read into memory. A short read stops at what was received. A file
            // that can't be read or parsed fails the download, so it is never written over.
            byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) break;
                offset += read;
            }
            return new JSONArray(new String(bytes, 0, offset, StandardCharsets.UTF_8));
        }
    }

    private void writeDownloadsIndex(JSONArray items) throws Exception {
        // Truncates and rewrites the whole file; its only caller holds the service lock for the
        // read-modify-write.
        try (FileOutputStream output = new FileOutputStream(downloadsIndexFile(), false)) {
            output.write(items.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Synchronized on the service so that concurrent download threads do not interleave file reads
     * and writes of the active index. The updates below hold the same lock from read to write.
     */
    private synchronized JSONArray readActiveDownloadsIndex() {
        File file = activeDownloadsIndexFile();
        if (!file.exists()) return new JSONArray();
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) break;
                offset += read;
            }
            return new JSONArray(new String(bytes, 0, offset, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    private synchronized void writeActiveDownloadsIndex(JSONArray items) throws Exception {
        try (FileOutputStream output = new FileOutputStream(activeDownloadsIndexFile(), false)) {
            output.write(items.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized void upsertActiveDownload(JSONObject item) {
        if (item == null) return;
        try {
            String id = item.optString("id", "");
            // Remove then append keeps one entry per id, with the latest item last.
            JSONArray active = removeDownload(readActiveDownloadsIndex(), id);
            active.put(item);
            // Failures are swallowed here and in the other active-index updates, so this
            // bookkeeping never fails a download.
            writeActiveDownloadsIndex(active);
        } catch (Exception ignored) {
        }
    }

    /**
     * If the id is not in the index, the file is rewritten unchanged.
     */
    private synchronized void updateActiveProgress(String id, int progress) {
        if (id == null || id.trim().isEmpty()) return;
        try {
            JSONArray active = readActiveDownloadsIndex();
            JSONArray next = new JSONArray();
            for (int i = 0; i < active.length(); i++) {
                JSONObject item = active.optJSONObject(i);
                if (item == null) continue;
                if (id.equals(item.optString("id"))) {
                    item.put("status", "downloading");
                    // Clamped to 0..99, matching the cap in runDownload.
                    item.put("progress", Math.max(0, Math.min(99, progress)));
                }
                next.put(item);
            }
            writeActiveDownloadsIndex(next);
        } catch (Exception ignored) {
        }
    }

    private synchronized void removeActiveDownload(String id) {
        if (id == null || id.trim().isEmpty()) return;
        try {
            writeActiveDownloadsIndex(removeDownload(readActiveDownloadsIndex(), id));
        } catch (Exception ignored) {
        }
    }

    private int downloadCount(JSONArray items, String type, String username) {
        int count = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            // optString returns "" for a missing field, so entries saved without a username are
            // counted for username "".
            if (type.equals(item.optString("type")) && username.equals(item.optString("username"))) count++;
        }
        return count;
    }

    /**
     * Returns the first entry with a matching id, or null.
     */
    private JSONObject findDownload(JSONArray items, String id) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return item;
        }
        return null;
    }

    /**
     * Returns a new array and also leaves out any entry that is not a JSON object.
     */
    private JSONArray removeDownload(JSONArray items, String id) {
        JSONArray next = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && !id.equals(item.optString("id"))) next.put(item);
        }
        return next;
    }

    private boolean isDirectDownloadUrl(String url) {
        if (url == null) return false;
        String clean = url.toLowerCase(Locale.US);
        // The check is case-insensitive, and ".m3u8" anywhere, including the query string, marks
        // an HLS playlist, which is rejected.
        return (clean.startsWith("http://") || clean.startsWith("https://")) && !clean.contains(".m3u8");
    }

    private String extensionForUrl(String url) {
        String clean = url == null ? "" : url.split("\\?")[0];
        int slash = clean.lastIndexOf('/');
        int dot = clean.lastIndexOf('.');
        if (dot > slash && dot >= 0 && dot < clean.length() - 1) {
            String extension = clean.substring(dot + 1).toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
            if (!extension.isEmpty() && extension.length() <= 5) return extension;
        }
        return "mp4";
    }

    private HttpURLConnection openDownloadConnection(String requestUrl) throws Exception {
        URL current = new URL(requestUrl);
        // Redirects are followed manually so that cross-protocol redirects also work
        for (int redirects = 0; redirects < 6; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            connection.setInstanceFollowRedirects(false);
            // A read that stalls for 60 seconds throws and takes the download's error path.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("User-Agent", "BIXI-Android");
            int responseCode = connection.getResponseCode();
            if (responseCode == 301 || responseCode == 302 || responseCode == 303 || responseCode == 307 || responseCode == 308) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null || location.trim().isEmpty()) throw new IllegalStateException("Redireccion sin destino");
                // A relative Location header is resolved against the current URL.
                current = new URL(current, location);
                continue;
            }
            return connection;
        }
        throw new IllegalStateException("Demasiadas redirecciones");
    }
}
