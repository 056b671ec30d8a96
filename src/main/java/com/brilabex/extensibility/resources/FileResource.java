/*
 * Models one file entry of an extension package, such as a JAR, a script or a stylesheet, and
 * converts it between XML, JSON and a diffable form. fromXML and fromJSON build instances through
 * private setters, and toJSON writes the same keys back. For JS and CSS entries,
 * generateRegistrationContent does one of two things. When a url is set, it emits an external
 * script or link tag. Otherwise it reads the file below the common web location and wraps its
 * lines in begin and end comment markers. CSS reading also inlines quoted @import files and
 * rewrites url( references so they point at the resource's folder.
 */
package com.brilabex.extensibility.resources;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.PathUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.extensibility.ExtensionPackageConstants;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.io.SafeFile;
import com.brilabex.security.io.ValidationOption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

/**
* A base entity that represents a generic file resource that is part of the package.
*
**/
public final class FileResource implements IDiffableObject
{
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(FileResource.class);

	/**
	 * Keys shared by the XML attributes and the JSON properties, plus the marker text used when
	 * building optimized content. Name is the XML element name that FileResourceList searches for.
	 */
	public class Constants
	{
		static final String Name = "FileResource";
		
		public static final String Type = "type";
		private static final String File = "file";
		private static final String Url = "url";
		private static final String IsDevelopment = "isDevelopment";
		private static final String IsRuntime = "isRuntime";
		private static final String Description = "description";
		
		//Optimization Helper values
		private static final String NL = "\n";
		private static final String BeginMarker = "BEGIN: ";
		private static final String EndMarker = "END: ";
		private static final String BeginEmbeddedMarker = "BEGIN EMBEDDED: ";
		private static final String EndEmbeddedMarker = "END EMBEDDED: ";		
		/**
		 * JS marker prefix: a begin line reads "// ----BEGIN: ext/js/app.js" and the matching end
		 * line "// ----END: ext/js/app.js".
		 */
		private static final String JSBeginComment = "// " + "----";
		private static final String CSSBeginComment = "/* " + "----";
		private static final String CSSEndComment = " */";
	}

	/**
	 * Used only by fromJSON, which then sets every field through the setters.
	 */
	private FileResource() {}

	/**
	 * Used by fromXML once all attributes have been read and checked.
	 */
	private FileResource(FileResourceType type, String file, String url, boolean isDevelopment, boolean isRuntime, String description) 
	{
		this.setType(type);
		setFile(file);
		setUrl(url);
		setDescription(description);
		setDevelopment(isDevelopment);
		setRuntime(isRuntime);
	}

	public FileResourceType getType() { return _type; }
	private void setType(FileResourceType value) { _type = value; }
	/**
	 * Defaults to JAR, but both fromXML and fromJSON overwrite it.
	 */
	private FileResourceType _type = FileResourceType.JAR;

	/**
	 * Path of the file relative to the resource folder. It also serves as the identifier in every
	 * difference this resource reports.
	 */
	private String _file;
	/**
	 * When non-empty, marks the resource as external: it needs no deployment and yields a tag
	 * instead of inlined content.
	 */
	private String _url;
	private String _description;
	
	public String getFile() { return _file; }
	private void setFile(String value) { _file = value; }
	
	private String getUrl() { return _url; }
	private void setUrl(String value) { _url = value; }
	
	public String getDescription() { return _description; }
	private void setDescription(String value) { _description = value; }
	
	boolean isDevelopment() { return _isDevelopment; }
	private void setDevelopment(boolean value) { _isDevelopment = value; }
	private boolean _isDevelopment = false;
	
	boolean isRuntime() { return _isRuntime; }
	private void setRuntime(boolean value) { _isRuntime = value; }
	private boolean _isRuntime = false;
	
	private String getRelativeFilePath(String relativePath)
	{
		// Joins the folder and file name with a slash, e.g. "ext/css" and "main.css" give
		// "ext/css/main.css".
		return String.format("%s%s%s", relativePath, "/", this.getFile());
	}
	
