/*
 * Reads an HTTP response as text and parses it into a JSON array, and rebuilds the array from
 * cached text. setParams picks the charset that load uses for decoding. load keeps the raw text in
 * a field, so save2Cache stores the text rather than the parsed array. loadFromCache returns null
 * when the entry is missing or its text is empty.
 */
package app.loaders;

import android.text.TextUtils;

import java.io.InputStream;

import org.json.JSONArray;
import org.xutils.cache.DiskCacheEntity;
import org.xutils.common.util.IOUtil;
import org.xutils.http.RequestParams;
import org.xutils.http.loader.Loader;
import org.xutils.http.request.UriRequest;

public class JsonArrayLoader extends Loader<JSONArray> {

    /**
     * This is the default, and setParams replaces it only with a non-empty charset from the
     * request params.
     */
    public String charset = "UTF-8";
    public String text = null;

    @Override
    public void setParams(RequestParams params) {
        if (params != null) {
            String charset = params.getCharset();
            if (!TextUtils.isEmpty(charset)) {
                this.charset = charset;
            }
        }
    }

    @Override
    public JSONArray load(UriRequest request) throws Throwable {
        request.sendRequest();
        InputStream inputStream = request.getInputStream();

        // The text is kept before parsing, so it is already set if the body is not a JSON array
        // and the constructor below throws JSONException out of load.
        text = IOUtil.readStr(inputStream, charset);
        return new JSONArray(text);
    }

    @Override
    public JSONArray loadFromCache(DiskCacheEntity cacheEntity) throws Throwable {
        if (cacheEntity != null) {
            String text = cacheEntity.getTextContent();
            if (!TextUtils.isEmpty(text)) {
                // Cached text that is not a valid JSON array throws here, not null.
                return new JSONArray(text);
            }
        }
        return null;
    }

    @Override
    public Loader<JSONArray> newInstance() {
        return new JsonArrayLoader();
    }

    @Override
    public void save2Cache(UriRequest request) {
        saveStringCache(request, text);
    }
}
