/*
 * Defines the common send path for cellular message senders: envia rejects bad area codes, phone
 * numbers and empty text, then hands the call to the subclass's enviaMsg. With a proxy set, the
 * proxy is activated around enviaMsg and deactivated in a finally block, even when sending throws.
 * envia and the proxy accessors synchronize on the instance, so sends on one sender run one at a
 * time.
 */
package com.fensaro.services.communication.cellular;

import com.fensaro.services.communication.access.AutenticacaoProxy;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

public abstract class EmissorMensagemCelular implements IntEmissorMensagemCelular {

	protected AutenticacaoProxy proxy = null;

	public EmissorMensagemCelular(AutenticacaoProxy proxy) {
		setProxy(proxy);
	}

	public synchronized void envia(int codAreaDestino, int foneDestino, String remetente, int codAreaRemetente,
			int foneRemetente, String assunto, String mensagem) throws ExcecaoErroEnvioMensagemCelular,
			ExcecaoParametroInvalido {

		// Destination values must be positive, while sender values may be 0 to leave the sender
		// number out.
		if ((codAreaDestino <= 0) || (codAreaRemetente < 0)) {
			throw new ExcecaoParametroInvalido("COM101");
		}

		if ((foneDestino <= 0) || (foneRemetente < 0)) {
			throw new ExcecaoParametroInvalido("COM102");
		}

		if ((mensagem == null) || (mensagem.equals(""))) {
			throw new ExcecaoParametroInvalido("COM104");
		}

		if (proxy != null) {
			proxy.ativaProxy();
			try {
				enviaMsg(codAreaDestino, foneDestino, remetente, codAreaRemetente, foneRemetente, assunto, mensagem);
			} finally {
				proxy.desativaProxy();
			}
		} else {
			enviaMsg(codAreaDestino, foneDestino, remetente, codAreaRemetente, foneRemetente, assunto, mensagem);
		}
	}

	protected abstract void enviaMsg(int codAreaDestino, int foneDestino, String remetente, int codAreaRemetente,
			int foneRemetente, String assunto, String mensagem) throws ExcecaoErroEnvioMensagemCelular, ExcecaoParametroInvalido;

	public synchronized AutenticacaoProxy getProxy() {
		return proxy;
	}

	public synchronized void setProxy(AutenticacaoProxy proxy) {
		this.proxy = proxy;
	}
}
