package net.rim.tools.bar;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Class implementation for handling errors in parsing the manifest file. 
 */
public final class ManifestException extends Exception
{
    //Generated serial version id
    private static final long serialVersionUID = 4646997725985984102L;

    /*
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage()
    {
        StringBuilder sb = new StringBuilder();

        // Each message is followed by a line break only when there is more than one message
        String NL = System.getProperty("line.separator");
        for (String message : errorMessages) {
            sb.append(message);
            if(errorMessages.size() > 1){
                sb.append(NL);
            }
        }

        return sb.toString();
    }

    /*
     * Returns a list of all the error messages in this exception
     */
    public Vector<String> getMessageList() {
        Vector<String> messages = new Vector<String>();
        // Copies into a new Vector each call, so changes to the returned list do not alter this
        // exception's messages.
        messages.addAll(errorMessages);
        return messages;
    }

    public int getErrorCount() {
        return errorMessages.size();
    }

    public int getErrorCode(int index) {
        // Always -1 whatever the index.
        return -1;
    }

    /**
     * Returns the relevant file for this exception, if any
     * @return the file name, or null if none was set
     */
    public String getFileName(int index){
        // The index is ignored; every index gives the same file name.
        return filename;
    }

    public String getFileName() {
        return filename;
    }

    // A list of error messages encapsulated by this exception
    private List<String> errorMessages = new ArrayList<String>();
    private String filename;

    // Constructors
    ManifestException(List<String> errorMessages) {
        // Keeps the caller's list itself, so later changes to that list show up in getMessage and
        // getErrorCount.
        this.errorMessages = errorMessages;
    }

    ManifestException(String errorMessage) {
        errorMessages.add(errorMessage);
    }

    ManifestException(Vector<ManifestException> errors) {
        for(ManifestException manifestException : errors){
            // Each nested exception adds its whole getMessage text as one entry, so several nested
            // messages become one line-separated message here.
            errorMessages.add(manifestException.getMessage());
        }
    }

    void setFileName(String filename){
        this.filename = filename;
    }
}
