/*
 * Stores and loads rollback schedules in the ROLLBACK_SCHEDULE table, keyed by an application
 * sequence and a version string. persist upserts one row; read, searchByStatus and
 * getNextRollbackSchedule query it joined to APPLICATION. All three queries turn rows into objects
 * through getRollbackScheduleFromResultSet. Status is stored as the ordinal of RollbackStatus, so
 * reordering that enum changes the meaning of rows already saved.
 */
package com.belrelia.updater.database;

import com.belrelia.updater.api.ApplicationVersion;
import com.belrelia.updater.api.Version;
import com.belrelia.updater.util.UpdaterUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RollbackScheduleDAO extends GenericDAO<RollbackSchedule, ApplicationVersion> {

  /**
   * Persiste ou atualiza os dados de rollback de uma versão no banco de dados.
   * 
   * @param rollback
   *          Objeto com os dados do rollback.
   * @throws DatabaseException
   */
  @Override
  public RollbackSchedule persist(RollbackSchedule rollback) throws DatabaseException {
    if ((rollback == null) || (rollback.getBaseVersion() == null)) {
      throw new NullPointerException("Dados do rollback ou da versão são nulos!");
    }
    ApplicationVersion applicationVersion = rollback.getBaseVersion();
    PreparedStatement ps = null;
    ResultSet rs = null;
    // Counts existing rows for the application sequence and version so the same key leads to an
    // UPDATE instead of a second INSERT.
    String sql = "SELECT COUNT(*) AS TOTAL FROM ROLLBACK_SCHEDULE WHERE APPLICATION_SEQ = ? AND VERSION = ?";
    Connection connection = null;
    boolean success = false;
    try {
      connection = getConnection();
      ps = connection.prepareStatement(sql);
      // Resolves the application sequence on the same connection that will run the write, so both
      // the lookup and the write go through that connection.
      long applicationUid = this.getApplicationSeq(applicationVersion, connection);
      String version = applicationVersion.getVersion().toString();
      ps.setLong(1, applicationUid);
      ps.setString(2, version);
      rs = ps.executeQuery();
      long count = 0;
      if (rs.next()) {
        count = rs.getLong("TOTAL");
      }
      // Releases the count query's result set and statement before ps is reused for the write;
      // without this the first statement would be left open once ps is reassigned.
      UpdaterUtil.close(rs, ps);
      if (count > 0) {
        sql = "UPDATE ROLLBACK_SCHEDULE SET STATUS = ?, ROLLBACK_DATE = ? WHERE APPLICATION_SEQ = ? AND VERSION = ?";
        ps = connection.prepareStatement(sql);
        // On update only the status and rollback date change; the request date recorded at insert
        // time is kept.
        ps.setInt(1, rollback.getStatus().ordinal());
        setCalendarToTimestamp(ps, 2, rollback.getRollbackDate());
        ps.setLong(3, applicationUid);
        ps.setString(4, version);
      } else {
        // A new row gets the database's current time as its request date and a null rollback date,
        // whatever dates the object carries.
        sql = "INSERT INTO ROLLBACK_SCHEDULE (APPLICATION_SEQ, VERSION, STATUS, REQUEST_DATE, ROLLBACK_DATE) VALUES (?, ?, ?, CURRENT_TIMESTAMP(), NULL)";
        ps = connection.prepareStatement(sql);
        ps.setLong(1, applicationUid);
        ps.setString(2, version);
        RollbackStatus status = rollback.getStatus();
        if (status == null) {
          // A schedule persisted with no status starts as READY, ordinal 0.
          status = RollbackStatus.READY;
        }
        ps.setInt(3, status.ordinal());
      }
      ps.execute();
      // success becomes true only after the write ran, and the finally block passes it to commit,
      // so an exception anywhere before here reaches commit with false.
      success = true;
    } catch (DatabaseException e) {
      throw e;
    } catch (Exception e) {
      throw new DatabaseException("Erro ao obter/inserir um rollback no banco!", e);
    } finally {
      UpdaterUtil.close(rs, ps);
      commit(connection, success);
    }
    return rollback;
  }

  /**
   * Obtém os dados de rollback para uma versão específica.
   * 
   * @param pk
   *          Versão desejada.
   * @return Dados do rollback ou {@code null} se não tiver rollback cadastrado no banco.
   * @throws DatabaseException
   */
  @Override
  public RollbackSchedule read(ApplicationVersion pk) throws DatabaseException {
    RollbackSchedule rollback = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    String sql = "SELECT APP.VENDOR, APP.ID, R.* FROM ROLLBACK_SCHEDULE R INNER JOIN APPLICATION APP ON R.APPLICATION_SEQ  = APP.APPLICATION_SEQ AND APP.VENDOR = ? AND APP.ID  = ? AND R.VERSION = ?";
    Connection connection = null;
    try {
      connection = getConnection();
      ps = connection.prepareStatement(sql);
      // Vendor and id are trimmed and lowercased before matching, so the lookup for " Acme " uses
      // "acme".
      ps.setString(1, UpdaterUtil.getTrimLowercase(pk.getVendor()));
      ps.setString(2, UpdaterUtil.getTrimLowercase(pk.getId()));
      ps.setString(3, pk.getVersion().toString());
      rs = ps.executeQuery();
      // Only the first matching row is used; with no match the method returns null.
      if (rs.next()) {
        rollback = getRollbackScheduleFromResultSet(rs);
      }
    } catch (Exception e) {
      throw new DatabaseException("Erro ao obter status do rollback!", e);
    } finally {
      UpdaterUtil.close(rs, ps, connection);
    }
    return rollback;
  }

  /**
   * Obtém a relação dos rollbacks agendados que estão com um status específico.
   * 
   * @param status
   *          Status do rollback.
   * @return Lista de {@code RollbackSchedule} com os rollbacks encontrados.
   */
  public List<RollbackSchedule> searchByStatus(RollbackStatus status) {
    if (status == null) {
      throw new NullPointerException("Status de rollback nulo!");
    }
    // The status ordinal is written directly into the SQL text, and rows come back oldest request
    // first.
    String sql = "SELECT APP.VENDOR, APP.ID, R.* FROM APPLICATION APP INNER JOIN ROLLBACK_SCHEDULE R ON APP.APPLICATION_SEQ = R.APPLICATION_SEQ AND R.STATUS = " + status.ordinal() + " ORDER BY R.REQUEST_DATE ASC";
    PreparedStatement ps = null;
    ResultSet resultSet = null;
    List<RollbackSchedule> listApplicationsToRollback = new ArrayList<>();
    Connection connection = null;
    try {
      connection = getConnection();
      ps = connection.prepareStatement(sql);
      resultSet = ps.executeQuery();
      while (resultSet.next()) {
        // A row that fails to convert, such as one with an out-of-range status, is logged and
        // skipped, so the list holds only the rows that converted.
        try {
          RollbackSchedule rollback = getRollbackScheduleFromResultSet(resultSet);
          listApplicationsToRollback.add(rollback);
        } catch (Exception e) {
          logger.error("Erro ao adicionar aplicação a ser baixada!", e);
        }
      }
    } catch (Exception e) {
      // Query or connection failures surface as an unchecked IllegalStateException, not a
      // DatabaseException.
      throw new IllegalStateException("Erro ao obter dados das aplicações a serem efetuadas o 'rollback'!", e);
    } finally {
      UpdaterUtil.close(resultSet, ps, connection);
    }
    return listApplicationsToRollback;
  }

  /**
   * Obtém o próximo rollback agendado a ser efetuado (o que está com o status NEW e menor data de solicitação).
   * 
   * @return Dados do objeto de {@code RollbackSchedule} a ser processado.
   * @throws DatabaseException
   */
  public RollbackSchedule getNextRollbackSchedule() throws DatabaseException {
    RollbackSchedule rollback = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    // TOP 1 with ascending REQUEST_DATE selects the single oldest request whose status ordinal
    // equals that of UpdateStatus.NEW; the method returns null when no row matches.
    String sql = "SELECT TOP 1 APP.VENDOR, APP.ID, R.* FROM APPLICATION APP INNER JOIN ROLLBACK_SCHEDULE R ON APP.APPLICATION_SEQ = R.APPLICATION_SEQ AND R.STATUS = " + UpdateStatus.NEW.ordinal() + " ORDER BY R.REQUEST_DATE ASC";
    Connection connection = null;
    try {
      connection = getConnection();
      ps = connection.prepareStatement(sql);
      rs = ps.executeQuery();
      if (rs.next()) {
        rollback = getRollbackScheduleFromResultSet(rs);
      }
    } catch (DatabaseException e) {
      throw e;
    } catch (Exception e) {
      throw new DatabaseException("Erro ao obter dados de rollbacks novos!", e);
    } finally {
      UpdaterUtil.close(rs, ps, connection);
    }
    return rollback;
  }

  /**
   * Obtém os dados de rollback a partir de um result set da aplicação/versão.
   * 
   * @param rs
   *          Objeto {@code ResultSet} do banco.
   * @return Objeto com os dados do rollback.
   * @throws SQLException
   * @throws DatabaseException
   */
  private RollbackSchedule getRollbackScheduleFromResultSet(ResultSet rs) throws SQLException, DatabaseException {
    RollbackSchedule rollback = new RollbackSchedule();
    // The base version is rebuilt from the joined APPLICATION columns ID and VENDOR plus the
    // schedule's VERSION string.
    String version = rs.getString("VERSION");
    String id = rs.getString("ID");
    String vendor = rs.getString("VENDOR");
    ApplicationVersion baseVersion = new ApplicationVersion();
    baseVersion.setId(id);
    baseVersion.setVendor(vendor);
    baseVersion.setVersion(new Version(version));
    rollback.setBaseVersion(baseVersion);
    int statusIndex = rs.getInt("STATUS");
    RollbackStatus values[] = RollbackStatus.values();
    // Rejects ordinals past the end of RollbackStatus; with five constants the highest valid index
    // is 4, so a stored 5 throws DatabaseException.
    if (statusIndex > values.length - 1) {
      throw new DatabaseException("Valor do status no banco inválido ! Versao: " + baseVersion + ". Status: '" + statusIndex + "'.");
    }
    rollback.setStatus(values[statusIndex]);
    rollback.setRequestDate(getTimestampToCalendar(rs, "REQUEST_DATE"));
    rollback.setRollbackDate(getTimestampToCalendar(rs, "ROLLBACK_DATE"));
    return rollback;
  }
}
