package com.belrelia.updater.config;

public class OracleFormsConfiguration extends Configuration {
	
	/* Chaves de configuração */
	
	/** Usuário da base de dados Oracle. */
	public final static String KEY_USER_BD = "userBD";
	
	/** Url de conexão JDBC */
	public final static String KEY_JDBC_URL= "jdbcurl";
	
	/** Senha da base de dados Oracle. */
	public final static String KEY_PASSWORD_BD = "pwdBD";
	
	/** Diretório para download do módulo para fazer a atualização. */
	public final static String KEY_DOWNLOAD_DIR = "downloadDir";
	
	/** Diretório para a configuração UNDO para recuperação de problemas. */
	public final static String KEY_UNDO_DIR = "undoDir";
	
	/** Diretório de backup para o caso de recuperação de problemas. */
	public final static String KEY_BKP_DIR = "bkpDir";
	
	/** URL para obter uma atualização das informações dos pacotes a ser atualizados. */
	public final static String KEY_URL_GET_NEW_PACKAGE = "getNewPackage";
	
	/** URL para fazer o download do pacote a ser atualizado. */
	public final static String KEY_URL_DOWNLOAD_NEW_PACKAGE = "downloadNewPackage";
	
	/** Chave do arquivo de configuração de conexão externa com o BD Oracle. */
	public final static String KEY_EXTERNAL_CONFIG_FILE = "externalConfigFile";
	
	/* Valores Default. */ 
	
	/** URL de conexão JDBC */
	public final static String DEFAULT_CONNECTION_URL = "jdbc:oracle:thin:@127.0.0.1:1521:XE";
	
	/** Nome do Usuário da base de dados Oracle. */
	public final static String DEFAULT_USER = "system222";
	
	/** Senha da base de dados Oracle. */
	public final static String DEFAULT_PASSWORD = "<password>";
	
	/** Diretório para download do módulo para fazer a atualização. */
	public final static String DEFAULT_DOWNLOAD_DIR = "/tmp/download";

	/** Diretório para a configuração UNDO para recuperação de problemas. */
	public final static String DEFAULT_UNDO_DIR = "/tmp/undo";
	
	/** Diretório de backup para o caso de recuperação de problemas. */
	public final static String DEFAULT_BACKUP_DIR = "/tmp/backup";
	
	/** URL para obter uma atualização das informações dos pacotes a ser atualizados. */
	public final static String DEFAULT_URL_GET_NEW_PACKAGE = DEFAULT_UNDO_DIR;
	
	/** URL para fazer o download do pacote a ser atualizado. */
	public final static String DEFAULT_URL_DOWNLOAD_NEW_PACKAGE = DEFAULT_BACKUP_DIR;
	
	/** URL informando um sucesso ocorrido na atualização. */
	public final static String DEFAULT_URL_COMPLETE_SUCCESS = DEFAULT_UNDO_DIR;
	
	/** URL informando um problema ocorrido na atualização. */
	public final static String DEFAULT_URL_COMPLETE_ERROR = DEFAULT_BACKUP_DIR;
	
	/* Atributos */ 
	
	/** URL de conexão JDBC. */
	private String connectionURL = DEFAULT_CONNECTION_URL;
	
	/** Usuário da base de dados Oracle. */
	private String user = DEFAULT_USER;
	
	/** Senha da base de dados Oracle. */
	private String password = DEFAULT_PASSWORD;
	
	/** Diretório para download do módulo para fazer a atualização. */
	private String downloadDir = DEFAULT_DOWNLOAD_DIR;
	
	/** Diretório para a configuração UNDO para recuperação de problemas. */
	private String undoDir = DEFAULT_UNDO_DIR;
	
	/** Diretório de backup para o caso de recuperação de problemas. */
	private String backupDir = DEFAULT_BACKUP_DIR;
	
	/** URL para obter uma atualização das informações dos pacotes a ser atualizados. */
	private String urlGetNewPackage = DEFAULT_URL_GET_NEW_PACKAGE;
	
	/** URL para fazer o download do pacote a ser atualizado. */
	private String urlDownloadNewPackage = DEFAULT_URL_DOWNLOAD_NEW_PACKAGE;
	
	/** URL informando o sucesso ocorrido na atualização. */
	private String urlCompleteSuccess = DEFAULT_URL_COMPLETE_SUCCESS;
	
	/** URL informando o problema ocorrido na atualização. */
	private String urlCompleteError = DEFAULT_URL_COMPLETE_ERROR;

	public String getConnectionURL() {
		return connectionURL;
	}

	public void setConnectionURL(String connectionURL) {
		this.connectionURL = connectionURL;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDownloadDir() {
		return downloadDir;
	}

	public void setDownloadDir(String downloadDir) {
		this.downloadDir = downloadDir;
	}

	public String getUndoDir() {
		return undoDir;
	}

	public void setUndoDir(String undoDir) {
		this.undoDir = undoDir;
	}

	public String getBackupDir() {
		return backupDir;
	}

	public void setBackupDir(String backupDir) {
		this.backupDir = backupDir;
	}

	public String getUrlGetNewPackage() {
		return urlGetNewPackage;
	}

	public void setUrlGetNewPackage(String urlGetNewPackage) {
		this.urlGetNewPackage = urlGetNewPackage;
	}

	public String getUrlDownloadNewPackage() {
		return urlDownloadNewPackage;
	}

	public void setUrlDownloadNewPackage(String urlDownloadNewPackage) {
		this.urlDownloadNewPackage = urlDownloadNewPackage;
	}

	public String getUrlCompleteSuccess() {
		return urlCompleteSuccess;
	}

	public void setUrlCompleteSuccess(String urlCompleteSuccess) {
		this.urlCompleteSuccess = urlCompleteSuccess;
	}

	public String getUrlCompleteError() {
		return urlCompleteError;
	}

	public void setUrlCompleteError(String urlCompleteError) {
		this.urlCompleteError = urlCompleteError;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("OracleFormsConfiguration [");
		if (connectionURL != null) {
			builder.append("connectionURL=");
			builder.append(connectionURL);
			builder.append(", ");
		}
		if (user != null) {
			builder.append("user=");
			builder.append(user);
			builder.append(", ");
		}
		if (password != null) {
			builder.append("password=");
			builder.append("****");
			builder.append(", ");
		}
		if (downloadDir != null) {
			builder.append("downloadDir=");
			builder.append(downloadDir);
			builder.append(", ");
		}
		if (undoDir != null) {
			builder.append("undoDir=");
			builder.append(undoDir);
			builder.append(", ");
		}
		if (backupDir != null) {
			builder.append("backupDir=");
			builder.append(backupDir);
			builder.append(", ");
		}
		if (urlGetNewPackage != null) {
			builder.append("urlGetNewPackage=");
			builder.append(urlGetNewPackage);
			builder.append(", ");
		}
		if (urlDownloadNewPackage != null) {
			builder.append("urlDownloadNewPackage=");
			builder.append(urlDownloadNewPackage);
			builder.append(", ");
		}
		if (urlCompleteSuccess != null) {
			builder.append("urlCompleteSuccess=");
			builder.append(urlCompleteSuccess);
			builder.append(", ");
		}
		if (urlCompleteError != null) {
			builder.append("urlCompleteError=");
			builder.append(urlCompleteError);
		}
		builder.append("]");
		return builder.toString();
	}
	
}
