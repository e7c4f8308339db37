/*
 * Holds one page of Scheduling rows as an array, together with the number of matching rows and,
 * optionally, the page number and page count. Each constructor copies the incoming list into a new
 * array, so adding to or removing from the list afterwards does not change the result.
 */
package com.belrelia.updater.domain.pagination;

import com.belrelia.updater.domain.Scheduling;

import java.util.List;

public class SchedulingFilterResult {
	private Scheduling[] result;
	private long totalFilter;
	private long numPagina;
	private long qtdPaginas;

	/**
	 * The page number and page count stay 0 unless the setters are called.
	 */
	public SchedulingFilterResult(List<Scheduling> result, long totalFilter) {
		this.result = result.toArray(new Scheduling[result.size()]);
		this.totalFilter = totalFilter;
	}

	public SchedulingFilterResult(List<Scheduling> result, long totalFilter,
			long numPagina, long qtdPaginas) {
		this.result = result.toArray(new Scheduling[result.size()]);
		this.totalFilter = totalFilter;
		this.numPagina = numPagina;
		this.qtdPaginas = qtdPaginas;
	}

	/**
	 * Without an explicit total, the count is the list size; for example, 3 rows give a
	 * totalFilter of 3.
	 */
	public SchedulingFilterResult(List<Scheduling> result) {
		this.result = result.toArray(new Scheduling[result.size()]);
		this.totalFilter = result.size();
	}

	public Scheduling[] getResult() {
		return result;
	}

	public long getTotalFilter() {
		return totalFilter;
	}

	public long getNumPagina() {
		return numPagina;
	}

	public void setNumPagina(long numPagina) {
		this.numPagina = numPagina;
	}

	public long getQtdPaginas() {
		return qtdPaginas;
	}

	public void setQtdPaginas(long qtdPaginas) {
		this.qtdPaginas = qtdPaginas;
	}

	public void setResult(Scheduling[] result) {
		this.result = result;
	}

	public void setTotalFilter(long totalFilter) {
		this.totalFilter = totalFilter;
	}

}
