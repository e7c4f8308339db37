/*
 * Declares the network helper that each access type supplies: mapping a Host or Servico to another
 * instance, which can fail with ExcecaoImpossivelEncontrarHost, and testing whether a service is
 * active, optionally on a given port.
 */
package com.fensaro.services.communication.access;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

public abstract class NetUtil {

    public abstract Host getHostUnico(Host h)  throws ExcecaoImpossivelEncontrarHost ;

    public abstract Servico getServicoUnico(Servico svc) throws ExcecaoImpossivelEncontrarHost;

    public abstract boolean servicoAtivo(Servico s) throws ExcecaoParametroInvalido;

    public abstract boolean servicoAtivo(Servico s, int porta) throws ExcecaoParametroInvalido;

}
