/*
 * Looks up vocabulary terms in Postgres for tag search. Each method first maps the requested
 * relationship type to a vocabulary type: DataTags becomes DataTagVocabulary, and any other value
 * becomes ModelTagVocabulary. It then takes a connection from the driver, runs a statement from
 * PostgresQueryContainer and converts the rows. searchVocabularyTerms returns SqlTagElement
 * objects for a wildcard match, while findTerm fills an InfoTable with the vocabularies holding an
 * exact term. Failures go to the shared exception translator.
 */
package com.brilabex.persistence.postgres;

import com.brilabex.common.exceptions.ModelAccessException;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.persistence.common.sql.SqlTagElement;
import com.brilabex.persistence.provider.ITagSearchProvider;
import com.brilabex.persistence.search.TagElement;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PostgresTagSearchProvider implements ITagSearchProvider
{
    /**
     * One translator instance shared by every provider object, converting SQL failures into model
     * exceptions.
     */
    protected static PostgresModelExceptionTranslator EXCEPTION_TRANSLATOR = PostgresModelExceptionTranslator.getInstance();
    
    private PostgresDocumentModelDriver _driver;

    public PostgresTagSearchProvider(PostgresDocumentModelDriver driver)
    {
        this._driver = driver;
    }

    /**
     * Matches terms case-insensitively with ilike and turns each row into a SqlTagElement typed as
     * VocabularyTerm, returning an empty list when nothing matches.
     */
    public List<TagElement> searchVocabularyTerms(String term, RelationshipTypes.BrilabexRelationshipTypes vocabularyType, int nLimit) throws ModelAccessException
    {
        List<TagElement> elements = new ArrayList<TagElement>();

        PreparedStatement ps = null;

        try
        {
            RelationshipTypes.BrilabexRelationshipTypes actualType = RelationshipTypes.BrilabexRelationshipTypes.ModelTagVocabulary;
            if (vocabularyType == RelationshipTypes.BrilabexRelationshipTypes.DataTags)
            {
                actualType = RelationshipTypes.BrilabexRelationshipTypes.DataTagVocabulary;
            }

            Connection connection =  this.getConnection();
            ps = connection.prepareStatement(PostgresQueryContainer.SEARCH_VOCABULARY_TERMS);

            // Converts the user wildcard into SQL's, so "*pump*" becomes "%pump%"; % and _ already
            // in the term also act as wildcards.
            ps.setString(1, StringUtils.replace(term,"*","%"));
            ps.setInt(2,actualType.code());

            ResultSet resultSet = ps.executeQuery();

            while(resultSet.next())
            {
                // Columns arrive as vocabulary_name, term_name and vocabulary_id, in the order of
                // the select list.
                elements.add(new SqlTagElement(resultSet.getString(1),resultSet.getString(2), resultSet.getString(3), RelationshipTypes.BrilabexRelationshipTypes.VocabularyTerm,actualType ) );
            }
        }
        catch (Exception e)
        {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        finally
        {
            // Closing the statement also closes its ResultSet under JDBC, so the result set needs
            // no separate close.
            if(ps != null)
                try
                {
                    ps.close();
                } catch (SQLException e)
                {
                    EXCEPTION_TRANSLATOR.rethrowTranslated(e);
                }
        }
        return elements;
    }

    /**
     * Counts rows as they are added and stops once nMaxItems is reached; for example, with
     * nMaxItems 2 the second row triggers the break. Because the check follows the increment, a
     * limit of 0 or less still yields one row.
     */
    public InfoTable findTerm(String term, RelationshipTypes.BrilabexRelationshipTypes vocabularyType, int nMaxItems) throws ModelAccessException
    {
        int nItemCount = 0;
        PreparedStatement ps = null;

        try
        {

            RelationshipTypes.BrilabexRelationshipTypes actualType = RelationshipTypes.BrilabexRelationshipTypes.ModelTagVocabulary;
            if (vocabularyType == RelationshipTypes.BrilabexRelationshipTypes.DataTags)
            {
                actualType = RelationshipTypes.BrilabexRelationshipTypes.DataTagVocabulary;
            }
            // The VocabularyTermList shape supplies the vocabulary and vocabularyTerm fields
            // filled below.
            InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("VocabularyTermList");
            Connection connection =  this.getConnection();
            ps = connection.prepareStatement(PostgresQueryContainer.FIND_VOCABULARY_TERMS);

            ps.setString(1, term);
            ps.setInt(2,actualType.code());

            ResultSet resultSet = ps.executeQuery();

            while(resultSet.next())
            {
                ValueCollection values = new ValueCollection();
                values.put("vocabulary", new StringPrimitive(resultSet.getString(1)));
                // The query matches the term exactly, so every row carries the caller's term and
                // only the vocabulary varies.
                values.put("vocabularyTerm", new StringPrimitive(term));

                it.addRow(values);

                if(++nItemCount >= nMaxItems)
                    break;
            }

            return it;
        }
        catch (SQLException e)
        {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        catch (Exception e)
        {
            // Non-SQL failures, such as a failure to create the table, are wrapped in a
            // ModelAccessException carrying the original message.
            throw new ModelAccessException(null,e.getMessage(),e);
        }
        finally {
            if(ps != null)
                try
                {
                    ps.close();
                } catch (SQLException e)
                {
                    EXCEPTION_TRANSLATOR.rethrowTranslated(e);
                }
        }

        // Reached only when the SQLException branch finishes without throwing, since the try block
        // returns and the other branch throws.
        return null;
    }

    private Connection getConnection() throws Exception
    {
        return this._driver.getConnection();
    }
}
