package com.belrelia.updater.network.server;

import com.belrelia.updater.config.NetworkServerConfiguration;
import com.belrelia.updater.util.UpdaterUtil;

import java.io.File;
import java.io.IOException;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.SaltedPasswordEncryptor;
import org.apache.ftpserver.usermanager.impl.BaseUser;

/**
 * Servidor FTP embutido na classe.
 * 
 * <p>O diretório padrão do servidor é a pasta 'downloads',
 * mas pode ser configurado em outro caminho, passando o caminho do parâmetro.</p>
 * 
 * <p>Para fazer o download com o programa WGET, utilizar o comando abaixo:</p>
 * 
 * <code>
 * <pre>wget -P {TARGET_FOLDER} -mnH --cut-dirs={n} --user={FTP_USERNAME} --password={FTP_PASSWORD} ftp://{IP}[:{PORT}]/
 * </pre>
 * </code>
 * 
 * Legendas:
 * <ul>
 * <li>{TARGET_FOLDER}: caminho para a pasta de downloads. Ex.: /opt/loja/pdv/</li>
 * <li>{n}: quantidade de níveis que o caminho do servidor remoto é maior do que o caminho
 * de destino. Ex.: {@code ftp://127.0.0.1/123/} tem o level 1, que é retirado com 
 * {@code --cut-dirs=1}.</li>
 * <li>{FTP_USERNAME} e {FTP_PASSWORD}: credenciais do usuário padrão criado pelo servidor.</li>
 * <li>{IP}: endereço IP acessível do computador que o serviço está rodando.</li>
 * <li>{PORT}: porta do servidor FTP embutido.</li>
 * </ul>
 */
public class EmbeddedFtpServer extends NetworkServer {
	private FtpServer server = null;
	private boolean started = false;
	/**
	 * Defaults to 50 simultaneous logins, the same value the port-only constructor passes. In
	 * start it caps both threads and logins.
	 */
	protected int maxLogins = NetworkServerConfiguration.DEFAULT_MAX_LOGINS;
	
	/**
	 * Cria um servidor FTP.
	 * @param port a porta do servidor.
	 * @param homeDirectory o diretório base para a origem dos arquivos. NULL para usar o diretório padrão através de {@link getDefaultHomeDirectory}.
	 * @see {@link NetworkServer} {@link getDefaultHomeDirectory}
	 */
	public EmbeddedFtpServer(int port, File homeDirectory) {
		super(port, homeDirectory);
	}
	
	/**
	 * O mesmo que {@link EmbeddedFtpServer(int, int)} com no máximo 50 logins.
	 * @param port a porta do servidor FTP.
	 */
	public EmbeddedFtpServer(int port) {
		// Uses the default home directory, which NetworkServer(int) resolves.
		this(port, NetworkServerConfiguration.DEFAULT_MAX_LOGINS);
	}
	
	/**
	 * Cria um servidor FTP usando o diretório base padrão.
	 * @param port a porta do servidor FTP.
	 * @param maxLogins {@link EmbeddedFtpServer#maxLogins}
	 */
	public EmbeddedFtpServer(int port, int maxLogins) {
		super(port);
		this.maxLogins = maxLogins;
	}
	
	/**
	 * O mesmo que {@link EmbeddedFtpServer(int, File)}, mas especificando a quantidade máxima de logins em {@code maxLogins}.
	 * @param port
	 * @param homeDirectory
	 * @param maxLogins {@link EmbeddedFtpServer#maxLogins}
	 */
	public EmbeddedFtpServer(int port, File homeDirectory, int maxLogins) {
		super(port, homeDirectory);
		this.maxLogins = maxLogins;
	}
	
	/**
	 * @inheritDoc
	 */
	@Override
	public void start() {
		// A second start without stop is rejected. started becomes true only after server.start
		// returns, so a start that throws leaves the flag false and can be retried.
		if (started) throw new IllegalStateException("Não se pode iniciar o serviço que já está iniciado [NetworkServer]!");
		FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory factory = new ListenerFactory();
        
        // set the port of the listener
        factory.setPort(port);
        
        // replace the default listener
        serverFactory.addListener("default", factory.createListener());

		this.server = serverFactory.createServer();
		UserManager userManager = createDefaultUser();
        serverFactory.setUserManager(userManager);
        ConnectionConfigFactory fac = new ConnectionConfigFactory();
        // Anonymous access is off, so only users held by the user manager, such as the default
        // user, can log in. Threads and logins share one limit.
        fac.setAnonymousLoginEnabled(false);
        fac.setMaxThreads(this.maxLogins);
        fac.setMaxLogins(this.maxLogins);
        serverFactory.setConnectionConfig(fac.createConnectionConfig());
        try {
			this.server.start();
			started = true;
			File path = UpdaterUtil.getUpdaterRelativePath("downloads");
			logger.info("Servidor FTP iniciado na porta "+port+"! Diretório base: '" +
					path
					.getCanonicalPath()
					+"'. Máximo de logins simultâneos: "+this.maxLogins+".");
		} catch (Exception e) {
			if (!started) {
				logger.error("Não foi possível iniciar o servidor FTP na porta "+port+"!", e);
				return;
			}
			logger.warn("Servidor inicializado com sucesso, mas o caminho do repositório não pode ser exibido.", e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Retorna se o servidor FTP está inicializado.
	 * @return valor lógico.
	 */
	public boolean isStarted() {
		return started;
	}
	
	/**
	 * @inheritDoc
	 */
	@Override
	public void stop() {
		// The flag is cleared even when no server exists. Dropping the reference lets a later
		// start build a new server, and a repeated stop logs nothing.
		started = false;
		if (this.server != null) {
			this.server.stop();
			this.server = null;
			logger.info("Servidor FTP parado!");
		}
	}

	/**
	 * Keeps the default user in ftpusers.properties under the working directory, creating the file
	 * if absent, with salted password hashing. Returns null when creating the file throws. If a
	 * later step fails, the manager is still returned.
	 */
	private UserManager createDefaultUser() {
		UserManager um = null;
        try {
        	PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
        	File file = new File("ftpusers.properties");
        	if (!file.exists()) file.createNewFile();
        	userManagerFactory.setFile(file);
        	userManagerFactory.setPasswordEncryptor(new SaltedPasswordEncryptor());
			um = userManagerFactory.createUserManager();

			BaseUser user = new BaseUser();
			user.setName("updater-default-user");
			user.setPassword("<FTP_PASSWORD>");
			// homeDirectory is never null here, because NetworkServer substitutes the default
			// folder for null.
			user.setHomeDirectory(homeDirectory.getCanonicalPath());
			um.save(user);
		} catch (FtpException e) {
			logger.error("Problemas ao criar/atualizar usuário padrão do FTP!", e);
		} catch (IOException e) {
			logger.error("Problemas ao criar arquivo de usuários do FTP!", e);
		}
        return um;
	}

	/**
	 * Retorna a quantidade máxima de logins simultâneos que essa implementação de FTP aceita.
	 * @return {@code int}.
	 * @see {@link EmbeddedFtpServer#maxLogins}
	 */
	public int getMaxLogins() {
		return maxLogins;
	}

	
}
