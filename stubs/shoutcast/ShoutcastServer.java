package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a SHOUTcast v1 server, which can't be had here. It listens on 127.0.0.1, sends the
 * bytes of an audio file over and over to each listener of "/" (up to maxListeners), and serves
 * the status page "/7.html" from its own counts. Tests start it where they need a live stream, on
 * the port that the screen's track names (0: a free one).
 */
public final class ShoutcastServer {

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final byte[] audio;
	private final int maxListeners;
	private final int bitrate;
	private final String songTitle;
	private final Set<InetAddress> addresses = new HashSet<InetAddress>();
	private int currentListeners;
	private int peakListeners;

	public ShoutcastServer(int port, byte[] audio, int maxListeners, int bitrate, String songTitle) throws IOException {
		this.audio = audio;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				if (exchange.getRequestURI().getPath().equals("/7.html")) {
					sendStatus(exchange);
				} else {
					sendStream(exchange);
				}
			}
		});
		server.setExecutor(executor);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The stream's address, e.g. "http://127.0.0.1:40123/;stream.mp3". */
	public String getStreamUrl() {
		return "http://127.0.0.1:" + getPort() + "/;stream.mp3";
	}

	public void close() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void sendStatus(HttpExchange exchange) throws IOException {
		String body;
		synchronized (this) {
			body = currentListeners + "," + (audio.length > 0 ? 1 : 0) + "," + peakListeners + "," + maxListeners + ","
					+ addresses.size() + "," + bitrate + "," + songTitle;
		}
		byte[] page = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + body + "</body></html>").getBytes("ISO-8859-1");
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, page.length);
		exchange.getResponseBody().write(page);
		exchange.close();
	}

	private void sendStream(HttpExchange exchange) throws IOException {
		synchronized (this) {
			if (currentListeners >= maxListeners || audio.length == 0) {
				exchange.sendResponseHeaders(503, -1);
				exchange.close();
				return;
			}
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			addresses.add(exchange.getRemoteAddress().getAddress());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			while (!Thread.currentThread().isInterrupted()) {
				out.write(audio);
				out.flush();
			}
		} catch (IOException e) {
			// the listener went away
		} finally {
			synchronized (this) {
				currentListeners--;
			}
			exchange.close();
		}
	}
}
