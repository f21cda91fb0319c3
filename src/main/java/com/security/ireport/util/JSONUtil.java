package com.security.ireport.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.security.ireport.engine.exception.ParaException;
import com.security.ireport.model.vo.JsonValueItem;
import com.security.ireport.model.vo.JsonValueObj;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Report conditions between their JSON text, such as
 * [{"id":"reportType","valueList":[{"value":"0"}]}], and maps of condition id to condition.
 */
public final class JSONUtil {
    
    private static final Gson GSON = new Gson();
    
    private JSONUtil() {
    }
    
    /**
     * @return the conditions by id, in their order; empty for null or ""
     * @throws ParaException for text that is not such an array
     */
    public static Map<String, JsonValueObj> transformKeyValueObjMap(String conditionStr)
        throws ParaException {
        Map<String, JsonValueObj> map = new LinkedHashMap<String, JsonValueObj>();
        if (null == conditionStr || conditionStr.isEmpty()) {
            return map;
        }
        try {
            List<JsonValueObj> list = GSON.fromJson(conditionStr, new TypeToken<List<JsonValueObj>>() {
            }.getType());
            for (JsonValueObj obj : list) {
                if (null == obj.getId() || null == obj.getValueList()) {
                    throw new JsonParseException("a condition without id or valueList");
                }
                map.put(obj.getId(), obj);
            }
            return map;
        }
        catch (RuntimeException e) {
            throw new ParaException("invalid conditions: " + conditionStr, e);
        }
    }
    
    /**
     * @return true for null, "" or JSON text
     */
    public static boolean isValidJsonStr(String str) {
        if (null == str || str.isEmpty()) {
            return true;
        }
        try {
            GSON.getAdapter(JsonElement.class).fromJson(str);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
    
    /**
     * @return one condition per request parameter, holding all of its values
     */
    public static Map<String, JsonValueObj> createParaMap(Map<String, String[]> paramMap) {
        Map<String, JsonValueObj> map = new LinkedHashMap<String, JsonValueObj>();
        for (Map.Entry<String, String[]> entry : paramMap.entrySet()) {
            List<JsonValueItem> items = new ArrayList<JsonValueItem>();
            for (String value : entry.getValue()) {
                items.add(new JsonValueItem(value));
            }
            map.put(entry.getKey(), new JsonValueObj(entry.getKey(), items));
        }
        return map;
    }
    
    /**
     * @return the conditions as their JSON array text
     */
    public static String mapToJson(Map<String, JsonValueObj> map) {
        return GSON.toJson(map.values());
    }
}
