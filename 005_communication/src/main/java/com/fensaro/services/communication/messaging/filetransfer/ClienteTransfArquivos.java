/*
 * Abstract file-transfer client: each public operation logs its arguments, checks through
 * afirmarConexao that the command session is open and still established, then hands off to the
 * matching abstract impl method that a subclass provides. The constructor fixes a local base
 * directory. connect must run before any operation: it opens a command session through
 * GerenciadorSessoesTransfArquivos and wraps its connector streams in saidaCmd and entradaCmd for
 * subclasses to use. disconnect and finalizar tear the session down through invalidarSessaoCmd,
 * after which operations throw ExcecaoErroConexao until connect is called again. abort,
 * isConnected and finalizar are the public methods not synchronized on the instance.
 */
package com.fensaro.services.communication.messaging.filetransfer;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.ExcecaoConexaoNaoEstabelecida;
import com.fensaro.services.communication.access.ExcecaoImpossivelEncontrarHost;
import com.fensaro.services.communication.messaging.GerenciadorDeConexoes;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoCaminhoInvalido;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoComandoNegadoProvedor;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoErroAcessoArquivo;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoErroConexao;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoRespostaProvedorInvalida;
import com.fensaro.services.communication.messaging.filetransfer.ftp.InfoArq;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.log.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;

public abstract class ClienteTransfArquivos implements ConstantesTransfArquivos
{
	/**
	 * Simple class name used as the prefix of every log message from this class.
	 */
	private static String logSrc = ClassUtil.obterNomeSimplesClasse(ClienteTransfArquivos.class);

	/**
	 * Set by the constructor to false when the JVM reports a Windows OS name, otherwise left true.
	 */
	protected boolean caseSensitiveOS = true;
	/**
	 * Set once by finalizar so a second call only logs and returns.
	 */
	protected boolean finalizado = false;

	/**
	 * Canonical absolute path of the local base directory; the constructor throws rather than
	 * leave it null.
	 */
	protected String dirRaiz;

	protected Servico svcRemoto;

	protected GerenciadorDeConexoes gerConexoes;

	protected SessaoTransfArquivos sessaoCmd;

	/**
	 * Both streams are rebuilt on each connect from the command connector, using the platform
	 * default charset, and closed by invalidarSessaoCmd.
	 */
	protected BufferedWriter saidaCmd;
	protected BufferedReader entradaCmd;

	/**
	 * Stored and logged by the constructor; how it affects paths is up to subclasses.
	 */
	protected boolean aceitarRefAbsDirBase = false;

	/**
	 * Each impl method is called only after afirmarConexao succeeded and, except implAbort, while
	 * the caller holds this instance's lock.
	 */
	protected abstract void implUpload(String origem, String destino, MonitorTransfArquivos monitor)
		throws ExcecaoCaminhoInvalido, ExcecaoErroAcessoArquivo, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida,
			   ExcecaoComandoNegadoProvedor;

	protected abstract void implDownload(String origem, String destino, MonitorTransfArquivos monitor)
		throws ExcecaoCaminhoInvalido, ExcecaoErroAcessoArquivo, ExcecaoComandoNegadoProvedor, ExcecaoErroConexao,
			   ExcecaoRespostaProvedorInvalida;

	protected abstract String[] implListNames(String diretorio)
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida;

	protected abstract InfoArq[] implList(String caminho)
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida;

	protected abstract void implDelete(String arqRemoto)
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida;

	protected abstract void implRmdir(String dirRemoto)
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida;

	protected abstract void implRename(String antigo, String novo)
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida;

	protected abstract void implAbort()
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida;

	protected abstract String implGetWorkingDir()
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida;

	protected abstract void implMkdir(String diretorio)
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida;

	protected abstract long implSize(String arquivo)
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida;

	protected abstract void implCd(String diretorio)
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida;

	protected abstract void implCdup()
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida;


	/**
	 * Resolves dirBase to a canonical directory, creating it with any missing parents, and throws
	 * ExcecaoCaminhoInvalido if that fails.
	 */
	public ClienteTransfArquivos(String dirBase, GerenciadorDeConexoes gerConexoes, boolean aceitarRefAbsDirBase)
		   throws ExcecaoCaminhoInvalido
	{
		String logMsg = logSrc + "::ClienteTransfArquivos() -> ";

		this.gerConexoes = gerConexoes;
		if (dirBase == null)
		{
			// A null base directory means the process working directory.
			dirBase = ".";
		}
		File fDir = null;
		// An IOException from canonicalization is swallowed, leaving dirRaiz null; the check below
		// turns that into ExcecaoCaminhoInvalido, and its short-circuit keeps fDir from being
		// dereferenced when it is still null.
		try
		{
			fDir = new File(dirBase).getCanonicalFile();
			dirRaiz = fDir.getCanonicalPath();
		}
		catch (Exception e)
		{
		}

		// Passes when the path already exists or mkdirs creates it.
		if ((dirRaiz == null) || (!(fDir.exists() || fDir.mkdirs())))
		{
			String strMsg = "Diretorio base invalido: '" + dirBase + "'!";
			Logger.println(logMsg + strMsg);
			throw new ExcecaoCaminhoInvalido(strMsg);
		}
		Logger.println(logMsg + "diretorio base = '" + dirRaiz + "'");
		this.aceitarRefAbsDirBase = aceitarRefAbsDirBase;
		Logger.println(logMsg + "aceitar ref. abs. dir. base = " + aceitarRefAbsDirBase);
		// For example os.name "Windows 10" uppercases to "WINDOWS 10", which contains WINDOWS, so
		// the flag becomes false; a missing property yields "" and leaves it true.
		caseSensitiveOS = (System.getProperty("os.name", "").toUpperCase(Locale.ENGLISH).indexOf("WINDOWS") < 0);
	}

