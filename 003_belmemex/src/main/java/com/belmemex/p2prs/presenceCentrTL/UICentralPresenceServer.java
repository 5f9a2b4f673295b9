/*
 * Runs the rendezvous-side half of a presence directory over JXTA: peers announce a serialized
 * PresencePeerInfo that is kept in a map keyed by JXTA ID, and search requests are answered from
 * that map, filtered by a condition, by connection to this rendezvous and by status. When remote
 * search is allowed, the same search is also forwarded to other rendezvous peers found in local
 * discovery advertisements. Their answers are cached per rendezvous for a short time, matched back
 * by message ID in processAnswer and pushed to every subscribed initiator. Results too large for
 * one message are split into packages of at most an estimated 65536 bytes; the first is returned
 * as the direct reply and the rest are sent as separate messages. Two locks guard the shared
 * state: h_map_synchro for the peer map, and the monitor of cache for both search caches.
 */
package com.belmemex.p2prs.presenceCentrTL;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.ClassProperties;
import com.belmemex.p2prs.presenceCentrTL.Messaging.Messenger;
import com.belmemex.p2prs.presenceCentrTL.Messaging.Server;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.domain.PrimaryDomain;
import com.belmemex.p2ptl.query.QueryResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import net.jxta.discovery.DiscoveryService;
import net.jxta.protocol.AccessPointAdvertisement;
import net.jxta.protocol.RdvAdvertisement;
import net.jxta.protocol.RouteAdvertisement;
import net.jxta.rendezvous.RendezVousService;

/**
 * This class implements server part of distributed presence service
 * 
 */

public class UICentralPresenceServer extends Server {

  static private final Log  log  = LogService.getLog(UICentralPresenceServer.class);

  /**
   * Announced peers keyed by JXTA ID; a later announce with the same ID replaces the earlier
   * record. Read and written only while holding h_map_synchro.
   */
  private HashMap<String,IPresencePeerInfo>   map = new HashMap<String,IPresencePeerInfo>();
  /**
   * Dedicated lock object for map, built with new String so it is a separate instance rather than
   * an interned literal that other code could also lock on.
   */
  private String h_map_synchro = new String("QArea");

  /**
   * Query channel created in the constructor with this server as its handler; it is also handed to
   * distributedMsg.
   */
  private QueryResponse qr;


  /**
   * Domain whose peer group supplies the rendezvous service used to check which peers are
   * connected here.
   */
  private IDomain domain;

  //
  //*** Summary of "fake count" property ***
  //

  public static final String UICENTRALPRESENCESERVER_PROPERTIES_PREFIX = "UICentralPresenceServer";



  /**
   * Number of synthetic records appended to every local search answer. The constructor parses it
   * with Integer.valueOf, so the property must be present and numeric or construction fails with
   * NumberFormatException.
   */
  public static final String UICENTRALPRESENCESERVER_PROPERTY_FAKE_COUNT    =
                                                 UICENTRALPRESENCESERVER_PROPERTIES_PREFIX + ".FakeElementsCount";

  /**
   * Prefix for synthetic local records: record number n gets prefix+n in every text field, e.g.
   * prefix_0, prefix_1.
   */
  public static final String UICENTRALPRESENCESERVER_PROPERTY_FAKE_PREFIX   =
                                                 UICENTRALPRESENCESERVER_PROPERTIES_PREFIX + ".FakeElementsPrefix";




  /**
   * Same as the fake count, but for answers forwarded from other rendezvous peers in
   * processAnswer; it is also parsed with Integer.valueOf.
   */
  public static final String UICENTRALPRESENCESERVER_PROPERTY_RESEND_FAKE_COUNT    =
                                                 UICENTRALPRESENCESERVER_PROPERTIES_PREFIX + ".ResendFakeElementsCount";

  public static final String UICENTRALPRESENCESERVER_PROPERTY_RESEND_FAKE_PREFIX   =
                                                 UICENTRALPRESENCESERVER_PROPERTIES_PREFIX + ".ResendFakeElementsPrefix";






  /**
   * These defaults are always overwritten by the constructor from the class properties.
   */
  private int propertyFakeCount = 0;
  private String propertyFakePrefix = "prefix_";

  private int propertyResendFakeCount = 0;
  private String propertyResendFakePrefix = "resend_";
  //
  //*** Summary of "fake count" property ***
  //




  //
  //*** Summary of queued sending results parameters ***
  //

  //
  // Returning results from ME to clients
  //
  private static final int RETRIES_FOR_SENDING_RESULTS_FROM_ME_TO_CLIENTS = 3;
  /**
   * Delay between retries when pushing result packages to clients, used both for direct replies
   * and for forwarded remote answers.
   */
  private static final long   TIMEOUT_FOR_SENDING_RESULTS_FROM_ME_TO_CLIENTS = 60 * 1000;

  //
  // Distributed search call parameters. ME -> RDVs
  //
  private static final long ACTUAL_CACHE_TIME = 20 * 1000; // Time for which cached data is shown as actual

  /**
   * Retry count and delay for searches forwarded to other rendezvous peers. Together with a 5000
   * ms margin they set the answer deadline: 5000 + 3 * 60000 = 185000 ms.
   */
  private static final int RETRIES_FOR_RESENDING_SEARCH_TO_RDVS = 3;
  private static final long   TIMEOUT_FOR_RESENDING_SEARCH_TO_RDVS = 60 * 1000;

  //
  // Sending results from RDVs to clients. Answer on distributed search
  //
  private static final int RETRIES_FOR_SENDING_RESULTS_FROM_RDVS_TO_CLIENTS = 3;
  private static final long   TIMEOUT_FOR_SENDING_RESULTS_FROM_RDVS_TO_CLIENTS = 60 * 1000;

  
  
  
  
  
  //
  //*** Summary of queued sending results parameters. END ***
  //


  

  private HashMap<String,RemoteSearchInfo>   cache         = new HashMap<String,RemoteSearchInfo>();
  
  /**
   * Maps the message ID of a forwarded search to the same RemoteSearchInfo object that cache holds
   * under the rendezvous ID, so an answer can be found by its message ID. Both maps are only
   * touched while holding the monitor of cache.
   */
  private HashMap<Long,RemoteSearchInfo> internalCache = new HashMap<Long,RemoteSearchInfo>();
  
  


