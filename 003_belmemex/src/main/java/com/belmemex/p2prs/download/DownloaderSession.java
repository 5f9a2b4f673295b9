/*
 * Downloads a batch of replicas from one remote peer over a query pipe, resuming partly stored
 * files, checking finished ones and recording each success in the message queue. startSession
 * takes a lock keyed by the first replica's peer code and runs handle under it. handle prepares
 * the local files and sends one DL request for all replicas. Then, for each replica, it reads a
 * status line, pulls the missing bytes with download, and answers with a DLST status and an
 * acknowledgement. Successful replicas go through startProcessingDownloadedReplica, which marks
 * the queue row with setDownloaded and notifies the event manager. download throttles itself with
 * calculateDownloadSleepTime and reports each read through progress, while closeStreams closes the
 * fout field and the client's streams.
 */
package com.belmemex.p2prs.download;

import com.belmemex.core.locking.AllreadyInUseException;
import com.belmemex.core.locking.LockHandler;
import com.belmemex.core.locking.LockService;
import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.registry.SystemRegistry;
import com.belmemex.core.transaction.TransactionDbExecutor;
import com.belmemex.core.transaction.TransactionHandler;
import com.belmemex.core.transaction.TransactionService;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.config.ConfigHandler;
import com.belmemex.p2prs.dispatch.IEventManager;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.progress.IProgressRoutine;
import com.belmemex.p2prs.progress.IProgressUpdater;
import com.belmemex.p2prs.progress.ProgressFilter;
import com.belmemex.p2prs.progress.ProgressInfo;
import com.belmemex.p2prs.progress.ProgressRI;
import com.belmemex.p2prs.protocol.MessagingProtocol;
import com.belmemex.p2prs.queue.IQueueManager;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.session.Session;
import com.belmemex.p2prs.transport.INetClient;
import com.belmemex.p2prs.utils.StreamException;
import com.belmemex.p2prs.utils.StreamUtils;
import com.belmemex.p2ptl.querypipe.IPipe;
import com.belmemex.p2ptl.querypipe.PipeClientSocket;
import com.belmemex.p2ptl.querypipe.TimeoutException;
import com.belmemex.p2ptl.querypipe.stream.PipeNetClient;
import com.belmemex.p2ptl.socket.TLSocketException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Downloader of replicas through streams implementing appropriate repeat protocol. Use
 * INetClient to deal with stream sockets. Calculate total downloading progress amount
 * and update other user defined progress implementation (if specified by user through
 * API).
 */

public final class DownloaderSession extends Session
{

	/** LOGGER */
	private static final Log log = LogService.getLog(DownloaderSession.class);
	
	/** replication service */
	private IReplicationService service = null;

	/** Peer info specified distant peer implementation like device features etc*/
	private PeerInfo pi = null;

	/** replica info specified distant replica implementation */
	private ReplicaInfo[] ri = null;

	/** progress information object */
	private ProgressInfo progressInfo = null;

	/** progress information replica object */
	private ProgressRI progressRI = null;

	/** user defined progress updater - callback implementation interface listener*/
	private IProgressUpdater progressUpdater = null;

	/** Event manager, used as notification of download success */
	private IEventManager evetnManager = null;

	/** download manager */
	private DownloadManagerImpl downloadManager = null;

	/**
	 * Status returned by the last progress routine update.
	 */
	private int progress = IProgressRoutine.PROGRESS_CONTINUE;

	/** file output stream */
	private FileOutputStream fout = null;

	/** count session files */
	private static int cnt = -1;

	/**
	 * stub for deny ones usage
	 */
	@SuppressWarnings("unused")
  private DownloaderSession() {}

	/**
	 * Constructor
	 * @param downloadManager - {@link com.belmemex.p2prs.download.DownloadManagerImpl}
	 * @param service - {@link com.belmemex.p2prs.IReplicationService}
	 * @param pi - PeerInfo
	 * @param replicas - replica info's vector
	 * @param pu - implementation of user progress routines
	 * @param evetnManager - {@link com.belmemex.p2prs.dispatch.IEventManager}
	 */
	public DownloaderSession(DownloadManagerImpl downloadManager, IReplicationService service,  PeerInfo pi,
			ReplicaInfo[] replicas, IProgressUpdater pu, IEventManager evetnManager)
	{
		// Only stores the collaborators and opens nothing until startSession runs; replicas must
		// hold at least one element, because startSession reads replicas[0].
		this.downloadManager = downloadManager;
		this.service = service;
		this.pi = pi;
		this.ri = replicas;
		this.progressUpdater = pu;
		this.evetnManager = evetnManager;
	}

