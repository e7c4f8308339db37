/*
 * Implements the client side of a line-based file transfer protocol that runs over two kinds of
 * session. The first is the command session, whose reader and writer come from the base class and
 * carry text commands and coded replies. The second is a short-lived data session, opened for each
 * transfer. Commands go through executar, which sends with enviar and reads the reply with
 * lerResposta, inside a lockCmd block, so a command and its reply are not interleaved with another
 * thread's. esperar then turns the reply code into success or an exception. A transfer always
 * follows the same order: open the data session, send the command, move the bytes, close the data
 * session, then read the final reply.
 */
package com.fensaro.services.communication.messaging.filetransfer.ftp;

import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.messaging.GerenciadorDeConexoes;
import com.fensaro.services.communication.messaging.filetransfer.ClienteTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.GerenciadorSessoesTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.MonitorTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.SessaoTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoCaminhoInvalido;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoComandoNegadoProvedor;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoErroAcessoArquivo;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoErroConexao;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoRespostaProvedorInvalida;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoTransfArquivos;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.FileUtil;
import com.fensaro.services.communication.util.log.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Cliente do protocolo de transferencia de arquivos servido por {@link ProvedorTransfArquivosFTP}.
 * <p>Os comandos sao linhas de texto terminadas por CRLF na sessao de comandos; as respostas tem
 * a forma "NNN texto" ("NNN-" nas respostas de varias linhas). Os dados (RETR, STOR, LIST, NLST)
 * trafegam em uma sessao de dados propria, aberta pelo cliente antes de cada comando de
 * transferencia e encerrada ao fim dela (pelo provedor em RETR/LIST/NLST, pelo cliente em STOR).</p>
 * <p>Os caminhos locais (origem do upload e destino do download) sao resolvidos dentro do
 * diretorio base local; os remotos, pelo provedor dentro do seu diretorio base.</p>
 */
public class ClienteTransfArquivosFTP extends ClienteTransfArquivos implements ConstantesFTP
{
	/**
	 * Class name without the package, prefixed to every log line written by this class.
	 */
	private static String logSrc = ClassUtil.obterNomeSimplesClasse(ClienteTransfArquivosFTP.class);

	/** Meses da listagem no estilo UNIX */
	private static final String MESES = "JanFebMarAprMayJunJulAugSepOctNovDec";

	/** Serializa os pares comando/resposta (abort() nao e' synchronized) */
	private final Object lockCmd = new Object();

	/** Sessao de dados da transferencia em andamento, se houver */
	private volatile SessaoTransfArquivos sessaoDad;

	/** Resposta do provedor */
	private static final class Resposta
	{
		/**
		 * Numeric reply code parsed from the leading digits of the first reply line. It is never
		 * negative, because negative results of obterCodigo are rejected first.
		 */
		int codigo;
		/**
		 * Reply text without the code. Lines of a multi-line reply are joined with newlines.
		 */
		String texto;
	}

	public ClienteTransfArquivosFTP(String dirBase, GerenciadorDeConexoes gerConexoes, boolean aceitarRefAbsDirBase)
		   throws ExcecaoCaminhoInvalido
	{
		super(dirBase, gerConexoes, aceitarRefAbsDirBase);
	}

	//*************************//
	// Sessao de comandos      //
	//*************************//

	/** Envia um comando e le a resposta. Erros de E/S invalidam a sessao de comandos. */
	private Resposta executar(String comando)
		throws ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida
	{
		// Not synchronized by itself, so callers hold lockCmd around it to keep the send and the
		// read paired.
		enviar(comando);
		return lerResposta(comando);
	}

	private void enviar(String comando) throws ExcecaoErroConexao
	{
		String logMsg = logSrc + "::enviar() -> ";
		Logger.println(logMsg + "'" + comando + "'");
		try
		{
			// Each command is written with the protocol line terminator and flushed at once, since
			// the provider reads line by line.
			saidaCmd.write(comando + FTP_EOL);
			saidaCmd.flush();
		}
		catch (Exception e)
		{
			Logger.println(logMsg + "erro enviando comando!");
			Logger.println(e);
			// The command session is invalidated before the exception is thrown.
			invalidarSessaoCmd();
			throw new ExcecaoErroConexao("Erro enviando comando '" + comando + "'!");
		}
	}

