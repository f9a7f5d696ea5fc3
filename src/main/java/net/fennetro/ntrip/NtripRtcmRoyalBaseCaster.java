/*
 * Runs a caster that accepts client socket connections and reads data from each one on a single
 * background thread driven by a selector. Each loop pass opens a fresh selector and registers the
 * listening channel for accepts and every open client for reads, tagged with its session id. It
 * drops closed clients, blocks until something is ready, then accepts new clients or hands reads
 * to the matching client object. stop only clears a flag that the loop checks at the top of each
 * pass. A signal handler logs per-login session statistics, and clients call back through
 * getNumberOfSessions.
 */
package net.fennetro.ntrip;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.fennetro.util.I_OnSignal;
import net.fennetro.util.MapFennetro;
import net.fennetro.util.SignalHandlerOS;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  This implements an ntrip-caster that accepts
 *  client connections and reads rtcm data from them
 *  on a single non-blocking selector loop
 *
 */
public class NtripRtcmRoyalBaseCaster implements Runnable, NtripRtcmRoyalBaseCasterInfoProvider {
  public static final String DEFAULT_HOST = "localhost";
  public static final int DEFAULT_PORT = 2101;
  private static Logger log = LoggerFactory.getLogger(NtripRtcmRoyalBaseCaster.class.getName());
  public String host = DEFAULT_HOST;
  public int port = DEFAULT_PORT;
  public boolean verbose = false;
  ServerSocketChannel ssChannel = null;
  boolean toBeRun = true;
  /**
   * Last session id handed out; ids start at 1 and only increase, so an id is never reused while
   * the caster runs.
   */
  private long sessionIdSequence = 0;

  /**
   * Live clients keyed by session id; the same id is attached to each client's read registration
   * so ready keys map back here.
   */
  Map<Long, NtripRtcmRoyalBaseClient> clients = new HashMap<Long, NtripRtcmRoyalBaseClient>();

  public NtripRtcmRoyalBaseCaster(MapFennetro config) {
    host = config.get("host", DEFAULT_HOST);
    port = config.get("port", DEFAULT_PORT);
    verbose = config.get("verbose", false);
    // Each constructed instance installs its own signal listener.
    registerUserSignals();
  }

  /**
   * Linear scan over all clients; for example, three sessions logged in as the same name yield 3.
   */
  public int getNumberOfSessions(String loginname) {
    int result = 0;
    for (Map.Entry<Long, NtripRtcmRoyalBaseClient> entry : clients.entrySet()) {
      if (entry.getValue().getLoginname().equals(loginname)) result++;
    }
    return result;
  }

  public void dumpStatistics() {
    // Counts clients per login name; two clients as one name and one as another give counts of 2
    // and 1, with a Total of 3 taken from the map size.
    Map<String, Integer> counts = new HashMap<String, Integer>();
    for (Map.Entry<Long, NtripRtcmRoyalBaseClient> entry : clients.entrySet()) {
      NtripRtcmRoyalBaseClient client = entry.getValue();
      Integer count = counts.get(client.getLoginname());
      if (count == null) count = 1;
      else count++;
      counts.put(client.getLoginname(), count);
    }
    StringBuilder sb = new StringBuilder();
    sb.append("\n################## Statistics: #####################\n");

    sb.append(String.format("%-15s  %s \n", "loginname", "#sessions"));
    sb.append("---------------+-------------------------------------\n");
    for (Map.Entry<String, Integer> entry : counts.entrySet()) {
      // Left-aligns the name in 15 columns and right-aligns the count in 3.
      sb.append(String.format("%-15s: %3d\n", entry.getKey(), entry.getValue()));
    }
    sb.append(String.format("%15s: %3d\n", "Total", clients.size()));
    sb.append("\n");
    sb.append("### Detailed Statistics ###\n");
    sb.append(String.format("%-15s %-4s %-22s %s\n", "loginname", "sid", "remote address", "rtcm-stats"));
    sb.append("---------------+----+----------------------|--------------------------------------------------\n");
    for (Map.Entry<Long, NtripRtcmRoyalBaseClient> entry : clients.entrySet()) {
      NtripRtcmRoyalBaseClient client = entry.getValue();
      sb.append(String.format("%-15s[%3d] %-22s %s\n", client.getLoginname(), entry.getKey(),
          client.getRemoteAddress(), client.getMessageTypeCountStats()));

      Integer count = counts.get(client.getLoginname());
      if (count == null) count = 1;
      else count++;
      counts.put(client.getLoginname(), count);
    }

    log.info(sb.toString());
  }


