package com.belrelia.updater.communication.server;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.messaging.ExcecaoTipoMensagemInvalido;
import com.fensaro.services.communication.messaging.Mensagem;
import com.fensaro.services.communication.messaging.TratadorDeMensagensNaoImediatas;
import com.belrelia.updater.ApplicationUpdaterService;
import com.belrelia.updater.UpdateManager;
import com.belrelia.updater.UpdaterConfiguration;
import com.belrelia.updater.UpdaterIdentifier;
import com.belrelia.updater.api.UpdaterException;
import com.belrelia.updater.communication.client.CommunicationClient;
import com.belrelia.updater.communication.messages.NodeInfo;
import com.belrelia.updater.communication.messages.Tree;
import com.belrelia.updater.communication.messages.UpdaterRequestMessage;
import com.belrelia.updater.config.NetworkServerConfiguration;
import com.belrelia.updater.database.DatabaseException;
import com.belrelia.updater.database.Node;
import com.belrelia.updater.util.UpdaterUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a message handler for instances of classes that extend
 * <code>UpdaterRequestMessage</code>.
 * <p>
 * First, this class will extract the necessary information about updates and
 * update identifiers found in the message. Then, it will call the method
 * <code>execute</code>, implemented by all its subclasses, 
 * to perform the specific action (UPDATE, PING, etc.).
 * </p>
 *
 */
