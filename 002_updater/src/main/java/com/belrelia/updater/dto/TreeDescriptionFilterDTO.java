package com.belrelia.updater.dto;

/**
 * Trecho da descrição dos nós buscado na árvore de um produto.
 */
public class TreeDescriptionFilterDTO {

	private String description;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
