package com.belmemex.p2prs.protocol;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.queue.IQueueManager;
import com.belmemex.p2prs.replica.BitMask;
import com.belmemex.p2prs.replica.ReplicaHolder;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.storage.IStorageManager;
import com.belmemex.p2prs.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Decodes/Encodes messages send/received by the peer.
 */
public final class MessagingProtocol implements Serializable {

  /**
   * Changing this value makes previously serialized instances unreadable.
   */
  private static final long serialVersionUID = 8818572617324517948L;
  /* instance info */
  protected PeerInfo peerInfo = null;
  protected StringBuffer status = null;
  protected Vector replicas = new Vector();
  protected short messageCode = 0;
  protected StringBuffer message = new StringBuffer(DEF_BUFF_SIZE);
  // field indices
  /** Index of the message code field in the message. */
  public static final byte IDX_MESSAGE_CODE = 0;
  /** Index of the peer info field in the message. */
  public static final byte IDX_PEER_CODE = 1;
  /** Index where data starts in message fields. */
  public static final byte IDX_DATA_FIELDS = 2;
  /** Default message code. */
  public static final short INVALID_CODE = 0;
  /** Code of successful return/ACK of a check. */
  public static final short MC_SUCCESS = 1;
  /** Code of failed return from a check. */
  public static final short MC_FAILURE = 2;

  /* message types */
  /** Code of message: handle HRs messages */
  public static final short MC_HANDLE_REPLICA = 10;
  /** Code of: transmit requested RT data. */
  public static final short MC_DOWNLOAD_DATA = 15;
  /** Code of: register new peer info. */
  public static final short MC_REGISTER_PEER = 20;

  // constant values
  public static final char EOL_MESSAGE = '\n';
  public static final char FD_CHAR = ';';
  public static final String FD_STR = ";";
  private static final int DEF_BUFF_SIZE = 512;
  public static final int maxMessageSize = 100 * 1024;

  /**
   * Instances come only from the static factory methods.
   */
  private MessagingProtocol() {
    return;
  }

  /**
   * Creates a simple message with a single field - message code.
   * @param msgCode message code
   * @return created protocol
   */
  public static MessagingProtocol toMessagingProtocol(final short msgCode) {
    MessagingProtocol protocol = new MessagingProtocol();
    protocol.messageCode = msgCode;
    return protocol;
  }

  /**
   * Receives a file and converts it to Base64, suitable for transmitting though a socket.
   * @param file the file to transform
   * @return the content of the transformed file
   * @throws Exception error in transforming the file
   */
  private static StringBuffer fileToBase64(File file) throws Exception {
    byte[] readbuff = null;
    StringBuffer base64String = null;
    FileInputStream stream = null;
    try {
      stream = new FileInputStream(file);
      if (readbuff == null) {
        readbuff = new byte[DEF_BUFF_SIZE];
      }
      if (base64String == null) {
        base64String = new StringBuffer(DEF_BUFF_SIZE);
      }
      base64String.setLength(0);
      int readLength;
      // convert the binary file content to base64 and append it to internal buffer
      while ((readLength = stream.read(readbuff)) > 0) {
        // Only the bytes actually read are encoded; the copy drops stale bytes left over from the
        // previous read.
        if (readLength < readbuff.length) {
          // copy the last piece of data into a smaller array
          byte[] smaller = new byte[readLength];
          System.arraycopy(readbuff, 0, smaller, 0, readLength);
          readbuff = smaller;
        }
        base64String.append(Base64.encodeBase64(readbuff));
      }
    } catch (Exception e) {
      throw e;
    } finally {
      // close involved resources
      StreamUtils.closeInputStream(stream);
    }
    return base64String;
  }

