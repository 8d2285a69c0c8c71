package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the web (doodle feed, pattern service, weather service, geocoder, image hosts),
 * which can't be reached here: a loopback HTTP proxy that answers every request from a folder laid
 * out as {@code <host>/<path>} (query ignored, 404 when there is no file). For https it answers
 * CONNECT, then speaks TLS as that host with a certificate made at start by the JDK's keytool,
 * whose SubjectAltNames are the folder's host names. The app is pointed at it only by JVM
 * settings: the proxy properties set here, and the trust store (javax.net.ssl.trustStore and
 * trustStorePassword, set by the build) naming the PKCS12 file it writes.
 *
 * The folder is the system property "web" (default stubs/web), read on every request. One proxy
 * serves the whole JVM, so a start in another class loader finds it running.
 */
public final class WebStandIn {

	private WebStandIn() {
	}

	public static synchronized void start() throws Exception {
		// A set https.proxyPort means a proxy already runs in this JVM, so a second start does
		// nothing.
		if (System.getProperty("https.proxyPort") != null) {
			return;
		}
		String storeFile = System.getProperty("javax.net.ssl.trustStore");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		makeCertificate(storeFile, password);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(storeFile)) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);

		// Port 0 lets the system pick a free loopback port, published below as the proxy settings.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					Thread worker = new Thread(() -> serve(socket, tls));
					worker.setDaemon(true);
					worker.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "web-standin");
		acceptor.setDaemon(true);
		acceptor.start();

		String host = server.getInetAddress().getHostAddress();
		String port = String.valueOf(server.getLocalPort());
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", port);
		System.setProperty("https.proxyHost", host);
		System.setProperty("https.proxyPort", port);
	}

	private static File root() {
		return new File(System.getProperty("web", "stubs/web"));
	}

	/** A self-signed key pair for every host folder, written where the trust store points. */
	private static void makeCertificate(String storeFile, char[] password) throws Exception {
		StringBuilder names = new StringBuilder();
		File[] hosts = root().listFiles(File::isDirectory);
		if (hosts == null) {
			throw new IOException("no web folder: " + root());
		}
		for (File host : hosts) {
			names.append(names.length() == 0 ? "SAN=" : ",").append("dns:").append(host.getName());
		}
		File store = new File(storeFile);
		store.getParentFile().mkdirs();
		Files.deleteIfExists(store.toPath());
		String pass = new String(password);
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-genkeypair", "-alias", "web", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "3650", "-dname", "CN=web-standin", "-ext", names.toString(),
				"-storetype", "PKCS12", "-keystore", storeFile, "-storepass", pass, "-keypass", pass)
				.redirectErrorStream(true).start();
		String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed: " + output);
		}
	}

	private static void serve(Socket socket, SSLContext tls) {
		try (Socket plain = socket) {
			InputStream in = new BufferedInputStream(plain.getInputStream());
			OutputStream out = plain.getOutputStream();
			List<String> request = readHead(in);
			if (request == null) {
				return;
			}
			String[] line = request.get(0).split(" ");
			if (line[0].equals("CONNECT")) {
				// The port is dropped; the host alone picks the folder.
				String host = line[1].substring(0, line[1].lastIndexOf(':'));
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, host,
						plain.getPort(), true)) {
					secure.setUseClientMode(false);
					InputStream secureIn = new BufferedInputStream(secure.getInputStream());
					OutputStream secureOut = secure.getOutputStream();
					for (List<String> head = readHead(secureIn); head != null; head = readHead(secureIn)) {
						if (!answer(host, head, secureOut)) {
							return;
						}
					}
				}
				return;
			}
			for (List<String> head = request; head != null; head = readHead(in)) {
				URI uri = URI.create(head.get(0).split(" ")[1]);
				if (!answer(uri.getHost(), head, out)) {
					return;
				}
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	/** Answers one request from the folder; false when the connection is to close. */
	private static boolean answer(String host, List<String> head, OutputStream out) throws IOException {
		String target = head.get(0).split(" ")[1];
		String path = URI.create(target).getRawPath();
		File file = new File(new File(root(), host), path);
		byte[] body = new byte[0];
		String status = "404 Not Found";
		if (file.isFile()) {
			body = Files.readAllBytes(file.toPath());
			status = "200 OK";
		}
		// Only .png is sent as an image; every other file, and each 404, goes out as UTF-8 text.
		String type = file.getName().endsWith(".png") ? "image/png" : "text/plain; charset=utf-8";
		String response = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: "
				+ body.length + "\r\n\r\n";
		out.write(response.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
		for (String header : head) {
			if (header.equalsIgnoreCase("Connection: close")) {
				return false;
			}
		}
		return true;
	}

	/** The request line and headers, or null at the end of the stream. */
	private static List<String> readHead(InputStream in) throws IOException {
		List<String> lines = new ArrayList<>();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			if (b == '\n') {
				String text = line.toString(StandardCharsets.ISO_8859_1).trim();
				line.reset();
				if (text.isEmpty()) {
					if (lines.isEmpty()) {
						continue;
					}
					return lines;
				}
				lines.add(text);
			} else {
				line.write(b);
			}
		}
		return null;
	}
}
