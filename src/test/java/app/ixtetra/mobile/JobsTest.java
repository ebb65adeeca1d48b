package app.ixtetra.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The six jobs, each from Quest or the job as the app joins them, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  static Process relay;
  static int port;
  final Application app = RuntimeEnvironment.getApplication();
  final SharedPreferences prefs = Courier.prefs(app);

  /** Starts stubs/Relay.java on a free port of this machine and points the app at it. */
  @BeforeClass public static void startRelay() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    System.setProperty("ixtetra.relay", "http://127.0.0.1:" + port + "/");
    relay();
  }
  static void relay() throws Exception {
    relay = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Relay.java", "" + port)
      .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    while (true) try (Socket s = new Socket("127.0.0.1", port)) { return; } catch (IOException e) { Thread.sleep(100); }
  }
  @AfterClass public static void stopRelay() { relay.destroy(); }
  @Before public void offScreen() { Courier.visible = false; }

  static String topic() { return String.format("vq-%040x", new BigInteger(160, new Random())); }
  static JSONObject packet(String uid, String topic, String msg, boolean once) throws Exception {
    return new JSONObject().put("uid", uid).put("topic", topic).put("msg", msg).put("once", once);
  }
  static String list(Object... items) { return new JSONArray(List.of(items)).toString(); }
  /** Sets the "transport" preferences from key, value pairs and runs one sync(). */
  boolean sync(Object... pairs) {
    SharedPreferences.Editor e = prefs.edit();
    for (int i = 0; i < pairs.length; i += 2)
      if (pairs[i + 1] instanceof Long l) e.putLong((String) pairs[i], l); else e.putString((String) pairs[i], (String) pairs[i + 1]);
    e.commit();
    return Courier.sync(app);
  }
  /** What the relay keeps of a topic, one message a line. */
  static String relayed(String topic) throws Exception {
    try (InputStream s = Courier.connect(topic + "/json?poll=1").getInputStream()) { return new String(s.readAllBytes(), UTF_8); }
  }
  Map<String, String> stored() throws Exception {
    Map<String, String> m = new HashMap<>();
    for (String k : prefs.getAll().keySet())
      if (k.startsWith("in.")) m.put(k.substring(3), new JSONObject(prefs.getString(k, "")).getString("message"));
    return m;
  }
  Notification notification() { return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(57); }
  static void await(BooleanSupplier done) throws Exception {
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
    assertTrue(done.getAsBoolean());
  }

  @Test public void loginSchedulesJobOnceAndLogoutCancelsIt() {
    Quest quest = Robolectric.buildActivity(Quest.class).setup().get();
    JobScheduler s = app.getSystemService(JobScheduler.class);
    JobInfo job = s.getPendingJob(204);
    assertEquals(15 * 60 * 1000, job.getIntervalMillis());
    assertTrue(job.isPersisted());
    assertEquals(Courier.class.getName(), job.getService().getClassName());
    Robolectric.buildActivity(Quest.class).setup();
    assertSame(job, s.getPendingJob(204));
    quest.logout.performClick();
    assertNull(s.getPendingJob(204));
  }

  @Test public void queuedPacketsAreRelayed() throws Exception {
    String t = topic();
    assertTrue(sync("packets", list(packet("s", t, "QUJD", false), packet("l", t, "A".repeat(5000), false))));
    JSONObject last = new JSONObject(prefs.getString("last", ""));
    assertTrue(last.has("s") && last.has("l"));
    assertTrue(relayed(t).contains("\"name\":\"vq.bin\",\"size\":5000"));
  }

  @Test public void polledMessagesAreStored() throws Exception {
    String a = topic(), b = topic(), big = "B".repeat(5000);
    Courier.post(packet("x", a, "QUJD", false));
    Courier.post(packet("y", b, big, false));
    assertTrue(sync("boxes", list(a, b)));
    Map<String, String> in = stored();
    assertEquals(Set.of("QUJD", big), new HashSet<>(in.values()));
    for (String id : in.keySet()) assertTrue(prefs.contains("seen." + id));
    assertTrue(prefs.getLong("since", 0) > 0);
  }

  @Test public void alertingMessageNotifiesInChosenLanguage() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    String t = topic();
    Courier.post(packet("n", t, "QUJD", false));
    assertTrue(sync("boxes", list(t), "lang", "fr"));
    Notification n = notification();
    assertEquals("updates", n.getChannelId());
    assertEquals("Vice Quest", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Nouvelle activité de l’équipe", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(Quest.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test public void questShowsLiveStatus() throws Exception {
    prefs.edit().putString("boxes", list(topic())).commit();
    ActivityController<Quest> quest = Robolectric.buildActivity(Quest.class).setup();
    await(() -> quest.get().status.getText().toString().equals("Online"));
    quest.pause().stop().destroy();
    assertEquals("Offline", quest.get().status.getText().toString());
  }

  @Test public void jobRunsSyncOnWorkerThenFinishes() throws Exception {
    String t = topic();
    prefs.edit().putString("packets", list(packet("j", t, "Sg==", false))).commit();
    Courier job = Robolectric.setupService(Courier.class);
    assertTrue(job.onStartJob(null));
    await(() -> shadowOf(job).getIsJobFinished());
    assertEquals(1, relayed(t).lines().count());
  }

  @Test public void resending() throws Exception {
    String t = topic(), once = topic(), many = topic();
    long old = System.currentTimeMillis() - 3 * 3600_000L;
    sync("packets", list(packet("s", t, "QQ==", false), packet("l", t, "A".repeat(5000), false)),
      "last", new JSONObject().put("s", old).put("l", old).toString());
    assertTrue(relayed(t).contains("vq.bin"));
    assertEquals(1, relayed(t).lines().count());
    String oneShot = list(packet("o", once, "QQ==", true));
    sync("packets", oneShot);
    sync("packets", oneShot);
    assertEquals(1, relayed(once).lines().count());
    assertTrue(prefs.getBoolean("sent.o", false));
    assertEquals("[o]", new JSONObject(prefs.getString("last", "")).names().toString().replace("\"", ""));
    List<JSONObject> queue = new ArrayList<>();
    for (int i = 0; i < 16; i++) queue.add(packet("m" + i, many, "QQ==", false));
    sync("packets", list(queue.toArray()));
    assertEquals(15, relayed(many).lines().count());
    sync();
    assertEquals(16, relayed(many).lines().count());
  }

  @Test public void failures() throws Exception {
    String t = topic(), u = topic();
    JSONObject oneShot = packet("b", t, "Qg==", true), after = packet("c", t, "Qw==", false);
    assertFalse(sync("packets", list(packet("a", "bad", "QQ==", false), oneShot, after),
      "last", new JSONObject().put("b", System.currentTimeMillis() - 3600_000).toString()));
    assertEquals("", relayed(t));
    assertTrue(new JSONObject(prefs.getString("last", "")).has("b"));
    sync("packets", list(oneShot, after));
    assertEquals(1, relayed(t).lines().count());
    assertFalse(sync("packets", list(packet("l", "bad", "A".repeat(5000), false), packet("n", u, "QQ==", false))));
    assertEquals(1, relayed(u).lines().count());
  }

  @Test public void polling() throws Exception {
    String a = topic(), b = topic();
    Courier.post(packet("p", a, "QUJD", false));
    Courier.post(packet("q", a, "hello world!", false));
    assertTrue(sync("boxes", list(a), "previous", list(a), "since", System.currentTimeMillis() / 1000 + 600));
    assertEquals(Map.of(), stored());
    assertTrue(sync("boxes", list(a, b)));
    String id = stored().keySet().iterator().next();
    assertEquals(Map.of(id, "QUJD"), stored());
    prefs.edit().remove("in." + id).putLong("seen.old", System.currentTimeMillis() - 25 * 3600_000L).commit();
    assertTrue(sync());
    assertEquals(Map.of(), stored());
    assertFalse(prefs.contains("seen.old"));
    Courier.post(packet("f", a, "A".repeat(5000), false));
    String url = new JSONObject(relayed(a).lines().reduce((x, y) -> y).get()).getJSONObject("attachment").getString("url");
    assertEquals("", Courier.attachment(new JSONObject().put("url", url).put("size", 1_620_001)));
    assertEquals("", Courier.attachment(new JSONObject().put("url", url + "#x")));
    assertEquals("", Courier.attachment(new JSONObject().put("url", url.replaceAll("\\w{12}\\.bin", "gone00.bin"))));
    assertFalse(sync("boxes", list("bad")));
  }

  @Test public void notifying() throws Exception {
    String t = topic();
    Courier.post(packet("a", t, "QQ==", false));
    assertTrue(sync("boxes", list(t), "lang", "it"));
    assertEquals(1, stored().size());
    assertNull(notification());
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    Courier.post(packet("o", t, "Qg==", true));
    sync();
    assertEquals(2, stored().size());
    assertNull(notification());
    Courier.visible = true;
    Courier.post(packet("v", t, "Qw==", false));
    sync();
    assertNull(notification());
    Courier.visible = false;
    Courier.post(packet("e", t, "RA==", false));
    sync();
    assertEquals("New crew activity", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test public void liveStatus() throws Exception {
    BlockingQueue<Boolean> reports = new LinkedBlockingQueue<>();
    LiveUpdates live = new LiveUpdates(reports::add);
    live.subscribe(list("bad"));
    assertNull(reports.poll(1, SECONDS));
    live.subscribe(list(topic()));
    assertEquals(true, reports.poll(10, SECONDS));
    live.subscribe(list(topic()));
    assertEquals(false, reports.poll(10, SECONDS));
    assertEquals(true, reports.poll(10, SECONDS));
    assertNull(reports.poll(1, SECONDS));
    relay.destroy();
    relay.waitFor();
    assertEquals(false, reports.poll(10, SECONDS));
    relay();
    Boolean r;
    do r = reports.poll(30, SECONDS); while (Boolean.FALSE.equals(r));
    assertEquals(true, r);
    live.subscribe("[]");
    assertEquals(false, reports.poll(10, SECONDS));
  }
}
