/*
 * Keeps a persistent message queue in one directory per queue: each message is a serialized
 * MensagemFila in its own file named by its padded numeric ID, and a control file holds the first
 * and last IDs as two longs. Construction validates the name, creates the directory and scans it,
 * deleting leftover disabled files, converting old-format files and rebuilding the caches that map
 * identified-message keys to IDs, then rewrites the control file from the file names.
 * inserirMensagem writes a disabled .tmp file and advances the last ID, and habilitarMensagem must
 * then rename it to its final extension before buscarPrimeiraMensagem will return it. Removal
 * deletes the file, drops cache entries and, when the first message goes, scans forward for the
 * next existing file. All state-changing methods synchronize on the instance.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoObjetoInexistente;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.util.ByteUtil;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.FileUtil;
import com.fensaro.services.communication.util.FiltroExtensaoArquivo;
import com.fensaro.services.communication.util.StreamUtil;
import com.fensaro.services.communication.util.StringUtil;
import com.fensaro.services.communication.util.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;

/* ****************************************************************** *
 * Descricao: Esta classe define uma fila de mensagens. Todo e        *
 *            qualquer interacao com uma fila de mensagens deve       *
 *            ser feita exclusivamente por meio desta classe; do      *
 *            contrario, a integridade das filas de mensagens         *
 *            ficara' comprometida.                                   *
 * ****************************************************************** */

class FilaDeMensagens {

	/**
	 * Simple class name used as the prefix of every log line written here.
	 */
	private static String logSrc = ClassUtil.obterNomeSimplesClasse(FilaDeMensagens.class);
	private static final String EXT_ARQ_MSG_OLD = ".dat";  // arquivos de mensagens no formato antigo
	private static final String EXT_ARQ_MSG_COMUM = ".mc"; // arquivos de mensagens comuns
	private static final String EXT_ARQ_MSG_IDENT = ".mi"; // arquivos de mensagens identificadas
	/**
	 * A .tmp file is a message written by inserirMensagem but not yet enabled; such files are
	 * deleted when the queue is opened.
	 */
	private static final String EXT_ARQ_MSG_DES = ".tmp";  // arquivos de mensagens desabilitadas
	private static final String NOME_ARQ_CTRL = "!control.dat"; //nome fixo do arquivo de controle da fila de mensagens
	/**
	 * obterIdMsgDeNomeArq accepts a name only when its last dot is at exactly this index.
	 */
	private static final int TAM_NOME_ARQ_MSG = 20; //qualquer ID caberia neste tamanho (Long.MAX_VALUE possui 19 caracteres)

	private String nomeFila; //nome da fila
	/**
	 * Base directory, empty or ending in the separator; renomearFila builds the new queue
	 * directory under it.
	 */
	private String dirBase;
	private String dirFila;  //diretorio da fila
	/**
	 * 0 means the queue is empty; inserirMensagem hands out ultimoId + 1, so on a fresh queue IDs
	 * start at 1.
	 */
	private long idPrimeiraMsg = 0; //ID da primeira mensagem da fila
	/**
	 * Not reset when the queue empties, so IDs keep increasing while this object lives; on
	 * reopening it is recomputed from the existing file names.
	 */
	private long ultimoId = 0; //ID da ultima mensagem da fila
	private File arqControle; //arquivo de controle da fila
	/**
	 * Filled only for enabled identified messages, with IDs stored as decimal strings;
	 * isMensagemNaFila reads it.
	 */
	private HashMap cacheChaveIdMsgIdent = new HashMap();
		// ID da mensagem identificada, indexado pela chave formada
		// por [nome da classe + ':' + chave]
	private HashMap cacheIdChaveMsgIdent = new HashMap();
		// chave formada por [nome da classe + ':' + chave], indexado por
		// ID da mensagem identificada
	private HashMap mapaIdChaveMsgIdentTemp = new HashMap();
		// chave formada por [nome da classe + ':' + chave], indexado
		// temporariamente pelo ID da mensagem identificada desabilitada

	FilaDeMensagens(String dirBase, String nomeFila) throws ExcecaoParametroInvalido, ExcecaoErroAcessoFila {
		// Throws COM117 for a null or blank name, before any directory work.
		setNomeFila(nomeFila);
		//estabelecer diretorio da fila de mensagens:
		if (this.dirFila == null) this.dirFila = "";
		// A null base becomes the current directory; a non-empty base gets a trailing separator so
		// the name can be appended, e.g. base 'q' and name 'f1' give 'q', separator, 'f1',
		// separator.
		if (dirBase == null) dirBase = "";
		dirBase = dirBase.trim();
		if (!(dirBase.endsWith(File.separator)) && !(dirBase.equals(""))) {
			dirBase = dirBase + File.separator;
		}
		this.dirBase = dirBase;
		dirFila = dirBase + this.getNomeFila() + File.separator;
		// Must run after dirFila is set, since it creates and scans that directory.
		estabelecerFila();
	}

