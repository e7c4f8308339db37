package com.fensaro.services.communication.access.tcpip;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.ExcecaoConexaoJaEstabelecida;
import com.fensaro.services.communication.access.ExcecaoConexaoRecusada;
import com.fensaro.services.communication.access.ExcecaoImpossivelEncontrarHost;
import com.fensaro.services.communication.access.ExcecaoServicoLocalNaoDisponivel;
import com.fensaro.services.communication.access.ExcecaoServicoNaoDefinido;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.log.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * Implementa a abstracao de um canal de comunicacao realizado atraves do protocolo TCP/IP.
 * <p>
 * <b>Extends: <a href="{@docRoot}/com/fensaro/services/communication/access/Conector.html">Conector</a></b>
 *
 */
public class ConectorTCPIP extends Conector {
  /**
   * Situacao inicial dos estados possiveis para este conector.
   */
  public static int SIT_CON_ESPERANDO      = 0;
  /**
   * Conexao est&aacute; em estabelecimento.
   */
  public static int SIT_CON_ESTABELECENDO  = 1;
  /**
   * Conexao est&aacute; estabelecida e aberta.
   */
  public static int SIT_CON_ESTABELECIDA   = 2;
  /**
   * Houve algum erro durante a conexao e estabelecimento solicitado.
   */
  public static int SIT_CON_ERRO           = 3;

  /*
   * ATRIBUTOS DA INSTANCIA
   */

  /**
   * Guarda a referencia para o socket.
   */
  private Socket socket = null;

	// Utilizado para identificar a classe da instancia nas mensagens de log
	private static String logSrc = ClassUtil.obterNomeSimplesClasse(ConectorTCPIP.conectorTCPIPClass == null ?
		(ConectorTCPIP.conectorTCPIPClass = carregarClasse("com.fensaro.services.communication.access.tcpip.ConectorTCPIP")) : ConectorTCPIP.conectorTCPIPClass
	);
	/**
	 * Static fields initialise in source order, so this is still null when logSrc is computed
	 * above, and carregarClasse always runs.
	 */
	static Class conectorTCPIPClass;

  /*
   * METODOS CONSTRUTORES
   */

  /**
   * Construtor padrao.
   *
   * @param remoto Servico remoto ao qual se ira conectar.
   *
   * @throws ExcecaoParametroInvalido Caso o objeto passado como
   * par&acirc;metro para o construtor seja nulo.
   */
  public ConectorTCPIP(Servico remoto) throws ExcecaoParametroInvalido {
    // The cast is required: a bare null would match both (Servico, HashMap) and (Servico, Servico)
    // and not compile.
    this(remoto, (HashMap)null);
  }

  /**
   * Construtor que permite o uso de parametros customizados.
   *
   * @param remoto Servico remoto ao qual se ira conectar.
   * @param params Parametros para o conector, na forma de um mapa com
   * os nomes e os valores correspondentes.
   *
   * @throws ExcecaoParametroInvalido Caso o objeto passado como
   * par&acirc;metro para o construtor seja nulo.
   */
  public ConectorTCPIP(Servico remoto, HashMap params) throws ExcecaoParametroInvalido {
    super(remoto, params);
    // With no local service given, implAbreConexao lets the system pick the local address and port
    // and records them after connecting.
    servLocalAuto = true;
  }

  /**
   * Construtor padrao.
   *
   * @param local Servico local para o qual a conexao se ligara.
   * @param remoto Servico remoto ao qual se ira conectar.
   *
   * @throws ExcecaoParametroInvalido Caso os objetos passados como
   * par&acirc;metro para o construtor sejam nulos.
   */
  public ConectorTCPIP(Servico local, Servico remoto) throws ExcecaoParametroInvalido {
    this(local, remoto, (HashMap)null);
  }

  /**
   * Construtor que permite a utilizacao de parametros customizados.
   *
   * @param local Servico local para o qual a conexao se ligara.
   * @param remoto Servico remoto ao qual se ira conectar.
   * @param params Parametros para o conector, na forma de um mapa com
   * os nomes e os valores correspondentes.
   *
   * @throws ExcecaoParametroInvalido Caso os objetos passados como
   * par&acirc;metro para o construtor sejam nulos.
   */
  public ConectorTCPIP(Servico local, Servico remoto, HashMap params) throws ExcecaoParametroInvalido {
    super(local,remoto,params);
  }

