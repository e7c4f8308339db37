package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.access.GerenciadorDeAcesso;
import com.fensaro.services.communication.access.ssl.ConstantesParametrosContextoSSL;
import com.fensaro.services.communication.exception.ExcecaoObjetoInexistente;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.util.log.Logger;

import java.io.File;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Classe para definicao de constantes de configuracao do servico de mensagens
 */
public class MessagingConstants implements ConstantesLocais, ConstantesParametrosContextoSSL {
	/** 
	 * Nome do arquivo no qual sao obtidas as constantes configuraveis com 
	 * que este servico opera.
	 *  
	 */
	private static final String NOME_ARQUIVO_CONFIG = "MessagingConstants";
	/**
	 * Each field below caches one parameter. -1 or null means not loaded yet; each getter loads
	 * its value on first use and keeps it for later calls.
	 */
	private static ResourceBundle constantes = null;
	private static int maxTentativasReenvio = -1;
	private static int esperaReenvio = -1;
	private static int maxNumMsgEntrada = -1;
	private static String dirBaseFilasMsg = null;
	private static String dirBaseTransfArquivos = null;
	private static int maxNumMsgSaida = -1;
	private static String tipoAcesso = null;
	private static String endHostLocal = null;
	private static String identServicoLocal = null;
	private static Boolean aceitarRefAbsDirBaseTransfArquivos = null;
	private static String formatoPadraoEnvio = null;
	private static Hashtable formatosEnvioMsgNaoPadrao = null;
	private static int timeoutMsgAssincrona = -1;
	private static int timeoutMsgSincrona = -1;
	private static String tipoSaidaLog = null;
	private static String dirBaseLog = null;
	private static long tamMaxLog = -1;
	private static int qtdArqLog = -1;
	private static int maxThreadsFilaSaida = -1;
	private static int maxThreadsFilaEntrada = -1;
	private static String sslNomeArqKeyStore = null;
	private static String sslSenhaKeyStore = null;
	private static String sslTipoKeyStore = null;
	private static String sslNomeArqTrustStore = null;
	private static String sslSenhaTrustStore = null;
	private static String sslTipoTrustStore = null;
	private static String sslProtocolo = null;

	/** 
	 * Metodo para carregar um parametro a partir do arquivo de configuracao 
	 * 
	 * @param   nome         Nome interno do parametro a ser obtido
 	 * @return  Valor associado ao parametro
	 * @throws  ExcecaoObjetoInexistente Se
	 * 			<ul>
	 *				<li>O parametro nao estiver definido
	 *				<li>O arquivo de configuracao nao foi obtido
	 *			</ul>
	 */
	private static String carregaParametro(final String nome) throws ExcecaoObjetoInexistente {
		// The bundle is looked up only once. After that every parameter comes from the same
		// instance, unless defineConstantes replaces it.
		if (constantes == null) {
			try {
				constantes = ResourceBundle.getBundle(NOME_ARQUIVO_CONFIG);
			} catch (final Exception e) {
				// A missing bundle and a missing key (below) raise the same COM042 code. Only the
				// detail text differs: the key case adds "->" and the key name.
				throw new ExcecaoObjetoInexistente("COM042", NOME_ARQUIVO_CONFIG);
			}
		}

		String ret = null;

		try {
			ret = constantes.getString(nome);

		} catch (final Exception e) {
			throw new ExcecaoObjetoInexistente("COM042", NOME_ARQUIVO_CONFIG + "->" + nome);
		}

		return ret;
	}


