package com.belrelia.updater.domain.pagination;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Página pedida (1 = primeira), tamanho da página, filtros e ordenação por chave
 * (ver FilterConstants). Como @QueryParam chega em JSON, por exemplo
 * {"pagina":1,"tamanhoPagina":10,"filtro":{"status":"NEW"},"ordenacao":{"scheduleDate":"desc"}}.
 */
public class FilterParam {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private Integer pagina;
	private Integer tamanhoPagina;
	private Map<String, String> ordenacao;
	private Map<String, String> filtro;
	private boolean valido;

	public FilterParam(Integer pagina, Integer tamanhoPagina, Map<String, String> ordenacao,
			Map<String, String> filtro, boolean valido) {
		this.pagina = pagina;
		this.tamanhoPagina = tamanhoPagina;
		this.ordenacao = ordenacao != null ? ordenacao : new HashMap<String, String>();
		this.filtro = filtro != null ? filtro : new HashMap<String, String>();
		this.valido = valido;
	}

	/**
	 * Lê o JSON do parâmetro de consulta. Um texto que não é esse JSON dá um filtro inválido, e a
	 * consulta cai na lista completa.
	 */
	@SuppressWarnings("unchecked")
	public static FilterParam valueOf(String json) {
		try {
			Map<String, Object> m = MAPPER.readValue(json, Map.class);
			return new FilterParam((Integer) m.get("pagina"), (Integer) m.get("tamanhoPagina"),
					(Map<String, String>) m.get("ordenacao"), (Map<String, String>) m.get("filtro"), true);
		} catch (IOException | ClassCastException e) {
			return new FilterParam(null, null, null, null, false);
		}
	}

	/**
	 * Válido quando a página e o tamanho foram dados e são positivos.
	 */
	public boolean isValido() {
		return valido && pagina != null && tamanhoPagina != null && pagina > 0 && tamanhoPagina > 0;
	}

	public Integer getPagina() {
		return pagina;
	}

	public Integer getTamanhoPagina() {
		return tamanhoPagina;
	}

	public Map<String, String> getOrdenacao() {
		return ordenacao;
	}

	public Map<String, String> getFiltro() {
		return filtro;
	}

}
