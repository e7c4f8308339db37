package com.fensaro.services.communication.access;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

/**
* Apresenta uma classe abstrata para ser utilizada na geração de conectores por {@link GeradorConector}.     
* Estrutura o mecanismo que possibilitará a autenticação de credenciais de um 
* determinado ponto de acesso a um serviço. A autenticação por proxy (ativação e desativação) 
* bem como a verificação de autorização deve ser controlada pela implementação herdada.
* <p>Nao deve ser responsabilidade desta classe a manutenção da conexão com o servidor que validará 
* as credenciais, portanto toda informação de acessos deverá ser previamente 
* mantida e repassada pelo processo. 
*/
public abstract class AutenticacaoProxy 
{
	/** Identificação do serviço proxy que autenticará para a conexão. Não pode ser nulo. */
	protected Servico servico;
	/** Nome do usuário necessário para a autenticação com o proxy. Não pode ser nulo. */
	protected String usuario = "";
	/** Senha do usuário necessária para a autenticação com o proxy. Não pode ser nula. */
	protected String senha = "";
	/**
	* Construtor.	
	* @param servico Referência do proxy que autenticará as credenciais do acesso. Não deve ser nulo.
	* @param usuario Nome do usuário a ser autorizado. Não deve ser nulo.
	* @param senha Senha do usuário a ser autorizado. Não deve ser nulo.
	* @throws ExcecaoParametroInvalido Erro possível: <br><ul>
	* <li><p><code>COM009</code>: serviço proxy passado é inválido, possivelmente nulo.</p></li>
	* <li><p><code>COM106</code>: senha passada é inválida, possivelmente nula.</p></li>
	* <li><p><code>COM107</code>: usuário passado é inválido, possivelmente nulo.</p></li>
	* </ul>
	*/
	public AutenticacaoProxy ( Servico servico , String usuario , String senha ) throws ExcecaoParametroInvalido 
	{
		// This order decides which code is reported when several arguments are null: COM009 first,
		// then COM107, then COM106.
		this.setServico ( servico );
		this.setUsuario ( usuario );
		this.setSenha ( senha );
	}
	/**
	* Utilizado para ativação das credenciais como em servidor proxy tipo HTTP.
	*/
	public abstract void ativaProxy ();
	/**
	* Utilizado para desativação das credenciais como em servidor proxy tipo HTTP.
	*/
	public abstract void desativaProxy ();
	/** 
	* Informa a chave de autenticação caso para o serviço.
	* @return Chave de autenticação no servidor do serviço ou null se não houve.
	*/
	public abstract String getAutorizacao ();
	/**
	 * Localiza o servico do proxy.
	 * @return Servidor proxy.
	 */
	public synchronized Servico getServico()
	{
		// Synchronized like the setters, so a servico set through setServico on another thread is
		// seen here.
		return ( this.servico );
	}
	/**
	 * Configura a senha.
	 * @param senha Senha que será utilizada para validar a autenticação no servidor proxy. Não poderá ser nula.
	* @throws ExcecaoParametroInvalido Erro possível: <br><ul>
	* <li><p><code>COM106</code>: senha passada é inválida, possivelmente nula.</p></li>
	* </ul>
	 */
	public synchronized void setSenha ( String senha ) throws ExcecaoParametroInvalido 
	{
		if ( senha == null )
		{
			throw new ExcecaoParametroInvalido ( "COM106" );
		}
		else
		{
			// Stored as given, without trimming, unlike Host and Servico values. An empty password
			// is accepted.
			this.senha = senha;
		}
	}
	/**
	* Configura o servidor proxy do acesso.
	* @param servico Identificação do proxy para o acesso. Não pode ser nulo. 
	* @throws ExcecaoParametroInvalido Erro possível: <br><ul>
	* <li><p><code>COM009</code>: servico passado é inválido, possivelmente nulo.</p></li>
	* </ul>
	*/
	public synchronized void setServico ( Servico servico ) throws ExcecaoParametroInvalido 
	{
		if ( servico == null )
		{
			throw new ExcecaoParametroInvalido ( "COM009" );
		}
		else
		{
			this.servico = servico;
		}
	}
	/**
	 * Configura o usuário que será utilizado para autenticar no servidor proxy.
	 * @param usuario Usuário que será utilizado para validação. Não poderá ser nulo.
	* @throws ExcecaoParametroInvalido Erro possível: <br><ul>
	* <li><p><code>COM107</code>: usuário passado é inválido, possivelmente nulo.</p></li>
	* </ul>
	 */
	public synchronized void setUsuario ( String usuario ) throws ExcecaoParametroInvalido 
	{
		if ( usuario == null )
		{
			throw new ExcecaoParametroInvalido ( "COM107" );
		}
		else
		{
			// Kept as given, without trimming, and an empty name is accepted. Together with the ""
			// initialisers, this keeps usuario and senha non-null.
			this.usuario = usuario;
		}
	}
}
