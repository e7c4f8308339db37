package com.belrelia.updater.install;

import com.belrelia.updater.FatalException;
import com.belrelia.updater.UpdateManager;
import com.belrelia.updater.api.ApplicationUpdater;
import com.belrelia.updater.api.ApplicationUpdaterContext;
import com.belrelia.updater.api.ApplicationVersion;
import com.belrelia.updater.api.UpdaterException;
import com.belrelia.updater.api.UpdaterTask;
import com.belrelia.updater.api.Version;
import com.belrelia.updater.backup.Backuper;
import com.belrelia.updater.database.RollbackSchedule;
import com.belrelia.updater.database.Schedule;
import com.belrelia.updater.database.UpdateSchedule;
import com.belrelia.updater.descriptor.UpdateDescriptor;
import com.belrelia.updater.descriptor.UpdateDescriptorHandler;
import com.belrelia.updater.download.PackageFile;
import com.belrelia.updater.util.UpdaterUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleFormsInstaller {
	protected static final Logger logger = LoggerFactory.getLogger(OracleFormsInstaller.class);

	private UpdateManager updateManager = null;
	protected UpdateManager getUpdateManager() {
		if (updateManager == null) {
			updateManager = UpdateManager.getInstance();
		}
		return updateManager;
	}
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
	 * Efetuar instalação e/ou atualizacao de um aplicativo para uma versao
	 * especificada
	 * 
	 * @param applicationVersion
	 *            Versao para efetuar a instalacao/atualizacao
	 * @throws UpdaterException
	 */
	public void install(ApplicationVersion applicationVersion) throws UpdaterException {
		// Obter a ultima versao instalada
		Version latestInstalledVersion = getUpdateManager().getLatestInstalledVersion(applicationVersion);

		// Obter o pacote a partir da ultima instalada. Ele pode ser um pacote
		// incremental
		PackageFile finalPackageFile = getPackageFile(applicationVersion.getVendor(), applicationVersion.getId(), applicationVersion.getVersion(), latestInstalledVersion);

		install(finalPackageFile);
	}

	/**
	 * Faz atualizacao do sistema
	 * 
	 * @param finalPackageFile
	 *            Arquivo que vai ser processado
	 * @throws UpdaterException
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
		boolean first = true;

		ListIterator<PackageFile> packagesIterator = packageFiles.listIterator();
		while (packagesIterator.hasNext()) {
			PackageFile currentPackageFile = packagesIterator.next();
			File packagePath = currentPackageFile.getPath();
			updateDescriptor = currentPackageFile.getUpdateDescriptor();

			if (first) {
				vendor = updateDescriptor.getVendor();
				applicationId = updateDescriptor.getId();
				applicationUpdater = getApplicationUpdater(updateDescriptor);

				// obter o caminho raiz do aplicativo
				logger.info("Obtendo caminho raiz da aplica\u00e7\u00e3o...");
				rootPath = getRootPath(updateDescriptor, applicationUpdater);

				first = false;
			} else {
				// validar se todos os pacotes são da mesma aplicação
				if (vendor != null && !vendor.equals(updateDescriptor.getVendor())) {
					throw new InvalidPackageException("Lista de aplica\u00e7\u00f5es a ser instalada s\u00e3o de empresas diferentes! '" + vendor + "' / '" + updateDescriptor.getVendor() + "'!");
				}

				if (applicationId != null && !applicationId.equals(updateDescriptor.getId())) {
					throw new InvalidPackageException("Lista de aplica\u00e7\u00f5es a ser instalada s\u00e3o de id's de aplica\u00e7\u00e3o diferentes! '" + applicationId + "' / '" + updateDescriptor.getId() + "'!");
				}
			}

			// obter o caminho dos arquivos a serem incluidos no backup
			Set<File> temp = Backuper.getInstance().getBackupPaths(updateDescriptor, rootPath, packagePath);
			if (temp != null) {
				backupPaths.addAll(temp);
			}
		}

		// Efetuar o backup dos arquivos
		logger.info("Efetuando o backup da vers\u00e3o...");
		File backupPath = Backuper.getInstance().backup(updateDescriptor, backupPaths, rootPath);

		// se chegarmos aqui eh porque toda a validacao da aplicação ocorreu sem
		// problema
		// ... agora vamos processar os pacotes
		boolean success = false;
		try {
			packagesIterator = packageFiles.listIterator();
			while (packagesIterator.hasNext()) {
				PackageFile packageFile = packagesIterator.next();
				File packagePath = packageFile.getPath();
				updateDescriptor = packageFile.getUpdateDescriptor();

				if (applicationUpdater == null) {
					// Extrair arquivos
					extractPackage(rootPath, packagePath, updateDescriptor, false);
					logger.info("Removendo package: {}", packageFile.getPath().toPath().toAbsolutePath());
					Files.deleteIfExists(packageFile.getPath().toPath());
				} else {
					// setar informacoes base para ApplicationUpdater
					applicationUpdater.setContext(new ApplicationUpdaterContext(packagePath, updateDescriptor));

					// Informar inicio da atualização
					logger.info("Executando processo de pr\u00e9-processamento da atualiza\u00e7\u00e3o...");
					applicationUpdater.doBefore();

					logger.info("Extraindo pacote: '" + packagePath.getCanonicalPath() + "'.");
					// Extrair arquivos
					extractPackage(rootPath, packagePath, updateDescriptor, false);

					// Executar as tarefas de atualizacao
					logger.info("Executando API de atualiza\u00e7\u00e3o da aplica\u00e7\u00e3o...");
					executeTasks(applicationUpdater.getUpdaterTasks());

					logger.info("Removendo package: {}", packageFile.getPath().toPath().toAbsolutePath());
					Files.deleteIfExists(packageFile.getPath().toPath());

					// Informar fim da atualização
					logger.info("Executando processo de p\u00f3s-processamento da atualiza\u00e7\u00e3o...");
					applicationUpdater.doAfter();
				}
			}

			logger.info("Atualiza\u00e7\u00e3o processada com sucesso! " + updateDescriptor);
			success = true;
		} catch (UpdaterException fe) {
			throw fe;
		} catch (Throwable th) {
			throw new UpdaterException("Erro ao instalar pacote! ", th);
		} finally {
			if (!success) {
				rollback(backupPath, rootPath);
			}
		}
	}

	/**
	 * Processar agendamento
	 * 
	 * @param schedule
	 * @throws UpdaterException
	 */
	protected void process(Schedule schedule) throws UpdaterException {
		if (schedule == null) {
			throw new NullPointerException("Dados do agendamento n\u00c3\u00a3o podem ser nulos!");
		}

		if (schedule instanceof UpdateSchedule) {
			UpdateSchedule update = (UpdateSchedule) schedule;
			ApplicationVersion applicationVersion = update.getApplicationVersion();

			install(applicationVersion);
		} else if (schedule instanceof RollbackSchedule) {
			Installer.getInstance().rollback(((RollbackSchedule) schedule).getBaseVersion());
		}
	}
	/**
	 * Efetuar instalação de um pacote específico
	 * 
	 * @param packagePath
	 *            Caminho do instalador
	 * @throws UpdaterException
	 */
	public void install(File packagePath) throws UpdaterException {
		// Validar package
		UpdateDescriptor updateDescriptor = UpdateDescriptorHandler.validatePackage(packagePath);

		// obter a dependencia do pacote
		String dependency = UpdateDescriptorHandler.getPackageDependency(updateDescriptor);

		PackageFile packageFile = new PackageFile();
		packageFile.setPath(packagePath);
		packageFile.setUpdateDescriptor(updateDescriptor);
		if (dependency != null) {
			Version dependencyVersion = new Version(dependency);

			PackageFile dependencyPackages = getPackageFile(updateDescriptor.getVendor(), updateDescriptor.getId(), dependencyVersion, null);

			packageFile.setDependency(dependencyPackages);
		}

		// fazer a instalacao do pacote
		install(packageFile);
	}

	/**
	 * Efetua as tarefas de atualização
	 * 
	 * @param updaterTasks
	 * @throws UpdaterException
	 */
	private void executeTasks(List<UpdaterTask> updaterTasks) throws UpdaterException {
		if (updaterTasks == null || updaterTasks.size() == 0) {
			logger.debug("N\u00e3o h\u00e1 implementa\u00e7\u00e3o de tarefas para a classe de atualiza\u00e7\u00e3o.");
			return;
		}

		UpdaterTask[] tasks = new UpdaterTask[updaterTasks.size()];
		tasks = updaterTasks.toArray(tasks);
		int len = tasks.length;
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

		int lastIndex = 0;
		boolean success = false;
		logger.debug("Executando as tarefas. Total: " + len + " tarefas.");
		try {
			for (int i = 0; i < tasks.length; i++) {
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
		} catch (UpdaterException fe) {
			throw fe;
		} catch (Exception e) {
			throw new UpdaterException("Erro ao executar tarefas de instala\u00e7\u00e3o!", e);
		} finally {
			if (!success) {
				logger.error("Efetuando rollback das a\u00e7\u00f5es!");
				for (int i = lastIndex; i >= 0; i--) {
					UpdaterTask updaterTask = tasks[i];
					StringBuffer description = new StringBuffer("Rollback da tarefa (" + (i + 1) + "/" + len + "). ");
					if (UpdaterUtil.isNotNullOrEmpty(updaterTask.getDescription())) {
						description.append("Descri\u00e7\u00e3o: '" + updaterTask.getDescription() + "'.");
					}
					logger.info(description.toString());

					try {
						updaterTask.restore();
					} catch (Exception e) {
						logger.error("Erro executando rollback. Erro ser\u00e1 ignorado na tentativa de efetuar rollback das outras tarefas.", e);
					}
				}
			}
		}
	}

	/**
	 * Recuperar root path
	 * 
	 * @param updateDescriptor
	 * @throws InvalidPackageException
	 */
	private File getRootPath(UpdateDescriptor updateDescriptor, ApplicationUpdater applicationUpdater) throws InvalidPackageException {
		File rootPath = null;
		if (applicationUpdater != null) {
			rootPath = applicationUpdater.getRootPath();
		} else {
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
		} catch (IOException e) {
			throw new InvalidPackageException("N\u00e3o foi poss\u00edvel pegar o caminho correto do diret\u00f3rio '" + rootPath.getAbsolutePath() + "'");
		}
	}

	/**
	 * Retorna a instância de classe de update para o pacote especificado
	 * 
	 * @param updateDescriptor
	 *            Descritor do pacote
	 * @return Classe de processamento do pacote. Ela pode ser nula!
	 * @throws InvalidPackageException
	 */
	private ApplicationUpdater getApplicationUpdater(UpdateDescriptor updateDescriptor) throws InvalidPackageException {
		ApplicationUpdater applicationUpdater = null;
		if (updateDescriptor != null && updateDescriptor.getUpdateClass() != null && !updateDescriptor.getUpdateClass().isEmpty()) {
			// obter o caminho do pacote e processar a informacao
			applicationUpdater = getApplicationUpdater(updateDescriptor.getUpdateClass());
		} else {
			// este tipo de package tem que ter rootpath, pois ele sera
			// extraido diretamente no rootpath da aplicacao
			if (UpdaterUtil.isNullOrEmpty(updateDescriptor.getRootPath())) {
				throw new InvalidPackageException("Pacote inv\u00e1lido! Ele n\u00e3o possui uma classe setada em <updateClass> e n\u00e3o possui a <rootPath>!");
			}
		}
		return applicationUpdater;
	}

	private ApplicationUpdater getApplicationUpdater(String className) throws InvalidPackageException {
		ApplicationUpdater applicationUpdater = null;
		try {
			Class<?> clazz = Class.forName(className);

			applicationUpdater = (ApplicationUpdater) clazz.newInstance();

			return applicationUpdater;
		} catch (ClassNotFoundException e) {
			throw new InvalidPackageException("Classe referenciada em <updateClass> n\u00e3o foi encontrada: '" + className + "'!", e);
		} catch (InstantiationException e) {
			throw new InvalidPackageException("Classe referenciada em <updateClass> n\u00e3o pode ser instanciada! '" + className + "'!", e);
		} catch (IllegalAccessException e) {
			throw new InvalidPackageException("Classe referenciada em <updateClass> n\u00e3o pode ser instanciada! '" + className + "'!", e);
		}
	}

	private void extractPackage(File rootPath, File packagePath, UpdateDescriptor updateDescriptor, boolean ignoreCopyError) throws UpdaterException {
		try {
			// Extrair arquivos
			logger.info("Extraindo dados da aplica\u00e7\u00e3o '" + updateDescriptor.getId() + "'!");
			ZipManager.extract(packagePath, rootPath, updateDescriptor, ignoreCopyError);

			try {
				executeCommand(rootPath, updateDescriptor);
			} catch (Throwable e) {
				throw new UpdaterException("Erro fatal - Executable" + e.getMessage(), e);
			}

		} catch (UpdaterException fe) {
			throw fe;
		} catch (Throwable th) {
			throw new UpdaterException("Erro fatal ao extrair conte\u00fado do pacote!", th);
		}
	}
	
	private String[] executeCommand(File extractRoot, UpdateDescriptor updateDescriptor) throws Exception {
        ArrayList<String> outputArray = new ArrayList<String>();

        Process p = null;
        StringBuffer sb = null;

        // Lista de parâmetros para execução via Exec de runtime
        String[] paramArray;

        // Caminho do executável
        String rootPath;
        List<UpdateDescriptor.Executable> executables = updateDescriptor.getExecutables();

		for(UpdateDescriptor.Executable e : executables) {
			if (e != null && e.getParameters() != null && e.getParameters().size() > 0) {
				// Separo a lista de parâmetros e obtenho o array
				List<String> parameters = e.getParameters();
				paramArray = parameters.toArray(new String[parameters.size()]);

				rootPath = extractRoot.getPath();
				// Se não possuir a barra, adiciona
				if (!rootPath.endsWith("/") && !rootPath.endsWith("\\\\")) {
					rootPath += File.separator;
				}

				String command = paramArray[0];
				String[] commandMSI = null;

				// Se for msi, utilizo o msiexec
				if (command.endsWith(".msi") || command.endsWith(".MSI")) {
					commandMSI = new String[paramArray.length + 2];
					commandMSI[0] = "msiexec";
					commandMSI[1] = "/i";

					// 2 porque os dois primeiros já foram setados acima
					for (int i = 0; i < paramArray.length; i++) {
						commandMSI[i + 2] = paramArray[i];
					}

					// Seta o caminho do instalador e corrige os separadores.
					commandMSI[2] = "\"" + corrigeSeparadoresMSI(rootPath + paramArray[0]) + "\"";

					p = new ProcessBuilder(commandMSI).redirectErrorStream(true).start();
				} else {
					paramArray [0] = rootPath + paramArray[0];
					new File(paramArray[0]).setExecutable(true); // arquivos extraídos do pacote vêm sem o bit de execução
					p = new ProcessBuilder(paramArray).redirectErrorStream(true).start();
				}

				try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
					// verifico a saida
					sb = new StringBuffer();
					String line = reader.readLine();
					sb.append(line);

					while (line != null){
						logger.info(line);

						// adiciona a saida em uma lista
						outputArray.add(line);
						line = reader.readLine();
					}
				} finally {
					p.getOutputStream().close();
					p.getErrorStream().close();
				}

				// Espero o processo terminar
				int exitVal = p.waitFor();

				if (exitVal != 0) {
					// Status de saida !=0 significa erro
					throw new UpdaterException("O status de saida da execucao do comando foi '" + exitVal + "'");
				}
			}
		}
		return outputArray.toArray(new String[outputArray.size()]);
    }

	/**
	 * Retorna o caminho do arquivo do package. Lembre-se que ele pode ser
	 * incremental. Quando o pacote eh incremental, significa que ele possui uma
	 * dependencia para outra versão.
	 * 
	 * @param vendor
	 *            Nome da empresa que desenvolveu a aplicação
	 * @param applicationId
	 *            Id da aplicação
	 * @param downloadVersion
	 *            Versão que será baixada e instalada
	 * @param latestInstalledVersion
	 *            Última versão instalada. Este parâmetro pode ser nulo!
	 * @return Retorna o arquivo do package a ser instalado
	 * @throws UpdaterException
	 *             <UL>
	 *             <LI>{@link PackageNotFoundException} - Caso o package ou
	 *             package dependente não existe no local padrão</LI>
	 *             <LI>{@link FatalException} - Se a versão do pacote dependente
	 *             for maior que a do próprio pacote.</LI>
	 *             <UL>
	 */
	protected PackageFile getPackageFile(
		String vendor,
		String applicationId,
		Version downloadVersion,
		Version latestInstalledVersion
		) throws UpdaterException {
		// obter o package
		PackageFile packageFile = null;
		File packagePath = Installer.getPackagePath(vendor, applicationId, downloadVersion);
		UpdateDescriptor updateDescriptor = null;
		if (packagePath.exists()) {

			try {
				// package existe, agora vamos ver se ele esta integro
				updateDescriptor = UpdateDescriptorHandler.validateApplicationIntegrity(packagePath, vendor, applicationId, downloadVersion);

				packageFile = new PackageFile();
				packageFile.setUpdateDescriptor(updateDescriptor);
				packageFile.setPath(packagePath);

				// vamos ver se ele tem uma dependencia
				String dependencyVersion = UpdateDescriptorHandler.getPackageDependency(updateDescriptor);
				if (dependencyVersion != null) {
					Version dependantVersion = new Version(dependencyVersion);

					// verificar se a dependencia eh maior que o próprio package
					if (dependantVersion.isNewer(downloadVersion)) {
						throw new FatalException("Vers\u00e3o dependente n\u00e3o pode ser maior que a vers\u00e3o do pr\u00f3prio pacote! Vers\u00e3o: '" + 
							downloadVersion + "', vers\u00e3o dependente: '" + 
							dependantVersion + "'. Pacote em '" + 
							packagePath.getAbsolutePath() + "'.");
					}

					if (latestInstalledVersion == null || dependantVersion.isNewer(latestInstalledVersion)) {
						PackageFile dependencyPackageFile = null;

						dependencyPackageFile = getPackageFile(vendor, applicationId, dependantVersion, latestInstalledVersion);
						packageFile.setDependency(dependencyPackageFile);
					}
				}

				return packageFile;
			} catch (UpdaterException fe) {
				throw fe;
			} catch (Exception e) {
				throw new UpdaterException("Pacote existe mas n\u00e3o est\u00e1 \u00edntegro em '" + packagePath.getAbsolutePath() + "' ! Atualiza\u00e7\u00e3o n\u00e3o poder\u00e1 ser processada!", e);
			}
		}

		throw new PackageNotFoundException("Pacote n\u00e3o existe em '" + packagePath.getAbsolutePath() + "' ! Atualiza\u00e7\u00e3o n\u00e3o poder\u00e1 ser processada!");
	}

	/**
	 * Recuperar rollback para uma dada versão
	 * 
	 * @param applicationVersion
	 *            Versão
	 * @throws UpdaterException
	 */
	public void rollback(ApplicationVersion applicationVersion) throws UpdaterException {
		// obter o arquivo de backup
		File backupPath = Backuper.getBackupFilePath(applicationVersion);

		if (backupPath == null || !backupPath.exists()) {
			throw new UpdaterException("N\u00e3o existe o pacote de backup para rollback da vers\u00e3o '" + applicationVersion + "'. Ele deveria estar em '" + (backupPath != null ? backupPath.getAbsolutePath() : null) + "'.");
		}

		// obter o caminho do pacote que foi instalado
		File installedPackagePath = Installer.getPackagePath(applicationVersion.getVendor(), applicationVersion.getId(), applicationVersion.getVersion());

		// validar package
		UpdateDescriptor updateDescriptor = UpdateDescriptorHandler.validatePackage(installedPackagePath);

		// obter o caminho raiz
		File rootPath = UpdateDescriptorHandler.getRootPath(updateDescriptor);

		rollback(backupPath, rootPath);
	}

	protected void rollback(File backupPath, File rootPath) {
		if (backupPath == null) {
			logger.warn("Arquivo de backup n\u00e3o foi criado, n\u00e3o existem arquivos a serem restaurados!");
		} else {
			logger.info("Efetuando rollback dos arquivos em '" + backupPath.getAbsolutePath() + "'.");
			try {
				// Efetuar o rollback
				ZipManager.extractZip(backupPath, rootPath, true);
				logger.info("Rollback efetuado com sucesso!");
			} catch (Exception e) {
				logger.error("Rollback N\u00c3O FOI EFETUADO com sucesso!", e);
			}
		}
	}

  /**
     * Metodo para corrigir barras para execucao em msi
     * Troca ocorrencia de //, \\ ou barras simples por barra simples do Windows.
     *
     * @param input a string a ser corrigida
     * @return a string corrigida
     *
     */
    private static String corrigeSeparadoresMSI(String input) {
            String BARRA_SIMPLES_WINDOWS = "\\\\";
            String BARRA_UNIX = "/";
            return input.replaceAll(BARRA_UNIX + BARRA_UNIX, BARRA_UNIX)
                            .replaceAll(BARRA_SIMPLES_WINDOWS + BARRA_SIMPLES_WINDOWS, BARRA_SIMPLES_WINDOWS)
                            .replaceAll(BARRA_UNIX, BARRA_SIMPLES_WINDOWS);
  }

}
