package com.Vellenia.nokiaringthone.jamandulu;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CacheServicesTest {
    /**
     * Prefix shared by every action and extra name below; the full strings have to match the ones
     * the app sends.
     */
    private static final String P = "com.Vellenia.nokiaringthone.jamandulu.";
    private final Host host = new Host();
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    /**
     * Records the five FileDownloader actions; names() shortens each to its last word, such as
     * "PROGRESS".
     */
    private final Host.Broadcasts downloader = new Host.Broadcasts(host.app, P + "FileDownloader.broadcast.DOWNLOADING",
            P + "FileDownloader.broadcast.PROGRESS", P + "FileDownloader.broadcast.DOWNLOADED",
            P + "FileDownloader.broadcast.CANCELLED", P + "FileDownloader.broadcast.ERROR");
    /**
     * Records the five AudioCache actions in the same way.
     */
    private final Host.Broadcasts cache = new Host.Broadcasts(host.app, P + "AudioCache.broadcast.ALREADY_IN_CACHE",
            P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED",
            P + "AudioCache.broadcast.ERROR");

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /**
     * The handler sits at "/" and answers every path, so "/tone.mp3" only gives the URL a
     * file-like name.
     */
    private String serve(String type, byte[] body) throws Exception {
        HttpServer server = Host.serve(Host.answer(type, body));
        servers.add(server);
        return Host.url(server, "/tone.mp3");
    }

    private static Intent downloadRequest(String url, File to) {
        return new Intent().putExtra(FileDownloader.EXTRA_FROM_URI, url).putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath())
                .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<String>(Arrays.asList("text/html")));
    }

    @Test
    public void fileDownloaderDownloadsAndReportsProgress() throws Exception {
        // 3000 bytes, all 7, so the file on disk can be compared byte for byte.
        byte[] tone = new byte[3000];
        Arrays.fill(tone, (byte) 7);
        File to = new File(host.app.getCacheDir(), "tone.mp3");
        // handleIntent runs the download on the test thread; the broadcasts wait on the main
        // looper until Host.idle delivers them.
        Robolectric.buildIntentService(FileDownloader.class, downloadRequest(serve("audio/mpeg", tone), to)).create().handleIntent();
        Host.idle();
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), downloader.names());
        // The last PROGRESS counts the whole body: 3000 bytes.
        assertEquals(3000L, downloader.last("PROGRESS").getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertArrayEquals(tone, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void fileDownloaderRefusesAnHtmlPageAndKeepsNoFile() throws Exception {
        File to = new File(host.app.getCacheDir(), "tone.mp3");
        String page = serve("text/html; charset=utf-8", "<html/>".getBytes());
        Robolectric.buildIntentService(FileDownloader.class, downloadRequest(page, to)).create().handleIntent();
        Host.idle();
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), downloader.names());
        assertTrue(downloader.last("ERROR").getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        // A refused reply leaves no partial file at the target path.
        assertFalse(to.exists());

        // The same page requested through the cache service: its started FileDownloader fails, and
        // the cache passes the error on with the URL in extra.FILE.
        host.service(AudioCacheService.class).onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", page), 0, 1);
        host.runStartedServices();
        assertEquals("the cache tells which track failed, and why", page, cache.last("ERROR").getStringExtra(P + "extra.FILE"));
        assertTrue(cache.last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void cancelStopsARunningDownloadAndKeepsNoFile() throws Exception {
        // A cancel with no extras is for whatever runs, and nothing does.
        Robolectric.buildIntentService(FileDownloader.class).create().get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        // Content-Length is 3 << 20 (3,145,728 bytes), but only 2 << 20 (2,097,152) are sent
        // before the handler blocks until the cancel or 10 seconds pass. The download is therefore
        // still running when the cancel comes.
        HttpServer server = Host.serve(exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 3 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[2 << 20]);
                out.flush();
                cancelled.await(10, TimeUnit.SECONDS);
                out.write(new byte[1 << 20]);
            } catch (Exception e) {
                // the client may have gone
            }
        });
        servers.add(server);
        String url = Host.url(server, "/long.mp3");
        File to = new File(host.app.getCacheDir(), "long.mp3");
        final Intent request = downloadRequest(url, to);
        final FileDownloader service = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // onHandleIntent runs on its own thread so the test thread stays free to send the cancel.
        Thread worker = new Thread(() -> service.onHandleIntent(request));
        worker.start();
        // At least one PROGRESS means bytes have arrived, so the cancel lands mid-download.
        Host.idleUntil(() -> downloader.names().contains("PROGRESS"));
        // The cancel names the running URL and goes through onStartCommand, as a second start
        // request would.
        service.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, url), 0, 2);
        // Releases the server's handler so it doesn't hold the connection for the full 10 seconds.
        cancelled.countDown();
        worker.join(10000);
        // Every looper is idled, not just the main one, so whatever the worker posted is delivered
        // before the checks.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        assertTrue(downloader.names().contains("CANCELLED"));
        assertFalse(downloader.names().contains("DOWNLOADED"));
        assertFalse(downloader.names().contains("ERROR"));
        assertFalse(to.exists());
    }

    @Test
    public void cacheServiceDownloadsOnceThenFindsItInTheCache() throws Exception {
        // A 100-byte body, checked later against the cached file's length.
        String url = serve("audio/mpeg", new byte[100]);
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url);
        AudioCacheService service = host.service(AudioCacheService.class);
        service.onStartCommand(download, 0, 1);
        // The cache service's request to FileDownloader is the first intent handed over;
        // runStartedServices also runs the follow-up work its broadcasts cause.
        List<Intent> started = host.runStartedServices();
        assertEquals(FileDownloader.class.getName(), started.get(0).getComponent().getClassName());
        assertTrue(service.isDownloaded(url));
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, service.getCacheItem(url).status);
        assertEquals(100, new File(service.getItemPath(url)).length());

        // The same request again starts no new download and only reports the path already cached.
        service.onStartCommand(download, 0, 2);
        assertTrue(host.runStartedServices().isEmpty());
        assertEquals(service.getItemPath(url), cache.last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertTrue("nothing is downloading, so no notification stays", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cacheServiceDeletesACachedFile() throws Exception {
        // Port 1 on the loopback address; nothing is fetched in this test, and the file is created
        // by hand.
        String url = "http://127.0.0.1:1/kept.mp3";
        AudioCacheService service = host.service(AudioCacheService.class);
        // Gives the URL a file name, so getItemPath resolves to a kept.mp3 under the cache's
        // directory.
        service.cacheMap.setFileName(url, "kept.mp3");
        service.setItemFlag(url, true);
        File file = new File(service.getItemPath(url));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 1);
        // idleUntil rather than idle, since the DELETED broadcast may come from work on another
        // thread.
        Host.idleUntil(() -> cache.last("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));
        assertEquals(file.getPath(), cache.last("DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void savedCacheIsLoadedAgainByANewServiceInstance() throws Exception {
        String url = "http://127.0.0.1:1/saved.mp3";
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setItemFlag(url, true);
        service.setItemStatus(url, CacheItem.DownloadStatus.DOWNLOADED);
        // SAVE_CACHE hands the writing of saved.dat to AudioCacheSaver.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "saved.dat"), 0, 1);
        assertEquals(AudioCacheSaver.class.getName(), host.runStartedServices().get(0).getComponent().getClassName());
        assertNotNull(cache.last("SAVED"));

        // Registers null under saved.dat before loading, so the map read back afterwards has to
        // come from the loader.
        AudioCacheService.registerCacheMap("saved.dat", null);
        // A new service instance, not the one kept by host, shows the data survives in the file.
        Robolectric.buildService(AudioCacheService.class).create().get()
                .onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "saved.dat"), 0, 1);
        assertEquals(AudioCacheLoader.class.getName(), host.runStartedServices().get(0).getComponent().getClassName());
        AudioCacheMap loaded = AudioCacheService.getCacheMap("saved.dat");
        assertTrue(loaded.isDownloaded(url));
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, loaded.getStatus(url));
    }

    @Test
    public void loadAndMergeTakesInAnotherCacheFileAndDeletesIt() throws Exception {
        // A second cache file that knows b.mp3 as downloaded; the service itself knows a.mp3 as
        // queued.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setDownloaded("http://127.0.0.1:1/b.mp3", true);
        other.save(host.app, "Audio536372_cache.dat");
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setItemStatus("http://127.0.0.1:1/a.mp3", CacheItem.DownloadStatus.QUEUED);
        // Merging keeps a.mp3 queued and adds b.mp3; the file is then deleted, and LOADED names
        // it.
        service.loadAndMerge("Audio536372_cache.dat");
        host.runStartedServices();
        assertEquals("Audio536372_cache.dat", cache.last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(CacheItem.DownloadStatus.QUEUED, service.getCacheItem("http://127.0.0.1:1/a.mp3").status);
        assertTrue(service.isDownloaded("http://127.0.0.1:1/b.mp3"));
        // The deletion finishes later than LOADED, so the file's absence is polled for.
        Host.idleUntil(() -> !host.app.getFileStreamPath("Audio536372_cache.dat").exists());

        service.setCurrentFile("audio_cache.dat");
        assertEquals("the first cache file keeps what was gathered", CacheItem.DownloadStatus.QUEUED,
                service.getCacheItem("http://127.0.0.1:1/a.mp3").status);
    }
}
