package com.alrarix.bbt.packager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asset definition for packaging.
 */
public class Asset {
    private String sourcePath;
    private String absoluteSourcePath;
    private String targetPath;
    private boolean entry;
    private String id;
    private String type;
    private String entryPointId;

    /**
     * Globs are compiled into anchored regexes once, when added, not on every match.
     */
    private Collection<Pattern> inclusion = new ArrayList<Pattern>(1);
    private Collection<Pattern> exclusion = new ArrayList<Pattern>(1);

    // add special rules only are excluded with this special flag set
    private boolean useDefaultExclusion = true;
    private boolean publicAsset = false;
    /**
     * Filled once by the static block and shared by every Asset; it only applies while
     * useDefaultExclusion is true.
     */
    private static Collection<Pattern> defaultExcludes = new ArrayList<Pattern>();

    /**
     * Constructor.
     *
     * @param sourcePath path in file system to assets
     * @param targetPath path as it is referenced in the application
     */
    public Asset(String sourcePath, String targetPath) {
        setSourcePath(sourcePath);
        this.targetPath = targetPath;
    }

    /**
     * Path source patterns to skip *~, #*#, .#*, %*%, ._* CVS, .cvsignore, SCCS, vssver.scc svn
     * DS_Store GIT Mercurial Bazaar
     */
    static {
        addDPattern("**/*~");
        addDPattern("**/#*#");
        addDPattern("**/.#*");
        addDPattern("**/%*%");
        addDPattern("**/._*");
        // CVS
        addDPattern("**/CVS");
        addDPattern("**/CVS/**");
        addDPattern("**/.cvsignore");
        // SCCS
        addDPattern("**/SCCS");
        addDPattern("**/SCCS/**");
        // Visual SourceSafe
        addDPattern("**/vssver.scc");
        // Subversion
        addDPattern("**/.svn");
        addDPattern("**/.svn/**");
        // Mac
        addDPattern("**/.DS_Store");
        // Git
        addDPattern("**/.git");
        addDPattern("**/.git/**");
        addDPattern("**/.gitattributes");
        addDPattern("**/.gitignore");
        addDPattern("**/.gitmodules");
        // Mercurial
        addDPattern("**/.hg");
        addDPattern("**/.hg/**");
        addDPattern("**/.hgignore");
        addDPattern("**/.hgsub");
        addDPattern("**/.hgsubstate");
        addDPattern("**/.hgtags");
        // Bazaar
        addDPattern("**/.bzr");
        addDPattern("**/.bzr/**");
        addDPattern("**/.bzrignore");

        // always skip auto generated index file for assets
        addDPattern("**/.assets.index");

    }

    /**
     * Add default pattern to exclude paths by to the global list.
     *
     * @param pattern file name pattern
     */
    private static void addDPattern(String pattern) {
        defaultExcludes.add(toPattern(pattern));
    }

    /**
     * Get source path of the asset.
     *
     * @return source path
     */
    public String getSourcePath() {
        return sourcePath;
    }

    /**
     * Set source path of the asset.
     *
     * @param sourcePath path to be set
     */
    public void setSourcePath(String sourcePath) {
        // sourcePath keeps the caller's relative form with slashes, while absoluteSourcePath holds
        // the canonical form that isAccepted compares against.
        this.sourcePath = sourcePath.replaceAll("\\\\", "/");
        this.absoluteSourcePath = canonicPath(sourcePath);
    }

    /**
     * Returns canonic path.
     *
     * @param path file system path
     * @return canonic path
     */
    public String canonicPath(String path) {
        File f;
        try {
            // Canonicalisation resolves "..", "." and links, so the same file reached by two
            // spellings gives one string.
            f = new File(path).getAbsoluteFile().getCanonicalFile();
        } catch (IOException e) {
            // If canonicalisation fails, falls back to the plain absolute path so a result is
            // always returned.
            f = new File(path).getAbsoluteFile();
        }

        return f.getPath().replaceAll("\\\\", "/");
    }

    /**
     * Get target path of the asset.
     *
     * @return target path
     */
    public String getTargetPath() {
        return targetPath;
    }

    /**
     * Set target path.
     *
     * @param targetPath path of package
     */
    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    /**
     * Checks whether the asset is an entry-point.
     *
     * @return flag
     */
    public boolean isEntry() {
        return entry;
    }

    /**
     * Set entry-point flag.
     *
     * @param entry flag to be set
     */
    public void setEntry(boolean entry) {
        this.entry = entry;
    }

    /**
     * Get asset type.
     *
     * @return asset type.
     */
    public String getType() {
        return type;
    }

