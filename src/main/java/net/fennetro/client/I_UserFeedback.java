package net.fennetro.client;

/**
 * Interface provided by the user, it is informed with
 * live feedback of the progress of the query. <br>
 * The check for processing of the query (UserFeedback.isDone()) is done by the user.
 */
public interface I_UserFeedback {
   /**
    * Called for each progress update; the receiver itself checks isDone() to recognise the final
    * one.
    */
   void onFeedback(UserFeedback userFeedback);
}