	/**
	 * Finishes one replica that passed the length and CRC check. setDownloaded updates its queue
	 * row and dispatches it, and the progress updater is called for its type with zero byte
	 * counts. Its ruid is then cleared, the progress status is reset and the replica is queued on
	 * the event manager.
	 */
	private void startProcessingDownloadedReplica(ReplicaInfo ri)
	{
		if(log.isDebugEnabled())_logDebug(log, "END DOWNLOAD replication from queue- " + ri);
		
		_actualizeSessionTicker();

		this.setDownloaded(ri);
		
		_actualizeSessionTicker();

		this.progressUpdater.updateProgressInfo(
				ri.getType()
				, 0L
				, 0L
				, true//updates total bytes transferred
		);
		
		if(log.isDebugEnabled())_logDebug(log, "DOWNLOAD UPDATE progress info for " + ri);
		
		_actualizeSessionTicker();

		ri.setRuid(0L);

		this.progress = IProgressRoutine.PROGRESS_CONTINUE;//reset to next replica start

		this.evetnManager.enqueueEvent(ri);//notify event manager about the downloaded replica

		if(log.isDebugEnabled())_logDebug(log, "DOWNLOAD enqueEvent" + ri);
		_actualizeSessionTicker();
	}

	/**
	 * Implementation of downloading discovered replicas.
	 * @throws Exception if several errors appear
	 */
	@Override
	protected void startSession() throws Exception
	{

		// The lock key is the first replica's peer code turned into a string, so the whole batch
		// runs under that one key; an empty replica array fails here with
		// ArrayIndexOutOfBoundsException.
		final String peerCode = "" + this.ri[0].getPeerInfo().getCode();

		LockService service = SystemRegistry.getLockService();

		Thread.sleep(1000);

		// A held lock ends the session without contacting the peer and without raising an error,
		// while errors thrown by execute itself, such as AllreadyInUseException, are rethrown
		// below.
		if(service.isLocked(peerCode))
		{
			if(log.isDebugEnabled())
				_logDebug(
						log,
						"DownloadSession replica " + peerCode + " already locked!");

			// This return comes before the try, so a session skipped here is removed from the
			// heavy downloads before returning.
			this.downloadManager.removeHeavyDownload(this);
			return;
		}
		try
		{


			// While the lock is held, the handler runs handle for the constructor's peer and the
			// whole replica array; the context map it receives is not used.
			LockHandler getDownloadItem = new LockHandler()
			{				
				public Object doSingleSynch(Map aContext) throws Exception
				{
					_actualizeSessionTicker();

					handle(pi, ri);

					return Boolean.TRUE;
				}
			};

			// The boolean[] from handle is discarded and only Boolean.TRUE comes back, so
			// per-replica results show only through the queue updates and events.
			Boolean download = (Boolean) service.execute(null, getDownloadItem, peerCode);

      if(log.isDebugEnabled())
        _logDebug(
            log,
            "DOWNLOAD STARTED - repli = " + ri + " :" + download.booleanValue() );

		}
		catch (AllreadyInUseException e)
		{
			if(log.isDebugEnabled())
				log.debug("session:" + this.getSessionId() + " >" 
						+ "DOWNLOADER locked ruid: " + "ri.getRuid()" , e);

			// Rethrown after logging, so the caller sees the lock conflict, while the finally
			// block still removes the heavy download.
			throw e;
		}
		catch(Exception e)
		{
			log.error("session:" + this.getSessionId() + " >" 
					+ "download failed " + "ri.getRuid()" + "" + " and remove sesion from session manager" , e);

			throw e;
		}
		finally
		{

			// Runs on success and on every exception, so each session that got past the lock check
			// is removed from the manager's heavy downloads.
			this.downloadManager.removeHeavyDownload(this);

		}
	}

