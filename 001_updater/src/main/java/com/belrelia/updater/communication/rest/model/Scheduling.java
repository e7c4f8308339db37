/*
 * Holds one schedule entry for the REST layer: an id, a schedule date kept as text, version data
 * and an application description in the form "<vendor> - <applicationId>". The date is parsed only
 * when asked for. The vendor and application id getters always split the description again, so
 * values passed to setVendor or setApplicationId are never returned by those getters.
 */
package com.belrelia.updater.communication.rest.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Scheduling {
	private Long uuid;
	private String scheduleDate;
	private Long uploadedVersion;
	private String version;
	private String applicationDesc; //<vendor> - <applicationId>
	private String vendor;
	private String applicationId;
	
	public Long getUuid() {
		return uuid;
	}
	public void setUuid(Long uuid) {
		this.uuid = uuid;
	}
	public String getScheduleDate() {
		return scheduleDate;
	}
	public void setScheduleDate(String scheduleDate) {
		this.scheduleDate = scheduleDate;
	}
	public Long getUploadedVersion() {
		return uploadedVersion;
	}
	public void setUploadedVersion(Long uploadedVersion) {
		this.uploadedVersion = uploadedVersion;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * Returns null when no date is set or the text does not match the pattern from its start; for
	 * example "2015-01-01T17:58:51" fails because the ".SSS" part is required. The time is read in
	 * the default time zone. A new SimpleDateFormat is built on each call because that class is
	 * not thread-safe.
	 */
	public Date getScheduleDateAsDate() {
	    if (scheduleDate == null) {
	        return null;
	    }

	    //2015-01-01T17:58:51.234
	    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	    String dataAsString = scheduleDate;
        
	    try {
	        Date data = formatter.parse(dataAsString);

	        return data;
	    }
	    catch (ParseException e) {
	        return null;
	    }
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Scheduling [");
		if (uuid != null) {
			builder.append("uuid=");
			builder.append(uuid);
			builder.append(", ");
		}
		if (scheduleDate != null) {
			builder.append("scheduleDate=");
			builder.append(scheduleDate);
			builder.append(", ");
		}
		if (uploadedVersion != null) {
			builder.append("uploadedVersion=");
			builder.append(uploadedVersion);
			builder.append(", ");
		}
		if (version != null) {
			builder.append("version=");
			builder.append(version);
			builder.append(", ");
		}
		if (applicationDesc != null) {
			builder.append("applicationDesc=");
			builder.append(applicationDesc);
			builder.append(", ");
		}
		// The getters are used here instead of the fields, so the output shows values taken from
		// the description. They return "" rather than null, so "vendor=" and "applicationId=" are
		// always printed.
		if (getVendor() != null) {
			builder.append("vendor=");
			builder.append(getVendor());
			builder.append(", ");
		}
		if (getApplicationId() != null) {
			builder.append("applicationId=");
			builder.append(getApplicationId());
		}
		builder.append("]");
		return builder.toString();
	}
	
	public String getApplicationDesc() {
		return applicationDesc;
	}
	public void setApplicationDesc(String applicationDesc) {
        // Throws NullPointerException for a null description. For example "v - a" gives vendor "v"
        // and applicationId "a", while "v" alone gives applicationId "". In "v - a - b" only the
        // first two parts are kept.
        String[] vendorProductName = applicationDesc.split(" - ");
		
		this.applicationDesc = applicationDesc;
		this.vendor = vendorProductName[0];
		this.applicationId = vendorProductName.length > 1 ? vendorProductName[1] : "";
	}
	public String getVendor() {
		if (applicationDesc != null) {
			// A description made only of the separator, such as " - ", splits to an empty array
			// because trailing empty strings are dropped, which is why the length is checked.
			String[] vendorProductName = applicationDesc.split(" - ");
			if (vendorProductName.length > 0) {
				return vendorProductName[0];
			}
		}
		
		return "";
	}
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}
	public String getApplicationId() {
		if (applicationDesc != null) {
			String[] vendorProductName = applicationDesc.split(" - ");
			if (vendorProductName.length > 1) {
				return vendorProductName[1];
			}
		}
		
		return "";
	}
	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}
	
	
}
