/*
 * An AsyncTask: doInBackground fetches and parses the statistics page off the main thread and
 * records in code why it failed, and onPostExecute reports to the Listener. The Listener always
 * gets exactly one onTrackInfo call. When nothing could be parsed, that call comes after onMessage
 * with the stream url and code. streamUrl and code are written in the background and read in
 * onPostExecute, which AsyncTask runs after doInBackground. parse is static and needs no network
 * state.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics of a Shoutcast live stream from the server's 7.html page, which holds one
 * comma-separated line: current listeners, status, peak, max, unique listeners, bitrate and the
 * song title (the title may itself contain commas). The results are delivered on the main thread.
 */
public class RemoteTrackInfoTask extends AsyncTask<String, Void, TrackMetadata> implements CancellableTask {
  // page could not be read
  static final int CODE_UNREADABLE = -1;
  // page is not a statistics page
  static final int CODE_NOT_STATISTICS = -3;

  public interface Listener {
    void onMessage(String message, int code);

    void onTrackInfo(TrackMetadata metadata);
  }

  private final Listener listener;
  private String streamUrl;
  private int code;

  public RemoteTrackInfoTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackMetadata doInBackground(String... urls) {
    // Only the first url is used; executing with no urls throws ArrayIndexOutOfBoundsException.
    streamUrl = urls[0];
    String page;
    try {
      // 7.html lives at the root of the stream's host and port, e.g. http://host:8000/7.html
      URL stream = new URL(streamUrl);
      // The stream url's path and query are dropped. getPort() is -1 when the url names no port,
      // and URL then falls back to the protocol's default port.
      URL statsUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
      HttpURLConnection connection = (HttpURLConnection) statsUrl.openConnection();
      // Shoutcast servers answer a browser agent with the page and anything else with the stream.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      // Each wait is capped at 15 seconds, so a silent server ends in a SocketTimeoutException,
      // caught below as CODE_UNREADABLE, and the task does not hang.
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      try {
        // Any status other than 200 is handled like a read error.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          code = CODE_UNREADABLE;
          return null;
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
          out.write(buffer, 0, n);
        }
        in.close();
        // The whole body is buffered before a single UTF-8 decode, so a multibyte character split
        // across two reads stays intact.
        page = out.toString("UTF-8");
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      code = CODE_UNREADABLE;
      return null;
    }

    TrackMetadata metadata = parse(page);
    if (metadata == null) {
      code = CODE_NOT_STATISTICS;
    }
    return metadata;
  }

  // The text of the body, e.g. "<html><body>1,1,3,32,2,128,Song, Part 1</body></html>".
  static TrackMetadata parse(String page) {
    String text = page;
    // Tags are searched in a lowercase copy so that <BODY> and <body> both match; the text itself
    // is cut from the original page.
    String lower = page.toLowerCase();
    int body = lower.indexOf("<body>");
    if (body >= 0) {
      int end = lower.indexOf("</body>", body);
      // Without </body> the text runs to the end of the page; without <body> the whole page is
      // parsed.
      text = page.substring(body + "<body>".length(), end >= 0 ? end : page.length());
    }
    // The limit 7 keeps every comma after the sixth in the title: "1,1,3,32,2,128,Song, Part 1"
    // gives fields[6] = "Song, Part 1", while six or fewer fields give null.
    String[] fields = text.trim().split(",", 7);
    if (fields.length < 7) {
      return null;
    }
    TrackMetadata metadata = new TrackMetadata();
    try {
      metadata.currentListeners = Integer.parseInt(fields[0].trim());
      metadata.status = Integer.parseInt(fields[1].trim());
      metadata.peakListeners = Integer.parseInt(fields[2].trim());
      metadata.maxListeners = Integer.parseInt(fields[3].trim());
      metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
      metadata.bitrate = Integer.parseInt(fields[5].trim());
    } catch (NumberFormatException e) {
      return null;
    }
    metadata.setSongTitle(fields[6].trim());
    return metadata;
  }

  @Override
  protected void onPostExecute(TrackMetadata metadata) {
    if (metadata != null) {
      listener.onTrackInfo(metadata);
    } else {
      // The stream's url is reported first, so the screen can record it and not ask again; the
      // dialog then opens with no statistics.
      listener.onMessage(streamUrl, code);
      listener.onTrackInfo(TrackMetadata.empty());
    }
  }
}
