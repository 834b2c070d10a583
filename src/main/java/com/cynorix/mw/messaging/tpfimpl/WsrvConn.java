/*
 * Keeps a TCP connection to a Wserver on its own thread: it connects, sends one choose-terminal or
 * open-session request, and then reads length-prefixed frames that MessageReady dispatches by
 * opcode to the callback. Outgoing messages get a 4-byte header from the SendMessage* helpers,
 * then a 4-byte big-endian length in SendMessage(byte[],int), and are written under a lock. State
 * moves between CONNECTING, CONNECTED and CLOSED and is shared by the run loop and by callers of
 * SendMessage and terminate. setConnState swaps it atomically, while other readers read it
 * directly. The setters take effect at the next connect attempt, because run reads these fields
 * only while connecting.
 */
package com.cynorix.mw.messaging.tpfimpl;

import com.cynorix.mw.messaging.Message;
import com.cynorix.mw.messaging.ServiceException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Class implementing basic Wserver connection functionality
 * Opens/closes & handles I/O to Wserver.
 */
class WsrvConn extends Thread {
	/**
	 * Opcode values carried in the first byte of each frame body; MessageReady switches on the
	 * ones Wserver sends, and the send methods write the others.
	 */
	static final byte SockData = 0;
	static final byte SockNonVectr = 3;
	static final byte SockSec3Input = 4;
	static final byte SockChooseTerm = 5;
	static final byte SockOpenSession = 10;
	static final byte SockOpenSessionResp = 11;
	static final byte SockChooseTermResp = 12;
	static final byte SockCloseSession = 13;
	static final byte SockTransparentInput = 17;
	static final byte SockChooseTerm2 = 22;
	static final byte SockOpenSession2 = 23;
	static final byte SockData2 = 24;
	static final byte SockFIS = 2;
	static final byte SockLIS = 1;
	static final byte Section3Size = 32;

	/**
	 * run keeps looping while State is CONNECTING or CONNECTED and leaves its loop on CLOSED or
	 * TERMINATED.
	 */
	static final byte CONNECTING = 0;
	static final byte CONNECTED = 1;
	static final byte TERMINATED = 2;
	static final byte CLOSED = 3;

	/**
	 * Retry delay in milliseconds (10 * 1000 = 10 s), used by the callback-only constructor.
	 */
	static final int CONN_RETRY_TIMEOUT = 1000 * 10;
	static final String DEFAULT_HOST = "localhost";
	static final String DEFAULT_PORT = "6060";
	/**
	 * Outgoing frames may hold up to 268,435,456 bytes, incoming ones only up to 65535; the
	 * receive buffer starts at 4200 bytes and is replaced by a larger one when a bigger frame
	 * arrives.
	 */
	static final int MAX_MESSAGE_SIZE = 256 * 1024 * 1024;
	static final int INIT_RECORD_SIZE = 4200;
	static final int MAX_RECORD_SIZE = 65535;

	String ServerName, WorkstationName;
	int ServerPort;
	int State = CONNECTING;
	/**
	 * ConnReadTimeout is the socket read timeout in ms; 0 makes reads block without limit, and
	 * terminate then closes directly instead of sending a close-session request.
	 */
	int ConnRetryTimeout, ConnReadTimeout;
	/**
	 * Wsine is "" until a session response arrives, then six hex digits, with "-DOWN" appended
	 * when the connection closes.
	 */
	String UserId, Password, Wsine, IPCHost, IPCPort, IPCServiceName, IPCWorkstationName, IPCDeviceType, IPCApplName;
	/**
	 * Terminated is set by terminate; it ends the run loop and stops CloseAndWait from scheduling
	 * a reconnect.
	 */
	boolean LogTraffic, VecFullMsgOutput, SerialNumMatch, AssembleRecords, Terminated;

	Diag diag;
	DataInputStream InputStream;
	DataOutputStream OutputStream;
	WsrvConnCallBack CallBack;
	/**
	 * ConnThread is assigned when run starts, and diagOut and diagDump dereference it, so no
	 * logging path may run before the thread has started.
	 */
	Thread ConnThread;
	Socket Sock;
	String ThreadId;

	static Logger logger;

