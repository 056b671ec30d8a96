/*
 * Abstract holder of the file-resource list that concrete collections share; each subclass
 * supplies deploy and undeploy. The list starts empty, and subclasses replace it with parsed
 * lists.
 */
package com.brilabex.extensibility.resources;

import com.brilabex.security.io.ValidationException;

import java.io.IOException;

public abstract class FileResourceCollection 
{
	
	private FileResourceList _fileResources;
	
	public FileResourceCollection() 
	{ 
		_fileResources = new FileResourceList(); 
	}

	public abstract void deploy(String from, String to) throws ValidationException, IOException;
	public abstract void undeploy(String from) throws IOException, ValidationException;

	public FileResourceList getFileResources() { return _fileResources; }
	protected void setFileResources(FileResourceList value) { _fileResources = value; }

}
