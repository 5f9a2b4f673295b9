/*
 * Holds the control, priority and data channel of one peer in three separate slots and dispatches
 * by the CoreSession channel type. Sessions register their channel with setChannel; senders add
 * payloads with addTransferObject, and sessions look their channel up with getChannel.
 */
package com.belmemex.p2prs.core;

import com.belmemex.p2prs.peer.PeerInfo;

import java.io.Serializable;

public class PeerChannels
{
	private PeerInfo peerInfo = null;
	private Channel prioChannel = null;
	private Channel ctrlChannel = null;
	private Channel dataChannel = null;

	public PeerChannels(PeerInfo peerInfo)
	{
		setPeerInfo(peerInfo);
	}

	/**
	 * Returns null for a supported type whose channel has not been registered yet, which is how
	 * ClientService decides to open a session. Any other type throws IllegalStateException.
	 */
	public Channel getChannel(int channelTyp)
	{
		Channel channel = null;

		switch (channelTyp)
		{
		case CoreSession.CTRL_CHANNEL:
			channel = getCtrlChannel();
			break;

		case CoreSession.PRIO_CHANNEL:
			channel = getPrioChannel();
			break;

		case CoreSession.DATA_CHANNEL:
			channel = getDataChannel();
			break;

		default:
			throw new IllegalStateException("Channel typ not supported!");
		}

		return channel;
	}

	/**
	 * A new channel replaces any earlier channel of the same type; the old one's queue is no
	 * longer reachable through this peer.
	 */
	public void setChannel(Channel channel)
	{
		switch (channel.getChannelTyp())
		{
		case CoreSession.CTRL_CHANNEL:
			setCtrlChannel(channel);
			break;

		case CoreSession.PRIO_CHANNEL:
			setPrioChannel(channel);
			break;

		case CoreSession.DATA_CHANNEL:
			setDataChannel(channel);
			break;

		default:
			throw new IllegalStateException("Channel typ not supported!");
		}
	}

	public void closeAllChannels()
	{

	}

	public Channel getCtrlChannel()
	{
		return ctrlChannel;
	}

	private void setCtrlChannel(Channel ctrlChannel)
	{
		this.ctrlChannel = ctrlChannel;
	}

	public Channel getDataChannel()
	{
		return dataChannel;
	}

	private void setDataChannel(Channel dataChannel)
	{
		this.dataChannel = dataChannel;
	}

	public Channel getPrioChannel()
	{
		return prioChannel;
	}

	private void setPrioChannel(Channel prioChannel)
	{
		this.prioChannel = prioChannel;
	}

	public PeerInfo getPeerInfo()
	{
		return peerInfo;
	}

	public void setPeerInfo(PeerInfo peerInfo)
	{
		this.peerInfo = peerInfo;
	}

	/**
	 * The channel of the given type must already be registered, because the getter result is used
	 * without a null check. ClientService makes sure of this by checking for the channel before it
	 * queues anything.
	 */
	public void addTransferObject(Serializable object, int channelTyp)
	{
		switch (channelTyp)
		{
		case CoreSession.CTRL_CHANNEL:
			getCtrlChannel().addTransferObject(object);
			break;

		case CoreSession.PRIO_CHANNEL:
			getPrioChannel().addTransferObject(object);
			break;

		case CoreSession.DATA_CHANNEL:
			getDataChannel().addTransferObject(object);
			break;

		default:
			throw new IllegalStateException("Channel typ not supported!");
		}
	}
}