	/**
	 * Metodo para carregar um parametro inteiro a partir do arquivo de configuracao 
	 * 
	 * @param   nome    Nome do parametro
	 * @param   minimo  Menor valor aceito (null -> sem limite)
	 * @param   maximo  Maior valor aceito (null -> sem limite)
	 * @param   valDefault       Valor com o qual o parametro deve ser inicializado 
	 * 			se nao for definido no arquivo de propriedades (null -> lancar 
	 * 			excecao no caso de nao existir o parametro)
	 * @param   codMsgErroInval  Codigo da mensagem de erro a ser utilizada 
	 * 			se o parametro for invalido
 	 * @return  Valor do parametro
	 * @throws  ExcecaoParametroInvalido Se o valor definido para o parametro 
	 * 			for invalido ou o parametro nao estiver definido (caso valDefault==null)
	 */
	private static int carregaParametroInt(final String nome, final Integer minimo, final Integer maximo, final Integer valDefault, final String codMsgErroInval)
	throws ExcecaoParametroInvalido {
		// Starts as empty so that a missing key, whose exception is swallowed, takes the same
		// branch as a blank value.
		String param = "";

		try {
			param = carregaParametro(nome);
		} catch (final Exception e) {
		}

		// The default applies only when the key is missing or blank. A present value that is
		// unparseable or out of range still throws below.
		if (param.trim().equals("")) {
			if (valDefault != null) {
				return valDefault.intValue();
			}

			Logger.println(NOME_ARQUIVO_CONFIG + " -> Parametro '" + nome + "' nao esta' definido!");
			throw new ExcecaoParametroInvalido(codMsgErroInval);
		}

		Integer ret = null;

		try {
			// Whitespace is trimmed before parsing, and any parse failure leaves ret null and is
			// reported as an invalid value. For example, " 30 " gives 30 and "30s" throws.
			ret = new Integer(param.trim());
		} catch (final Exception e) {
		}

		// Both bounds are inclusive, and a null bound is not checked.
		if ((ret == null) || ((minimo != null) && (ret.intValue() < minimo.intValue())) || ((maximo != null) && (ret.intValue() > maximo.intValue()))) {
			Logger.println(NOME_ARQUIVO_CONFIG + " -> Erro: valor improprio para " + nome + "!");
			throw new ExcecaoParametroInvalido(codMsgErroInval);
		}

		Logger.println(NOME_ARQUIVO_CONFIG + " -> " + nome + " = " + ret.intValue());

		return ret.intValue();
	}


	/**
	 * Metodo para carregar um parametro String a partir do arquivo de configuracao
	 * 
	 * @param   nome          Nome do parametro
	 * @param   valDefault    Valor com o qual o parametro deve ser inicializado 
	 * 			se nao for definido no arquivo de propriedades (null -> lancar 
	 * 			excecao no caso de nao existir o parametro)
	 * @param   aceitaVazio   Indica se deve aceitar ou nao um valor vazio para o parametro
	 * @param   codMsgErroInv Codigo da mensagem de erro a ser utilizada se o parametro for invalido
 	 * @return  Valor do parametro
	 * @throws  ExcecaoParametroInvalido Se o valor definido para o parametro 
	 * 			for invalido ou o parametro nao estiver definido (caso valDefault==null)
	 */
	private static String carregaParametroString(final String nome, final String valDefault, final boolean aceitaVazio, final String codMsgErroInv)
	throws ExcecaoParametroInvalido {
		// Non-secret variant: the value is written to the log as is.
		return carregaParametroString(nome, valDefault, aceitaVazio, codMsgErroInv, false);
	}

	/**
	 * Metodo para carregar um parametro String a partir do arquivo de configuracao,
	 * podendo omitir do log o valor de parametros sigilosos (senhas).
	 * 
	 * @param   nome          Nome do parametro
	 * @param   valDefault    Valor padrao (null -> lancar excecao se nao existir o parametro)
	 * @param   aceitaVazio   Indica se deve aceitar ou nao um valor vazio para o parametro
	 * @param   codMsgErroInv Codigo da mensagem de erro a ser utilizada se o parametro for invalido
	 * @param   sigiloso      Indica se o valor nao deve ser registrado no log
 	 * @return  Valor do parametro
	 * @throws  ExcecaoParametroInvalido Se o valor definido para o parametro 
	 * 			for invalido ou o parametro nao estiver definido (caso valDefault==null)
	 */
	private static String carregaParametroString(final String nome, final String valDefault, final boolean aceitaVazio, final String codMsgErroInv, final boolean sigiloso)
	throws ExcecaoParametroInvalido {
		String param = null;

		try {
			param = carregaParametro(nome);
		} catch (final Exception e) {
			// The default replaces only a missing key. A key present with a blank value is kept
			// and judged by aceitaVazio.
			if (valDefault == null) {
				Logger.println(NOME_ARQUIVO_CONFIG + " -> Parametro '" + nome + "' nao esta' definido!");
				throw new ExcecaoParametroInvalido(codMsgErroInv);
			}

			param = valDefault;
		}

		// Blank means empty after trim. With aceitaVazio false this fails even when a default
		// exists, for example tipoSaidaLog defined as "  ".
		if (param.trim().equals("") && !aceitaVazio) {
			Logger.println(NOME_ARQUIVO_CONFIG + " -> Erro: valor improprio para o parametro '" + nome + "'!");
			throw new ExcecaoParametroInvalido(codMsgErroInv);
		}

		// Blank values are not logged, and secret ones appear as asterisks.
		if (!param.trim().equals("")) {
			Logger.println(NOME_ARQUIVO_CONFIG + " -> " + nome + " = '" + (sigiloso ? "********" : param) + "'");
		}

		// Returned untrimmed; only the checks above use the trimmed text.
		return param;
	}

