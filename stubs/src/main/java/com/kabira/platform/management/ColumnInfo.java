// Stand-in for the node runtime's description of a result column.
package com.kabira.platform.management;

import com.tibco.ep.dtm.management.ColumnType;

public final class ColumnInfo {
    final String name;
    final ColumnType type;
    final String uniqueIdentifierParameter;

    private ColumnInfo(String name, ColumnType type, String uniqueIdentifierParameter) {
        this.name = name;
        this.type = type;
        this.uniqueIdentifierParameter = uniqueIdentifierParameter;
    }

    public static final class Builder {
        private String name;
        private ColumnType type;
        private String uniqueIdentifierParameter;

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withType(ColumnType type) {
            this.type = type;
            return this;
        }

        /** Marks the column as the row's identifier, given to commands as this parameter. */
        public Builder withUniqueIdentifierParameter(String parameterName) {
            this.uniqueIdentifierParameter = parameterName;
            return this;
        }

        public Builder reset() {
            name = null;
            type = null;
            uniqueIdentifierParameter = null;
            return this;
        }

        public ColumnInfo build() {
            return new ColumnInfo(name, type, uniqueIdentifierParameter);
        }
    }
}
