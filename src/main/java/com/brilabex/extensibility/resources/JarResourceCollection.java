/*
 * Holds the JAR entries of an extension package, read from a JarResources XML element or a JSON
 * array, and installs them into a library directory. deploy copies each JAR from the extracted
 * package folder and adds it to the application's class loader at runtime, guided by an optional
 * per-name conflict strategy. undeploy deletes the copies under the same strategy. The forms
 * without a strategy pass an empty map, so every entry is processed. The installWithoutRestart
 * flag is read from XML and not written to or read from JSON.
 */
package com.brilabex.extensibility.resources;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.extensibility.utils.ExtensionPackageUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.io.SafeFile;
import com.brilabex.security.io.ValidationException;
import com.brilabex.security.io.ValidationOption;
import com.brilabex.system.ApplicationContext;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.w3c.dom.Element;

/**
 * An entity containing an array of Jar file resources.  This entity extends
 * the FileResourceCollection base object.
 * 
 */
public final class JarResourceCollection extends FileResourceCollection 
{
	/**
	 * Element name that FileResourceList.fromXML requires of the root element.
	 */
	public static final String CollectionName = "JarResources";

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(JarResourceCollection.class);
	
	/**
	 * Defaults to false and is set only from a non-empty installWithoutRestart attribute.
	 */
	private boolean installWithoutRestart = false;

	public JarResourceCollection() 
	{ 
		super();
	}

	/********************** JSON/XML Methods **********************/

	public static JarResourceCollection fromJSON(JSONArray jsonCollection) throws Exception
	{
		JarResourceCollection collection = new JarResourceCollection();
		collection.setFileResources(FileResourceList.fromJSON(jsonCollection));
		return collection;
		
	}

	public JSONArray toJSON() throws Exception
	{
		// Writes only the file list; installWithoutRestart is not included.
		return this.getFileResources().toJSON();
	}

	public static JarResourceCollection fromXML(Element e) throws Exception
	{
		JarResourceCollection collection = new JarResourceCollection();

		// installWithoutRestart property defaults to false.
		String attrValue = e.getAttribute("installWithoutRestart");
		if (!StringUtilities.isNullOrEmpty(attrValue)) {
			collection.setInstallWithoutRestart(Boolean.parseBoolean(attrValue));
		}
				
		collection.setFileResources(FileResourceList.fromXML(e, CollectionName));
		return collection;
	}
	
	/**
	 * Deploys the JAR file(s).
	 * 
	 * @param from
	 *            the extracted path root to the place where the installer extracted the package to
	 * @param to
	 *            directory where the library files should go
	 */
	@Override
	public void deploy( String from, String to ) throws IOException, ValidationException {
		deploy( Collections.<String, ExtensionPackageUtilities.JarConflict>emptyMap(), from, to );
	}
	
	/**
	 * For each jar the steps run in a fixed order. The target must resolve inside to, and an
	 * already existing target is skipped with a warning before the strategy is consulted. Then
	 * Skip omits the jar, Abort throws, and the source must resolve inside from. A jar absent from
	 * the map gets null and is deployed. Jars handled before an Abort or an exception stay copied
	 * and loaded.
	 */
	public void deploy( Map<String, ExtensionPackageUtilities.JarConflict> strategy, String from, String to ) throws IOException, ValidationException {
		File fromLocation = new SafeFile(from);
		File toLocation = new SafeFile(to);
		
		for ( FileResource fileResource : getFileResources() ) {

			String jarName = fileResource.getFile();
			
			File toJar = new File(toLocation, jarName);
			if( !isWithin(toLocation, toJar) ) {
				throw new IOException( "Jar [" + jarName + "] resolves outside the library directory" );
			}

			if( toJar.exists() ) {
				_logger.warn( "Attempted to deploy to tomcat, but Jar [{}] is already deployed. ", jarName );
				continue;
			}
			
			if( strategy.get( jarName ) == ExtensionPackageUtilities.JarConflict.Skip ) {
				continue;
			}
			else if( strategy.get( jarName ) == ExtensionPackageUtilities.JarConflict.Abort ) {
				throw new RuntimeException( "Attempted to load JAR marked for abort" );
			}
				
			final File fromJar = new File(fromLocation, jarName);
			if( !isWithin(fromLocation, fromJar) ) {
				throw new IOException( "Jar [" + jarName + "] resolves outside the package directory" );
			}
			
			_logger.debug( "Deploying JAR [from: {}, to: {}]", fromJar, toJar );
			// copyFileToDirectory keeps the source file name. The copy must exist before its URL
			// is added to the class loader.
			FileUtils.copyFileToDirectory(fromJar, toLocation);
			
			loadJarOnTheFly(toJar);
		}
	}
	
