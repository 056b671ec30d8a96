package com.brilabex.persistence.migration;

import java.sql.Connection;
import java.util.function.Consumer;

/**
 * Interface definition the the migrator tasks required from the Java migrator, as well as
 * how to execute them.
 *
 */
public interface IJavaMigrator extends IPlatformMigrator<Consumer<Connection>>{

}
