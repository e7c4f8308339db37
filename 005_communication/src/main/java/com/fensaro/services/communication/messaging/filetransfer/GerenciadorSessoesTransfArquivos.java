package com.fensaro.services.communication.messaging.filetransfer;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.messaging.ConexaoTransfArquivos;
import com.fensaro.services.communication.messaging.GerenciadorDeConexoes;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Esta classe fornece um mecanismo para gerenciar sess&otilde;es de
 * transfer&ecirc;ncia de arquivos estabelecidas entre clientes e
 * provedores.
 */
public final class GerenciadorSessoesTransfArquivos
                           implements ConstantesTransfArquivos {

  /**
   * Class name used only as the prefix of every log line written here.
   */
  private static String logSrc = ClassUtil.obterNomeSimplesClasse(GerenciadorSessoesTransfArquivos.class);
  /**
   * Pre-incremented by novoIdSessaoLocal, so the first generated id is 1 and generated ids are
   * never 0, the value sent when a client has no command session.
   */
  private static long ultIdSessaoLocal=0L;
  /**
   * While false, every public operation logs and returns null or does nothing, so callers cannot
   * tell "disabled" from "not found".
   */
  private static volatile boolean habilitado=false;

  /**
   * Two indexes over the same sessions: by getChaveLocal and by getChaveRemota. Both are read and
   * written only under lockCaches.
   */
  private static HashMap cacheSessaoPorIdLocal = new HashMap();
  private static HashMap cacheSessaoPorIdRemoto = new HashMap();
  private static Object lockCaches = new Object();


  /**
   * Synchronized on the class, not on lockCaches, so ids stay unique even while the caches are
   * busy.
   */
  public static synchronized long novoIdSessaoLocal(){
    return ++ultIdSessaoLocal;
  }


  /**
   * For a service whose toString() is "S" and remote id 7, the key is "S#(7)". Services with equal
   * toString() share keys.
   */
  public static String getChaveRemota(Servico svcRemoto, long idSessao){
    return svcRemoto.toString().concat("#").concat("(").concat(String.valueOf(idSessao)).concat(")");
  }


  /**
   * Local id 7 gives "(7)", so this key never contains "#".
   */
  private static String getChaveLocal(long idSessao){
    return "(".concat(String.valueOf(idSessao)).concat(")");
  }


  /**
   * A session whose key is already present replaces the earlier entry in that map.
   */
  private static void cadastrarSessaoTransfArquivos
  (SessaoTransfArquivos sessao){
    synchronized(lockCaches){

      long id = sessao.getIdSessaoLocal();
      cacheSessaoPorIdLocal.put(getChaveLocal(id), sessao);

      // The remote key is read from the connection at this moment. Removal recomputes it, so the
      // remote id and service must not change while registered.
      id = sessao.getConexao().getIdSessaoRemota();
      Servico svc = sessao.getConexao().getServicoRemoto();
      cacheSessaoPorIdRemoto.put(getChaveRemota(svc, id), sessao);

    }
  }


  /**
   * Only entries whose keys still match the session's current ids are removed.
   */
  private static void descadastrarSessaoTransfArquivos
  (SessaoTransfArquivos sessao){
    synchronized(lockCaches){

      long id = sessao.getIdSessaoLocal();
      cacheSessaoPorIdLocal.remove(getChaveLocal(id));

      id = sessao.getConexao().getIdSessaoRemota();
      Servico svc = sessao.getConexao().getServicoRemoto();
      cacheSessaoPorIdRemoto.remove(getChaveRemota(svc, id));

    }
  }


  /**
   * Retorna a sess&atilde;o associada ao ID especificado.
   * @param idLocal P&uacute;blico.
   */
  public static SessaoTransfArquivos getSessaoTransfArquivosPorIdLocal(
                                     long idLocal){
  String logMsg = logSrc + "::getSessaoTransfArquivosPorIdLocal() -> ";

    if ( !habilitado ){
      Logger.println(logMsg + "Gerenciador desabilitado!");
      return null;
    }

    SessaoTransfArquivos ret = null;
    synchronized(lockCaches){
      ret = (SessaoTransfArquivos) cacheSessaoPorIdLocal.get(getChaveLocal(idLocal));
    }
    return ret;
  }


  /**
   * Retorna a sess&atilde;o associada ao ID especificado relacionado
   * ao servi&ccedil;o remoto correspondente ou <i>null</i> caso a mesma
   * n&atilde;o tenha sido encontrada.
   * @param svcRemoto P&uacute;blico.
   * @param idRemoto P&uacute;blico.
   */
  public static SessaoTransfArquivos getSessaoTransfArquivosPorIdRemoto(
                                     Servico svcRemoto, long idRemoto){
  String logMsg = logSrc + "::getSessaoTransfArquivosPorIdRemoto() -> ";

    if ( !habilitado ){
      Logger.println(logMsg + "Gerenciador desabilitado!");
      return null;
    }

    SessaoTransfArquivos ret = null;
    synchronized(lockCaches){
      ret = (SessaoTransfArquivos) cacheSessaoPorIdRemoto.get(getChaveRemota(svcRemoto, idRemoto));
    }
    return ret;
  }


  /**
   * Cria uma nova sess&atilde;o para de transfer&ecirc;ncia de
   * arquivos entre o cliente especificado e o servi&ccedil;o
   * indicado como destino. A cria&ccedil;o da nova sess&atilde;o
   * est&aacute; condicionada &agrave; abertura de uma conexão
   * para transfer&ecirc;ncia de arquivos entre os servi&ccedil;os
   * especificados.
   * @param gerConexoes P&uacute;blico.
   * @param cliente P&uacute;blico.
   * @param svcDestino P&uacute;blico.
   * @param tipo P&uacute;blico.
   */
  public static SessaoTransfArquivosCliente criarSessaoTransfArquivosCliente
   (GerenciadorDeConexoes gerConexoes, ClienteTransfArquivos cliente,
    Servico svcDestino, int tipo){
  String logMsg = logSrc + "::criarSessaoTransfArquivosCliente() -> ";

    if ( !habilitado ){
      Logger.println(logMsg + "Gerenciador desabilitado!");
      return null;
    }

    // An id is drawn from the counter only when the manager is enabled.
    return criarSessaoTransfArquivosCliente(
               gerConexoes, cliente, svcDestino,
               tipo, novoIdSessaoLocal());
  }


  /**
   * A diferen&ccedil;a para a assinatura equivalente &eacute;
   * que o ID da sess&atilde;o criada &eacute; tamb&eacute;m
   * fornecido como argumento.
   * @param gerConexoes P&uacute;blico.
   * @param cliente P&uacute;blico.
   * @param svcDestino P&uacute;blico.
   * @param tipo P&uacute;blico.
   * @param idSessaoLocal P&uacute;blico.
   */
  public static SessaoTransfArquivosCliente criarSessaoTransfArquivosCliente
   (GerenciadorDeConexoes gerConexoes, ClienteTransfArquivos cliente,
    Servico svcDestino, int tipo, long idSessaoLocal){
  // The caller chooses the id. If it equals one already registered, the earlier session is
  // replaced in the local index.
  String logMsg = logSrc + "::criarSessaoTransfArquivosCliente(" +
                  idSessaoLocal + ") -> ";

    if ( !habilitado ){
      Logger.println(logMsg + "Gerenciador desabilitado!");
      return null;
    }

    ConexaoTransfArquivos conexao=null;
    SessaoTransfArquivosCliente sessao=null;

    // Type 1 is logged as "cmd" and any other type as "dad".
    Logger.println(logMsg +
               "obtendo conexao transf. arquivos (" +
               ((tipo == 1) ? "cmd" : "dad") + ") com " +
               svcDestino.toStrLog() + " usando sessao local=" + idSessaoLocal);

    SessaoTransfArquivos sessaoCmdOri = cliente.getSessaoCmd();

    // Both linking ids fall back to 0 when the client has no command session.
    long idSessaoDestino = (sessaoCmdOri == null)?
                            0 : sessaoCmdOri.getConexao().getIdSessaoRemota();
    long idSessaoCmdOrigem = (sessaoCmdOri == null)?
                            0 : sessaoCmdOri.getIdSessaoLocal();

    conexao = gerConexoes.criarConexaoTransfArquivos(
                          svcDestino, tipo, idSessaoLocal,
                          idSessaoDestino, idSessaoCmdOrigem);
    // If no connection is opened, no session object is created or registered.
    if ( conexao == null ){
      Logger.println(logMsg +
        "erro criando conexao para transf. de arquivos!");
      return null;
    }

    sessao = new SessaoTransfArquivosCliente(cliente, idSessaoLocal, conexao);
    cadastrarSessaoTransfArquivos(sessao);

    return sessao;
  }


  /**
   * Cria uma nova sess&atilde;o para atender a uma conex&atilde;o
   * para transfer&ecirc;ncia de arquivos j&aacute; estabelecida.
   * @param provedor P&uacute;blico.
   * @param conexao P&uacute;blico.
   */
  public static SessaoTransfArquivosProvedor criarSessaoTransfArquivosProvedor(
                                             ProvedorTransfArquivos provedor,
                                             ConexaoTransfArquivos conexao){
  String logMsg = logSrc + "::criarSessaoTransfArquivosProvedor() -> ";

    if ( !habilitado ){
      Logger.println(logMsg + "Gerenciador desabilitado!");
      return null;
    }

    return criarSessaoTransfArquivosProvedor(provedor, conexao, novoIdSessaoLocal());
  }


  /**
   * A diferen&ccedil;a para a assinatura equivalente &eacute;
   * que o ID da sess&atilde;o criada &eacute; tamb&eacute;m
   * fornecido como argumento.
   * @param provedor P&uacute;blico.
   * @param conexao P&uacute;blico.
   * @param idSessaoLocal P&uacute;blico.
   */
  public static SessaoTransfArquivosProvedor criarSessaoTransfArquivosProvedor(
                                             ProvedorTransfArquivos provedor,
                                             ConexaoTransfArquivos conexao,
                                             long idSessaoLocal){
  String logMsg = logSrc + "::criarSessaoTransfArquivosProvedor(" +
                  idSessaoLocal + ") -> ";

    if ( !habilitado ){
      Logger.println(logMsg + "Gerenciador desabilitado!");
      return null;
    }

    SessaoTransfArquivosProvedor sessao=null;

    int tipo = conexao.getTipo();
    Servico svcRemoto = conexao.getServicoRemoto();
    long idSessaoRemota = conexao.getIdSessaoRemota();

    Logger.println(logMsg + "recebida conexao transf. arquivos (" +
               ((tipo == 1) ? "cmd" : "dad") + ") de " +
               svcRemoto.toStrLog() + " com ID sessao local=" + idSessaoLocal +
               " e ID sessao remota=" + idSessaoRemota);

    // Built before the provider accepts it. On refusal, null is returned and the session is never
    // registered.
    sessao = new SessaoTransfArquivosProvedor(provedor, idSessaoLocal, conexao);

    // Types other than 1 and 2 skip provider assignment but are still registered.
    if ( (tipo == 1) &&
            !provedor.definirSessaoComandos(sessao) ){
      Logger.println(logMsg + "Erro definindo sessao de comandos no provedor!");
      return null;
    }
    else if ( (tipo == 2) &&
              !provedor.definirSessaoDados(sessao) ){
      Logger.println(logMsg + "Erro definindo sessao de dados no provedor!");
      return null;
    }

    cadastrarSessaoTransfArquivos(sessao);

    return sessao;
  }


  /**
   * Finaliza a sess&atilde;o de transfer&ecirc;ncia de arquivos
   * especificada. O par&aacute;metro <i>timeout</i> define o intervalo,
   * em milesegundos, durante o qual deve-se aguardar pelo &ecirc;xito
   * da opera&ccedil;&atilde;o.
   * @param sessao P&uacute;blico.
   * @param timeout P&uacute;blico.
   */
  public static void finalizarSessaoTransfArquivos(SessaoTransfArquivos sessao, int timeout){
  String logMsg = logSrc + "::finalizarSessaoTransfArquivos() -> ";

    if ( !habilitado ){
      Logger.println(logMsg + "Gerenciador desabilitado!");
      return;
    }

    if ( sessao == null ){
      Logger.println(logMsg + "Sessao nula!");
      return;
    }

    // Close failures are swallowed so the session is always deregistered.
    try{
      sessao.getConexao().getConector().fechaConexao(timeout);
    }
    catch ( Exception e ){
    }

    descadastrarSessaoTransfArquivos(sessao);
  }


  /**
   * Habilitado o objeto.
   */
  public static void habilitar(){
    habilitado = true;
  }


  /**
   * Desabilita o objeto, finalizando as sess&otilde;es ainda ativas.
   */
  public static void desabilitar(){
    // habilitado is cleared only after sessions close, because provider finalization calls
    // finalizarSessaoTransfArquivos, which does nothing once disabled. lockCaches is reentrant, so
    // that nested call does not deadlock.
    if(habilitado){
      finalizarSessoes();
      habilitado = false;
    }
  }


  /**
   * Finaliza todas as sess&otilde;es cadastradas neste gerenciador.
   * As informa&ccedil;&otilde;es/partes conectadas s&atilde;o
   * informadas sobre esta opera&ccedil;&atilde;o.
   */
  private static void finalizarSessoes(){
    synchronized(lockCaches){
      Set sessoes = cacheSessaoPorIdLocal.keySet();
      // copia das chaves: a finalizacao das sessoes altera o cache
      Iterator it = new ArrayList(sessoes).iterator();
      while ( it.hasNext() ){
        String chave = (String) it.next();
        SessaoTransfArquivos sessao = (SessaoTransfArquivos)
                                        cacheSessaoPorIdLocal.remove(chave);
        if ( sessao != null ){
          // A close failure does not skip finalization of the client or provider, and the loop
          // still continues with the next one.
          try{
            sessao.getConexao().getConector().fechaConexao();
          }
          catch ( Exception e ){
          }
          try{
            if ( sessao instanceof SessaoTransfArquivosCliente ){
              ((SessaoTransfArquivosCliente) sessao).getCliente().finalizar();
            }
            if ( sessao instanceof SessaoTransfArquivosProvedor ){
              ((SessaoTransfArquivosProvedor) sessao).getProvedor().finalizar();
            }          
          }
          catch ( Exception e ){
          }
        }
      }

      // Also drops remote entries whose local entries were already removed above.
      cacheSessaoPorIdLocal.clear();
      cacheSessaoPorIdRemoto.clear();
    }
  }


}