  /**
   * Creates a message with replica information for submitting to all known peers.
   * @param replicasForSending replicas to be transmitted in current message, in priority descending order
   * @param peerInfo selected information
   * @param storageManager peer storage manager, used for retrieving real-time replica data
   * @param maxSize max size for one message
   * @return created protocol
   * @throws Exception in case of error creating the protocol
   */
  public static MessagingProtocol toHrRequestFMA(final List<ReplicaInfo> replicasForSending, final PeerInfo peerInfo,
      final IStorageManager storageManager, Integer maxSize) throws Exception {
    MessagingProtocol protocol = new MessagingProtocol();
    try {
      protocol.createMessageHeaderFMA(MC_HANDLE_REPLICA, peerInfo);

      // keeps values to be appended to the message
      StringBuffer values = new StringBuffer(DEF_BUFF_SIZE);
      StringBuffer prevValues = null;
      // Null, 0 or anything above 102400 (100 * 1024) characters falls back to 102400. A negative
      // value is kept, and then every message carries exactly one replica.
      if (maxSize == null || maxSize.intValue() == 0 || maxSize.intValue() > maxMessageSize) {
        maxSize = new Integer(maxMessageSize); // 100 Kb
      }

      // create the data of the message
      Iterator iReplicaInfo = replicasForSending.iterator();
      while (iReplicaInfo.hasNext()) {
        // This is a snapshot of the data before the current replica, used to take it back out if
        // the limit is exceeded.
        prevValues = new StringBuffer(values);
        ReplicaInfo replicaInfo = (ReplicaInfo) iReplicaInfo.next();
        protocol.replicas.add(replicaInfo);
        values.append(replicaInfo.getRuid()).append(FD_CHAR);
        values.append(replicaInfo.getCrc()).append(FD_CHAR);
        values.append(replicaInfo.getType()).append(FD_CHAR);
        values.append(replicaInfo.getSize()).append(FD_CHAR);
        values.append(replicaInfo.getZipe()).append(FD_CHAR);
        values.append(replicaInfo.getPrio()).append(FD_CHAR);
        values.append(replicaInfo.getMulti()).append(FD_CHAR);
        values.append(replicaInfo.getPieceNbr()).append(FD_CHAR);
        values.append(replicaInfo.getPieceSize()).append(FD_CHAR);
        if (replicaInfo.isRtPrio()) {
          values.append(MessagingProtocol.fileToBase64(storageManager.getReplica(replicaInfo)));
        }
        // holder information
        values.append(FD_CHAR);
        values.append(replicaInfo.getReplicaHolderList().size());
        values.append(FD_CHAR);
        for (Iterator iReplicaHolder = replicaInfo.getReplicaHolderList().keySet().iterator(); iReplicaHolder.hasNext();) {
          values.append(((PeerInfo) iReplicaHolder.next()).getId());
          values.append(FD_CHAR);
        }

        // defined replicas for this message, stop accumulating
        if (values.length() > maxSize.intValue()) {
          // A replica that pushes the data past the limit is taken back out, unless it is the only
          // one. A single oversized replica is still sent, so each call makes progress.
          if (prevValues.length() > 0) { // eliminate the previous element
            protocol.replicas.remove(protocol.replicas.size() - 1);
            values = prevValues;
          }
          break;
        }
      }
      // add result and append EOL message character
      protocol.message.append(FD_CHAR).append(values).append(EOL_MESSAGE);
    } catch (Exception e) {
      // On failure, both the replica list and the partly built message are emptied before the
      // exception is passed on.
      protocol.replicas.removeAllElements();
      protocol.message.setLength(0);
      Logger.error(protocol, e);
      throw e;
    }
    Logger.trace(MessagingProtocol.class, "Selected toHrRequest(): " + protocol.replicas.size());
    return protocol;
  }

  /**
   * Adds to a message basic info for the transmitted replicas.
   * @param code message code
   * @param peerInfo peer information (role)
   * @return the message buffer
   */
  private StringBuffer createMessageHeaderFMA(final short code, final PeerInfo peerInfo) {
    this.peerInfo = peerInfo;
    this.messageCode = code;
    // No separator follows the peer field; callers append FD_CHAR before the data.
    this.message.append(this.messageCode).append(MessagingProtocol.FD_CHAR); // add message code field
    // The id string is sent instead of the numeric code; only parseMessageHeaderFMA reads this
    // form back.
    this.message.append(this.peerInfo.getId()); // send only peer id
    return this.message;
  }