	/**
	 * Replaces any existing command session with a new one to svcRemoto.
	 */
	public synchronized void connect(Servico svcRemoto)
		   throws ExcecaoErroConexao
	{
		String logMsg = logSrc + "::connect() -> ";

		if (svcRemoto == null)
		{
			String strMsg = "Servico nulo!";
			Logger.println(logMsg + strMsg);
			throw new ExcecaoErroConexao(strMsg);
		}
		Logger.println(logMsg + "servico = " + svcRemoto.toStrLog());
		// getServicoUnico swaps the given service for the instance the net util returns; if the
		// host cannot be resolved the exception is ignored and the caller's object is kept.
		try
		{
			svcRemoto = gerConexoes.getNetUtil().getServicoUnico(svcRemoto);
		}
		catch (ExcecaoImpossivelEncontrarHost e)
		{
		}
		this.svcRemoto = svcRemoto;

		// Closes the previous session first, so a second connect does not leave the old streams
		// open.
		if (sessaoCmd != null)
		{
			invalidarSessaoCmd();
		}
		// Opens a command-type session, passing this client to the session manager; a null result
		// means it could not be opened.
		sessaoCmd = GerenciadorSessoesTransfArquivos.criarSessaoTransfArquivosCliente(gerConexoes, this, svcRemoto, CONEXAO_TRANSF_ARQ_CMD);
		if (sessaoCmd == null)
		{
			throw new ExcecaoErroConexao("Erro abrindo sessao de comandos com " + svcRemoto.toStrLog() + "!");
		}
		Conector conexao = sessaoCmd.getConexao().getConector();
		try
		{
			OutputStreamWriter osw = new OutputStreamWriter(conexao.getFluxoSaida());
			saidaCmd = new BufferedWriter(osw);

			InputStreamReader isr = new InputStreamReader(conexao.getFluxoEntrada());
			entradaCmd = new BufferedReader(isr);
		}
		catch (ExcecaoConexaoNaoEstabelecida e)
		{
			throw new ExcecaoErroConexao("Conexao nao estabelecida!");
		}
	}

	/**
	 * Does nothing when no session is open; otherwise svcRemoto was set by the connect that opened
	 * it.
	 */
	public synchronized void disconnect()
	{
		String logMsg = logSrc + "::disconnect() -> ";

		if (sessaoCmd == null)
		{
			return;
		}
		Logger.println(logMsg + "servico = " + svcRemoto.toStrLog());
		invalidarSessaoCmd();
	}

	protected SessaoTransfArquivos getSessaoCmd()
	{
		return sessaoCmd;
	}

	/**
	 * Not synchronized itself; reached from connect, disconnect, finalizar and afirmarConexao.
	 */
	protected void invalidarSessaoCmd()
	{
		String logMsg = logSrc + "::invalidarSessaoCmd()";

		if (sessaoCmd != null)
		{
			Logger.println(logMsg);
			// Reader and writer are closed in separate try blocks so a failure closing one still
			// lets the other close and the session end.
			try
			{
				if (entradaCmd != null)
				{
					entradaCmd.close();
				}
			}
			catch (Exception e)
			{
			}
			try
			{
				if (saidaCmd != null)
				{
					saidaCmd.close();
				}
			}
			catch (Exception e)
			{
			}
			GerenciadorSessoesTransfArquivos.finalizarSessaoTransfArquivos(sessaoCmd, 0);
			// Clearing the field makes later afirmarConexao calls fail with "Nao conectado!".
			sessaoCmd = null;
		}
	}

	/**
	 * Idempotent shutdown.
	 */
	public void finalizar()
	{
		String logMsg = logSrc + "::finalizar() -> ";
		if (finalizado)
		{
			Logger.println(logMsg + "ja' finalizado...");
			return;
		}
		Logger.println(logMsg);
		invalidarSessaoCmd();
		finalizado = true;
	}

	/**
	 * Same pattern as the operations below: log, afirmarConexao, then the subclass's impl method;
	 * exceptions from either step reach the caller unchanged.
	 */
	public synchronized void upload(String origem, String destino, MonitorTransfArquivos monitor)
		   throws ExcecaoErroConexao, ExcecaoCaminhoInvalido, ExcecaoErroAcessoArquivo, ExcecaoRespostaProvedorInvalida,
				  ExcecaoComandoNegadoProvedor
	{
		String logMsg = logSrc + "::upload() -> ";
		Logger.println(logMsg + "origem = '" + origem + "'  destino = " + destino);
		afirmarConexao();
		implUpload(origem, destino, monitor);
	}