	private Resposta lerResposta(String comando) throws ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida
	{
		String logMsg = logSrc + "::lerResposta() -> ";
		// The first line decides the code. If it cannot be parsed, the reply is rejected without
		// reading further lines.
		String linha = lerLinhaCmd(comando);
		Resposta resp = new Resposta();
		resp.codigo = obterCodigo(linha);
		if (resp.codigo < 0)
		{
			throw new ExcecaoRespostaProvedorInvalida("Resposta invalida para '" + comando + "': '" + linha + "'");
		}
		// Skips the code and the one separator character after it. A line holding only the code
		// yields empty text.
		StringBuffer texto = new StringBuffer(linha.length() > REPLY_CODE_LEN ? linha.substring(REPLY_CODE_LEN + 1) : "");
		// Resposta de varias linhas: termina na linha "NNN " com o mesmo codigo
		if (linha.length() > REPLY_CODE_LEN && linha.charAt(REPLY_CODE_LEN) == '-')
		{
			// The closing line is the same code followed by a space. For "211-" the loop runs
			// until a line starting with "211 " arrives.
			String fim = linha.substring(0, REPLY_CODE_LEN) + " ";
			do
			{
				linha = lerLinhaCmd(comando);
				// Only the closing line has its code prefix removed. Intermediate lines are
				// appended as they arrived.
				texto.append("\n").append(linha.startsWith(fim) ? linha.substring(fim.length()) : linha);
			}
			while (!linha.startsWith(fim));
		}
		resp.texto = texto.toString();
		Logger.println(logMsg + resp.codigo + " " + resp.texto);
		return resp;
	}

	private String lerLinhaCmd(String comando) throws ExcecaoErroConexao
	{
		String linha = null;
		try
		{
			// A read exception is only logged, then handled like end of stream through the null
			// check below.
			linha = entradaCmd.readLine();
		}
		catch (Exception e)
		{
			Logger.println(e);
		}
		if (linha == null)
		{
			invalidarSessaoCmd();
			throw new ExcecaoErroConexao("Conexao encerrada aguardando resposta de '" + comando + "'!");
		}
		return linha;
	}

