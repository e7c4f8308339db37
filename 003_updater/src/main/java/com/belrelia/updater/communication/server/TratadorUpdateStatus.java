/*
 * Handles UpdateStatusMessage reports arriving from child updaters. Each report is first forwarded
 * to this updater's parent, so status climbs the tree one level per hop. When the report is a
 * successful UPDATE, the child's identifier and application version are then stored through the
 * UpdateManager singleton. Database and communication failures are logged, not thrown, so a failed
 * forward does not stop the local record.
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

public class TratadorUpdateStatus extends TratadorDeMensagensNaoImediatas {
	private UpdateManager updateManager = UpdateManager.getInstance();

	private static final Logger logger = LoggerFactory
			.getLogger(TratadorUpdateStatus.class);

	/**
	 * If registering the message type fails, the constructor still completes and only logs the
	 * error.
	 */
	public TratadorUpdateStatus() {
		try {
			this.incluiTipoDeMensagem(UpdateStatusMessage.class);

		} catch (ExcecaoTipoMensagemInvalido exception) {
			logger.error("Erro ao incluir mensagem! ", exception);
		}
	}

	/**
	 * Messages of any other type are ignored without logging.
	 */
	public void trataMensagem(Mensagem msg, Servico s) {
		if (msg instanceof UpdateStatusMessage) {
			UpdateStatusMessage message = (UpdateStatusMessage) msg;
			// send to parent node
			this.routeToParent(message);

			// if 'UPDATE' execution is successfully so save this information in
			// the database about the application related with this update
			if (message.getType() == ScheduleType.UPDATE
					&& message.getStatus() == ScheduleStatus.SUCCESS) {
				try {
					UpdaterIdentifier childIdentifier = message
							.getNodeUpdatedIdentifier();
					// update node identifier
					logger.debug("Atualizando dados locais do nó 'filho': "
							+ childIdentifier);
					// The child is stored as a CHILD node, and only then is its status for the
					// reported version set to DOWNLOADED. A DatabaseException in the first step
					// skips the second.
					updateManager.setNodeIdentifier(childIdentifier,
							Node.NodeType.CHILD);
					// update status
					updateManager
							.setNodeStatus(childIdentifier, message
									.getApplicationVersion(),
									ApplicationUpdateDownload.DownloadStatus.DOWNLOADED);
				} catch (DatabaseException e) {
					logger.error(e.getMessage(), e);
				}
			}

		}
	}
	
	/**
	 * Forwards the message unchanged to the parent identifier stored in the database.
	 */
	private void routeToParent( UpdateStatusMessage message ) {

		// send status message to 'parent' updater
		UpdaterIdentifier parent = null;
		try {
			parent = updateManager.getParentUpdaterIdentifier();
			// With no parent stored, the message is dropped after an error log and is not retried.
			if (parent == null) {
				logger
						.error("O 'parent' do atualizador atual não foi encontrado no banco de dados! Mensagem de atualização do atualizador '"
								+ message.getNodeUpdatedIdentifier()
								+ "' não será enviada para o 'parent'!");
			} else {
				try {
					logger.info("Enviando mensagem de atualização para o 'parent': '"
							+ parent + "'. Mensagem: " + message + ".");
					CommunicationClient.sendMessage(parent, message);
					logger.info("Mensagem enviada com sucesso!");
				} catch (CommunicationException e) {
					logger
							.error(
									"Não foi possível enviar mensagem de atualização para o 'parent'. Dados do parent: " + parent,
									e);
				}
			}
		} catch (DatabaseException e) {
			// A failure reading the parent from the database also drops the forward.
			logger.error(
					"Não foi possível enviar mensagem de atualização para o 'parent'. Mensagem: '"
							+ e.getMessage() + "'.", e);
		}
	}

}
