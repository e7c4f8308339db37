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

public abstract class TratadorUpdaterRequestMessage<T extends UpdaterRequestMessage> extends TratadorDeMensagensNaoImediatas {
	
	// Gerenciador dos atualizadores. 
	// Guarda o identificador do próprio atualizador, dos atualizadores 'pai' e 'filho', e o tipo do nó.
	protected UpdateManager updateManager = UpdateManager.getInstance();
	
	protected final static Logger logger = LoggerFactory.getLogger(TratadorUpdaterRequestMessage.class);
	
	/** Retorna a lista de tipos de mensagem principal para os tratadores. */
	protected abstract List<Class<? extends T>> getMessagesToInclude();
	
	/** Executa o tratador. */
	protected abstract void execute(Tree<NodeInfo> subtree, T requestMessage) throws UpdaterException;
	
	/** Cria uma nova mensagem para enviar para os atualizadores 'filhos' imediatos. */
	protected abstract T createChildMessage(NodeInfo childInfo, T message);
	
	/** Construtor; registra os tipos de mensagem tratados. */
	public TratadorUpdaterRequestMessage() {
		List<Class<? extends T>> messagesList = getMessagesToInclude();
		if (messagesList == null) {
			throw new NullPointerException("Lista de mensagens a ser inclu\u00edda \u00e9 nula!");
		}
		ListIterator<Class<? extends T>> li = messagesList.listIterator();
		Class<? extends T> clazz;
		while (li.hasNext()) {
			clazz = li.next();
			try {
				incluiTipoDeMensagem(clazz);
			} catch (ExcecaoTipoMensagemInvalido e) {
				logger.error("N\u00e3o foi poss\u00edvel incluir o tipo da mensagem!", e);
			}
		}
	}
	
	/** 
	 * Valida os dados de UpdaterRequestMessage.
	 * 
	 * @param requestMessage
	 * @return Tree
	 * @throws UpdaterException
	 */
	private Tree<NodeInfo> validateMessage(UpdaterRequestMessage requestMessage) throws UpdaterException { 
		
		Tree<NodeInfo> treeUpdateInfo = requestMessage.getTree();
		NodeInfo actualNodeInfo = requestMessage.getCurrentNodeInfo();
		
		if (treeUpdateInfo ==  null) {
			throw new UpdaterException("Nenhuma informa\u00e7\u00e3o da \u00e1rvore de atualizadores foi encontrada na mensagem!");
		}
		if (actualNodeInfo == null) {
			throw new UpdaterException("Informa\u00e7\u00e3o sobre o n\u00f3 atual est\u00e1 nula na mensagem!");
		} 
		Tree<NodeInfo> actualSubtree = treeUpdateInfo.getTree(actualNodeInfo);
		if (actualSubtree == null) {
			throw new UpdaterException("Informa\u00e7\u00f5es do atualizador atual n\u00e3o foi encontrada na \u00e1rvore de atualizadores!");
		}
		if (!actualNodeInfo.equals(actualSubtree.getHead())) {
			throw new UpdaterException("Informa\u00e7\u00f5es do atualizador atual na mensagem diferem da obtida na \u00e1rvore!");
		}
		Tree<NodeInfo> parentTree = actualSubtree.getParent();
		if (parentTree == null) {
			throw new UpdaterException("Informa\u00e7\u00f5es do 'parent' n\u00e3o foram encontrada na \u00e1rvore de atualizadores!");
		}
		if (parentTree.getHead() == null) {
			throw new UpdaterException("Informa\u00e7\u00f5es do 'parent' nulas na \u00e1rvore de atualizadores!");
		}
		if (parentTree.getHead().getUpdaterIdentifier() == null) {
			throw new UpdaterException("Informa\u00e7\u00f5es do 'parent' n\u00e3o cont\u00e9m os dados do atualizador!");
		}
		return actualSubtree;
	}

