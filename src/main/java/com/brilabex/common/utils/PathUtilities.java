package com.brilabex.common.utils;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.system.ApplicationContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * A collection of file and directory functions used throughout the BrilaBex Platform. 
 * 
 */
public final class PathUtilities 
{   
    /**
     * Creates a new instance of the <code>PathUtilities</code> helper class. 
     */
	private PathUtilities()
	{ }
	
	/**
	 * Creates a directory and its parent directories (if not already present) at the path specified by the {@code directory}
	 * parameter.
	 * @param directory The full path of the directory to create.
	 * @return The directory path.
	 * @throws IOException if the directory cannot be created.
	 */
	public static String createPath(String directory) throws IOException
	{
        boolean dirCreated = false;
        // The path is canonicalized first, so the returned value is absolute and any ".." segments
        // are already resolved.
        String path = scrub(directory);
        File f = new File(path);
        
        if (!f.exists()) 
        {
            dirCreated = f.mkdirs();
        } 
        else 
        {
            // An existing path counts as success whether it is a directory or a regular file.
            dirCreated = true;
        }
        
        if (!dirCreated) 
        {
            // The message quotes the caller's string, not the canonical path.
            throw new IOException("BRILABEX WARNING: could not create directory: " + directory);
        }	       
        
        return path;
	}
	
	/**
	 * Concatenates two or more path strings. The system path separator is used as a delimiter between the two paths. 
	 * @param pathParts Sequential full paths to concatenate.
	 * @return The full path of the concatenated directories.
	 * @throws IOException if the canonical form of the concatenated path cannot be resolved.
	 */
	public static String concatPaths(Object...pathParts) throws IOException
	{
	    // Each part is turned into text by string concatenation, so a null part becomes "null".
	    // Example: ("a", "b") on Unix becomes "a/b", then is resolved against the working
	    // directory.
	    StringBuilder pathBuffer = new StringBuilder();

	    int total = pathParts.length;
	    int last = total - 1;
	    for(int i=0; i<total; i++)
	    {
	        if(i<last)
	        {
	            pathBuffer.append(pathParts[i] + File.separator);
	        }
	        else
	        {
	            pathBuffer.append(pathParts[i]);
	        }
	    }
	    
	    return scrub(pathBuffer.toString());
	}
	
	/**
	 * Scrubs a full path by calling {@link File#getCanonicalPath()}.
	 * @param path The full path to scrub.
	 * @return The scrubbed path.
	 * @throws IOException if the method fails to get the scrubbed path.
	 */
	public static String scrub(String path) throws IOException
	{
	    File f = new File(path);
	    // Resolves ".", ".." and symbolic links, and makes a relative path absolute against the
	    // working directory.
	    return f.getCanonicalPath();
	}
	
	/**
	 * Validates a full path by ensuring that it has a value and does not use relative paths. 
	 * @param path The full path to validate.
	 * @throws Exception if the full path is invalid.
	 */
	public static void validatePath(String path) throws Exception
	{
		if(StringUtilities.isNullOrEmpty(path))
			throw new InvalidRequestException("No Path Was Specified", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		
		// Any occurrence of "..", even inside a name like "a..b", is rejected.
		if(path.indexOf("..") >= 0)
			throw new InvalidRequestException("No Relative Paths Are permitted", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
	}
	
	/**
	 * Appends path2 to path1 handling separator characters.
	 * 
	 * For example:<br/>
	 * concat("/my/path/", "mychild") results in "/my/path/mychild" <br/>
	 * concat("/my/path", "mychild") results in "/my/path/mychild" <br/>
	 * concat("/my/path", "/mychild") results in "/my/path/mychild" <br/>
	 * 
	 * @param path1 The initial base path.
	 * @param path2 The path to append to the base path.
	 * @return An string representing the concatenated path.
     */
	public static String concatPaths( String path1, String path2 )
	{
	    StringBuilder sbPath = new StringBuilder( path1 );
	    // Only "/" is checked. Example: ("/a/", "/b") keeps both separators and gives "/a//b".
	    if ( !path1.endsWith( "/" ) && !path2.startsWith( "/" ) )
	        sbPath.append( "/" );
	    
	    sbPath.append( path2 );
	    
	    return sbPath.toString();
	}
    
    /**
     * Creates a sibling path from a given base path. This is done by taking the base directory string of the path and 
     * concatenating the sibling string.
     * For example:
     * Base path "/home/uname/assets"  Sibling name "AssetsBack"  Sibling path "/home/uname/AssetsBack"
     * @param path The base path to manipulate.
     * @param siblingName The name of the sibling directory to append to the base path.
     * @return The full path of the sibling directory.
     */
    public static String getSiblingPath( String path, String siblingName )
    {
        // The full path keeps everything up to and including the last separator. Example:
        // "/home/u/assets/" keeps the whole string, so the result is a child of assets rather than
        // a sibling.
        String baseDirPath = FilenameUtils.getFullPath( path );
        return ( baseDirPath + siblingName );
    }

    /**
     * Finds the files under a root directory that cannot be read.
     * @param rootDir The directory the file names are resolved against.
     * @param filenames The file names to check.
     * @return The trimmed names of the files that are not readable.
     */
    public static List<String> getFilesNotReadable( String rootDir, String [] filenames )
    {
        List<String> notReadable = new ArrayList<>();
        for (String fileName : filenames )
        {
            // Both the root and the name are trimmed before lookup, and the trimmed name is what
            // gets reported.
            Path path = FileSystems.getDefault().getPath( rootDir.trim(), fileName.trim() );
            if ( ! Files.isReadable( path ) )
            {
                notReadable.add( fileName.trim() );
            }
        }

        return notReadable;
    }

    public static boolean isPathExists( String rootDir, String pathName )
    {
        Path path = FileSystems.getDefault().getPath( rootDir.trim(), pathName.trim() );
        // True only for directories; an existing regular file returns false.
        return Files.isDirectory( path );
    }

    public static String getFileExtension( String path )
    {
        try
        {
            File file = new File( path );
            String name = file.getName();
            // The result includes the dot, and ".tar.gz" gives ".gz". A name with no dot makes
            // lastIndexOf return -1, substring throws, and "" is returned. A null path is caught
            // the same way.
            return name.substring( name.lastIndexOf( "." ) );
        }
        catch ( Exception e )
        {
            return "";
        }
    }

    public static String getFileExtension( File file )
    {
        try
        {
            String name = file.getName();
            // Same rules as the String overload: dot included, "" when there is no dot or the file
            // is null.
            return name.substring( name.lastIndexOf( "." ) );
        }
        catch ( Exception e )
        {
            return "";
        }
    }

    public static String getExportFilePath( String name)
    {
        String rootPath = ApplicationContext.getInstance().getExportDirectory();
        // Only "/" is checked as a trailing separator.
        if( rootPath.endsWith("/") )
           rootPath += name;
        else
           rootPath = rootPath + "/" + name;

        return rootPath;
    }
}