	/**
	 * Widens idPrimeiraMsg and ultimoId to the smallest and largest IDs in the names, treating a 0
	 * field as unset; entries blanked to '' parse as -1 and are skipped. With both fields at 0 and
	 * names for IDs 7, 3 and 9 the result is first 3, last 9.
	 */
	private synchronized void contingenciaArqControle(String[] msgs) {
		final String msgDebug = logSrc + "::contingenciaArqControle() -> ";
		Logger.println(msgDebug + "'" + dirFila + "' antes: idPrimeira=" + idPrimeiraMsg + " ultimoId=" + ultimoId);
		final int tamLista = msgs.length;
		for (int i = 0; i < tamLista; i++) {
			final long idMsg = this.obterIdMsgDeNomeArq(msgs[i]);
			if (idMsg != -1) {
				if (idPrimeiraMsg == 0) {
					idPrimeiraMsg = idMsg;
				} else if (idMsg < idPrimeiraMsg) {
					idPrimeiraMsg = idMsg;
				}
				if (ultimoId == 0) {
					ultimoId = idMsg;
				} else if (idMsg > ultimoId) {
					ultimoId = idMsg;
				}
			}
		}
		Logger.println(msgDebug + "'" + dirFila + "' depois: idPrimeira=" + idPrimeiraMsg + " ultimoId=" + ultimoId);
	}

	/**
	 * Returns the ID encoded in a message file name, or -1 when the name is null, its last dot is
	 * not at index TAM_NOME_ARQ_MSG, or the prefix is not a number; e.g. '00000000000000000042.mc'
	 * gives 42.
	 */
	private long obterIdMsgDeNomeArq(String nomeArq) {
		final String msgDebug = logSrc + "::obterIdDeNomeArqMsg() -> ";
		if (nomeArq == null) return -1;
		final int j = nomeArq.lastIndexOf('.');
		if (j != TAM_NOME_ARQ_MSG) return -1;
		long idMsg = -1;
		try {
			idMsg = Long.parseLong(nomeArq.substring(0, j));
		} catch (Exception e) {
			Logger.println(msgDebug + "erro de parsing em '" + nomeArq + "'");
		}
		return idMsg;
	}