	/**
	 * Downloader implementation. Specifies file replicas for downloading. Prepare downloading to
	 * resume if breakpoint occured. Send DLRQ message to distant peer. Through handling breakPoints
	 * (server messages) control this ones times. Update statuses and downloading of
	 * replicas in QS.
	 * @throws DownloadException
	 */
	private final boolean[] handle(PeerInfo peerInfo, ReplicaInfo[] replicas) throws DownloadException
	{
		if(log.isDebugEnabled())
			_logDebug(
					log,
					"{ TRY to DOWNLOAD: Several replicas. Count "  + replicas.length);

		if(log.isDebugEnabled())
			_logDebug(
					log,
					"DOWNLOADER upload startet for peer: "  + peerInfo + " replicas count " + replicas.length);

		// Per-replica working arrays, all indexed like replicas: local file, success flag, full
		// size, bytes still missing (held in nBytesDownloaded) and an optional CRC computed for
		// files already found complete.
		final File[] tmpf = new File[replicas.length];
    final boolean[] done = new boolean[replicas.length];

    // set all replicas downloading statuses not done
    for (int loop = 0; loop < done.length; loop++)
      done[loop] = false;

		InputStream in = null;

		OutputStream os = null;
		IPipe requestedPipe = null;

		String line = null;
		boolean status = false;

		StringBuffer m = null;
		MessagingProtocol mop = null;

		final long[] nBytesTotal = new long[replicas.length];

		//bytes remaining to download per replica
		final long[] nBytesDownloaded = new long[replicas.length];

		final CRC32[] crc = new CRC32[replicas.length];

		//prepare output data
		for (int loop = 0; loop < replicas.length; loop++)
		{
			long fileLength = 0;

			final ReplicaInfo rp = replicas[loop];

			nBytesTotal[loop] = rp.getSize();

			nBytesDownloaded[loop] = nBytesTotal[loop];

			tmpf[loop] = this.service.getStorageManager().getReplica(rp);

			// Resume rule, traced for a replica of size 1000. A local file of 1000 bytes gives 0
			// missing, and its CRC is computed now. A file of 400 bytes gives 600 missing. A file
			// of 1200 bytes is deleted and recreated empty with 1000 missing. With no file, 1000
			// are missing and a new empty file is made.
			if(tmpf[loop].exists())
			{
				fileLength = tmpf[loop].length();

				if(nBytesTotal[loop] == fileLength) //downloaded
				{
					nBytesDownloaded[loop] = 0;

					if(log.isDebugEnabled())
						log.warn("session:" + this.getSessionId() + " >" 
								+ "REPLICA DOWNLOADED ALREADY: " + rp);

					_logDebug(
							log,
							"Replica already downloaded, but seems not confirmed by DLST. Performing preSession CRC calculation. Replica - "
							+ rp);

					try
					{
						// A read failure here aborts the whole batch as a DownloadBreakException
						// before any request is sent.
						crc[loop] = calculateCrc(tmpf[loop]);
					}
					catch (IOException e)
					{
						throw new DownloadBreakException(e);
					}

					_logDebug(
							log,
							"Replica already downloaded, but seems not confirmed by DLST. Finished preSession CRC calculation. CRC32-"
							+ crc[loop].getValue()
							+ "Replica - " + rp
					);
				}
				else if(nBytesTotal[loop] > fileLength)
				{
					nBytesDownloaded[loop] = nBytesTotal[loop] - fileLength;
				}
				else//error when replica length > than receiving amount
				{
					tmpf[loop].delete();

					fileLength = 0;
				}
			}

			// createNewFile leaves an existing empty file alone and creates a missing or
			// just-deleted one, so download can always open the path in append mode.
			if(0 == fileLength)
			{
				try
				{
					tmpf[loop].createNewFile();
				}
				catch (IOException e)
				{
					throw new DownloadBreakException(e);
				}
			}

			if(log.isDebugEnabled())
			{
				if(fileLength > 0)
					_logDebug(
							log,
							"Resume DL DOWNLOADED|REMAINS|RP: "
							+ fileLength + "|" 
							+ nBytesDownloaded[loop] + "|" + rp);

				_logDebug(
						log, 
						"Save To: " + tmpf[loop].getAbsolutePath());

				_logDebug(
						log,
						"RP SIZE|FILE SIZE: " + nBytesTotal[loop] + " == " + fileLength);
			}

			// From here rp.getSize() holds the bytes already on disk, 400 in the example above,
			// while the full size is kept only in nBytesTotal; the DL request below is built from
			// these altered replicas.
			rp.setSize(fileLength);
		}

		try
		{
			// Every replica goes into the single DL request, including ones already complete on
			// disk.
			final List<ReplicaInfo> argList = new ArrayList<ReplicaInfo>();

			for (int loop = 0; loop < replicas.length; loop++)
			{
				argList.add(replicas[loop]);
			}

			final PeerInfo current = 
				this.service.getPeerManager().getMyInfo();

			final MessagingProtocol mp = 
				MessagingProtocol.toDlMessage(
						argList.toArray(new ReplicaInfo[0])//array
						, current//thiz peer info
				);

			m = mp.getMessage();

			if(log.isDebugEnabled()) _logDebug(
					log, 
					"DLReq is sending: " + m);

			// Opens a query pipe to the given peer's id, named after this service's id; the
			// PipeNetClient around it becomes the session client whose streams carry all later
			// messages.
			requestedPipe = 
				new PipeClientSocket(
						this.service.getPeerManager().getMyInfo().getId(), 
						"" + this.service.getServiceId() + "-QUERYPIPE", 
						this.service.getDomain(),
						false).open(peerInfo.getId());

			this.setClient(
					new PipeNetClient(requestedPipe));

			_actualizeSessionTicker();

			in = this.getClient().getInputStream();

			os = this.getClient().getOutputStream();

			// After each message the output stream is closed and a fresh one is taken from the
			// client. The input stream is replaced the same way after every response line, so each
			// stream object carries one message.
			StreamUtils.sendMessage(this.getClient(), os, m);

			os.close();

			os = this.getClient().getOutputStream();

			_actualizeSessionTicker();

			if(log.isDebugEnabled()) _logDebug(log,"Waiting response to DLReq: " + m);
			mop = mp;

			// Replicas are handled in request order, one response line per replica; a replica the
			// peer refuses skips the transfer and the DLST exchange but still gets the final
			// acknowledgement.
			for (int loop = 0; loop < replicas.length; loop++)
			{
				final File tmpF = tmpf[loop];
				final ReplicaInfo rp = replicas[loop];
				boolean ds = done[loop];
				final String t = rp.getType();
				final long total = nBytesTotal[loop];
				final long downloaded = nBytesDownloaded[loop];

				if (ds)
				{
					this.service.getEventDispatcher().dispatchEvent(rp);
				}
				else
				{
					// A fresh ProgressInfo per replica; progress() fills it with this replica's
					// byte counts when the detailed filter bit is set.
					this.progressInfo = new ProgressInfo(INetClient.DEFAULT_STREAM_BUFF_SIZE);

					this.progressInfo.setReplicaInfo(rp);

					// Reads the peer's answer for this replica; end of stream gives a null line,
					// which is reported as a TimeoutException.
					line = new BufferedReader(new InputStreamReader(in)).readLine();

					if(line == null)
					{
						throw new TimeoutException("response is null" + " - Read timeout exception");
					}

					in.close();//(1) closes pipe manager

					in = this.getClient().getInputStream();

					_actualizeSessionTicker();

					if(log.isDebugEnabled()) _logDebug(log,"Response is: " + line);

					if(line == null) throw new IllegalArgumentException("response is null");

					// getStatus decides from the response line whether the peer accepted this
					// replica; only then are bytes transferred and a DLST sent.
					if(mop.getStatus(line))
					{
						// Looked up by replica type and may be null, in which case progress()
						// reports only to the total routine.
						this.progressRI = (ProgressRI)
							this.progressUpdater.getProgressRoutines()
							.get(this.progressInfo.getReplicaType());

						// Bytes are fetched only when some are missing. A positive status message
						// is sent first, then download reads until the missing count is reached,
						// for example 600 bytes appended to the 400 already stored.
						if(downloaded != 0)
						{
							StreamUtils.sendMessage(
									this.getClient()
									, os 
									, mop.toStatusMessage(true, null));

							os.close();

							os = this.getClient().getOutputStream();

							if(log.isDebugEnabled()) _logDebug(log,"synchronize session before reading");

							download(tmpF, rp, in, downloaded);
              in = this.getClient().getInputStream();
						}

						// The file is compared with the full size, not the missing count. Because
						// download writes whole reads, a last read can push the file past the full
						// size, and such a file takes the truncation branch like a short one.
						final long length = tmpF.length();

						if(log.isDebugEnabled())
							_logDebug(
									log,
									"COMPARE replica length ORIGINAL|DOWNLOADED: " + total + "==" + length);

						if(total == length)
						{
							//double check crc for currently downloaded replica
							CRC32 crc32 = crc[loop];
							long crcValue = 0;

							if(null != crc32)
								_logDebug(log,"Got PRE-calculated CRC32 value, let's use it and skip calculation here");
							else
								_logDebug(log,"Performing CRC32 calculation");


							if(null != crc32)
							{
								crcValue = crc32.getValue();
							}

							//--------------------------
							//check file CRC to discover that this file is from replication
							//context
							if(log.isDebugEnabled())
								_logDebug(
										log,
										"COMPARE RP CRC, ORIGINAL|DOWNLOADED|RP: "
										+ rp.getCrc()
										+ " == " + crcValue + "|" + rp);
							//--------------------------

							if(crcValue != rp.getCrc())
							{
								// A CRC mismatch deletes the file so the next attempt starts from
								// zero, and ds stays false so the DLST reports failure; the
								// progress updater is called with the full size only when the
								// delete succeeded.
								status = tmpF.delete();

								if(status)
								{
									this.progressUpdater.updateProgressInfo(
											t
											, total
											, 0 //reset to zero, cause file must be redownloaded
											, true
									);
								}
								else
								{
									_logDebug(
											log,
											"CRC FAILED, BUT WAS UNABLE TO DELETE FILE. IN TRAFFIC would not be incremented.");
								}

								log.error("session:" + this.getSessionId() + " >" 
										+ "RP CRC ERROR, REDOWNLOAD|RP: " + status + "|" + rp);
							}
							else ds = true;
						}
						else if(length > 0)
						{
							try
							{
								// The last buffer's worth of a partial file is cut off, so the
								// next resume fetches that tail again. With buffer size B, a file
								// of 10B+5 bytes becomes 9B+5, and a file of B bytes or fewer is
								// deleted. Errors here are only logged.
								long max = length - INetClient.DEFAULT_STREAM_BUFF_SIZE;

								//try to decrease downloaded by max allowed
								//difference
								if(max > 0)
								{
									RandomAccessFile raf= new RandomAccessFile(tmpF,"rw");

									raf.setLength(max);

									raf.close();

									this.progressUpdater.updateProgressInfo(
											t
											, INetClient.DEFAULT_STREAM_BUFF_SIZE
											, 0 //reset to zero, cause file must be redownloaded
											, true
									);
								}
								else
								{
									tmpF.delete();
								}
							}
							catch(Exception e)
							{
								log.error("session:" + this.getSessionId() + " >" 
										+ "handle()" , e);
							}
						}

						_actualizeSessionTicker();

						// ds is true only after a matching CRC, so this DLST carries success or
						// failure for the replica.
						m = mop.toStatusMessage(ds, null);

						_actualizeSessionTicker();

						try
						{
							// If the peer is no longer alive, the DLST goes out on a new client
							// from the net factory, which also replaces the input stream used for
							// the reply read below.
							if(peerInfo.isAlive())
							{
								_actualizeSessionTicker();

								StreamUtils.sendMessage(this.getClient(), os, m);


								os.close();
								os = this.getClient().getOutputStream();

								_actualizeSessionTicker();
							}
							else
							{
								if(log.isDebugEnabled())
									_logDebug(
										log,
										"peer is not alive try to reconnect: " + peerInfo + " dlst:"+ m);

								_actualizeSessionTicker();

								//create new client
								this.setClient(this.service.getNetFactory().newClient(
												this.service.getDomain()
												, this.service.getServiceId()
												, peerInfo));

								_actualizeSessionTicker();

								in = this.getClient().getInputStream();
								os = this.getClient().getOutputStream();

								StreamUtils.sendMessage(this.getClient(), os, m);


								os.close();

								os = this.getClient().getOutputStream();

								_actualizeSessionTicker();
							}
						}
						catch (StreamException e)
						{
							log.error("session:" + this.getSessionId() + " >" 
									+ "STREAM EXCEPTION: " + rp + " peerinfo : " + peerInfo, e);

							throw e;
						}

						if(log.isDebugEnabled()) _logDebug(
								log, 
								"DLST STATUS: " + m);

						// The peer answers each DLST with one line; only its presence is checked,
						// not its content.
						line = new BufferedReader(new InputStreamReader(in)).readLine();

						if(line == null) throw new TimeoutException("response is null" + " - Read timeout exception");

						in.close(); //(2) closes pipe manager

						in = this.getClient().getInputStream();

						if(log.isDebugEnabled()) _logDebug(log, "synchronize session");
					}//end if status

					if(log.isDebugEnabled()) _logDebug(
							log, 
							"} Handling's done: " + ds + "|" + rp);

					// On success DLST is marked in the queue, which dispatches the replica as an
					// event.
					done[loop] = ds;

					//fire event completed replica downloading
					if (ds)
					{
						// The queue update and event notification happen before the
						// acknowledgement, so an exception there aborts the batch before the peer
						// sees the end of this replica.
						this.startProcessingDownloadedReplica(rp);
					}

					//acknowledge end of this replica
					StreamUtils.sendMessage(this.getClient(), os, mop.toStatusMessage(true, null));

					// This end-of-replica acknowledgement is always positive, whatever ds is.
					os.close();
					os = this.getClient().getOutputStream();
				}

			}//loop through replicas
			// Returns the per-replica success flags, which startSession discards.
			return done;
		}
		catch(IllegalArgumentException e)
		{
			// Exceptions are mapped by type. IllegalArgumentException becomes a DownloadException,
			// and socket and I/O failures become DownloadBreakException. Anything else is wrapped
			// as DownloadBreakException and logged only when it is not already a
			// DownloadException.
			if(log.isDebugEnabled())
				_logDebug(
						log,
						"REPLICA DOWNLOADED IllegalArgumentException: " + replicas + " -> " + e.getMessage());

			throw new DownloadException("DOWNLOADED IllegalArgumentException: " + 
					replicas, e);
		}
		catch (com.belmemex.p2ptl.socket.TLSocketException e)
		{
			if(log.isDebugEnabled())
				_logDebug(
						log,
						"REPLICA DOWNLOADED socket Exception: " + replicas + " -> " + e.getMessage());

			throw new DownloadBreakException("DOWNLOADED socket Exception: " + 
					replicas, e);
		}
		catch(IOException e)
		{
			log.error("session:" + this.getSessionId() + " >" 
					+ "REPLICA DOWNLOADED IOExcetion: " + replicas + " -> " + e.getMessage());

			throw new DownloadBreakException("DOWNLOADED IOException: " + 
					replicas, e);
		}
		catch(Exception e)
		{
			if(!(e instanceof DownloadException))
				log.error("session:" + this.getSessionId() + " >" 
						+ "handle()" , e);

			throw new DownloadBreakException("DOWNLOADED general exception", e);

		}
		finally
		{
      // Closes whichever input and output streams are current at return or failure; download's own
      // fout is closed separately.
      StreamUtils.closeInputStream(in);
      StreamUtils.closeOutputStream(os);
		}
	}

