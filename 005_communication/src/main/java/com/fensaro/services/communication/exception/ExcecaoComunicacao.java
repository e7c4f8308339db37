/*
 * Abstract checked exception used across the communication services. The exception message holds a
 * message code, and a cause may be attached. A separate free-text detail string defaults to empty
 * and can be set at construction or later through setDetalhe.
 */
package com.fensaro.services.communication.exception;

public abstract class ExcecaoComunicacao extends Exception
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * Stays empty unless a constructor taking a detail, or setDetalhe, supplies one; it is null
	 * only if null is passed in.
	 */
	private String				detalhe				= "";

	public ExcecaoComunicacao( String codMsg )
	{
		super(codMsg);
	}

	public ExcecaoComunicacao( Throwable throwableOriginal )
	{
		super(throwableOriginal);
	}

	public ExcecaoComunicacao( String codMsg, String detalhe )
	{
		super(codMsg);
		this.detalhe = detalhe;
	}

	public ExcecaoComunicacao( String codMsg, Throwable throwableOriginal )
	{
		super(codMsg, throwableOriginal);
	}

	public ExcecaoComunicacao( String codMsg, String detalhe, Throwable throwableOriginal )
	{
		super(codMsg, throwableOriginal);
		this.detalhe = detalhe;
	}

	public String getDetalhe()
	{
		return detalhe;
	}

	public void setDetalhe( String detalhe )
	{
		this.detalhe = detalhe;
	}
}
