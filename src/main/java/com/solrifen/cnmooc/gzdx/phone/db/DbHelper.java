/*
 * Owns the app's SQLite file and defines the table and column name strings that other code uses to
 * build queries. The constructor runs createTable, whose getWritableDatabase call first lets
 * SQLiteOpenHelper run onUpgrade when the stored version is older than DATABASE_VERSION. onUpgrade
 * drops all seven tables, and createTable then recreates any missing ones inside a single
 * transaction. onCreate does nothing, so table creation rests entirely on the constructor.
 * getInstance keeps one shared helper in a static field.
 */
package com.solrifen.cnmooc.gzdx.phone.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solrifen.cnmooc.gzdx.phone.util.LogUtil;

public class DbHelper extends SQLiteOpenHelper
{
    private static final String TAG = "DbHelper";
    /**
     * 数据库名称
     */
    private static final String DATABASE_NAME = "zhituphone.db";

    /**
     * 数据库版本号,更新版本号替换原数据库，并且会删除原来数据
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * 表名
     */
    public static final String Table_My_Course = "my_course";
    public static final String Table_Chapter = "chapter";
    public static final String Table_Section = "section";
    public static final String Table_Lecture = "lecture";
    public static final String Table_Search = "Search";
    public static final String Table_Log = "Log";
    public static final String Table_Subtitle = "Subtitle";
    /**
     * 字段
     */
    public static final String User_Id = "user_id";
    public static final String Course_Id = "course_id";
    public static final String Course_Name = "course_name";
    public static final String Course_SessionId = "course_session_id";
    public static final String Course_SessionName = "course_session_name";
    public static final String Course_CoverUrl = "course_coverurl";
    public static final String Course_VideoUrl = "course_videoUrl";
    public static final String Course_TeacherName = "course_tname";
    public static final String Course_TeacherHeadUrl = "course_theadurl";
    public static final String Course_School_Name = "course_school_name";
    public static final String Course_StartDate = "course_start_date";
    public static final String Course_LeftTime = "course_left_time";
    public static final String Course_End_Date = "course_end_date";
    public static final String Course_Elapsed_Week = "course_elapsed_week";
    public static final String Course_Total_Week = "course_total_week";
    public static final String Course_CourseProgress = "course_sprogress";
    public static final String Course_Last_LectureId = "last_lecture_id";
    public static final String Course_Last_Position = "last_position";
    public static final String Course_Status = "course_status";
    public static final String Course_Page = "course_page";

    public static final String Chapter_ID = "chapter_id";
    public static final String Chapter_NO = "chapter_no";
    public static final String Chapter_Name = "chapter_name";
    public static final String Chapter_Size = "chapter_size";
    public static final String Chapter_Score = "chapter_score";
    public static final String Chapter_Order = "chapter_order";

    public static final String Section_ID = "section_id";
    public static final String Section_NO = "section_no";
    public static final String Section_Name = "section_name";
    public static final String Section_Size = "section_size";
    public static final String Section_Score = "section_score";
    public static final String Section_Order = "section_order";

    public static final String CourseId = "courseid";
    /**
     * itemid is a different column name from Lecture_Item_Id's item_id: the Subtitle and Log
     * tables use itemid, and the lecture table uses item_id.
     */
    public static final String ItemId = "itemid";
    public static final String Label = "label";
    public static final String Path = "path";
    /**
     * Sub_url and Lecture_Url share the value url, but one is used only in Subtitle and the other
     * only in lecture, so the two columns never meet in one table.
     */
    public static final String Sub_url = "url";
    public static final String Path_Tag = "path_tag";

