/*
 * Sends updater messages to a remote node. The local node's identifier is first appended to the
 * message's route, and then the message goes to the messaging controller, addressed by the
 * target's host and communication port. Any failure, including a repeated node found by
 * addRouteNode, is rethrown as a CommunicationException.
 */
package com.belrelia.updater.communication.client;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.messaging.ControladorDeMensagens;
import com.belrelia.updater.UpdateManager;
import com.belrelia.updater.UpdaterIdentifier;
import com.belrelia.updater.communication.CommunicationException;
import com.belrelia.updater.communication.messages.UpdaterMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Comunicação cliente para efetuar requisições ao servidor de atualização.
 * 
 *
 */
public class CommunicationClient {

    protected static final Logger logger = LoggerFactory.getLogger(CommunicationClient.class);

    
    
    /**
     * Método para enviar mensagem.
     * 
     * @param identifier
     * @param mensagem
     * @throws CommunicationException
     */
    public static void sendMessage(UpdaterIdentifier identifier, UpdaterMessage mensagem) throws CommunicationException {
    	
		try {

			final UpdaterIdentifier myNode = UpdateManager.getInstance().getCurrentUpdaterIdentifier();
			
			// addRouteNode throws if this node is already on the route, so a message that loops
			// back through a node is refused.
			mensagem.addRouteNode(myNode);
			
			final ControladorDeMensagens controladorDeMensagens = ControladorDeMensagens.getInstanciaControladorDeMensagens();

			
			// Example: host app01 with port 9000 gives the service address 'app01:9000'.
			final String servico = identifier.getHost() + ":" + identifier.getCommunicationPort();
			
			logger.info("Enviando mensagem "+ mensagem + " para '" + servico + "'.");
			
			controladorDeMensagens.enviaMensagem(mensagem, new Servico(servico));
			
		} catch (Exception e) {
			throw new CommunicationException("Erro ao enviar mensagem para o serviço: '" + identifier + "'.", e);
		}
        
    }

    
    
}