	/**
	 * Creates the queue directory if needed, then classifies each file with a known extension;
	 * entries blanked in msgs are ignored by contingenciaArqControle, so only the remaining names
	 * set the ID range. Throws COM069 when the path is still not a directory after mkdirs.
	 */
	private synchronized void estabelecerFila() throws ExcecaoErroAcessoFila {
		final String msgDebug = logSrc + "::estabelecerFila() -> ";
		File dFila = new File(dirFila);
		dFila.mkdirs();
		if (dFila.exists() && dFila.isDirectory()) {
			arqControle = new File(dirFila + NOME_ARQ_CTRL); //preparar objeto para eventual uso posterior

			//lista todos os arquivos de mensagens da fila:
			Logger.println(msgDebug + "verificando '" + dirFila + "'...");
			final String[] ext = { EXT_ARQ_MSG_OLD, EXT_ARQ_MSG_COMUM, EXT_ARQ_MSG_IDENT, EXT_ARQ_MSG_DES };
			final String[] msgs = dFila.list(new FiltroExtensaoArquivo(ext));
			int cErros = 0;
			int cAntigas = 0;
			int cComuns = 0;
			int cIdent = 0;
			int cDesab = 0;
			int cConvComuns = 0;
			int cConvIdent = 0;
			final int tamLista = msgs.length;
			for (int i = 0; i < tamLista; i++) {
				String nomeArq = msgs[i];
				final long id = this.obterIdMsgDeNomeArq(nomeArq);
				// Names without a valid ID prefix are blanked so they do not affect the ID range.
				if (id == -1) {
					//arquivo indevido:
					msgs[i] = "";
					continue;
				}
				// Common messages are counted without being read.
				if (nomeArq.endsWith(EXT_ARQ_MSG_COMUM)) {
					//msg comum:
					cComuns++;
					continue;
				}
				// A .tmp file is an insert that was never enabled, so it is deleted and its ID
				// excluded from the range.
				if (nomeArq.endsWith(EXT_ARQ_MSG_DES)) {
					//msg desabilitada:
					Logger.println(msgDebug + "removendo '" + nomeArq + "' de '" + dirFila + "'...");
					File f = new File(dirFila + File.separator + nomeArq);
					if (!f.delete()) {
						Logger.println(msgDebug + "erro removendo '" + nomeArq + "' de '" + dirFila + "'");
					}
					msgs[i] = "";
					cDesab++;
					continue;
				}
				//testar integridade da msg no arquivo:
				Mensagem msgFila = null;
				// Reading the file both validates it and shows whether its content is an
				// identified message; any exception leaves msgFila null.
				try {
					File arqMsg = new File(dirFila + nomeArq);
					msgFila = buscarMensagem(id, arqMsg).getMensagem();
				} catch (Exception e) {
				}
				// Unreadable files are blanked and counted as errors, so their IDs do not set the
				// range.
				if (msgFila == null) {
					Logger.println(msgDebug + "arquivo '" + nomeArq + "' de '" + dirFila + "' nao contem msg valida!");
					msgs[i] = "";
					cErros++;
					continue;
				}
				//se for msg identificada...
				boolean isMsgIdent = nomeArq.endsWith(EXT_ARQ_MSG_IDENT) || msgFila instanceof MensagemIdentificada;
				// Old .dat files are renamed to .mi or .mc depending on content; when the rename
				// fails the old name stays in msgs, so its ID still counts toward the range.
				if (nomeArq.endsWith(EXT_ARQ_MSG_OLD)) {
					//adaptar fila de msgs antiga:
					cAntigas++;
					String nomeNovo = nomeArq.substring(0, nomeArq.length() - EXT_ARQ_MSG_OLD.length());
					if (isMsgIdent) {
						nomeNovo += EXT_ARQ_MSG_IDENT;
						cConvIdent++;
					} else {
						nomeNovo += EXT_ARQ_MSG_COMUM;
						cConvComuns++;
					}
					final File src = new File(dirFila + nomeArq);
					final File dst = new File(dirFila + nomeNovo);
					if (!FileUtil.renameFileTimeout(src, dst, 2000)) {
						Logger.println(msgDebug + "erro renomeando '" + nomeArq + "' para '" + nomeNovo + "' em '" + dirFila + "'!");
						cErros++;
						continue;
					}
					msgs[i] = nomeNovo;
					// Later steps must use the new name, since the .dat file no longer exists
					// under the old one.
					nomeArq = nomeNovo; //atualizar nome do arquivo para prosseguir
				}
				//se a msg for do tipo identificada:
				if (isMsgIdent) {
					final String strIdMsg = String.valueOf(id);
					String chave = null;
					MensagemIdentificada msg = null;
					try {
						msg = (MensagemIdentificada) msgFila;
						chave = msg.getChave();
					} catch (Exception e) { }
					if (chave != null) {
						cIdent++;
						// Cache key is the full class name, a colon and the key, the same format
						// inserirMensagem and isMensagemNaFila build.
						final String chaveNova = String.valueOf(msg.getClass().getName()) + ':' + chave;
						cacheIdChaveMsgIdent.put(strIdMsg, chaveNova);
						cacheChaveIdMsgIdent.put(chaveNova, strIdMsg);
					} else {
						Logger.println(msgDebug + "erro obtendo chave da msg identificada do arquivo '" + nomeArq + "' em '" + dirFila + "'. Definindo como msg comum...");
						cComuns++;
						//efetivar conversao para msg comum:
						final int j = nomeArq.lastIndexOf('.');
						final String nomeNovo = nomeArq.substring(0, j) + EXT_ARQ_MSG_COMUM;
						final File src = new File(dirFila + nomeArq);
						final File dst = new File(dirFila + nomeNovo);
						if (!FileUtil.renameFileTimeout(src, dst, 2000)) {
							Logger.println(msgDebug + "erro renomeando '" + nomeArq + "' para '" + nomeNovo + "' em '" + dirFila + "'!");
							cErros++;
							continue;
						}
						msgs[i] = nomeNovo;
					}
				}
			}
			Logger.println(msgDebug + "verificacao de '" + dirFila + "' concluida:");
			if (cErros > 0) Logger.println(msgDebug + cErros + " erro(s) encontrado(s)");
			if (cDesab > 0) Logger.println(msgDebug + cDesab + " msg(s) desabilitada(s) removida(s)");
			if (cComuns > 0) Logger.println(msgDebug + cComuns + " msg(s) comum(s) encontrada(s)");
			if (cIdent > 0) Logger.println(msgDebug + cIdent + " msg(s) identificada(s) encontrada(s)");
			if (cAntigas > 0) Logger.println(msgDebug + cAntigas + " msg(s) em formato antigo encontradas(s)");
			if (cConvComuns > 0) Logger.println(msgDebug + cConvComuns + " msg(s) em formato antigo convertidas para msg comum");
			if (cConvIdent > 0) Logger.println(msgDebug + cConvIdent + " msg(s) em formato antigo convertidas para msg identificada");
			// Runs after the scan so that deleted, invalid and blanked files are excluded; on
			// construction both fields are still 0 here.
			contingenciaArqControle(msgs); //verificar integridade do arquivo de controle
			// Rewrites the control file so it matches the rebuilt range.
			gravarArqControle(); //(re)gravar arquivo de controle (...por via das duvidas)
		} else throw new ExcecaoErroAcessoFila("COM069");
	}

	synchronized String getNomeFila() { return nomeFila; }

	private synchronized void setNomeFila(String nomeFila) throws ExcecaoParametroInvalido {
		if (nomeFila == null || nomeFila.trim().equals("")) throw new ExcecaoParametroInvalido("COM117");
		this.nomeFila = nomeFila.trim();
	}

