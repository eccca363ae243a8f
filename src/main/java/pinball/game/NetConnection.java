package pinball.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.pinball.PMIDlet;

/*
 * One request to the ranking server, an HTTP POST to the JAD's Ranking-URL. The body is the
 * type byte, the header (for all types but the ranking, whose caller writes it) and output.
 * The answer's first byte becomes status (-1 when the connection failed), the rest input.
 * Types: 0 ranking, 1 usage report, 2 confirm a typed code, 3 register.
 */
public final class NetConnection implements Runnable {
	private static String url;

	public ByteArrayOutputStream output;
	public int status = -1;
	public DataInputStream input;
	public HttpConnection connection;

	private int type;

	public NetConnection(int type, ByteArrayOutputStream output) {
		this.type = type;
		this.output = output;
	}

	public static void prepare() {
		if (url == null) {
			url = PMIDlet.instance.getAppProperty("Ranking-URL");
		}
	}

	/* What identifies the player to the server. */
	public static void writeHeader(DataOutputStream os) throws IOException {
		os.write(PMIDlet.toBytes(PMIDlet.activationCode));
		os.write(PMIDlet.toBytes(PMIDlet.pendingCode));
	}

	/* Play time, level reached and games started, sent without holding the game up. */
	public static void report(long time, int level, int games, int unused) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(body);
		try {
			os.writeLong(time);
			os.writeInt(level);
			os.writeInt(games);
			os.writeInt(unused);
		} catch (IOException e) {
		}
		new Thread(new NetConnection(1, body)).start();
	}

	public void run() {
		try {
			prepare();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(body);
			os.writeByte(type);
			if (type != 0) {
				writeHeader(os);
			}
			os.write(output.toByteArray());
			byte[] bytes = body.toByteArray();

			connection = (HttpConnection) Connector.open(url);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
			OutputStream out = connection.openOutputStream();
			out.write(bytes);
			out.close();
			input = connection.openDataInputStream();
			status = input.readByte();
			if (type == 1) {
				input.close();
				connection.close();
			}
		} catch (Exception e) {
			status = -1;
		}
	}
}
