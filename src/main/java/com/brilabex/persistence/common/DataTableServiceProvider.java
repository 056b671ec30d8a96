/*
 * Declares the contract a data table storage provider fulfils on top of the searchable data
 * service contract: lifecycle calls, key- and id-based single-entry reads and writes, bulk purge,
 * querying and searching that return InfoTable results, full listing and counting, and iteration
 * over stored entries. Mutations come in two forms, direct calls and queue calls with matching
 * arguments. The provider also exposes its data shape and ordered fields, so callers can lay out
 * rows in the provider's column order.
 */
package com.brilabex.persistence.common;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.datatables.DataTableEntry;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.persistence.provider.IDataEntryCloseableIterator;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.queries.Query;

import java.util.ArrayList;
import java.util.List;

@BrilabexExtensionApiClass(since = {6,6})
public interface DataTableServiceProvider   extends SearchableDataServiceProvider {

	public void dispose() throws Exception;
	public void reindex() throws Exception;
	public boolean keyExists(String key);
	public String addEntry(DataTableEntry entry) throws Exception;
	public DataTableEntry getEntryByKey(String key) throws Exception;
	public DataTableEntry getEntryById(String entryId) throws Exception;
	public String updateEntry(DataTableEntry entry) throws Exception;
	public String upsertEntry(DataTableEntry entry) throws Exception;
	public void deleteEntry(String key) throws Exception;
	public void purgeEntries() throws Exception;
	// queryEntries takes a ValueCollection of field values plus a sort string, while searchEntries
	// takes free-text criteria plus a filter string; both accept tags, a tag Query and a row cap.
	public InfoTable queryEntries(ValueCollection query, TagCollection tags, String sorts, Query tagQuery, int maxItems) throws Exception;
	public InfoTable findEntries(ValueCollection searchFor, int maxItems) throws Exception;
	public InfoTable searchEntries(String criteria, TagCollection tags,String filters, Query tagQuery, int maxItems) throws Exception;
	public List<String> getEverything() throws Exception;
	public InfoTable getEntries(int maxItems) throws Exception;
	public DataShapeDefinition getDataShape();
	public ArrayList<FieldDefinition> getOrderedFields();
	public IDataEntryCloseableIterator<DataTableEntry> getEntryIterator()  throws Exception;
	public IDataEntryCloseableIterator<DataTableEntry> getEntryIterator(SerializationOptions options)  throws Exception;

	public int getDataTableEntryCount() throws Exception;

	// Queued counterparts of the direct add, update, upsert, delete and purge calls; unlike
	// deleteEntry, which takes a key, queueEntryForDeletion takes the whole entry.
	public String queueEntryForAdd(DataTableEntry entry) throws Exception;
	public String queueEntryForUpdate(DataTableEntry entry) throws Exception;
	public String queueEntryForUpsert(DataTableEntry entry) throws Exception;
	public void queueEntryForDeletion(DataTableEntry entry) throws Exception;
	public void queuePurgeRequest() throws Exception;
}