	/**
	 * Deletes the old control file, then tries to open a new one every 50 ms for up to 2000 ms; if
	 * none opens, or writing fails, it throws COM070. The first ID is written before the last, the
	 * order lerArqControle reads them back.
	 */
	private synchronized void gravarArqControle() throws ExcecaoErroAcessoFila {
		final String msgDebug = logSrc + "::gravarArqControle() -> ";
		arqControle.delete();
		FileOutputStream fos = null;
		long marcador = System.currentTimeMillis();
		Exception erro = null;
		while (fos == null && (System.currentTimeMillis() - marcador) < 2000) {
			try {
				fos = new FileOutputStream(arqControle);
			} catch (FileNotFoundException e) {
				Logger.println(e);
				Logger.println(msgDebug + "tentando recuperar-se de erro na criacao do arq controle para '" + dirFila + "'...");
				erro = e;
				try { Thread.sleep(50); } catch (Exception e2) { }
			}
		}
		if (fos == null) {
			Logger.println(msgDebug + "erro criando arq controle para '" + dirFila + "'");
			if (erro != null) Logger.println(erro);
			throw new ExcecaoErroAcessoFila("COM070", erro);
		}
		try {
			writeLong(fos, idPrimeiraMsg);
			writeLong(fos, ultimoId);
			StreamUtil.persistData(fos);
		} catch (IOException e) {
			Logger.println(msgDebug + "erro gravando arq controle para '" + dirFila + "'");
			Logger.println(e);
			throw new ExcecaoErroAcessoFila("COM070", e);
		} finally {
			try { fos.close(); } catch (Exception e) { Logger.println(e); }
		}
	}

	/**
	 * Loads the first and last IDs from the control file and returns true only when it exists, is
	 * not a directory, has exactly the size of two longs and both reads succeed; any other case
	 * returns false.
	 */
	private synchronized boolean lerArqControle() {
		final String msgDebug = logSrc + "::lerArqControle() -> ";
		boolean retorno = false;
		FileInputStream fis = null;

		String msgDebug2 = msgDebug + "arquivo de controle '" + dirFila + "' ";
		if (!arqControle.exists()) {
			Logger.println(msgDebug2 + "inexistente (fila vazia?)");
			return false;
		}
		if (arqControle.isDirectory()) {
			Logger.println(msgDebug2 + "invalido!");
			return false;
		}
		// 2 * 64 / 8 = 16 bytes; any other size is treated as corrupt.
		if (arqControle.length() != 2*Long.SIZE/8) {
			Logger.println(msgDebug2 + "corrompido!");
			return false;
		}

		try {
			fis = new FileInputStream(arqControle);
			retorno = true;
		} catch (Exception e) {
			Logger.println(msgDebug + "erro abrindo arquivo de controle de '" + dirFila + "'");
			Logger.println(e);
			return false;
		}
		try {
			idPrimeiraMsg = readLong(fis);
			ultimoId = readLong(fis);
		} catch (IOException e) {
			Logger.println(msgDebug + "erro lendo arquivo de controle de '" + dirFila + "'");
			Logger.println(e);
			return false;
		} finally {
			try { fis.close(); } catch (Exception e) { Logger.println(e); }
		}
		return retorno;
	}

	/**
	 * Removes every ID from first to last, ignoring failures; each removal of the first ID moves
	 * idPrimeiraMsg forward, so it normally ends at 0, while ultimoId is kept.
	 */
	synchronized void limparFila() throws ExcecaoErroAcessoFila {
		final String msgDebug = logSrc + "::limparFila() -> ";
		Logger.println(msgDebug + "'" + dirFila + "'");
		if (idPrimeiraMsg == 0) return;
		for (long i=idPrimeiraMsg; i<=ultimoId; i++) {
			try { removerMensagem(i); } catch (Exception e) { }
		}
	}

	/**
	 * Full path of a message file: the queue directory, the ID padded with '0' to TAM_NOME_ARQ_MSG
	 * characters, and .mi or .mc.
	 */
	private synchronized String obterNomeArqMsg(long idMsg, boolean msgIdent) {
		final String extensao = msgIdent ? EXT_ARQ_MSG_IDENT : EXT_ARQ_MSG_COMUM;
		final StringBuffer sb = new StringBuffer();
		sb.append(dirFila)
		  .append(StringUtil.completaString(String.valueOf(idMsg), TAM_NOME_ARQ_MSG, '0', true))
		  .append(extensao);
		return sb.toString();
	}

	private synchronized String obterNomeArqMsg(long idMsg) {
		String strId = String.valueOf(idMsg);
		// An ID counts as identified if its key is in the enabled cache or still pending in the
		// temporary map; otherwise, and for unknown IDs, the .mc name is returned.
		boolean msgIdent = cacheIdChaveMsgIdent.get(strId) != null || mapaIdChaveMsgIdentTemp.get(strId) != null;
		return obterNomeArqMsg(idMsg, msgIdent);
	}

	/**
	 * Reads Long.SIZE/8 = 8 bytes and decodes them with ByteUtil.byteArrayToLong; writeLong
	 * encodes with longToByteArray.
	 */
	private long readLong(FileInputStream arq) throws IOException {
		byte[] num = new byte[Long.SIZE/8];
		arq.read(num);
		return ByteUtil.byteArrayToLong(num);
	}

