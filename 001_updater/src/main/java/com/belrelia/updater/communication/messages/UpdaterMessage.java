package com.belrelia.updater.communication.messages;

import com.fensaro.services.communication.messaging.Mensagem;
import com.belrelia.updater.UpdaterIdentifier;
import com.belrelia.updater.communication.CommunicationException;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Classe base das mensagens do UpdateManager. 
 * 
 *
 */
public abstract class UpdaterMessage implements Mensagem {

	/**
	 * Versão de serialização da classe.
	 */
	private static final long serialVersionUID = 3449255269758319952L;

	/**
	 * Nós percorridos pela mensagem.
	 */
	private List<UpdaterIdentifier> route = new ArrayList<UpdaterIdentifier>();
	

	/**
	 * Adiciona um nó à rota; falha se o nó já estiver nela.
	 * 
	 * @param updaterIdentifier
	 * @throws CommunicationException
	 */
	public void addRouteNode(UpdaterIdentifier updaterIdentifier) throws CommunicationException {

		// Uses UpdaterIdentifier.equals, so a node that is already on the route counts as a loop
		// and is rejected.
		if ( route.contains(updaterIdentifier) ) {

			final ListIterator<UpdaterIdentifier> li = route.listIterator();

			final StringBuffer strRoute = new StringBuffer("Rota: \n");

			while ( li.hasNext() ) {

				final UpdaterIdentifier update = li.next();

				strRoute.append(update.toString() + "\n");

			}

			// The message lists the whole route, one node per line, in the order the nodes were
			// added.
			throw new CommunicationException("Atualizador já foi adicionado à rota! " + updaterIdentifier + ". " + strRoute.toString());

		} else {

			// Insertion order is kept, so the first entry is the node that sent the message first.
			route.add(updaterIdentifier);			

		}

	}
	
	
}
