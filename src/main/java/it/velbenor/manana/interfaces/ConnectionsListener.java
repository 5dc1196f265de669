package it.velbenor.manana.interfaces;

import it.velbenor.manana.model.ConnectionDescriptor;

/**
 * Told by the ConnectionsRegister of every change to its connections.
 */
public interface ConnectionsListener {
    /**
     * Each method receives the affected connections' positions in the register's running count.
     */
    void connectionsChanges(int num_connections);
    /**
     * start is the number of connections handed on before this batch, so conns take positions from
     * start onward.
     */
    void connectionsAdded(int start, ConnectionDescriptor[] conns);
    void connectionsRemoved(int start, ConnectionDescriptor[] conns);
    void connectionsUpdated(int[] positions);
}
