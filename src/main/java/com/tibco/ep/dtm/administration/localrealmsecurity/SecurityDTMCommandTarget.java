/*
 * Provides hidden management commands that administer users of the local realm registered as
 * "default-realm" and display security information as tables. Each user command resolves the realm
 * through getRealm, makes one realm call and then reports commandComplete. Any exception on the
 * way is caught and turned into commandFailed, with the throwable's text placed in
 * USER_COMMAND_ERROR. The display command dispatches by DisplayType to a helper that first fixes
 * the table columns with setColumns and then emits one addRow per item, so each row array must
 * match the column count chosen. Password expiration is given in whole days on the command line
 * and held in milliseconds, converted both ways with MILLISECONDS_PER_DAY, and export writes
 * chosen principals as HOCON text to a client-side file.
 */
package com.tibco.ep.dtm.administration.localrealmsecurity;

import com.kabira.platform.management.Command;
import com.kabira.platform.management.Default;
import com.kabira.platform.management.ManagementTarget;
import com.kabira.platform.management.OutputData;
import com.kabira.platform.management.Parameter;
import com.kabira.platform.management.Target;
import com.kabira.platform.management.TargetError;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.dtm.management.ColumnType;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.dtm.realm.local.LocalPrincipal;
import com.tibco.ep.security.dtm.realm.local.LocalRealm;
import com.tibco.ep.security.realm.PrivilegeConfig;
import com.tibco.ep.security.realm.RoleManager;
import com.tibco.ep.security.realm.ShiroRealmRegistry;
import com.tibco.ep.security.trustedhosts.TrustedHostInformation;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.realm.AuthorizingRealm;

/**
 * Registered under the name "security" with visible = false, and every command below is also
 * declared with visible = false.
 */
@ManagementTarget(name = SecurityDTMCommandTarget.TARGET_NAME,
                  visible = false,
                  description = "Display security information.")
public class SecurityDTMCommandTarget extends Target {

	/**
	 * Internal name of this management target.
	 */
	final static String TARGET_NAME = "security";	

	/**
	 * Enum of the information types displayable by the security command.
	 */
	public enum DisplayType {
		/**
		 * display accepts audit but has no branch for it, so that type lists nothing.
		 */
		accesscontrol,
		audit,
		authenticationsources,
		hosts,
		principals;
	}

	/** milliseconds per day */
	private static final long MILLISECONDS_PER_DAY = 86400000L;

	/**
	 * allowemptypassword, passwordrequired and trustedhostuser are parsed but never read; the
	 * fourth argument passed to addUser is always false.
	 */
	@Command(description = "Add a user.", visible = false)
	public void add(
					@Parameter(name = "username", description = "user name", required = true) String userName,
					@Parameter(name = "password", description = "password", required = true, sensitive = true) String password,
					@Parameter(name = "passwordexpirationdays", description = "password expiration period in days, zero for none", required = false, defaultValue = @Default("0")) Integer passwordExpirationPeriodDays,
					@Parameter(name = "allowemptypassword", description = "obsolete functionality, ignored", required = false, defaultValue = @Default("false")) Boolean allowEmptyPassword,
					@Parameter(name = "passwordrequired", description = "obsolete functionality, ignored", required = false, defaultValue = @Default("false")) Boolean passwordRequired,
					@Parameter(name = "trustedhostuser", description = "obsolete functionality, ignored", required = false, defaultValue = @Default("false")) Boolean trustedHostUser,
					@Parameter(name = "roles", description = "roles to which this user belongs.  At least one must be specified.", required = true) String rolesListStr)
			throws TargetError {

		try {
			LocalRealm realm = getRealm("default-realm");
			// Days become milliseconds in long arithmetic because the constant is long, so 30 days
			// gives 30 × 86,400,000 = 2,592,000,000, past the int range but exact here, and the
			// default 0 stays 0. The roles string is split on commas with whitespace around them
			// dropped, so "admin , ops" gives ["admin", "ops"], but whitespace at the very start
			// or end of the whole string is kept.
			realm.addUser(userName, password, passwordExpirationPeriodDays * MILLISECONDS_PER_DAY, false, rolesListStr.split("\\s*,\\s*")); // split on commas and whitespace
			commandComplete();
		} catch (Exception e) {
			// Every failure ends here as a failed command rather than a propagated exception,
			// including a missing or wrongly typed realm from getRealm and whatever the realm call
			// throws.
			commandFailed(MessageFormat.format(LocalRealmSecurityMessageBundle.USER_COMMAND_ERROR, LoggingHelpers.throwableToString(e, true, null)));
		}
	}