	/**
	 * Indica se formato de envio de mensagem e valido ou nao.
	 * 
	 * @param formato Formato a ser avaliado 
	 * @return Indica se formato e valido ou nao   
	 */
	private static boolean isFormatoEnvioValido(final String formato) {
		if (formato == null) {
			return false;
		}

		boolean ret = false;
		// Matching is exact and case-sensitive against the list in ConstantesLocais.
		final String formatosEnvioValidos[] = ConstantesLocais.FORMATOS_DE_ENVIO;

		for (int i = 0; (i < formatosEnvioValidos.length) && !ret; i++) {
			ret = formato.equals(formatosEnvioValidos[i]);
		}

		return ret;
	}

	/**
	 * Metodo para carregar o tipo de acesso a ser utilizado 
	 * 
 	 * @return  Tipo de acesso a ser utilizado
	 * @throws  ExcecaoParametroInvalido Se o tipo de acesso estiver 
	 * 			indefinido ou se for invalido
	 */
	public static String getTipoAcesso() throws ExcecaoParametroInvalido {
		if (tipoAcesso == null) {
			tipoAcesso = carregaParametroString("tipoAcesso", null, false, "COM010");
			boolean ok = false;
			final String[] tiposValidos = GerenciadorDeAcesso.getTiposDeAcesso();

			for (int i = 0; (i < tiposValidos.length) && !ok; i++) {
				ok = tipoAcesso.equals(tiposValidos[i]);
			}

			// The cache is cleared before throwing so later calls never return an invalid access
			// type. Each call reloads and fails again until the value is valid.
			if (!ok) {
				tipoAcesso = null;
				throw new ExcecaoParametroInvalido("COM010");
			}
		}

		return tipoAcesso;
	}

	public static String getSSLNomeArqKeyStore() {
		// An absent or empty value is stored back as null, so the getter returns null and every
		// call repeats the lookup.
		if (sslNomeArqKeyStore == null) {
			try {
				sslNomeArqKeyStore = carregaParametroString("SSL.arquivoKeyStore", "", true, "");

				if (sslNomeArqKeyStore.equals("")) {
					sslNomeArqKeyStore = null;
				}
			} catch (final Exception e) {
				// Ok
			}
		}

		return sslNomeArqKeyStore;
	}

	/**
	 * Loaded as secret so the password is masked in the log. Empty becomes null, as for the key
	 * store file.
	 */
	public static String getSSLSenhaKeyStore() {
		if (sslSenhaKeyStore == null) {
			try {
				sslSenhaKeyStore = carregaParametroString("SSL.chaveKeyStore", "", true, "", true);

				if (sslSenhaKeyStore.equals("")) {
					sslSenhaKeyStore = null;
				}
			} catch (final Exception e) {
				// Ok
			}
		}

		return sslSenhaKeyStore;
	}

	/**
	 * Empty becomes null and is looked up again on the next call.
	 */
	public static String getSSLTipoKeyStore() {
		if (sslTipoKeyStore == null) {
			try {
				sslTipoKeyStore = carregaParametroString("SSL.tipoKeyStore", "", true, "");

				if (sslTipoKeyStore.equals("")) {
					sslTipoKeyStore = null;
				}
			} catch (final Exception e) {
				// Ok
			}
		}

		return sslTipoKeyStore;
	}