	private static int obterCodigo(String linha)
	{
		// A line is rejected if it is shorter than the code, or if the character right after the
		// code is neither a space nor a hyphen. A line exactly as long as the code is accepted.
		if (linha.length() < REPLY_CODE_LEN || (linha.length() > REPLY_CODE_LEN && " -".indexOf(linha.charAt(REPLY_CODE_LEN)) < 0))
		{
			return -1;
		}
		try
		{
			return Integer.parseInt(linha.substring(0, REPLY_CODE_LEN));
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/** Falha se o codigo nao for o esperado: 4xx/5xx sao recusas do provedor, os demais sao invalidos. */
	private static void esperar(Resposta resp, int codEsperado, String comando)
		throws ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida
	{
		if (resp.codigo == codEsperado)
		{
			return;
		}
		String detalhe = comando + " -> " + resp.codigo + " " + resp.texto;
		// Codes of 400 and above are provider refusals and carry the code. Any other unexpected
		// code, such as a different 2xx, is reported as an invalid reply.
		if (resp.codigo >= 400)
		{
			throw new ExcecaoComandoNegadoProvedor(detalhe, resp.codigo);
		}
		throw new ExcecaoRespostaProvedorInvalida(detalhe);
	}

	private static String comArg(String comando, String arg)
	{
		// A null or blank argument sends the bare command, so an empty directory name gives the
		// provider's default.
		return (arg == null || arg.trim().length() == 0) ? comando : comando + " " + arg;
	}

	//*************************//
	// Sessao de dados         //
	//*************************//

	/**
	 * Abre a sessao de dados e envia o comando de transferencia, que deve ser aceito com 150.
	 * A sessao de dados e' aberta antes do comando: o provedor passa a usa-la assim que a recebe,
	 * e os dados de RETR/LIST/NLST nao podem chegar antes da resposta ao pedido da conexao de
	 * dados. Se o comando for recusado, a sessao e' encerrada e o provedor descarta a sua com ABOR.
	 */
	private Conector iniciarTransferencia(String comando)
		throws ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida, ExcecaoComandoNegadoProvedor
	{
		SessaoTransfArquivos sessao =
			GerenciadorSessoesTransfArquivos.criarSessaoTransfArquivosCliente(gerConexoes, this, svcRemoto, CONEXAO_TRANSF_ARQ_DAD);
		if (sessao == null)
		{
			throw new ExcecaoErroConexao("Erro abrindo sessao de dados com " + svcRemoto.toStrLog() + "!");
		}
		// The session is published before the command is sent, so implAbort, which does not take
		// lockCmd, can close it while the transfer waits.
		sessaoDad = sessao;
		Resposta resp;
		try
		{
			resp = executar(comando);
		}
		catch (ExcecaoErroConexao e)
		{
			// On a send or read failure the already-opened data session is closed before the
			// exception propagates.
			finalizarTransferencia(0);
			throw e;
		}
		catch (ExcecaoRespostaProvedorInvalida e)
		{
			finalizarTransferencia(0);
			throw e;
		}
		if (resp.codigo != FTP_RET_FILE_STATUS_OKAY)
		{
			finalizarTransferencia(0);
			// The data session is closed first, then ABOR is sent and its reply read, so the
			// command session stays in step. esperar on the original reply then always throws,
			// because its code is known to differ.
			executar(FTP_CMD_ABORT);
			esperar(resp, FTP_RET_FILE_STATUS_OKAY, comando);
		}
		return sessao.getConexao().getConector();
	}

	private void finalizarTransferencia(int timeout)
	{
		SessaoTransfArquivos sessao = sessaoDad;
		// The field is cleared before the close, so later calls find no session to close.
		sessaoDad = null;
		if (sessao != null)
		{
			GerenciadorSessoesTransfArquivos.finalizarSessaoTransfArquivos(sessao, timeout);
		}
	}

	/** Le o conteudo da sessao de dados ate' o provedor encerra-la e o retorna em linhas. */
	private String[] receberLinhas(String comando)
		throws ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida, ExcecaoComandoNegadoProvedor
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			Conector conexao = iniciarTransferencia(comando);
			InputStream entrada = conexao.getFluxoEntrada();
			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			int n;
			while ((n = entrada.read(buffer)) >= 0)
			{
				baos.write(buffer, 0, n);
			}
		}
		catch (ExcecaoErroConexao e)
		{
			// These typed failures come from iniciarTransferencia, which has already closed the
			// data session, so they are rethrown untouched.
			throw e;
		}
		catch (ExcecaoRespostaProvedorInvalida e)
		{
			throw e;
		}
		catch (ExcecaoComandoNegadoProvedor e)
		{
			throw e;
		}
		catch (Exception e)
		{
			Logger.println(e);
			// Any other failure, typically a read error, closes the data session and still
			// consumes the provider's pending reply, so the next command does not read a stale
			// reply.
			finalizarTransferencia(0);
			lerResposta(comando);
			throw new ExcecaoErroConexao("Erro recebendo dados de '" + comando + "'!");
		}
		finalizarTransferencia(0);
		// Only after the provider ends the data stream is the closing-data-connection reply
		// expected.
		esperar(lerResposta(comando), FTP_RET_CLOSING_DATA_CONNECTION, comando);

		ArrayList linhas = new ArrayList();
		try
		{
			// The bytes are decoded with the platform default charset and split on any line
			// terminator.
			BufferedReader br = new BufferedReader(new StringReader(baos.toString()));
			String linha;
			while ((linha = br.readLine()) != null)
			{
				linhas.add(linha);
			}
		}
		catch (IOException e)
		{
		}
		// O provedor recua 2 espacos as linhas intermediarias iniciadas por 3 digitos
		for (int i = 1; i < linhas.size() - 1; i++)
		{
			String linha = (String) linhas.get(i);
			// Only middle lines are touched. For example a middle line "  226 ok" becomes "226
			// ok", while the first and last lines are kept as received.
			if (linha.startsWith("  ") && obterCodigo(linha.substring(2)) >= 0)
			{
				linhas.set(i, linha.substring(2));
			}
		}
		return (String[]) linhas.toArray(new String[linhas.size()]);
	}

