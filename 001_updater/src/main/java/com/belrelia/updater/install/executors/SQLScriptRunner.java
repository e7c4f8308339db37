package com.belrelia.updater.install.executors;

import java.sql.Connection;

import org.apache.ibatis.jdbc.ScriptRunner;

/**
 * Executor de scripts SQL por JDBC: o ScriptRunner do MyBatis (delimitador, parada no primeiro
 * erro, logs). Com stopOnError, uma falha é lançada (RuntimeSqlException).
 */
public class SQLScriptRunner extends ScriptRunner {

	public SQLScriptRunner(Connection connection) {
		super(connection);
	}
}
