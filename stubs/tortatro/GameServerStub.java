package tortatro;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * A plain stand-in for the game server, not the real server: one loopback port that speaks the
 * client's framing, for the emulator and the tests. It takes HTTP POST /proxyserver with a
 * Content-Length body (proxy modes 0 and 1, and mode 2's hand-written request on a kept socket)
 * and the raw socket of modes 3 and 4 (handshake, session-id short, requests ending in
 * backslash-1). Requests are encoded and replies framed with PollingConnection's own encode and
 * decode: "decimal length" + encoded reply text + embedded resources (0xA4 0xA4 "type=name=size#"
 * + bytes).
 * Register prints the new password as the SMS; login checks it; poll hands out what is queued for
 * the player, or asks for a new login when the session is unknown.
 * Start: java tortatro.GameServerStub PORT
 */
public final class GameServerStub implements Runnable, Closeable {

	/** Fields after the player id, by command word. */
	private static final Map<String, Integer> FIELDS = Map.of("register", 3, "login", 4, "poll", 0,
			"portrait", 1, "answer", 1, "handshake", 0);

	private static final class Account {
		final int id;
		volatile String password;
		volatile boolean prompted;
		final Queue<String> queued = new ConcurrentLinkedQueue<>();

		Account(int id) {
			this.id = id;
		}
	}

	private final ServerSocket server;
	private final PrintStream sms;
	private final Map<String, Account> accounts = new ConcurrentHashMap<>();
	private final Map<Integer, Account> sessions = new ConcurrentHashMap<>();
	private final AtomicInteger nextId = new AtomicInteger(10001);
	private final Random random = new Random();

	/** Serves on a loopback port (0 picks a free one); the SMS with new passwords go to sms. */
	public GameServerStub(int port, PrintStream sms) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.sms = sms;
		Thread thread = new Thread(this, "game server stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		GameServerStub stub = new GameServerStub(Integer.parseInt(args[0]), System.out);
		System.out.println("game server stand-in on 127.0.0.1:" + stub.getPort());
		Thread.currentThread().join(); // serves until the process is stopped
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				new Thread(() -> serve(socket), "stand-in connection").start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** One connection: requests until the client closes it, or one HTTP exchange of modes 0 and 1. */
	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			Account bound = null;
			int b;
			while ((b = in.read()) != -1) {
				String requestLine = null;
				InputStream message = in;
				if (b == 'P') {
					// "POST URL HTTP/1.0", then the headers; the body is Content-Length bytes
					requestLine = readLine(in, b);
					if (requestLine.split(" ").length != 3) {
						return;
					}
					int length = -1;
					for (String header; !(header = readLine(in, in.read())).isEmpty();) {
						if (header.regionMatches(true, 0, "Content-Length:", 0, 15)) {
							length = Integer.parseInt(header.substring(15).trim());
						}
					}
					message = new ByteArrayInputStream(in.readNBytes(length));
					b = message.read();
				}
				// A request that does not start with the encoded "C" carries the session id first.
				if (b != 0xC3) {
					bound = sessions.get((b << 8) | message.read());
					b = message.read();
				}
				String request = PollingConnection.decode(readMessage(message, b));
				StringBuilder reply = new StringBuilder();
				ByteArrayOutputStream resources = new ByteArrayOutputStream();
				bound = handle(request == null ? new String[0] : request.split("&", -1), bound, reply, resources);
				if (request != null && request.startsWith("Chandshake&")) {
					continue; // the handshake has no reply
				}
				byte[] body = frame(reply.length() == 0 ? "C1" : reply.toString(), resources.toByteArray());
				if (requestLine != null) {
					String header = "HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
							+ body.length + "\r\n\r\n";
					out.write(header.getBytes(StandardCharsets.US_ASCII));
				}
				out.write(body);
				out.flush();
				// Mode 2 names the whole URL in its request line and keeps its socket.
				if (requestLine != null && !requestLine.contains(" http://")) {
					return;
				}
			}
		} catch (IOException | RuntimeException e) {
			// the client went away
		}
	}

	/** Runs the requests of one message; returns the account the connection now belongs to. */
	private Account handle(String[] tokens, Account bound, StringBuilder reply,
			ByteArrayOutputStream resources) throws IOException {
		for (int i = 0; i + 1 < tokens.length; i++) {
			Integer count = tokens[i].startsWith("C") ? FIELDS.get(tokens[i].substring(1)) : null;
			if (count == null || i + 1 + count >= tokens.length) {
				continue;
			}
			String command = tokens[i].substring(1);
			String id = tokens[i + 1];
			String[] f = new String[count];
			System.arraycopy(tokens, i + 2, f, 0, count);
			i += 1 + count;
			if (command.equals("register")) {
				Account account = accounts.computeIfAbsent(f[0], phone -> new Account(nextId.getAndIncrement()));
				account.password = String.format("%06d", random.nextInt(1000000));
				sms.println("SMS to " + f[0] + ": 您的密码是 " + account.password);
				reply.append("C3&1&注册成功，密码已通过短信发送到").append(f[0]).append('&');
			} else if (command.equals("login")) {
				Account account = accounts.get(f[0]);
				if (account == null) {
					reply.append("C3&1&该手机号尚未注册&");
				} else if (!account.password.equals(f[1])) {
					reply.append("C3&1&密码错误&");
				} else {
					int session;
					do {
						session = 1000 + random.nextInt(9000);
					} while (sessions.putIfAbsent(session, account) != null);
					bound = account;
					reply.append("C2&").append(session).append('&').append(account.id).append('&');
					resource(resources, 0, "portrait", image(32, account.id));
					resource(resources, 1, "badge", image(24, -account.id));
					if (!account.prompted) {
						account.prompted = true;
						account.queued.add("C3&4&请输入你的昵称&");
					}
				}
			} else if (command.equals("handshake")) {
				for (Account account : accounts.values()) {
					if (String.valueOf(account.id).equals(id)) {
						bound = account;
					}
				}
			} else if (bound == null) {
				reply.append("C4&");
			} else if (command.equals("poll")) {
				String queued = bound.queued.poll();
				reply.append(queued == null ? "" : queued);
			} else if (command.equals("portrait")) {
				resource(resources, 0, f[0], image(32, f[0].hashCode()));
			} else if (command.equals("answer")) {
				reply.append("C3&1&欢迎你，").append(f[0]).append("！&");
			}
		}
		return bound;
	}

	/** Length, encoded text padded so that the client dispatches it, then the resources. */
	private static byte[] frame(String text, byte[] resources) throws IOException {
		StringBuilder padded = new StringBuilder(text);
		while (padded.length() < 9) {
			padded.append(' ');
		}
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(PollingConnection.encode(padded.toString()));
		payload.write(resources);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(String.valueOf(payload.size()).getBytes(StandardCharsets.US_ASCII));
		payload.writeTo(body);
		return body.toByteArray();
	}

	private static void resource(ByteArrayOutputStream out, int type, String name, byte[] data) throws IOException {
		out.write(0xA4);
		out.write(0xA4);
		out.write((type + "=" + name + "=" + data.length + "#").getBytes(StandardCharsets.UTF_8));
		out.write(data);
	}

	/** A square PNG whose colours come from seed: a face on a coloured ground. */
	private static byte[] image(int size, int seed) throws IOException {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x808080 | seed * 0x9E3779B1 & 0xFFFFFF));
		g.fillRect(0, 0, size, size);
		g.setColor(new Color(~seed * 0x85EBCA6B & 0x7F7F7F));
		g.fillOval(size / 4, size / 4, size / 2, size / 2);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static String readLine(InputStream in, int b) throws IOException {
		StringBuilder line = new StringBuilder();
		while (b != '\n') {
			if (b == -1) {
				throw new EOFException();
			}
			if (b != '\r') {
				line.append((char) b);
			}
			b = in.read();
		}
		return line.toString();
	}

	/**
	 * The encoded request up to its backslash-1 end, read character by character: a byte whose
	 * high nibble is 1 or 10..14 is one character, any other starts a two-byte one.
	 */
	private static byte[] readMessage(InputStream in, int b) throws IOException {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		while (b != -1) {
			int nibble = b >> 4;
			if (nibble == 1 || nibble >= 10 && nibble <= 14) {
				message.write(b);
			} else {
				int second = in.read();
				if (b == '\\' && second == '1') {
					return message.toByteArray();
				}
				message.write(b);
				message.write(second);
			}
			b = in.read();
		}
		throw new EOFException();
	}
}
