package com.fensaro.services.communication.access.tcpip;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.ExcecaoErroInstanciacaoServidor;
import com.fensaro.services.communication.access.ExcecaoImpossivelEncontrarHost;
import com.fensaro.services.communication.access.Servidor;
import com.fensaro.services.communication.access.TratadorDeConexoesDeEntrada;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.util.log.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Vector;

/**
 * Servidor de conex&otilde;es TCP customizado.
 *
 */
public class ServidorTCPIP extends Servidor {
	private ServerSocket socketServidor;
	private SocketAddress socketAddress;
	private int maxConexoes;
	private Vector /* of ThreadControleServico */ threadsControle;
	private int numConexoesPeriodo = 0;
	private Object lockNumConexoesPeriodo = new Object();
	private Thread threadLogConexoes;

	/**
	 * Threads que aguardam as requisicoes de conexao ao servico,
	 * repassando cada conexao recebida para uma thread obtida do
	 * {@link TratadorDeConexoesDeEntrada}.
	 */
	private static class ThreadControleServico extends Thread {
		int numThread;
		private final ServidorTCPIP servidor;

		public ThreadControleServico(ServidorTCPIP servidor, int numThread) {
			this.servidor = servidor;
			this.numThread = numThread;
		}

		public void run() {
			String logMsg = "ServidorTCPIP::ThreadControleServico("+numThread+")::run() -> ";
			Conector conexao = null;

			long ctErros = 0; // contador de erros seguidos
			// Fica em loop aguardando conexoes.
			while(true) {
				// The flag is checked only between accepts; finalizarServidor closes the socket so
				// a blocked accept() throws and the loop comes back here.
				if (servidor.servidorFinalizado) break;
				Socket cliente = null;
				//
				synchronized(servidor.socketServidor) {
					// This runs under the server socket's monitor, so only one of the ten threads
					// is in accept() or the recovery below at a time.
					try {
						// Aguarda conexao de um cliente (bloqueante).
						cliente = servidor.socketServidor.accept();
						Logger.println(logMsg + "endereco remoto: " +
													 cliente.getInetAddress().getHostAddress() +
													 ":" + cliente.getPort());
						// Zera o contador de erros seguidos.
						ctErros = 0;
					}
					catch (Throwable t) {
						// Possível erro ao aceitar a conexão. Para evitar
						// conexões pendentes, acessamos close()
						if (cliente != null) {
							try {cliente.close();} catch (Throwable trd) {}
						}
						// A cada 6 erros seguidos tentamos rebindar o serviço
						// para restabelecê-lo.
						ctErros++;
						// Consecutive errors 1 to 5 are logged and retried at once. From the sixth
						// on, every multiple of 6 (6, 12, 18...) triggers a rebind, and the others
						// pause 250 ms.
						if (ctErros < 6) {
							Logger.println(logMsg + "erro em accept():");
							Logger.println(t);
							continue;
						}
						else if (ctErros%6 != 0) {
							// evita números altos de iterações curtas
							try { Thread.sleep(250); } catch (Exception e) {}
							continue;
						}
						Logger.println(logMsg + "ocorreram " + ctErros +
															" erros seguidos, restabelecendo o servidor...");
						if (servidor.servidorFinalizado) break;
						try { servidor.socketServidor.close(); } catch (Exception e) {}
						try {
							servidor.socketServidor = servidor.criarServerSocket(((InetSocketAddress) servidor.socketAddress).getPort(), servidor.maxConexoes);
							Logger.println(logMsg + "servidor restabelecido...");
						}
						catch (Exception ebind) {
							Logger.println(logMsg + "erro restabelecendo servidor!");
							// This pause happens while the monitor is held, so the other control
							// threads wait as well.
							try {Thread.sleep(10000);} catch (Exception e) {}
						}
						continue;
					}
				}
				try {
					// O tratamento da conexao ocorre fora do bloco synchronized,
					// liberando o accept() para as demais threads.
					synchronized(servidor.lockNumConexoesPeriodo) {
						// Atualiza contador de conexoesTCPIP recebidas no periodo.
						servidor.numConexoesPeriodo++;
					}
					conexao = servidor.criarConector(cliente);
					Thread thread = servidor.tratadorConexoes.getThreadConexaoEntrada(conexao);
					Logger.println(logMsg + "passando controle para '" + thread.getName() + "'...");
					// The accepting thread goes straight back to accept(); the connection runs on
					// the thread supplied by the tratador.
					thread.start();
				}
				catch (Throwable t) {
					// Para esta conexao nao se fara nenhum caso de tratamento, apenas logando
					// e tudo mais permanece como esta.
					Logger.println(logMsg + "erro ao receber conexao:");
					Logger.println(t);
					// On success the socket belongs to the conector and its thread; it is closed
					// here only on failure.
					if (cliente != null) {
						try {cliente.close();} catch (Throwable trd) {}
					}
				}
			}
		}
	}