  /**
   * Messenger shared by every outgoing package and forwarded search; the constructor registers it
   * as the receive listener and gives it qr.
   */
  private Messenger distributedMsg = new Messenger();


  /**
   * Class for keeping cached data
   *
   */
  
  private class RemoteSearchInfo {
    /**
     * Time the first answer for the current search arrived. Later appended answers keep this time,
     * so freshness counts from the first one.
     */
    long time = 0;
    /**
     * Deadline for the pending forwarded search; 0 means no search has been sent yet.
     */
    long timeAswerShouldBeReceived = 0;
    /**
     * Accumulated answer records; null means a search is in progress and nothing has arrived yet.
     */
    IPresencePeerInfo[] data = null;
    /**
     * Message ID of the last forwarded search, which is the key of this entry in internalCache.
     */
    long msgResendId = 0;

    /**
     * Initiators waiting for answers, keyed by their JXTA ID; a second request from the same
     * initiator replaces its condition and message ID.
     */
    HashMap<String,InitiatorData> resultSubscribers = new HashMap<String,InitiatorData>();    

    RemoteSearchInfo() {
    }
    
  }
  

  /**
   * Condition and original message ID of one waiting initiator, used to filter answers and to
   * address the result packages.
   */
  private class InitiatorData {
    String condition;
    long initiatorMsgId;
    
    InitiatorData(String con, long inMsgId) {
      condition = con;
      initiatorMsgId = inMsgId;
    }
  }

  /**
   * Class for keeping cached data. END
   *
   */



  public UICentralPresenceServer(IDomain domain) {
    
    // Both count properties are parsed with Integer.valueOf, so a missing or non-numeric value
    // throws before any other setup. The query channel is created next with this server as its
    // handler; any failure is logged and rethrown unchecked, so no half-built server is returned.
    Properties prop = ClassProperties.getClassProperties(UICentralPresenceServer.class, UICENTRALPRESENCESERVER_PROPERTIES_PREFIX,false);
    propertyFakeCount = Integer.valueOf(prop.getProperty(UICENTRALPRESENCESERVER_PROPERTY_FAKE_COUNT));
    propertyFakePrefix = prop.getProperty(UICENTRALPRESENCESERVER_PROPERTY_FAKE_PREFIX);

    propertyResendFakeCount = Integer.valueOf(prop.getProperty(UICENTRALPRESENCESERVER_PROPERTY_RESEND_FAKE_COUNT));
    propertyResendFakePrefix = prop.getProperty(UICENTRALPRESENCESERVER_PROPERTY_RESEND_FAKE_PREFIX);




    this.domain = domain;
    String serviceId = UICentralPresence.createServiceId("Central Search MZ Service Id",this.domain,false);
    try {
      qr = new QueryResponse(serviceId,
                             domain,
                             this,
                             true);

      if(log.isDebugEnabled())
        log.debug("Server created successfuly");

    } catch (Exception e) {
      log.error("Failed to create server ",e);
      throw new RuntimeException(e);
    }
    
    setRListener(distributedMsg); // to be notified about recieving new messages
    
    
    // qr must already be set here; if the QueryResponse constructor failed, construction stopped
    // above.
    distributedMsg.setQueryResponse(qr);
    
  }


  
  
  
  

  
  
