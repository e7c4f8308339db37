/*
 * JPA static metamodel for Scheduling. It links each schedule to an UploadedVersion and an
 * Application and holds its date, uuid and ScheduleStatus. Cancel_, Rollback_ and Update_ inherit
 * these handles.
 */
package com.belrelia.updater.domain;

import com.belrelia.updater.communication.messages.ScheduleStatus;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Scheduling.class)
public abstract class Scheduling_ extends Pojo_ {
	public static volatile SingularAttribute<Scheduling, UploadedVersion> uploadedVersion;
	public static volatile SingularAttribute<Scheduling, Application> application;
	public static volatile SingularAttribute<Scheduling, Date> scheduleDate;
	public static volatile SingularAttribute<Scheduling, Long> uuid;
	public static volatile SingularAttribute<Scheduling, ScheduleStatus> status;
}