	/**
	 * Registra em log a quantidade de conexoesTCPIP recebidas em um intervalo de tempo fixado
	 * em 30min (1.800.000 milissegundos).
	 */
	private static class ThreadLogConexoes extends Thread {
		private final ServidorTCPIP servidor;

		private ThreadLogConexoes(ServidorTCPIP servidor) {
			this.servidor = servidor;
		}

		public void run() {
			while(true) {
				if (servidor.servidorFinalizado) break;
				long tempo = System.currentTimeMillis();
				synchronized(this) {
					if (!servidor.servidorFinalizado) { try { wait(1800000); } catch (Exception e) {} }
				}
				if (servidor.servidorFinalizado) break;
				// The count is read and reset under the same lock the control threads use to
				// increment it, so no connection is lost between the log and the reset.
				synchronized(servidor.lockNumConexoesPeriodo) {
					// Converte o tempo decorrido para segundos.
					tempo = (System.currentTimeMillis()-tempo)/1000;
					Logger.println("ServidorTCPIP -> qtd. de conexoes no" +
												 (tempo<2 ? " ultimo periodo" : "s ultimos "+tempo+"s") +
												 ": " + servidor.numConexoesPeriodo);
					servidor.numConexoesPeriodo = 0;
				}
			}
		}
	}

  /**
   * Destroi este servidor, nao recebendo mais chamadas clientes.
   */
	public void finalizarServidor() {
		super.finalizarServidor();
		// Closing makes any blocked accept() throw, letting the control threads reach their
		// servidorFinalizado check.
		try { socketServidor.close(); } catch (IOException ioe) {}
		// This wakes the log thread from its 30-minute wait, so it can see the end without waiting
		// out the period.
		if (threadLogConexoes != null) { synchronized(threadLogConexoes) { threadLogConexoes.notifyAll(); } }
	}

  /**
   * Construtor do servidor.
   *
   * @param local Servico a ser disponibilizado.
   * @param tratador Tratador de conexoes de entrada a ser utilizado por este servidor.
   * @param maxConexoes Numero maximo de conexoes pendentes permitidas pelo servidor.
   *
   * @throws ExcecaoParametroInvalido Caso algum parametro seja invalido.
   * @throws ExcecaoErroInstanciacaoServidor Em caso de um erro de instanciacao do servidor.
   */
	public ServidorTCPIP(Servico local, TratadorDeConexoesDeEntrada tratador, int maxConexoes)
		throws ExcecaoParametroInvalido, ExcecaoErroInstanciacaoServidor {
		this(local, tratador, maxConexoes, (HashMap)null);
	}

