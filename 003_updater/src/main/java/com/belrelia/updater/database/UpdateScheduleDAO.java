/*
 * Stores and queries rows of UPDATE_SCHEDULE, each keyed by an application sequence number and a
 * version string, and joins them with APPLICATION to rebuild UpdateSchedule objects carrying
 * vendor, id and version. Status is stored as the UpdateStatus ordinal, so the enum's constant
 * order must match the stored integers. Write methods resolve the application's sequence with
 * getApplicationSeq on the connection they already hold, then pass a success flag to commit. Read
 * methods instead close result set, statement and connection together. The scheduling queries pick
 * READY rows by SCHEDULE_DATE, while lookups by vendor and id pass both through getTrimLowercase
 * first.
 */
package com.belrelia.updater.database;

import com.belrelia.updater.api.Application;
import com.belrelia.updater.api.ApplicationVersion;
import com.belrelia.updater.api.Version;
import com.belrelia.updater.util.UpdaterUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * The key type is ApplicationVersion, so vendor, id and version together pick one schedule row.
 */
public class UpdateScheduleDAO extends GenericDAO<UpdateSchedule, ApplicationVersion> {

	/**
	 * Works as an upsert: it counts rows with the same application sequence and version, then
	 * either overwrites STATUS and both dates or inserts a new row. The same object passed in is
	 * returned, not reloaded, so REQUEST_DATE set by the database is not reflected in it.
	 */
	@Override
	public UpdateSchedule persist(UpdateSchedule update) throws DatabaseException {

		// These checks throw NullPointerException, which the DatabaseException handlers below
		// never see.
		if (update == null || update.getApplicationVersion() == null)
			throw new NullPointerException("Dados do update ou da versão são nulos!");
		
		ApplicationVersion applicationVersion = update.getApplicationVersion();

		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT COUNT(*) AS TOTAL FROM UPDATE_SCHEDULE WHERE APPLICATION_SEQ = ? AND VERSION = ?";
		Connection connection = null;
		boolean success = false;
		try {
			connection = getConnection();
			ps = connection.prepareStatement(sql);
			// The sequence is resolved on the same connection before any parameter is bound.
			long applicationUid = getApplicationSeq(applicationVersion, connection);
			String version = applicationVersion.getVersion().toString();
			ps.setLong(1, applicationUid);
			ps.setString(2, version);
			rs = ps.executeQuery();
			long count = 0;
			if (rs.next()) {
				count = rs.getLong("TOTAL");
			}
			// Closed here because ps is reassigned next and the finally block only reaches
			// whichever statement is current at that point.
			UpdaterUtil.close(rs, ps);
			/* Update */
			if (count > 0) {
				sql = "UPDATE UPDATE_SCHEDULE SET STATUS = ?, SCHEDULE_DATE = ?, INSTALL_DATE = ? WHERE APPLICATION_SEQ = ? AND VERSION = ?";
				ps = connection.prepareStatement(sql);
				// Unlike the insert branch, no NEW default is applied, so the status must already
				// be set when a row exists.
				ps.setInt(1, update.getStatus().ordinal());
				setCalendarToTimestamp(ps, 2, update.getScheduleDate());
				setCalendarToTimestamp(ps, 3, update.getInstallDate());
				ps.setLong(4, applicationUid);
				ps.setString(5, version);
			}
			/* Insert */
			else {
				// INSTALL_DATE is left out of the insert, and REQUEST_DATE comes from the database
				// clock rather than from the object.
				sql = "INSERT INTO UPDATE_SCHEDULE (APPLICATION_SEQ, VERSION, STATUS, REQUEST_DATE, SCHEDULE_DATE) VALUES (?, ?, ?, CURRENT_TIMESTAMP(), ?)";
				ps = connection.prepareStatement(sql);
				ps.setLong(1, applicationUid);
				ps.setString(2, version);
				UpdateStatus status = update.getStatus();
				if (status == null) {
					status = UpdateStatus.NEW;
				}
				ps.setInt(3, status.ordinal());
				// A missing schedule date becomes the current time, so the new row is due at once;
				// a NULL date would never satisfy CURRENT_TIMESTAMP() >= SCHEDULE_DATE in
				// getNextUpdate.
				long timeInMillis = -1;
				if (update.getScheduleDate() != null)
					timeInMillis = update.getScheduleDate().getTimeInMillis();
				else
					timeInMillis = System.currentTimeMillis();
				ps.setTimestamp(4, new Timestamp(timeInMillis));
			}
			ps.execute();
			// Set only after execute returns, so any exception reaches commit with false.
			success = true;
		} catch (DatabaseException e) {
			throw e;
		} catch (Exception e) {
			throw new DatabaseException("Erro ao obter/inserir uma atualização no banco!", e);
		} finally {
			UpdaterUtil.close(rs, ps);
			commit(connection, success);
		}
		return update;
	}
	
