package net.fennetro.poi.validaton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import net.fennetro.util.ErrorCode;

public class ValidationObjectTest {

    @Test
    public void detailsCollectUnderOneUserErrorAndTravelAsJson() {
        ValidationObject vo = ValidationErrorAttrDetail.toValidationObject(null, ErrorCode.USER_CONFIGURATION, "too long", "name", "g1");
        ValidationErrorAttrDetail.toValidationObject(vo, ErrorCode.USER_NO_DATA_FOUND, "missing", null, null);

        ValidationObjectException ex = new ValidationObjectException(vo);
        assertEquals(ErrorCode.USER_ILLEGALARGUMENT, ex.getErrorCode());
        JSONObject json = new JSONObject(ex.getMessage()).getJSONObject("exception");
        assertEquals("user.illegalArgument", json.getString("errorCode"));
        assertEquals(2, json.getJSONArray("details").length());
        // A detail without attribute id is labelled with the description of its code
        assertEquals(ErrorCode.USER_NO_DATA_FOUND.getDescription(), json.getJSONArray("details").getJSONObject(1).getString("attribId"));
    }

    @Test
    public void storedCodeTurnsBackIntoItsErrorCode() {
        ValidationExceptionObject eo = new ValidationExceptionObject(ErrorCode.RESOURCE_FILEIO, "disk");
        assertEquals(ErrorCode.RESOURCE_FILEIO, eo.toErrorCode());
        // A code more detailed than the known ones falls back to its known parent
        eo.setErrorCode("user.security.authentication.accessDenied.wrongPassword");
        assertEquals(ErrorCode.USER_SECURITY_AUTHENTICATION_ACCESSDENIED, eo.toErrorCode());
        assertTrue(eo.toErrorCode().isAuthentication());
        eo.setErrorCode("nonsense");
        assertEquals(ErrorCode.INTERNAL_UNKNOWN, eo.toErrorCode());
    }
}
