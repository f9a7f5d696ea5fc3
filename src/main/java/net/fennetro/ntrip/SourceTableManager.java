/*
 * Collects the stream, caster and network entries of an NTRIP source table and renders them as a
 * complete SOURCETABLE response. parse reads a response line by line. It takes the caster name and
 * version from the Server header and the time from the Date header, and passes each STR, CAS or
 * NET line to add(String), which dispatches on the type returned by SourceTableBase.parseLine.
 * Stream entries are kept in a TreeMap keyed by mountpoint, and caster and network entries in
 * lists; each collection is locked on itself for every read and write. toSOURCETABLE joins the
 * entry lines, streams first, under a header with a computed Content-Length.
 */
package net.fennetro.ntrip;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceTableManager
{
  private static Logger log = LoggerFactory.getLogger(SourceTableManager.class.getName());
  private String ntripCasterIdentifier;
  private String ntripVersion;
  /**
   * Set only by parse from the Date header. toString passes it on, and toSOURCETABLE substitutes
   * the current server time when it is null or empty.
   */
  private String timestampIso;
  /**
   * Sorted by mountpoint, so output lists streams in key order. Adding a second stream with the
   * same mountpoint replaces the first.
   */
  private Map<String, SourceTableSTR> map = new TreeMap<String, SourceTableSTR>();
  /**
   * Caster and network entries keep their insertion order and keep duplicates.
   */
  private List<SourceTableCAS> casList = new ArrayList<SourceTableCAS>();
  private List<SourceTableNET> netList = new ArrayList<SourceTableNET>();

  /**
   * A null or empty rtkID is replaced here, so the three component factories always receive a
   * non-empty identifier and their own fallbacks are not used.
   */
  public static SourceTableManager createSOURCETABLE_RoyalBase(final String rtkID, final double lat, final double lon)
  {
  	String r9r = rtkID;
  	if ((r9r == null) || (r9r.length() == 0))
  		r9r = "wt-r9r-xxx";
    SourceTableManager tsrc = new SourceTableManager();
    tsrc.add(SourceTableSTR.createRoyalBasePlus(r9r, lat, lon));
    tsrc.add(SourceTableCAS.createRoyalBasePlus(r9r, lat, lon));
    tsrc.add(SourceTableNET.createRoyalBasePlus(r9r));
    return tsrc;
  }//createSOURCETABLE_RoyalBase()

  /**
   * Never returns null: null or empty input yields an empty table. Lines are split on "\n" only,
   * and lines matching none of the prefixes are skipped.
   */
  public static SourceTableManager parse(final String sentence)
  { 
    SourceTableManager tbl = new SourceTableManager();
    if ((sentence == null) || (sentence.length() == 0))
    	return tbl;

    String[] arr = sentence.split("\n");

    for (String line: arr)
    {
      if (line.startsWith("Server:"))
      {
        // Example: "Server: NTRIP Caster/2.0" gives the identifier "NTRIP Caster" and the version
        // "2.0". With no '/', or with it first or last, the whole trimmed text stays as the
        // identifier and the version stays unset.
        if (line.length() > 10)//at least "Server: a/b"
        {
          tbl.ntripCasterIdentifier = line.substring("Server:".length()).trim();
          int idx = tbl.ntripCasterIdentifier.indexOf("/");
          if ((idx > 0) && (idx < (tbl.ntripCasterIdentifier.length()-1)))
          {
            tbl.ntripVersion = tbl.ntripCasterIdentifier.substring(idx+1).trim();
            tbl.ntripCasterIdentifier = tbl.ntripCasterIdentifier.substring(0, idx).trim();
          }
        }//if got identifier
      }//if "Server:..."
      else if (line.startsWith("Date:"))
      {
        // The substring skips the colon and the single character after it, then trims.
        // NtripRtcmCaster.parseServerHttpTimeToISO converts the value.
        if (line.length() > 10)
          tbl.timestampIso = NtripRtcmCaster.parseServerHttpTimeToISO(line.substring("Date:".length()+1).trim());
      }//if "Date:..."
      else if (line.startsWith("STR;"))
        tbl.add(line);
      else if (line.startsWith("CAS;"))
        tbl.add(line);
      else if (line.startsWith("NET;"))
        tbl.add(line);
    }//for

    return tbl;
  }//parse()

  
  /**
   * Lines that SourceTableBase.parseLine cannot parse are dropped silently. A warning is logged
   * only when parseLine returns an object of some other type.
   */
  public void add(final String sentence)
  {
    SourceTableBase ms = SourceTableBase.parseLine(sentence);
    if (ms == null)
      return;
    if (ms instanceof SourceTableSTR)
    {
      add((SourceTableSTR) ms);
      return;
    }
    if (ms instanceof SourceTableCAS)
    {
      add((SourceTableCAS) ms);
      return;
    }
    if (ms instanceof SourceTableNET)
    {
      add((SourceTableNET) ms);
      return;
    }
    
    log.warn("Can't parse unknown sentence " + sentence);
  }//add()
  
  public void add(final SourceTableSTR ms)
  {
    if (ms == null)
      return;
    // Each collection has its own lock, so adding a stream does not wait on readers of the caster
    // or network lists.
    synchronized (map)
    {
      map.put(ms.getMountpoint(), ms);
    }//synchronized
  }//add()

  public void add(final SourceTableCAS ms)
  {
    if (ms == null)
      return;
    synchronized (casList)
    {
      casList.add(ms);
    }//synchronized
  }//add()

  public void add(final SourceTableNET ms)
  {
    if (ms == null)
      return;
    synchronized (netList)
    {
      netList.add(ms);
    }//synchronized
  }//add()

  public SourceTableSTR get(final String mountpoint)
  {
    if (mountpoint == null)
      return null;
    synchronized (map)
    {
      return map.get(mountpoint);
    }//synchronized
  }//get()

  /**
   * Returns a new array filled under the lock, so later adds or clears do not change it.
   */
  public SourceTableSTR[] getSTR_arr()
  {
    synchronized (map)
    {
      return map.values().toArray(new SourceTableSTR[map.size()]);
    }//synchronized
  }//getSTR_arr()

  public SourceTableCAS[] getCAS_arr()
  {
    synchronized (casList)
    {
      return casList.toArray(new SourceTableCAS[casList.size()]);
    }//synchronized
  }//getCAS_arr()

  public SourceTableNET[] getNET_arr()
  {
    synchronized (netList)
    {
      return netList.toArray(new SourceTableNET[netList.size()]);
    }//synchronized
  }//getNET_arr()

  public SourceTableNET getFirstNET()
  {
    synchronized (netList)
    {
      return (netList.size() > 0)? netList.get(0):null;
    }//synchronized
  }//getFirstNET()

  /**
   * The three collections are cleared one after another under separate locks, so a concurrent
   * reader may find some of them cleared and others not yet.
   */
  public void clear()
  {
    synchronized (map)
    {
      map.clear();
    }//synchronized

    synchronized (casList)
    {
      casList.clear();
    }//synchronized

    synchronized (netList)
    {
      netList.clear();
    }//synchronized
  }//clear()

  /**
   * Each entry line ends with a bare "\n", not CRLF. An empty collection yields an empty string.
   */
  public String getSTRlines()
  {
    StringBuilder sb = new StringBuilder(1024);
    SourceTableSTR arr[] = getSTR_arr();
    for (SourceTableSTR ms: arr)
    {
      sb.append(ms.toNtrip()).append("\n");
    }//for
    return sb.toString();
  }//String getSTRlines()

  public String getCASlines()
  {
    StringBuilder sb = new StringBuilder(1024);
    SourceTableCAS arr[] = getCAS_arr();
    for (SourceTableCAS ms: arr)
    {
      sb.append(ms.toNtrip()).append("\n");
    }//for
    return sb.toString();
  }//getCASlines()

  public String getNETlines()
  {
    StringBuilder sb = new StringBuilder(1024);
    SourceTableNET arr[] = getNET_arr();
    for (SourceTableNET ms: arr)
    {
      sb.append(ms.toNtrip()).append("\n");
    }//for
    return sb.toString();
  }//getNETlines()

  public String toSOURCETABLE()
  {
    return toSOURCETABLE("NTRIP Caster rtk-base.example", "1.0", NtripRtcmCaster.getServerHttpTime());
  }//toSOURCETABLE()

  /**
   * Null or empty arguments fall back to the default caster name, version "1.0" and the current
   * server time.
   */
  public String toSOURCETABLE(String ntripCasterIdentifier, String ntripVersion, String timestampIso)
  {
    if ((ntripCasterIdentifier == null) || (ntripCasterIdentifier.length() == 0))
      ntripCasterIdentifier = "NTRIP Caster rtk-base.example";
    if ((ntripVersion == null) || (ntripVersion.length() == 0))
      ntripVersion = "1.0";
    if ((timestampIso == null) || (timestampIso.length() == 0))
      timestampIso = NtripRtcmCaster.getServerHttpTime();
  
    // Content-Length is the character count of the entry lines only; the blank separator line and
    // ENDSOURCETABLE fall outside it. Example: one CAS line of 40 characters plus its "\n" gives
    // Content-Length: 41.
    final String srcTbl = getSTRlines() + getCASlines() + getNETlines(); 
    StringBuilder sb = new StringBuilder(srcTbl.length() + 256);
    final String cl = "\r\n";
    sb
      .append("SOURCETABLE 200 OK").append(cl)
      .append("Server: ").append(ntripCasterIdentifier).append("/").append(ntripVersion).append(cl)
      .append("Date: ").append(timestampIso).append(cl)
      .append("Content-Type: text/plain").append(cl)
      .append("Content-Length: ").append(srcTbl.length()).append(cl)
      .append(cl)
      .append(srcTbl)
      .append("ENDSOURCETABLE").append(cl);
    return sb.toString();
  }//toSOURCETABLE()

  public String getTimestampIso()
  {
    return (timestampIso == null)? "":timestampIso;
  }//getTimestampIso()

  public String getNtripCasterIdentifier()
  {
    return ntripCasterIdentifier;
  }//getNtripCasterIdentifier()

  public String getNtripVersion()
  {
    return ntripVersion;
  }//getNtripVersion()

  /**
   * Renders with the header values read by parse, so a parsed table reproduces its own server
   * name, version and date. For a table not built by parse these values are null, and the defaults
   * apply.
   */
  @Override
  public String toString()
  {
    return toSOURCETABLE(ntripCasterIdentifier, ntripVersion, timestampIso);
  }//toString()

}//class SourceTableManager
