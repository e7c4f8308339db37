/*
 * Console program that runs the access layer either as a server or as a client over "TCP/IP". As a
 * server it registers itself with GerenciadorDeAcesso as the handler of incoming connections; each
 * connection gets a ThreadConexaoServidor stamped with the shared counter numSeq, which then goes
 * up by one, and that thread answers the text "NUMERO_SEQ" with its stamp. As a client it asks
 * repeatedly how many simultaneous requests to make and starts that many
 * ThreadConexaoClienteAcesso threads. Each of these sends "NUMERO_SEQ" and prints the reply.
 * numSeq starts at 1 and is changed only under this object's lock.
 */
package com.fensaro.services.communication.tests;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.ExcecaoConexaoNaoEstabelecida;
import com.fensaro.services.communication.access.ExcecaoConexaoRecusada;
import com.fensaro.services.communication.access.ExcecaoNenhumaThreadDisponivel;
import com.fensaro.services.communication.access.GerenciadorDeAcesso;
import com.fensaro.services.communication.access.Servidor;
import com.fensaro.services.communication.access.TratadorDeConexoesDeEntrada;
import com.fensaro.services.communication.exception.ExcecaoComunicacao;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.util.Console;
import com.fensaro.services.communication.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class TestadorAcesso
  implements TratadorDeConexoesDeEntrada
{
  /**
   * Access type name passed to GerenciadorDeAcesso for both the server and the connectors, so
   * client and server agree on the transport.
   */
  private static String tipoAcesso = "TCP/IP";
  private static final String endServidor = "localhost";
  private Servidor servidor;
  private int maxConServ;
  private int numSeq;

  public TestadorAcesso()
  {
    this.numSeq = 1;
  }

  /**
   * An empty answer to either prompt ends the client. The threads are started but never joined, so
   * their replies can print in any order while the next prompt is shown; entering 3 starts REQ1 to
   * REQ3, and entering 0 or less ends the test.
   */
  private void executaCliente()
  {
    String endServidor = Console.leString("Endereco servidor: ");

    if (endServidor.length() == 0) {
      return;
    }
    String idServico = Console.leString("Identificador do servico no servidor: ");

    if (idServico.length() == 0) {
      return;
    }
    try
    {
      Servico remoto = new Servico(new Host(endServidor), idServico);

      System.out.println("Teste de requisicoes simultaneas.");
      while (true)
      {
        int i;
        int nReqSim = Console.leInteiro("\nNumero de requisicoes: ");

        if (nReqSim < 1) {
          System.out.println("Fim do teste!");

          return;
        }
        for (i = 0; i < nReqSim; i++) {
          ThreadConexaoClienteAcesso req = 
            new ThreadConexaoClienteAcesso(this, i + 1, tipoAcesso, remoto, "NUMERO_SEQ");
          req.start(); }
      }
    } catch (ExcecaoParametroInvalido e) {
      System.out.println("Erro criando servico remoto...");
      e.printStackTrace(); return;
    }
  }

  /**
   * Builds the service on "localhost" under the name typed in and hands it to GerenciadorDeAcesso
   * with this object as the connection handler and the typed maximum number of connections.
   */
  private void executaServidor() {
    Servico servicoLocal = null;
    String idServico = Console.leString("Identificador do servico: ");

    if (idServico.length() == 0) {
      return;
    }
    this.maxConServ = Console.leInteiro("Numero maximo de conexoes: ");
    try {
      Host hostLocal = new Host("localhost");
      servicoLocal = new Servico(hostLocal, idServico);
    }
    catch (ExcecaoParametroInvalido e)
    {
      System.out.println("Erro instanciando hostLocal ou servicoLocal!");
      e.getCause().printStackTrace();

      return;
    }
    try
    {
      this.servidor = GerenciadorDeAcesso.getInstanciaServidor(
        tipoAcesso, servicoLocal, this, this.maxConServ);
    } catch (ExcecaoComunicacao e) {
      System.out.println("Erro instanciando servidor de conexoes!");
      e.printStackTrace();

      return;
    }

    // The server stays up until ENTER is read; then finalizarServidor stops it.
    Console.leString("\nPara finalizar o servidor, tecle ENTER.\n");
    this.servidor.finalizarServidor();
    System.out.println("Servidor finalizado...\n");
  }

  public int getNumSeq() {
    return this.numSeq;
  }

  /**
   * Synchronized so that connections arriving together get different numbers: the thread keeps the
   * current value, and the counter then goes up, so the first connection gets 1, the second 2 and
   * so on.
   */
  public synchronized Thread getThreadConexaoEntrada(Conector conexao)
    throws ExcecaoNenhumaThreadDisponivel
  {
    ThreadConexaoServidor t = new ThreadConexaoServidor(this, conexao);
    t.setNumSeq(this.numSeq);
    setNumSeq(++this.numSeq);
    return t;
  }

  /**
   * Asks again until the answer is empty or starts with S or C; the answer is uppercased, so "s"
   * also selects the server, and an empty answer exits.
   */
  public static void main(String[] args) {
    boolean server = false;
    TestadorAcesso testador = new TestadorAcesso();
    String tipo;
    do
      tipo = Console.leString("Servidor ou cliente (s/c)? ").toUpperCase();
    while (
      (tipo.length() != 0) && (tipo.charAt(0) != 'S') && (tipo.charAt(0) != 'C'));

    if (tipo.length() == 0) {
      return;
    }

    server = tipo.charAt(0) == 'S';
    if (server)
      testador.executaServidor();
    else
      testador.executaCliente();
  }

  public synchronized void setNumSeq(int num)
  {
    this.numSeq = num;
  }

  /**
   * Makes one client request: it opens a connection, sends one line, prints the one line it gets
   * back and closes the connection.
   */
  public static final class ThreadConexaoClienteAcesso extends Thread
  {
    private String tipoAcesso;
    private Conector conexao;
    private InputStream entrada;
    private OutputStream saida;
    private String mensagem;
    private Servico remoto;
    private int idReq;
    private String id;
    private final TestadorAcesso testador;

    public ThreadConexaoClienteAcesso(TestadorAcesso acesso, int id, String tipo, Servico serv, String msg)
    {
      this.testador = acesso;
      this.mensagem = msg;
      this.remoto = serv;
      this.idReq = id;
      this.tipoAcesso = tipo;
    }

    public void run() {
      int tentativas = 0;
      try
      {
        this.id = ("REQ" + this.idReq + ": ");
        this.conexao = GerenciadorDeAcesso.getInstanciaConector(this.tipoAcesso, this.remoto);
        // Timeout set on the connector before the first connect attempt.
        this.conexao.setTimeout(30000);

        while (true)
        {
          // Only a refused connection is tried again. After each refusal it sleeps 100 to 199 ms,
          // a random amount, so that simultaneous requests don't retry in step; on the hundredth
          // refusal it breaks out and the thread ends without sending anything.
          try {
            this.conexao.abreConexao();
          } catch (ExcecaoConexaoRecusada e) {
            tentativas++;

            if (tentativas == 100) {
              System.out.println(this.id + "maximo de tentativas foi " + 
                "alcancado, abortando...");
              break;
            }
            try
            {
              sleep(100 + (int)(Math.random() * 100.0D));
            }
            catch (Exception e1) {
            }
            continue;
          }
          this.entrada = this.conexao.getFluxoEntrada();
          this.saida = this.conexao.getFluxoSaida();
          // One line out and one line back: the server answers "NUMERO_SEQ" with the number it was
          // stamped with.
          StreamUtil.writeLine(this.saida, this.mensagem);
          String resp = StreamUtil.readLine(this.entrada);
          System.out.println(this.id + "Recebido '" + resp + "'");
          this.conexao.fechaConexao();

          return;
        }
      }
      catch (IOException e)
      {
        System.out.println(this.id + "Erro de E/S!");
        e.printStackTrace();
        if (this.conexao != null) {
          try {
            this.conexao.fechaConexao();
          } catch (ExcecaoConexaoNaoEstabelecida e2) {
          }
        }
      }
      catch (ExcecaoComunicacao e)
      {
        System.out.println(this.id + "Erro!");
        e.getCause().printStackTrace();
      }
    }
  }

  /**
   * Same request as ThreadConexaoClienteAcesso, but no timeout is set and it only yields between
   * refused attempts instead of sleeping, so its up to 100 retries can all happen within a short
   * time.
   */
  public static class ThreadConexaoCliente extends Thread
  {
    private String tipoAcesso;
    private Conector conexao;
    private InputStream entrada;
    private OutputStream saida;
    private String mensagem;
    private Servico remoto;
    private int idReq;
    private String id;
    private final TestadorAcesso testador;

    public ThreadConexaoCliente(TestadorAcesso acesso, int id, String tipo, Servico serv, String msg)
    {
      this.testador = acesso;
      this.mensagem = msg;
      this.remoto = serv;
      this.idReq = id;
      this.tipoAcesso = tipo;
    }

    public void run() {
      int tentativas = 0;
      try
      {
        this.id = ("REQ" + this.idReq + ": ");
        this.conexao = GerenciadorDeAcesso.getInstanciaConector(this.tipoAcesso, this.remoto);
        while (true)
        {
          try {
            this.conexao.abreConexao();
          } catch (ExcecaoConexaoRecusada e) {
            tentativas++;

            if (tentativas == 100) {
              System.out.println(this.id + "maximo de tentativas foi " + 
                "alcancado, abortando...");
              break;
            }
            try
            {
              yield();
            }
            catch (Exception e1) {
            }
            continue;
          }
          this.entrada = this.conexao.getFluxoEntrada();
          this.saida = this.conexao.getFluxoSaida();
          StreamUtil.writeLine(this.saida, this.mensagem);
          String resp = StreamUtil.readLine(this.entrada);
          System.out.println(this.id + "Recebido '" + resp + "'");
          this.conexao.fechaConexao();
          return;
        }
      }
      catch (IOException e)
      {
        System.out.println(this.id + "Erro de E/S!");
        e.printStackTrace();
        if (this.conexao != null) {
          try {
            this.conexao.fechaConexao();
          } catch (ExcecaoConexaoNaoEstabelecida e2) {
          }
        }
      }
      catch (ExcecaoComunicacao e)
      {
        System.out.println(this.id + "Erro!");
        e.getCause().printStackTrace();
      }
    }
  }

  /**
   * Serves one incoming connection with the number given by getThreadConexaoEntrada.
   */
  public static final class ThreadConexaoServidor extends Thread
  {
    private Conector conexao;
    private int numSeq;
    private final TestadorAcesso testador;

    public ThreadConexaoServidor(TestadorAcesso acesso, Conector conexao)
    {
      this.testador = acesso;
      this.conexao = conexao;
    }

    public void run()
    {
      try
      {
        InputStream entrada = this.conexao.getFluxoEntrada();
        OutputStream saida = this.conexao.getFluxoSaida();
        // Uppercased and trimmed, so "numero_seq " also matches; any other text gets no reply and
        // the connection is just closed.
        String msg = StreamUtil.readLine(entrada).toUpperCase().trim();

        if (msg.equals("NUMERO_SEQ")) {
          StreamUtil.writeLine(saida, "" + this.numSeq);
        }
        this.conexao.fechaConexao();
      } catch (ExcecaoConexaoNaoEstabelecida e) {
      }
      catch (IOException e1) {
        // On an I/O error the connection is still closed, and an error from closing it is ignored.
        try {
          this.conexao.fechaConexao();
        }
        catch (ExcecaoConexaoNaoEstabelecida e2)
        {
        }
      }
    }

    /**
     * Called by getThreadConexaoEntrada before the thread is handed over, so run always sees the
     * stamped value.
     */
    public void setNumSeq(int num)
    {
      this.numSeq = num;
    }
  }
}