	public void trataMensagem(Mensagem msg, Servico servico) {
		boolean error = true;
		if (msg instanceof UpdaterRequestMessage) {
			
			@SuppressWarnings("unchecked")
			T requestMessage = (T)msg;
			logger.info("Hora atual: "+ UpdaterUtil.getDateFormatted(System.currentTimeMillis()) +".  Nova mensagem: "  + requestMessage); 
			try {
				Tree<NodeInfo> actualSubtree = validateMessage(requestMessage); 
				
				// Nós atuais
				NodeInfo parentNodeInfo = actualSubtree.getParent().getHead();
				NodeInfo currentNodeInfo = actualSubtree.getHead();
				Collection<NodeInfo> children = actualSubtree.getSuccessors(currentNodeInfo);
				
				// Coloca no identificador atual os dados de porta e protocolo de rede (a ser utilizado para comunicação).
				updateCurrentIdentifier(currentNodeInfo.getUpdaterIdentifier());
				
				// Atualiza as informações com o banco de dados.
				updateTreeInfo(currentNodeInfo, parentNodeInfo, children);
				
				// Executa o tratador
				execute(actualSubtree, requestMessage);
				
				// Envia para todos os filhos uma mensagem
				if (children != null && children.size() > 0) {
					sendChildMessages(children, requestMessage);
				}
				error = false;
			} catch (UpdaterException e) {
				logger.error(e.getMessage(), e);
			} catch (Exception e) {
				logger.error("Erro ao tratar mensagem: '" + e.getMessage() + "'.", e);
			}
		}
	}
	
	/** 
	 * Atualiza o gerenciador de atualizadores.
	 * 
	 * @param updaterIdentifier
	 * @param nodeType
	 */
	protected void setNodeIdentifier(UpdaterIdentifier updaterIdentifier, Node.NodeType nodeType) {
		try {
			updateManager.setNodeIdentifier(updaterIdentifier, nodeType);
		} catch (DatabaseException e) {
			logger.error("Erro ao atualizar dados dos atualizador: " + updaterIdentifier + ". Mensagem: '" + e.getMessage() + "'.", e);
		}
	}
	
	/** 
	 * Atualizar dados do atualizador atual, como porta de rede e protocolo de rede.
	 * 
	 * @param currentIdentifier
	 */
	private void updateCurrentIdentifier(UpdaterIdentifier currentIdentifier) {
		// Valores default
		int port = NetworkServerConfiguration.DEFAULT_PORT;
		String protocol = NetworkServerConfiguration.DEFAULT_PROTOCOL;
		// Obtem a partir da configuração local
		UpdaterConfiguration config = ApplicationUpdaterService.getInstance().getUpdaterConfiguration();
		if (config != null) {
			port= config.getNetworkServerConfiguration().getPort();
			protocol = config.getNetworkServerConfiguration().getProtocol();
		}
		// Atualiza os dados do atualizador
		currentIdentifier.setNetworkPort(port);
		currentIdentifier.setNetworkProtocol(protocol);
	}
	
	/** 
	 * Atualiza no gerenciador as informações dos atualizadores (o próprio, 'pai' e 'filhos').
	 * 
	 * @param myself
	 * @param parent
	 * @param children
	 */
	private void updateTreeInfo(NodeInfo myself, NodeInfo parent, Collection<NodeInfo> children) {
		setNodeIdentifier(myself.getUpdaterIdentifier(), Node.NodeType.MYSELF);
		setNodeIdentifier(parent.getUpdaterIdentifier(), Node.NodeType.PARENT);
		if (children != null) {
			Iterator<NodeInfo> it = children.iterator();
			NodeInfo childUpdateInfo;
			while (it.hasNext()) {
				childUpdateInfo = it.next();
				if (childUpdateInfo != null) {
					setNodeIdentifier(childUpdateInfo.getUpdaterIdentifier(), Node.NodeType.CHILD);
				}
			}
		}
	}
	
	/** 
	 * Envia mensagens para todos os atualizadores 'filhos'.
	 * 
	 * @param children
	 * @param message
	 */
	private void sendChildMessages(Collection<NodeInfo> children, T message) {
		// Envia uma mensagem para cada atualizador 'filho'
		Iterator<NodeInfo> it = children.iterator();
		NodeInfo childUpdateInfo;
		while (it.hasNext()) {
			childUpdateInfo = it.next();
			if (childUpdateInfo != null) {
				try {
					UpdaterIdentifier childIdentifier = childUpdateInfo.getUpdaterIdentifier();
					T childMessage = createChildMessage(childUpdateInfo, message);
					logger.info("Enviando mensagem para o atualizador 'filho': '" + childMessage + "'.");
					// Envia a mensagem
					CommunicationClient.sendMessage(childIdentifier, childMessage);
				} catch (Exception e) {
					logger.error("Erro ao enviar mensagem para um outro atualizador: '" + e.getMessage() + "'.", e);
				}
			}
		}
	}
}
