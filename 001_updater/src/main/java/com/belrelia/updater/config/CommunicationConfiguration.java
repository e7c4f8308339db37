package com.belrelia.updater.config;

public class CommunicationConfiguration extends Configuration {

	/** Porta não informada: o servidor de comunicação usa a do MessagingConstants.properties. */
	public final static int DEFAULT_PORT = -1;

	private int port = DEFAULT_PORT;

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public String toString() {
		return "Communication [port=" + port + "] " + super.toString();
	}
}