	/**
	* Define todas as versões não instaladas da aplicação como 'desnecessárias'
	* @param	application Aplicação que terá todas as versões marcadas como desnecessárias
	* @return	Quantidade de registros alterados
	* @exception	DatabaseException Ocorrerá caso problemas com o banco de dados sejam encontrados
	*/
	public int setAllUpdatesUnnecessary(Application application) throws DatabaseException {
		int rows = -1;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// The STATUS <> filter keeps INSTALLED rows untouched, so install history survives while
		// every other row for the application becomes UNNECESSARY.
		String sql = "UPDATE UPDATE_SCHEDULE SET STATUS = ? WHERE STATUS <> ? AND APPLICATION_SEQ = ?";
		Connection connection = null;
		boolean success = false;
		try {
			connection = getConnection();
			ps = connection.prepareStatement(sql);
			long applicationUid = getApplicationSeq(application, connection);
			ps.setInt(1, UpdateStatus.UNNECESSARY.ordinal());
			ps.setInt(2, UpdateStatus.INSTALLED.ordinal());
			ps.setLong(3, applicationUid);
			rows = ps.executeUpdate();
			success = true;
		} catch (DatabaseException e) {
			throw e;
		} catch (Exception e) {
			throw new DatabaseException("Erro ao modificar todas as atualizações para 'desnecessárias' no banco de dados!", e);
		} finally {
			UpdaterUtil.close(rs, ps);
			commit(connection, success);
		}
		return rows;
	}
	
	/**
	* Define as versões não instaladas anteriores à versão informada como 'desnecessárias'
	* @param	lastInstalledVersion	Última versão instalada da aplicação
	* @return	Quantidade de registros alterados
	* @exception	DatabaseException Ocorrerá caso problemas com o banco de dados sejam encontrados
	*/
	public int setUpdatesUnnecessary(ApplicationVersion lastInstalledVersion) throws DatabaseException {
		int rows = -1;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// VERSION is stored as text from Version.toString() and compared component by component
		// as version numbers.
		String sql = "SELECT VERSION FROM UPDATE_SCHEDULE WHERE STATUS <> ? AND APPLICATION_SEQ = ?";
		Connection connection = null;
		boolean success = false;
		try {
			connection = getConnection();
			ps = connection.prepareStatement(sql);
			long applicationUid = getApplicationSeq(lastInstalledVersion, connection);
			Version version = lastInstalledVersion.getVersion();
			ps.setInt(1, UpdateStatus.INSTALLED.ordinal());
			ps.setLong(2, applicationUid);
			rs = ps.executeQuery();
			// Filtering happens in Java: a row qualifies only when version.isNewer(candidate)
			// holds, so rows equal to or later than the last installed version keep their status.
			List<String> olderVersions = new ArrayList<String>();
			while (rs.next()) {
				String candidate = rs.getString("VERSION");
				if (candidate != null && version.isNewer(new Version(candidate)))
					olderVersions.add(candidate);
			}
			// Closed before ps is reused for the update statement below.
			UpdaterUtil.close(rs, ps);
			// Starts at 0 so an application with no older versions returns 0 rather than -1.
			rows = 0;
			// One statement is reused for every version; the INSTALLED check is repeated so a row
			// that became INSTALLED after the select is not overwritten.
			ps = connection.prepareStatement("UPDATE UPDATE_SCHEDULE SET STATUS = ? WHERE STATUS <> ? AND APPLICATION_SEQ = ? AND VERSION = ?");
			for (String older : olderVersions) {
				ps.setInt(1, UpdateStatus.UNNECESSARY.ordinal());
				ps.setInt(2, UpdateStatus.INSTALLED.ordinal());
				ps.setLong(3, applicationUid);
				ps.setString(4, older);
				// The return value is the sum of the per-version counts.
				rows += ps.executeUpdate();
			}
			success = true;
		} catch (DatabaseException e) {
			throw e;
		} catch (Exception e) {
			throw new DatabaseException("Erro ao modificar as atualizações antigas para 'desnecessárias' no banco de dados!", e);
		} finally {
			UpdaterUtil.close(rs, ps);
			commit(connection, success);
		}
		return rows;
	}

