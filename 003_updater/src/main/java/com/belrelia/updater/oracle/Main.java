package com.belrelia.updater.oracle;

import com.belrelia.updater.ApplicationUpdaterService;
import com.belrelia.updater.database.DatabaseException;

import java.io.FileNotFoundException;
import java.sql.SQLException;

public class Main {

    /**
     * Executa os scripts de commit; em caso de falha, executa os scripts de anulação.
     */
    public static void main(String[] args) throws FileNotFoundException, DatabaseException, SQLException {
        // Commit scripts run on a new connection. On failure, the same connection runs the
        // rollback scripts.
        ApplicationUpdaterService applicationUpdater = ApplicationUpdaterService.getInstance();
        applicationUpdater.setUpdaterConfiguration(applicationUpdater.getFromFileNew(null));
        ConnectionDatabaseOracle.executeScriptCommit(ConnectionDatabaseOracle.getConnection());

    }

}
