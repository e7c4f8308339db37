package com.belrelia.updater.network.server;

import com.belrelia.updater.Stoppable;
import com.belrelia.updater.util.UpdaterUtil;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serviço de servidor de rede para o download da aplicação
 * ou das atualizações.
 * 
 * @see EmbeddedFtpServer
 *
 */
public abstract class NetworkServer implements Stoppable {
	/**
	 * Porta do servidor. 
	 */
	protected int port;
	
	
	/**
	 * Retorna a porta do servidor.
	 * @return o valor da porta (positiva e diferente de zero).
	 */
	public int getPort() {
		return port;
	}
	
	/**
	 * One logger serves the whole hierarchy, so subclass messages appear under NetworkServer.
	 */
	protected static final Logger logger = LoggerFactory.getLogger(NetworkServer.class);

	protected File homeDirectory = null;

	/**
	 * Cria um servidor de rede.
	 * @param port porta do servidor
	 * @param homeDirectory o diretório base para a origem dos arquivos. NULL para usar o diretório padrão através de {@link getDefaultHomeDirectory}.
	 * @see {@link NetworkServer} {@link getDefaultHomeDirectory}
	 */
	public NetworkServer(int port, File homeDirectory) {
		// A null directory becomes the default folder before the port is checked, so that folder
		// may be created even when the constructor then throws.
		if (homeDirectory == null)
			homeDirectory = getDefaultHomeDirectory();
		// Rejects zero and negative ports. No upper bound is checked here.
		if (port < 1) throw new IllegalArgumentException("Porta do servidor de rede inválida! "+port);
		this.port = port;
		this.homeDirectory = homeDirectory;
		//Cria o diretório base.
		try {
			// A failure to create the directory is only logged, and the server is still built.
			UpdaterUtil.createDirectories(this.homeDirectory);
		} catch (IOException e) {
			logger.error("Não foi possível criar o diretório "+homeDirectory, e);
		}
	}
	
	/**
	 * Chama {@link NetworkServer(int, File)} com o diretório padrão de arquivos.
	 * @param port
	 * @see {@link NetworkServer(int, File)}
	 */
	public NetworkServer(int port) {
		this(port, getDefaultHomeDirectory());
	}
	
	/**
	 * The path is relative to the updater. The folder is created up front, a failure is logged at
	 * debug level only, and the returned path is not made canonical.
	 */
	private static File getDefaultHomeDirectory() {
		File path = UpdaterUtil.getUpdaterRelativePath("downloads");
		try { UpdaterUtil.mkDirs(path.getCanonicalFile(), true); }
		catch (IOException e) {
			logger.debug("Erro ao criar a pasta '"+path.getAbsolutePath()+"'!", e);
		}
		return path;
	}
	
	/**
	 * Inicializa o serviço de rede.
	 */
	public abstract void start();
	
	/**
	 * Para o serviço de rede.
	 */
	@Override
	public abstract void stop();
}
