package net.fennetro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Progress feedback of a long query travels as CSV or JSON. */
public class UserFeedbackTest {

  @Test
  public void feedbackTravelsAsCsvAndJson() {
    UserFeedback running = new UserFeedback(UserFeedback.STATE_OK, "tested=12,max=100", "wf1", 12);
    running.setCountMax(100);
    running.setSimulationResponseJson("{\"points\":3}");
    UserFeedback back = UserFeedback.parseCsv(running.toCsv());
    assertEquals("tested=12,max=100", back.getStateStr());
    assertEquals("wf1", back.getWfguid());
    assertEquals(12, back.getCounter());
    assertEquals(100, back.getCountMax());
    assertFalse(back.isDone());
    assertFalse(back.isOk());
    assertEquals(3, running.toJsonObject().getJSONObject(UserFeedback.KEY_SIMUL).getInt("points"));

    UserFeedback done = UserFeedback.parseCsv(new UserFeedback(UserFeedback.STATE_DONE, null).toCsv());
    assertTrue(done.isDone());
    assertEquals(0, done.getCounter());
    assertEquals(-1, done.getCountMax());
  }
}