	/** Copia os dados, informando o progresso ao monitor. */
	private void copiar(long idSessao, String nomeArq, InputStream entrada, OutputStream saida, long total,
						MonitorTransfArquivos monitor) throws IOException
	{
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		long transf = 0;
		// Starts at -1 so that the first chunk always reports progress.
		int ultPercent = -1;
		int n;
		while ((n = entrada.read(buffer)) >= 0)
		{
			saida.write(buffer, 0, n);
			transf += n;
			if (monitor != null && total > 0)
			{
				// The monitor is called only when the whole-number percentage changes. With a
				// total of 1000, reading 300 then 5 bytes reports at 30% and then skips 30.5%,
				// which is still 30.
				int percent = (int) ((transf * 100) / total);
				if (percent != ultPercent)
				{
					monitor.statusTransfArquivo(idSessao, nomeArq, transf, total);
					ultPercent = percent;
				}
			}
		}
		saida.flush();
	}

	private File resolverCaminhoLocal(String caminho) throws ExcecaoCaminhoInvalido
	{
		// The current-directory argument is empty, so relative local paths resolve from the local
		// root. A null path, or one that resolves outside the root, becomes
		// ExcecaoCaminhoInvalido.
		String cam = (caminho == null) ? null :
			FileUtil.obterCaminhoCanonicoVirtual(caminho, dirRaiz, "", caseSensitiveOS, aceitarRefAbsDirBase);
		if (cam == null)
		{
			throw new ExcecaoCaminhoInvalido("Caminho local invalido: '" + caminho + "'!");
		}
		return new File(cam);
	}

	private long idSessaoCmd()
	{
		SessaoTransfArquivos s = getSessaoCmd();
		// Gives 0 when there is no command session, so the monitor still receives an id.
		return (s == null) ? 0 : s.getIdSessaoLocal();
	}

	//*************************//
	// Operacoes               //
	//*************************//

	protected void implUpload(String origem, String destino, MonitorTransfArquivos monitor)
		throws ExcecaoCaminhoInvalido, ExcecaoErroAcessoArquivo, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida,
			   ExcecaoComandoNegadoProvedor
	{
		String logMsg = logSrc + "::implUpload() -> ";
		File arqLocal = resolverCaminhoLocal(origem);
		if (!arqLocal.isFile())
		{
			throw new ExcecaoCaminhoInvalido("Arquivo local inexistente: '" + origem + "'!");
		}
		if (destino == null)
		{
			// Without a remote name, the file is stored under its local name in the remote working
			// directory.
			destino = arqLocal.getName();
		}
		FileInputStream fis;
		try
		{
			fis = new FileInputStream(arqLocal);
		}
		catch (IOException e)
		{
			throw new ExcecaoErroAcessoArquivo("Erro abrindo '" + origem + "': " + e.getMessage());
		}
		long idSessao = idSessaoCmd();
		try
		{
			synchronized (lockCmd)
			{
				// Preserva a data do arquivo no destino (vale so' para o STOR seguinte)
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				// The local modification time is sent as yyyyMMddHHmmss in UTC, and it must be
				// accepted before STOR is attempted.
				String cmdSite = FTP_CMD_SITE + " " + FTP_SITE_SOURCETIME + " " + sdf.format(new Date(arqLocal.lastModified()));
				esperar(executar(cmdSite), FTP_RET_COMMAND_OKAY, cmdSite);

				String comando = comArg(FTP_CMD_STORE, destino);
				Conector conexao = iniciarTransferencia(comando);
				boolean erroLocal = false;
				try
				{
					// The local file length is passed as the total, so an empty file gives 0 and
					// no progress reports.
					copiar(idSessao, destino, fis, conexao.getFluxoSaida(), arqLocal.length(), monitor);
				}
				catch (Exception e)
				{
					Logger.println(logMsg + "erro enviando '" + origem + "'!");
					Logger.println(e);
					// A copy error is only flagged here, so the data session is still closed and
					// the reply still read before the error is raised.
					erroLocal = true;
				}
				// O fim do fluxo de dados indica ao provedor o fim do arquivo
				finalizarTransferencia(5000);
				// The reply is read even after a local error, so the command session stays in
				// step. Its code is then included in the error message.
				Resposta resp = lerResposta(comando);
				if (erroLocal)
				{
					throw new ExcecaoErroConexao("Erro enviando dados de '" + origem + "' (" + resp.codigo + ")!");
				}
				esperar(resp, FTP_RET_CLOSING_DATA_CONNECTION, comando);
			}
		}
		catch (ExcecaoTransfArquivos e)
		{
			// Every transfer exception reaching this point notifies the monitor before being
			// rethrown. The input file is closed in every case by the finally block.
			notificarErro(monitor, idSessao, destino);
			throw e;
		}
		finally
		{
			try { fis.close(); } catch (Exception e) {}
		}
	}

