/*
 * Sends a message by launching an external program as a separate process, after checking stricter
 * ranges than the base class: two-digit area codes and bounded phone numbers.
 */
package com.fensaro.services.communication.cellular.bcp;

import com.fensaro.services.communication.access.AutenticacaoProxy;
import com.fensaro.services.communication.cellular.EmissorMensagemCelular;
import com.fensaro.services.communication.cellular.ExcecaoErroEnvioMensagemCelular;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

public class EmissorDigimemoSMSBCP extends EmissorMensagemCelular {

	private static final char ASPAS = 34;
	private static final String COMANDO_PROG_SMS = "java sms ";

	public EmissorDigimemoSMSBCP(AutenticacaoProxy proxy) {
		super(proxy);
	}

	public void enviaMsg(int codAreaDestino, int foneDestino, String remetente, int codAreaRemetente,
			int foneRemetente, String assunto, String mensagem) throws ExcecaoErroEnvioMensagemCelular,
			ExcecaoParametroInvalido {

		// Verifica DDD destino
		if ((codAreaDestino < 10) || (codAreaDestino > 99)) {
			throw new ExcecaoParametroInvalido("COM101");
		}

		// Verifica telefone destino
		if (foneDestino < 90000000) {
			// Only a lower bound applies: 91234567 passes, 81234567 fails, and any larger int
			// passes.
			throw new ExcecaoParametroInvalido("COM102");
		}

		// Verifica DDD do remetente
		if ((codAreaRemetente != 0) && ((codAreaRemetente < 10) || (codAreaRemetente > 99))) {
			throw new ExcecaoParametroInvalido("COM101");
		}

		// Verifica telefone do remetente
		if ((foneRemetente != 0) && ((foneRemetente < 9000000) || (foneRemetente > 999999999))) {
			// A nonzero sender number must lie between 9000000 and 999999999, a looser range than
			// the destination's.
			throw new ExcecaoParametroInvalido("COM102");
		}

		// Verifica mensagem
		if ((mensagem == null) || (mensagem.equals(""))) {
			throw new ExcecaoParametroInvalido("COM104");
		}

		try {

			// Area code and number are joined as decimal text, e.g. 11 and 91234567 give
			// 1191234567.
			String telefone = "" + codAreaDestino + foneDestino;

			String subject = (assunto == null ? "" : assunto.trim());
			// The command string is split on whitespace so each word is its own argument; phone,
			// text and subject follow as single entries, so spaces inside the message stay in one
			// argument.
			String[] programa = COMANDO_PROG_SMS.trim().split("\\s+");
			String[] comando = new String[programa.length + 3];
			System.arraycopy(programa, 0, comando, 0, programa.length);
			comando[programa.length] = telefone;
			comando[programa.length + 1] = mensagem;
			comando[programa.length + 2] = subject;

			// exec returns once the process starts, so only a launch failure reaches the catch;
			// the program's exit status is not read.
			Runtime.getRuntime().exec(comando);

		} catch (Exception ex) {
			throw new ExcecaoErroEnvioMensagemCelular("", ex);
		}
	}
}
