package com.fensaro.services.communication.messaging;

/**
 * Mensagem de notificacao da identificacao do servico local solicitada 
 * pelo servico remoto.
 * 
 * As mensagens deste tipo sao geradas de forma automatica pela camada de
 * comunicacao. 
 */
class MsgNotifIdentificacaoServico implements Mensagem {
	/**
	 * Fixed serialVersionUID. Field changes must keep the serialized form readable by the side
	 * that deserializes it.
	 */
	private static final long serialVersionUID = 1;

	private String nomeServico;
	private String strIdServico;
	
	
	/**
	 * Construtor destinado para a criacao de mensagens de notificacao
	 * de identificacao.
	 * 
	 * @param nome  	Nome do servico local
	 * @param strIdSvc	Identificador do servico
	 */
	public MsgNotifIdentificacaoServico(String nome, String strIdSvc) {
		nomeServico = nome;
		strIdServico = strIdSvc;
	}

	
	public String getNomeServico() {
		return nomeServico;
	}
	
	public String getStrIdServico() {
		return strIdServico;
	}
}
