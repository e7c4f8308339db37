/*
 * Starts and stops server-side services along with the web application's servlet context. On
 * startup it reads init parameters and, unless DISABLE_NETWORK_SERVER is true, builds and starts
 * an embedded FTP server rooted in the repository directory. It then registers the injected
 * message handler with the messaging controller. On shutdown it finalizes the controller and stops
 * the network server. The server and repository path are static, so the static getters return what
 * the listener set up.
 */
package com.belrelia.updater.web.listener;

import com.fensaro.services.communication.messaging.ControladorDeMensagens;
import com.fensaro.services.communication.messaging.TratadorDeMensagens;
import com.belrelia.updater.api.UpdaterException;
import com.belrelia.updater.network.server.EmbeddedFtpServer;
import com.belrelia.updater.network.server.NetworkServer;

import java.io.File;
import java.nio.file.Paths;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebListener
@ApplicationScoped
public class ApplicationListener implements ServletContextListener
{

  /**
   * Names of servlet context init parameters read at startup.
   */
  private static final String DISABLE_NETWORK_SERVER = "DISABLE_NETWORK_SERVER";
  private static final String NETWORK_PORT = "NETWORK_PORT";
  private static final String MAX_LOGINS = "MAX_LOGINS";

  private static Logger LOGGER = LoggerFactory.getLogger(ApplicationListener.class);

  @Inject
  private TratadorDeMensagens tratadorDeMensagens;

  /**
   * Shared by every instance and the static getter; it stays null until getNetworkServer(sce)
   * first runs.
   */
  private static NetworkServer networkServer = null;

  private static String repositoryName;

  /**
   * The repository lies under the server data directory when jboss.server.data.dir is set, and
   * under the user's home otherwise, giving base/ApplicationUpdater/repository.
   */
  static
  {
    String base = System.getProperty("jboss.server.data.dir");
    if (base == null)
    {
      base = System.getProperty("user.home");
    }
    repositoryName = Paths.get(base, "ApplicationUpdater", "repository")
            .toString();
  }

  public static String getRepositoryName()
  {
    return repositoryName;
  }

  public static NetworkServer getNetworkServer()
  {
    return networkServer;
  }

  /**
   * Builds the server only on the first call and returns that same server afterwards, so the event
   * is read only on that first call.
   */
  public NetworkServer getNetworkServer(ServletContextEvent sce)
  {
    if (networkServer == null)
    {

      ServletContext context = sce.getServletContext();
      String networkPortValue = context.getInitParameter(NETWORK_PORT);
      // A missing or blank NETWORK_PORT falls back to port 5556.
      networkPortValue = (networkPortValue != null && !networkPortValue.trim().isEmpty()
              ? networkPortValue : "5556");
      int port = Integer.parseInt(networkPortValue);

      // max number of logins
      int maxLogins = 0;
      String maxLoginsValue = context.getInitParameter(MAX_LOGINS);

      // When MAX_LOGINS is missing, parseInt throws on null; the error is logged and maxLogins
      // stays 0.
      try
      {
        maxLogins = Integer.parseInt(maxLoginsValue);
      }
      catch (Exception e)
      {
        LOGGER.error(e.getMessage(), e);
      }

      File homeDirectory = new File(getRepositoryName());
      LOGGER.trace("FTPServer: " + homeDirectory.getAbsolutePath());

      // Zero means no limit was given, so the constructor without a login cap is used.
      if (maxLogins != 0)
      {
        networkServer = new EmbeddedFtpServer(port, homeDirectory, maxLogins);
      }
      else
      {
        networkServer = new EmbeddedFtpServer(port, homeDirectory);
      }
    }

    return networkServer;
  }

  @Override
  public void contextInitialized(ServletContextEvent sce)
  {
    ServletContext context = sce.getServletContext();
    String initParameter = context.getInitParameter(DISABLE_NETWORK_SERVER);
    initParameter = (initParameter != null && !initParameter.trim().isEmpty() ? initParameter
            : "false");

    boolean disableNetworkServer = Boolean.parseBoolean(initParameter);

    try
    {

      if (!disableNetworkServer)
      {
        getNetworkServer(sce).start();
      }
      // Messaging starts whether or not the network server was disabled.
      init();
    }
    catch (UpdaterException e)
    {
      LOGGER.error("Erro na inicialização", e);
    }
  }

  private void init() throws UpdaterException
  {
    try
    {
      ControladorDeMensagens.getInstanciaControladorDeMensagens(new TratadorDeMensagens[]
      {
        tratadorDeMensagens
      }, null);
      LOGGER.info("Servidor de comunicação inicializado!");
    }
    catch (Exception e)
    {
      throw new UpdaterException("Não foi possível iniciar o servidor de comunicação!", e);
    }
  }

  @Override
  public void contextDestroyed(ServletContextEvent sce)
  {
    try
    {
      // If the server was disabled at startup, getNetworkServer(sce) creates it here just before
      // stop is called.
      ControladorDeMensagens.getInstanciaControladorDeMensagens().finalizar();
      getNetworkServer(sce).stop();
    }
    catch (Exception e)
    {
      LOGGER.error("Erro ao finalizar contexto", e);
    }
  }

}
