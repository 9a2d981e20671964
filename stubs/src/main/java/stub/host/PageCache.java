// Stand-in of the host platform: the page cache of one form view.
package stub.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final String pageId;
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Map<String, String> bigObjects = new ConcurrentHashMap<>();

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    private static void put(Map<String, String> map, String key, String value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    @Override
    public String get(String key) {
        return key == null ? null : values.get(key);
    }

    @Override
    public void put(String key, String value) {
        put(values, key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public String getBigObject(String key) {
        return key == null ? null : bigObjects.get(key);
    }

    @Override
    public void putBigObject(String key, String value) {
        put(bigObjects, key, value);
    }

    @Override
    public void removeBigObject(String key) {
        bigObjects.remove(key);
    }

    @Override
    public String getPageId() {
        return pageId;
    }
}
