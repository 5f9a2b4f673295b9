package com.belmemex.p2prs.config;

import com.belmemex.p2prs.ReplicationServiceFactory;
import com.belmemex.p2prs.download.DownloadManagerFactory;
import com.belmemex.p2prs.replica.ReplicaManagerFactory;
import com.belmemex.p2prs.server.ReplicationServerFactory;

/**
 * Process-wide holder of replication settings. The bandwidth limits are kept here; every other
 * setting is read from and written to the static settings of the factories, so a change affects
 * every instance those factories serve.
 */
public class ConfigHandler
{
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking and never returns
	 * null.
	 */
	private static ConfigHandler instance = new ConfigHandler();

	/**
	 * Only stored here, never passed to a factory, so whatever enforces the limit has to read it
	 * through this instance.
	 */
	private int maxUploadBandwidth = 16; // KB/s
	private int maxDownloadBandwidth = 16; // KB/s 

	/**
	 * Private so the single eager instance is the only one.
	 */
	private ConfigHandler()
	{
		
	}

	/**
	 * Factory method <br>
	 * 
	 * @return ConfigHandler
	 */
	public static ConfigHandler getInstance()
	{
		return instance;
	}

	// BEGIN  GET/SET MANAGER
	public long getDownloadManagerSleepTime()
	{
		// Delegates to the download manager factory, so this value and the factory's value are
		// always the same.
		return DownloadManagerFactory.getDownloadManagerSleepTime();
	}
	
	public void setDownloadManagerSleepTime(long sleepTime)
	{
		DownloadManagerFactory.setDownloadManagerSleepTime(sleepTime);
	}
	
	// END GET/SET MANAGER
	
	// BEGIN MAX BANDWIDTH
	
	/**
	 * Get maximum upload bandwith in KBytes per second
	 * 
	 * @return Upload bandwidth in KBytes per second
	 */
	public int getUploadMaxBandwidth()
	{
		// Defaults to 16 KB/s until set.
		return maxUploadBandwidth;
	}

	/**
	 * Set maximum upload bandwith in KBytes per second
	 * 
	 * @param maxUploadBandwidth Bandwidth for upload in KByte per second
	 */
	public void setUploadMaxBandwidth(int maxUploadBandwidth)
	{
		// Stored as given: zero and negative values are not rejected here.
		this.maxUploadBandwidth = maxUploadBandwidth;
	}

	/**
	 * Get maximum download bandwith in KBytes per second
	 * 
	 * @return Download bandwidth in KBytes per second
	 */
	public int getDownloadMaxBandwidth()
	{
		// Defaults to 16 KB/s until set.
		return maxDownloadBandwidth;
	}

	/**
	 * Set maximum download bandwith in KBytes per second
	 * 
	 * @param maxDownloadBandwidth Bandwith for download in KByte per second
	 */
	public void setDownloadMaxBandwidth(int maxDownloadBandwidth)
	{
		// Stored as given: zero and negative values are not rejected here.
		this.maxDownloadBandwidth = maxDownloadBandwidth;
	}
	
	// END MAX BANDWIDTH

	/**
	 * Get maximum downloads running at the same time <br>
	 * 
	 * @return maximum downloads
	 */
	public int getMaxDownloads()
	{
		return DownloadManagerFactory.getMaxDownloads();
	}

	/**
	 * Set maximum downloads running at the same time <br> 
	 * 
	 * @param maxDownloads maximum downloads running at the same time <br>
	 */
	public void setMaxDownloads(int maxDownloads)
	{
		DownloadManagerFactory.setMaxDownloads(maxDownloads);
	}

	/**
	 * Get maximal realtime replication size for filecopies  <br>
	 * 
	 * @return maximal size in bytes
	 */
	public int getMaxRealTimeSize()
	{
		// Upload and download counts, sleep times and announce settings below are all held by the
		// factories, not by this class.
		return ReplicationServiceFactory.getMaxRealTimeSize();
	}

	/**
	 * Set maximal realtime replication size for filecopies 
	 * 
	 * @param maxRealTimeSize maximal size in bytes
	 */
	public void setMaxRealTimeSize(int maxRealTimeSize)
	{
		ReplicationServiceFactory.setMaxRealTimeSize(maxRealTimeSize);
	}

	/**
	 * Get maximum uploads running at the same time  <br>
	 * 
	 * @return maximum uploads running at the same time
	 */
	public int getMaxUploads()
	{
		return ReplicationServerFactory.getMaxUploads();
	}

	/**
	 * Set maximum uploads running at the same time  <br>
	 * 
	 * @param maxUploads maximum uploads running at the same time
	 */
	public void setMaxUploads(int maxUploads)
	{
		ReplicationServerFactory.setMaxUploads(maxUploads);
	}

	/**
	 * Time to wait before the manager tries to get a new job <br>
	 * 
	 * @return time in milliseconds
	 */
	public long getReplicaManagerSleepTime()
	{
		return ReplicaManagerFactory.getReplicaManagerSleepTime();
	}

	/**
	 * Time to wait before the manager tries to get a new job <br>
	 * 
	 * @param sleepTime time in milliseconds
	 */
	public void setReplicaManagerSleepTime(long sleepTime)
	{
		ReplicaManagerFactory.setReplicaManagerSleepTime(sleepTime);
	}

	/**
	 * Get maximum time to try to reconnect <br>
	 * 
	 * @return maximum time to try to reconnect
	 */
	public int getReplicationReconnectAnnounceMax()
	{
		// The value is passed through without any unit conversion.
		return ReplicationServiceFactory.getReconnectAnnounceMax();
	}

	/**
	 * Set time to try to reconnect to a replica
	 * 
	 * @param reconnectAnnounceMax time to try to reconnect
	 */
	public void setReplicationReconnectAnnounceMax(int reconnectAnnounceMax)
	{
		ReplicationServiceFactory.setReconnectAnnounceMax(reconnectAnnounceMax);
	}

	/**
	 * Time to wait in milliseconds before a new connection is trying to connect after a disconnect occurs
	 * 
	 * @return time in milliseconds
	 */
	public long getReplicationServerSleepTime()
	{
		return ReplicationServerFactory.getReplicationServerSleepTime();
	}

	/**
	 * Time to wait in milliseconds before a new connection is trying to connect after a disconnect occurs
	 * 
	 * @param sleepTime time in milliseconds
	 */
	public void setReplicationServerSleepTime(long sleepTime)
	{
		ReplicationServerFactory.setReplicationServerSleepTime(sleepTime);
	}

	/**
	 * Time to wait before new Announcements are sent <br>
	 * 
	 * @return time
	 */
	public int getAnnounceSendWait()
	{
		return ReplicationServiceFactory.getAnnounceSendWait();
	}

	/**
	 * Time to wait before new Announcements are sent <br>
	 * 
	 * @param announceSendWait time to wait
	 */
	public void setAnnounceSendWait(int announceSendWait)
	{
		ReplicationServiceFactory.setAnnounceSendWait(announceSendWait);
	}
}