  /**
   * Handles one incoming request and returns the direct reply. Null drops the message (bad
   * payload, serialization failure or unknown command code), an empty array means success with
   * nothing to return, and anything else is the bytes of a serialized ArrayList of
   * IPresencePeerInfo. allowRemoteSearch turns on forwarding to other rendezvous peers and email
   * stripping; the initiator ID and message ID address follow-up packages and later forwarded
   * answers.
   */
  @Override
  protected byte[] proccessMessage(int cmdCode,
                                   byte[] data,
                                   boolean allowRemoteSearch,
                                   String initiatorIdForRemoteSearch,
                                   long initiatorMsgIdForRemoteSearch) {
    
    switch(cmdCode) {
    
    case UICentralPresence.MSG_CMD_CODE_ANNOUNCE: {
      if(log.isDebugEnabled() && log.isDebugEnabled())
        log.debug("Received MSG_CMD_CODE_ANNOUNCE message");

      IPresencePeerInfo inf = null;
      // Only a PresencePeerInfo instance is accepted; anything else, including a null result,
      // leaves inf null and the message is dropped.
      Object o = UICentralPresence.deserialize(new ByteArrayInputStream(data));
      if(o instanceof PresencePeerInfo)
        inf = (IPresencePeerInfo) o;
      
      if(inf == null) {
        // failed to actualy deserialize
        log.warn("MESSAGE DROP:failed to restore IPresencePeerInfo.");
        return null;
      }
      
      if(log.isDebugEnabled())
        log.debug("Oper ANNOUCE. Before synchro");
      
      synchronized(h_map_synchro) {
        if(log.isDebugEnabled())
          log.debug("Oper ANNOUCE. Entered synchro");
        
        // Insert or replace by JXTA ID. No connection check is made here; stale entries are pruned
        // during searches.
        map.put(inf.getJxtaID(),inf);
        
      }
      
      if(log.isDebugEnabled())
        log.debug("Oper ANNOUCE. Left synchro");
      
      if(log.isDebugEnabled() && log.isDebugEnabled())
        log.debug("Completed processing MSG_CMD_CODE_ANNOUNCE");

      // An empty array acknowledges the announce without a payload, whereas null would drop it.
      return new byte[0];
    }
    
    case UICentralPresence.MSG_CMD_CODE_SEARCH: {
      if(log.isDebugEnabled() && log.isDebugEnabled())
        log.debug("Received MSG_CMD_CODE_SEARCH message");

      String cond = null;
      
      // The condition bytes are decoded with the platform default charset; a null payload passes a
      // null condition to match.
      if(data!=null)
        cond = new String(data);

      if(log.isDebugEnabled() && log.isDebugEnabled())
          log.debug("Condition is " + cond);


      //
      // Get actual list of connected peers
      //

      RendezVousService rdvService = domain.getPeerGroup().getRendezVousService();     
      // Snapshot of the peer IDs currently connected to this rendezvous, turned into strings so
      // they compare with getJxtaID values.
      Vector v = (Vector)rdvService.getConnectedPeerIDs().clone();
      ArrayList<String> list = new ArrayList<String>();
      for(int i = 0; i < v.size();i++) {
        list.add(v.get(i).toString());
      }

      // Get actual list of connected peers. END

      if(log.isDebugEnabled() && log.isDebugEnabled())
        log.debug("Connected peers size is " + list.size());

      
      ArrayList<IPresencePeerInfo> matchedEntries = new ArrayList<IPresencePeerInfo>();
      
      IPresencePeerInfo[] infArr = null;
      
      
      
      if(log.isDebugEnabled())
          log.debug("Oper SEARCH. Before synchro");
      
      synchronized(h_map_synchro) {
      
        if(log.isDebugEnabled())
          log.debug("Oper SEARCH. Entered synchro");

        // Values are copied under the lock so matching runs without holding it, while announces
        // can still update the map.
        infArr = map.values().toArray(new IPresencePeerInfo[0]);
      }
        if(log.isDebugEnabled())
          log.debug("Oper SEARCH. Left synchro");

        if(log.isDebugEnabled() && log.isDebugEnabled())
          log.debug("There are "+infArr.length+" records in the HashMap");
        
        
        
        for(int i = 0;i < infArr.length;i++) {
          
          boolean isConnected = list.contains(infArr[i].getJxtaID());
          
          // A record is returned only if it matches, its peer is in the connected snapshot, and
          // its status allows search. Each returned record is a copy, so the stored one is
          // untouched.
          if((infArr[i].match(cond)) && (isConnected) &&
             (infArr[i].isPeerAvailableForSearchByStatus())) {
            // peer's status is ONLINE or BUSY and peer is connected to
            // RDV, query is served!
            IPresencePeerInfo info = infArr[i].copyMyself();
            // The email field is cleared only on the copy; the stored record keeps it.
            if(allowRemoteSearch) {
              // we just will not send the property
              info.clearEmail();
            }
            matchedEntries.add(info);
          } else {
            // Entries that are connected but fail the match or status test stay in the map; only
            // unconnected ones are checked for removal.
            if(isConnected == false) {
              // seems, peer is not connected
              
              if(log.isDebugEnabled())
                log.debug("It seems, that "+infArr[i].getJxtaID()+" is not connected any more. Let we check, if it should be removed");
              
              
              if(log.isDebugEnabled())
                log.debug("Oper SEARCH. Before synchro1");
              
              synchronized(h_map_synchro) {
              
                if(log.isDebugEnabled())
                  log.debug("Oper SEARCH. Entered synchro1");
                
                // Connection is checked again inside the lock with a fresh list, so a peer that
                // reconnected since the first snapshot is kept. For example, if peer X was missing
                // from the first list but is now connected, isConnectedForRemoval is true and X
                // stays.
                Vector vect = (Vector)rdvService.getConnectedPeerIDs().clone();
                ArrayList<String> listWhileNotConnected = new ArrayList<String>();
                for(int j = 0; j < vect.size();j++) {
                  listWhileNotConnected.add(vect.get(j).toString());
                }
                
                boolean isConnectedForRemoval = listWhileNotConnected.contains(infArr[i].getJxtaID());
                
                if(isConnectedForRemoval == false) {
                  // still not connected, and we want to remove it
                  
                  if(log.isDebugEnabled())
                    log.debug("Accepted removing of "+infArr[i].getJxtaID());
                  
                  map.remove(infArr[i].getJxtaID());
                  
                } else {
                  if(log.isDebugEnabled())
                    log.debug("Denied removing of "+infArr[i].getJxtaID());
                }
              }
              
              if(log.isDebugEnabled())
                log.debug("Oper SEARCH. Left synchro1");
              
            }
            
          }
          
          
        }
        
      if(log.isDebugEnabled())
        log.debug("Found "+matchedEntries.size()+" online\\busy items according to condition");
      
      // The forwarded search adds only fresh cached records from other rendezvous peers to this
      // reply. Answers to newly sent searches arrive later through processAnswer and go straight
      // to the initiator.
      if(allowRemoteSearch) {
        
        if(log.isDebugEnabled())
          log.debug("RDV search is allowded!");
        
        //
        //*** DISTRIBUTED SEARCH STARTS
        //     allowRemoteSearch == true
        //
        IPresencePeerInfo[] searchResponse = searchOnOtherRDVs(initiatorIdForRemoteSearch,
                                                               cond,
                                                               initiatorMsgIdForRemoteSearch);
        
        if(log.isDebugEnabled())
          log.debug("Found "+searchResponse.length+" records from immediate search in RDVs");
        
        for(int i = 0; i < searchResponse.length;i++) {
          matchedEntries.add(searchResponse[i]);
        }
        
        //
        //*** DISTRIBUTED SEARCH ENDS
        //     allowRemoteSearch == true
        //
      } 

      //
      //*** ADDING FAKE PEOPLE ON REQUEST
      //
      
      if(log.isDebugEnabled())
        log.debug("!!DEBUGING!! Going to add "+propertyFakeCount+" fake records for answering with prefix "+propertyFakePrefix);
      
      
      // Synthetic records are appended when the fake count is above 0. With count 2 and prefix
      // prefix_, two records are added whose text fields are all prefix_0 and prefix_1, each with
      // the JXTA ID JXTA_ID.
      for(int ccc = 0; ccc < propertyFakeCount;ccc++) {
        matchedEntries.add(new PresencePeerInfo("JXTA_ID",
                                                1,
                                                propertyFakePrefix+ccc,
                                                propertyFakePrefix+ccc,
                                                propertyFakePrefix+ccc,
                                                propertyFakePrefix+ccc,
                                                propertyFakePrefix+ccc,
                                                propertyFakePrefix+ccc));
      }
      
      //
      //*** ADDING FAKE PEOPLE ON REQUEST. END
      //
      

      if(log.isDebugEnabled())
        log.debug("TOTAL Found "+matchedEntries.size()+" online\\busy items according to condition");
      
        
      byte[] retbuf = null;
        
      // With sendFirstPackageAsResponse true, the first package (or the whole list if it fits)
      // comes back here to be the direct reply, and any further packages are sent to the initiator
      // as separate messages. If the initiator ID is null, only the first package survives.
      ArrayList<IPresencePeerInfo> listPeers = sendPackagedSearchRes(matchedEntries,
                                                                     initiatorIdForRemoteSearch,
                                                                     initiatorMsgIdForRemoteSearch,
                                                                     true,
                                                                     RETRIES_FOR_SENDING_RESULTS_FROM_ME_TO_CLIENTS,
                                                                     TIMEOUT_FOR_SENDING_RESULTS_FROM_ME_TO_CLIENTS);
      
      // An empty result is answered with an empty array, not with a serialized empty list.
      if(!listPeers.isEmpty()) {
      
        try {
          ByteArrayOutputStream byteTmp = new ByteArrayOutputStream();
          
          ObjectOutputStream oos = new ObjectOutputStream(byteTmp);
          // The whole package is written as one Java-serialized object, so the reader gets an
          // ArrayList back.
          oos.writeObject(listPeers);
          oos.close();
          
          retbuf = byteTmp.toByteArray();
          
        } catch (IOException e) {
          log.warn("MESSAGE DROP:failed to serialize response",e);
          return null;
        }
      } else {
        retbuf = new byte[0];
      }
    
      if(log.isDebugEnabled() && log.isDebugEnabled())
        log.debug("Completed processing MSG_CMD_CODE_SEARCH");

      return retbuf; // All OK
    }
    
    } // switch(cmdCode)
    

    // Any command code other than announce or search falls through to here, and the message is
    // dropped.
    return null;
  }






