/*
 * Stores and queries application update downloads and the peer-to-peer nodes attached to each one,
 * using JDBC against the APPLICATION_UPDATE_DOWNLOAD, DOWNLOAD_P2P, NODE_IDENTIFIER and
 * APPLICATION tables. persist writes or updates a download row, resolves its DOWNLOAD_SEQ, and
 * then replaces its node rows through addNodes, deleteAllNodes and addNode, all on one connection
 * whose outcome goes to commit. The read paths (read, getNextDownload, getDownloadsNotCompleted)
 * rebuild ApplicationUpdateDownload objects and fill their seeds and peers through setNodes, which
 * shares the caller's open connection. getDownloadSeq is the common lookup from an
 * ApplicationVersion to DOWNLOAD_SEQ, used by persist, setNodes, setNodeStatus and getNodeStatus.
 * Download and node statuses and share types are stored as enum ordinals, so the order of the
 * DownloadStatus and ShareType constants is part of the stored data.
 */
package com.belrelia.updater.database;

import com.belrelia.updater.UpdaterIdentifier;
import com.belrelia.updater.api.ApplicationVersion;
import com.belrelia.updater.api.Version;
import com.belrelia.updater.database.ApplicationUpdateDownload.DownloadStatus;
import com.belrelia.updater.database.Node.ShareType;
import com.belrelia.updater.util.UpdaterUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Data access for downloads keyed by ApplicationVersion; the private helpers take the caller's
 * Connection and close only their own statements and result sets, leaving the connection's
 * lifetime to the public method that opened it.
 */
public class ApplicationUpdateDownloadDAO extends GenericDAO<ApplicationUpdateDownload, ApplicationVersion> {
   
   /**
    * Downloads with RETRIES at or above this cap are left out of getDownloadsNotCompleted,
    * getNextDownload and getNextDownloadTime: a row with 99 retries is still picked up, one with
    * 100 is not. The value is concatenated into the SQL text rather than bound as a parameter.
    */
   private static final int MAX_RETRIES = 100;
   
   public ApplicationUpdateDownloadDAO() {
   }
   
