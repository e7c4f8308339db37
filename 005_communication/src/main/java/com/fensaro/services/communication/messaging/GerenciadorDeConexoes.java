/*
 * Manages every connection a local messaging service uses: an optional listening server, temporary
 * outgoing connections, and fixed connections kept open with remote services. A fixed connection
 * is either maintained locally by one background thread per service or registered when a remote
 * service opens it. Outgoing fixed connections are found by a normalized service key and reserved
 * for one thread at a time, and each must be handed back through desalocarConexaoSainte; incoming
 * fixed connections each get a ThreadConexaoEntrada started in multi-message mode.
 * Fixed-connection maps are guarded by per-direction lock objects, and the outgoing lock is also
 * the wait/notify monitor for reservations. File-transfer connections are opened directly, or in
 * reverse over a fixed outgoing connection, in which case a Conector delivered to a single slot is
 * matched by session key. After finalizar, the registration, allocation and connection-opening
 * methods refuse work.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.ServicoNomeado;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.ExcecaoConexaoJaEstabelecida;
import com.fensaro.services.communication.access.ExcecaoConexaoRecusada;
import com.fensaro.services.communication.access.ExcecaoErroInstanciacaoConector;
import com.fensaro.services.communication.access.ExcecaoImpossivelEncontrarHost;
import com.fensaro.services.communication.access.ExcecaoNenhumaThreadDisponivel;
import com.fensaro.services.communication.access.ExcecaoServicoLocalNaoDisponivel;
import com.fensaro.services.communication.access.ExcecaoServicoNaoDefinido;
import com.fensaro.services.communication.access.GerenciadorDeAcesso;
import com.fensaro.services.communication.access.NetUtil;
import com.fensaro.services.communication.access.Servidor;
import com.fensaro.services.communication.access.TratadorDeConexoesDeEntrada;
import com.fensaro.services.communication.exception.ExcecaoComunicacao;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.messaging.filetransfer.ConstantesTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.GerenciadorSessoesTransfArquivos;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.log.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Constants used unqualified below, such as SENTIDO_SAINTE, SENTIDO_ENTRANTE and MSG_SINCRONA,
 * come from the implemented interfaces. The constructor is package-private, so instances are built
 * only inside this package. Each instance owns its server, its fixed-connection tables and its
 * reverse-connector slot.
 */
public final class GerenciadorDeConexoes implements ConstMessaging, ConstantesLocais, ConstantesTransfArquivos {

    /**
     * Static so the nested maintainer thread can prefix its own log lines with it as well.
     */
    private static String logSrc = ClassUtil.obterNomeSimplesClasse(GerenciadorDeConexoes.class);

    /**
     * Stays null when maxNumMsgEntrada was zero or negative, or when an optional server failed to
     * start, and finalizar sets it back to null. isServidorEstabelecido and setNomeSvcLocal test
     * it before use.
     */
    private Servidor servidorConexoes = null;

    /**
     * Set by finalizar. The registration, allocation and estabelecerConexao paths check it first
     * and refuse with a log line, false, or ExcecaoConexaoRecusada COM002.
     */
    private boolean finalizado = false;

    private NetUtil netUtil;

    /**
     * Selects the access implementation. It is passed to GerenciadorDeAcesso both for the server
     * and for every connector that estabelecerConexao creates.
     */
    private String tipoAcesso;

    /**
     * Together with repPrioridadesEntrada, handed unchanged to every ThreadConexaoEntrada built by
     * getThreadConexaoEntrada.
     */
    private ThreadControleFilaEntrada threadControleFilaEntrada = null;

    private RepositorioDeMensagens repPrioridadesEntrada = null;

    /**
     * Outer lock taken only by desalocarConexaoSainte and desalocarConexaoEntrante. Two releases
     * that end by invalidating a service's connections therefore run one after the other. Those
     * methods take the direction locks inside it, never the other way round.
     */
    private Object lockListasConexoesFixas = new Object();

    /**
     * Guards the two outgoing maps, keyed by Conector and by service key, and the in-use map that
     * records which Thread holds each outgoing fixed connection. It is also the monitor that
     * reservarConexaoSainte waits on and liberarConexaoSainte notifies. Every put or remove below
     * touches both outgoing maps together.
     */
    private Object lockListasConexoesFixasSaintes = new Object();

    /**
     * Guards the two incoming maps, keyed by Conector and by service key. Every put or remove on
     * them touches both maps together. The table of maintainer threads is not covered by this
     * lock; it is guarded by synchronizing on the map object itself.
     */
    private Object lockListasConexoesFixasEntrantes = new Object();

    /**
     * list<String, ThreadMantenedoraConexaoFixaLocal>
     */
    private HashMap listaThreadsConexoesFixasLocaisPorServico = new HashMap();

    /**
     * list<Conector, ConexaoFixa>
     */
    private HashMap listaConexoesFixasEntrantesPorConector = new HashMap();

    /**
     * list<Conector, ConexaoFixa>
     */
    private HashMap listaConexoesFixasSaintesPorConector = new HashMap();

    /**
     * list<String, ConexaoFixa>
     */
    private HashMap listaConexoesFixasSaintesPorServico = new HashMap();

    /**
     * list<String, ConexaoFixa>
     */
    private HashMap listaConexoesFixasEntrantesPorServico = new HashMap();

    /**
     * list<ConexaoFixa, Thread>
     */
    private HashMap listaConexoesFixasSaintesEmUso = new HashMap();

    /**
     * Only ever switched from false to true, by habilitarConexoesFixasLocais. While it is false,
     * incluirSvcsConFixasLocais ignores its input.
     */
    private boolean conFixasLocaisHabilitadas = false;

    /**
     * Access parameters given at construction. They are passed to every connector creation and
     * exposed by getParamsTipoAcesso.
     */
    private HashMap paramsTipoAcesso = null;

    /**
     * Conexao reversa usada para tranf. de arquivo
     */
    private Conector conectorConexaoReversa = null;

    /**
     * Chave unica de identificacao da sessao local que usara o {@link #conectorConexaoReversa}
     */
    private String idUnicaSessaoConectorConexaoReversa = null;

    /**
     * Guards conectorConexaoReversa and idUnicaSessaoConectorConexaoReversa, which are always set
     * and cleared together under it.
     */
    private Object lockConectorConexaoReversa = new Object();

    /**
     * Nome definido para este servico
     */
    private String nomeSvcLocal = null;

    /**
     * Idempotent switch with no lock. The constructor calls it when no server is created, and it
     * is also callable from elsewhere in the package to enable local fixed connections while a
     * server runs.
     */
    void habilitarConexoesFixasLocais() {
        if (!conFixasLocaisHabilitadas) {
            Logger.println(logSrc + "::habilitarConexoesFixas() -> " + "habilitando o uso de conexoes fixas de origem local...");
            conFixasLocaisHabilitadas = true;
        }
    }

    /**
     * Stores the shared collaborators, then creates the listening server only when
     * maxNumMsgEntrada is positive. A server failure is rethrown unless servidorOpcional is set.
     * In that case the manager runs with no server, and local fixed connections stay disabled
     * until habilitarConexoesFixasLocais is called. With maxNumMsgEntrada of 0 or less, no server
     * is tried and local fixed connections are enabled at once.
     */
    GerenciadorDeConexoes(String tipoAcesso, NetUtil netUtil, Servico svcLocal, String nomeSvcLocal, int maxNumMsgEntrada, TratadorDeConexoesDeEntrada tratConEntrada, ThreadControleFilaEntrada threadControleFilaEntrada, RepositorioDeMensagens repPrioridadesEntrada, HashMap paramsProto, boolean servidorOpcional) throws ExcecaoComunicacao {

        this.tipoAcesso = tipoAcesso;
        this.netUtil = netUtil;
        this.threadControleFilaEntrada = threadControleFilaEntrada;
        this.repPrioridadesEntrada = repPrioridadesEntrada;
        this.paramsTipoAcesso = paramsProto;
        this.nomeSvcLocal = nomeSvcLocal;

        // estabelecendo servidor

        if (maxNumMsgEntrada > 0) {
            try {
                // maxNumMsgEntrada is passed on to the server factory together with the
                // incoming-connection handler and the protocol parameters.
                this.servidorConexoes = GerenciadorDeAcesso.getInstanciaServidor(tipoAcesso, svcLocal, tratConEntrada, maxNumMsgEntrada, paramsProto);
                Logger.println(logSrc + " -> servidor estabelecido em: " + svcLocal.toStrLog());
            } catch (ExcecaoComunicacao e) {
                if (!servidorOpcional) {
                    throw e;
                } else {
                    Logger.println(logSrc + " -> erro estabelecendo servidor em: " + svcLocal.toStrLog() + ", porem, como o estabelecimento" + " do servidor era opcional, igorando o erro...");
                }
            }
        } else {
            Logger.println(logSrc + " -> maxNumMsgEntrada=" + maxNumMsgEntrada + ", nenhum servidor foi estabelecido!");
            this.habilitarConexoesFixasLocais();
        }
        finalizado = false;
    }

