/*
 * Wraps one integer return code in a serializable object, so it can be sent or stored along with
 * messages; the constructor sets the code, and the getter and setter read or replace it.
 */
package com.fensaro.services.communication.messaging;

import java.io.Serializable;

class RespostaEnvioMensagem implements Serializable {

	private static final long serialVersionUID = 4529647351054856973L;
	
	private int codRetorno = 0;

	RespostaEnvioMensagem(int codRetorno) {
		this.codRetorno = codRetorno;
	}

	int getRetornoEnvio() {
		return codRetorno;
	}

	void setRetornoEnvio(int codRet) {
		this.codRetorno = codRet;
	}
}
