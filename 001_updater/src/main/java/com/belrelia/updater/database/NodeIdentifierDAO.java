/*
 * Stores known updaters in the local NODE_IDENTIFIER table, keyed by UPDATER_UID, as the node type
 * ordinal plus the identifier's host, ports, protocol and description. persist does an upsert in
 * one transaction: it counts rows for the uid, then runs an update or an insert, and commits only
 * if that statement ran. read and search share query, which rebuilds UpdaterIdentifier and
 * NodeIdentifier objects from the result rows. Roles are stored by ordinal, so reordering
 * Node.NodeType would change the meaning of rows already stored.
 */
package com.belrelia.updater.database;

import com.belrelia.updater.UpdaterIdentifier;
import com.belrelia.updater.util.UpdaterUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Atualizadores conhecidos (tabela NODE_IDENTIFIER), pelo uid dado pelo servidor web. NODE_TYPE
 * guarda o ordinal de Node.NodeType.
 */
public class NodeIdentifierDAO extends GenericDAO<NodeIdentifier, Long> {

	/**
	 * Shared by read and search. query reads columns by name, so the order here does not matter.
	 */
	private static final String COLUMNS = "UPDATER_UID, NODE_TYPE, HOST, COMMUNICATION_PORT, NETWORK_PROTOCOL, NETWORK_PORT, DESCRIPTION";

	@Override
	public NodeIdentifier persist(NodeIdentifier nodeIdentifier) throws DatabaseException {
		// Null input raises NullPointerException itself, before any connection is opened, instead
		// of DatabaseException.
		if (nodeIdentifier == null || nodeIdentifier.getUpdaterIdentifier() == null) {
			throw new NullPointerException("Dados do nó ou do atualizador são nulos!");
		}
		UpdaterIdentifier updaterIdentifier = nodeIdentifier.getUpdaterIdentifier();

		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection connection = null;
		boolean success = false;
		try {
			connection = getConnection();
			ps = connection.prepareStatement("SELECT COUNT(*) AS TOTAL FROM NODE_IDENTIFIER WHERE UPDATER_UID = ?");
			ps.setLong(1, updaterIdentifier.getUid());
			rs = ps.executeQuery();
			// COUNT returns one row; the fallback of 0 only covers an empty result.
			long count = rs.next() ? rs.getLong("TOTAL") : 0;
			UpdaterUtil.close(rs, ps);

			// Both branches bind the same seven positions: setValues fills 1 to 6 and the uid
			// takes 7. That is why the INSERT lists UPDATER_UID last.
			if (count > 0) {
				ps = connection.prepareStatement("UPDATE NODE_IDENTIFIER SET NODE_TYPE = ?, HOST = ?, COMMUNICATION_PORT = ?, NETWORK_PROTOCOL = ?, NETWORK_PORT = ?, DESCRIPTION = ? WHERE UPDATER_UID = ?");
				setValues(ps, 1, nodeIdentifier);
				ps.setLong(7, updaterIdentifier.getUid());
			} else {
				ps = connection.prepareStatement("INSERT INTO NODE_IDENTIFIER (NODE_TYPE, HOST, COMMUNICATION_PORT, NETWORK_PROTOCOL, NETWORK_PORT, DESCRIPTION, UPDATER_UID) VALUES (?, ?, ?, ?, ?, ?, ?)");
				setValues(ps, 1, nodeIdentifier);
				ps.setLong(7, updaterIdentifier.getUid());
			}
			ps.execute();
			success = true;
		} catch (Exception e) {
			throw new DatabaseException("Erro ao inserir/atualizar os dados do atualizador " + updaterIdentifier + "!", e);
		} finally {
			// Statement and result set are closed first, because commit also closes the
			// connection.
			UpdaterUtil.close(rs, ps);
			commit(connection, success);
		}
		return nodeIdentifier;
	}

	private void setValues(PreparedStatement ps, int first, NodeIdentifier nodeIdentifier) throws SQLException {
		UpdaterIdentifier updaterIdentifier = nodeIdentifier.getUpdaterIdentifier();
		// A null role is written as SQL NULL; otherwise the ordinal is written, for example CHILD
		// is stored as 2.
		if (nodeIdentifier.getNodeType() == null) {
			ps.setNull(first, Types.INTEGER);
		} else {
			ps.setInt(first, nodeIdentifier.getNodeType().ordinal());
		}
		ps.setString(first + 1, updaterIdentifier.getHost());
		// Ports are written as given, so an unknown port is stored as -1.
		ps.setInt(first + 2, updaterIdentifier.getCommunicationPort());
		ps.setString(first + 3, updaterIdentifier.getNetworkProtocol());
		ps.setInt(first + 4, updaterIdentifier.getNetworkPort());
		ps.setString(first + 5, updaterIdentifier.getDescription());
	}

	/** Dados do atualizador de uid informado; null se não existir. */
	@Override
	public NodeIdentifier read(Long uid) throws DatabaseException {
		List<NodeIdentifier> list = query("SELECT " + COLUMNS + " FROM NODE_IDENTIFIER WHERE UPDATER_UID = ?", uid);
		// An empty result gives null; otherwise the first row is returned.
		return list.isEmpty() ? null : list.get(0);
	}

	/** Atualizadores com o papel informado, em ordem de uid. */
	public List<NodeIdentifier> search(Node.NodeType nodeType) throws DatabaseException {
		// The ordinal is boxed as a Long so that the shared helper can bind it with setLong. A
		// null nodeType throws NullPointerException here.
		return query("SELECT " + COLUMNS + " FROM NODE_IDENTIFIER WHERE NODE_TYPE = ? ORDER BY UPDATER_UID", Long.valueOf(nodeType.ordinal()));
	}

	private List<NodeIdentifier> query(String sql, Long parameter) throws DatabaseException {
		List<NodeIdentifier> list = new ArrayList<NodeIdentifier>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection connection = null;
		try {
			connection = getConnection();
			ps = connection.prepareStatement(sql);
			// setLong unboxes the parameter, so a null uid from read fails here and is wrapped as
			// DatabaseException.
			ps.setLong(1, parameter);
			rs = ps.executeQuery();
			Node.NodeType[] types = Node.NodeType.values();
			while (rs.next()) {
				UpdaterIdentifier updaterIdentifier = new UpdaterIdentifier(rs.getLong("UPDATER_UID"), rs.getString("DESCRIPTION"), rs.getString("HOST"),
						rs.getInt("COMMUNICATION_PORT"), rs.getString("NETWORK_PROTOCOL"), rs.getInt("NETWORK_PORT"));
				NodeIdentifier nodeIdentifier = new NodeIdentifier();
				nodeIdentifier.setUpdaterIdentifier(updaterIdentifier);
				int type = rs.getInt("NODE_TYPE");
				// wasNull must follow getInt at once, because getInt returns 0 for NULL. A NULL,
				// or an ordinal past the end of the enum, leaves the role null instead of
				// throwing.
				if (!rs.wasNull() && type < types.length) {
					nodeIdentifier.setNodeType(types[type]);
				}
				list.add(nodeIdentifier);
			}
		} catch (Exception e) {
			throw new DatabaseException("Erro ao obter os dados dos atualizadores!", e);
		} finally {
			// Read-only path: the connection is closed without a commit or rollback.
			UpdaterUtil.close(rs, ps, connection);
		}
		return list;
	}
}
