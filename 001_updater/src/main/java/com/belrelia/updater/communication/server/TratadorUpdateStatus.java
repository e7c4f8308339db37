/*
 * Receives update status messages reported by other updaters. Every such message is first
 * forwarded unchanged to this updater's parent, so reports move up the tree. Only for a successful
 * UPDATE is the sender then stored locally as a CHILD node and marked DOWNLOADED for that
 * application version. Database and send errors at each step are logged, not thrown.
 */
package com.belrelia.updater.communication.server;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.messaging.ExcecaoTipoMensagemInvalido;
import com.fensaro.services.communication.messaging.Mensagem;
import com.fensaro.services.communication.messaging.TratadorDeMensagensNaoImediatas;
import com.belrelia.updater.UpdateManager;
import com.belrelia.updater.UpdaterIdentifier;
import com.belrelia.updater.communication.CommunicationException;
import com.belrelia.updater.communication.client.CommunicationClient;
import com.belrelia.updater.communication.messages.ScheduleStatus;
import com.belrelia.updater.communication.messages.ScheduleType;
import com.belrelia.updater.communication.messages.UpdateStatusMessage;
import com.belrelia.updater.database.ApplicationUpdateDownload;
import com.belrelia.updater.database.DatabaseException;
import com.belrelia.updater.database.Node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TratadorUpdateStatus extends
		TratadorDeMensagensNaoImediatas {

	/**
	 * Taken from the UpdateManager singleton when the handler is built.
	 */
	private UpdateManager updateManager = UpdateManager.getInstance();

	private static final Logger logger = LoggerFactory.getLogger(TratadorUpdateStatus.class);
	
	/**
	 * If registering the type fails, the error is only logged and the handler is built without
	 * that message type.
	 */
	public TratadorUpdateStatus() {
		try {
			incluiTipoDeMensagem(UpdateStatusMessage.class);
		} catch (ExcecaoTipoMensagemInvalido e) {
			logger.error("Erro ao incluir mensagem! ", e);
		}
	}

	/**
	 * Messages of other types are ignored. Failed statuses and rollback reports are forwarded too,
	 * but they change no local data.
	 */
	public void trataMensagem(Mensagem mensagem, Servico servico) {
		if (mensagem instanceof UpdateStatusMessage) {
			UpdateStatusMessage message = (UpdateStatusMessage) mensagem;

			//encaminha o status para o "parent"
			routeToParent(message);

			if (message.getType() == ScheduleType.UPDATE &&
				message.getStatus() == ScheduleStatus.SUCCESS) {

				try {
					// The sender's identifier comes from the message, so the stored CHILD entry
					// and its DOWNLOADED status both refer to the node that reported.
					UpdaterIdentifier childIdentifier = message.getNodeUpdatedIdentifier();
					
					logger.debug("Atualizando dados locais do nó 'filho': " + childIdentifier);
					
					//atualiza dados locais do sender como um coordenador dessa subarvore
					updateManager.setNodeIdentifier(
							childIdentifier,
							Node.NodeType.CHILD
						);
					
					updateManager.setNodeStatus(
							childIdentifier,
							message.getApplicationVersion(),
							ApplicationUpdateDownload.DownloadStatus.DOWNLOADED
						);
					
				} catch (DatabaseException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * When no parent is stored the report is dropped with an error log. A send failure is logged
	 * as well, so the caller never sees either failure.
	 */
	private void routeToParent(UpdateStatusMessage message) {
		UpdaterIdentifier parent = null;
		try {
			parent = updateManager.getParentUpdaterIdentifier();
			if (parent == null) {
				logger.error("O 'parent' do atualizador atual não foi encontrado no banco de dados!"
						+ " Mensagem de atualização do atualizador '" + message.getNodeUpdatedIdentifier() + "' não será enviada"
						+ " para o 'parent'!");
			} else {
				try {
					logger.info("Enviando mensagem de atualização para o 'parent': '" + parent + "'. Mensagem: " + message + ".");
					
					CommunicationClient.sendMessage(parent, message);
					
					logger.info("Mensagem enviada com sucesso!");
				} catch (CommunicationException e) {
					logger.error(
							"Não foi possível enviar mensagem de atualização para o 'parent'. Dados do parent: "
									+ parent, e);
				}
			}
		} catch (DatabaseException e1) {
			logger.error(
					"Não foi possível enviar mensagem de atualização para o 'parent'. Mensagem: '"
							+ e1.getMessage() + "'.", e1);
		}
	}
}
