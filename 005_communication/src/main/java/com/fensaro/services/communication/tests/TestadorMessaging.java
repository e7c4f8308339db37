/*
 * Interactive console harness for the messaging controller that runs either as a server, which
 * answers test messages, or as a client, which sends batches of them and checks the replies. main
 * asks for the role, an optional local service name (set later by a separate thread) and named
 * services; these are cached in cacheSvcNom and registered with ControladorDeMensagens. It then
 * builds the shared controller through inicializarControlador, which attaches immediate,
 * non-immediate and error handlers, and can enable fixed local connections before running the
 * chosen role loop. The client records "Resp" plus each request text in respEsperadas. The
 * handlers answer requests with a "Resp"-prefixed copy and record returning replies in
 * respRecebidas, while send failures collect in errosFatais; avaliarResultado compares the three
 * lists, each locked on its own monitor.
 */
package com.fensaro.services.communication.tests;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.ServicoNomeado;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.messaging.ControladorDeMensagens;
import com.fensaro.services.communication.messaging.ExcecaoErroEnvioMensagem;
import com.fensaro.services.communication.messaging.ExcecaoErroInstanciacaoControlador;
import com.fensaro.services.communication.messaging.ExcecaoMensagemJaPossuiTratador;
import com.fensaro.services.communication.messaging.ExcecaoTipoMensagemInvalido;
import com.fensaro.services.communication.messaging.ExcecaoTratadorOcupado;
import com.fensaro.services.communication.messaging.Mensagem;
import com.fensaro.services.communication.messaging.TratadorDeErrosDeMensagens;
import com.fensaro.services.communication.messaging.TratadorDeMensagens;
import com.fensaro.services.communication.messaging.TratadorDeMensagensImediatas;
import com.fensaro.services.communication.messaging.TratadorDeMensagensNaoImediatas;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.Console;
import com.fensaro.services.communication.util.log.Logger;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Only main creates an instance, through the private constructor; the inner handler classes and
 * the sender threads all work against that one instance's lists.
 */
final class TestadorMessaging {
  //-----------------------------------------------------------------------
  private static String                  logSrc      = 
      ClassUtil.obterNomeSimplesClasse(TestadorMessaging.class);
  /**
   * Static controller shared by the client loop, enviarMensagem and every handler; it stays null
   * until inicializarControlador succeeds, so nothing that sends may run before that call.
   */
  private static ControladorDeMensagens  controlador = null;
  /**
   * Set once in main from the role answer; respostaRecebida reads it to choose between
   * console-and-log output (client) and log-only output (server).
   */
  private static boolean                 servidor    = false;
  /**
   * Named services keyed by the lowercased name, so the client lookup of a destination name
   * matches whatever case was typed at registration.
   */
  private static HashMap                 cacheSvcNom = new HashMap();
  private static final String            LINHA
      = "-------------------------------------------------------------------------------";

  /**
   * One "Resp"+request text per message handed off in the current round; this is the reply text
   * the server side is expected to send back.
   */
  private Vector                         respEsperadas  = new Vector();
  /**
   * Reply texts in arrival order; the order is significant because avaliarResultado compares it
   * index by index with respEsperadas.
   */
  private Vector                         respRecebidas  = new Vector();
  /**
   * Texts of messages that could not be sent, filled by the sequential client loop, the sender
   * threads, the non-immediate handler and the error handler.
   */
  private Vector                         errosFatais    = new Vector();

  //-----------------------------------------------------------------------
  private TestadorMessaging() {
    super();
  }

