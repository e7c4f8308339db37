package com.fensaro.services.communication;

import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.io.Serializable;

/**
 * Apresenta o servico do recurso computador ( {@link Computador} ).
 * <p>Um servico é constituído de um nome (referência para compartilhamento) e o computador específico. A principal diferença é que esta classe traz um nome genérica para o serviço, muito útil quando friamente configuramos a localicação de um serviço, algumas vezes se utilizando da identificação física. Ela permite que ao longo da evolução do sistema, ligemiramente, a identificação física se altere, sem tanto impacto dado ao conhecimento da localidade da máquina que o serviço estava.
 */
public class ServicoNomeado extends Servico implements Serializable
{
    private static final long serialVersionUID = -528054504051192855L;

    /** Nome do serviço em si, que poderá ser localizado neste link de serviço. */
    private String nomeServico;

    /**
	* Instancia um novo servico
	* @param host Computador (host) do servico.
	* @param identificador Identificador do servico.
	* @param nomeServico Nome do servico.
	* @throws ExcecaoParametroInvalido Erro possível: <br><ul>
	* <li><p><code>COM007</code>: host passado é inválido, possivelmente nulo.</p></li>
	* <li><p><code>COM008</code>: identificador de servico passado é inválido, possivelmente nulo.</p></li>
	* <li><p><code>COM116</code>: nome do servico não pode ser nulo ou vazio ou incluir caracteres _ ou #.</p></li>
	* </ul>
	*/
    public ServicoNomeado ( Host host, String identificador, String nomeServico ) throws ExcecaoParametroInvalido
    {
        // The parent constructor runs first, so host and identifier errors (COM007, COM008)
        // surface before a name error (COM116).
        super(host, identificador );
        this.setNomeServico ( nomeServico );
    }
    /**
	* Instancia um novo servico a partir de uma string no formato host:identificador.
	* @param servico Computador ( host ) do servico.
	* @param nomeServico Nome do servico.
	* @throws ExcecaoParametroInvalido Erro possível: <br><ul>
	* <li><p><code>COM013</code>: servico passado é inválido.</p></li>
	* <li><p><code>COM116</code>: nome do servico não pode ser nulo ou vazio ou incluir caracteres _ ou #.</p></li>
	* </ul>
	*/
    public ServicoNomeado ( String servico, String nomeServico ) throws ExcecaoParametroInvalido
    {
    	// Parses "host:identifier" as Servico does. A badly formed string fails with COM013 before
    	// the name is checked.
    	super(servico);
    	this.setNomeServico ( nomeServico );
    }
    public String getNomeServico()
    {
    	return(nomeServico);
    }
	public void setNomeServico(String nomeServico) throws ExcecaoParametroInvalido
	{
		// The assignment inside the condition trims the name before the remaining tests. A blank
		// name is rejected, surrounding spaces are ignored, and '_' or '#' anywhere in the name is
		// rejected.
		if ( nomeServico == null || ( nomeServico = nomeServico.trim()).equals ( "" ) || nomeServico.indexOf('_') >= 0 || nomeServico.indexOf('#') >= 0)
		{
		    throw new ExcecaoParametroInvalido ( "COM116" );
		}
		else
		{
		    // Stored in lower case: " Fila " becomes "fila", so names that differ only in case
		    // compare equal.
		    this.nomeServico = nomeServico.trim ().toLowerCase ();
		}
	}
    /**
	* Informa a default representação textual do servico (Não tem a representação detalhada dos dados, mas sim a forma resumida para possível chaveamento).
	* @return Nome do servico.
	*/
    public String toString()
    {
        // Returns only the name, unlike Servico.toString. Code that needs host:identifier must
        // call toStrServico or toStrChave.
        return ( this.nomeServico );
    }
    /**
	* Informa a representação textual do servico.
	* Não tem a representação detalhada dos dados, mas sim a forma resumida para possível chaveamento.
	* @return Servico em formato de identificadores.
	*/
	public String toStrServico()
	{
		return super.toString ();
	}
    /**
     * Informa a representação textual do servico.
     * Não tem a representação detalhada dos dados, mas sim a forma resumida para possível chaveamento.
     *
     * @return Servico em formato de identificadores.
     */
    public String toStrChave()
    {
        return super.toString ();
    }
    /**
     * Informa a representação detalhada do servico.
     * Facilita a visualização de mensagens de log.
     *
     * @return Servico em formato de identificadores.
     */
    public String toStrLog()
    {
        // Example: name "fila" on host "h" with identifier "p" gives 'fila' (h:p).
        return new StringBuffer ().append ( "'" ).append ( this.toString ()).append ( "' (" ).append ( super.toString ()).append ( ")" ).toString ();
    }
    /**
	* Transforma o servico nomeado em um servico não nomeado.
	* @return Servico não nomeado.
	*/
	public Servico toServico()
	{
		try
		{
			// Rebuilds the service from its host:identifier text, so both parts are parsed again.
			// If parsing fails, for instance because the identifier contains ':', the result is
			// null.
			return new Servico ( super.toString ());
		}
		catch ( Exception e)
		{
			return (null);
		}
	}
    /**
     * Compara a igualdade lógica dos objetos.
     * @param servico Servico a ser comparado
     * @return Verdadeiro se os dados do servico forem idênticos.
     */
    public boolean equals ( ServicoNomeado servico )
    {
        if ( servico == null )
        {
            return false;
        }
        boolean ret = super.equals ( servico);
        // Equal only when host, identifier and the lower-cased name all match.
        ret = ( ret && this.nomeServico.equals ( servico.getNomeServico ()));
        return ret;
    }
}
