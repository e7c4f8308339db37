package com.fensaro.services.communication.cellular;

import com.fensaro.services.communication.access.AutenticacaoProxy;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.lang.reflect.Constructor;

/**
 * Adaptador que fornece acesso aos gateways genéricos de acesso a mensagens
 * em celulares.
 *
 * O gateway é selecionado através de uma chave, sendo:
 *
 *    BCP_Digimemo_WWW - para o site http://www.bcp.com.br/bcpdigimemo
 * 	BCP_Digimemo_SMS - para uso do programa externo sms
 */
public final class GerenciadorEmissorMensagemCelular {

    public static final String EMISSOR_BCP_WWW = "BCP_Digimemo_WWW";
    public static final String EMISSOR_BCP_SMS = "BCP_Digimemo_SMS";

	/**
	 * Each class is loaded by name once and cached in the static fields declared below. Those
	 * fields must keep no initializer: it would run after this line and reset the cached value.
	 */
	private static final TipoDeEmissor TIPO_EMISSOR_BCP_SMS = new TipoDeEmissor(EMISSOR_BCP_SMS, GerenciadorEmissorMensagemCelular.classeEmissorDigimemoSMSBCP==null?(classeEmissorDigimemoSMSBCP = carregaClasse("com.fensaro.services.communication.cellular.bcp.EmissorDigimemoSMSBCP")):GerenciadorEmissorMensagemCelular.classeEmissorDigimemoSMSBCP);
	private static final TipoDeEmissor TIPO_EMISSOR_BCP_WWW = new TipoDeEmissor(EMISSOR_BCP_WWW, GerenciadorEmissorMensagemCelular.classeEmissorDigimemoWWW==null?(classeEmissorDigimemoWWW = carregaClasse("com.fensaro.services.communication.cellular.bcp.EmissorDigimemoWWW")):GerenciadorEmissorMensagemCelular.classeEmissorDigimemoWWW);

	/**
	 * This order is the order getTiposDeEmissores returns.
	 */
	private static final TipoDeEmissor[] TIPOS_DE_EMISSOR = { TIPO_EMISSOR_BCP_WWW, TIPO_EMISSOR_BCP_SMS };

	/**
	 * Obtém uma instância de emissor, para ser usada nos envios de mensagens
	 *
	 * @param tipoEmissor Tipo do emissor a ser instanciado, necessário!
	 * @param proxy O proxy (autorização de acesso a internet), pode ser nulo, mas se tiver não deve conter dados inválidos
	 *
	 * @return O emissor adequado ao tipo requisitado
	 *
	 * @throws ExcecaoParametroInvalido Se o emissor informado for inválido.
	 * @throws ExcecaoErroInstanciacaoEmissorMensagemCelular Se houver algum erro na instanciação da classe do emissor.
	 */
	public static final synchronized EmissorMensagemCelular getInstanciaEmissorMensagemCelular(String tipoEmissor,
			AutenticacaoProxy proxy) throws ExcecaoParametroInvalido, ExcecaoErroInstanciacaoEmissorMensagemCelular {

		// A null key and an unknown key both give COM112.
		if (tipoEmissor == null) {
			throw new ExcecaoParametroInvalido("COM112");
		}

		TipoDeEmissor tipo = getTipoDeEmissor(tipoEmissor);

		if (tipo == null) {
			throw new ExcecaoParametroInvalido("COM112");
		}

		EmissorMensagemCelular emissor = null;

		try {
			// Every sender class needs a public constructor taking exactly one AutenticacaoProxy.
			// Any reflection failure, including an exception thrown by that constructor, becomes
			// COM111. A new instance is built on each call.
			Constructor construtor = tipo.getClasseEmissor().getConstructor(classeAutenticacaoProxy==null?(classeAutenticacaoProxy = carregaClasse("com.fensaro.services.communication.access.AutenticacaoProxy")):classeAutenticacaoProxy);
			emissor = (EmissorMensagemCelular) construtor.newInstance(proxy);
		} catch (Exception ex) {
			throw new ExcecaoErroInstanciacaoEmissorMensagemCelular(ex);
		}

		return emissor;
	}

	private static final TipoDeEmissor getTipoDeEmissor(String tipoEmissor) {

		if (tipoEmissor == null) {
			return null;
		}

		TipoDeEmissor tipo = null;

		// Matching is exact and case-sensitive. The loop never breaks, so with duplicate names the
		// last one wins.
		for (int i = 0; i < TIPOS_DE_EMISSOR.length; i++) {
			if (TIPOS_DE_EMISSOR[i].getNome().equals(tipoEmissor)) {
				tipo = TIPOS_DE_EMISSOR[i];
			}
		}

		return tipo;
	}

	public static final String[] getTiposDeEmissores() {
		String[] lista = new String[TIPOS_DE_EMISSOR.length];

		for (int i = 0; i < TIPOS_DE_EMISSOR.length; i++) {
			lista[i] = TIPOS_DE_EMISSOR[i].getNome();
		}

		return lista;
	}

	static Class classeEmissorDigimemoSMSBCP;
	static Class classeEmissorDigimemoWWW;
	static Class classeAutenticacaoProxy;

	/**
	 * Turns ClassNotFoundException into an Error so it can be called from static initializers with
	 * no checked handling.
	 */
	static Class carregaClasse(String nome) {
		try {
			return Class.forName(nome);
		} catch(ClassNotFoundException ex) {
			// Nunca deve ocorrer porque a classe esta no .jar!
			throw new NoClassDefFoundError(ex.getMessage());

		}
	}
}
