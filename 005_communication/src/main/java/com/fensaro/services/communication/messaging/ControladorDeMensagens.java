package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.ServicoNomeado;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.ExcecaoConexaoNaoEstabelecida;
import com.fensaro.services.communication.access.ExcecaoErroInstanciacaoNetUtil;
import com.fensaro.services.communication.access.ExcecaoImpossivelEncontrarHost;
import com.fensaro.services.communication.access.ExcecaoNenhumaThreadDisponivel;
import com.fensaro.services.communication.access.GerenciadorDeAcesso;
import com.fensaro.services.communication.access.NetUtil;
import com.fensaro.services.communication.access.TratadorDeConexoesDeEntrada;
import com.fensaro.services.communication.exception.ExcecaoComunicacao;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.messaging.filetransfer.ClienteTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.GerenciadorSessoesTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.ftp.ClienteTransfArquivosFTP;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Controladora principal de camada de mensageria.
 */
public final class ControladorDeMensagens implements ConstantesLocais, ConstMessaging, TratadorDeConexoesDeEntrada, OuvinteCacheServicosRemotosNomeados {

	//*****************//
	//     Labels      //
	//*****************//
	
	/* Diretorio dentro do repositorio de filas no qual sera criada uma subfila de prioridade */
	private static final String DIR_REP_PRIORITARIA = "_priority";
	
	/* String usada para identificacao em mensagens de log */
	private static String logSrc = ClassUtil.obterNomeSimplesClasse(ControladorDeMensagens.classeControladorDeMensagens == null ? (ControladorDeMensagens.classeControladorDeMensagens = carregarClasse("com.fensaro.services.communication.messaging.ControladorDeMensagens")) : ControladorDeMensagens.classeControladorDeMensagens);
	
	//*****************//
	//   Atributos     //
	//*****************//
	
	/* Instanciacao unica do controlador */
	private static ControladorDeMensagens controlador = null;
	
	/* Thread de controle da fila de entrada */
	private static ThreadControleFilaEntrada threadControleFilaEntrada = null;
	
	/* Thread de controle da fila de saida */
	private static ThreadControleFilaSaida threadControleFilaSaida = null;
	
	/* Tabela dos tratadores de mensagem <nome classe, tratador>
	   Uso: "tratadores.get(nome classe)" */
	private static Hashtable tratadores = new Hashtable();
	
	/* Tabela dos tratadores de mensagens imediatas <nome classe, tratador>
	   Uso: "tratadoresImediatos.get(nome classe)" */
	private static Hashtable tratadoresImediatos = new Hashtable();
	
	/* Tabela dos tratadores de erros de mensagens <nome classe, tratador>
	   Uso: "tratadoresErros.get(nome classe)" */
	private static Hashtable tratadoresErros = new Hashtable();
	
	/* Nome deste servico na rede de comunicacao */
	private static String nomeServicoLocal = null;
	
	/* Servico representado pelo sistema local */
	private static Servico servicoLocal = null;
	
	/* Utilitario de rede */
	private NetUtil netUtil = null;
	
	/* Gerenciador pool de conexoes deste controlador */
	private GerenciadorDeConexoes gerConexoes = null;
	
	/* Gerenciador pool de filas de mensagens de entrada */
	private static AgrupamentoFilasDeMensagens filaEntrada = null;
	
	/* Gerenciador pool de filas de mensagens de saida */
	private static AgrupamentoFilasDeMensagens filaSaida = null;
	
	/* Repositorio de mensagens de entrada prioritarias */
	private static RepositorioDeMensagens repPrioridadesEntrada = null;
	
	/* Repositorio de mensagens de saida prioritarias */
	private static RepositorioDeMensagens repPrioridadesSaida = null;
	
	/* Lista de threads tratadoras de mensagens de entrada prioritarias */
	private static Vector listaThreadsMsgPrioEntrada = null;
	
	/* Lista de threads tratadoras de mensagens de saida prioritarias */
	private static Vector listaThreadsMsgPrioSaida = null;
	
	/* Gerenciador da lista de tratamento de mensagens imediatas por tratadores nao-imediatos */
	private static ListaTratamentoNaoImediatoMsgImediatas listaMsgImedParaTratNaoImed = new ListaTratamentoNaoImediatoMsgImediatas();
	
	/* Indica se este controlador ja foi finalizado */
	private static boolean finalizado = true;
	
	/* Indica que os parametros log ja foram instituidos */
	private static boolean loggerInicializado = false;
	
	/* Armazena os parametros do tipo de acesso a ser utilizado */
	private static HashMap paramsTipoAcesso = null;
	
	/* Referencias as classes usadas definidas sob-demanda */
	static Class classeControladorDeMensagens;
	static Class classeTratadorDeMensagensImediatas;
	
	//***************************//
	// Metodos Principais        //
	// (fachada desta camada)    //
	//***************************//

	/* Habilita as conexoes fixas locais neste servico */
	public void habilitarConexoesFixasLocais() {
		gerConexoes.habilitarConexoesFixasLocais();
	}
	
	/* Define que este servico local aceitara conexoes fixas vindas dos servicos remotos 
	   especificados */
	public void incluirServicosConexoesFixas(Servico[] servicos) throws ExcecaoParametroInvalido {
		gerConexoes.incluirSvcsConFixasLocais(servicos);
	}
	
	/* Define que um tratamento de mensagem nao-imediata a partir de mensagens 
	   de entrada imediatas especificadas pode ser realizado */
	public static void autorizaRecebimentoImediatoParaTratadorNaoImediato(
	                      Class msg, Mensagem resp, TratadorDeMensagensNaoImediatas trat)
	                      throws ExcecaoParametroInvalido {
		listaMsgImedParaTratNaoImed.cadastrarMensagemImediataParaTratadorNaoImediato(msg, resp, trat);
	}
	
	/* Retorna a lista de tratamento nao-imediato de mensagens imediatas */
	static ListaTratamentoNaoImediatoMsgImediatas obterListaTratamentoNaoImediatoMsgImediatas() {
		return listaMsgImedParaTratNaoImed;
	}
	
	/* Finaliza este controlador para que seja instanciado novamente */
	public synchronized void finalizar() {
		String logMsg = logSrc + "::finalizar() -> ";
		if (controlador != null){
			// Desabilita o controlador
			finalizado = true;
			// Finaliza os componentes relacionados do controlador
			Logger.println(logMsg + "finalizando o gerenciador de conexoes...");
			if (gerConexoes != null) 
				gerConexoes.finalizar();
			GerenciadorSessoesTransfArquivos.desabilitar();
			Logger.println(logMsg + "finalizando fila de entrada e thread de controle...");
			threadControleFilaEntrada.finalizar();
			while (threadControleFilaEntrada.isAlive()) 
				try {
					Thread.sleep(100);
				} catch (Exception ie) { /* ignora erro */ }
			threadControleFilaEntrada = null;
			filaEntrada = null;
			Logger.println(logMsg + "finalizando fila de saida e thread de controle...");
			threadControleFilaSaida.finalizar();
			while (threadControleFilaSaida.isAlive()) 
				try {
					Thread.sleep(100);
				} catch (Exception ie) { /* ignora erro */ }
			threadControleFilaSaida = null;
			filaSaida = null;	
			Logger.println(logMsg + "finalizando threads de mensagens prioritarias de entrada...");
			ThreadTratadoraMensagemPrioritariaEntrada t;
			for (int i = 0; i < listaThreadsMsgPrioEntrada.size(); i++) {
				t = (ThreadTratadoraMensagemPrioritariaEntrada)listaThreadsMsgPrioEntrada.get(i);
				t.finalizar();
			}
			boolean ok = true;
			do {
				if (!ok) {
					try {
						Thread.sleep(100);
					} catch (Exception ie) { /* ignora erro */ }
					ok = true;
				}
				for (int i = 0; i < listaThreadsMsgPrioEntrada.size(); i++) {
					t = (ThreadTratadoraMensagemPrioritariaEntrada)listaThreadsMsgPrioEntrada.get(i);
					ok = ok && (!t.isAlive());
				}	
			} while (!ok);
			listaThreadsMsgPrioEntrada = null;
			repPrioridadesEntrada = null;
			Logger.println(logSrc + "finalizando threads de mensagens prioritarias de saida...");
			ThreadTratadoraMensagemPrioritariaSaida t2;
			for (int i = 0; i < listaThreadsMsgPrioSaida.size(); i++) {
				t2 = (ThreadTratadoraMensagemPrioritariaSaida)listaThreadsMsgPrioSaida.get(i);
				t2.finalizar();
			}
			ok = true;
			do {
				if (!ok) {
					try {
						Thread.sleep(100);
					} catch (Exception ie) { /* ignora erro */ }
					ok = true;
				}
				for (int i = 0; i < listaThreadsMsgPrioSaida.size(); i++) {
					t2 = (ThreadTratadoraMensagemPrioritariaSaida)listaThreadsMsgPrioSaida.get(i);
					ok = ok && (!t2.isAlive());
				}	
			} while (!ok);
			listaThreadsMsgPrioSaida = null;
			repPrioridadesSaida = null;
			// Anula referencia ao controlador
			controlador = null;
			Logger.println(logMsg + "Controlador finalizado!");
			// Finaliza Logger
			Logger.finalizar();
			loggerInicializado = false;
		}
	}
	
