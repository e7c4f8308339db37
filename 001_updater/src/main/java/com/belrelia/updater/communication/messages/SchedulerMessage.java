/*
 * Base for scheduling requests that adds the date the operation is scheduled for. Its toString
 * yields only the date fragment, which subclasses splice into their own text.
 */
package com.belrelia.updater.communication.messages;

import com.belrelia.updater.util.UpdaterUtil;

import java.util.Calendar;

/**
 * Classe base de mensagens do scheduler.
 * 
 *
 */
public abstract class SchedulerMessage extends UpdaterRequestMessage {


	private static final long serialVersionUID = 7488169433590328298L;


	/**
	 * Data do agendamento.
	 */
	protected Calendar scheduleDate = null;

	
	/**
	 * 
	 * @return scheduleDate
	 */
	public Calendar getScheduleDate() {
		return scheduleDate;
	}


	public void setScheduleDate(Calendar scheduleDate) {
		this.scheduleDate = scheduleDate;
	}

	
	@Override
	public String toString() {
		
		// A null date prints as 'scheduleDate=null' instead of failing on getTimeInMillis.
		String schedule = "scheduleDate=null";
		
		if ( scheduleDate != null )
			schedule = "scheduleDate='" + UpdaterUtil.getDateFormatted(scheduleDate.getTimeInMillis()) + "'";
		
		return schedule;
		
	}
	
	
}
