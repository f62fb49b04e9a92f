/*
 * Desktop test client window. The constructor reads device credentials, the auto-save directory
 * and the file-naming flag from a classpath properties file, then builds the Client. open()
 * creates the widgets and runs the SWT event loop until the window is disposed. createContents
 * fills the destination combo from the client's address book and wires the Start/Stop, choose-file
 * and send buttons. It then registers a MessageReceived handler and starts receiving at once. The
 * choose-file handler sets the selected-file fields, and the send handler reads them.
 */
package com.quavotro.view;

import com.quavotro.client.Client;
import com.quavotro.handler.MessageReceived;
import com.quavotro.model.DataPort;
import com.quavotro.model.DataPortMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MainScreen {

	/**
	 * Loaded through the class loader, so it must be on the classpath rather than in the working
	 * directory.
	 */
	private String configDataPortClientFile = "config.properties";
	private String autoSaveLocation;
	private boolean useOriginalFileName;
	/**
	 * Source identity written into every message this client sends.
	 */
	private String sourceDataPortId = "23e3083c-18d2-46a4-9505-8f0b3230b40f";
	private String sourceDataPortName = "Demo";
	private Client client;
	/**
	 * Stays null until a file is chosen, and the send button is disabled until then, so the send
	 * handler never reads it as null.
	 */
	private String selectedFile;
	private String selectedFileName;
	/**
	 * Kept as a field so the finally block below can close it.
	 */
	private InputStream inputStream;
	
	protected Shell shell;

	/**
	 * Launch the application.
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			MainScreen window = new MainScreen();
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public MainScreen(){
		
		// These empty defaults remain if loading fails, and the client is still constructed with
		// them.
		String deviceId = "";
		String sharedAccessKey = "";
		
		// The outer try exists only for the IOException that close() in the finally block may
		// throw.
		try{
			try{
				Properties prop = new Properties();
				inputStream = getClass().getClassLoader().getResourceAsStream(
						configDataPortClientFile);
				if (inputStream != null) {
					prop.load(inputStream);
					deviceId = prop.getProperty("deviceId");
					sharedAccessKey = prop.getProperty("sharedAccessKey");
					autoSaveLocation = prop.getProperty("autoSaveLocation");
					// parseBoolean yields false for a missing value or anything other than "true",
					// ignoring case.
					useOriginalFileName = Boolean.parseBoolean(prop.getProperty("useOriginalFileName"));
				} else {
					// Caught and printed by the catch just below, so construction goes on with the
					// defaults.
					throw new FileNotFoundException("property file '" + configDataPortClientFile
							+ "' not found in the classpath");
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(inputStream != null){
					inputStream.close();
				}
			}
		}catch(IOException ex){
			ex.printStackTrace();
		}
		
		if(deviceId == null || deviceId.isEmpty() || sharedAccessKey == null || sharedAccessKey.isEmpty()){
			System.out.println("Missing properties");
		}
		
		//Instantiate DataPorts Client...
		client = new Client(deviceId, sharedAccessKey, false);
		
	}
	
	/**
	 * Open the window
	 */
	public void open() {
		
		Display display = Display.getDefault();
		createContents();
		shell.open();
		shell.layout();
		// readAndDispatch returns false when no events are pending, so the thread sleeps until the
		// next one arrives.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		
		final Display display = Display.getDefault();
		// Resolved against the working directory; the window simply has no icon when the file is
		// absent.
		File icon = new File("app.ico");
		
		shell = new Shell();
		if(icon.exists()){
			shell.setImage(new Image(display, "app.ico"));
		}
		shell.setSize(750, 400);
		shell.setText("DataPorts Test Client");
		// Closing the window stops message reception before the shell is disposed.
		shell.addShellListener(new ShellAdapter() {
			   public void shellClosed(ShellEvent e) {
			       client.stopReceivingMessages();
			       System.out.println("closed");
			   }
		});
		
		final FileDialog fileDialog = new FileDialog(shell);
		
		//Choose file button holder...
		final Button chooseFile = new Button(shell, SWT.NONE);
		chooseFile.setBounds(86, 301, 75, 25);
		chooseFile.setText("Bestand");
		
		final Combo combo = new Combo(shell, SWT.NONE);
		combo.setBounds(86, 272, 361, 23);

		// The combo is editable, so the destination sent is whatever text it holds, not
		// necessarily a listed address.
		List<DataPort> dataPorts = client.getDataPortAddressBook();
		
		for ( DataPort dataPort : dataPorts) {
			combo.add(dataPort.getAddress());
		}
		
		final Button btnStart = new Button(shell, SWT.NONE);
		btnStart.setBounds(86, 20, 75, 25);
		btnStart.setText("Start");
			
		final Button btnStop = new Button(shell, SWT.NONE);
		btnStop.setBounds(167, 20, 75, 25);
		btnStop.setText("Stop");
		
		btnStart.addSelectionListener(new SelectionListener(){
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				
			}

			@Override
			public void widgetSelected(SelectionEvent event) {
				
				// Start and Stop toggle each other's enabled state, so only the one that changes
				// the current state can be pressed.
				client.startReceivingMessages();
				
				btnStart.setEnabled(false);
				btnStop.setEnabled(true);
				
			}
		});
		
		btnStop.addSelectionListener(new SelectionListener(){
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				
			}

			@Override
			public void widgetSelected(SelectionEvent event) {
				
				client.stopReceivingMessages();
			
				btnStart.setEnabled(true);
				btnStop.setEnabled(false);
				
			}
		});
		
	
		final Text textBox = new Text(shell, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
		textBox.setBounds(25, 51, 689, 209);
			
		Label lblDataport = new Label(shell, SWT.NONE);
		lblDataport.setBounds(25, 275, 55, 15);
		lblDataport.setText("DataPort");
		
		Label lblClient = new Label(shell, SWT.NONE);
		lblClient.setBounds(25, 25, 55, 15);
		lblClient.setText("Client");
		
		final Button btnVerstuur = new Button(shell, SWT.NONE);
		btnVerstuur.setBounds(372, 327, 75, 25);
		btnVerstuur.setText("Verstuur");
		btnVerstuur.setEnabled(false);
		
		final Label lblSelectedFile = new Label(shell, SWT.NONE);
		lblSelectedFile.setBounds(167, 306, 280, 15);
		lblSelectedFile.setText("");
		
		btnVerstuur.addSelectionListener(new SelectionListener(){
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				
			}

			@Override
			public void widgetSelected(SelectionEvent event) {
				
				// Sent with empty file fields unless a file has been chosen.
				DataPortMessage msg = new DataPortMessage(
						sourceDataPortId, 
						sourceDataPortName, 
						combo.getText(), 
						"nvt", "json", "0.1", "", "", "");
				if(!selectedFile.isEmpty()){
					msg.setDataFile(selectedFile);
					msg.setOriginalFileName(selectedFileName);
				}
				
				client.sendDataPortContainer(msg);
				
			}
		});
		
		/**
		 * Event Handler - choose file Button
		 */
		chooseFile.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {

			}

			@Override
			public void widgetSelected(SelectionEvent event) {
			
				//Show the file open dialog; a cancelled dialog keeps the earlier choice
				if(fileDialog.open() == null){
					return;
				}
				// The full path is rebuilt from the dialog's directory and name, e.g. "C:\docs" +
				// '\' + "a.txt".
				selectedFileName = fileDialog.getFileName();
				selectedFile = fileDialog.getFilterPath() + File.separatorChar + selectedFileName;
				
				lblSelectedFile.setText(selectedFile);
				
				btnVerstuur.setEnabled(true);
				
				
			}
		});
		
		// Uses the save location and naming flag read in the constructor, so the constructor must
		// run first.
		MessageReceived handler = new MessageReceived(textBox, autoSaveLocation, useOriginalFileName);
		client.addMessageReceivedHandler(handler);
		
		// Reception starts as soon as the window is built, so Start is disabled while Stop keeps
		// its default enabled state.
		client.startReceivingMessages();
		btnStart.setEnabled(false);
		
	}
}
