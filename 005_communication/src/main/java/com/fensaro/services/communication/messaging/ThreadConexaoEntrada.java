package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.ServicoNomeado;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.ExcecaoConexaoNaoEstabelecida;
import com.fensaro.services.communication.access.ExcecaoNenhumaThreadDisponivel;
import com.fensaro.services.communication.access.ExcecaoServicoNaoDefinido;
import com.fensaro.services.communication.messaging.filetransfer.ConstantesTransfArquivos;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.log.Logger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

/**
 * Implementa 1 thread para tratar uma conexao de entrada proveniente de um servico remoto.
 * Esta thread continua tratando mensagens proveninente desse servico remoto ate que a conexao nao esteja mais em atividade.
 */
final class ThreadConexaoEntrada extends Thread implements ConstantesLocais, ConstantesTransfArquivos {

	/**
	 * Fonte de origem para mensagens de log
	 */
	private static String logSrc = ClassUtil.obterNomeSimplesClasse(ThreadConexaoEntrada.classeThreadConexaoEntrada==null ? (classeThreadConexaoEntrada = carregarClasse("com.fensaro.services.communication.messaging.ThreadConexaoEntrada")) : ThreadConexaoEntrada.classeThreadConexaoEntrada);

	/**
	 * Conexao com o servico remoto que deseja enviar uma mensagem
	 */
	private Conector conexao;

	/**
	 * Servico remoto que esta enviando uma mensagem
	 */
	private Servico svcRemoto;

	/**
	 * Thread responsavel pela fila de entrada do servico
	 */
	private ThreadControleFilaEntrada threadControleFilaEntrada;

	/**
	 * Repositorio de mensagens de entrada persistentes
	 */
	private RepositorioDeMensagens repEntrada;

	/**
	 * Gerenciador de conexoes
	 */
	private GerenciadorDeConexoes gerConexoes;

	/**
	 * Flag que indica quando permitir que uma conexao receba mais de uma mensagem de um servico remoto.
	 * Quando a flag esta habilitada, a thread deve desabilitar seu suporte de timeout de conexao pois podera
	 * ficar bloqueada indefinidamente esperando mensagens adicionais de um servico remoto.
	 */
	private boolean multiMensagem = false;

	/**
	 * Flag que indica que a thread deve ser encerrada.
	 */
	private boolean finalizar = false;

	/**
	 * Cache do objeto Class desta classe, usado para obter o nome de log
	 */
	static Class classeThreadConexaoEntrada;

	/**
	 * Cria uma instancia da thread para tratar mensagens de uma determinada conexao com um servico remoto.
	 * @param conexao conexao que deseja enviar uma mensagem
	 * @param threadControleFilaEntrada thread administradora da fila de entrada
	 * @param repEntrada repositorio de mensagens de entrada persistentes
	 * @param multiMensagem flag (<em>true</em> ou <em>false</em>) que indica se a conexao e multimensagem.
	 * @param gerConexoes gerenciador de conexoes
	 * @exception ExcecaoNenhumaThreadDisponivel quando o servico remoto da conexao nao esta definido
	 */
	ThreadConexaoEntrada(Conector conexao, ThreadControleFilaEntrada threadControleFilaEntrada, RepositorioDeMensagens repEntrada, boolean multiMensagem, GerenciadorDeConexoes gerConexoes) throws ExcecaoNenhumaThreadDisponivel {
		this.conexao = conexao;
		this.threadControleFilaEntrada = threadControleFilaEntrada;
		this.repEntrada = repEntrada;
		this.multiMensagem = multiMensagem;
		this.gerConexoes = gerConexoes;

		// obtem o servico remoto com o qual a conexao foi estabelecida...
		try{
			svcRemoto = conexao.getServicoRemoto();
		}catch(ExcecaoServicoNaoDefinido e){
			throw new ExcecaoNenhumaThreadDisponivel("COM013");
		}
	}

