/*
 * Stand-in for the separate phone program ("Belmemex Phone"), which cannot be had. Written from
 * its callers, the workplace's XML-RPC providers (001: services/phone/HttpXMLRPCProvider and
 * SimpleHttpProvider): it places no real call, it writes each request to a log file.
 */
package com.belmemex.phone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * An HTTP server on 127.0.0.1 that answers the phone program's XML-RPC methods
 * wpapi_wp_api__login(version, name, password), __logout(), __makeCall(number),
 * __makeConference(number1, number2) and __getBalance() in the reply form the providers parse: a
 * struct of string members, then code (i4) and reason, with no whitespace between the tags. Code 1
 * is OK; a failure answers the provider's own code for it (3 login, 5 call, 6 conference, 7
 * balance). Its folder holds:
 * <ul>
 * <li>{@value #LOG}: one line per request, the method and its arguments (the password as ***);</li>
 * <li>{@value #BALANCE}: the account's balance (accountBalance, accountCurrencyCode,
 * baseCurrencyCode, optionally baseBalance), written with 100.00 USD the first time it is asked
 * for.</li>
 * </ul>
 * Calls, conferences and the balance need a login first, as with the phone program.
 *
 * <pre>java -cp stubs.jar com.belmemex.phone.PhoneStandIn [folder [port]]</pre>
 * (default folder ~/.belmemex-phone, port 32000; launcher/BelmemexPhone.sh starts it).
 */
public class PhoneStandIn {

	public static final String LOG = "phone.log";
	public static final String BALANCE = "balance.properties";

	private static final int OK = 1, LOGIN_FAILED = 3, CALL_FAILED = 5, CONFERENCE_FAILED = 6,
			BALANCE_FAILED = 7;
	private static final String[] BALANCE_MEMBERS = { "accountBalance", "accountCurrencyCode",
			"baseCurrencyCode", "baseBalance" };

	private final File folder;
	private final HttpServer server;
	/** the name of the last login, null when logged out */
	private String user;

	/** Starts the server on 127.0.0.1:port (0: a free port) with its files in folder. */
	public PhoneStandIn(File folder, int port) throws IOException {
		this.folder = folder;
		folder.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String reply;
		try (InputStream in = exchange.getRequestBody()) {
			Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			String method = request.getElementsByTagName("methodName").item(0).getTextContent().trim();
			List<String> args = new ArrayList<String>();
			NodeList params = request.getElementsByTagName("param");
			for (int i = 0; i < params.getLength(); i++) {
				args.add(params.item(i).getTextContent());
			}
			log(method, args);
			reply = answer(method, args);
		} catch (Exception e) {
			status = 400;
			reply = "not an XML-RPC call: " + e;
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String answer(String method, List<String> args) throws IOException {
		String first = args.isEmpty() ? "" : args.get(0).trim();
		switch (method) {
		case "wpapi_wp_api__login":
			String name = args.size() > 1 ? args.get(1).trim() : "";
			if (name.isEmpty()) {
				return reply(LOGIN_FAILED, "no user name", null);
			}
			user = name;
			return reply(OK, "logged in as " + name, null);
		case "wpapi_wp_api__logout":
			user = null;
			return reply(OK, "logged out", null);
		case "wpapi_wp_api__makeCall":
			if (user == null) {
				return reply(CALL_FAILED, "not logged in", null);
			}
			if (first.isEmpty()) {
				return reply(CALL_FAILED, "no number to call", null);
			}
			return reply(OK, "calling " + first, null);
		case "wpapi_wp_api__makeConference":
			String second = args.size() > 1 ? args.get(1).trim() : "";
			if (user == null) {
				return reply(CONFERENCE_FAILED, "not logged in", null);
			}
			if (first.isEmpty() || second.isEmpty()) {
				return reply(CONFERENCE_FAILED, "a conference needs two participants", null);
			}
			return reply(OK, "conference of " + first + " and " + second, null);
		case "wpapi_wp_api__getBalance":
			if (user == null) {
				return reply(BALANCE_FAILED, "not logged in", null);
			}
			return reply(OK, "", balance());
		default:
			return reply(-1, "unknown method " + method, null);
		}
	}

	private Properties balance() throws IOException {
		File file = new File(folder, BALANCE);
		Properties balance = new Properties();
		if (!file.isFile()) {
			balance.setProperty("accountBalance", "100.00");
			balance.setProperty("accountCurrencyCode", "USD");
			balance.setProperty("baseCurrencyCode", "USD");
			try (OutputStream out = new FileOutputStream(file)) {
				balance.store(out, "the phone account's balance, as getBalance answers it");
			}
		}
		try (InputStream in = new FileInputStream(file)) {
			balance.load(in);
		}
		return balance;
	}

	private static String reply(int code, String reason, Properties members) {
		StringBuilder xml = new StringBuilder(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><params><param><value><struct>");
		if (members != null) {
			for (String name : BALANCE_MEMBERS) {
				if (members.getProperty(name) != null) {
					xml.append("<member><name>").append(name).append("</name><value><string>")
							.append(escape(members.getProperty(name).trim())).append("</string></value></member>");
				}
			}
		}
		xml.append("<member><name>code</name><value><i4>").append(code).append("</i4></value></member>");
		xml.append("<member><name>reason</name><value><string>").append(escape(reason))
				.append("</string></value></member>");
		return xml.append("</struct></value></param></params></methodResponse>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private void log(String method, List<String> args) throws IOException {
		StringBuilder line = new StringBuilder(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		line.append(' ').append(method).append('(');
		for (int i = 0; i < args.size(); i++) {
			boolean password = "wpapi_wp_api__login".equals(method) && i == 2;
			line.append(i > 0 ? ", " : "").append('"').append(password ? "***" : args.get(i)).append('"');
		}
		line.append(")\n");
		try (Writer out = Files.newBufferedWriter(new File(folder, LOG).toPath(), StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
			out.write(line.toString());
		}
	}

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : System.getProperty("user.home") + "/.belmemex-phone");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 32000;
		PhoneStandIn phone = new PhoneStandIn(folder, port);
		System.out.println("phone stand-in on 127.0.0.1:" + phone.getPort() + ", log " + new File(folder, LOG));
	}
}
