/*
 * Keeps a set of on-disk message queues, one per subdirectory of a base directory, and records for
 * each one whether it is being processed, how many processing attempts it has had and when the
 * last attempt began. At construction it scans the base directory, registers non-empty queues and
 * deletes empty ones; later lookups create queues on demand. The filas map is locked for lookups
 * and changes to the set of queues, and each Fila entry is locked for work on its own queue.
 * Callers mark a queue busy with setEmProcessamentoFila, and renaming waits until that flag
 * clears.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoComunicacao;
import com.fensaro.services.communication.exception.ExcecaoObjetoInexistente;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

class AgrupamentoFilasDeMensagens
{
	/**
	 * Per-queue state wrapper whose monitor guards the fields below and serves as the wait/notify
	 * object between setEmProcessamentoFila and renomearFila.
	 */
	private class Fila
	{
		public FilaDeMensagens	fila				= null;
		/**
		 * True while a caller has claimed the queue for processing; it is cleared when the first
		 * message is removed or the queue is cleared.
		 */
		public boolean			emProcessamento		= false;
		/**
		 * Counts the setEmProcessamentoFila(true) calls since the last reset, so a head message
		 * that keeps failing can be detected.
		 */
		public int				numTentativas		= 0;
		/**
		 * Time in milliseconds at which processing was last started; 0 means no attempt is pending
		 * or it was reset.
		 */
		public long				marcadorDeTempo		= 0;

		public Fila( FilaDeMensagens fila, boolean emProcessamento, int numTentativas, long marcadorDeTempo )
		{
			this.fila = fila;
			this.emProcessamento = emProcessamento;
			this.numTentativas = numTentativas;
			this.marcadorDeTempo = marcadorDeTempo;
		}
	}

	// Cached class reference, loaded lazily to obtain the simple class name used in log messages
	private static Class	classeAgrupamentoFilasDeMensagens;

	/**
	 * Computed once during static initialisation; carregarClasse runs only because the cached
	 * Class is still null at that point.
	 */
	private static String	logSrc									= ClassUtil.obterNomeSimplesClasse(classeAgrupamentoFilasDeMensagens == null ? (classeAgrupamentoFilasDeMensagens = carregarClasse("com.fensaro.services.communication.messaging.AgrupamentoFilasDeMensagens"))
																												: classeAgrupamentoFilasDeMensagens);

	/**
	 * Always ends with File.separator, so queue paths are built by plain concatenation such as
	 * dirBase + nomeFila.
	 */
	private String			dirBase									= null;
	/**
	 * Maps a queue name to its Fila entry; lock it before reading or changing the set of queues.
	 */
	private Hashtable		filas									= new Hashtable();
	/**
	 * Directory names, compared case-insensitively after trimming, that estabelecerFilas never
	 * registers as queues; null means nothing is skipped.
	 */
	private String[]		dirIgnorados							= null;

	/**
	 * Rejects a null or blank base with COM073, then normalises it. For example, " /var/q "
	 * becomes "/var/q/". Finally it loads the existing queues.
	 */
	AgrupamentoFilasDeMensagens( String dirBase, String dirIgnorados[] ) throws ExcecaoErroAcessoFila, ExcecaoParametroInvalido
	{
		if (dirBase == null || dirBase.trim().equals(""))
		{
			throw new ExcecaoParametroInvalido("COM073");
		}

		dirBase = dirBase.trim();
		if (!dirBase.endsWith(File.separator))
		{
			dirBase = dirBase + File.separator;
		}

		this.dirBase = dirBase;
		this.dirIgnorados = dirIgnorados;

		estabelecerFilas();
	}

	/**
	 * Creates the base directory if needed and throws COM074 if it still is not a directory. Then
	 * it registers each non-ignored subdirectory as a queue, unless that queue holds no messages,
	 * in which case its directory is deleted.
	 */
	private void estabelecerFilas( ) throws ExcecaoErroAcessoFila
	{
		File f = new File(dirBase);
		f.mkdirs();
		if (!f.exists() || !f.isDirectory())
		{
			throw new ExcecaoErroAcessoFila("COM074");
		}

		synchronized (filas)
		{
			FilaDeMensagens fm;
			String[] arqs = f.list();
			for (int i = 0; i < arqs.length; i++)
			{
				Fila fr = null;
				String atual = arqs[i];
				File d = new File(dirBase + atual);
				// Plain files in the base directory are not queues and are skipped.
				if (!d.isDirectory())
					continue;

				if (dirIgnorados != null)
				{
					boolean ignorar = false;
					for (int j = 0; !ignorar && j < dirIgnorados.length; j++)
					{
						String dirIgnorado = dirIgnorados[j].trim();
						if (ignorar = atual.equalsIgnoreCase(dirIgnorado))
						{
							Logger.println(logSrc + "::estabeleceFilas() -> " + "ignorando o diretorio '" + dirIgnorado + "' de '" + dirBase
									+ "'");
						}
					}

					if (ignorar)
					{
						continue;
					}
				}

				// Any failure opening or checking a queue is swallowed, so that directory is left
				// unregistered and the scan carries on with the next one.
				try
				{
					fm = new FilaDeMensagens(dirBase, atual);
					if (fm.estaVazia())
					{
						removerDiretorio(d.getCanonicalPath());
					}
					else
					{
						fr = new Fila(fm, false, 0, 0);
					}
				}
				catch (Exception ex)
				{
				}

				if (fr != null)
				{
					Logger.println(logSrc + "::estabeleceFilas() -> " + "estabelecida a fila '" + dirBase + fr.fila.getNomeFila() + "'");
					filas.put(fr.fila.getNomeFila(), fr);
				}
			}
		}
	}

	/**
	 * Deletes depth-first: each nested directory is emptied and removed before the directory
	 * itself is deleted. Failed deletes and canonical-path errors are ignored.
	 */
	private void removerDiretorio( String dir )
	{
		File file = new File(dir);
		File[] files = file.listFiles();
		int len = files.length;
		for (int i = 0; i < len; i++)
		{
			if (files[i].isDirectory())
			{
				try
				{
					removerDiretorio(files[i].getCanonicalPath());
				}
				catch (IOException ex)
				{
				}
			}
			else
			{
				files[i].delete();
			}
		}
		file.delete();
	}

	/**
	 * Builds a snapshot, under the map lock, of the names of queues that have messages and are not
	 * claimed for processing. Later changes to the map do not affect the returned enumeration.
	 */
	Enumeration buscarListaFilasDisponiveis( )
	{
		String msgTrace = logSrc + "::buscarListaFilasDisponiveis() -> ";
		Vector v = new Vector();
		synchronized (filas)
		{
			Fila fr;
			for (Enumeration e = filas.elements(); e.hasMoreElements();)
			{
				fr = (Fila) e.nextElement();
				if (!fr.fila.estaVazia() && !fr.emProcessamento)
				{
					try
					{
						v.add(fr.fila.getNomeFila());
					}
					catch (Exception ex1)
					{
						Logger.println(msgTrace + "erro adicionando a fila '" + dirBase + fr.fila.getNomeFila() + "'");
					}
				}
			}
		}
		return v.elements();
	}

	/**
	 * Returns the head message without removing it. If the head is disabled, the queue's timestamp
	 * is zeroed and COM071 is thrown as a missing object.
	 */
	MensagemFila buscarPrimeiraMensagemFila( String nomeFila ) throws ExcecaoErroAcessoFila, ExcecaoObjetoInexistente
	{
		Fila fr = obterFila(nomeFila);
		synchronized (fr)
		{
			Logger.println(logSrc + "::buscarPrimeiraMensagemFila() -> de '" + dirBase + nomeFila + "'");

			try
			{
				return fr.fila.buscarPrimeiraMensagem();
			}
			catch (FilaDeMensagens.ExcecaoMensagemDesabilitada e)
			{
				fr.marcadorDeTempo = 0;
				throw new ExcecaoObjetoInexistente("COM071");
			}
		}
	}

	/**
	 * Like the other accessors, obterFila creates and registers the queue on the fly if it is not
	 * yet known.
	 */
	boolean getEmProcessamentoFila( String nomeFila ) throws ExcecaoErroAcessoFila
	{
		Fila fr = obterFila(nomeFila);
		synchronized (fr)
		{
			Logger.println(logSrc + "::getEmProcessamentoFila() -> " + "fila '" + dirBase + fr.fila.getNomeFila() + "' = "
					+ fr.emProcessamento);
			return fr.emProcessamento;
		}
	}

	long getMarcadorDeTempoFila( String nomeFila ) throws ExcecaoErroAcessoFila
	{
		Fila fr = obterFila(nomeFila);
		synchronized (fr)
		{
			return fr.marcadorDeTempo;
		}
	}

	int getNumTentativasProcessamentoFila( String nomeFila ) throws ExcecaoErroAcessoFila
	{
		Fila fr = obterFila(nomeFila);
		synchronized (fr)
		{
			return fr.numTentativas;
		}
	}

	/**
	 * Returns the id that FilaDeMensagens assigns to the stored message. renomearFila treats an id
	 * greater than 0 as success.
	 */
	long inserirMensagemFila( String nomeFila, Mensagem msg, Servico servico ) throws ExcecaoErroAcessoFila
	{
		Fila fr = obterFila(nomeFila);
		synchronized (fr)
		{
			Logger.println(logSrc + "::inserirMensagemFila() -> inserindo " + "msg '" + msg + "' em '" + dirBase + nomeFila + "'");
			return fr.fila.inserirMensagem(msg, servico);
		}
	}

	/**
	 * Holds the map lock and then each entry lock in turn, so no queue can be added during the
	 * sweep. The processing flags are left as they are.
	 */
	void limparFilas( ) throws ExcecaoErroAcessoFila
	{
		synchronized (filas)
		{
			Logger.println(logSrc + "::limparFilas() -> em '" + dirBase + "')");
			Fila fr;
			for (Enumeration e = filas.elements(); e.hasMoreElements();)
			{
				fr = (Fila) e.nextElement();
				synchronized (fr)
				{
					fr.fila.limparFila();
				}
			}
		}
	}

	/**
	 * Looks the queue up by name, or creates it and stores it under the name the new queue
	 * reports. The error code defaults to COM069 and is replaced by the message of any
	 * communication exception thrown while creating the queue.
	 */
	private Fila obterFila( String nomeFila ) throws ExcecaoErroAcessoFila
	{
		Fila fr = null;
		synchronized (filas)
		{
			fr = (Fila) filas.get(nomeFila);
			if (fr == null)
			{
				FilaDeMensagens fm;
				String codigo = "COM069";
				try
				{
					fm = new FilaDeMensagens(dirBase, nomeFila);
					fr = new Fila(fm, false, 0, 0);
					filas.put(fr.fila.getNomeFila(), fr);
				}
				catch (ExcecaoComunicacao ee)
				{
					fr = null;
					codigo = ee.getMessage();
				}

				if (fr == null)
				{
					Logger.println(logSrc + "::obterFila() -> " + "erro obtendo '" + dirBase + nomeFila + "'");
					throw new ExcecaoErroAcessoFila(codigo);
				}
			}
		}
		return fr;
	}

	/**
	 * Resets the processing state only when removerMensagem reports that the removed message was
	 * the first one, that is, the message being processed.
	 */
	void removerMensagemFila( String nomeFila, long idMsg ) throws ExcecaoErroAcessoFila
	{
		Fila fr = obterFila(nomeFila);
		synchronized (fr)
		{
			Logger.println(logSrc + "::removerMensagemFila() -> " + "removendo msg " + idMsg + " de '" + dirBase + fr.fila.getNomeFila()
					+ "'");
			boolean primeira = fr.fila.removerMensagem(idMsg);
			if (primeira)
			{
				fr.emProcessamento = false;
				fr.numTentativas = 0;
				fr.marcadorDeTempo = 0;
			}
		}
	}

	/**
	 * Clears all messages and resets the processing state, which ends any claim on the queue.
	 */
	void limparFila( String nomeFila ) throws ExcecaoErroAcessoFila
	{
		Fila fr = obterFila(nomeFila);
		synchronized (fr)
		{
			Logger.println(logSrc + "::limparFila() -> '" + dirBase + fr.fila.getNomeFila() + "'");
			fr.fila.limparFila();
			fr.emProcessamento = false;
			fr.numTentativas = 0;
			fr.marcadorDeTempo = 0;
		}
	}

	/**
	 * If the head message is exactly of the given class, it is about to be removed, so the
	 * processing state is reset before the removal. A disabled head only zeroes the timestamp, and
	 * lookup errors are ignored so the removal still runs.
	 */
	void removerMensagensTipoFila( String nomeFila, Class tipo ) throws ExcecaoErroAcessoFila
	{
		Fila fr = obterFila(nomeFila);
		synchronized (fr)
		{
			try
			{
				MensagemFila msg = fr.fila.buscarPrimeiraMensagem();
				if (msg.getClass().getName().equals(tipo.getName()))
				{
					fr.emProcessamento = false;
					fr.marcadorDeTempo = 0;
					fr.numTentativas = 0;
				}
			}
			catch (FilaDeMensagens.ExcecaoMensagemDesabilitada e)
			{
				fr.marcadorDeTempo = 0;
			}
			catch (ExcecaoObjetoInexistente e)
			{
			}
			catch (ExcecaoErroAcessoFila e)
			{
			}

			fr.fila.removerMensagensTipo(tipo);
		}
	}

	/**
	 * Returns false if the queue cannot be obtained, if processing is requested on an empty queue,
	 * or if the queue is already claimed. For example, claiming a fresh queue twice, with a
	 * release in between, leaves numTentativas at 2. A release (proc false) keeps the attempt
	 * count and timestamp.
	 */
	boolean setEmProcessamentoFila( String nomeFila, boolean proc )
	{
		String msgDebug = logSrc + "::setEmProcessamentoFila() -> ";

		Fila fr = null;
		try
		{
			fr = obterFila(nomeFila);
		}
		catch (ExcecaoErroAcessoFila e)
		{
			Logger.println(msgDebug + "erro obtendo fila '" + dirBase + nomeFila + "' p/ definir '" + proc + "'");
			return false;
		}

		synchronized (fr)
		{
			if (fr.fila.estaVazia() && proc)
			{
				Logger.println(msgDebug + "a fila '" + dirBase + nomeFila + "' esta vazia, impossivel coloca-la em processamento!");
				return false;
			}

			if (fr.emProcessamento && proc)
			{
				Logger.println(msgDebug + "a fila '" + dirBase + nomeFila + "' ja esta em processamento!");
				return false;
			}

			Logger.println(msgDebug + "'" + dirBase + fr.fila.getNomeFila() + "', " + proc);

			if (proc)
			{
				fr.numTentativas++;
				fr.marcadorDeTempo = System.currentTimeMillis();
			}

			fr.emProcessamento = proc;

			// Wakes any renomearFila threads waiting for this queue to leave processing.
			fr.notifyAll();
		}
		return true;
	}

	/**
	 * A missing head is ignored, and the state is reset either way, so this call always releases
	 * the claim.
	 */
	void removerPrimeiraMensagemFila( String nomeFila ) throws ExcecaoErroAcessoFila
	{
		Fila fr = obterFila(nomeFila);
		synchronized (fr)
		{
			Logger.println(logSrc + "::removerPrimeiraMensagemFila() -> " + dirBase + fr.fila.getNomeFila() + "'");
			try
			{
				fr.fila.removerPrimeiraMensagem();
			}
			catch (ExcecaoObjetoInexistente ee)
			{
			}

			fr.emProcessamento = false;
			fr.numTentativas = 0;
			fr.marcadorDeTempo = 0;
		}
	}

	void habilitarMensagemFila( String nomeFila, long idMsg ) throws ExcecaoErroAcessoFila
	{
		Fila fr = obterFila(nomeFila);
		synchronized (fr)
		{
			Logger.println(logSrc + "::habilitarMensagemFila() -> " + "habilitando msg " + idMsg + " em '" + dirBase + fr.fila.getNomeFila()
					+ "'");
			fr.fila.habilitarMensagem(idMsg);
		}
	}

	/**
	 * Adds up the message counts of all registered queues under the map lock; it returns 0 when
	 * none are registered.
	 */
	long getQuantidadeMensagens( )
	{
		long qtdMensagens = 0;
		synchronized (filas)
		{
			if (filas != null && filas.size() > 0)
			{
				Fila fila;
				Collection filasMensagens = filas.values();
				Iterator it = filasMensagens.iterator();
				while (it.hasNext())
				{
					fila = (Fila) it.next();
					qtdMensagens += fila.fila.getQuantidadeMensagens();
				}
			}
		}
		return qtdMensagens;
	}

	/**
	 * Any failure to obtain the queue counts as the message not being present. Note that the
	 * lookup may create the queue.
	 */
	boolean isMensagemNaFila( String nomeFila, Class classeMsg, String chave )
	{
		Fila fr = null;
		try
		{
			fr = obterFila(nomeFila);
		}
		catch (Exception ex)
		{
			return false;
		}

		synchronized (fr)
		{
			return fr.fila.isMensagemNaFila(classeMsg, chave);
		}
	}

	/**
	 * Renames a queue, or merges it into the destination when the destination is already
	 * registered. Blank or null names return false, and equal names return true without doing
	 * anything. The source must already be in the map; it is never created here. The map entries
	 * are updated in the finally block only after a successful rename or merge.
	 */
	boolean renomearFila( String nomeOrigem, String nomeDestino ) throws ExcecaoParametroInvalido, ExcecaoErroAcessoFila
	{
		String msgDebug = logSrc + "::renomearFila() -> ";

		// The assignments inside the condition trim both names before they are compared and used
		// below.
		if (nomeOrigem == null || nomeDestino == null || (nomeOrigem = nomeOrigem.trim()).equals("") || (nomeDestino = nomeDestino.trim()).equals(""))
		{
			Logger.println(msgDebug + "nome invalido para fila: '" + dirBase + nomeOrigem + "' / '" + dirBase + nomeDestino + "'");
			return false;
		}

		if (nomeOrigem.equals(nomeDestino))
		{
			return true;
		}

		Logger.println(msgDebug + "renomeando '" + dirBase + nomeOrigem + "' para '" + dirBase + nomeDestino + "'...");

		Fila origem = null;
		Fila destino = null;
		synchronized (filas)
		{
			origem = (Fila) filas.get(nomeOrigem);
			destino = (Fila) filas.get(nomeDestino);
			if (origem == null)
			{
				Logger.println(msgDebug + "fila '" + dirBase + nomeOrigem + "' nao existe...");
				return false;
			}
		}

		boolean renomeada = false;
		try
		{
		synchronized (origem)
		{
			// Waits on the entry monitor until setEmProcessamentoFila releases the queue and calls
			// notifyAll; interruptions are ignored and the wait resumes.
			while (origem.emProcessamento)
			{
				Logger.println(msgDebug + "fila '" + dirBase + nomeOrigem + "' esta em processamento, aguardando...");
				try
				{
					origem.wait();
				}
				catch (Exception ex)
				{
				}
			}

			// With no registered destination, the underlying queue renames itself. The same Fila
			// object is then registered under the new name in the finally block.
			if (destino == null)
			{
				boolean ok = false;
				try
				{
					ok = origem.fila.renomearFila(nomeDestino);
				}
				catch (Exception xx)
				{
					ok = false;
				}

				if (ok)
				{
					Logger.println(msgDebug + "fila '" + dirBase + nomeOrigem + "' renomeada para '" + dirBase + nomeDestino + "'");
				}
				else
				{
					Logger.println(msgDebug + "erro renomeando fila '" + dirBase + nomeOrigem + "' para '" + dirBase + nomeDestino + "'!");
				}
				renomeada = ok;
				return ok;
			}

			// Locks are taken in the order origem then destino while origem stays held, and the
			// destination must also be out of processing before the merge.
			synchronized (destino)
			{
				while (destino.emProcessamento)
				{
					Logger.println(msgDebug + "fila '" + dirBase + nomeDestino + "' esta em processamento, " + "aguardando...");
					try
					{
						destino.wait();
					}
					catch (Exception ex)
					{
					}
				}

				Logger.println(msgDebug + "efetuando merge da fila '" + dirBase + nomeOrigem + "' para a fila '" + dirBase + nomeDestino
						+ "'...");
				// Moves the messages head-first. Each one is inserted into the destination,
				// enabled there, and then removed from the source. A failure to read the head
				// aborts the merge and returns false, which leaves the map unchanged.
				while (!origem.fila.estaVazia())
				{
					MensagemFila mf = null;
					try
					{
						// The queues are accessed directly, since origem and destino are already
						// locked here.
						mf = origem.fila.buscarPrimeiraMensagem();
					}
					catch (Exception ex)
					{
						Logger.println(msgDebug + "erro de merge lendo a primeira msg da fila '" + dirBase + nomeOrigem + "'!");
						return false;
					}

					if (mf != null)
					{
						long idNovo = 0;
						try
						{
							idNovo = destino.fila.inserirMensagem(mf.getMensagem(), mf.getServico());
						}
						catch (Exception exx)
						{
						}

						// An id of 0 means the insert threw; that message is logged as discarded
						// rather than retried.
						if (idNovo > 0)
						{
							destino.fila.habilitarMensagem(idNovo);
						}
						else
						{
							Logger.println(msgDebug + "erro de merge " + "inserindo msg " + mf.getId() + " da fila '" + dirBase + nomeOrigem
									+ "' na fila '" + dirBase + nomeDestino + "'!");
							Logger.println(msgDebug + "msg " + mf.getId() + " foi descartada!");
						}

						// The message is removed even when it was discarded, so the loop always
						// makes progress toward an empty source.
						origem.fila.removerMensagem(mf.getId());
					}
				}
			}

			// Once the source is empty, its directory is deleted. A failure here is only logged
			// and does not undo the merge.
			File d = new File(dirBase + nomeOrigem);
			try
			{
				removerDiretorio(d.getCanonicalPath());
			}
			catch (IOException ex)
			{
				Logger.println(msgDebug + "erro removendo diretorio " + " da fila '" + dirBase + nomeOrigem + "'!");
				Logger.println(ex);
			}

			Logger.println(msgDebug + "fila '" + dirBase + nomeOrigem + "' renomeada para '" + dirBase + nomeDestino + "'");
			renomeada = true;
			return true;
		}
		}
		finally
		{
			// Runs after the queue locks are released. On success the source entry is dropped;
			// after a merge the destination entry is already present, so only a rename
			// re-registers origem.
			if (renomeada)
			{
				synchronized (filas)
				{
					filas.remove(nomeOrigem);
					if (destino == null)
					{
						filas.put(nomeDestino, origem);
					}
				}
			}
		}
	}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, so it can be used in the static
	 * initializer without a checked exception.
	 */
	private static Class carregarClasse( String nomeClasse )
	{
		try
		{
			return Class.forName(nomeClasse);
		}
		catch (ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