    public static final String Lecture_Item_Id = "item_id";
    public static final String Lecture_Order = "lecture_order";
    public static final String Lecture_Item_Name = "item_name";
    public static final String Lecture_Item_Type = "item_type";
    public static final String Lecture_Down_Status = "down_tatus";
    public static final String Lecture_Is_Over = "is_over";
    public static final String Lecture_Start = "start";
    public static final String Lecture_End = "end";
    public static final String Lecture_File_Path = "file_path";
    public static final String Lecture_Cache_Down_Status = "cache_down_status";
    public static final String Lecture_Cache_Start = "cache_start";
    public static final String Lecture_Cache_End = "cache_end";
    public static final String Lecture_Cache_File_Path = "cache_file_path";
    public static final String Lecture_Url = "url";
    public static final String Lecture_Meta = "meta";
    public static final String Lecture_LastPos = "lastPos";
    public static final String Lecture_MaxPos = "maxPos";
    public static final String Lecture_Is_Update = "is_update";
    public static final String Lecture_Status = "status";

    /***
     * 日志字段
     */
    public static final String Ds = "ds";
    public static final String Dc = "dc";
    public static final String Os = "os";
    public static final String Ov = "ov";
    /**
     * The column is named inn, not in; IN is an SQL keyword and would need quoting as a bare
     * column name.
     */
    public static final String In = "inn";
    public static final String Si = "si";
    public static final String Vs = "vs";
    public static final String It = "it";
    public static final String Sp = "sp";
    public static final String At = "att";
    public static final String Ad = "ad";
    public static final String IsUpdate = "isupdate";
    /**
     * 搜索记录字段
     */
    public static final String record = "record";

    /**
     * Holds the shared helper; it is a separate variable from the SQLiteDatabase parameters and
     * locals also named db below.
     */
    private static DbHelper db = null;

    /**
     * The first call builds the helper and later calls return that same one, so a context passed
     * on a later call is ignored. Because construction opens the database and creates tables, the
     * first call does disk work.
     */
    public static DbHelper getInstance(Context context)
    {
        if (db == null)
        {
            db = new DbHelper(context);
        }
        return db;

    }

