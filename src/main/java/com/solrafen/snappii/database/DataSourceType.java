package com.solrafen.snappii.database;

/**
 * Which store an operation of DataSourceManager goes to. GLOBAL is the data source itself on the
 * server, LOCAL the records kept on the device, SHADOW the device's copy of server records used
 * while offline, DYNAMO_DB a DynamoDB table.
 */
public enum DataSourceType {
    GLOBAL,
    LOCAL,
    /**
     * typeOf never picks this; it is reached only when a caller passes it.
     */
    SHADOW,
    DYNAMO_DB
}
