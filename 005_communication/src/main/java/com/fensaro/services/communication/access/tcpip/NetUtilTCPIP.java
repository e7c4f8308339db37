package com.fensaro.services.communication.access.tcpip;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.ServicoNomeado;
import com.fensaro.services.communication.access.ExcecaoConexaoNaoEstabelecida;
import com.fensaro.services.communication.access.ExcecaoImpossivelEncontrarHost;
import com.fensaro.services.communication.access.NetUtil;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Implementa os algoritmos de verificacao de conexao a servicos TCP/IP.
 * Por meio desta classe conseguimos verificar se um servico
 * esta ou nao ativo e determinar seu endereco de forma unica.
 * <p>
 * <b>Extends: <a href="{@docRoot}/com/fensaro/services/communication/access/NetUtil.html">NetUtil</a></b>
 *
 */
public class NetUtilTCPIP extends NetUtil {

  /*
   * IMPLEMENTACAO DE METODOS ABSTRATOS DA CLASS MAE
   */

  /**
   * Retorna o host identificado pelo endere&ccedil;o IP correspondente ao
   * nome l&oacute;gico ou endere&ccedil;o informado.
   *
   * @param host Objeto {@link com.fensaro.services.communication.Host} contendo o host para ser verificado.
   *
   * @return O host com o endere&ccedil;o &uacute;nico.
   *
   * @throws ExcecaoImpossivelEncontrarHost Caso o host especificado pelo
   * par&acirc;metro host nao possa ser encontrado. Os casos ocorrem,
   * por exemplo, em caso de erro de DNS, hosts jah desativados, etc.
   */
  public Host getHostUnico(Host host) throws ExcecaoImpossivelEncontrarHost {
    // se procurar por localhost, retorna o endereco do host local
    String endereco = host.getEndereco();
    // Only these two literal forms map to the machine's own address; other loopback forms such as
    // "::1" go through getByName below.
    if (endereco.equals("127.0.0.1") || endereco.equalsIgnoreCase("localhost")) {
      try {
        endereco = InetAddress.getLocalHost().getHostAddress();
      }
      catch (UnknownHostException ex) {
        // If the local name cannot be resolved, the loopback address is kept instead of failing.
        endereco = "127.0.0.1";
      }
    }
    // garante o endereco canonico propriamente dito
    else if ( !endereco.trim().equals("") ) {
      try {
        // An IP literal comes back unchanged; a name resolves to one of its addresses. Blank
        // addresses skip this and reach new Host as they are.
        endereco = InetAddress.getByName(endereco).getHostAddress();
      }
      catch (UnknownHostException ex) {
        throw new ExcecaoImpossivelEncontrarHost("COM032", endereco, ex);
      }
    }
    // A Host rejected by its constructor yields null rather than an exception, so callers must
    // handle a null result.
    Host retorno = null;
    try {
    	retorno = new Host(endereco);
    }
    catch (ExcecaoParametroInvalido epi) {
    	// Endereco invalido resulta em retorno nulo.
    }
    return retorno;
  }

  /**
   * Retorna o servi&ccedil;o identificado pelo host e por um identificador &uacute;nico (nome, etc.).
   *
   * @param servico Objeto {@link com.fensaro.services.communication.Servico} contendo o servi&ccedil;o para ser verificado.
   *
   * @return O servi&ccedil;o com o endere&ccedil;o &uacute;nico.
   *
   * @throws ExcecaoImpossivelEncontrarHost Caso o host especificado pelo
   * par&acirc;metro host nao possa ser encontrado. Os casos ocorrem,
   * por exemplo, em caso de erro de DNS, hosts jah desativados, etc.
   */
  public Servico getServicoUnico(Servico servico) throws ExcecaoImpossivelEncontrarHost {
    /* garante host determinado
    */
    Servico retorno = null;
    Host host = getHostUnico( servico.getHost() );
    /* garante o identificacao do servico
    */
    String idSvc = servico.getIdentificadorServico();
    /* retorna o servico, seguindo o tipo original em questao.
    */
    try {
      // This check makes a ServicoNomeado come back as a ServicoNomeado with its name kept.
      if (servico instanceof ServicoNomeado) {
        String nomeSvc = ((ServicoNomeado)servico).getNomeServico();
        retorno = new ServicoNomeado(host, idSvc, nomeSvc);
      }
      else retorno = new Servico(host, idSvc);
      return retorno;
    }
    catch (ExcecaoParametroInvalido epi) {
      throw new ExcecaoImpossivelEncontrarHost("COM032", host.toString(), epi);
    }
  }

  /**
   * Verifica se o servi&ccedil;o informado esta ativo ou n&atilde;o,
   * utilizando um timeout default de 10 segundos para a conexao.
   *
   * @param servico Servico que se deseja verificar se esta ativo ou nao.
   *
   * @return True, caso o servi&ccedil;o esteja ativo, false,
   * caso contr&aacute;rio.
   *
   * @throws ExcecaoParametroInvalido Caso o servi&ccedil;o informado seja nulo.
   */
  public boolean servicoAtivo(Servico servico) throws ExcecaoParametroInvalido {
    // 10000 ms, the same as the 10-second default in criarSocket.
    return servicoAtivo(servico, 10000);
  }

  /**
   * Verifica se o servico informado esta ativo ou nao, utilizando um timeout para a conexao.
   *
   * @param servico Servico que se deseja verificar se esta ativo ou nao.
   * @param timeoutConexao Timeout maximo que devera ser transcorrido enquanto se aguarda
   * a tentativa de conexao com o servico (em milissegundos).
   *
   * @return True, caso o servico esteja ativo e ocorra a confirmacao de conexao
   * estabelecida antes do timeout especificado, false, caso contrario.
   *
   * @throws ExcecaoParametroInvalido Caso o servico informado seja nulo.
   */
  public boolean servicoAtivo(Servico servico, int timeoutConexao) throws ExcecaoParametroInvalido {
    ConectorTCPIP conector = new ConectorTCPIP(servico);
    // Any exception from abreConexao counts as inactive, not only a refused connection. Only the
    // constructor's ExcecaoParametroInvalido reaches the caller.
    boolean ativo = true;
    // tenta se conectar ao servico.
    try { conector.abreConexao(timeoutConexao); }
    catch (Exception epi) { ativo = false; }
    // se houve conexao desfaz a conexao usando fechaConexao
    if (ativo) {
      try { conector.fechaConexao(timeoutConexao); }
      catch (ExcecaoConexaoNaoEstabelecida encn) { ativo = false; }
    }
    return ativo;
  }
}
