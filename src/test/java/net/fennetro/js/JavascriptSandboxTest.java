package net.fennetro.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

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

        // without sandbox the whole object and Java are reachable
        JavascriptInterpreter open = new JavascriptInterpreter(false, false);
        assertEquals("1", open.evalRhino("poi.getFilters().length", matcher));
        assertEquals("3", open.evalRhino("java.lang.Math.max(2, 3)", null));
    }

    private static void assertRejected(JavascriptInterpreter interpreter, String js, Object poi) {
        try {
            interpreter.evalRhino(js, poi);
            fail(js);
        } catch (FennetroRtException expected) {
        }
    }
}
