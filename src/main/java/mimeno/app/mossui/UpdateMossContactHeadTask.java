/*
 * Background task that, when getO365IsGraphOrFiles is true, sets the photo of the contact keyed by
 * params[0] by sending a bundled drawable, encoded as JPEG, in an HTTP PATCH with a bearer token.
 * doInBackground returns the HTTP status as an Integer, or null when the setting is off or any
 * step throws. On 200 or 201 it reads the body, decompressing it if it is gzip-encoded, and parses
 * it as JSON only to check it. onPostExecute ignores the result.
 */
package mimeno.app.mossui;

import android.common.StreamUtility;

import android.common.threads.BOAsyncTask;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import mimeno.app.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.mob.tools.network.HttpPatch;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * params[0] must be a String contact key; an empty array or a non-String value throws inside the
 * try, and the method then returns null.
 */
public class UpdateMossContactHeadTask extends BOAsyncTask<Object, Integer, Object> {

    /**
     * 30 * 1000 = 30000 ms, used as both the connect timeout and the socket read timeout.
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
                // With service URL S and key "abc" the target is S +
                // "/me/contacts/abc/photo/$value"; the "$value" segment is literal Java text.
                String url = serviceUrl + "/me/contacts/" + lookupKey + "/photo/$value";
                HttpPatch httpPatch = new HttpPatch(url);
                Bitmap personHead = BitmapFactory.decodeResource(context.getResources(), R.drawable.xiaofei);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 100 is the top JPEG setting, and the whole image is held in memory as
                // the byte array sent as the body.
                personHead.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] byteEntity = baos.toByteArray();
                ByteArrayEntity byteArrayEntity = new ByteArrayEntity(byteEntity);
                httpPatch.setEntity(byteArrayEntity);

                HttpUriRequest request = httpPatch;
                request.addHeader("Authorization", "Bearer " + DirectoryConfiguration.getO365AccessToken(context));
                // The header names the JPEG type of the raw body bytes.
                request.addHeader("Content-Type", "image/jpeg");
                // Takes its parameters from a new default client, so the real client gets the
                // library defaults plus the two timeouts set next.
                HttpParams httpParams = new DefaultHttpClient().getParams();
                HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
                HttpConnectionParams.setConnectionTimeout(httpParams, SOCKET_TIMEOUT);

                // Only "https" on port 443 is registered, so a service URL with any other scheme
                // fails in execute and the task returns null.
                SchemeRegistry registry = new SchemeRegistry();
                SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
                socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                registry.register(new Scheme("https", socketFactory, 443));
                SingleClientConnManager mgr = new SingleClientConnManager(httpParams, registry);
                DefaultHttpClient client = new DefaultHttpClient(mgr, httpParams);
                HttpResponse httpResponse = client.execute(request);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                // Only 200 and 201 have their body read; every other status is returned without
                // reading the body.
                if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_CREATED) {
                    InputStream instream = httpResponse.getEntity().getContent();
                    Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
                    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                        instream = new GZIPInputStream(instream);
                    }
                    String result = StreamUtility.readStream(instream);
                    instream.close();
                    // The parsed object is discarded. A body that is not a JSON object throws, so
                    // the method returns null even after a successful upload.
                    new JSONObject(result);
                }
                return statusCode;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Does nothing with the result, so a failed upload shows nothing on screen.
     */
    @Override
    protected void onPostExecute(Object result) {

    }

}