   /**
    * Writes by (APPLICATION_SEQ, VERSION): an existing row is updated from the object, otherwise a
    * new row is inserted; either way the resolved DOWNLOAD_SEQ is written back to the object and
    * its seeds and peers are saved on the same connection. The null check throws before the try,
    * so that NullPointerException reaches the caller unwrapped.
    */
   @Override
   public ApplicationUpdateDownload persist(ApplicationUpdateDownload applicationUpdateDownload) throws DatabaseException {
      if (applicationUpdateDownload == null || applicationUpdateDownload.getApplicationVersion() == null) {
         throw new NullPointerException("Dados do download ou da versão são nulos!");
      }
      
      logger.trace("Persistindo download " + applicationUpdateDownload);
      
      ApplicationVersion applicationVersion = applicationUpdateDownload.getApplicationVersion();
      
      PreparedStatement ps = null;
      ResultSet rs = null;
      
      String sql = "SELECT DOWNLOAD_SEQ FROM APPLICATION_UPDATE_DOWNLOAD WHERE APPLICATION_SEQ = ? AND VERSION = ?";
      
      Connection connection = null;
      // Set only after the node rows are written, so commit in the finally block receives false
      // for any earlier failure.
      boolean success = false;
      try {
         connection = getConnection();
         
         ps = connection.prepareStatement(sql);
         
         // The application sequence is resolved on this same connection and reused by both the
         // update and the insert branches below.
         long applicationUid = getApplicationSeq(applicationVersion, connection);
         
         String version = applicationVersion.getVersion().toString();
         ps.setLong(1, applicationUid);
         ps.setString(2, version);
         
         rs = ps.executeQuery();
         
         long downloadSeq = -1;
         if (rs.next()) {
            downloadSeq = rs.getLong("DOWNLOAD_SEQ");
         }
         // The SELECT resources are closed here because ps and rs are reassigned below; the
         // finally block closes whichever statement is current by then.
         UpdaterUtil.close(rs, ps);
         
         //se já existir, vou fazer um update
         if (downloadSeq > -1) {
            // REQUEST_DATE is not in the SET list, so the original request time survives every
            // update, while retries, status, the dependency flag and both dates are overwritten
            // from the object.
            sql = "UPDATE APPLICATION_UPDATE_DOWNLOAD SET RETRIES = ?, STATUS = ?, DOWNLOAD_DEPENDENCIES = ?, DOWNLOAD_DATE = ?, NEXT_RETRY_DATE = ? WHERE APPLICATION_SEQ = ? AND VERSION = ?";
            ps = connection.prepareStatement(sql);
            
            ps.setInt(1, applicationUpdateDownload.getRetries());
            ps.setInt(2, applicationUpdateDownload.getStatus().ordinal());
            ps.setBoolean(3, applicationUpdateDownload.isDownloadDependencies());
            setCalendarToTimestamp(ps, 4, applicationUpdateDownload.getDownloadDate());
            
            setCalendarToTimestamp(ps, 5, applicationUpdateDownload.getNextRetryDate());
            
            ps.setLong(6, applicationUid);
            ps.setString(7, version);
            
            ps.execute();
         } else {
            
            // A new row starts with zero retries and the database's current time as REQUEST_DATE;
            // DOWNLOAD_DATE and NEXT_RETRY_DATE are left out, and getNextDownload treats a missing
            // NEXT_RETRY_DATE as due at once.
            sql = "INSERT INTO APPLICATION_UPDATE_DOWNLOAD (APPLICATION_SEQ, VERSION, STATUS, RETRIES, REQUEST_DATE, DOWNLOAD_DEPENDENCIES) VALUES (?, ?, ?, 0, CURRENT_TIMESTAMP(), ?)";
            ps = connection.prepareStatement(sql);
            
            ps.setLong(1, applicationUid);
            ps.setString(2, applicationVersion.getVersion().toString());
            
            ApplicationUpdateDownload.DownloadStatus status = applicationUpdateDownload.getStatus();
            // A download saved without a status is stored as NEW.
            if (status == null) {
               status = ApplicationUpdateDownload.DownloadStatus.NEW;
            }
            ps.setInt(3, status.ordinal());
            
            ps.setBoolean(4, applicationUpdateDownload.isDownloadDependencies());
            
            ps.execute();
            
            // The insert does not hand back the generated key, so the sequence is read back with
            // the same (application, version) lookup on this connection.
            downloadSeq = getDownloadSeq(applicationUpdateDownload, connection);
         }
         //fixo o sequencial obtido para inserir/atualizar os 'nós'
         applicationUpdateDownload.setSequential(downloadSeq);
         
         //adiciono os 'nós' na base de dados
         addNodes(connection, applicationUpdateDownload);
         
         success = true;
      } catch (DatabaseException e) {
         // A DatabaseException from addNodes or addNode passes through with its own message; any
         // other failure, such as an SQLException, is wrapped.
         throw e;
      } catch (Exception e) {
         throw new DatabaseException("Erro ao inserir/atualizar um download no banco!", e);
      } finally {
         UpdaterUtil.close(rs, ps);
         
         // Runs after the statement is closed, with success telling whether every step, node rows
         // included, completed.
         commit(connection, success);
      }
      return applicationUpdateDownload;
   }
   