	/**
	 * Contructor
	 * 
	 * @param server
	 *            host name of Wserver to connect to
	 * @param port
	 *            port number of Wserver to connect to
	 * @param callback
	 *            class on which connection events are fired
	 * @param retry
	 *            time between attempts to connect for unexpected disconnect
	 */
	WsrvConn(String server, int port, WsrvConnCallBack callback, int retry) {
		ServerName = server;
		ServerPort = port;
		CallBack = callback;
		ConnRetryTimeout = retry;
		Wsine = "";
		diag = Diag.instance();
		// logger is static, so each constructor reassigns it, always to the same class logger.
		logger = Logger.getLogger(WsrvConn.class);
		State = CONNECTING;
	}

	/**
	 * Contructor
	 * 
	 * @param server
	 *            host name of Wserver to connect to
	 * @param port
	 *            port number of Wserver to connect to
	 * @param callback
	 *            class on which connection events are fired
	 * @param retry
	 *            time between attempts to connect for unexpected disconnect
	 */
	WsrvConn(String server, String port, WsrvConnCallBack callback, int retry) {
		// A port string that does not parse falls back to DEFAULT_PORT; for example "abc" gives
		// port 6060.
		Integer portNumber = new Integer(DEFAULT_PORT);

		try {
			portNumber = Integer.valueOf(port);
		} catch (NumberFormatException nfe) {
		}
		ServerName = server;
		ServerPort = portNumber.intValue();
		CallBack = callback;
		ConnRetryTimeout = retry;
		Wsine = "";
		diag = Diag.instance();
		logger = Logger.getLogger(WsrvConn.class);
		State = CONNECTING;
	}

	/**
	 * Contructor
	 * 
	 * @param server
	 *            host name of Wserver to connect to
	 * @param port
	 *            port number of Wserver to connect to
	 * @param ws
	 *            workstation name used to choose the terminal
	 * @param callback
	 *            class on which connection events are fired
	 * @param retry
	 *            time between attempts to connect for unexpected disconnect
	 */
	WsrvConn(String server, String port, String ws, WsrvConnCallBack callback, int retry) {
		// As in the other constructor, an unparsable port string gives 6060.
		Integer portNumber = new Integer(DEFAULT_PORT);

		try {
			portNumber = Integer.valueOf(port);
		} catch (NumberFormatException nfe) {
		}
		ServerName = server;
		ServerPort = portNumber.intValue();
		WorkstationName = ws;
		CallBack = callback;
		ConnRetryTimeout = retry;
		Wsine = "";
		diag = Diag.instance();
		logger = Logger.getLogger(WsrvConn.class);
		State = CONNECTING;
	}

	/**
	 * Contructor
	 * 
	 * @param callback
	 *            class on which connection events are fired
	 */
	WsrvConn(WsrvConnCallBack callback) {
		ServerName = DEFAULT_HOST;
		// Connects to localhost:6060 and retries every 10 s.
		ServerPort = Integer.parseInt(DEFAULT_PORT);
		CallBack = callback;
		ConnRetryTimeout = CONN_RETRY_TIMEOUT;
		Wsine = "";
		diag = Diag.instance();
		logger = Logger.getLogger(WsrvConn.class);
		State = CONNECTING;
	}

	void SetIPCHost(String value) {
		IPCHost = value;
	}

	void SetIPCPort(String value) {
		IPCPort = value;
	}

	void SetIPCServiceName(String value) {
		IPCServiceName = value;
	}

	void SetIPCWorkstationName(String value) {
		IPCWorkstationName = value;
	}

	void SetIPCDeviceType(String value) {
		IPCDeviceType = value;
	}

	void SetIPCApplName(String value) {
		IPCApplName = value;
	}

	void SetConnRetryTimeout(int value) {
		ConnRetryTimeout = value;
	}

	void SetConnReadTimeout(int value) {
		ConnReadTimeout = value;
	}

	void SetLogTraffic(boolean value) {
		LogTraffic = value;
	}

	void SetVecFullMsgOutput(boolean value) {
		VecFullMsgOutput = value;
	}

	/**
	 * These values are read only by GetSessionParams when run builds the open-session request.
	 */
	void SetSessionParams(String user, String pwd, boolean serial, boolean assemble) {
		UserId = user;
		Password = pwd;
		SerialNumMatch = serial;
		AssembleRecords = assemble;
	}

