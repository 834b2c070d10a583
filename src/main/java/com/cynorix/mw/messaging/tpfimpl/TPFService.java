package com.cynorix.mw.messaging.tpfimpl;

import com.cynorix.mw.beans.Bean;
import com.cynorix.mw.beans.BeanPropertyInfo;
import com.cynorix.mw.exceptions.FeatureNotSupportedException;
import com.cynorix.mw.messaging.Handler;
import com.cynorix.mw.messaging.Message;
import com.cynorix.mw.messaging.Service;
import com.cynorix.mw.messaging.ServiceException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Messaging service via remote connection to network wserver.
 */
public class TPFService implements Service, Bean, WsrvConnCallBack, TimerInterface {
    WsrvConn session;
    Hashtable subTable;
    Properties props;
    boolean active;
    boolean stripSec3Header;
    int nextId;
    boolean callPending;
    boolean callWaiting;
    RecordQueue callRecQueue;
    Message callReplyMsg;
    boolean callConxErr;
    Timer sendReqTimer;
    String sendReqType;
    Handler sendReqHandler;
    int replyTimeout;
    Diag diag;
    String wsine;
    boolean logTraffic;
    boolean vecFullMsgOutput;
    boolean assembleRecords;
    boolean threadedHandler;
    Hashtable downloadQueueTable;
    Hashtable userMsgTable;
    Subscription monitor;
    String threadId;
    static Logger logger;

    public TPFService() {
        super();
    }

    // ---------------------------------------------------------------
    // Hooks for overriding by subclasses
    // ---------------------------------------------------------------
    protected void messageDiscarded(int msgLen) {
        // Subclass can override to collect stats
    }

    // ---------------------------------------------------------------
    // Inner class representing a subscription
    // ---------------------------------------------------------------
    class Subscription {
        String name;
        int subId;
        Handler handler;
        boolean threaded;
        Subscription(String name, int subId, Handler h, boolean isThreaded) {
            this.name = name;
            this.subId = subId;
            this.handler = h;
            this.threaded = isThreaded;
        }
		public void handle(Message m,
			TPFService s, String n, String r) {
            if (threaded == false) {
                handler.handle(m, s, n, r); // direct call
            }
            else {
                new HandlerThread(
                    handler, s, m, n, r).start(); // to thread
            }
		}
    }

    class HandlerThread extends Thread {
        Handler hdlr;
        TPFService svc;
        Message msg;
        String name, replyName;
        HandlerThread(Handler hdlr, TPFService svc, Message msg, String n, String r) {
            this.hdlr = hdlr;
            this.svc = svc;
            this.msg = msg;
            this.name = n;
            this.replyName = r;
            // getName() still returns the default thread name here, so each handler thread gets a
            // distinct name.
            setName("TPFService msg handler " + getName() + "(" + wsine + ")");
        }
        public void run() {
            hdlr.handle(msg, svc, name, replyName);
        }
    }

    /**
     * Service interface methods.
     *
     */

