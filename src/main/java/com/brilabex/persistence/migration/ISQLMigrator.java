package com.brilabex.persistence.migration;

import java.sql.Statement;

/**
 * Interface definition the the migrator tasks required from the SQL migrator, as well as how to execute them.
 *
 */
public interface ISQLMigrator extends IPlatformMigrator<Statement>{

}