	/**
	* Indicates whether this resource has to be deployed; resources that point to an external url do not.
	**/
	public boolean requiresDeployment()
	{
		// A null url and an empty url both count as a local file that must be deployed.
		boolean requiresDeployment = true;
		//Resources referenced by url are not deployed
		if ((this.getUrl() != null) && (this.getUrl().length() > 0))
			requiresDeployment = false;
		
		return requiresDeployment; 
	}
	
	/**
	* Indicates whether this resource requires registration; file resources never do.
	**/
	public boolean requiresRegistration()
	{
		return false;
	}
	
/********************** JSON/XML Methods **********************/
	
	/**
	* Creates a JSON object for this FileResource
	* @throws Exception
	* @returns JSONObject
	*/
	JSONObject toJSON() throws Exception
	{
		JSONObject jsonObject = JSONUtilities.createJSON();
		
		// The type is stored by enum name so that fromJSON can restore it with valueOf.
		jsonObject.put(Constants.Type, this.getType().name());
		jsonObject.put(Constants.File, this.getFile());
		jsonObject.put(Constants.Url, this.getUrl());
		jsonObject.put(Constants.IsDevelopment, this.isDevelopment());
		jsonObject.put(Constants.IsRuntime, this.isRuntime());
		jsonObject.put(Constants.Description, this.getDescription());
		
		return jsonObject;
	}

	/**
	* Accepts a JSON object and populates the corresponding FileResource object.
	*
	* @param jsonObject
	*            JSONObject
	* @throws Exception
	* @returns FileResource
	*/
	static FileResource fromJSON(JSONObject jsonObject) throws Exception
	{
		FileResource resource = new FileResource();
		
		// A missing type falls back to UNKNOWN, but a present value that names no constant makes
		// valueOf throw IllegalArgumentException. Missing strings become empty and missing flags
		// become false.
		resource.setType(FileResourceType.valueOf(jsonObject.optString(Constants.Type, FileResourceType.UNKNOWN.name())));
		resource.setFile(jsonObject.optString(Constants.File, ""));
		resource.setUrl(jsonObject.optString(Constants.Url, ""));
		resource.setDevelopment(jsonObject.optBoolean(Constants.IsDevelopment, false));
		resource.setRuntime(jsonObject.optBoolean(Constants.IsRuntime, false));
		resource.setDescription(jsonObject.optString(Constants.Description, ""));

		return resource;
	}
	
	static FileResource fromXML(Element e) throws InvalidRequestException
	{
		FileResource resource = null;

		String elementName = e.getLocalName();
		if (elementName.equals(Constants.Name))
		{

			String file = null;
			String description = null;
			String url = null;
			boolean isDevelopment = false;
			boolean isRuntime = false;
			// DOM getAttribute returns an empty string for an absent attribute, so file and
			// description are never null at this point.
			file = e.getAttribute(Constants.File);
			description = e.getAttribute(Constants.Description);
			//Verify the path unless it is null or empty.
			if( !StringUtilities.isNullOrEmpty(file) ) {
				RESTAPIConstants.checkPath( file );
			}

			String typeAttr = e.getAttribute(Constants.Type);
			// An absent or unrecognised type attribute makes valueOf throw
			// IllegalArgumentException.
			FileResourceType type = FileResourceType.valueOf( typeAttr );
			//Only CSS and JS resources may carry a url and the development/runtime flags
			if (type == FileResourceType.CSS || type == FileResourceType.JS)
			{
				url = e.getAttribute(Constants.Url);
				//Verify the path unless it is null or empty.
				if( !StringUtilities.isNullOrEmpty(url) ) {
					RESTAPIConstants.checkPath( url );
				}

				// Boolean.parseBoolean treats anything other than a case-insensitive "true" as
				// false.
				String value = e.getAttribute(Constants.IsDevelopment);
				if (!StringUtilities.isNullOrEmpty(value)) 
				{
					isDevelopment = Boolean.parseBoolean(value);
				}

				value = e.getAttribute(Constants.IsRuntime);
				if (!StringUtilities.isNullOrEmpty(value)) 
				{
					isRuntime = Boolean.parseBoolean(value);
				}
			}
		
			// For types other than CSS and JS, url stays null and both flags stay false.
			resource = new FileResource(type, file, url, isDevelopment, isRuntime, description);
		}
		else
		{
			// This is thrown unchecked, even though the method declares InvalidRequestException.
			throw new IllegalArgumentException("invalid FileResource XML element [name: " + elementName);
		}
		
		return resource;
	}
	
