package net.fennetro.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import net.fennetro.cache.BlobCacheManagerBase;
import net.fennetro.cache.BlobCacheManagerDirectorySimple;
import net.fennetro.cache.I_BlobReceiver;
import net.fennetro.client.filecache.FileDetails;
import net.fennetro.client.http.RestStandardCient;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.FennetroRtException;

public class SchemeSubscribeManagerTest {

  @Test
  public void blobReceiverIsKeptBySourceIdUntilRemoved() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/blob/list.json", exchange -> {
      byte[] body = "[\"a\",\"b\"]".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      BlobCacheManagerDirectorySimple cache = new BlobCacheManagerDirectorySimple(RestStandardCient.instance());
      cache.init("test", Files.createTempDirectory("blobs").toString());
      SchemeSubscribeManager manager = new SchemeSubscribeManager(cache);
      BlobInfo blob = new BlobInfo();
      blob.setGuid("g1");
      blob.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/blob/list.json");
      blob.setType(BlobCacheManagerBase.IMAGE);

      BlockingQueue<FileDetails> received = new ArrayBlockingQueue<>(4);
      I_BlobReceiver receiver = received::add;
      assertNotNull(manager.loadBlobFromCacheOrServerRegister(blob, null, receiver, false));
      assertEquals("[\"a\",\"b\"]", received.poll(10, TimeUnit.SECONDS).getContentStr());
      assertEquals(1, manager.getBlobReceivers().length);

      assertNotNull(manager.removeBlobReceiver("g1", blob));
      assertEquals(0, manager.getBlobReceivers().length);
      assertNull(manager.removeBlobReceiver("g1", blob));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void listSyncTopicIds() {
    TopicIdPoiAttribConfigList topic = TopicIdPoiAttribConfigList.parseTopicId("company.abc.PoiAttribConfigList.listsync_trees.v2");
    assertEquals("abc", topic.getCompanyToken());
    assertEquals("listsync_trees.v2", topic.getInputId());
    assertTrue(TopicIdPoiAttribConfigList.isValidListsyncTopicId("company.abc.PoiAttribConfigList.listsync_trees"));
    // short company token, dotted list name, not a list-sync list
    assertFalse(TopicIdPoiAttribConfigList.isValidListsyncTopicId("company.ab.PoiAttribConfigList.listsync_trees"));
    assertFalse(TopicIdPoiAttribConfigList.isValidListsyncTopicId("company.abc.PoiAttribConfigList.listsync_trees.v2"));
    assertFalse(TopicIdPoiAttribConfigList.isValidListsyncTopicId("company.abc.PoiAttribConfigList.trees"));
    try {
      TopicIdPoiAttribConfigList.parseTopicId("company.abc");
      fail("too short");
    } catch (FennetroRtException expected) {
    }
  }
}
