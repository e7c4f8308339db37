package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoObjetoInexistente;
import com.fensaro.services.communication.util.ByteUtil;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.StreamUtil;
import com.fensaro.services.communication.util.StringUtil;
import com.fensaro.services.communication.util.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Fila de mensagens de cada servico. Implementada sob forma de diretorios
 * enclausuradores, nos quais cada msg corresponde a um dado gravado em arquivo.
 * Os nomes das msgs sao dados pelo id da msg com 20 digitos (completado com
 * zeros a esquerda). O id da msg nova a ser adicionada sera o subsequente ao
 * ultimo id. O ultimo id eh gravado num arquivo de controle cujo nome comeca
 * com '!' e nao eh contabilizado como msg durante contagens.
 * 
 * Para inserir uma mensagem eh criado um arquivo temporario que eh renomeado
 * para o nome definitivo ao termino da operacao.
 */
class RepositorioDeMensagens {

	/**
	 * Static fields initialize in textual order and classeRepositorioDeMensagens has no
	 * initializer, so it is still null here and the class is loaded through carregarClasse.
	 */
	private static String logSrc = ClassUtil.obterNomeSimplesClasse(RepositorioDeMensagens.classeRepositorioDeMensagens == null ? (RepositorioDeMensagens.classeRepositorioDeMensagens = carregarClasse("com.fensaro.services.communication.messaging.RepositorioDeMensagens")) : RepositorioDeMensagens.classeRepositorioDeMensagens);

	/**
	 * Extensao de um arq com msg. Uma msg deste tipo jah esta no Repositorio
	 */
	private static final String EXT_ARQ_MSG = ".dat";

	/**
	 * Extensao de um arq com msg. Uma msg deste tipo eh de uma msg que ainda vai
	 * entrar no repositorio.
	 */
	private static final String EXT_ARQ_MSG_TMP = ".tmp";

	/**
	 * Nome do arquivo de controle. Este nome serah, inclusive, prefaciado com um
	 * '!' a fim de que seja possivel distinguilo de arquivos de mensagem.
	 */
	private static final String NOME_ARQ_CTRL = "!control.dat";

	/**
	 * Tamanho do nome de um arquivo de mensagem
	 */
	private static final int TAM_NOME_ARQ_MSG = 20;

	/* dados */
	private long ultimoId = 0;
	private File arqControle;
	private String dirRepositorio;

	private FilenameFilter filtroArqMsgDef = null;
	private FilenameFilter filtroArqMsgTmp = null;
	private FilenameFilter filtroArqMsgTodas = null;

