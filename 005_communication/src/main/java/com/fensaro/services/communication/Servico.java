package com.fensaro.services.communication;

import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * Apresenta o servico do recurso computador ( {@link Computador} ).
 * <p>Um servico é constituído de um nome (referência para compartilhamento) e o computador específico.
 */
public class Servico implements Serializable
{
    private static final long serialVersionUID = -528054504051192855L;

    /** Referência para o host. Não poderá ser nula. */
    private Host host;

    /** Pasta ou servico. Também não poderá ser nulo. */
    private String identifServico;
    /**
	* Instancia um novo servico
	* @param host Computador (host) do servico.
	* @param identificador Identificador do servico.
	* @throws ExcecaoParametroInvalido Erro possível: <br><ul>
	* <li><p><code>COM007</code>: host passado é inválido, possivelmente nulo.</p></li>
	* <li><p><code>COM008</code>: identificador de servico passado é inválido, possivelmente nulo.</p></li>
	* </ul>
	*/
    public Servico ( Host host, String identificador ) throws ExcecaoParametroInvalido
    {
        // The host is set before the identifier, so when both are null the error reported is
        // COM007.
        this.setHost ( host );
        this.setIdentificadorServico ( identificador );
    }
    /**
	* Instancia um novo servico a partir de uma string no formato host:identificador.
	* @param servico Computador ( host ) do servico.
	* @throws ExcecaoParametroInvalido Erro possível: <br><ul>
	* <li><p><code>COM013</code>: servico passado é inválido.</p></li>
	* </ul>
	*/
    public Servico ( String servico ) throws ExcecaoParametroInvalido
    {
    	// StringTokenizer drops empty tokens, so "h::p" still gives two tokens. ":p" and "h:" give
    	// one token and "a:b:c" gives three, and all of these end in COM013.
    	StringTokenizer token = new StringTokenizer (servico , ":");
        if ( token.countTokens () == 2 )
        {
        	// Both parts are trimmed by the setters: "h : p" yields host "h" and identifier "p".
        	this.setHost ( new Host ( token.nextToken ()) );
            this.setIdentificadorServico ( token.nextToken ());
        }
        else
        {
            throw new ExcecaoParametroInvalido ( "COM013" );
        }
    }
    /**
	* Informa o host que é referenciado pelo servico.
	* @return Host ({@link Computador}) que tem acesso ao servico.
	*/
    public Host getHost()
    {
        return ( this.host );
    }
    /**
	* Refenrecia o identificador (nome) que referência o acesso ao host no servico.
	* @return Refere como o servico poderá ser acessado no host.
	*/
    public String getIdentificadorServico()
    {
        return ( this.identifServico );
    }
    /**
	* Configura o host referenciado pelo servico.
	* Atribui o host ({@link Computador}) que tem acesso ao servico.
	* @param host Computador do servico. Nunca poderá ser passado nulo.
	* @throws ExcecaoParametroInvalido Erro possível: <br><ul>
	* <li><p><code>COM007</code>: host passado é inválido, possivelmente nulo.</p></li>
	* </ul>
	*/
    public void setHost ( Host host ) throws ExcecaoParametroInvalido
    {
        if ( host == null )
        {
            throw new ExcecaoParametroInvalido ( "COM007" );
        }
        else
        {
            this.host = host;
        }
    }
    /**
	* Configura o identificador do servico referenciado pelo servico.
	* @param identificador Refere como o servico poderá ser acessado no host. Nunca poderá ser passado nulo.
	* @throws ExcecaoParametroInvalido Erro possível: <br><ul>
	* <li><p><code>COM008</code>: servico passado é inválido, possivelmente nulo.</p></li>
	* </ul>
	*/
    public void setIdentificadorServico ( String identificador ) throws ExcecaoParametroInvalido
    {
        if ( identificador == null )
        {
            throw new ExcecaoParametroInvalido ( "COM008" );
        }
        else
        {
            this.identifServico = identificador.trim();
        }
    }
    /**
     * Informa a representação textual do servico.
     * Não tem a representação detalhada dos dados, mas sim a forma resumida para possível chaveamento.
     *
     * @return Servico em formato de identificadores.
     */
    public String toString()
    {
        // Produces host:identifier, the same shape the String constructor parses. The pair
        // round-trips only while neither part is empty or contains ':'.
        return new StringBuffer ().append ( this.host.toString ()).append ( ":" ).append ( this.identifServico ).toString ();
    }
    /**
     * Informa a representação detalhada do servico.
     * Facilita a visualização de mensagens de log.
     *
     * @return Servico em formato de identificadores.
     */
    public String toStrLog()
    {
        return this.toString ();
    }
    /**
     * Informa a representação textual do servico.
     * Não tem a representação detalhada dos dados, mas sim a forma resumida para possível chaveamento.
     *
     * @return Servico em formato de identificadores.
     */
    public String toStrChave()
    {
        return this.toString ();
    }
    /**
     * Compara a igualdade lógica dos objetos.
     * @param servico Servico a ser comparado
     * @return Verdadeiro se os dados do servico forem idênticos.
     */
    public boolean equals ( Servico servico )
    {
        if ( servico == null )
        {
            return false;
        }
        // Hosts are compared with Host.equals(Host), so the addresses must match exactly after
        // trimming.
        boolean retorno = ( this.host.equals ( servico.getHost ()));
        retorno = ( retorno && this.identifServico.equals ( servico.getIdentificadorServico ()));
        return retorno;
    }
}
