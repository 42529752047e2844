/*
 * Exposes static entry points that native DNS code calls to create, query, send through and
 * dispose of encrypted DNS links, and passes link state changes and replies back to native
 * function pointers. linkCreate builds a DoT or DoH link around a ClientLinkCallback that holds
 * the native context and callback pointers, and keeps it in a shared set until linkDispose removes
 * it. Native code stores a JNI global reference on each link via linkSetJNIGlobalRef, and every
 * callback passes that value back rather than the Java object. Separately, dnsReplyLog parses
 * textual query logs and, once a context is set, sends package-local broadcasts for blocked
 * domains and resolve timing.
 */
package mobi.zennorex.secdns;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.socks.library.KLog;

import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import mobi.zennorex.secdns.dns.DNSMessageQuestion;
import mobi.zennorex.secdns.dns.DNSQueryLog;

// Bridge between the Java network links (DoT over SSL sockets, DoH over okhttp)
// and the native DNS code, which calls in here and receives callbacks.
public final class ClientLinkProvider {

    /**
     * Link type codes passed by native code to linkCreate; any other value creates no link, and
     * null is returned.
     */
    static final int kBMSSecDNSClientLinkTypeDoT = 1;
    static final int kBMSSecDNSClientLinkTypeDoH = 2;

    /**
     * State codes shared with native code and passed as state_new and state_prev in state
     * callbacks.
     */
    static final int kBMSSecDNSClientLinkStateDisconnected = 0;
    static final int kBMSSecDNSClientLinkStateConnecting   = 1;
    static final int kBMSSecDNSClientLinkStateConnected    = 2;
    static final int kBMSSecDNSClientLinkStateBusy         = 3;

    // --------------------------------------------------------------------------------
    static native void invokeStateCallback(long stateCallbackPtr, long link, long cookie, int state_new, int state_prev);

    /**
     * Implemented natively; each is called with the stored function pointer, the link's JNI global
     * reference and the callback context kept in ClientLinkCallback.
     */
    static native void invokeReplyCallback(long replyCallbackPtr, long link, long cookie, byte[] reply, int replyLength);

    /**
     * Holds each successfully created link until linkDispose removes it.
     */
    private final HashSet<ClientLink> links;
    static final ClientLinkProvider sharedInstance = new ClientLinkProvider();

    private ClientLinkProvider() {
        links = new HashSet<>();
    }

