/*
 * Contract for entities identified by a Long uuid.
 */
package com.belrelia.updater.domain;

public interface IPojo {
    public Long getUuid();

    public void setUuid(Long uuid);
}