  //-----------------------------------------------------------------------
  private void executarCliente() {
    int         tempo;
    Servico     servicoDestino = null;
    int         i              = 0;
    MensagemTest     msg            = null;
    String      tipoDestino    = null;

    // The one-second pause happens only when the logger also writes to the console; an interrupted
    // sleep is ignored and the loop simply continues.
    if (Logger.isSaidaConsoleHabilitada()) {
      // espera um pouco
      tempo = 1000;
      try {
        Thread
        .sleep(tempo);
      } catch (Exception e) {
      }
    }

    // Each pass is one test round. The destination is asked only on the first pass and reused
    // afterwards, and any blank or invalid answer breaks out, which returns to main and finalizes
    // the controller.
    while (true) {

      // receber servico de destino
      if (servicoDestino == null) {

        // definir o alvo
        tipoDestino = Console.leString("Servico destino (servidor que recebera as msgs): ");

        // verificar
        if (tipoDestino.trim()
            .equals("")) {
          // A blank destination ends the client without sending anything.
          break;
        }

        // tentar identificar como servico
        try {
          // A ':' after the first character makes the text be parsed as a plain Servico address;
          // any other text, including one starting with ':', is taken as a service name.
          if (tipoDestino.indexOf(':') > 0)
            servicoDestino = new Servico(tipoDestino);

          // tentar identificar como servico nomeado
          else {
            // A name registered in main is taken from the cache. An unknown name becomes a
            // ServicoNomeado with an empty host and an empty second argument, so only the name
            // identifies it.
            servicoDestino = (ServicoNomeado) cacheSvcNom.get(tipoDestino.toLowerCase());
            if (servicoDestino == null) {
              servicoDestino = new ServicoNomeado(new Host(""), "", tipoDestino);
            }
            System.out.println("--> Utilizando servico nomeado "
                + ((ServicoNomeado) servicoDestino).toStrLog());
          }
        } catch (ExcecaoParametroInvalido e) {
          System.out.println("O destino '" + tipoDestino + "' e' invalido!");
          // An invalid destination ends the client rather than asking again.
          break;
        }
      }

      if (Logger.isSaidaConsoleHabilitada()) {
        // espera um pouco
        tempo = 1000;
        try {
          Thread
          .sleep(tempo);
        } catch (Exception e) {
        }
      }

      // A count below 1 ends the client.
      int      numtotMsg = Console.leInteiro("Num. mensagens a enviar: ");
      if (numtotMsg < 1) {
        break;
      }

      char   tipoMsg = 'R';
      String tipo    = Console
                     .leString(
                         "Sincronas, Assincronas comuns, assincronas Identificadas, assincronas Prioritarias ou aleatoRias (S/A/I/P/R)? ")
                     .toUpperCase();
      if (tipo.length() == 0) {
        break;
      }
      // Only the first letter of the uppercased answer counts, so "async" selects 'A'; any letter
      // outside S/A/I/P/R ends the client.
      tipoMsg = tipo.charAt(0);
      if ((tipoMsg != 'S') && (tipoMsg != 'A') && (tipoMsg != 'I')
          && (tipoMsg != 'P') && (tipoMsg != 'R'))
        break;

      // determinar se o envio das mensagens eh simultaneo
      boolean simult = false;
      // The parallel question is skipped for a single message and for priority messages, so those
      // are always sent sequentially.
      if ((numtotMsg > 1) && (tipoMsg != 'P')) {
        String sim = Console.leString("Transmissao paralela ou sequencial (P/S) ? ").toUpperCase();
        if (sim.length() == 0)
          break;
        simult = (sim.charAt(0) == 'P');
      }

      // determinar o tempo maximo de espera aleatoria antes do envio de cada mensagem
      int espAleat = 0;
      // espAleat is the upper bound of the random delay each sender thread waits before sending;
      // an empty or non-numeric answer ends the client.
      if (simult) {
        String esp = Console
                   .leString("Tempo de espera aleatoria antes de enviar mensagens (ms) : ");
        if (esp.length() == 0)
          break;
        try {
          espAleat = Integer.parseInt(esp);
        } catch (Exception e) {
          break;
        }
      }

      // determinar se deve utilizar threads para o envio de mensagens assincronas de resposta
      boolean threadResp = false;
      // Only kinds whose replies are asynchronous ask this; the flag travels inside each message
      // and tells the server's non-immediate handler whether to reply from a separate thread.
      if ((tipoMsg != 'S') && (tipoMsg != 'P')) {
        String tr = Console
                  .leString("Utilizar threads para envio das respostas assincronas (S/N) ? ").toUpperCase();
        if (tr.length() == 0)
          break;
        threadResp = (tr.charAt(0) == 'S');
      }

      // obter tempo de vida
      long tempoDeVida = 0;
      // Only priority and random kinds ask for a lifetime, repeating until it lies in 1..1440; a
      // non-numeric answer returns from executarCliente entirely, skipping the result loop.
      if ((tipoMsg == 'P') || (tipoMsg == 'R')) {
        while ((tempoDeVida < 1) || (tempoDeVida > 1440)) {
          String tv = Console.leString("Tempo de vida em minutos (1 a 1440): ").toUpperCase();
          try {
            tempoDeVida = Long.parseLong(tv);
          } catch (Exception e) {
            return;
          }
        }
        // Minutes to milliseconds: 5 becomes 300000 and the maximum 1440 becomes 86400000.
        tempoDeVida = tempoDeVida * 60000;
      }

      // aguardar confirmacao do usuario
      Console.leString("Tecle [ENTER] para executar o teste...");

      // enviar as mensagens
      System.out.println("Enviando mensagens...");
      // The lists are emptied per round, so a reply from an earlier round that arrives after this
      // point is reported as unexpected.
      respEsperadas.clear();
      respRecebidas.clear();
      errosFatais.clear();
      for (i = 1; i <= numtotMsg; i++) {
        boolean sinc = true;
        boolean respSinc = true;
        boolean comPrioridade = false;
        boolean identificada = false;
        // Maps the kind letter to the send flags; 'S' and any letter not listed fall to the
        // default, which is a synchronous send with a synchronous, non-priority reply.
        switch (tipoMsg) {
          case 'A':
            sinc = false;
            respSinc = false;
            comPrioridade = false;
            break;
          case 'P':
            sinc = false;
            respSinc = false;
            comPrioridade = true;
            break;
          case 'I':
            sinc = false;
            respSinc = false;
            comPrioridade = false;
            identificada = true;
            break;
          case 'R':
            // Each flag is an independent coin flip, but priority is only possible when the send
            // is asynchronous, so a synchronous random message is never priority.
            sinc = (Math.random() >= 0.5);
            respSinc = (Math.random() >= 0.5);
            comPrioridade = (!sinc && (Math.random() >= 0.5));
            identificada = (Math.random() >= 0.5);
            break;
          default:
            sinc = true;
            respSinc = true;
            comPrioridade = false;
            break;
        }

        // instanciar a mensagem teste
        msg = null;
        // Identified messages use the MensagemTestIdent class; the reply flags and threadResp are
        // given to the constructor so the receiving side knows how to answer.
        if (identificada) {
          msg = new MensagemTestIdent(respSinc, comPrioridade, threadResp);
        } else {
          msg = new MensagemTest(respSinc, comPrioridade, threadResp);
        }
        // Text such as "SOLIC_A#<local service>#3": the sync letter, the sender's service and the
        // 1-based index make each request unique, and the matching reply must read
        // "RespSOLIC_A#<local service>#3".
        msg
           .setTextoMsg("SOLIC_" + (sinc ? "S" : "A") 
               + "#" + controlador.getServicoLocal().toString()
               + "#" + i);

        // enviar a mensagem cronologicamente ou em tarefas simultaneas
        if (simult) {
          // Random delay in [0, espAleat): with 500 each thread waits 0 to 499 ms, so parallel
          // sends can go out in any order.
          int espera = (int)(Math.random() * espAleat);
          ThreadEnviaMensagemTest tc
              = new ThreadEnviaMensagemTest(this, servicoDestino, msg, this, sinc, 
                  comPrioridade, espera, tempoDeVida);
          tc.start();
          // In parallel mode the expected entry is added right after the thread starts, whatever
          // the send outcome; a failed send then appears both as expected and in errosFatais.
          synchronized (respEsperadas) {
            respEsperadas.add("Resp" + msg.getTextoMsg());
          }
        } else {
          try {
            // In sequential mode the expected entry is added only if enviarMensagem returns
            // normally; for a synchronous send the reply has already been recorded by then.
            enviarMensagem(servicoDestino, msg, sinc, comPrioridade, tempoDeVida);
            synchronized (respEsperadas) {
              respEsperadas.add("Resp" + msg.getTextoMsg());
            }
          } catch (Exception e) {
            Logger.println(logSrc + "::executaCliente() -> " + "erro enviando '" + msg.getTextoMsg()
                + "'");
            Logger.println(e);
            synchronized (errosFatais) {
              errosFatais.add(msg.getTextoMsg());
            }
          }
        }
      }
      System.out.println("Mensagens enviadas!");

      // avaliar os resultados
      String cont = null;
      // Evaluation loop: a blank line re-evaluates, so asynchronous replies can be watched as they
      // arrive, and any other text starts a new round with the same destination.
      while (true) {
        System.out
              .println("\nTecle apenas [ENTER] p/verificar o resultado atual do teste ou");
        cont = Console.leString(
            "digite algo e tecle [ENTER] p/realizar outro teste\n")
            .toUpperCase();
        System.out.println("");
        if (!cont.trim()
                 .equals("")) {
          break;
        }
        avaliarResultado();
      }
    }
  }