	/**
	 * Same flow as add but sends no password; expiration and roles go to updateUser as given, so
	 * omitting passwordexpirationdays sends 0.
	 */
	@Command(description = "Update a user.", visible = false)
	public void update(
			@Parameter(name = "username", description = "user name", required = true) String userName,
			@Parameter(name = "passwordexpirationdays", description = "password expiration period in days, zero for none", required = false, defaultValue = @Default("0")) Integer passwordExpirationPeriodDays,
			@Parameter(name = "allowemptypassword", description = "obsolete functionality, ignored", required = false, defaultValue = @Default("false")) Boolean allowEmptyPassword,
			@Parameter(name = "passwordrequired", description = "obsolete functionality, ignored", required = false, defaultValue = @Default("false")) Boolean passwordRequired,
			@Parameter(name = "trustedhostuser", description = "obsolete functionality, ignored", required = false, defaultValue = @Default("false")) Boolean trustedHostUser,
			@Parameter(name = "roles", description = "roles to which this user belongs.  At least one must be specified.", required = true) String rolesListStr)
					throws TargetError {

		try {
			LocalRealm realm = getRealm("default-realm");
			// Same day-to-millisecond conversion and role splitting as in add, with false again
			// passed for the flag argument.
			realm.updateUser(userName, passwordExpirationPeriodDays * MILLISECONDS_PER_DAY, false, rolesListStr.split("\\s*,\\s*")); // split on commas and whitespace
			commandComplete();
		} catch (Exception e) {
			commandFailed(MessageFormat.format(LocalRealmSecurityMessageBundle.USER_COMMAND_ERROR, LoggingHelpers.throwableToString(e, true, null)));
		}
	}

	/**
	 * Removes by user name alone; a missing realm or a failure in removeUser is reported through
	 * commandFailed.
	 */
	@Command(description = "Remove a user.", visible = false)
	public void remove(@Parameter(name = "username", description = "user name", required = true) String userName) throws TargetError {

		try {
			LocalRealm realm = getRealm("default-realm");
			realm.removeUser(userName);
			commandComplete();
		} catch (Exception e) {
			commandFailed(MessageFormat.format(LocalRealmSecurityMessageBundle.USER_COMMAND_ERROR, LoggingHelpers.throwableToString(e, true, null)));
		}
	}

	@Command(description = "Reset a user's password.", visible = false)
	public void reset(
			@Parameter(name = "username", description = "user name", required = true) String userName,
			@Parameter(name = "password", description = "password", required = true, sensitive = true) String password)
					throws TargetError {

		try {
			// The realm is resolved through UserDTMCommandTarget's getRealm rather than the
			// getRealm at the end of this class.
			LocalRealm realm = UserDTMCommandTarget.getRealm("default-realm");
			realm.changeUserPassword(userName, password);
			commandComplete();
		} catch (Exception e) {
			commandFailed(MessageFormat.format(LocalRealmSecurityMessageBundle.USER_COMMAND_ERROR, LoggingHelpers.throwableToString(e, true, null)));
		}
	}
	
	/**
	 * detailed matters only for accesscontrol and principals, and name is ignored by hosts apart
	 * from a status message.
	 */
	@Command(description = "Display security information.", visible = false)
	public void display( @Parameter(name = "type", description = "Display type.", required = true) DisplayType type,
			             @Parameter(name = "name", description = "Name filter.", required = false) String name,
	                     @Parameter(name = "detailed", description = "Detailed output.", required = false, defaultValue = @Default("false")) Boolean detailed)
							throws TargetError {

		try {
			// A null type makes the enum switch throw NullPointerException, which the catch below
			// reports as a failed command.
			switch (type) {
				case accesscontrol:
					displayRoleToPrivilegeMappings(name, detailed);
					break;
				case authenticationsources:
					displayRealms(name);
					break;
				case hosts:
					displayHosts(name);
					break;
				case principals:
					displayPrincipals(name, detailed);
					break;
				// audit reaches this branch and completes with no columns or rows.
				default:
					break;
			}
			// Reached only when the helper returns normally; an exception from it, such as for an
			// unknown name, goes to commandFailed instead.
			commandComplete();
		} catch (Exception e) {
			commandFailed(MessageFormat.format(LocalRealmSecurityMessageBundle.USER_COMMAND_ERROR, LoggingHelpers.throwableToString(e, true, null)));
		}
	}

