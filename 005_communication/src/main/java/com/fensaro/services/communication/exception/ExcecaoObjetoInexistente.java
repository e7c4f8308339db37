/*
 * Checked communication exception for an object that does not exist, built from a message code and
 * an optional detail but no cause.
 */
package com.fensaro.services.communication.exception;

public class ExcecaoObjetoInexistente extends ExcecaoComunicacao
{
	private static final long	serialVersionUID	= 1L;

	public ExcecaoObjetoInexistente( String codMsg )
	{
		super(codMsg);
	}

	public ExcecaoObjetoInexistente( String codMsg, String detalhe )
	{
		super(codMsg, detalhe);
	}

}
