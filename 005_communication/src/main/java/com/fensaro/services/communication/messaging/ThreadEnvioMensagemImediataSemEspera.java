/*
 * Sends one message immediately on a separate thread, so the caller that starts it does not wait
 * for delivery. Each constructor picks the route: with a controller, `run` calls that controller's
 * instance send. Without one, it uses the static send with an access type string. Any failure is
 * logged here and never reaches the caller.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.log.Logger;

class ThreadEnvioMensagemImediataSemEspera extends Thread
{
    private ControladorDeMensagens controlador;
    private Mensagem               msg;
    private Servico                destino;
    private String                 tipoAcesso;

    ThreadEnvioMensagemImediataSemEspera( ControladorDeMensagens controlador, Mensagem msg, Servico destino )
    {
        this.controlador = controlador;
        this.tipoAcesso = null;
        this.destino = destino;
        this.msg = msg;
    }

    public void run()
    {
        try
        {
            // The controller is checked first. The second constructor nulls it, so its access type
            // is what selects the static branch.
            if ( controlador != null )
            {
                controlador.enviaMensagemImediata( msg, destino );
            }
            else if ( tipoAcesso != null )
            {
                ControladorDeMensagens.enviaMensagemImediata( msg, destino, tipoAcesso );
            }
            else
            {
                // Reached only when the first constructor was given a null controller, because
                // that constructor leaves tipoAcesso null.
                Logger.println( "ThreadEnviaMensagemImediadaSemEspera::run() -> erro parametro invalido" );
            }
        }
        catch ( Throwable ex )
        {
            // Throwable is caught so that no error ends the thread unlogged.
            Logger.println( "ThreadEnviaMensagemImediadaSemEspera::run() -> erro enviando '" + ClassUtil.obterNomeSimplesClasse( this.msg ) + "' para '" + this.destino.toString()
                    + "'" );
            Logger.println( ex );
        }
    }

    ThreadEnvioMensagemImediataSemEspera( Mensagem msg, Servico destino, String tipoAcesso )
    {
        this.controlador = null;
        this.tipoAcesso = tipoAcesso;
        this.destino = destino;
        this.msg = msg;
    }
}