	RepositorioDeMensagens(String dirBase) throws ExcecaoErroAcessoFila {
		if (dirBase == null)
			dirBase = "";
		dirBase = dirBase.trim();

		// se nao terminar com / (linux) ou \(windows) colocar barra no final
		// se o nome for "" (diretorio vazio), entao deve interpretar como diretorio
		// current
		if (!dirBase.endsWith(File.separator) && !dirBase.equals(""))
			dirBase += File.separator;

		dirRepositorio = dirBase;

		// filtros de arquivos de msg com o nome definitivo (msg no repositorio)
		filtroArqMsgDef = new FilenameFilter() {
			// Only names of exactly 20 characters plus ".dat" (24 in all) pass, so "!control.dat"
			// (12 characters) is never taken for a message.
			public boolean accept(File dir, String name) {
				// retorna true se o nome do arquivo tem a extensao e o tamanho exato
				// de um arquivo de msg
				return name.endsWith(EXT_ARQ_MSG) && name.length() == TAM_NOME_ARQ_MSG + EXT_ARQ_MSG.length();
			}
		};

		// filtro para arquivos temporarios de msg (aguardando ser efetivamente
		// inseridos no repositorio
		filtroArqMsgTmp = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(EXT_ARQ_MSG_TMP) && name.length() == TAM_NOME_ARQ_MSG + EXT_ARQ_MSG_TMP.length();
			}
		};

		// filtro para todos os tipos de arquivos de msg (definitivos e temporarios)
		filtroArqMsgTodas = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// filtroArqMsgDef and filtroArqMsgTmp are assigned above, so both are non-null
				// when this filter runs.
				return filtroArqMsgDef.accept(dir, name) || filtroArqMsgTmp.accept(dir, name);
			}
		};

		// Must run last, because it uses the three filters built above.
		estabelecerRepositorio();
	}

	/**
	 * Rebuilds ultimoId as the highest id found in message file names. It only ever raises
	 * ultimoId. Names that do not parse as a long are logged and skipped.
	 */
	private synchronized void contingenciaArqControle(File dRep) {
		String msgDebug = logSrc + "::contingenciaArqControle() -> ";

		// obter todos os arquivos de mensagens do repositorio (tmp ou def)
		String msgs[] = dRep.list(filtroArqMsgTodas);

		for (int i = 0; i < msgs.length; i++) {
			// obter id da msg atual
			long idMsg = 0;
			try {
				idMsg = Long.parseLong(msgs[i].substring(0, TAM_NOME_ARQ_MSG));
				if (idMsg > ultimoId)
					ultimoId = idMsg;
			} catch (Exception e) {
				Logger.println(msgDebug + "erro de parsing em '" + msgs[i] + "'");
			}
		}
	}

	/**
	 * Cria o diretorio do repositorio e obtem o ultimo id de mensagem.
	 */
	private synchronized void estabelecerRepositorio() throws ExcecaoErroAcessoFila {
		// tentar criar o repositorio de mensagens
		File dRep = new File(dirRepositorio);
		// The mkdirs result is ignored because an existing directory also makes it return false;
		// the checks below decide.
		dRep.mkdirs();

		// verificar se o objeto foi realmente criado e se eh um
		// diretorio com nome dado em 'dirBase'; se nao, levar a excecao ao usuario
		if (!dRep.exists() || !dRep.isDirectory())
			throw new ExcecaoErroAcessoFila("COM069");

		// vincular o arquivo de serializacao de ID com o obj File
		arqControle = new File(dirRepositorio + NOME_ARQ_CTRL);

		// deletar todas as mensagens temporarias (ainda nao inseridas no repositorio)
		File msgs[] = dRep.listFiles(filtroArqMsgTmp);
		// Temporary files are left by an insertion that never reached the rename, so they are
		// discarded on startup.
		for (int i = 0; i < msgs.length; i++)
			msgs[i].delete();

		// ler o id no arquivo de controle
		if (!lerArqControle()) {
			// When the control file is missing or unreadable, ultimoId comes from the file names,
			// and the result is written back so the next start can read it.
			contingenciaArqControle(dRep);

			// gravar o ultimoId obtido no arq controle
			gravarArqControle();
		}
	}

	/**
	 * Permite atualizar o arquivo do repositorio que indica qual o ultimo ID (ID
	 * da msg mais recente gravada no repositorio).
	 * 
	 * @exception ExcecaoErroAcessoFila Se nao for possivel criar o arq controle ou
	 * gravar no arq
	 */
	private synchronized void gravarArqControle() throws ExcecaoErroAcessoFila {
		String msgDebug = logSrc + "::gravarArqControle() -> ";

		// deletar quaisquer conteudos do arq
		arqControle.delete();

		FileOutputStream fos = null;
		long marcador = System.currentTimeMillis();
		Exception erro = null;
		// Retries creation for up to 2 seconds, sleeping 50 ms between tries (about 40 attempts).
		while (fos == null && System.currentTimeMillis() - marcador < 2000) {
			try {
				fos = new FileOutputStream(arqControle);
			} catch (FileNotFoundException e) {
				Logger.println(e);
				Logger.println(msgDebug + "tentando recuperar-se de erro na " + "criacao do arq controle para '" + dirRepositorio + "'...");
				erro = e;
				try {
					// dormir 50ms antes de tentar novamente
					Thread.sleep(50);
				} catch (Exception ex) {
				}
			}
		}
		// After the timeout, the last FileNotFoundException, if any, becomes the cause of COM070.
		if (fos == null) {
			Logger.println(msgDebug + "erro criando arquivo de controle " + "para '" + dirRepositorio + "'");
			if (erro != null)
				Logger.println(erro);
			throw new ExcecaoErroAcessoFila("COM070", erro);
		}

		try {
			// gravar o long (id)
			writeLong(fos, ultimoId);

			// persistir-se
			StreamUtil.persistData(fos);
		} catch (IOException e) {
			Logger.println(msgDebug + "erro gravando arq controle para '" + dirRepositorio + "'");
			throw new ExcecaoErroAcessoFila("COM070", e);
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
				Logger.println(e);
			}
		}
	}

	/**
	 * Permite ler e atualizar &quot;ultimoId&quot;. Retorna true se conseguiu
	 * ler, do contrario (houve erro) false.
	 */
	private synchronized boolean lerArqControle() {
		String msgDebug = logSrc + "::lerArqControle() -> ";

		FileInputStream fis = null;

		// Only a regular file of exactly 8 bytes is accepted. Any other length makes the caller
		// rebuild ultimoId from file names.
		if (!arqControle.exists() || arqControle.isDirectory() || arqControle.length() != 8)
			// se o controle nao existe, ou eh um diretorio ou se nao possui o tamanho
			// certo (1 long)
			return false;

		// abrir o arquivo de controle
		try {
			fis = new FileInputStream(arqControle);
		} catch (Exception e) {
			Logger.println(msgDebug + "erro abrindo arq controle de '" + dirRepositorio + "'");
			return false;
		}

		boolean retorno = false;
		try {
			ultimoId = readLong(fis);
			retorno = true;
		} catch (IOException e) {
			Logger.println(msgDebug + "erro lendo arq controle de '" + dirRepositorio + "'");
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
			}
		}

		return retorno;
	}

	/**
	 * Deleta de fato todos as msgs associadas com o repositorio/processo atual.
	 * 
	 * @throws ExcecaoErroAcessoFila
	 */
	synchronized void limparRepositorio() throws ExcecaoErroAcessoFila {
		// Deletes definitive and temporary message files but keeps the control file and ultimoId,
		// so new ids continue after the old ones and are never reused.
		Logger.println(logSrc + "::limparFila() -> '" + dirRepositorio + "'");

		File dRep = new File(dirRepositorio);
		File msgs[] = dRep.listFiles(filtroArqMsgTodas);

		for (int i = 0; i < msgs.length; i++)
			msgs[i].delete();
	}

	/**
	 * Obter o nome canonico do arquivo de msg de acordo com o id passado
	 */
	private synchronized String obterNomeArqMsg(long idMsg) {
		// Any non-negative long has at most 19 digits, so it always fits the 20-character width.
		return dirRepositorio + StringUtil.completaString("" + idMsg, TAM_NOME_ARQ_MSG, '0', true) + EXT_ARQ_MSG;
	}

	/**
	 * Ler um &quot;long&quot; do arquivo. Retorna o valor &quot;long&quot; lido.
	 */
	private long readLong(FileInputStream arq) throws IOException {
		byte num[] = new byte[8]; // 8 bytes em um long
		arq.read(num);
		return ByteUtil.byteArrayToLong(num);
	}

	/**
	 * Gravar um &quot;long&quot; no arquivo.
	 */
	private void writeLong(FileOutputStream arq, long val) throws IOException {
		byte num[] = ByteUtil.longToByteArray(val);
		arq.write(num);
	}

	/**
	 * Remove todas as mensagens internas de uma fila que sejam de um dado tipo.
	 * 
	 * @exception ExcecaoErroAcessoFila Se houver um problema de acesso a uma
	 * mensagem interna da fila durante o processo de remocao.
	 */
	synchronized void removerMensagensTipo(Class tipoMsg) throws ExcecaoErroAcessoFila {
		String msgDebug = logSrc + "::removerMensagensTipo() -> ";
		Logger.println(msgDebug + "removendo mensagens tipo '" + ClassUtil.obterNomeSimplesClasse(tipoMsg) + "' de '" + dirRepositorio + "'");

		MensagemRepositorio msg = null;
		File dRep = new File(dirRepositorio);
		File[] msgs = dRep.listFiles(filtroArqMsgDef);
		for (int i = 0; i < msgs.length; i++) {
			// buscar a mensagem
			try {
				// An ExcecaoErroAcessoFila aborts the whole removal. Files already deleted stay
				// deleted. Any other exception skips just this file.
				msg = buscarMensagem(msgs[i]);

				// se o tipo da mensagem for o desejado, deletar este arquivo
				if (msg.getMensagem().getClass().getName().equals(tipoMsg.getName())) {
					msgs[i].delete();
					// i is the position in the listing, not the message id.
					Logger.println(msgDebug + "removida a msg " + i + " de '" + dirRepositorio + "'");
				}
			} catch (ExcecaoErroAcessoFila e) {
				Logger.println(msgDebug + "erro removendo a msg " + i + " de '" + dirRepositorio + "'");
				throw e;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Obter uma mensagem a partir de um ID.
	 * 
	 * @exception ExcecaoErroAcessoFila Se ocorrer problema na abertura/leitura do
	 * arquivo de mensagem.
	 * @exception ExcecaoObjetoInexistente Se o arquivo da mensagem nao existir.
	 */
	synchronized MensagemRepositorio buscarMensagem(long idMsg) throws ExcecaoErroAcessoFila, ExcecaoObjetoInexistente {
		// obter a msg
		return buscarMensagem(new File(obterNomeArqMsg(idMsg)));
	}

	/**
	 * Obter uma mensagem a partir de um arquivo.
	 * 
	 * @exception ExcecaoErroAcessoFila Se ocorrer problema na abertura/leitura do
	 * arquivo de mensagem.
	 * @exception ExcecaoObjetoInexistente Se o arquivo da mensagem nao existir.
	 */
	private synchronized MensagemRepositorio buscarMensagem(File arqMsg) throws ExcecaoErroAcessoFila, ExcecaoObjetoInexistente {
		FileInputStream fis = null;

		try {
			// abrir o arquivo de msg
			fis = new FileInputStream(arqMsg);
		} catch (FileNotFoundException e) {
			// A missing file is reported as ExcecaoObjetoInexistente, separately from access
			// errors.
			throw new ExcecaoObjetoInexistente("COM071");
		} catch (java.lang.SecurityException e) {
			throw new ExcecaoErroAcessoFila("COM071", e);
		}

		MensagemRepositorio resposta = null;
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(fis);
			// A stored object of another type fails the cast and is reported as COM071.
			resposta = (MensagemRepositorio) in.readObject();
		} catch (Exception e) {
			throw new ExcecaoErroAcessoFila("COM071", e);
		} finally {
			try {
				// fechar o stream (o arquivo, se o ObjectInputStream nao foi criado)
				if (in != null)
					in.close();
				else
					fis.close();
			} catch (Exception e) {
			}
		}

		return resposta;
	}

	/**
	 * Obter os IDs de todos as msgs atualmente no repositorio.
	 * 
	 * @exception ExcecaoErroAcessoFila
	 */
	synchronized long[] buscarIdsTodasMensagens() throws ExcecaoErroAcessoFila {
		// buscar todos os arquivos de mensagem que existem no momento
		File dRep = new File(dirRepositorio);
		String msgs[] = dRep.list(filtroArqMsgDef);

		int qtdMsgs = msgs.length;
		long retorno[] = new long[qtdMsgs];

		// preencher o array de retorno com os ids das msgs
		for (int i = 0; i < qtdMsgs; i++) {
			retorno[i] = 0;
			try {
				// On a parse error the slot keeps 0, so the array still has one entry per
				// definitive file.
				retorno[i] = Long.parseLong(msgs[i].substring(0, TAM_NOME_ARQ_MSG));
			} catch (Throwable t) {
				Logger.println(logSrc + "::buscarIdsTodasMensagens() -> erro de parsing msg '" + msgs[i] + "' em '" + dirRepositorio + "'");
			}
		}

		return retorno;
	}

	/**
	 * Informa se a fila atual esta vazia ou nao.
	 */
	synchronized boolean estaVazio() {
		File dRep = new File(dirRepositorio);
		// Temporary files are not counted, so a queue holding only a pending insertion is empty.
		return dRep.list(filtroArqMsgDef).length == 0; // retorna false se houver msg(s)
	}

	/**
	 * Insere uma mensagem em uma fila.
	 * 
	 * Preenche uma nova mensagem particular com a mensagem e o ID passado e grava
	 * em disco numa estrutura de diretorios sendo um arquivo por mensagem, onde o
	 * nome do arquivo eh o id da mensagem (20 digitos). Existe tambem um arquivo
	 * de controle que mantem o ultimo id gravado no repositorio.
	 * 
	 * Atualiza o ID do repositorio.
	 * 
	 * @return Retorna o identificador da mensagem inserida.
	 * 
	 * @exception ExcecaoErroAcessoFila Quando houver problemas para gravar o
	 * arquivo de mensagem, ou, se for impossivel atualizar o ID corrente no
	 * repositorio.
	 */
	synchronized long inserirMensagem(Mensagem mensagem, Servico servico, long tempo) throws ExcecaoErroAcessoFila {
		long idMsg;

		String msgDebug = logSrc + "::inserirMensagem() -> ";
		Logger.println(msgDebug + " inserindo msg '" + mensagem + "' em '" + dirRepositorio + "'");

		// obter um ID ainda nao utilizado
		idMsg = ultimoId + 1;

		// idMsg is not yet committed; ultimoId changes only after the file is written.
		MensagemRepositorio msg = new MensagemRepositorio(servico, mensagem, idMsg, tempo);

		// preparar para gravar a mensagem como arquivo temporario
		File f = new File(obterNomeArqMsgTmp(idMsg));
		FileOutputStream fos = null;
		ByteArrayOutputStream baos = null;

		// abrir o arq tmp com a msg
		try {
			fos = new FileOutputStream(f);
		} catch (IOException e) {
			Logger.println(msgDebug + "erro criando arquivo msg '" + mensagem + "' com ID " + idMsg + " em '" + dirRepositorio + "'");
			Logger.println(e);
			throw new ExcecaoErroAcessoFila("COM021", e);
		}

		try {
			// Serializing into memory first means the file gets a single write. A serialization
			// error happens before any bytes reach the file, and the empty file is then deleted.
			baos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(baos);

			// The timestamp is set just before serialization, so the stored copy carries it.
			msg.setTimeStamp();

			// 1) serializar a msg em memoria
			out.writeObject(msg);

			// 2) gravar o conteudo do objeto em disco de uma so vez
			fos.write(baos.toByteArray());

			// 3) garantir que os dados sejam efetivamente gravados no disco
			StreamUtil.persistData(fos);
		} catch (IOException e) {
			Logger.println(msgDebug + "erro gravando arquivo msg '" + mensagem + "' com ID " + idMsg + " em '" + dirRepositorio + "'");
			Logger.println(e);

			// remover a msg do repositorio
			f.delete();

			throw new ExcecaoErroAcessoFila("COM021", e);
		} finally {
			if (baos != null)
				try {
					baos.close();
				} catch (Exception e) {
					Logger.println(msgDebug + "erro!");
					Logger.println(e);
				}
			try {
				// fechar o stream
				fos.close();
			} catch (Exception e) {
				Logger.println(e);
			}
		}

		// atualizar o ultimo id
		ultimoId++;
		// ultimoId is incremented before this call because gravarArqControle writes the field. The
		// control file is updated before the rename, so a crash in between leaves only a temporary
		// file that is deleted at startup. Its id is skipped, never reused.
		try {
			gravarArqControle();
		} catch (ExcecaoErroAcessoFila e) { // se nao for possivel escrever no arquivo
																				// de controle...
			// remover a nova mensagem do repositorio
			f.delete();

			// como nao conseguiu atualizar ultimoId, a operacao deve ser revertida
			ultimoId--;

			Logger.println(msgDebug + "erro gravando arq controle de '" + dirRepositorio + "' para a msg '" + mensagem + "' com ID " + idMsg);
			throw e;
		}

		// mudar o nome do arquivo da msg para o destino definitivo no repositorio
		f.renameTo(new File(obterNomeArqMsg(idMsg)));

		Logger.println(msgDebug + "msg '" + mensagem + "' inserida em '" + dirRepositorio + "' com ID " + idMsg);

		// Inside this synchronized method this equals idMsg.
		return ultimoId;
	}

	/**
	 * Remove uma mensagem do repositorio. O id faz com que seja buscado o arquivo
	 * individual correspondente (definitivo ou temporario) e entao eh removido.
	 */
	synchronized void removerMensagem(long idMsg) throws ExcecaoErroAcessoFila {
		String msgDebug = logSrc + "::removerMensagem() -> ";
		Logger.println(msgDebug + "removendo a msg " + idMsg + " de '" + dirRepositorio + "'...");

		// Prefers the definitive file and falls back to the temporary one. If neither exists, the
		// delete does nothing and no exception is raised.
		File f = new File(obterNomeArqMsg(idMsg));
		if (!f.exists())
			f = new File(obterNomeArqMsgTmp(idMsg));

		// deletar o arquivo da mensagem
		f.delete();
	}

	/**
	 * Obter o nome canonico do arquivo de msg temporario de acordo com o id passado
	 */
	private synchronized String obterNomeArqMsgTmp(long idMsg) {
		return dirRepositorio + StringUtil.completaString("" + idMsg, TAM_NOME_ARQ_MSG, '0', true) + EXT_ARQ_MSG_TMP;
	}

	/**
	 * Obtem a quantidade de mensagens armazenadas no repositorio de mensagens.
	 */
	synchronized long getQuantidadeMensagens() {
		// Any error is logged and reported as 0 messages.
		try {
			// obter os arquivos de mensagens e performar-lhes a contagem
			File dRep = new File(dirRepositorio);
			if (dRep != null && dRep.isDirectory())
				return dRep.list(filtroArqMsgDef).length;
		} catch (Exception e) {
			Logger.println(logSrc + "::obterQuantidadeMensagens() -> erro " + "obtendo qtd de mensagens de '" + dirRepositorio + "'");
		}

		return 0; // no caso de erro ou se o repositorio nao for um diretorio
	}

	/**
	 * Set lazily by the initializer of logSrc.
	 */
	static Class classeRepositorioDeMensagens;

	static Class carregarClasse(String nomeClasse) {
		Class classe = null;
		try {
			classe = Class.forName(nomeClasse);
		} catch (ClassNotFoundException e) {
			// Turns the checked exception into an Error, so callers need no throws clause.
			throw new NoClassDefFoundError(e.getMessage());
		}
		return classe;
	}
}
