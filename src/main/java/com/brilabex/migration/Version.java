/*
 * Holds a platform version as four string components (major, minor, revision, build) and answers
 * whether a given version, or one read from a system-information ValueCollection, has reached the
 * release that introduced a feature. Each feature has a private table of introducing versions, one
 * per release line, listed newest first. The public checks pass that table to a shared private
 * routine that parses the components as integers and walks the table. Instances also compare, hash
 * and print themselves. Components default to "-1", and init keeps that default for any null
 * argument, so the stored strings are never null.
 */
package com.brilabex.migration;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.contentmanagement.IEntityDataUnmarshaller;
import com.brilabex.contentmanagement.IEntityUnmarshaller;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.collections.ValueCollection;

import java.util.function.Function;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class Version implements Comparable<Version>
{
    // These are the introducing versions for the new custom-index row format, newest release line
    // first. The order matters because the check returns true as soon as the major version exceeds
    // an entry's major.
    @SuppressWarnings("deprecation")
    private static final Version[] versionsIntroducingDataTableCustomIndexInNewFormat = new Version[]
    {
		new Version(9, 3, 0),
        new Version(9, 2, 4),
        new Version(9, 1, 8),
        new Version(9, 0, 13)
    };

    /**
     * Checks if the provided system information can serialize datatable index rows using a new format.
     * @param systemInformation - Holds information about the platform version. Must be non-null and have
     * all the required fields. 
     * @return true if it supports new custom index data table row format; otherwise, false.
     * @throws IllegalArgumentException if the provided system information does not have all the required system version information.
     */
    public static boolean isDataTableCustomIndexDataInNewFormatSupported(final ValueCollection systemInformation)
    {
        // Example: majorVersion "9", minorVersion "2" and revision "3" parse to 9.2.3. Against
        // 9.3.0 the minor is lower, so the loop moves on; 9.2.4 then matches major and minor, and
        // 3 >= 4 fails, giving false.
        return isPlatformVersionGreaterOrEqualTo(systemInformation, versionsIntroducingDataTableCustomIndexInNewFormat);
    }
    
    // These are the introducing versions for the protected password base type, newest first. Any
    // 9.x or later passes at the first entry because 9 > 8, while any 6.x falls through every
    // entry and fails unless it is 0.0.0.
    @SuppressWarnings("deprecation")
    private static final Version[] versionsIntroducingProtectedPasswordBasetype = new Version[]
	{
		new Version(8, 2, 0),
		new Version(8, 1, 8),
		new Version(8, 0, 12),
        new Version(7, 4, 14),
        new Version(7, 3, 18),
        new Version(7, 2, 21),
        new Version(7,1, 18),
        new Version(7,0, 14)
    };

	// Reads the version from a system-information collection and throws IllegalArgumentException
	// when majorVersion, minorVersion or revision is absent or null.
	public static boolean isProtectedPasswordBasetypeSupported(final ValueCollection systemInfo)
    {
		return isPlatformVersionGreaterOrEqualTo(systemInfo, versionsIntroducingProtectedPasswordBasetype);
	}
	
	// Example: 8.1.5 fails (same line as 8.1.8, and 5 < 8), 7.5.0 passes (same major as 7.4.14
	// with a greater minor), and a non-numeric component gives false.
	public static boolean isProtectedPasswordBasetypeSupported(Version version)
	{
		return isPlatformVersionGreaterOrEqualTo(version, versionsIntroducingProtectedPasswordBasetype);
	}

    /**
     * Determines if the provided value collection contains version information of a platform that equals or exceeds
     * the minimal given version information.
     * @param systemInfo - The value collection that holds the platform version information
     * @param introducedVersions - The acceptable minimal version of the platform
     * @return true if the provided collection has a version that equals or exceeds the provided minimal version.
     * Otherwise, false.
     * @throws IllegalArgumentException if the provided system information is invalid and does not contain required version information.
     */
    private static boolean isPlatformVersionGreaterOrEqualTo(final ValueCollection systemInfo, final Version[] introducedVersions)
    {
        ArgumentValidator.validateNotNull(systemInfo, "Argument [systemInfo] can not be null.");
        // Looks up one component as a string and refuses null, choosing the message by whether the
        // key is missing or present with a null value. The three lookups run in order, so the
        // first bad key is the one reported.
        final Function<String, String> getVersionComponent = key ->
        {
            final String component = systemInfo.getStringValue(key);
            if(null == component)
            {
                final String format;
                if(!systemInfo.containsKey(key)) format = "Argument [systemInfo] does not contain key [%s] and, therefore, does not contain sufficient version information.";
                else format = "Argument [systemInfo] contains a null value for key [%s] and, therefore, does not contain sufficient version information.";
                throw new IllegalArgumentException(String.format(format, key));
            }
            return component;
        };
        final String major = getVersionComponent.apply("majorVersion");
        final String minor = getVersionComponent.apply("minorVersion");
        final String revision = getVersionComponent.apply("revision");
        // The build is not read from systemInfo; this constructor sets it to "-1", and the table
        // walk ignores it.
        final Version version = new Version(major, minor, revision);
        return isPlatformVersionGreaterOrEqualTo(version, introducedVersions);
    }

    /**
     * Determines if the provided version equals or exceeds the minimal given version information.
     * @param version - The version information that is being checked
     * @param introducedVersions - The acceptable minimal version of the platform
     * @return true if the provided version equals or exceeds the provided minimal version.
     * Otherwise, false.
     * @throws IllegalArgumentException if the provided version or the introduced versions are missing.
     */
    private static boolean isPlatformVersionGreaterOrEqualTo(final Version version, final Version[] introducedVersions)
    {
        ArgumentValidator.validateNotNull(version, "Argument [version] can not be null.");
        // An empty table is rejected here, because the loop would otherwise fall straight through
        // to the 0.0.0 rule.
        ArgumentValidator.validateNotNullOrEmpty(introducedVersions, "Argument [introducedVersions] can not be null or empty.");
        
        final int major;
        // All three components are parsed before the table is consulted, so text such as "x" in
        // any of them gives false at once.
        try { major = Integer.parseInt(version.getMajor()); }
        catch(final NumberFormatException exception)
        {
            // A non-numeric major version is not considered supported.
            return false;
        }
        
        final int minor;
        try { minor = Integer.parseInt(version.getMinor()); }
        catch(final NumberFormatException exception)
        {
            // A non-numeric minor version is not considered supported.
            return false;
        }
        
        final int revision;
        try { revision = Integer.parseInt(version.getRevision()); }
        catch(final NumberFormatException exception)
        {
            // A non-numeric revision is not considered supported.
            return false;
        }

        /*
         * The first introducing version with the same major and minor version decides by its revision.
         * A greater major version, or the same major and a greater minor version, is supported.
         */
        for(final Version introducingVersion : introducedVersions)
        {
            // Table entries are built from ints, so their components always parse.
            final int introducingMajor = Integer.parseInt(introducingVersion.getMajor());
            // A greater major passes outright; a smaller major moves on to the next, older entry.
            if(major > introducingMajor) return true;
            else if (major == introducingMajor)
            {
                final int introducingMinor = Integer.parseInt(introducingVersion.getMinor());
                // With the same major, a greater minor passes and a smaller minor moves on to the
                // next entry.
                if(minor > introducingMinor) return true;
                else if(minor == introducingMinor)
                {
                    final int introducingRevision = Integer.parseInt(introducingVersion.getRevision());
                    // With the same major and minor, this entry decides and the loop ends. For
                    // example, 9.0.13 passes and 9.0.12 fails against 9.0.13.
                    return revision >= introducingRevision;
                }
            }
        }
        // version 0.0.0 is accepted as well
        return (0 == major) && (0 == minor) && (0 == revision);
    }
      
        // These are the delimiters toString uses: '.' between the first three components and '-'
        // before the build.
        private static final String VERSION_DELIMITER = String.valueOf('.');
        private static final String BUILD_DELIMITER = String.valueOf('-');
        
        // Every component starts as "-1", which init keeps whenever the matching argument is null;
        // isEmpty treats all four still being negative as empty.
        private String _major = "-1";
        private String _minor = "-1";
        private String _revision = "-1";
        private String _build = "-1";
            
        // Ints become their decimal strings, so (9, 3, 0, 12) stores "9", "3", "0" and "12".
        Version(int major, int minor, int revision, int build)
        {
            init(Integer.toString(major), Integer.toString(minor), Integer.toString(revision), Integer.toString(build));
        }

        // Public extension constructor. The build is fixed at "-1", which toString leaves out of
        // its output.
        @BrilabexExtensionApiMethod(since = {6, 6})
        public Version(int major, int minor, int revision)
        {
            this(Integer.toString(major), Integer.toString(minor), Integer.toString(revision), "-1");
        }

        // The strings are stored exactly as given, with no trimming or numeric check; a null
        // component keeps "-1".
        Version(String major, String minor, String revision, String build)
        {
            init(major, minor, revision, build);
        }

        Version(String major, String minor, String revision)
        {
            this(major, minor, revision, "-1");
        }

        
        // Copies all four components from the unmarshaller; any null one keeps its "-1" default.
        public Version(IEntityUnmarshaller unmarshaller) 
        {
            init(unmarshaller.getMajorVersion(), unmarshaller.getMinorVersion(), unmarshaller.getRevisionVersion(), unmarshaller.getBuildVersion());
        }

        // Same as the previous constructor, but the data unmarshaller's getters can throw checked
        // exceptions, so this constructor declares Exception.
        public Version(IEntityDataUnmarshaller unmarshaller) throws Exception
        {
            init(unmarshaller.getMajorVersion(), unmarshaller.getMinorVersion(), unmarshaller.getRevisionVersion(), unmarshaller.getBuildVersion());
        }
        
        // Returns true only when all four components parse to negative numbers, as with the "-1"
        // defaults. A non-numeric component counts as 0, so a version whose major is "x" and whose
        // other parts are "-1" is not empty.
        boolean isEmpty()
        {
            int major = -1;
            int minor = -1;
            int rev = -1;
            int build = -1;
            
            try 
            {
                major = Integer.parseInt(getMajor());
            }
            catch (NumberFormatException e)
            {
                major = 0;
            }
            
            try 
            {
                minor = Integer.parseInt(getMinor());
            }
            catch (NumberFormatException e)
            {
                minor = 0;
            }
            
            try 
            {
                rev = Integer.parseInt(getRevision());
            }
            catch (NumberFormatException e)
            {
                rev = 0;
            }
            
            try
            {
                build = Integer.parseInt(getBuild());
            }
            catch (NumberFormatException e)
            {
                build = 0;
            }
            
            return (major < 0) && (minor < 0) && (rev < 0) && (build < 0);
        }
        
        // The component getters return the raw strings and are private, so only this class reads
        // them.
        @BrilabexExtensionApiMethod(since = {6, 6})
        private String getMajor()
        {
            return _major;
        }

        @BrilabexExtensionApiMethod(since = {6, 6})
        private String getMinor()
        {
            return _minor;
        }

        @BrilabexExtensionApiMethod(since = {6, 6})
        private String getRevision()
        {
            return _revision;
        }

        @BrilabexExtensionApiMethod(since = {6, 6})
        private String getBuild()
        {
            return _build;
        }
                
                // Overwrites each field only for a non-null argument, which keeps every field
                // non-null.
                private void init(String major, String minor, String revision, String build)
                {
                    if (major != null)
                    {
                        _major = major;
                    }
                    
                    if (minor != null)
                    {
                        _minor = minor;
                    }
                    
                    if (revision != null)
                    {
                        _revision = revision;
                    }
                    
                    if (build != null)
                    {
                        _build = build;
                    }
                }

                // Combines all four components, matching equals, which also compares the build.
                @Override
                public int hashCode()
                {
                    final int prime = 31;
                    int result = 1;
                    result = prime * result + ((_build == null) ? 0 : _build.hashCode());
                    result = prime * result + ((_major == null) ? 0 : _major.hashCode());
                    result = prime * result + ((_minor == null) ? 0 : _minor.hashCode());
                    result = prime * result + ((_revision == null) ? 0 : _revision.hashCode());
                    return result;
                }

                @Override
                @BrilabexExtensionApiMethod(since = {6, 6})
                public boolean equals(Object obj)
                {
                    boolean isEqual = false;
                    
                    if (obj == null)
                    {
                        return false;
                    }
                    
                    if (obj.getClass() != this.getClass())
                    {
                        return false;
                    }
                    
                    Version version = (Version)obj;
                    
                    // Components compare as text, so "9" and "09" count as different versions
                    // here.
                    if (getMajor().equals(version.getMajor()) && getMinor().equals(version.getMinor())
                            && getRevision().equals(version.getRevision()) && getBuild().equals(version.getBuild()))
                    {
                        isEqual = true;
                    }
                    
                    return isEqual;
                }

                // Orders by major, then minor, then revision. The build never takes part, so
                // 9.3.0-5 and 9.3.0-7 compare as 0 even though equals treats them as different.
                @Override
                @BrilabexExtensionApiMethod(since = {6, 6})
                public int compareTo(Version version)
                {
                    // Starts at -1, so every path that does not find this version equal or greater
                    // returns -1.
                    int compareResult = -1;

                    //If we're in the initial state use new version.
                    if(getMajor().equals("0") && getMinor().equals("0") && (getRevision().equals("0") || getRevision().equals("-1")))
                    {
                        // A version 0.0.0 or 0.0.-1 is ranked as if its major were 1000. For
                        // example, 0.0.0 against 9.3.0 becomes 1000.0.0 against 9.3.0 and returns
                        // 1.
                        return new Version("1000", getMinor(), getRevision(), getBuild()).compareTo(version);
                    }
                    if(version.getMajor().equals("0") && version.getMinor().equals("0") && (version.getRevision().equals("0") || version.getRevision().equals("-1")))
                    {
                        // The argument gets the same rewrite, so 0.0.0 against 0.0.0 reaches equal
                        // "1000" majors and gives 0.
                        version = new Version("1000", version.getMinor(), version.getRevision(), version.getBuild());
                    }
                    
                    // First check the Major versions
                    if (getMajor().equals(version.getMajor()))
                    {
                        // Equal text at each level moves down to the next component, and all three
                        // equal gives 0.
                        if (getMinor().equals(version.getMinor()))
                        {
                            if (getRevision().equals(version.getRevision()))
                            {
                                compareResult = 0;
                            }
                            else
                            {
                                // Revisions that differ as text are compared as integers, with
                                // non-numeric text kept at -1. For example, 9.1.8 against 9.1.10
                                // gives -1 because 8 < 10.
                                int rev = -1;
                                try 
                                {
                                    rev = Integer.parseInt(getRevision());
                                }
                                catch (NumberFormatException e)
                                {
                                    // a non-numeric revision keeps -1
                                }
                                
                                int vrev = -1;
                                try 
                                {
                                    vrev = Integer.parseInt(version.getRevision());
                                }
                                catch (NumberFormatException e)
                                {
                                    // a non-numeric revision keeps -1
                                }
                                

                                // Only a strictly greater number sets 1, so differing texts with
                                // the same number, such as "8" and "08", keep -1.
                                if (rev > vrev)
                                {
                                    compareResult = 1;
                                }
                            }
                        }
                        else
                        {
                            // Minors that differ as text are compared as integers, so 9.2 ranks
                            // below 9.10 rather than by text order.
                            int minor = -1;
                            try 
                            {
                                minor = Integer.parseInt(getMinor());
                            }
                            catch (NumberFormatException e)
                            {
                                // a non-numeric minor version keeps -1
                            }
                            
                            int vminor = -1;
                            try 
                            {
                                vminor = Integer.parseInt(version.getMinor());
                            }
                            catch (NumberFormatException e)
                            {
                                // a non-numeric minor version keeps -1
                            }

                            if (minor > vminor)
                            {
                                compareResult = 1;
                            }
                        }
                    }
                    else
                    {
                        // Majors that differ follow the same integer rule, so 10 against 9 gives
                        // 1. A non-numeric major counts as -1 and ranks below any non-negative
                        // major.
                        int major = -1;
                        try 
                        {
                            major = Integer.parseInt(getMajor());
                        }
                        catch (NumberFormatException e)
                        {
                            // a non-numeric major version keeps -1
                        }
                        
                        int vmajor = -1;
                        try 
                        {
                            vmajor = Integer.parseInt(version.getMajor());
                        }
                        catch (NumberFormatException e)
                        {
                            // a non-numeric major version keeps -1
                        }
                        
                        if (major > vmajor)
                        {
                            compareResult = 1;
                        }
                    }
                    
                    return compareResult;
                }

                // Joins the first three components with '.' and appends '-' plus the build. When
                // none of the first three is numeric per StringUtilities.isNumeric, spaces replace
                // both delimiters.
                @Override
                @BrilabexExtensionApiMethod(since = {6, 6})
                public String toString()
                {
                    char delimiter = ' ';
                    char buildDelimiter = ' ';
                    if (StringUtilities.isNumeric(getMajor()) || StringUtilities.isNumeric(getMinor()) || StringUtilities.isNumeric(getRevision()))
                    {
                        delimiter = VERSION_DELIMITER.charAt(0);
                        buildDelimiter = BUILD_DELIMITER.charAt(0);
                    }
                    
                    StringBuilder sb = new StringBuilder();
                    sb.append(getMajor());
                    sb.append(delimiter);
                    sb.append(getMinor());
                    sb.append(delimiter);
                    sb.append(getRevision());

                    try
                    {
                        int build = Integer.parseInt(getBuild());
                        // A negative build such as the "-1" default is left out, so new Version(9,
                        // 3, 0) prints as "9.3.0".
                        if (build >= 0)
                        {
                            sb.append(buildDelimiter);
                            sb.append(getBuild());
                        }
                    }
                    catch (NumberFormatException e2)
                    {
                        // A non-numeric build is always appended, since it cannot be tested for a
                        // negative value.
                        sb.append(buildDelimiter);
                        sb.append(getBuild());
                    }
                            
                    return sb.toString();
                }
}
