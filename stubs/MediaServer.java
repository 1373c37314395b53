// Stand-in for the app's media hosts: the recitation audio host, the podcast feed host and the Shoutcast live stream.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small HTTP server on 127.0.0.1 that serves, from the tracks it holds: each track as a silent
 * WAV file (/audio/N.wav), an RSS feed of them (/podcast.xml), an endless live stream (/live) and
 * the stream's Shoutcast statistics page (/7.html), whose listener counts are the stream's open
 * connections. Start it with: java stubs/MediaServer.java [port]  (default 8765, or -Dmedia.port).
 */
public class MediaServer {
  // 8 kHz mono 8-bit PCM: 8000 bytes a second, a 64 kbit/s stream
  static final int SAMPLE_RATE = 8000;
  static final int BITRATE_KBPS = SAMPLE_RATE * 8 / 1000;
  // the live stream's capacity, reported as "max"
  static final int MAX_LISTENERS = 32;

  static final class Track {
    final String title;
    final String description;
    final long date;
    final int seconds;
    final byte[] wav;

    Track(String title, String description, long date, int seconds) {
      this.title = title;
      this.description = description;
      this.date = date;
      this.seconds = seconds;
      this.wav = wav(seconds * SAMPLE_RATE);
    }
  }

  final Track[] tracks = {
      new Track("Al-Fatiha", "The Opening, recited in full.", 1577865600000L, 3),
      new Track("Al-Ikhlas", "The Sincerity, recited in full.", 1578470400000L, 4),
      new Track("An-Nas", "Mankind, recited in full.", 1579075200000L, 5),
  };

  private final HttpServer server;
  private final ExecutorService executor = Executors.newCachedThreadPool();
  private final long startTime = System.currentTimeMillis();

  // live stream state
  private int currentListeners;
  private int peakListeners;
  private final Set<String> listenerAddresses = new HashSet<String>();

