/*
 * Carries zenviVex error details across CORBA as a user exception with eleven public string
 * fields. ZenviVexExceptionHelper writes and reads these fields, and ServerPOA marshals an
 * instance as an exception reply when an operation throws it.
 */
package org.zenviVex.protocol.corba.serverIdl;

/**
 * User exception carrying the zenviVex error fields. With the no-argument constructor every
 * field is the empty string, never null.
 */
public final class ZenviVexException extends org.omg.CORBA.UserException
{
  public String errorCodeStr = "";
  public String node = "";
  public String location = "";
  public String lang = "";
  /**
   * Separate from Throwable's getMessage, which holds only the text passed to the superclass.
   */
  public String message = "";
  public String versionInfo = "";
  public String timestampStr = "";
  public String stackTrace = "";
  public String embeddedMessage = "";
  public String transactionInfo = "";
  public String reserved = "";

  public ZenviVexException ()
  {
    super(ZenviVexExceptionHelper.id());
  } // ctor

  /**
   * The reason is appended directly to the repository id to form the exception's message: for
   * example, reason "x" gives the id followed by "x" with no separator.
   */
  public ZenviVexException (String _reason, String _errorCodeStr, String _node, String _location, String _lang, String _message, String _versionInfo, String _timestampStr, String _stackTrace, String _embeddedMessage, String _transactionInfo, String _reserved)
  {
    super(ZenviVexExceptionHelper.id() + _reason);
    errorCodeStr = _errorCodeStr;
    node = _node;
    location = _location;
    lang = _lang;
    message = _message;
    versionInfo = _versionInfo;
    timestampStr = _timestampStr;
    stackTrace = _stackTrace;
    embeddedMessage = _embeddedMessage;
    transactionInfo = _transactionInfo;
    reserved = _reserved;
  } // ctor

  /**
   * Calls UserException's no-argument constructor, so unlike the other two constructors this one
   * does not set the repository id as the message.
   */
  public ZenviVexException (String _errorCodeStr, String _node, String _location, String _lang, String _message, String _versionInfo, String _timestampStr, String _stackTrace, String _embeddedMessage, String _transactionInfo, String _reserved)
  {
    errorCodeStr = _errorCodeStr;
    node = _node;
    location = _location;
    lang = _lang;
    message = _message;
    versionInfo = _versionInfo;
    timestampStr = _timestampStr;
    stackTrace = _stackTrace;
    embeddedMessage = _embeddedMessage;
    transactionInfo = _transactionInfo;
    reserved = _reserved;
  } // ctor

} // class ZenviVexException
