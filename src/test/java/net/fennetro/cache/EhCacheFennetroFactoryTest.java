package net.fennetro.cache;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.ehcache.Cache;
import org.junit.Test;

public class EhCacheFennetroFactoryTest {

    @Test
    public void persistentCacheKeepsEntriesOverAReopen() throws Exception {
        String home = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory("ehcache").toString());
        try {
            EhCacheFennetroFactory factory = EhCacheFennetroFactory.instance();
            Cache<String, Element> cache = factory.getEhCachePersistent("corecache");
            cache.put("guid1", new Element("guid1", "da one!"));
            factory.closeAll();

            Cache<String, Element> reopened = factory.getEhCachePersistent("corecache");
            assertEquals("[key=guid1, value=da one!]", reopened.get("guid1").toString());
            factory.closeAll();
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