	/**
	 * Builds space-separated key=value pairs; for example user "u", password "p" with both flags
	 * set gives "AutoLogon=yes UserId=u Password=p SerialNumMatch=yes AssemblySize=64000". With a
	 * null UserId the password is left out and the string starts with a space.
	 */
	String GetSessionParams() {
		String sessParam = new String();

		if (UserId != null) {
			sessParam += "AutoLogon=yes UserId=" + UserId + " Password=" + Password;
		}

		if (SerialNumMatch) {
			sessParam += " SerialNumMatch=yes";
		}

		if (AssembleRecords) {
			sessParam += " AssemblySize=" + 64000;
		}

		return sessParam;
	}

	/**
	 * Data opcodes go straight to the callback. Session responses carry a result in bytes 2 and 3
	 * and, in frames of at least 8 bytes, a 3-byte terminal id in bytes 5 to 7. Any other opcode
	 * throws, and run only logs that exception without closing the connection.
	 */
	void MessageReady(byte msg[], int msg_len) throws Exception {
		switch (msg[0]) {
		case SockData:
		case SockNonVectr:
		case SockData2:
			CallBack.MessageReady(msg, msg_len);
			break;

		case SockOpenSessionResp:
		case SockChooseTermResp:
			if (msg_len >= 8) {
				// Three bytes become six uppercase hex digits, for example 0x01 0xAB 0x0F gives
				// "01AB0F"; Close later relies on that length of 6.
				Wsine = HexToString(msg, 5, 3);
				ConnThread.setName("WsrvConn " + ThreadId + "(" + Wsine + ")");
			}
			if ((msg[2] == 0) && (msg[3] == 0)) {
				diagOut(Level.DEBUG, "Opened term session with Wserver");
				CallBack.ConnectionUp(Wsine);
			} else if (msg[3] == -2) {
				// A result byte of -2 (0xFE) is reported as a logon error. CloseAndWait runs here
				// on the connection thread and sleeps for the retry delay before returning.
				CloseAndWait("Logon error");
			} else
				CloseAndWait("Can't open term session");
			break;

		case SockCloseSession:
			diagOut(Level.DEBUG, "Closed term session with Wserver");
			break;

		default:
			throw new Exception("Unknown opcode #" + msg[0] + " from Wserver");
		}
	}

	/**
	 * With isString, VecFullMessage builds the whole body; otherwise the raw data is sent as-is
	 * and must be at least 16 bytes. The return value is the body length, without the 4-byte
	 * length prefix.
	 */
	int SendMessageVectrFull(Message msg, boolean isString, int sec3Hdr) throws ServiceException {
		int ret;

		if (isString == true) {
			VecFullMessage vfm = new VecFullMessage(msg.getData(), isString, sec3Hdr);
			msg = vfm.toMessage();
			ret = msg.getData().length;
		} else {
			ret = msg.getData().length;
			if (ret < 16)
				throw new ServiceException("TPFService::VecFullMessage len out of range sending to Wserver");
		}

		SendMessage(msg.getData(), ret);
		return ret;
	}

	/**
	 * The header is SockData, the record sequence and two serial-number bytes, followed by the
	 * VecMessage data; input shorter than 3 bytes is rejected.
	 */
	int SendMessageVectr(Message msg) throws ServiceException {
		if (msg.getData().length < 3)
			throw new ServiceException("TPFService::VecMessage len out of range sending to Wserver");

		VecMessage vecMsg = new VecMessage(msg);

		byte buf[] = new byte[vecMsg.getData().length + 4];

		buf[0] = SockData;
		buf[1] = vecMsg.recordSeq;
		buf[2] = vecMsg.serialNum[0];
		buf[3] = vecMsg.serialNum[1];

		System.arraycopy(vecMsg.getData(), 0, buf, 4, buf.length - 4);
		SendMessage(buf, buf.length);
		return buf.length;
	}

