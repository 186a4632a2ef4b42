/*
 * All instances share one static thread pool, wait limit and User-Agent, set by init and dropped
 * by shutdown, while each instance keeps its own map from URL to pending download. prefetch and
 * getImage both go through start, so a URL named several times is downloaded once per instance,
 * and later calls wait on the same Future. init must run before images are fetched; after
 * shutdown, fetch reports the downloader as not initialised.
 */
package com.lanrarix.web.service.common;

import com.lanrarix.template.population.ImageSupplier;
import com.lanrarix.template.population.ImageSupplierInfo;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the images that render data names by URL (http or https). One instance serves one
 * render: {@link #prefetch(String)} starts every allowed URL found in the data at once on the
 * shared thread pool, and {@link #getImage(String, String)} hands each image to the populator,
 * waiting at most the configured time for it. Only URLs that start with an entry of the
 * environment's external-resources whitelist are fetched. When missing images are not fatal (dev
 * mode), a refused or failed image is left out and the render goes on.
 */
public class UrlImageParallelDownloader implements ImageSupplier {

    private static final Logger log = LogManager.getLogger(UrlImageParallelDownloader.class);

    private static final Pattern URL_PATTERN = Pattern.compile("https?://[^\\s\"'<>]+");
    /** Redirects followed for one image at most, as many as the JDK follows by default. */
    private static final int MAX_REDIRECTS = 20;

    private static volatile ThreadPoolExecutor executor;
    private static volatile long maxWaitPerImageMillis;
    private static volatile String userAgent;

    private final String[] whitelist;
    private final boolean missingImagesFatal;
    private final Map<String, Future<byte[]>> downloads = new HashMap<>();

    public UrlImageParallelDownloader(String[] whitelist, boolean missingImagesFatal) {
        this.whitelist = whitelist;
        this.missingImagesFatal = missingImagesFatal;
    }

    public static synchronized void init(int threadPoolIdealSize, int threadPoolMaxSize,
                                         int threadKeepAliveSeconds, long maxWaitPerImage,
                                         String userAgentVersion) {
        shutdown();
        // The maximum is raised to at least the core size, because ThreadPoolExecutor rejects a
        // maximum below it.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threadPoolIdealSize,
                Math.max(threadPoolIdealSize, threadPoolMaxSize), threadKeepAliveSeconds, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, "urlImageDownloader");
                    t.setDaemon(true);
                    return t;
                });
        // Idle core threads also end after the keep-alive time, so a quiet server holds no
        // downloader threads.
        pool.allowCoreThreadTimeOut(true);
        maxWaitPerImageMillis = maxWaitPerImage;
        userAgent = "Tornado/" + userAgentVersion;
        // Assigned last, after the wait and User-Agent are set, so a thread that sees a non-null
        // executor through isInitialised also sees those settings.
        executor = pool;
    }

    public static boolean isInitialised() {
        return executor != null;
    }

    public static synchronized void shutdown() {
        if (executor != null) {
            // shutdownNow interrupts running downloads, and instances that fetch afterwards fail
            // with not initialised.
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Starts fetching, in parallel, every allowed URL that the data names.
     */
    public void prefetch(String data) {
        // With no whitelist nothing is allowed, so there is nothing to prefetch.
        if (data == null || whitelist == null) {
            return;
        }
        Matcher m = URL_PATTERN.matcher(data);
        while (m.find()) {
            String url = m.group();
            if (isAllowed(url)) {
                start(url);
            }
        }
    }

    @Override
    public ImageSupplierInfo getImage(String key, String value) throws ImageSupplierException {
        // A value that is not one whole http or https URL after trimming is answered with false
        // and no stream, whereas an image left out below gets true and no stream.
        if (value == null || !URL_PATTERN.matcher(value.trim()).matches()) {
            return new ImageSupplierInfo(false, null);
        }
        String url = value.trim();
        try {
            return fetch(url);
        } catch (ImageSupplierException e) {
            if (missingImagesFatal) {
                throw e;
            }
            log.warn("Image left out: " + e.getMessage());
            return new ImageSupplierInfo(true, null);
        }
    }

    private ImageSupplierInfo fetch(String url) throws ImageSupplierException {
        if (!isAllowed(url)) {
            throw new ImageSupplierException("Image URL not allowed by the external resources whitelist:" + url);
        }
        if (executor == null) {
            throw new ImageSupplierException("Url image downloader not initialised");
        }
        try {
            // Waits on the download that prefetch started, if any. A timeout does not cancel the
            // Future, so the download keeps running and stays in the map for a later call on the
            // same URL.
            byte[] image = start(url).get(maxWaitPerImageMillis, TimeUnit.MILLISECONDS);
            return new ImageSupplierInfo(true, new ByteArrayInputStream(image));
        } catch (TimeoutException e) {
            throw new ImageSupplierException("Timed out fetching image:" + url);
        } catch (ExecutionException e) {
            // The download's own IOException, such as a non-200 status, becomes the cause.
            throw new ImageSupplierException("Unable to fetch image:" + url + " " + e.getCause().getMessage(),
                    e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ImageSupplierException("Interrupted fetching image:" + url);
        }
    }

    private boolean isAllowed(String url) {
        if (whitelist != null) {
            for (String allowed : whitelist) {
                // A plain prefix test on trimmed entries; blank or null entries are skipped so
                // they cannot allow every URL.
                if (allowed != null && !allowed.trim().isEmpty() && url.startsWith(allowed.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Synchronized so that checking and filling the map is one step and no URL is submitted twice
     * for this instance. Returns null only when the pool is shut down and the URL was not started
     * earlier.
     */
    private synchronized Future<byte[]> start(String url) {
        Future<byte[]> f = downloads.get(url);
        if (f == null && executor != null) {
            f = executor.submit(() -> download(url, 0));
            downloads.put(url, f);
        }
        return f;
    }

    private byte[] download(String url, int redirects) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("fetching image:" + url);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are followed by hand, so each hop can be checked against the whitelist.
        conn.setInstanceFollowRedirects(false);
        // Connect and read may each take the whole wait, so these timeouts end a slow download as
        // well as the wait in fetch.
        conn.setConnectTimeout((int) maxWaitPerImageMillis);
        conn.setReadTimeout((int) maxWaitPerImageMillis);
        conn.setRequestProperty("User-Agent", userAgent);
        try {
            // A redirect is followed only to a URL that the whitelist allows too.
            String location = conn.getHeaderField("Location");
            if (conn.getResponseCode() / 100 == 3 && location != null && redirects < MAX_REDIRECTS) {
                String target = new URL(new URL(url), location).toString();
                if (!isAllowed(target)) {
                    throw new IOException("redirected to a URL not allowed by the external resources whitelist:" + target);
                }
                return download(target, redirects + 1);
            }
            // A 3xx with no Location, or one past MAX_REDIRECTS, ends here as an error status.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("status " + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toByteArray();
            }
        } finally {
            // Runs on every outcome, including after the recursive call for a redirect, so each
            // hop's connection is released.
            conn.disconnect();
        }
    }
}
