/*
 * Runs as a periodic background job that relays queued outgoing packets to ntfy.sh topics and
 * polls the subscribed topics for new incoming messages. schedule() registers the job while logged
 * in. Each run hands sync() to the single worker thread, which works from the "transport"
 * SharedPreferences: "packets" and "last" drive rate-limited posting, "boxes", "since" and
 * "previous" drive polling, and new messages are stored as "in.<id>" entries with "seen.<id>"
 * markers. If an arriving message has priority above 1 and visible is false, notifyUpdate() posts
 * one notification.
 */
package app.ixtetra.mobile;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Periodic job that relays queued packets to ntfy.sh and polls the subscribed topics. */
public class Courier extends JobService {
  /**
   * Resend interval of 8 hours for small packets; packets over 4096 characters use a quarter of
   * it, 2 hours.
   */
  static final long RETRY = 8L * 60 * 60 * 1000;
  static final String channel = "updates";
  /**
   * Read on the worker thread; while true, sync() stores messages but posts no notification.
   */
  static volatile boolean visible;
  /**
   * Single thread, so sync() runs one at a time even if job runs overlap.
   */
  static final ExecutorService worker = Executors.newSingleThreadExecutor();
  static SharedPreferences prefs(Context c) { return c.getSharedPreferences("transport", MODE_PRIVATE); }