  /**
   * Construtor do servidor.
   *
   * @param local Servico a ser disponibilizado.
   * @param tratador Tratador de conexoes de entrada a ser utilizado por este servidor.
   * @param maxConexoes Numero maximo de conexoes pendentes permitidas pelo servidor.
   * @param params Parametros para o conector, na forma de um mapa com
   * os nomes e os valores correspondentes.
   *
   * @throws ExcecaoParametroInvalido Caso algum parametro seja invalido.
   * @throws ExcecaoErroInstanciacaoServidor Em caso de um erro de instanciacao do servidor.
   */
	public ServidorTCPIP(Servico local, TratadorDeConexoesDeEntrada tratador, int maxConexoes, HashMap params)
		throws ExcecaoParametroInvalido, ExcecaoErroInstanciacaoServidor {
		super(local, tratador, maxConexoes, params);

    // tratamento da porta para garantir integridade dos parametros
    if ( local==null ) throw new ExcecaoParametroInvalido("COM009");
    // maxConexoes is the accept backlog and must be 1 to 65535.
    if ( (maxConexoes < 1) || (maxConexoes > 65535) ) throw new ExcecaoParametroInvalido("COM037");
    int numPorta;
    try {
      // A null or non-numeric identifier throws and becomes COM038.
      numPorta = Integer.parseInt(servicoLocal.getIdentificadorServico());
    }
    catch (Throwable t) {
      throw new ExcecaoParametroInvalido("COM038");
    }
    // Port 0 is allowed and asks the system for a free port; socketAddress below then holds the
    // port actually bound.
    if ( (numPorta < 0) || (numPorta > 65535) ) throw new ExcecaoParametroInvalido("COM038");

    // Armazena o maximo de conexoes para uso em ThreadControleServico.run()
    this.maxConexoes = maxConexoes;
    try {
    	Logger.println("ServidorTCPIP -> maxConexoes = " + maxConexoes);
      socketServidor = criarServerSocket( numPorta, maxConexoes );
      // SO_TIMEOUT 0 makes accept() block with no limit, so control threads wake only on a
      // connection or an error.
      socketServidor.setSoTimeout( 0 );
      socketAddress = socketServidor.getLocalSocketAddress();
      // Only an unbound ServerSocket has no local address. This ExcecaoParametroInvalido is caught
      // below and rethrown wrapped in ExcecaoErroInstanciacaoServidor.
      if (socketAddress == null) {
        if (socketServidor != null) {
          try {
            socketServidor.close();
          }
          catch (Exception ec) {}
        }
        throw new ExcecaoParametroInvalido("COM033");
      }
    }
    catch (Exception e) {
      if (socketServidor != null) {
        try {
          socketServidor.close();
        }
        catch (Exception ec) {}
      }
      throw new ExcecaoErroInstanciacaoServidor(e);
    }

		// Cria threads para controlar os servicos.
		threadsControle = new Vector();
		// There are always ten accepting threads, whatever maxConexoes is.
		for (int i = 0; i < 10; i++) {
			ThreadControleServico t = new ThreadControleServico(this, i);
			t.start();
			threadsControle.add(t);
		}

		// Prepara a thread de logging
		threadLogConexoes = new ThreadLogConexoes(this);
		threadLogConexoes.start();
	}

  /**
   * Cria um novo socket servidor na porta local informada.
   *
   * @param portaLocal Porta local atribu&iacute;da ao socket.
   * @param maxConexoes N&uacute;mero m&aacute;ximo de conex&otilde;es pendentes no servi&ccedil;o.
   *
   * @return Um novo {@link java.net.ServerSocket}.
   *
   * @throws IOException Caso ocorra qualquer erro de I/O que impe&ccedil;a abertura de canal de comunica&ccedil;&atilde;o.
   * @throws Exception Em caso de qualquer exce&ccedil;&atilde;o gen&eacute;rica que impe&ccedil;a abertura de canal de comunica&ccedil;&atilde;o.
   */
  protected ServerSocket criarServerSocket( int portaLocal, int maxConexoes ) throws IOException, Exception {
    return new ServerSocket( portaLocal, maxConexoes );
  }

  /**
   * Cria um conector para ser utilizado por um servidor de conex&otilde;es.
   *
   * @param socket Socket para o qual se ira ligar o conector.
   *
   * @return Novo conector para o socket informado.
   *
   * @throws ExcecaoParametroInvalido Caso o socket informado seja nulo.
   * @throws ExcecaoImpossivelEncontrarHost Caso n&atilde;o seja poss&iacute;vel determinar o host local.
   * @throws IOException Em caso de qualquer erro de I/O.
   */
  protected Conector criarConector(Socket socket) throws ExcecaoParametroInvalido, ExcecaoImpossivelEncontrarHost, IOException {
    // Connectors built here share the server's params map.
    return new ConectorTCPIP(socket, params);
  }
}
