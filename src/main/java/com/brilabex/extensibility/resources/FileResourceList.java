/*
 * An ordered list of FileResource entries that converts to and from a JSON array or an XML element
 * as a whole, passing each entry to FileResource. It diffs against another list position by
 * position.
 */
package com.brilabex.extensibility.resources;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.diff.NamedDifferenceObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

public final class FileResourceList extends ArrayList<FileResource> implements IDiffableObject
{
	
	JSONArray toJSON() throws Exception
	{
		JSONArray jsonArray = JSONUtilities.createJSONArray();
		
		for (FileResource resource : this)
		{
			jsonArray.put(resource.toJSON());
		}
		
		return jsonArray;
	}
	
	static FileResourceList fromJSON(JSONArray jsonCollection) throws Exception
	{
		FileResourceList files = new FileResourceList();
		
		// A null array yields an empty list instead of an error.
		if (jsonCollection != null)
		{
			int nResources = jsonCollection.length();
			for (int i = 0; i < nResources; i++)
			{
				JSONObject jsonResource = jsonCollection.getJSONObject(i);
				FileResource resource = FileResource.fromJSON(jsonResource);
				files.add(resource);
			}
		}
		
		return files;
	}
	
	static FileResourceList fromXML(Element e, String matchingName) throws Exception
	{
		FileResourceList files = new FileResourceList();

		String elementName = e.getLocalName();
		if (elementName.equals(matchingName))
		{
			// Child elements carrying the FileResource element name are each parsed by
			// FileResource.fromXML, which checks their paths.
			List<Element> resourceElements = XMLUtilities.getChildElementsByTagName(e, FileResource.Constants.Name);
			for (Element resourceElement : resourceElements)
			{
				FileResource fr = FileResource.fromXML(resourceElement);
				files.add(fr);
			}
		}
		else
		{
			// A root element whose name differs from matchingName is rejected unchecked, before
			// any child is read.
			throw new IllegalArgumentException("invalid FileResource Collection XML element [name: " + elementName);
		}
		
		return files;
	}
	
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other)
	{
		// When other is not a FileResourceList, the result is empty.
		DifferenceCollection difference = new DifferenceCollection();
		
		if (other instanceof FileResourceList)
		{
			FileResourceList otherList = (FileResourceList)other;
			
			//Compare the objects
			for (int i = 0; i < this.size(); i++)
			{
				FileResource thisFile = this.get(i);
				if (otherList.size() > i)
				{
					difference.addAll(thisFile.getDifferences(otherList.get(i)));
				}
				else
				{
					difference.add(new Difference(Difference.DiffType.REMOVE, FileResource.class.getSimpleName(), new NamedDifferenceObject(thisFile.getFile(), thisFile.getType().name(), thisFile)));
				}
			}
			
			if (otherList.size() > this.size())
			{
				// Entries beyond this list's length exist only in the other list and are reported
				// as ADD.
				for (int i = this.size(); i < otherList.size(); i++)
				{	
					FileResource otherFile = otherList.get(i);
					difference.add(new Difference(Difference.DiffType.ADD, FileResource.class.getSimpleName(), new NamedDifferenceObject(otherFile.getFile(), otherFile.getType().name(), otherFile)));
				}
			}
		}
	
		return difference;
	}

}
