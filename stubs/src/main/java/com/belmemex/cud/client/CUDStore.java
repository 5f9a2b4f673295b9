/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
 */
package com.belmemex.cud.client;

import com.belmemex.cud.client.exceptions.ECommunicationException;
import com.belmemex.cud.client.exceptions.EServerLogicException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * The stand-in's files, all under one folder named by the system property {@value #FOLDER_PROPERTY}
 * (default: ~/.belmemex-cud), so that several copies of the program on one machine share them:
 * <ul>
 * <li>accounts/&lt;id&gt;.properties: one account with its password hash, confirmation state,
 * profile, profile version, previous name and work minutes;</li>
 * <li>contacts/&lt;id&gt;.properties: one contact between an account and a user, e-mail address or
 * social network id;</li>
 * <li>counters.properties: the last account and contact ids handed out;</li>
 * <li>mail/: the mails the real service would send (confirmation codes, new passwords,
 * invitations), one text file each, named by time and recipient;</li>
 * <li>feedback/: the user issues sent with sendUserIssue.</li>
 * </ul>
 * Every operation runs under an exclusive lock on the file .lock, and files are replaced by an
 * atomic rename, so two processes never see half-written data.
 */
final class CUDStore {

	public static final String FOLDER_PROPERTY = "belmemex.cud.dir";

	/** Serializes the threads of this JVM; the file lock serializes the processes. */
	private static final Object JVM_LOCK = new Object();

	interface Work<T> {
		T run() throws EServerLogicException, ECommunicationException, IOException;
	}

	/**
	 * The folder is read from the system property on every call.
	 */
	File root() {
		String folder = System.getProperty(FOLDER_PROPERTY);
		if (folder == null || folder.trim().length() == 0) {
			return new File(System.getProperty("user.home"), ".belmemex-cud");
		}
		return new File(folder);
	}

	File dir(String name) throws IOException {
		File dir = new File(root(), name);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		return dir;
	}

	/**
	 * Runs the work while holding the store lock. A folder that cannot be used is reported as a
	 * communication error, like an unreachable server.
	 */
	<T> T locked(Work<T> work) throws EServerLogicException, ECommunicationException {
		synchronized (JVM_LOCK) {
			File root = root();
			try {
				if (!root.isDirectory() && !root.mkdirs()) {
					throw new IOException("Cannot create " + root);
				}
				try (FileChannel channel = FileChannel.open(new File(root, ".lock").toPath(),
						StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock lock = channel.lock()) {
					return work.run();
				}
			} catch (IOException e) {
				throw new ECommunicationException("CUD store " + root + " is not usable: " + e.getMessage(), e);
			}
		}
	}

	Properties read(File file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(file.toPath())) {
			properties.load(in);
		}
		return properties;
	}

	/**
	 * Writes to a temporary file beside the target, then renames it over the target.
	 */
	void write(File file, Properties properties) throws IOException {
		File temp = new File(file.getParentFile(), file.getName() + ".tmp");
		try (OutputStream out = Files.newOutputStream(temp.toPath())) {
			properties.store(out, null);
		}
		Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.ATOMIC_MOVE);
	}

	/**
	 * All records of one folder, each with its file under the key {@value #FILE_KEY}.
	 */
	List<Properties> readAll(String dirName) throws IOException {
		List<Properties> records = new ArrayList<Properties>();
		File[] files = dir(dirName).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().endsWith(".properties")) {
					Properties record = read(file);
					record.setProperty(FILE_KEY, file.getPath());
					records.add(record);
				}
			}
		}
		return records;
	}

	static final String FILE_KEY = "#file";

	void save(String dirName, String id, Properties record) throws IOException {
		Properties copy = new Properties();
		copy.putAll(record);
		copy.remove(FILE_KEY);
		write(new File(dir(dirName), id + ".properties"), copy);
	}

	void delete(Properties record) throws IOException {
		Files.deleteIfExists(new File(record.getProperty(FILE_KEY)).toPath());
	}

	long nextId(String counter) throws IOException {
		File file = new File(root(), "counters.properties");
		Properties counters = file.exists() ? read(file) : new Properties();
		long id = Long.parseLong(counters.getProperty(counter, "0")) + 1;
		counters.setProperty(counter, Long.toString(id));
		write(file, counters);
		return id;
	}

	/**
	 * Writes a mail as a text file under mail/ (or another folder) and returns it. Attachments are
	 * copied beside it with the mail's name as prefix.
	 */
	File writeMail(String dirName, String to, String from, String subject, String body, String[] fileNames,
			InputStream[] streams) throws IOException {
		String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
		String base = stamp + "-" + (to == null ? "" : to).replaceAll("[^A-Za-z0-9@._-]", "_");
		File dir = dir(dirName);
		File file = new File(dir, base + ".txt");
		for (int n = 2; file.exists(); n++) {
			file = new File(dir, base + "-" + n + ".txt");
		}
		String baseName = file.getName().substring(0, file.getName().length() - 4);
		try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			out.write("To: " + to + "\n");
			out.write("From: " + from + "\n");
			out.write("Date: " + new Date() + "\n");
			out.write("Subject: " + subject + "\n");
			if (fileNames != null) {
				for (int i = 0; i < fileNames.length; i++) {
					out.write("Attachment: " + baseName + "-" + new File(fileNames[i]).getName() + "\n");
				}
			}
			out.write("\n");
			out.write(body == null ? "" : body);
			out.write("\n");
		}
		if (fileNames != null && streams != null) {
			for (int i = 0; i < fileNames.length && i < streams.length; i++) {
				if (streams[i] != null) {
					Files.copy(streams[i], new File(dir, baseName + "-" + new File(fileNames[i]).getName()).toPath(),
							StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return file;
	}
}
