/*
 * Stores and reads AreaBean rows through an ORMLite Dao that the constructor gets from the shared
 * DatabaseHelper. Each method catches SQLException and prints its stack trace instead of throwing,
 * and each query returns null on failure. addList inserts through addItem inside one batch task,
 * while deleteAll hands table clearing to the helper.
 */
package com.evrevex.njsw.orm;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class AreaDao {
    private Dao<AreaBean, Integer> areaDao;
    private Context context;
    private DatabaseHelper dataHelper;

    public AreaDao(Context context) {
        this.context = context;
        try {
            // If either call throws, the trace is printed and areaDao stays null, so every later
            // call on this object would fail.
            this.dataHelper = DatabaseHelper.getHelper(context);
            this.areaDao = this.dataHelper.getDao(AreaBean.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void addItem(AreaBean areaBean) {
        try {
            this.areaDao.create(areaBean);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void addList(final ArrayList<AreaBean> areaList) {
        try {
            // Rows go in one batch task, and addItem catches its own SQLException, so one failing
            // row does not stop the loop. A null list throws inside call and is caught below.
            this.areaDao.callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    for (AreaBean areaBean : areaList) {
                        AreaDao.this.addItem(areaBean);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteItem(AreaBean bean) {
        try {
            this.areaDao.delete(bean);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteAll() {
        this.dataHelper.deleteAreaTable();
    }

    public List<AreaBean> queryByParentId(String parentId) {
        try {
            // Matches the parent_id column by equality and returns all matching rows.
            return this.areaDao.queryForEq("parent_id", parentId);
        } catch (SQLException e) {

            e.printStackTrace();
            return null;
        }
    }

    public List<AreaBean> queryAll() {
        try {
            return this.areaDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<AreaBean> queryCityBySort() {
        try {
            QueryBuilder<AreaBean, Integer> qb = this.areaDao.queryBuilder();
            // Sorts ascending on the id column, with no filter, so every row comes back.
            qb.orderBy("id", true);
            return qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<AreaBean> queryFirstList() {
        List<AreaBean> list;
        try {
            list = this.areaDao.queryForEq("parent_id", "3409");
            // Rows from the two queries are joined without removing duplicates, so a row with the
            // given parent_id and grade 1 appears twice.
            list.addAll(this.areaDao.queryForEq("grade", 1));
            return list;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

}