	/* Define o nome de servico considerado local */
	public static void setNomeServicoLocal(String nomeServico) {
		iniciarLogger();
		String logMsg = logSrc + "::setNomeServicoLocal() -> ";
		if (nomeServico == null || nomeServico.trim().equals("")) {
			Logger.println(logMsg + "nome nulo ou vazio!");
			return;
		}
		// Ajusta o nome (sem espacos e em caixa baixa)
		nomeServico = nomeServico.trim().toLowerCase();
		// Checa se o nome de servico foi alterado
		if ((nomeServicoLocal != null) && (nomeServico.equals(nomeServicoLocal))) 
			return;
		// Define o nome como o atual nome de servico local
		nomeServicoLocal = nomeServico;
		Logger.println(logMsg + "nome local definido como '" + nomeServico + "'");
		// Atualiza o servico local
		if (servicoLocal != null) {
			try {
				servicoLocal = new ServicoNomeado(servicoLocal.getHost(), servicoLocal.getIdentificadorServico(), nomeServicoLocal);
				Logger.println(logMsg + "servico local foi atualizado com nome '" + nomeServicoLocal + "'");
			} catch (Exception e) {
				Logger.println(logMsg + "erro atualizando servico local com nome '" + nomeServicoLocal + "'!");
			}
		}
		// Cria um servico local temporario (caso nao possa ser criado o servico local)
		Servico tmpSvcLocal = servicoLocal;
		if (tmpSvcLocal == null) {
			try {
				NetUtil netUtil = null;
				try {
					String tipoAcesso = MessagingConstants.getTipoAcesso();
					netUtil = GerenciadorDeAcesso.getInstanciaNetUtil(tipoAcesso);
				} catch (ExcecaoComunicacao e) {
					Logger.println(logMsg + "erro instanciando NetUtil!");
					return;
				}
				Host hostLocal = new Host(MessagingConstants.getEndHostLocal());
				tmpSvcLocal = (ServicoNomeado) netUtil.getServicoUnico(
						new ServicoNomeado(
								hostLocal, 
								MessagingConstants.getIdentServicoLocal(),
								nomeServicoLocal
						)
					);
			}  catch (ExcecaoComunicacao e) {
				Logger.println(logMsg + "erro criando servico local temporario!");
				return;
			}
		}
		// Informa o codigo local para o gerenciador de conexoes
		if ((controlador != null) && 
		    (controlador.gerConexoes != null)) {
			controlador.gerConexoes.setNomeSvcLocal(nomeServicoLocal, tmpSvcLocal);
			Logger.println(logMsg + "gerenciador de conexoes foi atualizado com nome local '" + nomeServicoLocal + "'");
		}
	}
	
	/* Obtem o nome de servico considerado local */
	static String getNomeServicoLocal() {
		return nomeServicoLocal;
	}
	
	/* Registra no log a versao e o tamanho do jar que contem esta classe */
    private void logVersao() {
        String logMsg = logSrc + "::logVersao() -> ";
		try {
			URL url = (ControladorDeMensagens.classeControladorDeMensagens == null ? (ControladorDeMensagens.classeControladorDeMensagens = carregarClasse("com.fensaro.services.communication.messaging.ControladorDeMensagens")) : ControladorDeMensagens.classeControladorDeMensagens).getProtectionDomain().getCodeSource().getLocation();
			File file = new File(url.toURI().getPath());
			if ((file.exists()) && (file.isFile())) {
		        String version = null;
				JarFile jf = new JarFile(file);
				if (jf != null) {
					try {
			        Manifest manifest = jf.getManifest();
					Attributes att = manifest.getMainAttributes();
					version = att.getValue("Implementation-Version");
					} finally {
					jf.close();
					}
				}
				if (version == null) {
					version = "DESCONHECIDA";
				}
	        	Logger.println(logMsg + "Versao Communication: " + version + " - Tamanho do arquivo jar: " + file.length() + " bytes");
			} else {
	        	Logger.println(logMsg + "impossivel identificar versao sem arquivo jar!");
			}
		} catch (Throwable e) {
        	Logger.println(logMsg + "Erro ao logar versao do communication: " + e.getMessage());
		}
    }
	
	//*****************//
	// Construtor      //
	//*****************//
	
	protected ControladorDeMensagens(boolean servidorOpcional) throws ExcecaoErroInstanciacaoControlador {
		String logMsg = logSrc + " -> ";
		iniciarLogger();
		logVersao();
		String tipoAcesso = null;
		// Inicializa o utilitario de comunicacao
		try {
			tipoAcesso = MessagingConstants.getTipoAcesso();
			netUtil = GerenciadorDeAcesso.getInstanciaNetUtil(tipoAcesso);
		} catch (ExcecaoComunicacao e) {
			Logger.println(logMsg + "Erro instanciando NetUtil");
			throw new ExcecaoErroInstanciacaoControlador(e);
		}
		// Cria um servico que representa este servico na rede
		try {
			Host hostLocal = new Host(MessagingConstants.getEndHostLocal());
			if (nomeServicoLocal != null) {
				servicoLocal = (ServicoNomeado) netUtil.getServicoUnico(
						new ServicoNomeado(
							hostLocal, 
							MessagingConstants.getIdentServicoLocal(),
							nomeServicoLocal
							)
						);
			} else {
				servicoLocal = netUtil.getServicoUnico(
						new Servico(
							hostLocal, 
							MessagingConstants.getIdentServicoLocal()
							)
						);
			}
			Logger.println(logMsg + "servico local = " + servicoLocal.toStrLog());
		} catch (ExcecaoComunicacao e) {
			Logger.println(logMsg + "Erro criando servico local");
			throw new ExcecaoErroInstanciacaoControlador("COM043", e);
		}
		// Cria a fila de entrada
		try {
			filaEntrada = new AgrupamentoFilasDeMensagens(MessagingConstants.getDirBaseFilasMsg() + File.separator + "in", new String[]{DIR_REP_PRIORITARIA});
			if (filaEntrada == null)
				throw new ExcecaoErroInstanciacaoControlador("COM056");
			// Instancia e inicia a thread de controle da fila de entrada
			threadControleFilaEntrada = new ThreadControleFilaEntrada(filaEntrada, MessagingConstants.getEsperaReenvio(),
		                                                              MessagingConstants.getMaxThreadsFilaEntrada());
			threadControleFilaEntrada.start();
		} catch (Exception e) {
			Logger.println(logMsg + "Erro instanciando fila de entrada");
			throw new ExcecaoErroInstanciacaoControlador("COM056", e);
		}
		// Renomeia as filas dos servicos remotos (entrada)
		renomearFilasServicosRemotos(SENTIDO_ENTRANTE);
		// Cria o repositorio de mensagens prioritarias de entrada
		try {
			repPrioridadesEntrada = new RepositorioDeMensagens(MessagingConstants.getDirBaseFilasMsg() + File.separator + "in" + File.separator + DIR_REP_PRIORITARIA);
		} catch (Exception e) {
			Logger.println(logMsg + "Erro instanciando repositorio de mensagens nao-imediatas prioritarias de entrada");
			Logger.println(e);
		}
		if (repPrioridadesEntrada == null)
			throw new ExcecaoErroInstanciacaoControlador("COM056");
		// Registra este controlador como ouvinte 
		// da cache para atualizacoes em servicos
		CacheServicosRemotosNomeados.incluirOuvinte(this);
		// Instancia o gerenciador de conexoes
		HashMap paramsProto = getParametrosTipoAcesso(tipoAcesso);
		GerenciadorSessoesTransfArquivos.habilitar();
		try {
			gerConexoes = new GerenciadorDeConexoes(
					MessagingConstants.getTipoAcesso(),
					netUtil, 
					servicoLocal, 
					nomeServicoLocal, 
					MessagingConstants.getMaxNumMsgEntrada(),
					this, 
					threadControleFilaEntrada, 
					repPrioridadesEntrada,
					paramsProto,
					servidorOpcional
			);
		} catch (ExcecaoComunicacao e) {
			Logger.println(logMsg + "Erro instanciando gerenciador de acesso");
			throw new ExcecaoErroInstanciacaoControlador(e);
		}
		// Cria a fila de saida
		try {
			filaSaida = new AgrupamentoFilasDeMensagens(MessagingConstants.getDirBaseFilasMsg() + File.separator + "out", new String[]{DIR_REP_PRIORITARIA});
			if (filaSaida == null)
				throw new ExcecaoErroInstanciacaoControlador("COM057");
			// Instancia e inicia a thread de controle da fila de saida
			threadControleFilaSaida = new ThreadControleFilaSaida(filaSaida, MessagingConstants.getTipoAcesso(), MessagingConstants.getTimeoutMsgAssincrona(), MessagingConstants.getEsperaReenvio(), 
				                                                  MessagingConstants.getMaxTentativas(), MessagingConstants.getMaxThreadsFilaSaida(), gerConexoes);
			threadControleFilaSaida.start();
		} catch (Exception e) {
			Logger.println(logMsg + "Erro instanciando fila de saida");
			throw new ExcecaoErroInstanciacaoControlador("COM057", e);
		}
		// Renomeia as filas dos servicos remotos (saida)
		renomearFilasServicosRemotos(SENTIDO_SAINTE);
		// Executa thread de tratamento do repositorio de mensagens prioritarias na entrada
		long[] ids = null;
		try {
			ids = repPrioridadesEntrada.buscarIdsTodasMensagens();
		} catch (ExcecaoErroAcessoFila e) {
			throw new ExcecaoErroInstanciacaoControlador("COM056", e);
		}
		Logger.println(logMsg + "Quantidade de mensagens nao-imediatas prioritarias no repositorio de entrada = " + ids.length);
		listaThreadsMsgPrioEntrada = new Vector();
		ThreadTratadoraMensagemPrioritariaEntrada t = null;
		for (int i = 0; i < ids.length; i++) {
			t = new ThreadTratadoraMensagemPrioritariaEntrada(repPrioridadesEntrada, ids[i]);
			listaThreadsMsgPrioEntrada.add(t);
			t.start();
		}
		// Cria o repositorio de mensagens nao-imediatas prioritarias de saida
		try {
			repPrioridadesSaida = new RepositorioDeMensagens(MessagingConstants.getDirBaseFilasMsg() + File.separator + "out" + File.separator + DIR_REP_PRIORITARIA);
		} catch (Exception e) {
			Logger.println(logMsg + "Erro instanciando repositorio de mensagens nao-imediatas prioritarias de saida");
			Logger.println(e);
		}
		if (repPrioridadesSaida == null)
			throw new ExcecaoErroInstanciacaoControlador("COM057");
		// Executa thread de tratamento do repositorio de mensagens prioritarias na saida
		ids = null;
		try {
			ids = repPrioridadesSaida.buscarIdsTodasMensagens();
		} catch (ExcecaoErroAcessoFila e) {
			throw new ExcecaoErroInstanciacaoControlador("COM057", e);
		}
		Logger.println(logMsg + "Quantidade de mensagens nao-imediatas prioritarias no repositorio de saida = " + ids.length);
		listaThreadsMsgPrioSaida = new Vector();
		ThreadTratadoraMensagemPrioritariaSaida t2 = null;
		try {
			for (int i = 0; i < ids.length; i++) {
				t2 = new ThreadTratadoraMensagemPrioritariaSaida(
						repPrioridadesSaida, 
						ids[i], 
						MessagingConstants.getTipoAcesso(), 
						MessagingConstants.getTimeoutMsgAssincrona(), 
						MessagingConstants.getMaxTentativas(),
						gerConexoes
					);
				listaThreadsMsgPrioSaida.add(t2);
				t2.start();
			}
		} catch (ExcecaoParametroInvalido e) {
			Logger.println(logMsg + "Erro carregando parametro de configuracao");
			throw new ExcecaoErroInstanciacaoControlador(e.getMessage(), e);
		}
		// Cadastra o tratamento interno de mensagens aos tipos de mensagens suportados
		TratadorDeMensagens trat = new TratadorDeMensagensInternas(gerConexoes);
		String nomeClasse;
		Enumeration tipoMsg = trat.getTiposDeMensagens();
		while (tipoMsg.hasMoreElements()) {
			nomeClasse = (String)tipoMsg.nextElement();
			synchronized(tratadoresImediatos) {
				tratadoresImediatos.put(nomeClasse,trat);
			}
		}
		// Define como nao finalizado
		finalizado = false;
	}

