package com.cynorix.mw.messaging.tpfimpl;

import com.cynorix.mw.exceptions.FeatureNotSupportedException;
import com.cynorix.mw.messaging.ConvContext;
import com.cynorix.mw.messaging.ConvKey;
import com.cynorix.mw.messaging.ConvService;
import com.cynorix.mw.messaging.Message;
import com.cynorix.mw.messaging.ServiceException;
import com.cynorix.mw.messaging.Transaction;

import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * TPFConvService is the TPF conversational messaging service implementation.  
 * 
 * All conversational messages sent to a TPF application will have VECTRACS Section 3 headers added 
 * or replaced by the TPFConvService using the conversational context passed to the call method.
 * All conversational messages received from a TPF application will have VECTRACS Section 3 headers
 * removed or replaced by the TPFConvService before the call method returns the reply message. The 
 * user can choose to have the Section 3 VECTRACS headers remain during the outbound send and inbound 
 * receive processing. 
 * Otherwise, the class properties and methods for this service are similar to the 
 * synchronous messaging service (TPFService) implementation.   
 * 
 * The conversation context is automatically added and stripped from messages or the calling 
 * application can elect to handle the messages directly through initialization properties.
 * 
 * Like the synchronous services, message sends to TPF or local middleware services  
 * are blocking messages.  The options for asynchronous messaging are not
 * supported through the TPFConvService interface, however; they are supported
 * by the TPF application itself (using simulation mode, gal's, applink, message groups,
 * etc.). 
 * 
 * This class should generally not be instantiated directly; instead, an interface 
 * reference should be requested from the messaging factory:
 * <blockquote>
 * <code>
 * ConvService service = (ConvService) 
 * MessagingFactory.getMessagingService(MessagingFactory.TPFCONV, "policyFile.txt");
 * </code>
 * </blockquote>
 * 
 * The documentation for this class contains high-level example code to illustrate how this
 * class might be used to access TPF services.  It does not include any code for the
 * correlation, security, or other code required to make a complete application.
 * The examples are a logical template and do not necessarily represent code that 
 * can be cut and pasted into an application.
 * 
 * <p>The following illustrates one method for creating and using the conversational 
 * services by application program code (using explicitly declared contexts):
 * <blockquote>
 * <code>
 * ConvKey key = new ConvKey();<br>
 * key.putSegment("c: CUID", "S12345");<br>
 * key.putSegment("c: PILA", "067");<br>
 * ConvContext context = service.createConvContext(key);<br>
 * try {<br>
 * &nbsp; . . .
 * for (int i = 0; i < transcount; i++) {<br>
 * &nbsp;  Message resp = service.call(serviceName, msg, context);<br>
 * &nbsp;  . . .  <font color=green>// conversation terminated by TPF app when last reply sent</font><br>
 * }<br>
 * . . .<br>
 * } finally {<br>
 * &nbsp;  service.destroyConvContext(context);<br>
 * ...<br>
 * </code>
 * </blockquote>
 * 
 * The following illustrates an alternate method for creating and using the conversational 
 * services by application program code (using implicit contexts):
 * <blockquote>
 * <code>
 * <font color=green>// Context set on initialization, terminated when last message sent</font><br>
 * . . .<br>
 * ConvService service = new TPFConvService();<br>
 * service.init(Properties); <font color=green>// "InitDefaultCtx=true"</font><br>
 * for (int i = 0; i < transcount; i++) {<br>
 * &nbsp;  Message resp = service.call(serviceName, msg);<br>
 * &nbsp;  . . .<br>
 * }<br>
 * . . .<br>
 * </code>
 * </blockquote>
 *  
 * 
 */
public class TPFConvService extends TPFService implements ConvService {

	/**
	 * In implicit mode currContext is the single default context. Every explicit-context method
	 * throws in that mode.
	 */
	TPFConvContext currContext;
	boolean implicitContext;
	static Logger logger;

	/**
	 * init for TPFConvService - calls TPFService.init.
	 * Determines the conversational context.
	 * InitDefaultCtx is true to use default context on all calls.
	 * 
	 * @param p the service properties
	 */
	public void init(Properties p) {
		// The logger must be set before diagOut runs. It is static, so every instance shares the
		// last assignment.
		logger = Logger.getLogger(TPFConvService.class);
		super.init(p);
		diagOut(Level.DEBUG, "Initializing TPFConvService");
		// A missing property gives Boolean.valueOf(null), which is false, so the service uses
		// explicit contexts.
		if (Boolean.valueOf(p.getProperty("InitDefaultCtx")).booleanValue()) {
			implicitContext = true;
			ConvKey ck = new ConvKey();
			String keyVal = p.getProperty("ConvKeySegments");
			if (keyVal != null) {
				// ConvKeySegments holds name=value pairs split on commas or spaces. Malformed
				// entries are logged and skipped, not fatal.
				StringTokenizer st = new StringTokenizer(keyVal, ", ");
				while (st.hasMoreTokens()) {
					StringTokenizer segTok = new StringTokenizer(st.nextToken(), "=");
					if (segTok.countTokens() != 2) 
						diagOut(Level.ERROR, "Error in policy file: defaultKeySegments");
					else 
						ck.putSegment(segTok.nextToken(), segTok.nextToken());
				}
			}
			// No session is opened here. call opens it on first use.
			currContext = new TPFConvContext(ck);
		}
		diagOut(Level.DEBUG, "Conversational Service initialized (SWRM 8 release)");
	}

	/**
	 * Terminates current conversation (if open), calls TPFService.destroy.
	 */
	public void destroy() {
		diagOut(Level.DEBUG, "Destroy called");
		// Only the implicit context is closed here. Explicit contexts are the caller's to close
		// through destroyConvContext.
		if (isActive() && implicitContext && currContext != null && currContext.isValid) {
			closeSession(currContext);
			currContext = null;
		}
		super.destroy();
	}

	/**
	 * Create a new conversational context.
	 * @param key The unique keys for the conversation.
	 * @return the newly created conversational context
	 * @throws ServiceException if an error occurs.
	 */
	public ConvContext createConvContext(ConvKey key) throws ServiceException {
		diagOut(Level.DEBUG, "Create conversation called w/key");
		if (implicitContext)
			throw getServiceEx("can't create context on implicit conversation");
		TPFConvContext ctx = new TPFConvContext(key);
		// The session is opened at once, so a down connection or a refused open fails here, not on
		// the first call.
		if (isActive()) {
			openSession(ctx);
			if (!ctx.isValid) throw getServiceEx("conversation creation failed: " + ctx.errorStr);
			return ctx;
		}
		else
			throw getServiceEx("connection down");
	}

	/**
	 * Create a new conversational context.
	 * @param contextStr Conversational Context represented as a String.
	 * @return the newly created conversational context
	 * @throws ServiceException if an error occurs.
	 */
	public ConvContext createConvContext(String contextStr) throws ServiceException {
		diagOut(Level.DEBUG, "Create conversation called w/string: " + contextStr);
		if (implicitContext)
			throw getServiceEx("can't create context on implicit conversation");
		// This rebuilds an already open conversation from its string form. It sends nothing to TPF
		// and does not check isActive. A bad string throws the unprefixed ServiceException from
		// setContextData.
		TPFConvContext ctx = new TPFConvContext(null);
		ctx.setContextData(contextStr);
		return ctx;
	}

	/**
	 * Set the conversation context.
	 * <p>
	 * Sets the current context to represent the specified conversational context. 
	 * If the context specified is not a valid open context, an exception is thrown. 
	 * Subsequent messages sent via <code>call(serviceName, msg)</code> should be sent using the current 
	 * context.
	 * 
	 * @param context The conversational context for sending conversational messages.
	 * @throws ServiceException if an error occurs.
	 */
	public void setConvContext(ConvContext context) throws ServiceException {
		diagOut(Level.DEBUG, "Set conversation called");
		if (implicitContext)
			throw getServiceEx("can't set context on implicit conversation");
		if (context == null) throw getServiceEx("null context passed on set");
		TPFConvContext ctx = (TPFConvContext) context;
		// The previous currContext is replaced without being closed.
		if (ctx.isValid) 
			currContext = ctx;
		else throw getServiceEx("invalid conversation");
		diagOut(Level.DEBUG, "Conversation set");
	}

	/**
	 * Get the current conversation.
	 * <p>
	 * Retrieves the current context. If there was no current context set, null is returned.
	 * <p>
	 * @return the current conversational context.
	 * @throws ServiceException if the service uses an implicit context.
	 */
	public ConvContext getConvContext() throws ServiceException {
		diagOut(Level.DEBUG, "Get conversation called");
		if (implicitContext)
			throw getServiceEx("can't get context on implicit conversation");
		return currContext;
	}

	/**
	 * Remove the conversation context.
	 * <p>
	 * Removes the current context and returns it.
	 * 
	 * @return the removed conversation context.
	 * @throws ServiceException if an error occurs
	 */
	public ConvContext clearConvContext() throws ServiceException {
		diagOut(Level.DEBUG, "Clear conversation called");
		if (implicitContext)
			throw getServiceEx("can't clear context on implicit conversation");
		// The session is not closed. The returned context stays usable through setConvContext or
		// destroyConvContext.
		TPFConvContext ctx = currContext;
		currContext = null;
		return ctx;
	}

	/**
	 * Destroys a conversation.
	 * <p>
	 * Destroys the specified conversation if the current state of the context is valid. 
	 * 
	 * @param context The conversation to destroy.
	 * @throws ServiceException if an error occurs when terminating the conversation.
	 */
	public void destroyConvContext(ConvContext context) throws ServiceException {
		diagOut(Level.DEBUG, "Destroy conversation called");
		if (implicitContext)
			throw getServiceEx("can't destroy context on implicit conversation");
		if (context == null) throw getServiceEx("null context passed on destroy");
		TPFConvContext ctx = (TPFConvContext) context; 
		// An already invalid context is treated as destroyed without sending anything.
		// closeSession always leaves isValid false and sets errorStr to "" only on success.
		if (isActive()) {
			if (ctx.isValid) {
				closeSession(ctx);
				if (!ctx.errorStr.equals("")) throw getServiceEx("conversation destroy failed: " + ctx.errorStr);
			}
			diagOut(Level.DEBUG, "Conversation destroyed");
		}
		else
			throw getServiceEx("connection down");
	}

	/**
	 * Send blocking message (overrides TPFService.call).
	 * 
	 * @param serviceName the name of the telecommunications service defined or registered
	 * with the middleware service.
	 * @param msg the message to send
	 * @return The reply message.
	 * @throws ServiceException if an error occurs.
	 */
	public Message call(String serviceName, Message msg) throws ServiceException {
		// The current context, implicit or set with setConvContext, is applied; with none the call
		// goes to TPFService.call unchanged. ALC and DEMANDCODE always go to the base class.
		if ((implicitContext || currContext != null) && 
			!serviceName.equals("ALC") && 
			!serviceName.equals("DEMANDCODE")) 
			return call(serviceName, msg, currContext);
		else // Handle local service calls via base class (ALC or demand code reply)
			return super.call(serviceName, msg); 
	}

	/**
	 * Send blocking message using explicit conversation context.
	 * <p>Valid serviceName's are:
	 * <list>
	 * <li>VECTRFULL (the calling program handles section 3)
	 * <li>DEMANDCODEALL (TPF returns no bitmap)
	 * <li>DEMANDCODEROF (bitmap set for RxH value of demand code)
	 * <li>DEMANDCODECMS (bitmap set for real-time CMS demand code)
	 * </list>
	 * All other serviceNames will be interpreted as user service names.
	 * 
	 * @param serviceName the name of the telecommunications service registered
	 * with the middleware service.
	 * @param msg the message to send
	 * @param context The conversational context for this message.
	 * @return The reply message.
	 * @throws ServiceException if an error occurs.
	 */
	public Message call(String serviceName, Message msg, ConvContext context) throws ServiceException {
		TPFConvContext ctx = (TPFConvContext) context;
		VecFullMessage vm;

		diagOut(Level.DEBUG, "call w/context(" + msg.length() + " byte " + serviceName + " msg)");
		// In implicit mode an invalid context is reopened with the same key. This also happens
		// after TPF has ended the conversation with a 0x3a/0x01/0x03 reply. In explicit mode it is
		// rejected.
		if (ctx == null) ctx = currContext;
		if (ctx == null || !implicitContext && !ctx.isValid) 
			throw getServiceEx("call with invalid context");
		
		// With an implicit context, open the session on first use
		if (implicitContext && !ctx.isValid) openSession(ctx);
		if (!ctx.isValid) throw getServiceEx("conversation creation failed: " + ctx.errorStr);

		VecFullMessage retMsg;
		if (serviceName.equals("VECTRFULL"))
			vm = new VecFullMessage(msg, true);
		else
		if (serviceName.equals("DEMANDCODEALL")) 
			vm = new VecFullMessage(msg.getData(), true, VecFullMessage.DEFAULT_SEC3_HDR);
		else
		if (serviceName.equals("DEMANDCODEROF")) 
			vm = new VecFullMessage(msg.getData(), true, VecFullMessage.ROF_SEC3_HDR);
		else
		if (serviceName.equals("DEMANDCODECMS")) 
			vm = new VecFullMessage(msg.getData(), true, VecFullMessage.CMS_SEC3_HDR);
		else
		if ((vm = getUserMsg(serviceName)) != null) 
			vm.setData(msg.getData());
		else throw getServiceEx("invalid subject name '" + serviceName + "'");

		// The context's section 3 fields overwrite the message's own, even for VECTRFULL.
		ctx.getContextData(vm);
		// Stripping is switched off so the base call returns the full section 3 header, which is
		// needed to test V6/V7/V8. The caller's setting is restored afterwards.
		boolean strip = stripSec3Header;
		stripSec3Header = false;
		Message reply;
		try {
			reply = super.call("VECTRFULL", vm.toMessage());
		} finally {
			stripSec3Header = strip;
		}
		retMsg = new VecFullMessage(reply, true);
		// 0x3a/0x01/0x03 means TPF has ended the conversation. The context is marked invalid
		// before the exception is thrown.
		if (retMsg.V6 == 0x3a && retMsg.V7 == 0x01 && retMsg.V8 == 0x03) {
			ctx.isValid = false;
			ctx.errorStr = retMsg.toString();
			diagOut(Level.WARN, "Invalid conversation response rcvd, conversation terminated: " + ctx.errorStr);
			throw getServiceEx("invalid conversation response rcvd: " + ctx.errorStr);
		}
		// The raw reply is kept only for VECTRFULL with stripping off. Otherwise its data is
		// replaced by retMsg.getData().
		if (!serviceName.equals("VECTRFULL") || stripSec3Header) 
			reply.setData(retMsg.getData());
		if (logTraffic)	diagDump(Level.DEBUG, "call w/context received reply, returning " + 
				reply.length() + " bytes", reply.getData(), reply.length());
		return reply;
	}

	/**
	 * Transactions are not offered on the conversational service.
	 */
	public Transaction getTransaction() {
		throw new FeatureNotSupportedException();
	}

	// Open a TPF session.  If successful, ctx.isValid is set to true.
	// Otherwise, context.isValid is set to false, errorStr is set to the contents of
	// the TPF server failure message.
	protected void openSession(TPFConvContext ctx) {
		diagOut(Level.DEBUG, "Opening conversation");
		// A key with segment CUID=S1 gives "open session,CUID:S1+". A key with only c: segments
		// gives "open session+".
		String keys = "open session" + ctx.getInitString() + "+";
		VecFullMessage vfm = new VecFullMessage(keys, true);
		// This is the same 0x3A/0x01/0x01 triple that setContextData requires on the reply.
		vfm.V6 = 0x3A;
		vfm.V7 = 0x01; 
		vfm.V8 = 0x01;
		vfm.blockType = VecFullMessage.VECTR_CHAR_BLOCK_ASCII_VIRTUAL;			
		vfm.statusType |= VecFullMessage.VECTR_SEC3_PRESENT;
		boolean strip = stripSec3Header;
		stripSec3Header = false;
		// The reply is parsed with stripping off so setContextData can read the section 3 fields
		// of the new conversation.
		try {
			ctx.setContextData(super.call("VECTRFULL", vfm.toMessage()));
		} finally {
			stripSec3Header = strip;
		}
		if (ctx.isValid) 
			diagOut(Level.INFO, "Conversation established");
		else
			diagOut(Level.WARN, "Conversation open failed: " + ctx.errorStr);
	}

	// Close a TPF session.
	// If successful, ctx.isValid is set to false, and errorStr is blank.
	// Otherwise, context.isValid is set to false, errorStr is set to the contents of
	// the TPF server failure message.
	protected void closeSession(TPFConvContext ctx) {
		diagOut(Level.DEBUG, "Closing conversation");
		// The close text carries only the c: segments, for example "close session,PILA:067+".
		String keys = "close session" + ctx.getCloseString() + "+";
		VecFullMessage vfm = new VecFullMessage(keys, true);
		// This must run before the header fields are set. It copies the conversation identifiers
		// into section 3 and adds the #DR prefix.
		ctx.getContextData(vfm);
		vfm.V6 = 0x3A;
		vfm.V7 = 0x01; 
		vfm.V8 = 0x02;
		vfm.blockType = VecFullMessage.VECTR_CHAR_BLOCK_ASCII_VIRTUAL;			
		vfm.statusType |= VecFullMessage.VECTR_SEC3_PRESENT;
		boolean strip = stripSec3Header;
		stripSec3Header = false;
		VecFullMessage retMsg;
		try {
			retMsg = new VecFullMessage(super.call("VECTRFULL", vfm.toMessage()), true);
		} finally {
			stripSec3Header = strip;
		}
		// Success is recognised only by the reply text "session closed" in any case. Any other
		// text becomes errorStr.
		if (retMsg.toString().toLowerCase().equals("session closed")) {
			ctx.errorStr = "";
			diagOut(Level.INFO, "Conversation terminated");
		}
		else {
			ctx.errorStr = retMsg.toString();
			diagOut(Level.WARN, "Conversation close failed: " + ctx.errorStr);
		}
		ctx.isValid = false;
	}

	// Append the conversational context information to the current diagnostic out stream
	protected void diagOut(Level l, String msg) {
		// The prefix is "TPFConvService <threadId>(<session>:<context>[-INVAL])::". "-INVAL" marks
		// a current context that is no longer valid.
		String prefix = "TPFConvService " + threadId + "(";
		if (session != null) prefix += session.getName();
		if (isActive() && currContext != null) {
			prefix += ":" + currContext.toString();
			if (!currContext.isValid) prefix += "-INVAL";
		}
		prefix += ")::";
		logger.log(l, prefix + msg);
	}

	// Append the conversational context information to the current diagnostic dump stream
	protected void diagDump(Level l, String msg, byte bytes[], int len) {
		String prefix = "TPFConvService " + threadId + "(";
		if (session != null) prefix += session.getName();
		if (isActive() && currContext != null) {
			prefix += ":" + currContext.toString();
			if (!currContext.isValid) prefix += "-INVAL";
		}
		prefix += ")::" + msg + ":\n";
		logger.log(l, prefix + diag.formatDump(bytes, len));
	}


	// Returns a ServiceException with a prefix that includes the wsine and context (if not null)
	protected ServiceException getServiceEx(String info) {
		// This prefix uses wsine instead of threadId and session, and it follows the same context
		// and -INVAL rules as diagOut.
		String prefix = "TPFConvService(" + wsine;
		if (isActive() && currContext != null) {
			prefix += ":" + currContext.toString();
			if (!currContext.isValid) prefix += "-INVAL";
		}
		prefix += ")::";
		return new ServiceException(prefix + info); 
	}
	
}