    /**
     * Initialize the messaging connection.
     * This causes a Wserver connection to be initiated.
     * init should only be called once.
     */
    @SuppressWarnings("deprecation")
	public void init(Properties props) throws ServiceException {
        int ctrTimeout, crdTimeout;
        String wsHost, wsPort, wsName;
        String ipcWsName, ipcHost, ipcPort, ipcServiceName, ipcDeviceType, ipcApplName;
        boolean serNumMatch;
        String userId, password;
		userId = password = null;
        // The session can be initialised only once. active is set before the connection is
        // created, so a second init fails.
        if (active) {
            throw getServiceEx("Cannot init an active session");
        }
        active = true;
        this.props = props;

        wsine = "";
        sendReqType = ""; // to avoid NPEs for sendRequest response
        threadId = Thread.currentThread().getName();

        logger = Logger.getLogger(TPFService.class);
        diag = Diag.instance();

        diagOut(Level.DEBUG, "Initializing TPFService");

        // Get config properties needed to do the initial wserver connect
        wsHost = props.getProperty("WsrvHost");
        wsPort = props.getProperty("WsrvPort");

        if (wsHost == null) {
            // Defaults: localhost, port 6060, a retry interval of 10000 ms and no read timeout.
            wsHost = WsrvConn.DEFAULT_HOST;
        }
        if (wsPort == null) {
            wsPort = WsrvConn.DEFAULT_PORT;
        }

        // Handle wserver and session connection timeout/retry interval
        try {
            ctrTimeout = Integer.parseInt(props.getProperty("ConnRetryTimeout"));
        }
        catch (Exception e) {
            ctrTimeout = WsrvConn.CONN_RETRY_TIMEOUT;
        }

        // Handle wserver connection read timeout interval
        try {
            crdTimeout = Integer.parseInt(props.getProperty("ConnReadTimeout"));
        }
        catch (Exception e) {
            crdTimeout = 0; // no timeout
        }

        // Handle (sendRequest) reply timeout interval
        try {
            // A missing or non-numeric ReplyTimeout keeps the previous value, which is 0 on the
            // first init.
            replyTimeout = Integer.parseInt(props.getProperty("ReplyTimeout"));
        }
        catch (Exception e) {
        } // keep current value

        // VECTR data format props
        stripSec3Header = Boolean.valueOf(props.getProperty("StripVecSec3Hdr")).booleanValue();

        // Server tracing props
        logTraffic = Boolean.valueOf(props.getProperty("LogTraffic")).booleanValue();
        vecFullMsgOutput = Boolean.valueOf(props.getProperty("VecFullMsgOutput")).booleanValue();

        // Callback processing props
        assembleRecords = Boolean.valueOf(props.getProperty("AssembleRecords")).booleanValue();
        threadedHandler = Boolean.valueOf(props.getProperty("ThreadedHandler")).booleanValue();

        // Create the connection
        wsName = props.getProperty("WsrvWorkstationName");
        session = new WsrvConn(wsHost, wsPort, wsName, this,
            ctrTimeout);

        // IPC stuff
        ipcWsName = props.getProperty("IpcWorkstationName");
        if (ipcWsName != null) {
            session.SetIPCWorkstationName(ipcWsName);
        }
        ipcHost = props.getProperty("IpcHost");
        if (ipcHost != null) {
            session.SetIPCHost(ipcHost);
        }
        ipcPort = props.getProperty("IpcPort");
        if (ipcPort != null) {
            session.SetIPCPort(ipcPort);
        }
        ipcServiceName = props.getProperty("IpcServiceName");
        if (ipcServiceName != null) {
            session.SetIPCServiceName(ipcServiceName);
        }
        ipcDeviceType = props.getProperty("IpcDeviceType");
        if (ipcDeviceType != null) {
            session.SetIPCDeviceType(ipcDeviceType);
        }
        ipcApplName = props.getProperty("IpcApplName");
        if (ipcApplName != null) {
            session.SetIPCApplName(ipcApplName);
        }

        // Connection props
        // Serial # match prop
        serNumMatch = Boolean.valueOf(props.getProperty("SerialNumMatch")).booleanValue();
        // If auto-logon, set userid and password props
        if (Boolean.valueOf(props.getProperty("AutoLogon")).booleanValue() == true) {
            userId = props.getProperty("UserId");
            password = props.getProperty("Password");
        }

        session.SetSessionParams(userId, password, serNumMatch, assembleRecords);
        session.SetConnReadTimeout(crdTimeout);

        session.SetVecFullMsgOutput(vecFullMsgOutput);
        session.SetLogTraffic(logTraffic);

        // The logon password is masked in the logged copy of the properties
        Properties logProps = (Properties) props.clone();
        if (logProps.containsKey("Password")) logProps.setProperty("Password", "*****");
        diagOut(Level.DEBUG, "Service initialized (SWRM 8 release) with properties:\n" + logProps);

        diagOut(Level.INFO, "Creating WsrvConn to " + wsHost + ":" + wsPort + ", WS Name:" + wsName);
        // The connection is started last, after all session parameters are set.
        session.start();
    }

    /**
     * Terminate the messaging connection.
     * This shuts down the connection to the wserver.
     */
    public void destroy() {
        // Repeated destroy calls, including the one from finalize, do nothing after the first.
        if (!active) {
            return; // we are already terminated/not init'd yet
        }
        diagOut(Level.INFO, "Terminating connection to Wserver");
        if (session != null) {
            session.terminate();
        }
        diagOut(Level.INFO, "Connection terminated");
        wsine = "";
        active = false;
    }

    /**
     * Get an array of property info.
     * Not used for this service.
     */
    public BeanPropertyInfo[] getPropertyInfo(Properties props) {
        return new BeanPropertyInfo[0];
    }

    /**
     * Returns active state of the messaging connection.
     */
    public boolean isActive() {
        // The service is active only after ConnectionUp has supplied a workstation name and while
        // the session reports being connected.
        return (session != null && session.IsConnected() && wsine != ""
        );
    }

