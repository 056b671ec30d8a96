/*
 * Models an organization as a tree of named organizational units, held as a collection of units
 * keyed by name plus a list of from/to connections in which the root connection has an empty
 * "from". Two lookup maps, keyed by child name and by parent name, are built lazily from the
 * connections. Every structural edit clears them inside a synchronized block, changes the
 * connections and then recomputes each unit's chain of ancestor names. Service methods add, move
 * and delete units and edit unit members, persisting through the organization model provider only
 * when the entity has an ID; the structural edits, AddMember and DeleteMember then invalidate all
 * security contexts. The class also holds login-page and password-reset e-mail settings, expands
 * tokens in the reset e-mail, and reads and writes everything as XML and JSON.
 */
package com.brilabex.security.organizations;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.ScriptFriendlyArrayList;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.entities.scan.EntityDependencyHelper;
import com.brilabex.entities.utils.EntitySerializationUtilities;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.localization.RuntimeLocalizationFunctions;
import com.brilabex.security.groups.Group;
import com.brilabex.security.permissions.AuthorizationManager;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.UserManager;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@BrilabexExtensionApiClass(since = { 6,6 }, canInstantiate = true)
@SuppressWarnings({ "serial" })
public class Organization extends ServiceProviderEntity
{
	// Used only by toJSONFiltered, to log a JSON error for one organizational unit without failing
	// the whole serialization.
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Organization.class);
	// Default depth for GetSubOrganizationConnections when no maxDepth is given, and the fixed
	// depth IsInSubOrganization searches.
	private static final int MAX_DEPTH = 256;
	// Built from localization tokens in double brackets, which processEmailContent resolves by
	// looking up their inner text. fromJSON also falls back to this value when the subject is
	// absent.
	private static final String DEFAULT_SUBJECT = "[[resetemail.subject]]";
	// Default reset e-mail body, made of localization tokens that processEmailContent expands.
	// fromJSON restores it whenever the incoming content is blank.
	private static final String DEFAULT_CONTENT = "<p>[[resetemail.requestmade]]</p><p>[[resetemail.instructions]]</p><p>[[resetemail.helpneeded]]</p>";

	// Units keyed by unit name. Tree position lives in _connections, not here, so a unit can only
	// be placed through a connection.
	@ModelProperty(key = "organizationalUnits", dbtype = BaseTypes.JSON)
	private OrganizationalUnitCollection _organizationalUnits = new OrganizationalUnitCollection();

	// One entry per unit, linking a parent name ("from") to a child name ("to"). An empty "from"
	// marks the root, and validateConfiguration requires exactly one such entry.
	@ModelProperty(key = "connections", dbtype = BaseTypes.STRING)
	private OUConnectionCollection _connections = new OUConnectionCollection();

	// Cache of connections grouped by child name, built on first use by getToOUConnectionMap. A
	// null value means the cache must be rebuilt, and clearOUConnectionMaps sets it back to null.
	private OUConnectionMap _toOUConnectionMap = null;
	// Cache of connections grouped by parent name, used to walk down the tree. It is built and
	// cleared in the same way as the child-keyed map.
	private OUConnectionMap _fromOUConnectionMap = null;
	
	// setMobileMashup turns null into an empty string, so values set through it are never null.
	@ModelProperty(key = "mobileMashup", dbtype = BaseTypes.STRING)
	private String _mobileMashup = "";

	@ModelProperty(key = "loginPrompt", dbtype = BaseTypes.STRING)
	private String _loginPrompt = "";

	// Starts as an empty array rather than null, so serialization and difference checks always
	// receive an array from a new entity.
	@ModelProperty(key = "loginImage", dbtype = BaseTypes.BLOB)
	private byte[] _loginImage = new byte[0];

	@ModelProperty(key = "loginStyle", dbtype = BaseTypes.STRING)
	private String _loginStyleName = "";
	
	@ModelProperty(key = "loginButtonStyle", dbtype = BaseTypes.STRING)
	private String _loginButtonStyleName = "";

	@ModelProperty(key = "loginResetPassword", dbtype = BaseTypes.BOOLEAN)
	private boolean _loginResetPassword = false;

	@ModelProperty(key = "resetMailServer", dbtype = BaseTypes.STRING)
	private String _resetMailServer = "";

	@ModelProperty(key = "resetMailSubject", dbtype = BaseTypes.STRING)
	private String _resetMailSubject = DEFAULT_SUBJECT;

	@ModelProperty(key = "resetMailContent", dbtype = BaseTypes.STRING)
	private String _resetMailContent = DEFAULT_CONTENT;


	// Leaves every field at its declared default. fromXML and fromJSON start from this state and
	// overwrite only the values they find.
	public Organization() 
	{

	}


	@Override
	public void initializeEntity(ContextType contextType) throws Exception
	{
		// The base initialization runs first. Only then are the unit vectors computed, from the
		// connections and the entity name as they stand at that point.
		super.initializeEntity(contextType);
		initializeOrganization();
	}

	// Recomputes the ancestor vector of every unit from the current connections. Each structural
	// edit calls it after changing _connections, so the stored vectors match the new tree.
	private void initializeOrganization() 
	{
		for(OrganizationalUnit ou : _organizationalUnits.values())
			assignOrganizationalUnitVector(ou);
	}

	// Enforces the tree rules before the configuration is accepted: exactly one root connection,
	// no child name used as "to" twice, and every non-empty "from" naming a unit that is itself a
	// "to". When a reset mail server is set, the reset content must also still contain the URL
	// token after expansion. Example: connections ("",A), (A,B), (C,D) pass the first two checks
	// but fail the last, because C is never a "to".
	@Override
	public void validateConfiguration(ImportedEntityCollection importedEntities) throws Exception
	{
		super.validateConfiguration(importedEntities);

		HashSet<String> tos = new HashSet<String>();
		// Tracks whether an empty-"from" connection has already been seen, so a second root fails
		// on the spot.
		boolean hadRoot = false;
		for(OUConnection connection : _connections)
			if(StringUtilities.isNullOrEmpty(connection.getFrom()))
			{
				if(hadRoot)
					throw new Exception("More than one Organizational Unit referenced as the root in Organization " + this.getName());
				hadRoot = true;
			}
		if(!hadRoot)
			throw new Exception("No Organizational Unit referenced as the root in Organization " + this.getName());
		// Filling tos in a separate pass lets the source check below accept a parent that is
		// listed after its child.
		for(OUConnection connection : _connections)
		{
			if(tos.contains(connection.getTo()))
				throw new Exception("Organizational Unit referenced more than once in Organization " + this.getName() + " : " + connection.getTo());
			tos.add(connection.getTo());
		}

		// The URL token itself is passed as the URL replacement, so it survives expansion only
		// where the content or a localized token it pulls in contains it. Example:
		// "<p>[[:url:]]</p>" passes; content made only of localization tokens passes only if one
		// of them resolves to text holding the URL token. An empty language string is used for the
		// lookups.
		if (StringUtils.isNotEmpty(getResetMailServer())) {
			String emailContent = processEmailContent(getResetMailContent(), "", "", "[[:url:]]",
					new HashSet<String>());
			if (!emailContent.contains("[[:url:]]")) {
				throw new Exception("The token [[:url:]] must appear at least once in the reset e-mail content");
			}
		}

		// This must run after tos is complete. A "from" is valid only if that name appears as the
		// "to" of some connection, and the root counts because its own connection has it as "to".
		for(OUConnection connection : _connections)
			if(StringUtilities.isNonEmpty(connection.getFrom()))
				if(!tos.contains(connection.getFrom()))
					throw new Exception("Invalid Entity Referenced As Source in Organization " + this.getName() + " : " + connection.getFrom());
	}

	// Copies content character by character. A '[' starts collecting a token, and collection ends
	// at a ']' once the collected text ends with "]]". [[:user:]] and [[:organization:]] become
	// the HTML-escaped user and organization names, and [[:url:]] is inserted without escaping.
	// Any other token's inner text is looked up for the given languages and the result is expanded
	// again, recursively. Example: "Hi [[:user:]]" with user "a<b" gives "Hi a&lt;b".
	public String processEmailContent(String content, String languages, String user, String url, Set<String> tokens) throws Exception {
		StringBuilder result = new StringBuilder();
		String currentToken = null;
		for (int i = 0; i < content.length(); i++) {
			Character c = content.charAt(i);
			// Once collection has started, every character is appended, including another '['. A
			// lone '[' therefore absorbs all text up to the next "]]" into one token.
			if (currentToken != null) {
				currentToken += c;
				if (c == ']' && currentToken.endsWith("]]")) {
					if (currentToken.equals("[[:user:]]")) {
						result.append(StringEscapeUtils.escapeHtml(user));
					} else if (currentToken.equals("[[:organization:]]")) {
						result.append(StringEscapeUtils.escapeHtml(getName()));
					} else if (currentToken.equals("[[:url:]]")) {
						result.append(url);
					} else {
						// tokens holds only the tokens on the current chain of expansion. If a
						// localized text leads back to a token already being expanded, add returns
						// false and an exception is thrown instead of recursing without end.
						if (!tokens.add(currentToken)) {
							throw new Exception("Nested localization token " + currentToken + " in reset e-mail for organization " + this.getName());
						}
						// Strips the two brackets on each side before the lookup. Example:
						// "[[a.b]]" looks up "a.b", and the localized text goes through the same
						// expansion with the same tokens set.
						result.append(processEmailContent(RuntimeLocalizationFunctions.getEffectiveTokenForLanguage(languages, currentToken.substring(2, currentToken.length() - 2)), languages, user, url, tokens));
						// Removing the token after its expansion lets the same token appear again
						// elsewhere. For example, "[[a]] and [[a]]" is fine; only nesting a token
						// inside its own expansion is rejected.
						tokens.remove(currentToken);
					}
					currentToken = null;
				}
			} else if (c == '[') {
				currentToken = c.toString();
			} else {
				result.append(c);
			}
		}
		// An unterminated token is kept literally. Example: "cost [5" comes out as "cost [5".
		if (currentToken != null) {
			result.append(currentToken);
		}
		return result.toString();
	}

	// Applies the same three tree rules as validateConfiguration, but to any supplied collection,
	// and without the reset e-mail check.
	protected void validateConnections(OUConnectionCollection connections) throws Exception 
	{
		HashSet<String> tos = new HashSet<String>();
		boolean hadRoot = false;
		for(OUConnection connection : connections)
			if(StringUtilities.isNullOrEmpty(connection.getFrom()))
			{
				if(hadRoot)
					throw new Exception("More than one Organizational Unit referenced as the root in Organization " + this.getName());
				hadRoot = true;
			}
		if(!hadRoot)
			throw new Exception("No Organizational Unit referenced as the root in Organization " + this.getName());
		for(OUConnection connection : connections)
		{
			if(tos.contains(connection.getTo()))
				throw new Exception("Organizational Unit referenced more than once in Organization " + this.getName() + " : " + connection.getTo());
			tos.add(connection.getTo());
		}

		for(OUConnection connection : connections)
			if(StringUtilities.isNonEmpty(connection.getFrom()))
				if(!tos.contains(connection.getFrom()))
					throw new Exception("Invalid Entity Referenced As Source in Organization " + this.getName() + " : " + connection.getFrom());
	}

	public String getLoginPrompt()
	{
		return _loginPrompt;
	}

	public void setLoginPrompt(String value)
	{
		_loginPrompt = value;
	}

	public String getLoginStyleName()
	{
		return _loginStyleName;
	}

	public void setLoginStyleName(String value)
	{
		_loginStyleName = value;
	}

	public String getLoginButtonStyleName() {
		return _loginButtonStyleName;
	}

	public void setLoginButtonStyleName(String value) {
		_loginButtonStyleName = value;
	}

	public boolean isLoginResetPassword() {
		return _loginResetPassword;
	}

	public void setLoginResetPassword(boolean _loginResetPassword) {
		this._loginResetPassword = _loginResetPassword;
	}

	public String getResetMailServer() {
		return _resetMailServer;
	}

	public String getResetMailSubject() {
		return _resetMailSubject;
	}

	public String getResetMailContent() {
		return _resetMailContent;
	}

	public void setResetMailServer(String _resetMailServer) {
		this._resetMailServer = _resetMailServer;
	}

	public void setResetMailSubject(String subject) {
		_resetMailSubject = subject;
	}

	public void setResetMailContent(String content) {
		_resetMailContent = content;
	}

	public byte[] getLoginImage()
	{
		return _loginImage;
	}

	public void setLoginImage(byte[] value)
	{
		_loginImage = value;
	}

	public OrganizationalUnitCollection getOrganizationalUnits()
	{
		return _organizationalUnits;
	}

	// Replaces the collection reference only. Unit vectors are not recomputed and nothing is
	// persisted here.
	public void setOrganizationalUnits(OrganizationalUnitCollection organizationalUnits)
	{
		_organizationalUnits = organizationalUnits;
		
	}


	// Writes the whole unit collection for this entity's ID. Every caller first checks hasID.
	private void persistOrganizationalUnits() throws Exception
	{
		PlatformSubsystem.getModelProvider().getOrganizationModelProvider().setOrganizationalUnits(this.getID(), _organizationalUnits);
	}
	
	// Callers treat a null result as "no unit of that name" and raise their own error.
	@BrilabexExtensionApiMethod(since = { 6,6 })
	public OrganizationalUnit getOrganizationalUnit(String name)
	{
		return getOrganizationalUnits().get(name);
	}

	// Returns the "from" of the first connection whose "to" is name. This is an empty string for
	// the root and null for a name that has no connection.
	private String getFrom(String name) 
	{
		OUConnectionCollection connections = this.getToOUConnectionMap().get(name);
		if(connections == null)
			return null;
		return connections.get(0).getFrom();
	}

	// Walks from the unit up to the root, prefixing each name with the organization name. Example:
	// organization "Acme" with ("",Root), (Root,Sales), (Sales,East) gives East the vector
	// [Acme:East, Acme:Sales, Acme:Root]. The loop ends when getFrom yields an empty string or
	// null, so it depends on the connections having no cycle, which MoveOrganizationalUnit guards
	// against.
	private void assignOrganizationalUnitVector(OrganizationalUnit ou)
	{
		OrganizationalUnitVector vector = new OrganizationalUnitVector();
		String to = ou.getName();
		String from = this.getFrom(to);
		vector.add(this.getName() + ":" + to);
		while(StringUtilities.isNonEmpty(from))
		{
			vector.add(this.getName() + ":" + from);
			to = from;
			from = this.getFrom(to);
		}
		ou.setOrganizationalUnitVector(vector);
	}

	// Returns null for an unknown unit. Otherwise it returns the vector last assigned by
	// initializeOrganization.
	public OrganizationalUnitVector getOrganizationalUnitVector(String name)
	{
		OrganizationalUnit ou = getOrganizationalUnit(name);
		if(ou != null)
			return ou.getOrganizationalUnitVector();
		return null;	
	}
	// Rebuilt from _connections on the first call after clearOUConnectionMaps. Later calls return
	// the same map until it is cleared again.
	public OUConnectionMap getFromOUConnectionMap()
	{
		if(_fromOUConnectionMap == null)
			_fromOUConnectionMap = _connections.getFromConnectionMap();
		return _fromOUConnectionMap;
	}

	public OUConnectionMap getToOUConnectionMap()
	{
		if(_toOUConnectionMap == null)
			_toOUConnectionMap = _connections.getToConnectionMap();
		return _toOUConnectionMap;
	}

	public OUConnectionCollection getConnections()
	{
		return _connections;
	}
	// Must run before _connections is changed. Otherwise the lookups in this class keep reading
	// maps built from the old connections.
	protected void clearOUConnectionMaps()
	{
		_toOUConnectionMap = null;
		_fromOUConnectionMap = null;
	}

	public void setConnections(OUConnectionCollection connections)
	{
		_connections = connections;		
	}

	// Writes the full connection list for this entity's ID. Callers check hasID first.
	private void persistConnections() throws Exception
	{
		PlatformSubsystem.getModelProvider().getOrganizationModelProvider().setConnections(this.getID(), _connections);
	}

	// Adds a reference named "Organization:Unit" for each unit whose direct members include the
	// principal. When at least one unit matches, it also adds the organization itself. Example: a
	// principal in Sales of Acme yields Acme:Sales plus Acme. A principal in no unit yields an
	// empty map.
	public EntityReferenceTypeMap getOrganizationalUnitsForPrincipal(EntityReference principal)
	{
		EntityReferenceTypeMap members = new EntityReferenceTypeMap();
		for(OrganizationalUnit unit : this.getOrganizationalUnits().values())	
		{	
			if(unit.getMembers().containsMember(principal))
			{
				members.addMember(new EntityReference(createOUName(unit.getName()), RelationshipTypes.BrilabexRelationshipTypes.OrganizationalUnit));
			}
		}
		if(members.size() > 0)
			members.addMember(new EntityReference(this));
		return members;
	}

	private String createOUName(String name) 
	{
		return this.getName() + ":" + name;
	}

	// Merges the direct members of every unit into one map. Membership is not inherited down the
	// tree here.
	public EntityReferenceTypeMap getAllMembers()
	{
		EntityReferenceTypeMap members = new EntityReferenceTypeMap();
		for(OrganizationalUnit unit : this.getOrganizationalUnits().values())	
			members.addMembers(unit.getMembers().getEntityCollection());
		return members;
	}

	// True when the principal is a direct member of at least one unit, because only then is the
	// returned map non-empty.
	public boolean isMember(EntityReference entityRef)
	{
		return !this.getOrganizationalUnitsForPrincipal(entityRef).isEmpty();
	}

	// Walks a group's members depth first. It follows nested groups recursively, adds users to the
	// supplied map and ignores every other member type. The same map is returned, so results from
	// several calls can be accumulated.
	protected EntityReferenceTypeMap getUsersForGroupInOU(EntityReferenceTypeMap members, Group myGroup)
	{
		EntityReferenceTypeMap erm = myGroup.getMembers();
		for (EntityReference er : erm.getEntityCollection()) {
			RelationshipTypes.BrilabexRelationshipTypes type = er.getType();
			if (type.equals(RelationshipTypes.BrilabexRelationshipTypes.Group)) {
				Group childGroup = (Group) er.getReferenceDirect();
				getUsersForGroupInOU(members, childGroup);
			} else if (type.equals(RelationshipTypes.BrilabexRelationshipTypes.User)) {
				members.addMember(er);
			}
		}

		return members;
	}

	@BrilabexExtensionApiMethod(since = { 6,6 })
	@BrilabexServiceDefinition(   
			name="GetOrganizationConnections",  
			description="Return a list of all the connections in this organization",
			category="OrgUnits")
	@BrilabexServiceResult(         
			name = "result",        
			description = "Organization connections",
			baseType="INFOTABLE",
			aspects="dataShape:OrganizationConnection")	
	public InfoTable GetOrganizationConnections(
			@BrilabexServiceParameter(         
					name = "maxDepth",         
					description = "Maximum depth to search",         
					baseType = "NUMBER")        
		final Double maxDepth) throws Exception
	{    	
		// With no maxDepth, every connection is returned in stored order. Otherwise the walk
		// starts from the root key "" of the parent-keyed map. Example: maxDepth 1 returns only
		// the root connection, and maxDepth 2 adds the root's direct children.
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("OrganizationConnection");
		if(maxDepth == null)
		{
			for(OUConnection connection : this.getConnections())
			{
				it.addRow(connection.toValueCollection());
			}
		}
		else
		{
			for(OUConnection connection : this.getSubOrganization("", maxDepth.intValue()))
			{
				it.addRow(connection.toValueCollection());
			}
		}

		return it;
	}    	

	@BrilabexExtensionApiMethod(since = { 6,6 })
	@BrilabexServiceDefinition(   
			name="GetChildConnections",  
			description="Return a list of all the child connections in this organization for a specific node",
			category="OrgUnits")
	@BrilabexServiceResult(         
			name = "result",        
			description = "Organization connections",
			baseType="INFOTABLE",
			aspects="dataShape:OrganizationConnection")	
	public InfoTable GetChildConnections(
			@BrilabexServiceParameter(         
					name = "name",         
					description = "Name of node for whom to return children",         
					baseType = "STRING")        
		final String name) throws Exception
	{    	
		// A depth of 1 returns only connections whose "from" is name, that is, the direct
		// children.
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("OrganizationConnection");
		for(OUConnection connection : this.getSubOrganization(name, 1))
		{
			it.addRow(connection.toValueCollection());
		}
		return it;
	}    	

	@BrilabexExtensionApiMethod(since = { 6,6 })
	@BrilabexServiceDefinition(   
			name="GetParentConnections",  
			description="Return a list of all the parent connections in this organization for a specific node",
			category="OrgUnits")
	@BrilabexServiceResult(         
			name = "result",        
			description = "Organization connections",
			baseType="INFOTABLE",
			aspects="dataShape:OrganizationConnection")	
	public InfoTable GetParentConnections(
			@BrilabexServiceParameter(         
					name = "name",         
					description = "Name of node for whom to return children",         
					baseType = "STRING")        
		final String name) throws Exception
	{    	
		// Returns the connections whose "to" is name; the tree rules allow at most one. An unknown
		// name gives an empty table.
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("OrganizationConnection");
		OUConnectionCollection toMap = this.getToOUConnectionMap().get(name);
		if(toMap != null)
			for(OUConnection connection : toMap)
			{
				it.addRow(connection.toValueCollection());
			}
		return it;
	}    	

	@BrilabexExtensionApiMethod(since = { 6,6 })
	@BrilabexServiceDefinition(   
			name="GetMobileMashup",  
			description="Get mobile mashup",
			category="Mashups")
	@BrilabexServiceResult(         
			name = "MobileMashup",        
			description = "Mobile mashup",
			baseType="MASHUPNAME")	
	public String GetMobileMashup()
	{    	
		// Null and empty both come back as an empty string.
		String mobileMashup = this.getMobileMashup();
		if(StringUtilities.isNullOrEmpty(mobileMashup))
			return "";
		else
			return mobileMashup;
	}    	

	@BrilabexExtensionApiMethod(since = { 6,6 })
	@BrilabexServiceDefinition(   
			name="SetMobileMashup",  
			description="Set mobile mashup",
			category="Mashups")
	public void SetMobileMashup(
			@BrilabexServiceParameter(         
					name = "name",         
					description = "Mobile mashup name",         
					baseType = "MASHUPNAME")        
		final String name)  throws Exception
	{    	
		// The field is set before persisting, so the in-memory value changes even if the later
		// model-provider call fails. An empty name removes the stored value instead of saving an
		// empty one.
		this.setMobileMashup(name);
		if(StringUtilities.isNullOrEmpty(name)) 
		{
			try
			{
				/*
				 * Failures while removing the mobile mashup are ignored
				 */
				PlatformSubsystem.getModelProvider().getOrganizationModelProvider().removeMobileMashup(this.getID());
			}
			catch(Exception e)
			{
			}
		}
		else
		{
			PlatformSubsystem.getModelProvider().getOrganizationModelProvider().setMobileMashup(this.getID(), this.getMobileMashup());	
		}
	}    	


	public String getMobileMashup()
	{
		return _mobileMashup;
	}


	// Null is stored as an empty string, so getMobileMashup does not return null for values set
	// through this method.
	public void setMobileMashup(String name) throws Exception
	{
		if(name == null)
			name = "";
		_mobileMashup = name;
	}

	// Collects ancestors nearest first, leaving out the root's empty "from". Example: for East
	// under Sales under Root it returns [Sales, Root]. The root itself and an unknown name both
	// give an empty list.
	public ScriptFriendlyArrayList<String> getParents(String name) throws Exception
	{
		ScriptFriendlyArrayList<String> parents = new ScriptFriendlyArrayList<String>();
		OUConnectionCollection toMap = getToOUConnectionMap().get(name);	
		if(toMap != null)
			addParents(parents, toMap);
		return parents;
	}

	// Recurses upward through the child-keyed map for each non-empty "from". The empty "from" of
	// the root ends the chain.
	private void addParents(ScriptFriendlyArrayList<String> parents, OUConnectionCollection connections) throws Exception	
	{
		for(OUConnection connection : connections) {
			if (StringUtilities.isNonEmpty(connection.getFrom())) {
				parents.add(connection.getFrom());
				OUConnectionCollection toMap = getToOUConnectionMap().get(connection.getFrom());	
				if(toMap != null)
					addParents(parents, toMap);
			}
		}
	}

	@BrilabexExtensionApiMethod(since = { 6,6 })
	@BrilabexServiceDefinition(   
			name="AddOrganizationalUnit",  
			description="Add an organizational unit",
			category="OrgUnits")
	public void AddOrganizationalUnit(
			@BrilabexServiceParameter(         
					name = "parentName",         
					description = "Name of parent organizational unit",         
					baseType = "STRING")        
		final String parentName,
		@BrilabexServiceParameter(         
				name = "name",         
				description = "Name of organizational unit to add",         
				baseType = "STRING")        
	final String name) throws Exception
	{ 		
		// Unit names are unique within an organization, because both the collection and the
		// connection maps are keyed by name.
		if (getOrganizationalUnit(name) != null) {
			throw new Exception("Organizational Unit [" + name + "] already exists");
		}

		// The parent must appear as the "to" of some connection; the root qualifies through its
		// own connection. An empty parentName skips the check and creates a new root connection,
		// which validateConfiguration would reject if a root already exists.
		if (StringUtilities.isNonEmpty(parentName)) {
			//Check if this thing exists in this organization
			if(!this.getToOUConnectionMap().containsKey(parentName))
				throw new Exception("Parent [" + parentName + "] does not exist in this organization");
		}

		// The cache clear, the new connection, the new unit and the vector recomputation run as
		// one synchronized step, so another synchronized edit cannot see a half-updated tree.
		synchronized(this) {
			clearOUConnectionMaps();
			_connections.add(new OUConnection(parentName, name));
			OrganizationalUnit ouNew = new OrganizationalUnit();
			ouNew.setName(name);
			_organizationalUnits.put(name, ouNew);
			this.initializeOrganization();
		}
		if(this.hasID())
		{
			persistConnections();
			persistOrganizationalUnits();
		}

		// Cached security contexts may depend on where units sit in the tree, so all of them are
		// dropped after the change.
		UserManager.getInstance().invalidateAllSecurityContexts();
	}    	

	@BrilabexExtensionApiMethod(since = { 6,6 })
	@BrilabexServiceDefinition(   
			name="MoveOrganizationalUnit",  
			description="Move an organizational unit",
			category="OrgUnits")
	public void MoveOrganizationalUnit(
			@BrilabexServiceParameter(         
					name = "parentName",         
					description = "Name of parent organizational unit",         
					baseType = "STRING")        
		final String parentName,
		@BrilabexServiceParameter(         
				name = "name",         
				description = "Name of organizational unit to add",         
				baseType = "STRING")        
	final String name) throws Exception
	{    	
		// Only an existing unit can be moved. A non-empty parent must exist and must not lie under
		// the unit being moved.
		if(this.getOrganizationalUnit(name) == null)
			throw new Exception("Organizational Unit [" + name + "] does not exist in this organization");

		if(StringUtilities.isNonEmpty(parentName)) {
			if(!this.getToOUConnectionMap().containsKey(parentName))
				throw new Exception("Parent [" + parentName + "] does not exist in this organization");
			// The unit is refused as its own parent, and refused when it is an ancestor of the new
			// parent. Example: moving Sales under East, where getParents(East) is [Sales, Root],
			// is rejected because that would form a cycle.
			if(parentName.equals(name) || this.getParents(parentName).contains(name))
				throw new Exception("Organizational Unit [" + name + "] can not be moved under itself or one of its descendants");
		}
		synchronized(this) {
			clearOUConnectionMaps();
			
			// Re-points only the first connection whose "to" is name. With validated connections
			// there is exactly one such connection.
			for(OUConnection connection : _connections) {
				if(connection.getTo().equals(name))
				{
					connection.setFrom(parentName);
					break;
				}				
			}
			this.initializeOrganization();
		}
		// Only connections are persisted, because moving a unit changes no unit data other than
		// the vectors recomputed in memory.
		if(this.hasID())
			persistConnections();		

		UserManager.getInstance().invalidateAllSecurityContexts();
	}    	

	@BrilabexExtensionApiMethod(since = { 6,6 })
	@BrilabexServiceDefinition(   
			name="SetOrganizationalUnitDescription",  
			description="Set/update the description of organizational unit",
			category="OrgUnits")
	public void SetOrganizationalUnitDescription(
			@BrilabexServiceParameter(         
					name = "name",         
					description = "Organizational Unit name",         
					baseType = "STRING")        
	final String name,
	@BrilabexServiceParameter(         
			name = "description",         
			description = "description of organizational unit",         
			baseType = "STRING")        
final String description) throws Exception
	{
		// A missing unit raises a not-found request error rather than a plain exception.
		OrganizationalUnit ou = getOrganizationalUnit(name);
		if (ou == null) {
			throw new InvalidRequestException("Organization " + getName() + " does not contain an Organizational Unit named [" + name + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		ou.setDescription(description);

		// Only the units are persisted, and security contexts are left alone, because a
		// description does not affect structure or membership.
		if (this.hasID()) {
			persistOrganizationalUnits();
		}
	}

	@BrilabexExtensionApiMethod(since = { 6,6 })
	@BrilabexServiceDefinition(   
			name="GetOrganizationalUnitDescription",  
			description="Get the description of organizational unit",
			category="OrgUnits")
	@BrilabexServiceResult(         
			name = "result",        
			description = "description of organizational unit",
			baseType="STRING")	
	public String GetOrganizationalUnitDescription(
			@BrilabexServiceParameter(         
					name = "name",         
					description = "Organizational Unit name",         
					baseType = "STRING")        
		final String name) throws Exception
	{
		OrganizationalUnit ou = getOrganizationalUnit(name);
		if (ou == null) {
			throw new InvalidRequestException("Organization " + getName() + " does not contain an Organizational Unit named [" + name + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		return ou.getDescription();
	}

	@BrilabexExtensionApiMethod(since = { 6,6 })
	@BrilabexServiceDefinition(   
			name="DeleteOrganizationalUnit",  
			description="Delete a specific organizational unit from the organization",
			category="OrgUnits")
	public void DeleteOrganizationalUnit(
			@BrilabexServiceParameter(         
					name = "name",         
					description = "Name of the organizational unit to remove",         
					baseType = "STRING")        
		final String name, 
		@BrilabexServiceParameter(         
				name = "deleteChildren",         
				description = "Delete children also",         
				baseType = "BOOLEAN",        
		aspects = {"defaultValue:false" })        
	final Boolean deleteChildren) throws Exception
	{    	
		// An empty name is refused before any lookup, since "" is the parent-map key for the root
		// level.
		if(StringUtilities.isNullOrEmpty(name))
			throw new Exception("No Organizational Unit Specified");
		// The parent is read while the caches still describe the old tree. With deleteChildren
		// false it becomes the new parent of the deleted unit's direct children; for the root this
		// is "", which turns those children into roots.
		String parent = getParent(name);
		//Determine the parent.  If deleting children is false, children will be reconnected here
		OUConnectionCollection suborganization = this.getSubOrganization(name, 50);
		synchronized(this) 
		{
			clearOUConnectionMaps();
			//Either delete the children or reconnect them
			for(OUConnection connection : suborganization)
			{
				// With deleteChildren true, every connection in the collected subtree and every
				// unit it points to is removed. Otherwise only direct children, whose "from"
				// equals name, are re-pointed. Example: deleting Sales from Root→Sales→East
				// without children leaves East's connection as (Root, East).
				if(deleteChildren)
				{
					_connections.remove(connection);
					_organizationalUnits.remove(connection.getTo());
				}
				else if(name.equals(connection.getFrom()))
					connection.setFrom(parent);
			}
			// The unit's own connection is found separately, because the collected subtree holds
			// only connections below the unit.
			OUConnection connectionToRemove = null;
			for(OUConnection connection : _connections) 
			{
				if(connection.getTo().equals(name))
				{
					connectionToRemove = connection;
					break;
				}				
			}
			if(connectionToRemove != null)
				_connections.remove(connectionToRemove);
			_organizationalUnits.remove(name);
			// Vectors are recomputed, and permission references to units that no longer exist are
			// cleaned up, inside the same synchronized block as the removals.
			this.initializeOrganization();
			// Remove any permissions references
			AuthorizationManager.getInstance().cleanupOrganizationalUnitPermissions(this, false);
		}
		if(this.hasID()) 
		{
			persistConnections();
			persistOrganizationalUnits();
		}

		UserManager.getInstance().invalidateAllSecurityContexts();
	}    	

	// Returns the names of the direct children only, from a one-level walk.
	public ScriptFriendlyArrayList<String> getChildren(String name) throws Exception
	{
		ScriptFriendlyArrayList<String> children = new ScriptFriendlyArrayList<String>();
		for(OUConnection connection : getSubOrganization(name, 1))
			children.add(connection.getTo());
		return children;
	}

	// Returns the "from" of the first connection for name. This is an empty string for the root
	// and null for an unknown name.
	private String getParent(String name)  throws Exception
	{
		OUConnectionMap toMap = getToOUConnectionMap();
		if(toMap.containsKey(name))
		{
			OUConnectionCollection connections = toMap.get(name);
			if(connections.size() > 0)
				return connections.get(0).getFrom();
			else
				return null;
		}
		else
			return null;
	}

	@BrilabexExtensionApiMethod(since = { 6,6 })
	@BrilabexServiceDefinition(   
			name="GetSubOrganizationConnections",  
			description="Return a list of all the connections in this suborganization",
			category="OrgUnits")
	@BrilabexServiceResult(         
			name = "result",        
			description = "SubOrganization connections",
			baseType="INFOTABLE",
			aspects="dataShape:OrganizationConnection")	
	public InfoTable GetSubOrganizationConnections(
			@BrilabexServiceParameter(         
					name = "start",         
					description = "Starting organizational unit name",         
					baseType = "STRING")        
		final String start, 
		@BrilabexServiceParameter(         
				name = "maxDepth",         
				description = "Maximum depth to search",         
				baseType = "NUMBER")        
	final Double maxDepth) throws Exception
	{
		// A missing maxDepth falls back to MAX_DEPTH.
		Double theDepth = maxDepth;
		if(theDepth == null)
			theDepth = new Double(MAX_DEPTH);

		// The first row is a synthetic connection with an empty "from" pointing at start. It is
		// added even when start is not in this organization.
		ValueCollection values = new ValueCollection();
		values.put("from", new StringPrimitive(""));
		values.put("to", new StringPrimitive(start));
		values.put("connectionType", new StringPrimitive(""));

		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("OrganizationConnection");
		it.addRow(values);

		// One level is subtracted because the synthetic start row counts as the first level.
		// Example: maxDepth 1 returns only the start row, and maxDepth 2 adds start's direct
		// children.
		for(OUConnection connection : this.getSubOrganization(start, theDepth.intValue()-1))
		{
			it.addRow(connection.toValueCollection());
		}
		return it;
	}    

	// A null start is treated as "", which walks from the root level. A name with no children
	// gives an empty collection.
	private OUConnectionCollection getSubOrganization(String name, int maxDepth) throws Exception
	{
		//Address null starting
		if(name == null)
			name = "";
		OUConnectionCollection suborganization = new OUConnectionCollection();
		OUConnectionMap fromMap = getFromOUConnectionMap();
		if(fromMap.containsKey(name))
		{
			OUConnectionCollection startingOrganization = fromMap.get(name);
			addSubOrganization(startingOrganization, 0, maxDepth, suborganization);
		}
		return suborganization;
	}

	// Each call counts one level. It adds every connection at that level first, then recurses into
	// each child's own connections. Example: with maxDepth 1, depth becomes 1 and the given level
	// is added, while the nested calls reach depth 2 and return at once. A maxDepth of 0 adds
	// nothing.
	private void addSubOrganization(OUConnectionCollection from, int depth, int maxDepth, OUConnectionCollection suborganization)
	{
		depth++;
		if(depth > maxDepth)
			return;
		for(OUConnection connection : from)
			suborganization.add(connection);
		for(OUConnection connection : from)
		{
			// Reads the cached parent-keyed map; it is not rebuilt on each call unless the cache
			// was cleared in between.
			OUConnectionMap fromMap = getFromOUConnectionMap();
			if(fromMap.containsKey(connection.getTo()))
				addSubOrganization(fromMap.get(connection.getTo()), depth, maxDepth, suborganization);
		}
	}

	@BrilabexExtensionApiMethod(since = { 6,6 })
	@BrilabexServiceDefinition(   
			name="IsParent",  
			description="Check if the parent of a given organizational unit in the organization matches a specific name",
			category="OrgUnits")
	@BrilabexServiceResult(         
			name = "result",        
			description = "Parent name",         
			baseType = "STRING")       
	public Boolean IsParent(
			@BrilabexServiceParameter(         
					name = "name",         
					description = "Name to search for",         
					baseType = "STRING")        
		final String name,
		@BrilabexServiceParameter(
				name = "parentName",
				description = "Parent name to compare to",
				baseType = "STRING")
	final String parentName)  throws Exception
	{
				// Compares the "from" of the first connection for name with parentName. An unknown
				// name gives false, and for the root a parentName of "" gives true.
				OUConnectionMap toMap = getToOUConnectionMap();
		if(toMap.containsKey(name))
		{
			OUConnectionCollection connections = toMap.get(name);
			if(connections.size() > 0)
				return connections.get(0).getFrom().equals(parentName);
			else
				return false;
		}
		else
			return false;
	}

	@BrilabexExtensionApiMethod(since = { 6,6 })
	@BrilabexServiceDefinition(   
			name="GetParentName",  
			description="Get parent of a given organizational unit",
			category="OrgUnits")
	@BrilabexServiceResult(         
			name = "result",        
			description = "Parent name",         
			baseType = "STRING")       
	public String GetParentName(
			@BrilabexServiceParameter(         
					name = "name",         
					description = "Name to search for",         
					baseType = "STRING")        
		final String name)  throws Exception
	{
		// Same lookup as getParent: an empty string for the root, null for an unknown name.
		OUConnectionMap toMap = getToOUConnectionMap();
		if(toMap.containsKey(name))
		{
			OUConnectionCollection connections = toMap.get(name);
			if(connections.size() > 0)
				return connections.get(0).getFrom();
			else
				return null;
		}
		else
			return null;
	}

	@BrilabexExtensionApiMethod(since = { 6,6 })
	@BrilabexServiceDefinition(   
			name="IsChild",  
			description="Checks to see if a thing exists as a child of the starting thing",
			category="OrgUnits")
	@BrilabexServiceResult(         
			name = "result",        
			description = "True if found, false if not",         
			baseType = "BOOLEAN")       
	public Boolean IsChild(
			@BrilabexServiceParameter(         
					name = "start",         
					description = "Starting name",         
					baseType = "STRING")        
		final String start, 
		@BrilabexServiceParameter(         
				name = "name",         
				description = "Name to search for",         
				baseType = "STRING")        
	final String name)  throws Exception
	{    	
		// True only for a direct child of start, because the walk goes one level deep.
		return this.getSubOrganization(start, 1).getToConnectionMap().containsKey(name);
	}    	

	@BrilabexExtensionApiMethod(since = { 6,6 })
	@BrilabexServiceDefinition(   
			name="IsInSubOrganization",  
			description="Checks to see if a organizational unit exists in this suborganization",
			category="OrgUnits")
	@BrilabexServiceResult(         
			name = "result",        
			description = "True if found, false if not",         
			baseType = "BOOLEAN")       
	public Boolean IsInSubOrganization(
			@BrilabexServiceParameter(         
					name = "start",         
					description = "Starting name",         
					baseType = "STRING")        
		final String start, 
		@BrilabexServiceParameter(         
				name = "name",         
				description = "Name to search for",         
				baseType = "STRING")        
	final String name) throws Exception
	{    	
		// Searches up to MAX_DEPTH levels below start. A named start does not count itself, while
		// an empty start includes the root through the root connection.
		return this.getSubOrganization(start, MAX_DEPTH).getToConnectionMap().containsKey(name);
	}    	

	@BrilabexExtensionApiMethod(since = { 6,6 })
	@BrilabexServiceDefinition(   
			name="IsInOrganization",  
			description="Checks to see if a organizational unit exists in this organization",
			category="OrgUnits")
	@BrilabexServiceResult(         
			name = "result",        
			description = "True if found, false if not",         
			baseType = "BOOLEAN")       
	public Boolean IsInOrganization(
			@BrilabexServiceParameter(         
					name = "name",         
					description = "Name to search for",         
					baseType = "STRING")        
		final String name) throws Exception
	{    	
		// True for any unit that appears as a "to", root included.
		return this.getToOUConnectionMap().containsKey(name);
	}    

	
    @BrilabexExtensionApiMethod(since = { 6,6 })
    @BrilabexServiceDefinition(   
        name="AssignMembers",  
        description="Assign a list of users/groups to this organization unit",
        category="Members")
    public void AssignMembers(
		@BrilabexServiceParameter(         
			name = "name",         
			description = "Organizational Unit name",         
			baseType = "STRING")        
		final String name,
		@BrilabexServiceParameter(         
			name = "members",         
			description = "Members",         
			baseType = "INFOTABLE",
			aspects={"dataShape:Principal"})        
		final InfoTable members)  throws Exception
    {    	
		// Membership changes are delegated to the unit after the same not-found check the other
		// member services use.
		OrganizationalUnit ou = getOrganizationalUnit(name);
		if (ou == null) {
			throw new InvalidRequestException("Organization " + getName() + " does not contain an Organizational Unit named [" + name + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

    	// The unit's members are persisted when the entity has an ID, but security contexts are
    	// not invalidated on this path.
    	ou.AssignMembers(members);
        if(this.hasID())
        	persistOrganizationalUnits();
    }
    
    @BrilabexExtensionApiMethod(since = { 6,6 })
    @BrilabexServiceDefinition(   
        name="AddMember",  
        description="Add a user/group to this organization",
        category="Members")
    public void AddMember(
		@BrilabexServiceParameter(         
				name = "name",         
				description = "Organizational Unit name",         
				baseType = "STRING")        
		final String name, 
		@BrilabexServiceParameter(         
				name = "member",         
				description = "Member",         
				baseType = "STRING")        
		final String member, 
      	@BrilabexServiceParameter(         
			name = "type",         
			description = "Member type must be set to either User or Group",         
			baseType = "STRING")        
		final String type)  throws Exception
    {    	
		// Any validation of type is left to the unit's AddMember.
		OrganizationalUnit ou = getOrganizationalUnit(name);
		if (ou == null) {
			throw new InvalidRequestException("Organization " + getName() + " does not contain an Organizational Unit named [" + name + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		ou.AddMember(member, type);

        if (this.hasID()) {
            persistOrganizationalUnits();
		}

		UserManager.getInstance().invalidateAllSecurityContexts();
	}    	

	@BrilabexExtensionApiMethod(since = { 6,6 })
	@BrilabexServiceDefinition(   
			name="DeleteMember",  
			description="Remove a user/organization from this organization",
			category="Members")
	public void DeleteMember(
			@BrilabexServiceParameter(         
					name = "name",         
					description = "Organizational Unit name",         
					baseType = "STRING")        
		final String name, 
		@BrilabexServiceParameter(         
				name = "member",         
				description = "Member",         
				baseType = "STRING")        
	final String member, 
	@BrilabexServiceParameter(         
			name = "type",         
			description = "Member type",         
			baseType = "STRING")        
final String type)  throws Exception
	{    	
		OrganizationalUnit ou = getOrganizationalUnit(name);
		if (ou == null) {
			throw new InvalidRequestException("Organization " + getName() + " does not contain an Organizational Unit named [" + name + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		// ContextType.NONE is not a secondary operation, so the change is persisted whenever the
		// entity has an ID.
		deleteMember(ou, member, type, ContextType.NONE);

		UserManager.getInstance().invalidateAllSecurityContexts();
	}

	// Does nothing when the unit does not contain the member. Persistence is skipped for secondary
	// operations and for entities without an ID.
	public void deleteMember(OrganizationalUnit organizationalUnit, String member, String type, ContextType contextType) throws Exception {
		if (organizationalUnit.containsMember(member, type)) {
			organizationalUnit.DeleteMember(member, type);

			if (this.hasID() && !contextType.isSecondaryOperation()) {
				persistOrganizationalUnits();
			}
		}
	}


    @BrilabexExtensionApiMethod(since = { 6,6 })
    @BrilabexServiceDefinition(   
        name="GetMembers",  
        description="Get a list of members in this organization",
        category="Members")
    @BrilabexServiceResult(         
        name = "result",        
        description = "Organizational Unit Members",
        baseType="INFOTABLE",
        aspects={"dataShape:EntityReferenceWithDescription"})	
    public InfoTable GetMembers(
    	@BrilabexServiceParameter(         
    		name = "name",         
    		description = "Organizational Unit name",         
    		baseType = "STRING")        
    	String name) throws Exception
    {
		// Returns the unit's direct members only. Members of descendant units are not included.
		OrganizationalUnit ou = getOrganizationalUnit(name);
		if (ou == null) {
			throw new InvalidRequestException("Organization " + getName() + " does not contain an Organizational Unit named [" + name + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		return ou.GetMembers();
	}
    

    @BrilabexExtensionApiMethod(since = { 6,6 })
    @BrilabexServiceDefinition(   
        name="GetMember",  
        description="Get members by name in this organization",
        category="Members")
    @BrilabexServiceResult(         
        name = "result",        
        description = "Organizational Unit Member",
        baseType="INFOTABLE",
        aspects={"dataShape:EntityReferenceWithDescription"})	
    public InfoTable GetMember(
    	@BrilabexServiceParameter(         
    		name = "name",         
    		description = "Organizational Unit name",         
    		baseType = "STRING")        
    		String name,
    	@BrilabexServiceParameter(         
    		name = "member",         
    		description = "Member name",         
    		baseType = "STRING")        
    		String member) throws Exception
    {
		OrganizationalUnit ou = getOrganizationalUnit(name);
		if (ou == null) {
			throw new InvalidRequestException("Organization " + getName() + " does not contain an Organizational Unit named [" + name + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		return ou.GetMember(member);
	}
    
    

    
    @BrilabexExtensionApiMethod(since = { 6,6 })
    @BrilabexServiceDefinition(   
        name="QueryMembers",  
        description="Query a list of members in this organizational unit",
        category="Members")
    @BrilabexServiceResult(         
    	name = "result",        
    	description = "Organization Members",
    	baseType="INFOTABLE",
    	aspects={"dataShape:EntityReferenceWithDescription"})	
    public InfoTable QueryMembers(
    		@BrilabexServiceParameter(         
    	    		name = "name",         
    	    		description = "Organizational Unit name",         
    	    		baseType = "STRING")        
    	    		String name,
    	@BrilabexServiceParameter(         
    			name = "types",         
    			description = "Entity types",         
    			baseType = "JSON")        
    	final JSONObject types, 
    	@BrilabexServiceParameter(         
    			name = "filter",         
    			description = "Term filter",     
    			baseType = "STRING")        
    	String filter, 
    	@BrilabexServiceParameter(         
    			name = "maxItems",         
    			description = "Maximum number of items to return",         
    			baseType = "NUMBER",         
    			aspects = {"defaultValue:500" })        
    	Double maxItems) throws Exception
    {
		// Filtering and the item limit, which defaults to 500 through the parameter aspect, are
		// handled by the unit.
		OrganizationalUnit ou = getOrganizationalUnit(name);
		if (ou == null) {
			throw new InvalidRequestException("Organization " + getName() + " does not contain an Organizational Unit named [" + name + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		return ou.QueryMembers(types, filter, maxItems);
	}


    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @Override
    public RelationshipTypes.BrilabexRelationshipTypes getEntityType()
	{
		return RelationshipTypes.BrilabexRelationshipTypes.Organization;
	}


	// Under the DOM standard, getAttribute returns an empty string for an absent attribute. So
	// missing login fields become "", and the reset flag becomes false, since parseBoolean("") is
	// false. Subject and content are overwritten only when their attributes exist, which keeps the
	// defaults otherwise. Connections and units are replaced only when their child elements exist.
	// Unit vectors are not computed here. Any failure becomes an exceptionally completed future
	// instead of a thrown exception.
	public static CompletableFuture<Organization> fromXML(Element element, SerializationOptions options)
	{
		try
		{
			Organization entity = new Organization();
			entity.readRootEntityFromXML(element, options);
			entity.setLoginPrompt(element.getAttribute("loginPrompt"));
			entity.setLoginStyleName(element.getAttribute("loginStyle"));
			entity.setLoginButtonStyleName(element.getAttribute("loginButtonStyle"));
			entity.setLoginResetPassword(Boolean.parseBoolean(element.getAttribute("loginResetPassword")));
			entity.setResetMailServer(element.getAttribute("resetMailServer"));
			if (element.hasAttribute("resetMailSubject")) {
				entity.setResetMailSubject(element.getAttribute("resetMailSubject"));
			}
			if (element.hasAttribute("resetMailContent")) {
				entity.setResetMailContent(element.getAttribute("resetMailContent"));
			}
			entity.setLoginImage(EntitySerializationUtilities.readImageFromXML(element, "loginImage"));
			entity.setMobileMashup(element.getAttribute("mobileMashup"));

			Element eConnections = XMLUtilities.getChildElementByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.Connections.name());
			if (eConnections != null)
			{
				OUConnectionCollection connections = OUConnectionCollection.fromXML(eConnections);
				entity.setConnections(connections);
			}

			Element eOrgUnits = XMLUtilities.getChildElementByTagName(element,
					RelationshipTypes.BrilabexRelationshipTypes.OrganizationalUnits.name());
			if (eOrgUnits != null)
			{
				OrganizationalUnitCollection ouCollection = OrganizationalUnitCollection.fromXML(eOrgUnits);
				entity.setOrganizationalUnits(ouCollection);
			}

			return CompletableFuture.completedFuture(entity);
		}
		catch(Exception e)
		{
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	@Override
	public final CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options)
	{
		// The argument checks sit outside the try block, so invalid arguments throw directly
		// instead of producing a failed future.
		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		try
		{
			Element element = doc.createElement(name);
			writeRootEntityToXML(element, options);
			element.setAttribute("loginPrompt", getLoginPrompt());
			element.setAttribute("loginStyle", getLoginStyleName());
			element.setAttribute("loginButtonStyle", getLoginButtonStyleName());
			element.setAttribute("loginResetPassword", String.valueOf(isLoginResetPassword()));
			element.setAttribute("resetMailServer", getResetMailServer());
			element.setAttribute("resetMailSubject", getResetMailSubject());
			element.setAttribute("resetMailContent", getResetMailContent());
			EntitySerializationUtilities.writeImageToXML(element, "loginImage", getLoginImage());
			element.setAttribute("mobileMashup", getMobileMashup());

			Element eConnections = getConnections().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.Connections.name());
			element.appendChild(eConnections);

			Element eOrgUnits = getOrganizationalUnits().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.OrganizationalUnits.name());
			element.appendChild(eOrgUnits);

			// Configuration changes are written only for export serialization.
			if (options.isExport())
			{
				writeConfigurationChangesToXML(element);
			}

			return CompletableFuture.completedFuture(element);
		}
		catch(Exception e)
		{
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	public static CompletableFuture<Organization> fromJSON(JSONObject jsonObject, SerializationOptions options)
	{
		try
		{
			Organization entity = new Organization();
			entity.readRootEntityFromJSON(jsonObject, options);
			entity.setMobileMashup(jsonObject.optString("mobileMashup", ""));
			entity.setLoginPrompt(jsonObject.optString("loginPrompt", ""));
			entity.setLoginStyleName(jsonObject.optString("loginStyle", ""));
			entity.setLoginButtonStyleName(jsonObject.optString("loginButtonStyle", ""));
			entity.setLoginResetPassword(jsonObject.optBoolean("loginResetPassword", false));
			entity.setResetMailServer(jsonObject.optString("resetMailServer", ""));
			// An absent subject gets the default, but an explicitly empty subject is kept. Content
			// is handled differently: any blank value, such as " ", is replaced by
			// DEFAULT_CONTENT.
			entity.setResetMailSubject(jsonObject.optString("resetMailSubject", DEFAULT_SUBJECT));
			String emailContent = jsonObject.optString("resetMailContent");
			entity.setResetMailContent(StringUtils.isBlank(emailContent) ? DEFAULT_CONTENT : emailContent);
			entity.setLoginImage(EntitySerializationUtilities.readImageFromJSON(jsonObject, "loginImage"));

			// A missing or non-array "connections" value keeps the empty default collection. The
			// "organizationalUnits" object below is handled the same way.
			JSONArray jsonConnections = jsonObject.optJSONArray("connections");
			if (jsonConnections != null)
			{
				OUConnectionCollection connections = OUConnectionCollection.fromJSON(jsonConnections);
				entity.setConnections(connections);
			}

			JSONObject jsonOrgUnits = jsonObject.optJSONObject("organizationalUnits");
			if (jsonOrgUnits != null)
			{
				OrganizationalUnitCollection ouCollection = OrganizationalUnitCollection.fromJSON(jsonOrgUnits);
				entity.setOrganizationalUnits(ouCollection);
			}

			return CompletableFuture.completedFuture(entity);
		}
		catch(Exception e)
		{
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	@Override
	public final CompletableFuture<JSONObject> toJSON(SerializationOptions options)
	{
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		try
		{
			// Filtering is delegated to toJSONFiltered, which calls back into this method with the
			// filter option removed, so the recursion goes only one level deep.
			if (options.isFilterPasswordHashInfo()) {
				return toJSONFiltered(options);
			}

			JSONObject jsonObject = JSONUtilities.createJSON();
			writeRootEntityToJSON(jsonObject, options);
			jsonObject.put("loginPrompt", getLoginPrompt());
			jsonObject.put("loginStyle", getLoginStyleName());
			jsonObject.put("loginButtonStyle", getLoginButtonStyleName());
			jsonObject.put("loginResetPassword", isLoginResetPassword());
			jsonObject.put("resetMailServer", getResetMailServer());
			jsonObject.put("resetMailSubject", getResetMailSubject());
			jsonObject.put("resetMailContent", getResetMailContent());
			EntitySerializationUtilities.writeImageToJSON(jsonObject, "loginImage", getLoginImage());
			jsonObject.put("mobileMashup", getMobileMashup());

			JSONArray jsonConnections = getConnections().toJSON();
			jsonObject.put("connections", jsonConnections);

			JSONObject jsonCollection = getOrganizationalUnits().toJSON();
			jsonObject.put("organizationalUnits", jsonCollection);

			if (options.isExport())
			{
				writeConfigurationChangesToJSON(jsonObject);
			}

			return CompletableFuture.completedFuture(jsonObject);
		}
		catch(Exception e)
		{
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	/**
	 * Remove any member for which there is not a corresponding existing user or
	 * group.
	 */
	private CompletableFuture<JSONObject> toJSONFiltered(SerializationOptions options) throws Exception {
		// Holds only member names, not types. A name found missing under any type is therefore
		// removed from every unit's member array by name.
		final Set<String> filterResults = new HashSet<>();

		// get list of members in this organization that do not exist as
		// a user/group
		this.getOrganizationalUnits().entrySet().forEach(orgUnit -> orgUnit.getValue().getMembers().entrySet()
				.forEach(memberEntry -> {
					// memberEntry's key is the member type and its value the set of names. A name
					// is kept for removal when EntityUtilities.exists reports no entity of that
					// type and name.
					Set<String> results = memberEntry.getValue().stream()
							.filter(entryValue -> !EntityUtilities.exists(entryValue, memberEntry.getKey()))
							.collect(Collectors.toSet());
					filterResults.addAll(results);
				}));
		// serialize the Organization to JSON using non-filtering options to
		// get the base JSON
		SerializationOptions nonFilteredOptions = options.cloneWithout(SerializationOptions.SecurityOption.FILTER_PASSWORD_HASH_INFO); 
		// The unfiltered toJSON returns an already completed future, so get returns at once or
		// throws the wrapped exception.
		JSONObject jsonEntity = toJSON(nonFilteredOptions).get();
		// remove the members that do not exist as a user/group from each
		// organizational unit's members
		jsonEntity.getJSONObject("organizationalUnits")
		.keys()
		.forEachRemaining(key -> {
			try {
				JSONArray memberArray = jsonEntity.getJSONObject("organizationalUnits")
						.getJSONObject(key)
						.getJSONArray("members");
				// Indexes are gathered first and then removed in descending order, so each removal
				// leaves earlier positions unchanged. Example: matches at 1 and 3 remove index 3,
				// then index 1.
				List<Integer> indexList = new ArrayList<>();
				for (int i = 0; i < memberArray.length(); i++) {
					JSONObject member = memberArray.getJSONObject(i);

					if (filterResults.contains(member.getString("name"))) {
						indexList.add(i);
					}

				}
				Collections.sort(indexList, Collections.reverseOrder());

				indexList.forEach(index -> memberArray.remove(index));

			} catch (JSONException e) {
				// A JSON error affects only this unit. Its array is left as it was, because
				// removals run after all indexes are collected, and the other units are still
				// processed.
				_logger.error("Error handling JSON for [{}], {}", key, e.getMessage());
			}

		});

		return CompletableFuture.completedFuture(jsonEntity);
	}

	// Adds the unit and a root connection with an empty "from". It does not recompute vectors or
	// persist anything.
	public void setRootOrgUnit(OrganizationalUnit ou)
	{
		_organizationalUnits.put(ou.getName(), ou);
		synchronized(this) 
		{
			clearOUConnectionMaps();
			_connections.add(new OUConnection("", ou.getName()));
		}
	}

	@Override
	public DifferenceCollection getDifferences(IDiffableObject other)
	{
		// Organization fields are compared only when the other object is also an Organization.
		// Otherwise only the base differences are returned.
		DifferenceCollection difference = super.getDifferences(other);

		if (other instanceof Organization)
		{
			Organization otherOrg = (Organization)other;

			difference.checkStringDifference(this.getLoginPrompt(), otherOrg.getLoginPrompt(), "loginPrompt", this);
			difference.checkStringDifference(this.getLoginStyleName(), otherOrg.getLoginStyleName(), "loginStyle", this, true);
			difference.checkStringDifference(this.getLoginButtonStyleName(), otherOrg.getLoginButtonStyleName(), "loginButtonStyle", this, true);
			difference.checkDifference(this.isLoginResetPassword(), otherOrg.isLoginResetPassword(), "loginResetPassword", this);
			difference.checkStringDifference(this.getResetMailServer(), otherOrg.getResetMailServer(), "resetMailServer", this);
			difference.checkStringDifference(this.getResetMailSubject(), otherOrg.getResetMailSubject(), "resetMailSubject", this);
			difference.checkStringDifference(this.getResetMailContent(), otherOrg.getResetMailContent(), "resetMailContent", this);
			difference.checkImageDifference(this.getLoginImage(), otherOrg.getLoginImage(), "loginButtonStyle", this);
			difference.checkStringDifference(this.getMobileMashup(), otherOrg.getMobileMashup(), "mobileMashup", this);
			difference.checkCollectionDifference(getConnections(), otherOrg.getConnections(), "connections", this);
			difference.checkCollectionDifference(getOrganizationalUnits(), otherOrg.getOrganizationalUnits(), "organizationalUnits", this);
		}

		return difference;
	}

	// Recreates ou in this organization at its position in existingOrganization. A missing nearest
	// parent is first recreated recursively, then ou is added under it. Example: existing
	// Root→Sales→East, and this one holds only Root: a call for East recreates Sales under Root,
	// then adds East under Sales. A unit with no parent in the existing organization is not added,
	// and a unit already present makes AddOrganizationalUnit throw.
	public void updateOrganizationalUnitStructure(OrganizationalUnit ou, Organization existingOrganization) throws Exception 
	{
		ScriptFriendlyArrayList<String> parentsList = existingOrganization.getParents(ou.getName());
		if(parentsList.size() == 0)
			return;

		String parentName = parentsList.get(0);
		if(getOrganizationalUnit(parentName) == null) {
			updateOrganizationalUnitStructure(existingOrganization.getOrganizationalUnit(parentName), existingOrganization);
		}

		AddOrganizationalUnit(parentName, ou.getName());
	}
	@Override
	public void scanDependencies(EntityDependencyContext entityDependencyContext) throws Exception
	{
		super.scanDependencies(entityDependencyContext);
		// Base dependencies are scanned first, then the organization-specific references are
		// handed to the shared helper.
		EntityDependencyHelper.scanOrganization(this, entityDependencyContext);
	}
}
