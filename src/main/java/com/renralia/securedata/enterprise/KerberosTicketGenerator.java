/*
 * Obtains an authentication token over HTTPS using Kerberos. buildTicket uses the Subject bound to
 * the current access-control context, or logs one in through a private JAAS configuration. As that
 * Subject it opens a GSS-API context toward an HTTP service principal for a host derived from
 * ppHost, and returns the first context token in base64. getToken sends such a ticket in a request
 * header to an enrollment endpoint on the same derived host and takes the token from the
 * Set-Cookie response headers. Vendor checks choose the login modules, the GSS utility class and
 * the ticket-cache options.
 */
package com.renralia.securedata.enterprise;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.xml.bind.DatatypeConverter;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

class KerberosTicketGenerator 
{
	public static final String JAVA_VENDOR_NAME = System.getProperty("java.vendor");
	/**
	 * Read once at class load; it selects the IBM login modules, cache options and GSS utility
	 * class.
	 */
	public static final boolean IBM_JAVA = JAVA_VENDOR_NAME.contains("IBM");
    /**
     * Request header that carries the base64 ticket in getToken.
     */
    public static String KERBEROS_AUTH_HEADER = "com.renralia.authentication.kerberos";
    /**
     * Cookie name whose value getToken returns as the token.
     */
    public static String AUTH_TOKEN_IN_COOKIE = "com.renralia.authentication.token";
	
	/**
	 * JAAS configuration that ignores the requested entry name. Every lookup gets the OS login
	 * module as REQUIRED followed by the Kerberos module as OPTIONAL, so a login in which the OS
	 * module succeeds is not failed by the Kerberos module.
	 */
	private static class KerberosConfiguration extends Configuration
	{
		
		
		/**
		 * Chooses the Kerberos module by vendor; it reads java.vendor again rather than using
		 * IBM_JAVA.
		 */
		public static String getKrb5LoginModuleName()
		{
			return System.getProperty("java.vendor").contains("IBM")
					? "com.ibm.security.auth.module.Krb5LoginModule"
					: "com.sun.security.auth.module.Krb5LoginModule";
		}
		private static final boolean windows = System.getProperty("os.name").startsWith("Windows");
		private static final boolean is64Bit = System.getProperty("os.arch").contains("64");
		private static final boolean aix = System.getProperty("os.name").equals("AIX");
		// must follow the OS flags above, which getOSLoginModuleName reads
		private static final String OS_LOGIN_MODULE_NAME = getOSLoginModuleName();
		private static final AppConfigurationEntry OS_SPECIFIC_LOGIN = new AppConfigurationEntry(OS_LOGIN_MODULE_NAME, AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<String, String>());
		private static final Map<String, String> USER_KERBEROS_OPTIONS = new HashMap<String, String>();
		private static final AppConfigurationEntry USER_KERBEROS_LOGIN;
		/**
		 * Builds options for using the existing credential cache without prompting. On IBM the
		 * KRB5CCNAME environment value is copied into a system property of the same name;
		 * elsewhere it becomes the ticketCache option. renewTGT is set in both cases.
		 */
		static
		{
			String krb5ccname = System.getenv("KRB5CCNAME");
			if (IBM_JAVA)
			{
				USER_KERBEROS_OPTIONS.put("useDefaultCcache", "true");
			}
			else
			{
				USER_KERBEROS_OPTIONS.put("doNotPrompt", "true");
				USER_KERBEROS_OPTIONS.put("useTicketCache", "true");
			}
			if (krb5ccname != null)
			{
				if (IBM_JAVA)
				{
					System.setProperty("KRB5CCNAME", krb5ccname);
				}
				else
				{
					USER_KERBEROS_OPTIONS.put("ticketCache", krb5ccname);
				}
			}
			USER_KERBEROS_OPTIONS.put("renewTGT", "true");
			USER_KERBEROS_LOGIN = new AppConfigurationEntry(getKrb5LoginModuleName(), AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL, USER_KERBEROS_OPTIONS);
		}
		/**
		 * Must stay after the static block, which is where USER_KERBEROS_LOGIN is assigned.
		 */
		private static final AppConfigurationEntry[] USER_KERBEROS_CONF = { OS_SPECIFIC_LOGIN, USER_KERBEROS_LOGIN };

		/**
		 * Chooses the module from vendor, OS name and architecture, where any arch containing "64"
		 * counts as 64-bit. For example, IBM on 64-bit Windows gives Win64LoginModule, and a
		 * non-IBM JVM on any non-Windows OS gives UnixLoginModule.
		 */
		private static String getOSLoginModuleName()
		{
			if (IBM_JAVA)
			{
				if (windows)
				{
					return is64Bit ? "com.ibm.security.auth.module.Win64LoginModule"
							: "com.ibm.security.auth.module.NTLoginModule";
				} 
				else if (aix)
				{
					return is64Bit ? "com.ibm.security.auth.module.AIX64LoginModule"
							: "com.ibm.security.auth.module.AIXLoginModule";
				} 
				else
				{
					return "com.ibm.security.auth.module.LinuxLoginModule";
				}
			} 
			else
			{
				return windows ? "com.sun.security.auth.module.NTLoginModule"
						: "com.sun.security.auth.module.UnixLoginModule";
			}
		}
		