  /**
   * Creates a message with replica information for submitting to all known peers.
   * @param resultSet holders of all replicas selected from repository
   * @param peerInfo selected information
   * @param storageManager peer storage manager, used for retrieving real-time replica data
   * @param maxSize max size for one message
   * @return created protocol
   * @throws Exception in case of error creating the protocol
   */
  public static ReturnableMessagingProtocol toHrRequest(ResultSet resultSet, final PeerInfo peerInfo,
      final IStorageManager storageManager, Integer maxSize) throws Exception {
    MessagingProtocol protocol = new MessagingProtocol();
    boolean replicasLeftForProcessing = false;
    try {
      protocol.createMessageHeader(MC_HANDLE_REPLICA, peerInfo);
      byte[] readBuffer = null;
      StringBuffer base64String = null;

      StringBuffer values = new StringBuffer(DEF_BUFF_SIZE); // keeps values to be appended to the message
      StringBuffer prevValues = null;
      ReplicaInfo replicaInfo;
      // Same fallback as in toHrRequestFMA. A negative value makes each message carry one replica.
      if (maxSize == null || maxSize.intValue() == 0 || maxSize.intValue() > maxMessageSize) {
        maxSize = new Integer(maxMessageSize); // 100 Kb
      }

      // create the data of the message
      while (resultSet.next()) {
        prevValues = new StringBuffer(values);

        long ruid = resultSet.getLong(IQueueManager.RP_RUID);
        long crc = resultSet.getLong(IQueueManager.RP_CRC);
        String type = resultSet.getString(IQueueManager.RP_TYPE);
        long size = resultSet.getLong(IQueueManager.RP_SIZE);
        boolean zipe = false;
        String sZipe = resultSet.getString(IQueueManager.RP_ZIPE).replaceAll(" ", "");
        // The column holds "1" for true, and spaces are stripped before the comparison. The flag
        // is sent as "true" or "false", which Boolean.valueOf reads back on the receiving side.
        if (sZipe != null && sZipe.equals("1")) {
          zipe = true; // value retrieved from the DB
        }
        int prio = resultSet.getInt(IQueueManager.RP_PRIO);
        boolean multi = false;
        sZipe = resultSet.getString(IQueueManager.RP_MULTI).replaceAll(" ", "");
        if (sZipe != null && sZipe.equals("1")) {
          multi = true; // value retrieved from the DB
        }

        // add replica to supply
        replicaInfo = ReplicaInfo.valueOf(protocol.peerInfo);
        replicaInfo.setRuid(ruid).setCrc(crc).setType(type);
        replicaInfo.setSize(size).setZipe(zipe).setPrio(prio).setMulti(multi);
        if (multi == false) {
          Logger.trace(MessagingProtocol.class, "SEND is used for: " + replicaInfo);
        }
        protocol.replicas.add(replicaInfo); // add the replica for this peer

        // build the message
        values.append(ruid).append(FD_CHAR);
        values.append(crc).append(FD_CHAR);
        values.append(type).append(FD_CHAR);
        values.append(size).append(FD_CHAR);
        values.append(zipe).append(FD_CHAR);
        values.append(prio).append(FD_CHAR);
        values.append(multi).append(FD_CHAR);

        // append bundled data ?
        if (replicaInfo.isRtPrio()) {
          int readPos = 0;
          FileInputStream stream = null;
          // initiate file for RT replicas
          File file = storageManager.getReplica(replicaInfo);
          // read and append replica information
          try {
            stream = new FileInputStream(file);
            // The buffers are created once and reused for every real-time row. After a short final
            // read, the buffer stays at that smaller size for later files.
            if (readBuffer == null) {
              readBuffer = new byte[DEF_BUFF_SIZE];
            }
            if (base64String == null) {
              base64String = new StringBuffer(DEF_BUFF_SIZE);
            }
            base64String.setLength(0);
            int readLength;
            // convert the binary file content to base64 and append it to internal buffer
            while ((readLength = stream.read(readBuffer)) > 0) {
              // Only the bytes actually read are encoded; the copy drops stale bytes left over
              // from the previous read.
              if (readLength < readBuffer.length) {
                // copy the last piece of data into a smaller array
                byte[] smaller = new byte[readLength];
                System.arraycopy(readBuffer, 0, smaller, 0, readLength);
                readBuffer = smaller;
              }
              base64String.append(Base64.encodeBase64(readBuffer));
            }
            // Data is Base64-encoded before it enters a field because the parser splits on ';' and
            // relies on the encoded text holding no ';' or line break.
            values.append(base64String);
          } catch (Exception e) {
            // A read failure is only logged. values.append happens inside the try, so the replica
            // still goes out with an empty data slot.
            Logger.error(MessagingProtocol.class, e);
          }
          // close involved resources
          StreamUtils.closeInputStream(stream);
        }
        // finish replica transfer
        values.append(FD_CHAR);

        // defined replicas for this message, stop accumulating
        if (values.length() > maxSize.intValue()) {
          // A replica that pushes the data past the limit is taken back out, unless it is the
          // first. replicasLeftForProcessing then tells the caller that this row was not sent.
          if (prevValues.length() > 0) { // eliminate the previous element
            protocol.replicas.remove(protocol.replicas.size() - 1);
            values = prevValues;
            replicasLeftForProcessing = true;
          } else {
            // Only a first replica that alone exceeds the limit gets here. next() moves the cursor
            // one row further; it is used here only to learn whether rows remain.
            if (resultSet.next()) // check whether more rows remain
              replicasLeftForProcessing = true;
          }
          break;
        }
      }
      // add result and append EOL message character
      protocol.message.append(FD_CHAR).append(values).append(EOL_MESSAGE);
    } catch (Exception e) {
      // On failure, both the replica list and the partly built message are emptied before the
      // exception is passed on.
      protocol.replicas.removeAllElements();
      protocol.message.setLength(0);
      Logger.error(protocol, e);
      throw e;
    }
    Logger.trace(MessagingProtocol.class, "Selected toHrRequest(): " + protocol.replicas.size());
    ReturnableMessagingProtocol rmp = new ReturnableMessagingProtocol();
    rmp.protocol = protocol;
    rmp.replicasLeftForProcessing = replicasLeftForProcessing;
    return rmp;
  }

