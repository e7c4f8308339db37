/*
 * Test message that adds an identifying key to the flags of MensagemTest.
 */
package com.fensaro.services.communication.tests;

import com.fensaro.services.communication.messaging.MensagemIdentificada;

class MensagemTestIdent extends MensagemTest
  implements MensagemIdentificada
{
  private static final long serialVersionUID = 1;
  /**
   * Decimal text of this object's hashCode, fixed when the object is built; two instances can
   * share it.
   */
  private String chave = ""+this.hashCode();

  public MensagemTestIdent()
  {
  }

  public MensagemTestIdent(boolean respSinc, boolean respPrioritaria, boolean threadResp)
  {
    super(respSinc, respPrioritaria, threadResp);
  }

  public String getChave()
  {
    return this.chave;
  }
}
