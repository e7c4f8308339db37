package com.fensaro.services.communication.messaging.filetransfer;

import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.ExcecaoConexaoNaoEstabelecida;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoTransfArquivos;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.log.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Esta classe fornece uma implementa&ccedil;&atilde;o para o
 * protocolo de observação/navegação no sistema de arquivos local.
 */
public abstract class ProvedorTransfArquivos extends Thread
                                             implements ConstantesTransfArquivos {

  private static String logSrc = ClassUtil.obterNomeSimplesClasse(ProvedorTransfArquivos.class);

  /**
   * Once true, both definir methods refuse sessions and the run loop ends.
   */
  protected boolean finalizado=false;
  protected BufferedWriter saidaCmd;
  protected BufferedReader entradaCmd;
  protected SessaoTransfArquivos sessaoCmd;
  protected boolean aceitarRefAbsDirBase=false;
  private Object lockSessaoCmd = new Object();
  private Object lockSessaoDad = new Object();
  private SessaoTransfArquivos sessaoDad;
  protected String dirRaiz; // atributo n&atilde;o deve ser relativo
  protected boolean caseSensitiveOS=true;
  protected String dirAtualRelat=""; // atributo deve ser relativo



  /**
   * Deve iniciar atividades relacionadas ao processamento de
   * comandos para transfer&ecirc;ncia de arquivos atrav&eacute;s
   * da sess&atilde;o atual.
   */
  protected abstract void implProcessarComandos()
                            throws ExcecaoTransfArquivos;



  /**
   * Cria uma nova inst&acirc;ncia do provedor de protocolo para transfer&ecirc;ncia
   * de arquivos.
   *
   * @param dirBase Diret&oacute;rio base onde
   *            ser&atilde;o mantidos os arquivos
   *            transferidos. Pode ser tamb&eacute;m
   *            uma raiz relativa.
   * @param aceitarRefAbsDirBase Como o diret&oacute;rio base especificado j&aacute; est&aacute;
   *            armazenado e identificado inteiramente, pode-se desconsider&aacute;-lo
   *            para um provedor.
   */
  public ProvedorTransfArquivos(String dirBase, boolean aceitarRefAbsDirBase)
                                throws ExcecaoTransfArquivos {
  String logMsg = logSrc + "::ProvedorTransfArquivos() -> ";

    // A null base directory means the process working directory.
    if ( dirBase == null )
      dirBase = ".";

    File fDir = null;

    try {
      // Canonicalisation resolves "." and links. If the path names an existing file, or
      // canonicalisation fails, dirRaiz stays null.
      fDir = (new File(dirBase)).getCanonicalFile();
      if ( !fDir.isFile() )
        this.dirRaiz = fDir.getCanonicalPath();
    }
    catch (Exception e){
    }

    // A missing base directory is created along with its parents. fDir is non-null whenever
    // dirRaiz is set.
    if ( this.dirRaiz == null || (!fDir.exists() && !fDir.mkdirs()) ){
      throw new ExcecaoTransfArquivos("Erro! Diretorio base invalido");
    }

    Logger.println(logMsg +
                   "diretorio base = '" + this.dirRaiz + "'");


    this.aceitarRefAbsDirBase = aceitarRefAbsDirBase;
    Logger.println(logMsg +
                   "aceitar ref. abs. dir. base = " + aceitarRefAbsDirBase);

    // Only an os.name containing "WINDOWS" counts as case-insensitive. A missing property counts
    // as case-sensitive.
    caseSensitiveOS =
      (System.getProperty("os.name", "").toUpperCase(java.util.Locale.ENGLISH).indexOf("WINDOWS") < 0);

  }



  /**
   * Define a sess&atilde;o de comandos para esta inst&acirc;ncia.
   * Opera&ccedil;&atilde;o balanceada (<i>synchronized</i> +
   * <i>lockSessaoCmd.wait()</i> -> <i>lockSessaoCmd.notifyAll()</i>).
   */
  public synchronized boolean definirSessaoComandos(SessaoTransfArquivos sessaoCmd){
  String logMsg = logSrc + "::definirSessaoComandos() -> ";

    if ( finalizado ){
      Logger.println(logMsg + "Erro! Provedor finalizado!");
      return false;
    }
    else if ( sessaoCmd == null ||
             sessaoCmd.getConexao().getTipo() != 1 ){
      Logger.println(logMsg + "Erro! Sessao nula ou nao eh de comandos!");
      return false;
    }

    synchronized ( lockSessaoCmd ){
      if ( this.sessaoCmd != null ){
        Logger.println(logMsg
          + "Erro! Ja ha' uma sessao definida para este provedor!");
        return false;
      }
      Conector conexao = sessaoCmd.getConexao().getConector();
      try{
        // No charset is given, so both streams use the platform default encoding.
        OutputStreamWriter osw = new OutputStreamWriter(conexao.getFluxoSaida());
        saidaCmd = new BufferedWriter(osw);
      	InputStreamReader isr = new InputStreamReader(conexao.getFluxoEntrada());
		    entradaCmd = new BufferedReader(isr);
      }
      catch (ExcecaoConexaoNaoEstabelecida e){
        Logger.println(logMsg + "Erro! Conexao nao estabelecida!");
        return false;
      }
      // Assigned only after both streams exist, so run, when woken by notifyAll, finds them ready.
      this.sessaoCmd = sessaoCmd;
      lockSessaoCmd.notifyAll();
    }

    Logger.println(logMsg + "Sessao cmd "+sessaoCmd.getIdSessaoLocal()+
                            " atribuida ao provedor "+this);

    return true;
  }


  /**
   * Define a sess&atilde;o de dados a ser utilizada por este provedor.
   * Opera&ccedil;&atilde;o balanceada (<i>synchronized</i> +
   * <i>lockSessaoDad.wait()</i> -> <i>lockSessaoDad.notifyAll()</i>).
   */
  public boolean definirSessaoDados(SessaoTransfArquivos sessaoDad){
  String logMsg = logSrc + "::definirSessaoDados() -> ";

    synchronized ( lockSessaoDad ){
      if ( finalizado ){
        Logger.println(logMsg + "Erro! Provedor finalizado!");
        return false;
      }
      else if ( this.sessaoDad != null ){
        Logger.println(logMsg
          + "Erro! Ja ha' uma sessao definida para este provedor!");
        return false;
      }

      this.sessaoDad = null;

      if ( sessaoDad == null ||
           sessaoDad.getConexao().getTipo() != 2 ){
        Logger.println(logMsg + "Erro! Sessao nula ou nao eh de dados!");
        return false;
      }

      this.sessaoDad = sessaoDad;
      // Wakes a thread waiting in obterSessaoDad.
      lockSessaoDad.notifyAll();
    }

    SessaoTransfArquivos sCmd = this.sessaoCmd;
    Logger.println(logMsg + "Sessao dad "+sessaoDad.getIdSessaoLocal()+
                            " atribuida ao provedor "+this+
                            " na sessao cmd "+(sCmd != null ? sCmd.getIdSessaoLocal() : null));

    return true;
  }



  /**
   * Finaliza o provedor. Seguir&aacute; o esquema:
   * 1 - fecha conex&otilde;es de comando;
   * 2 - fecha conex&otilde;es de dados;
   * 3 - remove dados do cache;
   * 4 - vai ao estado finalizado.
   */
  public void finalizar(){
  String logMsg = logSrc + "::finalizar() -> ";
    if ( finalizado )
      return;

    Logger.println(logMsg + "Finalizando provedor '" + this + "'...");

    invalidarSessaoCmd();
    synchronized ( lockSessaoDad ){
      invalidarSessaoDad();
      finalizado = true;
    }
  }


  /**
   * Writer and reader are closed in separate try blocks so a failure on one still closes the
   * other. The command session is finalized with timeout 0.
   */
  protected void invalidarSessaoCmd(){
    try{
      if ( saidaCmd != null ){
        saidaCmd.close();
      }
    }
    catch ( Exception e ){
    }
    saidaCmd = null;
    try{
      if ( entradaCmd != null ){
        entradaCmd.close();
      }
    }
    catch ( Exception e ){
    }
    entradaCmd = null;
    if ( sessaoCmd != null ){
      // finaliza a sessao de comandos associada
      GerenciadorSessoesTransfArquivos.finalizarSessaoTransfArquivos
                                                       (sessaoCmd, 0);
      sessaoCmd = null;
    }
  }


  /**
   * The data session's connection gets 5000 ms to close.
   */
  protected void invalidarSessaoDad(){
    synchronized ( lockSessaoDad ){
      if ( sessaoDad != null ){
        GerenciadorSessoesTransfArquivos.finalizarSessaoTransfArquivos
                                                 (sessaoDad, 5000);
        sessaoDad = null;
      }
    }
  }


  /**
   * Waits at most once, for up to 5 s. Returns null if no data session arrived in that time or
   * after an early wakeup.
   */
  protected SessaoTransfArquivos obterSessaoDad(){
    synchronized ( lockSessaoDad ){
      if ( sessaoDad == null ){
        try{
          lockSessaoDad.wait(5000);
        }
        catch ( Exception e ){
        }
      }
      return sessaoDad;
    }
  }



  /**
   * Deve iniciar o processamento dos comandos de
   * transfer&ecirc;ncia de arquivos atrav&eacute;s
   * da conexao atual. O esquema geral seguido &eacute;:
   *
   * Enquanto n&atilde;o finalizado:
   *   Obtenha bytes contendo pedido do cliente;
   *   Implementar pedido;
   *   Envie o retorno.
   *
   */
  public void run(){
  String logMsg = logSrc + "::run() -> ";

    // Waits in 5 s slices because finalizar does not notify lockSessaoCmd. The flag is re-checked
    // after each slice.
    synchronized ( lockSessaoCmd ){
      if ( sessaoCmd == null ){
        Logger.println(logMsg + "Aguardando sessao de comandos...");
        do{
          try{
            lockSessaoCmd.wait(5000);
          }
          catch ( Exception e ){
          }
        }
        while ( sessaoCmd == null && !finalizado);
        if ( !finalizado )
          Logger.println(logMsg + "Sessao de comandos obtida");
      }
    }

    // finalizar in the finally block sets finalizado, so the body runs at most once. It never runs
    // if the provider was finalized while waiting.
    while ( !finalizado ){
      try{
        implProcessarComandos();
      }
      catch (ExcecaoTransfArquivos e){
        Logger.println(logMsg + "Erro processando sessao de " +
                                " comandos!");
        Logger.println(e);
      }
      finally{
        finalizar();
      }
    }

  }


}
