/*
 * Runs in its own thread to deliver one priority message, looked up by id in the outgoing
 * repository, to its remote service, retrying until the message's lifetime runs out. Each attempt
 * borrows an outgoing connection from the connection manager, sends through TransmissorDeMensagens
 * with the priority asynchronous type and gives the connection back. After every maxTentativas
 * failed attempts, the error handler registered for the message class is asked whether to cancel.
 * Leaving the loop by success, cancellation or expiry removes the message from the repository,
 * while finalizar makes the thread return without removing it.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.exception.ExcecaoComunicacao;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Thread que processa o envio de uma mensagem prioritária remota
 * armazenada pelo mecanismo de messaging.
 */
final class ThreadTratadoraMensagemPrioritariaSaida extends Thread
                     implements ConstMessaging, ConstantesLocais
{
    private static String logSrc = ClassUtil.obterNomeSimplesClasse(ThreadTratadoraMensagemPrioritariaSaida.class); //Nome da classe para logs
    private RepositorioDeMensagens repSaida;
    private long idMsg;
    private int timeoutConexao;
    private int maxTentativas;
    /**
     * Volatile because finalizar is called from another thread and run reads it inside its retry
     * loop.
     */
    private volatile boolean finalizar = false;
    private GerenciadorDeConexoes gerConexoes;

	  /**
	   * Only takes effect at the check after a failed attempt, so an attempt or wait already under
	   * way is finished first.
	   */
	  void finalizar() {
		    finalizar = true;
	  }
    
    ThreadTratadoraMensagemPrioritariaSaida(RepositorioDeMensagens repSaida,
                                      long idMsg,
                                      String tipoAcesso, int timeoutConexao,
                                      int maxTentativas,
                                      GerenciadorDeConexoes gerConexoes)
    {
        this.repSaida = repSaida;
        this.idMsg = idMsg;
        this.timeoutConexao = timeoutConexao;
        this.maxTentativas = maxTentativas;
        this.gerConexoes = gerConexoes;
    }

    public void run() {
        String msgDebug = logSrc + "::run() -> ";
        
        //Buscar a mensagem
        MensagemRepositorio msgRep=null;
        // If the lookup throws, the thread ends at once and the message stays in the repository.
        try {
            msgRep = this.repSaida.buscarMensagem(this.idMsg);
        } catch (Exception e) {
            Logger.println(msgDebug + "erro buscando a msg "+this.idMsg);
            return;
        }
          
        Mensagem mensagem = msgRep.getMensagem();
        Servico servico = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(msgRep.getServico(),SENTIDO_SAINTE); //tipo de acesso remoto
        long tempoDeVida = msgRep.getTempoDeVida();
        
        boolean sucesso = false;
        int qtdTentativas = 0;

        // The deadline is timeStamp plus tempoDeVida; if it has already passed, no attempt is made
        // and the message is removed and logged as cancelled.
        long timeStamp = msgRep.getTimeStamp();
        // enquanto não estorou o tempo de vida da msg...
        while (System.currentTimeMillis() <= (timeStamp + tempoDeVida)) {
              //Enviar a mensagem...
              Logger.println(msgDebug + "enviando '"+mensagem+"' para '"+servico.toString()+"'");
              Conector conexao = null;
              InputStream entrada = null;
              OutputStream saida = null;
              String codErro = null;
              // Set only for IOException, so the connection is given back as faulty only after
              // stream errors.
              Exception erroConexao = null; //Para se preciso desalocar a conexao por erro...
              try {
                conexao = this.gerConexoes.alocarConexaoSainte(servico);
                conexao.setTimeout(this.timeoutConexao);
                entrada = conexao.getFluxoEntrada();
                saida = conexao.getFluxoSaida();
                TransmissorDeMensagens.transmiteMensagem(entrada,saida,mensagem,MSG_ASSINCRONA_PRIORITARIA); //tipo de envio: mensagem prioritaria
                sucesso = true;
              } catch (IOException e) {
                //Exceção na conexão.. será notificado posteriormente!
                Logger.println(e);
                erroConexao = e;
                codErro = "COM025";
              } catch (ExcecaoComunicacao e) {
                Logger.println(e);
                // The exception message becomes the error code passed to the error handler,
                // falling back to COM025 when it is null.
                codErro = e.getMessage();
                if (codErro == null) codErro = "COM025";
              } catch (Exception e) {
                Logger.println(e);
                codErro = "COM025";
              } finally {
                if (conexao != null) {
                   try { 
                       // Release errors are ignored so that they cannot replace the outcome of the
                       // attempt.
                       this.gerConexoes.desalocarConexaoSainte(conexao,erroConexao!=null); //por isso guarda uma referencia para saber se eh ou nao erro
                    } catch (Exception e) {
                       
                    }
                }
              }
              if (sucesso) break;
              
              qtdTentativas++;
              Logger.println(msgDebug + "erro enviando '"+mensagem+"' (id="+this.idMsg+") para '"+servico.toString()+"' "+
                        "na "+qtdTentativas+"a tentativa...");
              //Se atingiu a qtd de tentativas consecutivas de envio sem
              // sucesso, notificar error...
              if (qtdTentativas % this.maxTentativas == 0) {
                Logger.println(msgDebug + "alcancou qtd maxima de tentativas "+
                        "de envio sem sucesso de '"+mensagem+"' para '"+servico.toString()+"'"+
                        ", notificando erro...");
                boolean cancelarEnvio = notificarErro(mensagem,servico,codErro);

                if (cancelarEnvio) {
                   Logger.println(msgDebug + "cancelando envio de '"+mensagem+"' para '"+servico.toString()+"'"+
                            "por ordem do tratador de erros!");
                   break;//Se o tratador de erros mandou cancelar, aborta isto
                }
              }
  
			  // Returning here skips the removal below, leaving the message stored.
			  if (this.finalizar) {
				  Logger.println(msgDebug +
							   "thread finalizada ao enviar '" + mensagem + "' para '" +
							   servico.toString() + "'");
				  return;
			  }
			  
              //Esperar um pouco até reenviar...
              int tempoEspera;
              // calcular o timeout no envio para tentar novamente,
              //ex: < 30min - 30s; 30min-1hr - 1min; > 1hr - 5min
              if (tempoDeVida > 3600000) tempoEspera = 300000; //5min
              else if (tempoDeVida > 1800000) tempoEspera = 60000; //1min
              else tempoEspera = 30000; //30s
              
              Logger.println(msgDebug + "esperando "+tempoEspera+" ms para "+
                                "tentar reenviar '"+mensagem+"' para '"+servico.toString()+"'...");
              try {
                // An interruption just ends the wait early; the loop then retries if the deadline
                // still allows.
                sleep(tempoEspera);
              } catch (Exception e) {
              }
        } //Fim do loop de tentativas
	
        //Remover a mensagem do repositório de saída            
        Logger.println(msgDebug + "removendo '"+mensagem+"' do repositorio de saida...");
        try {
            // Reached after success, cancellation or expiry; a removal failure is only logged.
            this.repSaida.removerMensagem(this.idMsg);
        } catch (Exception e) {
            Logger.println(msgDebug + "erro removendo a msg '"+mensagem+"' da fila");
            Logger.println(e);
        }
        if (sucesso) {
            Logger.println(msgDebug + "a mensagem '"+mensagem+"' (id="+this.idMsg+") foi enviada para '"+servico.toString()+"' com sucesso");
        } else {
            Logger.println(msgDebug + "cancelado o envio de '"+mensagem+"' (id="+this.idMsg+") para '"+servico.toString()+"'");
        }
    }
    
    /**
     * Returns true only when the handler registered for the message's class asks to cancel; with
     * no handler, or when the handler throws, it returns false and sending goes on.
     */
    private boolean notificarErro(Mensagem mensagem,Servico servico,String codErro) {
        String msgDebug = logSrc + "::notificarErro() -> ";
        TratadorDeErrosDeMensagens tratErro = ControladorDeMensagens.getTratadorDeErros(mensagem.getClass());
        if (tratErro==null) {
            Logger.println(msgDebug + "tratador de erros nao cadastrado para '"+mensagem+"' (id="+idMsg+")");
            return false;
        } else {
            Logger.println(msgDebug + "chamando '"+ClassUtil.obterNomeSimplesClasse(tratErro)+"' para tratar erro ao enviar "+
                "'"+mensagem+"' (id="+idMsg+")");
            boolean cancelarEnvio=false;
            try {
                cancelarEnvio = tratErro.trataErroMensagem(mensagem,servico,codErro);
            } catch (Throwable t) {
                Logger.println(msgDebug + "excecao inesperada em '" + ClassUtil.obterNomeSimplesClasse(tratErro) + "' " +
                     "tratando '" + mensagem + "' (id=" + idMsg + ")");
                Logger.println(t);
            }
            return cancelarEnvio;
       }
    }
}
