package com.belrelia.updater.config;

public class NetworkServerConfiguration extends Configuration {

	/** Máximo de logins default */
	public final static int DEFAULT_MAX_LOGINS = 50;
	
	/** Porta TCP default */
	public final static int DEFAULT_PORT = 21;
	
	/** Protocolo de transferência de arquivos default */
	public final static String DEFAULT_PROTOCOL = "FTP";
	
	/** 
	 * Quantidade máxima de clientes conectados.
	 */
	private int maxLogins = DEFAULT_MAX_LOGINS;
	
	/** 
	 * Porta TCP. 
	 */
	private int port = DEFAULT_PORT;
	
	/** 
	 * Protocolo. 
	 */
	private String protocol = DEFAULT_PROTOCOL;

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public int getMaxLogins() {
		return maxLogins;
	}

	public void setMaxLogins(int maxLogins) {
		this.maxLogins = maxLogins;
	}

	@Override
	public String toString() {
		return "NetworkServer [port=" + port + ", protocol=" + protocol + "] " + super.toString();
	}
	
}