	/**
	 * Updates progress information object for every distant peer process dlst message
	 * This object sending to client implementation of interface {@link IProgressRoutine}
	 * @param totalBytesTransferred - total progress
	 * @param streamBytesTransfered - file progress
	 */
	private final void progress(long totalBytesTransferred, long streamBytesTransfered)
	{
		// totalBytesTransferred is the running count within the current download call, and
		// streamBytesTransfered is the size of the last read. Reading 600 missing bytes as 256,
		// 256 and 88 gives the calls (256,256), (512,256) and (600,88).
		if(null != this.progressRI)
		{
			IProgressRoutine routine = this.progressRI.getProgressRoutine();
			// The filter level is a bit mask, and both bits can fire for one read. The detailed
			// bit reports this replica's own ProgressInfo, and the total bit adds the read size to
			// the ProgressInfo kept per replica type.
			int pfilter = routine.getFilter().getLevel();

			//summary of all replicas level    
			if((ProgressFilter.DETAILED_PROGRESS 
					& pfilter) > 0)
			{
				this.progressInfo.setTotalBytesTransferred(
						totalBytesTransferred);

				this.progressInfo.setStreamBytesTransferred(
						streamBytesTransfered);

				this.progress = routine.update(
						this.progressInfo);
			}

			//equal downloaded file level      
			if((ProgressFilter.TOTAL_PROGRESS  
					& pfilter) > 0)
			{
				ProgressInfo pinfo = this.progressRI.getProgressInfo();

				pinfo.updateTotalBytesTransferred(
						streamBytesTransfered);

				pinfo.setStreamBytesTransferred(
						streamBytesTransfered);

				this.progress = routine.update(
						pinfo);
			}
		}

		//these lines for all listeners  level of progress
		ProgressRI total_pri = (ProgressRI)
			this.progressUpdater.getProgressRoutines()
			.get(ProgressFilter.TOTAL_FILTER.getData());

		// Whatever the type, the routine registered under the total filter key adds up every read;
		// the last routine called sets the stored progress status.
		if(null != total_pri)
		{
			ProgressInfo pinfo = total_pri.getProgressInfo();

			pinfo.updateTotalBytesTransferred(
					streamBytesTransfered);

			pinfo.setStreamBytesTransferred(
					streamBytesTransfered);

			this.progress = total_pri.getProgressRoutine().update(
					pinfo);
		}
	}