	protected void implDownload(String origem, String destino, MonitorTransfArquivos monitor)
		throws ExcecaoCaminhoInvalido, ExcecaoErroAcessoArquivo, ExcecaoComandoNegadoProvedor, ExcecaoErroConexao,
			   ExcecaoRespostaProvedorInvalida
	{
		String logMsg = logSrc + "::implDownload() -> ";
		if (origem == null)
		{
			throw new ExcecaoCaminhoInvalido("Arquivo remoto nao informado!");
		}
		if (destino == null)
		{
			// Takes the last element after a '/' or '\'. "a/b/c.txt" gives "c.txt", and a name
			// with no separator gives itself, because lastIndexOf returns -1 for both and +1 gives
			// 0.
			destino = origem.substring(Math.max(origem.lastIndexOf('/'), origem.lastIndexOf('\\')) + 1);
		}
		File arqLocal = resolverCaminhoLocal(destino);
		long idSessao = idSessaoCmd();
		synchronized (lockCmd)
		{
			try
			{
				long total = -1;
				if (monitor != null)
				{
					// The size is fetched only when there is a monitor. Otherwise total stays -1
					// and copiar reports no progress. lockCmd is reentrant, so the nested lock in
					// comandoSimples does not block.
					total = implSize(origem);
				}
				String comando = comArg(FTP_CMD_RETRIEVE, origem);
				Conector conexao = iniciarTransferencia(comando);
				OutputStream fos = null;
				String erroLocal = null;
				boolean erroConexao = false;
				try
				{
					fos = new FileOutputStream(arqLocal);
				}
				catch (IOException e)
				{
					// Os dados sao descartados para manter a sessao sincronizada
					erroLocal = "Erro criando '" + destino + "': " + e.getMessage();
					// This sink overrides the three-argument write that copiar uses, so the
					// incoming bytes are read and dropped.
					fos = new ByteArrayOutputStream()
					{
						public void write(byte[] b, int off, int len)
						{
						}
					};
				}
				{
					InputStream entrada = null;
					try
					{
						entrada = conexao.getFluxoEntrada();
					}
					catch (Exception e)
					{
						erroConexao = true;
					}
					if (entrada != null)
					{
						try
						{
							copiar(idSessao, origem, entrada, fos, total, monitor);
						}
						catch (IOException e)
						{
							Logger.println(logMsg + "erro recebendo '" + origem + "'!");
							Logger.println(e);
							erroConexao = true;
						}
					}
					try
					{
						fos.close();
					}
					catch (IOException e)
					{
						// A close error is recorded only when there is no earlier local error, so
						// the first cause is kept.
						if (erroLocal == null)
						{
							erroLocal = "Erro gravando '" + destino + "': " + e.getMessage();
						}
					}
				}
				finalizarTransferencia(0);
				Resposta resp = lerResposta(comando);
				// Errors are reported in a fixed order: a local file error first, then a data
				// error, then an unexpected reply code.
				if (erroLocal != null)
				{
					throw new ExcecaoErroAcessoArquivo(erroLocal);
				}
				if (erroConexao)
				{
					throw new ExcecaoErroConexao("Erro recebendo dados de '" + origem + "' (" + resp.codigo + ")!");
				}
				esperar(resp, FTP_RET_CLOSING_DATA_CONNECTION, comando);
			}
			catch (ExcecaoTransfArquivos e)
			{
				notificarErro(monitor, idSessao, origem);
				throw e;
			}
		}
	}

	private static void notificarErro(MonitorTransfArquivos monitor, long idSessao, String nomeArq)
	{
		if (monitor != null)
		{
			monitor.erroOcorridoTransfArquivo(idSessao, nomeArq);
		}
	}

