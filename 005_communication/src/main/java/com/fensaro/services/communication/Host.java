package com.fensaro.services.communication;

import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.io.Serializable;

/**
 * Apresenta o recurso computador ({@link Computador}).
 * @see ServicoNomeado.
 */
public class Host implements Serializable
{
    private static final long serialVersionUID = 9165406589064672831L;

    /**
	* Refencia de uma máquina que pode ser um endereço IP ou nome de host ou
	* sufixo. Nunca poderá ser passado nulo.
	*/
    private String endereco;
    /**
	* Instancia um novo host.
	* @param endereco Endereço do computador, que pode ser o endereço IP, nome do host ou algo que o represente.
	* @throws ExcecaoParametroInvalido Erro possível: <br><ul>
	* <li><p><code>COM001</code>: endereço passado é inválido, possivelmente nulo.</p></li>
	* </ul>
	*/
    public Host ( String endereco ) throws ExcecaoParametroInvalido
    {
        // Goes through the setter so the constructor applies the same null check and trimming as
        // later changes.
        this.setEndereco ( endereco );
    }
    /**
	* Método para verificação da igualdade lógica entre 2 objetos.
	*
	* @param host Host a ser comparado.
	* @return Verdadeiro se o endereço dos objetos for idêntico
	*/
    public boolean equals ( Host host )
    {
        if ( host == null )
        {
            return false;
        }
        else
        {
            // Compares the trimmed addresses exactly and case-sensitively, so "Host1" and "host1"
            // differ, and an IP address never equals the host name it belongs to.
            return this.endereco.equals ( host.getEndereco() );
        }
    }
    /**
	* Método de consulta do endereço do computador.
	* @return Endereço do computador.
	*/
    public String getEndereco()
    {
        return this.endereco;
    }
    /**
	* Método para modificação do endereço do computador
	* para referenciar o ambiente de execução a ter como referência.
	* @param endereco Endereço do computador, que pode ser o endereço IP do computador,
	*                 ou o nome do host para acesso.
	* @throws ExcecaoParametroInvalido Erro possível: <br><ul>
	* <li><p><code>COM001</code>: endereço passado é inválido, possivelmente nulo.</p></li>
	* </ul>
	*/
    public void setEndereco ( String endereco ) throws ExcecaoParametroInvalido
    {
        if ( endereco == null )
        {
            throw new ExcecaoParametroInvalido ( "COM001" );
        }
        else
        {
            this.endereco = endereco.trim();
        }
    }
    /**
	* Retorna o endereço do host.
	* @return Endereço do host.
	*/
    public String toString()
    {
        return ( this.endereco );
    }
}