	/**
	 * Returns null when no row matches and maps only the first row otherwise. Vendor and id are
	 * trimmed and lowercased, so stored values must be in that form to match. Every exception,
	 * including a DatabaseException from mapping, is wrapped into a new DatabaseException.
	 */
	@Override
	public UpdateSchedule read(ApplicationVersion pk) throws DatabaseException {
		UpdateSchedule update = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT APP.VENDOR, APP.ID, UPD.* "
				+ "FROM UPDATE_SCHEDULE UPD "
				+ "INNER JOIN APPLICATION APP ON UPD.APPLICATION_SEQ  = APP.APPLICATION_SEQ AND APP.VENDOR = ? AND APP.ID  = ? AND UPD.VERSION = ?";
		Connection connection = null;
		try {
			connection = getConnection();
			ps = connection.prepareStatement(sql);
			ps.setString(1, UpdaterUtil.getTrimLowercase(pk.getVendor()));
			ps.setString(2, UpdaterUtil.getTrimLowercase(pk.getId()));
			ps.setString(3, pk.getVersion().toString());
			rs = ps.executeQuery();
			if (rs.next()) {
				update = getUpdateFromResultSet(rs);
			}
		} catch (Exception e) {
			throw new DatabaseException("Erro ao obter status da aplicação!", e);
		} finally {
			UpdaterUtil.close(rs, ps, connection);
		}
		return update;
	}

	/**
	 * Retorna a última versão instalada da aplicação informada
	 * @param application Aplicação a ser buscada a última versão de instalação
	 * @return Última versão instalada da aplicação, null caso nenhuma versão tenha sido identificada
	 */
	public Version getLatestInstalledVersion(Application application) {
		// Every INSTALLED version is read and the highest is kept, so a null version means no
		// INSTALLED row exists for this vendor and id.
		String sql = "SELECT UPD.VERSION AS VERSION FROM APPLICATION APP "
				+ "INNER JOIN UPDATE_SCHEDULE UPD ON APP.APPLICATION_SEQ = UPD.APPLICATION_SEQ AND APP.VENDOR = ? AND  APP.ID = ? AND UPD.STATUS = ? ";
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		Version lastestVersion = null;
		Connection connection = null;
		try {
			String vendor = UpdaterUtil.getTrimLowercase(application.getVendor());
			String id = UpdaterUtil.getTrimLowercase(application.getId());
			connection = getConnection();
			ps = connection.prepareStatement(sql);
			ps.setString(1, vendor);
			ps.setString(2, id);
			ps.setInt(3, UpdateStatus.INSTALLED.ordinal());
			resultSet = ps.executeQuery();
			/* Procura a aplicação verificando status */
			String version = null;
			while (resultSet.next()) {
				String candidate = resultSet.getString("VERSION");
				// Keeps the first non-null candidate, then replaces it whenever a later one is
				// newer by isNewer, so row order from the query does not matter.
				if (candidate != null && (version == null || new Version(candidate).isNewer(new Version(version))))
					version = candidate;
			}
			try {
				if (version == null) {
					logger.debug("Não foi encontrada nenhuma versão instalada para a aplicação de empresa: '" + vendor + "', aplicação: '" + id + "'.");
				}
				else {
					logger.debug("Última versão instalada para a aplicação de empresa: '" + vendor + "', aplicação: '" + id + "' => '" + version + "'.");
					// A string that fails to parse in the loop above already went to the outer
					// catch, which also leaves the result null.
					lastestVersion = new Version(version);
				}
			} catch (Exception e) {
				logger.error("Erro ao converter a versão do banco de dados na versão do atualizador de versão!", e);
			}
		} catch (Exception e) {
			// Failures are logged, not thrown, so callers get null both for no INSTALLED row and
			// for a database error.
			logger.error("Erro ao obter dados das aplicações a serem baixados do banco embarcado!", e);
		} finally {
			UpdaterUtil.close(resultSet, ps, connection);
		}
		return lastestVersion;
	}
	
