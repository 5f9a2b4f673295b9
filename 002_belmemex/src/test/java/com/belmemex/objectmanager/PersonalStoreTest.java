/*
 * Starts the program's personal store twice in separate JVMs that share one temporary runtime
 * directory. Each start, in main, opens the personal connection, counts accounts and computers,
 * and prints one RESULT line. The test runs main in a child process, keeps that line, and checks
 * it. The first start must create the store, and the second must find it unchanged.
 */
package com.belmemex.objectmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmemex.database.Personal;
import com.belmemex.models.personal.Account;
import com.belmemex.models.personal.Computer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * First and second start of the personal store, each in its own JVM as the program starts:
 * ObjectManagerFactory.getInstance().getPersonalConnection() on an empty runtime directory, then
 * again on the one the first start left.
 */
public class PersonalStoreTest {

	/**
	 * One start: opens the personal connection and prints what it holds on one line.
	 */
	public static void main(String[] args) {
		// The store reads its location from the system properties that start() passes on the
		// command line.
		IConnection connection = ObjectManagerFactory.getInstance().getPersonalConnection();
		int accounts = connection.getCollectionByOql(Account.class, null, null).size();
		int computers = connection.getCollectionByOql(Computer.class, null, null).size();
		Account account = Personal.getAccount();
		Computer computer = Personal.getComputer();
		// The single RESULT line is what start() picks out of all the child's output.
		System.out.println("RESULT space=" + connection.getDynamicSpace().getName()
				+ " user=" + connection.getUser().getLoginName()
				+ " accounts=" + accounts + " computers=" + computers
				+ " account=" + account.getId() + " accountId=" + account.getAccountId().equals(account.getId().toString())
				+ " name=" + account.getBelmemexName()
				+ " computer=" + computer.getId() + " current=" + computer.getIsCurrent());
		// System.exit ends the child JVM even if non-daemon threads remain, so waitFor in start()
		// can return.
		System.exit(0);
	}

	@Test
	public void firstStartCreatesThePersonalStoreAndTheSecondOpensIt() throws Exception {
		File home = Files.createTempDirectory("belmemex-personal").toFile();
		try {
			String first = start(home);
			// Ids differ from run to run, so they are matched as \S+. The account name comes from
			// -Duser.belmemex.name.
			assertTrue(first, first.matches("RESULT space=personal user=\\S+ accounts=1 computers=1 account=\\S+ accountId=true name=tester computer=\\S+ current=true"));
			assertTrue(new File(home, "data/personal/binaries").isDirectory());

			String second = start(home);
			// An identical line, ids included, shows that the second start opened the existing
			// store rather than creating a new one.
			assertEquals(first, second);
		} finally {
			StoreTestHome.delete(home.toPath());
		}
	}

	/**
	 * Launches main with this JVM's java binary and class path. The runtime directory, Derby home,
	 * Derby log and log folder are all placed inside home.
	 */
	private String start(File home) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add("-Dapp.runtime.dir=" + home.getAbsolutePath());
		command.add("-Dderby.system.home=" + home.getAbsolutePath());
		command.add("-Dderby.stream.error.file=" + new File(home, "derby.log").getAbsolutePath());
		command.add("-Dbelmemex.log.folder=" + home.getAbsolutePath() + File.separator);
		command.add("-Duser.belmemex.name=tester");
		command.add(PersonalStoreTest.class.getName());
		// Merging stderr into stdout lets one reader drain the child, and puts its errors into the
		// failure message.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		StringBuilder output = new StringBuilder();
		String result = null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// Reads to end of stream; a later RESULT line replaces an earlier one.
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			output.append(line).append('\n');
			if (line.startsWith("RESULT ")) {
				result = line;
			}
		}
		// The stream has already ended, so this waits at most 120 seconds for the process to exit.
		assertTrue("start did not end", process.waitFor(120, TimeUnit.SECONDS));
		assertTrue(output.toString(), result != null);
		return result;
	}
}
