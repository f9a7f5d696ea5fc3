package net.fennetro.genui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The form's JavaScript: functions named like events are registered and called with the event's beans. */
public class JsWrapperTest {

  @Test
  public void eventFunctionsOfTheFormScriptAreCalled() {
    JsWrapper js = new JsWrapper();
    assertNull(js.setJavascript("function onPoiSaveNewPre(poiBean, plausiBean, eventBean) { return 'saved ' + poiBean.get('name'); }\n"
        + "function onPoiSaveUpdatePre(poiBean) { throw 'not allowed'; }\n"
        + "function helper() { return 1; }", "form.js"));
    assertEquals(2, js.countEventTypes());

    Map<String, String> poi = new HashMap<>();
    poi.put("name", "oak");
    JsEventResult saved = js.onEvent(JsEventType.onPoiSaveNewPre, new Object[] { poi, null, null }, "test");
    assertTrue(saved.isImplemented());
    assertEquals("saved oak", saved.getReturnObject().toString());

    JsEventResult refused = js.onEvent(JsEventType.onPoiSaveUpdatePre, new Object[] { poi, null, null }, "test");
    assertTrue(refused.isImplemented());
    assertNotNull(refused.getException());
    // the group event has no function of its own
    JsEventResult group = js.onEvent(JsEventType.onPoiSavePre, new Object[] { poi, null, null }, "test");
    assertFalse(group.isImplemented());
  }

  @Test
  public void brokenScriptRegistersNothing() {
    JsWrapper js = new JsWrapper();
    assertTrue(js.setJavascript("function onPoiSaveNewPre( {", "form.js").startsWith("Javascript: "));
    assertFalse(js.implementsEvent(JsEventType.onPoiSaveNewPre));
  }
}
