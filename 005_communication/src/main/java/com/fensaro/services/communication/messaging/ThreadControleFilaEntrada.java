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
 * Implementa uma thread responsavel pela manipulacao da fila de entrada de um servico.
 * Ela criara uma sub-thread ( classe ThreadTratadoraMensagemFilaEntrada) para tratar cada mensagem pendente de uma determinada fila de entrada.
 */
final class ThreadControleFilaEntrada extends Thread implements ConstantesLocais {

	/**
	 * Fonte de origem para mensagens de log
	 */
	private static String logSrc = ClassUtil.obterNomeSimplesClasse(ThreadControleFilaEntrada.classeThreadControleFilaEntrada == null ? (classeThreadControleFilaEntrada = carregarClasse("com.fensaro.services.communication.messaging.ThreadControleFilaEntrada")) : ThreadControleFilaEntrada.classeThreadControleFilaEntrada);

	/**
	 * Tempo de espera entre uma ronda e outra da thread, em milisegundos
	 */
	private int tempoEspera;

	/**
	 * Flag que indica uma ronda ativa.
	 */
	private boolean rondaAtiva = false;

	/**
	 * Flag que indica que a thread deve ser finalizada.
	 */
	private boolean finalizar = false;

	/**
	 * Agrupador das filas de mensagens de entrada (uma para cada servico remoto mapeado)
	 */
	private AgrupamentoFilasDeMensagens filaEntrada;
	
    /**
     * Representa o pool de threads para processar as mensagens da fila de entrada.
     */    
	private ExecutorService threadPool = null;	

	/**
	 * Cache do objeto Class desta classe, usado para obter o nome de log
	 */
	static Class classeThreadControleFilaEntrada;

	/**
	 * Construtor de instancias da thread responsavel pela fila de entrada.
	 * @param filaEntrada agrupamento das filas de mensagens de entrada
	 * @param espera tempo de espera para uma nova ronda, em milisegundos.
	 * @param maxThreadsFilaEntrada numero maximo de threads tratadoras de filas de entrada
	 */
	ThreadControleFilaEntrada(AgrupamentoFilasDeMensagens filaEntrada, int espera, int maxThreadsFilaEntrada){
		this.filaEntrada = filaEntrada;
		this.tempoEspera = espera;
		threadPool = Executors.newFixedThreadPool(maxThreadsFilaEntrada);
	}

	/**
	 * Informa a fila de mensagens tratada pela thread
	 * @return o agrupamento de filas de mensagens de entrada associadas a instancia
	 */
	AgrupamentoFilasDeMensagens getFilaEntrada(){
		return filaEntrada;
	}

	/**
	 * Finaliza a thread
	 */
	void finalizar(){
		synchronized(this){
			finalizar = true;
			try{
				notifyAll();
			}catch(Exception e){}
		}
		
		shutdownPool();
	}
	
	/**
	 * Desliga os recursos que envolvem o pool de threads.
	 */
	void shutdownPool(){
		String msgDebug = logSrc + "::shutdownPool() -> ";
		
        // verifica se o pool ja foi criado ou nao...
        try{
            if(threadPool != null){
                Logger.println(msgDebug + "efetuando o shutdown no pool de threads...");
                
                threadPool.shutdown();
                boolean terminated = threadPool.awaitTermination(10, TimeUnit.SECONDS);
                if(terminated){
                    Logger.println(msgDebug + "todas as threads foram finalizadas." );
                }else{
                    Logger.println(msgDebug + "threads não foram finalizadas, efetuando a interrupção imediata..." );
                    threadPool.shutdownNow();
                }
                
                threadPool = null;
            }
        }catch(Exception e){
            Logger.println(msgDebug + "erro inesperado durante shutdown do pool de threads!" );
            Logger.println(e);          
        }		
	}

	/**
	 * Sinaliza para a thread a notificacao de uma nova mensagem recebida.
	 */
	void notificacaoMensagem(){
		synchronized(this){
			rondaAtiva = true;
			notify();
		}
	}

	/**
	 * Metodo principal da thread. A cada iteracao do loop interno, serao listadas todas as filas de entrada associadas aos servicos remotos mapeados
	 * e uma sub-thread ( ThreadTratadoraMensagemFilaEntrada ) sera lancada para processar mensagens de cada uma das filas de entrada disponiveis.
	 * Apos cada ronda, se nao houver notificacao de mensagem recebida, a thread ficara inativa por um tempo especificado pela variavel
	 * <em>tempoEspera</em>, permanecendo em estado de espera para uma nova ronda ou para outra notificacao de mensagem recebida.
	 */
	public void run(){
		String msgDebug = logSrc + "::run() -> ";
		long espera;
		long tempo;
		long tempoAtual;

		while(!finalizar){
			espera = tempoEspera;
			tempoAtual = System.currentTimeMillis();
			try{
				Enumeration listaFilas = filaEntrada.buscarListaFilasDisponiveis();

				while(listaFilas.hasMoreElements()){
					String nomeFila = (String)listaFilas.nextElement();
					Servico servico = null;
					try{
						servico = ControladorDeMensagens.nomeFilaToServico(nomeFila, 2);
						tempo = 0;
					}catch(ExcecaoParametroInvalido exc_pi){
						Logger.println(msgDebug + "erro criando servico para a fila '" + nomeFila + "', ignorando-a...");
						continue;
					}

					// calcula o tempo para tratar as mensagens da fila...
					try{
						tempo = tempoAtual - filaEntrada.getMarcadorDeTempoFila(nomeFila);
					}catch(ExcecaoErroAcessoFila exc_eaf){
						Logger.println(msgDebug + "erro lendo marcador de tempo da fila '" + nomeFila + "'");
						tempo = tempoEspera;
					}
					// se ainda nao chegou a hora de tratar a fila...
					if (tempo < tempoEspera){
						if((tempoEspera-tempo) < espera){
							espera = (tempoEspera-tempo);
						}
						Logger.println(msgDebug + "faltam " + (tempoEspera-tempo) + "ms para obter a " + "msg da fila '" + nomeFila + "'");
						continue;
					}
					// aciona a thread para processar a fila...
					if(filaEntrada.setEmProcessamentoFila(nomeFila, true)) {
						if(threadPool != null){
							Logger.println(msgDebug + "criando thread para tratar msg da fila '" + nomeFila + "'");
							threadPool.submit(new ThreadTratadoraMensagemFilaEntrada(this, servico));
						}else{
							Logger.println(msgDebug + "pool de threads já foi finalizado. Fila '" + nomeFila + "' não será tratada.");
						}
					}
				}
				// adormece até o proximo ciclo...
				synchronized(this){
					if(! rondaAtiva){
						try{
							wait(espera);
						}catch(Exception e){}
					}
					rondaAtiva = false;
				}
			}catch(Throwable exc){
				Logger.println(msgDebug + "erro inesperado durante a ronda!");
				Logger.println(exc);
			}
		}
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
