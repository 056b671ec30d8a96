package com.brilabex.types.data.pagination;

/**
 * Which page of a result to return. Pages are numbered from 1, so page n starts at row
 * (n - 1) * pageSize.
 */
public interface IPagination {

    /**
     * Page 3 with page size 20 starts at row 40.
     */
    int getPageNumber();

    int getPageSize();
}