   /**
    * Looks up one download by vendor, id and version, joining APPLICATION to match the
    * application, and returns null when no row matches. Vendor and id are trimmed and lowercased
    * before binding, so the lookup expects APPLICATION to hold them in that form. Any failure,
    * including the invalid-status DatabaseException thrown inside, is wrapped in a new
    * DatabaseException.
    */
   @Override
   public ApplicationUpdateDownload read(ApplicationVersion pk) throws DatabaseException {
      ApplicationUpdateDownload applicationUpdateDownload = null;
      
      PreparedStatement ps = null;
      ResultSet rs = null;
      
      String sql = "SELECT DOWN.* FROM APPLICATION_UPDATE_DOWNLOAD DOWN INNER JOIN APPLICATION APP ON DOWN.APPLICATION_SEQ = APP.APPLICATION_SEQ AND APP.VENDOR = ? AND APP.ID  = ? AND DOWN.VERSION = ?";
      
      Connection connection = null;
      try {
         connection = getConnection();
         ps = connection.prepareStatement(sql);
         
         String vendor = UpdaterUtil.getTrimLowercase(pk.getVendor());
         String id = UpdaterUtil.getTrimLowercase(pk.getId());
         
         ps.setString(1, vendor);
         ps.setString(2, id);
         ps.setString(3, pk.getVersion().toString());
         
         rs = ps.executeQuery();
         
         if (rs.next()) {
            applicationUpdateDownload = new ApplicationUpdateDownload();
            int st = rs.getInt("STATUS");
            
            DownloadStatus[] values = DownloadStatus.values();
            // Guards the ordinal lookup from above: with N constants, a stored value of N or more
            // is rejected instead of indexing past the array.
            if (st > values.length-1) {
               throw new DatabaseException("Valor do status no banco inválido ! PK: " + pk + ". Status: '" + st + "'." );
            }
            
            applicationUpdateDownload.setStatus(DownloadStatus.values()[st]);
            applicationUpdateDownload.setApplicationVersion(pk);
            
            applicationUpdateDownload.setDownloadDate(getTimestampToCalendar(rs, "DOWNLOAD_DATE"));
            applicationUpdateDownload.setNextRetryDate(getTimestampToCalendar(rs, "NEXT_RETRY_DATE"));
            applicationUpdateDownload.setRequestDate(getTimestampToCalendar(rs, "REQUEST_DATE"));
            
            
            // JDBC getBoolean returns false for SQL NULL, so an unset flag reads as false.
            Boolean dependencies = rs.getBoolean("DOWNLOAD_DEPENDENCIES");
            applicationUpdateDownload.setDownloadDependencies(dependencies);
            
            long sequential = rs.getLong("DOWNLOAD_SEQ");
            applicationUpdateDownload.setSequential(sequential);
            
            int retries = rs.getInt("RETRIES");
            applicationUpdateDownload.setRetries(retries);
            
            //recupero os 'nós'
            setNodes(connection, applicationUpdateDownload);
         }
      } catch (Exception e) {
         throw new DatabaseException("Erro ao obter status da aplicação!", e);
      } finally {
         // read closes the connection itself and does not call commit, as it only reads.
         UpdaterUtil.close(rs, ps, connection);
      }
      return applicationUpdateDownload;
   }
   
