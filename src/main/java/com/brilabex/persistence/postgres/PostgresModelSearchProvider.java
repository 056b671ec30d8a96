/*
 * Answers model searches against Postgres in two ways: by building SQL over the model_index,
 * aspect_model and tag_index tables, or, for a single id, by loading the entity's stored
 * properties through the driver. Each query method prepares its statement on the driver's
 * connection as scroll-insensitive and read-only. It then hands the statement and its result set
 * to getModelElementsIterator, which folds consecutive rows of one entity (one row per joined
 * aspect key/value) into a single element. Exceptions are passed to the shared exception
 * translator to be rethrown.
 */
package com.brilabex.persistence.postgres;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.exceptions.ErrorCode;
import com.brilabex.common.exceptions.ModelAccessException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.persistence.common.EntityIdHelper;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.persistence.common.BaseIdToken;
import com.brilabex.persistence.common.SqlResultSetIterator;
import com.brilabex.persistence.common.SqlResultSetIteratorWithCount;
import com.brilabex.persistence.common.sql.SqlModelElement;
import com.brilabex.persistence.documentmodel.DocumentModelMetadataContainer;
import com.brilabex.persistence.documentmodel.DocumentModelMetadataFactory;
import com.brilabex.persistence.provider.ICloseableIterator;
import com.brilabex.persistence.provider.IModelSearchProvider;
import com.brilabex.persistence.search.IElement;
import com.brilabex.persistence.search.IModelElement;
import com.brilabex.persistence.search.ModelSearchCriteria;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.TagLink;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Timespan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class PostgresModelSearchProvider implements IModelSearchProvider {
    
    /**
     * Appended only when descriptions are searched; its placeholder is bound second, right after
     * the name pattern.
     */
    private static final String OR_DESCRIPTION_LIKE = " OR lower(mi.description) LIKE lower(?)";
    private static final String ORDER_BY_LAST_MODIFIED_TIME = " ORDER BY mi.last_modified_time ";
    private static final String LIMIT = " LIMIT ";
    /**
     * Placeholder inside the two tag fragments below; searchModel(TagCollection) replaces it with
     * each tag's position so each tag gets its own join alias, e.g. tTID becomes t0, then t1.
     */
    private static final String TABLE_ID = "TID";
    private static final String MODEL_TAG_INDEX_OUTER_JOIN = "left outer join tag_index tTID on model.entity_name = tTID.entity_name ";
    private static final String TAG_INDEX_SEARCH = "(lower(tTID.term_name) like lower(?) AND tTID.vocabulary_name=?)";
    private static final String AND_PROJECT_NAME_EQUALS = " AND LOWER(MI.PROJECT_NAME) = LOWER(?)";
    
    protected static PostgresModelExceptionTranslator EXCEPTION_TRANSLATOR = PostgresModelExceptionTranslator.getInstance();
    private PostgresDocumentModelDriver _driver;

    public PostgresModelSearchProvider(PostgresDocumentModelDriver driver) {
	this._driver = driver;
    }

    /**
     * Returns null when the id yields no type or the Unknown type. Otherwise it reads from storage
     * exactly the properties the metadata container lists for that type, and wraps them with the
     * id.
     */
    public IElement searchAll(String id) throws ModelAccessException {
	SqlModelElement element = null;
	try {
	    RelationshipTypes.BrilabexRelationshipTypes type = EntityIdHelper.getTypeFromId(id);
	    if (type == null) {
		return null;
	    } else if (type.name().equals(RelationshipTypes.BrilabexRelationshipTypes.Unknown.name())) {
		return null;
	    }
	    ValueCollection map = _driver.fromStorage(id,
		    new ArrayList<String>(getMetadataContainer().getPropertySetForEntity(type)));
	    element = new SqlModelElement(map, id);
	} catch (Exception e) {
	    EXCEPTION_TRANSLATOR.rethrowTranslated(e);
	}
	return element;
    }

    /**
     * Escapes the LIKE wildcards _ and % and the backslash in a single pass, so the backslashes
     * added for _ and % are not doubled again; e.g. a_b* becomes a\_b*. A literal * is left
     * untouched so callers can turn it into %.
     */
    private String escapeSearchExpression(String expression) {
	return StringUtils.replaceEach(expression, 
                new String[] { "_", "%", "\\" }, 
                new String[] { "\\_", "\\%", "\\\\" });
     }

    /**
     * Builds one query from the optional filters, binds parameters in the same order their
     * placeholders were appended, and returns a lazy iterator over the matches. sortField must be
     * lastModifiedDate or name, and customSearchFields may only hold the key identifier; anything
     * else throws ModelAccessException.
     */
    public ICloseableIterator<IModelElement> searchModel(Double maxSearchItems, String searchExpression,
	    NamedValueCollection customSearchFields, String sortField,
	    LinkedHashSet<BrilabexRelationshipTypes> entityTypes,
	    LinkedHashSet<BrilabexRelationshipTypes> entityTypesToExclude, Timespan timespan,
	    Boolean searchDescriptions, Boolean reversed, String projectName) throws ModelAccessException {
	ResultSet resultSet = null;
	ICloseableIterator<IModelElement> modelElementsItr = null;
	try {
	    StringBuilder q = new StringBuilder(
                    "select mi.entity_name, mi.entity_type, mi.description, mi.last_modified_time, "
                        + "aspect.key, aspect.value, mi.tags from model_index mi "
                        + "left outer join aspect_model aspect on mi.entity_type = aspect.entity_type and mi.entity_name = aspect.entity_name ");
	    q.append("WHERE (lower(mi.entity_name) LIKE lower(?)");

	    // Tracing a*b: the name pattern becomes a%b, matched from the start of the name, while the
	    // description pattern becomes %a%b, matched anywhere; neither gets a trailing %, so the
	    // text must end where the expression ends unless it ends in *.
	    String escapedExpression = escapeSearchExpression(searchExpression);
	    String nameExpression = StringUtils.replace(escapedExpression, "*", "%");
	    String contentExpression = "%" + StringUtils.replace(escapedExpression, "*", "%");

	    if (searchDescriptions) {
		q.append(OR_DESCRIPTION_LIKE);
	    }
	    // Closes the parenthesis around the name/description alternative, so every filter below is
	    // ANDed with the whole alternative.
	    q.append(")");
        
        if (StringUtilities.isNonEmpty(projectName)) {
			q.append(AND_PROJECT_NAME_EQUALS);
		}
     
    // Type codes are written into the SQL as literals rather than bound; the comma after the last
    // code is deleted before the list is closed.
    if (entityTypes != null && !entityTypes.isEmpty()) {
        q.append(" AND ( mi.entity_type IN(");
        for (BrilabexRelationshipTypes type : entityTypes) {
        q.append(type.code()).append(",");
        }
        q.delete(q.lastIndexOf(","), q.length());
        q.append("))");
       }
    
        if (entityTypesToExclude != null && !entityTypesToExclude.isEmpty()) {
            q.append(" AND (mi.entity_type NOT IN(");
            for (BrilabexRelationshipTypes type : entityTypesToExclude) {
                q.append(type.code()).append(",");
        }
       q.delete(q.lastIndexOf(","), q.length());
       q.append("))");
      }
	    
      // Holds the last identifier value that adds a condition; a null or bare * value adds no
      // condition and nothing to bind.
      String customSearchField = null;
        if (CollectionUtilities.isNonEmpty(customSearchFields)){
                 for (String csf : customSearchFields.keySet()){
                     if (!"identifier".equals(csf)){
                         throw new ModelAccessException(null, csf + " is not a supported search field.");
                        }
             String scratch = (String) customSearchFields.getValue(csf);
                    if (scratch != null && !scratch.equals("*")){
                        q.append(" AND (mi.identifier LIKE ?)");
                        customSearchField = scratch;
                    }       
                }
             
             }
    
	    // A bounded timespan adds a closed range on last_modified_time; a null or unbounded one
	    // adds no condition.
	    if (timespan != null && !timespan.isUnbounded()) {
			q.append(" AND mi.last_modified_time >= ? AND mi.last_modified_time <= ?");
	    }
	 
	    if(sortField.equals("lastModifiedDate")) {
	    	q.append(ORDER_BY_LAST_MODIFIED_TIME);
		}
	    else if(sortField.equals("name")) {
	    	q.append(" ORDER BY mi.entity_name ");
		}
	    else {
	    	throw new ModelAccessException(null, "Field: " + sortField + " is not a supported sort field.");
	    }
	    
	    if(!reversed) {
	    	q.append("asc");
		} else {
			q.append("desc");
		}

	    // Ties on modification time are broken by name, and every sort ends with entity_type, so
	    // all rows of one entity stay adjacent; getModelElementsIterator relies on that adjacency
	    // to merge them.
	    if (sortField.equals("lastModifiedDate")) {
	    	q.append(" ,mi.entity_name");
		}
	   
	    q.append(" ,mi.entity_type");
	    
	    // LIMIT counts joined rows, so an entity with several aspect rows uses up several of them.
	    q.append(LIMIT + maxSearchItems);
	    q.append(";");

	    Connection connection = _driver.getConnection();

	    // Scroll-insensitive is required because the row iterator steps back with previous().
	    PreparedStatement ps = connection.prepareStatement(q.toString(), 
                ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
		// Binding order must mirror the SQL built above: name, description, project, identifier,
		// then start and end time.
		int index = 1;
	    ps.setString(index++, nameExpression);
	    
	    if (searchDescriptions) {
	    	ps.setString(index++, contentExpression);
		}
	    
	    if (StringUtilities.isNonEmpty(projectName)) {
            ps.setString(index++,  projectName);
        }
	    
	    if (customSearchField != null) {
	    	ps.setString(index++, StringUtils.replace(customSearchField, "*", "%"));
	    }
	    
	    if (timespan != null && !timespan.isUnbounded()) {
			long startTime = timespan.getEffectiveStartTime();
			// An open start or end, given as the extreme long value, is replaced by the fixed
			// bound on the same line before it becomes a Timestamp.
			startTime = startTime == Long.MIN_VALUE ? -9223372036832400000L : startTime;
			long stopTime = timespan.getEffectiveEndTime();
			stopTime = stopTime == Long.MAX_VALUE ? 9223372036825200000L : stopTime;
			ps.setTimestamp(index++, new Timestamp(startTime));
			ps.setTimestamp(index++, new Timestamp(stopTime));
	    }

	    resultSet = ps.executeQuery();
	    modelElementsItr = getModelElementsIterator(ps, resultSet);
	} catch (Exception e) {
	    e.printStackTrace();
	    EXCEPTION_TRANSLATOR.rethrowTranslated(e);
	}
	return modelElementsItr;
    }

    /**
     * Delegates to searchAll and casts the result; a missing or Unknown type comes back as null.
     */
    public IModelElement searchModel(String id) throws ModelAccessException {
	try {
	    return (IModelElement)searchAll(id);
	} catch (Exception e) {
	    EXCEPTION_TRANSLATOR.rethrowTranslated(e);
	}
	return null;
    }

    /**
     * Lists every entity of one type straight from that type's own table, named from the type plus
     * _model, with the type code inlined as a constant column. Rows come newest first, then by
     * name, which keeps the aspect rows of one entity together.
     */
    public ICloseableIterator<IModelElement> searchModel(BrilabexRelationshipTypes type)
	    throws ModelAccessException {
	ICloseableIterator<IModelElement> modelElementsItr = null;
	try {
	    Connection connection = _driver.getConnection();
	    
	    StringBuilder q = new StringBuilder(
                    "select model.name as entity_name, " + type.code() + " as entity_type, model.description, model.\"lastModifiedDate\" as last_modified_time, aspect.key, aspect.value, model.tags "
                        + "from " + type.toString() + "_model model left outer join aspect_model aspect "
                        + "ON " + type.code() + " = aspect.entity_type and model.name = entity_name");

	    q.append(" ORDER BY model.\"lastModifiedDate\" desc ,model.name;");

	    PreparedStatement ps = connection.prepareStatement(q.toString(), 
                ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
	    ResultSet resultSet = ps.executeQuery();
	    modelElementsItr = getModelElementsIterator(ps, resultSet);
	} catch (Exception e) {
	    EXCEPTION_TRANSLATOR.rethrowTranslated(e);
	}
	return modelElementsItr;
    }

    /**
     * Returns entities that match every given tag. Each tag adds its own left join on tag_index
     * plus a condition on that alias, and the conditions are ANDed; for two tags the query joins
     * t0 and t1 and filters (t0 ...) AND (t1 ...).
     */
    public ICloseableIterator<IModelElement> searchModel(TagCollection tags) throws ModelAccessException {
	ICloseableIterator<IModelElement> modelElementsItr = null;
	try {
	    StringBuilder q = new StringBuilder(
                    "select model.entity_name, model.entity_type, model.description, model.last_modified_time, "
                        + "model.tags, aspect.key, aspect.value "
                        + "from model_index model left outer join aspect_model aspect "
                        + "ON model.entity_type = aspect.entity_type and model.entity_name = aspect.entity_name ");
	    for (int i = 0; i < tags.size(); i++) {
	    	q.append(MODEL_TAG_INDEX_OUTER_JOIN.replaceAll(TABLE_ID, Integer.toString(i)));
        }

	    q.append(" where ");
	    for (int i = 0; i < tags.size(); i++) {
	        q.append(TAG_INDEX_SEARCH.replaceAll(TABLE_ID, Integer.toString(i)));
	        q.append(" AND ");
	    }
	    
	    // Removes the AND after the last tag condition.
	    q.delete(q.lastIndexOf("AND"), q.length());

		q.append(" ORDER BY model.last_modified_time desc ,model.entity_name ,model.entity_type;");
	    Connection connection = _driver.getConnection();
	    PreparedStatement ps = connection.prepareStatement(q.toString(), 
                ResultSet.TYPE_SCROLL_INSENSITIVE, 
                ResultSet.CONCUR_READ_ONLY);
	    int count = 1;
	    // Two parameters per tag, filling the aliases in order: the term pattern with * turned
	    // into %, then the exact vocabulary name.
	    for (TagLink tag : tags) {
	        ps.setString(count++, StringUtils.replace(tag.getVocabularyTerm(), "*", "%"));
	        ps.setString(count++, tag.getVocabulary());
	    }

	    ResultSet resultSet = ps.executeQuery();
	    modelElementsItr = getModelElementsIterator(ps, resultSet);
	} catch (Exception e) {
	    EXCEPTION_TRANSLATOR.rethrowTranslated(e);
	}
	return modelElementsItr;
    }

    protected DocumentModelMetadataContainer getMetadataContainer() {
	return DocumentModelMetadataFactory.getInstance().getContainer();
    }

    /**
     * Each entry starts at the current row, then reads ahead while the following rows produce the
     * same generated id, adding each row's aspect key and value. The first row with a different id
     * is stepped back over, so it is left to start the next entry.
     */
    private ICloseableIterator<IModelElement> getModelElementsIterator(PreparedStatement ps, ResultSet rs)
	    throws SQLException {
	return new SqlResultSetIterator<IModelElement>(ps, rs) {
	    public IModelElement getEntry(ResultSet resultSet) throws SQLException {
		String entityName = resultSet.getString("entity_name");
		int entityType = resultSet.getInt("entity_type");
		String id = EntityIdHelper.generateId(entityName,
			RelationshipTypes.BrilabexRelationshipTypes.fromCode((short) entityType));
		ValueCollection vc = new ValueCollection();
		vc.put("name", new StringPrimitive(entityName));
		vc.put("type", new IntegerPrimitive(entityType));
		vc.put("description", new StringPrimitive(resultSet.getString("description")));
		// The modification time is stored as epoch milliseconds.
		vc.put("lastModifiedDate", new DatetimePrimitive(Long.valueOf(resultSet.getTimestamp("last_modified_time").getTime())));
		vc.put("tags", new StringPrimitive(resultSet.getString("tags")));
		String aspectKey = resultSet.getString("key");
		String aspectValue = resultSet.getString("value");
		// The outer join yields null key and value for an entity with no aspect rows, so nothing
		// is added for it.
		if (aspectKey != null && aspectValue != null) {
		    vc.put(aspectKey, new StringPrimitive(aspectValue));
		}
		SqlModelElement pme = new SqlModelElement(vc, id);

		// Collect the remaining aspect rows of the same entity, then step back
		while (resultSet.next()) {
		    String nextEntityName = resultSet.getString("entity_name");
		    int nextEntityType = resultSet.getInt("entity_type");
		    String nextId = EntityIdHelper.generateId(nextEntityName,
			    RelationshipTypes.BrilabexRelationshipTypes.fromCode((short) nextEntityType));
		    if (!nextId.equals(id)) {
			resultSet.previous();
			break;
		    }
		    pme.addProperty(resultSet.getString("key"), resultSet.getString("value"));
		}
		return pme;
	    }
	};
    }

    /**
     * This provider stores no characteristics apart from their entity (its driver hands out no
     * referential ids), so there is nothing to search.
     */
    @Override
    public <T extends Comparable<T>> SqlResultSetIteratorWithCount<ValueCollection> searchCharacteristics(BaseIdToken<T> token, Set<RelationshipTypes.BrilabexRelationshipTypes> entityTypes, ModelSearchCriteria criteria, DataShapeDefinition responseDataShape, long start, long maxItems) throws ModelAccessException {
	throw new ModelAccessException(ErrorCode.ERROR_DATAACCESS_NOT_IMPLEMENTED, "Characteristic search is not supported by the Postgres model search provider");
    }
}