	/**
	 * The 8-byte header (opcode, record sequence, two zero bytes, V6, V7, V8, block type) is
	 * followed by the sec3 block and then the data; for example, a 32-byte sec3 and 10 data bytes
	 * give a 50-byte body.
	 */
	int SendMessageVectrSec3(Message msg) throws ServiceException {
		VecSec3Message vecSec3Msg = new VecSec3Message(msg);

		byte buf[] = new byte[vecSec3Msg.getData().length + vecSec3Msg.sec3.length + 8];

		buf[0] = SockTransparentInput;
		buf[1] = vecSec3Msg.recordSeq;
		buf[2] = 0;
		buf[3] = 0;
		buf[4] = vecSec3Msg.V6;
		buf[5] = vecSec3Msg.V7;
		buf[6] = vecSec3Msg.V8;
		buf[7] = vecSec3Msg.blockType;

		System.arraycopy(vecSec3Msg.sec3, 0, buf, 8, vecSec3Msg.sec3.length);
		System.arraycopy(vecSec3Msg.getData(), 0, buf, 8 + vecSec3Msg.sec3.length,
				buf.length - vecSec3Msg.sec3.length - 8);

		SendMessage(buf, buf.length);
		return buf.length;
	}

	/**
	 * With isString, ALCMessage is built from the raw bytes; otherwise the data must hold at least
	 * 4 bytes. The body gets a 4-byte header of SockNonVectr, the record sequence and two zeros.
	 */
	int SendMessageNonVectr(Message msg, boolean isString) throws ServiceException {
		ALCMessage envMsg = null;

		if (isString == true) {
			envMsg = new ALCMessage(msg.getData());
		} else {
			if (msg.getData().length < 4)
				throw new ServiceException("TPFService::ALCMessage len out of range sending to Wserver");

			envMsg = new ALCMessage(msg);
		}

		byte buf[] = new byte[envMsg.getData().length + 4];

		buf[0] = SockNonVectr;
		buf[1] = envMsg.recordSeq;
		buf[2] = 0;
		buf[3] = 0;

		System.arraycopy(envMsg.getData(), 0, buf, 4, buf.length - 4);
		SendMessage(buf, buf.length);
		return buf.length;
	}

	/**
	 * Helper for control requests: it prepends the type and three fixed header bytes to msg_len
	 * bytes of buf starting at offset. A ServiceException is logged and swallowed, so msg_len is
	 * returned whether or not the send succeeded.
	 */
	protected int SendMessage(byte buf[], int offset, int msg_len, byte type) {
		byte[] buf1 = new byte[msg_len + 4];
		buf1[0] = type;
		buf1[1] = 3;
		buf1[2] = 0;
		buf1[3] = 0;
		System.arraycopy(buf, offset, buf1, 4, msg_len);
		try {
			SendMessage(buf1, buf1.length);
		} catch (ServiceException se) {
			diagOut(Level.ERROR, se.toString());
		}

		return msg_len;
	}

	/**
	 * Requires CONNECTED and 0 <= msg_len <= MAX_MESSAGE_SIZE. The prefix counts only the body, so
	 * msg_len 300 gives 00 00 01 2C. Returns the total bytes written, prefix included.
	 */
	int SendMessage(byte buf_[], int msg_len) throws ServiceException {
		if (State != CONNECTED) {
			throw new ServiceException("TPFService::Not connected to Wserver");
		}
		if ((msg_len < 0) || (msg_len > MAX_MESSAGE_SIZE)) {
			throw new ServiceException("TPFService::Message len out of range sending to Wserver");
		}
		byte[] buf = new byte[msg_len + 4];
		buf[0] = (byte) (msg_len >> 24);
		buf[1] = (byte) (msg_len >> 16);
		buf[2] = (byte) (msg_len >> 8);
		buf[3] = (byte) msg_len;
		System.arraycopy(buf_, 0, buf, 4, msg_len);
		// The open session message carries the logon password, so it is not dumped
		if (LogTraffic && buf_[0] != SockOpenSession && buf_[0] != SockOpenSession2)
			diagDump(Level.DEBUG, "Sending " + msg_len + " bytes to Wserver", buf_, msg_len);
		// Write is synchronized, so frames sent at the same time from different threads cannot
		// interleave on the stream.
		if (Write(buf, buf.length) < 0)
			throw new ServiceException("TPFService::Write I/O Error sending to Wserver");
		return buf.length;
	}

	/**
	 * Reports an IOException as -1 instead of throwing; SendMessage turns that into a
	 * ServiceException.
	 */
	private synchronized int Write(byte[] buf, int len) {
		try {
			OutputStream.write(buf, 0, len);
			return (len);
		} catch (IOException e) {
			diagOut(Level.WARN, "Write I/O Error:" + e);
			return (-1);
		}
	}