	private void writeLong(FileOutputStream arq, long val) throws IOException {
		byte[] num = ByteUtil.longToByteArray(val);
		arq.write(num);
	}

	/**
	 * Removes every message whose class name equals the given class exactly, so subclasses are
	 * kept. Unreadable messages are skipped, missing and disabled IDs fall into the silent catch
	 * because their .mc or .mi file is not found, and only a failed removal is rethrown.
	 */
	synchronized void removerMensagensTipo(Class tipo) throws ExcecaoErroAcessoFila {
		final String msgDebug = logSrc + "::removerMensagensTipo() -> ";
		Logger.println(msgDebug + "removendo mensagens tipo '" + ClassUtil.obterNomeSimplesClasse(tipo) + "' de '" + dirFila + "'");
		if (idPrimeiraMsg == 0) return;
		for (long i=idPrimeiraMsg; i<=ultimoId; i++) {
			try {
				final MensagemFila msg;
				try {
					msg = buscarMensagem(i);
				} catch (ExcecaoErroAcessoFila e) {
					Logger.println(msgDebug + "erro lendo a msg " + i + " de '" + dirFila + "'");
					continue;
				}
				if (msg.getMensagem().getClass().getName().equals(tipo.getName())) {
					removerMensagem(i);
					Logger.println(msgDebug + "removida a msg " + i + " de '" + dirFila + "'");
				}
			} catch (ExcecaoErroAcessoFila e) {
				Logger.println(msgDebug + "erro removendo a msg " + i + " de '" + dirFila + "'");
				throw e;
			} catch (Exception e) { }
		}
	}

	/**
	 * Resolves the file name from the caches, then delegates; a naming failure is reported as
	 * COM071 not found.
	 */
	private synchronized MensagemFila buscarMensagem(long idMsg) throws ExcecaoErroAcessoFila, ExcecaoObjetoInexistente, ExcecaoMensagemDesabilitada {
		final String msgDebug = logSrc + "buscarMensagem() -> ";
		File arqMsg = null;
		try {
			arqMsg = new File(this.obterNomeArqMsg(idMsg));
		} catch (Exception e) {
			Logger.println(msgDebug + "erro obtendo nome para msg ID " + idMsg + " de '" + dirFila + "'");
			throw new ExcecaoObjetoInexistente("COM071");
		}
		return buscarMensagem(idMsg, arqMsg);
	}

	/**
	 * Deserializes the MensagemFila in the file. Missing or non-regular files give
	 * ExcecaoObjetoInexistente; a truncated or corrupted stream makes it call removerMensagem for
	 * the ID before throwing ExcecaoErroAcessoFila, while other read errors only throw.
	 */
	private synchronized MensagemFila buscarMensagem(long idMsg, File arqMsg) throws ExcecaoErroAcessoFila, ExcecaoObjetoInexistente, ExcecaoMensagemDesabilitada {
		final String msgDebug = logSrc + "buscarMensagem() -> ";
		if (arqMsg == null || !arqMsg.exists() || !arqMsg.isFile()) {
			Logger.println(msgDebug + "arquivo invalido!");
			throw new ExcecaoObjetoInexistente("COM071");
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(arqMsg);
		} catch (FileNotFoundException e) {
			Logger.println(msgDebug + "erro abrindo arquivo da msg " + idMsg + " de '" + dirFila + "'");
			Logger.println(e);
			throw new ExcecaoObjetoInexistente("COM071");
		} catch (SecurityException e) {
			Logger.println(e);
			throw new ExcecaoErroAcessoFila("COM071", e);
		}
		MensagemFila resposta = null;
		ObjectInputStream in = null;
		Exception erro = null;
		boolean corrompida = false; //se a msg estiver corrompida, deve ser removida
		try {
			in = new ObjectInputStreamClassLoader(fis);
			resposta = (MensagemFila) in.readObject();
		} catch (EOFException e) {
			//arquivo incompleto:
			erro = e; //para futura remocao
			corrompida = true;
		} catch (StreamCorruptedException e) {
			//arquivo corrompido:
			erro = e; //para futura remocao
			corrompida = true;
		} catch (Exception e) {
			erro = e;
		} finally {
			// Closing the object stream also closes fis, so fis is closed on its own only when in
			// was never created or its close failed.
			boolean fechaArq = true;
			if (in != null) {
				try {
					in.close(); //fechar objectinputstream e fileinputstream
					fechaArq = false;
				} catch (Exception e) {
					Logger.println(msgDebug + "erro fechando obj stream ao buscar msg " + idMsg + " de '" + dirFila + "'");
					Logger.println(e);
				}
			}
			if (fechaArq && fis != null) {
				try { fis.close(); } catch (Exception e) {
					Logger.println(msgDebug + "erro fechando explicitamente o arquivo da msg " + idMsg + " de '" + dirFila + "'!");
					Logger.println(e);
				}
			}
			// Removal happens inside finally after both streams are closed, so the file is no
			// longer held open when it is deleted.
			if (erro != null) {
				if (corrompida) {
					Logger.println(erro);
					Logger.println(msgDebug + "erro! msg " + idMsg + " de '" + dirFila + "' corrompida, removendo...");
					removerMensagem(idMsg);
				} else {
					Logger.println(msgDebug + "erro buscando msg " + idMsg + " de '" + dirFila + "'");
					Logger.println(erro);
				}
				throw new ExcecaoErroAcessoFila("COM071", erro);
			}
		}
		return resposta;
	}