    /**
     * Each construction, whether through getInstance or directly, runs createTable again; IF NOT
     * EXISTS leaves existing tables and their rows as they are.
     */
    public DbHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Must follow super, because createTable opens the file using the name and version handed
        // to the superclass.
        createTable();
    }

    /**
     * Left empty: on a brand-new file SQLiteOpenHelper calls this from getWritableDatabase, and
     * createTable makes the tables immediately afterward.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {

    }

    /**
     * oldVersion and newVersion are not read, so any raise of DATABASE_VERSION drops all seven
     * tables. Nothing is created here; createTable runs right after getWritableDatabase returns
     * and recreates them empty. Example: a file at version 2 opened with version 3 ends up with
     * empty course, lecture, log, search and subtitle tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS " + Table_My_Course);
        db.execSQL("DROP TABLE IF EXISTS " + Table_Chapter);
        db.execSQL("DROP TABLE IF EXISTS " + Table_Section);
        db.execSQL("DROP TABLE IF EXISTS " + Table_Lecture);
        db.execSQL("DROP TABLE IF EXISTS " + Table_Search);
        db.execSQL("DROP TABLE IF EXISTS " + Table_Log);
        db.execSQL("DROP TABLE IF EXISTS " + Table_Subtitle);
    }

    /**
     * 创建表
     *
     */
    private void createTable()
    {
        // onCreate or onUpgrade run inside this call, so any drops are finished before the first
        // CREATE below.
        SQLiteDatabase db = this.getWritableDatabase();
        // All CREATEs share one transaction. If any of them throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back every table made in this call.
        db.beginTransaction();
        try
        {
            // Long is not an SQLite type keyword. Under SQLite's affinity rules, a declared type
            // containing none of INT, CHAR, CLOB, TEXT, BLOB, REAL, FLOA or DOUB gets NUMERIC
            // affinity, which still stores whole numbers as integers.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Table_My_Course + "(" + User_Id + " Long," + Course_Id
                    + " Text," + Course_Name + " Text," + Course_SessionId + " Text," + Course_SessionName + " Text,"
                    + Course_CoverUrl + " Text," + Course_VideoUrl + " Text," + Course_TeacherName + " Text,"
                    + Course_TeacherHeadUrl + " Text," + Course_School_Name + " Text," + Course_StartDate + " Text,"
                    + Course_LeftTime + " Text," + Course_End_Date + " Text," + Course_Elapsed_Week + " Text,"
                    + Course_Total_Week + " Text," + Course_CourseProgress + " Integer," + Course_Last_LectureId
                    + " text," + Course_Last_Position + " Text," + Course_Status + " Integer," + Course_Page
                    + " Integer" + ")");

            // The chapter, section and subtitle rows have no key or foreign-key constraints; they
            // are tied to a course only by the user_id, course_id and course_session_id values
            // that code writes into them.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Table_Chapter + "(" + User_Id + " Long," + Course_Id + " Text,"
                    + Course_SessionId + " Text," + Chapter_ID + " Text," + Chapter_NO + " Text," + Chapter_Order
                    + " Text," + Chapter_Name + " Text," + Chapter_Size + " Integer," + Chapter_Score + " Integer"
                    + ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + Table_Section + "(" + Section_ID + " Text," + User_Id + " Long,"
                    + Course_Id + " Text," + Course_SessionId + " Text," + Chapter_ID + " Text," + Section_NO + " Text,"
                    + Section_Order + " Text," + Section_Name + " Text," + Section_Size + " Integer," + Section_Score
                    + " Integer" + ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + Table_Subtitle + "(" + User_Id + " Long,"
                    + Course_Id + " Text,"
                    + Course_SessionId + " Text,"
                    + Chapter_ID + " Text,"
                    + Section_ID + " Text,"
                    + ItemId + " text,"
                    + Label + " text,"
                    + Path + " text,"
                    + Sub_url + " text,"
                    + Path_Tag + " text"
                    + ")");
            // The single record column has no UNIQUE constraint, so saving the same search text
            // twice leaves two rows.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Table_Search + "(" + record + " Text" + ")");
            // start and end are declared Integer; SQLite integers hold up to 64 bits, so Lecture's
            // long values fit.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Table_Lecture + "(" + User_Id + " Long," + Course_Id + " Text,"
                    + Course_SessionId + " Text," + Chapter_ID + " Text," + Section_ID + " Text," + Lecture_Item_Id
                    + " Text," + Lecture_Order + " Text," + Lecture_Item_Name + " Text," + Lecture_Item_Type + " Integer,"
                    + Lecture_Meta + " Integer," + Lecture_LastPos + " Integer," + Lecture_MaxPos + " Integer,"
                    + Lecture_Is_Update + " Integer," + Lecture_Status + " Integer," + Lecture_Down_Status + " Integer,"
                    + Lecture_Is_Over + " Integer," + Lecture_Start + " Integer," + Lecture_End + " Integer,"
                    + Lecture_File_Path + " Text," + Lecture_Cache_Down_Status + " Integer," + Lecture_Cache_Start
                    + " Integer," + Lecture_Cache_End + " Integer," + Lecture_Cache_File_Path + " Text,"
                    + Lecture_Url + " Text" + ")");
            // user_id is declared Text here, while the other tables declare it Long; every column
            // of this table is Text.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Table_Log + "(" + ItemId + " Text," + User_Id + " Text," + Course_SessionId + " Text," + Ds + " Text," + Dc + " Text,"
                    + Os + " Text," + Ov + " Text," + In + " Text," + Si + " Text," + Vs + " Text," + It + " Text,"
                    + Sp + " Text," + At + " Text," + Ad + " Text," + IsUpdate + " Text" + ")");
            db.setTransactionSuccessful();
        } catch (Exception e)
        {
            e.printStackTrace();
            LogUtil.i(TAG, "create setting table fail");
        } finally
        {
            // endTransaction commits or rolls back. close then releases this connection, and a
            // later getWritableDatabase or getReadableDatabase call on the helper opens a new one.
            db.endTransaction();
            db.close();
        }
    }
}