	/**
	 * Loads JAR on the fly into the application's class loader
	 * 
	 * @param jarFile
	 *            File representing the path of the JAR to load
	 * @throws IOException
	 */
	private void loadJarOnTheFly(File jarFile) throws IOException 
	{
		final ClassLoader contextClassLoader = ApplicationContext.getInstance().getClassLoader();
		_logger.debug("Attempting to Load jar on the fly...");
		try 
		{
			URL jarUrl = jarFile.toURI().toURL();

			//The class loader must be a URLClassLoader; its addURL method is not public,
			//so it is looked up reflectively and made accessible.
			URLClassLoader webappClassLoader = (URLClassLoader) contextClassLoader;
			Class<?>[] parameters = new Class<?>[] { URL.class };
			Method method = URLClassLoader.class.getDeclaredMethod("addURL", parameters);
			method.setAccessible(true);
			method.invoke(webappClassLoader, new Object[]{jarUrl});
		} 
		catch( Throwable t ) {
			String msg = new StringBuilder().append( "EXCEPTION trying to load [" )
											.append( jarFile.toURI().toURL() )
											.append( "] with URLClassloader.addURL" ).toString();
			throw new IOException( msg, t );
		}
	}
	
	/**
	 * Compares canonical paths, so dots and links are resolved first. For example, dir "/lib"
	 * becomes base "/lib/", and "/lib/../etc/x.jar" resolves to "/etc/x.jar", which does not
	 * match. The trailing separator keeps "/lib2/x.jar" from matching "/lib".
	 */
	private static boolean isWithin(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Applies the same Skip and Abort rules as deploy. A jar that does not exist or resolves
	 * outside from is passed over silently. An IOException from the containment check or the
	 * deletion is logged and the loop continues, so one locked JAR does not stop the others.
	 */
	public void undeploy( Map<String, ExtensionPackageUtilities.JarConflict> strategy, String from ) {
		File fromLocation = new File(from);

		for ( FileResource fileResource : getFileResources() ) {
			
			String jarName = fileResource.getFile();

			if( strategy.get( jarName ) == ExtensionPackageUtilities.JarConflict.Skip ) {
				continue;
			}
			else if( strategy.get( jarName ) == ExtensionPackageUtilities.JarConflict.Abort ) {
				throw new RuntimeException( "Attempted to undeploy JAR marked for abort" );
			}
			
			try {
				File jarToDelete = new File(fromLocation, jarName);
				if (jarToDelete.exists() && isWithin(fromLocation, jarToDelete))
				{
					FileUtils.forceDelete(jarToDelete);
				}
			} 
			catch (IOException x) 
			{
				_logger.info("Unable to remove JAR FileResource [jar: {}] while server is running. JAR will be removed/re-deployed when server is restarted.", jarName);
			}
			
		}
		
	}
	
	@Override
	public void undeploy(String from) 
	{
		// The empty strategy means every listed jar is considered for deletion.
		undeploy( Collections.<String, ExtensionPackageUtilities.JarConflict>emptyMap(), from );
	}

	/**
	 * @return the installWithoutRestart
	 */
	public boolean getInstallWithoutRestart() {
		return installWithoutRestart;
	}

	/**
	 * @param installWithoutRestart the installWithoutRestart to set
	 */
	public void setInstallWithoutRestart(boolean installWithoutRestart) {
		this.installWithoutRestart = installWithoutRestart;
	}
}