	/**
	 * Updates DLST column in message queue table
	 * Fire event after update
	 * @param ri - discovered replica info
	 */
	synchronized final void setDownloaded(final ReplicaInfo ri)
	{
		if(log.isDebugEnabled())
			_logDebug(
					log,
					"{ setDownloaded() for " + ri);

		// This local TransactionService hides the field of the same name, so the handler reaches
		// the replication service through DownloaderSession.this.service.
		TransactionService service =
			SystemRegistry.getTransactionService();

		// The replica reaches the handler through this context map under the key "ri".
		Map tctx = new HashMap();

		tctx.put("ri", ri);

		TransactionHandler upxImpl = new TransactionHandler()
		{
			public Object doTransaction(
					Map ctx
					, TransactionDbExecutor session) throws Exception
			{
				ReplicaInfo ri = (ReplicaInfo)ctx.get("ri");

				PreparedStatement ps = 
					session.prepareStatement(
							IQueueManager.SQL_UPDATE_RUID_DLST);

				// Only parameter 1 is bound, with the replica's hash.
				ps.setLong(1, ri.hash());

				// The event is dispatched only when at least one row changed; zero rows only logs
				// a warning, and the method still returns normally.
				if(ps.executeUpdate() > 0)
				{
					//fire event
					DownloaderSession.this.service.getEventDispatcher().
					dispatchEvent(ri);

					if(log.isDebugEnabled())
						_logDebug(
							log,
							"Updated " + "DLST: " + ri);
				}
				else
				{
					log.warn("session:" + getSessionId() + " >" 
								+ "!Updated "+"DLST: " + ri);
				}

				return null;
			}
		};

		// Runs the handler in a transaction against this service's source name; since the method
		// is synchronized, calls on one session instance do not overlap.
		service.execute(tctx, upxImpl, this.service.getSourceName());
		if(log.isDebugEnabled())
			_logDebug(
					log,
					"} setDownloaded()");
	}