  /**
   * Parse replica data obtained from a HR Request message from FMA.
   * @param message message to parse
   * @return created protocol
   */
  public static MessagingProtocol fromHrRequestFMA(final String message) {
    MessagingProtocol protocol = new MessagingProtocol();
    ReplicaInfo replicaInfo;
    int index = 0;
    try {
      String[] messageFields = message.split(FD_STR);
      protocol.parseMessageHeaderFMA(messageFields);

      // retrieve message content
      protocol.replicas = new Vector(messageFields.length);
      // Each record is laid out as
      // ruid;crc;type;size;zipe;prio;multi;pieceNbr;pieceSize;data;holderCount;holderId..., and
      // the message ends with ";\n". The bound leaves out the last two fields. For one record with
      // no data and no holders, the fields are "10", the id, nine values, "", "0" and "\n". That
      // gives length 14 and bound 12, so the loop stops after one pass.
      for (int i = MessagingProtocol.IDX_DATA_FIELDS; i < messageFields.length - 2; i++) {
        replicaInfo = ReplicaInfo.valueOf(protocol.peerInfo);
        replicaInfo.setRuid(Long.valueOf(messageFields[i++]));
        replicaInfo.setCrc(Long.valueOf(messageFields[i++]));
        replicaInfo.setType(messageFields[i++]);
        replicaInfo.setSize(Long.valueOf(messageFields[i++]));
        replicaInfo.setZipe(Boolean.valueOf(messageFields[i++]));
        // Priority travels as text and must fit in a byte (-128 to 127). Any other value throws,
        // and the whole list is cleared.
        replicaInfo.setPrio(Byte.valueOf(messageFields[i++]).byteValue());
        replicaInfo.setMulti(Boolean.valueOf(messageFields[i++]));
        replicaInfo.setPieceNbr(Integer.valueOf(messageFields[i++]));
        replicaInfo.setPieceSize(Integer.valueOf(messageFields[i++]));
        if (i < messageFields.length && messageFields[i].length() > 0) {
          replicaInfo.setRtData(Base64.decodeBase64(messageFields[i]));
        }

        // read holder information
        index = Integer.parseInt(messageFields[++i]);
        for (int j = 0; j < index; j++) {
          i++;
          PeerInfo holder = new PeerInfo(messageFields[i]);
          replicaInfo.addHolder(holder, new ReplicaHolder(replicaInfo, holder, new BitMask(0)));
        }

        // Decide if the current record is compliant
        if (replicaInfo.getPrio() >= ReplicaInfo.REAL_TIME_PRIORITY && replicaInfo.getRtData() == null) {
          Logger.warning(MessagingProtocol.class, "No bundled data with RT replica: " + replicaInfo);
        }
        // add the replica for this peer
        protocol.replicas.add(replicaInfo);
      }
    } catch (Exception e) {
      // Any parse error empties the list, so callers never get a partial set of replicas. Header
      // fields parsed before the error stay set.
      protocol.replicas.removeAllElements();
      Logger.error(protocol, e);
    }
    return protocol;
  }