    /**
     * Sends a message to the host via the wserver; the reply is
     * delivered to the given handler.
     */
    public int sendRequest(String sType, Message m, Handler h)
        throws ServiceException {
        diagOut(Level.DEBUG, "sendRequest(" + m.length() + " byte " + sType + " msg)");

        if (!isActive()) {
            throw getServiceEx("connection down");
        }
        if (sendReqHandler != null) {
            throw getServiceEx("sendRequest already pending");
        }
        // The handler is stored before sending, so a quick reply finds it, and cleared again if the
        // send fails, so a failed send leaves no request pending.
        sendReqHandler = h;
        try {
            sendMessage(sType, m);
        }
        catch (ServiceException e) {
            sendReqHandler = null;
            throw e;
        }
        // A reply timer runs only for a positive timeout. Without one, the request stays pending
        // until ENF or connection loss.
        if (replyTimeout > 0) {
            // For example, a replyTimeout of 30000 is logged as "30 secs".
            diagOut(Level.DEBUG, "reply timeout=" + (replyTimeout / 1000) + " secs");
            sendReqTimer =
                new Timer(this, replyTimeout, Timer.ONCE);
            sendReqTimer.start();
        }
        return 0;
    }

    /**
     * Sends a message to the host without waiting for a reply.
     */
    @SuppressWarnings("deprecation")
	public void send(String sType, Message m) throws ServiceException {
        diagOut(Level.DEBUG, "send(" + m.length() + " byte " + sType + " msg)");
        if (!isActive()) {
            throw getServiceEx("connection down");
        }
        sendMessage(sType, m);
    }

    public int subscribe(String mtype, Handler h)
        throws ServiceException {
        // The id is drawn before validation, so a rejected name still uses up one id.
        int id = getNextId();
        diagOut(Level.DEBUG, "subscribe(" + mtype + ",id#" + id + ")");
        // Check for valid name, must be defined in props (i.e. bean) or one of
        // the defined built-in names.
        if (!mtype.equals("ALC") && !mtype.equals("VECTR") && !mtype.equals("VECTRFULL") &&
             !mtype.equals("DEMANDCODE") && !mtype.equals("DEMANDCODEALL") &&
            !mtype.equals("DEMANDCODEROF") && !mtype.equals("DEMANDCODECMS") &&
            getUserMsg(mtype) == null) {

            throw getServiceEx("invalid subject name '" + mtype + "'");
        }
        Subscription sub;
        // There is one subscription per name. put replaces any earlier subscription with the same
        // name, and the old id is no longer valid.
        sub = new Subscription(mtype, id, h, threadedHandler);

        if (subTable == null) {
            subTable = new Hashtable();
        }
        else {
            if (subTable.contains(mtype)) {
                subTable.remove(mtype);
            }
        }
        subTable.put(mtype, sub);
        return id;
    }

    public void unsubscribe(int id) throws ServiceException {
        diagOut(Level.DEBUG, "unsubscribe(id#" + id + ")");
        if (subTable != null) {
            Enumeration topics = subTable.elements();
            // The method returns right after removing, so the enumeration is not continued over
            // the changed table.
            for (; topics.hasMoreElements(); ) {
                Subscription sub = (Subscription) topics.nextElement();
                if (sub.subId == id) { // remove matching sub
                    diagOut(Level.DEBUG, "unsubscribed from " + sub.name);
                    subTable.remove(sub.name);
                    return;
                }
            }
        }
        throw getServiceEx("subscription #" + id + " not found");
    }

    /**
     * Sends a message and blocks waiting for the reply.
     */
    @SuppressWarnings("deprecation")
	public Message call(String sType, Message m) throws ServiceException {
        diagOut(Level.DEBUG, "call(" + m.length() + " byte " + sType + " msg)");

        if (!isActive()) {
            throw getServiceEx("connection down");
        }
        if (sendReqHandler != null) {
            throw getServiceEx("sendRequest already pending");
        }

        callPending = true;
        callWaiting = false;
        callConxErr = false;
        callRecQueue = null;
        callReplyMsg = null;
        try {
            sendMessage(sType, m);
        }
        catch (ServiceException e) {
            callPending = false;
            throw e;
        }

        try { // wait for reply
            diagOut(Level.DEBUG, "call waiting for reply, timeout=" + (replyTimeout / 1000) + " secs...");
            synchronized (this) {
                // callWaiting is set while holding the monitor, and wait() releases it. The
                // notifier, which spins on this flag and then locks the same monitor, can
                // therefore only notify once this thread is really waiting.
                callWaiting = true; // indicate we're now waiting
                // replyTimeout is in milliseconds. A value of 0, the default when ReplyTimeout is
                // absent or not numeric, waits with no limit.
                wait(replyTimeout);
            }
        }
        catch (Exception e) {
            callPending = false;
            callRecQueue = null;
            throw getServiceEx("call wait error:" + e);
        }

        // A null reply after waking means either the wait timed out, or ConnectionDown set
        // callConxErr and woke this thread. Records queued for this call are dropped either way.
        callPending = false;
        if (callReplyMsg == null) callRecQueue = null;
        if (callReplyMsg == null) {
            if (!callConxErr) {
                throw getServiceEx("call timeout");
            }
            else {
                throw getServiceEx("connection down");
            }
        }
        if (logTraffic == true) {
            diagDump(Level.DEBUG, "call received reply, returning "
                + callReplyMsg.length() + " bytes",
                callReplyMsg.getData(), callReplyMsg.length());
        }
        callRecQueue = null;
        return callReplyMsg;
    }

