package com.belrelia.updater.config;

/**
 * Base das configurações de cada componente do atualizador: todo componente vem habilitado.
 */
public abstract class Configuration {

	private boolean enabled = true;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String toString() {
		return "[enabled=" + enabled + "]";
	}
}
