/*
 * Reads the data-port address book from the platform: an HTTP GET that answers a JSON array of
 * data ports such as [{"address":"device-b"}]. A failure is printed and gives an empty list.
 */
package com.quavotro.controller;

import com.quavotro.model.DataPort;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataPortApi {
	private String dataPortApiUrl = System.getProperty("dataPortApiUrl", "https://dataports.example/api/dataports");

	public List<DataPort> getDataPorts() {
		try (Reader reader = new InputStreamReader(new URL(this.dataPortApiUrl).openStream(), StandardCharsets.UTF_8)) {
			return Arrays.asList(new Gson().fromJson(reader, DataPort[].class));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new ArrayList<>();
	}
}
