/*
 * Checks that CommandReplicator deserializes a peer's command and then lets the command's run
 * method read its own payload from the same stream. It also checks that a payload class outside
 * the allowed packages is refused. handle builds the stream, stubs the replication service with
 * nested proxies, registers the replicator and fires one replica event. The static read field then
 * carries what run saw back to the test.
 */
package com.belmemex.workplace.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.replica.ReplicaEvent;
import com.belmemex.p2prs.replica.ReplicaInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import javax.print.attribute.standard.Copies;

import org.junit.Test;

/**
 * A command replica from a peer is read with the class filter, also where the command reads its
 * own data from the same stream.
 */
public class CommandReplicatorTest {

	/** Writes its payload after itself and reads it back on run, as InstallDynamicSpaceCommand does. */
	static class PayloadCommand implements IReplicableCommand {
		private static final long serialVersionUID = 1L;
		/**
		 * Static because the replicator works on its own deserialized copy of the command, so the
		 * result can only come back through the class.
		 */
		static Object read;
		/**
		 * Transient, so the payload stays out of the command's own serialized form; prepare writes
		 * it separately after the command.
		 */
		private final transient Serializable payload;

		PayloadCommand(Serializable payload) {
			this.payload = payload;
		}

		public void prepare(ObjectOutputStream out) throws IOException {
			out.writeObject(payload);
		}

		public void run(ObjectInputStream in) throws IOException {
			try {
				// An exception, such as the filter's InvalidClassException, is stored in place of
				// the object so the test can check its type.
				read = in.readObject();
			} catch (Exception e) {
				read = e;
			}
		}
	}

	private static Object handle(Serializable payload) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		PayloadCommand command = new PayloadCommand(payload);
		// The command goes first and its payload after it, the order in which the replicator and
		// then run read them.
		out.writeObject(command);
		command.prepare(out);
		out.close();
		IReplicationService rs = (IReplicationService) stub(IReplicationService.class, new ByteArrayInputStream(bytes.toByteArray()));
		CommandReplicator replicator = new CommandReplicator(null);
		replicator.register(rs);
		// Cleared so a value left by an earlier handle call cannot satisfy the next assertion.
		PayloadCommand.read = null;
		replicator.handle(new ReplicaEvent(rs, ReplicaInfo.valueOf(1L)));
		return PayloadCommand.read;
	}

	/** Answers getReplicaAsStream with the replica and every other interface getter with a stub. */
	private static Object stub(Class<?> type, Object replica) {
		// Any getter returning an interface gets another such proxy, so a chain of getters from
		// the service still ends at getReplicaAsStream and the same bytes.
		return Proxy.newProxyInstance(CommandReplicatorTest.class.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getName().equals("getReplicaAsStream") ? replica
						: method.getReturnType().isInterface() ? stub(method.getReturnType(), replica) : null);
	}

	@Test
	public void commandReadsItsOwnDataButNoClassOutsideJavaAndBelmemex() throws Exception {
		ArrayList<String> list = new ArrayList<String>(Arrays.asList("a", "b"));
		// An ArrayList of Strings lies in java.util, passes the filter and comes back equal.
		assertEquals(list, handle(list));
		// Copies lies in javax.print, so the filter refuses it and run records an
		// InvalidClassException.
		assertTrue(handle(new Copies(2)) instanceof InvalidClassException);
	}
}