  /**
   * 
   * @param prsList                    - list of records to send
   * @param destination                - where to send
   * @param initiatorMsgId             - parameter of incoming msg becouse of which we apply sending
   * @param sendFirstPackageAsResponse - return the first package instead of sending it
   * @param maxRetries                 - max retries if some error occured
   * @param timeoutBetween             - delay between retries
   */
  
  private ArrayList<IPresencePeerInfo> sendPackagedSearchRes(ArrayList<IPresencePeerInfo> prsList,
                                        String destination,
                                        long initiatorMsgId,
                                        boolean sendFirstPackageAsResponse,
                                        int maxRetries,
                                        long timeoutBetween) {

    // Splits prsList into packages whose estimated size stays within maxSizePerOneMessage and
    // sends them to destination. The estimate counts the characters of seven string fields per
    // record, inflated by 1.5 and padded by fixed per-record and per-message overheads; it is not
    // the real serialized size. Returns the first package (or the whole list) when
    // sendFirstPackageAsResponse is true; otherwise it sends everything and returns null.
    long maxSizePerOneMessage = 65536;
    int OVERHEAD_PER_RECORD = 50;
    int OVERHEAD_PER_MESSAGE = 250;
    double OVERHEAD_LEN_MULT = 1.5;

    long sizeOfDataInBytes = 0;
    // Per-record character counts are stored so the fragmenting loop can reuse them; null fields
    // count as 0.
    long[] sizePerRecord = new long[prsList.size()];

    for(int n = 0;n < prsList.size();n++) {
      IPresencePeerInfo obj = prsList.get(n);
      
      sizePerRecord[n]  = (obj.getJxtaID()==null?0:obj.getJxtaID().length());
      sizePerRecord[n] += (obj.getAccountId()==null?0:obj.getAccountId().length());
      sizePerRecord[n] += (obj.getCompany()==null?0:obj.getCompany().length());
      sizePerRecord[n] += (obj.getEmail()==null?0:obj.getEmail().length());
      sizePerRecord[n] += (obj.getLname()==null?0:obj.getLname().length());
      sizePerRecord[n] += (obj.getName()==null?0:obj.getName().length());
      sizePerRecord[n] += (obj.getPeerId()==null?0:obj.getPeerId().length());
      
      sizeOfDataInBytes += sizePerRecord[n];
    }

    // Whole-list estimate: 250 + 50 * n + floor(1.5 * chars) + 1. For 10 records with 1000
    // characters in total that is 250 + 500 + 1500 + 1 = 2251, far under 65536, so no fragmenting
    // is needed.
    long sizeOfPackageInBytes = OVERHEAD_PER_MESSAGE +
                                OVERHEAD_PER_RECORD  * prsList.size() +
                                (long)(sizeOfDataInBytes * OVERHEAD_LEN_MULT) + 1;
    
    if(log.isDebugEnabled())
      log.debug("Search answer size is "+(sizeOfPackageInBytes/1024)+"K, allowed "+(maxSizePerOneMessage/1024)+"K");
    
    // For example, 400 records of 100 characters each give 250 + 20000 + 60000 + 1 = 80251, which
    // is over 65536 and triggers fragmenting.
    if(sizeOfPackageInBytes > maxSizePerOneMessage) { 
      // large package. Do not send immediatly, break it into pieces
      
      if(log.isDebugEnabled())
        log.debug("Search answer size exceeds allowded. Let's apply fragmenting");
  
      
      // Each package starts with the per-message overhead; each record then adds floor(1.5 *
      // chars) + 51.
      long sizeinbytes = OVERHEAD_PER_MESSAGE;
      
      
      ArrayList<IPresencePeerInfo> arrList = new ArrayList<IPresencePeerInfo>();
      
      ArrayList<IPresencePeerInfo> retBufArr = null;
      
      
      for(int cccc = 0; cccc < prsList.size(); cccc++) {
        
        IPresencePeerInfo obj = prsList.get(cccc);
        
        long sizeOfRecord = sizePerRecord[cccc];
        
        
        // A 100-character record costs 150 + 50 + 1 = 201. A package then holds 324 such records,
        // since 250 + 324 * 201 = 65374 and one more would give 65575 > 65536.
        long sizeOfRecordWithOverheadAndIisAddBracket = (long)(sizeOfRecord * OVERHEAD_LEN_MULT) +
                                                        OVERHEAD_PER_RECORD + 1;


        // The first record of a package is always taken, so a single record over the limit still
        // gets a package of its own and the loop cannot stall.
        if(arrList.size() == 0) {
          // out of restrictions, but there is no subsequent packets, so
          // in fact it will be processed 
          arrList.add(obj);
          sizeinbytes += sizeOfRecordWithOverheadAndIisAddBracket;
        } else {
        
          // On overflow the current record is not added; the index is stepped back so the next
          // pass retries it as the first record of a fresh package. Because cccc is then below the
          // last index, the end-of-list check below does not fire on this pass.
          if((sizeinbytes + sizeOfRecordWithOverheadAndIisAddBracket) > maxSizePerOneMessage) {
            // break point
            
            cccc--; // to-do the oversized record on the next message
                      
            if(log.isDebugEnabled())
              log.debug("Package ready. Size "+(sizeinbytes/1024)+"K");
            
            // The first completed package is kept as retBufArr, whether or not it is also sent.
            if(retBufArr == null) {
              
              if(log.isDebugEnabled())
                log.debug("Package ready. FIRST ONE. Store it for response");
              
              
              retBufArr = arrList;
              
              if(destination == null) {
                // no destination for further packages, only the first one is returned
                if(log.isDebugEnabled())
                  log.debug("Fragmented search. Asked by old client version. Let's send the first package only");
                
                // With no destination, the remaining records are never sent; the caller still gets
                // the first package.
                break;
              }
              
              if(!sendFirstPackageAsResponse) {
                
                if(log.isDebugEnabled())
                  log.debug("\"Store for response\" setting is overriden. Sending even first message as Query");

                
                performPackagedSearchResultSending(retBufArr,
                                                   destination, initiatorMsgId,
                                                   maxRetries,
                                                   timeoutBetween);
              }
              
              
            } else {
              
              
              if(log.isDebugEnabled())
                log.debug("Package ready. Send it.");
              
              // Every package after the first is sent as its own message.
              performPackagedSearchResultSending(arrList,
                                             destination, initiatorMsgId,
                                             maxRetries,
                                             timeoutBetween);
            }
            
            // Start a new package; the stepped-back record is added to it on the next pass.
            arrList = new ArrayList<IPresencePeerInfo>();
            sizeinbytes = OVERHEAD_PER_MESSAGE;
            
          } else {
            
            arrList.add(obj);
            sizeinbytes += sizeOfRecordWithOverheadAndIisAddBracket;

          }
        }
        
        
        // After the last record, whatever is left in arrList is the final package. If no package
        // was completed before, it becomes the first one.
        if(cccc == (prsList.size() - 1)) {
          
          if(log.isDebugEnabled())
            log.debug("Completed packaging. Is there the last not sent message = "+
                      (arrList.size()!=0));
          
          if(arrList.size()!=0) {
            
            if(retBufArr == null) {
              
              if(log.isDebugEnabled())
                log.debug("Package ready. LAST ONE but FIRST ONE. Store it for response");
              
              
              retBufArr = arrList;
              
              if(!sendFirstPackageAsResponse) {
                
                if(log.isDebugEnabled())
                  log.debug("\"Store for response\" setting is overriden. Sending even first message as Query");
                

                performPackagedSearchResultSending(arrList,
                                                   destination, initiatorMsgId,
                                                   maxRetries,
                                                   timeoutBetween);
                
              }
              
              
            } else {
              
              if(log.isDebugEnabled())
                log.debug("Package ready. LAST ONE. Send it");

              performPackagedSearchResultSending(arrList,
                                             destination, initiatorMsgId,
                                             maxRetries,
                                             timeoutBetween);
            }
            
          }
          break;
        }
        
        
      }
      
      // For example, with 400 records of 100 characters and the flag set, the 324-record first
      // package is returned here and the 76-record second package has already been sent.
      return sendFirstPackageAsResponse?retBufArr:null;
      
    } else { // if(sizeOfPackageInBytes > maxSizePerOneMessage)
      
      // The list fits in one message, so it is either handed back untouched or sent, never both.
      if(!sendFirstPackageAsResponse) {
        
        if(log.isDebugEnabled())
          log.debug("Data is not very big. But sendFirstPackageAsResponse is not set, let's send it as a SINGLE package");


        performPackagedSearchResultSending(prsList, destination,
                                       initiatorMsgId,
                                       maxRetries, timeoutBetween);
        
      }
      
      return sendFirstPackageAsResponse?prsList:null;
    }
  }

  
  /**
   * 
   * @param prsList            - list of records to send
   * @param destination        - where to send
   * @param inMsgId            - parameter of incoming msg becouse of which we apply sending
   * @param maxRetries         - max retries if some error occured
   * @param timeoutBetweenBtrs - delay between retries
   */
  private void performPackagedSearchResultSending(ArrayList<IPresencePeerInfo> prsList, String destination, long inMsgId, int maxRetries, long timeoutBetweenBtrs) {
    
    // Serializes one package as a single ArrayList object and hands it to
    // distributedSearchMessageSend with the given retries, delay and originating message ID,
    // passing no handler for failed messages. A null destination is only logged together with the
    // current stack trace, and sending is still attempted. An empty list sends nothing.
    if(destination == null) {
      log.warn("MESSAGE DROP: Called performPackagedSearchResultSending with destanation=null.");
      
      try {
        // The exception is thrown and caught only to obtain the current stack for the log.
        throw new Exception("TRACE EXCEPTION");
      } catch (Exception e) {
        StackTraceElement[] stack =  e.getStackTrace();
        for(int i = 0; i < stack.length;i++) {
          log.warn(stack[i].toString());  
        }
      }
    }

    byte[] buffer = null;
    if(!prsList.isEmpty()) {
    
      byte[] retbuf = null;
        
      
      try {
        ByteArrayOutputStream byteTmp = new ByteArrayOutputStream();
        
        ObjectOutputStream oos = new ObjectOutputStream(byteTmp);
        oos.writeObject(prsList);
        oos.close();
        
        retbuf = byteTmp.toByteArray();
        
      } catch (IOException e) {
        // A serialization failure drops only this package; other packages of the same answer are
        // built and sent by separate calls.
        log.warn("MESSAGE DROP:failed to serialize query of packaged results",e);
        return;
      }

      buffer = retbuf;

      if(log.isDebugEnabled()) {
        log.debug("Package sending. Records in package = "+prsList.size()+", serialized size of package="+(buffer.length/1024)+"K");
      }      
      
      distributedSearchMessageSend(distributedMsg,
                               null,         // fully failed messages processing routine
                               buffer,
                               destination,  // jxta id of destination ME or RDV
                               maxRetries,   // max retries
                               timeoutBetweenBtrs, // timeout between
                               inMsgId,      // id of incoming msg becouse of which the message was sent
                               true);
    }

  }