    /**
     * Monitor subscription processing methods
     */
    public int startMonitor(String name, Handler h)
        throws ServiceException {
        int subId = 0;
        diagOut(Level.DEBUG, "startMonitor");
        // A second startMonitor keeps the first handler and returns its id.
        if (monitor != null) {
            subId = monitor.subId; // dupe, use same id
        }
        else {
            subId = getNextId();
            // The monitor is always threaded, so connection events do not block the connection's
            // callback thread.
            monitor = new Subscription(name, subId, h, true);
            // A monitor started after the connection is up is told so at once with event code 1,
            // because ConnectionUp has already happened.
            if (isActive()) { // deliver a connection success
                MonitorMessage emptyMsg = new MonitorMessage(wsine +
                    " Connection Up");
                emptyMsg.eventCode = MonitorMessage.CONNECTION_UP;
                monitor.handle(emptyMsg.toMessage(), this, monitor.name, monitor.name);
            }
        }
        return subId;
    }

    public void stopMonitor(int id) throws ServiceException {
        diagOut(Level.DEBUG, "stopMonitor");
        if (monitor != null) {
            monitor = null;
        }
        else {
            throw getServiceEx("monitor not started");
        }
    }

    /**
     * Currently not supported.
     */
    public void processNextMessage(int timeout) {
        throw new FeatureNotSupportedException();
    }

    public void terminate() {
        destroy();
    }

    /**
     * Service implementation methods
     */
    protected synchronized int sendMessage(String type, Message m)
        throws ServiceException {
        int rc = -1;

        if (logTraffic == true) {
            diagDump(Level.DEBUG, "Sending " + m.length() + " byte message",
                m.getData(), m.length());
        }

		// The type is recorded before sending so that getResponseType can classify the reply by
		// the request type.
		sendReqType = type;
		// Handle built-in format
		if (type.equals("ALC")) {
			rc = session.SendMessageNonVectr(m, false);
		}
		else if (type.equals("VECTRFULL")) {
			rc = session.SendMessageVectrFull(m, false, 0);
		}
		else if (type.equals("VECTR")) {
			rc = session.SendMessageVectr(m);
		}
		else if (type.equals("VECTRSEC3")) {
			rc = session.SendMessageVectrSec3(m);
		}
		else if (type.equals("DEMANDCODE")) {
			rc = session.SendMessageNonVectr(m, true);
		}
		else if (type.equals("DEMANDCODEALL")) {
			// The three demand code variants differ only in the section 3 header option.
			rc = session.SendMessageVectrFull(m, true, VecFullMessage.DEFAULT_SEC3_HDR);
		}
		else if (type.equals("DEMANDCODEROF")) {
			rc = session.SendMessageVectrFull(m, true, VecFullMessage.ROF_SEC3_HDR);
		}
		else if (type.equals("DEMANDCODECMS")) {
			rc = session.SendMessageVectrFull(m, true, VecFullMessage.CMS_SEC3_HDR);
		}
		// See if this is a user msg name defined in the beanpolicy
		else {
			VecFullMessage msg = getUserMsg(type);
			if (msg == null) {
				throw getServiceEx("invalid subject name '" + type + "'");
			}
			// The caller's payload is placed into the cached user message definition, which is
			// then sent as VECTRFULL.
			msg.setData(m.getData());
			rc = session.SendMessageVectrFull(msg.toMessage(), false, 0);
		}
        return rc;
    }

    // ---------------------------------------------------------------
    // Callbacks from the WsrvConn instance
    //
    // Parsing and conversion of host data occurs here.
    // ---------------------------------------------------------------
    /**
     * Called by the WsrvConn instance when a connection to the wserver/host
     * network session has been established.
     */
    public void ConnectionUp(String inWsine) {
        wsine = inWsine;
        diagOut(Level.INFO, "Connection to Wserver came up");
        if (monitor != null) {
            MonitorMessage emptyMsg = new MonitorMessage(wsine +
                " Connection Up");
            emptyMsg.eventCode = MonitorMessage.CONNECTION_UP;
            monitor.handle(emptyMsg.toMessage(), this, monitor.name, monitor.name);
        }
    }

