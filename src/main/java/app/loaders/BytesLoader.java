/*
 * Loads an HTTP response body as a raw byte array for the xUtils request pipeline, and returns
 * cached bytes from the disk cache. load keeps the bytes it read in the public field, and
 * save2Cache writes that same field, so save2Cache only has data after load has run on the same
 * instance.
 */
package app.loaders;

import org.xutils.cache.DiskCacheEntity;
import org.xutils.common.util.IOUtil;
import org.xutils.http.loader.Loader;
import org.xutils.http.request.UriRequest;

public class BytesLoader extends Loader<byte[]> {

    public byte[] bytes;

    @Override
    public byte[] load(UriRequest request) throws Throwable {
        request.sendRequest();
        bytes = IOUtil.readBytes(request.getInputStream());
        return bytes;

    }

    @Override
    public byte[] loadFromCache(DiskCacheEntity cacheEntity) throws Throwable {
        if (cacheEntity != null) {
            byte[] result = cacheEntity.getBytesContent();
            // An empty byte array counts as a cache miss, the same as a missing entry, and the
            // method returns null.
            if (result != null && result.length > 0) {
                return result;
            }
        }
        return null;
    }

    @Override
    public Loader<byte[]> newInstance() {
        // The new loader starts with bytes set to null.
        return new BytesLoader();
    }

    @Override
    public void save2Cache(UriRequest request) {
        saveByteArrayCache(request, bytes);
    }
}