	/**
	 * Emits one row per role and privilege pair, so a role whose privilege set is empty produces
	 * no rows. Without a name every role from the RoleManager is shown; with a name only that
	 * exact role is shown, and a null set from getPrivilegesForRole is treated as an unknown role
	 * and raised as SecurityRuntimeException.
	 */
	private void displayRoleToPrivilegeMappings(String name, boolean detailed) throws SecurityRuntimeException {
		
		RoleManager rm = ShiroRealmRegistry.getInstance().getRoleManager();
		Map<String, Set<PrivilegeConfig>> allInfo;
		
		if ( name == null) {
			allInfo = rm.getAllRoleNamesAndPrivileges();
		} else {
			allInfo = new HashMap<String, Set<PrivilegeConfig>>();
			Set<PrivilegeConfig> privsForRole = rm.getPrivilegesForRole(name);
			if ( privsForRole == null) {
				throw new SecurityRuntimeException(MessageFormat.format(LocalRealmSecurityMessageBundle.SECURITY_COMMAND_NO_SUCH_ROLE, name));
			}
			allInfo.put(name, privsForRole);
		}
		
        String columnNames[];
        ColumnType[] columnTypes;
        // Detailed output adds audit type and audit event columns, which are always filled with
        // SECURITY_COMMAND_NONE below.
        if (detailed) {
			columnNames = new String[] { LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_ROLE,
					                     LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_PRIVILEGE,
					                     LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_RESOURCE_NAME,
					                     LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_AUDIT_TYPE,
					                     LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_AUDIT_EVENT };
			columnTypes = new ColumnType[] { ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING };
		} else {
			columnNames = new String[] { LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_ROLE,
					                     LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_PRIVILEGE,
					                     LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_RESOURCE_NAME } ;
			columnTypes = new ColumnType[] { ColumnType.STRING, ColumnType.STRING, ColumnType.STRING };
		}
        // Columns must be set before any addRow, and each row built below has exactly as many
        // strings as the column set chosen here.
        setColumns(Arrays.asList(columnNames), Arrays.asList(columnTypes));
        
        for ( Map.Entry<String, Set<PrivilegeConfig>> ent : allInfo.entrySet()) { 
			for ( PrivilegeConfig priv : ent.getValue()) {
                if (detailed) {
                	addRow(new String[]{ent.getKey(), 
                		                priv.getPrivilege(),
                		                priv.getResource(),
                		                LocalRealmSecurityMessageBundle.SECURITY_COMMAND_NONE,
                		                LocalRealmSecurityMessageBundle.SECURITY_COMMAND_NONE});

                } else {
                	addRow(new String[]{ent.getKey(), priv.getPrivilege(), priv.getResource()});
                }
			}
		}
	
	}
	
	

	/**
	 * Lists one realm per row from ShiroRealmRegistry, or only the realm with the given name,
	 * throwing SecurityRuntimeException when that name is not registered.
	 */
	private void displayRealms(String name)  throws SecurityRuntimeException {
		
		Collection<AuthorizingRealm> realms;
		
		if ( name == null ) {
			realms = ShiroRealmRegistry.getInstance().getRealms(); 
		} else {
			AuthorizingRealm realm = ShiroRealmRegistry.getInstance().getRealm(name);
			if ( realm == null ) {
				throw new SecurityRuntimeException( MessageFormat.format(LocalRealmSecurityMessageBundle.SECURITY_COMMAND_NO_SUCH_REALM, name)); 
			}
			realms = new ArrayList<AuthorizingRealm>();
			realms.add(realm);
			
		}
		
		String columnNames[] = {LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_REALM_NAME, 
				                LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_DESC, 
				                LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_REALM_STATUS,
				                LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_REALM_PRIORITY };
		
		ColumnType[] columnTypes = { ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.INT };
		

        setColumns(Arrays.asList(columnNames), Arrays.asList(columnTypes));
        
		
		
		for ( AuthorizingRealm realm : realms ) {	
		
				// Status is always SECURITY_COMMAND_ENABLED and priority always "1" whatever the
				// realm; the description is looked up in the registry by the realm's
				// implementation class.
				addRow(new String[] { realm.getName(),
						              ShiroRealmRegistry.getInstance().getRealmDescByImpl(realm.getClass()),
						              LocalRealmSecurityMessageBundle.SECURITY_COMMAND_ENABLED,
						              "1"
				});
		}
	}