	/**
	 * Metodo principal da thread que tratara todas as conexoes de entrada a partir de um servico remoto.
	 * A conexao pode receber mais de uma mensagem (multimensagem) do servico remoto antes que este encerre a conexao.
	 */
	public void run(){
		String msgDebug = logSrc + "::run() -> ";

		// se a conexao ja estabelecida nao for multimensagem, finaliza a thread apos a primeira mensagem.
		finalizar = ! multiMensagem;

		do{
			Exception erroConexao = null;
			boolean manterConexao = false;
			try{
				if (multiMensagem){
					conexao.setTimeout(0);
				}
	    	try{
			    manterConexao = trataConexaoEntrada();
	    	}catch(SocketTimeoutException e){
	    		Logger.println(msgDebug+"socket timeout!");
	    		if (multiMensagem){
	    			continue;
	    		}
	    		throw e;
	    	}
			}catch(ExcecaoConexaoNaoEstabelecida e){
				Logger.println(msgDebug+"erro conexao nao estabelecida com "+svcRemoto.toStrLog());
				erroConexao = e;
			}catch(EOFException e){
				Logger.println(msgDebug+"desconectado pelo sistema remoto "+svcRemoto.toStrLog());
				erroConexao = e;
			}catch(IOException e){
				Logger.println(msgDebug+"erro de I/O conexao com "+svcRemoto.toStrLog());
				erroConexao = e;
				Logger.println(e);
			}catch(Exception e){
				Logger.println(msgDebug+"erro tratando entrada vinda de "+svcRemoto.toStrLog());
				erroConexao = e;
				Logger.println(e);
			}finally{
				// se a conexao nao eh multimensagem e nao deve ser mantida, ou se houve erro na conexao,
				// entao desaloca a conexao de entrada.
				if ((! multiMensagem && ! manterConexao) || (erroConexao != null)){
					gerConexoes.desalocarConexaoEntrante(conexao, erroConexao != null);
				}else{
					Logger.println(msgDebug+"a conexao foi mantida!");
					if (manterConexao){
						finalizar = true;
					}
				}
				// se houve erro na conexao
				// nao tenta mais tratar mensagens da conexao
				if (erroConexao != null){
					finalizar = true;
				}
			}
		}while(! finalizar);
		Logger.println(msgDebug+"finalizando a thread de "+"entrada para "+svcRemoto.toStrLog());
	}

	/**
	 * Trata a conexao de entrada a partir de um servico remoto.
	 * <br><b>Observacao:</b> A conexao podera ser mantida pelo servico remoto para envio de mensagens adicionais.
	 * @return true ou false conforme a conexao possa ser mantida.
	 * @exception ExcecaoConexaoNaoEstabelecida
	 * @exception IOException
	 * @exception ClassNotFoundException
	 */
	private boolean trataConexaoEntrada() throws ExcecaoConexaoNaoEstabelecida, IOException, ClassNotFoundException {
		String msgDebug = logSrc + "::trataConexaoEntrada() -> ";

		InputStream entrada = conexao.getFluxoEntrada();
		OutputStream saida = conexao.getFluxoSaida();

		Mensagem msgRecebida;
		int codRet = RET_OK;
		CabecalhoMensagem cabec = (CabecalhoMensagem)TransmissorDeMensagens.recebeObjetoSerializado(entrada);

		String aut = cabec.getAutenticacao();
		if(! aut.startsWith("Msg ") || ! aut.endsWith(" (CSI)")){
			Logger.println(msgDebug+"erro de autenticacao, mensagem de "+svcRemoto.toStrLog()+" foi descartada...");
			return false;
		}

		Logger.println(msgDebug+"cabec: id svc origem = '"+cabec.getIdServicoOrigem()+"'");
		Logger.println(msgDebug+"conexao origem: "+svcRemoto.toStrLog());

		String sistemaOrigem = cabec.getSubsistemaOrigem();

		// substitui o servico associado a conexao por um servico construido com a
		// informacao de origem contida no cabecalho da mensagem.
		Servico origem = ajustarServicoRemoto(svcRemoto, cabec.getIdServicoOrigem(), multiMensagem, sistemaOrigem);
		if(origem == null){
			Logger.println(msgDebug+"erro ajustando servico remoto ao contexto da conexao vinda de "+svcRemoto.toStrLog()+(sistemaOrigem.equals("CSI") ? "" : " ("+sistemaOrigem+")")+". A mensagem foi descartada!");
			codRet = RET_ERRO_ID_SERVICO_ORIGEM;
			TransmissorDeMensagens.enviaCodRet(saida, codRet);
			return false;
		}
		svcRemoto = origem;

		msgRecebida = null;
		Throwable excecao = null;
		try {
			if(cabec.getFormatoEnvio().equals("JavaObject")){
				msgRecebida = (Mensagem)TransmissorDeMensagens.recebeObjetoSerializado(entrada);
			}else{
				Logger.println(msgDebug+"erro, formato desconhecido mensagem vinda de "+svcRemoto.toStrLog()+" foi descartada");
				codRet = RET_ERRO_MSG_DESCONHECIDA;
			}
		}catch(ClassNotFoundException e){
			codRet = RET_ERRO_MSG_DESCONHECIDA;
			excecao = e;
		}catch(java.lang.ClassCastException e){
			codRet = RET_ERRO_MSG_DESCONHECIDA;
			excecao = e;
		}

		if(codRet != RET_OK){
			Logger.println(msgDebug+"erro recebendo mensagem de "+svcRemoto.toStrLog());
			if(excecao != null){
				Logger.println(excecao);
			}
			TransmissorDeMensagens.enviaCodRet(saida, codRet);
			return false;
		}
		Logger.println(msgDebug+"mensagem '"+msgRecebida+"' recebida de "+svcRemoto.toStrLog());

		boolean manter = false;
		// trata a mensagem recebida de acordo com o tipo...
		switch(cabec.getTipoMsg()){
			case MSG_ASSINCRONA_PRIORITARIA:
				TransmissorDeMensagens.manipulaMensagemAssincronaPrioritaria(saida, origem, msgRecebida, repEntrada);
				break;
			case MSG_ASSINCRONA:
				TransmissorDeMensagens.manipulaMensagemAssincrona(saida, origem, msgRecebida, threadControleFilaEntrada.getFilaEntrada(), false, null, null);
				threadControleFilaEntrada.notificacaoMensagem();
				break;
			case MSG_SINCRONA:
				// se a mensagem tem um tratador de nao imediatas associado entao, grava-a na fila de entrada de mensagens para posterior tratamento...
				ListaTratamentoNaoImediatoMsgImediatas lt = ControladorDeMensagens.obterListaTratamentoNaoImediatoMsgImediatas();
				TratadorDeMensagensNaoImediatas tmni = lt.obterTratadorMsg(msgRecebida.getClass());
				if(tmni != null){
					Logger.println(msgDebug+"manipulando msg imediata '"+msgRecebida+"' como nao imediata");
					TransmissorDeMensagens.manipulaMensagemAssincrona(saida, origem, msgRecebida, threadControleFilaEntrada.getFilaEntrada(), true, lt.obterRespostaPadraoMsg(msgRecebida.getClass()), cabec.getFormatoEnvio());
					threadControleFilaEntrada.notificacaoMensagem();
				}else{
					Mensagem msgTmp = msgRecebida;
					boolean msgInternaConexao = ((msgRecebida instanceof MsgSolicConexaoTransfArquivos) || (msgRecebida instanceof MsgSolicConexaoPermanente));
					boolean msgInterna = (msgInternaConexao || (msgRecebida instanceof MsgNotifIdentificacaoServico));
					if(msgInterna){
						msgTmp = new MensagemInterna(msgRecebida, conexao);
					}
					Mensagem resp = TransmissorDeMensagens.manipulaMensagemSincrona(saida, origem, msgTmp, cabec.getFormatoEnvio());
					if(msgInternaConexao){
						if(resp instanceof MsgRespGenerica){
							manter = ((MsgRespGenerica)resp).isSucesso();
						}else if(resp instanceof RespostaMensagemInterna){
							manter = ((RespostaMensagemInterna)resp).isManterConexao();
						}
					}
				}
				break;
		}
		return manter;
	}

