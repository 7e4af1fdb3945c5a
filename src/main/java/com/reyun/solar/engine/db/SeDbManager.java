/*
 * Stores the SDK's tracked events, its local record-log entries and its remote-config rows in
 * three SQLite tables, all reached through one lazily created singleton. initDatabase must run
 * first, because every data method reads the SeDbHelper it creates; before that, each call fails
 * inside its own try and takes its fallback. The event table and the record-log table follow the
 * same cycle. Rows are inserted, batches are read back ordered by importanceLevel and then ts, and
 * their state is changed in bulk. Trimming methods then drop rows in state 2 and the oldest rows
 * once a size limit from Command.DB is passed. Remote-config rows are looked up and updated by
 * name and trimmed by tms, and the data methods turn failures into logs plus null, an empty or
 * partial list, or a count of -1.
 */
package com.reyun.solar.engine.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.SolarEngineManager;
import com.reyun.solar.engine.tracker.TrackEvent;
import com.reyun.solar.engine.tracker.TrackEventType;
import com.reyun.solar.engine.utils.Command;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.store.DataUtil;
import com.reyun.solar.engine.utils.store.RecordEventUtil;
import com.reyun.solar.engine.utils.store.SPUtils;
import com.reyun.solar.engine.utils.store.TrackEventUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a single SeDbHelper, and most methods are synchronized on the singleton instance, so those
 * calls run one at a time.
 */
public final class SeDbManager {
    private static final String TAG = "SELog.SeDbManager";
    /**
     * Null until initDatabase is called with a non-null context; each such call replaces it with a
     * new helper.
     */
    private SeDbHelper seDbHelper;

    /**
     * Holder idiom: the JVM creates SOLAR_ENGINE_DBMANAGER when this nested class is first
     * initialized, which happens on the first getInstance call, so exactly one instance exists
     * without explicit locking.
     */
    private static final class ClassHolder {
        private static final SeDbManager SOLAR_ENGINE_DBMANAGER = new SeDbManager();
    }

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private SeDbManager() {

    }

    public static SeDbManager getInstance() {
        return ClassHolder.SOLAR_ENGINE_DBMANAGER;
    }

    /**
     * Must run before any table method. A null context is logged and returns early, leaving
     * seDbHelper as it was (null on first use), so later calls throw inside their try blocks and
     * fall back.
     */
    public synchronized void initDatabase(Context context) {
        if (Objects.isNull(context)) {
            Global.getInstance().getLogger().logError(TAG, "database init falied,context is null");
            return;
        }
        seDbHelper = new SeDbHelper(context);
    }

    /**
     * 事件入库
     */
    public synchronized void insert(EventInfo eventInfo) {
        // Writes one se_track_event row from seven EventInfo fields, bound in the order the column
        // list names them. For the _appInstall event the outcome is also kept in SPUtils. On
        // success install_insert becomes true, install_state becomes 201, and an entry with code 5
        // goes through RecordEventUtil; on failure install_insert becomes false and install_state
        // becomes 101.
        try {
            seDbHelper.getWritableDatabase().execSQL("insert into se_track_event(eventData,eventId,ts,state,tms,trackEventName,importanceLevel) values (?,?,?,?,?,?,?)",
                    new Object[]{eventInfo.eventData, eventInfo.eventId, eventInfo.ts, eventInfo.state, eventInfo.tms, eventInfo.trackEventName, eventInfo.importanceLevel});
            if (eventInfo.trackEventName.equals("_appInstall")) {
                SPUtils.putBoolean("install_insert", true);
                SPUtils.putInt("install_state", 201);
                RecordEventUtil.composeInsertRecordLogEvent(5, "_appInstall event insert success", eventInfo, TAG, "insert()");
            }
        } catch (Exception e) {
            if (eventInfo.trackEventName.equals("_appInstall")) {
                SPUtils.putBoolean("install_insert", false);
                SPUtils.putInt("install_state", 101);
            }
            // Every failed insert, install or not, is recorded with code 2 together with the event
            // itself.
            RecordEventUtil.composeInsertRecordLogEvent(2, e.toString(), eventInfo, TAG, "insert()");
            Global.getInstance().getLogger().logError(TAG, "insert event to db failed", e);
        }
    }

    /**
     * delete event data by id
     *
     * @param id 对应表的id
     */
    public synchronized void remove(int id) {
        // Deletes rows whose _id equals id; an id that matches nothing changes no rows and raises
        // no error.
        try {
            seDbHelper.getWritableDatabase().execSQL("delete from se_track_event where _id = ?", new Object[]{id});
        } catch (Exception e) {
            Global.getInstance().getLogger().logError(TAG, "remove event from db failed", e);
        }
    }