    /**
     * Called by the WsrvConn instance just before an attempt to (re)connect.
     */
    public void ConnectionCalling() {
        diagOut(Level.INFO, "Establishing connection to Wserver");
    }

    /**
     * Called by the WsrvConn instance when a connection to the wserver/host
     * network session has gone down.
     */
    public void ConnectionDown(String why) {
        diagOut(Level.WARN, "Connection to Wserver went down");
        // A workstation name of 6 characters gets the "-DOWN" suffix once. Repeated down events
        // leave it at 11 characters and add no further suffix.
        if (wsine.length() == 6) {
            wsine += "-DOWN";
        }
        if (monitor != null) {
            MonitorMessage emptyMsg = new MonitorMessage(why);
            // A logon failure is reported to the monitor with event code 3, and the method returns
            // here.
            if (why.indexOf("Logon") >= 0) {
                emptyMsg.eventCode = MonitorMessage.LOGON_ERROR;
                monitor.handle(emptyMsg.toMessage(), this, monitor.name, monitor.name);
                return;
            }
            else {
                emptyMsg.eventCode = MonitorMessage.CONNECTION_DOWN;
                monitor.handle(emptyMsg.toMessage(), this, monitor.name, monitor.name);
            }
        }
        else {
            // Try to return error if not using monitor
            if (sendReqHandler != null) {
                ServiceException e = getServiceEx("connection down");
                sendReqHandler.onError("Connection Down", e);
            }
        }
        
        if (sendReqTimer != null) { // kill timer, it is no longer needed
            try {
                sendReqTimer.terminate();
            }
            catch (Exception e) {
            } // ignore and set to null
        }
        sendReqHandler = null;
        downloadQueueTable = null;
        if (callPending) {
            callRecQueue = null;
            callConxErr = true;
            // Wait for callWaiting to be set (see call method),
            // then notify (it'll see the conx error and throw exception)
            while (callWaiting == false) {
                try {
                    Thread.sleep(10);
                }
                catch (Exception e) {
                }
            }
            synchronized (this) {
                notify();
            }
        }
    }

