/*
 * Tests of the DataPorts Test Client window (under Xvfb) and its MessageReceived handler, against
 * the stand-ins that stubs/start runs (see README.md). The window connects as device-a.
 */
package com.quavotro.view;

import com.quavotro.client.Client;
import com.quavotro.handler.MessageReceived;
import com.quavotro.model.DataPortMessage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;

/**
 * Drives the window through its widgets. open() builds a fresh MainScreen with System.out captured
 * before each test, and close() restores the console. control() finds a direct child of the shell
 * by type, and buttons also by label. click() fires a button's Selection listeners. Network
 * results are awaited with waitFor(), which runs the SWT event loop so the window's handlers can
 * update it. A second client, device-b, acts as the other end.
 */
public class MainScreenTest {
	PrintStream out = System.out;
	ByteArrayOutputStream output = new ByteArrayOutputStream();
	MainScreen screen;

	@Before
	public void open() throws Exception {
		// savesAReceivedFile reads saved files from received in the working directory, so that
		// folder exists before the window opens.
		Files.createDirectories(Paths.get("received"));
		System.setOut(new PrintStream(output, true));
		screen = new MainScreen();
		screen.createContents();
		screen.shell.open();
	}

	@After
	public void close() {
		// stopStartAndCloseSwitchReceiving closes the shell itself, and closing an already
		// disposed shell would throw.
		if (!screen.shell.isDisposed()) screen.shell.close();
		System.setOut(out);
	}

	<T extends Control> T control(Class<T> type, String text) {
		for (Control control : screen.shell.getChildren()) {
			// A null text takes the first child of the given type; a text is compared only on
			// buttons, because of the cast.
			if (type.isInstance(control) && (text == null || text.equals(((Button) control).getText()))) return type.cast(control);
		}
		return null;
	}

	void click(String text) {
		// notifyListeners runs the listeners synchronously on this thread, so their console output
		// can be checked as soon as click returns.
		control(Button.class, text).notifyListeners(SWT.Selection, new Event());
	}

	static boolean waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// readAndDispatch handles one pending event, and the thread sleeps 20 ms only when
			// none is waiting. The condition is read once more at the end, so a success right at
			// the deadline still counts.
			if (!Display.getDefault().readAndDispatch()) Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}

	static Client deviceB() throws Exception {
		Properties keys = new Properties();
		keys.load(new FileInputStream("../stubs/devices.properties"));
		return new Client("device-b", keys.getProperty("device-b"), false);
	}

	@Test
	public void startsFromTheConfig() throws Exception {
		assertEquals("DataPorts Test Client", screen.shell.getText());
		// The destination list holds both device ids, and Start is disabled because the window
		// begins receiving without a click.
		assertEquals(Arrays.asList("device-a", "device-b"), Arrays.asList(control(Combo.class, null).getItems()));
		assertFalse(control(Button.class, "Start").getEnabled());
		assertTrue(waitFor(() -> output.toString().contains("status: CONNECTED")));
	}

	@Test
	public void stopStartAndCloseSwitchReceiving() throws Exception {
		click("Stop");
		assertTrue(output.toString().contains("status: DISCONNECTED"));
		assertTrue(control(Button.class, "Start").getEnabled());
		// Each reset keeps only the next action's output, so the CONNECTED printed on opening
		// can't pass for Start's.
		output.reset();
		click("Start");
		assertTrue(output.toString().contains("status: CONNECTED"));
		assertTrue(control(Button.class, "Stop").getEnabled());
		output.reset();
		screen.shell.close();
		assertTrue(output.toString().contains("status: DISCONNECTED"));
	}

	@Test
	public void verstuurSendsTheChosenFile() throws Exception {
		BlockingQueue<DataPortMessage> received = new LinkedBlockingQueue<>();
		Client receiver = deviceB();
		receiver.addMessageReceivedHandler(received::add);
		receiver.startReceivingMessages();
		Path file = Files.write(Files.createTempFile("order", ".json"), "{\"ean\":42}".getBytes());
		// A cancelled file dialog chooses nothing.
		Robot robot = new Robot();
		// The file dialog blocks inside click. This timer fires on the UI thread two seconds later
		// and sends Escape to cancel the dialog.
		Display.getDefault().timerExec(2000, () -> {
			robot.keyPress(KeyEvent.VK_ESCAPE);
			robot.keyRelease(KeyEvent.VK_ESCAPE);
		});
		click("Bestand");
		assertFalse(control(Button.class, "Verstuur").getEnabled());
		// What the Bestand button's file dialog sets.
		for (String[] field : new String[][] { { "selectedFile", file.toString() }, { "selectedFileName", "order.json" } }) {
			// Sets the private fields that the dialog would fill, the path and the name
			// order.json, without opening the dialog.
			Field selected = MainScreen.class.getDeclaredField(field[0]);
			selected.setAccessible(true);
			selected.set(screen, field[1]);
		}
		control(Combo.class, null).setText("device-b");
		click("Verstuur");
		DataPortMessage message = received.poll(20, TimeUnit.SECONDS);
		receiver.stopReceivingMessages();
		assertEquals("order.json", message.getOriginalFileName());
		assertArrayEquals(Files.readAllBytes(file), new URL(message.getDataFile()).openStream().readAllBytes());
	}

	@Test
	public void savesAReceivedFile() throws Exception {
		Client sender = deviceB();
		sender.startReceivingMessages();
		Path file = Files.write(Files.createTempFile("invoice", ".txt"), "42 EUR".getBytes());
		sender.sendDataPortContainer(new DataPortMessage("device-b", "Test", "device-a", "nvt", "json", "0.1",
				file.toString(), "invoice.txt", ""));
		Text textBox = control(Text.class, null);
		// waitFor pumps events so the window can show the received message's JSON in the text box.
		assertTrue(waitFor(() -> textBox.getText().contains("invoice.txt")));
		sender.stopReceivingMessages();
		// Takes the dataFile URL out of that JSON. The file is saved under the URL's last path
		// segment, so .../datafiles/<id>.txt is looked for as received/<id>.txt.
		String url = textBox.getText().replaceAll(".*\"dataFile\":\"([^\"]*)\".*", "$1");
		assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(Paths.get("received", url.substring(url.lastIndexOf('/') + 1))));
	}

	@Test
	public void savesUnderTheOriginalNameInsideTheFolderOnly() throws Exception {
		Path folder = Files.createTempDirectory("save");
		Path source = Files.write(Files.createTempFile("blob", ".txt"), "data".getBytes());
		Text textBox = new Text(new Shell(), SWT.NONE);
		// The handler gets its own text box and the target folder folder/in, which must exist
		// before the first message arrives.
		MessageReceived handler = new MessageReceived(textBox, folder.resolve("in").toString(), true);
		Files.createDirectories(folder.resolve("in"));
		for (String name : new String[] { "original.txt", "../x" }) {
			textBox.setText("");
			// The data file is a file: URI of a local file, so the download needs no blob storage.
			handler.messageReceived(new DataPortMessage("device-b", "Test", "device-a", "nvt", "json", "0.1",
					source.toUri().toString(), name, ""));
			assertTrue(waitFor(() -> textBox.getText().contains("\"originalFileName\":\"" + name + "\"")));
		}
		// original.txt is saved under its own name inside in. The name ../x would resolve to
		// folder/x, outside in, and the next line checks that no such file is written.
		assertArrayEquals("data".getBytes(), Files.readAllBytes(folder.resolve("in/original.txt")));
		assertFalse(Files.exists(folder.resolve("x")));
	}
}
