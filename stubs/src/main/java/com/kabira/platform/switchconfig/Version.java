// Stand-in for the node runtime's loaded configuration version: one version of a configuration,
// known by name (group), type (group kind) and version, with its data and state.
package com.kabira.platform.switchconfig;

import com.kabira.platform.ManagedObject;

public class Version extends ManagedObject {
    public enum State {
        Active, Inactive
    }

    /** The configuration name. */
    public final String groupId;
    /** The configuration type. */
    public final String groupKindId;
    public final String versionId;
    /** The configuration text. */
    public final String data;
    public State state = State.Inactive;

    public Version(String groupId, String groupKindId, String versionId, String data) {
        this.groupId = groupId;
        this.groupKindId = groupKindId;
        this.versionId = versionId;
        this.data = data;
    }
}