	/**
	 * Getter pi value
	 */
	PeerInfo getPeerInfo()
	{
		return this.pi;
	}

	/**
	 * Thread defined transfer implementation through distant peer repeater activity
	 * @param f - cached replica physical file
	 * @param ri - {@link com.belmemex.p2prs.replica.ReplicaInfo}
	 * @param in - InputStream for reading from repeater
	 * @param nBytesRemainToDownload - setting through server messages breakpoint
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws DownloadBreakException
	 */
	private final void download(File f, final ReplicaInfo ri, InputStream in, final long nBytesRemainToDownload) throws FileNotFoundException, IOException, DownloadBreakException
	{
		if(log.isDebugEnabled())
			_logDebug(
					log,
					"{ Downloading ... " + ri);

		// Counts only the bytes received in this call; the loop runs while this count is below
		// nBytesRemainToDownload, so a zero or negative value reads nothing.
		long nBytesDownloaded = 0;

		long start = System.currentTimeMillis();

		// Append mode keeps the bytes already on disk, so the resume offset chosen in handle
		// holds. Because fout is a field, closeStreams can close it while this loop runs.
		fout = new FileOutputStream(f.getPath(), true);

		byte[] buffer_for_transfer = new byte[INetClient.DEFAULT_STREAM_BUFF_SIZE];

		int readed = 0;

		try
		{
			if(log.isDebugEnabled())
			{
				_logDebug(
						log,
						"DOWNLOADER started for replica: "  + ri 
						+ " nBytesRemainToDownload=" + nBytesRemainToDownload
						+ " replica size=" +  ri.getSize());
			}

			_actualizeSessionTicker();

			while(nBytesDownloaded < nBytesRemainToDownload)
			{
				_logDebug(log, "start read data");

				readed = (in.read(buffer_for_transfer));

				_actualizeSessionTicker();

				if(log.isDebugEnabled())
				{
					_logDebug(
							log,
							"DOWNLOADER for replica: " + ri + " readed bytes " + readed);
				}

				// End of stream before the missing count is reached aborts the batch; the bytes
				// written so far stay in the file for the next resume.
				if(readed < 0)
					throw new DownloadBreakException("DOWNLOADER not finish, can't receive more bytes!");
	
				// Flushing after every read keeps the file length in step with what was received,
				// which handle relies on when it compares lengths.
				fout.write(buffer_for_transfer, 0, readed);
				fout.flush();

				nBytesDownloaded += readed;

				if(log.isDebugEnabled())
				{
					_logDebug(
							log,
							"DOWNLOADER for replica: " 
							+ ri + " nBytesDownloaded " + nBytesDownloaded);
				}

				this.progress(nBytesDownloaded, readed);

				_actualizeSessionTicker();

				try
				{
					_logDebug(log, "sleep calculated time - begin");

					// The pause after every buffer throttles the transfer rate; an interrupt only
					// cuts the pause short, and the loop goes on.
					Thread.currentThread().sleep(this.calculateDownloadSleepTime());

					_logDebug(log, "sleep calculated time - end");
				}
				catch (InterruptedException e)
				{}

			}//end WHILE
			// Closed on normal completion; handle fetches a new input stream from the client right
			// after.
			in.close();//(1) closes pipe manager
		}
		catch (IOException e)
		{
			log.error("session:" + this.getSessionId() + " >" 
					+ "Downloading ERR|RP|TMOUT: " 
					+ e.getMessage() + "|" + ri + "|" + (System.currentTimeMillis() - start), e);

			throw e;
		}
		finally
		{
      // fout is closed on every exit path of the loop.
      StreamUtils.closeOutputStream(fout);
		}

		if(log.isDebugEnabled())
			_logDebug(
					log,
					"} Downloading's finished: " + ri);
	}