	/**
	 * Returns READY rows whose schedule date is NULL or already reached, oldest request first. A
	 * row that fails mapping is logged and skipped, so one bad status does not drop the others. A
	 * query failure is only logged, leaving an empty or partial list.
	 */
	public List<UpdateSchedule> getReadyToInstallUpdates() {
		String sql = "SELECT APP.VENDOR, APP.ID, UPD.* "
				+ "FROM APPLICATION APP INNER JOIN UPDATE_SCHEDULE UPD "
				+ "ON APP.APPLICATION_SEQ = UPD.APPLICATION_SEQ AND UPD.STATUS IN (" + UpdateStatus.READY.ordinal() + ") "
				+ "AND (UPD.SCHEDULE_DATE IS NULL OR CURRENT_TIMESTAMP() >= UPD.SCHEDULE_DATE) "
				+ "ORDER BY UPD.REQUEST_DATE ASC";
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		List<UpdateSchedule> listApplicationsToUpdate = new ArrayList<UpdateSchedule>();
		Connection connection = null;
		try {
			connection = getConnection();
			ps = connection.prepareStatement(sql);
			resultSet = ps.executeQuery();
			while (resultSet.next()) {
				try {
					UpdateSchedule update = getUpdateFromResultSet(resultSet);
					listApplicationsToUpdate.add(update);
				} catch (Exception e) {
					logger.error("Erro ao adicionar aplicação a ser baixada!", e);
				}
			}
		} catch (Exception e) {
			logger.error("Erro ao obter dados das aplicações a serem baixados do banco embarcado!", e);
		} finally {
			UpdaterUtil.close(resultSet, ps, connection);
		}
		return listApplicationsToUpdate;		
	}

	/**
	 * Returns the earliest SCHEDULE_DATE among READY rows in epoch milliseconds, or 0 when there
	 * is none; MIN ignores NULL dates. Past dates count too, so with rows at 5000 and 9000 ms the
	 * result is 5000 even if the clock already reads 7000.
	 */
	public long getNextUpdateTime() throws DatabaseException {
		long nextUpdateTime = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT MIN(UPD.SCHEDULE_DATE) AS NEXT_DATE "
				+ "FROM UPDATE_SCHEDULE UPD WHERE UPD.STATUS = " + UpdateStatus.READY.ordinal();
		Connection connection = null;
		try {
			connection = getConnection();
			ps = connection.prepareStatement(sql);
			rs = ps.executeQuery();
			if (rs.next()) {
				Timestamp timestamp = rs.getTimestamp("NEXT_DATE");
				if (timestamp != null)
					nextUpdateTime = timestamp.getTime();
			}
		} catch (DatabaseException e) {
			throw e;
		} catch (Exception e) {
			throw new DatabaseException("Erro ao obter dados do próximo update a ser efetuado!", e);
		} finally {
			UpdaterUtil.close(rs, ps, connection);
		}
		return nextUpdateTime;
	}

	/**
	 * Same as getNextUpdateTime but strictly after from: with rows at 5000 and 9000 ms and from =
	 * 5000, the result is 9000; with from = 9000 it is 0.
	 */
	public long getNextUpdateTimeFrom(long from) throws DatabaseException {
		long nextUpdateTime = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT MIN(UPD.SCHEDULE_DATE) AS NEXT_DATE "
				+ "FROM UPDATE_SCHEDULE UPD WHERE UPD.STATUS = " + UpdateStatus.READY.ordinal() + " AND UPD.SCHEDULE_DATE > ?";
		Connection connection = null;
		try {
			connection = getConnection();
			ps = connection.prepareStatement(sql);
			// Despite its name, this holds the caller's from value, not the current time.
			Timestamp now = new Timestamp(from);
			ps.setTimestamp(1, now);
			rs = ps.executeQuery();
			if (rs.next()) {
				Timestamp timestamp = rs.getTimestamp("NEXT_DATE");
				if (timestamp != null)
					nextUpdateTime = timestamp.getTime();
			}
		} catch (DatabaseException e) {
			throw e;
		} catch (Exception e) {
			throw new DatabaseException("Erro ao obter dados do próximo update a ser efetuado!", e);
		} finally {
			UpdaterUtil.close(rs, ps, connection);
		}
		return nextUpdateTime;
	}

	/**
	 * Picks the single READY row with the earliest schedule date that is already due, or null.
	 * Rows with a NULL SCHEDULE_DATE never pass the >= test here, although
	 * getReadyToInstallUpdates includes them.
	 */
	public UpdateSchedule getNextUpdate() throws DatabaseException {
		UpdateSchedule update = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT TOP 1 APP.VENDOR, APP.ID, UPD.* "
				+ "FROM UPDATE_SCHEDULE UPD INNER JOIN APPLICATION APP ON UPD.APPLICATION_SEQ = APP.APPLICATION_SEQ AND UPD.STATUS = " + UpdateStatus.READY.ordinal() + " "
				+ "AND CURRENT_TIMESTAMP() >= UPD.SCHEDULE_DATE"
				+ " ORDER BY UPD.SCHEDULE_DATE ASC ";
		Connection connection = null;
		try {
			connection = getConnection();
			ps = connection.prepareStatement(sql);
			rs = ps.executeQuery();
			if (rs.next()) {
				update = getUpdateFromResultSet(rs);
			}
		} catch (DatabaseException e) {
			throw e;
		} catch (Exception e) {
			throw new DatabaseException("Erro ao obter dados de updates não concluídos!", e);
		} finally {
			UpdaterUtil.close(rs, ps, connection);
		}
		return update;
	}

