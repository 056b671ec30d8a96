/*
 * Serves wiki pages and their history by passing each operation to an IWikiDataProvider. Every
 * provider call after initialisation runs inside the inherited createTransaction or
 * createTransactionAndReturn, using the engine's execution context. Instances come only from
 * createInstance, which looks up the data provider and the wiki model provider, and the
 * constructor then initialises the data provider before returning. Tag validation runs ahead of
 * adds and updates. Deletion walks the parent-child tree of pages. The listing methods load all
 * entries and filter or reshape them in memory.
 */
package com.brilabex.persistence.common;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.collaboration.wikis.WikiPage;
import com.brilabex.collaboration.wikis.WikiPageCollection;
import com.brilabex.collaboration.wikis.WikiPageHistory;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.persistence.provider.CollaborationQueryCriteria;
import com.brilabex.persistence.provider.ICollaborationModelProvider;
import com.brilabex.persistence.provider.IWikiDataProvider;
import com.brilabex.persistence.provider.SearchProviderQueryCriteria;
import com.brilabex.persistence.search.IDataElement;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.joda.time.DateTime;

/**
 * Most methods follow one pattern: a lambda calls the provider and rethrows any checked exception
 * as a RuntimeException that keeps the original as its cause, and that lambda is handed to a
 * transaction helper together with the execution context.
 */
public class WikiEngine extends CollaborationEngine<IWikiDataProvider, ICollaborationModelProvider> implements WikiServiceProvider {
   private WikiEngine(String id, String name, String persistenceProviderName, IWikiDataProvider dataProvider, ICollaborationModelProvider modelProvider, InfoTable customConfig) throws Exception {
      // The data provider is initialised right after super, outside any transaction, so an
      // initialisation failure aborts construction and no half-ready engine is returned.
      super(id, name, persistenceProviderName, customConfig, dataProvider, modelProvider);
      this.initializeEngine();
   }

   /**
    * Resolves the data provider by persistence provider name and entity type, then casts it to
    * IWikiDataProvider, so a provider of another kind fails here with ClassCastException before
    * any engine exists.
    */
   public static WikiEngine createInstance(String id, String name, String persistenceProviderName, RelationshipTypes.BrilabexRelationshipTypes itemEntityType, InfoTable customConfig) throws Exception {
      return new WikiEngine(id, name, persistenceProviderName, (IWikiDataProvider)getDataProvider(persistenceProviderName, itemEntityType), PlatformSubsystem.getModelProvider().getWikiModelProvider(), customConfig);
   }

   private void initializeEngine() throws Exception {
      this.getDataProvider().initializeDataProvider(this.getExecutionContext());
   }

