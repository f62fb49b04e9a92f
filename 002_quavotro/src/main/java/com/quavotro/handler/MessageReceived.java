/*
 * Handles each incoming message by serializing it to JSON with Gson and printing it. It then
 * downloads the message's data file from the URL in its data-file field into the configured save
 * directory, naming it either after the last segment of that URL or after the message's original
 * file name. Finally it shows the JSON in the given text box. Any failure during the download is
 * only printed, so the text box is updated whether or not the file was saved.
 */
package com.quavotro.handler;

import com.quavotro.client.callback.DataPortMessageReceived;
import com.quavotro.model.DataPortMessage;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

public class MessageReceived implements DataPortMessageReceived{

	private Text textBox;
	private String autoSaveLocation;
	private boolean useOriginalFileName;

	public MessageReceived(Text textBox, String autoSaveLocation, boolean useOriginalFileName){
		this.textBox = textBox;
		this.autoSaveLocation = autoSaveLocation;
		this.useOriginalFileName = useOriginalFileName;
	}
	
	public void messageReceived(DataPortMessage msg) {
		
		Gson gson = new Gson();
		final String json = gson.toJson(msg);
		
		//Debug to see client received message...
		System.out.println(json);
		
		//Try to copy file to configured location...
		try{
			File file = new File(msg.getDataFile());
			String fileName = file.getName();
			if(useOriginalFileName){
				// The sender's original name may contain separators or "..", which the containment
				// check below handles.
				fileName = msg.getOriginalFileName();
			}
			Path baseDir = Paths.get(autoSaveLocation).toAbsolutePath().normalize();
			Path target = baseDir.resolve(fileName).normalize();
			// Rejects names that escape or equal the save directory: base /save with name "../x"
			// normalizes to /x, which does not start with /save and so throws.
			if(!target.startsWith(baseDir) || target.equals(baseDir)){
				throw new IOException("File name '" + fileName + "' resolves outside the save location");
			}
			try(InputStream in = new URL(msg.getDataFile()).openStream()){
				// An existing file with the same name is overwritten.
				Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		//Make sure this is executed within the GUI thread...
		//Outside the GUI thread, controls of swt are locked..
		Display.getDefault().asyncExec(new Runnable() {
		    @Override
		    public void run() {
		    	textBox.setText(json);
		    }
		});
	}

}
