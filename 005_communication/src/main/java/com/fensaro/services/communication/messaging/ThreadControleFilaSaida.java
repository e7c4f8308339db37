package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.log.Logger;

import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Implementa uma thread responsavel pela manipulacao de mensagens pendentes de envio.
 * Ela ira percorrer as filas de mensagens pendentes de todos os servicos remotos mapeados pelo ControladorDeMensagens e efetuar sua transmissao.
 */
final class ThreadControleFilaSaida extends Thread implements ConstantesLocais {

	/**
	 * Fonte de origem para mensagens de log
	 */
	private static String logSrc = ClassUtil.obterNomeSimplesClasse(ThreadControleFilaSaida.classeThreadControleFilaSaida == null ? (classeThreadControleFilaSaida = carregarClasse("com.fensaro.services.communication.messaging.ThreadControleFilaSaida")) : ThreadControleFilaSaida.classeThreadControleFilaSaida);

	/**
	 * Agrupamento de filas de saida
	 */
	private AgrupamentoFilasDeMensagens filaSaida;

	/**
	 * Numero maximo de tentativas para transmitir uma mensagem
	 */
	private int maxTentativas;

	/**
	 * Tipo de acesso da conexao com o servico remoto.
	 */
	private String tipoAcesso;

	/**
	 * Tempo de espera, em milisegundos, entre o ultimo acesso a uma fila e o proximo tratamento dessa fila.
	 */
	private int tempoEspera;

	/**
	 * Tempo maximo de resposta de uma conexao (Timeout), em milisegundos.
	 */
	private int timeoutConexao;

	/**
	 * Flag que indica uma ronda ativa da thread
	 */
	private boolean rondaAtiva = false;

	/**
	 * Flag que indica que a thread deve ser finalizada.
	 */
	private boolean finalizar = false;

	/**
	 * Classe responsavel pelo gerenciamento das conexoes de saida.
	 */
	private GerenciadorDeConexoes gerConexoes;

	/**
	 * Representa o pool de threads para processar as mensagens da fila de saida.
	 */
	private ExecutorService threadPool = null;

	/**
	 * Cache do objeto Class desta classe, usado para obter o nome de log
	 */
	static Class classeThreadControleFilaSaida;

	/**
	 * Finaliza a thread
	 */
	void finalizar() {
		synchronized (this) {
			finalizar = true;
			try {
				notifyAll();
			} catch (Exception e) {
			}
		}

		shutdownPool();

	}

	/**
	 * Desliga os recursos que envolvem o pool de threads.
	 */
	void shutdownPool() {
		String msgDebug = logSrc + "::shutdownPool() -> ";

		// verifica se o pool ja foi criado ou nao...
		try {
			if (threadPool != null) {
				Logger.println(msgDebug + "efetuando o shutdown no pool de threads...");

				threadPool.shutdown();
				boolean terminated = threadPool.awaitTermination(10, TimeUnit.SECONDS);
				if (terminated) {
					Logger.println(msgDebug + "todas as threads foram finalizadas.");
				} else {
					Logger.println(msgDebug + "threads não foram finalizadas, efetuando a interrupção imediata...");
					threadPool.shutdownNow();
				}

				threadPool = null;
			}
		} catch (Exception e) {
			Logger.println(msgDebug + "erro inesperado durante shutdown do pool de threads!");
			Logger.println(e);
		}
	}

	/**
	 * Sinaliza para a thread a notificacao de uma nova mensagem recebida.
	 */
	void notificacaoMensagem() {
		synchronized (this) {
			rondaAtiva = true;
			notify();
		}
	}

