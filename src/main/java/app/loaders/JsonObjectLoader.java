/*
 * Fetches a response body as text and parses it as a single JSON object, with a disk-cache path
 * that parses stored text the same way. The charset chosen in setParams decodes the stream in
 * load. The unparsed text is held in a field, and save2Cache writes that field to the cache.
 */
package app.loaders;

import android.text.TextUtils;

import java.io.InputStream;

import org.json.JSONObject;
import org.xutils.cache.DiskCacheEntity;
import org.xutils.common.util.IOUtil;
import org.xutils.http.RequestParams;
import org.xutils.http.loader.Loader;
import org.xutils.http.request.UriRequest;

public class JsonObjectLoader extends Loader<JSONObject> {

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
	public JSONObject load(UriRequest request) throws Throwable {
		request.sendRequest();
		InputStream inputStream = request.getInputStream();

		// The field is assigned first, so save2Cache has the raw text even when JSONObject rejects
		// it.
		text = IOUtil.readStr(inputStream, charset);
		return new JSONObject(text);
	}

	@Override
	public JSONObject loadFromCache(DiskCacheEntity cacheEntity) throws Throwable {
		if (cacheEntity != null) {
			String text = cacheEntity.getTextContent();
			// Null or empty cached text skips parsing and falls through to the null result.
			if (!TextUtils.isEmpty(text)) {
				return new JSONObject(text);
			}
		}
		return null;
	}

	@Override
	public Loader<JSONObject> newInstance() {
		return new JsonObjectLoader();
	}

	@Override
	public void save2Cache(UriRequest request) {
		saveStringCache(request, text);
	}
}