	/**
	 * Recebe o servico remoto associado a conexao e ajusta este servico para refletir a origem da mensagem.
	 * @param servicoRemoto servico remoto associado a conexao
	 * @param idOrigem id do servico de origem da mensagem
	 * @param multiMensagem flag que indica se a conexao e multimensagem
	 * @param nomeServico nome do servico remoto.
	 */
	private static Servico ajustarServicoRemoto(Servico servicoRemoto, String idOrigem, boolean multiMensagem, String nomeServico) {
		Servico ret = null;
		boolean nomeado = ! nomeServico.equals("CSI");
		try{
			Host host = servicoRemoto.getHost();
			if(nomeado){
				ret = new ServicoNomeado(host, idOrigem, nomeServico);
			}else{
				ret = new Servico(host, idOrigem);
			}
		}catch(Exception e){
			ret = null;
		}

		// para conexoes que nao sao multimensagem com servico nomeado, atualiza o cache de servicos remotos nomeados
		if(! multiMensagem && nomeado){
			CacheServicosRemotosNomeados.atualizar((ServicoNomeado)ret, SENTIDO_ENTRANTE);
			CacheServicosRemotosNomeados.atualizar((ServicoNomeado)ret, SENTIDO_SAINTE);
		}

		// se o servico remoto ja esta mapeado entao usa o mapeamento
		ret = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(ret, SENTIDO_ENTRANTE);

		return ret;
	}

	/**
	 * Carrega uma classe
	 * @param nomeClasse nome da classe
	 * @return objeto Class
	 */
	static Class carregarClasse(String nomeClasse) {
		try {
			return Class.forName(nomeClasse);
		}
		catch (java.lang.ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