	public synchronized void download(String origem, String destino, MonitorTransfArquivos monitor)
		   throws ExcecaoErroConexao, ExcecaoCaminhoInvalido, ExcecaoErroAcessoArquivo, ExcecaoComandoNegadoProvedor,
				  ExcecaoRespostaProvedorInvalida
	{
		String logMsg = logSrc + "::download() -> ";
		Logger.println(logMsg + "origem = '" + origem + "'  destino = " + destino);
		afirmarConexao();
		implDownload(origem, destino, monitor);
	}

	public synchronized String[] listNames(String diretorio)
		   throws ExcecaoErroConexao, ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida
	{
		String logMsg = logSrc + "::listNames() -> ";
		Logger.println(logMsg + "caminho = '" + diretorio + "'");
		afirmarConexao();
		return implListNames(diretorio);
	}

	public synchronized InfoArq[] list(String caminho)
		   throws ExcecaoErroConexao, ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida
	{
		String logMsg = logSrc + "::list() -> ";
		Logger.println(logMsg + "caminho = '" + caminho + "'");
		afirmarConexao();
		return implList(caminho);
	}

	public synchronized void delete(String arqRemoto)
		   throws ExcecaoErroConexao, ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida
	{
		String logMsg = logSrc + "::delete() -> ";
		Logger.println(logMsg + "arquivo = '" + arqRemoto + "'");
		afirmarConexao();
		implDelete(arqRemoto);
	}

	/**
	 * Returns false on any exception; when the connector is no longer established, afirmarConexao
	 * also invalidates the session as a side effect.
	 */
	public boolean isConnected()
	{
		try
		{
			afirmarConexao();
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}

	public synchronized void rmdir(String dirRemoto)
		   throws ExcecaoErroConexao, ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida
	{
		String logMsg = logSrc + "::rmdir() -> ";
		Logger.println(logMsg + "caminho = '" + dirRemoto + "'");
		afirmarConexao();
		implRmdir(dirRemoto);
	}

	public synchronized void rename(String antigo, String novo)
		   throws ExcecaoErroConexao, ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida
	{
		String logMsg = logSrc + "::rename() -> ";
		Logger.println(logMsg + "antigo='" + antigo + "  novo='" + novo + "'");
		afirmarConexao();
		implRename(antigo, novo);
	}

	/**
	 * Not synchronized, so another thread can call it while a synchronized upload or download
	 * holds the lock; it also does no logging.
	 */
	public void abort()
		   throws ExcecaoErroConexao, ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida
	{
		afirmarConexao();
		implAbort();
	}

	public synchronized String getWorkingDir()
		   throws ExcecaoErroConexao, ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida
	{
		String logMsg = logSrc + "::getWorkingDir() -> ";
		Logger.println(logMsg + "entrei...");
		afirmarConexao();
		// The result is logged before being returned.
		String ret = implGetWorkingDir();
		Logger.println(logMsg + "diretorio atual = '" + ret + "'");
		return ret;
	}

	public synchronized void mkdir(String diretorio)
		   throws ExcecaoErroConexao, ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida
	{
		String logMsg = logSrc + "::mkdir() -> ";
		Logger.println(logMsg + "caminho = '" + diretorio + "'");
		afirmarConexao();
		implMkdir(diretorio);
	}

	public synchronized long size(String arquivo)
		   throws ExcecaoErroConexao, ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida
	{
		String logMsg = logSrc + "::size() -> ";
		Logger.println(logMsg + "entrei...");
		afirmarConexao();
		// The size is logged before being returned.
		long ret = implSize(arquivo);
		Logger.println(logMsg + "size = " + ret);
		return ret;
	}

	public synchronized void cdup()
		   throws ExcecaoErroConexao, ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida
	{
		String logMsg = logSrc + "::cdup() -> ";
		Logger.println(logMsg);
		afirmarConexao();
		implCdup();
	}

	public synchronized void cd(String diretorio)
		   throws ExcecaoErroConexao, ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida
	{
		String logMsg = logSrc + "::cd() -> ";
		Logger.println(logMsg + "dir = '" + diretorio + "'");
		afirmarConexao();
		implCd(diretorio);
	}

	/**
	 * Throws ExcecaoErroConexao in two cases: no session ("Nao conectado!"), or a session whose
	 * connector reports it is not established ("Desconectado!").
	 */
	private void afirmarConexao()
		   throws ExcecaoErroConexao
	{
		String logMsg = logSrc + "::afirmarConexao() -> ";
		if (sessaoCmd == null)
		{
			String strMsg = "Nao conectado!";
			Logger.println(logMsg + strMsg);
			throw new ExcecaoErroConexao(strMsg);
		}
		else if (!(sessaoCmd.getConexao().getConector().estabelecida()))
		{
			String strMsg = "Desconectado!";
			Logger.println(logMsg + strMsg);
			// The dead session is cleared before throwing, so the next call reports "Nao
			// conectado!" until connect runs again.
			invalidarSessaoCmd();
			throw new ExcecaoErroConexao(strMsg);
		}
	}
}
