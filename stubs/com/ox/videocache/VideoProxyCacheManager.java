// Stand-in for the player maker's video-cache library (not served): downloads a video (an m3u8 playlist with its
// segments, or one file) into the cache folder on a worker thread, reports to that URL's listener, and serves it from
// a local HTTP proxy on 127.0.0.1: cached bytes from the cache folder, the rest from the origin.
package com.ox.videocache;

import android.content.Context;
import android.util.Log;

import com.ox.videocache.listener.IVideoCacheListener;
import com.ox.videocache.model.VideoCacheInfo;
import com.ox.videocache.utils.ProxyCacheUtils;
import com.ox.videocache.utils.StorageUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoProxyCacheManager {

    private static final String TAG = "VideoProxyCache";
    private static final Pattern RANGE = Pattern.compile("(?i)^range:\\s*bytes=(\\d+)-");
    private static final VideoProxyCacheManager INSTANCE = new VideoProxyCacheManager();

    private final Map<String, IVideoCacheListener> mListeners = new ConcurrentHashMap<>();
    private final Map<String, Task> mTasks = new ConcurrentHashMap<>();
    /** Origin address of each path the proxy serves ("/<md5 of url>/<name>"), and the headers per md5. */
    private final Map<String, String> mOrigins = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> mHeaders = new ConcurrentHashMap<>();
    private ServerSocket mServer;

    public static VideoProxyCacheManager getInstance() {
        return INSTANCE;
    }

    /** What Builder.build() gives: the cache folder and the limits. */
    public static class Config {
        private String mFilePath;
        private int mConnTimeOut = 30000;
        private int mReadTimeOut = 30000;
        private long mExpireTime = Long.MAX_VALUE;
        private long mMaxCacheSize = Long.MAX_VALUE;

        public String getFilePath() {
            return mFilePath;
        }
    }

    public static class Builder {
        private final Config mConfig = new Config();

        public Builder(Context context) {
            mConfig.mFilePath = StorageUtils.getVideoFileDir(context).getAbsolutePath();
        }

        public Builder setFilePath(String filePath) {
            mConfig.mFilePath = filePath;
            return this;
        }

        public Builder setConnTimeOut(int connTimeOut) {
            mConfig.mConnTimeOut = connTimeOut;
            return this;
        }

        public Builder setReadTimeOut(int readTimeOut) {
            mConfig.mReadTimeOut = readTimeOut;
            return this;
        }

        public Builder setExpireTime(long expireTime) {
            mConfig.mExpireTime = expireTime;
            return this;
        }

        public Builder setMaxCacheSize(long maxCacheSize) {
            mConfig.mMaxCacheSize = maxCacheSize;
            return this;
        }

        public Config build() {
            return mConfig;
        }
    }

    /** Takes the config, drops cached videos past the expire time or the size limit, starts the proxy once. */
    public synchronized void initProxyConfig(Config config) {
        ProxyCacheUtils.setConfig(config);
        trim(config);
        if (mServer == null) {
            try {
                ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
                mServer = server;
                thread(() -> accept(server));
            } catch (IOException e) {
                Log.w(TAG, "proxy not started", e);
            }
        }
    }

    public int getPort() {
        return mServer != null ? mServer.getLocalPort() : -1;
    }

    /** One listener per URL: a new one replaces the old, which hears nothing more once this returns. */
    public void addCacheListener(String url, IVideoCacheListener listener) {
        synchronized (mListeners) {
            mListeners.put(url, listener);
        }
    }

    /** url's path on the proxy; notes url as the origin of what is not cached yet, and the headers (if given) for it. */
    public String proxyPath(String url, Map<String, String> headers) {
        String md5 = ProxyCacheUtils.computeMD5(url);
        String path = "/" + md5 + "/" + ProxyCacheUtils.fileName(url);
        mOrigins.put(path, url);
        if (headers != null) {
            mHeaders.put(md5, headers);
        }
        return path;
    }

    /** Marks the video being played; this proxy serves every cached video alike, so it needs no mark. */
    public void setPlayingUrlMd5(String md5) {
    }

    /** Starts caching url, requesting it with headers (if given), unless a task for it runs already; no caller passes extra. */
    public void startRequestVideoInfo(String url, Map<String, String> headers, Map<String, Object> extra) {
        Task task = new Task(url, headers);
        if (mTasks.putIfAbsent(url, task) == null) {
            thread(task);
        }
    }

    public void pauseCacheTask(String url) {
        Task task = mTasks.get(url);
        if (task != null) {
            task.mPaused = true;
        }
    }

    public void resumeCacheTask(String url) {
        Task task = mTasks.get(url);
        if (task != null) {
            task.set(false, false);
        }
    }

    public void stopCacheTask(String url) {
        Task task = mTasks.remove(url);
        if (task != null) {
            task.set(false, true);
        }
    }

    /** Stops url's task and forgets its listeners; the cached bytes stay. */
    public void releaseProxyReleases(String url) {
        stopCacheTask(url);
        mListeners.remove(url);
    }

    private static void thread(Runnable runnable) {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    private static void trim(Config config) {
        File[] dirs = new File(config.mFilePath).listFiles(File::isDirectory);
        if (dirs == null) {
            return;
        }
        Arrays.sort(dirs, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        long total = 0;
        for (File dir : dirs) {
            File[] files = dir.listFiles();
            for (File file : files) {
                total += file.length();
            }
            if (System.currentTimeMillis() - dir.lastModified() > config.mExpireTime || total > config.mMaxCacheSize) {
                for (File file : files) {
                    file.delete();
                }
                dir.delete();
            }
        }
    }

    private void accept(ServerSocket server) {
        while (true) {
            try {
                Socket socket = server.accept();
                thread(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Answers GET/HEAD /<md5>/<name> (with an optional "Range: bytes=N-"): a file cached whole from the cache folder;
     * else what is cached of it so far (its ".part"), then the rest from its origin with the headers given for it.
     */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            long from = 0;
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                Matcher range = RANGE.matcher(line);
                if (range.find()) {
                    from = Long.parseLong(range.group(1));
                }
            }
            String path = request.length > 1 ? request[1].replaceFirst("[?#].*", "") : "";
            File file = new File(ProxyCacheUtils.getConfig().getFilePath(), path);
            String origin = mOrigins.get(path);
            OutputStream out = s.getOutputStream();
            if (path.contains("..") || !file.isFile() && origin == null) {
                answer(out, 404);
                return;
            }
            // Bytes [from, cached) come from file, the rest up to length from the origin's answer.
            long length = file.length();
            long cached = length;
            InputStream rest = null;
            if (file.isFile()) {
                from = from < length ? from : 0;
            } else {
                Map<String, String> headers = mHeaders.get(file.getParentFile().getName());
                file = new File(file.getPath() + ".part");
                cached = file.length();
                long start = Math.max(from, cached);
                HttpURLConnection conn = connect(origin, headers, start);
                if (conn.getResponseCode() / 100 != 2) {
                    answer(out, conn.getResponseCode());
                    return;
                }
                rest = conn.getInputStream();
                if (isPlaylist(origin, conn)) {
                    byte[] playlist = localPlaylist(origin, rest, new ArrayList<>());
                    rest = new ByteArrayInputStream(playlist);
                    from = cached = 0;
                    length = playlist.length;
                } else if (conn.getResponseCode() == 206) {
                    String range = conn.getHeaderField("Content-Range");
                    length = Long.parseLong(range.substring(range.lastIndexOf('/') + 1));
                } else {
                    length = conn.getContentLengthLong();
                    pipe(rest, null, start);
                }
            }
            String type = path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                    : path.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
            String head = (from > 0 && length >= 0 ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from
                    + "-" + (length - 1) + "/" + length : "HTTP/1.1 200 OK") + "\r\nContent-Type: " + type
                    + (length >= 0 ? "\r\nContent-Length: " + (length - from) : "")
                    + "\r\nAccept-Ranges: bytes\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(request[0])) {
                if (from < cached) {
                    try (InputStream cache = new FileInputStream(file)) {
                        pipe(cache, null, from);
                        pipe(cache, out, cached - from);
                    }
                }
                if (rest != null) {
                    pipe(rest, out, -1);
                }
            }
            out.flush();
        } catch (IOException e) {
            // the player or the origin went away
        }
    }

    private static void answer(OutputStream out, int status) throws IOException {
        out.write(("HTTP/1.1 " + status + " \r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Copies count bytes (all, if count is negative) from in to out, or skips them if out is null. */
    private static void pipe(InputStream in, OutputStream out, long count) throws IOException {
        byte[] buf = new byte[8192];
        for (long left = count; left != 0; ) {
            int n = in.read(buf, 0, (int) (left < 0 ? buf.length : Math.min(buf.length, left)));
            if (n < 0) {
                return;
            }
            if (out != null) {
                out.write(buf, 0, n);
            }
            left -= left < 0 ? 0 : n;
        }
    }

    private static HttpURLConnection connect(String address, Map<String, String> headers, long from)
            throws IOException {
        Config config = ProxyCacheUtils.getConfig();
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setConnectTimeout(config.mConnTimeOut);
        conn.setReadTimeout(config.mReadTimeOut);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (from > 0) {
            conn.setRequestProperty("Range", "bytes=" + from + "-");
        }
        return conn;
    }

    private static boolean isPlaylist(String url, HttpURLConnection conn) {
        return url.replaceFirst("[?#].*", "").endsWith(".m3u8")
                || String.valueOf(conn.getContentType()).toLowerCase().contains("mpegurl");
    }

    /**
     * The playlist at url with each segment under a local name (its index and file name), so that it resolves on the
     * proxy; adds the segments' addresses to segments and notes them as the origins of the local names.
     */
    private byte[] localPlaylist(String url, InputStream body, List<URL> segments) throws IOException {
        String dir = "/" + ProxyCacheUtils.computeMD5(url) + "/";
        StringBuilder local = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    URL segment = new URL(new URL(url), line.trim());
                    line = segments.size() + "_" + ProxyCacheUtils.fileName(segment.toString());
                    segments.add(segment);
                    mOrigins.put(dir + line, segment.toString());
                }
                local.append(line).append('\n');
            }
        }
        return local.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Caches one URL into <cache folder>/<md5 of url>/. */
    private class Task implements Runnable {
        private final String mUrl;
        private final Map<String, String> mRequestHeaders;
        private volatile boolean mPaused;
        private volatile boolean mStopped;
        private float mPercent;
        private long mSize;
        private int mStatus = -1;

        Task(String url, Map<String, String> headers) {
            mUrl = url;
            mRequestHeaders = headers;
        }

        synchronized void set(boolean paused, boolean stopped) {
            mPaused = paused;
            mStopped = stopped;
            notifyAll();
        }

        /** Waits while paused; false once stopped. */
        private synchronized boolean goOn() {
            try {
                while (mPaused && !mStopped) {
                    wait();
                }
            } catch (InterruptedException e) {
                mStopped = true;
            }
            return !mStopped;
        }

        private void fire(Consumer<IVideoCacheListener> event) {
            synchronized (mListeners) {
                IVideoCacheListener listener = mListeners.get(mUrl);
                if (listener != null && !mStopped) {
                    event.accept(listener);
                }
            }
        }

        private VideoCacheInfo info() {
            return new VideoCacheInfo(mUrl, mPercent, mSize);
        }

        @Override
        public void run() {
            try {
                fetch();
                fire(l -> l.onCacheFinished(info()));
            } catch (Exception e) {
                fire(l -> l.onCacheError(info(), e.toString(), mStatus));
            } finally {
                mTasks.remove(mUrl, this);
            }
        }

        private void fetch() throws IOException {
            File dir = new File(ProxyCacheUtils.getConfig().getFilePath(), ProxyCacheUtils.computeMD5(mUrl));
            dir.mkdirs();
            HttpURLConnection conn = open(mUrl);
            File file = new File(dir, ProxyCacheUtils.fileName(mUrl));
            if (!isPlaylist(mUrl, conn)) {
                fire(l -> l.onCacheStart(info()));
                copy(conn, file, conn.getContentLength());
                return;
            }
            List<URL> segments = new ArrayList<>();
            byte[] playlist = localPlaylist(mUrl, conn.getInputStream(), segments);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(playlist);
            }
            mSize += playlist.length;
            fire(l -> l.onCacheStart(info()));
            for (int i = 0; i < segments.size() && goOn(); i++) {
                URL segment = segments.get(i);
                copy(open(segment.toString()), new File(dir, i + "_" + ProxyCacheUtils.fileName(segment.toString())), -1);
                mPercent = (i + 1) * 100f / segments.size();
                fire(l -> l.onCacheProgress(info()));
            }
        }

        private HttpURLConnection open(String address) throws IOException {
            HttpURLConnection conn = connect(address, mRequestHeaders, 0);
            mStatus = conn.getResponseCode();
            if (mStatus / 100 != 2) {
                throw new IOException("HTTP " + mStatus + " " + address);
            }
            return conn;
        }

        /**
         * Copies the response into file (named file.part until it is whole); with a known length, reports each whole
         * percent reached.
         */
        private void copy(HttpURLConnection conn, File file, long length) throws IOException {
            File part = new File(file.getPath() + ".part");
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                long done = 0;
                for (int n; goOn() && (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                    done += n;
                    mSize += n;
                    if (length > 0 && (int) (done * 100 / length) > (int) mPercent) {
                        mPercent = (int) (done * 100 / length);
                        fire(l -> l.onCacheProgress(info()));
                    }
                }
            }
            if (!mStopped) {
                part.renameTo(file);
            }
        }
    }
}