    private static void iniciarLogger() {
		// Se esta inicializacao ja foi realizada, retorna sem erros
		if (loggerInicializado) return;
		// Obtem os parametros do log
		String tipoSaidaLog = "NONE";
		try {tipoSaidaLog = MessagingConstants.getTipoSaidaLog().trim().toUpperCase();} catch (Throwable e) {}
		String dirLog = null;
		try {dirLog = MessagingConstants.getDirBaseLog();} catch (Throwable e) {}
		long tamMaxLog = 0;
		try {tamMaxLog = MessagingConstants.getTamMaxLog();} catch (Throwable e) {}
		int qtdMaxLog = 0;
		try {qtdMaxLog = MessagingConstants.getQtdArqLog();} catch (Throwable e) {}
		// Inicializa a saida de log
		boolean saidaConsole = 
			tipoSaidaLog.equals("CONSOLE") ||
			tipoSaidaLog.equals("ALL");
		boolean saidaArquivo = 
			tipoSaidaLog.equals("FILE") ||
			tipoSaidaLog.equals("ALL");
		Logger.iniciar(saidaConsole, saidaArquivo, dirLog, "communication", tamMaxLog, qtdMaxLog);
		// Informa que a inicializacao ja ocorreu
		loggerInicializado = true;
	}

	//**********************//
	// Metodos de auxilio   //
	//**********************//
	
	/* Obtem os parametros do tipo de acesso solicitado 
	   OBS: Assume que este dado seja estatico. */
	public static HashMap getParametrosTipoAcesso(String tipoAcesso) {
		// Se o retorno ja foi preparado
		if (paramsTipoAcesso != null)
			return paramsTipoAcesso;
		// Cria o parametro de retorno
		paramsTipoAcesso = new HashMap();
		// Carrega os parametros
		if (tipoAcesso.equals("SSL/TLS")) {
			// Define os parametros SSL
			paramsTipoAcesso.put("SSL.arquivoKeyStore", MessagingConstants.getSSLNomeArqKeyStore());
			paramsTipoAcesso.put("SSL.chaveKeyStore", MessagingConstants.getSSLSenhaKeyStore());
			paramsTipoAcesso.put("SSL.tipoKeyStore", MessagingConstants.getSSLTipoKeyStore());
			paramsTipoAcesso.put("SSL.arquivoTrustStore", MessagingConstants.getSSLNomeArqTrustStore());
			paramsTipoAcesso.put("SSL.chaveTrustStore", MessagingConstants.getSSLSenhaTrustStore());
			paramsTipoAcesso.put("SSL.tipoTrustStore", MessagingConstants.getSSLTipoTrustStore());
			paramsTipoAcesso.put("SSL.protocolo", MessagingConstants.getSSLProtocolo());
		}
		return paramsTipoAcesso;
	}
	
	/* Renomeia as filas existentes de servicos remotos caso suas ligacoes com os servicos 
	   nomeados exista e tenha sido alterada. Especifique 2 caso esteja 
	   processando as filas de entrada e 1 (saida) caso contrario. */
	private void renomearFilasServicosRemotos(int sentido) {
		String nomeOriginal, nomeNovo;
		AgrupamentoFilasDeMensagens grupoFilas = null;
		Servico svcDaFila, svc;
		if (sentido == SENTIDO_ENTRANTE) {
			grupoFilas = filaEntrada;
		} else {
			grupoFilas = filaSaida;
		}
		Enumeration filas = grupoFilas.buscarListaFilasDisponiveis();
		while(filas.hasMoreElements()) {
			try {
				nomeOriginal = (String)filas.nextElement();
				svcDaFila = nomeFilaToServico(nomeOriginal, sentido);
				svc = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(svcDaFila, sentido);
				nomeNovo = servicoToNomeFila(svc);
				grupoFilas.renomearFila(nomeOriginal, nomeNovo);
			} catch (Exception e) {
				// Ignora erros e continua processo para demais filas...
			}
		}
	}
	
	//*************************//
	// Metodos de envio em fila //
	//*************************//
	
	/* Recebe dados representando uma mensagem com seus destinos e a envia utilizando as 
	   filas da camada de mensageria. */
	public void enviaMensagem (Mensagem msg, Servico[] destinos) throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem {
		String logMsg = logSrc + "::enviaMensagem([]) ->";
		if (msg == null) 
			throw new ExcecaoParametroInvalido("COM019");
		if (destinos == null) 
			throw new ExcecaoParametroInvalido("COM007");
		// Cria outro conjunto de servicos pondo os servicos em suas formas unicas
		Servico servico;
		Servico[] servicos = new Servico[(destinos.length)];
		try {
			for (int i = 0; i < destinos.length; i++) {
				servicos[i] = netUtil.getServicoUnico(destinos[i]);
			}
		} catch (ExcecaoImpossivelEncontrarHost e) {
			throw new ExcecaoErroEnvioMensagem("COM032", e);
		}
		ExcecaoErroAcessoFila e = null;
		long id;
		for (int i = 0; i < destinos.length; i++) {
			servico = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(servicos[i], SENTIDO_SAINTE);
			String nomeFila = servicoToNomeFila(servico);
			try {
				id = filaSaida.inserirMensagemFila(nomeFila, msg, servico);
				filaSaida.habilitarMensagemFila(nomeFila, id);
			} catch (ExcecaoErroAcessoFila ee) {
				Logger.println(logMsg + " erro inserindo '" + msg + "' na fila de saida '" + nomeFila + "'");
				e = ee;				
			}
		}
		threadControleFilaSaida.notificacaoMensagem();
		if (e != null)
			throw new ExcecaoErroEnvioMensagem("COM039", e);
	}
	
	/* Recebe um identificador de endereco de rede (Host), representando o destino, e 
	   uma mensagem, a encaminha o mesmo utilizando a camada de mensageria. */
	public void enviaMensagem (Mensagem msg, Host destino) throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem {
		if (msg == null) 
			throw new ExcecaoParametroInvalido("COM019");
		if (destino == null) 
			throw new ExcecaoParametroInvalido("COM007");
		// Instanciacao unica do host
		try {
			destino = netUtil.getHostUnico(destino);
		} catch (ExcecaoImpossivelEncontrarHost e) {
			throw new ExcecaoErroEnvioMensagem("COM032");
		}
		// Cria um servico no host e delega envio
		Servico servico = new Servico(
			destino, 
			MessagingConstants.getIdentServicoLocal()
			);
		enviaMensagem(msg,servico);
	}
	
	/* Recebe um identificador de servico (Servico), representando o destino, e 
	   uma mensagem, a encaminha o mesmo utilizando a camada de mensageria. */
	public void enviaMensagem (Mensagem msg, Servico destino) throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem {
		if (msg == null) 
			throw new ExcecaoParametroInvalido("COM019");
		if (destino == null) 
			throw new ExcecaoParametroInvalido("COM009");
		// Instanciacao unica do servico
		try {
			destino = netUtil.getServicoUnico(destino);
		} catch (ExcecaoImpossivelEncontrarHost e) {
			throw new ExcecaoErroEnvioMensagem("COM032", e);
		}
		destino = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(destino, SENTIDO_SAINTE);
		try {
			String nomeFila = servicoToNomeFila(destino);
			long id = filaSaida.inserirMensagemFila(nomeFila, msg, destino);
			filaSaida.habilitarMensagemFila(nomeFila, id);
		} catch (Exception e) {
			throw new ExcecaoErroEnvioMensagem("COM039", e);
		}
		threadControleFilaSaida.notificacaoMensagem();
	}
	
	//******************************//
	// Metodos de envio prioritario //
	//******************************//
	
	/* Recebe um identificador de servico (Servico), representando o destino, e 
	   uma mensagem, a encaminha o mesmo utilizando a camada de mensageria. */
	public void enviaMensagemPrioritaria (Mensagem msg, Servico destino, long tempoDeVida) 
		                            throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem {
		String logMsg = logSrc + "::enviaMensagemPrioritaria() -> ";
		if (msg == null) 
			throw new ExcecaoParametroInvalido("COM019");
		if (destino == null) 
			throw new ExcecaoParametroInvalido("COM009");
		if ((tempoDeVida < 60000L) ||
			(tempoDeVida > 86400000L))
			throw new ExcecaoParametroInvalido("COM122");
		// Obtem instancia unica do servico
		Servico servico = null;
		try {
			servico = netUtil.getServicoUnico(destino);
		} catch (ExcecaoImpossivelEncontrarHost e) {
			throw new ExcecaoErroEnvioMensagem("COM032", e);
		}
		// Converte servico para sua representacao nomeada (se aplicavel)
		servico = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(servico, SENTIDO_SAINTE);
		// Insere a mensagem no repositorio de prioridades de saida
		long id = 0;
		try {
			id = repPrioridadesSaida.inserirMensagem(msg, servico, tempoDeVida);
		} catch (Exception e) {
			Logger.println(logMsg + "erro inserindo '" + msg + "' no repositorio de saida ao enviar para '" + servico.toString() + "'");
			throw new ExcecaoErroEnvioMensagem("COM057", e);
		}
		// Instancia e executa thread que tratara o envio prioritario dessa mensagem
		ThreadTratadoraMensagemPrioritariaSaida t = 
			new ThreadTratadoraMensagemPrioritariaSaida(
					repPrioridadesSaida, 
					id, 
					MessagingConstants.getTipoAcesso(), 
					MessagingConstants.getTimeoutMsgAssincrona(), 
					MessagingConstants.getMaxTentativas(),
					gerConexoes
				);
		listaThreadsMsgPrioSaida.add(t);
		t.start();
	}
	