public abstract class TratadorUpdaterRequestMessage<T extends UpdaterRequestMessage>
		extends TratadorDeMensagensNaoImediatas {
	protected UpdateManager updateManager = UpdateManager.getInstance();

	protected static final Logger logger = LoggerFactory
			.getLogger(TratadorUpdaterRequestMessage.class);

	/**
	 * Returns a list of classes that will be used by this message handler.
	 *
	 * @return a list of classes that will be used by this message handler.
	 */
	protected abstract List<Class<? extends T>> getMessagesToInclude();

	/**
	 * Executes the specific action related with the message.
	 * @param subtreeUpdaters
	 *            the <code>Tree<NodeInfo></code> that contains information
	 *            related with all updaters in the current subtree.
	 * @param requestMessage
	 *            the message with information about a specific operation.
	 */
	protected abstract void execute(Tree<NodeInfo> subtreeUpdaters,
			T requestMessage) throws UpdaterException;

	/**
	 * Creates a new instance of <code>UpdaterRequestMessage</code> (or its subclass),
	 * used to send data to the other updaters 'filhos'.
	 * @param childUpdateInfo info about the child updater.
	 * @param originalMessage the original information about the message.
	 */
	protected abstract T createChildMessage(NodeInfo childUpdateInfo,
			T originalMessage);

	/**
	 * Default constructor
	 */
	public TratadorUpdaterRequestMessage() {
		List<Class<? extends T>> messagesList = this.getMessagesToInclude();
		if (messagesList == null) {
			throw new NullPointerException(
					"Lista de mensagens a ser incluída é nula!");
		}

		// Include this message in the superclass
		ListIterator<Class<? extends T>> li = messagesList.listIterator();
		while (li.hasNext()) {
			Class<? extends T> clazz = li.next();
			try {
				incluiTipoDeMensagem(clazz);
			} catch (ExcecaoTipoMensagemInvalido e) {
				logger.error("Não foi possível incluir o tipo da mensagem!", e);
			}
		}
	}

	/**
	 * Returns the structure that contains information about updaters in the
	 * current subtree.
	 * 
	 * @return the subtree of updaters related with the current actual updater.
	 * @throws UpdaterException
	 *             if there is any kind of error in the message.
	 */
	private Tree<NodeInfo> validateMessage(UpdaterRequestMessage requestMessage)
			throws UpdaterException {
		Tree<NodeInfo> treeUpdateInfo = requestMessage.getTree();
		NodeInfo actualNodeInfo = requestMessage.getCurrentNodeInfo();
		if (treeUpdateInfo == null) {
			throw new UpdaterException(
					"Nenhuma informação da árvore de atualizadores foi encontrada na mensagem!");
		}
		if (actualNodeInfo == null) {
			throw new UpdaterException(
					"Informação sobre o nó atual está nula na mensagem!");
		}

		// check if actual updater is in the network tree
		Tree<NodeInfo> actualSubtree = treeUpdateInfo.getTree(actualNodeInfo);

		if (actualSubtree == null) {
			throw new UpdaterException(
					"Informações do atualizador atual não foi encontrada na árvore de atualizadores!");
		}
		if (!actualNodeInfo.equals(actualSubtree.getHead())) {
			throw new UpdaterException(
					"Informações do atualizador atual na mensagem diferem da obtida na árvore!");
		}
		// Check if parent node is not null in the subtree
		Tree<NodeInfo> parentTree = actualSubtree.getParent();
		if (parentTree == null) {
			throw new UpdaterException(
					"Informações do 'parent' não foram encontrada na árvore de atualizadores!");
		}
		if (parentTree.getHead() == null) {
			throw new UpdaterException(
					"Informações do 'parent' nulas na árvore de atualizadores!");
		}
		if (parentTree.getHead().getUpdaterIdentifier() == null) {
			throw new UpdaterException(
					"Informações do 'parent' não contém os dados do atualizador!");
		}

		return actualSubtree;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fensaro.services.communication.messaging.TratadorDeMensagensNaoImediatas#trataMensagem(com.fensaro.services.communication.messaging.Mensagem,
	 *      com.fensaro.services.communication.Servico)
	 */
	public void trataMensagem(Mensagem msg, Servico s) {
		boolean error = true;
		if (msg instanceof UpdaterRequestMessage) {
			@SuppressWarnings("unchecked")
			T requestMessage = (T) msg;

			logger
					.info(
							"Hora atual: "
									+ UpdaterUtil
											.getDateFormatted(System
													.currentTimeMillis())
									+ ".  Nova mensagem: " + requestMessage);

			try {

				// check if actual updater is in the network tree
				Tree<NodeInfo> actualSubtree = validateMessage(requestMessage);

				NodeInfo parentNodeInfo = (NodeInfo) actualSubtree.getParent()
						.getHead();
				NodeInfo currentNodeInfo = actualSubtree.getHead();
				Collection<NodeInfo> children = actualSubtree
						.getSuccessors(currentNodeInfo);

				// Update updater identifier for current UPDATER_CLIENT
				updateCurrentIdentifier(currentNodeInfo
						.getUpdaterIdentifier());

				// Update data about tree node and its relationship
				updateTreeInfo(currentNodeInfo, parentNodeInfo, children);

				// execute specific action
				this.execute(actualSubtree, requestMessage);

				// send messages to 'filho' updaters
				if (children != null && children.size() > 0) {
					this.sendChildMessages(children, requestMessage);
				}

				error = false;

			} catch (UpdaterException e) {
				logger.error(e.getMessage(), e);
			} catch (Exception e) {
				logger.error("Erro ao tratar mensagem: '" + e.getMessage()
						+ "'.", e);
			}

		}
	}

	/**
	 * Just update node identifier.
	 * 
	 * @param updaterIdentifier
	 *            the data related with the updater (IP, PORT, URL).
	 * @param nodeType
	 *            the relationship type.
	 */
	protected void setNodeIdentifier(UpdaterIdentifier updaterIdentifier,
			Node.NodeType nodeType) {
		try {
			updateManager.setNodeIdentifier(updaterIdentifier, nodeType);
		} catch (DatabaseException e) {
			logger.error("Erro ao atualizar dados dos atualizador: "
					+ updaterIdentifier + ". Mensagem: '" + e.getMessage()
					+ "'.", e);
		}
	}

	/**
	 * Updates the data related with the current updater 'filho'.
	 * 
	 * @param currentIdentifier
	 *            the data related with the updater 'filho'.
	 */
	private void updateCurrentIdentifier(UpdaterIdentifier currentIdentifier) {
		int port = NetworkServerConfiguration.DEFAULT_PORT;
		String protocol = NetworkServerConfiguration.DEFAULT_PROTOCOL;

		UpdaterConfiguration config = ApplicationUpdaterService.getInstance()
				.getUpdaterConfiguration();
		if (config != null) {
			port = config.getNetworkServerConfiguration().getPort();
			protocol = config.getNetworkServerConfiguration().getProtocol();
		}

		// Assumes that the data transmitted with these messages is referent to
		// the real ports in the current updater
		// and NOT considers some modifications like "firewall redirect port",
		// "proxy", etc...
		currentIdentifier.setNetworkPort(port);

		// Assumes that the data transmitted with these messages is referent to
		// the real protocol in the current updater
		// and NOT considers some modifications like "firewall redirect
		// protocol", "proxy", etc...
		currentIdentifier.setNetworkProtocol(protocol);
	}

	/**
	 * Updates tree information saving these data in the database.
	 */
	private void updateTreeInfo(NodeInfo myself, NodeInfo parent,
			Collection<NodeInfo> children) {
		// update information about 'myself', 'father' and 'child'(s) in the
		// database
		setNodeIdentifier(myself.getUpdaterIdentifier(), Node.NodeType.MYSELF);
		setNodeIdentifier(parent.getUpdaterIdentifier(), Node.NodeType.PARENT);
		if (children != null) {
			Iterator<NodeInfo> it = children.iterator();
			while (it.hasNext()) {
				NodeInfo childUpdateInfo = (NodeInfo) it.next();
				if (childUpdateInfo != null) {
					setNodeIdentifier(childUpdateInfo.getUpdaterIdentifier(),
							Node.NodeType.CHILD);
				}
			}
		}
	}

	/**
	 * Sends messages to other updaters if the there are any handled by the
	 * actual updater.
	 * 
	 * @param children
	 *            info about the 'filhos' updaters.
	 * @param message
	 *            the original message, from the parent updater.
	 */
	private void sendChildMessages(Collection<NodeInfo> children, T message) {
		Iterator<NodeInfo> it = children.iterator();
		while (it.hasNext()) {
			NodeInfo childUpdateInfo = (NodeInfo) it.next();
			if (childUpdateInfo != null) {
				try {
					UpdaterIdentifier childIdentifier = childUpdateInfo
							.getUpdaterIdentifier();
					T childMessage = this.createChildMessage(childUpdateInfo,
							message);
					logger
							.info("Enviando mensagem para o atualizador 'filho': '"
									+ childMessage + "'.");
					CommunicationClient.sendMessage(childIdentifier,
							childMessage);
				} catch (Exception e) {
					logger
							.error(
									"Erro ao enviar mensagem para um outro atualizador: '"
											+ e.getMessage() + "'.", e);
				}
			}
		}
	}

}
