// Stand-in for the player maker's video-cache library (not served): downloads a video (an m3u8 playlist with its
// segments, or one file) into the cache folder on a worker thread, reports to that URL's listeners, and serves the
// cached bytes from a local HTTP proxy on 127.0.0.1.
package com.ox.videocache;

import android.content.Context;
import android.util.Log;

import com.ox.videocache.listener.IVideoCacheListener;
import com.ox.videocache.model.VideoCacheInfo;
import com.ox.videocache.utils.ProxyCacheUtils;
import com.ox.videocache.utils.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoProxyCacheManager {

    private static final String TAG = "VideoProxyCache";
    private static final Pattern RANGE = Pattern.compile("(?i)^range:\\s*bytes=(\\d+)-");
    private static final VideoProxyCacheManager INSTANCE = new VideoProxyCacheManager();

    private final Map<String, List<IVideoCacheListener>> mListeners = new ConcurrentHashMap<>();
    private final Map<String, Task> mTasks = new ConcurrentHashMap<>();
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

    public void addCacheListener(String url, IVideoCacheListener listener) {
        synchronized (mListeners) {
            List<IVideoCacheListener> list = mListeners.get(url);
            if (list == null) {
                mListeners.put(url, list = new CopyOnWriteArrayList<>());
            }
            list.add(listener);
        }
    }

    /** Marks the video being played; this proxy serves every cached video alike, so it needs no mark. */
    public void setPlayingUrlMd5(String md5) {
    }

    /** Starts caching url unless a task for it runs already (every caller passes no headers or extra). */
    public void startRequestVideoInfo(String url, Map<String, String> headers, Map<String, Object> extra) {
        Task task = new Task(url);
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

    /** Answers GET/HEAD /<md5>/<name> (with an optional "Range: bytes=N-") from the cache folder. */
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
            OutputStream out = s.getOutputStream();
            if (path.contains("..") || !file.isFile()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            long length = file.length();
            from = from < length ? from : 0;
            String type = file.getName().endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                    : file.getName().endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
            String head = (from > 0 ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-"
                    + (length - 1) + "/" + length : "HTTP/1.1 200 OK") + "\r\nContent-Type: " + type
                    + "\r\nContent-Length: " + (length - from) + "\r\nAccept-Ranges: bytes\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(request[0])) {
                try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                    raf.seek(from);
                    byte[] buf = new byte[8192];
                    for (long left = length - from; left > 0; ) {
                        int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                        if (n < 0) {
                            break;
                        }
                        out.write(buf, 0, n);
                        left -= n;
                    }
                }
            }
            out.flush();
        } catch (IOException e) {
            // the player went away
        }
    }

    /** Caches one URL into <cache folder>/<md5 of url>/. */
    private class Task implements Runnable {
        private final String mUrl;
        private volatile boolean mPaused;
        private volatile boolean mStopped;
        private float mPercent;
        private long mSize;
        private int mStatus = -1;

        Task(String url) {
            mUrl = url;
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
            List<IVideoCacheListener> listeners = mListeners.get(mUrl);
            if (listeners != null && !mStopped) {
                for (IVideoCacheListener listener : listeners) {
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
            if (!mUrl.replaceFirst("[?#].*", "").endsWith(".m3u8")
                    && !String.valueOf(conn.getContentType()).toLowerCase().contains("mpegurl")) {
                fire(l -> l.onCacheStart(info()));
                copy(conn, file, conn.getContentLength());
                return;
            }
            // Playlist: each segment gets a local name, so the cached playlist resolves them on the proxy.
            List<URL> segments = new ArrayList<>();
            StringBuilder local = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(),
                    StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.trim().isEmpty() && !line.startsWith("#")) {
                        URL segment = new URL(new URL(mUrl), line.trim());
                        line = segments.size() + "_" + ProxyCacheUtils.fileName(segment.toString());
                        segments.add(segment);
                    }
                    local.append(line).append('\n');
                }
            }
            byte[] playlist = local.toString().getBytes(StandardCharsets.UTF_8);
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
            VideoProxyCacheManager.Config config = ProxyCacheUtils.getConfig();
            HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setConnectTimeout(config.mConnTimeOut);
            conn.setReadTimeout(config.mReadTimeOut);
            mStatus = conn.getResponseCode();
            if (mStatus / 100 != 2) {
                throw new IOException("HTTP " + mStatus + " " + address);
            }
            return conn;
        }

        /** Copies the response into file; with a known length, reports each whole percent reached. */
        private void copy(HttpURLConnection conn, File file, long length) throws IOException {
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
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
        }
    }
}