  private void parseMessageHeaderFMA(final String[] messageFields) {
    // retrieve header field into instance fields
    this.messageCode = Short.valueOf(messageFields[MessagingProtocol.IDX_MESSAGE_CODE]);
    // Field 1 is the id string written by createMessageHeaderFMA.
    this.peerInfo = new PeerInfo(messageFields[MessagingProtocol.IDX_PEER_CODE]);
  }

  /**
   * Parse replica data obtained from a HR Request message.
   * @param message message to parse
   * @return created protocol
   */
  public static MessagingProtocol fromHrRequest(final String message) {
    MessagingProtocol protocol = new MessagingProtocol();
    ReplicaInfo replicaInfo;
    try {
      String[] messageFields = message.split(FD_STR);
      protocol.parseMessageHeader(messageFields);

      // retrieve message content
      protocol.replicas = new Vector(messageFields.length);
      // Each record is laid out as ruid;crc;type;size;zipe;prio;multi;data, and the message ends
      // with ";\n". With one record and no data, the fields are "10", the code, seven values, ""
      // and "\n". That gives length 11 and bound 9, so one pass reads indices 2 to 8 and leaves i
      // on the empty data slot.
      for (int i = MessagingProtocol.IDX_DATA_FIELDS; i < messageFields.length - 2; i++) {
        replicaInfo = ReplicaInfo.valueOf(protocol.peerInfo);
        replicaInfo.setRuid(Long.valueOf(messageFields[i++]));
        replicaInfo.setCrc(Long.valueOf(messageFields[i++]));
        replicaInfo.setType(messageFields[i++]);
        replicaInfo.setSize(Long.valueOf(messageFields[i++]));
        replicaInfo.setZipe(Boolean.valueOf(messageFields[i++]));
        replicaInfo.setPrio(Byte.valueOf(messageFields[i++]).byteValue());
        replicaInfo.setMulti(Boolean.valueOf(messageFields[i++]));
        if (i < messageFields.length && messageFields[i].length() > 0) {
          replicaInfo.setRtData(Base64.decodeBase64(messageFields[i]));
        }

        // Decide if the current record is compliant
        if (replicaInfo.getPrio() >= ReplicaInfo.REAL_TIME_PRIORITY && replicaInfo.getRtData() == null) {
          Logger.warning(MessagingProtocol.class, "No bundled data with RT replica: " + replicaInfo);
        }
        // add the replica for this peer
        protocol.replicas.add(replicaInfo);
      }
    } catch (Exception e) {
      protocol.replicas.removeAllElements();
      Logger.error(protocol, e);
    }
    return protocol;
  }

