/*
 * Builds SQL text and column maps from bean classes by reflection. formCreateTableSqlString turns
 * a column-to-type map into a CREATE TABLE statement, and convertColumnByBean can produce that map
 * from a class's declared fields. convertMapByBean reads an object's non-empty field values into a
 * name-to-value map, which DBManager uses as update values. Only fields declared on the class
 * itself are read, not inherited ones, and any field named serialVersionUID (case-insensitive) is
 * skipped.
 */
package com.welteren.gcd10000.db;

import android.util.Log;

import com.lingdian.common.tools.util.Tools;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SQLHelper {
    private static final String TAG = SQLHelper.class.getSimpleName();

    /**
     * Produces "CREATE TABLE IF NOT EXISTS name ( col type, col type);" with each column's text
     * from ColumnType.getValue. Columns appear in the map's iteration order, which a HashMap does
     * not fix. The map must not be empty.
     */
    public static String formCreateTableSqlString(String tableName, Map<String, ColumnType> columns) {
        StringBuffer sqlCreateTable;
        sqlCreateTable = new StringBuffer("CREATE TABLE IF NOT EXISTS " + tableName + " (");
        Set<Map.Entry<String, ColumnType>> entrySet = columns.entrySet();
        for (Map.Entry<String, ColumnType> entry : entrySet) {
            sqlCreateTable.append(" ");
            sqlCreateTable.append(entry.getKey());
            sqlCreateTable.append(" ");
            sqlCreateTable.append(entry.getValue().getValue());
            sqlCreateTable.append(",");
        }

        // Drops the comma after the last column. With no columns, lastIndexOf returns -1 and
        // deleteCharAt throws StringIndexOutOfBoundsException.
        sqlCreateTable.deleteCharAt(sqlCreateTable.lastIndexOf(","));
        sqlCreateTable.append(");");
        return sqlCreateTable.toString();
    }

    public static String formDeleteTableSqlString(String tableName) {
        return "DROP TABLE IF EXISTS " + tableName;
    }


    private static ColumnType isColumnType(Object object) {
        // Only boxed classes match: Integer and Byte map to integer, Double to double_point, Float
        // to float_point, and Date to timestamp. Boolean and every other class, including
        // primitives such as int.class, map to varchar.
        return object.equals(Integer.class) ? ColumnType.integer :
                object.equals(String.class) ? ColumnType.varchar :
                        object.equals(Double.class) ? ColumnType.double_point :
                                object.equals(Float.class) ? ColumnType.float_point :
                                        object.equals(Byte.class) ? ColumnType.integer : object.equals(Boolean.class) ? ColumnType.varchar :
                                                object.equals(Date.class) ? ColumnType.timestamp :
                                                        ColumnType.varchar;
    }


    public static Map<String, ColumnType> convertColumnByBean(Class claz) {
        Map<String, ColumnType> result = new HashMap<String, ColumnType>();
        // A null class gives an empty map. If reflection throws, the stack trace is printed and
        // the columns gathered so far are returned.
        if (claz != null)
            try {
                Field[] fields = claz.getDeclaredFields();
                for (Field field : fields) {
                    String varName = field.getName();
                    if ("serialVersionUID".equalsIgnoreCase(varName))
                        continue;

                    boolean accessFlag = field.isAccessible();
                    field.setAccessible(true);
                    Class value = field.getType();

                    if (value != null) {
                        if (value.equals(-1)) continue;
                        if (value.equals("id")) {
                            result.put(field.getName(), ColumnType.auto_increment);
                            continue;
                        }
                        result.put(field.getName(), isColumnType(value));
                    }
                    field.setAccessible(accessFlag);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        return result;
    }

    public static Map<String, Object> convertMapByBean(Object object) {
        Map<String, Object> result = new HashMap<String, Object>();
        // An object that Tools.isEmpty treats as empty gives an empty map.
        if (!Tools.isEmpty(object))
            try {
                Field[] fields = object.getClass().getDeclaredFields();
                for (Field field : fields) {
                    String varName = field.getName();
                    if ("serialVersionUID".equalsIgnoreCase(varName))
                        continue;

                    boolean accessFlag = field.isAccessible();
                    field.setAccessible(true);
                    // Reads the current value through reflection. For example, a bean whose only
                    // non-empty field is ssid = "x" yields {ssid=x}.
                    Object value = field.get(object);

                    // empty values are left out of the map
                    if (!Tools.isEmpty(value))
                        result.put(field.getName(), value);

                    field.setAccessible(accessFlag);
                }
            } catch (Exception e) {
                // On failure the error is logged, and the fields already collected are still
                // returned.
                Log.e(TAG, "object field convert Map failure" + e.toString(), e);
            }
        return result;
    }


}
