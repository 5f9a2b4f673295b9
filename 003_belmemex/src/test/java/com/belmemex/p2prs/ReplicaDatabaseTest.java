package com.belmemex.p2prs;

import static com.belmemex.p2ptl.LoopbackPeers.freePort;
import static com.belmemex.p2ptl.LoopbackPeers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belmemex.p2prs.replica.db.ReplicaDbUpgrade;
import com.belmemex.p2ptl.LoopbackPeers;
import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.config.TLConfigurator;
import com.belmemex.p2ptl.domain.PrimaryDomain;
import com.belmemex.p2ptl.security.LoginInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;

/**
 * The replica database of a peer, made at the first start of its replication service and kept at
 * the second: its tables and indexes are made once, before use, and the build version is its only
 * installed version. Each start is a process of its own on the same home, as two starts of the
 * program are.
 */
public class ReplicaDatabaseTest {

	private static final String BUILD = "1.4.0.2";

	@Rule
	public final LoopbackPeers peers = new LoopbackPeers("p2p-replica-db", true);

	@Test
	public void tablesAreMadeOnceBeforeUseAndKeptAtTheNextStart() throws Exception {
		File home = peers.home("peer", freePort(), freePort());
		for (int start = 1; start <= 2; start++) {
			Process process = peers.start(home, Start.class.getName(), home.getPath());
			waitFor(process, home, Start.CREATED);
			process.waitFor();
			String log = new String(Files.readAllBytes(new File(home, "belmemex.log").toPath()), StandardCharsets.UTF_8);
			assertFalse("start " + start + ":\n" + log, log.contains("does not exist"));
			assertFalse("start " + start + ":\n" + log, log.contains("already exists"));
		}

		try (Connection db = DriverManager.getConnection("jdbc:derby:" + database(home))) {
			assertEquals(List.of(BUILD), column(db, "SELECT VERSION FROM UPGRADE_HISTORY WHERE END_TIME IS NOT NULL"));
			assertEquals("the own peer", 1, column(db, "SELECT PEER_ID FROM RPEERADDRESS").size());
			List<String> indexes = column(db, "SELECT CONGLOMERATENAME FROM SYS.SYSCONGLOMERATES WHERE ISINDEX");
			assertTrue(indexes.toString(), indexes.contains("RP_STATUS_DLST_RQUEUE"));
			assertTrue(indexes.toString(), indexes.contains("RADDRESSEE_STATUS_IDX"));
		} finally {
			try {
				DriverManager.getConnection("jdbc:derby:" + database(home) + ";shutdown=true");
			} catch (SQLException shutDown) {
				// Derby reports a shut-down database this way
			}
		}
	}

	private static String database(File home) throws Exception {
		try (Stream<Path> files = Files.walk(home.toPath())) {
			return files.filter(p -> p.getFileName().toString().equals("rsdb")).findFirst().get().toString();
		}
	}

	private static List<String> column(Connection db, String sql) throws SQLException {
		List<String> values = new ArrayList<String>();
		try (ResultSet rs = db.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		}
		return values;
	}

	/**
	 * A start of the program's replication service "Gateway" of the Primary Domain, with the
	 * build version set as the program sets it; the process ends once the service is created.
	 * <p>
	 * Arguments: home
	 */
	public static final class Start {

		static final String CREATED = "REPLICATION SERVICE CREATED";

		public static void main(String[] args) throws Exception {
			TransportLayer tl = TransportLayer.getInstance();
			tl.setHome(new File(args[0]));
			TLConfigurator configurator = TLConfigurator.getInstance();
			configurator.setName("peer");
			configurator.configure();
			tl.create(new LoginInfo("principal".toCharArray(), "password".toCharArray()), false);

			ReplicaDbUpgrade.setCurrentBuildVersion(BUILD);
			ReplicationServiceFactory.newReplicationService("Gateway", PrimaryDomain.getInstance(), false).create();
			System.out.println(CREATED);
			System.exit(0);
		}
	}
}
