package com.belrelia.updater.dto.requests;

/**
 * Pedido de um agente Oracle Forms pelos seus agendamentos novos, identificado pelo seu endereço.
 */
public class RequestNewPackagesDTO {

	private String address;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

}