    /**
     * @param servicos
     *                vetor de servicos para serem mapeados para manutencao de conexoes fixas
     * @throws ExcecaoParametroInvalido
     */
    synchronized void incluirSvcsConFixasLocais(Servico[] servicos) throws ExcecaoParametroInvalido {

        String logMsg = logSrc + "::incluirSvcsConFixasLocais() -> ";

        // A finished manager, or one without local fixed connections enabled, returns quietly
        // instead of throwing, so the log line is the caller's only sign that nothing was done.
        if (finalizado) {
            Logger.println(logMsg + "gerenciador finalizado!");
            return;
        }

        if (!conFixasLocaisHabilitadas) {
            Logger.println(logMsg + "AVISO! O uso de conexoes fixas locais " + "nao foi previamente habilitado!");
            return;
        }

        // A null array is the only case that throws. Null elements are skipped one by one in the
        // loop below.
        if (servicos == null) {
            Logger.println(logMsg + "lista de servicos esta' nula!");
            throw new ExcecaoParametroInvalido("COM009");
        }

        for (int i = 0; i < servicos.length; i++) {
            Servico svc = servicos[i];
            if (svc == null) {
                Logger.println(logMsg + "ERRO! servico[" + i + "] eh nulo!");
                continue;
            }
            // tentando obter Id unica para o servico
            try {
                // If the unique-ID lookup fails, the original entry is kept. The result is then
                // promoted to its named form, so the key matches the one that alocarConexaoSainte
                // and isSvcConexaoFixaSainteRemota compute with the same two steps.
                svc = netUtil.getServicoUnico(servicos[i]);
            } catch (Exception e) {
                //
            }
            svc = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(svc, SENTIDO_SAINTE);
            String strSvc = svc.toStrChave();
            // A key already present means the service was listed twice, in this call or an earlier
            // one, and no second maintainer is started for it.
            synchronized (listaThreadsConexoesFixasLocaisPorServico) {
                Object o = this.listaThreadsConexoesFixasLocaisPorServico.get(strSvc);
                if (o != null) {
                    Logger.println(logMsg + "servico[" + i + "]='" + svc + "' repetido...");
                    continue;
                }
            }

            // criando thread para mantencao da conexao fixa local
            ThreadMantenedoraConexaoFixaLocal tmcfl = new ThreadMantenedoraConexaoFixaLocal(this, svc);
            // The thread is started before it is recorded. cadastrarConexaoFixaRemota,
            // alocarConexaoSainte and the release methods look up this map entry by the same key.
            tmcfl.start();
            synchronized (listaThreadsConexoesFixasLocaisPorServico) {
                listaThreadsConexoesFixasLocaisPorServico.put(strSvc, tmcfl);
            }

            Logger.println(logMsg + "'" + svc + "' reconhecido como de conexao fixa com manutencao local");
        }
    }

    /**
     * Cadastra uma conexao fixa estabelecida por um servico remoto. Deve
     * receber uma conexao fixa jah estabelecida e o servico remoto.
     * 
     * @param cf
     *                conexao
     */
    synchronized boolean cadastrarConexaoFixaRemota(ConexaoFixa cf) {

        String logMsg = logSrc + "::cadastrarConexaoFixaRemota() -> ";

        // Null input and a finished manager both return false without touching any table.
        if (cf == null) {
            Logger.println(logMsg + "conexao nula!");
            return false;
        }

        if (finalizado) {
            Logger.println(logMsg + "gerenciador finalizado!");
            return false;
        }

        Logger.println(logMsg + "cadastrando conexao fixa remota " + sentidoToStr(cf.getSentido()) + " de '" + cf.getServicoRemoto() + "'...");

        // ###########################################################################
        // verificando se este servico tem manutencao local de conexao e, se tiver,
        // desliga a manutencao local
        Servico svcRemoto = cf.getServicoRemoto();
        // Two keys are derived here. strSvcRemoto comes from the service as received and is used
        // to store the new entry. strSvc comes from its promoted named form and is used to find
        // the local maintainer and any earlier connection.
        String strSvcRemoto = svcRemoto.toStrChave();

        Servico servico = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(cf.getServicoRemoto(), SENTIDO_ENTRANTE);
        String strSvc = servico.toStrChave();

        // A remote registration overrides local maintenance: a maintainer thread under the same
        // key is finalized and dropped from the table so it stops reconnecting. Calling remove on
        // an absent key does nothing.
        synchronized (listaThreadsConexoesFixasLocaisPorServico) {
            ThreadMantenedoraConexaoFixaLocal t = (ThreadMantenedoraConexaoFixaLocal) this.listaThreadsConexoesFixasLocaisPorServico.get(strSvc);
            if (t != null) {
                Logger.println(logMsg + "Erro de configuracao detectado: " + "servico fixo local cadastrado como fixo tambem " + "remotamente, abandonando configuracao fixa local...");
                t.finalizar();
            }
            this.listaThreadsConexoesFixasLocaisPorServico.remove(strSvc);
        }
        // ###########################################################################

        // ###########################################################################
        // desfazendo conexao anterior (se houver) com o este servico
        // (sentido 2 = entrante, 1 = sainte)
        if (cf.getSentido() == SENTIDO_ENTRANTE) {
            // Only an earlier connection in the same direction is replaced. It is removed from
            // both maps under its own keys and its Conector is closed; close failures are ignored.
            synchronized (lockListasConexoesFixasEntrantes) {
                ConexaoFixa cfAnterior = (ConexaoFixa) this.listaConexoesFixasEntrantesPorServico.get(strSvc);
                if (cfAnterior != null) {
                    Logger.println(logMsg + "Desfazendo conexao fixa " + "entrante, estabelecida previamente com o " + "servico " + servico.toStrLog() + "...");
                    this.listaConexoesFixasEntrantesPorConector.remove(cfAnterior.getConector());
                    this.listaConexoesFixasEntrantesPorServico.remove(cfAnterior.getServicoRemoto().toStrChave());
                    try {
                        cfAnterior.getConector().fechaConexao();
                    } catch (Exception e) {
                    }
                }
            }
        } else if (cf.getSentido() == SENTIDO_SAINTE) {
            synchronized (lockListasConexoesFixasSaintes) {
                ConexaoFixa cfAnterior = (ConexaoFixa) this.listaConexoesFixasSaintesPorServico.get(strSvc);
                if (cfAnterior != null) {
                    Logger.println(logMsg + "Desfazendo conexao fixa " + "sainte, estabelecida previamente com o " + "servico " + servico.toStrLog() + "...");
                    this.listaConexoesFixasSaintesPorConector.remove(cfAnterior.getConector());
                    this.listaConexoesFixasSaintesPorServico.remove(cfAnterior.getServicoRemoto().toStrChave());
                    try {
                        cfAnterior.getConector().fechaConexao();
                    } catch (Exception e) {
                    }
                }
            }
        }
        // ###########################################################################

        if (cf.getSentido() == SENTIDO_ENTRANTE) {

            // The incoming connection is registered before its thread is created and started. A
            // lookup by Conector, such as the one in desalocarConexaoEntrante, therefore finds it
            // from the moment the thread starts.
            synchronized (lockListasConexoesFixasEntrantes) {
                this.listaConexoesFixasEntrantesPorConector.put(cf.getConector(), cf);
                this.listaConexoesFixasEntrantesPorServico.put(strSvcRemoto, cf);
            }

            Logger.println(logMsg + "criando thread...");
            Thread t = null;
            try {
                // getThreadConexaoEntrada only builds the thread. multiMensagem is true for fixed
                // connections, both here and in the maintainer thread.
                t = getThreadConexaoEntrada(cf.getConector(), true);
            } catch (ExcecaoNenhumaThreadDisponivel e) {
                Logger.println(logMsg + "erro criando thread para tratar conexao" + "fixa entrante de " + cf.getServicoRemoto());
                Logger.println(e);
            }
            // When no thread could be built, the connection is undone completely: it is closed,
            // removed from both incoming maps and cleared from the ConexaoFixa, and false is
            // reported.
            if (t == null) {
                Logger.println(logMsg + "erro! thread nula!");
                try {
                    cf.getConector().fechaConexao();
                } catch (Exception e1) {
                }
                synchronized (lockListasConexoesFixasEntrantes) {
                    this.listaConexoesFixasEntrantesPorConector.remove(cf.getConector());
                    this.listaConexoesFixasEntrantesPorServico.remove(strSvcRemoto);
                }
                cf.setConexao(null);
                return false;
            }
            t.start();
        } else {
            // Outgoing remote connections need no thread. Once registered, alocarConexaoSainte
            // hands them to senders, and isSvcConexaoFixaSainteRemota reports true for the service
            // as long as no local maintainer exists for it.
            synchronized (lockListasConexoesFixasSaintes) {
                this.listaConexoesFixasSaintesPorConector.put(cf.getConector(), cf);
                this.listaConexoesFixasSaintesPorServico.put(strSvcRemoto, cf);
            }
        }
        Logger.println(logMsg + "conexão cadastrada com sucesso.");
        return true;
    }