	/* Recebe uma mensagem e o conjunto de servicos (Servico[]) destino da mesma,
	   e encaminha a mensagem afim de que seja enviada para estes servicos. */
	public void enviaMensagemPrioritaria (Mensagem msg, Servico[] destinos, long tempoDeVida) 
                                    throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem {
		String logMsg = logSrc + "::enviaMensagemPrioritaria([]) -> ";
		if (msg == null) 
			throw new ExcecaoParametroInvalido("COM019");
		if (destinos == null) 
			throw new ExcecaoParametroInvalido("COM009");
		if ((tempoDeVida < 60000L) ||
			(tempoDeVida > 86400000L))
			throw new ExcecaoParametroInvalido("COM122");
		// Cria outro conjunto de servicos pondo os servicos em suas formas unicas
		Servico[] servicos = new Servico[destinos.length];
		try {
			for (int i = 0; i < destinos.length; i++) {
				servicos[i] = netUtil.getServicoUnico(destinos[i]);
			}
		} catch (ExcecaoImpossivelEncontrarHost e) {
			throw new ExcecaoErroEnvioMensagem("COM032", e);
		}
		// Encaminha os servicos nomeados
		ExcecaoErroAcessoFila e = null;
		ThreadTratadoraMensagemPrioritariaSaida t;
		Servico servico;
		long id;
		for (int i = 0; i < destinos.length; i++) {
			servico = servicos[i];
			// Converte servico para sua representacao nomeada (se aplicavel)
			servico = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(servico, SENTIDO_SAINTE);
			id = 0;
			// Insere a mensagem no repositorio de prioridades de saida
			try {
				id = repPrioridadesSaida.inserirMensagem(msg, servico, tempoDeVida);
			} catch (ExcecaoErroAcessoFila ee) {
				Logger.println(logMsg + "erro inserindo '" + msg + "' no repositorio de saida ao enviar para '" + servico.toString() + "'");
				e = ee;
			}
			// Instancia e executa thread que tratara o envio prioritario dessa mensagem
			if (id != 0) {
				t = new ThreadTratadoraMensagemPrioritariaSaida(
						repPrioridadesSaida, 
						id, 
						MessagingConstants.getTipoAcesso(), 
						MessagingConstants.getTimeoutMsgAssincrona(), 
						MessagingConstants.getMaxTentativas(),
						gerConexoes
					);
				listaThreadsMsgPrioSaida.add(t);
				t.start();
			}
		}
		if (e != null)
			throw new ExcecaoErroEnvioMensagem("COM057", e);
	}
	
	/* Recebe um identificador de endereco de rede (Host), representando o destino, e 
	   uma mensagem e encaminha o mesmo utilizando a camada de mensageria. */
	public void enviaMensagemPrioritaria (Mensagem msg, Host destino, long tempoDeVida) 
		                            throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem {
		if (msg == null) 
			throw new ExcecaoParametroInvalido("COM019");
		if (destino == null) 
			throw new ExcecaoParametroInvalido("COM007");
		if ((tempoDeVida < 60000L) ||
			(tempoDeVida > 86400000L))
			throw new ExcecaoParametroInvalido("COM122");
		// Cria servico a partir do host e delega trabalho ao outro metodo
		Servico servico = new Servico(
			destino, 
			MessagingConstants.getIdentServicoLocal()
			);
		enviaMensagemPrioritaria(msg, servico, tempoDeVida);
	}
	
	//*****************************//
	// Metodos de envio imediato   //
	//*****************************//
	
	/* Atalho para uso do metodo enviaMensagemImediata passando como argumento de timeout
	   o valor -1, para que assim seja usado a configuracao padrao. */
	public Mensagem enviaMensagemImediata (Mensagem msg, Host destino) 
	                                       throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem {
		return enviaMensagemImediata(msg, destino, -1);
	}
	
	/* Recebe um identificador de endereco de rede (Host), representando o destino, e 
	   uma mensagem, e a encaminha o mesmo utilizando a camada de mensageria. */
	public Mensagem enviaMensagemImediata (Mensagem msg, Host destino, int timeout) 
		                                throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem {
		Servico sDestino = null;
		try {
			sDestino = new Servico(
				destino, 
				MessagingConstants.getIdentServicoLocal()
				);
		} catch (ExcecaoParametroInvalido e) {
			throw new ExcecaoErroEnvioMensagem("COM027", e);
		}
		return enviaMensagemImediataNaoEstatico(msg, sDestino, timeout);
	}
	
	/* Atalho para uso do metodo enviaMensagemImediata passando como argumento de timeout
	   o valor -1, para que assim seja usado a configuracao padrao. */
	public Mensagem enviaMensagemImediata (Mensagem msg, Servico destino) 
	                                    throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem {
		return enviaMensagemImediataNaoEstatico(msg, destino, -1);
	}
	
	/* Recebe um identificador de servico (Servico), representando o destino, e 
	   uma mensagem, e a encaminha o mesmo utilizando a camada de mensageria. */
	public Mensagem enviaMensagemImediata (Mensagem msg, Servico destino, int timeout) 
		                                throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem {
		return enviaMensagemImediataNaoEstatico(msg, destino, timeout);
	}
	
	//****************************//
	// Metodo de configuracao     //
	//****************************//
	
	/* Define os parametros de configuracao a partir das propriedades especificadas */
	public static final void configurar(Properties prop) {
		ResourceBundle bundle = prop2bundle(prop);
		if (bundle != null)
			MessagingConstants.defineConstantes(bundle);
	}
	
	//*****************//
	// Metodos Gerais  //
	//*****************//
	
	/* Retorna a instancia unica deste controlador. */
	public static final synchronized ControladorDeMensagens getInstancia() throws ExcecaoErroInstanciacaoControlador {
		return getInstanciaControladorDeMensagens(false);
	}
	
	/* Retorna a instancia unica deste controlador. */
	public static final synchronized ControladorDeMensagens getInstanciaControladorDeMensagens() throws ExcecaoErroInstanciacaoControlador {
		return getInstanciaControladorDeMensagens(false);
	}
	
	/* Retorna a instancia unica deste controlador com indicacao de servidor opcional. */
	public static final synchronized ControladorDeMensagens getInstanciaControladorDeMensagens
	                                                       (boolean servidorOpcional) throws ExcecaoErroInstanciacaoControlador {
		// Se ja foi finalizado, nao cria outra instancia
		if ((finalizado == true) && 
			(controlador != null)) {
			throw new ExcecaoErroInstanciacaoControlador("COM004");
		}
		if (controlador == null) {
			// Cria a unica instancia do controlador
			try {
				controlador = new ControladorDeMensagens(servidorOpcional);
			} catch (ExcecaoErroInstanciacaoControlador e) {
				finalizarThreadsIniciadas();
				throw e;
			}
		}
		return controlador;
	}
	
	/* Sinaliza a finalizacao das threads iniciadas por uma instanciacao que falhou */
	private static void finalizarThreadsIniciadas() {
		if (threadControleFilaEntrada != null)
			threadControleFilaEntrada.finalizar();
		if (threadControleFilaSaida != null)
			threadControleFilaSaida.finalizar();
		threadControleFilaEntrada = null;
		threadControleFilaSaida = null;
		for (int i = 0; listaThreadsMsgPrioEntrada != null && i < listaThreadsMsgPrioEntrada.size(); i++)
			((ThreadTratadoraMensagemPrioritariaEntrada)listaThreadsMsgPrioEntrada.get(i)).finalizar();
		for (int i = 0; listaThreadsMsgPrioSaida != null && i < listaThreadsMsgPrioSaida.size(); i++)
			((ThreadTratadoraMensagemPrioritariaSaida)listaThreadsMsgPrioSaida.get(i)).finalizar();
		listaThreadsMsgPrioEntrada = null;
		listaThreadsMsgPrioSaida = null;
	}
	
	/* Retorna a instancia unica deste controlador, registrando 
	   os tratadores de mensagens e erros especificados. */
	public static synchronized final ControladorDeMensagens getInstanciaControladorDeMensagens(
		                 TratadorDeMensagens[] tratMsg, TratadorDeErrosDeMensagens[] tratErro)
		                 throws ExcecaoMensagemJaPossuiTratador, ExcecaoErroInstanciacaoControlador {
		// Se ja foi finalizado, nao cria outra instancia
		if ((finalizado == true) && 
			(controlador != null)) {
			throw new ExcecaoErroInstanciacaoControlador("COM004");
		}
		if (controlador == null) {
			// Cria a unica instancia do controlador
			try {
				controlador = new ControladorDeMensagens(false);
			} catch (ExcecaoErroInstanciacaoControlador e) {
				finalizarThreadsIniciadas();
				throw e;
			}
		}
		incluirTratadorDeMensagens(tratMsg);
		incluirTratadoresDeErros(tratErro);
		return controlador;
	}
	
	/* Inclui o conjunto de tratadores de erros especificados */
	public static void incluirTratadoresDeErros(TratadorDeErrosDeMensagens[] tratErro) {
		iniciarLogger();
		TratadorDeErrosDeMensagens trat;
		String nomeClasse;
		Enumeration tipoMsg;
		if (tratErro != null) {
			for(int indice = 0; indice < tratErro.length; indice++) {
				trat = tratErro[indice];
				if (trat == null) {
					Logger.println(logSrc + " -> " + "tratador de erros nulo especificado!");
				} else {
					tipoMsg = trat.getTiposDeMensagens();
					while (tipoMsg.hasMoreElements()) {
						nomeClasse = (String)tipoMsg.nextElement();
						synchronized(tratadoresErros) {
							tratadoresErros.put(nomeClasse,trat);
						}
						Logger.println("---------------------------------------");
						Logger.println(logSrc + " -> " + "adicionado o tratador de erros '" +
								trat.getClass().getName() + "' para mensagens do tipo '" + nomeClasse + "'");
					}
				}
			}
		}
	}
	