  /**
   * Forwards a search to every other known rendezvous peer, reusing each one's cached answers for
   * up to ACTUAL_CACHE_TIME. It returns only records available now: those from fresh caches,
   * filtered by condition and status, with email cleared. For each rendezvous without fresh data,
   * a search message is sent or a pending one is awaited, and destination is subscribed so the
   * later answer reaches it through processAnswer. When destination is null, searches are still
   * sent but nobody is subscribed.
   */
  private IPresencePeerInfo[] searchOnOtherRDVs(String destination,
                                          String condition,
                                          long initiatorMsgId) {
    
    if(log.isDebugEnabled())
      log.debug("Called searching on other RDVs");

    
    ArrayList<IPresencePeerInfo> answer = new ArrayList<IPresencePeerInfo>();
    
    String[] knownRdvs = getOtherKnownRdvs();
    
    if(log.isDebugEnabled())
      log.debug("Known RDVs found "+knownRdvs.length);
    
    // The whole pass, including cache cleanup and registration of new message IDs, runs under the
    // cache monitor that processAnswer also takes, so an answer is never matched against a
    // half-updated entry.
    synchronized(cache) {
    cleanCache(knownRdvs);
    
    for(int i = 0;i < knownRdvs.length;i++) {

     
      RemoteSearchInfo cach = null; 
      
      if(cache.containsKey(knownRdvs[i])) {
        
        if(log.isDebugEnabled())
          log.debug("RDV "+knownRdvs[i]+" was found in search cache");

      
        cach = cache.get(knownRdvs[i]);
        
        // Fresh means data arrived less than 20000 ms ago. For example, data stored at t=100000 is
        // served until t=119999, and a request at t=120000 starts a new search.
        if(cach.data != null && cach.time + ACTUAL_CACHE_TIME > System.currentTimeMillis()) {
          // cache is relatively fresh
          
          if(log.isDebugEnabled())
            log.debug("Cached data is OK, let us use it. RDV="+knownRdvs[i]);
          
          // An unexpired pending search gets this initiator as a subscriber, so its answer is
          // pushed later. An expired one is only unregistered from internalCache, which causes a
          // late answer to be dropped; no new search is sent from this branch.
          if(cach.msgResendId != 0 && cach.timeAswerShouldBeReceived != 0 &&
             internalCache.get(cach.msgResendId) != null) {
            // a search sent earlier is still pending
            
            if(cach.timeAswerShouldBeReceived > System.currentTimeMillis()) {
              
              if(destination != null) {
                cach.resultSubscribers.put(destination,
                                           new InitiatorData(condition,initiatorMsgId));
              }
              
            } else {
              internalCache.remove(cach.msgResendId);
            }
            
          }
          
          // Cached answers are shared by every condition, so each request's condition is applied
          // here.
          int cnt = 0;
          for(int fff = 0; fff < cach.data.length; fff++)
          {
            if((cach.data[fff].match(condition) &&
                cach.data[fff].isPeerAvailableForSearchByStatus()))
            {
              IPresencePeerInfo info = cach.data[fff].copyMyself();
              info.clearEmail();
              answer.add(info);
              cnt++;
            }
          }
          
          if(log.isDebugEnabled())
            log.debug("Accepted "+cnt+" of "+cach.data.length+" from cached data. Condition is "+condition+", RDV="+knownRdvs[i]);
          
          continue;
          // USE CACHED DATA, no new search message is sent
        }
        
        if(cach.data == null) {
          // search is in progress: subscribe and wait while its time is not over
          
          if(log.isDebugEnabled())
            log.debug("Search in progress, let us subscribe. RDV="+knownRdvs[i]);
          
          if(destination != null) {
            cach.resultSubscribers.put(destination,
                                       new InitiatorData(condition,initiatorMsgId));
          } else {
            if(log.isDebugEnabled())
              log.debug("Initiator is null. WILL NOT ADD IT TO SUBSCRIBERS");
          }
          
          // Past the deadline, the old message ID is unregistered and execution falls through to
          // send a new search; existing subscribers are kept.
          if(cach.timeAswerShouldBeReceived > System.currentTimeMillis()) {
            if(log.isDebugEnabled())
              log.debug("Still have time for this search call, we will wait");
            
            continue;
          }
          
          log.warn(" Search call timeouted, reinitiate it");
          internalCache.remove(cach.msgResendId);
          
        } else {
          // data is too old, a new search is initiated
          
          if(log.isDebugEnabled())
            log.debug("Seems data is old. Initiate new search. RDV="+knownRdvs[i]);
          
          // For stale data, the old message ID is unregistered so a late answer to it is dropped.
          // Previous subscribers are discarded and data is set to null, which marks the entry as
          // in progress before the new search below.
          internalCache.remove(cach.msgResendId);
          cach.resultSubscribers.clear();
          cach.data = null;
          
          if(destination != null) {
            cach.resultSubscribers.put(destination,
                                       new InitiatorData(condition,initiatorMsgId));
          } else {
            if(log.isDebugEnabled())
              log.debug("Initiator is null. WILL NOT ADD IT TO SUBSCRIBERS");
          }
        }
        
      } // if(cache.containsKey(knownRdvs[i]))
      else {
        
        if(log.isDebugEnabled())
          log.debug("RDV "+knownRdvs[i]+" was not found in cache. Let us initiate new search.");

        // First contact with this rendezvous: a new entry with data null, meaning in progress.
        cach = new RemoteSearchInfo();

        if(destination == null) {
          
          if(log.isDebugEnabled())
            log.debug("Cached data was not found. Initiator's JXTA ID is null, resending search to other RDVs is allowded, but CLIENT WILL NOT BE SUBSCRIBED. RDV="+knownRdvs[i]);
          
        } else { // if(destination != null)
          cach.resultSubscribers.put(destination,
                                     new InitiatorData(condition,initiatorMsgId));
        }

        
        cache.put(knownRdvs[i],cach);
      } // else
      
      if(log.isDebugEnabled()) {
        log.debug("Sending new search in progress");
      }

      
      // Answer deadline: now + 5000 + 60000 * 3, which is 185000 ms from now.
      cach.timeAswerShouldBeReceived = System.currentTimeMillis()+5000+TIMEOUT_FOR_RESENDING_SEARCH_TO_RDVS*RETRIES_FOR_RESENDING_SEARCH_TO_RDVS;
      
      // A null buffer and -1 as the originating message ID are passed, and this server is given as
      // the handler for messages that fail every retry. The returned ID is how processAnswer finds
      // this entry.
      cach.msgResendId = distributedSearchMessageSend(distributedMsg,
                                                  this,         // fully failed messages processing routine
                                                  null,         // buffer, which should be sent
                                                  knownRdvs[i], // jxta id of destination ME or RDV
                                                  RETRIES_FOR_RESENDING_SEARCH_TO_RDVS, // max retries
                                                  TIMEOUT_FOR_RESENDING_SEARCH_TO_RDVS, // timeout between retries
                                                  -1,           // id of incoming msg becouse of which the message was sent. This is from my application
                                                  false);       // do wait results or not
      
      
      // In every path that reaches here, an older ID of this entry has already been removed, or
      // none existed.
      internalCache.put(cach.msgResendId,cach);
      
      if(log.isDebugEnabled()) {
        log.debug("Sent. MsgID is "+cach.msgResendId+", to "+knownRdvs[i]);
      }
      
      //
      // The answer is matched by its message ID in processAnswer()
      //
      
    }
    }

    if(log.isDebugEnabled())
      log.debug("Completed searching call for RDVs, immidiate result records number = "+answer.size());
      
    return answer.toArray(new IPresencePeerInfo[0]);
  }
 
  
  /**
   * Lists the peer IDs of rendezvous peers found in the local discovery cache of PrimaryDomain's
   * peer group, not of the domain given to the constructor. Advertisements are matched when their
   * RdvServiceName attribute fits the given wildcard pattern, and this peer is left out. A failed
   * lookup yields an empty array.
   */
  private String[] getOtherKnownRdvs() {
    ArrayList<String> answer = new ArrayList<String>();

    Enumeration en = null;

    DiscoveryService service = PrimaryDomain.getInstance().getPeerGroup().getDiscoveryService();

    try {    
      en = service.getLocalAdvertisements(DiscoveryService.ADV,
                                        "RdvServiceName",
                                        "*urn:jxta:uuid-DEADBEEFDEAFBABAFEEDBABE0000000605uuid*");
    } catch (IOException e) {

      log.warn(" Failed to call getLocalAdvertisements",e);

      // treat as no known RDVs
      return new String[0];
    }

    if(en != null) {
      if(log.isDebugEnabled())
        log.debug("Getting known RDVs. Found following ones:");

      while (en.hasMoreElements()) {

        RdvAdvertisement rdvAdv = (RdvAdvertisement) en.nextElement();
        
        if(log.isInfoEnabled())
        {
          logFoundRDV(rdvAdv);
        }
        
        // The own peer ID is compared as a string and skipped, so this server never forwards a
        // search to itself.
        if(!rdvAdv.getPeerID().toString().equals(PrimaryDomain.getInstance().getPeerGroup().getPeerID().toString())) {
          
          answer.add(rdvAdv.getPeerID().toString());
          
          if(log.isDebugEnabled())
            log.debug(rdvAdv.getPeerID().toString());
          
        }

      }
    }

      return answer.toArray(new String[0]);
   }

