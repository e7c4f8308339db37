/*
 * Installs an application update from a chain of downloaded packages. The chain holds the
 * requested version plus each dependency not already covered by the latest installed version. The
 * paths every package touches are backed up once. Each package is then extracted oldest first, its
 * updater hooks and tasks are run, and the package file is moved next to the backup. Any failure
 * before the end restores the backup over the application root. A separate rollback entry point
 * restores a version later, using that backup and the moved package.
 */
package com.belrelia.updater.install;

import com.belrelia.updater.DefaultWorker;
import com.belrelia.updater.FatalException;
import com.belrelia.updater.UpdateManager;
import com.belrelia.updater.api.ApplicationUpdater;
import com.belrelia.updater.api.ApplicationUpdaterContext;
import com.belrelia.updater.api.ApplicationVersion;
import com.belrelia.updater.api.UpdaterException;
import com.belrelia.updater.api.UpdaterTask;
import com.belrelia.updater.api.Version;
import com.belrelia.updater.backup.Backuper;
import com.belrelia.updater.database.Schedule;
import com.belrelia.updater.descriptor.UpdateDescriptor;
import com.belrelia.updater.descriptor.UpdateDescriptorHandler;
import com.belrelia.updater.download.PackageFile;
import com.belrelia.updater.util.UpdaterUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractInstaller extends DefaultWorker<Schedule> {
	
	protected static final Logger 				logger 			= LoggerFactory.getLogger(Installer.class);
	private UpdateManager 						updateManager 	= null;

	protected AbstractInstaller() {

	}

	/**
	 * The singleton is fetched lazily on first use and cached in the field.
	 */
	protected UpdateManager getUpdateManager() {
		if (updateManager == null) {
			updateManager = UpdateManager.getInstance();
		}
		return updateManager;
	}

	/**
	 * The dependency links run from newest to oldest, and inserting at index 0 reverses them:
	 * 3.0→2.0→1.0 becomes [1.0, 2.0, 3.0], the order they must be installed in.
	 */
	private List<PackageFile> convertToOrderedList(PackageFile packageFile) {

		List<PackageFile> list = new ArrayList<PackageFile>();

		PackageFile currentPackageFile = packageFile;
		while (currentPackageFile != null) {
			list.add(0, currentPackageFile);
			currentPackageFile = currentPackageFile.getDependency();
		}
		return list;
	}

	/**
	 * The chain is built from the downloads folder and stops at dependencies the installed version
	 * already covers.
	 */
	public void install(ApplicationVersion applicationVersion) throws UpdaterException {
		// Pega a maior versão instalada para verificar se as dependências continuarão sendo instaladas ou não
		Version latestInstalledVersion = getUpdateManager().getLatestInstalledVersion(applicationVersion);
		PackageFile finalPackageFile = getPackageFile(applicationVersion.getVendor(), applicationVersion.getId(), applicationVersion.getVersion(), latestInstalledVersion);
		install(finalPackageFile);
	}

	/**
	 * The first pass validates the chain and collects backup paths, the backup is taken, and only
	 * then does the second pass change anything.
	 */
	protected void install(PackageFile finalPackageFile) throws UpdaterException {

		if (finalPackageFile == null) {
			throw new NullPointerException("Pacote a ser instalado \u00e9 nulo!");
		}

		List<PackageFile> packageFiles = convertToOrderedList(finalPackageFile);
		String vendor = null;
		String applicationId = null;
		ApplicationUpdater applicationUpdater = null;
		File rootPath = null;
		Set<File> backupPaths = new LinkedHashSet<File>();
		UpdateDescriptor updateDescriptor = null;

		{
			boolean first = true;
			ListIterator<PackageFile> packagesIterator = packageFiles.listIterator();
			while (packagesIterator.hasNext()) {
				PackageFile currentPackageFile = packagesIterator.next();
				File packagePath = currentPackageFile.getPath();
				updateDescriptor = currentPackageFile.getUpdateDescriptor();
				
				// The first, oldest package fixes the vendor, id, updater and root path for the
				// whole chain, and every later package must match its vendor and id.
				if (first) {
					vendor = updateDescriptor.getVendor();
					applicationId = updateDescriptor.getId();
					applicationUpdater = getApplicationUpdater(updateDescriptor);
					logger.info("Obtendo caminho raiz da aplica\u00e7\u00e3o...");
					rootPath = getRootPath(updateDescriptor, applicationUpdater);
					first = false;
				}
				else {
					if (vendor != null && !vendor.equals(updateDescriptor.getVendor())) {
						throw new InvalidPackageException("Lista de aplica\u00e7\u00f5es a ser instalada s\u00e3o de empresas diferentes! '" + vendor + "' / '" + updateDescriptor.getVendor() + "'!");
					}
					if (applicationId != null && !applicationId.equals(updateDescriptor.getId())) {
						throw new InvalidPackageException("Lista de aplica\u00e7\u00f5es a ser instalada s\u00e3o de id's de aplica\u00e7\u00e3o diferentes! '" + applicationId + "' / '" + updateDescriptor.getId() + "'!");
					}
				}
				
				// The LinkedHashSet merges each package's paths in first-seen order and drops
				// duplicates shared between packages.
				Set<File> temp = Backuper.getInstance().getBackupPaths(updateDescriptor, rootPath, packagePath);
				if (temp != null) {
					backupPaths.addAll(temp);
				}
			}
		}
		
		File backupPath = null;
		logger.info("Efetuando o backup da vers\u00e3o...");
		// After the loop, updateDescriptor holds the last package in the list, the requested
		// version, so the backup is filed under that version.
		backupPath = Backuper.getInstance().backup(updateDescriptor, backupPaths, rootPath);

		boolean success = false;
		try {
								
			ListIterator<PackageFile> packagesIterator = packageFiles.listIterator();
			while (packagesIterator.hasNext()) {
	
				PackageFile packageFile = packagesIterator.next();
				File packagePath = packageFile.getPath();
				updateDescriptor = packageFile.getUpdateDescriptor();
	
				// With no updater class, a package is only extracted and moved, and no hooks or
				// tasks run.
				if (applicationUpdater == null) {

					extractPackage(rootPath, packagePath, updateDescriptor, false);
					logger.info("Movendo package para junto do backup: {}", packageFile.getPath().toPath().toAbsolutePath());
					// Moving the package to the backup folder is what lets
					// rollback(ApplicationVersion) later read the root path from it.
					Files.move(packageFile.getPath().toPath(), getInstalledPackagePath(updateDescriptor).toPath(), StandardCopyOption.REPLACE_EXISTING);
				} 
				else {
	
					//
					// Setando o contexto na classe que irá ser atualizada
					//
					applicationUpdater.setContext(new ApplicationUpdaterContext(packagePath, updateDescriptor));
	
					//
					// Executa processo de pré atualização
					//
					logger.info("Executando processo de pr\u00e9-processamento da atualiza\u00e7\u00e3o...");
					// The context is set fresh for each package, so doBefore, the tasks and
					// doAfter see that package's path and descriptor.
					applicationUpdater.doBefore();
					
					//
					// Extraindo o package
					//
					logger.info("Extraindo pacote: '" + packagePath.getCanonicalPath() + "'.");
					extractPackage(rootPath, packagePath, updateDescriptor, false);
	
					//
					// Executando API de atualização
					//
					logger.info("Executando API de atualiza\u00e7\u00e3o da aplica\u00e7\u00e3o...");
					executeTasks(applicationUpdater.getUpdaterTasks());
	
					logger.info("Movendo package para junto do backup: {}", packageFile.getPath().toPath().toAbsolutePath());
					Files.move(packageFile.getPath().toPath(), getInstalledPackagePath(updateDescriptor).toPath(), StandardCopyOption.REPLACE_EXISTING);
	
					//
					// Executa processo de pós atualização
					//
					logger.info("Executando processo de p\u00f3s-processamento da atualiza\u00e7\u00e3o...");
					applicationUpdater.doAfter();
				}
	
			}
			logger.info("Atualiza\u00e7\u00e3o processada com sucesso! " + updateDescriptor);
			success = true;
		}
		catch (UpdaterException e) {
			throw e;
		}
		catch (Throwable th) {
			throw new UpdaterException("Erro ao instalar pacote! ", th);
		} finally {
			if (!success) {
				rollback(backupPath, rootPath);
			}
		}
	}

	/**
	 * The given file becomes the head of the chain. Its declared dependency is resolved from the
	 * downloads folder and must exist there, or getPackageFile throws PackageNotFoundException.
	 */
	public void install(File packagePath) throws UpdaterException {

		UpdateDescriptor updateDescriptor = UpdateDescriptorHandler.validatePackage(packagePath);

		// Pega a maior versão instalada para verificar se as dependências continuarão sendo instaladas ou não
		Version latestInstalledVersion = getUpdateManager().getLatestInstalledVersion(updateDescriptor);

		String dependency = UpdateDescriptorHandler.getPackageDependency(updateDescriptor);

		PackageFile packageFile = new PackageFile();
		packageFile.setPath(packagePath);
		packageFile.setUpdateDescriptor(updateDescriptor);

		if (dependency != null) {
			Version dependencyVersion = new Version(dependency);
			PackageFile dependencyPackages = getPackageFile(updateDescriptor.getVendor(), updateDescriptor.getId(), dependencyVersion, latestInstalledVersion);
			packageFile.setDependency(dependencyPackages);

		}
		install(packageFile);
	}

	/**
	 * Every task is validated before any update runs, so a failed validate changes nothing and
	 * triggers no restore.
	 */
	private void executeTasks(List<UpdaterTask> updaterTasks) throws UpdaterException {
		if (updaterTasks == null || updaterTasks.size() == 0) {
			logger.debug("N\u00e3o h\u00e1 implementa\u00e7\u00e3o de tarefas para a classe de atualiza\u00e7\u00e3o.");
			return;
		}

		UpdaterTask[] tasks = new UpdaterTask[updaterTasks.size()];
		tasks = updaterTasks.toArray(tasks);
		int len = tasks.length;
		//
		// Validando as tarefas
		//
		logger.debug("Validando tarefas. Total: " + len + " tarefas.");
		for (int i = 0; i < tasks.length; i++) {
			UpdaterTask updaterTask = tasks[i];

			StringBuffer description = new StringBuffer("Validando tarefa (" + (i + 1) + "/" + len + "). ");
			if (UpdaterUtil.isNotNullOrEmpty(updaterTask.getDescription())) {
				description.append("Descri\u00e7\u00e3o: '" + updaterTask.getDescription() + "'.");
			}
			logger.info(description.toString());
			updaterTask.validate();
		}

		//
		// Executando as tarefas
		//

		int lastIndex = 0;
		boolean success = false;
		logger.debug("Executando as tarefas. Total: " + len + " tarefas.");
		try {
			for (int i = 0; i < tasks.length; i++) {
				// lastIndex records the task being run when a failure occurs, so the rollback also
				// covers that partly applied task.
				lastIndex = i;
				UpdaterTask updaterTask = tasks[i];
				StringBuffer description = new StringBuffer("Executando tarefa (" + (i + 1) + "/" + len + "). ");
				if (UpdaterUtil.isNotNullOrEmpty(updaterTask.getDescription())) {
					description.append("Descri\u00e7\u00e3o: '" + updaterTask.getDescription() + "'.");
				}
				logger.info(description.toString());
				updaterTask.update();
			}
			success = true;
		}
		catch (UpdaterException e) {
			throw e;
		}
		catch (Exception e) {
			throw new UpdaterException("Erro ao executar tarefas de instala\u00e7\u00e3o!", e);
		}
		finally {
			if (!success) {
				logger.error("Efetuando rollback das a\u00e7\u00f5es!");
				// Tasks are restored newest first down to index 0: with four tasks and index 2
				// failing, restore runs on 2, 1, 0. A failing restore is logged and the rest still
				// run.
				for (int i = lastIndex; i >= 0; i--) {
					UpdaterTask updaterTask = tasks[i];
					StringBuffer description = new StringBuffer("Rollback da tarefa (" + (i + 1) + "/" + len + "). ");
					if (UpdaterUtil.isNotNullOrEmpty(updaterTask.getDescription())) {
						description.append("Descri\u00e7\u00e3o: '" + updaterTask.getDescription() + "'.");
					}
					logger.info(description.toString());
					try {
						updaterTask.restore();
					}
					catch (Exception e) {
						logger.error("Erro executando rollback. Erro ser\u00e1 ignorado na tentativa de efetuar rollback das outras tarefas.", e);
					}
				}
			}
		}
	}

	/**
	 * The named class is loaded by reflection and needs an accessible no-argument constructor.
	 * Each checked reflection failure becomes InvalidPackageException.
	 */
	private ApplicationUpdater getApplicationUpdater(String className) throws InvalidPackageException {

		ApplicationUpdater applicationUpdater = null;
		try {
			Class<?> clazz = Class.forName(className);
			applicationUpdater = (ApplicationUpdater) clazz.newInstance();
		}
		catch (ClassNotFoundException e) {
			throw new InvalidPackageException("Classe referenciada em <updateClass> n\u00e3o foi encontrada: '" + className + "'!", e);
		}
		catch (InstantiationException e) {
			throw new InvalidPackageException("Classe referenciada em <updateClass> n\u00e3o pode ser instanciada! '" + className + "'!", e);
		}
		catch (IllegalAccessException e) {
			throw new InvalidPackageException("Classe referenciada em <updateClass> n\u00e3o pode ser instanciada! '" + className + "'!", e);
		}
		return applicationUpdater;
	}

	/**
	 * The updater's root path takes precedence over the descriptor's. The result must exist and be
	 * a directory, and it is returned in canonical form so later path handling uses one spelling.
	 */
	private File getRootPath(UpdateDescriptor updateDescriptor, ApplicationUpdater applicationUpdater) throws InvalidPackageException {
		File rootPath = null;
		if (applicationUpdater != null) {
			rootPath = applicationUpdater.getRootPath();
		}
		else {
			rootPath = new File(updateDescriptor.getRootPath());
		}

		if (rootPath == null) {
			throw new InvalidPackageException("Diret\u00f3rio raiz da aplica\u00e7\u00e3o n\u00e3o pode ser nulo!");
		}

		if (!rootPath.exists()) {
			throw new InvalidPackageException("Diret\u00f3rio raiz da aplica\u00e7\u00e3o n\u00e3o existe! Caminho: '" + rootPath.getAbsolutePath() + "'!");
		}

		if (rootPath.isFile()) {
			throw new InvalidPackageException("Diret\u00f3rio raiz da aplica\u00e7\u00e3o aponta para um arquivo e n\u00e3o um diret\u00f3rio! Caminho: '" + rootPath.getAbsolutePath() + "'!");
		}

		try {
			return rootPath.getCanonicalFile();
		}
		catch (IOException e) {
			throw new InvalidPackageException("N\u00e3o foi poss\u00edvel pegar o caminho correto do diret\u00f3rio '" + rootPath.getAbsolutePath() + "'");
		}
	}

	/**
	 * This returns null when no updateClass is set, but only if the descriptor gives a rootPath,
	 * and install treats null as plain extraction.
	 */
	private ApplicationUpdater getApplicationUpdater(UpdateDescriptor updateDescriptor) throws InvalidPackageException {

		ApplicationUpdater applicationUpdater = null;
		if (updateDescriptor != null && updateDescriptor.getUpdateClass() != null && !updateDescriptor.getUpdateClass().isEmpty()) {
			applicationUpdater = getApplicationUpdater(updateDescriptor.getUpdateClass());
		}
		else if (UpdaterUtil.isNullOrEmpty(updateDescriptor.getRootPath())) {
			throw new InvalidPackageException("Pacote inv\u00e1lido! Ele n\u00e3o possui uma classe setada em <updateClass> e n\u00e3o possui a <rootPath>!");
		}
		return applicationUpdater;
	}

	/**
	 * Both calls in this class pass false for ignoreCopyError. Executables run only after
	 * extraction, because they are resolved inside the extracted root.
	 */
	private void extractPackage(File rootPath, File packagePath, UpdateDescriptor updateDescriptor, boolean ignoreCopyError) throws UpdaterException {
		try {
			logger.info("Extraindo dados da aplica\u00e7\u00e3o '" + updateDescriptor.getId() + "'!");
			ZipManager.extract(packagePath, rootPath, updateDescriptor, ignoreCopyError);
			try {
				executeCommand(rootPath, updateDescriptor);
			}
			catch (Throwable e) {
				throw new UpdaterException("Erro fatal - Executable" + e.getMessage(), e);
			}
		}
		catch (UpdaterException e) {
			throw e;
		}
		catch (Throwable e) {
			throw new UpdaterException("Erro fatal ao extrair conte\u00fado do pacote!", e);
		}
	}

	/**
	 * Each executable with at least one parameter is run in descriptor order. The first parameter
	 * is a path relative to the extraction root, and the rest are passed through. A non-zero exit
	 * stops the loop and aborts the install.
	 */
	private String[] executeCommand(File extractRoot, UpdateDescriptor updateDescriptor) throws Exception {
		ArrayList<String> outputArray = new ArrayList<String>();
		List<UpdateDescriptor.Executable> executables = updateDescriptor.getExecutables();
		for (UpdateDescriptor.Executable e : executables) {
			if ((e != null) && (e.getParameters() != null) && (e.getParameters().size() > 0)) {
				List<String> parameters = e.getParameters();
				String[] paramArray = parameters.toArray(new String[parameters.size()]);
				Process p;
				String rootPath = extractRoot.getPath();
				if (!rootPath.endsWith("/") && !rootPath.endsWith("\\\\")) {
					rootPath = rootPath + File.separator;
				}

				// Guarda o comando original, pois paramArray[0] pode ser alterado abaixo
				String command = paramArray[0];
				String[] commandMSI = null;
				// An .msi file is launched through msiexec /i: params ["setup.msi","/qn"] with
				// root C:\app become ["msiexec","/i","\"C:\app\setup.msi\"","/qn"].
				if (command.endsWith(".msi") || command.endsWith(".MSI")) {
					commandMSI = new String[paramArray.length + 2];
					commandMSI[0] = "msiexec";
					commandMSI[1] = "/i";
					for (int i = 0; i < paramArray.length; i++) {
						commandMSI[i + 2] = paramArray[i];
					}
					// Ajustando o caminho do arquivo, colocando aspas para considerar espaços no nome
					commandMSI[2] = "\"" + corrigeSeparadoresMSI(rootPath + paramArray[0]) + "\""; //trata-se do path
					p = new ProcessBuilder(commandMSI).redirectErrorStream(true).start();
				}
				else {
					paramArray[0] = rootPath + paramArray[0];
					new File(paramArray[0]).setExecutable(true); // arquivos extraídos do pacote vêm sem o bit de execução
					p = new ProcessBuilder(paramArray).redirectErrorStream(true).start();
				}
				int exitVal;
				// stdin is closed at once, so a child process that reads input sees end of stream
				// instead of blocking.
				try (OutputStream stdin = p.getOutputStream();
						BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
					StringBuffer sb = new StringBuffer();
					String line = reader.readLine();

					sb.append(line);
					while (line != null) {
						logger.info(line);
						outputArray.add(line);
						line = reader.readLine();
					}
					// waitFor runs only after the merged output has been read to the end, so the
					// child cannot stall on a full output pipe.
					exitVal = p.waitFor();
				}
				if (exitVal != 0) {
					throw new UpdaterException("O status de saida da execucao do comando foi '" + exitVal + "'");
				}
			}
		}
		return outputArray.toArray(new String[outputArray.size()]);
	}

	/**
	 * Walks the dependency chain recursively, and each package must be present and intact in the
	 * downloads folder. With 3.0→2.0→1.0 and 1.0 installed, 2.0's dependency is covered, so the
	 * chain is 3.0→2.0. With 2.0 installed, it is just 3.0.
	 */
	protected PackageFile getPackageFile(String vendor, String applicationId, Version downloadVersion, Version latestInstalledVersion) throws UpdaterException {

		PackageFile packageFile = null;

		File packagePath = Installer.getPackagePath(vendor, applicationId, downloadVersion);
		UpdateDescriptor updateDescriptor = null;
		if (packagePath.exists()) {
			try {
				updateDescriptor = UpdateDescriptorHandler.validateApplicationIntegrity(packagePath, vendor, applicationId, downloadVersion);
				packageFile = new PackageFile();
				packageFile.setUpdateDescriptor(updateDescriptor);
				packageFile.setPath(packagePath);

				String dependencyVersion = UpdateDescriptorHandler.getPackageDependency(updateDescriptor);
				if (dependencyVersion != null) {
					Version dependantVersion = new Version(dependencyVersion);
					// A dependency newer than the package itself is rejected as fatal before any
					// recursion.
					if (dependantVersion.isNewer(downloadVersion)) {
						throw new FatalException("Vers\u00e3o dependente n\u00e3o pode ser maior que a vers\u00e3o do pr\u00f3prio pacote! Vers\u00e3o: '" + downloadVersion + "', vers\u00e3o dependente: '" + dependantVersion + "'. Pacote em '" + packagePath.getAbsolutePath() + "'.");
					}

					PackageFile dependencyPackageFile = null;
					if ((latestInstalledVersion != null) && (latestInstalledVersion.compareTo(dependantVersion) >= 0)) {
						logger.info("Vers\u00e3o instalada \u00e9 a " + latestInstalledVersion + ", a depend\u00eancia da vers\u00e3o " + dependantVersion + " n\u00e3o precisar\u00e1 ser instalada!");
					}
					else {
						dependencyPackageFile = getPackageFile(vendor, applicationId, dependantVersion, latestInstalledVersion);
					}
					packageFile.setDependency(dependencyPackageFile);
				}
			}
			catch (UpdaterException e) {
				throw e;
			}
			catch (Exception e) {
				throw new UpdaterException("Pacote existe mas n\u00e3o est\u00e1 \u00edntegro em '" + packagePath.getAbsolutePath() + "' ! Atualiza\u00e7\u00e3o n\u00e3o poder\u00e1 ser processada!", e);
			}
		}
		else {
			throw new PackageNotFoundException("Pacote n\u00e3o existe em '" + packagePath.getAbsolutePath() + "' ! Atualiza\u00e7\u00e3o n\u00e3o poder\u00e1 ser processada!");
		}

		return packageFile;
	}

	/**
	 * The backup and the moved package are both found through the backup path for this version.
	 * The application root is read back from the package's descriptor.
	 */
	public void rollback(ApplicationVersion applicationVersion) throws UpdaterException {
		File backupPath = Backuper.getBackupFilePath(applicationVersion);
		if ((backupPath != null) && (backupPath.exists())) {

			File installedPackagePath = getInstalledPackagePath(applicationVersion);
			UpdateDescriptor updateDescriptor = UpdateDescriptorHandler.validatePackage(installedPackagePath);
			File rootPath = UpdateDescriptorHandler.getRootPath(updateDescriptor);

			rollback(backupPath, rootPath);
		}
		else {
			throw new UpdaterException("N\u00e3o existe o pacote de backup para rollback da vers\u00e3o '" + applicationVersion + "'. Ele deveria estar em '" + backupPath.getAbsolutePath() + "'.");
		}
	}

	/**
	 * O pacote instalado sai da pasta de downloads e fica junto do backup da versão: é dele que o
	 * rollback lê a raiz da aplicação.
	 */
	private static File getInstalledPackagePath(ApplicationVersion applicationVersion) throws UpdaterException {
		// Resolves to the version's string form followed by ".pkg", in the same folder as the
		// version's backup file.
		return new File(Backuper.getBackupFilePath(applicationVersion).getParentFile(), applicationVersion.getVersion() + ".pkg");
	}

	/**
	 * A failed restore is logged, not thrown, so during an install the original exception still
	 * reaches the caller. Extraction here ignores copy errors.
	 */
	protected void rollback(File backupPath, File rootPath) {
		if (backupPath == null) {
			logger.warn("Arquivo de backup n\u00e3o foi criado, n\u00e3o existem arquivos a serem restaurados!");
		}
		else {
			logger.info("Efetuando rollback dos arquivos em '" + backupPath.getAbsolutePath() + "'.");
			try {
				ZipManager.extractZip(backupPath, rootPath, true);
				logger.info("Rollback efetuado com sucesso!");
			}
			catch (Exception e) {
				logger.error("Rollback N\u00c3O FOI EFETUADO com sucesso!", e);
			}
		}
	}
 
	/**
	 * Como o windows possui suporte nativo ao pacote msiexec, este método converte caminhos contendo "/" e "//" para os separadores de pastas do windows
	 */
	private static String corrigeSeparadoresMSI(String input) {
		final String BARRA_SIMPLES_WINDOWS = "\\\\";
		final String BARRA_UNIX = "/";

		// Each constant, used as a regex, matches one backslash and inserts one backslash as a
		// replacement. "C:\app\\pkg//setup.msi" becomes "C:\app\pkg\setup.msi": the doubled
		// separators collapse first, then each "/" becomes "\".
		return input.replaceAll(BARRA_UNIX + BARRA_UNIX, BARRA_UNIX)
			.replaceAll(BARRA_SIMPLES_WINDOWS + BARRA_SIMPLES_WINDOWS, BARRA_SIMPLES_WINDOWS)
			.replaceAll(BARRA_UNIX, BARRA_SIMPLES_WINDOWS);
	}
}
