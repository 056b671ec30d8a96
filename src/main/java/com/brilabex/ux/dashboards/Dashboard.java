package com.brilabex.ux.dashboards;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.UniqueID;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.entities.scan.EntityDependencyHelper;
import com.brilabex.logging.ConfigurationChangeAction;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.persistence.provider.ModelProviderUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.managers.MashupManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.ux.mashups.Mashup;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.concurrent.CompletableFuture;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A dashboard is an entity which can be used to manage and customize mashups and present them to end users.
 * <p/>
 * When creating or modifying a dashboard, one must keep in mind that a dashboard has 3 levels of depth:
 * <li>Dashboard
 * <li>Groups within a dashboard
 * <li>Items within a group
 */
public class Dashboard extends ServiceProviderEntity {

  /**
   * Stored as JSON under "dashboard", the same key persistDashboardContent and the JSON
   * serializers use. It holds one row per group, and each group holds its own items table.
   */
  @ModelProperty(
      key="dashboard",
      dbtype=BaseTypes.JSON
  )
  private InfoTable _dashboardContent = new InfoTable();
  
  @Override
  public BrilabexRelationshipTypes getEntityType() {
    return BrilabexRelationshipTypes.Dashboard;
  }
 
  /********************** Properties public API **************************/

  public InfoTable getDashboardContent() {
    return _dashboardContent;
  }

  /**
   * Null is replaced with an empty table, so this setter never stores null.
   */
  public void setDashboardContent(InfoTable value) {
    if(value != null) {
      _dashboardContent = value;
    }
    else {
      _dashboardContent = new InfoTable();
    }
  }

  /********************** Services public API **************************/
  
  /**
   * Retrieves the top level information about this dashboard. The fields returned are:
   * <ul>
   *    <li>id (string) - The id of the dashboard.
   *    <li>title (string) - The title of the dashboard.
   *    <li>dashboardGroups (infotable of {@link com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes#DashboardGroup}) -
   *        All the groups associated with this dashboard.
   * </ul>
   * <p/> 
   * The combination of the name and the infotable is the equivalent of 'dashboard'
   */
  public InfoTable getDashboard() throws Exception {
    // Allocate the value for the info table row
    ValueCollection dashboardValues = new ValueCollection();
    dashboardValues.put("id", new StringPrimitive(this.getName()));
    dashboardValues.put("title", new StringPrimitive(this.getDescription()));
    // The content is cloned so callers cannot change the stored groups through the returned table.
    dashboardValues.put("dashboardGroups", new InfoTablePrimitive(this.getDashboardContent().clone()));
    InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.Dashboard);
    it.addRow(dashboardValues);

