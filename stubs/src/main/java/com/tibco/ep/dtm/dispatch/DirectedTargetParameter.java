// Stand-in for the node runtime's argument and result of a directed target call. The calls of
// this component pass none.
package com.tibco.ep.dtm.dispatch;

public class DirectedTargetParameter {
}