	/**
	 * The name filter is never applied: when one is given, a status message names it as deprecated
	 * and every trusted host is still listed.
	 */
	private void displayHosts(String name)  throws SecurityRuntimeException {
		
		if ( name != null ) {
			status( MessageFormat.format(LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HOST_DISPLAYTYPE_NAME_FILTER_DEPRECATED, name ));
		}
		
		Set<TrustedHostInformation> hosts = ShiroRealmRegistry.getInstance().getTrustedHostsManager().getHosts();
		
		String columnNames[] = {LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_NETWORK_ADDRESS, 
				                LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_HOST_NAME, 
				                LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_SOURCE} ;
		
		 ColumnType[] columnTypes = { ColumnType.STRING, ColumnType.STRING, ColumnType.STRING };

		 
			
        setColumns(Arrays.asList(columnNames), Arrays.asList(columnTypes));
        
		for (TrustedHostInformation hostInfo : hosts) {
			addRow(new String[] { hostInfo.getNetworkAddress(),
					              hostInfo.getHostName(), 
					              hostInfo.getSource() });
		}
		
	}
	
	/**
	 * Always reads from "default-realm", whichever realms displayRealms may list. Both branches
	 * produce the same six leading columns, and detailed appends audit type and event filled with
	 * SECURITY_COMMAND_NONE. The three boolean columns are constant "false". The expiration column
	 * uses integer division by MILLISECONDS_PER_DAY, so 2,592,000,000 shows as 30 and 1.5 days
	 * (129,600,000) shows as 1.
	 */
	private void displayPrincipals(String name, boolean detailed) throws Exception {

		LocalRealm realm = getRealm("default-realm");
		
		String columnNames[];
		ColumnType columnTypes[];
		if (detailed) {
			columnNames = new String[] { LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_PRINCIPAL,
					                     LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_ROLES,
					                     LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_EMPTY_PASSWORD_ALLOWED,
					                     LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_TRUSTED_HOST_USER,
					                     LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_PASSWORD_REQUIRED,
					                     LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_PASSWORD_EXPIRATION,
					                     LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_AUDIT_TYPE,
					                     LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_AUDIT_EVENT };
			columnTypes = new ColumnType[] { ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING,
					ColumnType.INT, ColumnType.STRING, ColumnType.STRING };
		} else {
			columnNames = new String[] { LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_PRINCIPAL,
					                     LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_ROLES,
					                     LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_EMPTY_PASSWORD_ALLOWED,
					                     LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_TRUSTED_HOST_USER,
					                     LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_PASSWORD_REQUIRED,
					                     LocalRealmSecurityMessageBundle.SECURITY_COMMAND_HEADING_PASSWORD_EXPIRATION };
			columnTypes = new ColumnType[] { ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.INT };
		}
		setColumns(Arrays.asList(columnNames), Arrays.asList(columnTypes));

		if (name == null) { // all principals?
			
			for (LocalPrincipal principal : realm.getUsers()) {
				
				String roles = makePrincipalRoleList(principal);
				
				if (detailed) {
					addRow(new String[] { principal.name,
									      roles,
									      Boolean.FALSE.toString(), // always false, obsolete, compatibility
									      Boolean.FALSE.toString(), // always false, obsolete, compatibility
									      Boolean.FALSE.toString(), // always false, obsolete, compatibility
									      Long.toString(principal.passwordExpirationPeriodMsecs / MILLISECONDS_PER_DAY),
							              LocalRealmSecurityMessageBundle.SECURITY_COMMAND_NONE,
							              LocalRealmSecurityMessageBundle.SECURITY_COMMAND_NONE});
				} else {
					addRow(new String[] { principal.name,
									      roles,
									      Boolean.FALSE.toString(), // always false, obsolete, compatibility
									      Boolean.FALSE.toString(), // always false, obsolete, compatibility
									      Boolean.FALSE.toString(), // always false, obsolete, compatibility
									      Long.toString(principal.passwordExpirationPeriodMsecs / MILLISECONDS_PER_DAY)});
				}
			}
		} else { // single specified principal only

			// A name not found in the realm raises SecurityRuntimeException, which display reports
			// as a failed command.
			LocalPrincipal principal = realm.getUserReadOnly(name);
			if ( principal == null ) {
				throw new SecurityRuntimeException( MessageFormat.format(LocalRealmSecurityMessageBundle.SECURITY_COMMAND_NO_SUCH_PRINCIPAL, name)); 
			}
			String roles = makePrincipalRoleList(principal);

			if (detailed) {
				addRow(new String[] { principal.name,
								      roles,
								      Boolean.FALSE.toString(), // always false, obsolete, compatibility 
								      Boolean.FALSE.toString(), // always false, obsolete, compatibility
								      Boolean.FALSE.toString(), // always false, obsolete, compatibility
								      Long.toString(principal.passwordExpirationPeriodMsecs / MILLISECONDS_PER_DAY),
						              LocalRealmSecurityMessageBundle.SECURITY_COMMAND_NONE,
						              LocalRealmSecurityMessageBundle.SECURITY_COMMAND_NONE});
			} else {
				addRow(new String[] { principal.name,
								      roles,
								      Boolean.FALSE.toString(),  // always false, obsolete, compatibility
								      Boolean.FALSE.toString(),  // always false, obsolete, compatibility
								      Boolean.FALSE.toString(),  // always false, obsolete, compatibility
								      Long.toString(principal.passwordExpirationPeriodMsecs / MILLISECONDS_PER_DAY)});
			}
		}
	}

