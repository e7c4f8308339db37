/*
 * Builds UpdaterConfiguration objects from startup arguments and from properties sources.
 * getFromCommandLine turns flags into disabled services, ports and a protocol, while
 * isInstallAndExit and isOracleForms inspect the raw argument array for flags that select a
 * special start mode. getFromFile reads the classpath resource through the File that
 * getPropertiesFile resolves. getFromFileNew layers several sources: a caller-supplied Properties
 * over the classpath resource, then a file in the working directory, then a set of short keys from
 * the caller's Properties. getPropsExternalFile loads such a Properties from any path. Each
 * builder starts from a fresh UpdaterConfiguration, so values not found in any source keep the
 * defaults that class sets.
 */
package com.belrelia.updater;

import com.belrelia.updater.util.UpdaterUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configurações internas do atualizador.
 */
class ConfigurationLoader {

    /**
     * Resource at the classpath root; getPropertiesFile prefixes "/" because Class.getResource
     * treats unprefixed names as package-relative, while getFromFileNew omits it because
     * ClassLoader.getResourceAsStream takes names without a leading slash.
     */
    private static final String PROPERTIES_FILE = "application-updater.properties";
   	/**
   	 * Resolved against the process working directory rather than the classpath, and read only by
   	 * the second block of getFromFileNew.
   	 */
   	private static final String EXTERNAL_PROPERTIES_FILE = "./application-updater.properties";
    
    /**
     * Para log.
     */
    protected static final Logger logger = LoggerFactory.getLogger(ConfigurationLoader.class);

    /**
     * Lê as variaveis de inicializacao do programa informadas como parâmetro ao mesmo.
     *
     * @param commandLineArguments linha de comando com os parâmetros de inicialização do atualizador informados pelo usuário.
     *
     * @return configurações das threads do atualizador.
     *
     * @throws IllegalArgumentException caso algum dos parâmetros seja inválido.
     */
    protected UpdaterConfiguration getFromCommandLine(String[] commandLineArguments){
        // Starts from defaults; each recognised flag changes only the setting it names, and
        // unrecognised arguments are silently skipped.
        UpdaterConfiguration configuration = new UpdaterConfiguration();

        // gerenciando os dados dos parâmetros
        for (int i = 0; i < commandLineArguments.length; i++) {
            String arg = commandLineArguments[i];
            // Null or empty entries are skipped. Flags are compared exactly and case-sensitively,
            // unlike isInstallAndExit and isOracleForms, which trim and ignore case.
            if(UpdaterUtil.isNotNullOrEmpty(arg)) {
                if (arg.equals("-disablehotdeploy")) {
                    configuration.getHotDeployConfiguration().setEnabled(false);
                } else if (arg.equals("-disablenetworkserver")) {
                    configuration.getNetworkServerConfiguration().setEnabled(false);
                } else if (arg.equals("-disablecommunication")) {
                    configuration.getCommunicationConfiguration().setEnabled(false);
                } else if (arg.equals("-disabledownloader")) {
                    configuration.getDownloaderConfiguration().setEnabled(false);
                } else if (arg.equals("-disableinstaller")) {
                    configuration.getInstallerConfiguration().setEnabled(false);
                } else if (arg.equals("-communicationport")) {
                    // The index test comes first so a flag given as the last argument throws this
                    // IllegalArgumentException instead of reading past the array. isInteger is
                    // checked before parseInt so a non-numeric value is reported with this
                    // message.
                    if (i == commandLineArguments.length - 1 || UpdaterUtil.isNullOrEmpty(commandLineArguments[i+1]) || ! UpdaterUtil.isInteger(commandLineArguments[i+1])) {
                        throw new IllegalArgumentException("o parâmetro '-communicationport' deve ser sucedido de uma porta válida!");
                    }

                    int port = Integer.parseInt(commandLineArguments[i+1]);
                    configuration.getCommunicationConfiguration().setPort(port);
                    // Skips the consumed value so it is not examined as a flag. Example:
                    // {"-networkport", "2121", "-disableinstaller"} sets port 2121, then the loop
                    // continues at index 2 and disables the installer.
                    i++;
                } else if (arg.equals("-networkport")) {
                    if (i == commandLineArguments.length - 1 || UpdaterUtil.isNullOrEmpty(commandLineArguments[i+1]) || ! UpdaterUtil.isInteger(commandLineArguments[i+1])) {
                        throw new IllegalArgumentException("o parâmetro '-networkport' deve ser sucedido de uma porta válida!");
                    }

                    int port = Integer.parseInt(commandLineArguments[i+1]);
                    configuration.getNetworkServerConfiguration().setPort(port);
                    i++;
                } else if (arg.equals("-networkprotocol")) {
                    if (i == commandLineArguments.length - 1 || UpdaterUtil.isNullOrEmpty(commandLineArguments[i+1])) {
                        throw new IllegalArgumentException("o parâmetro '-networkprotocol' deve ser sucedido de um protocolo!");
                    }

                    // The value is trimmed and lower-cased before both the check and storage, so "
                    // SFTP " is stored as "sftp".
                    String protocol = commandLineArguments[i+1].trim().toLowerCase();
                    // Only ftp and sftp are accepted here; the file readers store whatever
                    // protocol text they find.
                    if(! protocol.equalsIgnoreCase("ftp") && ! protocol.equalsIgnoreCase("sftp")){
                        throw new IllegalArgumentException("o parâmetro '-networkprotocol' deve ser sucedido de um protocolo válido! Protocolo não implementado: '" + protocol + "'.");
                    }

                    configuration.getNetworkServerConfiguration().setProtocol(protocol);
                    i++;
                } else if (arg.equals("-installandexit")) {
                    // Any occurrence throws, even as the sole argument, so a lone
                    // "-installandexit" has to be detected with isInstallAndExit rather than
                    // passed through this method.
                    throw new IllegalArgumentException("o parâmetro '-installandexit' deve ser utilizado sem qualquer outro parâmetro de inicialização!");
                }
            }
        }

        return configuration;
    }

