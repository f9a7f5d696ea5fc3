package net.fennetro.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import net.fennetro.util.FennetroRtException;

public class NumberOfUserTagsTest {

    @Test
    public void countsPerLoginSumUpAndSurviveJson() {
        NumberOfUserTags tags = new NumberOfUserTags();
        NumberOfUserTag trees = tags.getOrCreate("test-poicfg/tree", "todo");
        assertSame(trees, tags.getOrCreate("test-poicfg/tree", "todo"));
        trees.putCount("joe", 3);
        trees.putCount("ann", -2);
        assertEquals(3, trees.getCount());
        assertEquals("company.c1.NumberOfPois.todo.test-poicfg/tree", trees.createCompanyPropertyTopicId("c1"));

        NumberOfUserTag back = NumberOfUserTag.parseJson(trees.toJson());
        assertEquals(3, back.getCount("joe"));
        assertEquals(0, back.getCount("ann"));
        assertEquals(trees.getUniqueId(), back.getUniqueId());
    }

    @Test(expected = FennetroRtException.class)
    public void jsonWithoutCountsIsRejected() {
        NumberOfUserTag.parseJson("{\"userTag\":\"todo\"}");
    }
}
