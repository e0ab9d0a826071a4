/*
 * Background task that, when getO365IsGraphOrFiles is true, PATCHes the contact keyed by params[0]
 * with a JSON body that sets personalNotes to a resource text stamped with the current date and
 * time. doInBackground returns the HTTP status as an Integer, or null when the setting is off or
 * any step throws. On 200 or 201 it reads the body, decompressing it if it is gzip-encoded, and
 * parses it as JSON only to check it. onPostExecute calls MossUtil.createContacts when the status
 * is 404.
 */
package mimeno.app.mossui;

import android.common.DateTimeUtility;
import android.common.StreamUtility;
import android.common.json.JsonWriter;
import android.common.threads.BOAsyncTask;
import android.content.Context;

import mimeno.app.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.mob.tools.network.HttpPatch;

import java.io.InputStream;

import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * params[0] must be a String contact key; an empty array or a non-String value throws inside the
 * try, and the method returns null, so no contact creation follows.
 */
public class UpdateMossContactTask extends BOAsyncTask<Object, Integer, Object> {

    /**
     * 30 * 1000 = 30000 ms, applied to both the connect timeout and the socket read timeout.
     */
    private static final int SOCKET_TIMEOUT = 30 * 1000;
    private static final AllowAllHostnameVerifier HOSTNAME_VERIFIER = new AllowAllHostnameVerifier();

    @Override
    protected Object doInBackground(Object... params) {
        try {
            Context context = CollaborationHeart.getAppContext();
            if (DirectoryConfiguration.getO365IsGraphOrFiles(context)) {
                String lookupKey = (String) params[0];
                String serviceUrl = DirectoryConfiguration.getDefaultMossService(context);
                // With service URL S and key "abc" the PATCH goes to S + "/me/contacts/abc".
                String url = serviceUrl + "/me/contacts/" + lookupKey;
                HttpPatch httpPatch = new HttpPatch(url);
                JsonWriter writer = new JsonWriter();
                writer.beginObject();
                // The personal_notes_content resource is formatted with the current date-time
                // string, so each run sends a different note.
                writer.name("personalNotes").value(CollaborationHeart.appContext.getString(R.string.personal_notes_content, DateTimeUtility.getDateTimeString(new Date())));
                writer.endObject();

                // writer.close() returns the finished text, shaped like {"personalNotes":"..."};
                // UTF-8 keeps any non-ASCII resource text intact in the body.
                StringEntity stringEntity = new StringEntity(writer.close(), "UTF-8");
                httpPatch.setEntity(stringEntity);

                HttpUriRequest request = httpPatch;
                request.addHeader("Authorization", "Bearer " + DirectoryConfiguration.getO365AccessToken(context));
                request.addHeader("Content-Type", "application/json");
                // Takes its parameters from a new default client, so the real client gets the
                // library defaults plus the two timeouts set next.
                HttpParams httpParams = new DefaultHttpClient().getParams();
                HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
                HttpConnectionParams.setConnectionTimeout(httpParams, SOCKET_TIMEOUT);

                SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                // Both "http" on 80 and "https" on 443 are registered, so the service URL may use
                // either scheme.
                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", sf, 443));
                SingleClientConnManager mgr = new SingleClientConnManager(httpParams, registry);
                DefaultHttpClient client = new DefaultHttpClient(mgr, httpParams);
                HttpResponse httpResponse = client.execute(request);

                int statusCode = httpResponse.getStatusLine().getStatusCode();
                // Only 200 and 201 have their body read; other codes, including 404, are returned
                // unread.
                if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_CREATED) {
                    InputStream instream = httpResponse.getEntity().getContent();
                    Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
                    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                        instream = new GZIPInputStream(instream);
                    }
                    String result = StreamUtility.readStream(instream);
                    instream.close();
                    // The parse only checks the body; a body that is not a JSON object throws, and
                    // the method then returns null instead of the status.
                    new JSONObject(result);
                }
                return statusCode;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Null means the setting was off or the request failed, so nothing is created. Only a 404
        // for the contact triggers createContacts; 200, 201 and other codes do nothing.
        if (result != null && (Integer) result == HttpStatus.SC_NOT_FOUND) {
            MossUtil.createContacts();
        }
    }

}
