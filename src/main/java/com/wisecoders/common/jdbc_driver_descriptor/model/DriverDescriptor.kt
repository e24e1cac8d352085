package com.wisecoders.common.jdbc_driver_descriptor.model

/** What the repository says of a dbms's JDBC driver: its dbId and version. */
data class DriverDescriptor(val dbId: String, val version: String)
