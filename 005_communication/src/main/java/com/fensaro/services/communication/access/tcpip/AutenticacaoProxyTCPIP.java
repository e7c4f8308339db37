package com.fensaro.services.communication.access.tcpip;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.AutenticacaoProxy;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.util.Base64;

/**
 * Efetua a autenticacao em servidores proxy, permitindo o uso de conexoes HTTP, ou conexoes TCP/IP
 * atraves destes proxies.
 * <p>
 * <b>Extends: <a href="{@docRoot}/com/fensaro/services/communication/access/AutenticacaoProxy.html">AutenticacaoProxy</a></b>
 *
 */
public class AutenticacaoProxyTCPIP extends AutenticacaoProxy {

	protected String oldProxySet;
	protected String oldProxyHost;
	protected String oldProxyPort;
	protected boolean usoAtivado = false;

	/**
	 * Construtor.
	 *
	 * @param servico Servico que representa o endereco do servidor proxy.
	 * @param usuario Usuario a ser submetido na autenticacao
	 * @param senha Senha associada ao usuario a ser submetido na autenticacao
	 * @throws ExcecaoParametroInvalido Quando nao forem
	 * informados parametros obrigatorios e/ou os parametros informados nao sao validos.
	 */
	public AutenticacaoProxyTCPIP(Servico servico, String usuario, String senha) throws ExcecaoParametroInvalido {
		super(servico, usuario, senha);
	}

	/**
	 * Define o host/porta do proxy a ser utilizado nas novas conexoes.
	 */
	public synchronized void ativaProxy() {
		// Without this guard a second activation would save the proxy's own values, and
		// deactivation could not restore the originals.
		if ( !usoAtivado ) {
			oldProxySet = System.getProperty("proxySet");
			oldProxyHost = System.getProperty("proxyHost");
			oldProxyPort = System.getProperty("proxyPort");
			// These are JVM-wide system properties, so they affect new connections made anywhere
			// in the process, not only through this instance.
			System.setProperty("proxySet", "true");
			System.setProperty("proxyHost", servico.getHost().getEndereco());
			System.setProperty("proxyPort", servico.getIdentificadorServico());
			usoAtivado = true;
		}
	}

	/**
	 * Retira o host/porta do proxy das novas conexoes.
	 */
	public synchronized void desativaProxy() {
		if ( usoAtivado ) {
			// System.setProperty rejects a null value, so a property that was unset before
			// activation is restored as an empty string.
			System.setProperty("proxySet", oldProxySet == null ? "" : oldProxySet);
			System.setProperty("proxyHost", oldProxyHost == null ? "" : oldProxyHost);
			System.setProperty("proxyPort", oldProxyPort == null ? "" : oldProxyPort);
			usoAtivado = false;
		}
	}

	/**
	 * Obtem as informacoes de autorizacao de acesso a serem incluidas no cabecalho das requisicoes
	 * enviadas atraves do proxy.
	 *
	 * @return Autorizacao no formato Basic, com {@code <usuario>:<senha>} codificado em Base64.
	 */
	public synchronized String getAutorizacao() {
		// Example: usuario "ana" and senha "x" give "ana:x" and the result "Basic YW5hOng="; the
		// bytes come from the platform default charset.
		return "Basic "
			   + Base64.getEncoder().encodeToString( new StringBuffer().append(usuario).append(":").append(senha).toString().getBytes() );
	}
}