  /**
   * Logging out cancels job 204. Logging in schedules it only when none is pending, so repeated
   * calls don't restart the 15-minute period.
   */
  static void schedule(Context c, boolean login) {
    JobScheduler s = c.getSystemService(JobScheduler.class);
    if (!login) { s.cancel(204); return; }
    if (s.getPendingJob(204) == null)
      s.schedule(new JobInfo.Builder(204, new ComponentName(c, Courier.class))
        .setPeriodic(15 * 60 * 1000)
        .setPersisted(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
  }
  static void notifyUpdate(Context c, String l) {
    // On API 33 and above, the method returns silently if notification permission is missing.
    if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
    NotificationManager n = c.getSystemService(NotificationManager.class);
    n.createNotificationChannel(new NotificationChannel(channel, "Vice Quest", NotificationManager.IMPORTANCE_DEFAULT));
    // Unlisted language codes get the English text.
    String t = switch (l) {
      case "fr" -> "Nouvelle activité de l’équipe";
      case "es" -> "Nueva actividad en el equipo";
      case "pt" -> "Novidades da equipe";
      case "de" -> "Neues von der Crew";
      default -> "New crew activity";
    };
    // The fixed id 57 makes each update replace the previous notification instead of stacking.
    // Tapping it opens Quest.
    n.notify(57, new Notification.Builder(c, channel).setSmallIcon(R.drawable.notice)
      .setContentTitle("Vice Quest").setContentText(t).setColor(0xffff638c)
      .setAutoCancel(true).setContentIntent(PendingIntent.getActivity(c, 1, new Intent(c, Quest.class),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
  }
  /**
   * The topic may carry a path and query such as "/json?poll=1". Redirects aren't followed and
   * timeouts are 8 s to connect and 10 s to read. The system property ixtetra.relay points it at
   * another relay.
   */
  static HttpURLConnection connect(String topic) throws IOException {
    HttpURLConnection o = (HttpURLConnection) new URL(System.getProperty("ixtetra.relay", "https://ntfy.sh/") + topic).openConnection();
    o.setUseCaches(false); o.setInstanceFollowRedirects(false);
    o.setConnectTimeout(8000); o.setReadTimeout(10000);
    o.setRequestProperty("User-Agent", "IxteTra-Android/3.0"); return o;
  }
  static void post(JSONObject o) throws Exception {
    String t = o.getString("topic"), m = o.getString("msg");
    // Topics must be "vq-" plus 40 lowercase hex digits. Messages over 1,620,000 characters fail
    // as an IOException, which sync() counts as a failed send.
    if (!t.matches("vq-[0-9a-f]{40}") || m.length() > 1_620_000) throw new IOException();
    HttpURLConnection h = connect(t);
    try {
      h.setDoOutput(true); h.setRequestMethod("POST");
      // Messages over 4096 characters go as a binary upload named vq.bin, which the polling side
      // fetches back through attachment().
      h.setRequestProperty("Content-Type", m.length() > 4096 ? "application/octet-stream" : "text/plain; charset=utf-8");
      if (m.length() > 4096) h.setRequestProperty("Filename", "vq.bin");
      h.setRequestProperty("Firebase", "no");
      // One-shot packets go at priority 1, which sync() on the receiving side treats as no reason
      // to notify.
      if (o.optBoolean("once")) h.setRequestProperty("Priority", "1");
      // Length is the UTF-8 byte count, which can exceed the character count checked above.
      byte[] b = m.getBytes(StandardCharsets.UTF_8); h.setFixedLengthStreamingMode(b.length);
      try (OutputStream s = h.getOutputStream()) { s.write(b); }
      if (h.getResponseCode() != 200) throw new IOException("Relay rejected"); h.getInputStream().close();
    } finally { h.disconnect(); }
  }
  /**
   * Returns "" for an oversized declared size, an unexpected URL or an expired file (404/410), so
   * the caller skips it. Other non-200 codes throw so the poll is retried.
   */
  static String attachment(JSONObject a) throws IOException {
    if (a.optLong("size", 0) > 1_620_000) return "";
    // The host prefix is stripped so connect() rebuilds the same URL.
    String u = a.optString("url", ""); if (!u.matches("https://ntfy\\.sh/file/[A-Za-z0-9_-]{6,40}\\.(txt|bin)")) return "";
    HttpURLConnection h = connect(u.substring("https://ntfy.sh/".length()));
    try { int c = h.getResponseCode(); if (c == 404 || c == 410) return ""; if (c != 200) throw new IOException();
      try (InputStream s = h.getInputStream(); ByteArrayOutputStream b = new ByteArrayOutputStream()) {
        // Stops and returns "" once the body would pass 1,620,000 bytes.
        byte[] d = new byte[8192]; for (int n; (n = s.read(d)) != -1; ) { if (b.size() + n > 1_620_000) return ""; b.write(d, 0, n); } return b.toString("UTF-8"); }
    } finally { h.disconnect(); }
  }
  /**
   * Returns true only if every post, download and parse succeeded.
   */
  static boolean sync(Context c) {
    SharedPreferences p = prefs(c); boolean ok = true, alert = false; long now = System.currentTimeMillis();
    try {
      JSONArray q = new JSONArray(p.getString("packets", "[]")), topics = new JSONArray(p.getString("boxes", "[]"));
      // keep collects timestamps only for uids still queued, so entries for removed packets drop
      // out of "last" when it is rewritten.
      JSONObject last = new JSONObject(p.getString("last", "{}")), keep = new JSONObject(); int sent = 0;
      for (int i = 0; i < q.length(); i++) { JSONObject o = q.getJSONObject(i); String id = o.getString("uid");
        long prev = last.optLong(id); if (prev > 0) keep.put(id, prev);
        long interval = o.optString("msg").length() > 4096 ? RETRY / 4 : RETRY;
        // Example: a small packet posted 3 h ago is skipped (3 h < 8 h), while a large one is
        // resent (3 h ≥ 2 h). A one-shot packet is never resent after one success.
        if (prev > 0 && (o.optBoolean("once") || now - prev < interval)) continue;
        // At most 15 posts per run; later due packets wait for the next run.
        if (++sent > 15) continue;
        // "last" is saved after each success so a crash mid-loop doesn't resend. A failed small
        // packet ends the posting, as if this run's 15 posts were spent, so the packets after it
        // still keep their entries; a failed large one lets the posting continue.
        try { post(o); keep.put(id, now); SharedPreferences.Editor e = p.edit();
          if (o.optBoolean("once")) e.putBoolean("sent." + id, true); last.put(id, now); e.putString("last", last.toString()).apply();
        } catch (IOException e) { ok = false; if (o.optString("msg").length() <= 4096) sent = 15; }
      }
      p.edit().putString("last", keep.toString()).apply();
      long since = p.getLong("since", 0);
      // A changed topic list resets the cursor, so the next poll asks for all cached messages.
      if (!topics.toString().equals(p.getString("previous", ""))) since = 0;
      if (topics.length() == 0) return ok; Set<String> box = new HashSet<>();
      for (int i = 0; i < topics.length(); i++) if (topics.getString(i).matches("vq-[a-f0-9]{40}")) box.add(topics.getString(i));
      if (box.isEmpty()) return false;
      // One request polls all topics joined by commas. since is "all" or the stored cursor.
      HttpURLConnection h = connect(String.join(",", box) + "/json?poll=1&since=" + (since <= 0 ? "all" : String.valueOf(since)));
      try { if (h.getResponseCode() != 200) throw new IOException("Poll failed");
        long s = since;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(h.getInputStream(), StandardCharsets.UTF_8))) {
          String line; for (int bytes = 0; (line = r.readLine()) != null; ) {
            // Over 4,000,000 characters in total, the exception skips the cursor save, so the same
            // batch is polled again.
            if ((bytes += line.length()) > 4_000_000) throw new IOException("Batch full");
            if (line.length() > 6000) continue;
            JSONObject m = new JSONObject(line); String id = m.optString("id"), t = m.optString("topic"), text = m.optString("message");
            if (!"message".equals(m.optString("event")) || !box.contains(t) || !id.matches("[A-Za-z0-9_-]{6,32}") || text.length() > 4096) continue;
            // The cursor trails the newest time by 3 seconds: a message at 1000 gives since=997.
            // Repeats from this overlap are dropped by the seen check.
            s = Math.max(s, m.optLong("time") - 3);
            if (p.contains("seen." + id)) continue;
            // A failed download sets ok false, so the cursor stays put and the message is fetched
            // again later.
            if (m.has("attachment")) try { text = attachment(m.getJSONObject("attachment")); } catch (IOException e) { ok = false; continue; }
            // Only non-empty text of letters, digits, '+', '/' and '=' is stored.
            if (!text.matches("[A-Za-z0-9+/=]+")) continue;
            p.edit().putLong("seen." + id, now)
              .putString("in." + id, new JSONObject().put("id", id).put("topic", t).put("message", text).toString()).apply();
            // Messages without a priority count as 3, so they raise an alert.
            if (m.optInt("priority", 3) > 1) alert = true;
          }
        }
        // After any failure the old cursor is kept so the same messages are polled again.
        SharedPreferences.Editor e = p.edit().putString("previous", topics.toString()).putLong("since", ok ? s : since);
        // Seen markers older than 24 hours are pruned.
        for (String k : p.getAll().keySet()) if (k.startsWith("seen.") && p.getLong(k, 0) < now - 86_400_000) e.remove(k);
        e.apply();
      } finally { h.disconnect(); }
    } catch (Exception e) { ok = false; }
    // Notifies only when an alerting message arrived and visible is false, in the stored language.
    if (alert && !visible) notifyUpdate(c, p.getString("lang", "en"));
    return ok;
  }
  /**
   * Returning true marks the job as still running until jobFinished() is called from the worker.
   * Passing false there asks for no extra retry beyond the periodic schedule.
   */
  @Override public boolean onStartJob(JobParameters p) { worker.execute(() -> { sync(this); jobFinished(p, false); }); return true; }
  @Override public boolean onStopJob(JobParameters p) { return false; }
}