	public void closeStreams()
	{
		// Each close is tried on its own and every Throwable is swallowed, so one failing stream
		// does not stop the others.
		try { StreamUtils.closeOutputStream(fout); } catch(Exception e1) { } catch(Throwable tt) {};

		if(null != this.getClient())
		{
			try { StreamUtils.closeInputStream(this.getClient().getInputStream()); } catch(Exception e1) { } catch(Throwable tt) {};

			try { StreamUtils.closeOutputStream(this.getClient().getOutputStream()); } catch(Exception e) { } catch(Throwable tt) {};
		}
	}

	/**
	 * Getter ri's
	 */
	protected ReplicaInfo[] getRi()
	{
		return this.ri;
	}

	/**
	 * Setter ri-s value
	 * @param ri - {@link com.belmemex.p2prs.replica.ReplicaInfo}
	 */
	protected void setRi(ReplicaInfo[] ri)
	{
		this.ri = ri;
	}

	/**
	 * Returns sleep time, which used to controlling download bytes rate
	 * @return sleep time in ms
	 */
	private long calculateDownloadSleepTime()
	{
		// calculateSleepTime gets the configured download maximum bandwidth multiplied by 1024,
		// the manager's current session count and the buffer size read per loop.
		final long nSleepTime = calculateSleepTime(
				ConfigHandler.getInstance().getDownloadMaxBandwidth() * 1024
				, this.downloadManager.getCurrentSessionCount()
				, INetClient.DEFAULT_STREAM_BUFF_SIZE);

		if(log.isDebugEnabled())
			log.debug("session:" + this.getSessionId() + " >" 
					+ "DOWNLOADER - download sleep:" + nSleepTime + " ms");

		return nSleepTime;
	}

	/**
	 * Calculates CRC32 of the given file contents.
	 */
	private static CRC32 calculateCrc(File f) throws IOException
	{
		// Reads the whole file in buffer-sized chunks, so an empty file yields a CRC value of 0;
		// the stream is closed even when a read fails.
		CRC32 crc32 = new CRC32();
		InputStream is = new FileInputStream(f);
		try
		{
			byte[] buf = new byte[INetClient.DEFAULT_STREAM_BUFF_SIZE];
			int n;
			while((n = is.read(buf)) > 0)
				crc32.update(buf, 0, n);
		}
		finally
		{
			is.close();
		}
		return crc32;
	}

	/**
	 * Declared public and only delegates to Session.
	 */
	@Override
	public void _actualizeSessionTicker()
	{
		super._actualizeSessionTicker();
	}
}
