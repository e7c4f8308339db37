package com.belrelia.updater.database;

import java.util.Calendar;

/**
 * Representação da estrutura do agendamento de um download/rollback.
 */
public abstract class Schedule {

  /**
   * Data em que foi solicitado o download do update.
   */
  private Calendar requestDate = null;
  

  /**
   * Obtém a data da solicitação de download do update.
   * 
   * @return Data da solicitação.
   */
  public Calendar getRequestDate() {
    // Returns the field itself, so changing the Calendar changes this schedule.
    return this.requestDate;
  }

  /**
   * Define a data da solicitação.
   * 
   * @param requestDate
   *          Data de solicitação.
   */
  public void setRequestDate(Calendar requestDate) {
    // Stores the given reference as is; null is accepted.
    this.requestDate = requestDate;
  }
}