   /**
    * Obtém os 'nós' de um download.
    * @param applicationUpdateDownload
    * @throws DatabaseException 
    */
   private void setNodes(Connection activeConnection, ApplicationUpdateDownload applicationUpdateDownload) throws DatabaseException {
      PreparedStatement ps = null;
      ResultSet rs = null;
      
      String sql = "SELECT NODE.UPDATER_UID, DOWN.SHARE_TYPE, NODE.HOST, NODE.COMMUNICATION_PORT,"
            + "NODE.NETWORK_PROTOCOL, NODE.NETWORK_PORT, DOWN.STATUS "
            + "FROM NODE_IDENTIFIER NODE "
            + "INNER JOIN DOWNLOAD_P2P DOWN ON NODE.UPDATER_UID = DOWN.UPDATER_UID WHERE DOWN.DOWNLOAD_SEQ = ?";
      
      Connection connection = null;
      try {
         connection = activeConnection;
         ps = connection.prepareStatement(sql);
         
         long downloadSeq = getDownloadSeq(applicationUpdateDownload, connection);
         ps.setLong(1, downloadSeq);
         
         rs = ps.executeQuery();
         
         while (rs.next()) {
            long uid = rs.getLong("UPDATER_UID");
            String host = rs.getString("HOST");
            String protocol = rs.getString("NETWORK_PROTOCOL");
            int port = rs.getInt("COMMUNICATION_PORT");
            int networkPort = rs.getInt("NETWORK_PORT");
            int shareType = rs.getInt("SHARE_TYPE");
            
            int status = rs.getInt("STATUS");
            
            DownloadStatus[] values = DownloadStatus.values();
            
            Node node = null;
            
            // Only the SEED ordinal yields a Seed; any other stored share type becomes a Peer.
            if (shareType == ShareType.SEED.ordinal()) {
               node = new Seed();
               applicationUpdateDownload.addSeed((Seed) node);
            } else {
               node = new Peer();
               applicationUpdateDownload.addPeer((Peer) node);
            }
            
            // The description is passed as an empty string because this query does not select
            // DESCRIPTION; getNodeStatus does fill it.
            UpdaterIdentifier updaterIdentifier = new UpdaterIdentifier(uid, "", host, port, protocol, networkPort);
            node.setUpdaterIdentifier(updaterIdentifier);
            node.setDownload(applicationUpdateDownload);
            // The status comes from the DOWNLOAD_P2P row, so it belongs to this node within this
            // download, not to the node in general.
            node.setStatus(values[status]);
         }
      } catch (Exception e) {
         throw new DatabaseException("Erro ao obter 'nós' do download " + applicationUpdateDownload + "!", e);
      } finally {
         UpdaterUtil.close(rs, ps);
      }
   }

   /**
    * adiciona os 'nós' (sementes e pares) na base de dados
    * @param activeConnection
    * @param applicationUpdateDownload
    * @throws DatabaseException 
    */
   private void addNodes(Connection activeConnection, ApplicationUpdateDownload applicationUpdateDownload) throws DatabaseException {
      if (applicationUpdateDownload == null) {
         return;
      }
      
      List<Node> nodes = new ArrayList<>();
      
      //adiciono as sementes e pares numa mesma lista e insiro na base de dados
      if (applicationUpdateDownload.getSeeds() != null) {
         nodes.addAll(applicationUpdateDownload.getSeeds());
      }
      if (applicationUpdateDownload.getPeers() != null) {
         nodes.addAll(applicationUpdateDownload.getPeers());
      }
      
      // When both lists are null or empty nothing is deleted, so saving a download without nodes
      // keeps the node rows already stored for it.
      if (nodes.size() > 0) {
         // The sequence must already be set on the object, as persist does before calling here,
         // since the delete and every insert are keyed by it.
         long seq = applicationUpdateDownload.getSequential();
         
         //remove todos os 'nós' e inclui os participantes desta atualização
         deleteAllNodes(activeConnection, seq);
         
         //insere os nós
         ListIterator<Node> li = nodes.listIterator();
         
         while (li.hasNext()) {
            Node node = li.next();
            addNode(activeConnection, seq, node);
         }
      }
   }
   
   /**
    * Remove a lista de 'nós' do download.
    * @param activeConnection
    * @param downloadSeq
    * @throws DatabaseException 
    */
   private void deleteAllNodes(Connection activeConnection, long downloadSeq) throws DatabaseException {
      PreparedStatement ps = null;
      ResultSet rs = null;
      
      String sql = "DELETE FROM DOWNLOAD_P2P WHERE DOWNLOAD_SEQ = ?";
      
      Connection connection = null;
      
      try {
         connection = activeConnection;
         ps = connection.prepareStatement(sql);
         
         ps.setLong(1, downloadSeq);
         
         ps.executeUpdate();
      } catch (Exception e) {
         throw new DatabaseException("Erro ao apagar 'nós' !", e);
      } finally {
         UpdaterUtil.close(rs, ps);
      }
   }
   
