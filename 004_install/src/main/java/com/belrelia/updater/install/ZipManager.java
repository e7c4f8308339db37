package com.belrelia.updater.install;

import com.belrelia.updater.ApplicationUpdaterService;
import com.belrelia.updater.UpdaterConfiguration;
import com.belrelia.updater.api.UpdaterException;
import com.belrelia.updater.database.DatabaseException;
import com.belrelia.updater.descriptor.UpdateDescriptor;
import com.belrelia.updater.filetypes.PropertyManager;
import com.belrelia.updater.install.executors.ShellBDException;
import com.belrelia.updater.install.executors.ShellBDRunner;
import com.belrelia.updater.install.executors.ShellScriptRunner;
import com.belrelia.updater.oracle.DatabaseObjectValidator;
import com.belrelia.updater.oracle.ObjectBackup;
import com.belrelia.updater.util.FileNameComparator;
import com.belrelia.updater.util.UpdaterUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipManager {
	
	protected static final Logger logger = LoggerFactory.getLogger(ZipManager.class);
	/**
	 * 1024 * 4096 = 4,194,304 bytes (4 MiB), allocated anew on each call of the zip copy methods.
	 */
	private final static int BUFFER_SIZE = (1024 * 4096);
	public static final String DIR_RESOURCES = "resources/";
	public static final String DIR_FILETYPES = "filetypes/";
	public static final String DIR_FILETYPES_OTHER_OVERWRITE = DIR_FILETYPES + "other/overwrite/";
	public static final String DIR_FILETYPES_PROPERTIES_UPDATE_KEY = DIR_FILETYPES + "properties/update-key/";
	public static final String DIR_FILETYPES_PROPERTIES_DELETE_KEY = DIR_FILETYPES + "properties/delete-key/";
	public static final String DIR_FILETYPES_CLASSES_DESCRIPTOR_DEFINED = DIR_FILETYPES + "class/descriptor-defined/";	
	public static final String DIR_BAT = DIR_FILETYPES + "bat/";	
	public static final String DIR_BD = DIR_FILETYPES + "bd/";
	/**
	 * Relative to the bd directory of the work directory.
	 */
	public static final String DIR_BD_BKP = "bkp/";
	
	/**
	 * Extrai os arquivos do diretório 'filetypes' direto para o diretório raíz
	 * instalado. Todo conteúdo lido será sobrescrito.
	 *  
	 * @param packagePath
	 *            Caminho do pacote zip.
	 * @param rootPath
	 *            Caminho raíz da instalação da aplicação.
	 * @throws java.util.zip.ZipException 
	 * @throws UpdaterException 
	 */	
	public static void extract(final File packagePath, final File rootPath, final UpdateDescriptor updateDescriptor, final boolean ignoreCopyError) throws ZipException, UpdaterException {
		ZipFile packageZipFile = null;
		File dirParaDelecao = null;
		try {			

			packageZipFile = new ZipFile(packagePath);
			ClassesHandler classHandler = null;
			HashMap<String, ZipEntry> listZipEntries = null;

			//Criando o diretorio temp
			String relativeElementName = packageZipFile.getName().substring(packageZipFile.getName().lastIndexOf(File.separator)); 
			File newPath = new File(rootPath, relativeElementName);
			UpdaterUtil.createDirectories(newPath);			
			
			// The whole package is unpacked into the work directory first, because processarBD and
			// processarBat read filetypes/bd and filetypes/bat from disk.
			extractZip(packagePath, newPath, ignoreCopyError);			
			
			dirParaDelecao = new File(newPath.getAbsolutePath());
			
			//Processar arquivos de banco
			processarBD(newPath.getAbsolutePath());
			
			//Processar .bat
			processarBat(newPath.getAbsolutePath());
			
			logger.info("caminho a ser deletado:" + newPath.getAbsolutePath());
			
			// Percorrendo um a um os elementos do pacote e jogando no sistema de arquivos.
			final Enumeration<? extends ZipEntry> e = packageZipFile.entries();
		    while (e.hasMoreElements()) {
		    	final ZipEntry zipEntry = e.nextElement();
		    	final String elementName = zipEntry.getName();		    	
		    	
		    	boolean isDirFiles = isChildElement(DIR_FILETYPES, elementName);
				
		    	if (isDirFiles) {
		    		String classType = getFilesDirType(DIR_FILETYPES, elementName).toLowerCase();

		    		if (classType.equals("other")) {
		    			boolean overwriteFile = isChildElement(DIR_FILETYPES_OTHER_OVERWRITE, elementName);
		    			
						if (overwriteFile) {
							overwriteFiles(DIR_FILETYPES_OTHER_OVERWRITE, elementName, rootPath, packageZipFile, zipEntry, ignoreCopyError);
						}
		    		} else if (classType.equals("properties")) {
		    			boolean isUpdateProperty = isChildElement(DIR_FILETYPES_PROPERTIES_UPDATE_KEY, elementName);
		    			
		    			if (isUpdateProperty) {
		    				updateProperties(DIR_FILETYPES_PROPERTIES_UPDATE_KEY, elementName, packageZipFile, zipEntry, rootPath);	    				
		    			} else {
		    				boolean isDeletePropertyKeys = isChildElement(DIR_FILETYPES_PROPERTIES_DELETE_KEY, elementName);
		    				
		    				if (isDeletePropertyKeys) {
		    					deletePropertiesKeys(DIR_FILETYPES_PROPERTIES_DELETE_KEY, elementName, packageZipFile, zipEntry, rootPath);
		    				}
		    			}
		    		} else if (classType.equals("class")) {
		    			boolean isClassChild = isChildElement(DIR_FILETYPES_CLASSES_DESCRIPTOR_DEFINED, elementName);
		    			
		    			if (isClassChild) {
							// The handler is built only when the first class entry is met.
							if (classHandler == null) {
								listZipEntries  = new HashMap<>();
								classHandler = ClassesHandler.createClassesHandler(rootPath, updateDescriptor.getClasses());
		    				}
		    				
		    				// For an archive target, the entries are only collected here. For a
		    				// directory target, they are copied straight under the handler's path.
		    				if (classHandler.isFile()) {
		    					// Removendo o caminho base de cada arquivo para melhor performance na adicao
		    					if (!zipEntry.isDirectory()) {
		    						// The key is the entry path inside the target archive, e.g.
		    						// "filetypes/class/descriptor-defined/a/B.class" becomes "a/B.class". A
		    						// key already present in the target is replaced.
		    						String entryName = (zipEntry.getName()).substring(DIR_FILETYPES_CLASSES_DESCRIPTOR_DEFINED.length(), zipEntry.getName().length());
		    		    			listZipEntries.put(entryName, zipEntry);
		    					}	    					
		    				} else {
		    					overwriteFiles(DIR_FILETYPES_CLASSES_DESCRIPTOR_DEFINED, elementName, classHandler.getPath(), packageZipFile, zipEntry, ignoreCopyError);
		    				}
		    			}
		    		}
		    	}
			}
		    
		    // Class entries for an archive target are written in one pass, because each rewrite of
		    // the target zip copies all of its existing entries.
		    if ((classHandler != null) && classHandler.isFile()) {
		    	File file = classHandler.getPath();
				logger.info("Criando/sobrescrevendo " + listZipEntries.size() + " entradas no arquivo de destino '" + file.getAbsolutePath() + "'");	
		    	addFilesFromZipToZip(file, packageZipFile, listZipEntries);
		    }		    
		} catch (IOException io) { 
		    throw new UpdaterException("Problemas ao adicionar arquivos ao zip existente!", io);
		} finally {
			// The package is closed first. The work directory is then removed and database objects
			// are validated, whether or not the installation failed.
			UpdaterUtil.close(packageZipFile);
			
			try {			
				String deleteWork = ApplicationUpdaterService.getInstance().getUpdaterConfiguration().getScriptRunnersConfiguration().getDeleteWorkDir();
				
				// Only the exact value "true" enables removal, and any other value keeps the work
				// directory.
				if (dirParaDelecao != null && (deleteWork != null && !deleteWork.isEmpty() && "true".equals(deleteWork))) {
					deleteDirectoryRecursion(Paths.get(dirParaDelecao.getAbsolutePath()));
				}
			
				//Validar objetos de banco de dados pos a instalacao
				DatabaseObjectValidator.validateBDObjects();
			
			} catch (IOException e) {
				logger.error("NAO FOI POSSIVEL APAGAR O DIRETORIO CRIADO: " + dirParaDelecao.getAbsolutePath());
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Extrai os arquivos do zip
	 *
	 * @param zipFile
	 *            a ser descompactado
	 * @param rootPath destino
	 *            Caminho raíz da instalação da aplicação.
	 * @throws UpdaterException
	 */
	public static void extractZip(final File zipFile, final File rootPath, final boolean ignoreCopyError) throws UpdaterException {
		ZipFile packageZipFile = null;
		try {

			packageZipFile = new ZipFile(zipFile);

			// Percorrendo um a um os elementos do pacote e jogando no sistema de arquivos.
			final Enumeration<? extends ZipEntry> e = packageZipFile.entries();
			while (e.hasMoreElements()) {
				final ZipEntry zipEntry = e.nextElement();
				final String elementName = zipEntry.getName();
				// An empty base keeps each entry's full name, so the package tree is reproduced
				// under rootPath. Entries that would land outside it fail in resolveEntryFile.
				overwriteFiles("", elementName, rootPath, packageZipFile, zipEntry, ignoreCopyError);
			}
		} catch (IOException io) {
			throw new UpdaterException("Problemas ao extrair arquivos do zip! Arquivo zipado: '" + zipFile.getAbsolutePath() + "'.", io);
		} finally {
			UpdaterUtil.close(packageZipFile);
		}
	}
	
	/**
	 * Retorna o conteudo do elemento resource do descritor.
	 *  
	 * @param packagePath
	 *            Caminho do pacote zip.
	 * @param resource
	 *            Nome do recurso dentro do diretório 'resources'.
	 * @param updateDescriptor
	 *            Descritor da atualização.
	 * @return Conteudo do arquivo em byte array.
	 * @throws java.util.zip.ZipException 
	 * @throws UpdaterException 
	 */	
	public static byte[] getResource(final File packagePath, final String resource, final UpdateDescriptor updateDescriptor) throws ZipException, UpdaterException {
		ZipFile packageZipFile = null;
		byte[] data = null;
		try {

			packageZipFile = new ZipFile(packagePath);
			ZipEntry zipEntry = packageZipFile.getEntry(DIR_RESOURCES + resource);

			// A missing resource yields null rather than an exception.
			if (zipEntry != null) {
				InputStream  is = packageZipFile.getInputStream(zipEntry);  
				data = getData(is);
			}
		} catch (IOException io) { 
		    throw new UpdaterException("Problemas ao adicionar arquivos ao zip existente!", io);
		} finally {
			UpdaterUtil.close(packageZipFile);
		}
		
		return data;
	}	
	
	/**
	 * Retorna um byte array contendo o elemento do pacote.
	 * 
	 * @param path
	 *            Caminho raiz do pacote zip.
	 * @param elementName
	 *            Nome do elemento. Exemplo "updater-descriptor.properties"
	 * @return byte array contendo os dados.
	 * @throws InvalidPackageException
	 *             Quando ocorrem erros que impedem a leitura do elemento.
	 */
	public static byte[] getPackageData(final File path, final String elementName)
		throws InvalidPackageException {
		ZipFile zipFile = null;
		InputStream in = null;
		byte[] data = null;

		try {
			zipFile = new ZipFile(path);

			// Processando elemento
			ZipEntry zipEntry = zipFile.getEntry(elementName);

			// This exception is caught just below and wrapped again in another
			// InvalidPackageException, as is any other Throwable.
			if (zipEntry == null) {
				throw new InvalidPackageException("Pacote não contém o elemento: '" + elementName + "'!");
			}

			logger.debug("Obtendo dados da entrada '" + zipEntry.getName() + "'.");
			in = zipFile.getInputStream(zipEntry);
			data = getData(in);				
			logger.debug("Dados da entrada '" + zipEntry.getName() + "' obtidos com sucesso.");
		} catch (Throwable th) {				
			throw new InvalidPackageException("Problemas ao ler o elemento '" + elementName + "'! ", th);
		} finally {				
			UpdaterUtil.close(zipFile);
		}
		
		return data;
	}	
	
	/**
	 * Busca os bytes da entrada, dado seu input stream.
	 * 
	 * @param is
	 *            Input stream da entrada.
	 * @return conteúdo da entrada sendo representada por um array de bytes.
	 * @throws java.io.IOException
	 *             Quando ocorrem erros de IO.
	 */
	private static byte[] getData(InputStream is) throws IOException {
		// Reads until end of stream and leaves the stream open. The callers close the enclosing
		// ZipFile.
		byte[] buffer = new byte[1024 * 4];
		int numBytes;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		while ((numBytes = is.read(buffer, 0, buffer.length)) != -1) {
			baos.write(buffer, 0, numBytes);
		}

		return baos.toByteArray();
	}
	
	/**
	 * Adiciona um arquivo a um zip existente.
	 *
	 * @param zipFile
	 *            Arquivo zip de destino.
	 * @param file
	 *            Arquivo a ser adicionado.
	 * @throws java.io.IOException
	 */
	public static void addFileToZip(final File zipFile, final File file) throws UpdaterException, IOException {
		File tempFile = null;
		ZipOutputStream out = null;
		ZipInputStream zis = null;
		InputStream is = null;
		
		try {		
			boolean fileExists = zipFile.exists(); 
			
			if (!fileExists) {
				if (!zipFile.createNewFile()) {
					throw new UpdaterException("Arquivo não existe e não pode ser criado! " + zipFile.getAbsolutePath());
				}
			}
				
			byte[] buffer = new byte[BUFFER_SIZE];
			
			// Arquivo existe, seu conteúdo deverá ser preservado
			if (fileExists) {					
				// Caso as extrações sejam paralelas, o nome precisa ser único. 
		        tempFile = File.createTempFile(zipFile.getName(), null);			         
		        
		        // Apagando o arquivo temporário
		        tempFile.delete();
		         
		        // The original archive is moved aside and rebuilt entry by entry. Only names and
		        // data are copied, with each new ZipEntry built from the name alone.
		        boolean renameOk = zipFile.renameTo(tempFile);    
		        
		        if (!renameOk) {
		            throw new UpdaterException("Não foi possível renomear o arquivo " + zipFile.getAbsolutePath() + " para " + tempFile.getAbsolutePath()); 
		        }
		        
		        zis = new ZipInputStream(new FileInputStream(tempFile));
	            out = new ZipOutputStream(new FileOutputStream(zipFile));
		         
		        int len;			      
				for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
					String name = entry.getName();
					out.putNextEntry(new ZipEntry(name));				         
					
				    // Read from the current archive and write to the new archive
				    while ((len = (zis.read(buffer))) > 0) {
				        out.write(buffer, 0, len);
				    }				         
				}
				
				UpdaterUtil.close(zis);				
		    } else {
				out = new ZipOutputStream(new FileOutputStream(zipFile));
		    }

			// The entry name is the bare file name with no directory. If the archive already holds
			// that name, ZipOutputStream rejects it as a duplicate entry.
			String entryName = file.getName();
			ZipEntry entry = new ZipEntry(entryName);
			is = new FileInputStream(file);
	        out.putNextEntry(entry);			    
	        int len;
		    
			while ((len = is.read(buffer)) > 0) {
		        out.write(buffer, 0, len);
		    }
			
			UpdaterUtil.close(is);
			out.closeEntry();
		} finally {
			UpdaterUtil.close(out, zis, is);
			
			// Arquivo temporário deve ser deletado
			if (tempFile != null) {
				tempFile.delete();
			} 				
		}
	}
	
	/**
	 * Adiciona arquivos de um .zip a outro .zip. Os arquivos adicionados serão
	 * ou substituidos ou adicionados.
	 *
	 * @param zipFile
	 *            Arquivo zip de destino.
	 * @param packageZipFile
	 *            Arquivo zip de origem.
	 * @param filesToBeAdded
	 *            Arquivos a serem adicionados.
	 * @throws java.io.IOException
	 */	
	public static void addFilesFromZipToZip(final File zipFile, final ZipFile packageZipFile, final HashMap<String, ZipEntry> filesToBeAdded) 
			throws UpdaterException, IOException {
		File tempFile = null;
		ZipOutputStream out = null;
		ZipInputStream zis = null;
		InputStream is = null;
				
		try {		
			boolean fileExists = zipFile.exists(); 
			
			if (!fileExists) {
				if (!zipFile.createNewFile()) {
					throw new UpdaterException("Arquivo não existe e não pode ser criado! " + zipFile.getAbsolutePath());
				}
			}
				
			byte[] buffer = new byte[BUFFER_SIZE];
			
			// Arquivo existe, seu conteúdo deverá ser preservado
			if (fileExists) {					
				// Caso as extrações sejam paralelas, o nome precisa ser único. 
		        tempFile = File.createTempFile(zipFile.getName(), null);			         
		        
		        // Apagando o arquivo temporário
		        tempFile.delete();
		         
		        boolean renameOk = zipFile.renameTo(tempFile);    
		        
		        if (!renameOk) {
		            throw new UpdaterException("Não foi possível renomear o arquivo " + zipFile.getAbsolutePath() + " para " + tempFile.getAbsolutePath()); 
		        }
		        
		        zis = new ZipInputStream(new FileInputStream(tempFile));
	            out = new ZipOutputStream(new FileOutputStream(zipFile));
		         
		        int len;			      
				for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
					String name = entry.getName();
					// Entries whose names are keys of filesToBeAdded are dropped here and written
					// anew from the package below, so they are replaced rather than duplicated.
					boolean toBeDeleted = filesToBeAdded.containsKey(name);

					if (!toBeDeleted) {
						out.putNextEntry(new ZipEntry(name));				         
						
					    // Read from the current archive and write to the new archive
					    while ((len = zis.read(buffer)) > 0) {
					        out.write(buffer, 0, len);
					    }
					}
				}
				
				UpdaterUtil.close(zis);				
		    } else {
				out = new ZipOutputStream(new FileOutputStream(zipFile));
		    }
			
			// New entries follow HashMap iteration order, not the order they had in the package.
			Iterator<String> entryNames = filesToBeAdded.keySet().iterator();
	    	while (entryNames.hasNext()) {
	    		String entryName = entryNames.next();
	    		ZipEntry entry = filesToBeAdded.get(entryName);
	    		is = packageZipFile.getInputStream(entry);
		        out.putNextEntry(new ZipEntry(entryName));			    
		        int len;
			    
				while ((len = is.read(buffer)) > 0) {
			        out.write(buffer, 0, len);
			    }
									
				UpdaterUtil.close(is);
				out.closeEntry();
			}
		} finally {
			UpdaterUtil.close(out, zis, is);
			
			// Arquivo temporário deve ser deletado
			if (tempFile != null) {
				tempFile.delete();
			} 				
		}
	}	
	
	/**
	 * Cria um arquivo zip a partir de uma lista de arquivos.
	 *
	 * @param zipFile
	 *            Arquivo zip de destino. Caso exista, será substituído.
	 * @param rootPath
	 *            Diretório raíz. Used to create a path to a file relative to it.
	 * @param files
	 *            Conjunto de arquivos a serem adicionados.
	 * @throws java.io.IOException
	 */	
	public static void createZipFile(final File zipFile, final File rootPath, final Set<File> files) 
			throws UpdaterException, IOException {
		ZipOutputStream out = null;
		ZipInputStream zis = null;
		FileInputStream fis = null;
				
		try {	
			boolean fileExists = zipFile.exists(); 
			
			// Any existing archive is deleted first, so the result holds only the given files. A
			// null or empty set yields an empty archive.
			if (fileExists) {
				if (!zipFile.delete()) {
					throw new UpdaterException("Arquivo já existe e não pode ser deletado para criação de um novo! " + zipFile.getAbsolutePath());
				}
			}

			if (!zipFile.createNewFile()) {
				throw new UpdaterException("Arquivo não existe e não pode ser criado! " + zipFile.getAbsolutePath());
			}
				
			byte[] buffer = new byte[BUFFER_SIZE]; 
			out = new ZipOutputStream(new FileOutputStream(zipFile));
			
	    	if (files != null) {
		    	Iterator<File> entries = files.iterator();
		    	while (entries.hasNext()) {
		    		File entry = entries.next();
		    		// Each file is canonicalized before being made relative to rootPath, and that
		    		// relative path becomes the entry name.
		    		File file = entry.getCanonicalFile();
		    		File relativize = UpdaterUtil.relativize(rootPath, file); 
		    		
		    		out.putNextEntry(new ZipEntry(relativize.getPath()));			    
		    		fis = new FileInputStream(file); 

		    		int len;
		    		while ((len = fis.read(buffer)) > 0) {
		    			out.write(buffer, 0, len);
		    		}						
					UpdaterUtil.close(fis);
					out.closeEntry();
		    	}
	    	}
		} finally {
			UpdaterUtil.close(out, zis, fis);
		}
	}

	/**
	 * Retorna os arquivos que deverão ser backupeados (antes do update).
	 *
	 * @param packagePath
	 *            Caminho do pacote zip.
	 * @param rootPath
	 *            Caminho raíz da instalação da aplicação.
	 * @return Lista de caminhos alvos do backup.
	 * @throws UpdaterException 
	 */	
	public static Set<File> getPathsToBackup(final File packagePath, final File rootPath, final UpdateDescriptor updateDescriptor) throws UpdaterException {
		ZipFile packageZipFile = null;		
		// LinkedHashSet keeps insertion order and drops duplicates. The class archive, when there
		// is one, comes first.
		LinkedHashSet<File> paths = new LinkedHashSet<>();

		ClassesHandler classHandler = ClassesHandler.createClassesHandler(rootPath, updateDescriptor.getClasses());
		
		if (classHandler.isFile()) {
			File classesFilePath = classHandler.getPath();
			
			if (classesFilePath.exists()) {
				paths.add(classesFilePath);
			}
		}

		try {
			packageZipFile = new ZipFile(packagePath);
		    final Enumeration<? extends ZipEntry> e = packageZipFile.entries();
		    
		    while (e.hasMoreElements()) {
		    	final ZipEntry zipEntry = e.nextElement();
		    	final String elementName = zipEntry.getName();
		    	
		    	// Dado que implementação atual não permite atualização
		    	// de diretórios, os mesmos são ignorados.
		    	if (!zipEntry.isDirectory()) {
			    	// O elemento é pego somente se a entrada corresponder a um arquivo existente!
		    		File relativePath = getElementRelativePath(elementName, rootPath, classHandler);

			    	if ((relativePath != null) && relativePath.exists()) {
			    		paths.add(relativePath);
			    	}
		    	}
		    }
		} catch (IOException io) { 
		    throw new UpdaterException("Problemas pegar os nomes do arquivos no zip!", io);
		} finally {
			UpdaterUtil.close(packageZipFile);
		}		
		
	    return paths;
	}
	
	/**
	 * Retorna o caminho relativo de um elemento do pacote de atualização.
	 * 
	 * @param elementName
	 * @param rootPath
	 * @param classesHandler
	 * @return Caminho de destino do elemento, ou <code>null</code> se não for atualizável.
	 */
	private static File getElementRelativePath(final String elementName, final File rootPath, final ClassesHandler classesHandler) {
		File relativePath = null;
		String relativeElement = null;

		if (elementName != null) {
			boolean isClassesSubdir = false;

			// Somente esses diretórios podem ser atualizados
			if (elementName.startsWith(DIR_FILETYPES)) {
				// For example, "filetypes/other/overwrite/conf/app.xml" maps to
				// rootPath/conf/app.xml. Entries outside these subtrees give null.
				if (elementName.startsWith(DIR_FILETYPES_OTHER_OVERWRITE)) {
					relativeElement = elementName.substring(DIR_FILETYPES_OTHER_OVERWRITE.length(), elementName.length());
				} else if (elementName.startsWith(DIR_FILETYPES_PROPERTIES_UPDATE_KEY)) {
					relativeElement = elementName.substring(DIR_FILETYPES_PROPERTIES_UPDATE_KEY.length(), elementName.length());
				} else if (elementName.startsWith(DIR_FILETYPES_PROPERTIES_DELETE_KEY)) {
					relativeElement = elementName.substring(DIR_FILETYPES_PROPERTIES_DELETE_KEY.length(), elementName.length());
				} else if ((classesHandler != null) && (!classesHandler.isFile()) && elementName.startsWith(DIR_FILETYPES_CLASSES_DESCRIPTOR_DEFINED)) {
					relativeElement = elementName.substring(DIR_FILETYPES_CLASSES_DESCRIPTOR_DEFINED.length(), elementName.length());
					isClassesSubdir = true;
				}
			}
			
			if (relativeElement != null) {
				if (isClassesSubdir) {
					relativePath = new File(classesHandler.getPath(), relativeElement);
				} else {   
					relativePath = new File(rootPath, relativeElement);
				}
			}
		}		
		
		return relativePath;
	}
	
	/**
	 * Returns the first path segment after baseDir, e.g.
	 * "filetypes/properties/update-key/a.properties" gives "properties". Without a further slash,
	 * the rest of the name is returned.
	 */
	private static String getFilesDirType(final String baseDir, final String elementName) {
		//Pegar a parte relativa do elemento e retirar do baseDir
		String substring = elementName.substring(baseDir.length(), elementName.length());

		//Quando começa um filetype, vem junto com ele as sub-pastas
		int index = substring.indexOf('/'); 
		
		if (index > -1) {
			substring = substring.substring(0, index);
		}		
		
		return substring;
	}

	/**
	 * Apaga do .properties de destino as chaves listadas na entrada do pacote.
	 */
	private static void deletePropertiesKeys(final String baseDir, final String elementName, final ZipFile zipFile, final ZipEntry zipEntry, final File rootPath) {
		InputStream is = null;
		
		try {
			// Directory entries are ignored, and a missing target file skips the entry. Any error
			// is logged and the installation goes on.
			if (!zipEntry.isDirectory()) {
				String relativeElementName = elementName.substring(baseDir.length(), elementName.length());
				File destFile = resolveEntryFile(rootPath, relativeElementName);
				
				if (!destFile.exists()) {
					logger.info("Arquivo 'properties' de nome '" + destFile.getAbsolutePath() + "' não existe. Propriedades a serem removidas serão ignoradas!");				
				} else {
					is = zipFile.getInputStream(zipEntry);
					logger.info("Apagando chaves do 'properties' de nome '" + destFile.getAbsolutePath() + "'!");				
					PropertyManager.deleteKeys(is, destFile);
				}
			}						
		} catch (Exception ex) {
			logger.error("Erro ao apagar chaves de 'properties'! Elemento: '" + elementName + "'. Instalação prosseguirá!", ex);
		} finally {
			UpdaterUtil.close(is);
		}
	}
	
	/**
	 * Faz o merge das entradas do diretório .properties aninhado.
	 */
	private static void updateProperties(final String baseDir, final String elementName, final ZipFile zipFile, final ZipEntry zipEntry, final File rootPath) {
		InputStream is = null;
		
		try {
			String relativeElementName = elementName.substring(baseDir.length(), elementName.length());
			File newPath = resolveEntryFile(rootPath, relativeElementName);

			// A directory entry only creates the directory and never merges anything.
			if (zipEntry.isDirectory()) {
				logger.debug("Criando diretório: '" + newPath + "'.");
				UpdaterUtil.createDirectories(newPath);
			} else {
				is = zipFile.getInputStream(zipEntry);
				
				if (!newPath.exists()) {
					logger.info("Arquivo 'properties' de nome '" + newPath.getAbsolutePath() + "' não existe. Ele será criado!");
					// Nesse caso, o arquivo é copiado cru (sem nenhuma 'plena' intenção de merge!)
					UpdaterUtil.copy(is, zipEntry.getSize(), newPath);
				} else {
					logger.info("Efetuando merge de 'properties' de nome '" + newPath.getAbsolutePath() + "'!");
					PropertyManager.mergeProperties(is, newPath);
				}
			}						
		} catch (Exception ex) {
			// Errors are logged and never rethrown, so one bad properties file does not stop the
			// installation.
			logger.error("Erro ao mergear 'properties'! Elemento: '" + elementName + "'. Instalação prosseguirá!", ex);
		} finally {
			UpdaterUtil.close(is);
		}
	}	
	
	/**
	 * Faz a sobrecarga do diretório nos caminho final.
	 * Recebe para ele sempre o caminho base, para que o filho seja recriado e sobrescrito também
	 * 
	 */
	private static void overwriteFiles(final String baseDir, final String name, final File rootPath, final ZipFile zipFile, final ZipEntry zipEntry, final boolean ignoreCopyError) throws UpdaterException {
		InputStream in = null;
		
		try {
			//Pegar a parte relativa do elemento e retirar do baseDir
			String relativeElementName = name.substring(baseDir.length(), name.length());
			//Coloca o path relativo na entrada pra ter a copia
			//Colocar o file relativisado pra nao existir caracter ./ ou ../
			File file = resolveEntryFile(rootPath, relativeElementName);
						
			if (zipEntry.isDirectory()) {
				logger.debug("Criando diretório: '" + file + "'.");
				UpdaterUtil.createDirectories(file);
			} else {
				logger.debug("Criando/sobrescrevendo arquivo: '" + file + "'.");
				
				File parent = file.getParentFile();
		    	// Parents are created here because a file entry may come before, or without, its
		    	// directory entry.
		    	if (parent != null) {
						parent.mkdirs();
				}
				
				in = zipFile.getInputStream(zipEntry);
				//Faz a copia
				long bytes = java.nio.file.Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				logger.debug("Bytes copiados: '" + bytes + "'.");
			}				
		} catch (Exception ex) {
			// With ignoreCopyError, the failure is only logged and the next entry is processed.
			// Otherwise the exception ends the whole extraction.
			if(ignoreCopyError) {
				logger.error("Erro ao criar/sobrescrever conteúdo do pacote! Elemento: '" + name + "'. Instalação prosseguirá!", ex);
			} else {
				throw new UpdaterException(String.format("Falha copiando elemento \"%s\" para diretório final", name), ex);
			}
		} finally {
			UpdaterUtil.close(in);
		}
	}
	
	/**
	 * Resolve o caminho canônico de um elemento do pacote, garantindo que ele
	 * permaneça dentro do diretório de destino.
	 */
	private static File resolveEntryFile(final File rootPath, final String relativeElementName) throws IOException {
		// Both sides are canonical, so ".." segments and symbolic links are resolved before the
		// containment check.
		File base = rootPath.getCanonicalFile();
		File file = new File(rootPath, relativeElementName).getCanonicalFile();
		// Path.startsWith compares whole name components, so a base of /opt/app does not accept
		// /opt/app2/x. An entry such as "../x" canonicalizes outside the base and is rejected with
		// IOException.
		if (!file.toPath().startsWith(base.toPath())) {
			throw new IOException("Elemento fora do diretório de destino: '" + relativeElementName + "'");
		}
		return file;
	}
	
	/**
	 * Faz o processamento de arquivos bat no diretório BATs
	 * 
	 * 
	 */
	private static void processarBat(final String baseDir) {
				
		// Does nothing when the work directory or its filetypes/bat subdirectory is missing.
		Path path = Paths.get(baseDir);
		String strDatDir = path + File.separator + DIR_BAT;
		Path pathDatDir = Paths.get(strDatDir);
		
		//Valida se existe o diretorio base e o diretorio bat
		if (!Files.exists(path, new LinkOption[] { LinkOption.NOFOLLOW_LINKS })
				|| !Files.exists(pathDatDir, new LinkOption[] { LinkOption.NOFOLLOW_LINKS })) {
			
		} else {
			// Every file is run, in the order listFiles returns.
			File[] files = new File(strDatDir).listFiles();

			//Para cada script encontrado no diretorio baseDir/filetypes/bat/
			for (File file : files) {
				logger.info("*******************************************************");
				logger.info("Processando o arquivo:" + file.getName());
				logger.info("*******************************************************");
				// Entries unpacked from the zip carry no run bit; scripts need it to start on Linux.
				file.setExecutable(true);
				ShellScriptRunner.runScript(file.getAbsolutePath());

			}
		}
	}
	
	/**
	 * Faz o processamento de arquivos do diretório BD
	 * 
	 * 
	 */
	private static void processarBD(final String baseDir) throws IOException, UpdaterException {		
		// Does nothing when the work directory or filetypes/bd is missing. A script failure
		// triggers the rollbacks, flags the service and then throws UpdaterException.
		Path path = Paths.get(baseDir);		
		boolean ocorreuProblema = false;
		String strDatDir = path + File.separator + DIR_BD;
		Path pathDatDir = Paths.get(strDatDir);
		
		//Valida se existe o diretorio base e o diretorio bd
		if (!Files.exists(path, new LinkOption[] { LinkOption.NOFOLLOW_LINKS })
				|| !Files.exists(pathDatDir, new LinkOption[] { LinkOption.NOFOLLOW_LINKS })) {
			
		} else {
			File[] files = new File(strDatDir).listFiles();
			
			// Backups go to a bkp subdirectory of the bd directory inside the work directory.
			strDatDir =  strDatDir + DIR_BD_BKP;
			File newPath = new File(strDatDir);
			//Criar o diretorio bkp
			UpdaterUtil.createDirectories(newPath);
			
			List<File> sqlFiles = new ArrayList<File>();
			Map<Integer, File> prcFiles = new HashMap<Integer, File>();
			List<File> rollBackFiles = new ArrayList<File>();
			List<File> execBackFiles = new ArrayList<File>();
			
			
			// Scripts run in the order given by FileNameComparator, so the file name prefix
			// controls execution order.
			Arrays.sort(files, new FileNameComparator());
		    
			//Para cada script encontrado no diretorio baseDir/filetypes/bd/
		    for (File file: files) {		    	
		    	if (file.getName().endsWith(".sql") ||
		    		file.getName().endsWith(".prc") ||
		    		file.getName().endsWith(".fnc") ||
		    		file.getName().endsWith(".pck") ||
		    		file.getName().endsWith(".pkc") ||
		    		file.getName().endsWith(".pkb") ||
		    		file.getName().endsWith(".tpb") ||
		    		file.getName().endsWith(".typ") ||
		    		file.getName().endsWith(".vw")  ||
		    		file.getName().endsWith(".seq")) {
		    		sqlFiles.add(file);
		    	}
		    	
		    	String backupFileName = "";
		    	
		    	if (file.getName().endsWith(".prc") ||
			    	file.getName().endsWith(".fnc") ||
			    	file.getName().endsWith(".pck") ||
			    	file.getName().endsWith(".pkc") ||
			    	file.getName().endsWith(".pkb") ||
			    	file.getName().endsWith(".tpb") ||
			    	file.getName().endsWith(".typ") ) {		    		
			    	// Object scripts are named "<sequence>_<name>.<ext>". For "010_MYPROC.prc",
			    	// indexInicial is 4, indexFinal is 10, nome is "MYPROC" and extensao is "prc".
			    	int indexInicial = file.getName().indexOf("_") + 1;
			    	int indexFinal =  file.getName().toLowerCase().indexOf(".");
			    	String nome = file.getName().substring(indexInicial, indexFinal);
			    	String extensao = file.getName().substring(indexFinal+1);
			    	
			    	try {
						// The current database definition is saved under bd/bkp/ before any script
						// runs, and the returned file becomes a rollback candidate. A failed
						// backup is only printed, and the script still runs without a rollback for
						// it.
						backupFileName = ObjectBackup.createBackupFile(strDatDir, file.getName(), nome, getObjectTypeByExtension(extensao), extensao);						
						rollBackFiles.add(new File(backupFileName));
						
					} catch (DatabaseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (SQLException e) {
						e.printStackTrace();
					}
		    	}	
			   	
				// ".rbk" files shipped in the package are rollback scripts, matched to a sequence
				// by name prefix.
				if (file.getName().endsWith(".rbk")) {		    		
		    		rollBackFiles.add(file);
		    	}
		    }
		    
			logger.info("*******************************************************");
			logger.info("Arquivos de banco (sql) a serem processados");
			logger.info("*******************************************************");
			for(File file : sqlFiles) {
				logger.info(file.getName());
			}
		    
			logger.info("*******************************************************");
			logger.info("Arquivos de rollback a serem processados em caso de erros");
			logger.info("*******************************************************");
			// Sorted and then reversed, so the highest sequence comes first when the list is
			// logged and searched.
			Collections.sort(rollBackFiles, new FileNameComparator());
			Collections.reverse(rollBackFiles);
			for(File file : rollBackFiles) {			
				logger.info(file.getName());
			}		
			
	    	for(File file : sqlFiles) {
	    		logger.info("*******************************************************");
				logger.info("Processando " + file.getName());
				logger.info("*******************************************************");
				// The sequence is everything before the first underscore, e.g. "010" for
				// "010_MYPROC.prc". Without an underscore, the whole file name is used. It links a
				// script to its rollback file by name prefix.
				int index = file.getName().indexOf("_");
				String sequencial = (index > -1) ? file.getName().substring(0, index) : file.getName();
				
		    	try {	
		    		ShellBDRunner.runScript(file.getAbsolutePath());
		    		
		    		// After a script succeeds, the first rollback file whose name starts with its
		    		// sequence is queued, so a later failure can undo it.
		    		for(File rf : rollBackFiles) {
						if(rf.getName().startsWith(sequencial)) {
							execBackFiles.add(rf);
							break;
						}
					}
		    		
				} catch (ShellBDException e ) {
					ocorreuProblema = true;
					
					ApplicationUpdaterService appService = ApplicationUpdaterService.getInstance();
					appService.setHasErrorOracleForms(true);
					
					//Executando o rollback dos arquivos ja processados
					for(File rf : rollBackFiles) {
						if(rf.getName().startsWith(sequencial)) {
							execBackFiles.add(rf);
							break;
						}
					}
					
					// Queued rollbacks run newest first, undoing scripts in the reverse of the
					// order they were applied.
					Collections.reverse(execBackFiles);
					for(File f : execBackFiles) {						
						try {	
				    		ShellBDRunner.runScript(f.getAbsolutePath());
						} catch(ShellBDException e1) {
							logger.error("ERRO AO EXECUTAR ROLLBACK DO ARQUIVO: " + f.getName());
							logger.error(e1.getMessage(),e1);
						}
					}
					// Execution stops at the first failing script, so later scripts never run. The
					// UpdaterException below is thrown after the rollbacks.
					break; //para a execucao de proximos objetos de banco
				}		    	
	    	}
			
		    if (ocorreuProblema) {
		    	throw new UpdaterException("Problemas na execucao de arquivos de banco");		    	
		    }
		}		
	}

	/**
	 * 
	 * @param baseDir
	 *            Base a ser verificada.
	 * @param elementName
	 *            Nome do elemento.
	 * @return <code>true</code> se o elemento fizer parte do diretório base,
	 *         <code>false</code> caso contrário.
	 */
	public static boolean isChildElement(final String baseDir, final String elementName) {
		// True only for names strictly under baseDir. The directory entry itself, e.g.
		// "filetypes/", gives false.
		return ((baseDir != null) && (elementName != null) 
				&& (elementName.startsWith(baseDir))
				&& (!elementName.equals(baseDir)));
	}

	/**
	 * 
	 * @param baseDir
	 *            Base a ser removida do caminho do elemento.
	 * @param elementName
	 *            Elemento a ter seu caminho base alterado. 
	 * @return Caminho do elemento sem o caminho base.
	 */
	public static String removeBaseDirFromPath(final String baseDir, final String elementName) {
		// Cuts after the first occurrence of baseDir anywhere in the name, e.g. base "x/" in
		// "a/x/b" gives "b". If baseDir is absent, indexOf gives -1 and the cut starts at
		// baseDir.length() - 1.
		int index = elementName.indexOf(baseDir);
		index += baseDir.length();
		return elementName.substring(index);
	}
	
	/**
	 * Where class entries go: a single archive at rootPath/toFile (file is true) or a directory
	 * (file is false).
	 */
	static class ClassesHandler {
		private boolean file;
		private File path;
		
		/**
		 * 
		 * @param rootPath
		 *            Caminho raíz.
		 * @param classes
		 *            Elemento do UpdateDescriptor.
		 * @return Handler das classes dentro do zip.
		 */
		public static ClassesHandler createClassesHandler(final File rootPath, final UpdateDescriptor.Classes classes) {
			File path = rootPath;
			boolean file = false; 
		
			if (classes != null) {
				String toFile = classes.getTofile();
				
				// tofile takes precedence over todir. With neither, classes go to rootPath as a
				// directory, and if canonicalization fails the path stays rootPath.
				if ((toFile != null) && (!toFile.trim().isEmpty())) {
					path = new File(rootPath, toFile);
					file = true;
				} else {
					String toDir = classes.getTodir();
					
					if ((toDir != null) && (!toDir.trim().isEmpty())) {
						try {
							path = new File(rootPath, toDir).getCanonicalFile();
						} catch (IOException e) {
							logger.error("Erro ao criar handler de classes!", e);
						}
					}
				}
			}
		
			return new ClassesHandler(file, path);
		}
		
		public ClassesHandler(boolean file, File path) {
			this.file = file;
			this.path = path;			
		}
		
		public boolean isFile() {
			return file;
		}
		public void setFile(boolean file) {
			this.file = file;
		}
		public File getPath() {
			return path;
		}
		public void setPath(File path) {
			this.path = path;
		}
	}
	
	private static void deleteDirectoryRecursion(Path path) throws IOException {
	  // With NOFOLLOW_LINKS, a symbolic link to a directory is deleted as a link and not descended
	  // into.
	  if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
	    try (DirectoryStream<Path> entries = Files.newDirectoryStream(path)) {
	      for (Path entry : entries) {
	        deleteDirectoryRecursion(entry);
	      }
	    }
	  }
	  Files.delete(path);
	}
	
	/**
	 * The match is case-insensitive. "pck" and "pkc" both give PACKAGE, and unknown extensions
	 * give an empty string.
	 */
	private static String getObjectTypeByExtension(String ext) {
		String retorno = "";		
		
		if (ext.toLowerCase().equals("prc")) {
			return "PROCEDURE";
		}
	    if (ext.toLowerCase().equals("fnc")) {
	    	return "FUNCTION";
	    }	    
	    if (ext.toLowerCase().equals("pck") || ext.toLowerCase().equals("pkc")) {
	    	return "PACKAGE";
	    }	    
	    if (ext.toLowerCase().equals("pkb")) {
	    	return "PACKAGE BODY";
	    }
	    if (ext.toLowerCase().equals("tpb")) {
	    	return "TYPE BODY";
	    }
	    if (ext.toLowerCase().equals("typ")) {
	    	return "TYPE";
	    }
	    
	    return retorno;
	}
	
	public static void main(String[] args) throws ShellBDException, IOException, UpdaterException {
		
		ApplicationUpdaterService applicationUpdater = ApplicationUpdaterService.getInstance();
		applicationUpdater.getUpdaterConfiguration();
				
		UpdaterConfiguration configuration = applicationUpdater.getFromFileNew(null);
		
		applicationUpdater.setUpdaterConfiguration(configuration);
		
		processarBD("D:\\workspace\\sample-package-2.2.0.1");
	}
}
