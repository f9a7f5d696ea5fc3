package net.fennetro.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import net.fennetro.util.FennetroRtException;
import net.fennetro.util.FilterMatcher;

public class JavascriptSandboxTest {

    @Test
    public void sandboxedScriptSeesOnlyExposedMembers() {
        JavascriptInterpreter sandbox = new JavascriptInterpreter(false, true);
        FilterMatcher matcher = new FilterMatcher();
        assertEquals("1", sandbox.evalRhino("poi.add('name', 'Ulm'); poi.size()", matcher));
        assertEquals("true", sandbox.evalRhino("poi.matches('Ulm', false)", matcher));
        assertRejected(sandbox, "poi.getFilters()", matcher);
        assertRejected(sandbox, "java.lang.System.exit(1)", null);
        // a list reaches the script with its elements, but without the list's own methods
        List<FilterMatcher> list = new ArrayList<>(Arrays.asList(matcher));
        assertEquals("true", sandbox.evalRhino("poi.length == 1 && poi[0].size() == 1", list));
        assertRejected(sandbox, "poi.clear()", list);

        // without sandbox the whole object and Java are reachable
        JavascriptInterpreter open = new JavascriptInterpreter(false, false);
        assertEquals("1", open.evalRhino("poi.getFilters().length", matcher));
        assertEquals("3", open.evalRhino("java.lang.Math.max(2, 3)", null));
    }

    @Test
    public void statementWithoutValueYieldsDefault() {
        JavascriptInterpreter interpreter = new JavascriptInterpreter(true);
        assertEquals("none", interpreter.evaluate("var watt = 75", "none", null, false, false, false));
        assertEquals("75", interpreter.evaluate("watt", "none", null, false, false, false));
        interpreter.cleanup();
    }

    private static void assertRejected(JavascriptInterpreter interpreter, String js, Object poi) {
        try {
            interpreter.evalRhino(js, poi);
            fail(js);
        } catch (FennetroRtException expected) {
        }
    }
}
