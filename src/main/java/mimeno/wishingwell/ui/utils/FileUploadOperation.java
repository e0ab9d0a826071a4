/*
 * Uploads one local file as a multipart/form-data POST and reports progress, the server-assigned
 * attachment id or a failure to a delegate. start() resolves the upload URL from the application
 * and the access token, then performUploadRequest writes the multipart header, streams the file in
 * 1024-byte chunks and writes the closing boundary. The public state field is 0 when idle, 1 when
 * running and 2 when cancelled. cancel() reports the failure itself, and every later delegate call
 * in the upload is guarded by state != 2, so a cancelled upload gets no second callback. The
 * delegate field must be set before start().
 */
package mimeno.wishingwell.ui.utils;

import android.common.Guid;
import android.common.StreamUtility;
import android.common.json.JsonUtility;
import android.common.log.Logger;
import android.content.Context;
import android.text.TextUtils;

import mimeno.wishingwell.ui.WishingWellApplication;

import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadOperation {

    /**
     * Volatile so that a cancel() from another thread is seen by the upload loop's per-chunk
     * check.
     */
    public volatile int state = 0;
    private Context mContext;

    public interface FileUploadOperationDelegate {
        void didFinishUploadingFile(FileUploadOperation operation, Guid id);
        void didFailedUploadingFile(FileUploadOperation operation);
        void didChangedUploadProgress(FileUploadOperation operation,float percent);
    }

    private FileInputStream stream;
    private long requestToken = 0;
    private long totalFileSize = 0;
    public FileUploadOperationDelegate delegate;
    private String uploadingFilePath;
    private String mimeType;
    private Guid wishId;
    private int estimatedSize = 0;

    public FileUploadOperation(Context context, Guid wishId,String filePath,String mimeType) {
        mContext = context;
        this.wishId = wishId;
        this.mimeType = mimeType;
        uploadingFilePath = filePath;
    }

    /**
     * Only a fresh operation (state 0) starts, and the upload runs synchronously on the calling
     * thread.
     */
    public void start() {
        if (state == 0) {
            state = 1;
            processUploadRequest();
        }
    }

    /**
     * The failure is reported before the input file is closed. The running upload loop sees state
     * 2 at its next chunk and returns without calling the delegate again.
     */
    public void cancel() {
        if (state == 1) {
            state = 2;
            if (requestToken != 0) {
            }
            delegate.didFailedUploadingFile(this);
            cleanup();
        }
    }

    /**
     * Closes the input file and clears the field; a close error is only logged.
     */
    private void cleanup() {
        try {
            if (stream != null) {
                stream.close();
                stream = null;
            }
        } catch (Exception e) {
            Logger.info("tmessages", e.toString());
        }
    }

    /**
     * Adopts finalSize only when an estimate is pending and the new size is non-zero, then
     * reissues the upload while requestToken is 0. performUploadRequest recomputes totalFileSize
     * from the file length anyway.
     */
    protected void checkNewDataAvailable(long finalSize) {
        if (estimatedSize != 0 && finalSize != 0) {
            estimatedSize = 0;
            totalFileSize = finalSize;
        }
        if(requestToken == 0) {
            processUploadRequest();
        }
    }

    /**
     * With an empty upload URL the method only logs an error and makes no delegate callback, so
     * the caller is not told of the failure.
     */
    private void processUploadRequest() {
        String uploadUrl = WishingWellApplication.getUploadAttachmentUrl(wishId, mimeType);
        if(!TextUtils.isEmpty(uploadUrl)) {
            performUploadRequest(uploadUrl, DirectoryConfiguration.getAccessToken(mContext));
        }else {
            Logger.error("upload file", "UploadAttachmentUrl is empty");
        }
    }

    /**
     * Builds the whole multipart body by hand. The bytes written below must match the
     * Content-Length sum computed first, so any change to a written piece has to be mirrored in
     * finalLen.
     */
    public void performUploadRequest(String url, String accessToken) {
        File cacheFile = new File(uploadingFilePath);
        totalFileSize = cacheFile.length();
        HttpURLConnection urlConnection = null;
        OutputStream dos = null;
        try {
            // A random UUID makes the boundary very unlikely to appear inside the file bytes.
            String boundaryValue = "--------------------------"+UUID.randomUUID().toString();
            String newLineValue = "\r\n";
            int endBytes = newLineValue.getBytes().length;
            int finalLen = 0;
            URL boundaryUrl = new URL(url);
            urlConnection = (HttpURLConnection) boundaryUrl.openConnection();
            // Chunked streaming sends the body in 10240-byte chunks without buffering the whole
            // file in memory.
            urlConnection.setChunkedStreamingMode(10240);
            urlConnection.setConnectTimeout(20000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundaryValue);
            urlConnection.setRequestProperty("AccessToken", accessToken);
            StringBuilder builder = new StringBuilder();
            builder.append(newLineValue);
            builder.append("--");
            builder.append(boundaryValue);
            builder.append(newLineValue);
            // The opening part is CRLF, "--", the boundary and CRLF; its byte length is the first
            // term of finalLen.
            finalLen += builder.toString().getBytes().length;
            String headerInfo = "Content-Disposition: form-data; name=\"attachmentFile\"; filename=\""+cacheFile.getName()+"\"";
            finalLen += headerInfo.getBytes().length + endBytes;
            String fileEndInfo = "Content-Type: application/octet-stream";
            // The 38-byte content-type line is followed by two CRLFs before the file bytes and one
            // CRLF after them, which is why endBytes appears three times here next to the file
            // length.
            finalLen += fileEndInfo.getBytes().length + endBytes+endBytes+totalFileSize + endBytes;
            StringBuilder endStringBuilder = new StringBuilder();
            endStringBuilder.append("--");
            endStringBuilder.append(boundaryValue);
            endStringBuilder.append("--");
            endStringBuilder.append(newLineValue);
            String endString = endStringBuilder.toString();
            // The closing delimiter is "--", the boundary, "--" and a CRLF, ending the only part
            // of the body.
            finalLen += endStringBuilder.toString().getBytes().length;
            urlConnection.setRequestProperty("Content-Length", String.valueOf(finalLen));
            dos = urlConnection.getOutputStream();
            // write file
            dos.write(( builder.toString()).getBytes());
            dos.write((headerInfo).getBytes());
            dos.write((newLineValue).getBytes());
            dos.write((fileEndInfo).getBytes());
            dos.write((newLineValue).getBytes());
            dos.write((newLineValue).getBytes());
            stream = new FileInputStream(cacheFile);
            byte[] data = new byte[1024];
            long total = 0;
            while (true) {
                // Checked before every read; a cancel returns at once, and the finally block
                // closes the request stream and disconnects.
                if (state == 2) {
                    return;
                }
                int read = stream.read(data);
                if (read == -1) {
                    break;
                }
                total += read;
                dos.write(data, 0, read);
                // Progress is an integer percentage passed as a float, e.g. 512 of 2048 bytes
                // gives 25.0. This differs from the 0–1 fraction used for downloads.
                delegate.didChangedUploadProgress(this, (int) (total * 100 / totalFileSize));
            }
            stream.close();
            dos.write((newLineValue).getBytes());
            dos.write((endString).getBytes());
            dos.flush();
            // Reading the response code is what completes the request after the body has been
            // flushed.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String response = StreamUtility.readStream(urlConnection.getInputStream());
                JSONObject respJsObject = new JSONObject(response);
                // The response must be a JSON object; its "AttachmentId" value becomes the id
                // passed to didFinishUploadingFile.
                Guid attachmentId = JsonUtility.optGuid(respJsObject, "AttachmentId");
                if (state != 2) {
                    delegate.didFinishUploadingFile(this, attachmentId);
                }
            } else {
                // A non-200 status is logged with the code and the request URL, then reported as a
                // failure unless the upload was cancelled.
                StringBuilder errorMsgBuilder = new StringBuilder();
                errorMsgBuilder.append("Upload image failed. ");
                errorMsgBuilder.append("The http response status code is ");
                errorMsgBuilder.append(responseCode);
                errorMsgBuilder.append(".");
                errorMsgBuilder.append(" The request url is ");
                errorMsgBuilder.append(url);
                Logger.error("HttpInvokeEngine", errorMsgBuilder.toString());
                if (state != 2) {
                    delegate.didFailedUploadingFile(this);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (state != 2) {
                delegate.didFailedUploadingFile(this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (state != 2) {
                delegate.didFailedUploadingFile(this);
            }
        } catch (IOException e) {
            Logger.error("UploadTaskLogAttachment", "Upload attachment failed", e);
            if (state != 2) {
                delegate.didFailedUploadingFile(this);
            }
        } finally {
            // Runs on every exit, including the cancellation return, so the connection is released
            // in all cases.
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
