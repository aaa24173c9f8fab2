/*
 * Lists the trusted hosts held by the registry's trusted-hosts manager as a three-column table of
 * network address, host name and source. Unlike the hidden security target, this target is visible
 * and tied to the SECURITY managed entity, and its display command shows the same table as the
 * hosts view there but takes no name filter. Any exception during lookup or output is reported
 * through commandFailed with the throwable's text in USER_COMMAND_ERROR.
 */
package com.tibco.ep.dtm.administration.localrealmsecurity;

import com.kabira.platform.management.Command;
import com.kabira.platform.management.ManagedEntity;
import com.kabira.platform.management.ManagementTarget;
import com.kabira.platform.management.Target;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.dtm.management.ColumnType;
import com.tibco.ep.security.realm.ShiroRealmRegistry;
import com.tibco.ep.security.trustedhosts.TrustedHostInformation;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Set;

@ManagementTarget(name = TrustedDTMCommandTarget.TARGET_NAME,
				  description = "Trusted host management.",
				  managedEntities = { ManagedEntity.SECURITY })
public class TrustedDTMCommandTarget extends Target {

	/**
	 * Internal name of this management target.
	 */
	final static String TARGET_NAME = "trusted";	

	@Command(description = "Display trusted hosts.")
	public void display() {
		try {
			Set<TrustedHostInformation> hosts = ShiroRealmRegistry.getInstance().getTrustedHostsManager().getHosts();
			
			String columnNames[] = {LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_NETWORK_ADDRESS, 
					                LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_HOST_NAME, 
					                LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_SOURCE} ;
			
			 ColumnType[] columnTypes = { ColumnType.STRING, ColumnType.STRING, ColumnType.STRING };

			 
				
	        // Columns are set before any row so each three-element row lines up with the headings;
	        // an empty host set adds no rows and still completes.
	        setColumns(Arrays.asList(columnNames), Arrays.asList(columnTypes));
	        
			for (TrustedHostInformation hostInfo : hosts) {
				addRow(new String[] { hostInfo.getNetworkAddress(),
						              hostInfo.getHostName(), 
						              hostInfo.getSource() });
			}

			commandComplete();
		} catch (Exception e) {
			commandFailed(MessageFormat.format(LocalRealmSecurityMessageBundle.USER_COMMAND_ERROR, LoggingHelpers.throwableToString(e, true, null)));
		}
	}
}