	/**
	 * This method will read in the appropriate files and create the optimized JavaScript and CSS content
	 * 
	 * @param relativePath - path of the resource's folder, relative to the common web location
	 * @return
	 * @throws Exception
	 */
	UIResourceRegistrationContent generateRegistrationContent(String relativePath) throws Exception
	{
		// Each call returns one content object that holds either a single external tag entry or a
		// single optimized block.
		UIResourceRegistrationContent content = new UIResourceRegistrationContent();

		FileResourceType type = this.getType();
		if (type == FileResourceType.JS && this.getUrl().length() > 0)
		{
			//external JS file
			StringBuilder buffer = new StringBuilder();
			// Produces a tab-indented script tag with a UTF-8 charset whose src is the stored url.
			buffer.append("\t").append("<script type=\"text/javascript\" ").append(" charset=\"UTF-8\" ").append("src=\"").append(this.getUrl()).append("\">").append("</script>");
			String externalEntry = buffer.toString();
			
			content.addExternalContentEntry(externalEntry);
		}
		else if (type == FileResourceType.CSS && this.getUrl().length() > 0)
		{
			//external CSS file
			StringBuilder buffer = new StringBuilder();
			buffer.append("\t").append("<link type=\"text/css\" rel=\"stylesheet\" ").append("href=\"").append(this.getUrl()).append("\" />");
			String externalEntry = buffer.toString();
			
			content.addExternalContentEntry(externalEntry);
		}
		else
		{
			//our global optimized header data
			StringBuilder optimizedContent = null;
			
			// Local files are resolved from the folder plus file name, e.g. folder "ext/js" and
			// file "app.js" give "ext/js/app.js".
			String relativeFilePath = this.getRelativeFilePath(relativePath);

			if (type == FileResourceType.JS)
			{
				optimizedContent = generateOptimizedJSContent(relativeFilePath);
			}
			else if (type == FileResourceType.CSS)
			{
				optimizedContent = generateOptimizedCSSContent(relativeFilePath);
			}
			
			// For types other than JS and CSS, optimizedContent is still null and is passed on as
			// null.
			content.addOptimizedContent(optimizedContent);
		}
		
		return content;
	}
	
	/**
	 * @param relativeFile
	 * @return
	 * @throws Exception 
	 */
	private StringBuilder generateOptimizedJSContent(String relativeFile) throws Exception
	{
		StringBuilder buffer = new StringBuilder();

		String scrubbedFilePath = relativeFile;
		
		//Begin marker
		buffer.append(Constants.JSBeginComment).append(Constants.BeginMarker).append(scrubbedFilePath);
		buffer.append(Constants.NL);
		
		
		// The file is looked up below the common web location. That path is validated first, and
		// the relative path is then resolved as a child of it.
		String absoluteRoot = ExtensionPackageConstants.getCommonWebLocation();
		PathUtilities.validatePath(absoluteRoot);
		Path filePath = new SafeFile(absoluteRoot).getChild(scrubbedFilePath).toPath();
		List<String> fileContent = readFileContent(filePath);
		// readFileContent strips line terminators, so each line gets a "\n" added back.
		for (String line : fileContent) 
		{
			buffer.append(line).append(Constants.NL);
		}
		
		//End marker
		buffer.append(Constants.JSBeginComment).append(Constants.EndMarker).append(scrubbedFilePath);
		// Two newlines after the end marker leave a blank line between consecutive resources when
		// the blocks are concatenated.
		buffer.append(Constants.NL).append(Constants.NL);
		
		return buffer;
	}
	