    /**
     * Marks the manager finished first, so concurrent registration and allocation calls start
     * refusing. It then stops the server, finalizes every local maintainer thread and empties
     * their table. Each maintainer's finalizar blocks until that thread is inside its wait between
     * rounds, closes that thread's fixed connections through reset, and lets the thread exit when
     * its wait ends.
     */
    synchronized void finalizar() {
        finalizado = true;
        Logger.println(logSrc + "::finalizar() -> " + "finalizando o gerenciador de conexoes");
        if (servidorConexoes != null) {
            servidorConexoes.finalizarServidor();
        }
        servidorConexoes = null;

        synchronized (listaThreadsConexoesFixasLocaisPorServico) {
            Collection c = listaThreadsConexoesFixasLocaisPorServico.values();
            for (Iterator i = c.iterator(); i.hasNext();) {
                ThreadMantenedoraConexaoFixaLocal t = (ThreadMantenedoraConexaoFixaLocal) i.next();
                t.finalizar();
            }
            this.listaThreadsConexoesFixasLocaisPorServico.clear();
        }
    }

    /**
     * Reserva a referida conexao para o thread corrente.
     * 
     * @param cf
     * @param timeout
     * @return true se conseguiu reservar, false se timeout
     */
    private boolean reservarConexaoSainte(ConexaoFixa cf, int timeout) {
        // The whole method runs under the outgoing lock, and the wait below releases that lock so
        // other threads can free the connection meanwhile. Callers may already hold the same lock,
        // as alocarConexaoSainte and setNomeSvcLocal do.
        synchronized (lockListasConexoesFixasSaintes) {

            String logMsg = logSrc + "::reservarConexaoSainte() -> ";

            // Time is measured from entry. With timeout 30000 and 12000 ms already spent, the next
            // wait lasts at most 18000 ms. A timeout of 0 or less skips the loop and returns false
            // at once.
            long marcador = System.currentTimeMillis();
            while (System.currentTimeMillis() - marcador < timeout) {
                Thread t = (Thread) listaConexoesFixasSaintesEmUso.get(cf);
                // A free connection is claimed for the calling Thread. notifyAll wakes other
                // waiters, which recheck, find the connection taken and wait again.
                if (t == null) {
                    listaConexoesFixasSaintesEmUso.put(cf, Thread.currentThread());
                    lockListasConexoesFixasSaintes.notifyAll();
                    Logger.println(logMsg + "conexao fixa sainte (" + (cf.isLocal() ? "local" : "remota") + ") para " + cf.getServicoRemoto().toStrLog() + " foi reservada com sucesso");
                    return true;
                } else if (t == Thread.currentThread()) {
                    Logger.println(logMsg + "conexao ja' reservada para esta thread...");
                    return true;
                }
                // aguardando liberação
                Logger.println(logMsg + "conexao em uso por outra thread, aguardando...");
                try {
                    // Waits at least 1 ms, so a remaining time that has dropped to 0 never becomes
                    // wait(0), which would block until notified. An interruption or other
                    // exception just leads to a recheck.
                    lockListasConexoesFixasSaintes.wait(Math.max(1, timeout - (System.currentTimeMillis() - marcador)));
                } catch (Exception e) {
                }
            }

            Logger.println(logMsg + "timeout aguardando reserva da conexao!");
            return false;
        }
    }

    /**
     * Desmarca o uso da referida conexao;
     * 
     * @param cf
     */
    private void liberarConexaoSainte(ConexaoFixa cf) {
        synchronized (lockListasConexoesFixasSaintes) {
            String logMsg = logSrc + "::liberarConexaoSainte() -> ";

            Thread t = (Thread) listaConexoesFixasSaintesEmUso.get(cf);
            // Only the holding thread can release. A call from any other thread, or on a
            // connection that is not reserved, is logged and ignored, so desalocarConexaoSainte
            // must run on the thread that called alocarConexaoSainte.
            if (t == null || t != Thread.currentThread()) {
                Logger.println(logMsg + "conexao nao esta' reservada para esta thread!");
                return;
            }
            listaConexoesFixasSaintesEmUso.remove(cf);
            // Wakes the threads blocked in reservarConexaoSainte so one of them can claim the
            // connection.
            lockListasConexoesFixasSaintes.notifyAll();
            Logger.println(logMsg + "conexao fixa (" + (cf.isLocal() ? "local" : "remota") + ") para '" + cf.getServicoRemoto() + "' foi " + "liberada com sucesso");
        }
    }

    /**
     * Returns a Conector for sending to servico: the reserved fixed outgoing connection when one
     * is registered under its key, otherwise a newly opened temporary connection. Either way the
     * caller must return it through desalocarConexaoSainte on the same thread. That call releases
     * a fixed connection and closes a temporary one.
     */
    Conector alocarConexaoSainte(Servico servico) throws ExcecaoParametroInvalido, ExcecaoErroInstanciacaoConector, ExcecaoServicoNaoDefinido, ExcecaoImpossivelEncontrarHost, ExcecaoServicoLocalNaoDisponivel, ExcecaoConexaoJaEstabelecida, ExcecaoConexaoRecusada {

        String logMsg = logSrc + "::alocarConexaoSainte() -> ";

        if (finalizado) {
            Logger.println(logMsg + "gerenciador finalizado!");
            throw new ExcecaoConexaoRecusada("COM002");
        }

        // tentando obter Id unica para o servico
        try {
            // Unique-ID failures are ignored, and the service is used as given.
            servico = netUtil.getServicoUnico(servico);
        } catch (Exception e) {
            //
        }

        servico = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(servico, SENTIDO_SAINTE);

        // ###########################################################################

        // se o servico for nomeado, sem host/port definidos, tentar obter do cache
        if ((servico instanceof ServicoNomeado && servico.getHost().toString().equals("")) || servico.getIdentificadorServico().equals("")) {
            Logger.println(logMsg + "servico " + servico.toStrLog() + " sem host/ID, " + "procurando informacao no cache...");
            // Two cases are replaced by the cache entry for the service's name, when one exists: a
            // named service with an empty host, and any service with an empty ID. A service that
            // is not named has no name to look up. It passes on unchanged and reaches the host/ID
            // check below unless a fixed connection matches its key.
            ServicoNomeado svc = servico instanceof ServicoNomeado ? CacheServicosRemotosNomeados.obterSvcNomIdentNome(((ServicoNomeado) servico).getNomeServico(), SENTIDO_SAINTE) : null;
            if (svc != null) {
                Logger.println(logMsg + "encontrado '" + svc.toStrChave() + "' para " + servico.toStrLog());
                servico = svc;
            }
        }
        // ###########################################################################

        ConexaoFixa cf = null;

        // verificando a existência da conexao fixa
        synchronized (lockListasConexoesFixasSaintes) {
            // The lookup runs under the outgoing lock. reservarConexaoSainte may wait inside it,
            // and the lock is released during that wait.
            String strSvc = servico.toStrChave();
            cf = (ConexaoFixa) listaConexoesFixasSaintesPorServico.get(strSvc);
            if (cf != null) {

                Logger.println(logMsg + "conexao fixa sainte encontrada " + "para " + servico.toStrLog());

                // Waits up to 30 s for another thread to release the connection. On timeout the
                // send is refused with COM002 rather than falling back to a temporary connection.
                if (!this.reservarConexaoSainte(cf, 30 * 1000)) {
                    Logger.println(logMsg + "timeout reservando a conexao fixa...");
                    throw new ExcecaoConexaoRecusada("COM002");
                }

                Conector con = cf.getConector();
                // A registered connection whose Conector has been cleared is released again before
                // the send is refused, so the reservation is not left held.
                if (con == null) {

                    Logger.println(logMsg + "conexao esta' invalida!");
                    this.liberarConexaoSainte(cf);
                    throw new ExcecaoConexaoRecusada("COM002");
                }
                Logger.println(logMsg + "conexao fixa reservada com sucesso");
                return con;
            }
        }

        Logger.println(logMsg + "nenhuma conexao fixa sainte foi " + "encontrada para " + servico.toStrLog());

        // Reaching this point with a local maintainer for the key means the connection is required
        // but not up at the moment, for example before the first round or between a reset and the
        // next round. A temporary connection is refused in that case.
        synchronized (listaThreadsConexoesFixasLocaisPorServico) {
            Object o = listaThreadsConexoesFixasLocaisPorServico.get(servico.toStrChave());
            if (o != null) {
                Logger.println(logMsg + "erro! conexao fixa eh obrigatoria para o servico " + servico.toStrLog());
                throw new ExcecaoConexaoRecusada("COM002");
            }
        }

        // Without a host or an ID there is nothing to connect to. COM001 tells this case apart
        // from the COM002 refusals above.
        if (servico.getHost().toString().equals("") || servico.getIdentificadorServico().equals("")) {
            Logger.println(logMsg + "erro! host/ID indefinidos para " + servico.toStrLog());
            throw new ExcecaoConexaoRecusada("COM001");
        }

        // criar conexao temporaria
        Logger.println(logMsg + "alocando conexao temporaria para " + servico.toStrLog());

        // Temporary connections are not registered anywhere. desalocarConexaoSainte recognizes
        // them by the missing map entry and closes them.
        Conector con = estabelecerConexao(servico);
        Logger.println(logMsg + "conexao temporaria para " + servico.toStrLog() + " alocada com sucesso");

        return con;
    }