   /**
    * atualiza o status de um 'nó'.
    * @param updaterIdentifier
    * @param applicationVersion
    * @param status
    * @throws DatabaseException 
    */
   public boolean setNodeStatus(UpdaterIdentifier updaterIdentifier, ApplicationVersion applicationVersion, DownloadStatus status) throws DatabaseException {
      // Returns false when no row matched. Errors are rethrown as DatabaseException with their
      // cause.
      boolean modified = false;
      
      
      PreparedStatement ps = null;
      
      String sql = "UPDATE DOWNLOAD_P2P SET STATUS = ? WHERE DOWNLOAD_SEQ = ? AND UPDATER_UID = ?";
      
      Connection connection = null;
      
      boolean success = false;
      
      try {
         connection = getConnection();
         
         ApplicationUpdateDownload applicationUpdateDownload = new ApplicationUpdateDownload();
         applicationUpdateDownload.setApplicationVersion(applicationVersion);
         
         long downloadSeq =  getDownloadSeq(applicationUpdateDownload, connection);
         
         ps = connection.prepareStatement(sql);
         
         ps.setInt(1, status.ordinal());
         ps.setLong(2, downloadSeq);
         ps.setLong(3, updaterIdentifier.getUid());
         
         int rows = ps.executeUpdate();
         
         modified = rows > 0;
         
         success = true;
      } catch(Exception e) {
         throw new DatabaseException("Erro ao modificar status do nó!", e);
      } finally {
         // commit receives the connection before it is closed on the next line; success stays
         // false if the update threw.
         commit(connection, success);
         UpdaterUtil.close(null, ps, connection);
      }
      
      return modified;
   }
   
   /**
    * Obtém uma lista dos 'nós' com o status passado por parâmetro.
    * 
    * @param applicationVersion
    * @param status
    * @return
    */
   public List<UpdaterIdentifier> getNodeStatus(ApplicationVersion applicationVersion, DownloadStatus status, ShareType shareType) {
      List<UpdaterIdentifier> list = new ArrayList<>();
      
      PreparedStatement ps = null;
      ResultSet rs = null;
      
      String sql = "SELECT NODE.UPDATER_UID, DOWN.SHARE_TYPE, NODE.HOST, NODE.COMMUNICATION_PORT,"
            + "NODE.NETWORK_PROTOCOL, NODE.NETWORK_PORT, NODE.DESCRIPTION, DOWN.STATUS "
            + "FROM NODE_IDENTIFIER NODE "
            + "INNER JOIN DOWNLOAD_P2P DOWN ON NODE.UPDATER_UID = DOWN.UPDATER_UID "
            + "WHERE DOWN.DOWNLOAD_SEQ = ? AND DOWN.STATUS = ? AND DOWN.SHARE_TYPE = ?";
      
      Connection connection = null;
      try {
         connection = getConnection();
         
         ApplicationUpdateDownload applicationUpdateDownload = new ApplicationUpdateDownload();
         applicationUpdateDownload.setApplicationVersion(applicationVersion);
         
         long downloadSeq = getDownloadSeq(applicationUpdateDownload, connection);
         
         ps = connection.prepareStatement(sql);
         
         ps.setLong(1, downloadSeq);
         ps.setInt(2, status.ordinal());
         ps.setInt(3, shareType.ordinal());
         
         rs = ps.executeQuery();
         
         while (rs.next()) {
            long uid = rs.getLong("UPDATER_UID");
            String host = rs.getString("HOST");
            String protocol = rs.getString("NETWORK_PROTOCOL");
            int port = rs.getInt("COMMUNICATION_PORT");
            int networkPort = rs.getInt("NETWORK_PORT");
            String description = rs.getString("DESCRIPTION");
            
            UpdaterIdentifier updaterIdentifier = new UpdaterIdentifier(uid, description, host, port, protocol, networkPort);
            list.add(updaterIdentifier);
         }
      } catch (Exception e) {
         logger.error("Erro ao modificar status do nó!");
      } finally {
         UpdaterUtil.close(rs, ps, connection);
      }
      
      return list;
   }
   
   
   
