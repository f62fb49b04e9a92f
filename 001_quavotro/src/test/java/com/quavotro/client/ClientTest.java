/*
 * Tests of Client against the stand-ins that stubs/start runs (see README.md): device-a sends,
 * device-b receives through two handlers.
 */
package com.quavotro.client;

import com.quavotro.model.DataPort;
import com.quavotro.model.DataPortMessage;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * Runs Client end to end against the local hub, blob storage and address-book server. connect()
 * opens one sending and one receiving client for the whole class, and the receiver's two handlers
 * feed the shared queues that next() reads. Since connections and queues are shared, each test
 * consumes the messages it causes, and a test that stops the receiver starts it again. output()
 * swaps System.out to check what Client prints.
 */
public class ClientTest {
	static Properties keys = new Properties();
	static Client sender;
	static Client receiver;
	/**
	 * handled gets "first" then "second" for each message, so next() can check that handlers run
	 * in the order they were added.
	 */
	static BlockingQueue<String> handled = new LinkedBlockingQueue<>();
	static BlockingQueue<DataPortMessage> received = new LinkedBlockingQueue<>();

	@BeforeClass
	public static void connect() throws Exception {
		// The path is relative to the working directory; the file maps each device id to its
		// shared access key.
		keys.load(new FileInputStream("../stubs/devices.properties"));
		sender = new Client("device-a", keys.getProperty("device-a"), true);
		sender.startReceivingMessages();
		receiver = new Client("device-b", keys.getProperty("device-b"), false);
		receiver.addMessageReceivedHandler(message -> handled.add("first"));
		receiver.addMessageReceivedHandler(message -> {
			handled.add("second");
			received.add(message);
		});
		receiver.startReceivingMessages();
	}

	static DataPortMessage message(String dataFile, String originalFileName) {
		return new DataPortMessage("device-a", "Test", "device-b", "nvt", "json", "0.1", dataFile, originalFileName, "");
	}

	static DataPortMessage next() throws Exception {
		DataPortMessage message = received.poll(20, TimeUnit.SECONDS);
		assertNotNull("no message arrived", message);
		// The second handler adds to handled before it adds to received, so once the poll on
		// received returns, both names are already queued and a poll without a wait is enough.
		assertEquals("first", handled.poll());
		assertEquals("second", handled.poll());
		return message;
	}

	static String output(Runnable action) {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Autoflush makes every println reach captured before toString is called, and the finally
		// block restores the console even when the action throws.
		System.setOut(new PrintStream(captured, true));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return captured.toString();
	}

	@Test
	public void connectsOnlyWithTheRegisteredKey() {
		Client registered = new Client("device-a", keys.getProperty("device-a"), false);
		assertTrue(output(registered::startReceivingMessages).contains("status: CONNECTED"));
		registered.stopReceivingMessages();

		// The id device-b signed with device-a's key fails the hub's token check, so no CONNECTED
		// status is printed.
		Client wrongKey = new Client("device-b", keys.getProperty("device-a"), false);
		assertFalse(output(wrongKey::startReceivingMessages).contains("status: CONNECTED"));
	}

	@Test
	public void sendsTheFileAsABlobUrl() throws Exception {
		Path file = Files.createTempFile("report", ".csv");
		Files.write(file, "ean;42\n".getBytes());
		String sent = output(() -> sender.sendDataPortContainer(message(file.toString(), "report.csv")));
		DataPortMessage message = next();
		// The local file is uploaded to the datafiles container under a 36-character name that
		// keeps the .csv extension, and the message carries that blob URL instead of the path.
		assertTrue(message.getDataFile(), message.getDataFile().matches(
				"http://127\\.0\\.0\\.1:10000/devstoreaccount1/datafiles/[0-9a-f-]{36}\\.csv"));
		assertArrayEquals(Files.readAllBytes(file), new URL(message.getDataFile()).openStream().readAllBytes());
		assertEquals("device-a", message.getSourceDataPort());
		assertEquals("report.csv", message.getOriginalFileName());
		assertEquals("0.1", message.getDataContainerVersion());
		assertTrue(sent, sent.contains("\"dataFile\":\"http://"));
	}

	@Test
	public void namesWithoutAnExtensionKeepTheDot() throws Exception {
		// One name has no dot and the other's only dot comes first, yet each gives a blob name
		// that ends in a bare dot.
		for (String name : new String[] { "README", ".cfg" }) {
			Path file = Files.createTempFile("data", "");
			sender.sendDataPortContainer(message(file.toString(), name));
			assertTrue(next().getDataFile().matches(".*/datafiles/[0-9a-f-]{36}\\."));
		}
	}

	@Test
	public void aFailedUploadSendsNothing() throws Exception {
		sender.sendDataPortContainer(message("missing/report.csv", "report.csv"));
		// The path does not exist, so the upload fails and nothing arrives within three seconds.
		assertNull(received.poll(3, TimeUnit.SECONDS));
	}

	@Test
	public void sendsTheQuery() throws Exception {
		DataPortMessage query = message("", "");
		sender.sendDatportQuery("ean", "42", query);
		// The field ean and the value 42 become the query { productdata(ean: "42") }.
		assertEquals("{ productdata(ean: \"42\") }", next().getSearchQuery());
	}

	@Test
	public void receivesOnlyWhileStarted() throws Exception {
		receiver.stopReceivingMessages();
		sender.sendDatportQuery("ean", "7", message("", ""));
		// The hub keeps the query while the receiver is stopped, and the query arrives after the
		// restart below.
		assertNull(received.poll(3, TimeUnit.SECONDS));
		receiver.startReceivingMessages();
		assertEquals("{ productdata(ean: \"7\") }", next().getSearchQuery());
	}

	@Test
	public void readsTheAddressBook() {
		List<String> addresses = new ArrayList<>();
		for (DataPort dataPort : sender.getDataPortAddressBook()) {
			addresses.add(dataPort.getAddress());
		}
		assertEquals(List.of("device-a", "device-b"), addresses);

		// setProperty returns the old value, which the finally block restores; nothing listens on
		// port 1, so the failed read gives an empty list.
		String url = System.setProperty("dataPortApiUrl", "http://127.0.0.1:1/dataports");
		try {
			assertTrue(sender.getDataPortAddressBook().isEmpty());
		} finally {
			System.setProperty("dataPortApiUrl", url);
		}
	}
}