	protected String[] implListNames(String diretorio)
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida
	{
		synchronized (lockCmd)
		{
			// Collecting the lines happens inside lockCmd, because the data transfer and its final
			// reply must not interleave with other commands.
			return receberLinhas(comArg(FTP_CMD_NAME_LIST, diretorio));
		}
	}

	protected InfoArq[] implList(String caminho)
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida
	{
		String[] linhas;
		synchronized (lockCmd)
		{
			// Only the transfer is done under the lock. The lines are parsed after the lock is
			// released.
			linhas = receberLinhas(comArg(FTP_CMD_LIST, caminho));
		}
		InfoArq[] ret = new InfoArq[linhas.length];
		for (int i = 0; i < linhas.length; i++)
		{
			ret[i] = interpretarLinhaList(linhas[i]);
		}
		return ret;
	}

	/**
	 * Interpreta uma linha no formato
	 * "-rw-------   1 owner group         1234 Mar  4 12:05 nome" (ou com o ano no lugar da hora).
	 */
	static InfoArq interpretarLinhaList(String linha) throws ExcecaoRespostaProvedorInvalida
	{
		try
		{
			String[] campos = new String[8];
			int pos = 0;
			// permissoes, links, dono, grupo, tamanho, mes, dia, hora/ano
			for (int i = 0; i < campos.length; i++)
			{
				// Skips the run of spaces before each field. pos is left on the space that ends
				// the field, so the next pass starts there.
				while (linha.charAt(pos) == ' ')
				{
					pos++;
				}
				int fim = linha.indexOf(' ', pos);
				// A line with fewer than eight fields makes indexOf return -1 and substring throw,
				// which ends up as an invalid-listing error below.
				campos[i] = linha.substring(pos, fim);
				pos = fim;
			}
			// O nome e' o restante apos um espaco (pode conter espacos)
			String nome = linha.substring(pos + 1);

			InfoArq info = new InfoArq();
			char tipo = campos[0].charAt(0);
			if (tipo == 'd')
			{
				info.setTipo(InfoArq.TIPO_DIRETORIO);
			}
			else if (tipo == 'l')
			{
				info.setTipo(InfoArq.TIPO_LINK);
				// For a link, "a -> b" is split into the name "a" and the target "b".
				int seta = nome.indexOf(" -> ");
				if (seta >= 0)
				{
					info.setLink(nome.substring(seta + 4));
					nome = nome.substring(0, seta);
				}
			}
			else
			{
				info.setTipo(InfoArq.TIPO_ARQUIVO);
			}
			info.setNome(nome);
			info.setTamanho(Long.parseLong(campos[4]));

			// The index is converted to a month by dividing by 3. "Mar" is at 6, and 6/3 = 2,
			// which is Calendar's 0-based March. Indexes that are not multiples of 3, such as
			// "anF" at 1, are rejected.
			int mes = MESES.indexOf(campos[5]);
			if (campos[5].length() != 3 || mes < 0 || mes % 3 != 0)
			{
				throw new NumberFormatException(campos[5]);
			}
			// Dates are built in UTC, and clear() zeroes the fields that are not set, including
			// milliseconds.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cal.clear();
			int dia = Integer.parseInt(campos[6]);
			int pHora = campos[7].indexOf(':');
			if (pHora < 0)
			{
				cal.set(Integer.parseInt(campos[7]), mes / 3, dia, 0, 0, 0);
			}
			else
			{
				// Sem o ano: a data esta' a menos de 6 meses de agora, escolhe o ano mais proximo
				int hora = Integer.parseInt(campos[7].substring(0, pHora));
				int min = Integer.parseInt(campos[7].substring(pHora + 1));
				long agora = System.currentTimeMillis();
				Calendar hoje = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				int ano = hoje.get(Calendar.YEAR);
				long melhor = -1;
				// Tries the previous, current and next year, and keeps the one nearest to now. For
				// "Dec 31 23:00" read early in year Y, Y-1 is chosen.
				for (int a = ano - 1; a <= ano + 1; a++)
				{
					cal.set(a, mes / 3, dia, hora, min, 0);
					if (melhor < 0 || Math.abs(cal.getTimeInMillis() - agora) < Math.abs(melhor - agora))
					{
						melhor = cal.getTimeInMillis();
					}
				}
				cal.setTimeInMillis(melhor);
			}
			info.setData(cal.getTime());
			return info;
		}
		catch (RuntimeException e)
		{
			// Any parse failure (missing field, bad number, bad month) is reported as an invalid
			// provider reply that quotes the line.
			throw new ExcecaoRespostaProvedorInvalida("Linha de listagem invalida: '" + linha + "'");
		}
	}

