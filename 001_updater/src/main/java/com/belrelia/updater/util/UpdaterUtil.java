package com.belrelia.updater.util;

import com.belrelia.updater.Stoppable;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdaterUtil {

	/**
	 * "ROOT" is the SLF4J root logger name, so these messages follow the root logger's level and
	 * appenders.
	 */
	protected static final Logger logger = LoggerFactory.getLogger("ROOT");
	
	/**
	 * Shared by both getDateFormatted overloads and uses the JVM default time zone.
	 */
	private static final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	
	/** Funcionalidade de auxílio para remover espaços antes e depois de um texto e deixá-lo minúsculo. */
	public static String getTrimLowercase(String value) {

		// A null input gives null back instead of throwing.
		String result = null;
		if (value != null) {

			result = value.trim().toLowerCase();
		}

		return result;
	}
	
	/**Obtém a data em formato 'dd/MM/yyyy HH:mm:ss'.
	 * @param milliseconds Millisegundos desde 1/1/1970
	 * @return String no formato descrito
	 */
	public static String getDateFormatted(long milliseconds) {
		return getDateFormatted(new Date(milliseconds));
	}
	
	/**Obtém a data em formato 'dd/MM/yyyy HH:mm:ss'.
	 * @return String no formato descrito
	 */
	public static String getDateFormatted(Date date) {
		return format.format(date);
	}

	/**
	 * Realiza o fechamento tratado de qualquer recurso que seja 'Closeable' (JDK7) em JAVA com as devidas validações.<br>
	 * Não gera Exception, mas em caso de erro, irá realizar um Log.debug().
	 */
	public static void close(Closeable... resources) {

		if (resources != null) {

			// Each resource is closed on its own, so one that fails to close does not stop the
			// ones after it.
			for (int i = 0; i < resources.length; i++) {

				Closeable resource = resources[i];
				try {
					if (resource != null) {

						resource.close();
						resource = null;
					}
				} catch (Exception e) {

					logger.debug("Não foi possível fechar recurso ('" + resource.getClass().getName() + "'), mas será ignorado! " ,e);
				}
			}
		}
	}

	/**Funcionalidade para realizar os devidos tratamentos para o fechamento de um {@link ResultSet} de JDBC.
	 * Não lança Exception, mas caso ocorra um erro, este método registrará o mesmo através de um 'debug'.
	 */
	public static void close(ResultSet... resourceSet) {
		if (resourceSet != null) {
			for (int i = 0; i < resourceSet.length; i++) {

				ResultSet resource = resourceSet[i];
				try {
					if (resource != null) {
						resource.close();
						resource = null;
					}
				} catch (Exception e) {

					logger.debug("Não foi possível fechar recurso ('" + resource.getClass().getName() + "'), mas será ignorado! " ,e);
				}
			}
		}
	}

	/**Funcionalidade para realizar os devidos tratamentos para o fechamento de um {@link Statement} de JDBC.
	 * Não lança Exception, mas caso ocorra um erro, este método registrará o mesmo através de um 'debug'.
	 */
	public static void close(Statement... resourceSet) {
		if (resourceSet != null) {
			for (int i = 0; i < resourceSet.length; i++) {

				Statement resource = resourceSet[i];
				try {
					if (resource != null) {
						resource.close();
						resource = null;
					}
				} catch (Exception e) {

					logger.debug("Não foi possível fechar recurso ('" + resource.getClass().getName() + "'), mas será ignorado! " ,e);
				}
			}
		}
	}

	/**Funcionalidade para realizar os devidos tratamentos para o fechamento de um {@link Connection} de JDBC.
	 * Não lança Exception, mas caso ocorra um erro, este método registrará o mesmo através de um 'debug'.
	 */
	public static void close(Connection resource) {
		if (resource != null) {
			try {
				
				resource.close();
				resource = null;
			} catch (Exception e) {
				
				logger.debug("Não foi possível fechar recurso ('" + resource.getClass().getName() + "'), mas será ignorado! " ,e);
			}
		}
	}

	/**
	 * Realiza o fechamento tratado de um {@link ZipFile} com as devidas validações.<br>
	 * Não gera Exception, mas em caso de erro, irá realizar um Log.debug().
	 */
	public static void close(ZipFile resource) {

		try {
			if (resource != null) {
				
				resource.close();
				resource = null;
			}
		} catch (Exception e) {

			logger.debug("Não foi possível fechar recurso ('" + resource.getClass().getName() + "'), mas será ignorado! " ,e);
		}
	}

	/**Funcionalidade para realizar os devidos tratamentos para o fechamento de um {@link ResultSet} e um {@link Statement} de JDBC.
	 * Não lança Exception, mas caso ocorra um erro, este método registrará o mesmo através de um 'debug'.
	 */
	public static void close(ResultSet resourceSet, PreparedStatement statement) {
		close(resourceSet);
		close(statement);
	}
	
	/**Funcionalidade para realizar os devidos tratamentos para o fechamento de um {@link ResultSet}, um {@link PreparedStatement} e Connection de JDBC.
	 * Não lança Exception, mas caso ocorra um erro, este método registrará o mesmo através de um 'debug'.
	 */
	public static void close(ResultSet resultSet, PreparedStatement statement, Connection connection) {
		// The result set and statement are closed before the connection that owns them.
		close(resultSet, statement);
		close(connection);
	}
	
	public static void stop(Stoppable...resources) {
		if (resources != null) {

			for (int i = 0; i < resources.length; i++) {

				Stoppable resource = resources[i];
				try {
					if (resource != null) {

						resource.stop();
						resource = null;
					}
				} catch (Exception e) {

					logger.debug("Não foi possível fechar recurso ('" + resource.getClass().getName() + "'), mas será ignorado! " ,e);
				}
			}
		}
	}
	
	/**Indica se um texto não está nulo e se não está vazio.*/
	public static boolean isNotNullOrEmpty(String text) {
		return text != null && !text.trim().isEmpty();
	}
	
	/**Indica se um texto está nulo ou está vazio.*/
	public static boolean isNullOrEmpty(String text) {
		return text == null || text.trim().isEmpty();
	}
	
	/** Indica se um texto é do tipo Inteiro. */
	public static boolean isInteger(String text) {
		
		boolean isInteger = false;
		if (isNotNullOrEmpty(text)) {
			try {
				// The untrimmed text is parsed, so " 5 " gives false even though it passes the
				// emptiness check. Values outside the int range also give false.
				Integer.parseInt(text);
				isInteger = true;
			} catch (NumberFormatException e) { isInteger = false; }
		}
		return isInteger;
	}
	
	/**Permite completar um texto com um caractere até que ele alcance o tamanho necessário.
	 * @param original Texto original a ser completado
	 * @param charCompletation Caractere ser usado para completar
	 * @param size Tamanho esperado após os completamentos
	 * @param completeOnLeft Indica se deve-se completar no início
	 * @return String com o texto completado.
	 */
	public static String fillText(String original, char charCompletation, int size, boolean completeOnLeft) {
		
		if (original != null) {
			// Text already at or above size is returned unchanged, never cut. Example:
			// fillText("7", '0', 3, true) gives "007".
			while (original.length() < size) {
				
				if (completeOnLeft) {
					original = charCompletation + original;
				} else
					original = original + charCompletation;
			}			
		} else
			throw new NullPointerException("Texto a ser completado não pode ser nulo!");
		return original;
	}
	
	/**Cria um diretório e, caso não tenha sucesso, registra um erro no log.
	 * @param fileDirectory {@link File} com o diretório
	 * @throws IOException Caso não seja possível obter o caminho canônico.
	 */
	public static void createDirectories(File fileDirectory) throws IOException {
		mkDirs(fileDirectory, false);
	}
	
	/**Cria o diretório se ele não existir e, caso tenha um arquivo de mesmo nome, ele será apagado se a flag estiver ligada.
	 * @param directory Diretório a ser criado
	 * @param removesIfItsFile Indica se vai remover o arquivo caso exista
	 * @throws IOException Caso não seja possível obter o caminho canônico.
	 */
	public static void mkDirs(File directory, boolean removesIfItsFile) throws IOException {
		
		if (directory != null) {
			
			// Resolves "." and ".." before the existence checks and log messages. This step is
			// what can throw IOException.
			directory = directory.getCanonicalFile();
			boolean mustCreate = true;
			if (directory.exists() && directory.isFile() && removesIfItsFile) {
				logger.debug("Arquivo '" + directory.getAbsolutePath() + "' foi criado externamente e deveria ser um diretório. Apagando-o!");
				
				mustCreate = directory.delete();
			}
			
			if (mustCreate && !directory.exists()) {
				logger.debug("Diretório '" + directory.getAbsolutePath() + "' não existe e será criado!");
				boolean mkDir = directory.mkdirs();
				
				// A failed creation is only logged, so callers must check existence themselves if
				// they need the directory.
				if (!mkDir)
					logger.error("Erro ao criar o diretório '" + directory.getAbsolutePath() + "'!");
			}
		}
	}
	
	/**Método responsável por criar um arquivo com base em um {@link InputStream}.
	 * @param inputStream {@link InputStream} contendo informações
	 * @param size Tamanho a ser lido do {@link InputStream}
	 * @param newFile Novo arquivo a ser criado com o conteúdo do {@link InputStream}
	 * @throws IOException Caso ocorra algum problema de IO
	 */
	public static void copy(InputStream inputStream, long size, File newFile) throws IOException {
		
		if (newFile != null) {

			if (newFile.exists() && !newFile.delete())
				throw new IOException("Não foi possível excluir o arquivo '" + newFile.getAbsolutePath() + "'.");
			
			if (!newFile.createNewFile())
				throw new IOException("Não foi possível criar o arquivo '" + newFile.getAbsolutePath() + "'.");
			
			// The output stream is opened before the try, so it is not closed if wrapping the
			// input fails.
			FileOutputStream fos = new FileOutputStream(newFile);
			
			DataInputStream dis = new DataInputStream(inputStream);	    
			try {
				// The whole content is held in memory at once. readFully throws EOFException if
				// the stream ends before size bytes.
				byte[] data = new byte[(int) size];
			
				dis.readFully(data);
			
				fos.write(data);
				fos.flush();
			} finally {
				// This also closes the caller's inputStream through the wrapper, so the stream
				// cannot be reused after copy.
				close(fos, dis);
			}
		}
	}
	
	/**Função que junta o caminho relativo do programa com o caminho desejado do usuário.
	 */
	public static File getUpdaterRelativePath(String first, String...more) {
		
		// Resolved against the process working directory, not the jar location. Example: ("conf",
		// "a.txt") gives ./conf/a.txt.
		File file = new File(".", first);
		
		if (more != null)
			for (int i = 0; i < more.length; i++) {
				
				file = new File(file, more[i]);
			}
		
		return file;
	}
	
	/**Obtém o caminho relativo de um arquivo completo encontrado a partir de um diretório base.
	 * @param baseDirectoryFile {@link File} do diretório base
	 * @param completeFileDescription {@link File} do arquivo com caminho completo
	 * @return {@link File} relativo ao diretório base, ou o próprio arquivo informado caso não esteja nele
	 * @throws IOException caso ocorra erro de IO
	 */
	public static File relativize(File baseDirectoryFile, File completeFileDescription) throws IOException {
		
		String baseRoot = baseDirectoryFile.getCanonicalPath();
		String fileDesc = completeFileDescription.getCanonicalPath();
		
		File relativeFile = completeFileDescription;
		
		// This is a prefix match on canonical paths, ending at a separator. The result keeps the leading
		// separator: base /opt/app and file /opt/app/lib/x.jar give /lib/x.jar.
		if (fileDesc.equals(baseRoot) || fileDesc.startsWith(baseRoot.endsWith(File.separator) ? baseRoot : baseRoot + File.separator))
			relativeFile = new File(fileDesc.substring(baseRoot.length(), fileDesc.length()));
		
		return relativeFile;
	}
}
