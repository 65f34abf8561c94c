/*
 * Tree node of a book category: its catalog, the books directly in it and its child categories,
 * each child being another BookSortInfo.
 */
package com.evrevex.njsw.model;

import java.util.ArrayList;

public class BookSortInfo {
    private CatalogInfo catalog;
    private ArrayList<BookDetailInfo> detailInfosList;
    private ArrayList<BookSortInfo> sortInfosList;

    public CatalogInfo getCatalog() {
        return catalog;
    }

    public void setCatalog(CatalogInfo catalog) {
        this.catalog = catalog;
    }

    public ArrayList<BookDetailInfo> getDetailInfosList() {
        return detailInfosList;
    }

    /**
     * Prints the catalog and then recurses through the child nodes' toString, so the output grows
     * with the whole subtree.
     */
    @Override
    public String toString() {
        return "BookSortInfo{" +
                "catalog=" + catalog +
                ", sortInfosList=" + sortInfosList +
                ", detailInfosList=" + detailInfosList +
                '}';
    }

    public void setDetailInfosList(ArrayList<BookDetailInfo> detailInfosList) {
        this.detailInfosList = detailInfosList;
    }

    public ArrayList<BookSortInfo> getSortInfosList() {
        return sortInfosList;
    }

    public void setSortInfosList(ArrayList<BookSortInfo> sortInfosList) {
        this.sortInfosList = sortInfosList;
    }
}