   @Override
   public void dispose() throws Exception {
      this.createTransaction(() -> {
         try {
            this.getDataProvider().dispose(this.getExecutionContext());
            return;
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      }, this.getExecutionContext());
   }

   @Override
   public WikiPage getWikiPageByID(String wikiPageId) throws Exception {
      return this.createTransactionAndReturn(() -> {
         try {
            return this.getDataProvider().getEntryById(wikiPageId, this.getExecutionContext());
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      }, this.getExecutionContext());
   }

   @Override
   public WikiPage lookupWikiPageByTitle(String title) throws Exception {
      return this.createTransactionAndReturn(() -> {
         try {
            return this.getDataProvider().lookupWikiPageByTitle(title, this.getExecutionContext());
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      }, this.getExecutionContext());
   }

   @Override
   public String addWikiPage(WikiPage wikiPage) throws Exception {
      // Tags are validated before the transaction opens, so an invalid tag throws before addEntry
      // is reached.
      this.validateAndUpdateTags(wikiPage.getTags());
      return this.createTransactionAndReturn(() -> {
         try {
            return this.getDataProvider().addEntry(wikiPage, this.getExecutionContext());
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      }, this.getExecutionContext());
   }

   @Override
   protected RelationshipTypes.BrilabexRelationshipTypes getType() {
      return RelationshipTypes.BrilabexRelationshipTypes.Wiki;
   }

   @Override
   public void deleteWikiPage(final WikiPage wikiPage) throws Exception {
      try {
         // A page with a null ID is rejected, and the outer catch rewraps it like every failure
         // below, giving "Unable to delete wiki page : Invalid WikiPage ID".
         if (wikiPage.getID() == null) {
            throw new Exception("Invalid WikiPage ID");
         } else {
            // Children are gathered in their own read transaction before the parent is deleted, so
            // the list reflects the tree as it stood before this deletion.
            ArrayList<WikiPage> children = this.GetChildWikiPages(wikiPage);
            // The parent is deleted in its own transaction, and each child then gets a separate
            // recursive call, so a whole subtree is removed depth-first with one transaction per
            // page.
            this.createTransaction(() -> {
               try {
                  this.getDataProvider().deleteEntry(wikiPage, this.getExecutionContext());
                  return;
               } catch (Exception e) {
                  throw new RuntimeException(e);
               }
            }, this.getExecutionContext());

            // Each recursive failure is wrapped again, so an error in a direct child reaches the
            // caller with the "Unable to delete wiki page : " prefix twice.
            for(WikiPage child : children) {
               this.deleteWikiPage(child);
            }

         }
      } catch (Exception ex) {
         throw new Exception("Unable to delete wiki page : " + ex.getMessage());
      }
   }

   @Override
   public InfoTable getWikiPageHistory(String wikiPageId, int maxItems) throws Exception {
      // The context is captured once and shared by both lambdas, while each transaction call still
      // fetches getExecutionContext itself.
      final ExecutionContext context = this.getExecutionContext();
      WikiPage wikiPage = this.createTransactionAndReturn(() -> {
         try {
            return this.getDataProvider().getEntryById(wikiPageId, context);
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      }, this.getExecutionContext());
      // A missing page is reported with STATUS_NOT_FOUND before any history is queried.
      if (wikiPage == null) {
         throw new InvalidRequestException("Wiki Page [" + wikiPageId + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
      } else {
         // This history query runs in its own createTransactionAndReturn, after the lookup's
         // transaction has finished.
         return this.createTransactionAndReturn(() -> {
            try {
               return this.getDataProvider().getWikiPageHistory(wikiPageId, maxItems, context);
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }, this.getExecutionContext());
      }
   }

   @Override
   public InfoTable getWikiHistory(int maxItems) throws Exception {
      return this.createTransactionAndReturn(() -> {
         try {
            return this.getDataProvider().getWikiHistory(maxItems, this.getExecutionContext());
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      }, this.getExecutionContext());
   }

   @Override
   public WikiPageCollection getAllWikiPages(boolean withContent) throws Exception {
      // Pages are keyed by getID, and each entry is cast to WikiPage. The load and the copy share
      // one try, so any failure surfaces as "Unable to load wiki pages: " plus the cause's
      // message.
      WikiPageCollection wikiPages = new WikiPageCollection();

      try {
         ArrayList<WikiPage> collaborationEntries = this.createTransactionAndReturn(() -> {
            try {
               return this.getDataProvider().getAllCollaborationEntries(withContent, this.getExecutionContext());
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }, this.getExecutionContext());

         for(CollaborationEntry entry : collaborationEntries) {
            wikiPages.put(entry.getID(), (WikiPage)entry);
         }

         return wikiPages;
      } catch (Exception ex) {
         throw new Exception("Unable to load wiki pages: " + ex.getMessage());
      }
   }

   @Override
   public InfoTable getWikiPageTitles(int maxItems) throws Exception {
      // Counts rows added so far. Once the count reaches maxItems the loop breaks, so with
      // maxItems 3 and ten entries the table ends after the third row.
      int nItemCount = 0;
      // The WikiPageList table is filled in the provider's order. Entries are loaded with content
      // even though only id, parentId and title are copied.
      InfoTable wikiPages = InfoTableInstanceFactory.createInfoTableFromDataShape("WikiPageList");

      try {
         ArrayList<WikiPage> collaborationEntries = this.createTransactionAndReturn(() -> {
            try {
               return this.getDataProvider().getAllCollaborationEntries(true, this.getExecutionContext());
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }, this.getExecutionContext());

         for(CollaborationEntry entry : collaborationEntries) {
            ValueCollection values = new ValueCollection();
            // The id column takes getEntryID, whereas getAllWikiPages keys its collection by
            // getID.
            values.put("id", new StringPrimitive(entry.getEntryID()));
            values.put("parentId", new StringPrimitive(entry.getParentID()));
            values.put("title", new StringPrimitive(entry.getTitle()));
            wikiPages.addRow(values);
            ++nItemCount;
            if (nItemCount >= maxItems) {
               break;
            }
         }

         return wikiPages;
      } catch (Exception ex) {
         throw new Exception("Unable to load wiki titles: " + ex.getMessage());
      }
   }

   @Override
   public String updateWikiPage(WikiPage wikiPage) throws Exception {
      // Same tag check as addWikiPage, made before the update transaction opens.
      this.validateAndUpdateTags(wikiPage.getTags());
      return this.createTransactionAndReturn(() -> {
         try {
            return this.getDataProvider().updateEntry(wikiPage, this.getExecutionContext());
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      }, this.getExecutionContext());
   }

   @Override
   public WikiPageHistory getWikiHistoryByID(String wikiHistoryId) throws Exception {
      return this.createTransactionAndReturn(() -> {
         try {
            return this.getDataProvider().getWikiHistoryByID(wikiHistoryId, this.getExecutionContext());
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      }, this.getExecutionContext());
   }

   @Override
   public void deleteWikiHistory(final WikiPageHistory wikiHistory) throws Exception {
      this.createTransaction(() -> {
         try {
            this.getDataProvider().deleteWikiHistory(wikiHistory, this.getExecutionContext());
            return;
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      }, this.getExecutionContext());
   }

   @Override
   public InfoTable findWikiPages(int maxItems, String searchExpression, TagCollection tags, String source, TagCollection sourceTags, DateTime startDate, DateTime endDate, boolean withComments, boolean withContent) throws Exception {
      // The start and end dates become one Timespan. The criteria then carry the remaining filters
      // and the comment and content flags, with null passed in the slot after maxItems.
      Timespan timespan = new Timespan(startDate, endDate);
      CollaborationQueryCriteria queryCriteria = new CollaborationQueryCriteria(timespan, source, tags, sourceTags, searchExpression, maxItems, null, withComments, withContent);
      return this.createTransactionAndReturn(() -> {
         try {
            return this.getDataProvider().queryEntries(queryCriteria, this.getExecutionContext());
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      }, this.getExecutionContext());
   }

   @Override
   public void purgeWikiPages() throws Exception {
      this.createTransaction(() -> {
         try {
            this.getDataProvider().purgeEntries(this.getExecutionContext());
            return;
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      }, this.getExecutionContext());
   }

   /**
    * Finds direct children only. It reads every entry with content and keeps those whose parent ID
    * equals this page's ID, so an entry with a null parent never matches. The page ID must not be
    * null, and deleteWikiPage checks this before calling. Failures become "Unable to load child
    * wiki pages: " plus the cause's message.
    */
   private ArrayList<WikiPage> GetChildWikiPages(WikiPage page) throws Exception {
      ArrayList<WikiPage> children = new ArrayList<>();

      try {
         String pageID = page.getID();
         ArrayList<WikiPage> collaborationEntries = this.createTransactionAndReturn(() -> {
            try {
               return this.getDataProvider().getAllCollaborationEntries(true, this.getExecutionContext());
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }, this.getExecutionContext());

         for(CollaborationEntry entry : collaborationEntries) {
            if (pageID.equals(entry.getParentID())) {
               children.add((WikiPage)entry);
            }
         }

         return children;
      } catch (Exception ex) {
         throw new Exception("Unable to load child wiki pages: " + ex.getMessage());
      }
   }

   @Override
   public Double addRating(CollaborationEntry entry, Double rating) throws Exception {
      return this.createTransactionAndReturn(() -> {
         try {
            // The cast to WikiPage happens inside the try, so a non-wiki entry's
            // ClassCastException is also rethrown as RuntimeException.
            return this.getDataProvider().addRating((WikiPage)entry, rating, this.getExecutionContext());
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      }, this.getExecutionContext());
   }

   @Override
   public LinkedHashSet<IDataElement> queryEntries(int maxItems, String query, TagCollection dataTags, LinkedHashSet<String> sourceNames, TagCollection sourceTags, DateTime startTime, DateTime endTime) throws Exception {
      Timespan timespan = new Timespan(startTime, endTime);
      // This overload builds SearchProviderQueryCriteria from a set of source names and returns a
      // set of data elements, whereas findWikiPages builds CollaborationQueryCriteria from a
      // single source and returns an InfoTable.
      SearchProviderQueryCriteria queryCriteria = new SearchProviderQueryCriteria(timespan, sourceNames, dataTags, sourceTags, maxItems, query);
      return this.createTransactionAndReturn(() -> {
         try {
            return this.getDataProvider().queryEntries(queryCriteria, this.getExecutionContext());
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      }, this.getExecutionContext());
   }

   @Override
   public LinkedHashSet<IDataElement> queryEntries(int maxItems, TagCollection dataTags, LinkedHashSet<String> sourceNames, TagCollection sourceTags, DateTime startTime, DateTime endTime) throws Exception {
      return null;
   }
}
