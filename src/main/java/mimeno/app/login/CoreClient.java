/*
 * Forwards every event of a Java-WebSocket connection to one CoreClientListener. Each of the four
 * socket callbacks (open, text message, close, error) is passed on unchanged. The three
 * constructors differ only in what they hand to the WebSocketClient superclass: a URI alone, a URI
 * with a protocol draft, or a draft plus extra handshake headers and a connect timeout.
 */
package mimeno.app.login;

import java.net.URI;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

public class CoreClient extends WebSocketClient {

    /**
     * Every constructor sets this and nothing replaces it afterwards, so all events of one
     * connection reach the same listener.
     */
    private CoreClientListener mListener;

    public CoreClient( URI serverUri , CoreClientListener listener ) {

        super( serverUri );
        mListener = listener;
    }

    public CoreClient( URI serverUri , Draft protocolDraft, CoreClientListener listener ) {

        super( serverUri, protocolDraft);
        mListener = listener;
    }

    public CoreClient( URI serverUri , Draft draft , Map<String,String> headers , int connecttimeout,CoreClientListener listener ) {

        super( serverUri, draft, headers, connecttimeout);
        mListener = listener;
    }

    /**
     * Methods match the socket callbacks one to one. onDisconnect receives the close code, the
     * reason and the remote flag exactly as the socket reports them.
     */
    public interface CoreClientListener{
        void onConnect();
        void onMessage(String msg);
        void onDisconnect(int code,String reason, boolean remote);
        void onError(Exception e);
    }

    @Override
    public void onOpen( ServerHandshake handshakedata ) {

        mListener.onConnect();
    }

    @Override
    public void onMessage( String message ) {

        mListener.onMessage(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote ) {

        mListener.onDisconnect(code,reason,remote);
    }

    @Override
    public void onError( Exception ex ) {

        mListener.onError(ex);
    }

}