	/* Inclui o conjunto de tratadores de mensagens especificados */
	public static void incluirTratadorDeMensagens(TratadorDeMensagens[] tratMsg) {
		iniciarLogger();
		TratadorDeMensagens trat;
		String nomeClasse;
		Enumeration tipoMsg;
		if (tratMsg != null) {
			for(int indice = 0; indice < tratMsg.length; indice++) {
				trat = tratMsg[indice];
				if (trat == null) {
					Logger.println("---------------------------------------");
					Logger.println(logSrc + " -> " + "tratador nulo especificado!");
				} else {
					boolean imediato = (classeTratadorDeMensagensImediatas == null ? (classeTratadorDeMensagensImediatas = carregarClasse("com.fensaro.services.communication.messaging.TratadorDeMensagensImediatas")) : classeTratadorDeMensagensImediatas).isAssignableFrom(trat.getClass());
					tipoMsg = trat.getTiposDeMensagens();
					while (tipoMsg.hasMoreElements()) {
						nomeClasse = (String)tipoMsg.nextElement();
						if (imediato) {
							synchronized(tratadoresImediatos) {
								tratadoresImediatos.put(nomeClasse,trat);
							}
						} else {
							synchronized(tratadores) {
								tratadores.put(nomeClasse,trat);
							}
						}
						Logger.println("---------------------------------------");
						Logger.println(logSrc + " -> " + "adicionado o tratador " + (imediato ? "" : "nao-") + "imediato '" +
								trat.getClass().getName() + "' para mensagens do tipo '" + nomeClasse + "'");
					}
				}
			}
		}
	}
	
	/* Implementacao deste metodo da interface TratadorDeConexoesDeEntrada, 
	   retorna uma thread capaz de tratar a conexao especificada. */
	public Thread getThreadConexaoEntrada(Conector conn) throws ExcecaoNenhumaThreadDisponivel {
		if (controlador == null) {
			Logger.println(logSrc + "::getThreadConexaoEntrada() -> controlador " +
					(finalizado ? "finalizado!" : "nao pronto!"));
			throw new ExcecaoNenhumaThreadDisponivel("COM004");
		}
		// Delega ao gerenciador de conexoes
		return gerConexoes.getThreadConexaoEntrada(conn, false);
	}
	
	/* Retorna a tabela de tratadores de mensagens nao-imediatas
		<nome_classe, tratador> */
	static Hashtable getTratadoresDeMensagens() {
		synchronized (tratadores) {
			return tratadores;
		}
	}
	
	/* Retorna a tabela de tratadores de mensagens imediatas
		<nome_classe, tratador> */
	static Hashtable getTratadoresDeMensagensImediatas() {
		synchronized (tratadoresImediatos) {
			return tratadoresImediatos;
		}
	}
	
	/* Retorna a tabela de tratadores de erros de mensagens
		<nome_classe, tratador> */
	Hashtable getTratadoresErros() {
		synchronized (tratadoresErros) {
			return tratadoresErros;
		}
	}
	
	/* Remove mensagens de entrada especificadas */
	public void removeMensagensEntrada(Host[] hosts, Class tipo) throws ExcecaoMensagemInexistente {
		if (tipo == null)
			throw new ExcecaoMensagemInexistente("COM040");
		if (hosts == null)
			throw new ExcecaoMensagemInexistente("COM007");
		Logger.println(logSrc + "::removeMensagemEntrada(Host[],tipo) -> "
				+ hosts.length + "," + ClassUtil.obterNomeSimplesClasse(tipo));
		Host hostUnico;
		Servico servico;
		for (int i = 0; i < hosts.length; i++) {
			hostUnico = null;
			try {
				hostUnico = netUtil.getHostUnico(hosts[i]);
			} catch (ExcecaoImpossivelEncontrarHost e) {
				throw new ExcecaoMensagemInexistente("COM032", e);
			}
			try {
				servico = new Servico(hostUnico, MessagingConstants.getIdentServicoLocal());
				String nomeFila = servicoToNomeFila(servico);
				try {
					filaEntrada.removerMensagensTipoFila(nomeFila, tipo);
				} catch (ExcecaoErroAcessoFila e) {}
			} catch (Exception e) {}
		}
	}
	
	/* Remove mensagens de entrada especificadas */
	public void removeMensagensEntrada(Host host, Class tipo) throws ExcecaoMensagemInexistente {
		if (tipo == null)
			throw new ExcecaoMensagemInexistente("COM040");
		if (host == null)
			throw new ExcecaoMensagemInexistente("COM007");
		Logger.println(logSrc + "::removeMensagemEntrada(Host,tipo) -> "
				+ host.toString() + "," + ClassUtil.obterNomeSimplesClasse(tipo));
		try {
			host = netUtil.getHostUnico(host);
		} catch (ExcecaoImpossivelEncontrarHost e) {
			throw new ExcecaoMensagemInexistente("COM032", e);
		}
		Servico servico;
		try {
			servico = new Servico(host, MessagingConstants.getIdentServicoLocal());
			String nomeFila = servicoToNomeFila(servico);
			try {
				filaEntrada.removerMensagensTipoFila(nomeFila, tipo);
			} catch (ExcecaoErroAcessoFila e) {}
		} catch (ExcecaoParametroInvalido e) {}
	}
	
	/* Remove mensagens de saida especificadas */
	public void removeMensagensSaida(Host[] hosts) throws ExcecaoMensagemInexistente {
		if (hosts == null)
			throw new ExcecaoMensagemInexistente("COM007");
		Logger.println(logSrc + "::removeMensagemSaida(Host[]) -> " + hosts.length);
		Host hostUnico;
		Servico servico;
		for (int i = 0; i < hosts.length; i++) {
			hostUnico = hosts[i];
			try {
				hostUnico = netUtil.getHostUnico(hosts[i]);
			} catch (ExcecaoImpossivelEncontrarHost e) {
				throw new ExcecaoMensagemInexistente("COM032", e);
			}
			try {
				servico = new Servico(hostUnico, MessagingConstants.getIdentServicoLocal());
				String nomeFila = servicoToNomeFila(servico);
				try {
					filaSaida.limparFila(nomeFila);
				} catch (ExcecaoErroAcessoFila e) {}
			} catch (ExcecaoParametroInvalido e) {}
		}
	}
	
	/* Remove mensagens de saida especificadas */
	public void removeMensagensSaida(Host[] hosts, Class tipo) throws ExcecaoMensagemInexistente {
		if (tipo == null)
			throw new ExcecaoMensagemInexistente("COM040");
		if (hosts == null)
			throw new ExcecaoMensagemInexistente("COM007");
		Logger.println(logSrc + "::removeMensagemSaida(Host[],tipo) -> [" 
				+ hosts.length + "]," + ClassUtil.obterNomeSimplesClasse(tipo));
		Host hostUnico;
		Servico servico;
		for (int i = 0; i < hosts.length; i++) {
			hostUnico = null;
			try {
				hostUnico = netUtil.getHostUnico(hosts[i]);
			} catch (ExcecaoImpossivelEncontrarHost e) {
				throw new ExcecaoMensagemInexistente("COM032", e);
			}
			try {
				servico = new Servico(hostUnico, MessagingConstants.getIdentServicoLocal());
				String nomeFila = servicoToNomeFila(servico);
				try {
					filaSaida.removerMensagensTipoFila(nomeFila, tipo);
				} catch (ExcecaoErroAcessoFila e) {}
			} catch (ExcecaoParametroInvalido e) {}
		}
	}
	
	/* Remove mensagens de saida especificadas */
	public void removeMensagensSaida(Host host) throws ExcecaoMensagemInexistente {
		if (host == null)
			throw new ExcecaoMensagemInexistente("COM007");
		Logger.println(logSrc + "::removeMensagemSaida(Host) -> " + host.toString());
		try {
			host = netUtil.getHostUnico(host);
		} catch (ExcecaoImpossivelEncontrarHost e) {
			throw new ExcecaoMensagemInexistente("COM032", e);
		}
		Servico servico;
		try {
			servico = new Servico(host, MessagingConstants.getIdentServicoLocal());
			String nomeFila = servicoToNomeFila(servico);
			try {
				filaSaida.limparFila(nomeFila);
			} catch (ExcecaoErroAcessoFila e) {}
		} catch (ExcecaoParametroInvalido e) {}
	}
	
	/* Remove mensagens de saida especificadas */
	public void removeMensagensSaida(Host host, Class tipo) throws ExcecaoMensagemInexistente {
		Logger.println(logSrc + "::removeMensagemSaida(Host,Class) -> Inicio");
		if (tipo == null)
			throw new ExcecaoMensagemInexistente("COM040");
		if (host == null)
			throw new ExcecaoMensagemInexistente("COM007");
		try {
			host = netUtil.getHostUnico(host);
		} catch (ExcecaoImpossivelEncontrarHost e) {
			throw new ExcecaoMensagemInexistente("COM032", e);
		}
		Servico servico;
		try {
			servico = new Servico(host, MessagingConstants.getIdentServicoLocal());
			String nomeFila = servicoToNomeFila(servico);
			try {
				filaSaida.removerMensagensTipoFila(nomeFila, tipo);
			} catch (ExcecaoErroAcessoFila e) {}
		} catch (ExcecaoParametroInvalido e) {}
	}
	
	/* Traduz um codigo de erro de envio imediato para sua string correspondente */
	static String traduzCodigoErroEnvioMensagem(int codErro) {
		switch (codErro) {
		case RET_ERRO_ID_SERVICO_ORIGEM : return "COM020";
		case RET_ERRO_PERSIST_MSG : return "COM021";
		case RET_ERRO_MSG_DESCONHECIDA : return "COM022";
		case RET_ERRO_MSG_SEM_TRATADOR : return "COM023";
		case RET_ERRO_TRATAMENTO_MSG : return "COM024";
		}
		return "COM025";
	}
	