	/**
	 * Metodo principal da thread responsavel pela fila de saida.
	 * A cada iteracao do loop interno, serao listadas todas as filas de saida associadas aos servicos remotos mapeados
	 * e uma sub-thread ( ThreadTratadoraMensagemFilaSaida ) sera lancada para processar mensagens de cada uma das filas de saida disponiveis.
	 * Apos cada ronda, se nao houver notificacao de mensagem recebida, a thread ficara inativa ate a proxima fila ficar pronta
	 * (no maximo pelo tempo especificado pela variavel <em>tempoEspera</em>), permanecendo em estado de espera para uma nova ronda
	 * ou para uma notificacao de mensagem recebida.
	 */
	public void run() {
		String msgDebug = logSrc + "::run() -> ";
		Servico servico = null;
		String nomeFila;
		long espera;
		long tempo;
		long tempoAtual;

		while (!finalizar) {
			espera = tempoEspera;
			tempoAtual = System.currentTimeMillis();
			try {
				Enumeration listaFilas = filaSaida.buscarListaFilasDisponiveis();

				while (listaFilas.hasMoreElements()) {
					nomeFila = (String) listaFilas.nextElement();
					servico = null;
					try {
						servico = ControladorDeMensagens.nomeFilaToServico(nomeFila, 1);
						tempo = 0;
					} catch (ExcecaoParametroInvalido exc_pi) {
						Logger.println(msgDebug + "erro criando servico para a fila '" + nomeFila + "', ignorando-a...");
						continue;
					}

					// calcula o tempo para tratar as mensagens da fila...
					try {
						tempo = tempoAtual - filaSaida.getMarcadorDeTempoFila(nomeFila);
					} catch (ExcecaoErroAcessoFila exc_eaf) {
						Logger.println(msgDebug + "erro lendo marcador de tempo da fila '" + nomeFila + "'");
						tempo = tempoEspera;
					}
					// se ainda nao chegou a hora de tratar a fila...
					if (tempo < tempoEspera) {
						if ((tempoEspera - tempo) < espera) {
							espera = (tempoEspera - tempo);
						}
						Logger.println(msgDebug + "faltam " + (tempoEspera - tempo) + "ms para obter a " + "msg da fila '" + nomeFila + "'");
						continue;
					}

					// aciona a thread para processar a fila...
					if (filaSaida.setEmProcessamentoFila(nomeFila, true)) {
						if (threadPool != null) {
							Logger.println(msgDebug + "criando thread para enviar msg da fila '" + nomeFila + "'");
							threadPool.submit(new ThreadTratadoraMensagemFilaSaida(this, servico, gerConexoes));
						} else {
							Logger.println(msgDebug + "pool de threads já foi finalizado. Fila '" + nomeFila + "' não será tratada.");
						}
					}
				}
			} catch (Throwable exc) {
				Logger.println(msgDebug + "erro inesperado durante a ronda!");
				Logger.println(exc);
			}

			// adormece ate a proxima ronda
			synchronized (this) {
				if (!rondaAtiva && (espera > 0)) {
					try {
						wait(espera);
					} catch (Exception e) {
					}
				}
				rondaAtiva = false;
			}
		}
	}

	/**
	 * Construtor de instancias da thread responsavel pela fila de saida.
	 * @param filaSaida agrupamento das filas de mensagens pendentes de envio (transmissao)
	 * @param tipoAcesso tipo de conexao com o servico remoto
	 * @param timeoutConexao tempo maximo de resposta de uma conexao (timeout, em milisegundos)
	 * @param espera tempo de espera para uma nova ronda, em milisegundos.
	 * @param maxTentativas numero maximo de tentativas de transmissao por mensagem
	 * @param maxThreadsFilaSaida numero maximo de threads tratadoras da fila de saida
	 * @param gerConexoes gerenciador de conexoes
	 */
	ThreadControleFilaSaida(AgrupamentoFilasDeMensagens filaSaida, String tipoAcesso, int timeoutConexao, int espera, int maxTentativas, int maxThreadsFilaSaida, GerenciadorDeConexoes gerConexoes) {
		this.filaSaida = filaSaida;
		this.tipoAcesso = tipoAcesso;
		this.timeoutConexao = timeoutConexao;
		this.tempoEspera = espera;
		this.maxTentativas = maxTentativas;
		threadPool = Executors.newFixedThreadPool(maxThreadsFilaSaida);
		this.gerConexoes = gerConexoes;
	}

	/**
	 * Informa o agrupatmento de filas pendentes de saida tratado pela thread
	 * @return o agrupamento de filas pendentes de envio associado a instancia
	 */
	AgrupamentoFilasDeMensagens getFilaSaida() {
		return filaSaida;
	}

	/**
	 * Informa o numero maximo de tentativas de transmissao de uma mensagem
	 * @return o numero maximo de tentativas de transmissao de uma mensagem
	 */
	int getMaxTentativas() {
		return maxTentativas;
	}

	/**
	 * Informa o valor do timeout para uma conexao de saida.
	 * @return o valor, em milisegundos, do timeout de uma conexao.
	 */
	int getTimeoutConexao() {
		return timeoutConexao;
	}

	/**
	 * Devolve o tipo de acesso a rede para envio de mensagens.
	 * @return descricao textual do tipo acesso a rede
	 */
	String getTipoAcesso() {
		return tipoAcesso;
	}

	/**
	 * Carrega uma classe
	 * @param nomeClasse nome da classe
	 * @return objeto Class
	 */
	static Class carregarClasse(String nomeClasse) {
		try {
			return Class.forName(nomeClasse);
		} catch (java.lang.ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
