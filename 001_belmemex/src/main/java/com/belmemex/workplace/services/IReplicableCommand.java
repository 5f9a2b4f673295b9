package com.belmemex.workplace.services;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * This interface must be implemented by any command that can be replicated to
 * multiple peers.
 */
public interface IReplicableCommand extends Serializable {
	/**
	 * This method is called by the server to prepare the command to be sent to
	 * the network. <br>
	 * WARNING! do not pass reference to server in the transient fields! <br>
	 * 
	 * @param out
	 *            Object output stream the command can use to write data to be
	 *            transferred to clients.
	 * @throws IOException
	 */
	public void prepare(final ObjectOutputStream out) throws IOException;

	/**
	 * This method is called by the client to execute the command.
	 * 
	 * @param in
	 *            Object input stream the command can use to read data passed
	 *            from the server.
	 * @throws IOException
	 */
	public void run(final ObjectInputStream in) throws IOException;
}