  /**
   * Logs the rendezvous peer ID and every endpoint address of its route destination; it is called
   * only when info logging is on.
   */
  private void logFoundRDV(RdvAdvertisement rdvAdv)
  {
   

      log.info("---- Logging info about "+rdvAdv.getPeerID().toString());
      
      
      RouteAdvertisement rAdv =  rdvAdv.getRouteAdv();

      AccessPointAdvertisement aPAdv = rAdv.getDest();
      
      if( aPAdv != null ) {
            Enumeration ennum = aPAdv.getEndpointAddresses();
            while(ennum.hasMoreElements()) {
              log.info("---- "+ennum.nextElement().toString());
            }
      }

  }
  
  /**
   * Handles an answer to a forwarded search. Under the cache monitor, the answer is matched to its
   * entry by message ID, parsed and appended to the entry's cached data, and a copy of the
   * subscriber list is taken. Outside the lock, each subscriber gets the records of this answer
   * that match its own condition and status, with email cleared, plus any resend fake records,
   * sent as packages. Subscribers stay registered, so further answers for the same message ID go
   * to them too.
   */
  @Override
  protected void processAnswer(int cmdCode,
                               long msgId,
                               byte[] data) {
    
    switch(cmdCode) {
    case UICentralPresence.MSG_CMD_CODE_SEARCH: {
      
      if(log.isDebugEnabled())
        log.debug("MsgID="+msgId+". Received search answer.");
        
      IPresencePeerInfo[] recieved;
      String[] allSubscribers;
      InitiatorData[] allSubscribersData;
      
      synchronized(cache) {
      RemoteSearchInfo searchInfo = internalCache.get(msgId);
      
      // Unknown IDs include answers whose search expired, was replaced by a newer one, or was
      // removed by cleanCache.
      if(searchInfo == null) {
        log.warn("MsgID="+msgId+". DISTRIBUTED SEARCH: Answer to unknown query. DROP IT!");
        return;
      }
      
      recieved = UICentralPresence.processSearchResponce(data);
      
      if(recieved == null) {
        // error happened there
        log.warn("MsgID="+msgId+". Answering RDV reported error. DROP ANSWER.");
        return;
      }
      
      
      // An empty answer is dropped before it can touch data, so a first empty answer leaves the
      // entry in progress with data still null.
      if(recieved.length == 0) {
        log.warn("MsgID="+msgId+". Answer length = 0. DROP ANSWER.");
        return;
      }
      
      if(log.isDebugEnabled())
        log.debug("MsgID="+msgId+". ANSWER is OK, its length is "+recieved.length+" records, there are "+
                searchInfo.resultSubscribers.keySet().size()+
                " subscribers for this answer.");
      
      
      
      if(searchInfo.data != null) {
        //
        // join with previouse results, interwise data was set in the section above
        //
        
        IPresencePeerInfo[] result = new IPresencePeerInfo[searchInfo.data.length + recieved.length];
        
        // The loop copies the old data first, then switches its source to recieved by reassigning
        // searchInfo.data and resetting the index. For example, with 2 old and 3 new records,
        // positions 0-1 take old[0..1] and positions 2-4 take new[0..2]; the assignment after the
        // loop replaces the temporary switch.
        for(int cccc = 0,switch_cnt = 0; cccc<result.length;cccc++) {
          result[cccc] = searchInfo.data[switch_cnt];
          switch_cnt++;
          
          if(switch_cnt >= searchInfo.data.length) {
            switch_cnt = 0;
            searchInfo.data = recieved;
          }
        }
        
        
        searchInfo.data = result;
        
      } else {
        //
        // first time data was set
        //
        searchInfo.time = System.currentTimeMillis();
        // time is set only on the first answer, so appending later answers does not extend
        // freshness.
        searchInfo.data = recieved;
      }
      
        
      // Subscriber IDs and their data are copied while locked, so the sending loop below runs
      // without the lock.
      allSubscribers = searchInfo.resultSubscribers.keySet().toArray(new String[0]);
      allSubscribersData = new InitiatorData[allSubscribers.length];
      for(int i = 0;i < allSubscribers.length;i++) {
        allSubscribersData[i] = searchInfo.resultSubscribers.get(allSubscribers[i]);
      }
      }
      
      
      
      for(int i = 0;i < allSubscribers.length;i++) {
        
        InitiatorData subscriberData = allSubscribersData[i];
        
        ArrayList<IPresencePeerInfo> bufArrRemote = new ArrayList<IPresencePeerInfo>();
        
        int matchedCount = 0;

        // Only the records of this answer are filtered and sent, not the accumulated cached data.
        for(int ii = 0;ii < recieved.length;ii++) {
          
          if(recieved[ii].match(subscriberData.condition) &&
             recieved[ii].isPeerAvailableForSearchByStatus()) {
            IPresencePeerInfo record = recieved[ii].copyMyself();
            
            record.clearEmail();
            bufArrRemote.add(record);
            matchedCount++;
          }
        }
        
        if(log.isDebugEnabled())
          log.debug("MsgID="+msgId+". Selected "+matchedCount+" records of "+recieved.length+", condition is "+subscriberData.condition+", subscriber is "+allSubscribers[i]);
        
        if(log.isDebugEnabled())
          log.debug("!!DEBUGING!! Going to add "+propertyResendFakeCount+" fake records for resending with prefix "+propertyResendFakePrefix);

        // With resend fake count n and prefix p, records p0 to p(n-1) are appended for every
        // subscriber.
        for(int ccc = 0; ccc < propertyResendFakeCount;ccc++) {
          bufArrRemote.add(new PresencePeerInfo("JXTA_ID",
                                                1,
                                                propertyResendFakePrefix+ccc,
                                                propertyResendFakePrefix+ccc,
                                                propertyResendFakePrefix+ccc,
                                                propertyResendFakePrefix+ccc,
                                                propertyResendFakePrefix+ccc,
                                                propertyResendFakePrefix+ccc));
        }         
        
        
        
        // sendFirstPackageAsResponse is false because no pending reply exists to carry the first
        // package; every package goes to the subscriber with its original message ID.
        if(bufArrRemote.size() > 0) {
          sendPackagedSearchRes(bufArrRemote,
                            allSubscribers[i],
                            subscriberData.initiatorMsgId,
                            false,
                            RETRIES_FOR_SENDING_RESULTS_FROM_ME_TO_CLIENTS,
                            TIMEOUT_FOR_SENDING_RESULTS_FROM_ME_TO_CLIENTS);
        } else {
          if(log.isDebugEnabled())
            log.debug("MsgID="+msgId+". We have nothing to send for subscriber "+allSubscribers[i]);
        }
      }
          
      if(log.isDebugEnabled())
        log.debug("MsgID="+msgId+". Completed processing search answer");
      
      return;
    }
    }// switch(cmdCode)
  }



  
  