	/**
	 * Empty becomes null and is looked up again on the next call.
	 */
	public static String getSSLNomeArqTrustStore() {
		if (sslNomeArqTrustStore == null) {
			try {
				sslNomeArqTrustStore = carregaParametroString("SSL.arquivoTrustStore", "", true, "");

				if (sslNomeArqTrustStore.equals("")) {
					sslNomeArqTrustStore = null;
				}
			} catch (final Exception e) {
				// Ok
			}
		}

		return sslNomeArqTrustStore;
	}

	/**
	 * Secret value, masked in the log. Empty becomes null and is looked up again.
	 */
	public static String getSSLSenhaTrustStore() {
		if (sslSenhaTrustStore == null) {
			try {
				sslSenhaTrustStore = carregaParametroString("SSL.chaveTrustStore", "", true, "", true);

				if (sslSenhaTrustStore.equals("")) {
					sslSenhaTrustStore = null;
				}
			} catch (final Exception e) {
				// Ok
			}
		}

		return sslSenhaTrustStore;
	}

	/**
	 * Empty becomes null and is looked up again on the next call.
	 */
	public static String getSSLTipoTrustStore() {
		if (sslTipoTrustStore == null) {
			try {
				sslTipoTrustStore = carregaParametroString("SSL.tipoTrustStore", "", true, "");

				if (sslTipoTrustStore.equals("")) {
					sslTipoTrustStore = null;
				}
			} catch (final Exception e) {
				// Ok
			}
		}

		return sslTipoTrustStore;
	}

	/**
	 * Empty becomes null and is looked up again on the next call.
	 */
	public static String getSSLProtocolo() {
		if (sslProtocolo == null) {
			try {
				sslProtocolo = carregaParametroString("SSL.protocolo", "", true, "");

				if (sslProtocolo.equals("")) {
					sslProtocolo = null;
				}
			} catch (final Exception e) {
				// Ok
			}
		}

		return sslProtocolo;
	}

	/**
	 * Metodo para carregar o numero maximo de tentativas de envio 
	 * a ser efetuado
	 * 
 	 * @return  Numero maximo de tentativas de envio
	 * @throws  ExcecaoParametroInvalido Se o parametro nao estiver 
	 * 			definido ou se for invalido
	 */
	public static int getMaxTentativas() throws ExcecaoParametroInvalido {
		// The sentinel matches the minimum of 1, so a loaded value never triggers a reload. There
		// is no default, so a missing key throws COM045.
		if (maxTentativasReenvio <= 0) {
			maxTentativasReenvio = carregaParametroInt("maxTentativasReenvio", new Integer(1), null, null, "COM045");
		}

		return maxTentativasReenvio;
	}

	/**
	 * Metodo para carregar o numero maximo de mensagens que 
	 * podem estar presente na fila de entrada
	 * 
 	 * @return  Numero maximo de mensagens na fila de entrada (0 -> Ilimitado)
	 * @throws  ExcecaoParametroInvalido Se o parametro nao estiver 
	 * 			definido ou se for invalido
	 */
	public static int getMaxNumMsgEntrada() throws ExcecaoParametroInvalido {
		// 0 is a legal value (unlimited), so the not-loaded sentinel is below zero rather than at
		// it.
		if (maxNumMsgEntrada < 0) {
			maxNumMsgEntrada = carregaParametroInt("maxNumMsgEntrada", new Integer(0), null, null, "COM047");
		}

		return maxNumMsgEntrada;
	}

	/**
	 * Metodo para carregar o numero maximo de mensagens que 
	 * podem estar presente em uma fila de saida
	 * 
 	 * @return  Numero maximo de mensagens que podem estar enfileiradas 
	 * 			em uma fila de saida
	 * @throws  ExcecaoParametroInvalido Se o parametro nao estiver 
	 * 			definido ou se for invalido
	 */
	public static int getMaxNumMsgSaida() throws ExcecaoParametroInvalido {
		// Minimum 1. There is no default, so the key is required.
		if (maxNumMsgSaida <= 0) {
			maxNumMsgSaida = carregaParametroInt("maxNumMsgSaida", new Integer(1), null, null, "COM048");
		}

		return maxNumMsgSaida;
	}

