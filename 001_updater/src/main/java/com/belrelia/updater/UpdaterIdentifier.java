package com.belrelia.updater;

import java.io.Serializable;

/**
 * Identificação de um atualizador (nó da árvore de atualizadores): uid (dado pelo servidor web),
 * host, porta de comunicação, protocolo e porta de rede. -1 indica porta não informada.
 *
 * A igualdade é apenas pelo uid: porta e protocolo de rede mudam depois que o identificador já
 * está nas estruturas (árvore de nós, rotas de mensagens).
 */
public class UpdaterIdentifier implements Serializable {

	private static final long serialVersionUID = -3296342217925866430L;

	private long uid;
	private String description;
	private String host;
	private int communicationPort = -1;
	private String networkProtocol;
	private int networkPort = -1;

	public UpdaterIdentifier(long uid, String description, String host, int communicationPort, String networkProtocol, int networkPort) {
		this.uid = uid;
		this.description = description;
		this.host = host;
		this.communicationPort = communicationPort;
		this.networkProtocol = networkProtocol;
		this.networkPort = networkPort;
	}

	public long getUid() {
		return uid;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getCommunicationPort() {
		return communicationPort;
	}

	public void setCommunicationPort(int communicationPort) {
		this.communicationPort = communicationPort;
	}

	public String getNetworkProtocol() {
		return networkProtocol;
	}

	public void setNetworkProtocol(String networkProtocol) {
		this.networkProtocol = networkProtocol;
	}

	public int getNetworkPort() {
		return networkPort;
	}

	public void setNetworkPort(int networkPort) {
		this.networkPort = networkPort;
	}

	@Override
	public int hashCode() {
		return (int) (uid ^ (uid >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return uid == ((UpdaterIdentifier) obj).uid;
	}

	@Override
	public String toString() {
		return "UpdaterIdentifier [uid=" + uid + ", description=" + description + ", host=" + host + ", communicationPort=" + communicationPort
				+ ", networkProtocol=" + networkProtocol + ", networkPort=" + networkPort + "]";
	}
}
