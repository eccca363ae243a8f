/*
 * STAND-IN for the game's online ranking server, which can't be had: it speaks what
 * pinball.game.NetConnection sends (an HTTP POST, body: type byte, ...) and keeps the
 * registered codes, the scores and the usage reports in memory. Java SE, for this machine.
 * Start: java -cp target/test-classes ranking.RankingServer PORT
 */
package ranking;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RankingServer {
	static final int TOP = 10;

	static class Entry {
		String code, name, initials;
		long score;
		int level;
	}

	final Set<String> issued = new HashSet<>();
	final Set<String> activated = new HashSet<>();
	final Map<String, Entry> best = new HashMap<>();
	public final List<long[]> reports = Collections.synchronizedList(new ArrayList<>());
	final SecureRandom random = new SecureRandom();
	HttpServer http;

	public static void main(String[] args) throws IOException {
		new RankingServer().start(Integer.parseInt(args[0]));
		System.out.println("ranking stand-in on port " + args[0]);
	}

	public int start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", exchange -> {
			byte[] answer;
			try {
				answer = answer(exchange.getRequestBody().readAllBytes());
			} catch (Exception e) {
				answer = new byte[] { 6, 1 };
			}
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		http.start();
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	synchronized byte[] answer(byte[] body) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int type = in.readByte();
		int request = type == 0 ? in.readByte() : 0;
		String activation = in.readUTF();
		String pending = in.readUTF().toUpperCase();
		switch (type) {
		case 3: // register: offer a code, or activate the one offered
			if (pending.isEmpty()) {
				String code = newCode();
				issued.add(code);
				out.writeByte(3);
				out.writeUTF(code);
			} else if (issued.contains(pending)) {
				activated.add(pending);
				out.writeByte(4);
				out.writeUTF(pending);
			} else {
				out.writeByte(5);
			}
			break;
		case 2: // a typed code
			String typed = new String(in.readAllBytes(), "UTF-8").toUpperCase();
			if (issued.contains(typed)) {
				activated.add(typed);
				out.writeByte(0);
			} else {
				out.writeByte(2);
			}
			break;
		case 1: // usage report
			reports.add(new long[] { in.readLong(), in.readInt(), in.readInt(), in.readInt() });
			out.writeByte(0);
			break;
		case 0: // ranking: 1 submit, 3 view
			in.readByte();
			String name = in.readUTF();
			in.readUTF();
			in.readByte();
			int score = in.readInt();
			int level = in.readInt();
			if (!activated.contains(activation)) {
				out.writeByte(5);
				break;
			}
			if (request == 1) {
				submit(activation, name, score, level);
			}
			out.writeByte(0);
			writeRanking(out, activation);
			break;
		default:
			out.writeByte(6);
			out.writeByte(2);
		}
		return bytes.toByteArray();
	}

	public synchronized void submit(String code, String name, int score, int level) {
		Entry e = best.get(code);
		if (e == null || score > e.score) {
			e = new Entry();
			e.code = code;
			e.name = name;
			e.initials = (name.toUpperCase() + "   ").substring(0, 3);
			e.score = score;
			e.level = level;
			best.put(code, e);
		}
	}

	/* Count, the player's place (0: none), then the best first; a player below them comes last. */
	void writeRanking(DataOutputStream out, String code) throws IOException {
		List<Entry> ranking = new ArrayList<>(best.values());
		ranking.sort((a, b) -> Long.compare(b.score, a.score));
		int place = 0;
		for (int i = 0; i < ranking.size(); i++) {
			if (ranking.get(i).code.equals(code)) {
				place = i + 1;
			}
		}
		List<Entry> sent = new ArrayList<>(ranking.subList(0, Math.min(TOP, ranking.size())));
		if (place > TOP) {
			sent.set(TOP - 1, ranking.get(place - 1));
		}
		out.writeByte(sent.size());
		out.writeInt(place);
		for (Entry e : sent) {
			out.writeUTF(e.name);
			out.write(e.initials.getBytes("ISO-8859-1"));
			out.writeLong(e.score);
			out.writeInt(e.level);
		}
	}

	String newCode() {
		String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			code.append(letters.charAt(random.nextInt(letters.length())));
		}
		return code.toString();
	}
}