	/**
	 * Joins the principal's roles in iteration order with commas and no spaces, so roles admin and
	 * ops give "admin,ops"; setLength drops the comma appended after the last role. A null roles
	 * field yields an empty string.
	 */
	private String makePrincipalRoleList(LocalPrincipal principal) {
		StringBuilder roles = new StringBuilder();
		if (principal.roles != null) {
			for (String role : principal.roles) {
				roles.append(role);
				roles.append(',');
			}
			roles.setLength(roles.length() - 1);  // remove trailing comma (as long as length > 0)
		}
		return roles.toString();
	}

	/**
	 * Exports every user when users is absent, otherwise exactly the listed users in the order
	 * given. The text is built completely before anything is written, so on an unknown user or any
	 * other earlier error nothing reaches the output stream and the command fails.
	 */
	@Command(description = "Export user configuration.", visible = false)
    public void export(@Parameter(name="name", description="Configuration name.", required = true) String name,
                       @Parameter(name="version", description="Configuration version.", required = true) String version,
    		           @Parameter(name = "users", description = "Comma-separated list of users to export.", required = false) String users,
                       @Parameter(name = "file", description = "Client-side output file name for the exported data", required = true) OutputData outputFile) 
                		   throws TargetError {
		try {
			LocalRealm realm = getRealm("default-realm");
			String[] usersList = null;
			if (users != null) {
				usersList = users.split("\\s*,\\s*");  // split into comma-separated list, ignoring any whitespace around commas
			}
			Collection<LocalPrincipal> principals;
			// A users value made only of commas, such as ",", splits to an empty array and so also
			// exports every user; usersList is non-null whenever users is.
			if ((users == null) || (usersList.length == 0)) {
				principals = realm.getUsers();
			}
			else {
				principals = new ArrayList<>();
				// Each listed name must exist, and the first unknown one aborts the whole export.
				// A name listed twice is looked up and exported twice.
				for (String userListMember : usersList) {
					LocalPrincipal principal = realm.getUserReadOnly(userListMember);
					if (principal == null) {
						throw new SecurityRuntimeException(MessageFormat.format(LocalRealmSecurityMessageBundle.SECURITY_COMMAND_NO_SUCH_PRINCIPAL, userListMember));
					}
					principals.add(principal);
				}
			}
			// getBytes uses the platform default charset, so non-ASCII names or roles are encoded
			// however the JVM is configured.
			outputFile.outputStream().write(makeConfiguration(name, version, principals).getBytes());
			commandComplete();
		} catch (Exception e) {
			commandFailed(MessageFormat.format(LocalRealmSecurityMessageBundle.USER_COMMAND_ERROR, LoggingHelpers.throwableToString(e, true, null)));
		}
    }