	/* Retorna o formato de envio da mensagem especificada */
	static String getFormatoEnvioMsg(Mensagem msg) throws ExcecaoParametroInvalido {
		String formato = (String)MessagingConstants.getFormatosEnvioMsgNaoPadrao().get(msg.getClass().getName());
		if (formato == null)
			formato = MessagingConstants.getFormatoPadraoEnvio();
		return formato;
	}
	
	/* Retorna o servico que representa o modulo local */
	public Servico getServicoLocal() {
		return servicoLocal;
	}
	
	/* Remove todas mensagens de entrada de todos os servicos */
	public void removeMensagensEntrada() {
		Logger.println(logSrc + "::removeMensagensEntrada()");
		try {
			filaEntrada.limparFilas();
		} catch (Exception e) {}
	}
	
	/* Remove mensagens de entrada especificadas */
	public void removeMensagensEntrada(Servico[] servicos, Class tipoMsg) throws ExcecaoMensagemInexistente {
		if (tipoMsg == null)
			throw new ExcecaoMensagemInexistente("COM040");
		if (servicos == null)
			throw new ExcecaoMensagemInexistente("COM007");
		Logger.println(logSrc + "::removeMensagemEntrada(Servico[],tipo) -> "
				+ servicos.length + "," + ClassUtil.obterNomeSimplesClasse(tipoMsg));
		Servico[] servUnicos = new Servico[servicos.length];
		try {
			for (int i = 0; i < servicos.length; i++) {
				servUnicos[i] = netUtil.getServicoUnico(servicos[i]);
			}
		} catch (ExcecaoImpossivelEncontrarHost e) {
			throw new ExcecaoMensagemInexistente("COM032", e);
		}
		for (int i = 0; i < servUnicos.length; i++) {
			try {
				String nomeFila = servicoToNomeFila(servUnicos[i]);
				filaEntrada.removerMensagensTipoFila(nomeFila, tipoMsg);
			} catch (ExcecaoErroAcessoFila e) {}
		}
	}
	
	/* Remove mensagens de entrada especificadas */
	public void removeMensagensEntrada(Servico servico) throws ExcecaoMensagemInexistente {
		if (servico == null)
			throw new ExcecaoMensagemInexistente("COM007");
		Logger.println(logSrc + "::removeMensagemEntrada(Servico) -> " + servico.toString());
		Servico servUnico = null;
		try {
			servUnico = netUtil.getServicoUnico(servico);
		} catch (ExcecaoImpossivelEncontrarHost e) {
			throw new ExcecaoMensagemInexistente("COM032", e);
		}
		try {
			String nomeFila = servicoToNomeFila(servUnico);
			filaEntrada.limparFila(nomeFila);
		} catch (ExcecaoErroAcessoFila e) {}
	}
	
	/* Remove mensagens de entrada de um tipo especificado */
	public void removeMensagensEntrada(Servico servico, Class tipo) throws ExcecaoMensagemInexistente {
		if (tipo == null)
			throw new ExcecaoMensagemInexistente("COM040");
		if (servico == null)
			throw new ExcecaoMensagemInexistente("COM007");
		Logger.println(logSrc + "::removeMensagemEntrada(Servico,tipo) -> "
				+ servico.toString() + "," + ClassUtil.obterNomeSimplesClasse(tipo));
		Servico servUnico = null;
		try {
			servUnico = netUtil.getServicoUnico(servico);
		} catch (ExcecaoImpossivelEncontrarHost e) {
			throw new ExcecaoMensagemInexistente("COM032", e);
		}
		try {
			String nomeFila = servicoToNomeFila(servUnico);
			filaEntrada.removerMensagensTipoFila(nomeFila, tipo);
		} catch (ExcecaoErroAcessoFila e) {}
	}
	
	/* Remove todas mensagens de saida de todos os servicos */
	public void removeMensagensSaida() throws ExcecaoMensagemInexistente {
		Logger.println(logSrc + "::removeMensagensSaida()");
		try {
			filaSaida.limparFilas();
		} catch (Exception e) {}
	}

	/* Remove mensagens de saida especificadas */
	public void removeMensagensSaida(Servico[] servicos) throws ExcecaoMensagemInexistente {
		if (servicos == null)
			throw new ExcecaoMensagemInexistente("COM007");
		Logger.println(logSrc + "::removeMensagensSaida(Servico[]) -> " + servicos.length);
		Servico[] servUnicos = new Servico[servicos.length];
		try {
			for (int i = 0; i < servicos.length; i++) {
				servUnicos[i] = netUtil.getServicoUnico(servicos[i]);
			}
		} catch (ExcecaoImpossivelEncontrarHost e) {
			throw new ExcecaoMensagemInexistente("COM032", e);
		}
		for (int i = 0; i < servUnicos.length; i++) {
			try {
				String nomeFila = servicoToNomeFila(servUnicos[i]);
				filaSaida.limparFila(nomeFila);
			} catch (ExcecaoErroAcessoFila e) {}
		}
	}
	
	/* Remove mensagens de saida de tipo especificadas */
	public void removeMensagensSaida(Servico[] servicos, Class tipo) throws ExcecaoMensagemInexistente {
		if (tipo == null)
			throw new ExcecaoMensagemInexistente("COM040");
		if (servicos == null)
			throw new ExcecaoMensagemInexistente("COM007");
		Logger.println(logSrc + "::removeMensagemSaida(Servico[],tipo) -> "
				+ servicos.length + "," + ClassUtil.obterNomeSimplesClasse(tipo));
		Servico[] servUnicos = new Servico[servicos.length];
		try {
			for (int i = 0; i < servicos.length; i++) {
				servUnicos[i] = netUtil.getServicoUnico(servicos[i]);
			}
		} catch (ExcecaoImpossivelEncontrarHost e) {
			throw new ExcecaoMensagemInexistente("COM032", e);
		}
		for (int i = 0; i < servUnicos.length; i++) {
			try {
				String nomeFila = servicoToNomeFila(servUnicos[i]);
				filaSaida.removerMensagensTipoFila(nomeFila, tipo);
			} catch (ExcecaoErroAcessoFila e) {}
		}
	}
	
	/* Remove mensagens de saida especificadas */
	public void removeMensagensSaida(Servico servico) throws ExcecaoMensagemInexistente {
		if (servico == null)
			throw new ExcecaoMensagemInexistente("COM007");
		try {
			servico = netUtil.getServicoUnico(servico);
		} catch (ExcecaoImpossivelEncontrarHost e) {
			throw new ExcecaoMensagemInexistente("COM032", e);
		}
		Logger.println(logSrc + "::removeMensagemSaida(Servico) -> " + servico.toString());
		try {
			String nomeFila = servicoToNomeFila(servico);
			filaSaida.limparFila(nomeFila);
		} catch (ExcecaoErroAcessoFila e) {}
	}
	
	/* Remove mensagens de saida especificadas */
	public void removeMensagensSaida(Servico servico, Class tipo) throws ExcecaoMensagemInexistente {
		Logger.println(logSrc + "::removeMensagemSaida(Servico,Class) -> Inicio");
		if (tipo == null)
			throw new ExcecaoMensagemInexistente("COM040");
		if (servico == null)
			throw new ExcecaoMensagemInexistente("COM007");
		Servico servUnico = null;
		try {
			servUnico = netUtil.getServicoUnico(servico);
		} catch (ExcecaoImpossivelEncontrarHost e) {
			throw new ExcecaoMensagemInexistente("COM032", e);
		}
		try {
			String nomeFila = servicoToNomeFila(servUnico);
			filaSaida.removerMensagensTipoFila(nomeFila, tipo);
		} catch (ExcecaoErroAcessoFila e) {}
	}
	
	/* Retorna o tratador de erros registrado para a classe de mensagem 
	   especificada (null caso inexistente) */
	static TratadorDeErrosDeMensagens getTratadorDeErros(Class tipo) {
		synchronized (tratadoresErros) {
			return (TratadorDeErrosDeMensagens)tratadoresErros.get(tipo.getName());
		}
	}
	
	/* Retorna o tratador de mensagem registrado para a classe passada (null caso inexistente) */
	static TratadorDeMensagensNaoImediatas getTratadorDeMensagens(Class tipo) {
		synchronized (tratadores) {
			return (TratadorDeMensagensNaoImediatas)tratadores.get(tipo.getName());
		}
	}
	
	/* Retorna o tratador de mensagem imediata registrado para a classe passada 
	   (null caso inexistente) */
	static TratadorDeMensagensImediatas getTratadorDeMensagensImediatas(Class tipo) {
		synchronized (tratadoresImediatos) {
			return (TratadorDeMensagensImediatas)tratadoresImediatos.get(tipo.getName());
		}
	}
	
	/* Remove mensagens de entrada especificadas */
	public void removeMensagensEntrada(Servico[] servicos) throws ExcecaoMensagemInexistente {
		if (servicos == null)
			throw new ExcecaoMensagemInexistente("COM007");
		Logger.println(logSrc + "::removeMensagensEntrada(Servico[]) -> " + servicos.length);
		Servico[] servUnicos = new Servico[servicos.length];
		try {
			for (int i = 0; i < servicos.length; i++) {
				servUnicos[i] = netUtil.getServicoUnico(servicos[i]);
			}
		} catch (ExcecaoImpossivelEncontrarHost e) {
			throw new ExcecaoMensagemInexistente("COM032", e);
		}
		for (int i = 0; i < servUnicos.length; i++) {
			try {
				String nomeFila = servicoToNomeFila(servUnicos[i]);
				filaEntrada.limparFila(nomeFila);
			} catch (ExcecaoErroAcessoFila e) {}
		}
	}
	
	/* Envia a mensagem especificada de forma imediata e sem espera de resposta */
	public void enviaMensagemImediataSemEspera(Mensagem msg, Servico destino) {
		String logMsg = logSrc + "::enviaMensagemImediataSemEspera() -> ";
		try {
			destino = netUtil.getServicoUnico(destino);
		} catch (ExcecaoImpossivelEncontrarHost e) {
			Logger.println(logMsg + "Ignorando erro instanciacao NetUtil...");
		}
		destino = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(destino, SENTIDO_SAINTE);
		ThreadEnvioMensagemImediataSemEspera t = new ThreadEnvioMensagemImediataSemEspera(this, msg, destino);
		t.start();
	}
	
