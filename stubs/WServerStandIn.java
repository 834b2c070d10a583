/*
 * WServer stand-in: a plain replacement, for this machine only, for a WServer with a TPF host
 * behind it, which can't be had here. It is not a TPF system: it speaks the WServer framing that
 * WsrvConn uses (a 4-byte big-endian length, then the message; byte 0 is the opcode) and answers
 * each request from its own bytes, so that the library's services can connect and talk:
 * terminal and session opens get a WSINE, ALC text is echoed (an "@@<region>" switch reports OK),
 * VECTR, VECTRFULL and VECTRSEC3 data is echoed with its vectors and header, and the
 * conversations opened with vectors 3A/01/01 are remembered until closed with 3A/01/02.
 *
 * Start: java stubs/WServerStandIn.java [port]    (port 6060 by default, on loopback only)
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WServerStandIn {

	static final byte ALC = 3, VECTR = 0, VECTRSEC3 = 17, VECTRFULL = 24, CLOSE = 13;
	static final int PREFIX = 16, HEADER = 32;
	static final Pattern CONTEXT = Pattern.compile("#DR/([0-9A-F]{2}\\.[0-9A-F]{2})/");

	static final AtomicInteger s_connections = new AtomicInteger();
	static final AtomicInteger s_conversations = new AtomicInteger();
	/** Open conversations as "<applId>.<lineGroup>" in hex, shared by every connection. */
	static final Set<String> s_open = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 6060;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("WServer stand-in listening on " + server.getLocalSocketAddress());
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	/** Answers one connection until it closes; a closed or reset connection ends only itself. */
	static void serve(Socket p_socket) {
		int n = s_connections.incrementAndGet();
		byte[] wsine = { (byte) 0xA0, (byte) (n >> 8), (byte) n };
		try (Socket socket = p_socket;
				DataInputStream in = new DataInputStream(socket.getInputStream());
				DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
			while (true) {
				byte[] msg = new byte[in.readInt()];
				in.readFully(msg);
				byte[] reply = answer(msg, wsine);
				if (reply != null) {
					out.writeInt(reply.length);
					out.write(reply);
					out.flush();
				}
				if (msg[0] == CLOSE)
					return;
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	static byte[] answer(byte[] p_msg, byte[] p_wsine) {
		switch (p_msg[0]) {
		case 5: case 22:
			return new byte[] { 12, 0, 0, 0, 0, p_wsine[0], p_wsine[1], p_wsine[2] };
		case 10: case 23:
			return new byte[] { 11, 0, 0, 0, 0, p_wsine[0], p_wsine[1], p_wsine[2] };
		case ALC:
			return alc(new String(p_msg, 4, p_msg.length - 4, StandardCharsets.ISO_8859_1));
		case VECTR:
			byte[] reply = p_msg.clone();
			reply[1] = 3;
			return reply;
		case VECTRFULL:
			return vectrFull(p_msg, p_wsine);
		case VECTRSEC3:
			// prefix: 1 recordSeq, 4-6 V6 to V8, 7 blockType; the header follows on a first record
			boolean header = (p_msg[1] & 2) != 0 && p_msg.length >= 8 + HEADER;
			byte[] full = new byte[PREFIX + p_msg.length - 8];
			full[0] = VECTRFULL;
			System.arraycopy(p_msg, 4, full, 4, 3);
			full[9] = (byte) (header ? 0x80 : 0);
			full[11] = p_msg[7];
			System.arraycopy(p_msg, 8, full, PREFIX, p_msg.length - 8);
			return vectrFull(full, p_wsine);
		case CLOSE:
			return new byte[] { CLOSE, 0, 0, 0 };
		default:
			return null;
		}
	}

	static byte[] alc(String p_text) {
		String text = p_text.startsWith("@@") ? "REGION " + p_text.substring(2) + " OK" : p_text;
		byte[] body = text.getBytes(StandardCharsets.ISO_8859_1);
		byte[] reply = new byte[body.length + 7];
		reply[0] = ALC;
		reply[1] = 3;
		reply[4] = ' '; // PAC
		reply[5] = ' '; // SAC
		System.arraycopy(body, 0, reply, 6, body.length);
		reply[reply.length - 1] = '+'; // end of message
		return reply;
	}

	static byte[] vectrFull(byte[] p_msg, byte[] p_wsine) {
		boolean header = p_msg.length >= PREFIX + HEADER && (p_msg[9] & 0xC0) != 0;
		int bodyAt = header ? PREFIX + HEADER : PREFIX;
		byte[] head = Arrays.copyOf(p_msg, bodyAt);
		String body = new String(p_msg, bodyAt, p_msg.length - bodyAt, StandardCharsets.ISO_8859_1);
		head[1] = 3;
		if (header)
			head[9] = (byte) 0x80;

		String conversation = null;
		Matcher context = CONTEXT.matcher(body);
		if (context.lookingAt()) {
			conversation = context.group(1);
			body = body.substring(context.end());
		}

		String answer;
		if (vectors(head, 0x3A, 1, 1)) {
			int n = s_conversations.incrementAndGet();
			byte lineGroup = (byte) (n % 255 + 1), applId = (byte) (n / 255 % 255 + 1);
			s_open.add(String.format("%02X.%02X", applId, lineGroup));
			if (header) {
				head[PREFIX + 16] = lineGroup;
				head[PREFIX + 21] = applId;
				head[PREFIX + 25] = applId;
				head[PREFIX + 29] = lineGroup;
				System.arraycopy(p_wsine, 0, head, PREFIX + 26, 3);
			}
			answer = "session open";
		} else if (conversation != null && !s_open.contains(conversation)) {
			head[4] = 0x3A;
			head[5] = 1;
			head[6] = 3;
			answer = "conversation " + conversation + " not open";
		} else if (vectors(head, 0x3A, 1, 2)) {
			s_open.remove(conversation);
			answer = "session closed";
		} else {
			answer = body.equals("I") ? "IGND" : body;
		}

		byte[] data = answer.getBytes(StandardCharsets.ISO_8859_1);
		if (header) { // section 3 lengths, little-endian
			putIntelShort(head, PREFIX + 2, HEADER + data.length);
			putIntelShort(head, PREFIX + 30, data.length);
		}
		byte[] reply = Arrays.copyOf(head, bodyAt + data.length);
		System.arraycopy(data, 0, reply, bodyAt, data.length);
		return reply;
	}

	static boolean vectors(byte[] p_head, int p_v6, int p_v7, int p_v8) {
		return p_head[4] == (byte) p_v6 && p_head[5] == (byte) p_v7 && p_head[6] == (byte) p_v8;
	}

	static void putIntelShort(byte[] p_bytes, int p_offset, int p_value) {
		p_bytes[p_offset] = (byte) p_value;
		p_bytes[p_offset + 1] = (byte) (p_value >> 8);
	}
}