  public void run() {
    try {
      InetAddress address = InetAddress.getByName(host);
      ssChannel = ServerSocketChannel.open();
      ssChannel.configureBlocking(false);
      ssChannel.socket().bind(new InetSocketAddress(address, port));
      log.info("NtripRtcmRoyalBaseCaster: listening on host " + host + ":" + port);
    } catch (Exception e) {
      log.error("Error setting up server", e);
      // Setup failure ends the thread without entering the loop.
      return;
    }
    for (; ; ) {


      try {
        // Shutdown path: close the listening channel, destroy every client, empty the map and end
        // the thread.
        if (!toBeRun) {
          ssChannel.close();
          for (NtripRtcmRoyalBaseClient client : clients.values()) {
            client.destroy();
          }
          clients.clear();
          return;

        }
        // A new selector each pass; the finally block closes it, which cancels all its keys, so
        // every channel must be registered again below.
        Selector selector = null;
        try {
          // set up the selector for read operations
          selector = Selector.open();
          ssChannel.register(selector, SelectionKey.OP_ACCEPT);

          // where all the work is done.
          // First register all sockets for OP_READ
          // Special case for off-line clients, remove them
          Set<Long> toRemove = new HashSet<Long>();
          for (Map.Entry<Long, NtripRtcmRoyalBaseClient> entry : clients.entrySet()) {
            NtripRtcmRoyalBaseClient s = entry.getValue();
            if (!s.isOpen()) {
              toRemove.add(entry.getKey());
            } else {
              s.getHttpConnectionChannel().register(selector, SelectionKey.OP_READ, entry.getKey());
            }
          }
          for (Long key : toRemove) clients.remove(key);
          log.info("#Clients: " + clients.size());

          // Blocks until at least one channel is ready; a zero result skips dispatch and goes
          // straight to the next pass.
          if (selector.select() <= 0) {
            log.info("no data");
            continue;
          }

          processReadySet(selector.selectedKeys());

        } catch (Throwable e) {
          log.error("Error in mainloop, just dumping ", e);
        } finally {
          try {
            if (selector != null) selector.close();
          } catch (Throwable e) {
            log.error("Selector close error", e);
          }
        }

      } catch (Exception e) {
        // Reached on errors outside the inner block, such as closing the channel during shutdown;
        // this ends the loop.
        log.error("Error setting up server", e);
        break;
      }
    }

  }

  public void start() throws Exception {
    log.info("NtripRtcmRoyalBaseCaster -  ****************** Starting  ********************, " + this.toString());
    // The loop runs on its own thread named after the host, so start returns at once.
    Thread t = new Thread(this, "NtripRtcmRoyalBaseCaster " + host);
    t.start();
  }

  public void stop() throws InterruptedException, IOException {
    log.info("NtripRtcmRoyalBaseCaster -  ****************** Stopping  ******************** , " + this.toString());
    // Takes effect only when the loop next reaches its top, after the current select returns.
    toBeRun = false;
  }

  /**
   * Process all selected keys
   */
  private void processReadySet(Set<SelectionKey> readySet) throws Throwable {
    Iterator<SelectionKey> it = readySet.iterator();
    while (it.hasNext()) {
      SelectionKey key = it.next();
      // The selector never clears its selected-key set itself, so each key is removed as it is
      // taken.
      it.remove();

      //a ServerSocketChannel has received an incoming connection.
      // we add the client to the list of known clients.
      if (key.isAcceptable()) {
        ServerSocketChannel nextReady = (ServerSocketChannel) key.channel();
        SocketChannel channel = nextReady.accept();  // non-blocking
        try {
          // Failure to read or log the peer address is ignored so it cannot stop the accept.
          InetSocketAddress address = (InetSocketAddress) channel.getRemoteAddress();
          log.info("NtripRtcmRoyalBaseCaster Accept " + address.getAddress().getHostAddress());
        } catch (Throwable t) {
          // ignore
        }
        channel.configureBlocking(false);
        // Pre-increment, so the first session gets id 1.
        long sid = sessionIdSequence + 1;
        sessionIdSequence = sid;

        channel.register(key.selector(), SelectionKey.OP_READ, sid);
        NtripRtcmRoyalBaseClient client = new NtripRtcmRoyalBaseClient(sid, channel);
        // Passes this caster so the client can ask for session counts per login name.
        client.setNtripRtcmRoyalBaseCasterInfoProvider(this);
        client.setVerbose(verbose);
        clients.put(sid, client);
      }

      if (key.isReadable()) {
        // The attachment is the session id given at registration and is used to look up the
        // client.
        Object attachedObject = key.attachment();
        if (attachedObject != null) {
          NtripRtcmRoyalBaseClient client = clients.get(attachedObject);
          client.processRead();
        }
      }
    }
  }

  public void registerUserSignals() {
    //useful signals:
    // 8 SIGFPE .. floating point error
    // 9 SIGKILL .. kill even if blocking
    // 15 SIGTERM .. normal shutdown
    // 17 SIGCHLD .. same as child status, changed by a signal, signal has been sent
    // 18 SIGCONT .. continue process, allowed to set handler
    // 19 SIGSTOP .. stop process, cannot be caught
    // 20 SIGTSTP .. stop from terminal, can be caught and handled
    // non-posix: 12 SIGUSR2 ... user defined
    (new SignalHandlerOS(new I_OnSignal() {
      public void onOsSignal(String name, int number) {
        switch (number) {
          // Number 2 is deliberately left without action.
          case (2):
            // ignored
            break;
          case (12):
            try {
              // Any error while dumping is printed so the handler itself does not throw.
              dumpStatistics();
            } catch (Throwable e) {
              e.printStackTrace();
            }
            break;
        }
      }
    })).handleUSR2();
    log.info("Registered signal listener on SIGUSR2=12, nothing yet implemented, usage: kill -s USR2 <pid>");
  }

  public static void main(String[] args) throws Exception {
    // Builds the configuration from the command-line arguments; start then leaves the caster
    // thread running after main returns.
    MapFennetro config = new MapFennetro(args, false);
    NtripRtcmRoyalBaseCaster caster = new NtripRtcmRoyalBaseCaster(config);
    caster.start();
  }


}