    /**
     * Creates a connector of the configured access type for servico and opens it. Exceptions from
     * creation or opening propagate unchanged. It serves temporary sends, direct file-transfer
     * connections and the maintainer thread's local fixed connections.
     */
    Conector estabelecerConexao(Servico servico) throws ExcecaoParametroInvalido, ExcecaoErroInstanciacaoConector, ExcecaoServicoNaoDefinido, ExcecaoImpossivelEncontrarHost, ExcecaoServicoLocalNaoDisponivel, ExcecaoConexaoJaEstabelecida, ExcecaoConexaoRecusada {

        String logMsg = logSrc + "::criarConector() -> ";

        if (finalizado) {
            Logger.println(logMsg + "gerenciador finalizado!");
            throw new ExcecaoConexaoRecusada("COM002");
        }

        Conector conector;

        conector = GerenciadorDeAcesso.getInstanciaConector(tipoAcesso, servico, paramsTipoAcesso);

        conector.abreConexao();

        return conector;
    }

    /**
     * Gives back a connector obtained from alocarConexaoSainte. A fixed outgoing connection has
     * its reservation released. With erro set it is also invalidated: a local one by resetting its
     * maintainer, a remote one by unregistering it together with the remote incoming connection of
     * the same service. A connector not found among the fixed outgoing connections is closed as
     * temporary.
     */
    void desalocarConexaoSainte(Conector conector, boolean erro) {

        String logMsg = logSrc + "::desalocarConexaoSainte() -> ";

        if (conector == null) {
            Logger.println(logMsg + "conector nulo!");
            return;
        }

        ConexaoFixa cf = null;

        synchronized (lockListasConexoesFixas) {

            // verificando se a conexao corresponde a uma conexao fixa
            synchronized (lockListasConexoesFixasSaintes) {
                // The lookup uses the Conector object itself, the same key used when the fixed
                // connection was registered.
                cf = (ConexaoFixa) listaConexoesFixasSaintesPorConector.get(conector);
            }
            if (cf != null) {

                Servico svcRemoto = cf.getServicoRemoto();
                String strSvcRemoto = svcRemoto.toStrChave();

                Logger.println(logMsg + "liberando a conexao fixa...");

                // The reservation is dropped in every fixed-connection case, before erro is
                // checked.
                this.liberarConexaoSainte(cf);

                if (!erro) {
                    Logger.println(logMsg + "conexao fixa desalocada com sucesso");
                    return;
                }

                Logger.println(logMsg + "detectado erro no uso da conexao...");

                // A local connection is not unregistered here. reset on its maintainer closes and
                // unregisters both of that service's local connections, and the maintainer
                // rebuilds them on a later round. That round can be up to 10 s away, because reset
                // does not wake the thread.
                if (cf.isLocal()) {
                    Logger.println(logMsg + "resetando conexoes fixas locais " + "de '" + cf.getServicoRemoto().toStrLog() + "'");
                    synchronized (listaThreadsConexoesFixasLocaisPorServico) {
                        ThreadMantenedoraConexaoFixaLocal t = (ThreadMantenedoraConexaoFixaLocal) listaThreadsConexoesFixasLocaisPorServico.get(strSvcRemoto);
                        if (t != null) {
                            t.reset();
                        }
                    }
                    Logger.println(logMsg + "conexao fixa desalocada com sucesso");
                    return;
                }

                // sendo conexao fixa remota, invalidando as conexoes fixas
                // remotas com o servico

                Logger.println(logMsg + "invalidando conexoes fixas remotas " + "de '" + cf.getServicoRemoto() + "'");

                // Both remote connections with the service are dropped together: the failing
                // outgoing one and any remote incoming one under the same key. An incoming
                // connection marked local is left alone.
                this.descadastrarConexaoFixa(cf);

                synchronized (lockListasConexoesFixasEntrantes) {
                    cf = (ConexaoFixa) listaConexoesFixasEntrantesPorServico.get(strSvcRemoto);
                    if (cf != null && !cf.isLocal()) {
                        this.descadastrarConexaoFixa(cf);
                    }
                }

                Logger.println(logMsg + "conexao fixa desalocada com sucesso");
                return;
            }
        }

        // The connector is not a fixed outgoing connection, so it is treated as temporary and
        // closed; close errors are ignored.
        try {
            conector.fechaConexao();
        } catch (Exception e) {
            //
        }

        Logger.println(logMsg + "conexao temporaria desalocada com sucesso");
    }

    /**
     * Counterpart of desalocarConexaoSainte for incoming connectors. Incoming fixed connections
     * carry no reservation, so without erro nothing happens to them. With erro, a local one resets
     * its maintainer, and a remote one is unregistered together with the remote outgoing
     * connection of the same service. A connector not in the incoming table is closed as
     * temporary.
     */
    void desalocarConexaoEntrante(Conector conector, boolean erro) {

        String logMsg = logSrc + "::desalocarConexaoEntrante() -> ";

        if (conector == null) {
            Logger.println(logMsg + "conector nulo!");
            return;
        }

        ConexaoFixa cf = null;

        synchronized (lockListasConexoesFixas) {

            // verificando se a conexao corresponde a uma conexao fixa
            synchronized (lockListasConexoesFixasEntrantes) {
                cf = (ConexaoFixa) listaConexoesFixasEntrantesPorConector.get(conector);
            }
            if (cf != null) {

                Servico svcRemoto = cf.getServicoRemoto();
                String strSvcRemoto = svcRemoto.toStrChave();

                Logger.println(logMsg + "liberando a conexao fixa...");

                // There is nothing to release, because incoming fixed connections are never
                // recorded in the in-use table.
                if (!erro) {
                    Logger.println(logMsg + "conexao fixa desalocada");
                    return;
                }

                Logger.println(logMsg + "erro durante o uso da conexao...");

                if (cf.isLocal()) {
                    Logger.println(logMsg + "resetando conexoes fixas locais de '" + cf.getServicoRemoto() + "'");
                    synchronized (listaThreadsConexoesFixasLocaisPorServico) {
                        ThreadMantenedoraConexaoFixaLocal t = (ThreadMantenedoraConexaoFixaLocal) listaThreadsConexoesFixasLocaisPorServico.get(strSvcRemoto);
                        if (t != null) {
                            t.reset();
                        }
                    }
                    Logger.println(logMsg + "conexao fixa desalocada com sucesso");
                    return;
                }

                // sendo conexao fixa remota, invalidando as conexoes fixas
                // remotas com o servico

                Logger.println(logMsg + "invalidando conexoes fixas remotas de '" + cf.getServicoRemoto() + "'");

                this.descadastrarConexaoFixa(cf);

                synchronized (lockListasConexoesFixasSaintes) {
                    cf = (ConexaoFixa) listaConexoesFixasSaintesPorServico.get(strSvcRemoto);
                    if (cf != null && !cf.isLocal()) {
                        this.descadastrarConexaoFixa(cf);
                    }
                }

                Logger.println(logMsg + "conexao fixa desalocada com sucesso");
                return;
            }
        }

        try {
            conector.fechaConexao();
        } catch (Exception e) {
            //
        }

        Logger.println(logMsg + "conexao temporaria desalocada com sucesso");
    }