    /**
     * 删除 eventId 查询到的所有事件
     *
     * @param list 待删除列表
     */
    public synchronized void removeAll(List<EventInfo> list) {
        // Deletes by eventId rather than by _id, so every row that shares an eventId with an entry
        // in list is removed.
        try {
            SQLiteDatabase db = seDbHelper.getWritableDatabase();
            // The text returned by DataUtil.getRawQueryArgs is spliced verbatim into the in (...)
            // clause instead of being bound, so it must already be a valid SQL value list. An
            // empty result skips the statement and leaves the table untouched.
            String queryArgs = DataUtil.getRawQueryArgs(list);
            if (Objects.isNotEmpty(queryArgs)) {
                String deleteRawQuerySql = "delete from se_track_event where eventId in (" + queryArgs + ")";
                db.execSQL(deleteRawQuerySql);
            }
        } catch (Exception e) {
            RecordEventUtil.composeRecordLogEvent(2, e.toString(), null, TAG, "removeAll", 0);
            Global.getInstance().getLogger().logError(TAG, "remove event from db failed", e);
        }
    }

    /**
     * delete test event data (trackEventName = falseDataTest)
     */
    public synchronized void removeAll() {
        try {
            // Removes only rows whose trackEventName is falseDataTest; all other events stay.
            seDbHelper.getWritableDatabase().execSQL("delete from se_track_event where trackEventName = ?", new Object[]{"falseDataTest"});
        } catch (Exception e) {
            Global.getInstance().getLogger().logError(TAG, "remove event from db failed", e);
        }
    }

    /**
     * 更新数据库里的数据
     *
     * @param eventInfo 需要更新的事件
     * @param state     更新状态
     */
    public synchronized void update(EventInfo eventInfo, int state) {
        try {
            // Matches on eventId, so all rows carrying that id receive the same state.
            seDbHelper.getWritableDatabase().execSQL("update se_track_event set  state = ? where eventId = ?", new Object[]{state, eventInfo.eventId});
        } catch (Exception e) {
            Global.getInstance().getLogger().logError(TAG, "update event db failed", e);
        }
    }

    /**
     * 把一批事件更新为相同状态
     *
     * @param needReportEvents 本次上报事件集合
     * @param state            需要更新的状态
     */
    public synchronized void updateAll(List<EventInfo> needReportEvents, int state) {
        try {
            SQLiteDatabase db = seDbHelper.getWritableDatabase();
            // Builds the in (...) list the same way as removeAll(List), with the same verbatim
            // splice and the same skip when the text is empty; only state is bound.
            String queryArgs = DataUtil.getRawQueryArgs(needReportEvents);
            if (Objects.isNotEmpty(queryArgs)) {
                String updateRawQuerySql = "update se_track_event set state = ? where eventId in (" + queryArgs + ")";
                db.execSQL(updateRawQuerySql, new Object[]{state});
            }
            // Mirrors the new state onto the in-memory objects, so callers see it without reading
            // the table again. The loop also runs when queryArgs was empty and no row changed. If
            // execSQL throws, the loop is skipped and the objects keep their old state.
            for (EventInfo eventInfo : needReportEvents) {
                eventInfo.state = state;
            }
        } catch (Exception e) {
            RecordEventUtil.composeRecordLogEvent(2, e.toString(), null, TAG, "updateAll(List<EventInfo> needReportEvents, int state)", 0);
            Global.getInstance().getLogger().logError(TAG, "update event db failed", e);
        }
    }

    /**
     * 更新所有数据
     */
    public void updateAll(int state) {
        // Sets state on every row in se_track_event, with no filter at all.
        try {
            SQLiteDatabase db = seDbHelper.getWritableDatabase();
            db.execSQL("update se_track_event set state = ?", new Object[]{state});
        } catch (Exception e) {
            RecordEventUtil.composeRecordLogEvent(2, e.toString(), null, TAG, "updateAll(int state)", 0);
            Global.getInstance().getLogger().logError(TAG, "update event db failed", e);
        }
    }

    /**
     * 根据_id查询 事件数据
     */
    public synchronized EventInfo findOne(int _id) {
        // Returns null when no row has this _id or the query fails before a row is reached. Only
        // the first matching row is read, and eventId is not copied from it. Because the object is
        // created before its columns are read, a failure partway returns a partly filled EventInfo
        // rather than null.
        EventInfo eventInfo = null;
        Cursor cursor = null;
        try {
            cursor = seDbHelper.getReadableDatabase().rawQuery("select * from se_track_event where _id = ?", new String[]{String.valueOf(_id)});
            if (null != cursor && cursor.moveToNext()) {
                eventInfo = new EventInfo();
                eventInfo.eventData = cursor.getString(cursor.getColumnIndexOrThrow("eventData"));
                eventInfo.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
                eventInfo.tms = cursor.getLong(cursor.getColumnIndexOrThrow("tms"));
                eventInfo.ts = cursor.getLong(cursor.getColumnIndexOrThrow("ts"));
                eventInfo.trackEventName = cursor.getString(cursor.getColumnIndexOrThrow("trackEventName"));
                eventInfo.importanceLevel = cursor.getInt(cursor.getColumnIndexOrThrow("importanceLevel"));
            }
        } catch (Exception e) {

            Global.getInstance().getLogger().logError(TAG, "find event data failed", e);
        } finally {
            // Closes the cursor on every path, including after an exception while reading columns.
            if (Objects.isNotNull(cursor)) {
                cursor.close();
            }
        }
        return eventInfo;
    }

