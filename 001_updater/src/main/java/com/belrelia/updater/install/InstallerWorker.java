/*
 * Supplies the update/rollback hooks of an AbstractInstaller thread, which the Installer singleton
 * starts only outside LIBRARY startup mode. getNextRecord picks the next schedule, process
 * installs or rolls it back, and onSuccess or onError records the outcome through the update
 * manager. All database state is read and written through getUpdateManager().
 */
package com.belrelia.updater.install;

import com.belrelia.updater.ApplicationUpdaterService;
import com.belrelia.updater.api.ApplicationVersion;
import com.belrelia.updater.api.UpdaterException;
import com.belrelia.updater.database.DatabaseException;
import com.belrelia.updater.database.RollbackSchedule;
import com.belrelia.updater.database.RollbackStatus;
import com.belrelia.updater.database.Schedule;
import com.belrelia.updater.database.UpdateSchedule;
import com.belrelia.updater.database.UpdateStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class InstallerWorker extends AbstractInstaller {
   private static final Logger logger = LoggerFactory.getLogger(InstallerWorker.class);

   public InstallerWorker() {
      // Appending the thread id keeps names distinct when Installer.start replaces a worker that
      // has already left the NEW state.
      this.setName("InstallerWorker-"+this.getId());
   }

   @Override
   protected String getDescription() {
      return "update/rollback";
   }

   @Override
   protected void process(Schedule schedule) throws UpdaterException {
      // A null schedule is rejected as a NullPointerException rather than an UpdaterException.
      if (schedule == null) {
         throw new NullPointerException("Dados do agendamento n\u00c3\u00a3o podem ser nulos!");
      }

      // Schedules that are neither UpdateSchedule nor RollbackSchedule fall through with no
      // action.
      if (schedule instanceof UpdateSchedule) {
         UpdateSchedule update = (UpdateSchedule)schedule;
         ApplicationVersion applicationVersion = update.getApplicationVersion();

         this.install(applicationVersion);
      } else if (schedule instanceof RollbackSchedule) {

         // Rollback goes through the Installer singleton, which hands it to that singleton's
         // current installerWorker, not necessarily this instance.
         Installer.getInstance().rollback(((RollbackSchedule) schedule).getBaseVersion());

      }
   }

   @Override
   protected void onSuccess(Schedule schedule) {
      if (schedule instanceof UpdateSchedule) {
         try {
            // A DatabaseException here is only logged, so a failed status write does not undo or
            // fail the finished install.
            getUpdateManager().setAndNotifyUpdate((UpdateSchedule) schedule, UpdateStatus.INSTALLED);
         } catch (DatabaseException e) {
            logger.error("Erro ao modificar status de atualiza\u00c3\u00a7\u00c3\u00a3o para 'instalado' no banco de dados!", e);
         }
      } else if (schedule instanceof RollbackSchedule) {
         try {
            getUpdateManager().setAndNotifyRollback((RollbackSchedule)schedule, RollbackStatus.ROLLBACKED);
         } catch (DatabaseException e) {
            logger.error("Erro ao modificar status de rollback para 'conclu\u00c3\u00addo' no banco de dados!", e);
         }
      }

   }

   @Override
   protected void onError(Schedule schedule, Throwable lastThrowable) {
      if (schedule instanceof UpdateSchedule) {
         try {
            // As in onSuccess, failing to store the ERROR status is logged and not rethrown.
            getUpdateManager().setAndNotifyUpdate((UpdateSchedule) schedule, UpdateStatus.ERROR);
         } catch (DatabaseException e) {
            logger.error("N\u00c3\u00a3o foi poss\u00c3\u00advel modificar status de rollback no banco para 'erro'!", e);
         }
      } else if (schedule instanceof RollbackSchedule) {
         try {
            getUpdateManager().setAndNotifyRollback((RollbackSchedule)schedule, RollbackStatus.ERROR);
         } catch (DatabaseException e) {
            logger.error("Nao foi possivel modificar status de rollback no banco para 'erro'!", e);
         }
      }

   }

   @Override
   protected Schedule getNextRecord() throws DatabaseException {
      // Cancela as atualizações pendentes antes de buscar o próximo agendamento
      getUpdateManager().cancelPendingUpdates();

      // Rollbacks take priority: the update queue is read only when no rollback is pending.
      Schedule schedule = getUpdateManager().getNextRollback();
      if (schedule == null) { // Se não houve rollback agendado...
         // ... segue para a fila de atualizações
         schedule = getUpdateManager().getNextUpdate();
         if (schedule != null) {
            // The listener is told the update is ready before it is returned for processing; the
            // cast assumes getNextUpdate yields an UpdateSchedule.
            ApplicationUpdaterService.getInstance().updateReady((UpdateSchedule)schedule);
         }
      }

      return schedule;
   }

   @Override
   protected long getNextRecordProcessingTime() throws DatabaseException {
      return getUpdateManager().getNextUpdateTime();
   }
}
