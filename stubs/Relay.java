/*
 * A small stand-in for the ntfy relay that the app talks to, for this machine only. It keeps in
 * memory what is published to it since it started and serves it back:
 *   POST /<topic>                      publish the body (with a Filename header, as a file)
 *   GET  /<t1>,<t2>/json?poll=1&since=  all, or messages from that unix second on, then the end
 *   GET  /<t1>,<t2>/json               a stream: "open", then each new message, keepalives
 *   GET  /file/<id>.bin                a published file's bytes
 * Start: java stubs/Relay.java PORT   (listens on 127.0.0.1)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Relay {
  record Message(long time, String topic, String json) {}
  static final List<Message> messages = new ArrayList<>();
  static final Map<String, byte[]> files = new HashMap<>();
  static final SecureRandom random = new SecureRandom();

  public static void main(String[] args) throws IOException {
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    s.setExecutor(Executors.newCachedThreadPool());
    s.createContext("/", x -> { try { handle(x); } catch (Exception ignored) { } finally { x.close(); } });
    s.start();
  }

  static void handle(HttpExchange x) throws Exception {
    String path = x.getRequestURI().getPath(), query = String.valueOf(x.getRequestURI().getQuery());
    byte[] file = null;
    if (path.matches("/file/\\w+\\.bin")) synchronized (messages) { file = files.get(path.substring(6, path.length() - 4)); }
    if (x.getRequestMethod().equals("POST") && path.matches("/[\\w-]+")) publish(x, path.substring(1));
    else if (file != null) { x.sendResponseHeaders(200, file.length); x.getResponseBody().write(file); }
    else if (path.matches("/[\\w,-]+/json")) read(x, Set.of(path.split("/")[1].split(",")), query);
    else x.sendResponseHeaders(404, -1);
  }

  static void publish(HttpExchange x, String topic) throws IOException {
    byte[] body = x.getRequestBody().readAllBytes();
    String name = x.getRequestHeaders().getFirst("Filename"), priority = x.getRequestHeaders().getFirst("Priority");
    StringBuilder id = new StringBuilder();
    for (int i = 0; i < 12; i++) id.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(62)));
    long time = System.currentTimeMillis() / 1000;
    String json = "{\"id\":\"" + id + "\",\"time\":" + time + ",\"event\":\"message\",\"topic\":\"" + topic
      + "\",\"priority\":" + (priority == null ? 3 : Integer.parseInt(priority)) + ",\"message\":"
      + (name == null ? quote(new String(body, UTF_8)) : quote("You received a file: " + name)
        + ",\"attachment\":{\"name\":" + quote(name) + ",\"size\":" + body.length + ",\"url\":\"https://ntfy.sh/file/" + id + ".bin\"}") + "}";
    synchronized (messages) {
      if (name != null) files.put(id.toString(), body);
      messages.add(new Message(time, topic, json));
      messages.notifyAll();
    }
    System.out.println("Relay: " + id + " published to " + topic);
    byte[] b = (json + "\n").getBytes(UTF_8);
    x.sendResponseHeaders(200, b.length); x.getResponseBody().write(b);
  }

  /** A poll answers the kept messages and ends; a stream stays open with a keepalive every 30 s. */
  static void read(HttpExchange x, Set<String> topics, String query) throws Exception {
    String since = query.replaceAll("^(.*&)?since=([^&]*).*$|.*", "$2");
    long from = since.matches("\\d+") ? Long.parseLong(since) : 0;
    boolean poll = query.matches("(.*&)?poll=1(&.*)?");
    int seen;
    synchronized (messages) { seen = poll ? 0 : messages.size(); }
    x.sendResponseHeaders(200, 0);
    OutputStream o = x.getResponseBody();
    if (!poll) { o.write("{\"event\":\"open\"}\n".getBytes(UTF_8)); o.flush(); }
    while (true) {
      StringBuilder b = new StringBuilder();
      synchronized (messages) {
        if (!poll && seen == messages.size()) messages.wait(30_000);
        for (; seen < messages.size(); seen++) {
          Message m = messages.get(seen);
          if (topics.contains(m.topic()) && m.time() >= from) b.append(m.json()).append('\n');
        }
      }
      o.write((b.length() > 0 || poll ? b.toString() : "{\"event\":\"keepalive\"}\n").getBytes(UTF_8)); o.flush();
      if (poll) return;
    }
  }

  static String quote(String s) {
    StringBuilder b = new StringBuilder("\"");
    for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
    return b.append('"').toString();
  }
}
