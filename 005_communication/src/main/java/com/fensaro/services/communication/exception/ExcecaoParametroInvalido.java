/*
 * Checked communication exception for an invalid parameter, such as the COM073 and COM053 codes
 * thrown below; it takes a message code plus an optional detail or cause.
 */
package com.fensaro.services.communication.exception;

public class ExcecaoParametroInvalido extends ExcecaoComunicacao
{
	private static final long	serialVersionUID	= 1L;

	public ExcecaoParametroInvalido( String msg )
	{
		super(msg);
	}

	public ExcecaoParametroInvalido( String codMsg, String detalhe )
	{
		super(codMsg, detalhe);
	}

	public ExcecaoParametroInvalido( String codMsg, Throwable throwableOriginal )
	{
		super(codMsg, throwableOriginal);
	}

}