  /**
   * Runs under the cache monitor, called from searchOnOtherRDVs. Every 20th call, it drops cache
   * entries for rendezvous peers missing from knownRdvs, together with their internalCache
   * mapping, so later answers for them are dropped. On the other calls only the cache sizes are
   * logged.
   */
  private void cleanCache(String[] knownRdvs) {
    
    if(log.isInfoEnabled())
    {
      log.info("!!LEAK CHECK!! Distributed search cache size is "+cache.keySet().size());
      log.info("!!LEAK CHECK!! Distributed search internalCache size is "+internalCache.keySet().size());
    }

    
    grbgCounter++;
    
    // For example, calls 1 to 19 only count; on call 20 the counter resets to 0 and the sweep
    // runs.
    if(grbgCounter == 20) {
    
      if(log.isDebugEnabled())
        log.debug("Called cleaning of the cache");
      
      grbgCounter = 0;
    
      String[] allRDVsFromCache = cache.keySet().toArray(new String[0]);
    
      for(int p1 = 0;p1 < allRDVsFromCache.length;p1++) {

      boolean notKnown = true;
      for(int p2 = 0;p2 < knownRdvs.length;p2++) {

        if(allRDVsFromCache[p1].equals(knownRdvs[p2])) {
          notKnown = false;
        }

      }
      
      if(notKnown == true) {
    
        if(log.isDebugEnabled())
          log.debug("TRY TO REMOVE. Cached RDV not found in the RDVs list. Cached RDV is "+allRDVsFromCache[p1]);

      
        RemoteSearchInfo si = cache.get(allRDVsFromCache[p1]);
      
        if(si!=null) {
          // Removing the message ID mapping means a pending answer for this rendezvous finds no
          // entry.
          internalCache.remove(si.msgResendId);
          cache.remove(allRDVsFromCache[p1]);
        }

        if(log.isDebugEnabled())
          log.debug("Completed REMOVE operation"+allRDVsFromCache[p1]);

      }
      }
    }
    
  }


  /**
   * Static, so the call count is shared by every instance of this server rather than kept per
   * cache.
   */
  private static int grbgCounter = 0;

  

}
