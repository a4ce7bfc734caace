package com.dh.log.game;

import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHJsonUtils;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Adds the game's base values to an event: the cached gameUserInfo read into the base-info class.
 */
public class DHGameHandler {

    /** Puts each non-null public field of the base info into fields. */
    public void fill(Class<?> baseInfo, Map<String, String> fields) {
        // When fromJson gives null, the event is sent without game values.
        Object info = DHJsonUtils.fromJson(CacheManager.getString("gameUserInfo"), baseInfo);
        if (info == null) {
            return;
        }
        // getFields lists only public fields, inherited ones included, and each field's name
        // becomes its param key.
        for (Field field : baseInfo.getFields()) {
            try {
                Object value = field.get(info);
                if (value != null) {
                    fields.put(field.getName(), String.valueOf(value));
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