   /**
    * Insere um 'nó' na base de dados
    * @param downloadSeq
    * @param node
    * @throws DatabaseException 
    */
   private void addNode (Connection activeConnection, long downloadSeq, Node node) throws DatabaseException {
      
      PreparedStatement ps = null;
      ResultSet rs = null;
      
      UpdaterIdentifier updaterIdentifier = node.getUpdaterIdentifier();
      
      if (node == null || updaterIdentifier.getHost() == null) {
         throw new DatabaseException("Nao é possível adicionar um 'nó' sem o parâmetro de 'host'!'");
      }
      
      if (node.getShareType() == ShareType.SEED) {
         if (updaterIdentifier.getNetworkProtocol() == null) {
            throw new DatabaseException("Nao é possível adicionar um 'seed' sem o parâmetro de 'protocolo de rede'!'");
         }
         
         if (updaterIdentifier.getNetworkPort() == -1) {
            throw new DatabaseException("Nao é possível adicionar um 'seed' sem o parâmetro de 'porta de rede'!'");
         }
      }
      
      String sql = "SELECT COUNT(1) AS TOTAL FROM DOWNLOAD_P2P WHERE DOWNLOAD_SEQ = ? AND UPDATER_UID = ?";
      
      Connection connection = null;
      try {
         connection = activeConnection;
         ps = connection.prepareStatement(sql);
         
         ps.setLong(1, downloadSeq);
         ps.setLong(2, node.getUpdaterIdentifier().getUid());
         
         rs = ps.executeQuery();
         
         if (rs.next()) {
            int total = rs.getInt("TOTAL");
            
            //nao existe o 'nó'
            if (total == 0) {
               sql = "INSERT INTO DOWNLOAD_P2P (UPDATER_UID, DOWNLOAD_SEQ, SHARE_TYPE, STATUS) VALUES (?, ?, ?, ?)";
               // The count statement is closed before ps is reused for the insert; the finally
               // block then closes the insert statement.
               ps.close();
               ps = connection.prepareStatement(sql);
               ps.setLong(1, updaterIdentifier.getUid());
               ps.setLong(2, downloadSeq);
               ps.setInt(3, node.getShareType().ordinal());
               ps.setInt(4, DownloadStatus.NEW.ordinal());
               
               ps.execute();
            }
         }
         
      } catch (Exception e) {
         throw new DatabaseException("Erro ao obter/inserir 'seed' !", e);
      } finally {
         UpdaterUtil.close(rs, ps);
      }
   }
   