  /**
   * Cria um conectorTCPIP para um {@link java.net.Socket Socket} j&aacute; estabelecido.
   *
   * @param socket Socket TCP/IP jah estabelecido a ser utilizado neste conector.
   *
   * @throws ExcecaoParametroInvalido Caso o socket fornecido como
   * parametro seja nulo.
   * @throws ExcecaoImpossivelEncontrarHost Caso nao seja possivel determinar o nome do host local.
   * @throws IOException Em caso de erros de I/O.
   */
  public ConectorTCPIP(Socket socket) throws ExcecaoParametroInvalido, ExcecaoImpossivelEncontrarHost, IOException {
  	this(socket, (HashMap)null);
  }

  /**
   * Cria um conectorTCPIP para um {@link java.net.Socket Socket} j&aacute; estabelecido, com par&acirc;metros customizados.
   *
   * @param socket Socket TCP/IP jah estabelecido a ser utilizado neste conector.
   * @param params Parametros para o conector, na forma de um mapa com
   * os nomes e os valores correspondentes.
   *
   * @throws ExcecaoParametroInvalido Caso o socket fornecido como
   * parametro seja nulo.
   * @throws ExcecaoImpossivelEncontrarHost Caso nao seja possivel determinar o nome do host local.
   * @throws IOException Em caso de erros de I/O.
   */
  public ConectorTCPIP(Socket socket, HashMap params) throws ExcecaoParametroInvalido,
  																					 ExcecaoImpossivelEncontrarHost, IOException {
    // This is checked before anything else, so no field is set from a null socket.
    if ( socket==null ) throw new ExcecaoParametroInvalido("COM033");

		// An empty map replaces null, so this.params is never null after this constructor.
		if (params == null) params = new HashMap();
		this.params = params;

    Host hostLocal = null;
    Host hostRemoto = null;
    try {
      hostLocal = new Host( InetAddress.getLocalHost().getHostAddress() );
    }
    catch (UnknownHostException uhe) {
      throw new ExcecaoImpossivelEncontrarHost("COM034", uhe.getMessage(), uhe);
		}
    hostRemoto = new Host( socket.getInetAddress().getHostAddress() );
    // Ports are kept as decimal strings, e.g. local port 51234 becomes "51234".
    servicoLocal = new Servico(hostLocal, ""+socket.getLocalPort() );
    servicoRemoto = new Servico(hostRemoto, ""+socket.getPort() );
    fluxoEntrada = socket.getInputStream();
    fluxoSaida = socket.getOutputStream( );
    this.socket = socket;
    socket.setSoTimeout(timeoutTransmissao);
    // This disables Nagle's algorithm, so small writes are sent at once instead of being batched.
    socket.setTcpNoDelay(true);
  }

  /*
   * IMPLEMENTACAO DOS METODOS ABSTRATOS DA SUPER-CLASSE
   */

