/*
 * Lazily created singleton that starts the updater's messaging server. start runs init, which
 * reads the port from the messaging properties file only to log it, then registers the scheduling,
 * status and cancel handlers with the messaging controller. In Oracle Forms startup mode the port
 * is read through a class-loader stream; otherwise it is read from the file on disk. setPort
 * rewrites the port in that file and is refused while started, so it must be called before start;
 * stop clears the flag again.
 */
package com.belrelia.updater.communication.server;

import com.fensaro.services.communication.messaging.ControladorDeMensagens;
import com.fensaro.services.communication.messaging.TratadorDeMensagens;
import com.belrelia.updater.ApplicationUpdaterService;
import com.belrelia.updater.Stoppable;
import com.belrelia.updater.api.UpdaterException;
import com.belrelia.updater.util.StartupMode;
import com.belrelia.updater.util.UpdaterUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommunicationServer implements Stoppable {

	private static CommunicationServer instance = null;

	private ControladorDeMensagens controladorDeMensagens = null;

	/**
	 * Set only after init succeeds. It makes setPort and a second start fail.
	 */
	private boolean started = false;

	protected static final Logger logger = LoggerFactory.getLogger(CommunicationServer.class);
	
	private static final String PROPERTIES_FILE = "MessagingConstants.properties";
	private static final String PORT_KEY = "identServicoLocal";
	
	private CommunicationServer() {
		
	}

	/**
	 * The instance is created on the first call, and later calls return the same object.
	 */
	public static CommunicationServer getInstance() {
		if (instance == null) {
			instance = new CommunicationServer();
		}
		return instance;
	}
	
	/**
	 * The port is not kept in memory; it is written into the properties file. Throws
	 * IllegalStateException while started, and UpdaterException when the file cannot be found or
	 * rewritten.
	 */
	public void setPort(int port) throws UpdaterException {
		if (started) {
			throw new IllegalStateException(
					"Nao se pode mudar a porta do servidor do communication com ele em execução!");
		}
		
		// The port is turned into text by concatenation, so 5000 is stored as "5000".
		boolean portChanged = setMessagingProperties(PORT_KEY, "" + port);
		
		if(! portChanged) {
			throw new UpdaterException("Porta do servidor do communication não pode ser setada!");
		}
		
		logger.info("Porta do servidor de comunicação ('communication') modificada para: " + port + ".");		
	}		
	
	/**
	 * The resource is looked up at the classpath root, where the messaging library reads it.
	 * new File(URI) accepts only file: URIs, so the properties must sit unpacked on disk, not
	 * inside a jar.
	 */
	private File getMessaginPropertiesFile() throws UpdaterException {
		URL url = CommunicationServer.class.getResource("/" + PROPERTIES_FILE);
		
		if (url == null) {
			throw new UpdaterException("Nao foi possivel carregar o arquivo " + PROPERTIES_FILE);
		}
		
		File file = null;
		
		try {
			file = new File(url.toURI());
		} catch (URISyntaxException e) {
			throw new UpdaterException("Nao foi possivel carregar o arquivo " + PROPERTIES_FILE + " de " + url.toString());
		}
		
		if (!file.exists()) {
			throw new UpdaterException(
					"Arquivo de configuração do 'communication' não encontrado! '"
							+ file.getAbsolutePath() + "'");
		}
		
		return file;
	}

	//mudanças para funcionar no Oracle Forms
	private String getMessaginPropertiesFileOracleForms(String KEY) throws UpdaterException {
		CommunicationServer.class.getResource(PROPERTIES_FILE);
				
		InputStream input = null;

		String property = null;
		
		try {
            Properties prop = new Properties();
			
			// Reading through the class loader also works when the file sits inside a jar, unlike
			// getMessaginPropertiesFile. Every failure, including the FileNotFoundException thrown
			// just below, goes to the catch block and is printed, and null is returned.
			input = getClass().getClassLoader().getResourceAsStream(PROPERTIES_FILE);
			
			if (input == null) {
    				logger.error("property file '" + PROPERTIES_FILE
    						+ "' not found in the classpath");
    				throw new FileNotFoundException("property file '" + PROPERTIES_FILE
    						+ "' not found in the classpath");
    		}
			
			// load the properties file from the classpath
			prop.load(input);
			
			// get the property value
			property =  prop.getProperty(KEY);			
			
		} catch (Exception e) {			
			System.out.println("Exception: " + e);
		} finally {
			UpdaterUtil.close(input);
		}
		
		return property;
	}
	
	/**
	 * Returns null when the key is absent or loading fails; the failure is logged. A missing or
	 * unreadable file location raises UpdaterException from getMessaginPropertiesFile instead.
	 */
	private String getMessagingPropertiesValue(String key) throws UpdaterException {
		Properties properties = new Properties();
		File file = getMessaginPropertiesFile();

		String value = null;

		if (file != null) {
			FileInputStream fis = null;
			
			try {
			    fis = new FileInputStream(file);
				properties.load(fis);
				value = properties.getProperty(key);
			} catch (Exception e) {
				logger.error("Erro ao obter os dados do arquivo '"
						+ file.getAbsolutePath() + "'!", e);
			} finally {
				UpdaterUtil.close(fis);
			}
		}
		
		return value;
	}

	/**
	 * The file is loaded, one key is changed and the whole set is stored back. Properties.store
	 * drops any comments the file had and writes a header plus a timestamp line. Returns false
	 * after logging if any step throws.
	 */
	private boolean setMessagingProperties(String key, String value) throws UpdaterException {
		Properties properties = new Properties();
		File file = getMessaginPropertiesFile();		
		boolean success = false;
		
		if (file == null) {
			return success;
		}
		
		{
			FileInputStream fis = null;
			FileOutputStream fos = null;
			
			try {
				fis = new FileInputStream(file);
				properties.load(fis);
				properties.setProperty(key, value);
				
				// The input must be closed before the output stream opens, because
				// FileOutputStream truncates the same file.
				UpdaterUtil.close(fis);
				
				fos = new FileOutputStream(file);
				properties.store(fos, "Configuracao armazenada automaticamente pelo atualizador!");
				
				success = true;
			} catch (Exception e) {
				logger.error("Erro ao salvar os dados no arquivo '" + file.getAbsolutePath() + "'!", e);
			} finally {
				UpdaterUtil.close(fis, fos);
			}
		}

		return success;
	}

	private void init() throws UpdaterException {

		try {
		    // The startup mode picks how the port is read; the port is used only in the log line
		    // below.
		    boolean isOracleForms =  (ApplicationUpdaterService.getInstance().getStartupMode() == StartupMode.ORACLE_FORMS);
			
		    String port = (isOracleForms ? getMessaginPropertiesFileOracleForms(PORT_KEY) : getMessagingPropertiesValue(PORT_KEY) );
			
			controladorDeMensagens = ControladorDeMensagens.getInstanciaControladorDeMensagens();

			ControladorDeMensagens.incluirTratadorDeMensagens(new TratadorDeMensagens[] { 
					new TratadorScheduler(),
					new TratadorUpdateStatus(),
					new TratadorCancelSchedule()
			});
			
			logger.info("Servidor de comunicação ('communication') inicializado na porta "
					+ port + "!");
		} catch (Exception e) {
			// Any failure is wrapped here. Because start sets started only after init returns, the
			// server stays stopped and start can be tried again.
			throw new UpdaterException(
					"Não foi possível adicionar os tratadores para o servidor de comunicação!",
					e);
		}

	}

	public void start() throws UpdaterException {
		if (started) {
			throw new IllegalStateException(
					"Não se pode iniciar o serviço que já está iniciado [CommunicationServer]!");
		}

		init();

		started = true;
	}

	/**
	 * Clears the flag, which allows setPort again, and ends the messaging controller. A later start
	 * runs init again and registers the handlers a second time.
	 */
	@Override
	public void stop() {
		started = false;
		if(controladorDeMensagens != null) {
			controladorDeMensagens.finalizar();
		}
	}
}
