package com.belrelia.updater.communication.messages;

import com.belrelia.updater.UpdaterIdentifier;
import com.belrelia.updater.descriptor.UpdateDescriptor;

import java.util.List;

/**
 * Mensagem para agendar um deploy no UpdateManager.
 * 
 *
 */
public class UpdateSchedulerMessage extends SchedulerMessage {


	private static final long serialVersionUID = 662083021833234572L;

	
	/**
	 * Descritor de atualização.
	 */
	private UpdateDescriptor updateDescriptor = null;


	/**
	 * Destinos de propagação.
	 */
	private List<UpdaterIdentifier> seeds;
	
	
	
	/**
	 * 
	 * @return updateDescriptor
	 */
	public UpdateDescriptor getUpdateDescriptor() {
		return updateDescriptor;
	}



	public void setUpdateDescriptor(UpdateDescriptor updateDescriptor) {
		this.updateDescriptor = updateDescriptor;
	}


	/**
	 * Lista de nós de destino. 
	 * @return List<UpdaterIdentifier>
	 */
	public List<UpdaterIdentifier> getSeeds() {
		// Null until setSeeds is called. The list itself is returned, so changes by the caller
		// change the message.
		return seeds;
	}


	public void setSeeds(List<UpdaterIdentifier> seeds) {
		this.seeds = seeds;
	}



	@Override
	public String toString() {

		// Leaves out the seeds, so two messages that differ only in seeds log the same text.
		return "UpdateSchedulerMessage [updateDescriptor=" + updateDescriptor + ", " +
				super.toString() + "]";

	}
	
}