  public MediaServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setExecutor(executor);
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        try {
          route(exchange);
        } finally {
          exchange.close();
        }
      }
    });
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
    // interrupts the live streams still writing
    executor.shutdownNow();
  }

  int port() {
    return server.getAddress().getPort();
  }

  String baseUrl() {
    return "http://localhost:" + port();
  }

  private void route(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    if (path.equals("/")) {
      send(exchange, 200, "text/html; charset=utf-8", indexPage());
    } else if (path.equals("/podcast.xml")) {
      send(exchange, 200, "application/rss+xml; charset=utf-8", feed());
    } else if (path.equals("/7.html")) {
      send(exchange, 200, "text/html; charset=utf-8", statistics());
    } else if (path.equals("/live")) {
      live(exchange);
    } else if (path.matches("/audio/[0-9]+\\.wav")) {
      int n = Integer.parseInt(path.substring("/audio/".length(), path.length() - ".wav".length()));
      if (n >= 1 && n <= tracks.length) {
        send(exchange, 200, "audio/wav", tracks[n - 1].wav);
      } else {
        send(exchange, 404, "text/plain", "Not found\n");
      }
    } else {
      send(exchange, 404, "text/plain", "Not found\n");
    }
  }

  private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
    send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
  }

  // The endless stream: a WAV header, then a tenth of a second of silence every 100 ms until the
  // client goes away.
  private void live(HttpExchange exchange) throws IOException {
    join(exchange.getRemoteAddress().getAddress().getHostAddress());
    try {
      exchange.getResponseHeaders().set("Content-Type", "audio/wav");
      exchange.sendResponseHeaders(200, 0);
      OutputStream out = exchange.getResponseBody();
      byte[] header = wav(0);
      // an unknown length, as streams mark it
      for (int i = 4; i < 8; i++) header[i] = (byte) 0xff;
      for (int i = 40; i < 44; i++) header[i] = (byte) 0xff;
      out.write(header);
      byte[] silence = silence(SAMPLE_RATE / 10);
      while (true) {
        out.write(silence);
        out.flush();
        Thread.sleep(100);
      }
    } catch (IOException | InterruptedException e) {
      // the client disconnected or the server stopped
    } finally {
      leave();
    }
  }

  /**
   * Addresses are never removed, since leave only lowers the count, so the unique count here keeps
   * every address that has ever joined. Shoutcast, by contrast, counts unique addresses among the
   * current listeners.
   */
  private synchronized void join(String address) {
    currentListeners++;
    peakListeners = Math.max(peakListeners, currentListeners);
    listenerAddresses.add(address);
  }

  private synchronized void leave() {
    currentListeners--;
  }

  // current,status,peak,max,unique,bitrate,song
  synchronized String statistics() {
    // The second field, the stream status, is always 1 here. A Shoutcast server reports 0 there
    // while no source feeds the stream. The song title is chosen from the clock by nowPlaying, not
    // from what the stream sends.
    return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
        + listenerAddresses.size() + "," + BITRATE_KBPS + "," + nowPlaying().title + "</body></html>";
  }

  // The stream plays the tracks one after another, from the server's start.
  Track nowPlaying() {
    int total = 0;
    for (Track t : tracks) total += t.seconds;
    long second = (System.currentTimeMillis() - startTime) / 1000 % total;
    for (Track t : tracks) {
      if (second < t.seconds) return t;
      second -= t.seconds;
    }
    return tracks[0];
  }

  String feed() {
    SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
    StringBuilder xml = new StringBuilder();
    xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n")
        .append("<channel>\n")
        .append("<title>Recitations</title>\n")
        .append("<link>").append(baseUrl()).append("/</link>\n")
        .append("<description>Recitations served by the local media server.</description>\n");
    for (int i = 0; i < tracks.length; i++) {
      Track t = tracks[i];
      String url = baseUrl() + "/audio/" + (i + 1) + ".wav";
      xml.append("<item>\n")
          .append("<title>").append(escape(t.title)).append("</title>\n")
          .append("<description>").append(escape(t.description)).append("</description>\n")
          .append("<pubDate>").append(rfc822.format(t.date)).append("</pubDate>\n")
          .append("<enclosure url=\"").append(url).append("\" length=\"").append(t.wav.length)
          .append("\" type=\"audio/wav\"/>\n")
          .append("<itunes:duration>").append(String.format(Locale.US, "%d:%02d:%02d",
              t.seconds / 3600, t.seconds / 60 % 60, t.seconds % 60)).append("</itunes:duration>\n")
          .append("</item>\n");
    }
    return xml.append("</channel>\n</rss>\n").toString();
  }

  String indexPage() {
    StringBuilder html = new StringBuilder("<html><head><title>Media server</title></head><body>\n<h1>Media server</h1>\n<ul>\n");
    for (int i = 0; i < tracks.length; i++) {
      html.append("<li><a href=\"/audio/").append(i + 1).append(".wav\">").append(escape(tracks[i].title))
          .append("</a> (").append(tracks[i].seconds).append(" s)</li>\n");
    }
    return html.append("<li><a href=\"/podcast.xml\">Podcast feed</a></li>\n")
        .append("<li><a href=\"/live\">Live stream</a>, now playing ").append(escape(nowPlaying().title))
        .append(" (<a href=\"/7.html\">statistics</a>)</li>\n</ul>\n</body></html>\n").toString();
  }

  static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  // A WAV file of the given number of silent 8-bit samples (8-bit silence is 128).
  static byte[] wav(int samples) {
    byte[] data = new byte[44 + samples];
    put(data, 0, "RIFF");
    putInt(data, 4, 36 + samples);
    put(data, 8, "WAVEfmt ");
    putInt(data, 16, 16);                // fmt chunk size
    data[20] = 1;                        // PCM
    data[22] = 1;                        // mono
    putInt(data, 24, SAMPLE_RATE);
    putInt(data, 28, SAMPLE_RATE);       // bytes per second
    data[32] = 1;                        // bytes per frame
    data[34] = 8;                        // bits per sample
    put(data, 36, "data");
    putInt(data, 40, samples);
    System.arraycopy(silence(samples), 0, data, 44, samples);
    return data;
  }

  static byte[] silence(int samples) {
    byte[] data = new byte[samples];
    Arrays.fill(data, (byte) 0x80);
    return data;
  }

  private static void put(byte[] data, int offset, String text) {
    byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
    System.arraycopy(bytes, 0, data, offset, bytes.length);
  }

  private static void putInt(byte[] data, int offset, int value) {
    for (int i = 0; i < 4; i++) {
      data[offset + i] = (byte) (value >> (8 * i));
    }
  }

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("media.port", "8765"));
    MediaServer server = new MediaServer(port);
    server.start();
    System.out.println("Media server on " + server.baseUrl() + "/");
  }
}