  /**
   * Creates a HR ACK response with confirmation for received replicas.
   * Only replies to a HR message with the list of processed HRs.
   * @return ACK for the received HRs
   */
  public StringBuffer toHrResponse() {
    StringBuffer response = null;
    // prepare the list of successfully processes replicas
    StringBuffer tmpStr = new StringBuffer(12 * this.replicas.size());
    for (int i = 0; i < this.replicas.size(); i++) {
      tmpStr.append(((ReplicaInfo) this.replicas.get(i)).getRuid()).append(FD_CHAR);
    }
    // create the message
    response = this.toStatusMessage(true, tmpStr.toString()); // get message content from the protocol
    return response;
  }

  /**
   * Parses a HrResponse from a peer.
   * @param hrResponse the response to parse
   */
  public void fromHrResponse(final String hrResponse) {
    ReplicaInfo replicaInfo;
    String[] messageFields;
    this.replicas.removeAllElements();
    try {
      messageFields = hrResponse.split(FD_STR); // split the query string at the required chars
      if (messageFields.length > 1) {
        // Field 0 is the reply code and the last field is the trailing "\n". For "11;5;7;\n" the
        // fields are "11", "5", "7" and "\n", so ruids 5 and 7 are read.
        for (int i = 1; i < messageFields.length - 1; i++) {
          replicaInfo = ReplicaInfo.valueOf(Long.valueOf(messageFields[i]).longValue());
          replicaInfo.setPeerInfo(this.peerInfo);
          this.replicas.add(replicaInfo);
        }
      }
    } catch (Exception e) {
      Logger.error(this, e);
    }
  }

  /**
   * Creates a message for download of replicated data of multiple replicas.
   * @param replicas data to build messages
   * @param peerInfo target peer
   * @return created message
   */
  public static MessagingProtocol toDlMessage(ReplicaInfo[] replicas, final PeerInfo peerInfo) {
    MessagingProtocol protocol = new MessagingProtocol();
    try {
      // build the column part of the message
      protocol.createMessageHeader(MessagingProtocol.MC_DOWNLOAD_DATA, peerInfo).append(FD_CHAR);
      // create the data of the message
      for (int i = 0; i < replicas.length; i++) {
        protocol.message.append(replicas[i].getRuid()).append(FD_CHAR);
        // The last pair ends with the line break instead of ';'. An empty array leaves only the
        // header and a separator, with no line break.
        protocol.message.append(replicas[i].getSize()).append((i == replicas.length - 1) ? MessagingProtocol.EOL_MESSAGE : FD_CHAR);
        protocol.replicas.add(replicas[i]); // add the replica for this peer
      }
    } catch (Exception e) {
      Logger.error(protocol, e);
    }
    return protocol;
  }

  /**
   * Creates a message for download of replicated data of one replica.
   * @param replicaInfo data about the replica
   * @param peerInfo target peer
   * @return created message
   */
  public static MessagingProtocol toDlMessage(ReplicaInfo replicaInfo, final PeerInfo peerInfo) {
    MessagingProtocol protocol = new MessagingProtocol();
    try {
      // build the column part of the message
      protocol.createMessageHeader(MessagingProtocol.MC_DOWNLOAD_DATA, peerInfo).append(FD_CHAR);
      // create the data of the message
      protocol.message.append(replicaInfo.getRuid()).append(FD_CHAR);
      protocol.message.append(replicaInfo.getSize()).append(MessagingProtocol.EOL_MESSAGE);
      protocol.replicas.add(replicaInfo); // add the replica for this peer
    } catch (Exception e) {
      Logger.error(protocol, e);
    }
    return protocol;
  }