   /**
    * Obtém a lista de downloads de aplicações, os quais não foram validados nem
    * ignorados e possuem ao menos um 'seed'.
    * @return
    */
   public List<ApplicationUpdateDownload> getDownloadsNotCompleted() {
      List<ApplicationUpdateDownload> applicationUpdateDownloads = new ArrayList<>();
      
      PreparedStatement ps = null;
      ResultSet rs = null;
      
      // Rows with fewer retries come first, and among equal retries the oldest request; for
      // example a download with 0 retries is listed before one with 1 retry even if it was
      // requested later.
      String sql = "SELECT APP.VENDOR, APP.ID, DOWN.VERSION, DOWN.STATUS, DOWN.DOWNLOAD_DEPENDENCIES FROM APPLICATION_UPDATE_DOWNLOAD DOWN "+
            "INNER JOIN APPLICATION APP ON DOWN.APPLICATION_SEQ = APP.APPLICATION_SEQ AND DOWN.RETRIES < "+MAX_RETRIES+" AND DOWN.STATUS NOT IN (" + DownloadStatus.VALIDATED.ordinal() + "," + DownloadStatus.IGNORED.ordinal() + ") " +
            "ORDER BY DOWN.RETRIES, DOWN.REQUEST_DATE ASC ";
      
      Connection connection = null;
      try {
         connection = getConnection();
         ps = connection.prepareStatement(sql);
         
         rs = ps.executeQuery();
         
         while (rs.next()) {
            // Each row has its own try, so a row whose conversion or node loading fails is logged
            // and skipped while the remaining rows are still read.
            try {
               String vendor = rs.getString("VENDOR");
               String id = rs.getString("ID");
               String version = rs.getString("VERSION");
               boolean downloadDependencies = rs.getBoolean("DOWNLOAD_DEPENDENCIES");
               
               ApplicationVersion appVersion = new ApplicationVersion();
               appVersion.setVendor(vendor);
               appVersion.setId(id);
               appVersion.setVersion(new Version(version));
               
               ApplicationUpdateDownload applicationUpdateDownload = new ApplicationUpdateDownload();
               applicationUpdateDownload.setApplicationVersion(appVersion);
               applicationUpdateDownload.setDownloadDependencies(downloadDependencies);
               
               // setNodes runs on the same connection while this result set is still open.
               setNodes(connection, applicationUpdateDownload);
               
               // Downloads without any seed are left out of the result.
               if (applicationUpdateDownload.getSeeds() == null || applicationUpdateDownload.getSeeds().isEmpty()) {
                  logger.error("Nenhum 'seed' foi encontrado no banco de dados para o download " + applicationUpdateDownload + ". Download não será efetuado!");
                  continue;
               }
               
               applicationUpdateDownloads.add(applicationUpdateDownload);
            } catch (Exception e) {
               logger.error("Erro ao recuperar dados de download no banco de dados! Download será ignorado!", e);
            }
         }
      } catch (Exception e) {
         // A failure of the main query is logged and the downloads collected so far are returned
         // instead of an exception.
         logger.error("Erro ao obter dados de downloads não completados!");
      } finally {
         UpdaterUtil.close(rs, ps, connection);
      }
      return applicationUpdateDownloads;
   }
   
   /**
    * Obtém o sequencial do download para futuras manipulações.
    * @param applicationUpdateDownload
    * @return
    */
   private long getDownloadSeq(ApplicationUpdateDownload applicationUpdateDownload, Connection activeConnection) {
      long seq = -1;
      
      if (applicationUpdateDownload != null) {
         ApplicationVersion applicationVersion = applicationUpdateDownload.getApplicationVersion();
         
         PreparedStatement ps = null;
         ResultSet rs = null;
         
         String sql = "SELECT DOWNLOAD_SEQ FROM APPLICATION_UPDATE_DOWNLOAD WHERE APPLICATION_SEQ = ? AND VERSION = ?";
         
         Connection connection = activeConnection;
         
         try {
            ps = connection.prepareStatement(sql);
            
            long applicationSeq = getApplicationSeq(applicationVersion, connection);
            
            ps.setLong(1, applicationSeq);
            ps.setString(2, applicationUpdateDownload.getApplicationVersion().getVersion().toString());
            
            rs = ps.executeQuery();
            
            if (rs.next()) {
               seq = rs.getLong("DOWNLOAD_SEQ");
            }
            
         } catch (Exception e) {
            logger.error("Erro ao obter o sequencial da tabela APPLICATION_UPDATE_DOWNLOAD!", e);
         } finally {
            UpdaterUtil.close(rs, ps);
         }
      }
      
      return seq;
   }
   