    /**
     * @param conexao
     * @param multiMensagem
     * @return Thread para tratar conexao entrada
     * @throws ExcecaoNenhumaThreadDisponivel
     */
    ThreadConexaoEntrada getThreadConexaoEntrada(Conector conexao, boolean multiMensagem) throws ExcecaoNenhumaThreadDisponivel {
        // Builds the thread but does not start it; callers start it after checking for null.
        return new ThreadConexaoEntrada(conexao, threadControleFilaEntrada, repPrioridadesEntrada, multiMensagem, this);
    }

    /**
     * Closes a fixed connection and removes it from both maps of its direction. Null is ignored,
     * which reset relies on when a maintainer has no connection in one direction.
     */
    private void descadastrarConexaoFixa(ConexaoFixa cf) {

        String logMsg = logSrc + "::descadastrarConexaoFixa() -> ";

        if (cf == null) {
            Logger.println(logMsg + "conexao nula");
            return;
        }

        Logger.println(logMsg + "descadastrando conexao " + (cf.getSentido() == SENTIDO_SAINTE ? "sainte" : "entrante") + " com " + cf.getServicoRemoto());

        Servico svcRemoto = cf.getServicoRemoto();
        String strSvcRemoto = svcRemoto.toStrChave();

        // The Conector is captured before setConexao(null) clears it, because the by-Conector map
        // is keyed by that object.
        Conector conector = cf.getConector();
        try {
            // If closing throws, setConexao(null) is skipped, but the map entries below are still
            // removed.
            cf.getConector().fechaConexao();
            cf.setConexao(null);
        } catch (Exception e) {
            //
        }
        if (cf.getSentido() == SENTIDO_SAINTE) {
            synchronized (lockListasConexoesFixasSaintes) {
                this.listaConexoesFixasSaintesPorConector.remove(conector);
                this.listaConexoesFixasSaintesPorServico.remove(strSvcRemoto);
            }
        } else {
            synchronized (lockListasConexoesFixasEntrantes) {
                this.listaConexoesFixasEntrantesPorConector.remove(conector);
                this.listaConexoesFixasEntrantesPorServico.remove(strSvcRemoto);
            }
        }
    }

    /**
     * Registers a connection built by a maintainer thread under its Conector and its service key,
     * replacing any entry already there. Null is ignored, since criarConexaoFixaLocal returns null
     * on failure and the maintainer passes that result straight in.
     */
    private void cadastrarConexaoFixaLocal(ConexaoFixa cf) {

        String logMsg = logSrc + "::cadastrarConexaoFixaLocal() -> ";

        if (cf == null) {
            Logger.println(logMsg + "conexao nula!");
            return;
        }

        Logger.println(logMsg + "cadastrando conexao fixa local " + sentidoToStr(cf.getSentido()) + " de '" + cf.getServicoRemoto() + "'...");

        Servico svcRemoto = cf.getServicoRemoto();

        String strSvcRemoto = svcRemoto.toStrChave();

        if (cf.getSentido() == SENTIDO_SAINTE) {
            synchronized (lockListasConexoesFixasSaintes) {
                this.listaConexoesFixasSaintesPorConector.put(cf.getConector(), cf);
                this.listaConexoesFixasSaintesPorServico.put(strSvcRemoto, cf);
            }
        } else {
            synchronized (lockListasConexoesFixasEntrantes) {
                this.listaConexoesFixasEntrantesPorConector.put(cf.getConector(), cf);
                this.listaConexoesFixasEntrantesPorServico.put(strSvcRemoto, cf);
            }
        }

        Logger.println(logMsg + "conexao cadastrada com sucesso.");
    }

    /**
     * True only when an outgoing fixed connection is registered for the service and no local
     * maintainer exists for it. A null service returns false. Unlike alocarConexaoSainte, a failed
     * unique-ID lookup also makes the answer false. criarConexaoTransfArquivos uses the result to
     * choose the reverse path.
     */
    boolean isSvcConexaoFixaSainteRemota(Servico svc) {

        String logMsg = logSrc + "::isSvcConexaoFixaSainteRemota() -> ";

        boolean ret;

        if (svc == null) {
            return false;
        }

        try {
            svc = netUtil.getServicoUnico(svc);
        } catch (Exception e1) {
            Logger.println(logMsg + "erro obtendo identificacao unica para o " + "servico '" + svc + "'!");
            Logger.println(e1);
            return false;
        }

        svc = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(svc, SENTIDO_SAINTE);

        String strSvc = svc.toStrChave();

        synchronized (lockListasConexoesFixasSaintes) {
            // Both checks use the same promoted key. The two locks are taken one after the other,
            // so the answer is a snapshot that may change right after it is computed.
            ret = listaConexoesFixasSaintesPorServico.get(strSvc) != null;
        }
        synchronized (listaThreadsConexoesFixasLocaisPorServico) {
            ret &= this.listaThreadsConexoesFixasLocaisPorServico.get(strSvc) == null;
        }

        return ret;
    }

    /**
     * Log label for a direction. Any value other than the two direction constants prints as ???.
     */
    private static String sentidoToStr(int sentido) {
        switch (sentido) {
        case SENTIDO_ENTRANTE:
            return "entrante";
        case SENTIDO_SAINTE:
            return "sainte";
        default:
            return "???";
        }
    }

    /**
     * Opens a file-transfer connection of the given kind to svcDestino and returns null on any
     * failure. When isSvcConexaoFixaSainteRemota is true, the reverse path sends the request over
     * that fixed outgoing connection and returns the Conector delivered to the reverse-connector
     * slot. Otherwise a new direct connection is opened with respReversa false.
     */
    public ConexaoTransfArquivos criarConexaoTransfArquivos(Servico svcDestino, int tipo,  // 1 = cmd, demais = dad
            long idSessaoOrigem, long idSessaoDestino,
            long idSessaoCmdOrigem) {
        String logMsg = logSrc + "::criarConexaoTransfArquivos() -> ";

        boolean reversa = this.isSvcConexaoFixaSainteRemota(svcDestino);

        Logger.println(logMsg + "estabelecendo conexao " + (reversa ? "reversa" : "direta") + " transf. arquivos (" + (tipo == 1 ? "cmd" : "dad") + ") com " + svcDestino);

        ConexaoTransfArquivos ret = null;

        if (reversa) {
            ret = criarConexaoTransfArquivosReversa(svcDestino, tipo, idSessaoOrigem, idSessaoDestino, idSessaoCmdOrigem);
        } // end if reversa

        else {
            ret = this.criarConexaoTransfArquivosDireta(svcDestino, tipo, idSessaoOrigem, idSessaoDestino, idSessaoCmdOrigem, false);
        }
        return ret;
    }