    return it;
  }

  /**
   * Returns all the information about a dashboard group. You must provide the id of the group to retrieve.
   * The returned fields are:
   * <ul>
   *    <li>id (string) - The id of the group.
   *    <li>title (string) - The title of the group.
   *    <li>dashboardItems (infotable of {@link com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes#DashboardItem}) -
   *         The items contained within this group.
   * </ul>
   * <p/>
   * The combination of the infotable for the dashboard and this group infotable represents a 'dashboardGroup'
   */
  public InfoTable getDashboardGroup(String groupID) throws Exception {
    // Get the info table value containing the requested group. If it was not found, return null
    ValueCollection values = new ValueCollection();
    values.put("id", new StringPrimitive(groupID));
    ValueCollection matchingGroup = getDashboardContent().find(values);
    if(matchingGroup == null) {
      return null;
    }

    // Create the infotable representing this dashboard group and add the group info
    InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.DashboardGroup);
    // The row is cloned, so edits to the result do not reach the dashboard content.
    it.addRow(matchingGroup.clone());

    return it;
  }

  /********************** Twx type members public API **************************/    
  
  public void renameDashboard(String title) throws Exception {
    SecurityContext context = ThreadLocalContext.getSecurityContext();
    // Authorization is checked before the title, so an unauthorized caller gets the authorization
    // failure even when the title is invalid.
    this.checkDesignTimeAuthorization(PermissionTypes.Update, context);
    
    if(StringUtilities.isNullOrEmpty(title)) {
      throw new InvalidRequestException("A valid title must be provided", StatusCode.STATUS_NOT_ACCEPTABLE);
    }
    this.changeDescription(title);
    // The history entry records the new title. changeDescription above is what updates the entity.
    this.updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("RenameDashboard : [%s]", title), DateTime.now());
  }

  public void renameDashboardGroup(String groupID, String title) throws Exception {
    SecurityContext context = ThreadLocalContext.getSecurityContext();
    this.checkDesignTimeAuthorization(PermissionTypes.Update, context);
    
    // Get the group in a writable form (no clone like in get method)
    ValueCollection values = new ValueCollection();
    values.put("id", new StringPrimitive(groupID));
    ValueCollection matchingGroup = getDashboardContent().find(values);
    if(matchingGroup == null) {
      throw new InvalidRequestException("Group " + groupID + " does not exist in dashboard " + this.getName(), StatusCode.STATUS_NOT_FOUND);
    }

    // Update the title
    if(StringUtilities.isNullOrEmpty(title)) {
      throw new InvalidRequestException("A valid title must be provided", StatusCode.STATUS_NOT_ACCEPTABLE);
    }
    matchingGroup.put("title", new StringPrimitive(title));
    
    persistDashboardContent();
  }

  public void renameDashboardItem(String groupID, String itemID, String title) throws Exception {
    SecurityContext context = ThreadLocalContext.getSecurityContext();
    this.checkDesignTimeAuthorization(PermissionTypes.Update, context);
    
    // An empty title falls back to the item id here. Renaming a dashboard or a group rejects an
    // empty title instead.
    if(StringUtilities.isNullOrEmpty(title)) {
      title = itemID;
    }
    
    // Get the item from this group so we can edit it
    ValueCollection matchingItem = getMatchingDashboardItem(groupID, itemID);
    matchingItem.put("title", new StringPrimitive(title));
    
    persistDashboardContent();
  }
  
  public void editDashboardItemConfig(String groupID, String itemID, InfoTable parameters) throws Exception {
    SecurityContext context = ThreadLocalContext.getSecurityContext();
    this.checkDesignTimeAuthorization(PermissionTypes.Update, context);
    
    if(parameters == null) {
      throw new InvalidRequestException("A valid collection of parameters must be provided", StatusCode.STATUS_NOT_ACCEPTABLE);
    }
    
    // Get the item from this group so we can edit it
    ValueCollection matchingItem = getMatchingDashboardItem(groupID, itemID);
    matchingItem.put("parameters", new InfoTablePrimitive(parameters));
    
    persistDashboardContent();
  }

  /**
   * Returns the live item row inside the dashboard content, not a copy, so callers can edit it in
   * place and then persist. A missing group or item throws NOT_FOUND here, while getDashboardItem
   * returns null for the same cases. This method does no authorization check of its own.
   */
  public ValueCollection getMatchingDashboardItem(String groupID, String itemID) throws Exception {
    // Retrieve the info table containing all the items of the given group
    ValueCollection values = new ValueCollection();
    values.put("id", new StringPrimitive(groupID));
    ValueCollection matchingGroup = getDashboardContent().find(values);
    if(matchingGroup == null) {
      throw new InvalidRequestException("Group " + groupID + " does not exist in dashboard " + this.getName(), StatusCode.STATUS_NOT_FOUND);
    }
    // Get the item from this group. 
    InfoTable dashboardItems = (InfoTable) matchingGroup.getValue("dashboardItems");
    ValueCollection itemValues = new ValueCollection();
    itemValues.put("id", new StringPrimitive(itemID));
    ValueCollection matchingItem = dashboardItems.find(itemValues);
    if(matchingItem == null) {
      throw new InvalidRequestException("Item " + itemID + " does not exist in dashboard " + this.getName(), StatusCode.STATUS_NOT_FOUND);
    }
    
    return matchingItem;
  }
  /**
   * Retrieves the list of dashboard group ids and titles from this dashboard.
   */
  public InfoTable getDashboardGroupList() {
    InfoTable it = new InfoTable();
    it.addField(new FieldDefinition("id", BaseTypes.STRING));
    it.addField(new FieldDefinition("title", BaseTypes.STRING));
    for(ValueCollection row : getDashboardContent().getRows()) {
      ValueCollection values = new ValueCollection();
      // Primitives are cloned so the list shares no values with the stored rows.
      values.put("id", row.getPrimitive("id").clone());
      values.put("title", row.getPrimitive("title").clone());
      
      it.addRow(values);
    }

    return it;
  }

  /**
   * Retrieves the list of dashboard item ids and titles for the specified group.
   */
  public InfoTable getDashboardItemList(String groupID) throws Exception {
    InfoTable it = new InfoTable();
    it.addField(new FieldDefinition("id", BaseTypes.STRING));
    it.addField(new FieldDefinition("title", BaseTypes.STRING));

    InfoTable dashboardItems = getDashboardItems(groupID);
    if(dashboardItems != null) {
      for(ValueCollection row : dashboardItems.getRows()) {
        ValueCollection values = new ValueCollection();
        values.put("id", row.getPrimitive("id").clone());
        values.put("title", row.getPrimitive("title").clone());
        
        it.addRow(values);
      }
    }

    return it;
  }

  /**
   * Retrieves all the items found in the specified group. If the group is found,
   * an infotable complient with {@link com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes#DashboardItem}
   * is returned. Otherwise, null is returned.
   */
  public InfoTable getDashboardItems(String groupName) throws Exception {
    InfoTable dashboardGroup = getDashboardGroup(groupName);
    if(dashboardGroup == null) {
      return null;
    }

    // Grab the dashboard items value from the dashboard group info table
    InfoTable dashboardItems = (InfoTable) dashboardGroup.getFirstRow().getValue("dashboardItems");

    // Clone it and return it to the caller
    return dashboardItems.clone();
  }

  /**
   * Retrieves all the information about a dashboard item. You must provide the group id as well
   * as the item id. This method returns an info table complient with the {@link com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes#DashboardItem}
   * type, or null if the group or the item is not found.
   */
  public InfoTable getDashboardItem(String groupID, String itemID) throws Exception {
    InfoTable dashboardItems = getDashboardItems(groupID);
    if(dashboardItems == null) {
      return null;
    }

    // Get the row containing the requested item. If it was not found, return null
    ValueCollection values = new ValueCollection();
    values.put("id", new StringPrimitive(itemID));
    ValueCollection matchingItem = dashboardItems.find(values);
    if(matchingItem == null) {
      return null;
    }

    // Create the infotable representing this dashboard item and add the item info
    InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.DashboardItem);
    it.addRow(matchingItem.clone());

    return it;
  }

  /**
   * Add a new group to this dashboard.
   */
  public String addDashboardGroup(String title, Integer sequence) throws Exception {
    SecurityContext context = ThreadLocalContext.getSecurityContext();
    this.checkDesignTimeAuthorization(PermissionTypes.Update, context);
    
    String groupID = UniqueID.generateGUID();
    // Only null falls back to the generated id. An empty string is stored as the title.
    if(title == null) {
      title = groupID;
    }

    // Create the group itself
    ValueCollection dashboardGroupValues = new ValueCollection();
    dashboardGroupValues.put("id", new StringPrimitive(groupID));
    dashboardGroupValues.put("title", new StringPrimitive(title));
    
    // Create an empty infotable compliant with dashboard items
    InfoTable dashboardItems = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.DashboardItem);
    dashboardGroupValues.put("dashboardItems", new InfoTablePrimitive(dashboardItems));

    // Verify this dashboard already has content. If the content is empty, allocate
    // an infotable to hold the dashboard content.
    if(_dashboardContent.isEmpty()) {
      // Replacing the table also replaces its field definitions, so groups added from here on
      // follow the DashboardGroup shape.
      _dashboardContent = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.DashboardGroup);
    }

    if(sequence == null){
      sequence = 0;
    }

    // Sequence is 1-based and means "insert before position N". Null, zero, negative or values
    // above the row count append instead. Example: with 3 groups, 1 inserts first, 3 inserts
    // before the current last group, 4 appends.
    if(sequence >= 1 && sequence <= _dashboardContent.getRowCount()) {
      _dashboardContent.getRows().add(sequence - 1, dashboardGroupValues);
    }
    else {
      _dashboardContent.getRows().add(dashboardGroupValues);
    }

    persistDashboardContent();

    return groupID;
  }

  /**
   * Removes the group specified by the group id from this dashboard, along with any items it
   * contains.
   */
  public void removeDashboardGroup(String groupID) throws Exception {
    SecurityContext context = ThreadLocalContext.getSecurityContext();
    this.checkDesignTimeAuthorization(PermissionTypes.Update, context);
    
    // Finds the index of the target group so it can be removed. If it is not found,
    // throw an exception
    ValueCollection values = new ValueCollection();
    values.put("id", new StringPrimitive(groupID));
    // A negative index means no group has this id.
    int matchingGroup = getDashboardContent().findIndex(values);
    if(matchingGroup < 0) {
      throw new InvalidRequestException("Group " + groupID + " does not exist in dashboard " + this.getName(), StatusCode.STATUS_NOT_FOUND);
    }
    
    // Remove the group specified
    getDashboardContent().getRows().remove(matchingGroup);
    
    persistDashboardContent();
  }

  /**
   * Add a new item to a dashboard group. You must specify the group and
   * mashup name as well as an optional title and list of parameters.
   */
  public String addDashboardItem(String groupID, String title, String mashupName, InfoTable parameters, Integer sequence) throws Exception {
    SecurityContext context = ThreadLocalContext.getSecurityContext();
    this.checkDesignTimeAuthorization(PermissionTypes.Update, context);
    
    InfoTable dashboardGroup = getDashboardGroup(groupID);
    if(dashboardGroup == null) {
      throw new InvalidRequestException("Group " + groupID + " does not exist in dashboard " + this.getName(), StatusCode.STATUS_NOT_FOUND);
    }

    if(StringUtilities.isNullOrEmpty(mashupName)) {
      throw new InvalidRequestException("You must specify a mashup name", StatusCode.STATUS_NOT_ACCEPTABLE);
    }
    Mashup mashup = MashupManager.getInstance().getEntityDirect(mashupName);
    if(mashup == null) {
      throw new InvalidRequestException("Mashup " + mashupName + " does not exist", StatusCode.STATUS_NOT_FOUND);
    }
      
    String itemID = UniqueID.generateGUID();
    // Only null falls back to the generated id. An empty string is kept.
    if(title == null) {
      title = itemID;
    }

    // Null becomes an empty table here, while editDashboardItemConfig rejects null parameters.
    if(parameters == null) {
      parameters = new InfoTable();
    }

    // Create the item itself
    ValueCollection dashboardItemValues = new ValueCollection();
    dashboardItemValues.put("id", new StringPrimitive(itemID));
    dashboardItemValues.put("title", new StringPrimitive(title));
    dashboardItemValues.put("mashup", new StringPrimitive(mashupName));
    // Rows and columns are copied from the mashup when the item is added. Later changes to the
    // mashup do not update existing items.
    dashboardItemValues.put("rows", new NumberPrimitive(mashup.getRows()));
    dashboardItemValues.put("columns", new NumberPrimitive(mashup.getColumns()));
    dashboardItemValues.put("parameters", new InfoTablePrimitive(parameters));
      
    // Get the group so we can add it to there
    ValueCollection values = new ValueCollection();
    values.put("id", new StringPrimitive(groupID));
    // No null check is needed, because getDashboardGroup above already found this group id in the
    // same content.
    ValueCollection matchingGroup = getDashboardContent().find(values);

    // Insert the new item into the group and save back this dashboard
    InfoTable dashboardItems = (InfoTable) matchingGroup.getValue("dashboardItems");
    if(sequence == null){
      sequence = 0;
    }

    // Same 1-based rule as for groups. With 2 items, sequence 2 puts the new item between them,
    // and 0 or 3 appends it.
    if(sequence >= 1 && sequence <= dashboardItems.getRowCount()) {
      dashboardItems.getRows().add(sequence - 1, dashboardItemValues);
    }
    else {
      dashboardItems.getRows().add(dashboardItemValues);
    }

    persistDashboardContent();

    return itemID;
  }

  /**
   * Moves the given dashboard item from one group to another group, using
   * the specific sequence.
   */
  public void moveDashboardItem(String dashboardItemID, String sourceGroupID, String targetGroupID, Integer sequence) throws Exception {
    SecurityContext context = ThreadLocalContext.getSecurityContext();
    this.checkDesignTimeAuthorization(PermissionTypes.Update, context);
    
    // Fetch the source information and make sure it exists
    InfoTable sourceDashboardGroup = getDashboardGroup(sourceGroupID);
    if(sourceDashboardGroup == null) {
      throw new InvalidRequestException("Group " + sourceGroupID + " does not exist in dashboard " + this.getName(), StatusCode.STATUS_NOT_FOUND);
    }

    // Grab the target group and ensure it exists as well
    InfoTable targetDashboardGroup = getDashboardGroup(targetGroupID);
    if(targetDashboardGroup == null) {
      throw new InvalidRequestException("Group " + targetGroupID + " does not exist in dashboard " + this.getName(), StatusCode.STATUS_NOT_FOUND);
    }

    // Search in the source group if the dashboard item specified exists. If not, throw
    // an exception
    InfoTable itDashboardItem = getDashboardItem(sourceGroupID, dashboardItemID);
    if(itDashboardItem == null) {
      throw new InvalidRequestException("Dashboard Item " + dashboardItemID + " does not exist in dashboard " + this.getName(), StatusCode.STATUS_NOT_FOUND);
    }

    // Save the dashboard item value so we can re-add it after
    ValueCollection dashboardItemValues = itDashboardItem.getFirstRow();

    // Remove the dashboard item from the source group
    removeDashboardItem(sourceGroupID, dashboardItemID);

    // And add it to the target group, at the specified position
    ValueCollection values = new ValueCollection();
    values.put("id", new StringPrimitive(targetGroupID));
    ValueCollection matchingGroup = getDashboardContent().find(values);

    // Insert the new item into the group and save back this dashboard
    InfoTable dashboardItems = (InfoTable) matchingGroup.getValue("dashboardItems");
    if(sequence == null){
      sequence = 0;
    }

    // Same 1-based rule, checked against the target group after any removal from it.
    if(sequence >= 1 && sequence <= dashboardItems.getRowCount()) {
      dashboardItems.getRows().add(sequence - 1, dashboardItemValues);
    }
    else {
      dashboardItems.getRows().add(dashboardItemValues);
    }

    persistDashboardContent();
  }

  /**
   * Moves the given dashboard group to the new specified position.
   */
  public void moveDashboardGroup(String groupID, Integer sequence) throws Exception {
    SecurityContext context = ThreadLocalContext.getSecurityContext();
    this.checkDesignTimeAuthorization(PermissionTypes.Update, context);
    
    // Get the target group and validate it exists
    InfoTable dashboardGroup = getDashboardGroup(groupID);
    if(dashboardGroup == null) {
      throw new InvalidRequestException("Group " + groupID + " does not exist in dashboard " + this.getName(), StatusCode.STATUS_NOT_FOUND);
    }

    // Remove the group from its current position
    this.removeDashboardGroup(groupID);

    // Re-add it to the desired position
    if(sequence == null){
      sequence = 0;
    }

    if(sequence >= 1 && sequence <= _dashboardContent.getRowCount()) {
      // dashboardGroup holds a clone of the group row, so the row added back is a copy, not the
      // row just removed. Example: moving the first of 3 groups with sequence 2 leaves 2 groups
      // after removal, then inserts at index 1, making it the second group.
      _dashboardContent.getRows().add(sequence - 1, dashboardGroup.getFirstRow());
    }
    else {
      _dashboardContent.getRows().add(dashboardGroup.getFirstRow());
    }

    persistDashboardContent();
  }

  /**
   * Removes the item specified by the item id from the given group.
   */
  public void removeDashboardItem(String groupID, String itemID) throws Exception {
    SecurityContext context = ThreadLocalContext.getSecurityContext();
    this.checkDesignTimeAuthorization(PermissionTypes.Update, context);
    
    // Verify the item exists
    if(this.getDashboardItem(groupID, itemID) == null) {
      throw new InvalidRequestException("Item " + itemID + " does not exist in dashboard " + this.getName(), StatusCode.STATUS_NOT_FOUND);  
    }

    // Get the group containing the item
    ValueCollection values = new ValueCollection();
    values.put("id", new StringPrimitive(groupID));
    ValueCollection matchingGroup = getDashboardContent().find(values);

    // Grab the dashboard items info table and find the item to remove from there
    InfoTable dashboardItems = (InfoTable) matchingGroup.getValue("dashboardItems");
    ValueCollection itemSearchValues = new ValueCollection();
    itemSearchValues.put("id", new StringPrimitive(itemID));
    int matchingItem = dashboardItems.findIndex(itemSearchValues);
    if(matchingItem < 0) {
      throw new InvalidRequestException("Item " + itemID + " does not exist in dashboard " + this.getName(), StatusCode.STATUS_NOT_FOUND);
    }

    // Remove the item from the info table and save back this dashboard
    dashboardItems.getRows().remove(matchingItem);
    
    persistDashboardContent();
  }

  /********************** Helper methods **************************/    


  /**
   * Persist the changes to the dashboard content so they are saved.
   */
  public void persistDashboardContent() throws Exception {
    // An entity without an id writes nothing here. The change then lives only in the in-memory
    // content.
    if(this.hasID()) {
      SerializationOptions options = new SerializationOptions();
      // Only the "dashboard" property is written. The key must match the @ModelProperty key and
      // the JSON key used in fromJSON and toJSON.
      ModelProviderUtilities.setJSONPropertyFromID(this.getID(), "dashboard", getDashboardContent().toJSON(options));
    }
  }

  /********************** Serialization **************************/    
  
  public static CompletableFuture<Dashboard> fromXML(Element element, SerializationOptions options) {
    try {
      Dashboard entity = new Dashboard();
      entity.readRootEntityFromXML(element, options);
      
      // The child element name is the enum name, matching the element written by toXML.
      Element eContent = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.Dashboard.name());
      if(eContent != null) {
        entity.setDashboardContent(InfoTable.fromXML(eContent, options));
      }

      return CompletableFuture.completedFuture(entity);
    }
    catch(Exception e) {
      return SerializationUtilities.createExceptionalFuture(e);
    }
  }

  public static CompletableFuture<Dashboard> fromJSON(JSONObject jsonObject, SerializationOptions options) {
    try {
      Dashboard entity = new Dashboard();
      entity.readRootEntityFromJSON(jsonObject, options);
      
      // optJSONObject gives null when the key is missing or not an object. The content then stays
      // the empty table from the field initializer.
      JSONObject jsonContent = jsonObject.optJSONObject("dashboard");
      if(jsonContent != null) {
        entity.setDashboardContent(InfoTable.fromJSON(jsonContent, options));
      }

      return CompletableFuture.completedFuture(entity);
    }
    catch(Exception e) {
      return SerializationUtilities.createExceptionalFuture(e);
    }
  }

  @Override
  public final CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
    ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
    try {
      JSONObject jsonObject = JSONUtilities.createJSON();
      this.writeRootEntityToJSON(jsonObject, options);
      jsonObject.put("dashboard", this.getDashboardContent().toJSON(options));
      
      // Configuration change history is written only when exporting.
      if(options.isExport()) {
        writeConfigurationChangesToJSON(jsonObject);
      }
      return CompletableFuture.completedFuture(jsonObject);
    }
    catch(Exception e) {
      return SerializationUtilities.createExceptionalFuture(e);
    }
  }

  @Override
  public final CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options) {
    ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
    ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
    ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
    try {
      Element element = doc.createElement(name);
      this.writeRootEntityToXML(element, options);
      Element eContent = this.getDashboardContent().toXML(doc, BrilabexRelationshipTypes.Dashboard.name(), options);
      element.appendChild(eContent);

      // Configuration change history is written only when exporting, as in toJSON.
      if(options.isExport()) {
        writeConfigurationChangesToXML(element);
      }
      return CompletableFuture.completedFuture(element);
    }
    catch(Exception e) {
      return SerializationUtilities.createExceptionalFuture(e);
    }
  }

  @Override
  public DifferenceCollection getDifferences(IDiffableObject other) {
    DifferenceCollection difference = super.getDifferences(other);

    if(other instanceof Dashboard) {
      // Dashboard content is compared only when the other object is also a Dashboard. Otherwise
      // only the base differences are returned.
      difference.checkCollectionDifference(getDashboardContent(), ((Dashboard) other).getDashboardContent(), "dashboard", this);
    }

    return difference;
  }

  @Override
  public void scanDependencies(EntityDependencyContext entityDependencyContext) throws Exception {
    super.scanDependencies(entityDependencyContext);

    // Dashboard-specific dependencies are scanned after the ones found by the base class.
    EntityDependencyHelper.scanDashboard(this, entityDependencyContext);
  }
}