    /**
     * Obtém as configurações do arquivo properties.
     *
     * @return configurações das threads do atualizador.
     */
    public UpdaterConfiguration getFromFile(){
        // Reads only the network server, connection, directory and log-directory keys; the package
        // URL keys handled by getFromFileNew are not read here.
        UpdaterConfiguration configuration = new UpdaterConfiguration();

        Properties properties = new Properties();
        File file = getPropertiesFile();
        // A null file means the resource was not found or could not be turned into a path, and the
        // defaults are returned unchanged.
        if(file != null){

        	FileInputStream fis = null;
            try {
            	// getPropertiesFile can return a File that does not exist; the constructor then
            	// throws FileNotFoundException, which the catch below logs, and the defaults are
            	// returned.
            	fis = new FileInputStream(file);
                properties.load(fis);

                // STATUS DA THREAD 'NetworkServerThread'
                String serverEnabled = properties.getProperty("updater.network.server.enabled");

                if (serverEnabled != null && ! serverEnabled.isEmpty()){
                    // Only the text "false", in any case, changes anything; "true", "no" or any
                    // other value leaves the enabled flag as UpdaterConfiguration set it.
                    if (serverEnabled.equalsIgnoreCase(Boolean.FALSE.toString())) {
                        configuration.getNetworkServerConfiguration().setEnabled(false);
                    }
                }

                // PORTA DA THREAD 'NetworkServerThread'
                String port = properties.getProperty("updater.network.ftp.port");
                if (UpdaterUtil.isNotNullOrEmpty(port) && UpdaterUtil.isInteger(port)) {
                    int newPort = Integer.parseInt(port);
                    // Zero and negative values are ignored, so "0" or "-21" keep the default port.
                    if (newPort > 0) {
                        configuration.getNetworkServerConfiguration().setPort(newPort);
                    }
                }

                // PROTOCOLO DA THREAD 'NetworkServerThread'
                String protocol = properties.getProperty("updater.network.protocol");

                if (UpdaterUtil.isNotNullOrEmpty(protocol)) {
                    // Stored as written, with no trimming, lower-casing or ftp/sftp check, so
                    // "SFTP" stays upper-case.
                    configuration.getNetworkServerConfiguration().setProtocol(protocol);
                }

                // MAXIMO DE LOGINS PARA CADA CLIENTE DA THREAD 'NetworkServerThread'
                String maxLogins = properties.getProperty("updater.network.ftp.maxLogins");
                if (UpdaterUtil.isInteger(maxLogins)) {
                    int newMaxLogins = Integer.parseInt(maxLogins);
                    // Non-positive counts are ignored and the default stays.
                    if (newMaxLogins > 0) {
                        configuration.getNetworkServerConfiguration().setMaxLogins(newMaxLogins);
                    }
                }
                
             // URL DE CONEXÃO ORACLE
                String urlConexaoOracle = properties.getProperty("updater.oracleforms.url");
                // For the remaining string keys, a missing key or an empty value leaves the
                // default in place.
                if (urlConexaoOracle != null && ! urlConexaoOracle.isEmpty()){
                    configuration.getOracleFormsConfiguration().setConnectionURL(urlConexaoOracle);
                }
                
             // USER ORACLE
                String oracleUser = properties.getProperty("updater.oracleforms.user");
                if (oracleUser != null && ! oracleUser.isEmpty()){
                    configuration.getOracleFormsConfiguration().setUser(oracleUser);
                }
                
             // SENHA ORACLE
                String oraclePassword = properties.getProperty("updater.oracleforms.password");
                if (oraclePassword != null && ! oraclePassword.isEmpty()){
                    configuration.getOracleFormsConfiguration().setPassword(oraclePassword);
                }

                // DIRETORIO DE DOWNLOAD ORACLE
                String oracleDownloadDir = properties.getProperty("updater.oracleforms.dir.download");
                if (oracleDownloadDir != null && ! oracleDownloadDir.isEmpty()){
                    configuration.getOracleFormsConfiguration().setDownloadDir(oracleDownloadDir);
                }
                
                // DIRETORIO PARA UNDO
                String oracleUndoDir = properties.getProperty("updater.oracleforms.dir.undo");
                if (oracleUndoDir != null && ! oracleUndoDir.isEmpty()){
                    configuration.getOracleFormsConfiguration().setUndoDir(oracleUndoDir);
                }
                
             // DIRETORIO PARA BACKUP
                String oracleBackupDir = properties.getProperty("updater.oracleforms.dir.backup");
                if (oracleBackupDir != null && ! oracleBackupDir.isEmpty()){
                    configuration.getOracleFormsConfiguration().setBackupDir(oracleBackupDir);
                }
                
             // DIRETORIO PARA LOG
                String scriptLogDir = properties.getProperty("update.script.runner.dir.log");
                // This key uses the "update." prefix rather than "updater.", and getFromFileNew
                // reads the same spelling.
                if (scriptLogDir != null && ! scriptLogDir.isEmpty()){
                    configuration.getScriptRunnersConfiguration().setLogDir(scriptLogDir);
                }
                

            } catch (Exception e) {
                // Settings applied before the failure stay in the returned configuration, so a
                // parse or read error can yield a partly filled result instead of an exception.
                logger.error("Erro ao obter os dados do arquivo '"+file.getAbsolutePath()+"'!", e);
            }finally {
            	UpdaterUtil.close(fis);
            }
        }

        return configuration;
    }
    
