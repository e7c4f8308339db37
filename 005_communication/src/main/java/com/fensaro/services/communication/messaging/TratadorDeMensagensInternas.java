/*
 * Routes internal service-to-service messages to a handler chosen by the type of the message they
 * wrap, and returns a response object for each. Service identification updates the named-service
 * cache, and permanent-connection requests register a fixed connection with the shared
 * GerenciadorDeConexoes. File-transfer requests build an FTP provider and a provider session,
 * either on the connector the request arrived on (direct) or on a new connection opened back to
 * the requester (reverse). A data connection (type 2) reuses the provider of a command session
 * (type 1) already registered for the same origin service and remote command session id, so the
 * command connection must be handled first.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.ServicoNomeado;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.messaging.filetransfer.ConstantesTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.GerenciadorSessoesTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.ProvedorTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.SessaoTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.SessaoTransfArquivosProvedor;
import com.fensaro.services.communication.messaging.filetransfer.ftp.ProvedorTransfArquivosFTP;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.log.Logger;

import java.util.HashMap;

/**
 * Trata as mensagens internas trocadas entre servicos: identificacao de servico,
 * pedidos de conexao permanente e pedidos de conexao de transferencia de arquivos.
 */
class TratadorDeMensagensInternas extends TratadorDeMensagensImediatas implements ConstantesLocais,
        ConstantesTransfArquivos {
    /**
     * The class is loaded by name once and kept in a static cache field; that field is declared
     * below without an initializer, so the value stored here is not overwritten.
     */
    private static String logSrc = ClassUtil.obterNomeSimplesClasse(
            (TratadorDeMensagensInternas.cacheClasseTratadorDeMensagensInternas != null ? TratadorDeMensagensInternas.cacheClasseTratadorDeMensagensInternas
                    : (TratadorDeMensagensInternas.cacheClasseTratadorDeMensagensInternas = carregarClasse("com.fensaro.services.communication.messaging.TratadorDeMensagensInternas"))));
    /**
     * Shared connection manager: receives fixed connections and reverse connectors, opens direct
     * transfer connections, and supplies the local service name.
     */
    private GerenciadorDeConexoes gerConexoes;

    TratadorDeMensagensInternas(GerenciadorDeConexoes gerConexoes) {
        this.gerConexoes = gerConexoes;
        try {
            // Registers MensagemInterna as the accepted message type; the checked exception is
            // ignored because this type is expected to be valid.
            incluiTipoDeMensagem(
                    (cacheClasseMensagemInterna != null ? cacheClasseMensagemInterna
                            : (cacheClasseMensagemInterna = carregarClasse("com.fensaro.services.communication.messaging.MensagemInterna"))));
        }
        catch (ExcecaoTipoMensagemInvalido e) {
            /* Nunca deve acontecer! */
        }
    }

    /**
     * Entry point: anything that is not a MensagemInterna, or wraps an unknown message, gets a
     * RespostaMensagemInterna(false, false) and a log line.
     */
    public Mensagem trataMensagem(Mensagem msg, Servico origem) {

        String logMsg = logSrc + "::trataMensagem() -> ";

        if (!(msg instanceof MensagemInterna)) {
            Logger.println(logMsg + "Erro! mensagem '" + ClassUtil.obterNomeSimplesClasse(msg.getClass()) + "' nao suportada por este tratador!");
            return new RespostaMensagemInterna(false, false);
        }

        MensagemInterna msgInt = (MensagemInterna) msg;
        // The wrapped original message decides the handler; the wrapper itself also carries the
        // connector used by the connection handlers.
        Mensagem msgOri = msgInt.getMsgOri();

        if (msgOri instanceof MsgNotifIdentificacaoServico) {
            return trataNotifIdentificacaoServico((MsgNotifIdentificacaoServico) msgOri, origem);
        } else if (msgOri instanceof MsgSolicConexaoPermanente) {
            return trataSolicConexaoPermanente(msgInt, origem);
        } else if (msgOri instanceof MsgSolicConexaoTransfArquivosDireta) {
            return trataSolicConexaoTransfArquivosDireta(msgInt, origem);
        } else if (msgOri instanceof MsgSolicConexaoTransfArquivosReversa) {
            return trataSolicConexaoTransfArquivosReversa(msgInt, origem);

        } else {
            Logger.println(logMsg + "Erro! Mensagem interna desconhecida: " + ClassUtil.obterNomeSimplesClasse(msg.getClass()));
            return new RespostaMensagemInterna(false, false);
        }
    }

    /**
     * Registers a fixed connection on the connector the request arrived on and answers with a
     * generic success flag.
     */
    private MsgRespGenerica trataSolicConexaoPermanente(MensagemInterna msg, Servico origem) {
        int tipo = ((MsgSolicConexaoPermanente) msg.getMsgOri()).getTipo();
        Conector conexao = msg.getConexao();
        // o tipo do lado local e o inverso do tipo pedido pelo lado remoto
        tipo = (tipo == SENTIDO_SAINTE ? SENTIDO_ENTRANTE : SENTIDO_SAINTE);

        Logger.println(logSrc + "::trataSolicConexaoPermanente() -> "
                + "recebido pedido de conexao permanente "
                + (tipo == SENTIDO_ENTRANTE ? "entrante" : "sainte")
                + " de '" + origem.toString() + "'");

        boolean sucesso = false;

        // Any failure while building or registering the connection leaves sucesso false; a
        // response is still returned.
        try {
            ConexaoFixa cf = new ConexaoFixa(conexao, origem, false, tipo);
            sucesso = gerConexoes.cadastrarConexaoFixaRemota(cf);

        } catch (Throwable e) {
            // houve um problema com a inclusao da nova conexao!
        }

        MsgRespGenerica resp = new MsgRespGenerica(sucesso);

        // atribuindo um nome ao servico local, se houver
        String nomeSvcLocal = gerConexoes.getNomeSvcLocal();
        // The local service name is added to the response only when one is set, under the key
        // NOME_SERVICO in the returned map.
        if (nomeSvcLocal != null) {
            HashMap objRet = new HashMap();
            objRet.put("NOME_SERVICO", nomeSvcLocal);
            resp.setObjRet(objRet);
        }

        return resp;
    }


    /**
     * Binds a service name to a service identifier string in the remote named-services cache.
     */
    private MsgRespGenerica trataNotifIdentificacaoServico(MsgNotifIdentificacaoServico msg, Servico origem) {
        String logMsg = logSrc + "::trataNotifIdentificacaoServico() -> ";

        String nomeSvc = msg.getNomeServico();
        String strSvc = msg.getStrIdServico();

        // pressupoem erro
        MsgRespGenerica resp = new MsgRespGenerica(false);

        // A null, empty or whitespace-only name or identifier fails at once with the failure
        // response built above.
        if (nomeSvc == null || strSvc == null || nomeSvc.trim().equals("") || strSvc.trim().equals("")) {
            Logger.println(logMsg + "atributos invalidos na mensagem!");
            return resp;
        }

        ServicoNomeado svcNom = null;
        try {
            // A ServicoNomeado that cannot be built from these strings is reported as an invalid
            // identification.
            svcNom = new ServicoNomeado(strSvc, nomeSvc);
        } catch (Exception e) {
            Logger.println(logMsg + "identicacao de servico invalida!");
            return resp;
        }

        // The cache is updated for both directions, so the name applies to incoming and outgoing
        // connections to that service.
        CacheServicosRemotosNomeados.atualizar(svcNom, SENTIDO_ENTRANTE);

        CacheServicosRemotosNomeados.atualizar(svcNom, SENTIDO_SAINTE);

        Logger.println(logMsg + "nome '" + nomeSvc + "' atribuido ao servico '" + strSvc + "' com sucesso");

        resp.setSucesso(true);
        return resp;
    }


    /**
     * Handles a transfer connection that arrives on its own connector, whether as a new request or
     * as the answer to a reverse request made earlier.
     */
    private RespostaSolicConexaoTransfArquivos trataSolicConexaoTransfArquivosDireta(MensagemInterna msg, Servico svcOrigem) {
        String logMsg = logSrc + "::trataSolicConexaoTransfArquivosDireta() -> ";

        Conector conector = msg.getConexao();
        MsgSolicConexaoTransfArquivosDireta msgOri = (MsgSolicConexaoTransfArquivosDireta) msg.getMsgOri();

        int tipo = msgOri.getTipoConexao();
        long idSessaoOrigem = msgOri.getIdSessaoOrigem();
        long idSessaoCmdOrigem = msgOri.getIdSessaoCmdOrigem();
        long idSessaoDestino = msgOri.getIdSessaoDestino();


        // Type 1 is logged as command ("cmd") and any other value as data ("dad").
        Logger.println(logMsg + "tratando pedido de conexao tranf. arquivos "
                + "(" + (tipo == 1 ? "cmd" : "dad") + ")"
                + " de " + svcOrigem.toStrLog()
                + " com ID sessao origem = " + idSessaoOrigem
                + ", ID sessao (cmd) origem = " + idSessaoCmdOrigem
                + ", ID sessao destino = " + idSessaoDestino
                + " , respReversa = " + msgOri.isrespReversa()
        );

        // When this is the answer to a reverse request, the connector is handed to the manager
        // under the origin service and origin session id. No provider or session is created, and
        // the destination id from the message is echoed back.
        if (msgOri.isrespReversa()) {
            gerConexoes.setConectorConexaoReversaTransfArquivos(svcOrigem, idSessaoOrigem, conector);
            RespostaSolicConexaoTransfArquivos resp = new RespostaSolicConexaoTransfArquivos(true, true);
            resp.setIdSessaoRemota(idSessaoDestino);
            return resp;
        }

        ProvedorTransfArquivos pta;
        // A null provider means the type was unknown, the FTP provider failed to start, or no
        // matching command session exists.
        pta = estabelecerProvedorTransfArquivos(svcOrigem, tipo, idSessaoCmdOrigem);
        if (pta == null)
            return new RespostaSolicConexaoTransfArquivos(false, false);

        ConexaoTransfArquivos cta = new ConexaoTransfArquivos(conector, svcOrigem, tipo, idSessaoOrigem);

        SessaoTransfArquivosProvedor ss;
        // The new session gets a fresh local id, which is returned so the remote side can address
        // it.
        ss = GerenciadorSessoesTransfArquivos.criarSessaoTransfArquivosProvedor(pta, cta);

        long idSessaoLocal = ss.getIdSessaoLocal();
        Logger.println(logMsg + "sessao local criada com sucesso com "
                + "ID = " + idSessaoLocal);

        RespostaSolicConexaoTransfArquivos resp = new RespostaSolicConexaoTransfArquivos(true, true);
        resp.setIdSessaoRemota(idSessaoLocal);
        return resp;
    }


    /**
     * Type 1 starts a new FTP provider on the configured base directory. Type 2 takes the provider
     * from the command session registered for (svcOrigem, idSessaoCmdOrigem). Every other type,
     * and every failure, yields null.
     */
    private ProvedorTransfArquivos estabelecerProvedorTransfArquivos(Servico svcOrigem, int tipo, long idSessaoCmdOrigem) {
        String logMsg = logSrc + "::estabelecerProvedorTransfArquivos() -> ";

        ProvedorTransfArquivos pta = null;
        switch (tipo) {
            case 1:
                // conexao de comandos: cria um novo provedor
                try {
                    pta = new ProvedorTransfArquivosFTP(MessagingConstants.getDirBaseTransfArquivos(),
                            MessagingConstants.getAceitarRefAbsDirBaseTransfArquivos());
                    pta.start();
                } catch (Exception e) {
                    Logger.println(logMsg + "erro instanciando provedor "
                            + "transf. arquivos!");
                    Logger.println(e);
                    return null;
                }
                break;

            case 2:
                // conexao de dados: reutiliza o provedor da sessao de comandos
                String chaveSessaoCmd = GerenciadorSessoesTransfArquivos.getChaveRemota(svcOrigem, idSessaoCmdOrigem);
                SessaoTransfArquivos sessaoCmd = GerenciadorSessoesTransfArquivos
                        .getSessaoTransfArquivosPorIdRemoto(svcOrigem, idSessaoCmdOrigem);

                if (sessaoCmd == null) {
                    Logger.println(logMsg + "Erro! Sessao de comandos nao encontrada para '"
                            + chaveSessaoCmd + "'!");
                    return null;
                }

                // The session found must be a provider session, because only that kind exposes the
                // provider to share.
                if (!(sessaoCmd instanceof SessaoTransfArquivosProvedor)) {
                    Logger.println(logMsg + "Erro! Sessao de comandos incorreta para '"
                            + chaveSessaoCmd + "'!");
                    return null;
                }

                pta = ((SessaoTransfArquivosProvedor) sessaoCmd).getProvedor();

                break;
            default:
                Logger.println(logMsg + "Erro! Tipo de conexao desconhecido!");
                return null;
        }

        return pta;
    }


    /**
     * Handles a request for the local side to open the transfer connection itself, back toward the
     * requester.
     */
    private RespostaSolicConexaoTransfArquivos trataSolicConexaoTransfArquivosReversa(MensagemInterna msg, Servico svcOrigem) {
        String logMsg = logSrc + "::trataSolicConexaoTransfArquivosReversa() -> ";

        MsgSolicConexaoTransfArquivosReversa msgOri = (MsgSolicConexaoTransfArquivosReversa) msg.getMsgOri();


        int tipo = msgOri.getTipoConexao();
        long idSessaoOrigem = msgOri.getIdSessaoOrigem();
        long idSessaoCmdOrigem = msgOri.getIdSessaoCmdOrigem();
        long idSessaoDestino = msgOri.getIdSessaoDestino();

        Logger.println(logMsg + "tratando pedido de conexao tranf. arquivos "
                + "(" + (tipo == 1 ? "cmd" : "dad") + ")"
                + " de " + svcOrigem.toStrLog()
                + " com ID sessao origem = " + idSessaoOrigem
                + ", ID sessao (cmd) origem = " + idSessaoCmdOrigem
                + ", ID sessao destino = " + idSessaoDestino
        );

        ProvedorTransfArquivos pta;
        // For a command connection the origin session is itself the command session; for a data
        // connection the origin's command session id is used. Example: type 2 with
        // idSessaoCmdOrigem = 7 looks up the provider of the session registered for (svcOrigem,
        // 7).
        pta = estabelecerProvedorTransfArquivos(svcOrigem, tipo,
                (tipo == 1 ? idSessaoOrigem : idSessaoCmdOrigem));

        if (pta == null)
            return new RespostaSolicConexaoTransfArquivos(false, false);

        // The local id is reserved before the connection is opened, so the same id is sent in the
        // outgoing request and used for the session created below.
        long idSessaoLocal = GerenciadorSessoesTransfArquivos.novoIdSessaoLocal();

        ConexaoTransfArquivos cta = gerConexoes.criarConexaoTransfArquivosDireta(svcOrigem, tipo,
                idSessaoLocal, idSessaoOrigem, idSessaoLocal, true);

        // A null connection means it could not be opened, and the request fails without creating a
        // session.
        if (cta == null) {
            Logger.println(logMsg + "Erro abrindo conexao!");
            return new RespostaSolicConexaoTransfArquivos(false, false);
        }

        SessaoTransfArquivosProvedor ss;
        ss = GerenciadorSessoesTransfArquivos
                .criarSessaoTransfArquivosProvedor(pta, cta, idSessaoLocal);

        Logger.println(logMsg + "sessao local criada com sucesso com "
                + "ID " + ss.getIdSessaoLocal());

        // The second flag is false here, while the direct path sets it to true.
        RespostaSolicConexaoTransfArquivos resp = new RespostaSolicConexaoTransfArquivos(true, false);
        resp.setIdSessaoRemota(idSessaoLocal);
        return resp;
    }


    /**
     * Converts ClassNotFoundException into an unchecked NoClassDefFoundError, so this method can
     * be called from field initializers and constructors without a try block.
     */
    static Class carregarClasse(String nomeClasse) {
        try {
            return Class.forName(nomeClasse);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


    /**
     * Lazily filled class caches, each set on first use by the expressions that call
     * carregarClasse.
     */
    static Class cacheClasseTratadorDeMensagensInternas;
    static Class cacheClasseMensagemInterna;
}
