/*
 * Builds ComponentConfig entries from a JSON array string of component update settings, skipping
 * malformed input instead of failing. A single lazily created instance holds the config system
 * passed on the first getInstance call.
 */
package com.valdanor.almighty.client.update;

import com.valdanor.almighty.client.bean.ComponentConfig;
import com.valdanor.almighty.config.AlmightyConfigSystem;
import com.valdanor.almighty.util.StringUtils;
import com.valdanor.core.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComponentUpdateHelper {
    private static volatile ComponentUpdateHelper instance;
    private final AlmightyConfigSystem configSystem;

    private ComponentUpdateHelper(AlmightyConfigSystem configSystem) {
        this.configSystem = configSystem;
    }

    /**
     * Double-checked locking on the volatile field creates one instance; the config argument of
     * any later call is ignored.
     */
    public static ComponentUpdateHelper getInstance(AlmightyConfigSystem config) {
        if (null == instance) {
            synchronized (ComponentUpdateHelper.class) {
                if (null == instance) {
                    instance = new ComponentUpdateHelper(config);
                }
            }
        }
        return instance;
    }

    public List<ComponentConfig> parseComponentUpdates(String componentUpdateConfigStr) {
        if (StringUtils.isEmpty(componentUpdateConfigStr)) {
            return new ArrayList<>(0);
        }
        // Invalid JSON is only logged and leaves array null, which yields an empty list, just as
        // empty input does.
        JSONArray array = null;
        try {
            array = new JSONArray(componentUpdateConfigStr);
        } catch (JSONException e) {
            Logger.w("Almighty.AlmightyConfigHelper", "getComponentUpdateBeanList", e);
        }

        if (null == array || array.length() == 0) {
            return new ArrayList<>(0);
        }

        int length = array.length();
        List<ComponentConfig> list = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            // Non-object elements are skipped. optString gives "" and optLong gives 0 for missing
            // keys, so an entry without delay gets 0. Example: [{"id":"a","version":"1"}, 5,
            // {"id":"b"}] gives one ComponentConfig("a", "1", 0).
            JSONObject jsonObject = array.optJSONObject(i);
            if (null == jsonObject) {
                continue;
            }

            String id = jsonObject.optString("id");
            String version = jsonObject.optString("version");
            long delay = jsonObject.optLong("delay");
            // entries without an id or version are skipped
            if (StringUtils.isEmpty(id) || StringUtils.isEmpty(version)) {
                continue;
            }

            list.add(new ComponentConfig(id, version, delay));
        }
        return list;
    }
}
