package com.fensaro.services.communication.access;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * É responsável por gerenciar a comunicação através de streams para uma conexão previamente estabelecida entre um servico local e um servico remoto.
 * <p>Utilização do conector:
 * <br><ul>
 *  <li><p>Chame o método <code>abreConexao()</code> para abrir a conexão</p></li>
 *  <li><p>Execute as operações necessárias e na seqüência finalize a conexão fechando a mesma com o método <code>fechaConexao()</code> </p></li>
 * </ul></p>
 */
public abstract class Conector
{
    /** Aguarda sem tempo para o timeout */
    public static int TO_CONEXAO_LIVRE = Integer.MAX_VALUE;

	/** Fluxo de entrada. Assume nulo nem sempre que estiver fechado, vai depender da validade. Pode ser nulo. */
	protected InputStream fluxoEntrada = null;
	/** Fluxo de saída. Assume nulo nem sempre que estiver fechado, vai depender da validade. */
	protected OutputStream fluxoSaida = null;
	/** Informa o servico da máquina local responsável por conectar e trocar informações com o servico remoto. Se null, não foi especificado. */
	protected Servico servicoLocal = null;
	/** Informa o servico da máquina remota que receberá as solicitações da máquina local.*/
	protected Servico servicoRemoto = null;
    /** Timeout para leitura de dados. Default é de 30 segundos. */
    protected int timeoutTransmissao = 30000;
    /** Default é de 10 segundos. */
    protected int timeoutConexao = 10000;
	/** Informa se a classe deve gerar o servico da máquina local. */
	protected boolean servLocalAuto = false;
	/** Parâmetros de configuração do conector. Não deverá ser nulo. */
	protected HashMap params = null;
    /**
* Indica que a conexao precisa ser fechada, aguardando 5 segundos pelo fechamento.
     * @throws ExcecaoConexaoNaoEstabelecida
     */
	public void fechaConexao () throws ExcecaoConexaoNaoEstabelecida
	{
		// Waits up to 5000 ms for the close. Call fechaConexao(-1) to skip the wait.
		this.fechaConexao ( 5000 );
	}
    /**
* Indica que a conexao precisa ser fechada.
* @param timeout Milicegundos para espera de fechamento realmente da conexão pelo B2B. Se -1 não aguardará.
     * @throws ExcecaoConexaoNaoEstabelecida
     */
	public void fechaConexao ( int timeout ) throws ExcecaoConexaoNaoEstabelecida
	{
	    // The implementation closes first, while fluxoEntrada and fluxoSaida are still set.
	    // Clearing them afterwards makes estabelecida() false whatever the implementation left
	    // behind.
	    this.implFechaConexao ( timeout);
	    this.fluxoEntrada = null;
	    this.fluxoSaida = null;
	}
	/**
	* Implementação do procedimento de fechamento da conexão por uma implementação específica.
	* @param timeout Milicegundos para espera de fechamento realmente da conexão pelo B2B. Se -1 não aguardará.
	*/
	protected abstract void implFechaConexao ( int timeout );
	/**
	* Prepara a classe com os dados dos servicos local e remoto.
	* Não abre a conexão entre os serviços, simplesmente se prepara.<p>
	* @param local Servico local. Não poderá ser nulo.<p>
	* @param remoto Servico remoto. Não poderá ser nulo.<p>
	* @throws ExcecaoParametroInvalido Erro possível: <br><ul>
	* <li><p><code>COM009</code>: algum dos servicos passado é inválido, possivelmente nulos.</p></li>
	* </ul>
	*/
	public Conector ( Servico local , Servico remoto ) throws ExcecaoParametroInvalido
	{
		// Delegates with no parameters. The delegate replaces null with an empty map.
		this ( local , remoto , (HashMap) null );	
	}
	/**
	* Prepara a classe com os dados dos servicos local e remoto.
	* Não abre a conexão entre os serviços, simplesmente se prepara.
	* @param local Servico local. Não poderá ser nulo.
	* @param remoto Servico remoto. Não poderá ser nulo.
	* @param params Parâmetros de configuração do conector. Poderá ser nulo.
	* @throws ExcecaoParametroInvalido Erro possível: <br><ul>
	* <li><p><code>COM009</code>: algum dos servicos passado é inválido, possivelmente nulos.</p></li>
	* </ul>
	*/
	public Conector ( Servico local , Servico remoto , HashMap params ) throws ExcecaoParametroInvalido
	{
		if ( local == null || remoto == null )
		{
			throw new ExcecaoParametroInvalido ( "COM009" );
		}
		else
		{
			if ( params == null )
			{
				// After construction params is never null, so implementations may read it without
				// checking. A map passed in is kept by reference, so the caller's later changes to
				// it are seen here.
				params = new HashMap ();
			}
			this.params = params;
	        this.setServicoLocal ( local );
	        this.setServicoRemoto ( remoto );
	        // Both services were given, so the implementation must not generate a local one.
	        this.servLocalAuto = false;
		}
	}
    /**
* Abre a conexão TCP do servicoLocal ao servicoRemoto baseado nas regras pré-estabelecidas, com um tempo limite default.
* @throws ExcecaoServicoNaoDefinido
* @throws ExcecaoImpossivelEncontrarHost
* @throws ExcecaoServicoLocalNaoDisponivel
* @throws ExcecaoConexaoJaEstabelecida
*/
	public void abreConexao ( ) throws ExcecaoServicoNaoDefinido, ExcecaoImpossivelEncontrarHost, ExcecaoServicoLocalNaoDisponivel, ExcecaoConexaoJaEstabelecida, ExcecaoConexaoRecusada
	{
		// With servLocalAuto set, the local service may still be null here, because the
		// implementation assigns it.
		if ( this.servicoLocal == null && !this.servLocalAuto )
		{
			throw new ExcecaoServicoNaoDefinido ( "COM012" );
		}
		if ( this.servicoRemoto == null )
		{
			throw new ExcecaoServicoNaoDefinido ( "COM013" );
		}
		// Opening again without closing first fails rather than replacing the open streams.
		if ( this.estabelecida () )
		{
			throw new ExcecaoConexaoJaEstabelecida ();
		}
		// Always uses 10000 ms, and timeoutConexao is left as it was, unlike the overload that
		// takes a timeout.
		this.implAbreConexao ( 10000 );
	}
	/**
	* Implementação do procedimento de abertura da conexão por uma implementação específica.<p>
     * @param timeoutConexao
     * @throws ExcecaoServicoNaoDefinido
     * @throws ExcecaoImpossivelEncontrarHost
     * @throws ExcecaoServicoLocalNaoDisponivel
     * @throws ExcecaoConexaoJaEstabelecida
     * @throws ExcecaoConexaoRecusada
     */
	protected abstract void implAbreConexao ( int timeoutConexao ) throws ExcecaoServicoNaoDefinido, ExcecaoImpossivelEncontrarHost, ExcecaoServicoLocalNaoDisponivel, ExcecaoConexaoJaEstabelecida, ExcecaoConexaoRecusada;
    /**
* Abre a conexão TCP do servicoLocal ao servicoRemoto baseado nas regras pré-estabelecidas com o tempo limite informado.
* @param timeoutConexao Informa o tempo máximo em milisegundos para realizar a conexão. Se 0 ou negativo, assume o tempo default.
* @throws ExcecaoServicoNaoDefinido
* @throws ExcecaoImpossivelEncontrarHost
* @throws ExcecaoServicoLocalNaoDisponivel
* @throws ExcecaoConexaoJaEstabelecida
*/
	public void abreConexao ( int timeoutConexao ) throws ExcecaoServicoNaoDefinido, ExcecaoImpossivelEncontrarHost, ExcecaoServicoLocalNaoDisponivel, ExcecaoConexaoJaEstabelecida, ExcecaoConexaoRecusada
	{
		if ( this.servicoLocal == null && !this.servLocalAuto )
		{
			throw new ExcecaoServicoNaoDefinido ( "COM012" );
		}
		if ( this.servicoRemoto == null )
		{
			throw new ExcecaoServicoNaoDefinido ( "COM013" );
		}
		if ( this.estabelecida () )
		{
			throw new ExcecaoConexaoJaEstabelecida ();
		}
        // Zero or negative means the default: 0 or -1 becomes 10000 ms. TO_CONEXAO_LIVRE
        // (Integer.MAX_VALUE) is passed through unchanged and means waiting without limit.
        if ( timeoutConexao <= 0 && timeoutConexao != Conector.TO_CONEXAO_LIVRE )
        {
            timeoutConexao = 10 * 1000;
        }
		// Stored before the attempt, so the value is kept even if opening fails.
		this.timeoutConexao = timeoutConexao;
		this.implAbreConexao ( timeoutConexao );
	}
	/**
	* Verifica se a conexão foi realmente estabelecida.
	* @return Verdadeiro se a conexão está aberta ou não.
	*/
	protected abstract boolean implEstabelecida ();
	/**
	* Verifica se a conexão foi realmente estabelecida.
	* @return Verdadeiro se a conexão está aberta ou não.
	*/
	public boolean estabelecida ()
	{
		// The field checks run first, so implEstabelecida is called only when both streams and
		// both services are set. In auto-local mode this stays false until the implementation
		// assigns servicoLocal.
		boolean ret = (this.fluxoEntrada != null) && (this.fluxoSaida != null) && (this.servicoLocal != null) && (this.servicoRemoto != null);
		if ( ! ret )
		{
			return ( ret );
		}
		else
		{
			return ( this.implEstabelecida () );
		}
	}
	/**
	* Retorna o stream para leitura de dados.
	* @return Stream de entrada
	* @throws ExcecaoConexaoNaoEstabelecida
	*/
	public InputStream getFluxoEntrada () throws ExcecaoConexaoNaoEstabelecida
	{
		// Both stream getters refuse to return a stream when estabelecida() is false, even if the
		// field is still set.
		if ( ! this.estabelecida () )
		{
			throw new ExcecaoConexaoNaoEstabelecida ();
		}
		else
		{
			return ( this.fluxoEntrada );
		}		
	}
	/**
	* Retorna o stream para saída de dados.
	* @return Stream de saída
	* @throws ExcecaoConexaoNaoEstabelecida
	*/
	public OutputStream getFluxoSaida () throws ExcecaoConexaoNaoEstabelecida
	{
		if ( ! this.estabelecida () )
		{
			throw new ExcecaoConexaoNaoEstabelecida ();
		}
		else
		{
			return ( this.fluxoSaida );
		}		
	}
	/**
	* Recupera o servico da máquina local que se conectará ao servico da máquina remota.
	* @return Servico local para conexão
	* @throws ExcecaoServicoNaoDefinido
	*/
	public Servico getServicoLocal () throws ExcecaoServicoNaoDefinido
	{
		// In auto-local mode this throws COM012 until the implementation has set the local
		// service.
		if ( this.servicoLocal == null )
		{
			throw new ExcecaoServicoNaoDefinido ( "COM012" );
		}
		else
		{
			return ( this.servicoLocal );
		}		
	}
	/**
	* Recupera o servico da máquina remota que receberá connecção do servico la maquina local
	* @return Servico remoto para conexão
	* @throws ExcecaoServicoNaoDefinido
	*/
	public Servico getServicoRemoto () throws ExcecaoServicoNaoDefinido
	{
		if ( this.servicoRemoto == null )
		{
			throw new ExcecaoServicoNaoDefinido ( "COM013" );
		}
		else
		{
			return ( this.servicoRemoto );
		}		
	}
	/**
	* Modifica o servico da máquina local o qual definirá a conexão.
	* Nunca fará sentido modificar o servico local al ponto de regenerar
	* a conexão em si, porém informações desta conexão podem ser alteradas como
	* o planejamento de portas entre outros.
	* @param local Servico que a máquina local possui para chegar a remota. Nunca poderá ser passado nulo.
	* @throws ExcecaoParametroInvalido Erro possível: <br><ul>
	* <li><p><code>COM009</code>: servico passado é inválido, possivelmente nulo.</p></li>
	* </ul>
	*/
	public void setServicoLocal ( Servico local ) throws ExcecaoParametroInvalido
	{
		if ( local == null )
		{
			throw new ExcecaoParametroInvalido ( "COM009" );
		}
		else
		{
			this.servicoLocal = local;
		}
	}
	/**
	* Modifica o servico da máquina remota o qual definirá a conexão.
	* Nunca fará sentido modificar o servico remoto ao ponto de regenerar
	* a conexão em si, porém informações desta conexão podem ser alteradas como
	* o planejamento de portas entre outros.
	* @param remoto Servico que a máquina remota possui que receberá o acesso da máquina local. Nunca poderá ser passado nulo.
	* @throws ExcecaoParametroInvalido Erro possível: <br><ul>
	* <li><p><code>COM009</code>: servico passado é inválido, possivelmente nulo.</p></li>
	* </ul>
	*/
	public void setServicoRemoto ( Servico remoto ) throws ExcecaoParametroInvalido
	{
		if ( remoto == null )
		{
			throw new ExcecaoParametroInvalido ( "COM009" );
		}
		else
		{
			this.servicoRemoto = remoto;
		}
	}
	/**
	* Prepara a classe com os dados do servico remoto.
	* Não abre a conexão entre os serviços, simplesmente se prepara.
	* O servico local será atribuido automaticamente pela implementação.
	* @param remoto Servico remoto. Não poderá ser nulo.<p>
	* @throws ExcecaoParametroInvalido Erro possível: <br><ul>
	* <li><p><code>COM009</code>: algum dos servicos passado é inválido, possivelmente nulos.</p></li>
	* </ul>
	*/
	public Conector ( Servico remoto ) throws ExcecaoParametroInvalido
	{
		this ( remoto , (HashMap) null );
	}
	/**
	* Prepara a classe com os dados do servico remoto.
	* Não abre a conexão entre os serviços, simplesmente se prepara.
	* O servico local será atribuido automaticamente pela implementação.
	* @param remoto Servico remoto. Não poderá ser nulo.
	* @param params Parâmetros de configuração do conector. Poderá ser nulo.
	* @throws ExcecaoParametroInvalido Erro possível: <br><ul>
	* <li><p><code>COM009</code>: servico passado é inválido, possivelmente nulo.</p></li>
	* </ul>
	*/
	public Conector ( Servico remoto , HashMap params ) throws ExcecaoParametroInvalido
	{
		if ( remoto == null )
		{
			throw new ExcecaoParametroInvalido ( "COM009" );
		}
		else
		{
			if ( params == null )
			{
				params = new HashMap ();
			}
			this.params = params;
	        // Left null for the implementation to generate. servLocalAuto lets abreConexao proceed
	        // without it.
	        this.servicoLocal = null;
	        this.setServicoRemoto ( remoto );
	        this.servLocalAuto = true;
		}
	}
    /**
* Modifica o tempo de espera para leitura de dados de entrada (stream).
* @param timeout Valor do tempo em milissegundos de espera para leitura de dados no socket. Se for negativo, haverá exceção.
* @throws ExcecaoParametroInvalido Erro possível: <br><ul>
* <li><p><code>COM014</code>: timeout é menor que zero. </p></li>
* </ul>
*/
    public void setTimeout ( int timeout ) throws ExcecaoParametroInvalido
    {
        // Zero is accepted and passed on unchanged.
        if ( timeout < 0 )
        {
            throw new ExcecaoParametroInvalido ( "COM014" );
        }
        else
        {
            // The field is updated before the implementation call, so getTimeout reports the new
            // value even if implSetTimeout throws.
            this.timeoutTransmissao = timeout;
            this.implSetTimeout ( timeout );
        }
    }
	/**
	* Implementação interna da configuração do timeout de transmissão.
	* @param timeout Valor do tempo em milissegundos de espera para leitura de dados no socket.
	* @throws ExcecaoParametroInvalido
	*/
	protected abstract void implSetTimeout ( int timeout ) throws ExcecaoParametroInvalido;
    /**
* Verifica valor do tempo de espera para leitura de dados de entrada (stream).
* @return Valor do tempo em milissegundos de espera para leitura de dados no socket.
*/
    public int getTimeout ()
    {
        return this.timeoutTransmissao;
    }
	
	/**
	 * Prepara a classe com os parâmetros de conector.
	 * não abre a conexão, simplesmente se prepara.
	 */
	protected Conector ( ) 
	{
		// Neither service is set and servLocalAuto is false, so abreConexao fails with COM012
		// until setServicoLocal and setServicoRemoto are called.
		this((HashMap)null);
	}
	/**
	 * Prepara a classe com os parâmetros de conector.
	 * não abre a conexão, simplesmente se prepara.
	 * @param params Parâmetros de configuração do conector. Poderá ser nulo.
	 */
	protected Conector ( HashMap params )
	{
	        if ( params == null )
		{
	            // Same rule as the other constructors: params is never left null.
	            params = new HashMap ();
	        }
	        this.params = params;
	}
}
