/*
 * Test message whose reply flags are chosen at construction: by default it answers synchronously,
 * without priority and without its own thread, and toString gives its text so log output shows the
 * message.
 */
package com.fensaro.services.communication.tests;

import com.fensaro.services.communication.messaging.Mensagem;

class MensagemTest
  implements Mensagem
{
  private static final long serialVersionUID = 1;
  /**
   * Only setTextoMsg changes this text; the three-flag constructor leaves it as "MensagemTest".
   */
  private String textoMsg = "MensagemTest";
  private boolean respSinc = true;
  private boolean respPrioritaria = false;

  public void setTextoMsg(String texto) {
    this.textoMsg = texto;
  }

  public String toString() {
    return getTextoMsg();
  }

  public MensagemTest()
  {
  }

  public boolean getRespSinc()
  {
    return this.respSinc;
  }

  public boolean getRespPrioritaria()
  {
    return this.respPrioritaria;
  }

  public String getTextoMsg()
  {
    return this.textoMsg;
  }

  private boolean threadResp = false;

  public MensagemTest(boolean respSinc, boolean respPrioritaria, boolean threadResp) {
    this.respSinc = respSinc;
    this.respPrioritaria = respPrioritaria;
    this.threadResp = threadResp;
  }

  public boolean getThreadResp() {
    return this.threadResp;
  }
}
