/*
 * Handles one priority inbound message, identified by an id in a message repository rather than by
 * a queue position. It loads the message and promotes its sender to a named service in the
 * entering direction. It waits up to 30 × 30 s for a handler for the message's class and then
 * delivers the message, retrying every 2 s while the handler reports busy. The message is removed
 * after normal handling, after any other handler exception, or when no handler is found. Another
 * thread can call finalizar to stop the work, and the message then stays in the repository.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.log.Logger;

final class ThreadTratadoraMensagemPrioritariaEntrada extends Thread implements ConstantesLocais
{
    private static String         logSrc = ClassUtil.obterNomeSimplesClasse( ThreadTratadoraMensagemPrioritariaEntrada.class );
    private RepositorioDeMensagens repEntrada;
    private long                  idMsg;
    /**
     * Declared volatile so that a value set by finalizar from another thread is seen by this
     * thread's loop checks. The flag is only checked between sleeps, so a stop can take up to 30
     * s, or 2 s in the busy loop, to take effect.
     */
    private volatile boolean      finalizar = false;

    void finalizar()
    {
        this.finalizar = true;
    }

    ThreadTratadoraMensagemPrioritariaEntrada( RepositorioDeMensagens repEntrada, long idMsg )
    {
        this.repEntrada = repEntrada;
        this.idMsg = idMsg;
    }

    public void run()
    {
        String msgDebug = logSrc + "::run() -> ";
        MensagemRepositorio msgRep = null;

        try
        {
            msgRep = this.repEntrada.buscarMensagem( this.idMsg );
        }
        catch ( Exception ex )
        {
            Logger.println( msgDebug + "erro buscando a msg " + this.idMsg );
            // If the lookup fails, the message is left in the repository and nothing else is
            // attempted.
            return;
        }
        Mensagem mensagem = msgRep.getMensagem();
        // The promoted service is what the handler receives and what the log lines print.
        Servico servico = CacheServicosRemotosNomeados.promoverSvcParaSvcNom( msgRep.getServico(), SENTIDO_ENTRANTE );

        // aguarda ateh 15 minutos por tratador, checando a cada 30s
        TratadorDeMensagensNaoImediatas tratador = null;
        int contSemTratador = 0;
        while ( tratador == null && contSemTratador < 30 && !this.finalizar )
        {
            tratador = ControladorDeMensagens.getTratadorDeMensagens( mensagem.getClass() );

            if ( tratador == null )
            {
                Logger.println( msgDebug + "tratador nao encontrado para '" + mensagem + "' (id=" + this.idMsg + "), aguardando 30s..." );
                try
                {
                    Thread.sleep( 30000 );
                }
                catch ( Exception ex )
                {
                }
                contSemTratador++;
            }
        }

        // sai fora se foi notificado para finalizar
        if ( this.finalizar == true )
        {
            return;
        }

        // se nao achou tratador, apaga mensagem.
        if ( tratador == null )
        {
            Logger.println( msgDebug + "descartando '" + mensagem + "' (id=" + this.idMsg + ") vinda de '" + servico.toString() + "' por falta de tratador!" );
            try
            {
                this.repEntrada.removerMensagem( this.idMsg );
            }
            catch ( ExcecaoErroAcessoFila ex )
            {
            }
            return;
        }

        // se achou tratador, entrega mensagem para ser tratada.
        while ( !this.finalizar ) // termina se for notificado para finalizar
        {
            try
            {
                Logger.println( msgDebug + "chamando '" + ClassUtil.obterNomeSimplesClasse( tratador ) + "' para tratar '" + mensagem + "' (id=" + this.idMsg + ") vinda de '" + servico.toString()
                        + "'" );
                tratador.trataMensagem( mensagem, servico );
                try
                {
                    this.repEntrada.removerMensagem( this.idMsg );
                }
                catch ( Exception ex )
                {
                }
                // The method returns even if removal failed, because handling has already
                // succeeded.
                return;
            }
            // tratador ocupado: tenta de novo apos 2s.
            catch ( ExcecaoTratadorOcupado ex )
            {
                Logger.println( msgDebug + "tratador ocupado para '" + mensagem + "' (id=" + this.idMsg + "), aguardando 2s..." );
                try
                {
                    Thread.sleep( 2000 );
                }
                catch ( Exception ex2 )
                {
                }
            }
            catch ( Throwable ex )
            {
                // qualquer outra excecao redundara em descarte da
                // mensagem.
                Logger.println( msgDebug + "erro inesperado em '" + ClassUtil.obterNomeSimplesClasse( tratador ) + "' tratando '" + mensagem + "' (id=" + this.idMsg
                        + "), mensagem descartada!" );
                Logger.println( ex );
                try
                {
                    this.repEntrada.removerMensagem( this.idMsg );
                }
                catch ( ExcecaoErroAcessoFila ex2 )
                {
                }
                return;
            }
        }
    }
}