    /**
     * Opens a new connection, sends MsgSolicConexaoTransfArquivosDireta synchronously and reads
     * one RespostaSolicConexaoTransfArquivos. Every failure, including a negative reply, closes
     * the connection and returns null. On success the still-open connection is wrapped with the
     * session id the remote side reported. respReversa is only forwarded in the request and
     * logged.
     */
    ConexaoTransfArquivos criarConexaoTransfArquivosDireta(Servico svcDestino, int tipo,  // 1 = cmd, demais = dad
            long idSessaoOrigem, long idSessaoDestino, long idSessaoCmdOrigem, boolean respReversa) {

        String logMsg = logSrc + "::criarConexaoTransfArquivosDireta() -> ";

        Conector conector = null;
        InputStream entrada = null;
        OutputStream saida = null;

        try {
            conector = this.estabelecerConexao(svcDestino);
        } catch (Exception e) {
            Logger.println(logMsg + "erro abrindo conexao (" + (tipo == 1 ? "cmd" : "dad") + ") (respReversa=" + respReversa + ") com " + svcDestino.toStrLog());
            Logger.println(e);
            if (conector != null) {
                try {
                    conector.fechaConexao();
                } catch (Exception e1) {
                }
            }
            return null;
        }

        RespostaSolicConexaoTransfArquivos resposta;
        try {
            MsgSolicConexaoTransfArquivosDireta solic = new MsgSolicConexaoTransfArquivosDireta(tipo, idSessaoOrigem, idSessaoDestino, idSessaoCmdOrigem, respReversa);
            entrada = conector.getFluxoEntrada();
            saida = conector.getFluxoSaida();

            // Sent as a synchronous message. The reply is read separately from the same input
            // stream below.
            TransmissorDeMensagens.transmiteMensagem(entrada, saida, solic, MSG_SINCRONA);
            resposta = null;
        } catch (Exception e) {
            Logger.println(logMsg + "erro enviando mensagem para " + svcDestino.toStrLog());
            Logger.println(e);
            try {
                conector.fechaConexao();
            } catch (Exception e1) {
            }
            return null;
        }

        try {
            resposta = (RespostaSolicConexaoTransfArquivos) TransmissorDeMensagens.recebeObjetoSerializado(entrada);
        } catch (Exception e) {
            Logger.println(logMsg + "erro recebendo resposta de " + svcDestino.toStrLog());
            Logger.println(e);
            try {
                conector.fechaConexao();
            } catch (Exception e1) {
            }
            return null;
        }

        if (!resposta.isSucesso()) {
            Logger.println(logMsg + "servico " + svcDestino.toStrLog() + " relatou falha na criacao da conexao!");
            try {
                conector.fechaConexao();
            } catch (Exception e1) {
            }
            return null;
        }

        // The remote session id taken from the reply replaces the idSessaoDestino argument that
        // was passed in.
        idSessaoDestino = resposta.getIdSessaoRemota();
        Logger.println(logMsg + "obtido ID sessao remota " + idSessaoDestino + " de " + svcDestino.toStrLog());

        // The returned object takes over the open connector.
        return new ConexaoTransfArquivos(conector, svcDestino, tipo, idSessaoDestino);
    }

    /**
     * Synchronized on the manager, so reverse requests run one at a time against the single
     * reverse-connector slot, and the manager's other synchronized methods wait meanwhile. The
     * request travels over the reserved fixed outgoing connection, which is released as soon as
     * the reply is read. The connection finally returned wraps the Conector found in the slot, not
     * the fixed one.
     */
    private synchronized ConexaoTransfArquivos criarConexaoTransfArquivosReversa(Servico svcDestino, int tipo,  // 1 = cmd, demais = dad
            long idSessaoOrigem, long idSessaoDestino,
            long idSessaoCmdOrigem) {

        String logMsg = logSrc + "::criarConexaoTransfArquivosReversa() -> ";

        Conector conexao = null;
        InputStream entrada = null;
        OutputStream saida = null;

        // obtendo conexao fixa sainte para servicoDestino
        try {
            conexao = this.alocarConexaoSainte(svcDestino);
            // The fixed connection gets the synchronous-message timeout for this exchange. If
            // allocation succeeded but this call throws, the catch below hands the connector back
            // with erro set.
            conexao.setTimeout(MessagingConstants.getTimeoutMsgSincrona());
        } catch (Exception e) {
            Logger.println(logMsg + "erro alocando conexao sainte para " + svcDestino.toStrLog());
            Logger.println(e);
            if (conexao != null) {
                try {
                    // erro true makes desalocarConexaoSainte invalidate the fixed connection as
                    // well as release it.
                    this.desalocarConexaoSainte(conexao, true);
                } catch (Exception e1) {
                }
            }
            return null;
        }

        RespostaSolicConexaoTransfArquivos resposta;
        try {
            MsgSolicConexaoTransfArquivosReversa solic = new MsgSolicConexaoTransfArquivosReversa(tipo, idSessaoOrigem, idSessaoDestino, idSessaoCmdOrigem);

            entrada = conexao.getFluxoEntrada();
            saida = conexao.getFluxoSaida();

            TransmissorDeMensagens.transmiteMensagem(entrada, saida, solic, MSG_SINCRONA);
            resposta = null;
        } catch (Exception e) {
            Logger.println(logMsg + "erro enviando mensagem para " + svcDestino.toStrLog());
            Logger.println(e);
            try {
                this.desalocarConexaoSainte(conexao, true);
            } catch (Exception e1) {
            }
            return null;
        }

        try {
            resposta = (RespostaSolicConexaoTransfArquivos) TransmissorDeMensagens.recebeObjetoSerializado(entrada);
        } catch (Exception e) {
            Logger.println(logMsg + "erro recebendo resposta de " + svcDestino);
            Logger.println(e);
            try {
                this.desalocarConexaoSainte(conexao, true);
            } catch (Exception e1) {
            }
            return null;
        }

        try {
            // Once the reply is in hand, the fixed connection is no longer needed. It is released
            // without error before the reply is checked, so even a negative reply leaves it
            // usable.
            this.desalocarConexaoSainte(conexao, false);
        } catch (Exception e1) {
        }

        if (!resposta.isSucesso()) {
            Logger.println(logMsg + "servico " + svcDestino.toStrLog() + " relatou falha na criacao da conexao!");
            return null;
        }

        // obtendo conector - conexao reversa - nas estruturas globais
        ConexaoTransfArquivos ret = null;

        // The slot is read once, without waiting. If no connector has been placed there through
        // setConectorConexaoReversaTransfArquivos, null is returned.
        synchronized (this.lockConectorConexaoReversa) {

            if (this.conectorConexaoReversa == null) {
                Logger.println(logMsg + "conector de " + svcDestino.toStrLog() + " nao disponivel!");
                return null;
            }

            idSessaoDestino = resposta.getIdSessaoRemota();
            Logger.println(logMsg + "obtido ID sessao remota " + idSessaoDestino + " de " + svcDestino.toStrLog());
            // The expected key is built from the destination and the remote session id in the
            // reply. setConectorConexaoReversaTransfArquivos builds its key the same way, from the
            // origin and its session id.
            String idUnicaEsperada = GerenciadorSessoesTransfArquivos.getChaveRemota(svcDestino, idSessaoDestino);

            // A connector that belongs to another session is cleared from the slot, and the
            // request fails.
            if (!this.idUnicaSessaoConectorConexaoReversa.equals(idUnicaEsperada)) {
                Logger.println(logMsg + "Erro! Esperado conector de '" + idUnicaEsperada + "' e recebido conector de '" + this.idUnicaSessaoConectorConexaoReversa + "'!");
                this.conectorConexaoReversa = null;
                this.idUnicaSessaoConectorConexaoReversa = null;
                return null;
            }

            ret = new ConexaoTransfArquivos(this.conectorConexaoReversa, svcDestino, tipo, idSessaoDestino);

            Logger.println(logMsg + "conector conexao reversa de '" + this.idUnicaSessaoConectorConexaoReversa + "' atribuido com sucesso 'a sessao local " + idSessaoOrigem);

            // The slot is emptied once its connector is handed out, so each delivered connector
            // serves one transfer only.
            this.conectorConexaoReversa = null;
            this.idUnicaSessaoConectorConexaoReversa = null;
            return ret;
        }

    } // end criarConexaoTransfArquivosReversa

    public NetUtil getNetUtil() {
        return netUtil;
    }

