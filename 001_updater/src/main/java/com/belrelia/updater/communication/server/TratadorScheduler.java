/*
 * Handles update and rollback scheduling messages for this node of the updater tree. For an update
 * it validates the descriptor, then builds a download whose seeds are the parent node plus any
 * seeds listed in the message, and whose peers are the subtree's direct children. That download is
 * stored as a scheduled update when this node's action is EXECUTE, and only as a download
 * otherwise. A rollback is scheduled only on EXECUTE nodes and needs a rollback version.
 * createChildMessage builds the copy for another node; for updates it fills the seeds with
 * updaters recorded as having downloaded the version.
 */
package com.belrelia.updater.communication.server;

import com.belrelia.updater.UpdaterIdentifier;
import com.belrelia.updater.api.ApplicationVersion;
import com.belrelia.updater.api.UpdaterException;
import com.belrelia.updater.communication.messages.NodeInfo;
import com.belrelia.updater.communication.messages.RollbackSchedulerMessage;
import com.belrelia.updater.communication.messages.SchedulerMessage;
import com.belrelia.updater.communication.messages.Tree;
import com.belrelia.updater.communication.messages.UpdateSchedulerMessage;
import com.belrelia.updater.database.ApplicationUpdateDownload;
import com.belrelia.updater.database.Node;
import com.belrelia.updater.database.Peer;
import com.belrelia.updater.database.RollbackSchedule;
import com.belrelia.updater.database.Seed;
import com.belrelia.updater.database.UpdateSchedule;
import com.belrelia.updater.descriptor.UpdateDescriptor;
import com.belrelia.updater.descriptor.UpdateDescriptorHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class TratadorScheduler extends
		TratadorUpdaterRequestMessage<SchedulerMessage> {

	@Override
	protected void execute(Tree<NodeInfo> actualSubtree,
			SchedulerMessage message) throws UpdaterException {
		// Validation and update run for every update message, whatever the node's action. The
		// action only decides, inside update, between scheduling and downloading only.
		if (message instanceof UpdateSchedulerMessage) {
			UpdateDescriptor updateDescriptor = ((UpdateSchedulerMessage) message)
					.getUpdateDescriptor();

			UpdateDescriptorHandler.validateUpdateDescriptor(updateDescriptor);

			update(actualSubtree, (UpdateSchedulerMessage) message);
		} else if (message instanceof RollbackSchedulerMessage) {
			// A null head or a non-EXECUTE action skips the rollback. A message of any other
			// subtype is ignored.
			NodeInfo actualNodeInfo = actualSubtree.getHead();
			if (actualNodeInfo != null
					&& actualNodeInfo.getAction() == NodeInfo.Action.EXECUTE) {
				RollbackSchedulerMessage rollbackMessage = (RollbackSchedulerMessage) message;
				// A missing version raises NullPointerException, not UpdaterException.
				if (rollbackMessage.getRollbackVersion() == null) {
					throw new NullPointerException(
							"Versão base do rollback não pode ser nula!");
				}

				rollback(rollbackMessage);
			}
		}
	}

	@Override
	protected List<Class<? extends SchedulerMessage>> getMessagesToInclude() {
		List<Class<? extends SchedulerMessage>> messages = new ArrayList<Class<? extends SchedulerMessage>>();

		messages.add(UpdateSchedulerMessage.class);
		messages.add(RollbackSchedulerMessage.class);

		return messages;
	}

	private void rollback(RollbackSchedulerMessage rollbackMessage)
			throws UpdaterException {
		ApplicationVersion rollbackVersion = rollbackMessage
				.getRollbackVersion();

		// The version to roll back to is stored as the schedule's base version.
		RollbackSchedule rollback = new RollbackSchedule();
		rollback.setBaseVersion(rollbackVersion);

		updateManager.addRollback(rollback);
	}

	/**
	 * Failures from addUpdate or addDownload are logged and not rethrown, so execute returns
	 * normally even when nothing was stored.
	 */
	private void update(Tree<NodeInfo> actualSubtree,
			UpdateSchedulerMessage schedulerMessage) {
		
		UpdateDescriptor updateDescriptor = schedulerMessage
				.getUpdateDescriptor();

		//esta instancia do updater tem um download
		ApplicationUpdateDownload applicationUpdateDownload = new ApplicationUpdateDownload(); 
			
		// Dependencies of the application are downloaded along with it.
		applicationUpdateDownload.setDownloadDependencies(true);
		applicationUpdateDownload.setApplicationVersion(updateDescriptor);

		//dados do parent
		NodeInfo parentNodeInfo = actualSubtree.getParent().getHead(); //obtem o 'pai' do nó na arvore
		
		UpdaterIdentifier parentIdentifier = parentNodeInfo.getUpdaterIdentifier();

		// The parent becomes the first seed, added before the seeds listed in the message.
		Seed seed = new Seed();
		seed.setDownload(applicationUpdateDownload);
		seed.setUpdaterIdentifier(parentIdentifier);

		//inicializa a estrutura de "seeds" e torna o parent como um "seed"
		applicationUpdateDownload.addSeed(seed);

		//@peers
		List<UpdaterIdentifier> list = schedulerMessage.getSeeds(); //obtem os "seeds" da mensagem
		if (list != null && list.size() > 0) {
			ListIterator<UpdaterIdentifier> seedIterator = list.listIterator(); //para cada "seed", adiciona-o ao download

			while (seedIterator.hasNext()) {
				seed = new Seed();

				UpdaterIdentifier updaterIdentifier = seedIterator.next(); //obtem o identificador "seed"

				seed.setUpdaterIdentifier(updaterIdentifier);
				seed.setDownload(applicationUpdateDownload);
				
				applicationUpdateDownload.addSeed(seed); //adiciona o "seed" para o download

				setNodeIdentifier(updaterIdentifier, Node.NodeType.BROTHER); //registra o 'seed' como nó 'irmão'
			}
		}		
		//@peers

		//@children
		NodeInfo currentNodeInfo = actualSubtree.getHead(); //obtem o atualizador atual
		
		//ITERA SOBRE OS "CHILDREN"
		Collection<NodeInfo> children = actualSubtree.getSuccessors(currentNodeInfo);

		//obtem os dados dos "peers" do download da subarvore do respectivo "nó" (identificadores dos peers da raiz da subárvore) 
		List<Peer> peers = getPeers(children, applicationUpdateDownload);
		
		//adiciona o(s) peers ao download desse atualizador
		applicationUpdateDownload.setPeers(peers);
		//@children

		try {
			
			//O NODE ATUAL SERÁ EXECUTADO? ENTÃO SETA A DATA DA ATUALIZAÇÃO
			if (currentNodeInfo.getAction() == NodeInfo.Action.EXECUTE) {

				// The schedule date comes unchanged from the message.
				UpdateSchedule update = new UpdateSchedule();
				update.setApplicationVersion(updateDescriptor);
				update.setDownload(applicationUpdateDownload);
				update.setScheduleDate(schedulerMessage.getScheduleDate());

				updateManager.addUpdate(update);
			} else {
				updateManager.addDownload(applicationUpdateDownload); //nó está "ignorado", logo configura (adiciona) apenas para o download
			}
		} catch (UpdaterException e) {
			logger.error(e.getMessage());
		} catch (Exception e) {
			logger.error("Erro ao adicionar download/update!", e);
		}
	}

	/**
	 * Builds one Peer per non-null child, and every Peer is linked to the same download. A null
	 * collection gives an empty list, and a child that throws is logged and skipped.
	 */
	private List<Peer> getPeers(Collection<NodeInfo> children,
			ApplicationUpdateDownload applicationUpdateDownload) {
		List<Peer> list = new ArrayList<Peer>();
		
		if (children != null) {
			Iterator<NodeInfo> childIterator = children.iterator();
			while (childIterator.hasNext()) { //PARA CADA CHILD (coordenador da subárvore)
				NodeInfo childUpdateInfo = childIterator.next();
				if (childUpdateInfo != null) {
					try {
						Peer peer = new Peer();
						peer.setUpdaterIdentifier(childUpdateInfo.getUpdaterIdentifier());
						peer.setDownload(applicationUpdateDownload);

						list.add(peer); //"opera" apenas sobre o coordenador da subárvore
					} catch (Exception e) {
						logger.error(
								"Erro ao atualizar dados dos 'child nodes': '"
										+ e.getMessage() + "'.", e);
					}
				}
			}
		}

		return list;
	}

	@Override
	protected SchedulerMessage createChildMessage(NodeInfo newNodeInfo,
			SchedulerMessage schedulerMessage) {
		SchedulerMessage newMessage = null;
		if (schedulerMessage instanceof UpdateSchedulerMessage) {
			UpdateSchedulerMessage newUpdateMessage = new UpdateSchedulerMessage();
			// Seeds are the updaters this node has recorded with status DOWNLOADED and share type
			// PEER for this descriptor. The child message carries them as its seed list.
			List<UpdaterIdentifier> seeds = updateManager.getNodeStatus(
					((UpdateSchedulerMessage) schedulerMessage)
							.getUpdateDescriptor(),
					ApplicationUpdateDownload.DownloadStatus.DOWNLOADED, Node.ShareType.PEER);
			newUpdateMessage.setSeeds(seeds);
			newUpdateMessage
					.setUpdateDescriptor(((UpdateSchedulerMessage) schedulerMessage)
							.getUpdateDescriptor());
			newUpdateMessage.setScheduleDate(schedulerMessage.getScheduleDate());

			newMessage = newUpdateMessage;
		} else if (schedulerMessage instanceof RollbackSchedulerMessage) {
			RollbackSchedulerMessage newRollbackMessage = new RollbackSchedulerMessage();
			newRollbackMessage
					.setRollbackVersion(((RollbackSchedulerMessage) schedulerMessage)
							.getRollbackVersion());

			newMessage = newRollbackMessage;
		}

		// Every message built here keeps the same tree from the incoming message; only the node
		// info differs.
		newMessage.setCurrentNodeInfo(newNodeInfo);
		newMessage.setTree(schedulerMessage.getTree());

		return newMessage;
	}

}
