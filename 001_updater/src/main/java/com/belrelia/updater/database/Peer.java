package com.belrelia.updater.database;

public class Peer extends Node {

	/**
	 * Obtém o comportamento deste node: baixa o pacote deste atualizador.
	 */
	@Override
	public ShareType getShareType() {
		return ShareType.PEER;
	}

}