    /**
     * Changes the local service name and updates the server's local service when a server with one
     * exists. It then sends MsgNotifIdentificacaoServico, carrying the new name and the local
     * service key, over every outgoing fixed connection. Each connection is reserved for up to 30
     * s, used for one synchronous request and reply, and released. A connection that cannot be
     * reserved or used is skipped, so one slow peer delays the others but does not stop them.
     */
    public void setNomeSvcLocal(String nomeSvcLocal, Servico svcLocal) {

        String logMsg = logSrc + "::setNomeSvcLocal() -> ";

        this.nomeSvcLocal = nomeSvcLocal;
        if (svcLocal == null) {
            Logger.println(logMsg + "erro! svc local nao especificado!");
        }

        // ###################################################################
        // atualizando nome no servidor local, se definido

        if (servidorConexoes != null && servidorConexoes.getServicoLocal() != null)
            try {
                servidorConexoes.setServicoLocal(svcLocal);
            } catch (ExcecaoParametroInvalido e) {
                Logger.println(logMsg + "erro atualizando nome no svc local!");
            }

        // ###################################################################
        // percorrendo lista de conexoes fixas saintes, enviando notificacao
        // de nome para os servicos remotos
        synchronized (lockListasConexoesFixasSaintes) {

            // Iterates over a copy of the keys, because reservarConexaoSainte releases the
            // outgoing lock while it waits and other threads may then change the map. Entries
            // removed meanwhile come back as null below.
            for (Iterator chaves = new ArrayList(listaConexoesFixasSaintesPorServico.keySet()).iterator(); chaves.hasNext();) {

                String strSvc = (String) chaves.next();

                ConexaoFixa cf = (ConexaoFixa) listaConexoesFixasSaintesPorServico.get(strSvc);
                if (cf == null) {

                    Logger.println(logMsg + "conexao fixa sainte para '" + strSvc + "' nao encontrada!");
                    continue;
                }

                // A timeout skips only this service; the loop goes on with the next key.
                if (!this.reservarConexaoSainte(cf, 30 * 1000)) {
                    Logger.println(logMsg + "timeout reservando a conexao fixa sainte para '" + strSvc + "'!");
                    continue;
                }

                Conector con = cf.getConector();
                if (con == null) {

                    Logger.println(logMsg + "conexao fixa sainte para '" + strSvc + "' em estado invalido!");
                    this.liberarConexaoSainte(cf);
                    continue;
                }

                InputStream entrada = null;
                OutputStream saida = null;

                boolean sucesso;

                try {
                    Logger.println(logMsg + "enviando notificacao de nome " + "para '" + strSvc + "'");

                    entrada = con.getFluxoEntrada();
                    saida = con.getFluxoSaida();

                    MsgNotifIdentificacaoServico solic = new MsgNotifIdentificacaoServico(nomeSvcLocal, svcLocal.toStrChave());
                    TransmissorDeMensagens.transmiteMensagem(entrada, saida, solic, MSG_SINCRONA);
                    sucesso = false;

                } catch (Exception e) {
                    Logger.println(logMsg + "erro enviando notificacao de " + "nome para '" + strSvc + "'!");
                    this.liberarConexaoSainte(cf);
                    continue;
                }

                try {
                    // A missing or unreadable reply leaves sucesso at false. The outcome is only
                    // logged and nothing is retried.
                    MsgRespGenerica msgResp = (MsgRespGenerica) TransmissorDeMensagens.recebeObjetoSerializado(entrada);
                    sucesso = msgResp.isSucesso();
                } catch (Exception e) {
                }

                Logger.println(logMsg + "o servico '" + strSvc + "' " + (sucesso ? "" : "NAO ") + "recebeu a notificacao de nome" + (sucesso ? " com sucesso" : "!"));
                this.liberarConexaoSainte(cf);
            }
        }
    }

    public String getNomeSvcLocal() {
        return nomeSvcLocal;
    }

    public String getTipoAcesso() {
        return tipoAcesso;
    }

    public HashMap getParamsTipoAcesso() {
        return paramsTipoAcesso;
    }

    /**
     * Define o Conector da conexao reversa usada em transf. arquivos.
     * 
     * @param origem
     * @param idSessaoOrigem
     * @param conexao
     */
    void setConectorConexaoReversaTransfArquivos(Servico origem, long idSessaoOrigem, Conector conexao) {

        String logMsg = logSrc + "::setConectorConexaoReversaTransfArquivos() -> ";

        // Builds the session key that criarConexaoTransfArquivosReversa expects, from the origin
        // service and its session id.
        String idSessao = GerenciadorSessoesTransfArquivos.getChaveRemota(origem, idSessaoOrigem);
        synchronized (this.lockConectorConexaoReversa) {
            // Only one connector is held at a time: a connector already waiting in the slot is
            // closed and replaced by the newer one.
            if (this.conectorConexaoReversa != null) {
                Logger.println(logMsg + "Erro! conector conexao reversa ja' " + "definido! Descartando conector de '" + this.idUnicaSessaoConectorConexaoReversa + "'...");
                try {
                    this.conectorConexaoReversa.fechaConexao();
                } catch (Exception e) {
                }
            }

            this.idUnicaSessaoConectorConexaoReversa = idSessao;
            this.conectorConexaoReversa = conexao;

            Logger.println(logMsg + "recebido conector conexao reversa de '" + idSessao + "'");

        }// synch 
    }

    /**
     * False when no server was created, when an optional server failed to start, and after
     * finalizar.
     */
    boolean isServidorEstabelecido() {
        return servidorConexoes != null;
    }

    /**
     * Thread que mantem as conexoes fixas locais (sainte e entrante) com um
     * servico remoto.
     */
    static final class ThreadMantenedoraConexaoFixaLocal extends Thread {

        /**
         * Target service after the unique-ID lookup. Its toStrChave is the key this thread removes
         * from the manager's table when it exits.
         */
        private Servico svcRemoto;

        /**
         * Null until the connection is built and again after reset. The run loop rebuilds it
         * whenever it is null or its Conector has been cleared.
         */
        private ConexaoFixa conSainte;

        /**
         * Built only after conSainte exists. The run loop attaches its own ThreadConexaoEntrada to
         * it.
         */
        private ConexaoFixa conEntrante;

        /**
         * Set by finalizar. From then on the loop creates no connections, and it exits once both
         * connections are gone.
         */
        private boolean finalizada;

        /**
         * Manager whose tables this thread registers its connections in and removes its own entry
         * from.
         */
        final private GerenciadorDeConexoes gerenciador;

        /**
         * 
         * @return Servico remoto associado a este objeto
         */
        Servico getServicoRemoto() {
            return svcRemoto;
        }

        ConexaoFixa getConexaoSainte() {
            return conSainte;
        }

        ConexaoFixa getConexaoEntrante() {
            return conEntrante;
        }

        /**
         * Rejects a null service with COM009 and resolves its unique ID when possible. For a named
         * service, it also refreshes the named-service cache for both directions. The thread is
         * not started here.
         */
        ThreadMantenedoraConexaoFixaLocal(GerenciadorDeConexoes conexoes, Servico svcRemoto) throws ExcecaoParametroInvalido {
            gerenciador = conexoes;
            this.svcRemoto = null;
            conSainte = null;
            conEntrante = null;
            finalizada = false;
            if (svcRemoto == null) {
                throw new ExcecaoParametroInvalido("COM009");
            }
            // tentando obter Id unica para o servico
            try {
                svcRemoto = conexoes.netUtil.getServicoUnico(svcRemoto);
            } catch (Exception e) {
                //
            }
            this.svcRemoto = svcRemoto;

            // atualizando o cache somente se o svc for nomeado
            if (svcRemoto instanceof ServicoNomeado) {
                ServicoNomeado[] sn = { (ServicoNomeado) svcRemoto };
                CacheServicosRemotosNomeados.atualizar(sn, SENTIDO_ENTRANTE);
                CacheServicosRemotosNomeados.atualizar(sn, SENTIDO_SAINTE);
            }
        }

