/*
 * A background thread that takes one record at a time from subclass hooks, processes it with up to
 * three attempts, and then reports the result through onSuccess or onError. When no record is
 * ready, getNext blocks on a private lock until the subclass's next processing time arrives or
 * wakeUp notifies it. The loop runs until setFinish(true) is seen, and any unhandled failure
 * pauses the thread for thirty seconds.
 */
package com.belrelia.updater;

import com.belrelia.updater.api.UpdaterException;
import com.belrelia.updater.database.DatabaseException;
import com.belrelia.updater.util.UpdaterUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DefaultWorker<T> extends Thread {
	
	/**
	 * Volatile so that a setFinish call from another thread is seen by the run loop, which checks
	 * it only between passes.
	 */
	private volatile boolean finish;
	private Object lock = new Object();
	private final static Logger logger = LoggerFactory.getLogger(DefaultWorker.class);
	
	protected abstract String getDescription();
	
	// Processar informação
	protected abstract void process(T dto) throws UpdaterException;
	
	protected abstract void onSuccess(T dto);
	
	protected abstract void onError(T dto, Throwable ex);
	
	protected abstract T getNextRecord() throws DatabaseException;
	
	/**
	 * Zero means nothing is scheduled, so getNext waits with no timeout.
	 */
	protected abstract long getNextRecordProcessingTime() throws DatabaseException;
	
	/**
	 * Wakes at most one thread waiting on the lock; a notify sent while no thread is waiting has
	 * no effect.
	 */
	public void wakeUp() {
		synchronized (lock) {
			lock.notify();
		}
	}
	
	private T getNext() throws Exception {
		
		T object = null;
		
		// Querying and waiting under the same lock means a wakeUp cannot slip in between the two
		// steps.
		synchronized (lock) {
			
			object = getNextRecord();
			
			if (object != null) {
				
				logger.debug("Registro de " + object.getClass().getSimpleName() + " a ser processado foi encontrado no banco de dados! " + object);
				
			} else {
				long nextProcessingTimestamp = getNextRecordProcessingTime();
				
				if (nextProcessingTimestamp == 0) {
					
					logger.debug("Nenhum registro para ser processado foi encontrado no banco de dados! Aguardando chegar nova mensagem!");
					
					lock.wait(0);
				} else {
					
					// For example, a time 10000 ms ahead waits 10000 ms; a time already past
					// returns null at once, so run queries again.
					long waitTime = nextProcessingTimestamp - System.currentTimeMillis();
					
					if (waitTime > 0) {
						logger.debug("Nenhum registro para ser processado no momento foi encontrado no banco de dados! Próxima tentativa será em: '" + UpdaterUtil.getDateFormatted(nextProcessingTimestamp) + "' ou ao chegar nova mensagem. ");
						
						lock.wait(waitTime);
					} else {
						
						logger.warn("Tempo de processamento de novo registro '" + UpdaterUtil.getDateFormatted(nextProcessingTimestamp) + "' é ou igual ou menor que o atual, tentando pegar novamente!");
						
					}
				}
			}
		}
		
		return object;
	}

	@Override
	public void run() {
		while (!finish) {
			T object = null;
			// Stays true unless the pass completes, so interrupts and exceptions both lead to the
			// 30-second pause.
			boolean fatalError = true;
			
			try {
				object = getNext();
				
				if (object == null) {
					logger.debug("Nenhuma informação de " + getDescription() + " existe no banco de dados local.");
				} else {
										
					// The finally block counts down every attempt, so process runs at most three
					// times, and a success ends the loop early.
					int retries = 3;
					boolean tryAgain = true;
					boolean success = false;
					Throwable lastThrowable = null;
					
					do {
						
						try {
							
							process(object);
							
							success = true;
							tryAgain = false;
							
						} catch (UpdaterException u) {
							logger.error("Erro processando " + object.getClass().getSimpleName() + ". Dados: " + object + " ! Mensagem: '" + u.getMessage() + "'.");
							lastThrowable = u;
						} catch (Throwable th) {
							logger.error("Erro processando " + object.getClass().getSimpleName() + ". Dados: " + object + " ! ",  th);
							lastThrowable = th;
						} finally {
							retries--;
							tryAgain = tryAgain && retries > 0;
						}
						
					} while (tryAgain);
					
					// Failures in the completion hooks are only logged, and the pass still counts
					// as non-fatal.
					try {
						if (success) {
							onSuccess(object);
						} else {
							onError(object, lastThrowable);
						}
					} catch (Exception e) {
						logger.error("Erro concluindo " + object.getClass().getSimpleName() + " ! Sucesso? " + success + ". Dados: " + object + ".", e);
					}
				}
				fatalError = false;
			} catch (InterruptedException e) {
				
			} catch (UpdaterException e) {
				logger.error(e.getMessage(), e);
			} catch (Throwable th) {
				logger.error("Erro executando a thread de " + getDescription() + "! ", th);
			}
			finally {
				if (fatalError) {
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) { /* do nothing */ }
				}
			}
			
		}
	}

	public boolean isFinish() {
		return finish;
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}

}
