/*
 * Reads an HTTP response body as a plain string in a configurable charset and caches that string.
 * load stores the decoded text in a field for save2Cache to write. Unlike the JSON loaders,
 * loadFromCache does not check for empty text.
 */
package app.loaders;

import android.text.TextUtils;

import java.io.InputStream;

import org.xutils.cache.DiskCacheEntity;
import org.xutils.common.util.IOUtil;
import org.xutils.http.RequestParams;
import org.xutils.http.loader.Loader;
import org.xutils.http.request.UriRequest;

public class StringLoader extends Loader<String> {

	public String charset = "UTF-8";
	public String text = null;

	@Override
	public void setParams(RequestParams params) {
		// A null params or an empty charset keeps the previous value, which is UTF-8 on a new
		// instance.
		if (params != null) {
			String charset = params.getCharset();
			if (!TextUtils.isEmpty(charset)) {
				this.charset = charset;
			}
		}
	}

	@Override
	public String load(UriRequest request) throws Throwable {
		request.sendRequest();
		InputStream inputStream = request.getInputStream();

		this.text = IOUtil.readStr(inputStream, charset);
		return this.text;
	}

	@Override
	public String loadFromCache(DiskCacheEntity cacheEntity) throws Throwable {
		if (cacheEntity != null) {
			// The cached text is returned exactly as stored, so an empty string comes back as a
			// hit rather than as null.
			return cacheEntity.getTextContent();
		}
		return null;
	}

	@Override
	public Loader<String> newInstance() {
		return new StringLoader();
	}

	@Override
	public void save2Cache(UriRequest request) {
		saveStringCache(request, text);
	}
}
