/*
 * Keeps one live ntfy.sh stream for the current topic list and reports whether it is connected.
 * subscribe() bumps a generation counter, drops the old connection and starts a reader thread. The
 * reader reconnects with a doubling delay. Generation checks under the object lock make stale
 * threads stop and ignore their state reports.
 */
package app.ixtetra.mobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Streams topic events from ntfy.sh and reports whether the live connection is up. */
final class LiveUpdates {
  interface Listener { void changed(boolean online); }
  private final Listener listener;
  private String topics = "[]";
  private volatile long generation;
  private volatile HttpURLConnection current;
  volatile boolean online;
  LiveUpdates(Listener listener) { this.listener = listener; }

  /**
   * Topics are compared as JSON text, so a reordered list restarts the stream. The old connection
   * is closed off the calling thread.
   */
  synchronized void subscribe(String nextTopics) {
    if (topics.equals(nextTopics)) return;
    topics = nextTopics;
    long g = ++generation;
    HttpURLConnection old = current;
    current = null;
    if (old != null) new Thread(old::disconnect).start();
    if (online) { online = false; listener.changed(false); }
    if (!nextTopics.equals("[]")) new Thread(() -> read(g, nextTopics), "IxteTra-live").start();
  }

  /**
   * Reports from an outdated reader are dropped.
   */
  private synchronized void update(long g, boolean alive) {
    if (g != generation) return;
    online = alive;
    listener.changed(alive);
  }

  private void read(long g, String nextTopics) {
    List<String> valid = new ArrayList<>();
    try { JSONArray a = new JSONArray(nextTopics);
      // Bad JSON or no valid topic ends the thread without a listener report.
      for (int i = 0; i < a.length(); i++) if (a.getString(i).matches("vq-[0-9a-f]{40}")) valid.add(a.getString(i));
    } catch (JSONException ignored) { return; }
    if (valid.isEmpty()) return;
    int delay = 2000;
    while (g == generation) {
      HttpURLConnection h = null;
      try {
        h = Courier.connect(String.join(",", valid) + "/json");
        // The 70 s read timeout lets the stream idle. Silence beyond it throws and triggers a
        // reconnect.
        h.setReadTimeout(70_000);
        h.setRequestProperty("Accept-Encoding", "identity");
        // Publishing under the lock means subscribe() either sees and closes this connection or
        // this thread stops.
        synchronized (this) { if (g != generation) break; current = h; }
        if (h.getResponseCode() != 200) throw new IOException();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(h.getInputStream(), StandardCharsets.UTF_8))) {
          String line;
          while (g == generation && (line = r.readLine()) != null) {
            if (line.length() > 6000) continue;
            String ev = new JSONObject(line).optString("event");
            // Only "open" and "message" events count as online and reset the backoff.
            if (ev.equals("open") || ev.equals("message")) { update(g, true); delay = 2000; }
          }
        }
      } catch (Exception ignored) {
      } finally {
        if (h != null) h.disconnect();
        // Each ended connection reports offline for its generation.
        update(g, false);
      }
      if (g != generation) break;
      try { Thread.sleep(delay); } catch (InterruptedException ignored) { break; }
      // Retry delays run 2, 4, 8, 16, 32, then 60 s.
      delay = Math.min(60000, delay * 2);
    }
  }
}
