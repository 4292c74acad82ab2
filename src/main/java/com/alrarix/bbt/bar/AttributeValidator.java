/*
 * Checks attribute values and reports the first problem found by throwing
 * IllegalArgumentException, so validate returning true means every check passed. The constructor
 * used picks the mode: the length/alphabet constructor checks plain text values, while the
 * package-type constructor sets userFiles and checks asset paths against the packaged files.
 * validate takes the asset branch whenever userFiles is non-null.
 */
package com.alrarix.bbt.bar;

import com.alrarix.bbt.packager.BARPackageType;

import java.io.File;
import java.util.Map;
import java.util.regex.Pattern;

public class AttributeValidator {
    /**
     * These three settings are read only in plain-text mode; the asset constructor leaves them at
     * their defaults.
     */
    private boolean canBeEmpty = true;
    private int maxChar = -1;
    private Alphabet alpha = null;
    private Map<String, File> userFiles;
    private BARPackageType packageType;

    /**
     * Patterns are applied with matches(), so the whole value must fit; LOCCHAR's ".*" still
     * rejects values containing a line break, because the pattern is compiled without DOTALL.
     */
    public enum Alphabet {
        LOCCHAR(".*"),
        /**
         * For example, "my_id2" passes but "2id" fails, because the first character must be a
         * letter or underscore.
         */
        IDENT("[a-zA-Z_][a-zA-Z0-9_]*"),
        /**
         * Like IDENT, but dots are allowed after the first character, so "com.app" passes and
         * ".app" fails.
         */
        PACKAGE("[a-zA-Z_][a-zA-Z0-9_.]*");

        private Pattern pattern;

        private Alphabet(String pattern) {
            this.pattern = Pattern.compile(pattern);
        }

        public Pattern getPattern() {
            return pattern;
        }
    }

    public AttributeValidator(boolean canBeEmpty, int maxChar, Alphabet alpha) {
        this.canBeEmpty = canBeEmpty;
        this.maxChar = maxChar;
        this.alpha = alpha;
    }

    /**
     * userFiles is keyed by path relative to the package type's assets folder, which is the form
     * the lookup below expects.
     */
    public AttributeValidator(BARPackageType packageType, Map<String, File> userFiles) {
        this.userFiles = userFiles;
        this.packageType = packageType;
    }

    public boolean validate(String att, String value) {

        if (userFiles != null) {
            validateAssetAttribute(att, value);
        } else {
            validateAttribute(value, canBeEmpty, maxChar, alpha, att);
        }

        // Always true on return, because failures surface as exceptions instead of a false result.
        return true;
    }

    protected void validateAssetAttribute(String att, String value) {
        if (value.startsWith("/")) {
            validationWarning(att + " asset value cannot be absolute path " + value);
        }

        if (value.contains("\\") || value.contains(":") || value.contains(";")) {
            validationWarning(att + " asset has invalid file character, use / as file separator " + value);
        }

        // The length limit applies to the value before the assets-folder prefix is stripped.
        if (value.length() > 255) {
            validationWarning(att + " asset file name is too long " + value + ": " + value.length());
        }

        // The prefix is stripped before the lookup; with NATIVE, "native/icon.png" becomes
        // "icon.png".
        final String assetsFolder = packageType.getAssetsFolder();
        if (value.startsWith(assetsFolder)) {
            value = value.substring(assetsFolder.length());
        }

        final File file = userFiles.get(value);
        // The default icon name is exempt only from the missing-entry warning; an entry that is
        // mapped but absent on disk still fails.
        if (file == null && !"blackberry-tablet-default-icon.png".equals(value)) {
            validationWarning(att + " asset cannot be found in the list of packaged files " + value);
        } else if (file != null && !file.exists()) {
            validationWarning(att + " asset file does not exist " + file);
        }

    }

    private void validateAttribute(String value, boolean canBeEmpty, int maxChar, Alphabet alpha, String name) {
        if (!canBeEmpty && value.trim().length() == 0) {
            validationWarning(name + " cannot be empty");
        }
        // The length counts the untrimmed value, so with maxChar 10 an 11-character value fails.
        if (value.length() > maxChar) {
            validationWarning(name + " exceeds " + maxChar + " chars");
        }
        if (!alpha.getPattern().matcher(value).matches()) {
            validationWarning(name + " has invalid characters or syntax: " + value);
        }
    }

    /**
     * Every warning is fatal, so later checks never run once one has failed.
     */
    private void validationWarning(String string) {
        throw new IllegalArgumentException(string);
    }

}
