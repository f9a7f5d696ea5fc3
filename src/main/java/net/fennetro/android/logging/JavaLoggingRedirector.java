/*
 * Routes JDK logging into one FennetroLogHandler: activate strips every handler from the root
 * logger, installs a new handler at INFO and keeps it in a static field so deactivate can detach
 * it later; setLogLevel changes only the root logger's level.
 */
package net.fennetro.android.logging;

import android.content.Context;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Replaces the handlers of the JDK root logger with our own FennetroLogHandler.
 */
public class JavaLoggingRedirector
{
   /**
    * Null until activate runs; each activate call replaces it with a new handler.
    */
   public static FennetroLogHandler fennetroLogHandler;

   public static void activate(Context ctx)
   {
      try {
         Level level = Level.INFO;
         LogManager logManager = LogManager.getLogManager();
         Logger rootLogger = logManager.getLogger("");
         Handler[] handlers = rootLogger.getHandlers();

         // Every existing root handler is dropped, so JDK records reach only FennetroLogHandler.
         for (Handler handler : handlers) {
            rootLogger.removeHandler(handler);
         }

         fennetroLogHandler = new FennetroLogHandler(ctx);
         // The handler keeps its own INFO threshold, so lowering the root level later with
         // setLogLevel still drops records below INFO at this handler.
         fennetroLogHandler.setLevel(level);
         rootLogger.addHandler(fennetroLogHandler);
         rootLogger.setLevel(level);

         Logger logger = Logger.getLogger(JavaLoggingRedirector.class.getName());
         logger.info("activated: sending JDK log messages to our own handler");
      }
      catch (Exception e) {

      }
   }

   public static void setLogLevel(String logLevel) {
      try {
         // Unknown level names make Level.parse throw; the stack trace is printed and the level
         // stays as it was.
         setLogLevel(Level.parse(logLevel));
      }
      catch (Throwable eE) {
         eE.printStackTrace();
      }
   }

   public static void setLogLevel(Level logLevel) {
      LogManager logManager = LogManager.getLogManager();
      Logger rootLogger = logManager.getLogger("");
      rootLogger.setLevel(logLevel);
   }

   public static void deactivate()
   {
      LogManager logManager = LogManager.getLogManager();
      Logger rootLogger = logManager.getLogger("");
      rootLogger.removeHandler(fennetroLogHandler);
      Logger logger = Logger.getLogger(JavaLoggingRedirector.class.getName());
      logger.info("dactivated");
   }
}