  /**
   * Parse replica and file size data obtained from a download message.
   * @param message message to parse
   * @return created protocol
   */
  public static MessagingProtocol fromDlMessage(final String message) {
    MessagingProtocol protocol = new MessagingProtocol();
    ReplicaInfo replicaInfo;
    try {
      String[] messageFields = message.split(FD_STR);
      protocol.parseMessageHeader(messageFields);

      // retrieve message content
      protocol.replicas = new Vector(messageFields.length);
      // Fields come in ruid;size pairs.
      for (int i = MessagingProtocol.IDX_DATA_FIELDS; i < messageFields.length;) {
        replicaInfo = ReplicaInfo.valueOf(protocol.peerInfo);
        replicaInfo.setRuid(Long.valueOf(messageFields[i++]));
        replicaInfo.setSize(Long.valueOf(messageFields[i++].trim()));
        protocol.replicas.add(replicaInfo);
      }
    } catch (Exception e) {
      // Unlike the HR parsers, replicas parsed before an error are kept.
      Logger.error(protocol, e);
    }
    return protocol;
  }

  /*
   * Registration special messaging
   */
  /**
   * Creates a message for registration of peer.
   * @param peerInfo information of registration initiator
   * @return created protocol
   */
  public static MessagingProtocol toRpRequest(final PeerInfo peerInfo) {
    MessagingProtocol protocol = new MessagingProtocol();
    String encoded;
    try {
      // build the column part of the message
      protocol.createMessageHeader(MC_REGISTER_PEER, peerInfo).append(FD_CHAR);
      // append the internal information that we want to register
      encoded = Base64.encodeBase64(peerInfo.serialize().getBytes());
      protocol.message.append(encoded).append(MessagingProtocol.EOL_MESSAGE);
    } catch (Exception e) {
      Logger.error(MessagingProtocol.class, e);
    }
    return protocol;
  }

  /**
   * Retriever peer info record from the request.
   * @param message associated message of the request
   * @return created protocol
   */
  public static MessagingProtocol fromRpRequest(final String message) {
    MessagingProtocol protocol = new MessagingProtocol();
    // The split runs outside the try, so a null message throws to the caller.
    String[] messageFields = message.split(FD_STR);
    try {
      // parse out remote peer data from the message
      protocol.parseMessageHeader(messageFields);
      // use decoded peer info binary data
      protocol.peerInfo = PeerInfo.valueOf(new String(Base64.decodeBase64(messageFields[MessagingProtocol.IDX_DATA_FIELDS])));
    } catch (Exception e) {
      Logger.error(MessagingProtocol.class, e);
    }
    return protocol;
  }

  /* other methods */
  /**
   * Creates the header of the message.
   * @param code message code to append to the message
   * @param peerInfo peer information (role)
   * @return the message buffer
   */
  private StringBuffer createMessageHeader(final short code, final PeerInfo peerInfo) {
    // save peer information for message compliance tests
    this.peerInfo = peerInfo;
    this.messageCode = code;
    this.message.append(this.messageCode).append(MessagingProtocol.FD_CHAR); // hand transfer code
    // The numeric peer code is sent here, and parseMessageHeader reads it back as a long. The FMA
    // variant sends the id string instead, so each builder must be paired with its own parser.
    this.message.append(this.peerInfo.getCode());
    return this.message;
  }

  /**
   * Parses String fields into the instance fields.
   * @param messageFields fields to be parsed
   */
  private void parseMessageHeader(final String[] messageFields) {
    // retrieve header field into instance fields
    this.messageCode = Short.valueOf(messageFields[MessagingProtocol.IDX_MESSAGE_CODE]);
    // Field 1 must be a long, as written by createMessageHeader.
    this.peerInfo = PeerInfo.valueOf(Long.valueOf(messageFields[MessagingProtocol.IDX_PEER_CODE]).longValue());
  }

  public Vector getReplicas() {
    return this.replicas;
  }

  public short getMessageCode() {
    return this.messageCode;
  }

  public StringBuffer getMessage() {
    return this.message;
  }