	/**
	 * Walks forward from idPrimeiraMsg to the first ID that has either an enabled or a .tmp file,
	 * dropping to 0 once past ultimoId, then saves the control file ignoring errors. E.g. first 5,
	 * last 8, with only 7 and 8 present, ends at 7; with none present it ends at 0.
	 */
	private synchronized void encontrarIdPrimeiraMensagem() {
		long id = idPrimeiraMsg;
		//iterar pela lista de ID's de msgs da fila, começando
		// pelo ID da 1a msg, até encontrar a msg:
		while (id > 0) {
			//verificar se a msg existe como msg habilitada:
			File f = new File(this.obterNomeArqMsg(id));
			if (f.exists()) break;
			//verificar se a msg está desabilitada:
			f = new File(this.obterNomeArqMsgDesab(id));
			if (f.exists()) break;
			id++;
			// 0 ends the loop and marks the queue empty.
			if (id > ultimoId) id = 0;
		}
		idPrimeiraMsg = id;
		try { gravarArqControle(); } catch (Exception e) { }
	}

	//corrige id da 1a msg, se necessario:
	public synchronized MensagemFila buscarPrimeiraMensagem() throws ExcecaoErroAcessoFila, ExcecaoObjetoInexistente, ExcecaoMensagemDesabilitada {
		final String msgDebug = logSrc + "::buscarPrimeiraMensagem() -> ";
		// Throws COM071 when nothing is left, and ExcecaoMensagemDesabilitada when the first file
		// found is still a .tmp, so an insert that is not enabled blocks reading until it is
		// enabled or removed.
		encontrarIdPrimeiraMensagem(); //encontrar ID da 1a msg valida
		if (idPrimeiraMsg == 0) {
			throw new ExcecaoObjetoInexistente("COM071");
		}
		Logger.println(msgDebug + "ID da 1a msg de '" + dirFila + "' = " + idPrimeiraMsg);
		return buscarMensagemHabilitada(idPrimeiraMsg);
	}

	/**
	 * Empty is defined only by the first ID being 0.
	 */
	synchronized boolean estaVazia() { return idPrimeiraMsg == 0; }

	/**
	 * Assigns ultimoId + 1, writes the serialized message to a .tmp file, then advances the range
	 * and saves the control file; if saving fails the file is deleted and both IDs restored. The
	 * message stays disabled until habilitarMensagem, and the value returned is the new ID, since
	 * ultimoId now equals idMsg.
	 */
	synchronized long inserirMensagem(Mensagem mensagem, Servico servico) throws ExcecaoErroAcessoFila {
		final String msgDebug = "FilaDeMensagens::inserirMensagemFila() -> ";
		final long idMsg = ultimoId + 1;
		final MensagemFila msg = new MensagemFila(servico, mensagem, idMsg);

		//verificar se nao ja'existe a mensagem com ID em questao:
		File f = new File(obterNomeArqMsg(idMsg));
		if (f.exists()) {
			Logger.println(msgDebug + "erro! ja' existe msg habilitada com ID " + idMsg + " em '" + dirFila + "'!");
			Logger.println(msgDebug + "apagando arquivo indevido...");
			f.delete();
		}
		f = new File(obterNomeArqMsgDesab(idMsg));
		if (f.exists()) {
			Logger.println(msgDebug + "erro! ja' existe msg desabilitada com ID " + idMsg + " em '" + dirFila + "'");
			throw new ExcecaoErroAcessoFila("COM021");
		}

		//criar arquivo para a mensagem (inicialmente desabilitada):
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
		} catch (IOException e) {
			Logger.println(msgDebug + "erro criando arquivo msg '" + mensagem + "' com ID " + idMsg + " em '" + dirFila + "'");
			Logger.println(e);
			throw new ExcecaoErroAcessoFila("COM021", e);
		}

		//armazenar msg em arquivo:
		ByteArrayOutputStream baos = null;
		// The object is serialized into memory first and then written with one call; a write
		// failure deletes the partial file.
		try {
			baos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(baos);
			out.writeObject(msg);
			fos.write(baos.toByteArray());
			StreamUtil.persistData(fos);
		} catch (IOException e) {
			Logger.println(msgDebug + "erro gravando arquivo msg '" + mensagem + "' com ID " + idMsg + " em '" + dirFila + "'");
			Logger.println(e);
			f.delete();
			throw new ExcecaoErroAcessoFila("COM021", e);
		} finally {
			if (baos != null) {
				try { baos.close(); } catch (Exception e) { Logger.println(msgDebug + "erro!"); Logger.println(e); }
			}
			try { fos.close(); } catch (Exception e) { Logger.println(e); }
		}

