/*
 * Delivers the head message of one service's outbound queue over an outgoing connection, one
 * message per thread. It reads the message, allocates a connection from the connection manager and
 * applies the control thread's timeout. It transmits the message as asynchronous and then always
 * returns the connection, asking for it to be dropped after I/O or runtime errors. On success the
 * message is removed and the control thread notified. On failure the message is normally kept for
 * a later attempt. Every getMaxTentativas-th failed attempt calls the user's error handler for the
 * message class, which may ask for deletion. The queue's in-processing flag is cleared on every
 * exit path.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.exception.ExcecaoComunicacao;
import com.fensaro.services.communication.exception.ExcecaoObjetoInexistente;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ConstantesLocais supplies MSG_ASSINCRONA, which marks the transmission as asynchronous.
 */
final class ThreadTratadoraMensagemFilaSaida extends Thread implements ConstantesLocais
{
    private static String             logSrc = ClassUtil.obterNomeSimplesClasse( ThreadTratadoraMensagemFilaSaida.class );
    private Servico                   servico;
    private ThreadControleFilaSaida   threadControle;
    private GerenciadorDeConexoes gerConexoes;

    ThreadTratadoraMensagemFilaSaida( ThreadControleFilaSaida threadControle, Servico servico, GerenciadorDeConexoes gerConexoes )
    {
        this.threadControle = threadControle;
        this.servico = servico;
        this.gerConexoes = gerConexoes;
    }

