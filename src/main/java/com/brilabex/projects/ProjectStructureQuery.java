/*
 * Turns a generic Query of filters, sorting and pagination into the settings a project-structure
 * lookup reads: a name search text, a single entity type or a dependency flag, one sort field and
 * direction, and page size, page number and an item limit. A caller builds it from a Query or from
 * JSON and must call parseQuery before using the getters, because until then every field is null,
 * zero or false. parseQuery first sets the defaults and then reads filters, sorting and pagination
 * in that order. Pagination has to come after the filters because the item limit depends on
 * whether a type or dependencies were requested.
 */
package com.brilabex.projects;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.filters.RangeFilter;
import com.brilabex.types.data.pagination.IPagination;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.data.sorters.SortCollection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONObject;
import org.slf4j.Logger;

public class ProjectStructureQuery implements Serializable {
    private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(ProjectStructureQuery.class);
    public static final int DEFAULT_PAGE_SIZE = 10;
    /**
     * A single static set shared by all instances that holds only Project; getExcludeEntityTypes
     * hands out this same set.
     */
    private static final LinkedHashSet<BrilabexRelationshipTypes> EXCLUDE_ENTITY_TYPES = new LinkedHashSet<>();
    private static final String INCORRECT_FILTER_MSG = "Unsupported/wrong filter in query input.";
    private static final String INCORRECT_SORT_MSG = "Unsupported/wrong sorting in query input.";

    static {
        EXCLUDE_ENTITY_TYPES.add(BrilabexRelationshipTypes.Project);
    }

    //private input object to parse the query
    private Query query;
    private String searchText;
    private LinkedHashSet<BrilabexRelationshipTypes> entityTypes;
    private boolean forMoreDependencies;

    //sort configs default sorting
    private String sortField;
    private Boolean descending;

    //pagination configs
    private int pageSize;
    private int pageNumber;
    private int maxItems;

    /**
     * Makes parseQuery do its work only once per instance.
     */
    private boolean parsed;

    public ProjectStructureQuery() {
        // The cast chooses the Query constructor, since a bare null would match both the Query and
        // JSONObject overloads.
        this((Query) null);
    }

    public ProjectStructureQuery(final JSONObject jsonQuery) {
        this(new Query(jsonQuery));
    }

    public ProjectStructureQuery(final Query query) {
        this.query = query;
    }

    public void parseQuery() throws Exception {
        logger.trace("parseQuery()");

        if (this.parsed) {
            return;
        }
        // The flag is set before any parsing, so if parsing throws, later calls return at once and
        // leave the fields as far as they got.
        this.parsed = true;

        // Defaults: sort by lastModifiedDate descending, page 1 of 10 items, maxItems 10, and no
        // search text or type.
        reset();

        if (query == null) {
            return;
        }

        if (query.isUnparsed()) {
            query.parseQuery();
        }

        parseFilters();

        parseSorter();

        parsePagination();

        // The Query is dropped once it has been read, so each parse helper checks for null and
        // does nothing when called again.
        query = null;
    }

    private void reset() {
        this.searchText = null;
        this.entityTypes = null;
        this.forMoreDependencies = false;
        this.sortField = "lastModifiedDate";
        this.descending = true;
        this.pageSize = DEFAULT_PAGE_SIZE;
        this.pageNumber = 1;
        this.maxItems = pageSize;
    }

    private void parseFilters() {
        if (query == null) {
            return;
        }

        final IFilter filter = query.getFilters();
        if (filter == null) {
            return;
        }

        // Only a top-level AND collection is unpacked, and its children are read in order, so a
        // later type or name filter overwrites an earlier one.
        if (filter instanceof AndFilterCollection) {
            for (IFilter filter1 : ((AndFilterCollection) filter).getFilters()) {
                parseFilter(filter1);
            }
        } else {
            parseFilter(filter);
        }

    }

    private void parseFilter(IFilter filter) {
        String field = filter.getFieldName();
        // Only a RangeFilter with a field name and a String match value is used; anything else is
        // logged at trace level and ignored.
        if (StringUtilities.isBlank(field) || !(filter instanceof RangeFilter)) {
            logger.trace(INCORRECT_FILTER_MSG);
            return;
        }

        RangeFilter rangeFilter = (RangeFilter) filter;
        final Object value = rangeFilter.getMatchValue();
        //all values are String
        if (!(value instanceof String)) {
            logger.trace(INCORRECT_FILTER_MSG);
            return;
        }
        String stringValue = (String) value;
        // A blank value is skipped without logging.
        if (StringUtilities.isBlank(stringValue)) {
            return;
        }
        
        stringValue = stringValue.trim();
        field = field.trim();
        
        if ("type".equalsIgnoreCase(field)) {
            // "Dependency", in any case, sets the dependency flag and leaves entityTypes
            // unchanged.
            if ("Dependency".equalsIgnoreCase(stringValue)) {
                forMoreDependencies = true;
                return;
            }

            // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name,
            // which passes out of parseQuery; each type filter replaces the set, so at most one
            // type remains.
            BrilabexRelationshipTypes type = BrilabexRelationshipTypes.valueOf(stringValue);
            this.entityTypes = new LinkedHashSet<>();
            this.entityTypes.add(type);
        } else if ("name".equalsIgnoreCase(field)) {
            this.searchText = stringValue;
        } else {
            logger.trace(INCORRECT_FILTER_MSG);
        }
    }