  /**
   * Realiza a conexao sobre o transporte TCP/IP.
   *
   * @param timeoutConexao Timeout que dever&aacute; ser obedecido na conexao
   * (em milissegundos).
   *
   * @throws ExcecaoServicoNaoDefinido Caso n&atilde;o existam
   * dados suficientes para que seja identificado o servi&ccedil;o remoto adequadamente
   * (ex.: endere&ccedil;o IP n&atilde;o informado).
   * @throws ExcecaoImpossivelEncontrarHost Caso o endere&ccedil;o do host remoto informado em {@code
   * servicoRemoto} seja inv&aacute;lido ou h&aacute; algum problema de DNS.
   * @throws ExcecaoServicoLocalNaoDisponivel Caso ocorra erro ao tentar estabelecer a conexao falhar devido
   * a problemas com a conexao local (ex.: host local invalido, porta local invalida ou j&aacute; em uso).
   * @throws ExcecaoConexaoRecusada Caso o servi&ccedil;o cujo endere&ccedil;o
   * foi especificado atrav&eacute;s do servicoRemoto n&atilde;o esteja dispon&iacute;vel no intervalo
   * definido pelo atributo {@code timeoutConexao}.
   * @throws ExcecaoConexaoJaEstabelecida Caso j&aacute; exista uma conexao ativa neste canal, o que impede
   * o estabelecimento de uma conexao.
   */
  protected void implAbreConexao( int timeoutConexao )
  	throws ExcecaoServicoNaoDefinido, ExcecaoImpossivelEncontrarHost, ExcecaoServicoLocalNaoDisponivel,
    			 ExcecaoConexaoJaEstabelecida, ExcecaoConexaoRecusada {
  	String logMsg = "::implAbreConexao() -> ";

    /* primeiros verificamos se a conexao ja esta estabelecida. Somente podera
       ser estabelecida uma conexao se esta ainda nao estiver conectada.
    */
    if (socket != null) throw new ExcecaoConexaoJaEstabelecida();

    // Every catch sets this, so the finally block can tell a failure from a normal return and
    // discard a half-initialised socket.
    boolean erro = false;
    // NoRouteToHostException and UnknownHostException must be caught before IOException, their
    // superclass. A failed bind is an IOException and becomes ExcecaoConexaoRecusada. A
    // non-numeric port raises NumberFormatException, which the last catch also maps to
    // ExcecaoConexaoRecusada.
    try {
    	if (servLocalAuto) {
        // inicia o socket sem endereco local definido, deixando que o sistema
        // atribua o endereco e a porta locais.
        socket = criarSocket ( servicoRemoto.getHost().getEndereco(),
                               Integer.parseInt(servicoRemoto.getIdentificadorServico()),
                               timeoutConexao );
        if (socket != null) {
          Host hostLocal = new Host( InetAddress.getLocalHost().getHostAddress() );
          Servico servLocal = new Servico(hostLocal, ""+socket.getLocalPort() );
          // Guarda informacoes sobre o endereco local utilizado
          setServicoLocal(servLocal);
        }
    	} else {
      // inicia o socket com o endereço local especificado, tentando estabelecer a conexao
      // apos o vinculo.
      InetAddress localAddress = InetAddress.getByName( servicoLocal.getHost().getEndereco() );
      socket = criarSocket ( servicoRemoto.getHost().getEndereco(),
                             Integer.parseInt(servicoRemoto.getIdentificadorServico()),
                             localAddress,
                             Integer.parseInt(servicoLocal.getIdentificadorServico()),
                             timeoutConexao );
      }
      if (socket != null) {
        // The timeout is applied before the streams are handed out, so the first read already uses
        // timeoutTransmissao.
        socket.setSoTimeout(timeoutTransmissao);
        socket.setTcpNoDelay(true);
        fluxoEntrada = socket.getInputStream();
        fluxoSaida = socket.getOutputStream();
      }
    }
    catch (NoRouteToHostException nrthe) {
      Logger.println( logSrc+logMsg+"host nao encontrado: "+servicoRemoto.getHost().getEndereco() );
      Logger.println(nrthe);
      erro = true;
      throw new ExcecaoImpossivelEncontrarHost("COM035", servicoRemoto.toString(), nrthe);
    }
    catch (UnknownHostException uhe) {
      Logger.println( logSrc+logMsg+"host desconhecido: "+servicoRemoto.getHost().getEndereco() );
      Logger.println(uhe);
      erro = true;
      throw new ExcecaoImpossivelEncontrarHost("COM035", servicoRemoto.toString(), uhe);
    }
    catch (IOException ioe) {
      Logger.println(ioe);
      erro = true;
      throw new ExcecaoConexaoRecusada("COM028", servicoRemoto.toString(), ioe);
    }
    catch (ExcecaoParametroInvalido epi) {
        Logger.println(epi);
        erro = true;
        throw new ExcecaoServicoLocalNaoDisponivel("COM028", servicoLocal.toString(), epi);

      }
    catch (Exception e) {
        Logger.println(e);
        erro = true;
        // Em qualquer outra excecao trata-se como se fosse erro de conexao recusada.
        throw new ExcecaoConexaoRecusada("COM028", e.getMessage(), e);
      }

    finally {
      // socket is non-null here only when the failure came after criarSocket returned, e.g. in
      // setSoTimeout or getInputStream.
      if ( erro && (socket != null) ) {
        // Em caso de erro deixa-se tudo resetado.
        try {
          socket.close();
        }
        catch (Exception e) {
          // Evita repassar excecao, ja' ocorreu outra que teve prioridade.
        }
        socket = null;
        fluxoEntrada = null;
        fluxoSaida = null;
      }
    }
  }

