/*
 * Command-line client that manages application packages on a remote device through its HTTPS CGI
 * endpoints: it installs, launches, terminates, uninstalls, verifies, lists and moves files. main
 * calls run, which first fills the per-run fields with parseCommandLineOptions. initHttpClient
 * then creates a client and a context, and authorize logs in with a saved cookie or the password,
 * leaving an auth cookie in the context's store. doCommand next posts a multipart request built by
 * addParts, and printResponse streams the reply. The client, context and login survive between
 * runOnSession calls. The verbose flag is static and shared. Failures end in main with distinct
 * exit codes.
 */
package com.alrarix.bbt.deploy;

import com.alrarix.bbt.deploy.ui.Gui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * An instance holds the options from its latest parse together with the live HTTP session. Only
 * runOnSession, authorize and the client setup and teardown methods are synchronized.
 */
@SuppressWarnings("deprecation")
public class Deploy
{
    /**
     * Name of the session cookie the login sets; checkLoginCookie looks for it among stored or
     * freshly parsed cookies and hands it to the cookie file for reuse.
     */
    static final String AUTH_COOKIE = "dtmauth";
    private static final int HTTPS_PORT = 443;
    /**
     * Built once at class load by initializeScheme and registered in every client that
     * initHttpClient configures; HTTPS_PORT is a compile-time constant, so its value is already in
     * place when this runs.
     */
    public static final Scheme HTTPS_SCHEME = initializeScheme();
    /**
     * Value sent for the flag parts debug_mode, dev_mode and debug_native.
     */
    private static final String ON = "on";

    /**
     * Sent as the User-Agent header by initHttpClient.
     */
    private static final String USER_AGENT = "QNXWebClient/1.0";

    /**
     * Root element name that marks the older response format; getKey switches to the rootv0 names
     * when a document starts with it.
     */
    private static final String ROOT_v0 = "RIM_tablet_response";

    /**
     * Canonical status and element keys; getKey passes them through for the newer format or maps
     * them through rootv0 for the older one.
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
     * Older-format name per canonical key, e.g. STATUS_PWCHALLENGE becomes "passwd_challenge"
     * while E_STATUS stays "Status"; getKey returns null for a key missing here.
     */
    private static final Map<String, String> rootv0 = new HashMap<String, String>();