    /**
     * Received message data, do the required processing.
     * This method does conversion of host data into application format and
     * invokes a handler, if defined.
     */
    public void MessageReady(byte[] data, int len) {
        int hdrLen = 0;
        // The handler is captured on entry because timerPop and ConnectionDown may clear
        // sendReqHandler while this message is being processed.
        Handler h = sendReqHandler;
        boolean firstMsg = false;
        boolean isALCMsg = false;

        diagOut(Level.DEBUG, "Got " + len + " byte message");

        // Cancel this request interval timer, if applicable
		Subscription subscription;
        // An ALC user message is recognised by type byte 0x03 and ':' at offset 4. Such messages
        // never stop the sendRequest timer.
        if (data[0] == WsrvConn.SockNonVectr && data[4] == ':') {
            isALCMsg = true; // ALC UMSG
        }
        else if (sendReqTimer != null && (data[1] & WsrvConn.SockLIS) == WsrvConn.SockLIS) { // ENF set
            try {
                sendReqTimer.terminate();
            }
            catch (Exception e) {
            }
        }

        // Process VECTR or S3VR message (strip header if needed)
        if ((data[0] == WsrvConn.SockData || data[0] == WsrvConn.SockData2) && ((data[1] & WsrvConn.SockFIS) == WsrvConn.SockFIS)
            && (len > WsrvConn.Section3Size && stripSec3Header)) {
            hdrLen += WsrvConn.Section3Size;
        }
        // Reject invalid messages, header data is invalid
        if (data[0] == WsrvConn.SockNonVectr) { // ALC
            if (len < 7) {
                diagDump(Level.WARN, "Discarding invalid ALC msg of " + len + " bytes", data, len);
                messageDiscarded(len);
                return;
            }
        }
        else { // VECTR or VECFULL
            // A VECTR message needs at least 4 bytes after any skipped header. With a 32-byte
            // header stripped, that means 36 bytes.
            if (len < (hdrLen + 4)) {
                diagDump(Level.WARN, "Discarding invalid VECTR msg of " + len + " bytes", data, len);
                messageDiscarded(len);
                return;
            }
        }

        Message m;

        if (callPending) { // is there a call() in progress?
            if (isALCMsg == true) { // call does not handle ALC UMSGs
                diagDump(Level.WARN, "Discarding ALC UMSG, call pending", data, len);
                messageDiscarded(len);
                return;
            }
            // The first record of a call() reply starts a new queue. Later records are added to it
            // until ENF completes it.
            if (callRecQueue == null) { // fetch is starting
                callRecQueue = new RecordQueue();
                firstMsg = true;
            }
            else {
                // Once the reply is complete, further records are dropped until call() returns and
                // clears callRecQueue.
                if (callRecQueue.complete()) {
                    diagDump(Level.WARN, "Discarding msg of " + len + " bytes, call completed/return pending", data, len);
                    messageDiscarded(len);
                    return;
                }
            }
            m = formatOutput(data, len, hdrLen, firstMsg, true, sendReqType);
            if (m == null) { // queued, but not complete
                return;
            }
            callReplyMsg = m;
            // The reply is ready, but call() may not have reached wait() yet. Spinning until
            // callWaiting is set makes sure the notify() below reaches a waiting thread. Otherwise
            // the notify would be lost and call() would report a timeout although the reply
            // arrived.
            while (callWaiting == false) {
                try {
                    Thread.sleep(10);
                }
                catch (Exception e) {
                }
            }
            synchronized (this) {
                notify(); // wake 'em up
            }
        }
        else { // no call() in progress, check for subscriptions or outstanding sendRequest
            String sType;
            if (h != null && !isALCMsg) { // a previous sendRequest is pending
                sType = getResponseType(data);
                diagOut(Level.DEBUG, "Found response type " + sType + " for sendReq type " + sendReqType);
            }
            else { // no defined request, see if we have a receive subscription
                subscription = getSub(data, isALCMsg);
                if (subscription == null) { // no match on subscription
                    if (isALCMsg) {
                        diagDump(Level.WARN, "Discarding ALC UMSG, no subscription found for ALC data", data, len);
                        messageDiscarded(len);
                    }
                    else {
                        diagDump(Level.WARN, "Discarding msg of " + len + " bytes, no msg handler defined for "
                            + (data[0] == WsrvConn.SockNonVectr ? "ALC" : (data[0] == WsrvConn.SockData2 ? "VECTRFULL" : "VECTR")) + " data" ,data, len);
                        messageDiscarded(len);
                    }
                    return;
                }
                h = subscription.handler; // overwrite the handler
                sType = subscription.name;
                diagOut(Level.DEBUG, "Found matching sub type " + sType + " for msg");
            }
            m = formatOutput(data, len, hdrLen, true, assembleRecords, sType);
            if (m == null) { // queued, but not complete
                return;
            }
            if (logTraffic == true) {
                diagDump(Level.DEBUG, "Returning " + m.length() + " byte " + sType + " msg to handler",
                    m.getData(), m.length());
            }
            if (threadedHandler == false) {
                h.handle(m, this, sType, sType);
            }
            else {
                new HandlerThread(h, this, m, sType, sType).start();
            }
            // Clean up sendPending info if needed
            if ((data[1] & WsrvConn.SockLIS) == WsrvConn.SockLIS) { // ENF set
                sendReqHandler = null;
            }
        }
    }

    /**
     * Timer callback method.
     */
    public void timerPop(Timer tmr) {
        diagOut(Level.WARN, "sendRequest timed out");
        // The handler is given the request type and the timeout in milliseconds. Clearing it
        // allows the next request.
        if (sendReqHandler != null) {
            sendReqHandler.onTimeout(sendReqType, replyTimeout);
            sendReqHandler = null;
        }
    }

