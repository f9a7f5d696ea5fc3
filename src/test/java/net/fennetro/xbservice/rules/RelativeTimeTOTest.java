package net.fennetro.xbservice.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

import net.fennetro.util.PropertyCollection;

public class RelativeTimeTOTest {

  @Test
  public void targetDateFollowsTheUnitAndAnUnknownUnitGivesNone() {
    PropertyCollection pc = new PropertyCollection(RelativeTimeTO.CLAZZNAME);
    pc.put(RelativeTimeTO.PC_KEY_TIME_UNIT, "h");
    pc.put(RelativeTimeTO.PC_KEY_OFFSET, -2);
    Date date = new Date(10 * 3600_000L);
    assertEquals(new Date(8 * 3600_000L), RelativeTimeTO.parsePropertyCollection(pc).getTargetDate(date));

    pc.put(RelativeTimeTO.PC_KEY_TIME_UNIT, "H");
    RelativeTimeTO unknown = RelativeTimeTO.parsePropertyCollection(pc);
    assertNull(unknown.getTargetDate(date));
    assertEquals(-2, RelativeTimeTO.parsePropertyCollection(unknown.toPropertyCollection()).getOffset());
  }
}