    /**
     * Resolves the classpath resource URL to a File and returns null when the resource is absent
     * or its URL cannot become a file path. For example, a resource inside a jar yields an opaque
     * "jar:" URL, for which the File(URI) constructor throws IllegalArgumentException. A File
     * whose path does not exist is still returned after logging.
     */
    private File getPropertiesFile() {
        File file = null;
        
    	URL url = this.getClass().getResource("/" + PROPERTIES_FILE);
        if(url == null) {
        	logger.error("Não foi possivel carregar o arquivo " + PROPERTIES_FILE + ". Atualizador assumirá as configurações padrão!");
        } else {
        	try {
    			file = new File(url.toURI());
    			if (!file.exists()) {
    				logger.error("Arquivo de configuração do 'FTP Server' não encontrado! '" + file.getAbsolutePath() + "'");
    			}
    		} catch (URISyntaxException | IllegalArgumentException e1) {
    			logger.error("Não foi possivel carregar o arquivo " + PROPERTIES_FILE + " de " + url.toString());
    		}
        }
    	
		return file;
    }

    /**
     * Verifica se o atualizados foi iniciado para atualizar e sair.
     *
     * @param args comandos de inicialização do atualizados. Esse método ignora os demais argumentos. Apenas '-installandexit' é verificado.
     *
     * @return true se o atualizador deve atualizar e sair durante a sua inicialização. Ou false se ele deve continuar.
     */
    protected boolean isInstallAndExit(String[] args){
        // True only when the array has exactly one element equal, after trimming and ignoring
        // case, to "-installandexit". {"-installandexit"} gives true, while {"-installandexit",
        // "-disableinstaller"} gives false.
        boolean installAndExit = false;

        // gerenciando os dados dos parâmetros
        if(args != null && args.length == 1) {
            String param = args[0];

            if (UpdaterUtil.isNotNullOrEmpty(param)) {
                if (param.trim().equalsIgnoreCase("-installandexit")) {
                    installAndExit = true;
                }
            }
        }

        return installAndExit;
    }

