package com.belrelia.updater.descriptor;

import com.belrelia.updater.api.ApplicationUpdater;
import com.belrelia.updater.api.ApplicationVersion;
import com.belrelia.updater.api.UpdaterException;
import com.belrelia.updater.api.Version;
import com.belrelia.updater.descriptor.UpdateDescriptor.PackageInfo;
import com.belrelia.updater.descriptor.UpdateDescriptor.PackageType;
import com.belrelia.updater.install.InvalidPackageException;
import com.belrelia.updater.install.ZipManager;
import com.belrelia.updater.util.UpdaterUtil;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateDescriptorHandler
{
	private static final Logger logger = LoggerFactory.getLogger(UpdateDescriptorHandler.class);
	
	/**
	 * One reader for the whole process, so its XStream configuration is built once.
	 */
	private static UpdateDescriptorReader descriptorReader = new XStreamUpdateDescriptorReaderImpl();


	/**
	 * Retorna o descritor da aplicação
	 */
	public static UpdateDescriptor getUpdateDescriptor(String xml)
	{
		return descriptorReader.getUpdateDescriptor(xml);
	}
	
	/**
	 * Retorna o xml do descritor da aplicação
	 */
	public static String getXml(UpdateDescriptor updateDescriptor)
	{
		return descriptorReader.getXml(updateDescriptor);
	}
	
	/**
	 * Verifica se o descritor de atualização é válido
	 * @throws InvalidPackageException Mensagem de exceção possui o erro onde houve a falha
	 */
	public static void validateUpdateDescriptor(UpdateDescriptor updateDescriptor) throws InvalidPackageException
	{
		// Validações gerais
		if (updateDescriptor == null) {
			throw new InvalidPackageException("Descritor da atualização não pode ser nulo!");			
		} else if (UpdaterUtil.isNullOrEmpty(updateDescriptor.getVendor())) {
			throw new InvalidPackageException("Descritor da atualização: 'vendor' não pode ser nulo!");
		} else if (UpdaterUtil.isNullOrEmpty(updateDescriptor.getId())) {
			throw new InvalidPackageException("Apelido ('id') da aplicação não pode ser nulo!");
		}
		
		// Deixa em lowercase para facilitar nas validações
		updateDescriptor.setId(updateDescriptor.getId().toLowerCase().trim());
		updateDescriptor.setVendor(updateDescriptor.getVendor().toLowerCase().trim());
		
		// From here on, the caller's descriptor holds the lowercased, trimmed id and vendor.
		String id = updateDescriptor.getId();

		//
		// Validações da versão
		//
		Version version = updateDescriptor.getVersion();
		if (version == null) {
			throw new InvalidPackageException("Versão da aplicação de id '" + id + "' não pode ser nula!");
		}
		
		//
		// Validações do tipo de pacote: partial, full...
		//
		PackageInfo packageInfo = updateDescriptor.getPackageInfo();
		if (packageInfo == null) {
			throw new InvalidPackageException("Informações do pacote da aplicação de id '" + id + "' não pode ser nulo!");
		}
		
		String dependsOn = packageInfo.getDependsOn();
		
		if (packageInfo.getType() == null) {
			throw new InvalidPackageException("Tipo do pacote da aplicação de id '" + id + "' não pode ser nulo!");
		}
		switch (packageInfo.getType()) {				
			case full:

				// For full packages a dependency is only logged, never rejected.
				// getPackageDependency likewise returns null for it.
				if (UpdaterUtil.isNotNullOrEmpty(dependsOn)) {
					logger.error("Pacote tipo 'full' não necessita de dependência em outro pacote, mas o descritor indica dependência na versao '" + dependsOn + "'. Erro será ignorado!");
				}
				
				break;

			case partial:
				
				if (UpdaterUtil.isNullOrEmpty(dependsOn)) {
					throw new InvalidPackageException("Pacote tipo 'partial' necessita de dependencia em outro pacote, mas o descritor não mostra a dependência em nenhuma versão!");
				}

				// dependsOn is trimmed and parsed. NullPointerException and
				// IllegalArgumentException from parsing both become InvalidPackageException with
				// the cause kept. A dependency newer than version is rejected.
				try {
					Version dependantVersion = new Version(dependsOn.trim());
					
					if (dependantVersion.isNewer(version)) {
						throw new InvalidPackageException("Versão dependente não pode ser maior que a versão final! Versão final: '" + version + "', versão dependente: '" + dependantVersion + "'.");
					}
					
				} catch (NullPointerException e) {
					throw new InvalidPackageException("Versão da dependência no formato inválido ('" + dependsOn + "')! '" + e.getMessage() + "'.", e);
				} catch (IllegalArgumentException e) {
					throw new InvalidPackageException("Versão da dependência no formato inválido ('" + dependsOn + "')! '" + e.getMessage() + "'.", e);
				}
				break;
		}
	}

	
	/**
	 * Valida e extrai o descritor de atualização do pacote caso válido
	 * @throws InvalidPackageException Mensagem de exceção possui o erro onde houve a falha
	 */
	public static UpdateDescriptor validatePackage(File file) throws InvalidPackageException
	{
		// Checks only that the file exists, contains update.xml and parses. Field rules are left
		// to validateUpdateDescriptor.
		UpdateDescriptor descriptor = null;
		
		try {
			logger.trace("Lendo o descritor da aplicação do pacote '" + file.getAbsolutePath() + "'");
			
			if (!file.exists()) {
				throw new InvalidPackageException("Pacote inválido! Arquivo inexistente em '" + file.getAbsolutePath() + "'.");
			}
			
			byte[] data = ZipManager.getPackageData(file, UpdateDescriptor.DESCRIPTOR_NAME);
			
			// Entry bytes are always decoded as UTF-8, whatever encoding the XML declaration
			// names.
			String xml = new String(data, "UTF-8");
			
			logger.trace("Descritor da aplicação: \n" + xml);
			
			try {
				descriptor = UpdateDescriptorHandler.getUpdateDescriptor(xml);
				logger.trace("Descritor carregado com sucesso no arquivo '" + file.getAbsolutePath() + "'");
			} catch (Exception e) {
				// Keeps "descriptor present but unreadable" distinct from a missing entry or an
				// I/O failure.
				throw new InvalidPackageException("Pacote contém o descritor da aplicação, mas não foi possível lê-lo corretamente!", e);
			}
			
		} catch (InvalidPackageException e) {
			// Rethrown unchanged so its specific message is not rewrapped by the generic catch
			// below, which also catches Errors.
			throw e;
		} catch (Throwable th) {
			throw new InvalidPackageException("Problemas ao ler o descritor da atualização! ", th);
		}
		
		return descriptor;
	}
	
	/**
	 * Retorna a versão das dependências do pacote, null se não houver
	 */
	public static String getPackageDependency(UpdateDescriptor updateDescriptor)
	{
		if (updateDescriptor == null) {
			throw new IllegalStateException("É preciso obter os pacote antes de verificar se o mesmo possui dependências!");
		}
		
		// Se não houver dependencia, retorna null
		String dependency = null;
		
		// Assumes packageInfo is non-null, which validateUpdateDescriptor guarantees, so call that
		// first.
		String dependsOn = updateDescriptor.getPackageInfo().getDependsOn();
		
		// Se for full não pode haver dependência, ignora o erro!
		if (updateDescriptor.getPackageInfo().getType() != PackageType.full) {
			// Any type other than full returns dependsOn untrimmed. An empty value counts as no
			// dependency.
			if (UpdaterUtil.isNotNullOrEmpty(dependsOn)) {
				dependency = updateDescriptor.getPackageInfo().getDependsOn();				
			}
		}
		
		return dependency;
	}

	/**
	 * Valida a aplicação:
	 * 1. Se existe o pacote em questão
	 * 2. Se o pacote é válido, ou seja, possui o descritor da aplicação
	 * 3. Se o vendor, id, e versão é válida
	 * @throws UpdaterException
	 */
	public static UpdateDescriptor validateApplicationIntegrity(File packagePath, ApplicationVersion expectedApplicationVersion) throws UpdaterException
	{
		return UpdateDescriptorHandler.validateApplicationIntegrity(packagePath, expectedApplicationVersion.getVendor(), expectedApplicationVersion.getId(), expectedApplicationVersion.getVersion());
	}

	/**
	 * Valida a aplicação:
	 * 1. Se existe o pacote em questão
	 * 2. Se o pacote é válido, ou seja, possui o descritor da aplicação
	 * 3. Se o vendor, id, e versão é válida
	 * @throws UpdaterException
	 */
	public static UpdateDescriptor validateApplicationIntegrity(File packagePath, String expectedVendor, String expectedApplicationId, Version expectedVersion) throws UpdaterException
	{
		// Obtém e verifica se o pacote é válida, no formato correto, emitindo uma exceção se for inválido
		UpdateDescriptor updateDescriptor = UpdateDescriptorHandler.validatePackage(packagePath);
		// This lowercases and trims vendor and id in place. equalsIgnoreCase below still accepts
		// expected values in any case, but the expected values are not trimmed.
		UpdateDescriptorHandler.validateUpdateDescriptor(updateDescriptor);

		// Verifica a empresa
		if (!expectedVendor.equalsIgnoreCase(updateDescriptor.getVendor())) {
			throw new UpdaterException("Dependência da aplicação foi baixada, mas não existe nenhuma empresa com esse nome no descritor! Empresa esperada: '" + expectedVendor + "', empresa encontrada: " + updateDescriptor.getVendor() + "!");
		}
		
		// Verifica o id da aplicação
		if (!expectedApplicationId.equalsIgnoreCase(updateDescriptor.getId())) {
			throw new UpdaterException("Dependência da aplicação foi baixada, mas não existe nenhuma aplicação com esse id no descritor! Id: '" + expectedApplicationId + "'!");
		}
		
		// Verifica se a versão é compatível
		Version version = updateDescriptor.getVersion();
		// Exact equality, not compatibility: a newer version is rejected too.
		if (!expectedVersion.equals(version)) {
			throw new UpdaterException("Dependência da aplicação foi baixada, mas a versão difere da esperada no descritor! Id: '" + expectedApplicationId + "', versão esperada: '" + expectedVersion + "', versão encontrada: '" + version + "' !");
		}

		return updateDescriptor;
	}
	
	/**
	 * Retorna o diretório raiz para o caminho indicado pelo UpdateDescriptor havendo ou não uma classe associada a uma tag <updateClass>
	 * @throws InvalidPackageException 
	 */
	public static File getRootPath(UpdateDescriptor updateDescriptor) throws InvalidPackageException
	{
		// updateClass takes priority over rootPath. A relative rootPath resolves against the
		// process working directory. The result is canonical, so links and ".." are resolved.
		File rootPath = null;
		
		ApplicationUpdater applicationUpdater = UpdateDescriptorHandler.getApplicationUpdater(updateDescriptor);
		
		if (applicationUpdater != null) {
			rootPath = applicationUpdater.getRootPath();
		} else {
			rootPath = new File(updateDescriptor.getRootPath());
		}
		
		// Only reachable when the ApplicationUpdater returns a null root path.
		if (rootPath == null) {
			throw new InvalidPackageException("Diretório raiz da aplicação não pode ser nulo!");
		} else if (!rootPath.exists()) {
			throw new InvalidPackageException("Diretório raiz da aplicação não existe! Caminho: '" + rootPath.getAbsolutePath() + "'!");
		} else if (rootPath.isFile()) {
			throw new InvalidPackageException("Diretório raiz da aplicação aponta para um arquivo e não um diretório! Caminho: '" + rootPath.getAbsolutePath() + "'!");
		} else {
			try {
				rootPath = rootPath.getCanonicalFile();
			} catch (IOException e) {
				throw new InvalidPackageException("Não foi possível pegar o caminho correto do diretório '" + rootPath.getAbsolutePath() + "'");
			}
		}
		
		return rootPath;
	}
	
	/**
	 * Retorna a classe associada a uma tag <updateClass> se houver
	 * @throws InvalidPackageException 
	 */
	private static ApplicationUpdater getApplicationUpdater(UpdateDescriptor updateDescriptor) throws InvalidPackageException
	{
		// Returns null when updateClass is empty, telling the caller to use rootPath. Throws when
		// both are empty.
		ApplicationUpdater applicationUpdater = null;
		
		if (updateDescriptor != null && updateDescriptor.getUpdateClass() != null && !updateDescriptor.getUpdateClass().isEmpty()) {
			applicationUpdater = getApplicationUpdater(updateDescriptor.getUpdateClass());
		} else {
			if (UpdaterUtil.isNullOrEmpty(updateDescriptor.getRootPath())) {
				throw new InvalidPackageException("Pacote inválido! Ele não possui uma classe setada em <updateClass> e não possui a <rootPath>!");
			}
		}
		
		return applicationUpdater;
	}
	
	

	/**
	 * Instancia a classe com o nome passado
	 * @throws InvalidPackageException
	 */
	private static ApplicationUpdater getApplicationUpdater(String className) throws InvalidPackageException
	{
		ApplicationUpdater applicationUpdater = null;
		
		// Obtém os dados da classe apontada pelo código
		try {
			
			// Class.forName resolves with this class's loader, so the class must be on the
			// updater's own classpath, not inside the package.
			Class<?> clazz = Class.forName(className);
			
			// Needs an accessible no-arg constructor. The cast assumes the class implements
			// ApplicationUpdater.
			applicationUpdater = (ApplicationUpdater) clazz.newInstance();
			
		} catch (ClassNotFoundException e) {
			throw new InvalidPackageException("Classe referenciada em <updateClass> não foi encontrada: '" + className + "'!", e);
		} catch (InstantiationException e) {
			throw new InvalidPackageException("Classe referenciada em <updateClass> não pode ser instanciada! '" + className + "'!", e);
		} catch (IllegalAccessException e) {
			throw new InvalidPackageException("Classe referenciada em <updateClass> não pode ser instanciada! '" + className + "'!", e);
		}
		
		return applicationUpdater;
	}
}