    public void run()
    {
        String msgDebug = logSrc + "::run() -> ";
        AgrupamentoFilasDeMensagens filaSaida = threadControle.getFilaSaida();
        String nomeFila = ControladorDeMensagens.servicoToNomeFila( this.servico );
        MensagemFila msgFila = null;

        try
        {
            msgFila = filaSaida.buscarPrimeiraMensagemFila( nomeFila );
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

        if ( msgFila == null )
        {
            filaSaida.setEmProcessamentoFila( nomeFila, false );
            return;
        }
        Mensagem mensagem = msgFila.getMensagem();

        Conector conexao = null;
        InputStream entrada = null;
        OutputStream saida = null;

        try
        {
            // If allocation or stream retrieval fails, the message is kept. Any connection already
            // obtained is released with the drop flag set, the queue flag is cleared, and the
            // method returns without notifying the control thread.
            conexao = gerConexoes.alocarConexaoSainte( servico );
            conexao.setTimeout( this.threadControle.getTimeoutConexao() );
            entrada = conexao.getFluxoEntrada();
            saida = conexao.getFluxoSaida();
        }
        catch ( Exception ex )
        {
            Logger.println( msgDebug + "erro na conexao com '" + servico.toString() + "' para enviar '" + mensagem + "'" );
            Logger.println( ex );

            if ( conexao != null )
            {
                try
                {
                    gerConexoes.desalocarConexaoSainte( conexao, true );
                }
                catch ( Exception ex2 )
                {
                }
            }
            filaSaida.setEmProcessamentoFila( nomeFila, false );
            return;
        }

        Logger.println( msgDebug + "enviando '" + mensagem + "' para '" + servico.toString() + "'" );

        // A non-null codErro means the send failed. erroConexao is set only for IOException and
        // RuntimeException, and it alone decides whether the connection is dropped on release.
        // After an ExcecaoComunicacao the connection is returned without being dropped.
        String codErro = null;
        Exception erroConexao = null;

        try
        {
            TransmissorDeMensagens.transmiteMensagem( entrada, saida, mensagem, MSG_ASSINCRONA );
        }
        // processo remoto interrompeu a conexao. Nova tentativa sera' feita
        // depois.
        catch ( IOException ex )
        {
            Logger.println( msgDebug + "erro enviando '" + mensagem + "' para '" + servico.toString() + "'" );
            Logger.println( ex );
            erroConexao = ex;
            codErro = "COM025";
        }
        catch ( ExcecaoComunicacao ex )
        {
            Logger.println( msgDebug + "erro enviando '" + mensagem + "' para '" + servico.toString() + "'" );
            Logger.println( ex );
            // The exception message is used as the error code handed to the user's error handler.
            codErro = ex.getMessage();
            // codigo padrao caso a excecao nao traga codigo
            if ( codErro == null )
                codErro = "COM025";
        }
        catch ( RuntimeException ex )
        {
            Logger.println( msgDebug + "erro enviando '" + mensagem + "' para '" + servico.toString() + "'" );
            Logger.println( ex );
            erroConexao = ex;
            codErro = "COM025";
        }

        // Success depends only on codErro, because each catch block sets it.
        boolean sucesso = (codErro == null);

        // -- Libera a conexao mesmo que o envio falhe. Desconecta a
        // -- conexao caso tenha havido erro de IO ao tentar envia-la
        // -- atraves do fluxo de saida.
        Logger.println( msgDebug + "liberando a conexao" );
        try
        {
            // The connection is released before the queue is touched, so it is returned whether or
            // not the message is removed.
            gerConexoes.desalocarConexaoSainte( conexao, erroConexao != null );
        }
        catch ( Exception ex )
        {
        }

        Logger.println( msgDebug + "removendo msg de '" + nomeFila + "'" );
        if ( sucesso == true )
        {
            try
            {
                filaSaida.removerPrimeiraMensagemFila( nomeFila );
            }
            // na verdade, aqui essa excecao deveria ser impossivel (jah
            // sabemos da existencia da msg).
            catch ( Exception ex )
            {
                Logger.println( msgDebug + "erro removendo 1a msg de '" + nomeFila + "'" );
                Logger.println( ex );
            }
            filaSaida.setEmProcessamentoFila( nomeFila, false );
            this.threadControle.notificacaoMensagem();
            return;
        }

        Logger.println( msgDebug + "tratando falha no envio..." );
        try
        {
            // verifica se hah numero de tentativas suficiente para chamar
            // os tratadores de erro definidos pelo usuario
            if ( filaSaida.getNumTentativasProcessamentoFila( nomeFila ) % threadControle.getMaxTentativas() == 0 )
            {
                TratadorDeErrosDeMensagens tratErro = ControladorDeMensagens.getTratadorDeErros( mensagem.getClass() );
                if ( tratErro == null )
                {
                    Logger.println( msgDebug + "tratador de erros nao cadastrado para '" + mensagem + "'" + "ao enviar para '" + servico.toString() + "'" );
                }
                else
                {
                    Logger.println(
                            msgDebug + "chamando '" + ClassUtil.obterNomeSimplesClasse( tratErro ) + "' para tratar erro no envio de '" + mensagem + "' para '" + servico.toString() + "'" );
                    // Defaults to false, so if the error handler throws, the message is kept
                    // rather than deleted.
                    boolean apagarMsg = false;
                    try
                    {
                        apagarMsg = tratErro.trataErroMensagem( mensagem, servico, codErro );
                    }
                    catch ( Throwable ex )
                    {
                        Logger.println( msgDebug + "excecao inesperada em '" + ClassUtil.obterNomeSimplesClasse( tratErro ) + "' ao tratar erro no envio de '" + mensagem + "'" + " para '"
                                + servico.toString() + "'" );
                        Logger.println( ex );
                    }

                    if ( apagarMsg == true )
                    {
                        try
                        {
                            filaSaida.removerPrimeiraMensagemFila( nomeFila );
                        }
                        // na verdade, aqui essa excecao deveria ser
                        // impossivel (jah sabemos da existencia da msg).
                        catch ( Exception ex )
                        {
                            Logger.println( msgDebug + "erro removendo 1a msg de '" + nomeFila + "'" );
                        }
                    }
                }
            }
        }
        catch ( Throwable ex )
        {
            Logger.println( ex );
        }

        // Both failure outcomes reach this point, whether the message was deleted or kept. The
        // control thread is notified so it can retry or move to the next message.
        try
        {
            try
            {
                filaSaida.setEmProcessamentoFila( nomeFila, false );
            }
            catch ( Exception ex )
            {
            }
            this.threadControle.notificacaoMensagem();
        }
        catch ( Exception ex )
        {
        }
    }
}
