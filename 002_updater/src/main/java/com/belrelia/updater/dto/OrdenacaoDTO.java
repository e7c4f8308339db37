package com.belrelia.updater.dto;

/**
 * Direção ("asc" ou "desc") de cada coluna da tela de agendamentos; vazio ou nulo não ordena.
 * As colunas são as mesmas do filtro.
 */
public class OrdenacaoDTO extends FiltroDTO {

	private static final long serialVersionUID = 1L;

}
