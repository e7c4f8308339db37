package com.belrelia.updater.install;

import com.belrelia.updater.ApplicationUpdaterService;
import com.belrelia.updater.Stoppable;
import com.belrelia.updater.api.ApplicationVersion;
import com.belrelia.updater.api.UpdaterException;
import com.belrelia.updater.api.Version;
import com.belrelia.updater.database.UpdateSchedule;
import com.belrelia.updater.download.PackageFile;
import com.belrelia.updater.util.StartupMode;
import com.belrelia.updater.util.UpdaterUtil;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsável por instalar e executar os rollbacks para
 * uma determinada versão.
 *
 * Utiliza {@link InstallerWorker} em uma modalidade assíncrona
 *
 */
public class Installer implements Stoppable {

   /**
    * Lazily created singleton; getInstance is synchronized, so concurrent first calls still get a
    * single instance.
    */
   private static Installer instance = null;

   private InstallerWorker installerWorker = new InstallerWorker();
   private UpdateReadyWorker updateReadyWorker = null;

   private boolean started = false;

   public static final String DOWNLOADS_FOLDER_NAME="downloads";

   private static final Logger logger = LoggerFactory.getLogger(Installer.class);

   /**
    * Set once in start(); it decides which of the two workers stop() and checkUpdates() act on.
    */
   private boolean canInstall = false;

   private Installer() {

   }

   public synchronized static Installer getInstance() {
      if (instance == null) {
         instance = new Installer();
      }
      return instance;
   }

   public synchronized void start() {

      // Calling start twice without a stop in between throws.
      if (started) {
         throw new IllegalStateException("Não se pode iniciar o servico que já está iniciado [PackageDownloader]!");
      }

      // In LIBRARY mode nothing is installed by this service; only UpdateReadyWorker runs, to
      // report updates that are ready.
      canInstall = ApplicationUpdaterService.getInstance().getStartupMode()!= StartupMode.LIBRARY;

      if (canInstall) {
         if (installerWorker.getState() != Thread.State.NEW) {
            installerWorker = new InstallerWorker();
         }
         installerWorker.start();
      } else {
         updateReadyWorker = new UpdateReadyWorker();
         updateReadyWorker.start();
      }
      started = true;
      logger.info("Instalador iniciado" + (canInstall ? "!" : " (apenas notifica as atualizações prontas)!"));
   }

   @Override
   public synchronized void stop() {
      started = false;

      if (canInstall) {
         if (this.installerWorker != null) {
            installerWorker.setFinish(true);
            installerWorker.interrupt();
         }
      } else {
         updateReadyWorker.setFinish(true);
         updateReadyWorker.interrupt();
      }
   }

   /**
    * Does nothing until start() has run; afterwards it wakes the installer or refreshes the
    * notifier, depending on the mode.
    */
   public synchronized void checkUpdates() {
      if (started) {
         if (canInstall) {
            logger.debug("Verificando se existem dados a serem atualizados imediatamente!");
            installerWorker.wakeUp();
         } else {
            logger.debug("Verificando se existem dados a serem notificados!");
            updateReadyWorker.refresh();
         }
      }
   }

   /**
    * The install and rollback methods call installerWorker directly, whatever the values of
    * started or canInstall.
    */
   public void install(File packagePath) throws UpdaterException {
      installerWorker.install(packagePath);
   }

   /**
    * Instala uma versão do sistema.
    *
    * Faz uso do {@link InstallerWorker}
    *
    * @param applicationVersion Versão a ser instalada
    * @throws UpdaterException Caso ocorra algum problema durante a instalação
    */
   public void install(ApplicationVersion applicationVersion) throws UpdaterException {
      installerWorker.install(applicationVersion);
   }

   /**
    * Faz o rollback da atualização referenciada por <code>applicationVersion</code>.
    *
    * @param applicationVersion Aplicação que deseja-se fazer o rollback.
    *
    * @throws UpdaterException Quando acontece qualquer erro durante a execução do rollback.
    */
   public void rollback(ApplicationVersion applicationVersion) throws UpdaterException {
      installerWorker.rollback(applicationVersion);
   }

   /**
    * Verifica se o pacote dependente foi baixado com sucesso.
    *
    * @param update Dados da atualização
    * @return Verdadeiro caso o pacote tenha sido baixado com sucesso; falso em caso contrário
    */
   public boolean isPackageDependenciesDownloaded(UpdateSchedule update) {
      ApplicationVersion applicationVersion = update.getApplicationVersion();
      Version latestInstalledVersion = installerWorker.getUpdateManager().getLatestInstalledVersion(applicationVersion);

      boolean downloaded=false;
      PackageFile finalPackageFile = null;
      try {

         // A null package file or any UpdaterException both count as not downloaded; the exception
         // is not propagated.
         finalPackageFile = installerWorker.getPackageFile(applicationVersion.getVendor(),
               applicationVersion.getId(), applicationVersion.getVersion(), latestInstalledVersion);
         downloaded = finalPackageFile != null;

      } catch( UpdaterException e) {
         downloaded = false;
      }

      return downloaded;
   }

   /**
    * The package lives under downloads/vendor/id/major/minor (vendor and id in lower case, as the
    * web admin's repository and the FTP client use them), with major and minor run through
    * fillText with '0' and width 3, and is named version.toString() plus ".pkg".
    */
   public static File getPackagePath(String vendor, String id, Version version) {
         String major = UpdaterUtil.fillText(""+version.getMajor(), '0', 3, true);
         String minor = UpdaterUtil.fillText(""+version.getMinor(), '0', 3, true);
            return UpdaterUtil.getUpdaterRelativePath(Installer.DOWNLOADS_FOLDER_NAME, vendor.toLowerCase(), id.toLowerCase(), major, minor, version.toString()+".pkg");
      }
}
