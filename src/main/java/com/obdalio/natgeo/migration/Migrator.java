/*
 * Contract for one versioned migration step run by MigratorExecutor.
 */
package com.obdalio.natgeo.migration;

public interface Migrator {
    void doMigration();
    int getVersion();
}
