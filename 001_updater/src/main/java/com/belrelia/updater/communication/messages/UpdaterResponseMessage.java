package com.belrelia.updater.communication.messages;

/**
 * Classe base das respostas do UpdateManager. 
 * 
 *
 */
public abstract class UpdaterResponseMessage extends UpdaterMessage {


	/**
	 * Versão de serialização da classe.
	 */
	private static final long serialVersionUID = -1541726726692403535L;



}