  //-----------------------------------------------------------------------
  private void executarServidor() {
    // Server role: prints the four queue counters once a second, with '\r' rewriting the same
    // console line; the loop has no exit, so the requests are answered entirely by the handlers on
    // other threads.
    System.out.println("");
    long ent, sai, pEnt, pSai;
    while (true) {
      ent = ControladorDeMensagens.getTotalMensagensFilaEntrada();
      sai = ControladorDeMensagens.getTotalMensagensFilaSaida();
      pEnt = ControladorDeMensagens.getTotalMensagensPrioritariasFilaEntrada();
      pSai = ControladorDeMensagens.getTotalMensagensPrioritariasFilaSaida();
      System.out.print("Fila (E): " + ent
          + "   Fila (S): " + sai
          + "   Priorit. (E): " + pEnt
          + "   Priorit. (S): " + pSai 
          + "                 \r");
      try {
        Thread.sleep(1000);
      } catch (Exception e) {
      }
    }
  }

  //-----------------------------------------------------------------------
  private boolean inicializarControlador() {
    // Each of the three handlers registers both test message classes. The Class objects are loaded
    // once through obterClasse and cached in the static fields by the conditional expressions; a
    // registration failure returns false before any controller exists.
    boolean erro = false;

    // instanciar o tratador de mensagens imediatas
    TratadorDeMensagensImediatasTest tratMsg = new TratadorDeMensagensImediatasTest(this);
    try {
      tratMsg.incluiTipoDeMensagem(classeMensagemTest
          == null ? (classeMensagemTest = obterClasse("com.fensaro.services.communication.tests.MensagemTest")) : classeMensagemTest);
      tratMsg.incluiTipoDeMensagem(classeMensagemTestIdent
          == null ? (classeMensagemTestIdent = obterClasse("com.fensaro.services.communication.tests.MensagemTestIdent")) : classeMensagemTestIdent);
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    // instanciar o tratador de mensagens nao imediatas
    TratadorDeMensagensNaoImediatasTest tratMsgA = new TratadorDeMensagensNaoImediatasTest(this);
    try {
      tratMsgA.incluiTipoDeMensagem(classeMensagemTest
          == null ? (classeMensagemTest = obterClasse("com.fensaro.services.communication.tests.MensagemTest")) : classeMensagemTest);
      tratMsgA.incluiTipoDeMensagem(classeMensagemTestIdent
          == null ? (classeMensagemTestIdent = obterClasse("com.fensaro.services.communication.tests.MensagemTestIdent")) : classeMensagemTestIdent);
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    // instanciar o tratador de erros de mensagens
    TratadorDeErrosDeMensagensTest tratErro = new TratadorDeErrosDeMensagensTest(this);
    try {
      tratErro.incluiTipoDeMensagem(classeMensagemTest
          == null ? (classeMensagemTest = obterClasse("com.fensaro.services.communication.tests.MensagemTest")) : classeMensagemTest);
      tratErro.incluiTipoDeMensagem(classeMensagemTestIdent
          == null ? (classeMensagemTestIdent = obterClasse("com.fensaro.services.communication.tests.MensagemTestIdent")) : classeMensagemTestIdent);
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    // instanciar o controlador de mensagens
    TratadorDeMensagens arrayTratMsg[]       = { tratMsg, tratMsgA };
    TratadorDeErrosDeMensagensTest     arrayTratErro[]      = { tratErro };

    try {
      // On success the shared static controller is set; either exception is printed and turns the
      // result into false, which main treats as fatal.
      controlador = ControladorDeMensagens
                  .getInstanciaControladorDeMensagens(arrayTratMsg, arrayTratErro);
    } catch (ExcecaoMensagemJaPossuiTratador e) {
      System.out
            .println("inicializaControlador() -> ExcecaoMensagemJaPossuiTratador");
      e.printStackTrace();
      erro = true;
    } catch (ExcecaoErroInstanciacaoControlador e) {
      System.out
            .println("inicializaControlador() -> ExcecaoErroInstanciacaoControlador");
      e.printStackTrace();
      erro = true;
    }

    return !erro;
  }

  //------------------------------------------------------------------
  public static void main2(String[] args) {
    // Standalone check: sends one immediate MensagemTest to port "4001" on localhost over
    // "SSL/TCP" through the static API and prints the reply.
    try {
      MensagemTest msg = new MensagemTest();
      msg.setTextoMsg("MSG TESTE");
      Mensagem resp = 
          ControladorDeMensagens.enviaMensagemImediata(msg, 
              new Servico(new Host("localhost"), "4001"), "SSL/TCP");
      System.out.println("Resposta: '" + resp.toString() + "'");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  //------------------------------------------------------------------
  public static void main(String[] args) {
    // Setup order matters: the local name and named services are defined before the controller is
    // built, and fixed connections are set only after it exists.
    boolean  cadSvcNom  = false;
    boolean  usarConFixas = false;
    TestadorMessaging testador = new TestadorMessaging();

    // perguntar o papel
    String entrada = Console.leString("Servidor ou Cliente (S/C)? ").trim().toUpperCase();
    // A blank role answer exits before any controller is created.
    if (entrada.length() == 0) 
      return;
    // Any answer not starting with 'S' selects the client role.
    servidor = entrada.charAt(0) == 'S';

    // definir nome do servico local
    entrada = Console.leString("Nome do servico local (opcional): ").trim();
    // The local name is set by a separate thread after the chosen delay, so it can take effect
    // before or after controller initialization; a negative delay is clamped to 0.
    if (entrada.length() != 0) {
      int tempo = Console.leInteiro("Tempo espera definicao nome (ms): ");
      if (tempo < 0) tempo = 0;
      ThreadDefineNomeSvcLocal t 
        = new ThreadDefineNomeSvcLocal(testador, tempo, entrada);
      t.start();
      // For short delays main waits 500 ms: with 200 the name is set while main still sleeps,
      // whereas with 2000 main goes on at once and the name is set later.
      if (tempo < 500) {
        try {
          Thread.sleep(500);
        } catch (Exception e) {}
      }
    }

    // definir se serao utilizados servicos nomeados
    entrada = Console.leString("Cadastrar servicos nomeados (S/N)? ").trim().toUpperCase();
    if (entrada.length() != 0) 
      cadSvcNom = (entrada.charAt(0) == 'S');
    
    // pegar informacoes de servicos nomeados
    String  strSvc = null;
    String  strNom = null;
    Servico svcNom = null;
    // Registration loop: a blank service ends it, a blank name is asked again, and an invalid
    // service skips both caching and registration.
    while (cadSvcNom) {
      // servico
      strSvc = Console.leString("Servico: ").trim();
      if (strSvc.equals(""))
        break;
      
      // nome
      strNom = null;
      while(strNom == null) {
        strNom = Console.leString("Nome do servico: ").trim();
        if (strNom.length() == 0)
          strNom = null;
      }
      
      // instanciar
      svcNom = null;
      try {
        svcNom = new ServicoNomeado(strSvc, strNom);
        cacheSvcNom.put(strNom.toLowerCase(), svcNom);  
      } catch (ExcecaoParametroInvalido e) {
        System.out.println("O servico especificado e' invalido!");
        continue;
      }
      
      // carregar no controlador
      ControladorDeMensagens.incluirServicosNomeadosIdentificados(new ServicoNomeado[] { (ServicoNomeado) svcNom });
    }

    // inicializar o controlador
    if (!testador.inicializarControlador()) {
      // Without a controller nothing can run, so the process exits with status 1.
      System.out.println("Erro instanciando o controlador!!!");
      System.exit(1);
    }
    
    // habilita o uso de conexoes fixas?
    entrada = Console.leString("Habilitar o uso de conexoes fixas locais (S/N)? ").trim().toUpperCase();
    // Fixed local connections are enabled only for an answer starting with 'S'; otherwise the
    // following loop is skipped.
    if (entrada.length() != 0) {
      usarConFixas = (entrada.charAt(0) == 'S');
      if (usarConFixas)
        controlador.habilitarConexoesFixasLocais();
    }
    
    // pegar os servicos
    while (usarConFixas) {
      // servico remoto
      strSvc = Console.leString("Usar conexao fixa local para (servico remoto): ").trim();
      if (strSvc.equals(""))
        break;
      
      // instanciar e verificar
      Servico servico = null;
      try {
        // An unparsable service is reported and the loop asks for the next one.
        servico = new Servico(strSvc);
      } catch (ExcecaoParametroInvalido e) {
        System.out.println("O servico especificado e' invalido!");
        continue;
      }
      
      // definir
      try {
        // Failure to add a service is reported and the next one is asked for.
        controlador.incluirServicosConexoesFixas(new Servico[] { servico });
      } catch (Exception e) {
        System.out.println("O servico '" + strSvc + "' nao foi aceito para conexao fixa!");
        Logger.println(e);
      }
    }

    // definir o papel
    if (servidor)
      testador.executarServidor();
    else
      testador.executarCliente();

    // desativar o controlador
    controlador.finalizar();

    // Ends the JVM, which also stops any sender threads that are still waiting or sending.
    System.exit(0);
  }

  //------------------------------------------------------------------
  private void enviarMensagem(Servico servicoDestino, MensagemTest mensagem,
      boolean sincrona, boolean prioritaria, long tempoDeVida)
      throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem {
    // Shared by the client for requests and by the non-immediate handler for replies. Only a
    // synchronous send yields a reply here; asynchronous replies arrive later through a handler's
    // trataMensagem.
    MensagemTest msgRet = null;
    String textoMsg = mensagem.getTextoMsg();
    if (sincrona) {
      Logger.println(logSrc + " -> enviando sincronamente '" + textoMsg + "'");
      msgRet = (MensagemTest) controlador.enviaMensagemImediata(mensagem,
          servicoDestino);
      // The synchronous reply is recorded before it is logged, so it already counts by the time
      // the caller adds its expected entry.
      respostaRecebida(msgRet);
      Logger.println(logSrc + " -> resposta de '" + textoMsg + "' = '" 
          + msgRet.getTextoMsg() + "'");
    } else if (!prioritaria) {
      Logger.println(logSrc + " -> enviando assincronamente '" + textoMsg + "'");
      controlador.enviaMensagem(mensagem, servicoDestino);
      Logger.println(logSrc + " -> '" + textoMsg + "' foi entregue p/ o controlador");
    } else {
      Logger.println(logSrc + " -> enviando assincronamente com " +
          "prioridade '" + textoMsg + "'");
      controlador.enviaMensagemPrioritaria(mensagem, servicoDestino, tempoDeVida);
      Logger.println(logSrc + " -> '" + textoMsg + "' foi entregue p/ o controlador");
    }
  }

  //------------------------------------------------------------------
  private void respostaRecebida(MensagemTest mensagem) {
    // The append and the size read share one lock, so concurrent replies get distinct sequence
    // numbers such as "3a resposta".
    String textoMsg = mensagem.getTextoMsg();
    synchronized (respRecebidas) {
      respRecebidas.add(textoMsg);
      if (!servidor)
        registrarInfo("" + respRecebidas.size() + "a resposta recebida = " 
            + textoMsg);
      else
        Logger.println(logSrc + " -> " + respRecebidas.size() + "a resposta recebida = " 
            + textoMsg);
    }
  }

  //------------------------------------------------------------------
  private void avaliarResultado() {
    // Locks the received list and then the expected list, so both stay unchanged while the counts
    // and comparisons are made.
    synchronized (respRecebidas) {
      synchronized (respEsperadas) {
        registrarInfo(LINHA);
        int numRec = respRecebidas.size();
        int numEsp = respEsperadas.size();
        int numErr = errosFatais.size();
        int falta,i,j;
        registrarInfo("Respostas esperadas = " + numEsp);
        registrarInfo("Respostas recebidas = " + numRec);
        if (numErr > 0) {
          registrarInfo("Erros fatais de envio = " + numErr);
        }

        //verificar a correspondencia das respostas esperadas com as recebidas
        falta = numEsp - numRec;
        if (falta > 0) {
          registrarInfo("" + falta + " resposta(s) a menos do que a " +
              "quantidade esperada");
        } else if (falta < 0) {
          registrarInfo("" + (-falta) + " resposta(s) a mais do que a " +
              "quantidade esperada");
        } else {
          registrarInfo("A quantidade de respostas recebidas e' igual a " +
              "quantidade esperada");
        }

        // verificar as respostas que faltam ser recebidas
        Hashtable rec = new Hashtable();
        for (i = 0; i < numRec; i++) {
          rec.put(respRecebidas.get(i), "");
        }
        int naoRec = 0;
        for (i = 0; i < numEsp; i++) {
          if (rec.get(respEsperadas.get(i)) == null) {
            registrarInfo("Resposta ainda nao recebida: '" + 
                respEsperadas.get(i) + "'");
            naoRec++;
          }
        }
        if (naoRec == 0) {
          registrarInfo("Recebidas todas as respostas esperadas");
        } else {
          registrarInfo("Ainda esperando por " + naoRec
              + " resposta(s)");
        }

        // verificar se todas as mensagens foram recebidas em sequencia
        if ((falta == 0) && (naoRec == 0)) {
          boolean emSeq = true;
          for (i = 0; (i < numEsp) && emSeq; i++) {
            if (!respEsperadas.get(i).equals(respRecebidas.get(i)))
              emSeq = false;
          }
          if (emSeq)
            registrarInfo("As respostas foram recebidas na mesma sequencia em que " +
                "as mensagens foram enviadas");
          else
            registrarInfo("As respostas foram recebidas numa sequencia " +
                "diferente da mensagens que enviadas");
        }

        // procurar por mensagens recebidas que nao eram esperadas
        if ((falta != 0) || (naoRec != 0)) {
          for (i = 0; i < numEsp; i++) {
            rec.remove(respEsperadas.get(i));
          }
          for (Enumeration e = rec.keys(); e.hasMoreElements();) {
            registrarInfo("Resposta inesperada recebida: '" + 
                e.nextElement() + "'");
          }
        }

        // verificar recebimentos duplicados
        Hashtable mult = new Hashtable();
        // Counts each received text against the whole list; received [a,b,a] gives a count of 2
        // for a, and the Hashtable key reports it once.
        if ((falta != 0) || (naoRec != 0)) {
          for (i = 0; i < numRec; i++) {
            String rsp = (String) respRecebidas.get(i);
            int ctRsp = 0;
            for (j = 0; j < numRec; j++) {
              if (rsp.equals(respRecebidas.get(j)))
                ctRsp++;
            }
            if (ctRsp > 1) {
              mult.put(rsp, new Integer(ctRsp));
            }
          }
          
          for (Enumeration e = mult.keys(); e.hasMoreElements();) {
            String rsp = (String) e.nextElement();
            registrarInfo("Resposta '" + rsp + "' recebida " 
                + mult.get(rsp) + " vezes!");
          }
        }

        registrarInfo(LINHA);
      }
    }
  }

  //------------------------------------------------------------------
  private void registrarInfo(String msg) {
    // Prints to stdout only when the logger does not already write to the console, so each line
    // appears once on screen.
    if (!Logger.isSaidaConsoleHabilitada())
      System.out.println(msg);
    Logger.println(msg);
  }

  //------------------------------------------------------------------
  /***
   * Obtem a Class com o nome informado 
   * @param nomeClasse nome completo da classe
   * @return a classe carregada
   */
  static java.lang.Class obterClasse(String nomeClasse) {
    // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
    // conditional expressions that call it need no exception handling of their own.
    try {
      return java.lang.Class.forName(nomeClasse);
    }
    catch (java.lang.ClassNotFoundException e) {
      throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
  }
  
  //------------------------------------------------------------------
  private static Class classeMensagemTest;
  /**
   * Both class caches stay null until the first handler registration loads them.
   */
  private static Class classeMensagemTestIdent;
  
  //#########################################################################
  final class TratadorDeMensagensNaoImediatasTest
      extends TratadorDeMensagensNaoImediatas {
    /**
     * Set to the same instance as the enclosing tester by inicializarControlador; the errosFatais
     * references inside resolve to the enclosing instance.
     */
    TestadorMessaging testador;

    public TratadorDeMensagensNaoImediatasTest(TestadorMessaging testador) {
      this.testador = testador;
    }

    //............................................................................................
    @Override
    public void trataMensagem(Mensagem msg, Servico origem)
        throws ExcecaoTratadorOcupado {
      MensagemTest m = (MensagemTest) msg;
      // A text starting with "Resp" is an asynchronous reply to a request this side sent, so it is
      // recorded instead of answered; answering it would echo messages back and forth without end.
      if (m.getTextoMsg().startsWith("Resp")) {
        testador.respostaRecebida(m);
        return;
      }
      Logger.println(logSrc + "::TratadorMsgNaoImediata -> Tratando '"
          + m.getTextoMsg() + "'");
      MensagemTest novaMsg = new MensagemTest();
      novaMsg.setTextoMsg("Resp" + m.getTextoMsg());
      // The reply uses the sync and priority flags that the requester put in the message and a
      // fixed 60000 ms lifetime; it is sent inline unless the request asked for a separate thread.
      if (!m.getThreadResp()) {
        try {
          testador.enviarMensagem(origem, novaMsg, m.getRespSinc(), m
              .getRespPrioritaria(), 60000);
        } catch (Exception e) {
          Logger.println(logSrc + "$ThreadEnviaMensagemTest::run() -> "
              + "erro enviando '" + m.getTextoMsg() + "'");
          Logger.println(e);
          synchronized (errosFatais) {
            errosFatais.add(novaMsg.getTextoMsg());
          }
        }
      } else {
        // The threaded reply waits 0 to 9999 ms, so replies come back out of order and exercise
        // the sequence check.
        int espera = (int)(Math.random() * 10000);
        ThreadEnviaMensagemTest tc
            = new ThreadEnviaMensagemTest(TestadorMessaging.this, origem, novaMsg, testador, 
                m.getRespSinc(), m.getRespPrioritaria(), espera, 60000);
        tc.start();
      }
    }
  }

  //#########################################################################
  final class TratadorDeMensagensImediatasTest extends
      TratadorDeMensagensImediatas {
    TestadorMessaging testador;

    public TratadorDeMensagensImediatasTest(TestadorMessaging testador) {
      this.testador = testador;
    }

    //............................................................................................
    @Override
    public Mensagem trataMensagem(Mensagem msg, Servico origem) {
      // The reply is this method's return value; a "Resp" message is recorded and returned
      // unchanged.
      MensagemTest m = (MensagemTest) msg;
      if (m.getTextoMsg().startsWith("Resp")) {
        testador.respostaRecebida(m);
        return msg;
      }
      Logger.println(logSrc + "::TratadorMsgImediata -> "
          + "Tratando '" + m.getTextoMsg() + "'");
      MensagemTest resp = new MensagemTest();
      resp.setTextoMsg("Resp" + m.getTextoMsg());
      return resp;
    }
  }

  //#########################################################################
  final class TratadorDeErrosDeMensagensTest extends
      TratadorDeErrosDeMensagens {
    TestadorMessaging testador;

    /**
     * Registers MensagemTest at construction, ignoring an invalid-type error;
     * inicializarControlador later registers both test classes on this handler as well.
     */
    public TratadorDeErrosDeMensagensTest(TestadorMessaging testador) {
      try {
        this.incluiTipoDeMensagem(classeMensagemTest
            == null ? (classeMensagemTest = obterClasse("com.fensaro.services.communication.tests.MensagemTest")) : classeMensagemTest);
      } catch (ExcecaoTipoMensagemInvalido e) {
      }
      this.testador = testador;
    }

    //............................................................................................
    @Override
    public boolean trataErroMensagem(Mensagem msg, Servico destino,
        String erro) {
      // Records the failed text so avaliarResultado can count it.
      MensagemTest m = (MensagemTest) msg;
      synchronized (errosFatais) {
        errosFatais.add(m.getTextoMsg());
      }
      Logger.println(logSrc + "::TratadorDeErros -> " + "erro enviando '"
          + m.getTextoMsg() + "'");
      return true;
    }
  }

  //#########################################################################
  static final class ThreadEnviaMensagemTest extends Thread {

    /**
     * Sends one message on its own thread. testador performs the send and testadorExterno receives
     * the failure; in every construction shown both refer to the same tester.
     */
    private MensagemTest mensagem;

    private TestadorMessaging    testador;

    private boolean         sincrona;

    private boolean         comPrioridade;

    private int             espera         = 0;

    private Servico         servicoDestino;

    private long            tempoDeVida;

    // testador onde sao registrados os erros de envio
    private final TestadorMessaging testadorExterno;

    //...................................................................................
    public ThreadEnviaMensagemTest(TestadorMessaging testadorExterno, Servico destino,
        MensagemTest mensagem, TestadorMessaging testador,
        boolean sincrona, boolean comPrioridade, int espera, long tempoDeVida) {
      this.testadorExterno = testadorExterno;
      servicoDestino = destino;
      this.mensagem = mensagem;
      this.testador = testador;
      this.sincrona = sincrona;
      this.espera = espera;
      this.comPrioridade = comPrioridade;
      this.tempoDeVida = tempoDeVida;
    }

    //....................................................................................
    @Override
    public void run() {
      // esperar um pouco
      if (espera > 0) {
        // An interrupted wait is ignored, so the message is just sent earlier.
        try {
          Thread
          .sleep(espera);
        } catch (InterruptedException e) {
        }
      }

      // enviar a mensagem
      try {
        // Any exception, including a parameter error, is logged and the text is recorded as a
        // fatal error.
        testador.enviarMensagem(servicoDestino, mensagem,
            sincrona, comPrioridade, tempoDeVida);
      } catch (Exception e) {
        Logger.println(logSrc + "$ThreadEnviaMensagemTest::run() -> "
            + "erro enviando '" + mensagem.getTextoMsg() + "'");
        Logger.println(e);
        synchronized (testadorExterno.errosFatais) {
          testadorExterno.errosFatais.add(mensagem.getTextoMsg());
        }
      }
    }
  }

  //#############################################################################
  static final class ThreadDefineNomeSvcLocal extends Thread {
    /**
     * Delay in milliseconds before the local service name is applied.
     */
    private long tempoEspera;
    private String nomeLocal;
    private final TestadorMessaging testadorExterno;
    
    public ThreadDefineNomeSvcLocal(TestadorMessaging testadorExterno, long tempoEspera, 
        String nomeLocal) {
      this.testadorExterno = testadorExterno;
      this.tempoEspera = tempoEspera;
      this.nomeLocal = nomeLocal;
    }
    
    /**
     * Sleeps for the delay, then sets the name through the static controller API, so main can keep
     * prompting while it waits.
     */
    public void run() {
      if (tempoEspera > 0) {
        try {
          Thread.sleep(tempoEspera);
        } catch (InterruptedException e) {
        }
      }
      ControladorDeMensagens.setNomeServicoLocal(nomeLocal);
      System.out.println("\n----> nome do servico local foi definido");
    }
  }
}
