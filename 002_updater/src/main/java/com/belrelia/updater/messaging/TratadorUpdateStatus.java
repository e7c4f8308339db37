/*
 * Handles non-immediate messages about a node's update status. The constructor registers
 * UpdateStatusMessage as the accepted type. trataMensagem then finds the node's open scheduling
 * through SchedulingBusiness and sets its status from the message. Any exception during lookup or
 * update is logged rather than thrown back to the messaging layer.
 */
package com.belrelia.updater.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.messaging.ExcecaoTipoMensagemInvalido;
import com.fensaro.services.communication.messaging.Mensagem;
import com.fensaro.services.communication.messaging.TratadorDeMensagensNaoImediatas;
import com.belrelia.updater.business.SchedulingBusiness;
import com.belrelia.updater.communication.messages.ScheduleStatus;
import com.belrelia.updater.communication.messages.UpdateStatusMessage;
import com.belrelia.updater.domain.Scheduling;

import java.util.Arrays;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TratadorUpdateStatus extends TratadorDeMensagensNaoImediatas {

	@Inject
	private SchedulingBusiness schedulingBusiness;

	private static final Logger LOGGER = LoggerFactory
			.getLogger(TratadorUpdateStatus.class);

	public TratadorUpdateStatus() {
		try {
			// If registration fails, the error is only logged, and the handler stays without its
			// message type.
			incluiTipoDeMensagem(UpdateStatusMessage.class);
		} catch (ExcecaoTipoMensagemInvalido e) {
			LOGGER.error("Erro ao incluir mensagem! ", e);
		}

	}

	@Override
	public void trataMensagem(Mensagem msg, Servico s) {

		if (msg instanceof UpdateStatusMessage) {
			UpdateStatusMessage message = (UpdateStatusMessage) msg;
			LOGGER.info("Mensagem de atualização de status de atualização! "
					+ message);
			Scheduling sa = null;
			try {
				// Stays null when the message has no node identifier, and the null is still passed
				// to the search.
				Long uuid = null;
				if (message.getNodeUpdatedIdentifier() != null) {
					uuid = message.getNodeUpdatedIdentifier().getUid();
				}
				// Only schedulings in NEW, READY or PROCESSING are searched, so ones in any other
				// status are left untouched.
				sa = schedulingBusiness.searchByAppId(
						uuid,
						Arrays.asList(ScheduleStatus.NEW, ScheduleStatus.READY,
								ScheduleStatus.PROCESSING));

				if (sa != null) {
					schedulingBusiness.updateStatus(sa.getUuid(),
							message.getStatus());
				} else {
					LOGGER.warn("Agendamento não encontrado ao tratar mensagem. Id do nó: "
							+ uuid);
				}
			} catch (Exception e) {
				LOGGER.error("Erro no tatamento da mensagem.", e);
			}
		}
	}
}
