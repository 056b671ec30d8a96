/*
 * Names the two project kinds and turns free text into one of them without regard to case. Blank
 * text resolves to the default Component. Unknown text either raises ValidationException or falls
 * back to Component with a warning.
 */
package com.brilabex.projects;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.io.ValidationException;

import org.slf4j.Logger;

public enum ProjectType {
    Component, Solution;
    private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(ProjectType.class);
    
    /**
     * Strict form: unknown text throws, while blank text still gives Component.
     */
    public static ProjectType validate(String type) throws ValidationException {
        return getValidOrValidate(type, false);  
    } 
    
    public static ProjectType getDefault() {
        return ProjectType.Component;
    }
    
    /**
     * Case-insensitive match that returns null for no match, including null input, because
     * equalsIgnoreCase(null) is false.
     */
    public static ProjectType get(String projectType) {
        ProjectType result = null;
        for(ProjectType value : values()) {
            if(value.name().equalsIgnoreCase(projectType)) {
                result = value;
            }
        }
        
        return result;
    }
    
    public static ProjectType getValidOrValidate(String type, boolean defaultForInvalid) throws ValidationException {
        ProjectType match = null;
        if(StringUtilities.isBlank(type)) {
            match = ProjectType.getDefault();
        } else {
            match = get(type);
        }
        // Here defaultForInvalid picks between throwing and logging a warning, then returning
        // Component.
        if(match == null) {
            if(!defaultForInvalid) {
                throw new ValidationException("Projects do not support type [" + type + "].");
            }
            
            match = ProjectType.getDefault();
            LOG.warn("Invalid Project type [{}] updated to [{}].", type, match);
        }
        return match;  
    }
}