	protected void implDelete(String arqRemoto)
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida
	{
		comandoSimples(comArg(FTP_CMD_DELETE, arqRemoto), FTP_RET_REQUESTED_FILE_ACTION_OKAY);
	}

	protected void implRmdir(String dirRemoto)
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida
	{
		comandoSimples(comArg(FTP_CMD_REMOVE_DIRECTORY, dirRemoto), FTP_RET_REQUESTED_FILE_ACTION_OKAY);
	}

	protected void implRename(String antigo, String novo)
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida
	{
		synchronized (lockCmd)
		{
			// Both commands run under one lock, so no other command can come between the
			// rename-from and the rename-to.
			String comando = comArg(FTP_CMD_RENAME_FROM, antigo);
			esperar(executar(comando), FTP_RET_REQUESTED_FILE_ACTION_PENDING_FURTHER_INFORMATION, comando);
			comando = comArg(FTP_CMD_RENAME_TO, novo);
			esperar(executar(comando), FTP_RET_REQUESTED_FILE_ACTION_OKAY, comando);
		}
	}

	/**
	 * Encerra a sessao de dados em andamento (a transferencia falha) e envia ABOR.
	 */
	protected void implAbort()
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida
	{
		// The data session is closed without taking lockCmd. comandoSimples then waits for the
		// lock, so ABOR is sent once the interrupted transfer releases it.
		finalizarTransferencia(0);
		if (getSessaoCmd() == null)
		{
			throw new ExcecaoErroConexao("Desconectado!");
		}
		comandoSimples(FTP_CMD_ABORT, FTP_RET_CLOSING_DATA_CONNECTION);
	}

	protected String implGetWorkingDir()
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida
	{
		Resposta resp = comandoSimples(FTP_CMD_PRINT_WORKING_DIRECTORY, FTP_RET_PATHNAME_CREATED);
		// The path is the text between the first and last double quotes. For "\"/dados\" is
		// current" this gives /dados. Missing or lone quotes are an invalid reply.
		int ini = resp.texto.indexOf('"');
		int fim = resp.texto.lastIndexOf('"');
		if (ini < 0 || fim <= ini)
		{
			throw new ExcecaoRespostaProvedorInvalida("Resposta invalida para PWD: '" + resp.texto + "'");
		}
		return resp.texto.substring(ini + 1, fim);
	}

	protected void implMkdir(String diretorio)
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida
	{
		comandoSimples(comArg(FTP_CMD_MAKE_DIRECTORY, diretorio), FTP_RET_PATHNAME_CREATED);
	}

	protected long implSize(String arquivo)
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida
	{
		Resposta resp = comandoSimples(comArg(FTP_CMD_SIZE, arquivo), FTP_RET_FILE_STATUS);
		try
		{
			// The whole reply text, trimmed, must be a single number.
			return Long.parseLong(resp.texto.trim());
		}
		catch (NumberFormatException e)
		{
			throw new ExcecaoRespostaProvedorInvalida("Resposta invalida para SIZE: '" + resp.texto + "'");
		}
	}

	protected void implCd(String diretorio)
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida
	{
		comandoSimples(comArg(FTP_CMD_CHANGE_WORKING_DIRECTORY, diretorio), FTP_RET_REQUESTED_FILE_ACTION_OKAY);
	}

	protected void implCdup()
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida
	{
		comandoSimples(FTP_CMD_CHANGE_TO_PARENT_DIRECTORY, FTP_RET_REQUESTED_FILE_ACTION_OKAY);
	}

	private Resposta comandoSimples(String comando, int codEsperado)
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida
	{
		// The lock is reentrant, so callers already inside lockCmd, such as implDownload calling
		// implSize, can use this method.
		synchronized (lockCmd)
		{
			Resposta resp = executar(comando);
			esperar(resp, codEsperado, comando);
			return resp;
		}
	}
}
