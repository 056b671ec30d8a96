package com.brilabex.migration;

public class DataMigrationUtilities {

    private static final String UNIVERSAL_HEADER_FLAG_SEPARATOR = ";";
    
    /**
     * Checks to see if the value contains the flag that can be found in the 'universal-import-flags' header of the JSON file 
     * 
     * @param universalFlags - a string of the universal header flags (multiple flags can be used, separated by ';')
     * @param searchFlag - the flag to search for
     * @return true if one of the flags matches the search flag (ignoring case and surrounding whitespace), otherwise false
     */
    public static boolean containsUniversalFlag(final String universalFlags, final String searchFlag) {
        if (null != universalFlags) {
            // Splitting "password; Users " gives "password" and " Users ", which match "PASSWORD"
            // and "users" after trimming. An empty piece never matches a non-empty search flag,
            // and a null search flag never matches.
            final String[] flags = universalFlags.split(DataMigrationUtilities.UNIVERSAL_HEADER_FLAG_SEPARATOR);

            if (null != flags) {
                for (final String flag : flags) {
                    if (null != flag) {
                        final String flagTrimmed = flag.trim();
                        
                        if (flagTrimmed.equalsIgnoreCase(searchFlag)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }
}