  /**
   * Retrieve long value from a string on the "pos" position separated by ";".
   * @param arg string containing the variables
   * @param pos position of the required value
   * @return value from the position pos within the string
   */
  public static long getCode(final String arg, final int pos) {
    long result = 0;
    int index = 0;
    int delimIndex = 0;
    String hrCodeStr = null;
    try {
      for (int i = 0; i <= pos;) {
        // Each value must be followed by ';'. getCode("10;42;7;", 1) gives 42. getCode("10;42", 1)
        // finds no delimiter, so substring throws and the result is 0, the same as a real 0.
        delimIndex = arg.indexOf(FD_CHAR, index); // set the end of the value
        if (i == pos) { // is current value?
          hrCodeStr = arg.substring(index, delimIndex); // retrieve value
          result = Long.valueOf(hrCodeStr); // convert back to long
        }
        index = delimIndex + 1;
        i++;
      }
    } catch (Exception e) {
      result = 0;
    }
    return result;
  }

  /**
   * Basic parent method for all messages.
   * Creates a status message by append a status code to the transmitted request replica values.
   * @param isSuccess true if success
   * @param message content of the replica to be send back to the response message
   * @return the generated status message
   */
  public StringBuffer toStatusMessage(final boolean isSuccess, final String message) {
    // Replies use the request code as a base. For MC_HANDLE_REPLICA (10), success is 11 and
    // failure 12; for MC_DOWNLOAD_DATA they are 16 and 17, and for MC_REGISTER_PEER 21 and 22.
    // Because the request codes are at least 5 apart, these never collide.
    int msgCode = messageCode + (isSuccess ? MC_SUCCESS : MC_FAILURE);
    // initiate internal variables
    if (this.status == null) {
      this.status = new StringBuffer(32);
    }
    // The same buffer is returned on every call, so a later call overwrites text a caller still
    // holds.
    this.status.setLength(0); // reset internal content
    // construct result string appending return code and replica data
    this.status.append(msgCode);
    // append replica data (if needed)
    if (message != null) {
      this.status.append(FD_CHAR).append(message);
    }
    this.status.append(MessagingProtocol.EOL_MESSAGE);
    return this.status;
  }

  /**
   * Parses the input status message.
   * @param message status message to parse
   * @return true if message was successful
   */
  public boolean getStatus(final String message) {
    boolean isSuccess = false;
    try {
      if (message != null) {
        Logger.trace(this, "getStatus() of " + message);
        int pos = message.indexOf(MessagingProtocol.FD_CHAR); // position of the return code separator
        int status;
        if (-1 != pos) {
          status = Short.valueOf(message.substring(0, pos)).shortValue();
        } else {
          status = Short.valueOf(message).shortValue();
        }
        // return the execution status
        isSuccess = (status == messageCode + MC_SUCCESS);
      }
    } catch (Exception e) {
      Logger.error(this, e);
    }
    return isSuccess; // set the return value
  }

  /**
   * @return the peer information associated with this message
   */
  public PeerInfo getPeerInfo() {
    return this.peerInfo;
  }

  public static void main(String[] args) {
    String test = ";;;;;;;;;;;;;;;;;;;;;1";
    int limit = 0;
    Pattern pattern = Pattern.compile(";");
    // With limit 0, split keeps leading empty strings but drops trailing ones; the final "1" here
    // keeps every leading empty field.
    String[] v2 = pattern.split(test, limit);
    System.out.println(v2.length);
    for (int i = 0; i < v2.length; i++) {
      System.out.println(i + " " + v2[i]);
    }
  }

  /**
   * Auxiliary structure used for returning multiple items from the creation of a protocol.
   */
  public static class ReturnableMessagingProtocol {
    public MessagingProtocol protocol;
    public boolean replicasLeftForProcessing;

    /**
     * Only MessagingProtocol creates instances; it returns the built protocol together with
     * whether rows were left unsent.
     */
    private ReturnableMessagingProtocol() {}
  }
} // *EOF*
