/*
 * Serializable pairing of an updater identifier with an action that says whether that node
 * executes or ignores a propagated request. Both setters reject null with a NullPointerException,
 * and the constructor goes through them. An instance built by the constructor therefore never
 * holds null fields. equals and hashCode use both fields, so two entries match only when the
 * identifier and the action both match.
 */
package com.belrelia.updater.communication.messages;

import com.belrelia.updater.UpdaterIdentifier;

import java.io.Serializable;

/**
 * Informação sobre um nó da operação.
 * 
 *
 */
public class NodeInfo implements Serializable {

	/**
	 * Versão de serialização da classe.
	 */
	private static final long serialVersionUID = 8619354667655729194L;

	/**
	 * Tipo de ação no nó.
	 */
	public enum Action {
		EXECUTE,
		IGNORE
	}

	/**
	 * Identificador para atualização.
	 */
	private UpdaterIdentifier updaterIdentifier;

	/**
	 * Tipo de ação no nó.
	 */
	private Action action;
	
	
	public NodeInfo(UpdaterIdentifier updaterIdentifier, Action action) {
		setUpdaterIdentifier(updaterIdentifier);
		setAction(action);
	}
	
	
	/**
	 * @return the updaterIdentifier
	 */
	public UpdaterIdentifier getUpdaterIdentifier() {
		return updaterIdentifier;
	}

	
	/**
	 * @param updaterIdentifier the updaterIdentifier to set
	 */
	public void setUpdaterIdentifier(UpdaterIdentifier updaterIdentifier) {
		
		if ( updaterIdentifier == null )
			throw new NullPointerException("Identificador do atualizador não pode ser nulo!");
		
		this.updaterIdentifier = updaterIdentifier;
		
	}

	
	/**
	 * @return the action
	 */
	public Action getAction() {
		return action;
	}

	
	/**
	 * @param action the action to set
	 */
	public void setAction(Action action) {
		
		if ( action == null )
			throw new NullPointerException("Tipo da ação não pode ser nulo!");
		
		this.action = action;
	}


	@Override
	public String toString() {

		final StringBuffer desc = new StringBuffer();

		// Without a description the text reads like 'UID [x], Ação [EXECUTE]'.
		if ( updaterIdentifier != null ) {

			desc.append("UID [" + updaterIdentifier.getUid() + "], ");

			if ( updaterIdentifier.getDescription() != null )
				desc.append("Descrição [" + updaterIdentifier.getDescription() + "], ");

		}

		desc.append("Ação [" + action + "]");

		return desc.toString();
		
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The result starts at 1 and becomes 31 plus the action hash. It is then multiplied by 31
		// and the identifier hash is added, matching the two fields that equals compares.
		result = prime * result + ((action == null) ? 0 : action.hashCode());
		result = prime
				* result
				+ ((updaterIdentifier == null) ? 0 : updaterIdentifier
						.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NodeInfo other = (NodeInfo) obj;
		// Enum constants are singletons, so an identity comparison is enough for the action.
		if (action != other.action)
			return false;
		if (updaterIdentifier == null) {
			if (other.updaterIdentifier != null)
				return false;
		} else if (!updaterIdentifier.equals(other.updaterIdentifier))
			return false;
		return true;
	}
	
	
	 

}