    // Values for 'type' are given above with kBMSSecDNSClientLinkType*.
    public static Object linkCreate(int type, String hostname, int port, long callbackContextPtr,
                                    long stateCallbackPtr, long replyCallbackPtr) {
        ClientLinkCallback callback = new ClientLinkCallback(callbackContextPtr, stateCallbackPtr, replyCallbackPtr);

        ClientLink link = null;
        // A constructor exception, such as a malformed DoH URL, is logged and leaves link null, so
        // nothing is stored and the caller gets null.
        try {
            switch (type) {
                case kBMSSecDNSClientLinkTypeDoT: link = new DoTClientLink(hostname, port, callback); break;
                case kBMSSecDNSClientLinkTypeDoH: link = new DoHClientLink(hostname, port, callback); break;
            }
        } catch (Throwable ex) {
            Logger.getLogger(ClientLinkProvider.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (link != null) {
            sharedInstance.links.add(link);
        }

        // which is non-null iff creation was successful
        return link;
    }

    /**
     * Until this runs, jniGlobalRef stays 0 and any callback passes 0 as the link; a DoT link
     * starts its connect thread in its constructor, so its first state callback can come before
     * this call.
     */
    public static void linkSetJNIGlobalRef(Object link, long jniGlobalRef) {
        ((ClientLink)link).jniGlobalRef = jniGlobalRef;
    }

    /**
     * Marks the link disposed first, which silences later state and reply callbacks, then drops it
     * from the shared set; a DoT reader thread ends when it sees the flag or when its read times
     * out.
     */
    public static void linkDispose(Object link) {
        ClientLink clientLink = (ClientLink)link;
        clientLink.dispose();
        sharedInstance.links.remove(clientLink);
    }

    public static int linkGetState(Object link) {
        return ((ClientLink)link).getState();
    }

    /**
     * Returns the byte count the link reports as sent, excluding any DoT length prefix, or -1 on
     * error.
     */
    public static int linkSendRequest(Object link, byte[] request) {
        return ((ClientLink)link).sendRequest(request);
    }

    /**
     * Android context used only for broadcasts; while it is null, dnsReplyLog still logs but sends
     * nothing.
     */
    private static Context mContext = null;

    public static void SetContext(Context context) {
        mContext = context;
    }

    /**
     * Acts only when the first question has a name containing a dot, so empty logs and
     * single-label or root queries are skipped. For example, a blocked query for example.com is
     * logged, broadcast as a malicious-network event with the name in the extra "ip", then
     * reported with its resolving time.
     */
    public static void dnsReplyLog(String log) {
        if (!TextUtils.isEmpty(log)) {
            DNSQueryLog dnsQueryLog = new DNSQueryLog(log);
            if (!dnsQueryLog.getQuestions().isEmpty()) {
                DNSMessageQuestion msgQuestion = dnsQueryLog.getQuestions().get(0);
                if (null != msgQuestion) {
                    String domain = msgQuestion.getQName();
                    if (!TextUtils.isEmpty(domain) && domain.contains(".")) {
                        KLog.d(log);

                        if (dnsQueryLog.getBlocked()) {
                            if (null != mContext) {
                                Intent intent = new Intent();
                                intent.setAction("com.belbefen.poseidon.malicious_network");
                                // setPackage limits delivery to receivers in this app's own
                                // package.
                                intent.setPackage(mContext.getPackageName());
                                intent.putExtra("ip", domain);
                                mContext.sendBroadcast(intent);
                            }
                        }

                        SendDNSPerformanceBroadcast(dnsQueryLog);
                    }
                }
            }
        }
    }

    /**
     * Reads the first question again, so the question list must be non-empty; dnsReplyLog checks
     * this before calling.
     */
    private static void SendDNSPerformanceBroadcast(DNSQueryLog dnsQueryLog) {
        if (null == mContext) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("dns_performance");
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("resolve_time", dnsQueryLog.getResolvingTime());
        intent.putExtra("domain", dnsQueryLog.getQuestions().get(0).getQName());
        mContext.sendBroadcast(intent);
    }

    /**
     * Logs native lines as they are, without the filtering that dnsReplyLog applies.
     */
    public static void logEntry(String log) {
        KLog.d(log);
    }

    // --------------------------------------------------------------------------------
    static class ClientLinkCallback {
        /**
         * Native pointers captured at link creation; a zero state or reply pointer disables that
         * callback.
         */
        private long _callbackContextPtr = 0;
        private long _stateCallbackPtr   = 0;
        private long _replyCallbackPtr   = 0;

        ClientLinkCallback(long callbackContextPtr, long stateCallbackPtr, long replyCallbackPtr) {
            _callbackContextPtr = callbackContextPtr;
            _stateCallbackPtr = stateCallbackPtr;
            _replyCallbackPtr = replyCallbackPtr;
        }

        void stateCallback(ClientLink link, int state_new, int state_prev) {
            if (0 == _stateCallbackPtr) { return; }
            ClientLinkProvider.invokeStateCallback(_stateCallbackPtr, link.jniGlobalRef,
                    _callbackContextPtr, state_new, state_prev);
        }

        void replyCallback(ClientLink link, byte[] reply, int replyLength) {
            if (0 == _replyCallbackPtr) { return; }
            ClientLinkProvider.invokeReplyCallback(_replyCallbackPtr, link.jniGlobalRef,
                    _callbackContextPtr, reply, replyLength);
        }
    }


    /**
     * Base for transport links; subclasses change _state through setState so native code hears of
     * each real change.
     */
    abstract static class ClientLink {

        protected String _hostName = null;
        protected int _port = 0;
        /**
         * Starts as Connecting; DoH sets Connected directly in its constructor without a callback,
         * while DoT moves through setState from its thread.
         */
        protected int _state = ClientLinkProvider.kBMSSecDNSClientLinkStateConnecting;
        protected boolean _disposed = false;
        protected ClientLinkCallback _callback;
        /**
         * Native global reference handed back in callbacks; set by linkSetJNIGlobalRef.
         */
        long jniGlobalRef = 0;

        ClientLink(String hostName, int port, ClientLinkCallback callback) {
            _hostName = hostName;
            _port = port;
            _callback = callback;
        }

        /**
         * Identical states are ignored; after dispose the state still changes but native code is
         * not told, so a DoT thread ending after linkDispose reports nothing.
         */
        protected void setState(int state_new) {
            int state_prev = _state;
            if (state_new == state_prev) { return; }
            _state = state_new;
            if (_disposed) { return; }
            _callback.stateCallback(this, this._state, state_prev);
        }

        int getState() {
            return this._state;
        }

        void dispose() {
            _disposed = true;
        }

        // returns number of bytes actually sent,
        // or -1 if an error occurred.
        abstract int sendRequest(byte[] request);
    }
}
