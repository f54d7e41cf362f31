/*
 * Maps beans of type T to rows of one SQLite table and back. Each operation turns a bean into a
 * column-to-value map with SQLHelper.convertMapByBean. It then either fills ContentValues or
 * builds a WHERE clause that starts with " 1=1 " and adds " and column=?" for each entry, binding
 * every value as its String.valueOf text. Query results are read column by column as strings into
 * a map, which FieldUtils.convertBeanByMap turns into an instance of the probe bean's class. Every
 * method catches any exception, logs it under TAG and returns 0, null or the list built so far.
 */
package com.welteren.gcd10000.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welteren.core.utils.FieldUtils;
import com.welteren.gcd10000.entity.PageVO;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class BasicDao<T> {
	
	/**
	 * Null when the single-argument constructor is used; every data method then throws inside its
	 * try and returns its default after logging.
	 */
	protected SQLiteDatabase sqlite;		//数据库
	
	protected String tableName;				//表名
	/**
	 * Default offset and page size for the findBatch methods when the caller gives none.
	 */
	private static final int START = 0;
	private static final int LIMIT = 10;
	
	public BasicDao(String tableName) {
		this.tableName = tableName;
	}
	
	public BasicDao(SQLiteDatabase sqlite,String tableName) {
		this.sqlite = sqlite;
		this.tableName = tableName;
	}
	
	/**
	 * Only builds DDL text from the bean's fields and the table name; it does not run it.
	 */
	public String getCreateTableString(Class<T> clazz){
		Map<String,ColumnType>  columnMap = SQLHelper.convertColumnByBean(clazz);
		return SQLHelper.formCreateTableSqlString(tableName,columnMap);
	}
	
	public String getDeleteTableString(){
		return SQLHelper.formDeleteTableSqlString(tableName);
	}
	
	private static final String TAG=BasicDao.class.getSimpleName();
	
	/**
	 * 插入
	 * @param t
	 * @return
	 */
	public long insert(T t){
		// Stays 0 when anything throws, so 0 means the row was not inserted; insertOrThrow throws
		// rather than returning -1.
		long insert = 0l;
		try {
			ContentValues values = new ContentValues();
			Map<String,Object> map = SQLHelper.convertMapByBean(t);
			Set<Entry<String, Object>> entrySet = map.entrySet();
			Iterator<Entry<String, Object>> iterator = entrySet.iterator();
			while(iterator.hasNext()){
				Entry<String, Object> entry = iterator.next();
				String key = entry.getKey();
				Object value = entry.getValue();
				// A null field value becomes the text "null" here; SQLite column affinity decides
				// the stored type of each string.
				values.put(key, String.valueOf(value));
			}
			insert = sqlite.insertOrThrow(tableName, null, values);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return insert;
	}
	
	/**
	 * 更新
	 * @param map
	 * @return
	 */
	public long update(Map<String,Object> map,T whereT){
		int update = 0;
		try {
			ContentValues values = new ContentValues();
			// An empty set of new values returns 0 before touching the database, since
			// ContentValues for an update may not be empty.
			if(map.isEmpty()){
				return update;
			}
			Set<Entry<String, Object>> entrySet = map.entrySet();
			Iterator<Entry<String, Object>> iterator = entrySet.iterator();
			while(iterator.hasNext()){
				Entry<String, Object> entry = iterator.next();
				String key = entry.getKey();
				Object value = entry.getValue();
				values.put(key, String.valueOf(value));
			}
			// The " 1=1 " prefix lets every condition start with " and ". If whereT yields no
			// entries, the clause matches every row and the whole table is updated. Example:
			// whereT with id 5 gives " 1=1  and id=?" and params ["5"].
			StringBuffer sql=new StringBuffer();
			sql.append(" 1=1 ");
			Map<String,Object> whereMap = SQLHelper.convertMapByBean(whereT);
			Set<Entry<String, Object>> whereSet = whereMap.entrySet();
			Iterator<Entry<String, Object>> whereIterator = whereSet.iterator();
			List<String> params = new ArrayList<String>();
			while(whereIterator.hasNext()){
				Entry<String, Object> entry = whereIterator.next();
				String key = entry.getKey();
				Object value = entry.getValue();
				sql.append(" and ").append(key).append("=?");
				params.add(String.valueOf(value));
			}
			update = sqlite.update(tableName, values, sql.toString(), params.toArray(new String[0]));
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return update;
	}
	
	/**
	 * 更新
	 * @param t
	 * @param whereT
	 * @return
	 */
	public long update(T t,T whereT){
		// Same as the map-based update, except the new values also come from a bean.
		int update = 0;
		try {
			ContentValues values = new ContentValues();
			Map<String,Object> map = SQLHelper.convertMapByBean(t);
			if(map.isEmpty()){
				return update;
			}
			Set<Entry<String, Object>> entrySet = map.entrySet();
			Iterator<Entry<String, Object>> iterator = entrySet.iterator();
			while(iterator.hasNext()){
				Entry<String, Object> entry = iterator.next();
				String key = entry.getKey();
				Object value = entry.getValue();
				values.put(key, String.valueOf(value));
			}
			StringBuffer sql=new StringBuffer();
			sql.append(" 1=1 ");
			Map<String,Object> whereMap = SQLHelper.convertMapByBean(whereT);
			Set<Entry<String, Object>> whereSet = whereMap.entrySet();
			Iterator<Entry<String, Object>> whereIterator = whereSet.iterator();
			List<String> params = new ArrayList<String>();
			while(whereIterator.hasNext()){
				Entry<String, Object> entry = whereIterator.next();
				String key = entry.getKey();
				Object value = entry.getValue();
				sql.append(" and ").append(key).append("=?");
				params.add(String.valueOf(value));
			}
			update = sqlite.update(tableName, values, sql.toString(), params.toArray(new String[0]));
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return update;
	}
	
	/**
	 * 删除
	 * @param t
	 * @return
	 */
	public long delete(T t){
		int delete = 0;
		try {
			Map<String,Object> map = SQLHelper.convertMapByBean(t);
			Set<Entry<String, Object>> entrySet = map.entrySet();
			Iterator<Entry<String, Object>> iterator = entrySet.iterator();
			// With no entries from t, the clause stays " 1=1 " and every row in the table is
			// deleted.
			StringBuffer sql=new StringBuffer();
			sql.append(" 1=1 ");
			List<String> params = new ArrayList<String>();
			while(iterator.hasNext()){
				Entry<String, Object> entry = iterator.next();
				String key = entry.getKey();
				Object value = entry.getValue();
				sql.append(" and ").append(key).append("=?");
				params.add(String.valueOf(value));
			}
			delete = sqlite.delete(tableName, sql.toString(), params.toArray(new String[0]));
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return delete;
	}
	
	/**
	 * 获取数据
	 * @param t
	 * @return
	 */
	public T find(T t){
		T vo= null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("select * from ").append(tableName);
			sql.append(" where ").append(" 1=1 ");
			List<String> params =new ArrayList<String>();
			Map<String,Object> map = SQLHelper.convertMapByBean(t);
			Set<Entry<String, Object>> entrySet = map.entrySet();
			Iterator<Entry<String, Object>> iterator = entrySet.iterator();
			while(iterator.hasNext()){
				Entry<String, Object> entry = iterator.next();
				String key = entry.getKey();
				Object value = entry.getValue();
				sql.append(" and ").append(key).append("=?");
				params.add(String.valueOf(value));
			}
			// At most one row comes back, so the read loop runs at most once. The result is null
			// when nothing matches.
			sql.append(" limit 1 offset 0 ");
			Cursor cursor = sqlite.rawQuery(sql.toString(), params.toArray(new String[0]));
			Map<String,Object> resultMap = new HashMap<String, Object>();
			while(cursor.moveToNext()){
				int columnCount = cursor.getColumnCount();
				for(int i=0;i<columnCount ;i++){
					resultMap.put(cursor.getColumnName(i), cursor.getString(i));
				}
			}
			cursor.close();
			if(!resultMap.isEmpty()){
				// The row is built as an instance of the probe bean's runtime class; the cast to T
				// is unchecked.
				vo = (T) FieldUtils.convertBeanByMap(t.getClass(), resultMap);
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return vo;
	}
	
	/**
	 * 查询批量数据
	 * @param t
	 * @param page
	 * @param start
	 * @param limit
	 * @return
	 */
	public List<T> findBatch(T t,PageVO page,Integer start,Integer limit){
		List<T> list = new ArrayList<T>();
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("select * from ").append(tableName);
			sql.append(" where ").append(" 1=1 ");
			List<String> params =new ArrayList<String>();
			Map<String,Object> map = new HashMap<String, Object>();
			// A null t leaves the map empty, so no filter is added and the query covers the whole
			// table.
			if(t !=null){
				map = SQLHelper.convertMapByBean(t);
			}
			Set<Entry<String, Object>> entrySet = map.entrySet();
			Iterator<Entry<String, Object>> iterator = entrySet.iterator();
			
			while(iterator.hasNext()){
				Entry<String, Object> entry = iterator.next();
				String key = entry.getKey();
				Object value = entry.getValue();
				sql.append(" and ").append(key).append("=?");
				params.add(String.valueOf(value));
			}
			if(page !=null){
				String field = page.getField();
				// "".endsWith(field) is true only for an empty field, so ordering is skipped for a
				// null or empty field. The field and sort texts go into the SQL unbound.
				if(field !=null && !"".endsWith(field)){
					String sort = page.getSort();
					sql.append(" order by ").append(field).append(" ").append(sort);
				}
			}
			// Example: limit 20 with start null gives " limit 20 offset 0". When Tools.isEmpty
			// reports a value empty, LIMIT 10 or START 0 is used instead.
			sql.append(" limit ").append(Tools.isEmpty(limit) ? LIMIT : limit);
			sql.append(" offset ").append(Tools.isEmpty(start) ?START :start);
			Cursor cursor = sqlite.rawQuery(sql.toString(), params.toArray(new String[0]));
			try {
				Map<String,Object> resultMap = new HashMap<String, Object>();
				// resultMap is reused across rows. Each row writes every column again, so no value
				// from the previous row survives.
				while(cursor.moveToNext()){
					int position = cursor.getPosition();
					int columnCount = cursor.getColumnCount();
					for(int i=0;i<columnCount;i++){
						String columnName = cursor.getColumnName(i);
						String value = cursor.getString(i);
						// The stored id is replaced by the cursor's position in this page (0, 1,
						// 2, ...), so returned beans carry row indexes, not table ids.
						if("id".equals(columnName)){
							value=String.valueOf(position);
						}
						resultMap.put(columnName, value);
					}
					T vo = (T) FieldUtils.convertBeanByMap(t.getClass(), resultMap);
					list.add(vo);
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return list;
	}
	
	
	
	/**
	 * 查询批量数据
	 * @param ts
	 * @param page
	 * @param start
	 * @param limit
	 * @return
	 */
	public List<T> findBatch(List<T> ts,PageVO page,Integer start,Integer limit){
		List<T> list = new ArrayList<T>();
		T tres = null;
		try {

			StringBuffer sql = new StringBuffer();
			sql.append("select * from ").append(tableName);
			sql.append(" where ").append(" 1=1 ");
			List<String> params =new ArrayList<String>();
			List<Map<String,Object>> lists = new ArrayList<Map<String,Object>>();
			// A null or empty list returns an empty list without querying.
			if(ts==null || ts.isEmpty()){
				//如果是空数据直接返回
				return list;
			}
			// The first bean's class is used to build every result row.
			tres= ts.get(0);
			for(T t : ts){
				Map<String,Object> maps = SQLHelper.convertMapByBean(t);	
				lists.add(maps);
			}
			
			if(!lists.isEmpty()){
				// The beans become OR-ed groups of AND-ed equalities. Example: {a=1} and {a=2,b=3}
				// give " and ( a=? or a=? and b=? ) " with params ["1","2","3"]; AND binds tighter
				// than OR, so each bean's conditions stay together.
				sql.append(" and ( ");
			}
			int i=0;
			for(Map<String,Object> map : lists){
				if(i>0 ){
					sql.append(" or ");
				}
				Set<Entry<String, Object>> entrySet = map.entrySet();
				Iterator<Entry<String, Object>> iterator = entrySet.iterator();
				int j=0;
				while(iterator.hasNext()){
					if(j>0 ){
						sql.append(" and ");
					}
					Entry<String, Object> entry = iterator.next();
					String key = entry.getKey();
					Object value = entry.getValue();
					sql.append(key).append("=?");
					params.add(String.valueOf(value));
					j++;
				}
				i++;
			}
			
			if(!lists.isEmpty()){
				sql.append(" ) ");
			}
			
			if(page !=null){
				String field = page.getField();
				if(field !=null && !"".endsWith(field)){
					String sort = page.getSort();
					sql.append(" order by ").append(field).append(" ").append(sort);
				}
			}
			sql.append(" limit ").append(Tools.isEmpty(limit) ? LIMIT : limit);
			sql.append(" offset ").append(Tools.isEmpty(start) ?START :start);
			Cursor cursor = sqlite.rawQuery(sql.toString(), params.toArray(new String[0]));
			Map<String,Object> resultMap = new HashMap<String, Object>();
			while(cursor.moveToNext()){
				int position = cursor.getPosition();
				int columnCount = cursor.getColumnCount();
				for(int i1=0;i1<columnCount;i1++){
					String columnName = cursor.getColumnName(i1);
					String value = cursor.getString(i1);
					if("id".equals(columnName)){
						// As in the single-bean findBatch, id holds the cursor position rather
						// than the stored id.
						value=String.valueOf(position);
					}
					resultMap.put(columnName, value);
				}
				T vo = (T) FieldUtils.convertBeanByMap(tres.getClass(), resultMap);
				list.add(vo);
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return list;
	}
	
	/**
	 * 获取数据的size
	 * @param t
	 * @return
	 */
	public int getCount(T t){
		try {
			StringBuffer sql = new StringBuffer();
			// The same " 1=1 " filter building as findBatch, but count(*) returns one row. Its
			// first column is read as the total, with no limit or offset applied.
			sql.append("select count(*) as total from ").append(tableName);
			sql.append(" where ").append(" 1=1 ");
			List<String> params =new ArrayList<String>();
			Map<String,Object> map = new HashMap<String, Object>();
			if(t !=null){
				map = SQLHelper.convertMapByBean(t);
			}
			Set<Entry<String, Object>> entrySet = map.entrySet();
			Iterator<Entry<String, Object>> iterator = entrySet.iterator();
			
			while(iterator.hasNext()){
				Entry<String, Object> entry = iterator.next();
				String key = entry.getKey();
				Object value = entry.getValue();
				sql.append(" and ").append(key).append("=?");
				params.add(String.valueOf(value));
			}
			Cursor cursor = sqlite.rawQuery(sql.toString(), params.toArray(new String[0]));
			int total =0;
			while(cursor.moveToNext()){
				total = cursor.getInt(0);
			}
			cursor.close();
			return total;
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		// Reached only after an exception was logged, so errors and empty tables both give 0.
		return 0;
	}
}