	/**
	 * Metodo para carregar o tempo de espera entre tentativas de 
	 * (re)envio de mensagem
	 * 
 	 * @return  Tempo de espera entre tentativas de envio (em milisegundos)
	 * @throws  ExcecaoParametroInvalido Se o parametro nao estiver 
	 * 			definido ou se for invalido
	 */
	public static int getEsperaReenvio() throws ExcecaoParametroInvalido {
		// The sentinel and the minimum are both 1000 ms, so any accepted value stays cached.
		if (esperaReenvio < 1000) {
			esperaReenvio = carregaParametroInt("esperaReenvio", new Integer(1000), null, null, "COM046");
		}

		return esperaReenvio;
	}

	public static long getTamMaxLog() throws ExcecaoParametroInvalido {
		if (tamMaxLog < 0) {
			// Read as int and widened to long. Minimum 64; default 50 * 1024 = 51200 when the key
			// is missing or blank. An invalid value throws with an empty message code.
			tamMaxLog = carregaParametroInt("tamMaxLog", new Integer(64), null, new Integer(50 * 1024), "");
		}

		return tamMaxLog;
	}

	public static int getQtdArqLog() throws ExcecaoParametroInvalido {
		if (qtdArqLog < 0) {
			// Minimum 1; default 30 when the key is missing or blank.
			qtdArqLog = carregaParametroInt("qtdArqLog", new Integer(1), null, new Integer(30), "");
		}

		return qtdArqLog;
	}

	/**
	 * Metodo para carregar o timeout de mensagens assincronas
	 * 
 	 * @return  Timeout de mensagens assincronas (em milisegundos)
	 * @throws  ExcecaoParametroInvalido Se o parametro nao estiver 
	 * 			definido ou se for invalido
	 */
	public static int getTimeoutMsgAssincrona() throws ExcecaoParametroInvalido {
		// At least 1000 ms. Shares error code COM050 with the synchronous timeout.
		if (timeoutMsgAssincrona < 1000) {
			timeoutMsgAssincrona = carregaParametroInt("timeoutMsgAssincrona", new Integer(1000), null, null, "COM050");
		}

		return timeoutMsgAssincrona;
	}

	/**
	 * Metodo para carregar o timeout de mensagens sincronas
	 * 
 	 * @return  Timeout de mensagens sincronas (em milisegundos) (0 -> ilimitado)
	 * @throws  ExcecaoParametroInvalido Se o parametro nao estiver 
	 * 			definido ou se for invalido
	 */
	public static int getTimeoutMsgSincrona() throws ExcecaoParametroInvalido {
		if (timeoutMsgSincrona < 0) {
			// 0 is both the minimum and the default, meaning no limit as documented above.
			timeoutMsgSincrona = carregaParametroInt("timeoutMsgSincrona", new Integer(0), null, new Integer(0), "COM050");
		}

		return timeoutMsgSincrona;
	}

	/**
	 * Metodo para carregar o nome do servico local
	 * 
 	 * @return  Nome do servico local
	 * @throws  ExcecaoParametroInvalido Se o parametro nao estiver 
	 * 			definido ou se for invalido
	 */
	public static String getIdentServicoLocal() throws ExcecaoParametroInvalido {
		if (identServicoLocal == null) {
			// Required and must not be blank; otherwise it fails with COM008.
			identServicoLocal = carregaParametroString("identServicoLocal", null, false, "COM008");
		}

		return identServicoLocal;
	}