		// Saved so the catch below can undo the change to idPrimeiraMsg, which on an empty queue
		// becomes the new ID.
		final long bkIdPrimeiraMsg = idPrimeiraMsg;
		if (idPrimeiraMsg == 0) idPrimeiraMsg = idMsg;
		ultimoId++;
		try {
			//gravar arquivo de controle atualizando ID da msg:
			gravarArqControle();
		} catch (ExcecaoErroAcessoFila e) {
			//o arquivo esta' indevidamente gravado, entao deve ser desfeito:
			f.delete();
			ultimoId--;
			Logger.println(msgDebug + "erro gravando arq controle de '" + dirFila + "' para a msg '" + mensagem + "' com ID " + idMsg);
			idPrimeiraMsg = bkIdPrimeiraMsg;
			throw e;
		}

		//atualizar cache de identificacao de mensagens, se for o caso:
		if (mensagem instanceof MensagemIdentificada) {
			final MensagemIdentificada mi = (MensagemIdentificada) mensagem;
			mapaIdChaveMsgIdentTemp.put(String.valueOf(idMsg), String.valueOf(mensagem.getClass().getName()) + ':' + String.valueOf(mi.getChave()));
		}

		Logger.println(msgDebug + "msg '" + mensagem + "' inserida em '" + dirFila + "' com ID " + idMsg);

