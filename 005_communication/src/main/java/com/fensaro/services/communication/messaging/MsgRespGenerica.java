package com.fensaro.services.communication.messaging;

import java.io.Serializable;

/**
 * Mensagem generica de resposta a uma solicitacao.
 * 
 * Geralmente estas mensagens sao utilizadas para avisar 
 * a origem que a solicitacao foi atendida ou nao.
 * 
 * Nas mensagens deste tipo os campos <i>From</i> e <i>To</i> 
 * identificam o destinatario e o remetente pelo nome ou 
 * por nome composto (do tipo "Grupo.Servico").   
 * 
 * O campo <i>sucesso</i> destas mensagens indica se a solicitacao 
 * foi atendida ou nao.
 * 
 * O campo <i>codRet</i> pode ser utilizado para para retornar 
 * um codigo de explicacao do resultado a solicitacao. Por exemplo, 
 * quando algum parametro for invalido, seria possivel retornar 
 * qual foi.
 * 
 * Se necessario, toda a informacao pertinente ao resultado da 
 * solicitacao podera ser retornada no campo <i>objRet</i>, que 
 * aceita qualquer objeto serializavel.
 *    
 */
class MsgRespGenerica implements Mensagem {
	private static final long serialVersionUID = 1;

	private boolean sucesso;
	/**
	 * codRet defaults to 0 and objRet to null when the caller sets neither.
	 */
	private int codRet = 0;
	/**
	 * Typed Serializable so the whole response, payload included, can still be serialized.
	 */
	private Serializable objRet = null;


	/**
	 * Construtor a ser utilizado nos casos em que o sucesso na atendimento
	 * da solicitacao e indicado pelo proprio tipo da mensagem e, portanto,
	 * nao ha necessidade de explicitar.
	 */
	MsgRespGenerica() {
		// Success is assumed because the message type itself signals it.
		sucesso = true;
	}

	MsgRespGenerica(boolean sucesso) {
		this.sucesso = sucesso;
	}
	
	boolean isSucesso() {
		return sucesso;
	}
	
	void setSucesso(boolean sucesso) {
		this.sucesso = sucesso;
	}
	
	int getCodRet() {
		return codRet;
	}

	void setCodRet(int codRet) {
		this.codRet = codRet;
	}

	Serializable getObjRet() {
		return objRet;
	}

	void setObjRet(Serializable objRet) {
		this.objRet = objRet;
	}
}
