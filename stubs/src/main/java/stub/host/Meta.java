// Stand-in of the host platform: the metadata, read from the classpath resource metadata.json
// ({"entities": {id: {"displayName", "fields": {name: type}, "entries": {key: {name: type}}}},
//   "forms": {id: {"entity", "controls": {key: type}}}}).
package stub.host;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.MainEntityType;

public final class Meta {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static JSONObject root;

    private Meta() {
    }

    private static synchronized JSONObject section(String name) {
        if (root == null) {
            try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata.json")) {
                root = in == null ? new JSONObject()
                        : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (Exception e) {
                throw new IllegalStateException("metadata.json: " + e.getMessage(), e);
            }
        }
        JSONObject s = root.getJSONObject(name);
        return s == null ? new JSONObject() : s;
    }

    /** The type of a metadata entity, null when the metadata has none. */
    public static MainEntityType entity(String name) {
        JSONObject e = name == null ? null : section("entities").getJSONObject(name);
        if (e == null) {
            return null;
        }
        return TYPES.computeIfAbsent(name, n -> {
            Map<String, Map<String, Object>> entries = new LinkedHashMap<>();
            JSONObject es = e.getJSONObject("entries");
            if (es != null) {
                es.keySet().forEach(k -> entries.put(k, es.getJSONObject(k)));
            }
            JSONObject fields = e.getJSONObject("fields");
            return new MainEntityType(n, e.getString("displayName"), fields == null ? new JSONObject() : fields, entries);
        });
    }

    /** A form: "entity" (may be absent) and "controls" (key -> control type); empty when unknown. */
    public static JSONObject form(String formId) {
        JSONObject f = section("forms").getJSONObject(formId);
        return f == null ? new JSONObject() : f;
    }
}
