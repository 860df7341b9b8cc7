// Stand-in for LitePal's DataSupport (the library is served by no registry reached here): one
// SQLite table per model class named in assets/litepal.xml, a column per field of the model.
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import org.litepal.LitePalApplication;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSupport {
    private long rowId;

    private static Context helperContext;
    private static SQLiteOpenHelper helper;

    public synchronized boolean save() {
        ContentValues values = new ContentValues();
        try {
            for (Field f : fields(getClass())) {
                Object v = f.get(this);
                if (v == null) values.putNull(f.getName());
                else if (v instanceof Boolean) values.put(f.getName(), (Boolean) v ? 1 : 0);
                else if (v instanceof Float || v instanceof Double) values.put(f.getName(), ((Number) v).doubleValue());
                else if (v instanceof Number) values.put(f.getName(), ((Number) v).longValue());
                else values.put(f.getName(), v.toString());
            }
        } catch (IllegalAccessException e) {
            return false;
        }
        SQLiteDatabase db = db();
        String table = getClass().getSimpleName();
        if (rowId > 0) {
            db.update(table, values, "id = ?", new String[]{String.valueOf(rowId)});
            return true;
        }
        rowId = db.insert(table, null, values);
        return rowId > 0;
    }

    /**
     * This stub takes only the class and returns every row, whereas LitePal's findAll also accepts
     * optional ids to limit the result to those records.
     */
    public static <T> List<T> findAll(Class<T> modelClass) {
        return find(modelClass, null, null);
    }

    public static Query where(String... conditions) {
        return new Query(conditions);
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return db().delete(modelClass.getSimpleName(), conditions.length > 0 ? conditions[0] : null, args(conditions));
    }

    public static class Query {
        private final String[] conditions;

        Query(String[] conditions) {
            this.conditions = conditions;
        }

        public <T> List<T> find(Class<T> modelClass) {
            return DataSupport.find(modelClass, conditions.length > 0 ? conditions[0] : null, args(conditions));
        }
    }

    private static <T> List<T> find(Class<T> modelClass, String selection, String[] args) {
        List<T> list = new ArrayList<>();
        Cursor c = db().query(modelClass.getSimpleName(), null, selection, args, null, null, "id");
        try {
            while (c.moveToNext()) {
                T item = modelClass.newInstance();
                ((DataSupport) item).rowId = c.getLong(c.getColumnIndex("id"));
                for (Field f : fields(modelClass)) {
                    int i = c.getColumnIndex(f.getName());
                    Class<?> t = f.getType();
                    if (c.isNull(i)) continue;
                    if (t == int.class) f.setInt(item, c.getInt(i));
                    else if (t == long.class) f.setLong(item, c.getLong(i));
                    else if (t == boolean.class) f.setBoolean(item, c.getInt(i) != 0);
                    else if (t == float.class) f.setFloat(item, c.getFloat(i));
                    else if (t == double.class) f.setDouble(item, c.getDouble(i));
                    else f.set(item, c.getString(i));
                }
                list.add(item);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            c.close();
        }
        return list;
    }

    private static String[] args(String[] conditions) {
        return conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
    }

    private static List<Field> fields(Class<?> modelClass) {
        List<Field> list = new ArrayList<>();
        for (Class<?> k = modelClass; k != DataSupport.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    private static synchronized SQLiteDatabase db() {
        Context context = LitePalApplication.getContext();
        if (helper == null || helperContext != context) {
            if (helper != null) helper.close();
            helperContext = context;
            helper = openHelper(context);
        }
        return helper.getWritableDatabase();
    }

    /** Reads the database name, version and mapped classes from assets/litepal.xml. */
    private static SQLiteOpenHelper openHelper(Context context) {
        String name = null;
        int version = 1;
        final List<String> mappings = new ArrayList<>();
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(context.getAssets().open("litepal.xml"), "UTF-8");
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e != XmlPullParser.START_TAG) continue;
                String value = p.getAttributeValue(null, "value");
                if (p.getName().equals("dbname")) name = value + ".db";
                else if (p.getName().equals("version")) version = Integer.parseInt(value);
                else if (p.getName().equals("mapping")) mappings.add(p.getAttributeValue(null, "class"));
            }
        } catch (Exception e) {
            throw new RuntimeException("litepal.xml", e);
        }
        return new SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String mapping : mappings) {
                    try {
                        StringBuilder sql = new StringBuilder("CREATE TABLE ")
                                .append(Class.forName(mapping).getSimpleName())
                                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
                        for (Field f : fields(Class.forName(mapping))) {
                            Class<?> t = f.getType();
                            sql.append(", ").append(f.getName()).append(t == String.class ? " TEXT"
                                    : t == float.class || t == double.class ? " REAL" : " INTEGER");
                        }
                        db.execSQL(sql.append(")").toString());
                    } catch (ClassNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            // The upgrade hook does nothing in this stub, so raising the version in litepal.xml
            // leaves existing tables as they were; LitePal itself alters the mapped tables to
            // match the model classes on upgrade.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }
}
