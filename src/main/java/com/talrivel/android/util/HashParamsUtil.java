/*
 * Signs request parameters by sorting them by name, dropping any existing hash entry, and joining
 * them as name=URL-encoded-value pairs with '&'. It then stores HMACSHA1.byte2hex of
 * HMACSHA1.HmacSHA1Encrypt(that string, key) under the hash parameter name. Every calc method
 * funnels into calcHashInternal, and the URL-string variants first parse their input into a
 * TreeMap. checkHash recomputes the value the same way and compares it with the one received.
 */
package com.talrivel.android.util;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class HashParamsUtil {

    public static final String HASH_PARAM_NAME = "hash";
    private static final String ENCODING = "UTF-8";

    public static Map<String, String> calcHash(Map<String, String> params, String key) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        return calcHash(params, key, HASH_PARAM_NAME);
    }

    public static SortedMap<String, String> calcHash(Map<String, String> params, String key, String hashParamName) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        return calcHashInternal(params, key, hashParamName).first;
    }

    public static Pair<String, String> calcHashUrlParamString(Map<String, String> params, String key) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        return calcHashUrlParamString(params, key, HASH_PARAM_NAME);
    }

    /**
     * 
     * 给参数列表加入hash值
     * 
     * <p/>
     * 
     * 返回参与hash计算的url格式参数字符串和url格式的hash参数
     */
    public static Pair<String, String> calcHashUrlParamString(Map<String, String> params, String key, String hashParamName) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        Pair<SortedMap<String, String>, String> hashInfo = calcHashInternal(params, key, hashParamName);
        // The first element is the exact string that was signed; the second is the hash parameter
        // ready to append to a URL, with its value URL-encoded.
        return new Pair<String, String>(hashInfo.second, hashParamName + "=" + URLEncoder.encode(hashInfo.first.get(hashParamName), ENCODING));
    }

    public static Pair<String, String> calcHashUrlParamString(String params, String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        return calcHashUrlParamString(params, key, HASH_PARAM_NAME);
    }

    /**
     * 
     * 给url格式的参数列表加入hash值
     * <p/>
     * 
     * 返回参与hash计算的url格式参数字符串和url格式的hash参数
     */
    public static Pair<String, String> calcHashUrlParamString(String params, String key, String hashParamName) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        TreeMap<String, String> map = new TreeMap<String, String>();

        // Parsing example: "b=2&a=x%20y&=z&c" gives {a="x y", b="2", c=""}. "=z" is skipped for
        // its empty name, a name without '=' gets an empty value, and a repeated name keeps its
        // last value. Values are decoded here and encoded again when signing, so the signed string
        // becomes "a=x+y&b=2&c=".
        String[] segments = params.split("&");
        for (String segment : segments) {
            // The limit of 2 keeps any further '=' characters inside the value.
            String[] item = segment.split("=", 2);
            if (item.length > 0 && item[0].length() > 0) {
                String v = "";
                if (item.length > 1) {
                    v = URLDecoder.decode(item[1], ENCODING);
                }
                map.put(item[0], v);
            }
        }

        return calcHashUrlParamString(map, key, hashParamName);
    }

    /**
     * 
     * 给参数列表加入hash值
     * 
     * 返回以参数名排序的参数列表和<br>
     * 值经过url编码的 key=value 参数字符串
     */
    private static Pair<SortedMap<String, String>, String> calcHashInternal(Map<String, String> params, String key, String hashParamName) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        SortedMap<String, String> sortedParams;
        // 如果params 是需要的类型，直接实用不重新处理
        if (params instanceof SortedMap) {
            // A SortedMap argument is used directly, so the caller's own map loses its old hash
            // entry and receives the new one. Any other map is copied into a TreeMap ordered by
            // natural String order.
            sortedParams = (SortedMap<String, String>) params;
        } else {
            sortedParams = new TreeMap<String, String>(params);
        }
        // 去除hash参数名
        sortedParams.remove(hashParamName);

        // 拼接参与hash计算的参数字符串
        StringBuilder hashParams = new StringBuilder();

        // The hash entry was removed just above, so a stale hash never enters the signed string
        // and re-signing an already signed map gives the same result.
        for (Map.Entry<String, String> e : sortedParams.entrySet()) {
            if (hashParams.length() != 0) {
                hashParams.append('&');
            }
            // Names are appended as they are; only values are URL-encoded, and a null value counts
            // as empty.
            hashParams.append(e.getKey());
            hashParams.append("=");
            String v = e.getValue();
            if (v == null) {
                v = "";
            }
            hashParams.append(URLEncoder.encode(v, ENCODING));
        }

        String param = hashParams.toString();
        String hashResult = HMACSHA1.byte2hex(HMACSHA1.HmacSHA1Encrypt(param, key));
        // 添加hash值
        sortedParams.put(hashParamName, hashResult);

        return new Pair<SortedMap<String, String>, String>(sortedParams, param);
    }

    /**
     * 检查的hash值是否正确
     */
    public static boolean checkHash(Map<String, String> params, String key) {
        return checkHash(params, key, HASH_PARAM_NAME);
    }

    /**
     * 检查的hash值是否正确
     */
    public static boolean checkHash(Map<String, String> params, String key, String hashParamName) {
        try {
            // 去除旧的hash值
            String oldValue = params.remove(hashParamName);
            // The received hash has already been removed from the caller's map, and a sorted map
            // also receives the recomputed one. A missing hash gives null, which never equals the
            // computed string, so the result is false; any exception also yields false.
            Pair<SortedMap<String, String>, String> newVauleStr = calcHashInternal(params, key, hashParamName);
            return newVauleStr.first.get(hashParamName).equals(oldValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