	/**
	 * @param relativeFile
	 * @return
	 * @throws Exception 
	 */
	private StringBuilder generateOptimizedCSSContent(String relativeFile) throws Exception
	{
		StringBuilder buffer = new StringBuilder();

		String scrubbedFilePath = relativeFile;
		// The relative path is wrapped in a File only so that its parent folder can be taken.
		File scrubbedFile = new SafeFile(scrubbedFilePath);

		//Folder of the CSS file, with forward slashes
		String scrubbedPath = scrubbedFile.getParent().replaceAll("\\\\", "/");
		
		//Directory that url(...) references in the CSS file are rewritten against
		StringBuilder relativeDirectory = new StringBuilder();
		// For the folder "ext/css" the reference directory becomes "../../Common/ext/css".
		relativeDirectory.append("..").append("/").append("..").append("/").append("Common").append("/").append(scrubbedPath);
		
		String absoluteRoot = ExtensionPackageConstants.getCommonWebLocation();
		PathUtilities.validatePath(absoluteRoot);
		Path filePath = new SafeFile(absoluteRoot).getChild(scrubbedFilePath).toPath();
		
		//Begin marker
		buffer.append(Constants.CSSBeginComment).append(Constants.BeginMarker).append(scrubbedFilePath).append(Constants.CSSEndComment);
		buffer.append(Constants.NL);
		
		List<String> fileContent = readFileContent(filePath);
		for (String line : fileContent) 
		{
			// Only lines that begin with @import in the first column count as imports; indented
			// ones go through url rewriting instead.
			if (line.startsWith("@import"))
			{
				_logger.info("Found ExtensionPackage UI Style Resource with @import [file: {}]", scrubbedFilePath);
				
				String embeddedFile = null;
				Path embeddedFilePath = null;
				if (line.contains("'"))
				{
					// The target lies between the first and last quote, so @import 'base.css';
					// yields base.css.
					embeddedFile = line.substring(line.indexOf('\'') + 1, line.lastIndexOf('\''));
				}
				else if (line.contains("\""))
				{
					embeddedFile = line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'));
				}
				
				if (embeddedFile != null)
				{
					//Put the contents of the imported file inline (embedding)
					embeddedFilePath = new SafeFile(absoluteRoot).getChild(scrubbedPath).getChild(embeddedFile).toPath();
		
					//Begin embedded marker
					buffer.append(Constants.CSSBeginComment).append(Constants.BeginEmbeddedMarker).append(embeddedFile).append(Constants.CSSEndComment);
					buffer.append(Constants.NL);
					
					// The embedded file is resolved against the CSS file's own folder. Its lines
					// are appended as read: url( rewriting and @import handling are not applied to
					// them.
					List<String> embeddedFileContent = readFileContent(embeddedFilePath);
					for (String embeddedLine : embeddedFileContent) 
					{
						buffer.append(embeddedLine).append(Constants.NL);
					}
					
					//End embedded marker
					buffer.append(Constants.CSSBeginComment).append(Constants.EndEmbeddedMarker).append(embeddedFile).append(Constants.CSSEndComment);
					buffer.append(Constants.NL);
				}
				else
				{
					if (_logger.isWarnEnabled())
						_logger.warn("Invalid CSS syntax, ExtensionPackages CSS files must use either single-quotes or double-quotes in an @import line [file: {}].  Will attempt to use without embedding." , scrubbedFilePath);
					
					//We will try to write the line as it is on the off chance that it may work!
					String scrubbedLine = scrubURLUsage(line, relativeDirectory.toString());
					buffer.append(scrubbedLine).append(Constants.NL);
				}
			}
			else
			{
				String scrubbedLine = scrubURLUsage(line, relativeDirectory.toString());
				buffer.append(scrubbedLine).append(Constants.NL);
			}
		}
		
		//End marker
		buffer.append(Constants.CSSBeginComment).append(Constants.EndMarker).append(scrubbedFilePath).append(Constants.CSSEndComment);
		buffer.append(Constants.NL).append(Constants.NL);
		
		return buffer;
	}
	
