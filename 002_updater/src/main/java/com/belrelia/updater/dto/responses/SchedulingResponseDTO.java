package com.belrelia.updater.dto.responses;

import com.belrelia.updater.domain.ApplicationId;
import com.belrelia.updater.domain.Scheduling;

import java.text.SimpleDateFormat;

/**
 * Agendamento como o agente o lê (communication.rest.model.Scheduling): data no formato
 * yyyy-MM-dd'T'HH:mm:ss.SSS, uuid da versão enviada e o produto como "vendor - id".
 */
public class SchedulingResponseDTO extends com.belrelia.updater.communication.rest.model.Scheduling {

	public SchedulingResponseDTO() {
	}

	public SchedulingResponseDTO(Scheduling scheduling) {
		ApplicationId appId = scheduling.getUploadedVersion().getApplicationId();
		setUuid(scheduling.getUuid());
		setScheduleDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(scheduling.getScheduleDate()));
		setUploadedVersion(scheduling.getUploadedVersion().getUuid());
		setVersion(scheduling.getUploadedVersion().getVersion().toString());
		setApplicationDesc(appId.getVendor() + " - " + appId.getId());
	}

}