	/* Atalho para uso do metodo enviaMensagemImediata de forma estatica passando como argumento 
	   de timeout o valor -1, para que assim seja usado a configuracao padrao. */
	public static Mensagem enviaMensagemImediata (Mensagem msg, Host destino, String tipoAcesso) 
		                                           throws ExcecaoParametroInvalido,
		                                                  ExcecaoErroEnvioMensagem {
		return enviaMensagemImediata(msg, destino, tipoAcesso, -1);
	}
	
	/* Recebe um identificador de endereco de rede (Host), representando o destino, e 
	   uma mensagem, e a encaminha o mesmo utilizando a camada de mensageria. Esta 
	   forma de chamada e estatica, ou seja, nao cria instancia do controlador. */
	public static Mensagem enviaMensagemImediata (Mensagem msg, Host destino, String tipoAcesso, int timeout) 
		                                           throws ExcecaoParametroInvalido,
		                                                  ExcecaoErroEnvioMensagem {
		iniciarLogger();
		Servico sDestino = null;
		try {
			sDestino = new Servico(
				destino, 
				MessagingConstants.getIdentServicoLocal()
				);
		} catch (ExcecaoParametroInvalido e) {
			throw new ExcecaoErroEnvioMensagem("COM027", e);
		}
		return enviaMensagemImediataEstatico(msg, sDestino, tipoAcesso, timeout);
	}
	
	/* Atalho para uso do metodo enviaMensagemImediata de forma estatica passando como argumento 
	   de timeout o valor -1, para que assim seja usado a configuracao padrao. */
	public static Mensagem enviaMensagemImediata (Mensagem msg, Servico destino, String tipoAcesso) 
		                                          throws ExcecaoParametroInvalido,
		                                                 ExcecaoErroEnvioMensagem {
		return enviaMensagemImediataEstatico(msg, destino, tipoAcesso, -1);
	}
	
	/* Recebe um identificador de servico (Servico), representando o destino, e 
	   uma mensagem, e a encaminha o mesmo utilizando a camada de mensageria. Esta 
	   forma de chamada e estatica, ou seja, nao cria instancia do controlador. */
	public static Mensagem enviaMensagemImediata (Mensagem msg, Servico destino, String tipoAcesso, int timeout) 
		                                          throws ExcecaoParametroInvalido,
		                                                 ExcecaoErroEnvioMensagem {
		return enviaMensagemImediataEstatico(msg, destino, tipoAcesso, timeout);
	}
	
	// Metodo responsavel por tratar envios imediatos com implementacao estatica
	private static Mensagem enviaMensagemImediataEstatico(Mensagem msg, Servico destino, 
													      String tipoAcesso, int timeout) 
		                                                  throws ExcecaoParametroInvalido,
		                                                         ExcecaoErroEnvioMensagem {
		iniciarLogger();
		// Checa parametros especificados
		if (msg == null) 
			throw new ExcecaoParametroInvalido("COM019");
		if (destino == null) 
			throw new ExcecaoParametroInvalido("COM009");
		if (tipoAcesso == null) 
			throw new ExcecaoParametroInvalido("COM006");
		// Obtem o utilitario de rede
		NetUtil netUtil = null;
		Servico servico = destino;
		try {
			netUtil = GerenciadorDeAcesso.getInstanciaNetUtil(tipoAcesso);
		} catch (ExcecaoErroInstanciacaoNetUtil e) {
			throw new ExcecaoErroEnvioMensagem("COM058", e);
		}
		// Obtem instancia unica do servico destino
		try {
			servico = netUtil.getServicoUnico(destino);
		} catch (ExcecaoImpossivelEncontrarHost e) {
			throw new ExcecaoErroEnvioMensagem("COM032", e);
		}
		// Converte servico para sua representacao nomeada (se aplicavel)
		servico = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(servico, SENTIDO_SAINTE);
		// Obtem os parametros do tipo de acesso
		HashMap paramsProto = getParametrosTipoAcesso(tipoAcesso);
		// Cria conexao e envia mensagem ao servico informado
		Conector conector = null;
		InputStream entrada;
		OutputStream saida;
		try {
			conector = GerenciadorDeAcesso.getInstanciaConector(tipoAcesso, servico, paramsProto);
			int timeoutAtual = timeout < 0 ? MessagingConstants.getTimeoutMsgSincrona() : timeout;
			conector.setTimeout(timeoutAtual);
		} catch (Exception e) {
			// Erro obtendo instancia do conector
			throw new ExcecaoErroEnvioMensagem("COM028", e);
		}
		Mensagem resposta = null;
		try {
			try {
				conector.abreConexao();
				entrada = conector.getFluxoEntrada();
				saida = conector.getFluxoSaida();
			} catch (Exception e) {
				// Erro abrindo conexao
				throw new ExcecaoErroEnvioMensagem("COM028", e);
			}
			// Transmite mensagem (tipo imediata)
			try {
				TransmissorDeMensagens.transmiteMensagem(entrada, saida, msg, MSG_SINCRONA);
			} catch (IOException e) {
				// Erro transmitindo mensagem
				throw new ExcecaoErroEnvioMensagem("COM044");
			}
			// Recebe resposta
			String formato = getFormatoEnvioMsg(msg);
			try {
				if (formato.equals("JavaObject"))
					resposta = (Mensagem) TransmissorDeMensagens.recebeObjetoSerializado(entrada);
			} catch (Exception e) {
				// Erro recebendo resposta
				throw new ExcecaoErroEnvioMensagem("COM029", e);
			}
		} finally {
			// Fecha a conexao
			try { conector.fechaConexao(); } catch (ExcecaoConexaoNaoEstabelecida e) { /* ignora */ }
		}
		return resposta;
	}
	
	/* Recebe um identificador de servico (Servico), representando o destino, e 
	   uma mensagem, e a encaminha o mesmo utilizando a camada de mensageria. 
	   Esta implementacao nao-estatica e utilizada internamente a classe. */
	private Mensagem enviaMensagemImediataNaoEstatico(Mensagem msg, Servico destino, int timeout) 
		                                               throws ExcecaoParametroInvalido,
		                                                      ExcecaoErroEnvioMensagem {
		String logMsg = logSrc + "::enviaMensagemImediataNaoEstatico() -> ";
		// Checa argumentos recebidos
		if (msg == null) 
			throw new ExcecaoParametroInvalido("COM019");
		if (destino == null) 
			throw new ExcecaoParametroInvalido("COM009");
		// Obtem instancia unica do servico destino
		try {
			destino = netUtil.getServicoUnico(destino);
		} catch (ExcecaoImpossivelEncontrarHost e) {
			throw new ExcecaoErroEnvioMensagem("COM032", e);
		}
		// Converte servico para sua representacao nomeada (se aplicavel)
		destino = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(destino, SENTIDO_SAINTE);
		// Obtem uma conexao ao servico informado
		Conector conector = null;
		try {
			conector = gerConexoes.alocarConexaoSainte(destino);
		} catch (Exception e) {
			Logger.println(logMsg + "erro alocando conexao para '" + destino.toString() + "'");
			throw new ExcecaoErroEnvioMensagem("COM028", e);
		}
		// Utiliza a conexao criada para enviar a mensagem
		InputStream entrada;
		OutputStream saida;
		Mensagem resposta = null;
		Exception erroConexao = null;
		try {
			int timeoutAtual = timeout < 0 ? MessagingConstants.getTimeoutMsgSincrona() : timeout;
			conector.setTimeout(timeoutAtual);
			try {
				entrada = conector.getFluxoEntrada();
				saida = conector.getFluxoSaida();
			} catch (ExcecaoConexaoNaoEstabelecida e) {
				erroConexao = e;
				throw new ExcecaoErroEnvioMensagem("COM028", e);
			}
			// Transmite mensagem (tipo imediata)
			TransmissorDeMensagens.transmiteMensagem(entrada, saida, msg, MSG_SINCRONA);
			// Recebe resposta
			String formato = getFormatoEnvioMsg(msg);
			if (formato.equals("JavaObject"))
				resposta = (Mensagem) TransmissorDeMensagens.recebeObjetoSerializado(entrada);
			return resposta;
		} catch (IOException e) {
			// Erro transmitindo mensagem
			erroConexao = e;
		} catch (Exception e) {
			// Erro recebendo resposta
			throw new ExcecaoErroEnvioMensagem("COM029", e);
		} finally {
			// Desaloca a conexao usada, indicando se houve erro de conexao
			gerConexoes.desalocarConexaoSainte(conector, erroConexao != null);
			if (erroConexao != null) {
				// Se houve erro, abandona o processo com uma excecao
				throw new ExcecaoErroEnvioMensagem("COM029", erroConexao);
			}
		}
		return resposta;
	}
	
	/* Envia a mensagem especificada de forma imediata e estatica, delegando o envio 
	   a outra thread, sem espera de resposta. */
	public static void enviaMensagemImediataSemEspera (Mensagem msg, Servico destino, String tipoAcesso) {
		String logMsg = logSrc + "::enviaMensagemImediataSemEspera() -> ";
		iniciarLogger();
		// Obtem o utilitario de rede
		NetUtil netUtil = null;
		try {
			netUtil = GerenciadorDeAcesso.getInstanciaNetUtil(tipoAcesso);
		} catch (Exception e) {
			Logger.println(logMsg + "Ignorando erro instanciacao NetUtil...");
		}
		// Obtem instancia unica do servico destino
		if (netUtil != null) 
		try {
			destino = netUtil.getServicoUnico(destino);
		} catch (Exception e) {
			Logger.println(logMsg + "Ignorando erro obtencao svc unico...");
		}
		// Converte servico para sua representacao nomeada (se aplicavel)
		destino = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(destino, SENTIDO_SAINTE);
		// Cria thread de envio e processamento
		ThreadEnvioMensagemImediataSemEspera t = new ThreadEnvioMensagemImediataSemEspera(msg, destino, tipoAcesso);
		t.start();
		// Informa que a execucao foi delegada
		Logger.println(logMsg + "Envio delegado para outra thread...");
	}
	
