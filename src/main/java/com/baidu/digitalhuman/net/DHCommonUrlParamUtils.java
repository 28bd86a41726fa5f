/*
 * URL query helpers. addParam appends a map, serialized by mapToString, as a query string.
 * getParams extracts the text after the first '?'. stringToMap parses such text back into a
 * HashMap. All four use UTF-8 URL encoding, and the first three return their input unchanged for
 * empty input.
 */
package com.baidu.digitalhuman.net;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * introduction 全局动态参数请求处理.
 */
class DHCommonUrlParamUtils {

  public DHCommonUrlParamUtils() {
  }

  /**
   * 将公参自动拼接在URL上.
   */
  public static String addParam(String baseUrl, Map<String, String> param) {
    // 无URL或参数不做处理
    if (TextUtils.isEmpty(baseUrl)) {
      return baseUrl;
    }

    if (param == null || param.isEmpty()) {
      return baseUrl;
    }

    // 如果参数都为空，也不作处理
    String paramStr = mapToString(param);
    if (TextUtils.isEmpty(paramStr)) {
      return baseUrl;
    }

    if (baseUrl.contains("?")) {
      baseUrl = baseUrl + "&" + paramStr;
    } else {
      baseUrl = baseUrl + "?" + paramStr;
    }

    return baseUrl;
  }

  //传入URL,提取原URL上的参数.如果 无参数，返回NULL, 如果传入空，返回空.
  public static String getParams(String Url) {
    if (TextUtils.isEmpty(Url)) {
      return Url;
    }
    String params = null;
    int index = Url.indexOf("?");
    // A '?' at position 0, or no '?' at all, leaves params null. So "?a=1" yields null, and
    // "h/p?a=1" yields "a=1".
    if (index > 0) {
      params = Url.substring(index + 1);
    }
    return params;
  }


  /**
   * 键值转化为字符串.
   */
  public static String mapToString(Map<String, String> params) {
    if (params == null) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    // Pair order follows the map's key iteration order. Spaces are encoded as '+', and a null key
    // or value becomes empty, so {k=null} gives "k=".
    for (String key : params.keySet()) {
      if (sb.length() > 0) {
        sb.append("&");
      }

      String value = params.get(key);
      try {
        sb.append(null != key ? URLEncoder.encode(key, "UTF-8") : "");
        sb.append("=");
        sb.append(null != value ? URLEncoder.encode(value, "UTF-8") : "");
      } catch (Throwable e) {
        // 编码失败时忽略
      }
    }

    return sb.toString();
  }

  /**
   * 字符串类型为map.
   */
  public static Map<String, String> stringToMap(String content) {
    // Empty or null input gives null, not an empty map.
    if (TextUtils.isEmpty(content)) {
      return null;
    }

    Map<String, String> params = new HashMap<>();
    String[] paramStrs = content.split("&");
    for (String kvStr : paramStrs) {
      // Only the first two '='-separated parts are used, so "a=b=c" maps a to "b". A pair without
      // '=' maps to "".
      String[] kv = kvStr.split("=");
      try {
        params.put(URLDecoder.decode(kv[0], "UTF-8"),
            kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
      } catch (UnsupportedEncodingException | IllegalArgumentException e) {
        // A pair that fails to decode, such as one with "%zz", ends parsing, and the map keeps the
        // pairs before it.
        break;
      }
    }

    return params;
  }
}
