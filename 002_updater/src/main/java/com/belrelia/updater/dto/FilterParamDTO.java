/*
 * Bundles a paged query request: page number and size, the comFiltro and comUnion flags, an
 * ordering spec and a filter spec, all held as plain mutable properties.
 */
package com.belrelia.updater.dto;

import java.io.Serializable;

public class FilterParamDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These are Integer rather than int, so an absent page or page size stays null and readers
	 * must handle that.
	 */
	private Integer pagina;
	private Integer tamanhoPagina;
	/**
	 * Primitive booleans default to false when not set.
	 */
	private boolean comFiltro;
	private boolean comUnion;
	private OrdenacaoDTO ordenacao;
	private FiltroDTO filtro;

	public Integer getPagina() {
		return pagina;
	}

	public void setPagina(Integer pagina) {
		this.pagina = pagina;
	}

	public Integer getTamanhoPagina() {
		return tamanhoPagina;
	}

	public void setTamanhoPagina(Integer tamanhoPagina) {
		this.tamanhoPagina = tamanhoPagina;
	}

	public boolean isComFiltro() {
		return comFiltro;
	}

	public void setComFiltro(boolean comFiltro) {
		this.comFiltro = comFiltro;
	}

	public boolean isComUnion() {
		return comUnion;
	}

	public void setComUnion(boolean comUnion) {
		this.comUnion = comUnion;
	}

	public OrdenacaoDTO getOrdenacao() {
		return ordenacao;
	}

	public void setOrdenacao(OrdenacaoDTO ordenacao) {
		this.ordenacao = ordenacao;
	}

	public FiltroDTO getFiltro() {
		return filtro;
	}

	public void setFiltro(FiltroDTO filtro) {
		this.filtro = filtro;
	}

	/**
	 * Because it is static, this returns the class constant and is not a property of each
	 * instance.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

}
