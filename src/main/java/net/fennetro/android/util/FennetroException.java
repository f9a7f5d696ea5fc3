/*
 * Unchecked exception carrying an optional ErrorCode, which is null for the two constructors that
 * take none. Every constructor passes its arguments to the three-argument one.
 */
package net.fennetro.android.util;

import net.fennetro.util.ErrorCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FennetroException extends RuntimeException
{
    private static final long serialVersionUID = 227533995772742388L;

    private static Logger log = LoggerFactory.getLogger(FennetroException.class.getName());

    private ErrorCode errorCode;

    public FennetroException(ErrorCode errorCode, String message)
    {
        this(errorCode, message, null);
    }

    public FennetroException(String message)
    {
        this(null, message, null);
    }

    public FennetroException(String message, Throwable cause)
    {
        this(null, message, cause);
    }

    public FennetroException(ErrorCode errorCode, String message, Throwable cause)
    {
        super(message, cause);
        this.errorCode = errorCode;
        // Logging happens on construction, so each instance is logged at error level even if it is
        // later caught. With a cause, the cause's toString is appended after a colon.
        if (cause == null)
        {
            log.error(message);
        }
        else
        {
            log.error(message + ": " + cause.toString());
        }
    }

    public ErrorCode getErrorCode()
    {
        return errorCode;
    }
}
