/*
 * Stores uploaded update packages in a file repository and records each one as an UploadedVersion.
 * writePackage copies the stream into a new temporary directory, validates it, finds or creates
 * the ApplicationId, moves the file to REPOSITORY_NAME/vendor/id/major/minor/<version>.pkg and
 * then persists the record. getPackage and removeLogically rebuild that path from a stored record,
 * so the layout must match in all three methods.
 */
package com.belrelia.updater.business;

import static com.belrelia.updater.constants.Constants.VERSION_SEGMENT_3_DIGIT;
import static java.nio.file.Files.exists;
import static java.nio.file.LinkOption.NOFOLLOW_LINKS;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import com.belrelia.updater.api.Version;
import com.belrelia.updater.constants.SIM_NAO_01;
import com.belrelia.updater.descriptor.UpdateDescriptor;
import com.belrelia.updater.descriptor.UpdateDescriptorHandler;
import com.belrelia.updater.domain.ApplicationId;
import com.belrelia.updater.domain.UploadedVersion;
import com.belrelia.updater.exception.ApplicationException;
import com.belrelia.updater.install.InvalidPackageException;
import com.belrelia.updater.persistence.UploadedVersionDAO;
import com.belrelia.updater.util.UpdaterUtil;
import com.belrelia.updater.web.listener.ApplicationListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadedVersionBusiness extends UpdaterDelegateCrud<UploadedVersion, Long, UploadedVersionDAO> {
	protected static final Logger logger = LoggerFactory.getLogger(UploadedVersionBusiness.class);

	/**
	 * Read once when the class is initialized, and every repository path below resolves against
	 * it, so a relative value depends on the working directory.
	 */
	public static final String REPOSITORY_NAME = ApplicationListener.getRepositoryName();

	@Inject
	private UploadedVersionDAO dao;

	@Inject
	private ApplicationIdBusiness applicationIdBusiness;

	@Inject
	private SchedulingBusiness schedulingBusiness;

	public List<UploadedVersion> searchByApplicationId(Long applicationId_uuid) {
		return getDelegate().searchByApplicationId(applicationId_uuid);
	}

	public List<UploadedVersion> searchByApplicationIdAndVersion(Long applicationId_uuid, Version version) {
		return getDelegate().searchByApplicationIdAndVersion(applicationId_uuid, version);
	}

	/**
	 * Grava o pacote enviado no repositório e registra a versão.
	 *
	 * @return true se o pacote foi gravado; false se a versão já existe ou o
	 *         pacote não foi validado
	 */
	public boolean writePackage(InputStream in, String fileName) throws IOException, InvalidPackageException {
		Path tempPath = null;
		Path repoPath = null;
		UpdateDescriptor descriptor = null;

		// Each call gets its own temporary directory, so concurrent uploads with the same file
		// name do not collide.
		tempPath = Files.createTempDirectory("upload");

		logger.info("1 - tempPath: " + tempPath);
		// Rejects names that leave the temporary directory or resolve to it: "a.pkg" passes, while
		// "../a.pkg" or an empty name throws IOException. From here on, tempPath is the file
		// rather than the directory.
		tempPath = requireInside(tempPath, tempPath.resolve(fileName));
		logger.info("2 - tempPath: " + tempPath);

		Files.copy(in, tempPath, REPLACE_EXISTING);

		// A null descriptor means the package failed validation and ends at the final return
		// false.
		descriptor = UpdateDescriptorHandler.validatePackage(tempPath.toFile());

		if (descriptor != null) {

			// Whatever the version format, major and minor are padded to three digits (5 gives
			// "005"): the layout every reader uses (getPackage, removeLogically, the agents' FTP).
			String versionPattern = VERSION_SEGMENT_3_DIGIT;

			String major = String.format("%" + versionPattern + "d", descriptor.getVersion().getMajor());
			String minor = String.format("%" + versionPattern + "d", descriptor.getVersion().getMinor());

			// Vendor and id are lowercased, and a value containing ".." segments that would climb
			// out of the repository throws IOException.
			repoPath = requireInside(Paths.get(REPOSITORY_NAME), Paths.get(REPOSITORY_NAME,
					descriptor.getVendor().toLowerCase(), descriptor.getId().toLowerCase(), major, minor));

			UpdaterUtil.mkDirs(repoPath.toFile(), false);

			ApplicationId applicationId = obterApplicationId(descriptor);

			UploadedVersion u = new UploadedVersion();
			u.setApplicationId(applicationId);
			u.setVersion(descriptor.getVersion());
			u.setDescription(descriptor.getDescription());
			u.setDeleted(SIM_NAO_01.NAO.getValue());

			// Duplicate check by application uuid and version: any match returns false before the
			// move, so the stored package is left untouched.
			List<UploadedVersion> l = searchByApplicationIdAndVersion(u.getApplicationId().getUuid(), u.getVersion());
			UploadedVersion uDatabase = l != null && !l.isEmpty() ? l.get(0) : null;

			if (uDatabase != null) {
				return false;
			}

			// The file name comes from Version.toString(), which getPackage and removeLogically
			// also use to find it.
			Files.move(tempPath, repoPath.resolve(descriptor.getVersion() + ".pkg"), REPLACE_EXISTING);

			persist(u);

			return true;

		}
		return false;
	}

	/**
	 * Recupera o pacote de atualização pelo id
	 *
	 * @param uploadadeId
	 */
	public File getPackage(Long uploadadeId) throws ApplicationException {

		UploadedVersion uploaded = search(uploadadeId);

		if (uploaded == null) {
			throw new ApplicationException("Arquivo não encontrado");
		}

		String vendor = uploaded.getApplicationId().getVendor();
		String appId = uploaded.getApplicationId().getId();

		Path repoPath = null;

		String version = uploaded.getVersion().toString();

		// Major and minor are padded to three digits, as writePackage stores them.
		repoPath = Paths.get(REPOSITORY_NAME, vendor.toLowerCase(), appId.toLowerCase(),
				String.format("%03d", uploaded.getVersion().getMajor()),
				String.format("%03d", uploaded.getVersion().getMinor()), version + ".pkg");

		// With NOFOLLOW_LINKS, a symbolic link counts as present by itself, even if its target is
		// missing.
		if (exists(repoPath, NOFOLLOW_LINKS)) {
			return repoPath.toFile();
		} else {
			throw new ApplicationException("Arquivo não encontrado");
		}

	}

	/**
	 * Path.startsWith compares whole name elements, so /tmp/upload1x is not inside /tmp/upload1,
	 * and base itself is rejected. The path is returned as given, not normalized.
	 */
	private static Path requireInside(Path base, Path path) throws IOException {
		Path normalizedBase = base.toAbsolutePath().normalize();
		Path normalizedPath = path.toAbsolutePath().normalize();
		if (!normalizedPath.startsWith(normalizedBase) || normalizedPath.equals(normalizedBase)) {
			throw new IOException("Caminho inválido: " + path);
		}
		return path;
	}

	/**
	 * Looks up the ApplicationId by the descriptor's id and vendor in their original case; if none
	 * exists, it uses what persist returns.
	 */
	private ApplicationId obterApplicationId(UpdateDescriptor descriptor) {
		ApplicationId applicationId;

		applicationId = new ApplicationId();
		applicationId.setId(descriptor.getId());
		applicationId.setVendor(descriptor.getVendor());

		ApplicationId buscado = applicationIdBusiness.search(applicationId);
		applicationId = buscado != null ? buscado : applicationIdBusiness.persist(applicationId);

		return applicationId;
	}

	@Override
	protected UploadedVersionDAO getDelegate() {
		return dao;
	}

	/**
	 * Remove logicamente uma versão enviada, apaga o pacote do repositório e
	 * cancela seus agendamentos
	 */
	public UploadedVersion removeLogically(Long id) {

		// The DAO marks the record removed and returns it, and its application and version give
		// the file path below.
		UploadedVersion u = getDelegate().removeLogically(id);

		Path path = Paths.get(REPOSITORY_NAME, u.getApplicationId().getVendor().toLowerCase(),
				u.getApplicationId().getId().toLowerCase(), String.format("%03d", u.getVersion().getMajor()),
				String.format("%03d", u.getVersion().getMinor()), u.getVersion().toString() + ".pkg");

		File f = new File(path.toUri());

		if (f.exists()) {
			f.delete();
		}

		// The schedules are cancelled using the record fetched again by id after the logical
		// removal.
		schedulingBusiness.cancelByUploadedVersion(search(id));

		return u;
	}

}