    static
    {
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

    private static final String TOOL_VERSION = "1.4.0"; //$NON-NLS-1$

    /**
     * Exit codes used by main: 1 for general failures, 2 for a failed command whose error line
     * printResponse already echoed, 3 for a denied login with retries left, 4 when none remain.
     */
    private static final int GENERAL_ERROR_EXIT_CODE = 1;

    private static final int DEPLOY_EXCEPTION_EXIT_CODE = 2;

    private static final int AUTHENTICATION_FAILED_TRY_AGAIN_EXIT_CODE = 3;

    private static final int AUTHENTICATION_FAILED_ATTEMPTS_EXCEEDED_EXIT_CODE = 4;

    /**
     * Operations chosen by parseCommandLineOptions, each carrying the text posted as the "command"
     * part of the installer request. run and runOnSession route TEST to testConnection instead of
     * doCommand, so they never post its text.
     */
    public enum Command
    {
        TEST(
            "test"), //$NON-NLS-1$
        INSTALL(
            "Install"), //$NON-NLS-1$
        UNINSTALL(
            "Uninstall"), //$NON-NLS-1$
        TERMINATE(
            "Terminate"), //$NON-NLS-1$
        LAUNCH(
            "Launch"), //$NON-NLS-1$
        INSTALL_AND_LAUNCH(
            "Install and Launch"), //$NON-NLS-1$
        IS_RUNNING(
            "Is Running"), //$NON-NLS-1$
        LIST(
            "List"), //$NON-NLS-1$
        INSTALL_DEBUG_TOKEN(
            "Install Debug Token"), //$NON-NLS-1$
        DEVICE_INFO(
            "List Device Info"), //$NON-NLS-1$
        GET_FILE(
            "Get File"), //$NON-NLS-1$
        PUT_FILE(
            "Put File"), //$NON-NLS-1$
        VERIFY(
            "Verify"); //$NON-NLS-1$

        /**
         * Returned by getHttpCommand and written by addParts into the request.
         */
        private String hcommand;

        Command(String hcommand)
        {
            this.hcommand = hcommand;
        }

        public String getHttpCommand()
        {
            return hcommand;
        }
    }
    /**
     * Target port; cleanInputVars resets it to 443, and it is replaced when the device argument
     * carries a port suffix.
     */
    private int devicePort = HTTPS_PORT;
    /**
     * Path of the file uploaded for install, debug-token and put-file commands; for PUT_FILE,
     * checkBarFile swaps it to loadPath after the package manifest has been read.
     */
    private String barFile;
    private String deviceIP;
    private String sdk;
    private String user;
    private String password;
    /**
     * Given on the command line, or filled from the package manifest by readPackage when first
     * needed.
     */
    private String packageId;
    private String packageName;
    /**
     * When set, addParts adds debug_mode and debug_host parts.
     */
    private String debugHost;
    private boolean devMode;
    private boolean debugNative;

    /**
     * Receives each line printResponse echoes, or the stale-session notice that replaces it,
     * alongside the copy written to out.
     */
    public interface ProgressCallBack
    {
        void printMessage(String message);
    }
    private ProgressCallBack progressCallback;
    /**
     * assetPath is the sandbox-relative path for GET_FILE and PUT_FILE; savePath is where a
     * downloaded file goes, with "-" meaning it is echoed like other lines; loadPath is the host
     * file that PUT_FILE uploads.
     */
    private String assetPath;
    private String savePath;
    private String loadPath;
    /**
     * authorize creates this when a saved cookie may be used and sets it to null otherwise;
     * checkLoginCookie stores new auth cookies through it.
     */
    private AuthCookieFile cookieFile;
    /**
     * Passed to each AuthCookieFile that authorize creates; it survives reparsing because
     * cleanInputVars does not touch it.
     */
    private boolean useMemoryCookieStore = false;
    /**
     * Set while authorize tries a saved cookie, and left true if that login succeeds;
     * printResponse then swaps authentication-failure output for a stale-session notice.
     */
    private boolean suppressAuthError = false;
    /**
     * Static, so it is shared by every instance and read by the static printDebug and
     * printFatalError; cleanInputVars never clears it.
     */
    private static boolean verbose = false;
    private Command command;
    private PrintStream out = System.out;
    /**
     * initHttpClient creates the client and context together, and authorize puts the cookie store
     * into the context. Every request passes this context, so the login cookie goes out with the
     * command.
     */
    private DefaultHttpClient httpClient;
    private BasicHttpContext context;
    /**
     * Set by -gui; run then passes barFile, deviceIP and password to Gui.run and does no HTTP
     * work.
     */
    private boolean gui = false;

    /**
     * Each catch ends in printFatalError, which calls System.exit, so the first reporting call
     * stops the process and later statements in that branch never run.
     */
    public static void main(String[] args)
    {
        try
        {
            new Deploy().run(args);
        }
        catch (IllegalArgumentException e)
        {
            printFatalError(e);
        }
        catch (MalformedURLException e)
        {
            printFatalError(e);
        }
        catch (IOException e)
        {
            // Connection failures get a specific message; because printFatalError exits, the
            // generic report at the end of this branch only runs for other I/O errors.
            if (e instanceof HttpHostConnectException || e instanceof ConnectTimeoutException)
            {
                if (verbose)
                {
                    e.printStackTrace();
                }
                printFatalError(Messages.getString("Deploy.CannotConnect", e.getLocalizedMessage())); //$NON-NLS-1$
            }
            if (e instanceof SocketException)
            {
                if (verbose)
                {
                    e.printStackTrace();
                }
                printFatalError(Messages.getString("Deploy.CannotConnect2", e.getLocalizedMessage())); //$NON-NLS-1$
            }
            printFatalError(e);
        }
        catch (KeyManagementException e)
        {
            printFatalError(e);
        }
        catch (NoSuchAlgorithmException e)
        {
            printFatalError(e);
        }
        catch (SecurityException e)
        {
            // SecurityException is a RuntimeException, so it must be caught before the
            // RuntimeException branch; it is rethrown unchanged rather than reported.
            throw e;
        }
        catch (RuntimeException e)
        {
            // Unexpected runtime failures print their stack trace even without verbose; one
            // example is a NumberFormatException from a denial reply that lacks its counts.
            e.printStackTrace();
            printFatalError(e);
        }
        catch (DeployException e)
        {
            // printResponse has already echoed the device's error line, so only the exit code is
            // set here.
            System.exit(DEPLOY_EXCEPTION_EXIT_CODE);
        }
        catch (LoginAuthException e)
        {
            // This catch must come before its superclass LoginException. A remaining count of zero
            // selects exit code 4; otherwise the code is 3.
            printFatalError(e, e.remaining == 0 ? AUTHENTICATION_FAILED_ATTEMPTS_EXCEEDED_EXIT_CODE : AUTHENTICATION_FAILED_TRY_AGAIN_EXIT_CODE);
        }
        catch (LoginException e)
        {
            printFatalError(e);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            printFatalError(e);
        }
    }

    /**
     * Fields start from the cleanInputVars defaults, so a fresh instance has no command and no
     * device.
     */
    public Deploy()
    {
        cleanInputVars();
    }

    /**
     * One-shot flow: parse the arguments, then either start the GUI or open a client, log in and
     * run the command. The client is always shut down in the finally block, so no connection
     * outlives the call. TEST logs in without a saved cookie and then checks the session with
     * testConnection.
     */
    public void run(String... args) throws KeyManagementException, NoSuchAlgorithmException, IOException, IllegalStateException, SAXException, ParserConfigurationException, LoginException,
            DeployException
    {
        parseCommandLineOptions(args);
        if (gui)
        {
            Gui.run(barFile, deviceIP, password);
            return;
        }
        // In a fresh instance the command stays null when parsing ends early: with no arguments,
        // where help is printed, or when -version or -devices comes before any command option.
        if (command == null)
            return;
        try
        {
            initHttpClient();
            if (Command.TEST.equals(command))
            {
                authorize(false);
                testConnection(httpClient, context);
            }
            else
            {
                authorize(true);
                doCommand(httpClient, context);
            }
        }
        finally
        {
            shutdownHttpClient();
        }
    }

    /**
     * Keeps the client, context and login between calls. The first call, or the first after
     * shutdownHttpClient, creates the client and authorizes; later calls only parse and run the
     * command on the same session. Ending the session is the caller's job, through
     * shutdownHttpClient.
     */
    public synchronized void runOnSession(String... args) throws KeyManagementException, NoSuchAlgorithmException, IOException, IllegalStateException, SAXException, ParserConfigurationException,
            LoginException, DeployException
    {
        parseCommandLineOptions(args);
        if (command == null)
            return;
        if (httpClient == null)
        {
            initHttpClient();
            if (Command.TEST.equals(command))
            {
                authorize(false);
            }
            else
            {
                authorize(true);
            }
        }
        if (Command.TEST.equals(command))
        {
            testConnection(httpClient, context);
        }
        else
        {
            doCommand(httpClient, context);
        }
    }

    /**
     * Shuts down the connection manager and clears the client, so runOnSession builds and
     * authorizes a new one next time; the context stays until the next initHttpClient replaces it.
     */
    public synchronized void shutdownHttpClient()
    {
        if (httpClient != null)
        {
            httpClient.getConnectionManager().shutdown();
            httpClient = null;
        }
    }

    /**
     * Any earlier client is shut down first. The new context replaces the old one and drops its
     * cookie store, so authorize must run again before any command. authorize itself also depends
     * on this context existing.
     */
    public synchronized void initHttpClient() throws NoSuchAlgorithmException, KeyManagementException
    {
        if (httpClient != null)
            shutdownHttpClient();
        httpClient = new DefaultHttpClient();
        initHttpClient(httpClient);
        context = new BasicHttpContext();
        printDebug("Initialized http client"); //$NON-NLS-1$
    }

    /**
     * With useSavedCookie, a cookie saved for this device and password is tried first, with
     * suppressAuthError set. If that login throws, the password is used instead. Without a saved
     * cookie the password is used directly. A null password skips password logins, and the
     * fallback path then returns quietly without authorizing. The cookie file is validated in the
     * finally block whatever the outcome.
     */
    public synchronized void authorize(boolean useSavedCookie) throws NoSuchAlgorithmException, ClientProtocolException, IllegalStateException, IOException, SAXException,
            ParserConfigurationException, LoginException
    {
        suppressAuthError = false;
        // A new store for each call, so cookies from an earlier authorize on this context are
        // discarded.
        CookieStore cookieStore = new BasicCookieStore();
        context.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        Cookie loginCookie = null;
        if (useSavedCookie)
        {
            // Only when a saved cookie may be used; otherwise cookieFile stays null and
            // checkLoginCookie stores nothing.
            cookieFile = new AuthCookieFile(deviceIP, password);
            cookieFile.setUseMemoryStore(useMemoryCookieStore);
            loginCookie = cookieFile.getAuthCookie();
        }
        else
        {
            cookieFile = null;
        }
        try
        {
            if (loginCookie != null)
            {
                cookieStore.addCookie(loginCookie);
                try
                {
                    suppressAuthError = true;
                    printDebug("Attempting to authorize with cookie"); //$NON-NLS-1$
                    doLogin(httpClient, context);
                }
                catch (LoginException e)
                {
                    // With no password there is no second attempt, and the cookie login's
                    // exception is swallowed.
                    if (password == null)
                        return;
                    // Cleared so that authentication failures after a password login are reported
                    // normally.
                    suppressAuthError = false;
                    if (cookieFile != null)
                    {
                        cookieFile.setPending();
                    }
                    printDebug("Attempting to authorize with password"); //$NON-NLS-1$
                    doLogin(httpClient, context);
                }
            }
            else
            {
                if (cookieFile != null)
                {
                    cookieFile.setPending();
                }
                if (password != null)
                {
                    printDebug("Attempting to authorize with password"); //$NON-NLS-1$
                    doLogin(httpClient, context);
                }
            }
        }
        finally
        {
            // Runs after success and failure alike, including when doLogin throws.
            if (cookieFile != null)
            {
                cookieFile.validateAuthCookie();
            }
        }
    }

    /**
     * Judges a login by its response cookies. No Set-Cookie header means the password was
     * rejected. If the store already holds an auth cookie, it is saved and the check passes.
     * Otherwise the header is parsed again with the best-match spec, and the auth cookie is added
     * with no expiry date, so its expiry no longer affects it. If that fails too, the clock-sync
     * error is thrown.
     */
    private void checkLoginCookie(HttpRequest request, HttpResponse response, HttpContext context) throws LoginException
    {
        Header cookieHeader = response.getFirstHeader("Set-Cookie"); //$NON-NLS-1$
        if (cookieHeader == null)
        {
            throw new LoginException(Messages.getString("Deploy.InvalidPassword")); //$NON-NLS-1$
        }
        CookieStore store = (CookieStore) context.getAttribute(ClientContext.COOKIE_STORE);
        // The store also holds a saved cookie that authorize added before the request, and that
        // cookie satisfies this check as well.
        for (Cookie c : store.getCookies())
        {
            if (AUTH_COOKIE.equals(c.getName()))
            {
                if (cookieFile != null)
                {
                    cookieFile.storeAuthCookie(c);
                }
                return;
            }
        }
        // Every login request is built from a full URL, so this URI has a host. A URI with no port
        // gets 80; the login URLs built here carry their port explicitly, e.g. 443.
        URI uri = URI.create(request.getRequestLine().getUri());
        CookieOrigin cookieOrigin = new CookieOrigin(uri.getHost(), uri.getPort() == -1 ? 80 : uri.getPort(), "/", false); //$NON-NLS-1$
        try
        {
            // Parse errors are ignored and fall through to the clock-sync failure below.
            List<Cookie> cookies = (new BestMatchSpec()).parse(cookieHeader, cookieOrigin);
            for (Cookie c : cookies)
            {
                // Only a BasicClientCookie can have its expiry cleared; it is then both stored in
                // the context and saved through the cookie file.
                if (AUTH_COOKIE.equals(c.getName()) && c instanceof BasicClientCookie)
                {
                    ((BasicClientCookie) c).setExpiryDate(null);
                    store.addCookie(c);
                    if (cookieFile != null)
                    {
                        cookieFile.storeAuthCookie(c);
                    }
                    return;
                }
            }
        }
        catch (MalformedCookieException e)
        {
            // ignore
        }
        // Reached when the header holds no parsable auth cookie.
        throw new LoginException(Messages.getString("Deploy.ClockOutOfSync")); //$NON-NLS-1$
    }

    /**
     * Sends the login request with the context's cookies and reads only the status. Success
     * returns; any other status throws LoginAuthException with fixed counts of 1 failed and 4
     * remaining. A missing body, unparsable XML or missing status throws LoginSystemException.
     */
    private void testConnection(HttpClient httpClient, HttpContext context) throws ClientProtocolException, IOException, IllegalStateException, LoginException
    {
        URL url = new URL("https", deviceIP, devicePort, "/cgi-bin/login.cgi?request_version=1"); //$NON-NLS-1$ //$NON-NLS-2$

        HttpGet loginGet = new HttpGet(url.toExternalForm());
        // getHost is null when java.net.URI cannot read the device text as a host name; this turns
        // that into an argument error before any connection is tried.
        if (loginGet.getURI().getHost() == null)
        {
            throw new IllegalArgumentException(Messages.getString("Deploy.InvalidDevice", deviceIP)); //$NON-NLS-1$
        }
        HttpResponse httpResponse = httpClient.execute(loginGet, context);
        if (httpResponse.getEntity() == null)
        {
            throw new LoginSystemException();
        }
        Document xml;
        try
        {
            InputStream in = httpResponse.getEntity().getContent();
            xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        catch (Exception e)
        {
            throw new LoginSystemException();
        }
        // Finishes reading the body so the connection can serve the next request.
        httpResponse.getEntity().consumeContent();
        String status = getNodeValue(xml, E_STATUS);
        if (status == null)
        {
            throw new LoginSystemException();
        }

        // getKey picks the status name that matches the response format.
        if (getKey(xml, STATUS_SUCCESS).equalsIgnoreCase(status))
        {
            return;
        }
        else
        {
            throw new LoginAuthException(1, 4);
        }
    }

    /**
     * A GET returns the device's login state, and the status picks the path. Denied throws
     * LoginAuthException with the device's counts. Error falls back to the form POST in
     * doOldLogin. PasswdChallenge with algorithm 0 also uses doOldLogin; any other algorithm has
     * the password hashed with the salt, iteration count and challenge and sent by doV2Login.
     * Success goes straight to checkLoginCookie on this response. Other statuses return without
     * error.
     */
    private void doLogin(HttpClient httpClient, HttpContext context) throws NoSuchAlgorithmException, ClientProtocolException, IOException, IllegalStateException, SAXException,
            ParserConfigurationException, LoginException
    {
        printDebug("Logging in..."); //$NON-NLS-1$

        URL url = new URL("https", deviceIP, devicePort, "/cgi-bin/login.cgi?request_version=1"); //$NON-NLS-1$ //$NON-NLS-2$

        HttpGet loginGet = new HttpGet(url.toExternalForm());
        if (loginGet.getURI().getHost() == null)
        {
            throw new IllegalArgumentException(Messages.getString("Deploy.InvalidDevice", deviceIP)); //$NON-NLS-1$
        }
        HttpResponse httpResponse = httpClient.execute(loginGet, context);
        if (httpResponse.getEntity() == null)
        {
            throw new LoginSystemException("Did not get response");
        }
        printDebug("Parsing response..."); //$NON-NLS-1$
        Document xml = null;
        try
        {
            InputStream in = httpResponse.getEntity().getContent();
            xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        catch (Exception e)
        {
            throw new LoginSystemException("No content or invalid xml: " + xml);
        }
        httpResponse.getEntity().consumeContent();
        printDebug("Reading status..."); //$NON-NLS-1$

        String status = getNodeValue(xml, E_STATUS);
        if (status == null)
        {
            throw new LoginSystemException("Cannot determine status of response");
        }
        if (getKey(xml, STATUS_DENIED).equalsIgnoreCase(status))
        {
            printDebug("Status: Denied");
            // parseInt on a missing element, which yields null, throws NumberFormatException, and
            // main reports it as a runtime failure.
            int remaining = Integer.parseInt(getNodeValue(xml, E_RETRIESREMAINING));
            int failedAttempts = Integer.parseInt(getNodeValue(xml, E_FAILEDATTEMPTS));
            throw new LoginAuthException(failedAttempts, remaining);
        }
        else if (getKey(xml, STATUS_SYSERR).equalsIgnoreCase(status))
        {
            printDebug("Status: Sys error");
            doOldLogin(httpClient, context);
        }
        else if (getKey(xml, STATUS_PWCHALLENGE).equalsIgnoreCase(status))
        {
            String challenge = getNodeValue(xml, E_CHALLENGE);
            int algorithm = Integer.parseInt(getNodeValue(xml, E_ALGORITHM));
            String salt = getNodeValue(xml, E_SALT);
            int icount = Integer.parseInt(getNodeValue(xml, E_ICOUNT));
            printDebug("Status: Challenge"); //$NON-NLS-1$
            if (algorithm == 0)
            {
                doOldLogin(httpClient, context);
            }
            else
            {
                // The hashed result is placed directly into the next request's query string.
                String challengeData = PwCrypto.hashAndEncode(password, algorithm, salt, icount, challenge);
                doV2Login(httpClient, context, challengeData);
            }
        }
        else if (getKey(xml, STATUS_SUCCESS).equalsIgnoreCase(status))
        {
            printDebug("Status: Success"); //$NON-NLS-1$
            checkLoginCookie(loginGet, httpResponse, context);
        }
    }

    /**
     * Sends the hashed challenge answer and reads the same kind of status document. A missing
     * status or Error is a system failure, Denied carries the device's counts, and Success is
     * confirmed by checkLoginCookie. Other statuses return without error.
     */
    private void doV2Login(HttpClient httpClient, HttpContext context, String challengeData) throws IOException, IllegalStateException, SAXException, ParserConfigurationException,
            LoginException
    {
        URL url = new URL("https", deviceIP, devicePort, "/cgi-bin/login.cgi?challenge_data=" + challengeData + "&request_version=1"); //$NON-NLS-1$ //$NON-NLS-2$

        HttpGet loginGet = new HttpGet(url.toExternalForm());
        HttpResponse httpResponse = httpClient.execute(loginGet, context);
        if (httpResponse.getEntity() == null)
        {
            throw new LoginSystemException("No response"); //$NON-NLS-1$
        }
        Document xml = null;
        try
        {
            InputStream in = httpResponse.getEntity().getContent();
            xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        catch (Exception e)
        {
            if (verbose)
            {
                e.printStackTrace();
            }
            throw new LoginSystemException("No content of invalid xml: " + xml);
        }
        String status = getNodeValue(xml, E_STATUS);
        if (status == null || getKey(xml, STATUS_SYSERR).equalsIgnoreCase(status))
        {
            throw new LoginSystemException("Status error: " + status); //$NON-NLS-1$
        }
        if (getKey(xml, STATUS_DENIED).equalsIgnoreCase(status))
        {
            int remaining = Integer.parseInt(getNodeValue(xml, E_RETRIESREMAINING));
            int failedAttempts = Integer.parseInt(getNodeValue(xml, E_FAILEDATTEMPTS));
            throw new LoginAuthException(failedAttempts, remaining);
        }
        else if (getKey(xml, STATUS_SUCCESS).equalsIgnoreCase(status))
        {
            checkLoginCookie(loginGet, httpResponse, context);
        }
    }

    /**
     * Form login: user and password go as multipart parts and the reply body is discarded. Success
     * is judged only by the cookies checkLoginCookie finds, so a reply without Set-Cookie counts
     * as a wrong password.
     */
    private void doOldLogin(HttpClient httpClient, HttpContext context) throws IOException, LoginException
    {
        URL url = new URL("https", deviceIP, devicePort, "/cgi-bin/login.cgi"); //$NON-NLS-1$ //$NON-NLS-2$

        // Now we login the server
        HttpPost loginPost = new HttpPost(url.toExternalForm());
        // Turns off Expect: 100-continue, so the body is sent with the headers instead of after an
        // interim reply.
        loginPost.getParams().setBooleanParameter("http.protocol.expect-continue", false); //$NON-NLS-1$

        MultipartEntity loginEntity = new MultipartEntity();
        loginEntity.addPart("user", new StringBody(user)); //$NON-NLS-1$
        loginEntity.addPart("passwd", new StringBody(password)); //$NON-NLS-1$
        loginPost.setEntity(loginEntity);

        HttpResponse httpResponse = httpClient.execute(loginPost, context);
        if (httpResponse.getEntity() != null)
        {
            httpResponse.getEntity().consumeContent();
        }
        checkLoginCookie(loginPost, httpResponse, context);
    }

    /**
     * Returns the text of the first child of the first element named by getKey; for a Status
     * element holding "Success" it returns "Success". The result is null when the element is
     * missing or empty.
     */
    private static String getNodeValue(Document doc, String key)
    {
        String name = getKey(doc, key);
        NodeList nodeList = doc.getElementsByTagName(name);
        if (nodeList.getLength() > 0)
        {
            Node node = nodeList.item(0).getFirstChild();
            if (node != null)
            {
                return node.getNodeValue();
            }
        }
        return null;
    }

    /**
     * Picks the element or status name for the response's format. When the document's first child
     * is named ROOT_v0, the rootv0 name is used, e.g. "Denied" becomes "denied"; otherwise the key
     * is used as given. Callers compare statuses with equalsIgnoreCase.
     */
    private static String getKey(Document doc, String key)
    {
        if (ROOT_v0.equals(doc.getFirstChild().getNodeName()))
        {
            return rootv0.get(key);
        }
        return key;
    }

    /**
     * Posts one multipart request carrying the parts from addParts to the installer CGI, using the
     * logged-in context so the auth cookie is sent. printResponse then echoes the body and throws
     * DeployException if it held an error line.
     */
    private void doCommand(HttpClient httpClient, HttpContext context) throws ClientProtocolException, IOException, IllegalStateException, DeployException
    {
        URL url = new URL("https", deviceIP, devicePort, "/cgi-bin/appInstaller.cgi"); //$NON-NLS-1$ //$NON-NLS-2$

        HttpPost httpPost = new HttpPost(url.toExternalForm());
        httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", false); //$NON-NLS-1$

        MultipartEntity entity = new MultipartEntity();
        addParts(entity);
        httpPost.setEntity(entity);

        printInfo(Messages.getString("Deploy.SendingRequest", command)); //$NON-NLS-1$
        HttpResponse httpResponse = httpClient.execute(httpPost, context);
        printResponse(httpResponse.getEntity().getContent());
    }

    /**
     * Goes to this instance's out stream; printDebug below always writes to System.out, and only
     * in verbose mode.
     */
    public void printInfo(String string)
    {
        out.println(Messages.getString("Deploy.Info", string)); //$NON-NLS-1$
    }

    public static void printDebug(String string)
    {
        if (verbose)
        {
            System.out.println(Messages.getString("Deploy.Info", string)); //$NON-NLS-1$
        }
    }

    /**
     * Parts depend on the command. INSTALL, INSTALL_AND_LAUNCH, INSTALL_DEBUG_TOKEN and PUT_FILE
     * upload a file. LAUNCH, INSTALL_AND_LAUNCH, TERMINATE, IS_RUNNING, GET_FILE and PUT_FILE need
     * both package id and name. UNINSTALL and VERIFY need the id and send the name only if known.
     * GET_FILE and PUT_FILE add asset_path, while LIST and DEVICE_INFO send only the command and
     * flags.
     */
    protected void addParts(MultipartEntity entity) throws IOException
    {
        entity.addPart("command", new StringBody(command.getHttpCommand())); //$NON-NLS-1$
        if (debugHost != null)
        {
            entity.addPart("debug_mode", new StringBody(ON)); //$NON-NLS-1$
            entity.addPart("debug_host", new StringBody(debugHost)); //$NON-NLS-1$
        }
        if (devMode)
        {
            entity.addPart("dev_mode", new StringBody(ON)); //$NON-NLS-1$
        }
        if (debugNative)
        {
            entity.addPart("debug_native", new StringBody(ON)); //$NON-NLS-1$
        }
        if (command == Command.INSTALL || command == Command.INSTALL_AND_LAUNCH || command == Command.INSTALL_DEBUG_TOKEN || command == Command.PUT_FILE)
        {
            // For PUT_FILE this reads the id and name from the package and then points barFile at
            // loadPath, so the file part carries the host file rather than the package.
            checkBarFile();
            if (barFile == null)
            {
                throw new IllegalArgumentException(Messages.getString("Deploy.MissingPackage")); //$NON-NLS-1$
            }
            // Sent as application/zip whatever the file holds.
            entity.addPart("file", new FileBody(new File(barFile), "application/zip")); //$NON-NLS-1$  //$NON-NLS-2$
        }

        if (command == Command.LAUNCH || command == Command.INSTALL_AND_LAUNCH || command == Command.TERMINATE || command == Command.IS_RUNNING || command == Command.GET_FILE
                || command == Command.PUT_FILE)
        {
            // For PUT_FILE, checkBarFile has already resolved both values, so the swapped-in host
            // file is never read as a manifest.
            verifyPackageId();
            verifyPackageName();
            entity.addPart("package_id", new StringBody(packageId)); //$NON-NLS-1$
            entity.addPart("package_name", new StringBody(packageName)); //$NON-NLS-1$
        }
        else if (command == Command.UNINSTALL || command == Command.VERIFY)
        {
            verifyPackageId();
            entity.addPart("package_id", new StringBody(packageId)); //$NON-NLS-1$
            if (packageName != null)
            {
                entity.addPart("package_name", new StringBody(packageName)); //$NON-NLS-1$
            }
        }
        if (command == Command.GET_FILE || command == Command.PUT_FILE)
        {
            // assetPath is set only by -getFile, -putFile and -exitCode.
            entity.addPart("asset_path", new StringBody(assetPath)); //$NON-NLS-1$
        }
    }

    /**
     * When the id is missing and a package is known, the manifest is read. readPackage sets both
     * id and name, so in that case a name given on the command line is replaced by the manifest's
     * value, or null. Throws if the id is still missing.
     */
    protected void verifyPackageId() throws IOException
    {
        if (packageId == null && barFile != null)
        {
            readPackage();
        }
        if (packageId == null)
        {
            throw new IllegalArgumentException(Messages.getString("Deploy.MissingPackageId")); //$NON-NLS-1$
        }
    }

    /**
     * Mirror of verifyPackageId: reading the manifest here also overwrites packageId.
     */
    protected void verifyPackageName() throws IOException
    {
        if (packageName == null && barFile != null)
        {
            readPackage();
        }
        if (packageName == null)
        {
            throw new IllegalArgumentException(Messages.getString("Deploy.MissingPackageName")); //$NON-NLS-1$
        }
    }

    /**
     * Walks the archive entries in order until META-INF/MANIFEST.MF, reads it whole, and takes
     * Package-Id and Package-Name from it. Without that entry both fields keep their values; a
     * manifest lacking an attribute sets that field to null.
     */
    protected void readPackage() throws IOException
    {
        ZipInputStream zip = new ZipInputStream(new FileInputStream(barFile));
        try
        {
            while (true)
            {
                ZipEntry zipEntry = zip.getNextEntry();
                if (zipEntry == null)
                {
                    return;
                }
                if (!zipEntry.isDirectory())
                {
                    String name = zipEntry.getName();
                    if (name.equals("META-INF/MANIFEST.MF")) //$NON-NLS-1$
                    {
                        ByteArrayOutputStream manifestBytes = new ByteArrayOutputStream();
                        int n;
                        byte[] buf = new byte[4096];
                        while ((n = zip.read(buf, 0, buf.length)) >= 0)
                        {
                            manifestBytes.write(buf, 0, n);
                        }

                        // Decoded with the platform default charset.
                        String manifest = manifestBytes.toString();

                        packageId = getManifestAttr("Package-Id", manifest); //$NON-NLS-1$

                        packageName = getManifestAttr("Package-Name", manifest); //$NON-NLS-1$

                        return;
                    }
                }
                // Moves on to the next entry; never reached for the manifest, which returns above.
                zip.closeEntry();
            }
        }
        finally
        {
            // Close failures are ignored, so they cannot replace the result or an earlier
            // exception.
            try
            {
                zip.close();
            }
            catch (IOException ex)
            {
            }
        }
    }

    /**
     * Finds the first "Name: value" anywhere in the text. The '.' pattern stops at line
     * terminators, so the value runs to the end of its line; "Package-Id: abc\r\n" gives "abc".
     * The name is used as a regular expression without quoting.
     */
    private String getManifestAttr(String string, String manifest)
    {
        Pattern pattern = Pattern.compile(string + ": (.*)"); //$NON-NLS-1$

        // search and skip if not found
        Matcher matcher = pattern.matcher(manifest);
        if (matcher.find())
        {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Reads the reply in 4 KB chunks and splits it on '\n', echoing each line to out and the
     * callback. The first error line becomes a DeployException, which is thrown only after the
     * whole stream is consumed, so later lines are still shown. The stream is closed in every
     * case.
     */
    protected void printResponse(InputStream input) throws IOException, DeployException
    {
        DeployException e = null;
        try
        {
            byte[] buf = new byte[4096];
            String line;
            String all = ""; //$NON-NLS-1$
            while (true)
            {
                // Trace: with "A\nB" pending, "A" is taken and "B" kept. When the next read
                // returns no data, "B" becomes the last line, and the pass after that, with an
                // empty buffer, ends the loop.
                int i = all.indexOf('\n');
                if (i >= 0)
                {
                    line = all.substring(0, i);
                    all = all.substring(i + 1);
                }
                else
                {
                    int n = input.read(buf);
                    if (n > 0)
                    {
                        // ISO-8859-1 maps each byte to exactly one char, so chunks can be joined
                        // without splitting a multibyte character; each line is re-decoded below.
                        all += new String(buf, 0, n, StandardCharsets.ISO_8859_1);
                        continue;
                    }
                    if (all.length() == 0)
                    {
                        if (e != null)
                        {
                            throw e;
                        }
                        return;
                    }
                    line = all;
                    all = ""; //$NON-NLS-1$
                }
                // Turns the line back into its original bytes and decodes them with the platform
                // default charset.
                line = new String(line.getBytes(StandardCharsets.ISO_8859_1));
                if (matchErrorLine(line))
                {
                    // Only the first error line becomes the exception message.
                    if (e == null)
                    {
                        e = new DeployException(line);
                    }
                }
                // Once the first error is an authentication failure and suppressAuthError is set,
                // this line and every later one are replaced by the stale-session notice.
                if (e != null && e.isAuthenticationFailure() && suppressAuthError)
                {
                    String message = MessageFormat.format(Messages.getString("Deploy.Info"), Messages.getString("Deploy.ResetStaleSession"));
                    out.println(message);
                    if (progressCallback != null)
                    {
                        progressCallback.printMessage(message);
                    }
                }
                else
                {
                    out.println(line);
                    if (progressCallback != null)
                    {
                        progressCallback.printMessage(line);
                    }
                }

                // A line starting "Info: Sending File:" marks the start of file data. Unless
                // savePath is "-", what is left in the buffer and the rest of the stream are
                // written raw to savePath, and the loop then finds the stream exhausted. With "-"
                // the data is echoed as lines instead.
                if (line.startsWith("Info: Sending File:") && !savePath.equals("-")) //$NON-NLS-1$
                {
                    FileOutputStream fileOut = new FileOutputStream(savePath);
                    try
                    {
                        fileOut.write(all.getBytes(StandardCharsets.ISO_8859_1));
                        all = ""; //$NON-NLS-1$

                        int n;
                        while ((n = input.read(buf)) > 0)
                        {
                            fileOut.write(buf, 0, n);
                        }
                    }
                    finally
                    {
                        fileOut.close();
                        // In the finally block, so the saved-file notice is printed even when a
                        // write fails.
                        printInfo(MessageFormat.format(Messages.getString("Deploy.FileSaved"), savePath));
                    }

                }

            }
        }
        finally
        {
            input.close();
        }
    }

    /**
     * An error line starts with "Error:" or "result::failure"; the method is protected, so a
     * subclass can change what counts.
     */
    protected boolean matchErrorLine(String line)
    {
        return line.startsWith("Error:") || line.startsWith("result::failure"); //$NON-NLS-1$
    }

    /**
     * Applies the arguments left to right over fresh defaults; an option that takes a value reads
     * args[i+1] and moves i past it. With no arguments it prints help and returns without
     * resetting earlier values. Unless -gui is given, it ends by requiring a command and a device,
     * but -version and -devices return before those checks.
     */
    protected void parseCommandLineOptions(String[] args)
    {
        if (args.length == 0)
        {
            printHelp();
            return;
        }
        cleanInputVars();

        for (int i = 0; i < args.length; i++)
        {
            String arg = args[i];
            if (arg.equalsIgnoreCase("-installApp")) //$NON-NLS-1$
            {
                // -installApp and -launchApp in either order give INSTALL_AND_LAUNCH.
                if (command == Command.LAUNCH)
                {
                    command = Command.INSTALL_AND_LAUNCH;
                }
                else
                {
                    command = Command.INSTALL;
                }
            }
            else if (arg.equalsIgnoreCase("-test")) //$NON-NLS-1$
            {
                command = Command.TEST;
            }
            else if (arg.equalsIgnoreCase("-uninstallApp")) //$NON-NLS-1$
            {
                command = Command.UNINSTALL;
            }
            else if (arg.equalsIgnoreCase("-terminateApp")) //$NON-NLS-1$
            {
                command = Command.TERMINATE;
            }
            else if (arg.equalsIgnoreCase("-isAppRunning")) //$NON-NLS-1$
            {
                command = Command.IS_RUNNING;
            }
            else if (arg.equalsIgnoreCase("-listInstalledApps")) //$NON-NLS-1$
            {
                command = Command.LIST;
            }
            else if (arg.equalsIgnoreCase("-listDeviceInfo")) //$NON-NLS-1$
            {
                command = Command.DEVICE_INFO;
            }
            else if (arg.equalsIgnoreCase("-verifyApp")) //$NON-NLS-1$
            {
                command = Command.VERIFY;
            }
            else if (arg.equalsIgnoreCase("-getFile")) //$NON-NLS-1$
            {
                command = Command.GET_FILE;
                // Two values are consumed. For "-getFile a b dev" at i=0, assetPath is args[1] and
                // i becomes 1; savePath is args[2] and i becomes 2. The loop's increment then
                // reaches "dev", which is taken as the device.
                assetPath = getArgFilePath(args, i);
                i++;
                savePath = getArgFilePath(args, i);
                i++;
            }
            else if (arg.equalsIgnoreCase("-putFile")) //$NON-NLS-1$
            {
                command = Command.PUT_FILE;
                // Host file first, then the sandbox path.
                loadPath = getArgFilePath(args, i);
                i++;
                assetPath = getArgFilePath(args, i);
                i++;
            }
            else if (arg.equalsIgnoreCase("-exitCode") || arg.equalsIgnoreCase("-printExitCode")) //$NON-NLS-1$
            {
                // Downloads a fixed log file from the sandbox and echoes it, because savePath "-"
                // prints instead of saving.
                command = Command.GET_FILE;
                assetPath = "logs/devmode_exitcode.txt"; //$NON-NLS-1$
                savePath = "-"; //$NON-NLS-1$
            }
            else if (arg.equalsIgnoreCase("-launchApp")) //$NON-NLS-1$
            {
                if (command == Command.INSTALL)
                {
                    command = Command.INSTALL_AND_LAUNCH;
                }
                else
                {
                    command = Command.LAUNCH;
                }
            }
            else if (arg.equalsIgnoreCase("-installDebugToken")) //$NON-NLS-1$
            {
                command = Command.INSTALL_DEBUG_TOKEN;
                barFile = getArg(args, i);
                i++;
                File file = new File(barFile);
                // The token file is checked while parsing, whereas other package files are checked
                // by checkBarFile when the request is built.
                if (!file.exists() || !file.isFile() || !file.canRead())
                {
                    throw new IllegalArgumentException(Messages.getString("Deploy.FileProblem", file)); //$NON-NLS-1$
                }
            }
            else if (arg.equalsIgnoreCase("-device")) //$NON-NLS-1$
            {
                // A second device is rejected, whether the first came from -device or from an
                // earlier bare argument.
                if (deviceIP != null)
                {
                    throw new IllegalArgumentException(Messages.getString("Deploy.UnknownArgument", deviceIP)); //$NON-NLS-1$
                }
                setDeviceIpAndPort(getArg(args, i));
                i++;
            }
            else if (arg.equalsIgnoreCase("-debugHost") || arg.equals("-connect")) //$NON-NLS-1$    
            {
                // "-connect" is matched case-sensitively, "-debugHost" is not.
                debugHost = getArg(args, i);
                i++;
            }
            else if (arg.equalsIgnoreCase("-package")) //$NON-NLS-1$
            {
                barFile = getArg(args, i);
                i++;
            }
            else if (arg.equals("-platform")) //$NON-NLS-1$
            {
                // The value is consumed and ignored.
                getArg(args, i);
                i++;
            }
            else if (arg.equalsIgnoreCase("-package-id")) //$NON-NLS-1$
            {
                packageId = getArg(args, i);
                i++;
            }
            else if (arg.equalsIgnoreCase("-devMode")) //$NON-NLS-1$
            {
                devMode = true;
            }
            else if (arg.equalsIgnoreCase("-debugNative")) //$NON-NLS-1$
            {
                debugNative = true;
            }
            else if (arg.equalsIgnoreCase("-package-name")) //$NON-NLS-1$
            {
                packageName = getArg(args, i);
                i++;
            }
            else if (arg.equalsIgnoreCase("-package-fullname")) //$NON-NLS-1$ 
            {
                String fullName = getArg(args, i);
                i++;
                // The last 27 characters become the id, and a '.' must sit just before them. For a
                // 30-character value the '.' must be at index 2; the id is characters 3 to 29 and
                // the name is characters 0 and 1. Values of 27 characters or fewer are rejected.
                int splitIndex = fullName.length() - 27;
                if (splitIndex <= 0 || !fullName.substring(splitIndex - 1, splitIndex).equals(".")) //$NON-NLS-1$
                {
                    throw new IllegalArgumentException(Messages.getString("Deploy.InvalidFullPackageName", fullName)); //$NON-NLS-1$
                }
                packageId = fullName.substring(splitIndex);
                packageName = fullName.substring(0, splitIndex - 1);
            }
            else if (arg.equals("-platformsdk")) //$NON-NLS-1$
            {
                sdk = getArg(args, i);
                i++;
            }
            else if (arg.equals("-user")) //$NON-NLS-1$
            {
                user = getArg(args, i);
                i++;
            }
            else if (arg.equals("-password")) //$NON-NLS-1$
            {
                // Taken verbatim, with no trimming and no blank check, so surrounding spaces are
                // kept.
                password = getArgNoChecks(args, i);
                i++;
            }
            else if (arg.equals("-version")) //$NON-NLS-1$
            {
                // Parsing stops here: later arguments are ignored and the command and device
                // checks are skipped.
                printVersion();
                return;

            }
            else if (arg.equals("-verbose") || arg.equals("-v")) //$NON-NLS-1$ //$NON-NLS-2$
            {
                verbose = true;
            }
            else if (arg.equals("-gui")) //$NON-NLS-1$
            {
                gui = true;
            }
            else if (arg.equals("-devices")) //$NON-NLS-1$
            {
                // After printing the detected devices, returns early just as -version does.
                DeviceDetector.getInstance().printDevices(out);
                return;
            }
            else
            {
                // Bare arguments fill the device first and then the package; a third one is an
                // error.
                if (arg.startsWith("-")) //$NON-NLS-1$
                {
                    throw new IllegalArgumentException(Messages.getString("Deploy.UnknownArgument", arg)); //$NON-NLS-1$
                }
                if (deviceIP == null)
                {
                    setDeviceIpAndPort(arg);
                }
                else if (barFile == null)
                {
                    barFile = arg;
                }
                else
                {
                    throw new IllegalArgumentException(Messages.getString("Deploy.UnknownArgument", arg)); //$NON-NLS-1$
                }
            }
        }
        // With -gui both may be missing, and Gui.run receives whatever was given.
        if (!gui && command == null)
        {
            throw new IllegalArgumentException(Messages.getString("Deploy.NoCommand")); //$NON-NLS-1$
        }
        if (!gui && deviceIP == null)
        {
            throw new IllegalArgumentException(Messages.getString("Deploy.NoDevice")); //$NON-NLS-1$
        }
    }

    /**
     * Resets every per-run option, with user defaulting to "1000" and password to an empty string.
     * verbose, useMemoryCookieStore, out, the callback and the HTTP session are left untouched.
     */
    private void cleanInputVars()
    {
        command = null;
        barFile = null;
        deviceIP = null;
        devicePort = HTTPS_PORT;
        sdk = null;
        user = "1000"; //$NON-NLS-1$
        password = ""; //$NON-NLS-1$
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
     * Checks the file to be uploaded. For PUT_FILE it first resolves the package id and name from
     * the package named by barFile, then points barFile at loadPath. That order matters: after the
     * swap, a missing id or name would be read from the host file. An IOException becomes an
     * IllegalArgumentException with the same message, and the final path must name an existing,
     * readable regular file.
     */
    public void checkBarFile()
    {
        if (loadPath != null)
        {
            try
            {
                verifyPackageId();
                verifyPackageName();
                barFile = loadPath;
            }
            catch (IOException e)
            {
                throw new IllegalArgumentException(e.getLocalizedMessage());
            }
        }
        if (barFile != null)
        {
            File file = new File(barFile);
            if (!file.exists() || !file.isFile() || !file.canRead())
            {
                throw new IllegalArgumentException(Messages.getString("Deploy.FileProblem", file)); //$NON-NLS-1$
            }
        }
    }

    /**
     * Used in version and usage text; protected, so a subclass can change it.
     */
    protected String getToolName()
    {
        return "blackberry-deploy"; //$NON-NLS-1$
    }

    protected void printVersion()
    {
        out.println(getToolName() + " version " + TOOL_VERSION); //$NON-NLS-1$
        out.println("Copyright (C) 2010-2013 Research in Motion Limited"); //$NON-NLS-1$
    }

    /**
     * Prints the syntax indented two spaces and the description indented six.
     */
    private void usageLine(String message, String desc)
    {
        out.println("  " + message); //$NON-NLS-1$
        out.println("      " + desc); //$NON-NLS-1$
    }

    private void printHelp()
    {
        printVersion();
        out.println("This tool can be used for the remote deployment and management of applications."); //$NON-NLS-1$
        out.println("Usage: " + getToolName() + " <command> [<options>]"); //$NON-NLS-1$ //$NON-NLS-2$
        usageLine(
            "-installApp <device> <package>", //$NON-NLS-1$
            "Install the application. If it exists re-install it without removing the sandbox data"); //$NON-NLS-1$
        usageLine(
            "-installApp -launchApp [<options>] <device> <package>", //$NON-NLS-1$
            "Install the application, then launch it"); //$NON-NLS-1$
        usageLine(
            "-launchApp [<options>] <device> <package>", //$NON-NLS-1$
            "Launch the existing application (without installing)"); //$NON-NLS-1$
        usageLine(
            "-uninstallApp <device> <package>", //$NON-NLS-1$
            "Uninstall the application. If it is running it will be terminated"); //$NON-NLS-1$
        usageLine(
            "-terminateApp <device> <package>", //$NON-NLS-1$
            "Terminate the application"); //$NON-NLS-1$
        usageLine(
            "-isAppRunning <device> <package>", //$NON-NLS-1$
            "Check if the application is running"); //$NON-NLS-1$
        usageLine(
            "-printExitCode <device> <package>", //$NON-NLS-1$
            "Print the exit code of the application (if exited already)"); //$NON-NLS-1$
        usageLine(
            "-listInstalledApps <device>", //$NON-NLS-1$
            "List installed applications"); //$NON-NLS-1$
        usageLine(
            "-listDeviceInfo <device>", //$NON-NLS-1$
            "List device properties"); //$NON-NLS-1$
        usageLine(
            "-installDebugToken <token> <device>", //$NON-NLS-1$
            "Install the debug token, where <token> is a path to debug token file"); //$NON-NLS-1$
        usageLine(
            "-getFile <path> <saveAs> <device>",
            "Download file from a <path> relative to application sandbox and store in <saveAs> file, or print to console if <saveAs> is - (minus)");
        usageLine(
            "-putFile <hostFile> <path> <device>",
            "Upload <hostFile> and save to <path> file relative to application sandbox (<path> cannot be a directory)");
        usageLine(
            "-gui [<device> <package>]", //$NON-NLS-1$
            "Starts graphical user interface"); //$NON-NLS-1$

        out.println("<device> - specify device identification and access credentials:"); //$NON-NLS-1$
        out.println("  [-device] <host> [-password <password>]"); //$NON-NLS-1$
        out.println("Where:"); //$NON-NLS-1$
        out.println("  <password>     - password for device authorization"); //$NON-NLS-1$
        out.println("  <host>         - hostname or the IP address of the target device or simulator"); //$NON-NLS-1$

        out.println("<package> - specify BAR file package OR specify package name and id (later for operations which do not involve installing):"); //$NON-NLS-1$
        out.println("  [-package] <bar-file> | -package-name  <package-name> -package-id <package-id> | -package-fullname <package-name>.<package-id> "); //$NON-NLS-1$

        out.println("Where:"); //$NON-NLS-1$
        out.println("  <bar-file>     - full or relative path to a bar file"); //$NON-NLS-1$
        out.println("  <package-id>   - package identifier, same as Package-Id in a BAR manifest file"); //$NON-NLS-1$
        out.println("  <package-name> - package name, same as Package-Name in the manifest"); //$NON-NLS-1$
        out.println("<options>:"); //$NON-NLS-1$
        out.println("  -debugHost <debugHost> - hostname or the IP address of the debugging host"); //$NON-NLS-1$
        out.println("  -debugNative   - hold native application immediately after the spawn to allow native debugging"); //$NON-NLS-1$
    }

    /**
     * Each of the four printFatalError overloads ends in System.exit, so none returns; this one
     * exits with code 1.
     */
    protected static void printFatalError(String e)
    {
        printFatalError(e, GENERAL_ERROR_EXIT_CODE);
    }

    protected static void printFatalError(String e, int exitCode)
    {
        System.err.println(Messages.getString("Deploy.Error", e)); //$NON-NLS-1$
        System.exit(exitCode);
    }

    /**
     * In verbose mode, a LoginSystemException's extra detail, which its message leaves out, is
     * printed too; the exit code is always 1.
     */
    protected static void printFatalError(Throwable e)
    {
        if (verbose)
        {
            e.printStackTrace();
            if (e instanceof LoginSystemException)
            {
                printDebug(((LoginSystemException) e).getExtra());
            }
        }
        printFatalError(e.getLocalizedMessage(), GENERAL_ERROR_EXIT_CODE);
    }

    /**
     * Used for login denials, where the exit code tells whether retries remain.
     */
    protected static void printFatalError(Throwable e, int exitCode)
    {
        if (verbose)
        {
            e.printStackTrace();
        }
        printFatalError(e.getLocalizedMessage(), exitCode);
    }

    /**
     * Splits an optional port off the device text. "[::1]:8443" splits on "]:" into "[::1" and
     * "8443"; dropping the leading '[' gives host "::1" and port 8443. "devhost:444" splits on ':'
     * into host and port. Anything else, including a bare IPv6 address with several colons, is
     * taken whole as the host and the port is left unchanged. A non-numeric port is an argument
     * error.
     */
    private void setDeviceIpAndPort(String arg) {
        String portString = null;
        String[] ipv6Split = arg.split("\\]:");
        if (ipv6Split.length == 2) {
            // IPv6 with port number
            deviceIP = ipv6Split[0].replaceFirst("^\\[", "");
            portString = ipv6Split[1];
        } else {
            String[] split = arg.split(":");
            if (split.length == 2) {
                // IPv4 with port number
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
                // Invalid port number
                throw new IllegalArgumentException(Messages.getString("Deploy.InvalidArgument", arg));
            }
        }
    }

    /**
     * Like getArg, but refuses a value that looks like an option; a lone "-" passes, which
     * -getFile uses to print instead of save.
     */
    private String getArgFilePath(String[] args, int i)
    {
        String arg = getArg(args, i);
        if (arg.length() > 1 && arg.startsWith("-")) //$NON-NLS-1$
        {
            throw new IllegalArgumentException(Messages.getString("Deploy.ExpectingMoreOptions", arg)); //$NON-NLS-1$
        }
        return arg;
    }

    /**
     * Returns the next argument trimmed; a blank value is an error naming the option.
     */
    private String getArg(String[] args, int i)
    {
        String arg = getArgNoChecks(args, i);
        String value = arg.trim();
        if (value.length() == 0)
        {
            throw new IllegalArgumentException(Messages.getString("Deploy.InvalidArgument", args[i])); //$NON-NLS-1$
        }
        return value;
    }

    /**
     * Returns args[i+1] unchanged; fails when the option is the last argument or the element is
     * null.
     */
    protected String getArgNoChecks(String[] args, int i)
    {
        int j = i + 1;
        if (j >= args.length)
        {
            throw new IllegalArgumentException(Messages.getString("Deploy.MissingArgument", args[i])); //$NON-NLS-1$
        }
        String arg = args[j];
        if (arg == null)
        {
            throw new IllegalArgumentException(Messages.getString("Deploy.BadArgument", j)); //$NON-NLS-1$
        }
        return arg;
    }

    /**
     * Sets HTTP/1.1, a 10-second connect timeout (10 * 1000 ms) and the user agent, then registers
     * HTTPS_SCHEME so https URLs use it. Being public and static, it can configure any client the
     * same way.
     */
    public static void initHttpClient(HttpClient httpClient)
    {
        httpClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1); //$NON-NLS-1$

        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10 * 1000);

        HttpProtocolParams.setUserAgent(httpClient.getParams(), USER_AGENT);

        httpClient.getConnectionManager().getSchemeRegistry().register(HTTPS_SCHEME);
    }

    /**
     * Builds the https Scheme on port 443 used by every configured client. It runs during class
     * initialization through HTTPS_SCHEME, so a failure is wrapped in a RuntimeException and
     * surfaces as an ExceptionInInitializerError when the class is first used.
     */
    public static Scheme initializeScheme()
    {
        try
        {
            SSLContext ctx = SSLContext.getInstance("SSL"); //$NON-NLS-1$
            X509TrustManager tm = new X509TrustManager()
            {
                public void checkClientTrusted(X509Certificate[] xcs, String string) throws CertificateException
                {
                }

                public void checkServerTrusted(X509Certificate[] xcs, String string) throws CertificateException
                {
                }

                public X509Certificate[] getAcceptedIssuers()
                {
                    return null;
                }
            };
            ctx.init(null, new TrustManager[] { tm }, new SecureRandom());
            SSLSocketFactory ssf = new SSLSocketFactory(ctx);
            ssf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            return new Scheme("https", ssf, HTTPS_PORT); //$NON-NLS-1$
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Null turns forwarding off; printResponse checks before each call.
     */
    public void setProgressCallback(ProgressCallBack callback)
    {
        progressCallback = callback;
    }

    public boolean isUseMemoryCookieStore()
    {
        return useMemoryCookieStore;
    }

    public void setUseMemoryCookieStore(boolean useMemoryCookieStore)
    {
        this.useMemoryCookieStore = useMemoryCookieStore;
    }

    /**
     * Redirects echoed lines, info, help and version text; debug output and fatal errors still go
     * to System.out and System.err.
     */
    public void setOut(PrintStream out)
    {
        this.out = out;
    }

    /**
     * Thrown by printResponse with the first error line as its message; main exits with code 2
     * without printing it again.
     */
    public static class DeployException extends Exception
    {
        private static final long serialVersionUID = 1052638641578582975L;

        public DeployException(String string)
        {
            super(string);
        }

        public DeployException()
        {
            super();
        }

        /**
         * Compares against the whole line exactly, so any extra text makes this false.
         */
        public boolean isAuthenticationFailure()
        {
            return "Error: User authentication failed".equals(getMessage()); //$NON-NLS-1$
        }

    }

    /**
     * Carries the device's counts of failed attempts and retries left. With 0 remaining, the
     * message reports only the failures; otherwise it passes failures and total, e.g. 2 failed and
     * 3 remaining pass 2 and 5.
     */
    public static class LoginAuthException extends LoginException
    {
        private static final long serialVersionUID = -8357903242508852003L;
        private int failedAttempts;
        private int remaining;

        public LoginAuthException(int failedAttempts, int remaining)
        {
            super(remaining == 0 ? Messages.getString("Deploy.AuthFailNoMoreAttempts", failedAttempts) //$NON-NLS-1$
                : Messages.getString("Deploy.AuthFailNAttempts", failedAttempts, failedAttempts + remaining)); //$NON-NLS-1$
            this.failedAttempts = failedAttempts;
            this.remaining = remaining;
        }

        /**
         * @return the failedAttempts
         */
        public int getFailedAttempts()
        {
            return failedAttempts;
        }

        /**
         * @return the remaining
         */
        public int getRemaining()
        {
            return remaining;
        }

    }

    /**
     * Always carries the generic system-error message. The optional extra text describes what went
     * wrong in the response and is printed only in verbose mode, by printFatalError.
     */
    public static class LoginSystemException extends LoginException
    {
        private static final long serialVersionUID = 3940066118199760534L;
        private String extra;

        public LoginSystemException()
        {
            super(Messages.getString("Deploy.SystemError")); //$NON-NLS-1$
        }

        public LoginSystemException(String extra)
        {
            super(Messages.getString("Deploy.SystemError")); //$NON-NLS-1$
            this.extra = extra;
        }

        public String getExtra()
        {
            return extra;
        }

    }

    /**
     * Base of the login failures; main reports it with exit code 1 unless it is a
     * LoginAuthException.
     */
    public static class LoginException extends Exception
    {
        private static final long serialVersionUID = -9045585285802961297L;

        public LoginException(String string)
        {
            super(string);
        }

        public LoginException()
        {
        }

    }

}
