/*
 * Bundles four collections into one result: operations, FileMetaData entries to create in the
 * database, FileMetaData entries to delete from it, and SyncExceptions. Every collection is stored
 * and returned as passed, without copying, so later changes by the caller are visible.
 */
package com.gardenex.sync;

import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.operation.Operation;

import java.util.Collection;

public class SynchronizerUpdateResult {

    final Collection<Operation> operations;
    final Collection<SyncException> exceptions;
    final Collection<FileMetaData> databaseCreate;
    final Collection<FileMetaData> databaseDelete;

    /**
     * The arguments run operations, create, delete, exceptions, which differs from the field
     * order. Swapping databaseCreate and databaseDelete would still compile because both have the
     * same type.
     */
    public SynchronizerUpdateResult(Collection<Operation> operations,
            Collection<FileMetaData> databaseCreate,
            Collection<FileMetaData> databaseDelete, Collection<SyncException> exceptions) {
        this.operations = operations;
        this.databaseCreate = databaseCreate;
        this.databaseDelete = databaseDelete;
        this.exceptions = exceptions;

    }

    public Collection<Operation> getOperations() {
        return operations;
    }

    public Collection<FileMetaData> getDatabaseCreate() {
        return databaseCreate;
    }

    public Collection<FileMetaData> getDatabaseDelete() {
        return databaseDelete;
    }

    public Collection<SyncException> getExceptions() {
        return exceptions;
    }

}
