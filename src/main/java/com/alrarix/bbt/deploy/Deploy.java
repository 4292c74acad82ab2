/*
 * Runs a command-line and embeddable deployment client that talks HTTPS to a device's login and
 * installer CGI endpoints. A call to run or runOnSession parses options into instance fields and
 * builds an HttpClient with a shared HttpContext. It then logs in through authorize, trying a
 * saved cookie first and then a password challenge or a legacy form post, and doCommand posts a
 * multipart request to the installer and echoes its text reply. For install commands doCommand may
 * first open a qconn socket and check whether the app directory exists, then sync changed files,
 * upload a reduced bar or upload a full bar, falling back to a full upload when the lighter path
 * fails. The client, context, cookie file and qconn socket are instance state shared by these
 * methods, so initHttpClient must run before authorize, and authorize before any command.
 */
package com.alrarix.bbt.deploy;

import com.garrobex.tools.bar.BarLibrary;
import com.garrobex.tools.bar.IAttribute;
import com.garrobex.tools.bar.IBar;
import com.garrobex.tools.bar.IManifest;
import com.garrobex.tools.bar.ISection;
import com.garrobex.tools.bar.ParseException;
import com.alrarix.bbt.deploy.sync.ConsoleProgressMonitor;
import com.alrarix.bbt.deploy.sync.MiniBARGenerator;
import com.alrarix.bbt.deploy.sync.SyncService;
import com.alrarix.bbt.deploy.ui.Gui;
import com.alrarix.bbt.qconn.QConnDescriptor;
import com.alrarix.bbt.qconn.QConnSocket;
import com.alrarix.bbt.qconn.TargetFileInputStream;
import com.alrarix.bbt.qconn.TargetServiceFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.BestMatchSpec;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * deployment class
 */
public class Deploy {
	/**
	 * Command to run on the device.
	 */
	public static enum Command {
		/**
		 * Test a already authorized connection
		 */
		TEST("test", false, false),
		/**
		 * Install or upgrade an application
		 */
		INSTALL("Install", true, false),
		/**
		 * Uninstall an application
		 */
		UNINSTALL("Uninstall", false, false),
		/**
		 * Terminate an application
		 */
		TERMINATE("Terminate", false, true),
		/**
		 * Launch an application
		 */
		LAUNCH("Launch", false, true),
		/**
		 * Install an application and launch once installed
		 */
		INSTALL_AND_LAUNCH("Install and Launch", true, true),
		/**
		 * Check if application is running
		 */
		IS_RUNNING("Is Running", false, true),
		/**
		 * Get list of installed apps
		 */
		LIST("List", false, false),
		/**
		 * Install a debug token
		 */
		INSTALL_DEBUG_TOKEN("Install Debug Token", true, false),
		/**
		 * Get list of device properties
		 */
		DEVICE_INFO("List Device Info", false, false),
		/**
		 * Retrieve a file within the target app container
		 */
		GET_FILE("Get File", false, true),
		/**
		 * Upload a file to the target.
		 */
		PUT_FILE("Put File", true, true),
		/**
		 * Verify an already installed package
		 */
		VERIFY("Verify", false, false);

		/** internal command label used for HTTP parameters */
		private String hcommand;
		/**
		 * When true, addParts attaches the upload as the file part, and doCommand first validates
		 * it and may substitute a mini bar, a rebuilt full bar or the put-file source.
		 */
		private boolean requiresFileUpload;
		/**
		 * When true, addParts demands both package id and package name, reading them from the bar
		 * manifest if the options gave neither.
		 */
		private boolean requiresPackageId;

		Command(String hcommand, boolean requiresFileUpload,
				boolean requiresPackageId) {
			this.hcommand = hcommand;
			this.requiresFileUpload = requiresFileUpload;
			this.requiresPackageId = requiresPackageId;
		}

		public String getHttpCommand() {
			return hcommand;
		}

		public boolean requiresFileUpload() {
			return requiresFileUpload;
		}

		public boolean requiresPackageId() {
			return requiresPackageId;
		}
	}

	/**
	 * Name of the session cookie the device sets on a successful login; checkLoginCookie looks for
	 * it and the cookie file persists it.
	 */
	final static String AUTH_COOKIE = "dtmauth";
	private static final int HTTPS_PORT = 443;
	/**
	 * Built once at class load by initializeScheme, so a setup failure there fails class
	 * initialization; every client configured by initHttpClient registers this same instance.
	 */
	public static final Scheme HTTPS_SCHEME = initializeScheme();
	private static final String ON = "on";
	private static final String USER_AGENT = "QNXWebClient/1.0";

	/**
	 * Root element name that marks the older response layout; getKey compares the document's first
	 * child against it.
	 */
	private static final String ROOT_v0 = "RIM_tablet_response";
	/**
	 * Canonical status values and element names of the newer response layout; on the older layout
	 * getKey translates each one through rootv0.
	 */
	private static final String STATUS_PWCHALLENGE = "PasswdChallenge";
	private static final String STATUS_SUCCESS = "Success";
	private static final String STATUS_DENIED = "Denied";
	private static final String STATUS_SYSERR = "Error";
	private static final String E_STATUS = "Status";
	private static final String E_RETRIESREMAINING = "RetriesRemaining";
	private static final String E_FAILEDATTEMPTS = "FailedAttempts";
	private static final String E_CHALLENGE = "Challenge";
	private static final String E_ALGORITHM = "Algorithm";
	private static final String E_ICOUNT = "ICount";
	private static final String E_SALT = "Salt";

	/**
	 * Maps each canonical name to its older-layout spelling; Status maps to itself, so the status
	 * element is found by the same name in both layouts.
	 */
	private static final Map<String, String> rootv0 = new HashMap<String, String>();
	static {
		rootv0.put(STATUS_PWCHALLENGE, "passwd_challenge");
		rootv0.put(STATUS_SUCCESS, "success");
		rootv0.put(STATUS_DENIED, "denied");
		rootv0.put(STATUS_SYSERR, "syserr");
		rootv0.put(E_STATUS, E_STATUS);
		rootv0.put(E_RETRIESREMAINING, "retriesremaining");
		rootv0.put(E_FAILEDATTEMPTS, "failedattempts");
		rootv0.put(E_CHALLENGE, "challenge");
		rootv0.put(E_ALGORITHM, "algorithm");
		rootv0.put(E_ICOUNT, "icount");
		rootv0.put(E_SALT, "salt");
	}

	/** tool version string */
	private static final String TOOL_VERSION = "1.5.0";

	/** Exit code definitions */
	private static final int GENERAL_ERROR_EXIT_CODE = 1;
	/**
	 * Exit codes used by main: 2 when a DeployException ends the run, 3 when a login is denied but
	 * retries remain, 4 when the device reports zero retries remaining; other failures use 1.
	 */
	private static final int DEPLOY_EXCEPTION_EXIT_CODE = 2;
	private static final int AUTHENTICATION_FAILED_TRY_AGAIN_EXIT_CODE = 3;
	private static final int AUTHENTICATION_FAILED_ATTEMPTS_EXCEEDED_EXIT_CODE = 4;
    /** The target device IP address */
    private String deviceIP;
    /** The device port */
    private int devicePort = HTTPS_PORT;

	/** BAR file that will be deployed */
	private File barFile;
	/**
	 * Parsed form of barFile, set by isBarSyncCompatible and again by packageFullBarFile; the sync
	 * service and the mini bar generator read it, so it stays null until the sync check has run.
	 */
	private IBar bar;

	/** MiniBAR file used for sync optimization **/
	private File miniBarFile;

	/** Asset mapping file that may be used instead of providing a bar file */
	private File mappingFile;

    /** Force full application install to occur regardless if sync can be used */
    private boolean forceFullInstall;

	/** SDK root path */
	private String sdk;

	/** Admin user to be used for authentication */
	@Deprecated
	private String user;

	/** Password to be used for authentication */
	private String password;

	/**
	 * Package ID of existing application (only needed for commands which do not
	 * get to parse metadata from the file)
	 */
	private String packageId;

	/**
	 * Package name of existing application (optional, only needed for commands
	 * which do not get to parse metadata from the file)
	 */
	private String packageName;

	/** Command which should be executed on the device */
	private Command command;

	/** Debugger IP */
	private String debugHost;

	/** Toggle developer mode for the application being deployed */
	private boolean devMode;

	/** Set the debug-native debug option */
	private boolean debugNative;

	/** Display output in GUI dialog */
	private boolean gui;

	/** Verbose mode */
	static boolean verbose = false;

	/** GUI progress callback (optional) */
	private ProgressCallBack progressCallback;

	/**
	 * Device asset path for -getFile and -putFile runtime commands. The path is
	 * relative to the application sandbox directory.
	 */
	private String assetPath;

	/**
	 * Save file path for -getFile command. The path must be a file and not a
	 * directory. It can be set to '-' if contents should be displayed to the
	 * tool output only or with the full local path where the target
	 * should be stored
	 */
	private String savePath;

	/**
	 * Load file path used in -putfile command. It must be a file.
	 */
	private File loadPath;

	/** cookie file that stores the dtmauth cookie */
	private AuthCookieFile cookieFile;
	/**
	 * Passed to each AuthCookieFile that authorize creates; cleanInputVars does not reset it, so
	 * it survives across parsed commands.
	 */
	private boolean useMemoryCookieStore = false;

	/** set true when we dont want to print the -auth- connection error */
	private boolean suppressAuthError = false;

	/**
	 * Destination for info, help and response output; printDebug and printFatalError write to
	 * System.out and System.err directly, so setOut does not redirect them.
	 */
	private PrintStream out = System.out;

