package com.brilabex.communications.client.things.filetransfer;

import com.brilabex.communications.client.ConnectedThingClient;
import com.brilabex.communications.client.things.VirtualThing;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The FileTransferVirtualThing class is a VirtualThing that registers a set of
 * virtual directories with its client to support the transfer of files between
 * local directories and a BrilaBex Server.
 */
@Deprecated
public class FileTransferVirtualThing extends VirtualThing
{
  private static final Logger LOG = LoggerFactory.getLogger(FileTransferVirtualThing.class);
  
  /**
   * Instantiates a new file transfer virtual thing.
   *
   * @param name the name
   * @param description the description
   * @param client the client
   * @param virtualDirs - map of virtual directory names to local directory paths
   */
  public FileTransferVirtualThing(
      String name, 
      String description, 
      ConnectedThingClient client,
      HashMap<String,String> virtualDirs)
  {
    super(name,
          description,
          client);
    
    // Each local path string becomes a Path before anything is registered. A string Paths.get
    // rejects throws InvalidPathException, and construction fails with no directories set on the
    // client.
    Map<String,java.nio.file.Path> dirs = new HashMap<>();
    for(Map.Entry<String,String> entry:virtualDirs.entrySet()) {
      Path p = Paths.get(entry.getValue());
      dirs.put(entry.getKey(), p);
    }
    client.setVirtualDirectories(dirs);
    
    LOG.info("Creating new " + this);
    // Annotation-based initialization runs only after the client holds the directory map.
    super.initializeFromAnnotations();
  }
}
