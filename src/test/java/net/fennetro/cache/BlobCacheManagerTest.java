package net.fennetro.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import net.fennetro.client.filecache.FileDetails;
import net.fennetro.client.http.RestStandardCient;
import net.fennetro.util.BlobInfo;

public class BlobCacheManagerTest {

    @Test
    public void blobIsDownloadedOnceAndThenServedFromTheDirectoryCache() throws Exception {
        byte[] image = new byte[500];
        Arrays.fill(image, (byte) 7);
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img/logo.png", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            BlobCacheManagerDirectorySimple cache = new BlobCacheManagerDirectorySimple(RestStandardCient.instance());
            cache.init("test", Files.createTempDirectory("blobs").toString());
            BlobInfo blob = new BlobInfo();
            blob.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/img/logo.png");
            blob.setType(BlobCacheManagerBase.IMAGE);

            BlockingQueue<FileDetails> received = new ArrayBlockingQueue<>(4);
            I_BlobReceiver receiver = received::add;
            cache.loadBlobFromCacheOrServer(blob, null, receiver, false, true);
            FileDetails downloaded = received.poll(10, TimeUnit.SECONDS);
            assertTrue(Arrays.equals(image, downloaded.getContent()));
            assertTrue(cache.hasBlobDataAvailable(blob));

            cache.loadBlobFromCacheOrServer(blob, null, receiver, false, true);
            FileDetails cached = received.poll(10, TimeUnit.SECONDS);
            assertTrue(Arrays.equals(image, cached.getContent()));
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }
}