	/**
	 * Inserts referenceDirectory and a slash at the start of the first url( reference on the line.
	 * Lines without url(, or with url(data: anywhere on them, come back unchanged. For example,
	 * with "../../Common/ext/css", background: url('img/a.png'); becomes background:
	 * url('../../Common/ext/css/img/a.png');.
	 */
	private String scrubURLUsage(String cssLine, String referenceDirectory)
	{
		String scrubbedLine = cssLine;
		if (cssLine.contains("url(") && !cssLine.contains("url(data:"))
		{
			if (cssLine.contains("url(\""))
			{
				// 5 is the length of url(" so the prefix lands just after the double quote.
				int nurl = cssLine.indexOf("url(\"") + 5;
				scrubbedLine = cssLine.substring(0, nurl) + referenceDirectory + "/" + cssLine.substring(nurl); 
			}
			//handles single and no quotes
			else
			{
				// 4 is the length of url( , plus one for an opening single quote.
				int nurl = cssLine.indexOf("url(") + (cssLine.startsWith("'", cssLine.indexOf("url(") + 4) ? 5 : 4);
				scrubbedLine = cssLine.substring(0, nurl) + referenceDirectory + "/" + cssLine.substring(nurl); 
			}
		}
		
		return scrubbedLine;
	}
	
	/**
	 * @param filePath
	 * @throws IOException
	 */
	private List<String> readFileContent(Path filePath) throws IOException 
	{
		List<String> fileContent = new ArrayList<String>();
		BufferedReader reader = null;
		try
		{
			//When reading in ExtensionPackage entities, try to detect the BOM (byte order mark) and
			//extract the character set information, defaulting to the system character set if missing.
			Charset encoding = Charset.defaultCharset();
			FileInputStream fis = new FileInputStream(filePath.toFile());
			// With include set to false, the stream consumes a detected mark, so the mark never
			// appears as a leading character of the first line.
			BOMInputStream bis = new BOMInputStream(fis, false, 
					ByteOrderMark.UTF_8,
					ByteOrderMark.UTF_16BE,
					ByteOrderMark.UTF_16LE);
			if (bis.hasBOM()) 
			{
				ByteOrderMark bom = bis.getBOM();
				// The charset comes from the detected mark, e.g. UTF-16LE for a little-endian
				// UTF-16 mark.
				encoding = Charset.forName(bom.getCharsetName());
				Object[] logParams = new Object[]{bom.toString(), filePath.getFileName(), encoding.name()};
				if (_logger.isDebugEnabled())
					_logger.debug("Byte-Order-Mark (BOM) found [bom: {}, file: {}], using {} encoder to read file", logParams);
			}
			else
			{
				if (_logger.isDebugEnabled())
					_logger.debug("No Byte-Order-Mark (BOM) found [file: {}], using default encoding to read file [encoder: {}]", filePath.getFileName(), encoding.name());
			}
			
			//Create reader and read using correct encoding
			InputStreamReader isr = new InputStreamReader(bis, encoding);
	        reader = new BufferedReader(isr);
			String currentLine = null;
	        while ((currentLine = reader.readLine()) != null)  
	        {
				fileContent.add(currentLine);
	        }
		}
		finally
		{
			// Closing the buffered reader also closes the reader and streams it wraps.
			if (reader != null)
				reader.close();
		}
		
		return fileContent;
	}
	
	@Override
	public DifferenceCollection getDifferences( IDiffableObject other )
	{
		// Returns an empty collection when other is not a FileResource. Otherwise each field is
		// compared, and every difference is tagged with this resource's file name and class name.
		DifferenceCollection difference = new DifferenceCollection();

		if( other instanceof FileResource )
		{
			FileResource otherFile = (FileResource) other;

			difference.checkDifference( this.getType(), otherFile.getType(), FileResourceType.class.getSimpleName(), this.getFile(), getClass().getSimpleName() );
			difference.checkStringDifference( this.getFile(), otherFile.getFile(), Constants.File, this.getFile(), getClass().getSimpleName() );
			difference.checkStringDifference( this.getUrl(), otherFile.getUrl(), Constants.Url, this.getFile(), getClass().getSimpleName() );
			difference.checkStringDifference( this.getDescription(), otherFile.getDescription(), Constants.Description, this.getFile(), getClass().getSimpleName() );
			difference.checkDifference( this.isDevelopment(), otherFile.isDevelopment(), Constants.IsDevelopment, this.getFile(), getClass().getSimpleName() );
			difference.checkDifference( this.isRuntime(), otherFile.isRuntime(), Constants.IsRuntime, this.getFile(), getClass().getSimpleName() );
		}

		return difference;
	}
	
}
