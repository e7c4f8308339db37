/*
 * Processes the head message of one service's inbound queue on its own thread, then hands control
 * back. It reads the first message and waits for a handler registered for the message's class. It
 * passes the message to that handler and removes it from the queue only after the handler returns
 * normally. If the handler is busy or throws, the message stays at the head for a later run. If no
 * handler appears, the message is discarded. On exit the queue's in-processing flag is cleared and
 * the control thread is notified, so it can schedule the next run.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoObjetoInexistente;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.log.Logger;

/**
 * Each instance handles at most one message and then ends.
 */
final class ThreadTratadoraMensagemFilaEntrada extends Thread
{
    private static String         logSrc = ClassUtil.obterNomeSimplesClasse( ThreadTratadoraMensagemFilaEntrada.class );
    private Servico               servico;
    private ThreadControleFilaEntrada threadControle;

    ThreadTratadoraMensagemFilaEntrada( ThreadControleFilaEntrada threadControle, Servico servico )
    {
        this.threadControle = threadControle;
        this.servico = servico;
    }

    public void run()
    {
        String msgDebug = logSrc + "::run() -> ";
        AgrupamentoFilasDeMensagens filaEntrada = threadControle.getFilaEntrada();
        // The same queue name is used for the read, the removals and the flag reset, so all of
        // them act on the same queue.
        String nomeFila = ControladorDeMensagens.servicoToNomeFila( this.servico );
        MensagemFila msgFila = null;

        try
        {
            // This only reads the head. The message leaves the queue later, through
            // removerPrimeiraMensagemFila, so a failed handling keeps it in place.
            msgFila = filaEntrada.buscarPrimeiraMensagemFila( nomeFila );
        }
        // fila vazia! Ao sair do metodo (return ou rodar todo o fluxo
        // principal do thread) resetar o flag filaSendoProcessada.
        catch ( ExcecaoObjetoInexistente ex )
        {
        }
        // erro improvavel.
        catch ( Exception ex )
        {
            Logger.println( msgDebug + "erro buscando 1a msg de '" + nomeFila + "'" );
        }

        if ( msgFila != null )
        {
            Mensagem mensagem = msgFila.getMensagem();

            // aguarda ateh 15 minutos por tratador, checando a cada 30s
            TratadorDeMensagensNaoImediatas tratador = null;
            int contSemTratador = 0;

            // Each failed lookup adds one to the counter only after its 30 s sleep. After 30
            // misses (30 × 30000 ms = 15 min) the loop ends with tratador still null.
            while ( tratador == null && contSemTratador < 30 )
            {
                tratador = ControladorDeMensagens.getTratadorDeMensagens( mensagem.getClass() );

                if ( tratador == null )
                {
                    Logger.println( msgDebug + "esperando cadastramento de tratador para '" + mensagem + "'..." );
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

            // se nao achou tratador, apaga mensagem.
            if ( tratador == null )
            {
                Logger.println( msgDebug + "descartando '" + mensagem + "' de '" + nomeFila + "' por falta de tratador!" );
                try
                {
                    filaEntrada.removerPrimeiraMensagemFila( nomeFila );
                }
                // na verdade, aqui essa excecao deveria ser impossivel
                // (jah sabemos da existencia da msg).
                catch ( Exception ex )
                {
                    Logger.println( msgDebug + "erro removendo 1a msg de '" + nomeFila + "'" );
                }

                try
                {
                    // The flag is cleared before the notification, so the control thread sees the
                    // queue as free when it reacts.
                    filaEntrada.setEmProcessamentoFila( nomeFila, false );
                }
                catch ( Exception ex )
                {
                }
                threadControle.notificacaoMensagem();
                return;
            }

            // se achou tratador, entrega mensagem para ser tratada.
            boolean sucesso = false;

            try
            {
                Logger.println( msgDebug + "chamando '" + ClassUtil.obterNomeSimplesClasse( tratador ) + "' para tratar '" + mensagem + "' de '" + nomeFila + "'..." );

                tratador.trataMensagem( mensagem, this.servico );
                // Set only when trataMensagem returns without throwing. Both catch paths leave it
                // false, and the message stays at the head.
                sucesso = true;
            }
            // tratador ocupado: a mensagem fica na fila para nova tentativa.
            catch ( ExcecaoTratadorOcupado ex )
            {
                Logger.println( msgDebug + "tratador '" + ClassUtil.obterNomeSimplesClasse( tratador ) + "' ocupado para '" + mensagem + "' de '" + nomeFila + "'" );
            }
            catch ( Throwable ex )
            {
                Logger.println( msgDebug + "erro inesperado em '" + ClassUtil.obterNomeSimplesClasse( tratador ) + "' tratando '" + mensagem + "' de '" + nomeFila + "'" );
                Logger.println( ex );
            }

            if ( sucesso == true )
            {
                try
                {
                    filaEntrada.removerPrimeiraMensagemFila( nomeFila );
                }
                // na verdade, aqui essa excecao deveria ser impossivel
                // (jah sabemos da existencia da msg).
                catch ( Exception ex )
                {
                    Logger.println( msgDebug + "erro removendo 1a msg de '" + nomeFila + "'" );
                }
            }
        }
        else
        {
            // When the queue is empty, the flag is cleared and there is no notification, because
            // there is nothing further to schedule.
            filaEntrada.setEmProcessamentoFila( nomeFila, false );
            return;
        }

        try
        {
            filaEntrada.setEmProcessamentoFila( nomeFila, false );
        }
        catch ( Exception ex )
        {
        }

        // Runs after both success and failure. A retained message is therefore offered again when
        // the control thread starts the next handling thread.
        this.threadControle.notificacaoMensagem();
    }
}
