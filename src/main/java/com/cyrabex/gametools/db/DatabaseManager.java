package com.cyrabex.gametools.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.cyrabex.gametools.models.DataListVO;
import com.cyrabex.gametools.utils.TimeUtil;
import com.cyrabex.gametools.vo.PeopleListItem;

import io.github.ponnamkarthik.richlinkpreview.MetaData;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseManager {

    private static SQLiteOpenHelper mDatabaseHelper;
    private static DatabaseManager instance;

    static public synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager();
            mDatabaseHelper = helper;
        }
    }

    static public synchronized DatabaseManager getInstance() {
        return instance;
    }


    private AtomicInteger mOpenCounter = new AtomicInteger();
    private SQLiteDatabase mDatabase;

    public synchronized SQLiteDatabase openDatabase() {
        if (mOpenCounter.incrementAndGet() == 1) {
            // 처음 open했을때 db객체를 얻는다.
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        if (mOpenCounter.decrementAndGet() == 0) {
            // 마지막으로 close될때 db객체를 닫는다.
            mDatabase.close();
        }
    }

    private String convertTEXT(String s) {
        String text = "";
        if (s != null && !"".equals(s))
            text = s.replaceAll("'", "");
        return text;
    }

    public synchronized void updateLink(DataListVO vo, MetaData linkdata)
    {
        SQLiteDatabase db = openDatabase();
        db.beginTransaction();

        JSONObject jsonResult = new JSONObject();
        try {
            jsonResult.accumulate("title",convertTEXT(linkdata.getTitle()));
            jsonResult.accumulate("description",convertTEXT(linkdata.getDescription()));
            jsonResult.accumulate("url",linkdata.getUrl());
            jsonResult.accumulate("imageurl",linkdata.getImageurl());
            jsonResult.accumulate("mediatype",linkdata.getMediatype());
            jsonResult.accumulate("sitename",convertTEXT(linkdata.getSitename()));
            jsonResult.accumulate("favicon",convertTEXT(linkdata.getFavicon()));

            String jsonstr = jsonResult.toString();

            try {
                db.execSQL("UPDATE MINI_MSG SET content='링크LINK', imgpath=? " +
                        "WHERE title=? AND date=" + vo.getLongtime(),
                        new Object[]{jsonstr, String.valueOf(vo.getTitle())});
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public synchronized long insert(String title, String contents, String time, boolean incomming,
                                    String packagename, String appname, String imgPath, long date, String groupname,
                                    int unreadCount, String link, boolean isgroupread) {
        //로컬 가장 오래된 테이터 삭제
        int count = getCount();
        if (count >= 4000) {
            deleteLimitedData();
        }

        //그룹테이블에 저장되어 있는지 여부 체크한다.
        long _id = 0;
        Cursor cursor = openDatabase().rawQuery("SELECT _id, unread FROM MINI_MSG_GROUP WHERE groupname=? AND packagename=?",
                new String[]{String.valueOf(groupname), String.valueOf(packagename)});
        if (cursor != null) {
            if (cursor.getCount() <= 0) {
                //저장
                SQLiteDatabase db = openDatabase();
                db.beginTransaction();
                try {
                    ContentValues row = new ContentValues();
                    row.put("groupname", groupname);
                    row.put("packagename", packagename);
                    row.put("groupcontent", contents);
                    row.put("date", date);
                    row.put("title", title);
                    if (!isgroupread) {
                        row.put("unread", 1);
                    } else {
                        row.put("unread", 0);
                    }

                    _id = db.insert("MINI_MSG_GROUP", null, row);
                    db.setTransactionSuccessful();
                } catch (SQLException e) {

                } finally {
                    db.endTransaction();
                }

            } else {
                cursor.moveToFirst();
                _id = cursor.getInt(0);
                int existedUnread = cursor.getInt(1);
                //업데이트
                if (_id > 0) {
                    SQLiteDatabase db = openDatabase();
                    db.beginTransaction();

                    try {
                        ContentValues row = new ContentValues();
                        row.put("groupname", groupname);
                        row.put("packagename", packagename);
                        row.put("groupcontent", contents);
                        row.put("date", date);
                        row.put("title", title);
                        if (!title.equals("me")) {
                            row.put("unread", existedUnread + 1);
                        } else {
                            row.put("unread", existedUnread);
                        }

                        db.update("MINI_MSG_GROUP", row, "_id=?", new String[]{"" + _id});

                        db.setTransactionSuccessful();
                    } catch (SQLException e) {

                    } finally {
                        db.endTransaction();
                    }
                }
            }

        }
        if (cursor != null)
            cursor.close();


        SQLiteDatabase db = openDatabase();
        db.beginTransaction();
        try {
            if (_id > 0) {
                db.execSQL("INSERT INTO MINI_MSG VALUES(null, ?, ?, ?, ?, ?, ?, ?, ?, ?, " + unreadCount + ", ?);",
                        new Object[]{String.valueOf(title), String.valueOf(contents), String.valueOf(time),
                                String.valueOf(incomming), String.valueOf(packagename), String.valueOf(appname),
                                String.valueOf(imgPath), String.valueOf(date), String.valueOf(_id), String.valueOf(link)});
            }

            db.setTransactionSuccessful(); // Commit
        } catch (SQLException e) {

        } finally {
            db.endTransaction();
        }
        return _id;
    }

    /**
     * 안읽은 총 메세지 카운트
     */
    public synchronized int getUnreadCount() {
        int return_value = 0;
        SQLiteDatabase db = openDatabase();

        Cursor c = db.rawQuery("SELECT SUM(unread) from MINI_MSG_GROUP", null);

        if (c.moveToFirst()) {
            return_value = c.getInt(0);
            if (return_value > 2000) {
                return_value = 2000;
            }
        } else {
            return_value = 0;
        }

        if (c != null)
            c.close();

        return return_value;
    }

    /**
     * 로컬저장 데이터 총 갯수
     */
    public synchronized int getCount() {
        int return_value = 0;
        SQLiteDatabase db = openDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(date) FROM MINI_MSG", null);
        if (c.moveToFirst()) {
            return_value = c.getInt(0);
        } else {
            return_value = 0;
        }

        if (c != null)
            c.close();

        return return_value;
    }

    public synchronized ArrayList<PeopleListItem> getGroupPeople(Context context, int groupid, String packageName) {
        ArrayList<PeopleListItem> return_list = null;
        if (groupid > 0) {
            Cursor cursor = openDatabase().rawQuery("select title, MAX(date) as date, count(title) as count from MINI_MSG AA where groupid=" + groupid
                    + " and incomming=1 group by title order by date desc", null);

            return_list = new ArrayList<PeopleListItem>();
            if (cursor.moveToFirst()) {
                do {
                    String title = cursor.getString(0);
                    long date = cursor.getLong(1);
                    PeopleListItem peopleListItem = new PeopleListItem();
                    peopleListItem.setName(title);
                    peopleListItem.setDate(TimeUtil.calculateTime(date));
                    peopleListItem.setCount(cursor.getString(2));
                    peopleListItem.setImg_id(title + packageName);
                    return_list.add(peopleListItem);
                } while (cursor.moveToNext());

                if (cursor != null)
                    cursor.close();

            }

        }
        return return_list;
    }

    public synchronized int getGroupPeopleCount(int groupid) {
        if (groupid > 0) {
            Cursor cursor = openDatabase().rawQuery("SELECT COUNT(DISTINCT title) FROM MINI_MSG where groupid=" + groupid + " AND incomming=1", null);

            if (cursor.moveToFirst()) {
                int return_value = cursor.getInt(0);
                if (cursor != null)
                    cursor.close();
                return return_value;
            } else {
                return 0;
            }
        }
        return 0;
    }

    public synchronized void deleteLimitedData() {
        SQLiteDatabase db = openDatabase();
        db.beginTransaction();

        try {
            //limit 갯수 체크
            Cursor cursor = db.rawQuery("SELECT date FROM MINI_MSG", null);

            db.execSQL("DELETE FROM MINI_MSG WHERE date IN (SELECT date FROM MINI_MSG ORDER BY date DESC LIMIT 2000, " + cursor.getCount() + ")");
            db.setTransactionSuccessful();

            cursor.close();
        } catch (SQLException e) {

        } finally {
            db.endTransaction();
        }
    }

    public synchronized void delete(long date) {
        SQLiteDatabase db = openDatabase();
        db.beginTransaction();

        try {
            db.execSQL("DELETE FROM MINI_MSG WHERE date = " + date);
            db.setTransactionSuccessful();
        } catch (SQLException e) {

        } finally {
            db.endTransaction();
        }
    }

    public synchronized void deleteGroup(int groupid) {
        SQLiteDatabase db = openDatabase();
        db.beginTransaction();

        try {
            db.execSQL("DELETE FROM MINI_MSG WHERE groupid=" + groupid);
            db.execSQL("DELETE FROM MINI_MSG_GROUP WHERE _id=" + groupid);
            db.setTransactionSuccessful();
        } catch (SQLException e) {

        } finally {
            db.endTransaction();
        }
    }

    public synchronized void deleteGroupItem(int groupid, long date) {
        SQLiteDatabase db = openDatabase();
        db.beginTransaction();


        try {
            db.execSQL("DELETE FROM MINI_MSG WHERE groupid=" + groupid + " AND date=" + date);
            db.setTransactionSuccessful();
        } catch (SQLException e) {

        } finally {
            db.endTransaction();
        }
    }

    //데이터 삭제
    public synchronized void deleteAll(Context context) {
        SQLiteDatabase db = openDatabase();
        db.beginTransaction();

        try {
            Cursor cursor = db.rawQuery("SELECT groupname FROM MINI_MSG_GROUP", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    //설정 값 지우기
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();
                    do {
                        String groupname = cursor.getString(0);
                        editor.putBoolean(groupname, false);
                    } while (cursor.moveToNext());
                    editor.commit();
                    cursor.close();
                }
            }

            db.execSQL("DELETE FROM MINI_MSG");
            db.execSQL("DELETE FROM MINI_MSG_IMAGE");
            db.execSQL("DELETE FROM MINI_MSG_GROUP");
            db.setTransactionSuccessful();
        } catch (SQLException e) {

        } finally {
            db.endTransaction();
        }
    }


    public synchronized Cursor getLatestData() {
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;

        db.beginTransaction();

        try {
            cursor = db.rawQuery("SELECT * FROM MINI_MSG WHERE incomming=1 ORDER BY date DESC LIMIT 1", null);
            db.setTransactionSuccessful();
        } catch (SQLException e) {

        } finally {
            db.endTransaction();
        }

        return cursor;
    }

    public synchronized Cursor getLimitData() {
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;

        db.beginTransaction();

        try {
            cursor = db.rawQuery("SELECT * FROM MINI_MSG WHERE incomming=1 ORDER BY date DESC LIMIT 20", null);
            db.setTransactionSuccessful();
        } catch (SQLException e) {

        } finally {
            db.endTransaction();
        }

        return cursor;
    }

    public synchronized String getGroupName(int groupid) {
        SQLiteDatabase db = openDatabase();

        db.beginTransaction();
        Cursor cursor = null;
        String return_value = "";
        try {
            cursor = db.rawQuery("SELECT groupname FROM MINI_MSG_GROUP WHERE _id=" + groupid, null);
            db.setTransactionSuccessful();

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return_value = cursor.getString(0);
                }
            }

        } catch (SQLException e) {

        } finally {
            db.endTransaction();
        }
        if (cursor != null)
            cursor.close();

        return return_value;
    }

    public synchronized boolean setGroupRead(int groupid) {
        SQLiteDatabase db = openDatabase();
        int count = 0;
        db.beginTransaction();

        try {
            ContentValues row = new ContentValues();
            row.put("unread", 0);
            count = db.update("MINI_MSG_GROUP", row, "_id=?", new String[]{"" + groupid});
            db.setTransactionSuccessful();
        } catch (SQLException e) {

            return false;
        } finally {
            db.endTransaction();
        }

        return (count > 0) ? true : false;
    }

    public synchronized Cursor getGroupAllData(int page) {

        SQLiteDatabase db = openDatabase();

        int i = page;
        int j = page;
        if (page == 0) {
            i = 0;
            j = page + 15;
        }

        db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM MINI_MSG_GROUP ORDER BY date DESC LIMIT " + j + " OFFSET " + i, null);
            db.setTransactionSuccessful();
        } catch (SQLException e) {

        } finally {
            db.endTransaction();
        }
        return cursor;
    }

    public synchronized Cursor getGroupAllData() {

        SQLiteDatabase db = openDatabase();

        db.beginTransaction();

        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT * FROM MINI_MSG_GROUP ORDER BY date DESC", null);
            db.setTransactionSuccessful();
        } catch (SQLException e) {

        } finally {
            db.endTransaction();
        }
        return cursor;
    }

    public synchronized String getGroupFirstData(int groupid) {
        String title = "";
        String content = "";
        SQLiteDatabase db = openDatabase();
        db.beginTransaction();
        try {
            Cursor cursor = db.rawQuery("SELECT title, content FROM MINI_MSG WHERE groupid = " + groupid + " ORDER BY date DESC LIMIT 1", null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    title = cursor.getString(0);
                    content = cursor.getString(1);
                    cursor.close();
                }
            }

            db.setTransactionSuccessful();
        } catch (SQLException e) {

        } finally {
            db.endTransaction();
        }
        return title + "/" + content;
    }

    public synchronized ArrayList<MetaData> getGroupLinkList(int groupid) {
        ArrayList<MetaData> list = new ArrayList<MetaData>();
        SQLiteDatabase db = openDatabase();
        db.beginTransaction();
        try {
            Cursor cursor = db.rawQuery("SELECT imgpath FROM MINI_MSG WHERE imgpath != '' AND groupid = " + groupid, null);

            db.setTransactionSuccessful();
            if (cursor.moveToFirst()) {
                do {
                    String jsondata = cursor.getString(0);
                    MetaData metaData = new MetaData();
                    try {

                        JSONObject jsonResult = new JSONObject(jsondata);
                        metaData.setTitle(jsonResult.getString("title"));
                        metaData.setUrl(jsonResult.getString("url"));
                        metaData.setDescription(jsonResult.getString("description"));
                        metaData.setFavicon(jsonResult.getString("favicon"));
                        metaData.setImageurl(jsonResult.getString("imageurl"));
                        metaData.setMediatype(jsonResult.getString("mediatype"));
                        metaData.setSitename(jsonResult.getString("sitename"));

                        list.add(metaData);

                    } catch (JSONException e) {

                    }

                } while (cursor.moveToNext());

                if (cursor != null)
                    cursor.close();

            }
        } catch (SQLException e) {

        } finally {
            db.endTransaction();
        }

        return list;
    }

    public synchronized Cursor getGroupListData(int page, int groupid) {
        int j = 100;
        int i = 0;
        int size;
        if (page <= 0) {
            size = 0;
        } else {
            size = (int) Math.pow(2, page - 1);
            size *= 100;
        }

        // size 0 means the first page: limit 100, offset 0
        if (size != 0) {
            i = size;
            j = size;
        }

        SQLiteDatabase db = openDatabase();
        db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT title, content, time, packagename, date, groupid, incomming,imgpath FROM MINI_MSG WHERE groupid = " + groupid + " ORDER BY date DESC LIMIT " + j + " OFFSET " + i, null);
            db.setTransactionSuccessful();
        } catch (SQLException e) {

        } finally {
            db.endTransaction();
        }
        return cursor;
    }


    public synchronized Cursor getImageCursor(String imgid) {
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT icon, appicon FROM MINI_MSG_IMAGE WHERE img_id=?", new String[]{String.valueOf(imgid)});
        } catch (SQLException e) {

        }
        return cursor;
    }

    public synchronized String getImageString(String imgid) {
        SQLiteDatabase db = openDatabase();
        db.beginTransaction();
        String return_value = "";
        try {
            Cursor cursor = db.rawQuery("SELECT icon, appicon FROM MINI_MSG_IMAGE WHERE img_id=?", new String[]{String.valueOf(imgid)});
            db.setTransactionSuccessful();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return_value = cursor.getString(0);
                    cursor.close();
                }
            }

        } catch (SQLException e) {

        } finally {
            db.endTransaction();
        }
        return return_value;
    }

    public synchronized String getImageIcon(String imgid) {
        SQLiteDatabase db = openDatabase();
        db.beginTransaction();
        String return_value = "";
        try {
            Cursor cursor = db.rawQuery("SELECT icon FROM MINI_MSG_IMAGE WHERE img_id=?", new String[]{String.valueOf(imgid)});
            db.setTransactionSuccessful();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return_value = cursor.getString(0);
                    cursor.close();
                }
            }

        } catch (SQLException e) {

        } finally {
            db.endTransaction();
        }
        return return_value;
    }

    public synchronized String getImageAppIcon(String imgid) {
        SQLiteDatabase db = openDatabase();
        db.beginTransaction();
        String return_value = null;
        try {
            Cursor cursor = db.rawQuery("SELECT appicon FROM MINI_MSG_IMAGE WHERE img_id=?", new String[]{String.valueOf(imgid)});
            db.setTransactionSuccessful();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return_value = cursor.getString(0);
                }
                cursor.close();
            }

        } catch (SQLException | IllegalStateException e) {
            return null;
        } finally {
            db.endTransaction();
        }
        return return_value;
    }

    public synchronized boolean readAll() {
        SQLiteDatabase db = openDatabase();
        db.beginTransaction();
        boolean result = false;
        try {

            db.execSQL("UPDATE MINI_MSG_GROUP SET unread=0");

            db.setTransactionSuccessful();
            result = true;
        } catch (SQLException e) {

        } finally {
            db.endTransaction();
        }

        return result;
    }

    public synchronized void insertImageData(String img_id, Drawable icon, Drawable appicon, boolean check) {
        int count = 0;

        Cursor cursor1 = openDatabase().rawQuery("SELECT icon FROM MINI_MSG_IMAGE WHERE img_id=?", new String[]{String.valueOf(img_id)});
        count = cursor1.getCount();
        cursor1.close();

        if (count <= 0) {
            SQLiteDatabase db = openDatabase();
            db.beginTransaction();
            try {
                db.execSQL("INSERT INTO MINI_MSG_IMAGE VALUES(null, ?, ?, ?);",
                        new Object[]{String.valueOf(img_id), ConvertDtoS(icon), ConvertDtoS(appicon)});
                db.setTransactionSuccessful(); // Commit
            } catch (SQLException e) {

            } finally {
                db.endTransaction();
            }
        } else {
            if (check) {
                SQLiteDatabase db = openDatabase();
                db.beginTransaction();
                try {
                    db.execSQL("UPDATE MINI_MSG_IMAGE SET icon = ?, appicon = ? WHERE img_id=?",
                            new Object[]{ConvertDtoS(icon), ConvertDtoS(appicon), String.valueOf(img_id)});

                    db.setTransactionSuccessful(); // Commit
                } catch (SQLException e) {

                } finally {
                    db.endTransaction();
                }

            }

        }
    }

    public synchronized Cursor getGroupImageData(int groupid) {
        SQLiteDatabase db = openDatabase();
        db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT imgpath FROM MINI_MSG where (content='사진' OR content='사진을 보냈습니다.') AND groupid=" + groupid + " AND imgpath != '' ORDER BY date DESC", null);
            db.setTransactionSuccessful();
        } catch (SQLException e) {

        } finally {
            db.endTransaction();
        }

        return cursor;
    }

    private String ConvertDtoS(Drawable d) {
        String result = "";
        try {
            Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] vinary = baos.toByteArray();
            return Base64.encodeToString(vinary, Base64.DEFAULT);
        } catch (Exception e) {

        }
        return result;
    }

}
