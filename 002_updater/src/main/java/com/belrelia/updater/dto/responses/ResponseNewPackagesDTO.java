package com.belrelia.updater.dto.responses;

import java.util.List;

/**
 * Resposta ao agente Oracle Forms: o endereço pedido e seus agendamentos novos.
 */
public class ResponseNewPackagesDTO {

	private String address;
	private List<SchedulingResponseDTO> schedulings;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public List<SchedulingResponseDTO> getSchedulings() {
		return schedulings;
	}

	public void setSchedulings(List<SchedulingResponseDTO> schedulings) {
		this.schedulings = schedulings;
	}

}
