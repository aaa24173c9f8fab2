// Stand-in for the node runtime's result column types.
package com.tibco.ep.dtm.management;

public enum ColumnType {
    STRING, INT, LONG, BOOLEAN
}