    /**
     * Utility methods
     */
    protected Message formatOutput(byte[] data, int len, int hdrLen, boolean first, boolean qRecords, String type) {

        Message m;
        RecordQueue queue = null;
        Short fileKey = null;
        String hexFileKey = null;

        // While a call() is in progress, every record is queued for that call and not for a file
        // download.
        if (callRecQueue != null) {
            queue = callRecQueue;
        }
        if (data[0] == WsrvConn.SockNonVectr) { // ALC
            ALCMessage msg = new ALCMessage();
            // Add msg 'sequence' to indicate first/last message of group
            if (first == true) {
                msg.recordSeq = ALCMessage.RECORDSEQ_FIS;
            }
            else {
                msg.recordSeq &= ~ALCMessage.RECORDSEQ_FIS;
            }
            m = msg.formatHostOutput(data, len, (queue != null), type);
        }
        else if (data[0] == WsrvConn.SockData2) { // VECTRFULL
            VecFullMessage msg = new VecFullMessage();
            m = msg.formatHostOutput(data, len, hdrLen, qRecords, type);

            // Downloads outside call() are assembled per file. The key is the file number read in
            // Intel byte order. For example, a key of -2 is logged as file #FFFE.
            if (qRecords == true && queue == null) {
                fileKey = new Short(msg.getIntelShort(msg.fileNum, 0)); // use as
                // key
                hexFileKey = Integer.toHexString(fileKey.intValue() & 0xffff).toUpperCase();
                if (downloadQueueTable == null) {
                    downloadQueueTable = new Hashtable();
                }
                else { // see if we already have a q started for this file
                    queue = (RecordQueue) downloadQueueTable.get(fileKey);
                }
                if (queue == null) { // new queue for this file
                    diagOut(Level.DEBUG, "Creating queue for file #" + hexFileKey);
                    queue = new RecordQueue(type);
                    downloadQueueTable.put(fileKey, queue);
                }
            }
        }
        else { // VECTR
            VecMessage msg = new VecMessage();
            m = msg.formatHostOutput(data, len, hdrLen, (queue != null), type);
        }

        // Queue record if needed by process (from call or for file download)
        if (queue != null) {
            // For non-ALC data, a record with the first-record bit set is a repeated first record
            // when the queue already holds records. It is discarded so the assembled file is not
            // duplicated.
            if (data[0] != WsrvConn.SockNonVectr && queue.count > 0 && ((data[1] & WsrvConn.SockFIS) == WsrvConn.SockFIS)) { // already had first message
                diagDump(Level.WARN, "Discarding dupe first record, queue exists", data, len);
                messageDiscarded(len);
                return null;
            }
            queue.addRecord(m);
            if (fileKey != null) {
                diagOut(Level.DEBUG, "Queued record " + queue.count
                    + " for file #" + hexFileKey);
            }
            else {
                diagOut(Level.DEBUG, "Queued record " + queue.count
                    + " for call()");
            }

            // On ENF the queued records are combined into one message. The file's queue is removed
            // so a later download of the same file starts fresh. The call() queue is cleared by
            // call() itself.
            if ((data[1] & WsrvConn.SockLIS) == WsrvConn.SockLIS) { // ENF set
                // Fetch the completed single message for the queued records
                m = queue.getFile();
                // Remove the completed queue from cache
                if (fileKey != null) {
                    downloadQueueTable.remove(fileKey);
                }
            }
            else { // more to come...
                return null;
            }
        }
        return m;
    }

    protected synchronized int getNextId() {
        // Ids start at 1 and are shared by subscriptions and the monitor.
        return ++nextId;
    }

    protected Subscription getSub(byte[] data, boolean isAlcUserMsg) {
        Subscription sub;

        if (subTable == null) { // No subs defined
            return null;
        }
        // DEMANDCODE subscriptions receive ALC data but never ALC user messages. Those, and ALC
        // data with no DEMANDCODE subscriber, go to an "ALC" subscription.
        if (data[0] == WsrvConn.SockNonVectr) { // ALC... check for subject
            if (((sub = (Subscription) subTable.get("DEMANDCODE")) != null)
                && (isAlcUserMsg == false))
            {
                return sub; // demandcode subscription
            }
            else if ((sub = (Subscription) subTable.get("ALC")) != null) {
                return sub; // try name for ALC mtype
            }
        }
        else if (data[0] == WsrvConn.SockData2) { // VECTRFULL
            // The specific name from the header (a user message or demand code type) wins over the
            // generic VECTRFULL subscription.
            String s = getResponseType(data);
            if ((sub = (Subscription) subTable.get(s)) != null) {
                return sub; // try by name from hdr
            }
            else if ((sub = (Subscription) subTable.get("VECTRFULL")) != null) {
                return sub; // try name for VECTRFULL mtype
            }
        }
        else { // VECTR
            if ((sub = (Subscription) subTable.get("VECTR")) != null) {
                return sub; // try name for VECTR mtype
            }
        }
        // Couldn't find match
        return null;
    }