    private void parseSorter() {
        if (query == null) {
            return;
        }

        ISort sort = query.getSorters();
        // Sorting is taken only from a SortCollection, and only its first sorter is used;
        // otherwise the defaults from reset stay.
        if (sort == null || !(sort instanceof SortCollection)) {
            logger.trace(INCORRECT_SORT_MSG);
            return;
        }

        ArrayList<ISort> sorters = ((SortCollection) sort).getSorters();
        if (sorters == null || sorters.isEmpty()) {
            return;
        }
        sort = sorters.get(0);
        final String field = sort.getFieldName();
        if (StringUtilities.isBlank(field)) {
            logger.trace(INCORRECT_SORT_MSG);
            return;
        }

        this.sortField = field.trim();
        this.descending = !sort.isAscending();
    }

    private void parsePagination() {
        if (query == null) {
            return;
        }

        final IPagination pagination = query.getPagination();
        if (pagination == null) {
            return;
        }

        // A page number below 1 becomes 1, and a page size below 1 falls back to
        // DEFAULT_PAGE_SIZE; without any pagination, maxItems keeps its default of 10.
        this.pageNumber = pagination.getPageNumber();
        this.pageNumber = pageNumber < 1 ? 1 : pageNumber;
        this.pageSize = pagination.getPageSize();
        this.pageSize = pageSize < 1 ? DEFAULT_PAGE_SIZE : pageSize;
        // A type or dependency lookup needs every item up to the end of the requested page, so
        // page 3 of size 10 gives 20 + 10 = 30; otherwise maxItems is one page.
        if (this.forMoreDependencies || this.isForMoreEntities()) {
            maxItems = ((pageNumber - 1) * pageSize) + pageSize;
        } else {
            maxItems = pageSize;
        }
    }

    public String getSearchText() {
        return searchText;
    }

    public LinkedHashSet<BrilabexRelationshipTypes> getEntityTypes() {
        return entityTypes;
    }

    public LinkedHashSet<BrilabexRelationshipTypes> getExcludeEntityTypes() {
        return EXCLUDE_ENTITY_TYPES;
    }

    public boolean isForMoreDependencies() {
        return forMoreDependencies;
    }

    public boolean isForMoreEntities() {
        // True only after a type filter other than "Dependency" has been parsed.
        return entityTypes != null && !entityTypes.isEmpty();
    }

    public String getSortField() {
        return sortField;
    }

    public Boolean getDescending() {
        return descending;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getMaxItems() {
        return maxItems;
    }

    /**
     * Builds a fresh one-entry SortCollection in which ascending is the opposite of descending.
     */
    public ISort getSorter() {
        final SortCollection sorters = new SortCollection();
        sorters.addSort(new GenericSorter(this.sortField, !this.descending));
        return sorters;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ProjectStructureQuery that = (ProjectStructureQuery) o;

        // Equality and the hash use only the parsed settings, not the Query or the parsed flag.
        if (forMoreDependencies != that.forMoreDependencies) return false;
        if (pageSize != that.pageSize) return false;
        if (pageNumber != that.pageNumber) return false;
        if (maxItems != that.maxItems) return false;
        if (searchText != null ? !searchText.equals(that.searchText) : that.searchText != null) return false;
        if (entityTypes != null ? !entityTypes.equals(that.entityTypes) : that.entityTypes != null) return false;
        if (sortField != null ? !sortField.equals(that.sortField) : that.sortField != null) return false;
        return descending != null ? descending.equals(that.descending) : that.descending == null;
    }

    @Override
    public int hashCode() {
        int result = searchText != null ? searchText.hashCode() : 0;
        result = 31 * result + (entityTypes != null ? entityTypes.hashCode() : 0);
        result = 31 * result + (forMoreDependencies ? 1 : 0);
        result = 31 * result + (sortField != null ? sortField.hashCode() : 0);
        result = 31 * result + (descending != null ? descending.hashCode() : 0);
        result = 31 * result + pageSize;
        result = 31 * result + pageNumber;
        result = 31 * result + maxItems;
        return result;
    }

    @Override
    public String toString() {
        return "ProjectStructureQuery{" +
                "searchText='" + searchText + '\'' +
                ", entityTypes=" + entityTypes +
                ", moreDependency=" + forMoreDependencies +
                ", sortField='" + sortField + '\'' +
                ", descending=" + descending +
                ", pageSize=" + pageSize +
                ", pageNumber=" + pageNumber +
                ", maxItems=" + maxItems +
                '}';
    }
}