   /**
    * Obtém o próximo download a ser efetuado.
    * @return
    */
   public ApplicationUpdateDownload getNextDownload() throws DatabaseException {
      ApplicationUpdateDownload applicationUpdateDownload = null;
      
      PreparedStatement ps = null;
      ResultSet rs = null;
      
      // TOP 1 with this ORDER BY gives the row with the fewest retries and, among those, the
      // earliest request; with candidates at 0 and 2 retries, the 0-retry row wins whatever its
      // request time.
      String sql = "SELECT TOP 1 APP.VENDOR, APP.ID, DOWN.VERSION, DOWN.STATUS, DOWN.DOWNLOAD_DEPENDENCIES FROM APPLICATION_UPDATE_DOWNLOAD DOWN "+
            "INNER JOIN APPLICATION APP ON DOWN.APPLICATION_SEQ = APP.APPLICATION_SEQ AND DOWN.RETRIES < "+MAX_RETRIES+" AND DOWN.STATUS NOT IN (" + DownloadStatus.VALIDATED.ordinal() + "," + DownloadStatus.IGNORED.ordinal() + ") " +
            " AND (CURRENT_TIMESTAMP() >= DOWN.NEXT_RETRY_DATE OR DOWN.NEXT_RETRY_DATE IS NULL) " +
            " ORDER BY DOWN.RETRIES, DOWN.REQUEST_DATE ASC ";
      
      Connection connection = null;
      try {
         connection = getConnection();
         ps = connection.prepareStatement(sql);
         
         rs = ps.executeQuery();
         
         if (rs.next()) {
            String vendor = rs.getString("VENDOR");
            String id = rs.getString("ID");
            String version = rs.getString("VERSION");
            boolean downloadDependencies = rs.getBoolean("DOWNLOAD_DEPENDENCIES");
            
            ApplicationVersion appVersion = new ApplicationVersion();
            appVersion.setVendor(vendor);
            appVersion.setId(id);
            appVersion.setVersion(new Version(version));
            
            applicationUpdateDownload = new ApplicationUpdateDownload();
            applicationUpdateDownload.setApplicationVersion(appVersion);
            applicationUpdateDownload.setDownloadDependencies(downloadDependencies);
            
            setNodes(connection, applicationUpdateDownload);
            
            List<Seed> seeds = applicationUpdateDownload.getSeeds();
            if (seeds == null || seeds.isEmpty()) {
               logger.error("Nenhum 'seed' foi encontrado no banco de dados para o download " + applicationUpdateDownload + ". Download não será efetuado!");
            }
         }
      } catch (DatabaseException e) {
         // A DatabaseException from setNodes is rethrown as is; any other error is wrapped.
         throw e;
      } catch (Exception e) {
         throw new DatabaseException("Erro ao recuperar dados de download no banco de dados!", e);
      } finally {
         UpdaterUtil.close(rs, ps, connection);
      }
      return applicationUpdateDownload;
   }
   
   /**
    * Obtém o tempo do próximo download a ser efetuado.
    * @return
    */
   public long getNextDownloadTime() throws DatabaseException {
      long nextDownloadTime = 0;
      
      PreparedStatement ps = null;
      ResultSet rs = null;
      
      // NVL2 returns NEXT_RETRY_DATE when it is set and REQUEST_DATE otherwise, so a download with
      // no retry date counts from its request time; MIN over no rows yields NULL, which leaves the
      // result at 0.
      String sql = "SELECT MIN(NVL2(DOWN.NEXT_RETRY_DATE,DOWN.NEXT_RETRY_DATE,DOWN.REQUEST_DATE)) AS NEXT_DATE FROM APPLICATION_UPDATE_DOWNLOAD DOWN " +
            "WHERE DOWN.RETRIES < "+MAX_RETRIES+" AND DOWN.STATUS NOT IN (" + DownloadStatus.VALIDATED.ordinal() + "," + DownloadStatus.IGNORED.ordinal() + ") ";
      
      Connection connection = null;
      try {
         connection = getConnection();
         ps = connection.prepareStatement(sql);
         
         rs = ps.executeQuery();
         
         if (rs.next()) {
            Timestamp date = rs.getTimestamp("NEXT_DATE");
            
            if (date != null) {
               nextDownloadTime = date.getTime();
            }
         }
      } catch (DatabaseException e) {
         throw e;
      } catch (Exception e) {
         throw new DatabaseException("Erro ao obter dados do próximo download a ser efetuado!", e);
      } finally {
         UpdaterUtil.close(rs, ps, connection);
      }
      return nextDownloadTime;
   }
}