		public AppConfigurationEntry[] getAppConfigurationEntry(String name)
		{
			return USER_KERBEROS_CONF;
		}

	}
	/**
	 * Reads a named static Oid field by reflection from the vendor's GSSUtil class. Field.get
	 * ignores its argument for static fields. A missing class or field surfaces as the declared
	 * exceptions.
	 */
	public static Oid getOidInstance(String oidName) 
		throws ClassNotFoundException, 
		GSSException, 
		NoSuchFieldException, 
		IllegalAccessException 
	{
		Class oidClass;
		if (IBM_JAVA)
		{
			if ("NT_GSS_KRB5_PRINCIPAL".equals(oidName))
			{
				// on IBM Java the Kerberos principal name OID is built directly
				return new Oid("1.2.840.113554.1.2.2.1");
			}
			oidClass = Class.forName("com.ibm.security.jgss.GSSUtil");
		}
		else
		{
			oidClass = Class.forName("sun.security.jgss.GSSUtil");
		}
		Field oidField = oidClass.getDeclaredField(oidName);
		return (Oid)oidField.get(oidClass);
	}
	
	static String getLocalHostName()
		throws UnknownHostException
	{
		InetAddress localhost = InetAddress.getLocalHost();
        return localhost.getCanonicalHostName();
	}

	public static final String getServicePrincipal(String service, String servicePrincipalName) 
	throws UnknownHostException 
    {
        String remoteHostCanonicalHostName = servicePrincipalName;
        if (null == remoteHostCanonicalHostName || remoteHostCanonicalHostName.equals("") || remoteHostCanonicalHostName.equals("0.0.0.0")) {
         remoteHostCanonicalHostName = getLocalHostName();
        }
        return service + "/" + remoteHostCanonicalHostName.toLowerCase(Locale.US);
    }
	
	/**
	 * Both buildTicket and getToken derive their host here, so the ticket names the same host the
	 * token request goes to.
	 */
	public static String getHostName(String ppHost)
			throws MalformedURLException
	{
		return String.format("voltage-pp-0000.%s", ppHost);
	}
	
	public static String buildTicket(final String ppHost)
	{
		final StringBuilder kerbTicket = new StringBuilder();
		try {
			final String hostName = getHostName(ppHost);
			// Only when no Subject is bound does it log in a new one. The private configuration
			// answers every name, so the empty application name works.
			Subject subject = Subject.getSubject(AccessController.getContext());
			if (subject == null) 
			{
				subject = new Subject();
				LoginContext lc = new LoginContext("", subject, null, new KerberosConfiguration());  
			    lc.login();
			}
			
			// The GSS calls run as this Subject so that its Kerberos credentials are used.
			Subject.doAs(subject, new PrivilegedExceptionAction<Void>() 
			{ 
				public Void run() 
					throws Exception
			  	{
					GSSManager mgr = GSSManager.getInstance();
					GSSName gssName = mgr.createName(getServicePrincipal("HTTP", hostName), getOidInstance("NT_GSS_KRB5_PRINCIPAL"));
					GSSContext gssContext = mgr.createContext(gssName, getOidInstance("GSS_KRB5_MECH_OID"), null, GSSContext.DEFAULT_LIFETIME);
					try
					{
						gssContext.requestCredDeleg(true);
						gssContext.requestMutualAuth(true);
						// An empty input token starts the exchange; the bytes returned are the
						// first context token.
						byte[] data = new byte[0];
						data = gssContext.initSecContext(data, 0, data.length);
						kerbTicket.append(DatatypeConverter.printBase64Binary(data));
					}
					finally
					{
						// Disposes of the context even when initSecContext throws.
						if (gssContext!=null)
						{
							gssContext.dispose();
							gssContext = null;
						}
					}
					
					return null;
				}
			} 
			);
		} 
		catch (PrivilegedActionException ex) 
	    { 
			// unwrap the exception
			throw new RuntimeException(ex.getException());
	    } 
		catch (LoginException e) 
		{
			throw new RuntimeException(e);
		} 
		catch (MalformedURLException e)
		{
			throw new RuntimeException(e);
		}

		// Only the first context token is produced, and no server reply is fed back into the
		// context.
		return kerbTicket.toString();
	}
	
	public static String getToken(String ppHost, String kerberosTicket)
	{
		String authToken = "";
		try
		{
			String hostname = getHostName(ppHost);
			String url = String.format("https://%s/v1/enroll/authenticationtoken", hostname);
			URL obj = new URL(url);
			URLConnection conn = obj.openConnection();
			conn.setRequestProperty(KERBEROS_AUTH_HEADER, kerberosTicket);
			// getHeaderFields sends the request and reads the response, so the ticket header has
			// to be set before this call.
			Map<String, List<String>> headerFields = conn.getHeaderFields();
			for (String setCookie : headerFields.get("Set-Cookie"))
			{
				// "com.renralia.authentication.token=abc; Path=/" gives "abc". When several cookies
				// match, the last one wins, and with none the empty string is returned.
				String cookie = setCookie.split(";\\s*")[0];
				String[] result = cookie.split("=", 2);
				if ( result[0].equals(AUTH_TOKEN_IN_COOKIE) )
					authToken = result[1];
			}
		}
		catch (MalformedURLException e) 
		{
			throw new RuntimeException(e);
		} 
		catch (Exception e) 
		{
			// Any other failure is rethrown unchecked, including I/O errors and a
			// NullPointerException when no Set-Cookie header is present.
			throw new RuntimeException(e);
		}
		return authToken;
	}

}