	/**
	 * Created by initHttpClient and released by shutdownHttpClient; runOnSession reuses it across
	 * calls for as long as it is non-null.
	 */
	private DefaultHttpClient httpClient;
	/**
	 * Holds the cookie store that authorize installs; every request in this class is executed with
	 * this context, so the auth cookie goes with each call.
	 */
	private BasicHttpContext context;

	/** Perimeter of the device used for sync */
	private DevicePerimeter devicePerimeter;

	/** QConn connection used for sync */
	private QConnSocket qconn;

	/**
	 * Maps each failure type to a message and an exit code. Every printFatalError call ends the
	 * process, so inside a catch block only the first branch that matches takes effect.
	 */
	public static void main(String[] args) {
		try {
			Deploy deploy = new Deploy();
			deploy.run(args);
		} catch (IllegalArgumentException e) {
			printFatalError(e);
		} catch (MalformedURLException e) {
			printFatalError(e);
		} catch (IOException e) {
			// HttpHostConnectException and ConnectTimeoutException get the first connect message
			// and other SocketExceptions the second; any remaining IOException prints its own
			// message. Each branch exits, so a later check runs only when the earlier ones did not
			// match.
			if (e instanceof HttpHostConnectException
					|| e instanceof ConnectTimeoutException) {
				if (verbose) {
					e.printStackTrace();
				}
				printFatalError(Messages.getString("Deploy.CannotConnect",
						e.getLocalizedMessage()));
			}
			if (e instanceof SocketException) {
				if (verbose) {
					e.printStackTrace();
				}
				printFatalError(Messages.getString("Deploy.CannotConnect2",
						e.getLocalizedMessage()));
			}
			printFatalError(e);
		} catch (NoSuchAlgorithmException e) {
			printFatalError(e);
		} catch (SecurityException e) {
			// Rethrown instead of reported, so it leaves main and gets the JVM's default handling.
			throw e;
		} catch (RuntimeException e) {
			// Unlike the checked cases, runtime failures print their stack trace even without
			// verbose.
			e.printStackTrace();
			printFatalError(e);
		} catch (DeployException e) {
			// Exits with code 2 without printing anything; when the exception comes from
			// printResponse, the device's error line has already been echoed to out.
			System.exit(DEPLOY_EXCEPTION_EXIT_CODE);
		} catch (LoginAuthException e) {
			// Worked case: a denial that reports 0 retries remaining exits with 4, while
			// testConnection's fixed (1, 4) failure has 4 remaining and exits with 3.
			printFatalError(
					e,
					e.getRemaining() == 0 ? AUTHENTICATION_FAILED_ATTEMPTS_EXCEEDED_EXIT_CODE
							: AUTHENTICATION_FAILED_TRY_AGAIN_EXIT_CODE);
		} catch (LoginException e) {
			printFatalError(e);
		} catch (Throwable e) {
			e.printStackTrace();
			printFatalError(e);
		}
	}

	/**
	 * Create a default Deploy object with default settings
	 */
	public Deploy() {
		// Sets every option field to its default, including port 443 and the default user value,
		// so a new object is ready for parseCommandLineOptions.
		cleanInputVars();
	}

	/**
	 * Run the deploy tool. This will require <code>arguments</code> that have
	 * <code>Deploy</code> understandable arg parameters. Use
	 * <code>Deploy.printHelp()</code> to see what these arguments are. This
	 * method is useful for command line or scripts which can use process
	 * management.
	 */
	public void run(String... arguments) throws NoSuchAlgorithmException,
			IOException, IllegalStateException, SAXException,
			ParserConfigurationException, LoginException, DeployException {
		// Empty arguments print help and leave command null, and -version and -devices return
		// before a command is set, so the null check below ends the run quietly in those cases.
		parseCommandLineOptions(arguments);
		if (gui) {
			// Hands the parsed bar, device and password to the GUI and skips all HTTP work; the
			// port is added as host:port only when it differs from 443.
			Gui.run(barFile != null ? barFile.toString() : null, deviceIP != null
					&& devicePort != HTTPS_PORT ? deviceIP + ":" + devicePort : deviceIP,
					password);
			return;
		}
		if (command == null) {
			return;
		}
		try {
			// initHttpClient must come before authorize because authorize stores its cookie store
			// in the context created there.
			initHttpClient();
			if (Command.TEST.equals(command)) {
				// TEST uses no cookie file and keeps a null password, so without -password
				// authorize sends nothing and testConnection alone decides the result.
				authorize(false);
				testConnection(httpClient, context);
			} else {
				// Other commands always get a non-null password, so authorize tries a password
				// login whenever no saved cookie works, and the cookie file is keyed by that
				// password.
				if (password == null) {
					password = "";
				}
				authorize(true);
				doCommand();
			}
		} finally {
			// Runs even when authorization or the command fails, so a one-shot run always shuts
			// down its connection manager.
			shutdownHttpClient();
		}
	}

	/**
	 * Run command on an existing Deploy object. The object retains the
	 * connection session state. Useful if you need to run commands against the
	 * same remote connection over a period of time. <code>arguments</code> that
	 * have <code>Deploy</code> understandable arg parameters. Use
	 * <code>Deploy.printHelp()</code> to see what these arguments are.
	 */
	public synchronized void runOnSession(String... arguments)
			throws NoSuchAlgorithmException, IOException, IllegalStateException,
			SAXException, ParserConfigurationException, LoginException,
			DeployException {
		// Resets every option field but not the HTTP client or context, so the login from an
		// earlier call carries over.
		parseCommandLineOptions(arguments);
		if (command == null) {
			return;
		}
		// Only the first call on a session, or the first after shutdownHttpClient, creates a
		// client and logs in; later calls go straight to the command with the cookies already in
		// the context.
		if (httpClient == null) {
			initHttpClient();
			if (Command.TEST.equals(command)) {
				authorize(false);
			} else {
				if (password == null) {
					password = "";
				}
				authorize(true);
			}
		}
		if (Command.TEST.equals(command)) {
			testConnection(httpClient, context);
		} else {
			doCommand();
		}
	}

