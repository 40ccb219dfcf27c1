// Stand-in for the player maker's video-cache library (not served): the proxy's config, cache keys and local addresses.
package com.ox.videocache.utils;

import com.ox.videocache.VideoProxyCacheManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class ProxyCacheUtils {

    private static VideoProxyCacheManager.Config sConfig;

    /** The config given to initProxyConfig; null before. */
    public static VideoProxyCacheManager.Config getConfig() {
        return sConfig;
    }

    public static void setConfig(VideoProxyCacheManager.Config config) {
        sConfig = config;
    }

    public static String computeMD5(String text) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Name under which a URL's bytes are kept in its cache folder: the last path segment, made file-safe. */
    public static String fileName(String url) {
        String path = url.replaceFirst("[?#].*", "");
        String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return name.isEmpty() || name.startsWith(".") ? "video" + name : name;
    }

    /**
     * Address on the local proxy that serves url: cached bytes from the cache folder, the rest from url itself with
     * these headers (null keeps those given before; extra is not needed).
     */
    public static String getProxyUrl(String url, Map<String, String> headers, Map<String, Object> extra) {
        return "http://127.0.0.1:" + VideoProxyCacheManager.getInstance().getPort()
                + VideoProxyCacheManager.getInstance().proxyPath(url, headers);
    }
}