    /**
     * Set type of the asset.
     *
     * @param type type of the asset
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Add inclusion pattern.
     *
     * @param pattern file pattern
     */
    public void addInclusion(String pattern) {
        // Null or empty patterns are silently ignored, because toPattern would reject them.
        if ((pattern != null) && (pattern.length() > 0))
            inclusion.add(toPattern(pattern));
    }

    /**
     * Add exclusion pattern.
     *
     * @param pattern file pattern
     */
    public void addExclusion(String pattern) {
        if ((pattern != null) && (pattern.length() > 0))
            exclusion.add(toPattern(pattern));
    }

    private static Pattern toPattern(String glob) {
        // An empty glob would only produce "^$"; callers are expected to filter such input out
        // first.
        if (glob == null || glob.length() == 0)
            throw new IllegalArgumentException();

        return Pattern.compile(toPatternStringSingle(glob));
    }

    public static String toPatternStringSingle(String source) {

        String glob = source;
        // Backslashes are turned into forward slashes so Windows-style globs compare against the
        // slash-normalised paths built by canonicPath.
        glob = glob.replaceAll("\\\\", "/");
        if (glob.endsWith("/"))
            glob = glob + "**";
        StringBuffer result = new StringBuffer("^");
        boolean quoted = false;

        while (glob.length() > 0) {
            String regex = null;
            char c = glob.charAt(0);

            switch (c) {
                case '*':
                    if (glob.startsWith("**/")) {
                        regex = "(?:.*/)?";
                        glob = glob.substring(2);
                    } else if (glob.startsWith("**")) {
                        regex = ".*";
                        // Skips the second '*'; together with the substring(1) below, both stars
                        // of "**" are consumed.
                        glob = glob.substring(1);
                    } else {
                        regex = "[^/]*";
                    }
                    break;
                case '?':
                    regex = ".";
                    break;
            }

            if (regex != null) {
                // A pending \Q literal run has to be closed before regex syntax is appended,
                // otherwise the wildcard would be matched literally.
                if (quoted) {
                    result.append("\\E");
                    quoted = false;
                }
                result.append(regex);
            } else {
                if (!quoted) {
                    result.append("\\Q");
                    quoted = true;
                }
                result.append(c);
            }

            glob = glob.substring(1);
        }

        // Closes a literal run that reaches the end of the glob.
        if (quoted) result.append("\\E");

        result.append("$");
        return result.toString();
    }

    /**
     * Test that file is asset
     *
     * @param file to check
     * @return true if file is asset false otherwise
     */
    public boolean isAccepted(File file) {

        // Directories are always accepted, so traversal can descend into them; filtering is
        // applied to files only.
        if (file.isDirectory())
            return true;
        String path = canonicPath(file.getPath());

        // An asset that names a single file accepts that file directly, without running any
        // pattern.
        if (path.equals(absoluteSourcePath)) {
            // for single files
            return true;
        } else if (path.startsWith(absoluteSourcePath)) {
            // for directories
            path = path.substring(absoluteSourcePath.length() + 1);
        }

        // When any inclusion patterns exist, a file must match at least one of them; exclusions,
        // then defaults, are checked only after that.
        if (inclusion.size() != 0 && !isMatching(inclusion, path))
            return false;

        if (exclusion.size() > 0 && isMatching(exclusion, path))
            return false;

        if ((useDefaultExclusion) && isMatching(defaultExcludes, path))
            return false;

        return true;
    }

    /**
     * Test whether specified patterns are matched by specified path.
     *
     * @param patterns to check
     * @param path     to check
     * @return true if patterns are matched by path false otherwise
     */
    private boolean isMatching(Collection<Pattern> patterns, String path) {
        for (Iterator<Pattern> iterator = patterns.iterator(); iterator.hasNext(); ) {
            Pattern pattern = iterator.next();
            if (isMatching(pattern, path))
                return true;
        }
        return false;
    }

    /**
     * Test whether specified patterns are matched by specified path.
     *
     * @param pattern to check
     * @param path    to check
     * @return true if pattern are matched by path false otherwise
     */
    private boolean isMatching(Pattern pattern, String path) {
        Matcher matcher = pattern.matcher(path);
        // find() is used rather than matches(), but every pattern already has ^ and $ anchors, so
        // the whole path must match.
        return matcher.find();
    }

    /**
     * Either argument may be null or empty, in which case no filter of that kind is added.
     */
    public void setFilters(String inc, String exc) {
        addInclusion(inc);
        addExclusion(exc);
    }

    public void setDefaultExcludes(boolean useDefault) {
        this.useDefaultExclusion = useDefault;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isPublic() {
        return publicAsset;
    }

    public void setPublic(boolean publicAsset) {
        this.publicAsset = publicAsset;
    }

    public String getEntryPointId() {
        return entryPointId;
    }

    public void setEntryPointId(String id) {
        this.entryPointId = id;
    }
}