        /**
         * Opens one local fixed connection in the given direction. It connects, sends
         * MsgSolicConexaoPermanente with the direction and the local identity, and reads the
         * reply. Any failure or refusal closes the connector and returns null. On success the
         * reply may carry the remote service name, which is checked against a named target or used
         * to cache a named form of an unnamed one.
         */
        private synchronized ConexaoFixa criarConexaoFixaLocal(int sentido) {

            String logMsg = logSrc + "$ThreadMantenedoraConexaoFixaLocal" + "::criarConexaoFixa() -> ";

            Conector conexao = null;
            InputStream entrada = null;
            OutputStream saida = null;

            Logger.println(logMsg + "estabelecendo conexao fixa " + GerenciadorDeConexoes.sentidoToStr(sentido) + " (local) com " + svcRemoto.toStrLog());
            try {
                conexao = gerenciador.estabelecerConexao(svcRemoto);
            } catch (Exception e) {
                Logger.println(logMsg + "erro criando/abrindo conexao fixa " + GerenciadorDeConexoes.sentidoToStr(sentido) + " (local) com " + svcRemoto.toStrLog());
                Logger.println(e);
                if (conexao != null) {
                    try {
                        conexao.fechaConexao();
                    } catch (Exception e1) {
                    }
                }
                return null;
            }

            boolean sucesso;
            String nomeRemoto = null;
            try {
                MsgSolicConexaoPermanente solic = new MsgSolicConexaoPermanente(sentido, MessagingConstants.getIdentServicoLocal());
                entrada = conexao.getFluxoEntrada();
                saida = conexao.getFluxoSaida();

                TransmissorDeMensagens.transmiteMensagem(entrada, saida, solic, MSG_SINCRONA);

                sucesso = false;
                nomeRemoto = null;
            } catch (Exception e) {
                Logger.println(logMsg + "erro enviando mensagem para " + svcRemoto.toStrLog());
                Logger.println(e);
                try {
                    conexao.fechaConexao();
                } catch (Exception e1) {
                }
                return null;
            }

            try {
                // The reply is either a MsgRespGenerica, whose optional return object is a HashMap
                // that may hold the remote name under NOME_SERVICO, or it is cast to
                // RespostaMensagemInterna. A reply of neither type fails the cast and is handled
                // like a read error.
                Mensagem msgResp = (Mensagem) TransmissorDeMensagens.recebeObjetoSerializado(entrada);

                if (msgResp instanceof MsgRespGenerica) {
                    MsgRespGenerica mr = (MsgRespGenerica) msgResp;
                    sucesso = mr.isSucesso();
                    if (mr.getObjRet() != null) {
                        HashMap hm = (HashMap) mr.getObjRet();
                        nomeRemoto = (String) hm.get("NOME_SERVICO");
                    }
                    Logger.println(logMsg + "nome recebido do svc remoto e' " + (nomeRemoto != null ? "'" + nomeRemoto + "'" : "nulo"));
                } else {
                    sucesso = ((RespostaMensagemInterna) msgResp).isSucesso();
                }
            } catch (Exception e) {
                Logger.println(logMsg + "erro recebendo resposta de " + svcRemoto.toStrLog());
                Logger.println(e);
                try {
                    conexao.fechaConexao();
                } catch (Exception e1) {
                }
                return null;
            }

            if (!sucesso) {
                Logger.println(logMsg + "servico " + svcRemoto.toStrLog() + " negou o pedido!");
                try {
                    conexao.fechaConexao();
                } catch (Exception e1) {
                }
                return null;
            } // if recebeu recusa

            // depois de estabelecido o canal de comunicacao, se o nome recebido
            // eh diferente do configurado, soh exibir aviso para acertar config
            // ou atualizar cache
            if (nomeRemoto != null) {
                // A differing name is only logged. The connection is still returned, and the cache
                // is not changed for a named target.
                if (svcRemoto instanceof ServicoNomeado) {
                    String nomeSvc = ((ServicoNomeado) svcRemoto).getNomeServico();
                    if (!nomeRemoto.equals(nomeSvc)) {
                        Logger.println(logMsg + "Erro de configuracao " + "identificado! Nome svc remoto '" + nomeRemoto + "' difere do nome no svc da conexao fixa local '" + nomeSvc + "'");
                    }
                } // end if se o servico nao eh nomeado, atualizar o cache
                else {
                    // criando um novo svc nomeado e atualizando o cache
                    ServicoNomeado sn = null;
                    try {
                        // Host and ID are kept from the target and paired with the reported name.
                        // If building the object throws, the cache update is skipped. The update
                        // covers only this connection's direction.
                        sn = new ServicoNomeado(svcRemoto.getHost(), svcRemoto.getIdentificadorServico(), nomeRemoto);
                    } catch (Exception e) {
                    }

                    if (sn != null) {
                        CacheServicosRemotosNomeados.atualizar(new ServicoNomeado[] { sn }, sentido);
                    }
                }
            } // if nome recebido

            return new ConexaoFixa(conexao, svcRemoto, true, sentido);
        } // criarConexaoFixaLocal

        /**
         * Marks the thread finished and drops both connections through reset. Being synchronized
         * on the thread, it waits until the run loop is inside its 10 s wait. When that wait ends,
         * the loop sees the flag and exits without reconnecting.
         */
        synchronized void finalizar() {

            Logger.println(GerenciadorDeConexoes.logSrc + "$ThreadMantenedoraConexaoFixaLocal" + "::finalizar() -> finalizando a thread mantenedora do " + "servico " + svcRemoto.toStrLog());

            finalizada = true;
            this.reset();
        }

        /**
         * Closes, unregisters and forgets both connections. If the thread has not been finalized,
         * the run loop rebuilds them on its next round, once the current 10 s wait ends, since
         * reset does not notify.
         */
        synchronized void reset() {

            Logger.println(GerenciadorDeConexoes.logSrc + "$ThreadMantenedoraConexaoFixaLocal" + "::reset() -> resetando a thread mantenedora do " + "servico " + svcRemoto.toStrLog());

            gerenciador.descadastrarConexaoFixa(conSainte);
            conSainte = null;
            gerenciador.descadastrarConexaoFixa(conEntrante);
            conEntrante = null;
        }

        public void run() {
            // The loop holds this thread's monitor except inside wait, so finalizar and reset
            // called from other threads run only between rounds.
            synchronized (this) {
                // Keeps going while the thread is not finalized. After finalization it still loops
                // while a connection remains, which finalizar prevents by clearing both through
                // reset.
                while (!finalizada || conSainte != null || conEntrante != null) {
                    this.fazerRondaPrincipal();
                }
            }

            // On exit the thread removes its own table entry. If the manager's finalizar already
            // cleared the table, this remove finds nothing.
            synchronized (gerenciador.listaThreadsConexoesFixasLocaisPorServico) {
                String strSvc = svcRemoto.toStrChave();
                gerenciador.listaThreadsConexoesFixasLocaisPorServico.remove(strSvc);
            }
        }

        /**
         * One maintenance round: rebuild the outgoing connection if needed, then the incoming one
         * once an outgoing one exists, then wait 10 s. Each step is skipped once finalizada is
         * set.
         */
        private void fazerRondaPrincipal() {
            String logMsg = GerenciadorDeConexoes.logSrc + "$ThreadMantenedoraConexaoFixaLocal" + "::fazerRondaPrincipal() -> ";

            if (!finalizada) {
                // A ConexaoFixa whose Conector was cleared counts as missing. A failed attempt
                // leaves conSainte null, and registering null is ignored, so the next round simply
                // tries again.
                if (conSainte == null || conSainte.getConector() == null) {
                    conSainte = this.criarConexaoFixaLocal(SENTIDO_SAINTE);
                    gerenciador.cadastrarConexaoFixaLocal(conSainte);
                }
            } // if not finalizada
            if (!finalizada) {
                // The incoming connection is attempted only while an outgoing one exists. For
                // example, if the outgoing attempt failed in this round, nothing more happens
                // until the next round, 10 s later.
                if (conSainte != null && (conEntrante == null || conEntrante.getConector() == null)) {
                    Logger.println(logMsg + "conexao fixa entrante com " + svcRemoto.toStrLog());

                    conEntrante = this.criarConexaoFixaLocal(SENTIDO_ENTRANTE);
                    gerenciador.cadastrarConexaoFixaLocal(conEntrante);

                    if (conEntrante != null) {
                        Thread t;
                        synchronized (gerenciador.lockListasConexoesFixasEntrantes) {
                            gerenciador.listaConexoesFixasEntrantesPorConector.put(conEntrante.getConector(), conEntrante);
                            Servico svcRemoto = conEntrante.getServicoRemoto();
                            String strSvc = svcRemoto.toStrChave();
                            gerenciador.listaConexoesFixasEntrantesPorServico.put(strSvc, conEntrante);
                            t = null;
                        }

                        try {
                            // The incoming connection gets its own ThreadConexaoEntrada in
                            // multi-message mode, just as remote incoming connections do in
                            // cadastrarConexaoFixaRemota.
                            t = gerenciador.getThreadConexaoEntrada(conEntrante.getConector(), true);
                        } catch (ExcecaoNenhumaThreadDisponivel e) {
                            Logger.println(logMsg + "erro criando thread para tratar conexao" + "fixa entrante para " + svcRemoto.toStrLog());
                            Logger.println(e);
                        }
                        if (t == null) {
                            // Without a thread for the incoming connection, both connections are
                            // dropped, so the next round rebuilds the pair starting from the
                            // outgoing side.
                            this.reset();
                        } else {
                            t.start();
                        }
                    } // end se conEntrante != null
                } // end se conSainte != null e conEntrante == null
            } // end se not finalizada

            if (!finalizada) {
                try {
                    // Waits up to 10 s. reset and finalizar do not notify, so the wait normally
                    // runs its full time, and it is the window in which those calls can take the
                    // monitor.
                    this.wait(10000);
                } catch (Exception e) {
                    //
                }
            } // end if not finalizada
        } // end fazerRondaPrincipal

    } // end classe interna ThreadMantenedoraConexaoFixaLocal
}