	/**
	 * Shuts down the connection manager and drops the client; the context keeps its cookie store
	 * until the next initHttpClient replaces it.
	 */
	public synchronized void shutdownHttpClient() {
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown(); // close all
															// connections
			httpClient = null;
		}
	}

	/**
	 * Always builds a fresh client and a fresh context, so cookies held in the old context are
	 * discarded.
	 */
	public synchronized void initHttpClient() {
		// shutdown if we already have a client
		if (httpClient != null) {
			shutdownHttpClient();
		}

		httpClient = new DefaultHttpClient();

		// initialize client
		initHttpClient(httpClient);

		// initialize context
		context = new BasicHttpContext();

		printDebug("Initialized http client"); //$NON-NLS-1$
	}

	/**
	 * Tries a saved cookie first, then the password, and records the outcome in the cookie file.
	 * With useCookie the AuthCookieFile is keyed by device and password. Each password attempt
	 * first marks the file pending, and the finally block always calls validateAuthCookie, whether
	 * the login succeeded or threw. suppressAuthError is set only for the cookie attempt and stays
	 * set after a successful cookie login, so printResponse can replace an authentication failure
	 * with the stale-session notice.
	 */
	public synchronized void authorize(final boolean useCookie)
			throws NoSuchAlgorithmException, ClientProtocolException,
			IllegalStateException, IOException, SAXException,
			ParserConfigurationException, LoginException {
		suppressAuthError = false;
		// create a new cookie store
		BasicCookieStore cookieStore = new BasicCookieStore();
		// A new store on every call means cookies from an earlier login are reused only when the
		// cookie file supplies them.
		context.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

		// initialize cookie file if we need it
		Cookie savedCookie = null;
		if (useCookie) {
			// attempt to load cookie from previous connections if we have a
			// file
			cookieFile = new AuthCookieFile(deviceIP, password);
			cookieFile.setUseMemoryStore(useMemoryCookieStore);
			savedCookie = cookieFile.getAuthCookie();
		} else {
			cookieFile = null;
		}

		try {
			// attempt to authorize
			if (savedCookie != null) {
				// add cookie to the store
				cookieStore.addCookie(savedCookie);
				// attempt to login with cookie
				try {
					suppressAuthError = true;
					printDebug("Attempting to authorize with cookie"); //$NON-NLS-1$
					doLogin(httpClient, context);
					return;
				} catch (LoginException e) {
					// failed with cookie
					if (password == null) {
						// no password to try with, just return
						return;
					} else {
						suppressAuthError = false;
						// retry with password
						if (cookieFile != null) {
							cookieFile.setPending();
						}
						printDebug("Attempting to authorize with password"); //$NON-NLS-1$
						doLogin(httpClient, context);
						return;
					}
				}
			}

			// no cookie, attempt to login with password (if we have it)
			if (cookieFile != null) {
				cookieFile.setPending();
			}
			// A null password with no saved cookie leaves authorize without sending any request.
			if (password != null) {
				printDebug("Attempting to authorize with password"); //$NON-NLS-1$
				doLogin(httpClient, context);
				return;
			}
		} finally {
			if (cookieFile != null) {
				cookieFile.validateAuthCookie();
			}
		}
	}

	/**
	 * Confirms that a login response carried the auth cookie and persists that cookie. A response
	 * with no Set-Cookie header at all counts as a wrong password. If the client's cookie handling
	 * already stored the cookie, it is saved to the cookie file as is; otherwise the header is
	 * parsed again here.
	 */
	private void checkLoginCookie(final HttpRequest request,
			final HttpResponse response, final HttpContext context)
			throws LoginException {
		// check for the cookie, if missing authorization was unsuccessful
		Header cookieHeader = response.getFirstHeader("Set-Cookie"); //$NON-NLS-1$
		if (cookieHeader == null) {
			throw new LoginException(Messages.getString("Deploy.InvalidPassword")); //$NON-NLS-1$
		}
		CookieStore store = (CookieStore) context
				.getAttribute(ClientContext.COOKIE_STORE);
		Cookie cookie = null;

		// Try to find the cookie
		for (Cookie c : store.getCookies()) {
			if (AUTH_COOKIE.equals(c.getName())) {
				cookie = c;
				break;
			}
		}

		if (cookie != null) {
			// cookie found, store it
			if (cookieFile != null) {
				cookieFile.storeAuthCookie(cookie);
			}
			return;
		}

		// the cookie was not accepted into the store, parse the Set-Cookie
		// header manually using the request url as the cookie origin
		URI requestUri = URI.create(request.getRequestLine().getUri());
		CookieOrigin origin = new CookieOrigin(requestUri.getHost(),
				requestUri.getPort() == -1 ? 80 : requestUri.getPort(), "/", //$NON-NLS-1$
				false);
		try {
			List<Cookie> cookies = new BestMatchSpec().parse(cookieHeader,
					origin);
			for (Cookie c : cookies) {
				if (!AUTH_COOKIE.equals(c.getName())
						|| !(c instanceof BasicClientCookie)) {
					continue;
				}
				// clear the expiration date of the parsed cookie
				((BasicClientCookie) c).setExpiryDate(null);
				store.addCookie(c);
				if (cookieFile != null) {
					cookieFile.storeAuthCookie(c);
				}
				return;
			}
		} catch (MalformedCookieException e) {
			// fall through to the LoginException below
		}

		// Reached when the header held no usable auth cookie or could not be parsed.
		throw new LoginException(Messages.getString("Deploy.ClockOutOfSync")); //$NON-NLS-1$
	}

	/**
	 * Sends the login GET and succeeds only if the device replies Success. Any other status throws
	 * LoginAuthException(1, 4), whose message reports 1 failed attempt out of 5 because the
	 * constructor adds remaining to failed.
	 */
	private void testConnection(HttpClient httpClient, HttpContext context)
			throws ClientProtocolException, IOException, IllegalStateException,
			LoginException {
		URL url = new URL("https", deviceIP, devicePort, "/cgi-bin/login.cgi?request_version=1");
		HttpGet loginGet = new HttpGet(url.toExternalForm());
		if (loginGet.getURI().getHost() == null) {
			throw new IllegalArgumentException(Messages.getString(
					"Deploy.InvalidDevice", deviceIP)); //$NON-NLS-1$
		}
		HttpResponse httpResponse = httpClient.execute(loginGet, context);
		Document xml;
		if (httpResponse.getEntity() == null) {
			// no response
			throw new LoginSystemException();
		}

		try {
			InputStream in = httpResponse.getEntity().getContent();
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// The same two entity features are switched off before each of the three XML parses in
			// this class.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xml = factory.newDocumentBuilder().parse(in);
		} catch (Exception e) {
			// Any parse or I/O failure is reported as a system error with no detail.
			throw new LoginSystemException();
		}

		// consume content to allow connection to be reused
		httpResponse.getEntity().consumeContent();

		String status = getNodeValue(xml, E_STATUS);
		if (status == null) {
			// bad response
			throw new LoginSystemException();
		}
		// getKey translates the Success constant when the reply uses the older root element, so
		// both layouts compare correctly; the comparison ignores case.
		if (getKey(xml, STATUS_SUCCESS).equalsIgnoreCase(status)) {
			// all is well
			return;
		}

		// this is an auth failure, but we know nothing about failed/remaining
		// login attempts...
		throw new LoginAuthException(1, 4);
	}

	/**
	 * Starts a login with a GET that asks the device for its scheme, then branches on the reported
	 * status. Denied throws LoginAuthException with the device's counters. Error, and an algorithm
	 * of 0, both fall back to doOldLogin. Any other algorithm hashes the password with the
	 * returned salt, iteration count and challenge and continues in doV2Login. Success goes to
	 * checkLoginCookie. A status that matches none of these returns without error.
	 */
	private void doLogin(HttpClient httpClient, HttpContext context)
			throws NoSuchAlgorithmException, ClientProtocolException,
			IOException, IllegalStateException, SAXException,
			ParserConfigurationException, LoginException {
		printDebug("Logging in..."); //$NON-NLS-1$
		URL url = new URL("https", deviceIP, devicePort, "/cgi-bin/login.cgi?request_version=1");
		HttpGet loginGet = new HttpGet(url.toExternalForm());
		if (loginGet.getURI().getHost() == null) {
			throw new IllegalArgumentException(Messages.getString(
					"Deploy.InvalidDevice", deviceIP)); //$NON-NLS-1$
		}
		HttpResponse httpResponse = httpClient.execute(loginGet, context);
		if (httpResponse.getEntity() == null) {
			// no response
			throw new LoginSystemException("Did not get response");
		}
		printDebug("Parsing response..."); //$NON-NLS-1$
		Document xml = null;
		try {
			InputStream in = httpResponse.getEntity().getContent();
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xml = factory.newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new LoginSystemException("No content or invalid xml: " + xml); //$NON-NLS-1$
		}

		// consume content to allow connection to be reused
		httpResponse.getEntity().consumeContent();

		printDebug("Reading status..."); //$NON-NLS-1$
		String status = getNodeValue(xml, E_STATUS);
		if (status == null) {
			throw new LoginSystemException("Cannot determine status of response"); //$NON-NLS-1$
		}

		if (getKey(xml, STATUS_DENIED).equalsIgnoreCase(status)) {
			printDebug("Status: Denied"); //$NON-NLS-1$
			// A Denied reply missing either counter makes parseInt throw NumberFormatException,
			// which leaves this method as a runtime exception and not a LoginException.
			int remaining = Integer.parseInt(getNodeValue(xml,
					E_RETRIESREMAINING));
			int failedAttempts = Integer.parseInt(getNodeValue(xml,
					E_FAILEDATTEMPTS));
			throw new LoginAuthException(failedAttempts, remaining);
		} else if (getKey(xml, STATUS_SYSERR).equalsIgnoreCase(status)) {
			printDebug("Status: Sys error"); //$NON-NLS-1$
			doOldLogin(httpClient, context);
		} else if (getKey(xml, STATUS_PWCHALLENGE).equalsIgnoreCase(status)) {
			String challenge = getNodeValue(xml, E_CHALLENGE);
			// Algorithm and ICount must be present and numeric; the challenge and salt strings go
			// to PwCrypto unchanged.
			int algorithm = Integer.parseInt(getNodeValue(xml, E_ALGORITHM));
			String salt = getNodeValue(xml, E_SALT);
			int icount = Integer.parseInt(getNodeValue(xml, E_ICOUNT));
			printDebug("Status: Challenge"); //$NON-NLS-1$
			if (algorithm == 0) {
				doOldLogin(httpClient, context);
			} else {
				String challengeData = PwCrypto.hashAndEncode(password,
						algorithm, salt, icount, challenge);
				doV2Login(httpClient, context, challengeData);
			}
		} else if (getKey(xml, STATUS_SUCCESS).equalsIgnoreCase(status)) {
			printDebug("Status: Success"); //$NON-NLS-1$
			checkLoginCookie(loginGet, httpResponse, context);
		}
	}

	/**
	 * Sends the hashed challenge answer in the query string and reads the verdict. A missing
	 * status or Error becomes LoginSystemException, Denied becomes LoginAuthException with the
	 * device's counters, and Success requires the auth cookie via checkLoginCookie.
	 */
	private void doV2Login(HttpClient httpClient, HttpContext context,
			String challengeData) throws IOException, IllegalStateException,
			SAXException, ParserConfigurationException, LoginException {
		URL url = new URL(
				"https", deviceIP, devicePort, "/cgi-bin/login.cgi?challenge_data=" + challengeData + "&request_version=1");
		HttpGet loginGet = new HttpGet(url.toExternalForm());
		HttpResponse httpResponse = httpClient.execute(loginGet, context);
		if (httpResponse.getEntity() == null) {
			// no response
			throw new LoginSystemException("No response"); //$NON-NLS-1$
		}

		Document xml = null;
		try {
			InputStream in = httpResponse.getEntity().getContent();
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xml = factory.newDocumentBuilder().parse(in);
		} catch (Exception e) {
			if (verbose) {
				e.printStackTrace();
			}
			throw new LoginSystemException("No content of invalid xml: " + xml); //$NON-NLS-1$
		}

		String status = getNodeValue(xml, E_STATUS);
		if (status == null
				|| getKey(xml, STATUS_SYSERR).equalsIgnoreCase(status)) {
			throw new LoginSystemException("Status error: " + status); //$NON-NLS-1$
		} else if (getKey(xml, STATUS_DENIED).equalsIgnoreCase(status)) {
			int remaining = Integer.parseInt(getNodeValue(xml,
					E_RETRIESREMAINING));
			int failedAttempts = Integer.parseInt(getNodeValue(xml,
					E_FAILEDATTEMPTS));
			throw new LoginAuthException(failedAttempts, remaining);
		} else if (getKey(xml, STATUS_SUCCESS).equalsIgnoreCase(status)) {
			checkLoginCookie(loginGet, httpResponse, context);
		}
	}

	/**
	 * Legacy login: posts the user and password as multipart fields and accepts the login only if
	 * checkLoginCookie finds the auth cookie in the reply; the user value comes from -user or the
	 * default set in cleanInputVars.
	 */
	@Deprecated
	private void doOldLogin(HttpClient httpClient, HttpContext context)
			throws IOException, LoginException {
		URL url = new URL("https", deviceIP, devicePort, "/cgi-bin/login.cgi");
		HttpPost loginPost = new HttpPost(url.toExternalForm());
		// Turns off Expect: 100-continue, so the body goes out with the request headers instead of
		// waiting for an interim reply.
		loginPost.getParams().setBooleanParameter(
				CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		MultipartEntity loginEntity = new MultipartEntity();
		loginEntity.addPart("user", new StringBody(user)); //$NON-NLS-1$
		loginEntity.addPart("passwd", new StringBody(password)); //$NON-NLS-1$
		loginPost.setEntity(loginEntity);
		HttpResponse httpResponse = httpClient.execute(loginPost, context);
		if (httpResponse.getEntity() != null) {
			// consume content to allow connection to be reused
			httpResponse.getEntity().consumeContent();
		}
		checkLoginCookie(loginPost, httpResponse, context);
	}

	/**
	 * Returns the text of the first child of the first element with the layout's name, or null
	 * when that element is absent or has no child node.
	 */
	private static String getNodeValue(Document doc, String key) {
		key = Deploy.getKey(doc, key);
		NodeList nl = doc.getElementsByTagName(key);
		if (nl.getLength() > 0) {
			Node child = nl.item(0).getFirstChild();
			return child != null ? child.getNodeValue() : null;
		}
		return null;
	}

	/**
	 * Picks the spelling for the reply's layout by checking the document's first child against
	 * ROOT_v0; there, a key missing from rootv0 maps to null.
	 */
	private static String getKey(Document doc, String key) {
		if (ROOT_v0.equals(doc.getFirstChild().getNodeName())) {
			return rootv0.get(key);
		}
		return key;
	}

	/**
	 * Chooses between a file sync, a mini bar upload and a full upload for INSTALL and
	 * INSTALL_AND_LAUNCH, and sends other commands straight through. The sync check runs only
	 * without -noSync and needs a sync-compatible bar and a qconn socket; canSync then means the
	 * app directory already exists, so only changed files need sending. Any exception in the check
	 * disables both sync and the mapping-file route. The finally block closes the qconn socket
	 * after every nested doCommand that may use it.
	 */
	private void doCommand() throws ClientProtocolException, IOException,
			IllegalStateException, DeployException {
		try {
			boolean canSync = false;

			/* Decide whether we should attempt to perform a sync level deploy */
			boolean canUseMappingFile = ((mappingFile != null) && !forceFullInstall);
			try {
				if (((!forceFullInstall) && ((command == Command.INSTALL) || (command == Command.INSTALL_AND_LAUNCH)))) {
					if (isBarSyncCompatible()) {
						attemptQconnConnection();
						if (qconn != null) {
							// initialize target service file
							TargetServiceFile fileService = new TargetServiceFile(qconn);
							try {
								// Determine whether app is installed
								devicePerimeter = Deploy.getDevicePerimeter(fileService);
								canSync = isAppAlreadyInstalled(bar.getManifest(), fileService, devicePerimeter);
							} finally {
								fileService.dispose();
							}
							// Generate the miniBar in-case sync requires it
							if (canUseMappingFile && !canSync) {
								miniBarFile = new MiniBARGenerator(bar).generate();
								canUseMappingFile = (miniBarFile != null);
							}
						} else {
							canUseMappingFile = false;
						}
					} else {
						canUseMappingFile = false;
					}
				}
			} catch (Exception e) {
				printInfo("Attempt to use sync failed: " + e.getMessage());
				canSync = false;
				canUseMappingFile = false;
			}

			// Worked case: INSTALL with the app already present and a successful sync prints
			// result::success and sends no installer request; a failed sync falls through to an
			// ordinary upload.
			if (command == Command.INSTALL && canSync) {
				/* Perform the sync install */
				boolean synced = performSync();
				if (synced) {
					/* Do not continue */
					out.println("result::success");
				} else {
					doCommand(command, !canUseMappingFile);
				}
			} else if (command == Command.INSTALL_AND_LAUNCH && canSync) {
				/* Perform the sync install */
				boolean synced = performSync();
				// A successful sync replaces the install request, so only LAUNCH is sent, and
				// LAUNCH uploads no file.
				if (synced) {
					// Must have installed with sync, now do the actual launch
					doCommand(Command.LAUNCH, false);
				} else {
					doCommand(command, !canUseMappingFile);
				}
			} else {
				doCommand(command, !canUseMappingFile);
			}
		} finally {
			if (qconn != null) {
				/* Cleanup the qconn connection */
				qconn.close();
				qconn = null;
			}
		}

	}

	/**
	 * Allows mini bars only while a qconn socket is open and -noSync is absent, because the mini
	 * bar route needs a sync afterwards.
	 */
	private void doCommand(Command command, final boolean mustGenerateFullBar)
			throws IOException, MalformedURLException,
			ClientProtocolException, DeployException, IllegalArgumentException {
		doCommand(command, mustGenerateFullBar, qconn != null && !forceFullInstall);
	}

	/**
	 * Sends one installer request and handles the mini bar follow-up. For upload commands it picks
	 * the file: a mini bar when allowed and generated, otherwise the bar file, rebuilt first from
	 * the mapping file if one is still set. If the device rejects a mini bar install, it is
	 * retried once with a full bar; if it accepts it, a sync follows, and a failed sync triggers a
	 * full install. Every retry passes miniBarAllowed false, so the recursion stops after one more
	 * request.
	 */
	private void doCommand(Command command, final boolean mustUseFullBar,
			boolean miniBarAllowed) throws IOException, MalformedURLException,
			ClientProtocolException, DeployException, IllegalArgumentException {
		// packageFullBarFile clears mappingFile when done, so the mapping-file branch further down
		// does not package a second time.
		if (mappingFile != null && mustUseFullBar) {
			printInfo("Sync not enabled, packaging full bar required for installation");
			try {
				packageFullBarFile();
			} catch (ParseException e) {
				throw new DeployException(
						"Packaging full bar from mapping file failed, unable to deploy: "
								+ e.getMessage());
			}
		}

		File barToInstall = null;
		boolean installedMiniBar = false;
		boolean requestedLaunch = false;
		if (command.requiresFileUpload()) {
			checkBarFile();

			// prepare the miniBar
			if (miniBarAllowed && (command == Command.INSTALL || command == Command.INSTALL_AND_LAUNCH)) {
				// reuse an already generated miniBar
				if (miniBarFile == null) {
					// no need to regenerate the minibar, this will ensure that
					// a second call to doCommand will reuse the generated
					// minibar
					try {
						miniBarFile = new MiniBARGenerator(bar).generate();
					} catch (Exception e) {
						printInfo(e.getMessage());
					}
				}
			}else{
				miniBarFile = null;
			}

			if (miniBarFile == null) {
				if (mappingFile != null) {
					try {
						/*
						 * Convert local bar file manifest and mapping file
						 * back into a full bar file.
						 */
						packageFullBarFile();
					} catch (ParseException e) {
						throw new DeployException(
								"Packaging full bar from mapping file failed, unable to deploy: "
										+ e.getMessage());
					}
				}
				barToInstall = barFile;
			} else {
				barToInstall = miniBarFile;
				installedMiniBar = true;
				// The mini bar request only installs. The launch is sent after the sync succeeds,
				// and requestedLaunch restores INSTALL_AND_LAUNCH if a full-bar retry is needed.
				if (command == Command.INSTALL_AND_LAUNCH) {
					command = Command.INSTALL;
					requestedLaunch = true;
				}
			}
		}

		printDebug("Running command " + command.toString());

		MultipartEntity entity = new MultipartEntity();
		addParts(entity, command, barToInstall);

		URL url = new URL("https", deviceIP, devicePort, "/cgi-bin/appInstaller.cgi");

		HttpPost httpPost = new HttpPost(url.toExternalForm());
		httpPost.getParams().setBooleanParameter(
				CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		httpPost.setEntity(entity);
		printInfo(Messages.getString("Deploy.SendingRequest", command)); //$NON-NLS-1$
		// printResponse reads the whole reply and also closes the content stream.
		HttpResponse httpResponse = httpClient.execute(httpPost, context);

		try {
			printResponse(httpResponse.getEntity().getContent());
		} catch (DeployException e) {
			/* Check whether we should attempt to fall back to a full bar */
			if (installedMiniBar) {
				out.println(MessageFormat.format(
						Messages.getString("Deploy.Info"),
						Messages.getString("Deploy.MiniBarInstallFailed")));
				// Retries the originally requested command with a full bar and mini bars disabled;
				// the retry's own result or exception becomes the outcome.
				doCommand(requestedLaunch ? Command.INSTALL_AND_LAUNCH : command, true, false);
				return;
			} else {
				throw e;
			}
		}

		// After a mini bar is installed, the remaining files reach the device only through the
		// sync.
		if (installedMiniBar) {
			/* Do we need to relaunch, do a sync, or just a regular install. */
			boolean synced = performSync();
			if (synced) {
				if (requestedLaunch) {
					doCommand(Command.LAUNCH, false, false);
				}
			} else {
				if (requestedLaunch) {
					command = Command.INSTALL_AND_LAUNCH;
				}
				doCommand(command, true, false);
			}
		}
	}

	/**
	 * Loads bar from barFile, with the asset map when a mapping file is set. Returns true only
	 * when the manifest enables Application-Development-Mode and no Entry-Point section declares
	 * the entry-point type checked below. Any exception, including a missing or unreadable bar, is
	 * logged in verbose mode and yields false.
	 */
	private boolean isBarSyncCompatible() {
		boolean isDevModeBar = false;
		boolean isAndroid = false;
		try {
			if (mappingFile != null) {
				Map<String, File> assetMap = new AssetMapParser().parse(mappingFile);
				bar = BarLibrary.createBarFromArchive(barFile,assetMap);
			} else {
				bar = BarLibrary.createBarFromArchive(barFile);
			}
			IManifest manifest = bar.getManifest();
			IAttribute devModeAttr = manifest.getAttribute("Application-Development-Mode"); //$NON-NLS-1$
			if ((devModeAttr != null) && "true".equalsIgnoreCase(devModeAttr.getValue())) { //$NON-NLS-1$
				isDevModeBar = true;
				for (ISection section : manifest.getSections("Entry-Point")) {
					IAttribute entryTypeAttr = section.getAttribute("Entry-Point-Type");
					if ((entryTypeAttr != null) && "Qnx/Android".equalsIgnoreCase(entryTypeAttr.getValue())) {
						isAndroid = true;
					}
				}
				if (isAndroid) {
					printInfo("Entry-Point-Type is Qnx/Android, sync disabled");
				}
			} else {
				printInfo("Application-Development-Mode is false, sync disabled");
			}
		} catch (Exception e) {
			printDebug("Testing whether bar is sync compatible failed: "
					+ e.getMessage());
		}
		return isDevModeBar && !isAndroid;
	}

	/**
	 * Opens a qconn socket to the device IP, or leaves qconn null when the connection is refused;
	 * other I/O errors propagate to doCommand, whose catch disables sync.
	 */
	private void attemptQconnConnection() throws IOException {
        QConnDescriptor qconnDescriptor = new QConnDescriptor(deviceIP, deviceIP, -1, false);
        try {
            qconn = new QConnSocket(qconnDescriptor);
            printInfo("Obtained qconn connection");
        } catch (ConnectException e) {
    		qconn = null;
            printInfo("Failed to obtain QConn connection, sync disabled");
        }
    }

	/**
	 * Runs SyncService over bar and the open qconn for the detected perimeter, reporting progress
	 * to out. Any exception counts as an unsuccessful sync, and the elapsed milliseconds are
	 * printed only on success.
	 */
	private boolean performSync() {
		long startTime = System.currentTimeMillis();
		SyncService sync = new SyncService(bar, qconn);
		sync.setDevicePerimeter(devicePerimeter);

		boolean wasAbleToSync = false;
		try {
			wasAbleToSync = sync.run(new ConsoleProgressMonitor(out, verbose));
		} catch (Exception e) {
			printInfo("File sync failed: " + e.getMessage());
		}
		if (wasAbleToSync) {
			printInfo("File sync complete in "
					+ (System.currentTimeMillis() - startTime) + "ms");
		}
		return wasAbleToSync;
	}

	/**
	 * Reads the device's navigator state file over qconn line by line and returns WORK as soon as
	 * a line equals view::work exactly; otherwise, including for an empty file, the result is
	 * PERSONAL. The finally block closes the stream, but an open failure throws before any stream
	 * exists.
	 */
	private static DevicePerimeter getDevicePerimeter(final TargetServiceFile fileService)
				throws IOException, DeployException {
		DevicePerimeter perimeter = DevicePerimeter.PERSONAL;
		TargetFileInputStream navStateStream = null;
		try {
			final String filePath = "/pps/services/navigator/state";
			TargetServiceFile.TargetFileDescriptor navStateFd = fileService.open(filePath, TargetServiceFile.MODE_READ);
			navStateStream = new TargetFileInputStream(navStateFd);

			String line = null;
			final Scanner scanner = new Scanner(navStateStream, "UTF-8").useDelimiter("\n");
			while (scanner.hasNext()) {
				line = scanner.next();
				if (line.equals("view::work")) {
					perimeter = DevicePerimeter.WORK;
					break;
				}
			}
		} finally {
			if (navStateStream != null) {
				navStateStream.close();
			}
		}
		return perimeter;
	}

	/**
	 * Reports whether the app's base directory already exists on the device by running stat on the
	 * path from calculateAppBaseDevicePath. Null arguments are rejected, and an IOException from
	 * stat counts as not installed.
	 */
	private static boolean isAppAlreadyInstalled(final IManifest manifest, final TargetServiceFile fileService,
			final DevicePerimeter devicePerimeter) {
		if (manifest == null) {
			throw new IllegalArgumentException("manifest cannot be null");
		}
		if (fileService == null) {
			throw new IllegalArgumentException("fileService cannot be null");
		}
		if (devicePerimeter == null) {
			throw new IllegalArgumentException("devicePerimeter cannot be null");
		}

		boolean appAlreadyInstalled = false;

        int mode = 0;
        final String appBasePath = calculateAppBaseDevicePath(manifest, devicePerimeter);
        try {
            final TargetServiceFile.TargetStat ts = fileService.stat(appBasePath);
            // Keeps only the file-type bits of the mode, so permission bits do not affect the
            // comparison.
            mode = ts.mode & 0xF000;
            // the application base path is a directory
            if (0x4000 == mode) {
            	appAlreadyInstalled = true;
    		}
        } catch (IOException e) {
        	// This is expected if app isn't already installed
        }

        if (appAlreadyInstalled) {
        	printDebug("Application already installed, performing incremental upload");
        } else {
        	printDebug("Application is not installed, performing full upload");
        }

        return appAlreadyInstalled;
	}

	/**
	 * Rebuilds a complete bar from the manifest-only bar plus the mapped host files, makes it the
	 * new barFile and bar, and clears mappingFile, so repeated calls do nothing. Entries are
	 * copied by name into fresh ZipEntry objects, so sizes and compression are recomputed. A
	 * mapped path that repeats a name already in the archive makes ZipOutputStream throw a
	 * ZipException. The temporary file prefix comes from the bar's name, and createTempFile
	 * rejects prefixes shorter than three characters.
	 */
	private void packageFullBarFile() throws IOException,
			IllegalArgumentException, ParseException {
		if (mappingFile != null) {
			File fullBarFile = File.createTempFile(barFile.getName(), null);
			fullBarFile.delete(); // need to delete the empty temp file
			fullBarFile.deleteOnExit();

			ZipInputStream manifestBarStream = new ZipInputStream(
					new FileInputStream(barFile));
			ZipOutputStream fullBarStream = new ZipOutputStream(
					new FileOutputStream(fullBarFile));

			byte buffer[] = new byte[0x10000];

			for (ZipEntry entry = manifestBarStream.getNextEntry(); entry != null; entry = manifestBarStream
					.getNextEntry()) {
				fullBarStream.putNextEntry(new ZipEntry(entry.getName()));
				int bytesRead = 0;
				// ZipInputStream.read returns -1 at the end of the current entry, so this loop
				// copies exactly one entry.
				while ((bytesRead = manifestBarStream.read(buffer)) > 0) {
					fullBarStream.write(buffer, 0, bytesRead);
				}
				fullBarStream.closeEntry();
			}

			manifestBarStream.close();
			manifestBarStream = null;

			Map<String, File> assetMap = new AssetMapParser()
					.parse(mappingFile);
			for (Map.Entry<String, File> assetEntry : assetMap.entrySet()) {
				File hostFile = assetEntry.getValue();
				FileInputStream hostFileInputStream = new FileInputStream(
						hostFile);
				String zipPath = assetEntry.getKey();
				fullBarStream.putNextEntry(new ZipEntry(zipPath));

				int bytesRead = 0;
				while ((bytesRead = hostFileInputStream.read(buffer)) > 0) {
					fullBarStream.write(buffer, 0, bytesRead);
				}
				fullBarStream.closeEntry();
				hostFileInputStream.close();
			}

			fullBarStream.close();
			fullBarStream = null;

			// From here on every upload and the parsed bar refer to the temporary full bar, which
			// is deleted when the JVM exits.
			barFile = fullBarFile;

			bar = BarLibrary.createBarFromArchive(barFile);

			mappingFile = null;
		}
	}

	/**
	 * Builds the app directory path from the manifest as '/', the perimeter folder, '/',
	 * Package-Name, '.', Package-Id with each '-' turned into '.', the perimeter postfix and a
	 * final '/'. For name demo and id ab-cd the middle part becomes demo.ab.cd. A manifest without
	 * Package-Id makes the replace call throw NullPointerException.
	 */
	public static String calculateAppBaseDevicePath(
			final IManifest hostManifest, final DevicePerimeter devicePerimeter) {
		final String packageName = hostManifest
				.getAttributeValue("Package-Name");
		final String packageId = hostManifest.getAttributeValue("Package-Id");
		return '/' + devicePerimeter.getAppFolder() + '/' + packageName + '.'
				+ packageId.replace('-', '.') + devicePerimeter.getAppNamePostfix() + '/';
	}

	/**
	 * Always printed to out with the Info template; printDebug prints the same template only in
	 * verbose mode.
	 */
	public void printInfo(String message) {
		out.println(Messages.getString("Deploy.Info", message));
	}
	
	/**
	 * Static so that the static helpers can log; it checks the shared verbose flag and writes to
	 * System.out, not to out.
	 */
	public static void printDebug(String message) {
		if (Deploy.verbose) {
			System.out.println(Messages.getString("Deploy.Info", message));
		}
	}

	/**
	 * Add entity parts to MultipartEntity this is protected so classes
	 * extending Deploy can modify the http POST
	 */
	protected void addParts(MultipartEntity entity, Command command,
			File barToInstall) throws IOException {
		// command
		entity.addPart("command", new StringBody(command.getHttpCommand()));

		// debug
		if (debugHost != null) {
			// The debug host, dev mode and native debug settings become parts whose value is the
			// ON constant, whatever the command.
			entity.addPart("debug_mode", new StringBody(ON));
			entity.addPart("debug_host", new StringBody(debugHost));
		}

        // developer mode
        if (devMode) {
        	entity.addPart("dev_mode", new StringBody(ON));
        }

        // debug-native for native application
        if (debugNative) {
	        entity.addPart("debug_native", new StringBody(ON));
        }

        // file
		if (command.requiresFileUpload()) {
			// Reached for INSTALL, INSTALL_AND_LAUNCH, INSTALL_DEBUG_TOKEN and PUT_FILE; doCommand
			// leaves barToInstall null for every other command.
			if (barToInstall == null) {
				throw new IllegalArgumentException(
						Messages.getString("Deploy.MissingPackage"));
			}

			FileBody bin = new FileBody(barToInstall, "application/zip");
			entity.addPart("file", bin);
		}

		if (command.requiresPackageId()) {
			// Commands flagged requiresPackageId need both id and name; UNINSTALL and VERIFY below
			// need only the id and send the name when it is known.
			verifyPackageId();
			verifyPackageName();

			entity.addPart("package_id", new StringBody(packageId));
			entity.addPart("package_name", new StringBody(packageName));
		} else if (command == Command.UNINSTALL || command == Command.VERIFY) {
			verifyPackageId();
			entity.addPart("package_id", new StringBody(packageId));
			if (packageName != null) {
				entity.addPart("package_name", new StringBody(packageName));
			}
		}

		// asset_path
		if (command == Command.GET_FILE || command == Command.PUT_FILE) {
			// assetPath is set only by -getFile, -putFile and -exitCode, which select exactly
			// these two commands.
			entity.addPart("asset_path", new StringBody(assetPath));
		}

	}

	/**
	 * Falls back to the bar manifest when -package-id was not given, and throws
	 * IllegalArgumentException when neither source yields an id.
	 */
	protected void verifyPackageId() throws IOException {
		if (packageId == null && barFile != null) {
			readPackage();
		}
		if (packageId == null) {
			throw new IllegalArgumentException(
					Messages.getString("Deploy.MissingPackageId"));
		}
	}

	protected void verifyPackageName() throws IOException {
		if (packageName == null && barFile != null) {
			readPackage();
		}
		if (packageName == null) {
			throw new IllegalArgumentException(
					Messages.getString("Deploy.MissingPackageName"));
		}
	}

	/**
	 * Scans the archive for META-INF/MANIFEST.MF, reads the whole entry and sets packageId and
	 * packageName from it, each null when its attribute is absent. Both fields are overwritten
	 * together, so an id given on the command line is replaced when only the name was missing. If
	 * the archive has no manifest entry, nothing changes. Close errors are ignored.
	 */
	protected void readPackage() throws IOException {
		ZipInputStream zip = new ZipInputStream(new FileInputStream(barFile));
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}
				String name = entry.getName();
				if (name.equals("META-INF/MANIFEST.MF")) {
					ByteArrayOutputStream manifestBytes = new ByteArrayOutputStream();
					byte[] buf = new byte[1024 * 4];
					int n;
					while ((n = zip.read(buf, 0, buf.length)) >= 0) {
						manifestBytes.write(buf, 0, n);
					}
					// toString decodes the bytes with the platform default charset.
					String manifest = manifestBytes.toString();
					packageId = getManifestAttr("Package-Id", manifest); //$NON-NLS-1$
					packageName = getManifestAttr("Package-Name", manifest); //$NON-NLS-1$
					return;
				}
				zip.closeEntry();
			}
		} finally {
			try {
				zip.close();
			} catch (IOException ex) {
			}
		}
	}

	private String getManifestAttr(String attribute, String manifest) {
		// The first match wins; '.' does not match line terminators, so the captured value runs to
		// the end of its line without the CR of a CRLF ending.
		Pattern pattern = Pattern.compile(attribute + ": (.*)"); //$NON-NLS-1$
		Matcher matcher = pattern.matcher(manifest);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}

	/**
	 * Echoes the installer's text reply line by line to out and the progress callback, and after
	 * closing the stream throws the first error line as a DeployException. Bytes are buffered as
	 * ISO-8859-1 so each byte becomes one char. After an Info: Sending File: line, everything
	 * still buffered plus the rest of the stream is written raw to savePath, unless savePath is
	 * the console marker -, in which case the file text is printed as further lines.
	 */
	protected void printResponse(InputStream input) throws IOException,
			DeployException {
		DeployException deployException = null;
		byte[] buffer = new byte[4096];
		String all = "";
		String line = "";
		try {
			for (;;) {
				int endline = all.indexOf('\n');
				// A buffered newline yields a line at once; otherwise more bytes are read, and at
				// end of stream any unterminated remainder becomes the last line.
				if (endline >= 0) {
					line = all.substring(0, endline);
					all = all.substring(endline + 1);
				} else {
					int bytes = input.read(buffer);
					if (bytes > 0) {
						all = all + new String(buffer, 0, bytes, StandardCharsets.ISO_8859_1);
						continue;
					}
					if (all.length() != 0) {
						line = all;
						all = "";
					} else {
						break;
					}
				}
				// Round-trips through ISO-8859-1 to recover the exact bytes, then decodes them
				// with the default charset, so multi-byte text comes out as the platform charset
				// reads it.
				line = new String(line.getBytes(StandardCharsets.ISO_8859_1));
				if (matchErrorLine(line)) {
					if (deployException == null) {
						deployException = new DeployException(line);
					}
				}
				// While suppressAuthError is set, as it is after a login by saved cookie, an
				// authentication failure replaces this line and every later line with the
				// stale-session notice.
				if ((deployException != null)
						&& deployException.isAuthenticationFailure()
						&& suppressAuthError) {
					String message = MessageFormat.format(
							Messages.getString("Deploy.Info"),
							Messages.getString("Deploy.ResetStaleSession"));
					out.println(message);
					if (progressCallback != null) {
						progressCallback.printMessage(message);
					}
				} else {
					out.println(line);
					if (progressCallback != null) {
						progressCallback.printMessage(line);
					}
				}
				if (line.startsWith("Info: Sending File:")
						&& !savePath.equals("-")) {
					FileOutputStream saveStream = new FileOutputStream(savePath);
					try {
						// ISO-8859-1 maps each char back to its original byte, so the buffered
						// part of the file is written unchanged before the raw copy goes on.
						saveStream.write(all.getBytes(StandardCharsets.ISO_8859_1));
						all = "";
						int bytes = 0;
						while ((bytes = input.read(buffer)) > 0) {
							saveStream.write(buffer, 0, bytes);
						}
					} finally {
						saveStream.close();
						printInfo(MessageFormat.format(
								Messages.getString("Deploy.FileSaved"),
								savePath));
					}
				}
			}
		} finally {
			input.close();
		}
		if (deployException != null) {
			throw deployException;
		}
	}

	/**
	 * Lines starting with Error: or result::failure count as failures; subclasses may widen this
	 * test.
	 */
	protected boolean matchErrorLine(String line) {
		return line.startsWith("Error:") || line.startsWith("result::failure");
	}

	/**
	 * Turns the argument list into option fields after resetting them. Options match
	 * case-insensitively, except -platform, -platformsdk, -user, -password, -version, -verbose,
	 * -v, -gui, -devices and the -connect alias. The first bare word is taken as the device and
	 * the second as the bar file; a third bare word, or any unknown dash option, throws
	 * IllegalArgumentException. -version and -devices print and return at once, skipping the final
	 * checks. Without -gui, a command and a device are required.
	 */
	protected void parseCommandLineOptions(String[] args) {
		if (args.length == 0) {
			printHelp();
			return;
		}

		cleanInputVars();

		for (int n = 0; n < args.length; ++n) {
			String arg = args[n];
			if (arg.equalsIgnoreCase("-installApp")) {
				// -installApp and -launchApp combine into INSTALL_AND_LAUNCH in either order; any
				// other command given earlier is simply replaced.
				if (command == Command.LAUNCH) {
					command = Command.INSTALL_AND_LAUNCH;
				} else {
					command = Command.INSTALL;
				}
			} else if (arg.equalsIgnoreCase("-test")) {
				command = Command.TEST;
			} else if (arg.equalsIgnoreCase("-uninstallApp")) {
				command = Command.UNINSTALL;
			} else if (arg.equalsIgnoreCase("-terminateApp")) {
				command = Command.TERMINATE;
			} else if (arg.equalsIgnoreCase("-isAppRunning")) {
				command = Command.IS_RUNNING;
			} else if (arg.equalsIgnoreCase("-listInstalledApps")) {
				command = Command.LIST;
			} else if (arg.equalsIgnoreCase("-listDeviceInfo")) {
				command = Command.DEVICE_INFO;
			} else if (arg.equalsIgnoreCase("-verifyApp")) {
				command = Command.VERIFY;
			} else if (arg.equalsIgnoreCase("-getFile")) {
				command = Command.GET_FILE;
				assetPath = getArgFilePath(args, n);
				++n;
				// getArgFilePath lets a lone - through, which printResponse treats as printing the
				// downloaded file instead of saving it.
				savePath = getArgFilePath(args, n);
				++n;
			} else if (arg.equalsIgnoreCase("-putFile")) {
				command = Command.PUT_FILE;
				loadPath = new File(getArgFilePath(args, n));
				++n;
				assetPath = getArgFilePath(args, n);
				++n;
			} else if (arg.equalsIgnoreCase("-exitCode")
					|| arg.equalsIgnoreCase("-printExitCode")) {
				// -exitCode is a GET_FILE of a fixed sandbox log path, printed to the console
				// because savePath is -.
				command = Command.GET_FILE;
				assetPath = "logs/devmode_exitcode.txt";
				savePath = "-";
			} else if (arg.equalsIgnoreCase("-launchApp")) {
				if (command == Command.INSTALL) {
					command = Command.INSTALL_AND_LAUNCH;
				} else {
					command = Command.LAUNCH;
				}
			} else if (arg.equalsIgnoreCase("-installDebugToken")) {
				command = Command.INSTALL_DEBUG_TOKEN;
				// The token file is checked right away and then uploaded through the barFile path,
				// like a bar.
				barFile = new File(getArg(args, n));
				++n;
				if (!barFile.exists() || !barFile.isFile() || !barFile.canRead()) {
					throw new IllegalArgumentException(Messages.getString(
							"Deploy.FileProblem", barFile)); //$NON-NLS-1$
				}
			} else if (arg.equalsIgnoreCase("-map")) {
				mappingFile = new File(getArg(args, n));
				++n;
				if (!mappingFile.exists() || !mappingFile.isFile() || !mappingFile.canRead()) {
					throw new IllegalArgumentException(Messages.getString(
							"Deploy.FileProblem", mappingFile)); //$NON-NLS-1$
				}
            } else if (arg.equalsIgnoreCase("-device")) {
				// A second -device, or -device after a bare device word, is rejected.
				if (deviceIP != null) {
					throw new IllegalArgumentException(Messages.getString(
							"Deploy.UnknownArgument", deviceIP)); //$NON-NLS-1$
				}
                setDeviceIpAndPort(getArg(args, n));
				++n;
			} else if (arg.equalsIgnoreCase("-debugHost")
					|| arg.equals("-connect")) {
				// debug IP
				debugHost = getArg(args, n);
				++n;
			} else if (arg.equalsIgnoreCase("-package")) {
				// bar file
				barFile = new File(getArg(args, n));
				++n;
			} else if (arg.equals("-platform")) {
				// platform the bar is intended for
				getArg(args, n);
				++n;
			} else if (arg.equalsIgnoreCase("-package-id")) {
				// package Id
				packageId = getArg(args, n);
				++n;
			} else if (arg.equalsIgnoreCase("-devMode")) {
				// Developer mode
				devMode = true;
			} else if (arg.equalsIgnoreCase("-debugNative")) {
				// Spawn native debug
				debugNative = true;
			} else if (arg.equalsIgnoreCase("-noSync")) {
				// Sync disabled
				forceFullInstall = true;
			} else if (arg.equalsIgnoreCase("-package-name")) {
				// Package name
				packageName = getArg(args, n);
				++n;
			} else if (arg.equalsIgnoreCase("-package-fullname")) {
				// Package name and id as <name>.<id>
				String fullName = getArg(args, n);
				++n;
				// The id is taken as the last 27 characters and must follow a dot. Worked case:
				// for a 31-character value made of app, a dot and a 27-character id, idStart is 4
				// and the dot sits at index 3, so packageName becomes app and packageId the last
				// 27 characters. Values of 27 characters or fewer throw.
				final int idStart = fullName.length() - 27;
				if ((idStart > 0) && fullName.substring(idStart - 1, idStart).equals(".")) {
					packageId = fullName.substring(idStart);
					packageName = fullName.substring(0, idStart - 1);
				} else {
					throw new IllegalArgumentException(Messages.getString(
							"Deploy.InvalidFullPackageName", fullName));
				}
			} else if (arg.equals("-platformsdk")) { //$NON-NLS-1$
				// SDK root
				sdk = getArg(args, n);
				++n;
			} else if (arg.equals("-user")) { //$NON-NLS-1$
				// user name
				user = getArg(args, n);
				++n;
			} else if (arg.equals("-password")) { //$NON-NLS-1$
				// password
				password = getArgNoChecks(args, n);
				++n;
			} else if (arg.equals("-version")) { //$NON-NLS-1$
				// version
				printVersion();
				return;
			} else if (arg.equals("-verbose") || arg.equals("-v")) { //$NON-NLS-1$
				// verbose
				verbose = true;
			} else if (arg.equals("-gui")) { //$NON-NLS-1$
				gui = true;
			} else if (arg.equals("-devices")) {
				DeviceDetector.getInstance().printDevices(out);
				return;
			} else {
				if (arg.startsWith("-")) {
					throw new IllegalArgumentException(Messages.getString(
							"Deploy.UnknownArgument", arg));
				} else {
					// ip OR package
					if (deviceIP == null) {
						setDeviceIpAndPort(arg);
					} else {
						// bar file
						if (barFile != null) {
							throw new IllegalArgumentException(Messages
									.getString("Deploy.UnknownArgument", arg));
						}
						barFile = new File(arg);
					}
				}
			}
		}

		// In GUI mode the command and the device may both be missing; Gui.run receives whatever
		// was given.
		if (!gui && command == null) {
			throw new IllegalArgumentException(
					Messages.getString("Deploy.NoCommand")); //$NON-NLS-1$
		}

		if (!gui && deviceIP == null) {
			throw new IllegalArgumentException(
					Messages.getString("Deploy.NoDevice")); //$NON-NLS-1$
		}

	}

	/**
	 * Resets the input variables before parsing a new command.
	 */
	private void cleanInputVars() {
		// verbose, useMemoryCookieStore, out, progressCallback, the HTTP client and the context
		// are not reset here, which is what lets runOnSession keep its login.
		command = null;
		barFile = null;
		bar = null;
        miniBarFile = null;
        mappingFile = null;
        forceFullInstall = false;
		deviceIP = null;
		devicePort = HTTPS_PORT;
		sdk = null;
		// doOldLogin sends this value as the user part unless -user overrides it.
		user = "1000";
		password = null;
		packageId = null;
		packageName = null;
		debugHost = null;
		devMode = false;
		debugNative = false;
		assetPath = null;
		savePath = null;
		loadPath = null;
		gui = false;
		cookieFile = null;
	}

	/**
	 * For -putFile the package id and name are resolved first, while barFile may still point at a
	 * bar to read them from, and only then is barFile replaced by the upload source; in the other
	 * order the manifest would be read from the upload file. Any I/O error becomes
	 * IllegalArgumentException. The chosen file must exist, be a regular file and be readable.
	 */
	public void checkBarFile() {
		if (loadPath != null) {
			try {
				// we need the application's package-Id and package-name for the
				// -putFile command
				verifyPackageId();
				verifyPackageName();
				barFile = loadPath;
			} catch (IOException e) {
				throw new IllegalArgumentException(e.getLocalizedMessage());
			}
		}

		// pre-process
		if (barFile != null) {
			if (!barFile.exists() || !barFile.isFile() || !barFile.canRead()) {
				throw new IllegalArgumentException(
						Messages.getString("Deploy.FileProblem", barFile)); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Subclasses override this to change the name shown in the version and help output.
	 */
	protected String getToolName()
	{
		return "blackberry-deploy";
	}

	protected void printVersion() {
		out.println(getToolName() + " version " + TOOL_VERSION);
		out.println("Copyright (C) 2010-2014 BlackBerry Limited");
	}

	/**
	 * Prints the option syntax indented two spaces and its description indented six.
	 */
	private void usageLine(String message, String desc) {
		out.println("  " + message); //$NON-NLS-1$
		out.println("      " + desc); //$NON-NLS-1$
	}

	/**
	 * Printed when parseCommandLineOptions gets no arguments.
	 */
	private void printHelp() {
		printVersion();
		out.println("This tool can be used for the remote deployment and management of applications."); //$NON-NLS-1$
		out.println("Usage: " + getToolName() + " <command> [<options>]"); //$NON-NLS-1$ //$NON-NLS-2$

		usageLine(
				"-installApp <device> <package>",
				"Install the application. If it exists re-install it without removing the sandbox data"); //$NON-NLS-1$
		usageLine(
				"-installApp -launchApp [<options>] <device> <package>",
				"Install the application, then launch it"); //$NON-NLS-1$
		usageLine(
				"-launchApp [<options>] <device> <package>",
				"Launch the existing application (without installing)"); //$NON-NLS-1$
		usageLine(
				"-uninstallApp <device> <package>",
				"Uninstall the application. If it is running it will be terminated"); //$NON-NLS-1$
		usageLine(
				"-terminateApp <device> <package>",
				"Terminate the application"); //$NON-NLS-1$
		usageLine(
				"-isAppRunning <device> <package>",
				"Check if the application is running"); //$NON-NLS-1$
		usageLine(
				"-printExitCode <device> <package>",
				"Print the exit code of the application (if exited already)"); //$NON-NLS-1$
		usageLine(
				"-listInstalledApps <device>",
				"List installed applications"); //$NON-NLS-1$
		usageLine("-listDeviceInfo <device>", "List device properties"); //$NON-NLS-1$
		usageLine(
				"-installDebugToken <token> <device>",
				"Install the debug token, where <token> is a path to debug token file"); //$NON-NLS-1$
		usageLine(
				"-getFile <path> <saveAs> <device>",
				"Download file from a <path> relative to application sandbox and store in <saveAs> file, or print to console if <saveAs> is - (minus)");
		usageLine(
				"-putFile <hostFile> <path> <device>",
				"Upload <hostFile> and save to <path> file relative to application sandbox (<path> cannot be a directory)");
		usageLine(
				"-gui [<device> <package>]",
				"Starts graphical user interface");
		out.println("<device> - specify device identification and access credentials:");
		out.println("  [-device] <host> [-password <password>]");
		out.println("Where:");
		out.println("  <password>     - password for device authorization");
		out.println("  <host>         - hostname or the IP address of the target device or simulator");
		out.println("<package> - specify BAR file package OR specify package name and id (later for operations which do not involve installing):");
		out.println("  [-package] <bar-file> | -package-name  <package-name> -package-id <package-id> | -package-fullname <package-name>.<package-id> ");
		out.println("Where:");
		out.println("  <bar-file>     - full or relative path to a bar file");
		out.println("  <package-id>   - package identifier, same as Package-Id in a BAR manifest file");
		out.println("  <package-name> - package name, same as Package-Name in the manifest");
		out.println("<options>:");
		out.println("  -debugHost <debugHost> - hostname or the IP address of the debugging host");
		out.println("  -debugNative   - hold native application immediately after the spawn to allow native debugging");
		out.println("  -noSync        - disable file sync performance optimizations, force deploy of full bar file");

		usageLine(
				"\nExperimental: -installApp <device> <package> -map <mappingFile>",
				"Install the application directly from the file system without a fully packaged bar file.\n\t<package> is a manifest-only bar file generated using the packager's -packageManifest option\n\t<mappingFile> is the packager's output piped to a file when run with its -targetFileMap option");
	}

	protected static void printFatalError(String message) {
		printFatalError(message, GENERAL_ERROR_EXIT_CODE);
	}

	/**
	 * Prints through the Error template to System.err and terminates the JVM, so the caller never
	 * gets control back.
	 */
	protected static void printFatalError(String message, int exitCode) {
		System.err.println(Messages.getString("Deploy.Error", message)); //$NON-NLS-1$
		System.exit(exitCode);
	}

	/**
	 * In verbose mode the detail of a LoginSystemException, which its message never includes, is
	 * printed through printDebug.
	 */
	protected static void printFatalError(Throwable e) {
		if (verbose) {
			e.printStackTrace();
			if (e instanceof LoginSystemException) {
				printDebug(((LoginSystemException) e).getExtra());
			}
		}
		printFatalError(e.getLocalizedMessage(), GENERAL_ERROR_EXIT_CODE);
	}

	protected static void printFatalError(Throwable e, int exitCode) {
		if (verbose) {
			e.printStackTrace();
		}
		printFatalError(e.getLocalizedMessage(), exitCode);
	}

    /**
     * Splits a device argument into host and optional port. A bracketed form such as [x::y]:8000
     * splits on ]: and loses its leading bracket, giving x::y and port 8000. Otherwise a single
     * colon, as in devhost:8443, gives devhost and 8443. Anything else, including an unbracketed
     * address with several colons, is kept whole and the port keeps its current value. A
     * non-numeric port throws IllegalArgumentException.
     */
    private void setDeviceIpAndPort(String arg) {
        String portString = null;
        String[] split;
        String[] ipv6Split;
        // Check for ipv6 address, which would be in a format such as: [fe80::ce3:9428:28ef:13c2]:8000
        if ((ipv6Split = arg.split("]:")).length == 2) {
            deviceIP = ipv6Split[0].replaceFirst("^\\[", "");
            portString = ipv6Split[1];
        } else {
            // Assume ipv4 address
            if ((split = arg.split(":")).length == 2) {
                deviceIP = split[0];
                portString = split[1];
            } else {
                deviceIP = arg;
            }
        }
        if (portString != null) {
            try {
                devicePort = Integer.parseInt(portString);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(Messages.getString("Deploy.InvalidArgument", arg));
            }
        }
    }

	/**
	 * Like getArg, but rejects values that look like another option while still allowing a lone -.
	 */
	private String getArgFilePath(String[] args, int index) {
		String s = getArg(args, index);
		if (s.length() > 1 && s.startsWith("-")) {
			throw new IllegalArgumentException(Messages.getString(
					"Deploy.ExpectingMoreOptions", s));
		}
		return s;
	}

	/**
	 * Rejects blank values and returns the value trimmed; the error message names the option
	 * itself.
	 */
	private String getArg(String[] args, int index) {
		String s = getArgNoChecks(args, index);
		if (s.trim().length() == 0) {
			throw new IllegalArgumentException(Messages.getString(
					"Deploy.InvalidArgument", args[index])); //$NON-NLS-1$
		}
		return s.trim();
	}

	/**
	 * index is the option's own position, and the value is the next element. Past the end of the
	 * array the error names the option; a null element reports its position.
	 */
	protected String getArgNoChecks(String[] args, int index) {
		++index;
		if (index >= args.length) {
			throw new IllegalArgumentException(Messages.getString(
					"Deploy.MissingArgument", args[index - 1])); //$NON-NLS-1$
		}
		String s = args[index];
		if (s == null) {
			throw new IllegalArgumentException(Messages.getString(
					"Deploy.BadArgument", index)); //$NON-NLS-1$
		}
		return s;
	}

	/**
	 * Applies HTTP/1.1, a 10-second connect timeout and the fixed user agent, and registers
	 * HTTPS_SCHEME under the name https in place of the client's default. Lookup is by scheme
	 * name, so requests to non-default device ports use the same socket factory.
	 */
	public static void initHttpClient(HttpClient httpClient) {
        httpClient.getParams().setParameter(
				CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);

		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
				10 * 1000); // connection timeout of 10sec
		HttpProtocolParams.setUserAgent(httpClient.getParams(), USER_AGENT);

		// add the dev mode host validation scheme
		httpClient.getConnectionManager().getSchemeRegistry()
				.register(HTTPS_SCHEME);
	}

	/**
	 * Builds the https scheme with 443 as its default port, using the trust manager below and a
	 * host name verifier that accepts all names. Any setup exception is rethrown as
	 * RuntimeException, which during static initialization stops Deploy from loading.
	 */
	public static Scheme initializeScheme() {
		try {
			// Trust manager that accepts any certificate, so the device's
			// self signed certificate is accepted
			SSLContext ctx = SSLContext.getInstance("SSL");
			ctx.init(null, new TrustManager[] { new X509TrustManager() {

				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}

				public void checkServerTrusted(
						X509Certificate[] chain, String authType)
						throws CertificateException {
				}

				public void checkClientTrusted(
						X509Certificate[] chain, String authType)
						throws CertificateException {
				}
			} }, new SecureRandom());
			// connect with SSLSocketFactory
			SSLSocketFactory sf = new SSLSocketFactory(ctx);
			sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			return new Scheme("https", sf, HTTPS_PORT);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The callback receives each response line that printResponse echoes, or the stale-session
	 * notice in its place.
	 */
	public void setProgressCallback(final ProgressCallBack callback) {
		this.progressCallback = callback;
	}

	public boolean isUseMemoryCookieStore() {
		return useMemoryCookieStore;
	}

	public void setUseMemoryCookieStore(boolean useMemoryCookieStore) {
		this.useMemoryCookieStore = useMemoryCookieStore;
	}

	/**
	 * Implemented by callers that want each response line as it is printed.
	 */
	public interface ProgressCallBack {
		public void printMessage(String line);
	}

	/**
	 * Carries the first error line of an installer reply, or a packaging failure message.
	 */
	public static class DeployException extends Exception {
		private static final long serialVersionUID = 1052638641578582975L;

		public DeployException(String string) {
			super(string);
		}

		public DeployException() {
			super();
		}

		/**
		 * True only when the message is exactly the device's authentication failure line;
		 * printResponse then may swap its output for the stale-session notice.
		 */
		public boolean isAuthenticationFailure() {
			return "Error: User authentication failed".equals(getMessage());
		}
	}

	/**
	 * Login denial carrying the device's counters. Worked case: failedAttempts 2 and remaining 3
	 * give the N-attempts message with 2 and a total of 5, while remaining 0 selects the
	 * no-more-attempts message and makes main exit with 4.
	 */
	public static class LoginAuthException extends LoginException {
		private static final long serialVersionUID = -8357903242508852003L;

		private final int failedAttempts;
		private final int remaining;

		public LoginAuthException(int failedAttempts, int remaining) {
			super(
					remaining == 0 ? Messages
							.getString("Deploy.AuthFailNoMoreAttempts",
									failedAttempts) : Messages.getString(
							"Deploy.AuthFailNAttempts", failedAttempts,
							remaining + failedAttempts));
			this.failedAttempts = failedAttempts;
			this.remaining = remaining;
		}

		public int getFailedAttempts() {
			return failedAttempts;
		}

		public int getRemaining() {
			return remaining;
		}
	}

	/**
	 * System-level login failure: its message is always the generic system error, and extra holds
	 * diagnostic detail that is shown only in verbose mode.
	 */
	public static class LoginSystemException extends LoginException {
		private static final long serialVersionUID = 3940066118199760534L;
		private String extra;

		public LoginSystemException() {
			super(Messages.getString("Deploy.SystemError"));
		}

		public LoginSystemException(String extra) {
			super(Messages.getString("Deploy.SystemError"));
			this.extra = extra;
		}

		public String getExtra() {
			return extra;
		}
	}

	/**
	 * Base type for login failures; main prints its message and exits with the general code unless
	 * LoginAuthException matches first.
	 */
	public static class LoginException extends Exception {
		private static final long serialVersionUID = -9045585285802961297L;

		public LoginException(String string) {
			super(string);
		}

		public LoginException() {
			super();
		}
	}

	/**
	 * These package-private accessors expose parsed options to code in the same package.
	 */
	Command getCommand() {
		return command;
	}

	File getBarFile() {
		return barFile;
	}

	File getMappingFile() {
		return mappingFile;
	}

	String getDeviceIP() {
		return deviceIP;
	}

	int getDevicePort() {
		return devicePort;
	}

	boolean isDebugNative() {
		return debugNative;
	}

	String getDebugHost() {
		return debugHost;
	}

	String getPackageId() {
		return packageId;
	}

	String getPackageName() {
		return packageName;
	}

	String getAssetPath() {
		return assetPath;
	}

	File getLoadPath() {
		return loadPath;
	}

    public boolean isForceFullInstall() {
        return forceFullInstall;
    }

	/**
	 * Redirects info, help and response output; debug and fatal messages still go to the standard
	 * streams.
	 */
	public void setOut(PrintStream out) {
		this.out = out;
	}
}
