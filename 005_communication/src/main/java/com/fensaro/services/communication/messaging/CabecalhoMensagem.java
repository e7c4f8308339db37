/*
 * Serializable message header holding the origin subsystem, version and service id, the send
 * format, and an integer message type, along with a fixed authentication string shared by every
 * header. The constructor validates and trims the text fields, and after that the header is
 * read-only through package-private getters.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.io.Serializable;

class CabecalhoMensagem implements Serializable, ConstantesLocais
{
	private static final long	serialVersionUID	= 1912424674274848763L;
	/**
	 * Static, so it is the same for every header and is not written when a header is serialized.
	 */
	private static final String	autenticacao		= "Msg P2K (CSI)";
	private String				subsistemaOrigem	= "";
	private String				versaoOrigem		= "";
	private String				idServicoOrigem		= "";
	private String				formatoEnvio		= "";
	/**
	 * Any int is accepted; the constructor does not validate it.
	 */
	private int					tipoMsg				= 0;

	/**
	 * Throws COM053 if any text field is null, or if it is empty after trimming. formatoEnvio is
	 * checked for length but not trimmed, so " " passes and is stored as is, while " x " as a
	 * subsystem becomes "x".
	 */
	CabecalhoMensagem( String subsistemaOrigem, String versaoOrigem, String idServicoOrigem, String formatoEnvio, int tipoMsg ) throws ExcecaoParametroInvalido
	{
		if (subsistemaOrigem == null || versaoOrigem == null || idServicoOrigem == null || formatoEnvio == null)
			throw new ExcecaoParametroInvalido("COM053");

		subsistemaOrigem = subsistemaOrigem.trim();
		versaoOrigem = versaoOrigem.trim();
		idServicoOrigem = idServicoOrigem.trim();

		if (subsistemaOrigem.length() == 0 || versaoOrigem.length() == 0 || idServicoOrigem.length() == 0 || formatoEnvio.length() == 0)
			throw new ExcecaoParametroInvalido("COM053");

		this.subsistemaOrigem = subsistemaOrigem.trim();
		this.versaoOrigem = versaoOrigem.trim();
		this.idServicoOrigem = idServicoOrigem.trim();
		this.formatoEnvio = formatoEnvio;
		this.tipoMsg = tipoMsg;
	}

	String getAutenticacao( )
	{
		return autenticacao;
	}

	String getFormatoEnvio( )
	{
		return formatoEnvio;
	}

	String getIdServicoOrigem( )
	{
		return idServicoOrigem;
	}

	String getSubsistemaOrigem( )
	{
		return subsistemaOrigem;
	}

	int getTipoMsg( )
	{
		return tipoMsg;
	}

	String getVersaoOrigem( )
	{
		return versaoOrigem;
	}
}
