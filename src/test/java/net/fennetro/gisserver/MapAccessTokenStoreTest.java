package net.fennetro.gisserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class MapAccessTokenStoreTest {

    @Test
    public void tokensGrantLoginNamesAndSurviveJson() throws Exception {
        MapAccessTokenStore store = new MapAccessTokenStore();
        store.addEntry("t1", Arrays.asList("jane", "joe"));
        MapAccessTokenStore back = MapAccessTokenStore.fromJson(store.toJson());
        assertEquals(Arrays.asList("jane", "joe"), back.getEntry("t1").getLoginNames());
        assertFalse(back.hasToken("t2"));
    }
}
