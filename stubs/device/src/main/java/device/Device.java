package device;

/**
 * Device stand-in: a plain program that plays the part of a device for the tools, on 127.0.0.1 only.
 * It is not a device; it keeps what it is sent in a temporary folder and answers from that.
 */
public class Device {
    public static void main(String[] args) {
        System.out.println("device stand-in");
        // The secure target on 4455 and the RTAS server side: -targetNoPassword, -targetVersion <n>, -targetSession <s>, -rtasPort <p>
        SecureTarget.start(args[1], args);
    }
}