  /**
   * Implementa&ccedil;&atilde;o espec&iacute;fica de TCP/IP de fechamento de conexao.
   *
   * @param timeout Timeout maximo que devera ser tolerado neste fechamento (em milissegundos).
   */
  protected void implFechaConexao(int timeout) {
    // Every step in fecharSocket swallows Throwable. Clearing the field is what lets
    // implAbreConexao open a new connection later.
    fecharSocket(socket, timeout);
    socket = null;
  }

  /**
   * Implementa&ccedil;&atilde;o espec&iacute;fica de TCP/IP de defini&ccedil;&atilde;o de um novo timeout de transmissao.
   *
   * @param timeout Novo timeout de transmissao (em milissegundos).
   *
   * @throws ExcecaoParametroInvalido Caso o valor passado como parametro seja invalido
   * (inferior a zero, por exemplo).
   */
  protected void implSetTimeout(int timeout)
      throws ExcecaoParametroInvalido {
      // Zero is accepted and means reads block with no time limit.
      if ( timeout< 0 ) throw new ExcecaoParametroInvalido("COM014");
      // The value is stored before it is applied, so a connection opened later gets it even if
      // setSoTimeout fails here.
      timeoutTransmissao = timeout;
      if ( socket != null ) {
        try {
          socket.setSoTimeout(timeout);
        }
        catch (SocketException se) {
          // se chegou aki, esah desconectado, mas evitamos gerar erro. Como houve
          // alteracao na variavel timeoutTransmissao ao passar aki, ao se estabelecer
          // uma nova conexao, ela sera definida atraves da implAbreConexao()
        }
      }
  }

  /**
   * Verifica se h&aacute; uma conexao jah estabelecida no conector.
   *
   * @return True se h&aacute; uma conexao ativa, caso contr&aacute;rio, false.
   */
  protected boolean implEstabelecida() {
    if (socket == null) return false;
    // isConnected() stays true after close(), so the closed and shutdown checks are needed to
    // report a dead socket as not established.
    return socket.isConnected()
    		   && socket.isBound()
    		   && !socket.isClosed()
    		   && !socket.isInputShutdown()
    		   && !socket.isOutputShutdown();
  }

  /*
   * OUTROS METODOS DA CLASSE
   */

  /**
   * Cria um socket TCP e o conecta ao host {@code hostRemoto}, na porta {@code portaSvcRemoto},
   * aguardando no maximo {@code timeout} pelo estabelecimento da conexao.
   *
   * @param hostRemoto Nome/Endereco IP do host remoto.
   * @param portaSvcRemoto Porta associada ao servico.
   * @param timeout Timeout da conexao (em milissegundos).
   *
   * @return Socket criado para a conexao estabelecida.
   *
   * @throws UnknownHostException Caso o endereco do host seja desconhecido.
   * @throws IOException Caso ocorra qualquer outro erro de I/O.
   * @throws Exception Em caso de qualquer excecao generica que impeca abertura de canal de comunicacao.
   */
    protected Socket criarSocket( String hostRemoto, int portaSvcRemoto, int timeout ) throws UnknownHostException, IOException, Exception {
      // Timeout nao positivo usa o padrao de 10 segundos.
      if (timeout <= 0) timeout = 10000;
      // This is compared after the 10-second default is applied, so only a positive
      // TO_CONEXAO_LIVRE can match; connect treats 0 as no time limit.
      if (timeout == TO_CONEXAO_LIVRE) timeout = 0;
      SocketAddress remoto = new InetSocketAddress(hostRemoto, portaSvcRemoto);
      Socket s = new Socket();
      s.connect(remoto, timeout);
      return s;
    }

