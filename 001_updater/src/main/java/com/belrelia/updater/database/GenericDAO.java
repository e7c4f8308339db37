package com.belrelia.updater.database;

import com.belrelia.updater.api.Application;
import com.belrelia.updater.util.UpdaterUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base dos DAOs do banco local do atualizador: um banco H2 em arquivo na pasta de trabalho
 * ('./database/updater'). As tabelas (schema.sql, junto desta classe) são criadas na primeira
 * conexão. Cada conexão vem sem auto-commit; commit(Connection, boolean) confirma ou desfaz e fecha.
 */
public abstract class GenericDAO<T, PK> {

	protected static final Logger logger = LoggerFactory.getLogger(GenericDAO.class);

	/** Banco em arquivo relativo à pasta de trabalho; fica aberto até o fim da JVM. */
	private static final String DATABASE_URL = "jdbc:h2:./database/updater;DB_CLOSE_DELAY=-1";
	private static final String DATABASE_USER = "sa";
	private static final String DATABASE_PASSWORD = "";

	private static final String SCHEMA_RESOURCE = "schema.sql";

	private static boolean schemaCreated = false;

	public abstract T persist(T entity) throws DatabaseException;

	public abstract T read(PK pk) throws DatabaseException;

	/**
	 * Abre uma conexão com o banco local (auto-commit desligado), criando as tabelas na primeira vez.
	 */
	protected Connection getConnection() throws DatabaseException {
		try {
			createSchema();
			Connection connection = DriverManager.getConnection(DATABASE_URL, DATABASE_USER, DATABASE_PASSWORD);
			connection.setAutoCommit(false);
			return connection;
		} catch (SQLException e) {
			throw new DatabaseException("Não foi possível conectar no banco de dados local! '" + DATABASE_URL + "'", e);
		}
	}

	private static synchronized void createSchema() throws SQLException, DatabaseException {
		if (schemaCreated) {
			return;
		}
		String script = readSchema();
		Connection connection = DriverManager.getConnection(DATABASE_URL, DATABASE_USER, DATABASE_PASSWORD);
		Statement statement = null;
		try {
			statement = connection.createStatement();
			for (String sql : script.split(";")) {
				if (!sql.trim().isEmpty()) {
					statement.execute(sql);
				}
			}
		} finally {
			UpdaterUtil.close(statement);
			UpdaterUtil.close(connection);
		}
		schemaCreated = true;
		logger.debug("Tabelas do banco de dados local verificadas/criadas: '" + DATABASE_URL + "'.");
	}

	private static String readSchema() throws DatabaseException {
		InputStream input = GenericDAO.class.getResourceAsStream(SCHEMA_RESOURCE);
		if (input == null) {
			throw new DatabaseException("Script de criação do banco de dados local não encontrado: '" + SCHEMA_RESOURCE + "'!");
		}
		Scanner scanner = new Scanner(input, "UTF-8");
		try {
			StringBuilder sb = new StringBuilder();
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				if (!line.trim().startsWith("--")) {
					sb.append(line).append('\n');
				}
			}
			return sb.toString();
		} finally {
			scanner.close();
			try {
				input.close();
			} catch (IOException e) { /* ignora */ }
		}
	}

	/**
	 * Confirma (success) ou desfaz (falha) as alterações e fecha a conexão. Uma falha ao confirmar
	 * desfaz as alterações e é lançada.
	 */
	protected void commit(Connection connection, boolean success) throws DatabaseException {
		if (connection == null) {
			return;
		}
		try {
			if (connection.isClosed()) {
				return;
			}
			if (success) {
				connection.commit();
			} else {
				connection.rollback();
			}
		} catch (SQLException e) {
			try {
				connection.rollback();
			} catch (SQLException e1) {
				logger.error("Erro ao desfazer as alterações no banco de dados local!", e1);
			}
			if (success) {
				throw new DatabaseException("Erro ao confirmar as alterações no banco de dados local!", e);
			}
			logger.error("Erro ao desfazer as alterações no banco de dados local!", e);
		} finally {
			UpdaterUtil.close(connection);
		}
	}

	/**
	 * Sequencial da aplicação (vendor e id sem espaços e em minúsculas), incluída na tabela
	 * APPLICATION se ainda não existir.
	 */
	protected long getApplicationSeq(Application application, Connection connection) throws SQLException {
		String vendor = UpdaterUtil.getTrimLowercase(application.getVendor());
		String id = UpdaterUtil.getTrimLowercase(application.getId());

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement("SELECT APPLICATION_SEQ FROM APPLICATION WHERE VENDOR = ? AND ID = ?");
			ps.setString(1, vendor);
			ps.setString(2, id);
			rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getLong("APPLICATION_SEQ");
			}
			UpdaterUtil.close(rs, ps);

			ps = connection.prepareStatement("INSERT INTO APPLICATION (VENDOR, ID) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, vendor);
			ps.setString(2, id);
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			if (!rs.next()) {
				throw new SQLException("Sequencial da aplicação não foi gerado! Empresa: '" + vendor + "', aplicação: '" + id + "'.");
			}
			return rs.getLong(1);
		} finally {
			UpdaterUtil.close(rs, ps);
		}
	}

	/** Grava a data no parâmetro; data nula grava NULL. */
	protected void setCalendarToTimestamp(PreparedStatement ps, int index, Calendar calendar) throws SQLException {
		if (calendar == null) {
			ps.setNull(index, Types.TIMESTAMP);
		} else {
			ps.setTimestamp(index, new Timestamp(calendar.getTimeInMillis()));
		}
	}

	/** Data da coluna; NULL dá null. */
	protected Calendar getTimestampToCalendar(ResultSet rs, String column) throws SQLException {
		Timestamp timestamp = rs.getTimestamp(column);
		if (timestamp == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp.getTime());
		return calendar;
	}
}