	boolean IsConnected() {
		if (State == CONNECTED) {
			return (true);
		} else
			return (false);
	}

	/**
	 * setConnState returns the previous state, so only the first caller goes on; the socket is
	 * closed and ConnectionDown fires once per connection. A null errMsg marks a deliberate close
	 * and skips the callback.
	 */
	private void Close(String errMsg) {
		if (setConnState(CLOSED) == CLOSED)
			return;

		if (Sock != null) {
			try {
				diagOut(Level.DEBUG, "Closing socket");
				Sock.close();
				Sock = null;
				diagOut(Level.DEBUG, "Socket closed");
			} catch (IOException se) {
			}
		}

		if (errMsg != null) {
			diagOut(Level.WARN, errMsg);
			CallBack.ConnectionDown(errMsg);
		}

		// A length of 6 means a terminal id was received and not yet marked as down, so the thread
		// name then shows, for example, "01AB0F-DOWN".
		if (Wsine.length() == 6) {
			Wsine += "-DOWN";
			ConnThread.setName("WsrvConn " + ThreadId + "(" + Wsine + ")");
		}
	}

	/**
	 * Terminated is set before the state check, so even an unconnected instance stops reconnecting
	 * and run exits after its current pass.
	 */
	void terminate() {
		Terminated = true;
		if (State != CONNECTED)
			return;

		diagOut(Level.DEBUG, "Terminating connection");

		// If WsrvConn thread, close and exit
		if (Thread.currentThread() == ConnThread)
			Close(null);

		// If no Rcv threads, close and exit
		else if (ConnReadTimeout == 0)
			Close(null);

		// Else, send close session and wait for it to return
		else {
			// Sends a zero-length close-session request and polls every 10 ms. Because reads time
			// out when ConnReadTimeout is nonzero, the run thread regularly sees Terminated,
			// leaves its loop and calls Close, which sets CLOSED and ends this wait.
			byte ignore[] = new byte[0];
			SendMessage(ignore, 0, 0, SockCloseSession);

			// Poll State until the connection is CLOSED
			while (State != CLOSED) {
				try {
					sleep(10);
				} catch (Exception e) {
					;
				}
			}
		}

		diagOut(Level.DEBUG, "Connection terminated");
	}

	/**
	 * Closes with an error and, unless terminated, returns to CONNECTING and sleeps for the retry
	 * delay, so the next pass of run reconnects. Terminated is checked again after Close because
	 * terminate can run at the same time on another thread.
	 */
	private void CloseAndWait(String errMsg) {
		if (Terminated)
			return;

		if (State == CLOSED)
			return;

		Close(errMsg);
		if (Terminated)
			return;

		setConnState(CONNECTING);
		diagOut("Retrying in " + ConnRetryTimeout / 1000 + " seconds");
		try {
			sleep(ConnRetryTimeout);
		} catch (InterruptedException ie) {
			;
		}
	}

	// Fetch an unsigned big-endian short starting from offset
	int FetchShort(byte[] data, int offset) {
		int x = data[offset];
		int y = data[offset + 1];
		if (x < 0)
			x += 256;
		if (y < 0)
			y += 256;
		return ((x << 8) + y);
	}

	// Fetch an integer starting from offset
	int FetchInt(byte[] data, int offset) {
		int x = FetchShort(data, offset);
		int y = FetchShort(data, offset + 2);

		return ((x << 16) | y);
	}

	/**
	 * Each byte becomes two uppercase hex digits, with a leading zero added for values below 0x10.
	 */
	String HexToString(byte[] data, int offset, int len) {
		int x;
		String s = new String();
		String t;

		for (x = offset; x < (len + offset); x++) {
			t = Integer.toHexString(data[x] < 0 ? data[x] + 256 : data[x]).toUpperCase();
			if (t.length() < 2)
				t = "0" + t;
			s += t;
		}
		return s;
	}

	void diagOut(Level level, String msg) {
		logger.log(level, ConnThread.getName() + "::" + msg);
	}

	void diagOut(String msg) {
		diagOut(Level.INFO, msg);
	}

	void diagDump(Level level, String msg, byte[] buf, int buf_len) {
		logger.log(level, ConnThread.getName() + "::" + msg + ":\n" + diag.formatDump(buf, buf_len));
	}