	/**
	 * True only when there are at least two arguments and the first is "-oracleforms" after
	 * trimming and ignoring case; {"-oracleforms"} alone gives false, and later arguments are not
	 * examined. getFromCommandLine does not recognise this flag and skips it.
	 */
	protected boolean isOracleForms(String[] args) {
		boolean isOracleForms = false;
        // gerenciando os dados dos parâmetros
        if(args != null && args.length > 1) {
            String param = args[0];
            if (UpdaterUtil.isNotNullOrEmpty(param)) {
                if (param.trim().equalsIgnoreCase("-oracleforms")) {
                    isOracleForms = true;
                }
            }
        }
        return isOracleForms;
	} 
	
	/**
	 * A relative path is resolved against the working directory. Any IOException, including the
	 * FileNotFoundException from opening a missing file, is rethrown as a FileNotFoundException
	 * with a fixed message and without the original cause. A null path makes the File constructor
	 * throw NullPointerException, which is not caught here.
	 */
	public Properties getPropsExternalFile(String filePath) throws FileNotFoundException {
		Properties props = new Properties();
		InputStream inputStream = null;

		try {
			File initialFile = new File(filePath);
			inputStream = new FileInputStream(initialFile);

			if (inputStream != null) {
				props.load(inputStream);
			}
			return props;

		} catch (IOException e) {
			throw new FileNotFoundException("Não foi possivel carregar o arquivo de propriedades externas");
		} finally {
			UpdaterUtil.close(inputStream);
		}
	}

