/*
 * Handles cancel-schedule messages carried through the updater tree. Only when the current node's
 * action is EXECUTE does it build a schedule describing what to cancel and pass it to
 * updateManager.cancelSchedule; other nodes do nothing in execute. createChildMessage builds a
 * copy for another node, carrying over the version, the schedule type and the tree.
 */
package com.belrelia.updater.communication.server;

import com.belrelia.updater.api.UpdaterException;
import com.belrelia.updater.communication.messages.CancelScheduleMessage;
import com.belrelia.updater.communication.messages.NodeInfo;
import com.belrelia.updater.communication.messages.ScheduleType;
import com.belrelia.updater.communication.messages.Tree;
import com.belrelia.updater.database.RollbackSchedule;
import com.belrelia.updater.database.Schedule;
import com.belrelia.updater.database.UpdateSchedule;

import java.util.ArrayList;
import java.util.List;

public class TratadorCancelSchedule extends
		TratadorUpdaterRequestMessage<CancelScheduleMessage> {

	@Override
	protected void execute(Tree<NodeInfo> actualSubtree,
			CancelScheduleMessage message) throws UpdaterException {
		NodeInfo actualNodeInfo = actualSubtree.getHead();
		if (actualNodeInfo.getAction() == NodeInfo.Action.EXECUTE) {
			logger.info("Solicitação de cancelamento será processada. Mensagem: "
					+ message);

			Schedule schedule = null;
			
			// Any type other than UPDATE, including null, is handled as a rollback. In that case
			// the message's version becomes the base version to match.
			if(message.getSchedulerType() == ScheduleType.UPDATE) {
				UpdateSchedule update = new UpdateSchedule();
				update.setApplicationVersion(message.getApplicationVersion());
				schedule = update;
			} else {
				RollbackSchedule rollback = new RollbackSchedule();
				rollback.setBaseVersion(message.getApplicationVersion());
				
				schedule = rollback;
			}
			
			// Only the version, or base version, is set on the schedule, so cancelSchedule has
			// only that value to identify the entry.
			updateManager.cancelSchedule(schedule);
		}
	}

	@Override
	protected List<Class<? extends CancelScheduleMessage>> getMessagesToInclude() {
		// This handler registers for the single message class CancelScheduleMessage.
		List<Class<? extends CancelScheduleMessage>> messages = new ArrayList<Class<? extends CancelScheduleMessage>>();

		messages.add(CancelScheduleMessage.class);

		return messages;
	}

	@Override
	protected CancelScheduleMessage createChildMessage(NodeInfo newNodeInfo,
			CancelScheduleMessage cancelSchedule) {
		// Only the version, the schedule type and the tree are copied; the node info is the one
		// passed in for the new node.
		CancelScheduleMessage newMessage = new CancelScheduleMessage();
		newMessage.setApplicationVersion(cancelSchedule.getApplicationVersion());
		newMessage.setSchedulerType(cancelSchedule.getSchedulerType());
		newMessage.setCurrentNodeInfo(newNodeInfo);
		newMessage.setTree(cancelSchedule.getTree());
		
		return newMessage;
	}

}