	/**
	 * Metodo para carregar a constante que indica se sera aceito ou nao 
	 * a referencia absoluta ao diretorio base da transferencia de arquivos.
	 * 
 	 * @return  Constante aceito/nao aceito
	 */
	public static boolean getAceitarRefAbsDirBaseTransfArquivos() {
		if (aceitarRefAbsDirBaseTransfArquivos == null) {
			boolean ret = false;
			String temp = null;

			try {
				// Any failure is ignored and yields false.
				temp = carregaParametroString("aceitarRefAbsDirBaseTransfArquivos", "false", true, "COM000");
			} catch (final Throwable t) {
			}

			if (temp != null) {
				// Only "true", in any case and with surrounding spaces allowed, enables this.
				// "yes", "1" or a blank value give false.
				ret = temp.trim().toLowerCase().equals("true");
			}

			// Stored as a Boolean so that null can mark the not-loaded state.
			aceitarRefAbsDirBaseTransfArquivos = new Boolean(ret);
		}

		return aceitarRefAbsDirBaseTransfArquivos.booleanValue();
	}

	/**
	 * Metodo para carregar o diretorio base do arquivo de log 
	 * 
 	 * @return  Diretorio base do arquivo de log
	 */
	public static String getDirBaseLog() {
		if (dirBaseLog != null) {
			return dirBaseLog;
		}

		// The current directory with the platform separator, for example "./" on Unix-like
		// systems.
		final String valorDefault = "." + File.separator;

		try {
			// A blank value is accepted and cached as is; it is not replaced by the default.
			dirBaseLog = carregaParametroString("dirBaseLog", valorDefault, true, "");
		}

		catch (final Exception e) {
			dirBaseLog = valorDefault;
		}

		return dirBaseLog;
	}

	/**
	 * Metodo para obter o tipo de saida de mensagens de log a ser utilizada
	 * 
 	 * @return  Tipo de saida de mensagens de log (padrao: none)
	 * @throws  ExcecaoParametroInvalido Se o parametro for definido vazio
	 */
	public static String getTipoSaidaLog() throws ExcecaoParametroInvalido {
		if (tipoSaidaLog == null) {
			// The default "none" applies only when the key is missing. A present blank value
			// throws.
			tipoSaidaLog = carregaParametroString("tipoSaidaLog", "none", false, "");
		}

		return tipoSaidaLog;
	}

	/**
	 * Metodo para carregar o endereco IP do host local
	 * 
 	 * @return  Endereco IP do host local
	 * @throws  ExcecaoParametroInvalido Se o parametro nao estiver 
	 * 			definido ou se for invalido
	 */
	public static String getEndHostLocal() throws ExcecaoParametroInvalido {
		if (endHostLocal == null) {
			// Required; a blank value fails with COM007.
			endHostLocal = carregaParametroString("endHostLocal", null, false, "COM007");
		}

		return endHostLocal;
	}

	/**
	 * Metodo para carregar o nome do diretorio base das filas de mensagens
	 * 
 	 * @return  Nome do diretorio base das filas de mensagens
	 */
	public static String getDirBaseFilasMsg() {
		if (dirBaseFilasMsg != null) {
			return dirBaseFilasMsg;
		}

		final String valorDefault = "messaging";

		try {
			// The default "messaging" applies only when the key is missing. A blank value is
			// accepted and cached.
			dirBaseFilasMsg = carregaParametroString("dirBaseFilasMsg", valorDefault, true, "");
		}

		catch (final Exception e) {
			dirBaseFilasMsg = valorDefault;
		}

		return dirBaseFilasMsg;
	}


	/**
	 * Metodo para carregar o nome do diretorio base das transferencias 
	 * de arquivos
	 * 
 	 * @return  Nome do diretorio base das transferencias de arquivos
	 */
	public static String getDirBaseTransfArquivos() {
		if (dirBaseTransfArquivos != null) {
			return dirBaseTransfArquivos;
		}

		final String valorDefault = "filetransfer";

		try {
			// The default "filetransfer" applies only when the key is missing. A blank value is
			// accepted.
			dirBaseTransfArquivos = carregaParametroString("dirBaseTransfArquivos", valorDefault, true, "");
		}

		catch (final Exception e) {
			dirBaseTransfArquivos = valorDefault;
		}

		return dirBaseTransfArquivos;
	}


