/*
 * Helpers for backend calls: obj2Map flattens a bean into form parameters through fastjson, and
 * requirePath checks a page path before a query string is appended to it.
 */
package com.yk.qiyeweixinmp.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.yk.qiyeweixinmp.exception.ServiceException;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class PostUtil {
    /**
     * The bean's non-null fields as a form; lists and nested beans go as JSON.
     */
    public static MultiValueMap<String, String> obj2Map(Object obj) {
        MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
        // toJSON turns a bean into a JSONObject keyed by its property names.
        JSONObject json = (JSONObject) JSON.toJSON(obj);
        json.forEach((key, value) -> {
            if (value != null) {
                // For example, a List<TagBean> field becomes one parameter holding a JSON array,
                // and an Integer 10 becomes "10".
                map.add(key, value instanceof JSON ? JSON.toJSONString(value) : String.valueOf(value));
            }
        });
        return map;
    }

    /**
     * A backend page as the pages name it; a query or fragment of its own is refused, as it would come
     * ahead of the session's user_id.
     */
    public static String requirePath(String path) {
        // null passes through unchanged, while "a.ihtm?x=1" or "a#b" throws.
        if (path != null && (path.indexOf('?') >= 0 || path.indexOf('#') >= 0)) {
            throw new ServiceException("path有误");
        }
        return path;
    }
}
