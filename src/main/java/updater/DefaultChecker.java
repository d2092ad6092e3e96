/*
 * Blocking UpdateChecker built on HttpURLConnection. Each outcome ends in exactly one call:
 * setInfo with the body on HTTP 200, or setError with a status or I/O error. The connection is
 * always closed afterwards.
 */
package updater;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.valsavel.utils.update.UpdateError;

/**
 * 默认的查询：postData 为 null 时 GET，否则 POST postData；200 时把响应原文交给 callback
 */
public class DefaultChecker implements UpdateChecker {

    /**
     * Read on every check, so changing it switches later checks between GET and POST.
     */
    public byte[] postData;

    public DefaultChecker(byte[] postData) {
        this.postData = postData;
    }

    @Override
    public void check(UpdateCallback callback, String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept", "application/json");
            if (postData != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // The body is written and the stream closed before getResponseCode, which then
                // sends the request and reads the status.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(postData);
                }
            }
            // Any status other than 200, including redirects that were not followed and 204,
            // counts as a failure.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                callback.setInfo(UpdateUtils.readStream(connection.getInputStream()));
            } else {
                callback.setError(new UpdateError(UpdateError.CHECK_HTTP_STATUS));
            }
        } catch (IOException e) {
            callback.setError(new UpdateError(UpdateError.CHECK_NETWORK_IO));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