    protected String getResponseType(byte[] data) {
        String sType;
        if (data[0] == WsrvConn.SockNonVectr) { // ALC... see if we specified DEMANDCODE
            // An ALC reply is reported as DEMANDCODE only while a DEMANDCODE sendRequest is
            // pending.
            if (sendReqHandler != null && sendReqType.equals("DEMANDCODE")) {
                sType = "DEMANDCODE";
            }
            else {
                sType = "ALC";
            }
        }
        else if (data[0] == WsrvConn.SockData) { // VECTR
            sType = "VECTR";
        }
        else { // VECTRFULL... see if we can determine from type specified
            if (sendReqHandler != null
                && (sendReqType.equals("VECTRFULL") || sendReqType
                .equals("VECTR")))
            {
                sType = "VECTRFULL";
            }
            else {
                VecFullMessage user = new VecFullMessage(new Message(data));
                // Nothing specified, see if we can map it to one of the defined
                // User_Msg entries
                if (userMsgTable != null) {
                    for (Enumeration names = userMsgTable.keys(); names
                        .hasMoreElements();)
                    {
                        String name = (String) names.nextElement();
                        VecFullMessage msg = (VecFullMessage) userMsgTable
                            .get(name);
                        // Message matches if each defined field in the
                        // user_msg matches (-1 means not defined)
                        if ((msg.V6 == -1
                            || msg.receiveV6 == -1
                            || msg.V6 == user.V6 || msg.receiveV6 == user.V6)
                            && (msg.V7 == -1
                                || msg.receiveV7 == -1
                                || msg.V7 == user.V7 || msg.receiveV7 == user.V7)
                            && (msg.V8 == -1
                                || msg.receiveV8 == -1
                                || msg.V8 == user.V8 || msg.receiveV8 == user.V8))
                        {
                            return name;
                        }
                    }
                }
                // Still nothing, see if we can determine the response from the
                // header
                if (user.hasSec3Hdr) {
                    if (user.sec3_orig_V6 == 0x4 && user.sec3_orig_V7 == 0x2) {
                        sType = "DEMANDCODEALL";
                    }
                    else if (user.sec3_orig_V6 == 0x11
                        && user.sec3_orig_V7 == 0x2
                        && user.sec3_orig_V8 == 0)
                    {
                        // Roll/offload and Nmr/Cms replies share the same
                        // original header; the sec3 RC fields tell them apart.
                        if (user.sec3_RC_V6 == 0x2e && user.sec3_RC_V7 == 0x1
                            && user.sec3_RC_V8 == 0x1)
                        {
                            sType = "DEMANDCODECMS"; // Nmr/Cms reply
                        }
                        else {
                            sType = "DEMANDCODEROF"; // roll/offload reply
                        }
                    }
                    else {
                        // Unrecognized original header, treat as VECTRFULL
                        sType = "VECTRFULL";
                    }
                }
                else {
                    // See if this is the next record in a queue of recs... fake
                    // it
                    if (downloadQueueTable != null) {
                        // A continuation record has no section 3 header. It takes the response
                        // type of the open download queue for the same file number.
                        Short fkey = new Short(user.getIntelShort(
                            user.fileNum, 0));
                        RecordQueue queue = (RecordQueue) downloadQueueTable
                            .get(fkey);
                        if (queue != null) {
                            return queue.responseType;
                        }
                    }
                    sType = "VECTRFULL"; // look for sub with that name
                }
            }
        }
        return sType;
    }

    protected VecFullMessage getUserMsg(String name) {
        String lname;
        VecFullMessage msg = null;

        // See if this message has already been defined
        if (userMsgTable == null) {
            userMsgTable = new Hashtable();
        }
        else {
            // Definitions are parsed once and then cached. A name with no matching properties is
            // not cached, so every lookup for it rescans the properties.
            msg = (VecFullMessage) userMsgTable.get(name);
            if (msg != null) {
                return msg;
            }
        }
        // Messages are defined in props with structure: "name.Vnn"
        // e.g.- "Login.V6"
        for (Enumeration keys = props.propertyNames(); keys.hasMoreElements();)
        {

            String pname = (String) keys.nextElement();

            int dot;
            if ((dot = pname.indexOf(".")) != -1) {

                // Does this prop match 'name'?
                if (pname.substring(0, dot).equals(name)) {

                    // Isolate and create prop element for value setting
                    lname = pname.substring(dot + 1, pname.length());
                    lname = lname.toUpperCase();
                    if (msg == null) { // first entry for name, create message
                        msg = new VecFullMessage(true);
                    }
                    try {
                        msg.setValue(lname, props.getProperty(pname));
                    }
                    catch (Exception e) {
                        // A property value that setValue rejects is logged and skipped. The rest
                        // of the message definition is still used.
                        diagOut(Level.WARN, "Invalid msg property '" + pname + "' found in beanpolicy, ignoring");
                    }
                }
            }
        }
        if (msg != null) {
            userMsgTable.put(name, msg);
        }
        return msg;
    }

    /**
     * Properties methods
     */
    public void setLogTraffic(boolean logData) {
        this.logTraffic = logData;
    }

    protected void finalize() {
        destroy();
    }

    protected void diagOut(Level lvl, String msg) {
        logger.log(lvl,"TPFService " + threadId + "(" + (session != null ? session.getName() : "") + ")::" + msg);
    }

    protected void diagDump(Level lvl, String msg, byte[] p, int len) {
        logger.log(lvl,"TPFService " + threadId + "(" + (session != null ? session.getName() : "") + ")::" + msg + ":\n" +
            diag.formatDump(p, len));
    }

    protected ServiceException getServiceEx(String msg) {
        // Exception texts carry the current workstation name, which is empty before ConnectionUp.
        return new ServiceException("TPFService(" + wsine + ")::" + msg);
    }
}
