/*
 * Holds the nine string fields of one message exchanged by Client, with a constructor that sets
 * all of them and a getter and setter for each field. Gson reads and writes the fields directly,
 * so the field names become JSON keys: lower camel case when Client sends, capitalised first
 * letters when Client's receive callback parses. No field is validated or defaulted beyond what
 * the caller passes.
 */
package com.quavotro.model;

public class DataPortMessage {
	private String sourceDataPort;
	private String sourceDataPortName;
	private String destinationDataPort;
	private String dataDock;
	private String dataContainerFormat;
	private String dataContainerVersion;
	/**
	 * Holds a local file path before sending; Client.uploadFile replaces it with the public blob
	 * URL, and an empty value skips the upload.
	 */
	private String dataFile;
	/**
	 * Only its text after the last dot is used, as the extension of the uploaded blob's name.
	 */
	private String originalFileName;
	/**
	 * Filled by Client.sendDatportQuery with the formatted query before the message is sent.
	 */
	private String searchQuery;

	/**
	 * Arguments are stored as given, nulls included, with no checks.
	 */
	public DataPortMessage(String sourceDataPort, String sourceDataPortName, String destinationDataPort, String dataDock, String dataContainerFormat, String dataContainerVersion, String dataFile, String originalFileName, String searchQuery) {
		this.sourceDataPort = sourceDataPort;
		this.sourceDataPortName = sourceDataPortName;
		this.destinationDataPort = destinationDataPort;
		this.dataDock = dataDock;
		this.dataContainerFormat = dataContainerFormat;
		this.dataContainerVersion = dataContainerVersion;
		this.dataFile = dataFile;
		this.originalFileName = originalFileName;
		this.searchQuery = searchQuery;
	}

	/**
	 * @return the sourceDataPort
	 */
	public String getSourceDataPort() {
		return sourceDataPort;
	}

	/**
	 * @param sourceDataPort
	 *            the sourceDataPort to set
	 */
	public void setSourceDataPort(String sourceDataPort) {
		this.sourceDataPort = sourceDataPort;
	}

	/**
	 * @return the sourceDataPortName
	 */
	public String getSourceDataPortName() {
		return sourceDataPortName;
	}

	/**
	 * @param sourceDataPortName
	 *            the sourceDataPortName to set
	 */
	public void setSourceDataPortName(String sourceDataPortName) {
		this.sourceDataPortName = sourceDataPortName;
	}

	/**
	 * @return the destinationDataPort
	 */
	public String getDestinationDataPort() {
		return destinationDataPort;
	}

	/**
	 * @param destinationDataPort
	 *            the destinationDataPort to set
	 */
	public void setDestinationDataPort(String destinationDataPort) {
		this.destinationDataPort = destinationDataPort;
	}

	/**
	 * @return the dataDock
	 */
	public String getDataDock() {
		return dataDock;
	}

	/**
	 * @param dataDock
	 *            the dataDock to set
	 */
	public void setDataDock(String dataDock) {
		this.dataDock = dataDock;
	}

	/**
	 * @return the dataContainerFormat
	 */
	public String getDataContainerFormat() {
		return dataContainerFormat;
	}

	/**
	 * @param dataContainerFormat
	 *            the dataContainerFormat to set
	 */
	public void setDataContainerFormat(String dataContainerFormat) {
		this.dataContainerFormat = dataContainerFormat;
	}

	/**
	 * @return the dataContainerVersion
	 */
	public String getDataContainerVersion() {
		return dataContainerVersion;
	}

	/**
	 * @param dataContainerVersion
	 *            the dataContainerVersion to set
	 */
	public void setDataContainerVersion(String dataContainerVersion) {
		this.dataContainerVersion = dataContainerVersion;
	}

	/**
	 * @return the dataFile
	 */
	public String getDataFile() {
		return dataFile;
	}

	/**
	 * @param dataFile
	 *            the dataFile to set
	 */
	public void setDataFile(String dataFile) {
		// Also called by Client after an upload, which makes this field hold a URL instead of a
		// path.
		this.dataFile = dataFile;
	}

	/**
	 * @return the originalFileName
	 */
	public String getOriginalFileName() {
		return originalFileName;
	}

	/**
	 * @param originalFileName
	 *            the originalFileName to set
	 */
	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

	/**
	 * @return the searchQuery
	 */
	public String getSearchQuery() {
		return searchQuery;
	}

	/**
	 * @param searchQuery
	 *            the searchQuery to set
	 */
	public void setSearchQuery(String searchQuery) {
		// Client.sendDatportQuery calls this on the caller's object, so the query stays set after
		// that send.
		this.searchQuery = searchQuery;
	}
}