	/**
	 * Metodo para obter o formato de envio a ser considerado para 
	 * To de mensagens nao cadastrado explicitamente
	 * 
 	 * @return  Formato de envio a ser considerado para To's de mensagens 
	 * 			nao cadastrados explicitamente
	 * @throws  ExcecaoParametroInvalido Se o parametro nao estiver 
	 * 			definido ou se for invalido
	 */
	public static String getFormatoPadraoEnvio() throws ExcecaoParametroInvalido {
		if (formatoPadraoEnvio == null) {
			formatoPadraoEnvio = carregaParametroString("formatoPadraoEnvio", null, false, "COM051");

			// The cache is cleared on an invalid format, so later calls reload and fail again
			// instead of returning it.
			if (!isFormatoEnvioValido(formatoPadraoEnvio)) {
				formatoPadraoEnvio = null;
				throw new ExcecaoParametroInvalido("COM051");
			}
		}

		return formatoPadraoEnvio;
	}

	/**
	 * Metodo para obter os formatos de envio a serem considerados para To's 
	 * de mensagens especificados explicitamente
	 * 
 	 * @return  Formatos de envio a serem considerados para To's de mensagens 
	 * 			especificados explicitamente
	 * @throws  ExcecaoParametroInvalido Se o parametro nao estiver 
	 * 			definido ou se for invalido
	 */
	public static Hashtable getFormatosEnvioMsgNaoPadrao() throws ExcecaoParametroInvalido {
		if (formatosEnvioMsgNaoPadrao != null) {
			return formatosEnvioMsgNaoPadrao;
		}

		final Hashtable tmpTab = new Hashtable();

		// Keys are read in order from formatoEnvioMsg_001 up to formatoEnvioMsg_999.
		for (int i = 1; i < 1000; i++) {
			String param = "00" + i;
			// Keeps the last three digits. For example, i = 7 gives "007", i = 42 gives "0042" ->
			// "042", and i = 123 gives "00123" -> "123".
			param = "formatoEnvioMsg_" + param.substring(param.length() - 3);
			String valorParam;

			try {
				// The first missing number ends the scan, so a gap hides every later entry. For
				// example, with 001 and 003 defined but no 002, 003 is never read.
				valorParam = carregaParametro(param).trim();
				Logger.println("Formato mensagem = " + valorParam);
			} catch (final ExcecaoObjetoInexistente e) {
				// Parametro nao esta definido (sinal para terminar a busca)
				break;
			}

			String classe;
			String formato;

			try {
				// The value has the form "classe:formato". StringTokenizer skips empty tokens, so
				// ":x" yields one token and throws; anything after a second colon is ignored.
				final StringTokenizer st = new StringTokenizer(valorParam, ":");
				classe = st.nextToken();
				formato = st.nextToken();
			} catch (final NoSuchElementException e) {
				throw new ExcecaoParametroInvalido("COM051");
			}

			if (!isFormatoEnvioValido(formato) || classe.equals("")) {
				throw new ExcecaoParametroInvalido("COM051");
			}

			// If a class is listed twice, the higher-numbered entry's format wins.
			tmpTab.put(classe, formato);
		}

		// The table is cached only after every entry passes validation. On an exception nothing is
		// cached, and the next call scans again.
		formatosEnvioMsgNaoPadrao = tmpTab;

		return formatosEnvioMsgNaoPadrao;
	}

	static int getMaxThreadsFilaSaida() throws ExcecaoParametroInvalido {
		// The minimum and the sentinel are both 5; default 50 when the key is missing or blank.
		if (maxThreadsFilaSaida < 5) {
			maxThreadsFilaSaida = carregaParametroInt("maxThreadsFilaSaida", new Integer(5), null, new Integer(50), "");
		}

		return maxThreadsFilaSaida;
	}

	static int getMaxThreadsFilaEntrada() throws ExcecaoParametroInvalido {
		if (maxThreadsFilaEntrada < 5) {
			// Same limits as the output queue: at least 5, default 50.
			maxThreadsFilaEntrada = carregaParametroInt("maxThreadsFilaEntrada", new Integer(5), null, new Integer(50), "");
		}

		return maxThreadsFilaEntrada;
	}

	protected static void defineConstantes(final ResourceBundle bundle) {
		// Replaces the bundle used by all later loads. Values the getters have already cached are
		// not reloaded.
		constantes = bundle;
	}
}