		return ultimoId;
	}

	/**
	 * Deletes the enabled file if present, else the .tmp one, and drops the ID from all three
	 * maps. Returns true only when the ID was the first; then the queue becomes empty if it was
	 * also the last, or idPrimeiraMsg advances past gaps. Removing a middle ID leaves the range as
	 * is, e.g. first 3, last 7, removing 5 keeps getQuantidadeMensagens at 5.
	 */
	synchronized boolean removerMensagem(long idMsg) throws ExcecaoErroAcessoFila {
		final String msgDebug = logSrc + "::removerMensagem() -> ";
		Logger.println(msgDebug + "removendo a msg " + idMsg + " de '" + dirFila + "'...");
		File f = new File(this.obterNomeArqMsg(idMsg));
		if (!f.exists()) {
			f = new File(this.obterNomeArqMsgDesab(idMsg));
		}
		// The result of delete is not checked, so a missing ID still goes through the cache and
		// range updates.
		f.delete();
		final String strMsgId = String.valueOf(idMsg);
		final String chaveMsgId = (String) cacheIdChaveMsgIdent.get(strMsgId);
		cacheIdChaveMsgIdent.remove(strMsgId);
		mapaIdChaveMsgIdentTemp.remove(strMsgId);
		if (chaveMsgId != null) {
			Logger.println(msgDebug + "removendo a chave '" + chaveMsgId + "' da msg " + strMsgId + " do cache de '" + dirFila + "'...");
			cacheChaveIdMsgIdent.remove(chaveMsgId);
		}
		if (idMsg != idPrimeiraMsg) return false;
		if (idPrimeiraMsg == ultimoId) {
			idPrimeiraMsg = 0;
			gravarArqControle();
		} else {
			idPrimeiraMsg++;
			encontrarIdPrimeiraMensagem();
		}
		return true;
	}

	/**
	 * Throws COM072 when the queue is empty or when the first message is still disabled, turning
	 * ExcecaoMensagemDesabilitada into not-found.
	 */
	synchronized void removerPrimeiraMensagem() throws ExcecaoErroAcessoFila, ExcecaoObjetoInexistente {
		if (idPrimeiraMsg == 0) throw new ExcecaoObjetoInexistente("COM072");
		try {
			removerMensagemHabilitada(idPrimeiraMsg);
		} catch (ExcecaoMensagemDesabilitada e) {
			throw new ExcecaoObjetoInexistente("COM072");
		}
	}

	/**
	 * Refuses IDs that have a .tmp file; otherwise reads the enabled file through the usual name
	 * lookup.
	 */
	private synchronized MensagemFila buscarMensagemHabilitada(long idMsg) throws ExcecaoErroAcessoFila, ExcecaoObjetoInexistente, ExcecaoMensagemDesabilitada {
		File f = new File(this.obterNomeArqMsgDesab(idMsg));
		if (f.exists()) {
			throw new ExcecaoMensagemDesabilitada(this);
		}
		return buscarMensagem(idMsg);
	}

	//habilita uma msg desabilitada:
	synchronized void habilitarMensagem(long idMsg) throws ExcecaoErroAcessoFila {
		final String msgDebug = logSrc + "::habilitarMensagem() -> ";
		// The final name is computed while the key is still in the temporary map, so identified
		// messages get .mi; moving the key out first would yield .mc. A failed rename throws
		// COM075 and leaves the key pending.
		File novo = new File(this.obterNomeArqMsg(idMsg));
		if (novo.exists()) {
			Logger.println(msgDebug + "erro! ja' existe msg habilitada com ID " + idMsg + " em '" + dirFila + "'!");
			Logger.println(msgDebug + "apagando arquivo indevido...");
			novo.delete();
		}
		File velho = new File(this.obterNomeArqMsgDesab(idMsg));
		if (!(FileUtil.renameFileTimeout(velho, novo, 2000))) { //renomear arquivo
			Logger.println(msgDebug + "erro habilitando msg " + idMsg + " em '" + dirFila + "'!");
			throw new ExcecaoErroAcessoFila("COM075");
		}
		// Only after a successful rename is the key made visible in both caches.
		final String strMsgId = String.valueOf(idMsg);
		final String chaveMsgId = (String) mapaIdChaveMsgIdentTemp.get(strMsgId);
		if (chaveMsgId != null) {
			Logger.println(msgDebug + "efetivando a chave '" + chaveMsgId + "' da msg " + strMsgId + " do cache de '" + dirFila + "'...");
			cacheChaveIdMsgIdent.put(chaveMsgId, strMsgId);
			cacheIdChaveMsgIdent.put(strMsgId, chaveMsgId);
			mapaIdChaveMsgIdentTemp.remove(strMsgId);
		}
	}

	/**
	 * Same padded name as obterNomeArqMsg but always with .tmp, so an ID has one disabled name
	 * whatever its type.
	 */
	private synchronized String obterNomeArqMsgDesab(long idMsg) {
		final StringBuffer sb = new StringBuffer();
		sb.append(dirFila)
		  .append(StringUtil.completaString(String.valueOf(idMsg), TAM_NOME_ARQ_MSG, '0', true))
		  .append(EXT_ARQ_MSG_DES);
		return sb.toString();
	}

	/**
	 * Refuses to delete a message that is still disabled, so removerPrimeiraMensagem cannot drop
	 * an insert that has not been enabled.
	 */
	private synchronized boolean removerMensagemHabilitada(long idMsg) throws ExcecaoErroAcessoFila, ExcecaoMensagemDesabilitada {
		final String msgDebug = logSrc + "::removerMensagemHabilitada() -> ";
		File f = new File(this.obterNomeArqMsgDesab(idMsg));
		if (f.exists()) {
			Logger.println(msgDebug + "erro! msg " + idMsg + " de '" + dirFila + "' esta desabilitada!");
			throw new ExcecaoMensagemDesabilitada(this);
		}
		return removerMensagem(idMsg);
	}

	/**
	 * Signals that the requested ID exists only as a .tmp file; it carries the queue it came from.
	 */
	static class ExcecaoMensagemDesabilitada extends Exception {
		private static final long serialVersionUID = -2861974669527328559L;
		//fila de mensagens de origem da exception:
		private final FilaDeMensagens fila;

		ExcecaoMensagemDesabilitada(FilaDeMensagens fila) {
			this.fila = fila;
		}
	}

	/**
	 * Counts the whole ID range including gaps left by removed middle messages, e.g. first 3, last
	 * 7 gives 5.
	 */
	synchronized long getQuantidadeMensagens() {
		return idPrimeiraMsg==0?0:ultimoId-idPrimeiraMsg+1;
	}

	/**
	 * True only for identified message classes whose class-name:key pair belongs to an enabled
	 * message; pending inserts and other classes give false.
	 */
	synchronized boolean isMensagemNaFila(Class classeMsg, String chave) {
		//verifica se eh uma msg identificada:
		if (!MensagemIdentificada.class.isAssignableFrom(classeMsg)) {
			return false;
		}
		return (cacheChaveIdMsgIdent.get(classeMsg.getName()+':'+chave)) != null;
	}

	/**
	 * Renames the queue directory under dirBase and, only if that succeeds, updates the name,
	 * directory and control file reference; caches and IDs are kept since the file names inside do
	 * not change. A blank name throws COM117 and a failed rename COM069.
	 */
	synchronized boolean renomearFila(String novoNome) throws ExcecaoParametroInvalido, ExcecaoErroAcessoFila {
		final String msgDebug = logSrc + "::renomearFila() -> ";
		//validar novo nome:
		if (novoNome == null || (novoNome = novoNome.trim()).equals("")) {
			Logger.println(msgDebug + "nome invalido para fila: '" + novoNome + "'");
			throw new ExcecaoParametroInvalido("COM117");
		}
		final String novoDirFila = dirBase + novoNome + File.separator;
		final File novoDir = new File(novoDirFila);
		final File velhoDir = new File(dirFila);
		boolean ok = false;
		try { ok = FileUtil.renameFileTimeout(velhoDir, novoDir, 2000); } catch (Exception e) { Logger.println(e); }
		if (!ok) {
			Logger.println(msgDebug + "erro renomeando fila '" + getNomeFila() + "' para '" + novoNome + "' em '" + dirBase + "'");
			throw new ExcecaoErroAcessoFila("COM069");
		}
		Logger.println(msgDebug + "fila '" + getNomeFila() + "' renomeada para '" + novoNome + "' em '" + dirBase + "'");
		setNomeFila(novoNome);
		dirFila = novoDirFila;
		arqControle = new File(dirFila + NOME_ARQ_CTRL);
		return true;
	}
}