    /**
     * Cria um socket TCP vinculado ao endereco {@code endLocal} e a porta {@code portaLocal} e o conecta ao
     * host {@code hostRemoto}, na porta {@code portaSvcRemoto}, aguardando no maximo {@code timeout} pelo
     * estabelecimento da conexao.
     *
     * @param hostRemoto Nome/Endereco IP do host remoto.
     * @param portaSvcRemoto Porta associada ao servico.
     * @param endLocal Endereco local utilizado para ligacao do socket.
     * @param portaLocal Porta local utilizada para ligacao do socket.
     * @param timeout Timeout da conexao (em milissegundos).
     *
     * @return Socket criado para a conexao estabelecida.
     *
     * @throws UnknownHostException Caso o endereco do host seja desconhecido.
     * @throws IOException Caso ocorra qualquer outro erro de I/O.
     * @throws Exception Em caso de qualquer excecao generica que impeca abertura de canal de comunicacao.
     */
    protected Socket criarSocket( String hostRemoto, int portaSvcRemoto, InetAddress endLocal, int portaLocal, int timeout ) throws UnknownHostException, IOException, Exception {
      // Timeout nao positivo usa o padrao de 10 segundos.
      if (timeout <= 0) timeout = 10000;
      // Same rule as the other criarSocket: a non-positive timeout becomes 10000 ms before the
      // TO_CONEXAO_LIVRE check.
      if (timeout == TO_CONEXAO_LIVRE) timeout = 0;
      SocketAddress remoto = new InetSocketAddress(hostRemoto, portaSvcRemoto);
      SocketAddress local = new InetSocketAddress(endLocal, portaLocal);
      Socket s = new Socket();
      // Binding before connect makes the connection leave from the given local address and port;
      // port 0 lets the system choose one.
      try {
        s.bind(local);
        s.connect(remoto, timeout);
      }
      catch (Exception e) {
        try { s.close(); } catch (IOException e2) {}
        throw e;
      }
      return s;
    }

    /**
     * Fecha o socket informado.
     *
     * @param socket Socket a ser fechado.
     * @param timeout Timeout maximo a ser utilizado
     * para aguardar o esvaziamento total do fluxo de entrada (em milissegundos).
     */
    protected void fecharSocket(Socket socket, int timeout) {
    	// O shutdownOutput finaliza o socket para saida (nada mais sera enviado),
    	// com linger para que os dados pendentes ainda sejam transmitidos.
    	try { socket.setSoLinger(true, 5); } catch (Throwable t1) {}
    	// Sending the FIN lets the peer see end of stream and close its side, which is what the
    	// drain below waits for.
    	try { socket.shutdownOutput(); } catch (Throwable t2) {}
      // Apenas se desejado, aguardar o término do fluxo de entrada.
      int tempo = timeout > 0 ? timeout : 0;
      // A timeout of 0 skips the drain. A negative one sets SO_TIMEOUT 0, which waits with no
      // limit until the peer closes or a read fails.
      if (timeout != 0) {
        try { socket.setSoTimeout(tempo); } catch (Throwable t1) {}
        try {
	        while(true) {
	        	// read() returns -1 at end of stream, so the loop ends on end of stream, or on a
	        	// timeout or error caught below.
	        	if (fluxoEntrada.read() < 0) break;
	        }
      	}
      	catch (Throwable t2) { }
      }
      // Evita continuar recebendo dados neste socket, a partir desta linha.
      try { socket.shutdownInput(); } catch (Throwable t2) {}
      // Fecha o socket
      try { socket.close(); } catch (Throwable t2) {}
    }

	/*
	 * Carrega a classe pelo nome, usada na inicializacao de logSrc
	 */

	static Class carregarClasse(String nomeClasse) {
		try {
			return Class.forName(nomeClasse);
		}
		catch (ClassNotFoundException cnfe) {
			// Rethrown as an Error because the caller is a static initialiser, which cannot throw
			// checked exceptions.
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