	/**
	 * Expects the VENDOR and ID columns from APPLICATION plus UPDATE_SCHEDULE's VERSION, STATUS
	 * and three date columns, which is why every caller selects APP.VENDOR, APP.ID, UPD.*.
	 */
	private UpdateSchedule getUpdateFromResultSet(ResultSet rs) throws SQLException, DatabaseException {
		UpdateSchedule update = new UpdateSchedule();
		String version = rs.getString("VERSION");
		String id = rs.getString("ID");
		String vendor = rs.getString("VENDOR");
		ApplicationVersion applicationVersion = new ApplicationVersion();
		applicationVersion.setId(id);
		applicationVersion.setVendor(vendor);
		applicationVersion.setVersion(new Version(version));
		update.setApplicationVersion(applicationVersion);
		int st = rs.getInt("STATUS");
		UpdateStatus[] values = UpdateStatus.values();
		// The stored integer indexes values() directly: if UpdateStatus had five constants, a
		// stored 5 would be rejected here while 0 to 4 map to constants.
		if (st > values.length-1) {
			throw new DatabaseException("Valor do status no banco inválido ! Versao: " + applicationVersion + ". Status: '" + st + "'.");
		}
		update.setStatus(values[st]);
		update.setRequestDate(getTimestampToCalendar(rs, "REQUEST_DATE"));
		update.setScheduleDate(getTimestampToCalendar(rs, "SCHEDULE_DATE"));
		update.setInstallDate(getTimestampToCalendar(rs, "INSTALL_DATE"));
		return update;
	}
	
	/**
	 * The ordinal is read while the SQL is built, before the try, so a null status throws
	 * NullPointerException instead of DatabaseException. Only rows already due are returned, NULL
	 * schedule dates excluded, and one row that fails mapping aborts the whole call.
	 */
	public List<UpdateSchedule> findByStatus(UpdateStatus status) throws DatabaseException {
		List<UpdateSchedule> updates = new ArrayList<UpdateSchedule>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT APP.VENDOR, APP.ID, UPD.* "
				+ "FROM UPDATE_SCHEDULE UPD "
				+ "INNER JOIN APPLICATION APP ON UPD.APPLICATION_SEQ = APP.APPLICATION_SEQ AND UPD.STATUS IN (" + status.ordinal() + ") "
				+ "AND (CURRENT_TIMESTAMP() >= UPD.SCHEDULE_DATE)";
		Connection connection = null;
		try {
			connection = getConnection();
			ps = connection.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				UpdateSchedule update = getUpdateFromResultSet(rs);
				updates.add(update);
			}
		} catch (Exception e) {
			throw new DatabaseException("Erro ao obter aplicações não instaladas da aplicação!", e);
		} finally {
			UpdaterUtil.close(rs, ps, connection);
		}
		return updates;
	}

	public List<UpdateSchedule> findByApplication(Application application) {
		return null;
	}
	
	/**
	 * Busca os pedidos de atualização com status NEW da aplicação
	 * @throws DatabaseException Ocorrerá caso problemas com o banco de dados sejam encontrados
	 */
	public List<UpdateSchedule> findByApplicationNew(Application application) throws DatabaseException {
		List<UpdateSchedule> updates = new ArrayList<UpdateSchedule>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT APP.VENDOR, APP.ID, UPD.* "
				+ "FROM UPDATE_SCHEDULE UPD "
				+ "INNER JOIN APPLICATION APP ON UPD.APPLICATION_SEQ  = APP.APPLICATION_SEQ AND APP.VENDOR = ? AND APP.ID  = ? AND UPD.STATUS = " + UpdateStatus.NEW.ordinal();
		Connection connection = null;
		try {
			connection = getConnection();
			ps = connection.prepareStatement(sql);
			ps.setString(1, UpdaterUtil.getTrimLowercase(application.getVendor()));
			ps.setString(2, UpdaterUtil.getTrimLowercase(application.getId()));
			rs = ps.executeQuery();
			while (rs.next()) {
				UpdateSchedule update = getUpdateFromResultSet(rs);
				updates.add(update);
			}
		} catch (Exception e) {
			throw new DatabaseException("Erro ao obter aplicações não instaladas da aplicação!", e);
		} finally {
			UpdaterUtil.close(rs, ps, connection);
		}
		return updates;
	}

	
}