    /**
     * 查询 install 事件是否已入库
     */
    public synchronized boolean findAppInstallEvent() {
        // Reports whether at least one _appInstall row exists: eventInfo stays null only when the
        // cursor yields no rows. Each row is decoded into a fresh EventInfo, but only the last
        // one's presence decides the result.
        EventInfo eventInfo = null;
        try {
            Cursor cursor = seDbHelper.getReadableDatabase().rawQuery("select * from se_track_event where trackEventName = ?", new String[]{"_appInstall"});
            if (Objects.isNotNull(cursor)) {
                while (cursor.moveToNext()) {
                    eventInfo = new EventInfo();
                    eventInfo.eventData = cursor.getString(cursor.getColumnIndexOrThrow("eventData"));
                    eventInfo.eventId = cursor.getString(cursor.getColumnIndexOrThrow("eventId"));
                    // TrackEventUtil.setId runs once eventData and eventId are set and before the
                    // remaining fields, so at that moment only those two are filled in on the new
                    // object.
                    TrackEventUtil.setId(eventInfo);
                    eventInfo.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
                    eventInfo.tms = cursor.getLong(cursor.getColumnIndexOrThrow("tms"));
                    eventInfo.ts = cursor.getLong(cursor.getColumnIndexOrThrow("ts"));
                    eventInfo.trackEventName = cursor.getString(cursor.getColumnIndexOrThrow("trackEventName"));
                    eventInfo.importanceLevel = cursor.getInt(cursor.getColumnIndexOrThrow("importanceLevel"));
                }
                cursor.close();
                if (Objects.isNotNull(eventInfo)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Global.getInstance().getLogger().logError(TAG, "update  record log db failed", e);
        }
        return false;
    }

    /**
     * 统计事件总数
     */
    public synchronized int countAll() {
        Cursor cursor = null;
        try {
            // The nested tries give three possible results. It returns the row count, -1 when an
            // Exception is caught (for example while seDbHelper is still null), and 0 for any
            // other Throwable that escapes the inner block. The outer finally closes the cursor in
            // each case.
            try {
                int count = 0;
                cursor = seDbHelper.getReadableDatabase().rawQuery("select count(*) from se_track_event", null);
                if (null != cursor) {
                    // count(*) without grouping always yields exactly one row, so moving to the
                    // first row is enough; a null cursor leaves count at 0.
                    cursor.moveToFirst();
                    count = cursor.getInt(0);
                }
                return count;
            } catch (Exception e) {
                Global.getInstance().getLogger().logError(TAG, "find event nums and delete failed", e);
                return -1;
            }
        } catch (Throwable t) {
            // any other failure falls back to 0
            return 0;
        } finally {
            if (Objects.isNotNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * 查询符合多个state的按importanceLevel、ts正序排列的上报事件列表
     */
    public synchronized List<EventInfo> findAllOrderByTms(int limitNum, String excludeEventId) {
        EventInfo eventInfo = null;
        List<EventInfo> eventInfos = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Binds states 4, 0 and 3, drops the one excluded eventId, and returns the lowest
            // importanceLevel first, then the oldest ts, capped at limitNum. Example: limitNum 50
            // and excludeEventId "abc" bind {"4","0","3","abc","50"}.
            String[] selectionArgs = new String[]{String.valueOf(4),
                    String.valueOf(0),
                    String.valueOf(3),
                    excludeEventId,
                    String.valueOf(limitNum)};
            // Under SQL comparison rules, eventId != ? is never true for a row whose eventId is
            // NULL, so such rows are left out too. A null excludeEventId makes the Android bind
            // reject the argument, and the catch then returns an empty list.
            cursor = seDbHelper.getReadableDatabase().rawQuery("select * from se_track_event where state in (?,?,?) and eventId != ? order by importanceLevel asc, ts asc limit ?", selectionArgs);
            while (cursor.moveToNext()) {
                eventInfo = new EventInfo();
                eventInfo.eventData = cursor.getString(cursor.getColumnIndexOrThrow("eventData"));
                eventInfo.eventId = cursor.getString(cursor.getColumnIndexOrThrow("eventId"));
                TrackEventUtil.setId(eventInfo);
                eventInfo.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
                eventInfo.tms = cursor.getLong(cursor.getColumnIndexOrThrow("tms"));
                eventInfo.ts = cursor.getLong(cursor.getColumnIndexOrThrow("ts"));
                eventInfo.trackEventName = cursor.getString(cursor.getColumnIndexOrThrow("trackEventName"));
                eventInfo.importanceLevel = cursor.getInt(cursor.getColumnIndexOrThrow("importanceLevel"));
                eventInfos.add(eventInfo);
            }
        } catch (Exception e) {
            // A failure partway returns the rows decoded before it, not an empty list.
            RecordEventUtil.composeRecordLogEvent(2, e.toString(), null, TAG, "findAllOrderByTms(int limitNum, String eventId)", 0);
            Global.getInstance().getLogger().logError(TAG, "find event data by state failed", e);
        } finally {
            if (Objects.isNotNull(cursor)) {
                cursor.close();
            }
        }
        return eventInfos;
    }

    /**
     * 查询符合state的按importanceLevel、ts正序排列的上报事件列表
     */
    public synchronized List<EventInfo> findAllOrderByTms(int limitNum) {
        EventInfo eventInfo = null;
        List<EventInfo> eventInfos = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] selectionArgs = new String[]{
                    String.valueOf(3),
                    String.valueOf(limitNum)
            };
            // Returns only state 3 rows, with the same ordering and limit as the three-state
            // overload. Unlike it, no eventId is excluded and TrackEventUtil.setId is not called
            // on the results.
            cursor = seDbHelper.getReadableDatabase().rawQuery("select * from se_track_event where state = ? order by importanceLevel asc, ts asc limit ?", selectionArgs);
            while (cursor.moveToNext()) {
                eventInfo = new EventInfo();
                eventInfo.eventData = cursor.getString(cursor.getColumnIndexOrThrow("eventData"));
                eventInfo.eventId = cursor.getString(cursor.getColumnIndexOrThrow("eventId"));
                eventInfo.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
                eventInfo.tms = cursor.getLong(cursor.getColumnIndexOrThrow("tms"));
                eventInfo.ts = cursor.getLong(cursor.getColumnIndexOrThrow("ts"));
                eventInfo.trackEventName = cursor.getString(cursor.getColumnIndexOrThrow("trackEventName"));
                eventInfo.importanceLevel = cursor.getInt(cursor.getColumnIndexOrThrow("importanceLevel"));
                eventInfos.add(eventInfo);
            }
        } catch (Exception e) {
            RecordEventUtil.composeRecordLogEvent(2, e.toString(), null, TAG, "findAllOrderByTms(int limitNum)", 0);
            Global.getInstance().getLogger().logError(TAG, "find event data by state failed", e);
        } finally {
            if (Objects.isNotNull(cursor)) {
                cursor.close();
            }
        }
        return eventInfos;
    }

    // 查询所有事件
    public synchronized List<EventInfo> findAllEvent() {
        EventInfo eventInfo = null;
        List<EventInfo> eventInfos = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Has no WHERE, ORDER BY or LIMIT, so the whole table is loaded into memory in
            // whatever order SQLite returns it.
            cursor = seDbHelper.getReadableDatabase().rawQuery("select * from se_track_event ", null);
            while (cursor.moveToNext()) {
                eventInfo = new EventInfo();
                eventInfo.eventData = cursor.getString(cursor.getColumnIndexOrThrow("eventData"));
                eventInfo.eventId = cursor.getString(cursor.getColumnIndexOrThrow("eventId"));
                eventInfo.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
                eventInfo.tms = cursor.getLong(cursor.getColumnIndexOrThrow("tms"));
                eventInfo.ts = cursor.getLong(cursor.getColumnIndexOrThrow("ts"));
                eventInfo.trackEventName = cursor.getString(cursor.getColumnIndexOrThrow("trackEventName"));
                eventInfo.importanceLevel = cursor.getInt(cursor.getColumnIndexOrThrow("importanceLevel"));
                eventInfos.add(eventInfo);
            }
        } catch (Exception e) {
            RecordEventUtil.composeRecordLogEvent(2, e.toString(), null, TAG, "findAllOrderByTms(int limitNum)", 0);
            Global.getInstance().getLogger().logError(TAG, "find event data by state failed", e);
        } finally {
            if (Objects.isNotNull(cursor)) {
                cursor.close();
            }
        }
        return eventInfos;
    }

    /**
     * 删除 state 为 2 的事件，
     * 如果超过一万条数据，按 ts 删除最早的 limitNum 条并上报删除事件
     */
    public synchronized void findAllAndDelete(int limitNum) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = seDbHelper.getReadableDatabase();
            // Works in three steps, in order. It drops all state 2 rows, counts what remains, and
            // only if that count is strictly above Command.DB.DB_MAX_SIZE removes the limitNum
            // rows with the smallest ts and tracks a delete event. Purging state 2 first keeps
            // those rows out of the count.
            db.execSQL("delete from se_track_event where state = ?", new Object[]{2});
            cursor = db.rawQuery("select count(*) from se_track_event", null);
            if (cursor != null) {
                cursor.moveToFirst();
                // Example: with a limit of 100 and 103 remaining rows, limitNum 10 leaves 93,
                // because the subquery picks rows by _id. At exactly 100 rows nothing is trimmed.
                // A limitNum of 0 removes nothing but still tracks a delete event with count 0.
                int count = cursor.getInt(0);
                if (count > Command.DB.DB_MAX_SIZE) {
                    // The subquery picks the limitNum rows with the smallest ts, so rows that share
                    // a ts beyond them stay.
                    db.execSQL("delete from se_track_event where _id in (select _id from se_track_event order by ts asc limit ?)", new Object[]{limitNum});
                    // The delete event reports limitNum, the number of rows removed, as its count.
                    TrackEvent trackEvent = new TrackEvent(TrackEventType.TRACK_EVENT_TYPE_DELETE, "", null, null, null);
                    trackEvent.setDeleteCount(limitNum);
                    SolarEngineManager.getInstance().track(trackEvent);
                }
            }
        } catch (Exception e) {
            RecordEventUtil.composeRecordLogEvent(2, e.toString(), null, TAG, "findAllAndDelete(int limitNum)", 0);
            Global.getInstance().getLogger().logError(TAG, "find event nums and delete failed", e);
        } finally {
            if (Objects.isNotNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * 统计远程预配置总数
     */
    public synchronized int countRcAll() {
        Cursor cursor = null;
        try {
            try {
                int count = 0;
                // Gives the same three-way result as countAll for se_remote_config: the count, -1
                // on an Exception, or 0 on any other Throwable. A failure is only logged.
                cursor = seDbHelper.getReadableDatabase().rawQuery("select count(*) from se_remote_config", null);
                if (null != cursor) {
                    cursor.moveToFirst();
                    count = cursor.getInt(0);
                }
                return count;
            } catch (Exception e) {
                Global.getInstance().getLogger().logError(TAG, "find event nums and delete failed", e);
                return -1;
            }
        } catch (Throwable t) {
            // any other failure falls back to 0
            return 0;
        } finally {
            if (Objects.isNotNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * 查询所有远程预配置数据
     */
    public List<RemoteConfigInfo> findRemoteConfigInfos() {
        RemoteConfigInfo remoteConfigInfo = null;
        List<RemoteConfigInfo> rcs = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Loads every remote-config row, oldest tms first. tms decides the order but is not
            // copied into the objects. A failure partway returns the rows read before it.
            cursor = seDbHelper.getReadableDatabase().rawQuery("select * from se_remote_config order by tms asc", null);
            while (cursor.moveToNext()) {
                remoteConfigInfo = new RemoteConfigInfo();
                remoteConfigInfo.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                remoteConfigInfo.data_status = cursor.getInt(cursor.getColumnIndexOrThrow("data_status"));
                remoteConfigInfo.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                remoteConfigInfo.value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                remoteConfigInfo.source = cursor.getInt(cursor.getColumnIndexOrThrow("source"));
                remoteConfigInfo.group_id = cursor.getString(cursor.getColumnIndexOrThrow("group_id"));
                remoteConfigInfo.entity_id = cursor.getString(cursor.getColumnIndexOrThrow("entity_id"));
                remoteConfigInfo.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                rcs.add(remoteConfigInfo);
            }
        } catch (Exception e) {
            RecordEventUtil.composeRecordLogEvent(2, e.toString(), null, TAG, "findRemoteConfigInfos", 0);
            Global.getInstance().getLogger().logError(TAG, "find event data by state failed", e);
        } finally {
            if (Objects.isNotNull(cursor)) {
                cursor.close();
            }
        }
        return rcs;
    }

    /**
     * 统计远程预配置总数
     */
    public synchronized int countRCAll() {
        Cursor cursor = null;
        try {
            try {
                int count = 0;
                // Counts se_remote_config like countRcAll, but a caught Exception is also recorded
                // through RecordEventUtil before -1 is returned. moveToNext on a fresh cursor
                // lands on the single count(*) row, just as moveToFirst would.
                cursor = seDbHelper.getReadableDatabase().rawQuery("select count(*) from se_remote_config", null);
                if (Objects.isNotNull(cursor)) {
                    cursor.moveToNext();
                    count = cursor.getInt(0);
                }
                return count;
            } catch (Exception e) {
                RecordEventUtil.composeRecordLogEvent(2, e.toString(), null, TAG, "countRCAll", 0);
                Global.getInstance().getLogger().logError(TAG, "find remote config nums and delete failed", e);
                return -1;
            }
        } catch (Throwable t) {
            // any other failure falls back to 0
            return 0;
        } finally {
            if (Objects.isNotNull(cursor)) {
                cursor.close();
            }
        }
    }


    /**
     * 查询远程数据预配置数量，超过上限时按 tms 删除最早的 limitNum 条
     */
    public synchronized void findRCAllAndDelete(int limitNum) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = seDbHelper.getReadableDatabase();
            // countRCAll is also synchronized on this instance, and the nested call works because
            // Java monitors are reentrant for the thread that already holds the lock. As long as
            // DB_RC_MAX_SIZE is not negative, a failed count of -1 skips trimming.
            int cfgCount = countRCAll();
            if (cfgCount > Command.DB.DB_RC_MAX_SIZE) {
                // The count is read again through this method's own cursor and must exceed
                // DB_RC_MAX_SIZE a second time before anything is deleted.
                cursor = db.rawQuery("select count(*) from se_remote_config", null);
                if (Objects.isNotNull(cursor)) {
                    cursor.moveToFirst();
                    int count = cursor.getInt(0);
                    if (count > Command.DB.DB_RC_MAX_SIZE) {
                        // Deletes by rowid the limitNum rows with the smallest tms, so ties in tms
                        // do not widen the delete beyond the rows the subquery picked.
                        db.execSQL("delete from se_remote_config where rowid in (select rowid from se_remote_config order by tms asc limit ?)", new Object[]{limitNum});
                    }
                }
            }
        } catch (Exception e) {
            RecordEventUtil.composeRecordLogEvent(2, e.toString(), null, TAG, "findRCAllAndDelete(int limitNum)", 0);
            Global.getInstance().getLogger().logError(TAG, "find remote config nums and delete failed", e);
        } finally {
            if (Objects.isNotNull(cursor)) {
                cursor.close();
            }
        }
    }

    public synchronized void rcFastInsert(RemoteConfigInfo remoteConfigInfo) {
        try {
            // Inserts without first looking up the name, unlike rcServerInsert. tms is stamped
            // with the current wall-clock time in milliseconds and is not taken from
            // remoteConfigInfo.
            seDbHelper.getWritableDatabase().execSQL("insert into se_remote_config(name,type,data_status,value,source,tms,group_id,entity_id,status) values (?,?,?,?,?,?,?,?,?)",
                    new Object[]{remoteConfigInfo.name, remoteConfigInfo.type, remoteConfigInfo.data_status, remoteConfigInfo.value, remoteConfigInfo.source,
                            System.currentTimeMillis(), remoteConfigInfo.group_id, remoteConfigInfo.entity_id, remoteConfigInfo.status});
        } catch (Exception e) {
            RecordEventUtil.composeRecordLogEvent(2, e.toString(), null, TAG, "rcFastInsert", 0);
            Global.getInstance().getLogger().logError(TAG, "insert remote config to db failed", e);
        }
    }

    /**
     * insert remoteConfigInfo, or update it when the name already exists
     */
    public void rcServerInsert(RemoteConfigInfo remoteInfo) {
        try {
            SQLiteDatabase db = seDbHelper.getWritableDatabase();
            // Upsert by name: a lookup of remoteInfo.name chooses between rcUpdateOne for an
            // existing row and a fresh insert stamped with the current time. A null name fails at
            // bind time and is caught and recorded.
            Cursor cursor = db.rawQuery("select * from se_remote_config where name = ?", new String[]{remoteInfo.name});
            if (Objects.isNotNull(cursor)) {
                cursor.moveToNext();
                // getCount decides here, not the result of moveToNext. Any count above zero routes
                // to rcUpdateOne, which updates every row carrying that name.
                if (cursor.getCount() > 0) {
                    rcUpdateOne(remoteInfo);
                } else {
                    // The column list here orders value before source and data_status after
                    // source, unlike rcFastInsert, and the bound array follows this list; the two
                    // must be edited together.
                    db.execSQL("insert into se_remote_config(name,type,value,source,data_status,tms,group_id,entity_id,status) values (?,?,?,?,?,?,?,?,?)",
                            new Object[]{remoteInfo.name, remoteInfo.type, remoteInfo.value, remoteInfo.source, remoteInfo.data_status,
                                    System.currentTimeMillis(), remoteInfo.group_id, remoteInfo.entity_id, remoteInfo.status});
                }
                cursor.close();
            }
        } catch (Exception e) {
            RecordEventUtil.composeRecordLogEvent(2, e.toString(), null, TAG, "rcServerInsert", 0);
            Global.getInstance().getLogger().logError(TAG, "insert remote config to db failed", e);
        }
    }

    /**
     * update remote config info
     */
    public synchronized void rcUpdateOne(RemoteConfigInfo remoteInfo) {
        try {
            // Overwrites value, source, data_status, type and status and refreshes tms for every
            // row whose name matches; group_id and entity_id stay as stored. A name with no row
            // updates nothing and raises no error.
            seDbHelper.getWritableDatabase().execSQL("update se_remote_config set value = ?,source = ?,data_status = ?,tms = ?,type = ?,status = ? where name = ?",
                    new Object[]{remoteInfo.value, remoteInfo.source, remoteInfo.data_status, System.currentTimeMillis(), remoteInfo.type, remoteInfo.status, remoteInfo.name});
        } catch (Exception e) {
            RecordEventUtil.composeRecordLogEvent(2, e.toString(), null, TAG, "rcUpdateOne", 0);
            Global.getInstance().getLogger().logError(TAG, "update remote config db failed", e);
        }
    }

    /**
     * clear remote config data
     */
    public synchronized void rcRemoveAll() {
        try {
            // Empties se_remote_config without touching the event or record-log tables.
            seDbHelper.getWritableDatabase().execSQL("delete from se_remote_config");
        } catch (Exception e) {
            RecordEventUtil.composeRecordLogEvent(2, e.toString(), null, TAG, "rcRemoveAll", 0);
            Global.getInstance().getLogger().logError(TAG, "remove remote config from db failed", e);
        }
    }

    /**
     * 根据name查询 RemoteConfigInfo
     */
    public synchronized RemoteConfigInfo findOne(String name) {
        RemoteConfigInfo info = null;
        Cursor cursor = null;
        try {
            try {
                // Returns the first row with this name, or null when none exists; a null name
                // fails at bind time and also yields null. The object is created before its
                // columns are read, so an exception partway returns it partly filled. The outer
                // Throwable catch swallows errors other than Exception and returns whatever info
                // holds at that point.
                cursor = seDbHelper.getReadableDatabase().rawQuery("select * from se_remote_config where name = ?", new String[]{name});
                if (null != cursor && cursor.moveToNext()) {
                    info = new RemoteConfigInfo();
                    info.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    info.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                    info.data_status = cursor.getInt(cursor.getColumnIndexOrThrow("data_status"));
                    info.value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                    info.source = cursor.getInt(cursor.getColumnIndexOrThrow("source"));
                    info.group_id = cursor.getString(cursor.getColumnIndexOrThrow("group_id"));
                    info.entity_id = cursor.getString(cursor.getColumnIndexOrThrow("entity_id"));
                    info.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                }
            } catch (Exception e) {
                // The looked-up name is embedded in the recorded method label, so each record
                // carries the key that failed.
                RecordEventUtil.composeRecordLogEvent(2, e.toString(), null, TAG, "findOne(" + name + ")", 0);
                Global.getInstance().getLogger().logError(TAG, "find event data failed", e);
            }
        } catch (Throwable t) {
            // any other failure returns what has been read so far
        } finally {
            if (Objects.isNotNull(cursor)) {
                cursor.close();
            }
        }
        return info;
    }


    // 一下是日志表
    /**
     * insert local record log event
     */
    public synchronized void insertRecordLog(EventInfo eventInfo) {
        try {
            // Writes to se_record_log with the same seven columns and bind order as insert. A
            // failure here is only logged and is not passed to RecordEventUtil.
            seDbHelper.getWritableDatabase().execSQL("insert into se_record_log(eventData,eventId,ts,state,tms,trackEventName,importanceLevel) values (?,?,?,?,?,?,?)",
                    new Object[]{eventInfo.eventData, eventInfo.eventId, eventInfo.ts, eventInfo.state, eventInfo.tms, eventInfo.trackEventName, eventInfo.importanceLevel});
        } catch (Exception e) {
            Global.getInstance().getLogger().logError(TAG, "insert recordlog to db failed", e);
        }
    }

    /**
     * 删除 state 为 2 的日志，
     * 如果超过一千条数据，按 ts 删除最早的 limitNum 条
     */
    public synchronized void findAllAndDeleteRecordLog(int limitNum) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = seDbHelper.getReadableDatabase();
            // Follows the same purge-then-trim order as findAllAndDelete, against se_record_log
            // and Command.DB.RECORDLOG_DB_MAX_SIZE, but no delete event is tracked and failures
            // are only logged.
            db.execSQL("delete from se_record_log where state = ?", new Object[]{2});
            cursor = db.rawQuery("select count(*) from se_record_log", null);
            if (Objects.isNotNull(cursor)) {
                cursor.moveToFirst();
                int count = cursor.getInt(0);
                if (count > Command.DB.RECORDLOG_DB_MAX_SIZE) {
                    // Matches on ts values, not _id, so every row that shares a ts with one of the
                    // limitNum oldest rows is removed too. Example: limitNum 2 and ts values 10,
                    // 10, 10, 20 give a subquery of 10, 10, and all three rows with ts 10 are
                    // deleted.
                    db.execSQL("delete from se_record_log where ts in (select ts from se_record_log order by ts asc limit ?)", new Object[]{limitNum});
                }
            }
        } catch (Exception e) {
            Global.getInstance().getLogger().logError(TAG, "find record log nums and delete failed", e);
        } finally {
            if (Objects.isNotNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * 查询符合多个state的按importanceLevel、ts正序排列的日志列表
     */
    public synchronized List<EventInfo> findAllRecordLogOrderByTms(int limitNum, String eventId) {
        EventInfo eventInfo = null;
        List<EventInfo> eventInfos = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Selects states 0 and 3, without 4 unlike the event-table overload. It skips rows
            // whose eventId equals the argument or is NULL and orders by lowest importanceLevel,
            // then oldest ts, up to limitNum. A null eventId fails at bind time and yields an
            // empty list.
            String[] selectionArgs = new String[]{String.valueOf(0),
                    String.valueOf(3),
                    eventId,
                    String.valueOf(limitNum)};
            cursor = seDbHelper.getReadableDatabase().rawQuery("select * from se_record_log where state in (?,?) and eventId != ? order by importanceLevel asc, ts asc limit ?", selectionArgs);
            while (cursor.moveToNext()) {
                eventInfo = new EventInfo();
                eventInfo.eventData = cursor.getString(cursor.getColumnIndexOrThrow("eventData"));
                eventInfo.eventId = cursor.getString(cursor.getColumnIndexOrThrow("eventId"));
                TrackEventUtil.setId(eventInfo);
                eventInfo.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
                eventInfo.tms = cursor.getLong(cursor.getColumnIndexOrThrow("tms"));
                eventInfo.ts = cursor.getLong(cursor.getColumnIndexOrThrow("ts"));
                eventInfo.trackEventName = cursor.getString(cursor.getColumnIndexOrThrow("trackEventName"));
                eventInfo.importanceLevel = cursor.getInt(cursor.getColumnIndexOrThrow("importanceLevel"));
                eventInfos.add(eventInfo);
            }
        } catch (Exception e) {
            // A failure partway returns the rows decoded before it.
            Global.getInstance().getLogger().logError(TAG, "find record log data by state failed", e);
        } finally {
            if (Objects.isNotNull(cursor)) {
                cursor.close();
            }
        }
        return eventInfos;
    }

    /**
     * 查询符合state的按importanceLevel、ts正序排列的日志列表
     */
    public synchronized List<EventInfo> findAllRecordLogOrderByTms(int limitNum) {
        EventInfo eventInfo = null;
        List<EventInfo> eventInfos = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Returns only state 3 log rows, with the same order and limit, no eventId exclusion
            // and no setId call.
            String[] selectionArgs = new String[]{
                    String.valueOf(3),
                    String.valueOf(limitNum)
            };
            cursor = seDbHelper.getReadableDatabase().rawQuery("select * from se_record_log where state = ? order by importanceLevel asc, ts asc limit ?", selectionArgs);
            while (cursor.moveToNext()) {
                eventInfo = new EventInfo();
                eventInfo.eventData = cursor.getString(cursor.getColumnIndexOrThrow("eventData"));
                eventInfo.eventId = cursor.getString(cursor.getColumnIndexOrThrow("eventId"));
                eventInfo.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
                eventInfo.tms = cursor.getLong(cursor.getColumnIndexOrThrow("tms"));
                eventInfo.ts = cursor.getLong(cursor.getColumnIndexOrThrow("ts"));
                eventInfo.trackEventName = cursor.getString(cursor.getColumnIndexOrThrow("trackEventName"));
                eventInfo.importanceLevel = cursor.getInt(cursor.getColumnIndexOrThrow("importanceLevel"));
                eventInfos.add(eventInfo);
            }
        } catch (Exception e) {
            Global.getInstance().getLogger().logError(TAG, "find record log data by state failed", e);
        } finally {
            if (Objects.isNotNull(cursor)) {
                cursor.close();
            }
        }
        return eventInfos;
    }

    /**
     * 删除 eventId 查询到的所有日志
     *
     * @param list 待删除列表
     */
    public synchronized void removeAllRecordLog(List<EventInfo> list) {
        try {
            SQLiteDatabase db = seDbHelper.getWritableDatabase();
            // Uses the same spliced in (...) list as removeAll(List), so all log rows that share
            // an eventId with the list are removed; an empty argument string skips the delete.
            String queryArgs = DataUtil.getRawQueryArgs(list);
            if (Objects.isNotEmpty(queryArgs)) {
                String deleteRawQuerySql = "delete from se_record_log where eventId in (" + queryArgs + ")";
                db.execSQL(deleteRawQuerySql);
            }
        } catch (Exception e) {
            Global.getInstance().getLogger().logError(TAG, "remove  record log from db failed", e);
        }
    }

    /**
     * 把一批日志更新为相同状态
     *
     * @param needReportEvents 本次上报事件集合
     * @param state            需要更新的状态
     */
    public synchronized void updateAllRecordLog(List<EventInfo> needReportEvents, int state) {
        try {
            SQLiteDatabase db = seDbHelper.getWritableDatabase();
            // Works like updateAll(List, int). The in-memory states change only when no exception
            // was thrown, and they change even when the argument string was empty and no row was
            // updated.
            String queryArgs = DataUtil.getRawQueryArgs(needReportEvents);
            if (Objects.isNotEmpty(queryArgs)) {
                String updateRawQuerySql = "update se_record_log set state = ? where eventId in (" + queryArgs + ")";
                db.execSQL(updateRawQuerySql, new Object[]{state});
            }
            for (EventInfo eventInfo : needReportEvents) {
                eventInfo.state = state;
            }
        } catch (Exception e) {
            Global.getInstance().getLogger().logError(TAG, "update  record log db failed", e);
        }
    }
}