	/**
    * Método responsável por importar as configurações do projeto (arquivo properties).
    * */
	public UpdaterConfiguration getFromFileNew(Properties extProp) {
    	// Final precedence for a key is: short keys in extProp, then the working-directory file,
    	// then the full key in extProp, then the classpath resource, then the defaults. The
    	// enabled flag is an exception because a later source can only disable it: "false" in any
    	// source disables the network server, and "true" later cannot re-enable it.
    	UpdaterConfiguration configuration = new UpdaterConfiguration();
    	Properties properties = new Properties();
        InputStream inputStream = null;

        try {
            inputStream = getClass().getClassLoader().getResourceAsStream(PROPERTIES_FILE);

            if (inputStream == null) {
                // When the classpath file is missing only the keys given in extProp are applied in
                // this block; the others keep their defaults.
                logger.error("property file '" + PROPERTIES_FILE + "' not found in the classpath");
            } else {
                properties.load(inputStream);
            }

            // From here on extProp is non-null. If loading the classpath resource throws first,
            // this line is skipped, so extProp can still be null at the final short-key block.
            extProp = extProp != null ? extProp : new Properties();
            
            // STATUS DA THREAD 'NetworkServerThread'
            String serverEnabled = extProp != null ? extProp.getProperty("updater.network.server.enabled") : null;
            serverEnabled = serverEnabled == null ? properties.getProperty("updater.network.server.enabled") : serverEnabled;

            if (serverEnabled != null && ! serverEnabled.isEmpty()){
                if (serverEnabled.equalsIgnoreCase(Boolean.FALSE.toString())) {
                    configuration.getNetworkServerConfiguration().setEnabled(false);
                }
            }

            // PORTA DA THREAD 'NetworkServerThread'
            String port = extProp != null ? extProp.getProperty("updater.network.ftp.port") : null;
            // A key present in extProp wins even when its value is empty, and the classpath value
            // is then not consulted. Example: an extProp port "" and a classpath port "21" leave
            // the default port, because "" fails isNotNullOrEmpty.
            port = port == null ? properties.getProperty("updater.network.ftp.port") : port;
            if (UpdaterUtil.isNotNullOrEmpty(port) && UpdaterUtil.isInteger(port)) {
                int newPort = Integer.parseInt(port);
                if (newPort > 0) {
                    configuration.getNetworkServerConfiguration().setPort(newPort);
                }
            }

            // PROTOCOLO DA THREAD 'NetworkServerThread'
            String protocol = extProp.getProperty("updater.network.protocol");            
            protocol = protocol == null ? properties.getProperty("updater.network.protocol") : protocol;
            
            if (UpdaterUtil.isNotNullOrEmpty(protocol)) {
                configuration.getNetworkServerConfiguration().setProtocol(protocol);
            }

            // MAXIMO DE LOGINS PARA CADA CLIENTE DA THREAD 'NetworkServerThread'
            String maxLogins = extProp.getProperty("updater.network.ftp.maxLogins");
            maxLogins = maxLogins == null ? properties.getProperty("updater.network.ftp.maxLogins") : maxLogins;
            if (UpdaterUtil.isInteger(maxLogins)) {
                int newMaxLogins = Integer.parseInt(maxLogins);
                if (newMaxLogins > 0) {
                    configuration.getNetworkServerConfiguration().setMaxLogins(newMaxLogins);
                }
            }
            
         // URL DE CONEXÃO ORACLE
            String urlConexaoOracle = extProp.getProperty("updater.oracleforms.url");
            urlConexaoOracle = urlConexaoOracle == null ? properties.getProperty("updater.oracleforms.url") : urlConexaoOracle;
            if (urlConexaoOracle != null && ! urlConexaoOracle.isEmpty()){
                configuration.getOracleFormsConfiguration().setConnectionURL(urlConexaoOracle);
            }
            
         // USER ORACLE
            String oracleUser = extProp.getProperty("updater.oracleforms.user");
            oracleUser = oracleUser == null ? properties.getProperty("updater.oracleforms.user") : oracleUser;
            if (oracleUser != null && ! oracleUser.isEmpty()){
                configuration.getOracleFormsConfiguration().setUser(oracleUser);
            }
            
         // SENHA ORACLE
            String oraclePassword = extProp.getProperty("updater.oracleforms.password");
            oraclePassword = oraclePassword == null ? properties.getProperty("updater.oracleforms.password") : oraclePassword;
            if (oraclePassword != null && ! oraclePassword.isEmpty()){
                configuration.getOracleFormsConfiguration().setPassword(oraclePassword);
            }

            // DIRETORIO DE DOWNLOAD ORACLE
            String oracleDownloadDir = extProp.getProperty("updater.oracleforms.dir.download");
            oracleDownloadDir = oracleDownloadDir == null ? properties.getProperty("updater.oracleforms.dir.download") : oracleDownloadDir;
            if (oracleDownloadDir != null && ! oracleDownloadDir.isEmpty()){
                configuration.getOracleFormsConfiguration().setDownloadDir(oracleDownloadDir);
            }
            
            // DIRETORIO PARA UNDO
            String oracleUndoDir = extProp.getProperty("updater.oracleforms.dir.undo");
            oracleUndoDir = oracleUndoDir == null ? properties.getProperty("updater.oracleforms.dir.undo") : oracleUndoDir;
            if (oracleUndoDir != null && ! oracleUndoDir.isEmpty()){
                configuration.getOracleFormsConfiguration().setUndoDir(oracleUndoDir);
            }
            
         // DIRETORIO PARA BACKUP
            String oracleBackupDir = extProp.getProperty("updater.oracleforms.dir.backup");
            oracleBackupDir = oracleBackupDir == null ? properties.getProperty("updater.oracleforms.dir.backup") : oracleBackupDir;
            if (oracleBackupDir != null && ! oracleBackupDir.isEmpty()){
                configuration.getOracleFormsConfiguration().setBackupDir(oracleBackupDir);
            }
            
         // DIRETORIO PARA LOG
            String scriptLogDir = extProp.getProperty("update.script.runner.dir.log");
            scriptLogDir = scriptLogDir == null ? properties.getProperty("update.script.runner.dir.log") : scriptLogDir;
            if (scriptLogDir != null && ! scriptLogDir.isEmpty()){
                configuration.getScriptRunnersConfiguration().setLogDir(scriptLogDir);
            }
            
            // URL DE VERIFICACÃO DE NOVOS PACOTES
            String urlGetNewPackage = extProp.getProperty("updater.oracleforms.verifyNewPackages");
            // The four package and finalize URL keys are read only in this block; the
            // working-directory file and the short keys never override them.
            urlGetNewPackage = urlGetNewPackage == null ? properties.getProperty("updater.oracleforms.verifyNewPackages") : urlGetNewPackage;
            if (urlGetNewPackage != null && ! urlGetNewPackage.isEmpty()){
                configuration.getOracleFormsConfiguration().setUrlGetNewPackage(urlGetNewPackage);
            }
            
            // URL DE DOWNLOAD DE NOVOS PACOTES
            String urlDownloadNewPackage = extProp.getProperty("updater.oracleforms.downloadNewPackages");
            urlDownloadNewPackage = urlDownloadNewPackage == null ? properties.getProperty("updater.oracleforms.downloadNewPackages") : urlDownloadNewPackage;
            if (urlDownloadNewPackage != null && ! urlDownloadNewPackage.isEmpty()){
                configuration.getOracleFormsConfiguration().setUrlDownloadNewPackage(urlDownloadNewPackage);
            }
            
            // URL DE FINALIZAÇÃO DE EXECUÇÃO COM SUCESSO
            String urlCompleteSuccess = extProp.getProperty("updater.oracleforms.finalizeSuccess");
            urlCompleteSuccess = urlCompleteSuccess == null ? properties.getProperty("updater.oracleforms.finalizeSuccess") : urlCompleteSuccess;
            if (urlCompleteSuccess != null && ! urlCompleteSuccess.isEmpty()){
                configuration.getOracleFormsConfiguration().setUrlCompleteSuccess(urlCompleteSuccess);
            }
            
            // URL DE FINALIZAÇÃO DE EXECUÇÃO COM ERRO
            String urlCompleteError = extProp.getProperty("updater.oracleforms.finalizeError");
            urlCompleteError = urlCompleteError == null ? properties.getProperty("updater.oracleforms.finalizeError") : urlCompleteError;
            if (urlCompleteError != null && ! urlCompleteError.isEmpty()){
                configuration.getOracleFormsConfiguration().setUrlCompleteError(urlCompleteError);
            }

        } catch (Exception e) {
            // The error is printed to standard output and logged, and the values applied before it
            // stay in place. Control then continues to the working-directory block either way.
            System.out.println("Exception: " + e);
            logger.error("Erro ao obter os dados do arquivo '"+PROPERTIES_FILE+"'!", e);
        } finally {
            // inputStream is reassigned in the next block; if opening the external file fails, the
            // variable still refers to this stream when the later finally runs.
            UpdaterUtil.close(inputStream);
        }
        
        // ARQUIVO DE PROPRIEDADES NO DIRETORIO DE EXECUCAO
        try {
			// The external file is loaded into a fresh properties object, so only the keys it
			// holds are applied again below, replacing values set in the block above, extProp's
			// included. Keys it lacks keep the values set above. Example: extProp port 2121,
			// classpath port 21 and an external file without a port give a final port of 2121.
			// When the file is absent, the constructor throws before anything is applied again,
			// and the extProp values stand.
			inputStream = new FileInputStream(EXTERNAL_PROPERTIES_FILE);
			if (inputStream != null) {
				properties = new Properties();
				properties.load(inputStream);
			}
            
            // STATUS DA THREAD 'NetworkServerThread'
            String serverEnabled = properties.getProperty("updater.network.server.enabled");
            if (serverEnabled != null && ! serverEnabled.isEmpty()){
                if (serverEnabled.equalsIgnoreCase(Boolean.FALSE.toString())) {
                    // A "false" here disables the server even if extProp or the classpath resource
                    // left it enabled.
                    configuration.getNetworkServerConfiguration().setEnabled(false);
                }
            }

            // PORTA DA THREAD 'NetworkServerThread'
            String port = properties.getProperty("updater.network.ftp.port");
            if (UpdaterUtil.isNotNullOrEmpty(port) && UpdaterUtil.isInteger(port)) {
                int newPort = Integer.parseInt(port);
                if (newPort > 0) {
                    configuration.getNetworkServerConfiguration().setPort(newPort);
                }
            }

            // PROTOCOLO DA THREAD 'NetworkServerThread'
            String protocol = properties.getProperty("updater.network.protocol");
            // As in the first block, the protocol is stored exactly as written, with no ftp/sftp
            // check.
            if (UpdaterUtil.isNotNullOrEmpty(protocol)) {
                configuration.getNetworkServerConfiguration().setProtocol(protocol);
            }

            // MAXIMO DE LOGINS PARA CADA CLIENTE DA THREAD 'NetworkServerThread'
            String maxLogins = properties.getProperty("updater.network.ftp.maxLogins");
            if (UpdaterUtil.isInteger(maxLogins)) {
                int newMaxLogins = Integer.parseInt(maxLogins);
                if (newMaxLogins > 0) {
                    configuration.getNetworkServerConfiguration().setMaxLogins(newMaxLogins);
                }
            }
            
         // URL DE CONEXÃO ORACLE
            String urlConexaoOracle = properties.getProperty("updater.oracleforms.url");
            if (urlConexaoOracle != null && ! urlConexaoOracle.isEmpty()){
                configuration.getOracleFormsConfiguration().setConnectionURL(urlConexaoOracle);
            }
            
         // USER ORACLE
            String oracleUser = properties.getProperty("updater.oracleforms.user");
            if (oracleUser != null && ! oracleUser.isEmpty()){
                configuration.getOracleFormsConfiguration().setUser(oracleUser);
            }
            
         // SENHA ORACLE
            String oraclePassword = properties.getProperty("updater.oracleforms.password");
            if (oraclePassword != null && ! oraclePassword.isEmpty()){
                configuration.getOracleFormsConfiguration().setPassword(oraclePassword);
            }

            // DIRETORIO DE DOWNLOAD ORACLE
            String oracleDownloadDir = properties.getProperty("updater.oracleforms.dir.download");
            if (oracleDownloadDir != null && ! oracleDownloadDir.isEmpty()){
                configuration.getOracleFormsConfiguration().setDownloadDir(oracleDownloadDir);
            }
            
            // DIRETORIO PARA UNDO
            String oracleUndoDir = properties.getProperty("updater.oracleforms.dir.undo");
            if (oracleUndoDir != null && ! oracleUndoDir.isEmpty()){
                configuration.getOracleFormsConfiguration().setUndoDir(oracleUndoDir);
            }
            
         // DIRETORIO PARA BACKUP
            String oracleBackupDir = properties.getProperty("updater.oracleforms.dir.backup");
            if (oracleBackupDir != null && ! oracleBackupDir.isEmpty()){
                configuration.getOracleFormsConfiguration().setBackupDir(oracleBackupDir);
            }
            
         // DIRETORIO PARA LOG
            String scriptLogDir = properties.getProperty("update.script.runner.dir.log");
            if (scriptLogDir != null && ! scriptLogDir.isEmpty()){
                configuration.getScriptRunnersConfiguration().setLogDir(scriptLogDir);
            }

		} catch (FileNotFoundException e) {
			// A missing working-directory file is an expected case and is reported on standard
			// output only; the values from the first block stand.
			System.out.println("Não foi encontrado arquivo de propriedades externas");
		} catch (Exception e) {
			System.out.println("Exception: " + e);
			logger.error("Erro ao obter os dados do arquivo '" + PROPERTIES_FILE + "'!", e);
		} finally {
			UpdaterUtil.close(inputStream);
		}
        
        
        // This block runs last, so these seven short keys override every earlier source. It uses
        // containsKey, so an empty value is applied too. For example, bkpDir="" sets the backup
        // directory to an empty string, whereas the earlier blocks skip empty values.
        if (extProp != null && !extProp.isEmpty()) {
			if (extProp.containsKey("jdbcurl")) {
				configuration.getOracleFormsConfiguration().setConnectionURL(extProp.getProperty("jdbcurl"));
			}
			if (extProp.containsKey("bkpDir")) {
				configuration.getOracleFormsConfiguration().setBackupDir(extProp.getProperty("bkpDir"));
			}
			if (extProp.containsKey("downloadDir")) {
				configuration.getOracleFormsConfiguration().setDownloadDir(extProp.getProperty("downloadDir"));
			}
			if (extProp.containsKey("logDir")) {
				configuration.getScriptRunnersConfiguration().setLogDir(extProp.getProperty("logDir"));
			}
			if (extProp.containsKey("pwdBD")) {
				configuration.getOracleFormsConfiguration().setPassword(extProp.getProperty("pwdBD"));
			}
			if (extProp.containsKey("undoDir")) {
				configuration.getOracleFormsConfiguration().setUndoDir(extProp.getProperty("undoDir"));
			}
			if (extProp.containsKey("userBD")) {
				configuration.getOracleFormsConfiguration().setUser(extProp.getProperty("userBD"));
			}
		}
        
        // The configuration is returned even when both blocks failed, in which case it holds
        // defaults plus any keys applied before each failure.
        return configuration;
        
    }

}
