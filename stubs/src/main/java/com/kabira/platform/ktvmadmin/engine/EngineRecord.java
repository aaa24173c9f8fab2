// Stand-in for the node runtime's record of an engine on the node. The stand-in node runs only
// its administration engine, which has no record, so the extent stays empty.
package com.kabira.platform.ktvmadmin.engine;

import com.kabira.platform.ManagedObject;

public class EngineRecord extends ManagedObject {
    public String name;
    public State state;
}
