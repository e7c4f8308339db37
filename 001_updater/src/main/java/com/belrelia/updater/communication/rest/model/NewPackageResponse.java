package com.belrelia.updater.communication.rest.model;

import java.util.List;

/**
 * Resposta do servidor web (POST .../schNew/search/newPackages) com os agendamentos de pacotes
 * novos para o endereço informado.
 */
public class NewPackageResponse {

	private List<Scheduling> schedulings;

	private String address;

	public List<Scheduling> getSchedulings() {
		return schedulings;
	}

	public void setSchedulings(List<Scheduling> schedulings) {
		this.schedulings = schedulings;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public String toString() {
		return "NewPackageResponse [address=" + address + ", schedulings=" + schedulings + "]";
	}
}