	/* Retorna o total de mensagens na fila de entrada */
	public static long getTotalMensagensFilaEntrada() {
		return filaEntrada.getQuantidadeMensagens();
	}
	
	/* Retorna o total de mensagens na fila de saida */
	public static long getTotalMensagensFilaSaida() {
		return filaSaida.getQuantidadeMensagens();
	}
	
	/* Retorna o total de mensagens prioritarias na fila de entrada */
	public static long getTotalMensagensPrioritariasFilaEntrada() {
		return repPrioridadesEntrada.getQuantidadeMensagens();
	}
	
	/* Retorna o total de mensagens prioritarias na fila de saida */
	public static long getTotalMensagensPrioritariasFilaSaida() {
		return repPrioridadesSaida.getQuantidadeMensagens();
	}
	
	/* Obtem a referencia ao ClassLoader das classes que processarao a classe especificada */
	static ClassLoader obterClassLoaderTratadadorMensagem(String nomeClasseMsg) {
		ClassLoader retorno = null;
		// Tenta localizar nos tratadores de mensagens imediatas
		TratadorDeMensagensImediatas tms = (TratadorDeMensagensImediatas)ControladorDeMensagens.getTratadoresDeMensagensImediatas().get(nomeClasseMsg);
		if (tms != null) {
			retorno = tms.getClass().getClassLoader();	
		} else {
			// Tenta localizar nos tratadores de mensagens nao-imediatas
			TratadorDeMensagens tma = (TratadorDeMensagens)ControladorDeMensagens.getTratadoresDeMensagens().get(nomeClasseMsg);
			if (tma != null) {
				retorno = tma.getClass().getClassLoader();
			}
		}	
		// Retorna o resultado da pesquisa
		return retorno;
	}
	
	//************************//
	// Metodo de conversao    //
	// Properties para Bundle //
	//************************//
	
	/* Converte um properties para um bundle */
	private static ResourceBundle prop2bundle(Properties prop) {
		ResourceBundle bundle;
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			prop.store(baos, null);
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			baos.close();
			bundle = new PropertyResourceBundle(bais);
			bais.close();
		} catch (Exception e) {
			return null;
		}
		return bundle;
	}
	
	/* Verifica se uma mensagem esta estacionada em uma fila de entrada para um servico */
	public boolean isMensagemNaFilaDeEntrada(Servico servico, Class classeMsg, String chave) {
		try {
			servico = netUtil.getServicoUnico(servico);
		} catch (ExcecaoImpossivelEncontrarHost e) {}
		servico = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(servico, SENTIDO_ENTRANTE);
		String nomeFila = servicoToNomeFila(servico);
		return filaEntrada.isMensagemNaFila(nomeFila, classeMsg, chave);
	}
	
	/* Verifica se uma mensagem esta estacionada em uma fila de saida para um servico */
	public boolean isMensagemNaFilaDeSaida(Servico servico, Class classeMsg, String chave) {
		try {
			servico = netUtil.getServicoUnico(servico);
		} catch (ExcecaoImpossivelEncontrarHost e) {}
		servico = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(servico, SENTIDO_SAINTE);
		String nomeFila = servicoToNomeFila(servico);
		return filaSaida.isMensagemNaFila(nomeFila, classeMsg, chave);
	}
	
	//******************************//
	// Metodos relativos a servicos //
	//        nomeados              //
	//******************************//
	
	/* Converte um nome de fila para um servico. Se estiver no formato codificado esta 
	   informacao e restaurada, senao, sao consultadas as caches de servicos remotos nomeados. 
	   Sem resposta das tabelas, e criado um pseudo-servico com o nome especificado e host vazio.
	   Obs: o parametro sentido admite 2 (filas de entrada) e 1 (filas de saida). */
	static Servico nomeFilaToServico(String nomeFila, int sentido) throws ExcecaoParametroInvalido {
		// Verifica se o formato e esperado (unicos parametros restaurados via nome)
		if (nomeFila.indexOf('_') >= 0 && 
	        nomeFila.indexOf('#') >= 0) {
			// Recebe o nome original
	        nomeFila = nomeFila.replace('_', '.');
	        nomeFila = nomeFila.replace('#', ':');
			// Retorna servico convertendo o nome de fila
	        return new Servico(nomeFila);
		}
		// Busca informacoes sobre o servico na cache
		ServicoNomeado svc = CacheServicosRemotosNomeados.obterSvcNomIdentNome(nomeFila, sentido);
		if (svc != null){
			// Retorna o servico encontrado
			return svc;
		}
		// Retorna um pseudo-servico (soh tem o nome)
		return new ServicoNomeado(new Host(""), "", nomeFila);
	}
	
	/* Converte um servico para um nome de fila */
	static String servicoToNomeFila(Servico servico) {
		// Caso conheca o nome, usa-o
		if (servico instanceof ServicoNomeado) {
			return ((ServicoNomeado)servico).getNomeServico(); 
		}
		// Caso contrario, apenas codifica o nome da fila
		String strServ = servico.toString();
        strServ = strServ.replace('.', '_');
        strServ = strServ.replace(':', '#');
        return strServ;
	}

	/* Adiciona uma lista de servicos nomeados as caches de servicos remotos nomeados
	   (saida e entrada), permitindo assim que servicos possam ser identificados 
	   por um nome. */
	public static void incluirServicosNomeadosIdentificados(ServicoNomeado[] servicos) {
		iniciarLogger();
		String logMsg = logSrc + "::incluirServicosNomeadosIdentificados -> ";
		// Obtem o utilitario de rede
		NetUtil netUtil = null;
		try {
			netUtil = GerenciadorDeAcesso.getInstanciaNetUtil(MessagingConstants.getTipoAcesso());
		} catch (Exception e) {
			Logger.println(logMsg + "Ignorando erro instanciacao NetUtil...");
		}
		// Converte os servicos recebidos para unicos
		ServicoNomeado[] svcs = new ServicoNomeado[servicos.length];
		for (int i = 0; i < servicos.length; i++) {
			svcs[i] = servicos[i];
			if (netUtil != null) try {
				svcs[i] = (ServicoNomeado)netUtil.getServicoUnico(servicos[i]);
			} catch (ExcecaoImpossivelEncontrarHost e) { 
				svcs[i] = servicos[i]; 
			}
		}
		// Atualiza as caches de servicos nomeados (saida e entrada)
		CacheServicosRemotosNomeados.atualizar(svcs, SENTIDO_SAINTE);
		CacheServicosRemotosNomeados.atualizar(svcs, SENTIDO_ENTRANTE);
	}
	
	/* Metodo de retorno dos eventos de mudanca em um servico nomeado na cache de servicos 
	   remotos. Renomeia a fila do sentido informado (2 para entrada, 1 para saida) 
	   do nome original para o nome do novo servico. */
	public void notificacaoMudancaServicoRemotoNomeado(ServicoNomeado svcOriginal, ServicoNomeado svcNovo, int sentido) {
		String logMsg = logSrc + "notificacaoMudancaServicoRemotoNomeado() -> ";
		String nomeOriginal = null;
		// Obtem o nome original da fila (caso informacao de servico anterior nao exista,
		// uma tentativa de deducao heuristica e realizada)
		if (svcOriginal == null) {
			// Nao foi fornecido o servico original
			Logger.println(logMsg + "sem informacao anterior no cache " + sentidoToStr(sentido) + 
					" para o servico '" + svcNovo.toStrLog() + " (" + svcNovo.toString() + ")'");
			try {
				nomeOriginal = servicoToNomeFila(new Servico(svcNovo.toStrChave()));
			} catch (Exception e) {
				Logger.println(logMsg + "erro inferindo nome de fila " +
						"para o servico '" + svcNovo.toStrLog() + " (" + svcNovo.toString() + ")'");
				return;
			}
			Logger.println(logMsg + "nome orignal de fila inferido para o servico '" + svcNovo.toStrLog() + 
					" (" + svcNovo.toString() + ")' = '" + nomeOriginal + "'");
		} else {
			// Nome de fila original informado
			nomeOriginal = servicoToNomeFila(svcOriginal.toServico());
			Logger.println(logMsg + "nome de fila original para o servico '" + svcNovo.toStrLog() + 
					" (" + svcNovo.toString() + ")' = '" + nomeOriginal + "'");
		}
		// Obtem nome atual da fila
		String nomeNovo = servicoToNomeFila(svcNovo);
		// Renomeia a fila de entrada
		if (filaEntrada != null && sentido == SENTIDO_ENTRANTE) try {
			filaEntrada.renomearFila(nomeOriginal, nomeNovo);
		} catch (Exception e) {
			// ignora erro
		}
		// Renomeia a fila de saida
		if (filaSaida != null && sentido == SENTIDO_SAINTE) try {
			filaSaida.renomearFila(nomeOriginal, nomeNovo);
		} catch (Exception e) {
			// ignora erro
		}
	}	
	
	/* Converte um tipo de sentido para uma string descritiva */
	private static String sentidoToStr(int sentido) {
		switch (sentido) {
		case SENTIDO_SAINTE: return "sainte";
		case SENTIDO_ENTRANTE: return "entrante";
		}
		return "???";
	}
	
	//********************************//
	// Metodos de transferencia de    //
	// arquivos                       //
	//********************************//
	
	/* Cria um cliente para transferencia de arquivos */
	public ClienteTransfArquivos criarClienteTransfArquivos() throws ExcecaoTransfArquivos {
		return new ClienteTransfArquivosFTP(MessagingConstants.getDirBaseTransfArquivos(), gerConexoes, MessagingConstants.getAceitarRefAbsDirBaseTransfArquivos());
	}
	
	//********************************//
	// Metodo para carregar classe    //
	// por reflexao                   //
	//********************************//
	
	/* Carregar classe por reflexao */
	static Class carregarClasse(String nomeClasse){
		try {
			return Class.forName(nomeClasse);
		} catch(ClassNotFoundException erro) {
			throw new NoClassDefFoundError(erro.getMessage());
		}
	}
	
}