	void diagDump(String msg, byte[] buf, int buf_len) {
		diagDump(Level.INFO, msg, buf, buf_len);
	}

	String getThreadName() {
		return ConnThread != null ? ConnThread.getName() : "WsrvConn";
	}

	/**
	 * Synchronized swap that returns the old value, used as a test-and-set by Close and run.
	 */
	synchronized int setConnState(int newState) {
		int oldState = State;
		State = newState;
		return (oldState);
	}

	/**
	 * Get the connection's state
	 * 
	 * @return Connection's state
	 */
	int getConnState() {
		return (State);
	}

	// Thread read loop
	public void run() {
		byte buf[] = new byte[INIT_RECORD_SIZE];
		int bytes_recv = 0, msg_len = 0, bytes_read = 0;

		ConnThread = Thread.currentThread();
		ThreadId = ConnThread.getName();
		// The thread name prefixes every log line; the terminal id is added to it later in the
		// parentheses.
		ConnThread.setName("WsrvConn " + ThreadId + "()");

		diagOut(Level.DEBUG, "Connection thread starting");
		while (true) {
			switch (getConnState()) {
			// Connection is attempting to open
			case CONNECTING:
				// Tell CallBack that the socket is in a CONNECTING state
				CallBack.ConnectionCalling();

				// Try to open
				try {
					Sock = new Socket(ServerName, ServerPort);
					Sock.setTcpNoDelay(true);
					// A nonzero read timeout makes readInt throw InterruptedIOException when idle,
					// which gives the loop a chance to check Terminated. Linger 0 makes close drop
					// the connection at once instead of waiting.
					Sock.setSoTimeout(ConnReadTimeout);
					Sock.setSoLinger(true, 0);
				}

				// Failed - retry in x seconds
				catch (IOException e) {
					diagOut(Level.WARN,
							"Connection to Wserver " + ServerName + ",Port " + ServerPort + " Failed:" + e);
					// If another thread changed the state during the attempt, for example Close
					// setting CLOSED, the loop stops retrying.
					if (getConnState() != CONNECTING) {
						break;
					}
					CallBack.ConnectionDown(e.toString());
					try {
						sleep(ConnRetryTimeout);
					} catch (InterruptedException ie) {
						;
					}
					break;
				}

				// Success open
				diagOut("Connected to Wserver " + ServerName + ",Port " + ServerPort);
				// Proceeds only if the state was still CONNECTING, so a concurrent close during
				// socket setup is not overwritten.
				if (setConnState(CONNECTED) != CONNECTING)
					break;

				// Create read write streams from socket
				try {
					InputStream = new DataInputStream(Sock.getInputStream());
					OutputStream = new DataOutputStream(Sock.getOutputStream());
				} catch (IOException se) {
					CloseAndWait("I/O Error:" + se);
					break;
				}
				// Send Choose Term
				if (WorkstationName != null) {
					// The name is copied into a zeroed buffer and name length + 1 bytes are sent,
					// which includes one trailing zero; for example "WS01" sends 5 bytes.
					byte data[] = new byte[WorkstationName.length() + 20];
					System.arraycopy(WorkstationName.getBytes(), 0, data, 0, WorkstationName.length());

					if (VecFullMsgOutput)
						SendMessage(data, 0, data.length - 19, SockChooseTerm2);
					else
						SendMessage(data, 0, data.length - 19, SockChooseTerm);
				} else if (IPCWorkstationName != null) {
					String sessParams = GetSessionParams();
					// Six zero-padded 20-byte fields (workstation, appl name, device type, host,
					// port, service name) are followed by the session parameters and one zero
					// byte, so 40 parameter characters give 120 + 40 + 1 = 161 bytes. Each value
					// must fit in its 20 bytes.
					byte buf1[] = new byte[sessParams.length() + 200];
					int sizeInitIPCbuffer = 0;

					System.arraycopy(IPCWorkstationName.getBytes(), 0, buf1, sizeInitIPCbuffer,
							IPCWorkstationName.length());
					sizeInitIPCbuffer += 20;

					if (IPCApplName != null) {
						System.arraycopy(IPCApplName.getBytes(), 0, buf1, sizeInitIPCbuffer, IPCApplName.length());
					}
					sizeInitIPCbuffer += 20;

					if (IPCDeviceType != null) {
						System.arraycopy(IPCDeviceType.getBytes(), 0, buf1, sizeInitIPCbuffer, IPCDeviceType.length());
					}
					sizeInitIPCbuffer += 20;

					if (IPCHost != null) {
						System.arraycopy(IPCHost.getBytes(), 0, buf1, sizeInitIPCbuffer, IPCHost.length());
					}
					sizeInitIPCbuffer += 20;

					if (IPCPort != null) {
						System.arraycopy(IPCPort.getBytes(), 0, buf1, sizeInitIPCbuffer, IPCPort.length());
					}
					sizeInitIPCbuffer += 20;

					if (IPCServiceName != null) {
						System.arraycopy(IPCServiceName.getBytes(), 0, buf1, sizeInitIPCbuffer, IPCServiceName.length());
					}
					sizeInitIPCbuffer += 20;
					System.arraycopy(sessParams.getBytes(), 0, buf1, sizeInitIPCbuffer, sessParams.length());
					if (VecFullMsgOutput) {
						SendMessage(buf1, 0, sessParams.length() + sizeInitIPCbuffer + 1, SockOpenSession2);
					} else {
						SendMessage(buf1, 0, sessParams.length() + sizeInitIPCbuffer + 1, SockOpenSession);
					}
				} else {
					// With no workstation name at all, a choose-terminal request with a single
					// zero byte is sent.
					byte[] data = new byte[1];

					if (VecFullMsgOutput)
						SendMessage(data, 0, data.length, SockChooseTerm2);
					else
						SendMessage(data, 0, data.length, SockChooseTerm);
				}
				break;

			// Connection is established
			case CONNECTED:
				// Read a message from socket
				try {
					// readInt takes the 4-byte big-endian length; at end of stream it throws
					// EOFException, which the generic catch turns into a reconnect.
					msg_len = InputStream.readInt();
					if ((msg_len == -1) || (msg_len < 0)) {
						CloseAndWait("Connection to Wserver " + ServerName + ",Port " + ServerPort + " Failed");
						break;
					}
					// A zero length or one above 65535 is treated as a protocol error; the
					// connection is closed and retried.
					if ((msg_len == 0) || (msg_len > MAX_RECORD_SIZE)) {
						CloseAndWait("Message len " + msg_len + " out of range from Wserver");
						break;
					}

					// Assure our buffer is large enough to hold the incoming
					// message. otherwise, reallocate it.
					if (msg_len > buf.length)
						buf = new byte[msg_len];

					// Get the whole response
					bytes_recv = 0;
					// read can return fewer bytes than asked, so it loops until the frame is
					// complete. The inner break leaves only this loop, which is why bytes_read is
					// checked again after it.
					while (bytes_recv < msg_len) {
						bytes_read = InputStream.read(buf, bytes_recv, msg_len - bytes_recv);
						if (bytes_read < 0) {
							CloseAndWait("Connection to Wserver " + ServerName + ",PortNo " + ServerPort + " Failed");
							break;
						}
						bytes_recv += bytes_read;
					}
					if (bytes_read < 0)
						break;
					// end read
				} catch (InterruptedIOException e) {
					break; // Read timeout
				} catch (Exception e) {
					CloseAndWait("Read Error:" + e);
					break;
				}

				// Got a message, handle it
				try {
					if (LogTraffic)
						diagDump(Level.DEBUG, "Got " + bytes_recv + " byte msg from Wserver", buf, bytes_recv);
					// buf is reused for every frame, so the callback must copy any bytes it keeps
					// after returning.
					MessageReady(buf, bytes_recv);
				} catch (Exception e) {
					diagOut(Level.ERROR, "Message handler Exception: " + e);
					e.printStackTrace(diag.getWriter());
				}
				break;
			} // end switch
			if (Terminated)
				break;
			// CloseAndWait leaves the state at CONNECTING, so the loop continues, while a close
			// started by terminate leaves CLOSED and the loop exits.
			switch (getConnState()) {
			case CLOSED:
			case TERMINATED:
				break;
			case CONNECTING:
			case CONNECTED:
				continue;
			}
			break;
		}

		// Close does nothing if the state is already CLOSED; otherwise it closes the socket
		// without notifying the callback.
		Close(null);
		diagOut(Level.DEBUG, "Connection thread exiting");
	}
}
