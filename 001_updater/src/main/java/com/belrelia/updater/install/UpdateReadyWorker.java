/*
 * Runs a background thread that announces updates ready to install and sleeps until the next
 * scheduled update. Each pass asks UpdateManager for the next update time after now, then fetches
 * the ready schedules and notifies ApplicationUpdaterService once per schedule, remembering which
 * were already announced. The thread then waits on its lock until that time; when no time is
 * known, it waits until refresh interrupts it. In ORACLE_FORMS startup mode the loop stops after
 * three passes and runs one final pass.
 */
package com.belrelia.updater.install;

import com.belrelia.updater.ApplicationUpdaterService;
import com.belrelia.updater.UpdateManager;
import com.belrelia.updater.database.UpdateSchedule;
import com.belrelia.updater.util.StartupMode;
import com.belrelia.updater.util.UpdaterUtil;

import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe para notificar sobre updates
 */
class UpdateReadyWorker extends Thread {

	/**
	 * Checked once per pass, so after setFinish(true) the thread exits only when the current wait
	 * ends; calling refresh ends it at once.
	 */
	private boolean finish = false;

	/**
	 * Set de UpdateSchedule que jah teve seus eventos disparados,
	 * Para que seus eventos nao sejam disparados mais de uma vez.
	 */
	private Set<UpdateSchedule> updatesNotified = new HashSet<UpdateSchedule>();

	protected static final Logger logger = LoggerFactory.getLogger(UpdateReadyWorker.class);


	public boolean isFinish() {
		return finish;
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}

	public UpdateReadyWorker() {
		this.setName("UpdateReadyWorker-" + this.getId());
	}

	/**
	 * run swallows the resulting InterruptedException and starts a new pass immediately.
	 */
	public void refresh() {
		this.interrupt();
	}

	/**
	 * Returns 0 when no next time is found or the lookup throws; notification still runs either
	 * way.
	 */
	private long process(long from) {
		long nextRetry = 0;
		try {
			nextRetry = UpdateManager.getInstance().getNextUpdateTimeFrom(from);
		} catch (Exception e) {
			logger.error("Erro ao obter proximo update!", e);
		}

		// agora, vamos disparar o(s) evento(s) 'updateReady'
		List<UpdateSchedule> list = UpdateManager.getInstance().getReadyToInstallUpdates();
		if (list != null && list.size() > 0) {
			// remover mensagens que jah foram notificadas
			list.removeAll(updatesNotified);

			if (list.size() > 0) {
				ListIterator<UpdateSchedule> li = list.listIterator();
				while (li.hasNext()) {
					UpdateSchedule update = li.next();
					try {
						// Marked before notifying, so a schedule whose listener call throws is not
						// announced again.
						updatesNotified.add(update);
						ApplicationUpdaterService.getInstance().updateReady(update);
					} catch (Exception e) {
						logger.error("Erro ao notificar listeners!", e);
					}
				}
			}
		}

		return nextRetry;
	}

	/**
	 * Nothing here notifies this monitor, so a wait ends only by timeout or interrupt.
	 */
	private Object lock = new Object();

	@Override
	public void run() {
		int contador = 0;
		ApplicationUpdaterService service = ApplicationUpdaterService.getInstance();
		while (!finish) {
			try {
				long dataAtual = System.currentTimeMillis();

				long nextRetry = process(dataAtual);
				synchronized (lock) {
					long waitTime = 0L;

					// For example, nextRetry = dataAtual + 5000 waits 5000 ms; otherwise waitTime
					// stays 0 and lock.wait(0) blocks until interrupted.
					if (nextRetry > 0) {
						waitTime = nextRetry - dataAtual;
						if (waitTime > 0) {
							logger.debug("Nenhum registro para ser processado no momento foi encontrado no banco de dados! Pr\ufffdxima tentativa ser\ufffd em: '" + 
									UpdaterUtil.getDateFormatted(nextRetry) + "' ou ao chegar nova mensagem. Data atual: " + 
									UpdaterUtil.getDateFormatted(dataAtual));
						}
					} else {
						logger.debug("Nenhum registro para ser processado foi encontrado no banco de dados! Aguardando chegar nova mensagem!");
					}

					logger.trace("Aguardando " + waitTime + "ms.");

					lock.wait(waitTime);
				}
			} catch (InterruptedException e) {
			} catch (Exception e) {
				logger.error("Erro executando UpdateReadyWorker!", e);
			}

			// Workers do tipo ORACLE_FORMS tentam 3 vezes e depois cancelam.
			contador ++;
			if(service.getStartupMode().equals(StartupMode.ORACLE_FORMS) && contador == 3) {
				break;
			}
		}

		// Se for oracle forms e atingiu o limite de tentativas, refresh uma única vez.
		if(service.getStartupMode().equals(StartupMode.ORACLE_FORMS) && contador == 3) {
			process(System.currentTimeMillis());
		}
	}
}