	/**
	 * Builds the HOCON text line by line with an indent string that gains two spaces for each
	 * opened block and loses two through substring(2) as the block closes, so additions and
	 * removals must stay paired. Traced: the realm block sits at 2 spaces, principals at 4, each
	 * principal's braces at 6, its fields at 8 and its role strings at 10, and closing lines step
	 * back through 8, 6, 4, 2 and 0.
	 */
	private String makeConfiguration(String name, String version, Collection<LocalPrincipal> principals ) {
		StringBuilder configuration = new StringBuilder();
		String indent = "";
		configuration.append(String.format("%s" + "// HOCON configuration" + "\n", indent));
		configuration.append(String.format("%s" + "//" + "\n", indent));
		// SimpleDateFormat with no pattern uses the default locale's short date and time format,
		// so the header text varies with the JVM locale.
		configuration.append(String.format("%s" + "//" + "Exported on %s" + "\n", indent, new SimpleDateFormat().format(new Date())));
		configuration.append(String.format("%s" + "//" + "\n", indent));
		configuration.append(String.format("%s" + "name = \"%s\"" + "\n", indent, name));
		configuration.append(String.format("%s" + "version = \"%s\"" + "\n", indent, version));
		configuration.append(String.format("%s" + "type = \"com.tibco.ep.dtm.configuration.security\"" + "\n", indent));
		configuration.append(String.format("%s" + "configuration = {" + "\n", indent));
		indent += "  ";
		configuration.append(String.format("%s" + "LocalAdminAuthenticationRealm = {" + "\n", indent));
		indent += "  ";
		configuration.append(String.format("%s" + "principals = [" + "\n", indent));
		indent += "  ";
		for (LocalPrincipal principal : principals) {
			configuration.append(String.format("%s" + "{" + "\n", indent));
			indent += "  ";
			configuration.append(String.format("%s" + "userName=\"%s\"" + "\n", indent, principal.name));
			// The principal's hashedPassword field is written as it is stored.
			configuration.append(String.format("%s" + "hashedPassword=\"%s\"" + "\n", indent, principal.hashedPassword));
			// Same truncating day conversion as the display, so an expiration of 1.5 days is
			// exported as 1.
			configuration.append(String.format("%s" + "passwordExpirationPeriodDays=%d" + "\n", indent, principal.passwordExpirationPeriodMsecs / MILLISECONDS_PER_DAY));
			// These two keys are always written as false, matching the constant false columns of
			// the principals display.
			configuration.append(String.format("%s" + "passwordAlwaysRequired=false" + "\n", indent));  // obsolete, compatibility
			configuration.append(String.format("%s" + "trustedHostAccessOnly=false" + "\n", indent));  // obsolete, compatibility
			configuration.append(String.format("%s" + "roles = [" + "\n", indent));
			indent += "  ";
			for (String role : principal.roles) {
				configuration.append(String.format("%s" + "\"%s\"" + "\n", indent, role));
			}
			indent = indent.substring(2);
			configuration.append(String.format("%s" + "]" + "\n", indent));
			indent = indent.substring(2);
			configuration.append(String.format("%s" + "}" + "\n", indent));
		}
		// Closes the principals array, the realm block and the configuration block in that order,
		// returning indent to the empty string.
		indent = indent.substring(2);
		configuration.append(String.format("%s" + "]" + "\n", indent));
		indent = indent.substring(2);
		configuration.append(String.format("%s" + "}" + "\n", indent));
		indent = indent.substring(2);
		configuration.append(String.format("%s" + "}" + "\n", indent));
		return configuration.toString();
	}

	/**
	 * The name parameter is never read.
	 */
	@Command(description = "Audit security policy.", visible = false)
	public void audit(@Parameter(name = "name", description = "Administration target name.", required = false) String name)
			throws TargetError {

		/* nothing is audited; the command completes immediately */
		commandComplete();
	}
	
	/**
	 * Resolves a realm by name as a LocalRealm through the registry. A SecurityRuntimeException
	 * from that lookup becomes a plain Exception with USER_WRONG_REALM_TYPE, and a null result
	 * becomes one with USER_NO_SUCH_REALM, so callers never receive null. It is static and
	 * package-private, so it can be called without a target instance.
	 */
	static LocalRealm getRealm(String realmName) throws Exception {
		LocalRealm realm;
		try {
			realm = ShiroRealmRegistry.getInstance().getRealm(realmName, LocalRealm.class);
		} catch (SecurityRuntimeException e) {   
			throw new Exception(MessageFormat.format(LocalRealmSecurityMessageBundle.USER_WRONG_REALM_TYPE, realmName));
		}
		if (realm == null) {
			throw new Exception(MessageFormat.format(LocalRealmSecurityMessageBundle.USER_NO_SUCH_REALM, realmName));
		}
		return realm;
	}
}
