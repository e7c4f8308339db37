package com.belrelia.updater.download;

import com.belrelia.updater.Stoppable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsável por baixar os pacotes das atualizações agendadas a partir dos 'seeds' de cada
 * download (o 'parent' e os irmãos), validá-los e liberar a atualização para o instalador.
 *
 * Utiliza {@link DownloaderWorker} em uma modalidade assíncrona.
 */
public class Downloader implements Stoppable {

	private static Downloader instance = null;

	private static final Logger logger = LoggerFactory.getLogger(Downloader.class);

	private DownloaderWorker downloaderWorker = new DownloaderWorker();

	private boolean started = false;

	private Downloader() {
	}

	public synchronized static Downloader getInstance() {
		if (instance == null) {
			instance = new Downloader();
		}
		return instance;
	}

	public synchronized void start() {
		if (started) {
			throw new IllegalStateException("Não se pode iniciar o servico que já está iniciado [Downloader]!");
		}
		downloaderWorker.start();
		started = true;
		logger.info("Downloader de pacotes iniciado!");
	}

	@Override
	public synchronized void stop() {
		started = false;
		downloaderWorker.setFinish(true);
		downloaderWorker.interrupt();
		downloaderWorker = new DownloaderWorker();
		logger.info("Downloader de pacotes parado!");
	}

	/**
	 * Avisa que há um novo download; não faz nada antes de start().
	 */
	public synchronized void wakeUp() {
		if (started) {
			logger.debug("Verificando se existem pacotes a serem baixados imediatamente!");
			downloaderWorker.wakeUp();
		}
	}
}
