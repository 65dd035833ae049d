package ru.vellavio.adwired.db;

import android.database.sqlite.SQLiteDatabase;

import ru.vellavio.adwired.utilites.AWLog;

/**
 * Base for tables whose SQL is built by string concatenation. Subclasses supply the column list
 * through fieldsQueryCreate.
 */
public abstract class AbstractSQLTable {

    static final String CREATE_TABLE = "CREATE TABLE ";
    static final String INSERT_OR_REPLACE_INTO = "INSERT OR REPLACE INTO ";
    static final String INSERT_INTO = "INSERT INTO ";
    public static final String DELETE = "DELETE ";
    static final String VALUES = " VALUES ";
    public static final String SELECT = "SELECT ";
    public static final String FROM = " FROM ";
    public static final String WHERE = " WHERE ";
    public static final String UPDATE = "UPDATE ";
    public static final String EQUALS = "=";
    public static final String SET = " SET ";

    /**
     * Common sql expressions and symbols
     */
    protected static final String TYPE_TEXT = " TEXT";
    protected static final String TYPE_INTEGER = " INTEGER";
    /**
     * SQLite has no LONG type. Under its type-affinity rules such a column gets NUMERIC affinity.
     */
    protected static final String TYPE_LONG = " LONG";
    protected static final String TYPE_REAL = " REAL";
    protected static final String QUOTE = "'";
    protected static final String DOUBLE_QUOTE = "\"";
    protected static final String LEFT_BRACKET = "(";
    /**
     * The trailing space separates the next keyword, as in "(a, b) VALUES (1, 2) ".
     */
    protected static final String RIGHT_BRACKET = ") ";
    protected static final String COMMA = ", ";
    protected static final String PRIMARY_KEY = " PRIMARY KEY";
    protected static final String ID = "id";
    protected static final String ZERO = "0";
    protected static final String BUTTON = "button";

    protected final String tableName;

    protected final AdDatabaseHelper dbHelper;

    /**
     * Конструктор
     */
    protected AbstractSQLTable(AdDatabaseHelper dbHelper, String tableName) {
        this.tableName = tableName;
        this.dbHelper = dbHelper;
    }

    /**
     * Обернуть данный текст запятой справа
     * @param text текст
     * @return новый текст с добавленной запятой
     */
    protected String appendComma(final String text){
        // A null text becomes "null, " because string concatenation renders null as that word.
        String ret = "";
        try{
            ret = text + COMMA;
        }catch (Exception e){
            AWLog.getInstance().writeErrorLine(e);
        }
        return ret;
    }

    /**
     * Обернуть данный текст одинарными ковычками QUOTE
     * @param text текст
     * @return обернутый текст
     */
    protected String wrapByQuotes(final String text){
        // Example: "it's" gives 'it''s'. A null text gives 'null'.
        String ret = "";
        try{
            // одинарные кавычки внутри текста удваиваются
            ret = QUOTE + (text == null ? null : text.replace(QUOTE, QUOTE + QUOTE)) + QUOTE;
        }catch (Exception e){
            AWLog.getInstance().writeErrorLine(e);
        }
        return ret;
    }

    /**
     * Обернуть данный текст двойными кавычками DOUBLE_QUOTE
     * @param text текст
     * @return обернутый текст
     */
    protected String wrapByDoubleQuotes(final String text){
        // Example: a"b gives "a""b".
        String ret = "";
        try{
            // двойные кавычки внутри текста удваиваются
            ret = DOUBLE_QUOTE + (text == null ? null : text.replace(DOUBLE_QUOTE, DOUBLE_QUOTE + DOUBLE_QUOTE)) + DOUBLE_QUOTE;
        }catch (Exception e){
            AWLog.getInstance().writeErrorLine(e);
        }
        return ret;
    }

    /**
     * Обернуть данный текст одинарными ковычками QUOTE, и добавить запятую справа
     * @param text текст
     * @return обернутый текст
     */
    protected String wrapByQuotesAndComma(final String text){
        String ret = "";
        try{
            // Example: "a" gives "'a', ".
            ret = appendComma(wrapByQuotes(text));
        }catch (Exception e){
            AWLog.getInstance().writeErrorLine(e);
        }
        return ret;
    }

    /**
     * Обернуть данный текст в скобки и добавить пробел справа
     * @param text текст
     * @return новый текст
     */
    protected String wrapByBrackets(final String text){
        String ret = "";
        try{
            ret = LEFT_BRACKET + text + RIGHT_BRACKET;
        }catch (Exception e){
            AWLog.getInstance().writeErrorLine(e);
        }
        return ret;
    }

    /**
     * Общий шаблон для операций вставки
     * @param texts список полей
     * @return шаблон для вставки в таблицу
     */
    protected String templateInsertOrReplace(final String texts, final String values){
        return commonInsert(INSERT_OR_REPLACE_INTO, texts, values);
    }

    /**
     * Общий шаблон для операций вставки
     * @param texts список полей
     * @return шаблон для вставки в таблицу
     */
    protected String templateInsert(final String texts, final String values){
        return commonInsert(INSERT_INTO, texts, values);
    }

    /**
     * Example: on table t, ("id, name", "'1', 'x'") gives "INSERT INTO t(id, name) VALUES ('1',
     * 'x') ".
     */
    private String commonInsert(final String insertType, final String texts, final String values){
        final StringBuilder sb = new StringBuilder();
        return sb.append(insertType).
                append(tableName).
                append(wrapByBrackets(texts)).
                append(VALUES).
                append(wrapByBrackets(values)).
                toString();
    }

    /**
     * Общий шаблон для операций выборки
     * @param text что выбирать
     * @return шаблон для выборки данных из таблицы
     */
    protected String templateSelect(final String text){
        final StringBuilder sb = new StringBuilder();
        return sb.append(SELECT).
                append(text).
                append(FROM).
                append(tableName).
                toString();
    }

    /**
     * Общий шаблон для операций выборки
     * @param selectedItems что выбирать
     * @param where условие выборки
     * @return sql команду
     */
    protected String templateSelectWhere(final String selectedItems, final String where){
        final StringBuilder sb = new StringBuilder();
        return sb.append(templateSelect(selectedItems)).
                append(WHERE).
                append(where).
                toString();
    }

    /**
     * Шаблон для операции удаления
     * @param where шаблон позиции
     * @return sql команду
     */
    protected String templateDeleteWhere(final String where){
        final StringBuilder sb = new StringBuilder();
        // Example: on table t, idEquals("7") gives "DELETE  FROM t WHERE id="7"". The double space
        // comes from DELETE and FROM each carrying one.
        return sb.append(DELETE).
                append(FROM).
                append(tableName).
                append(WHERE).
                append(where).toString();
    }

    /**
     * id=[id]
     */
    protected String idEquals(final String id){
        final StringBuilder sb = new StringBuilder();
        // Example: "7" gives id="7".
        return sb.append(ID).
                append(EQUALS).
                append(wrapByDoubleQuotes(id)).
                toString();
    }

    /**
     * Выполнить sql запрос на базе
     */
    protected void execSQL(final String query){
        // Goes through the helper's writable database, which is opened first, and created or
        // upgraded if needed.
        getDatabase().execSQL(query);
    }

    /**
     * Выполнить sql запрос на определённой БД
     */
    protected void execSQL(final SQLiteDatabase db, final String query){
        // A null database is skipped without running the query.
        if(db != null){
            db.execSQL(query);
        }
    }

    /**
     * Получить базу
     */
    protected SQLiteDatabase getDatabase(){
        return dbHelper.getWritableDatabase();
    }

    /***************************************************
     * * * * * * * * * C R E A T E  * * * * * * * * * *
     **************************************************/
    /**
     * Создать таблицу
     */
    public void create(SQLiteDatabase db){
        execSQL(db, queryCreate());
    }

    /**
     * Вернуть готовый запрос по созданию данной таблицы
     */
    public String queryCreate(){
        final StringBuilder sb = new StringBuilder();
        final String fields = fieldsQueryCreate();
        // Example: fields "id TEXT PRIMARY KEY" on table t give "CREATE TABLE t(id TEXT PRIMARY
        // KEY) ".
        return sb.append(CREATE_TABLE).
                       append(tableName).
                       append(LEFT_BRACKET).
                       append(fields).
                       append(RIGHT_BRACKET).
                       toString();
    }

    /**
     * Строка для поле создания таблицы
     */
    abstract protected String fieldsQueryCreate();


    /***************************************************
     * * * * * * * * * D E L E T E  * * * * * * * * * *
     **************************************************/
    /**
     * Вернуть запрос на удаление данных
     */
    protected String queryDelete(final String id){
        // Stays null if building the query throws.
        String query = null;
        try{
            query = templateDeleteWhere(idEquals(id));
        }catch (Exception e){
            AWLog.getInstance().writeErrorLine(e);
        }
        return query;
    }

    /**
     * Удалить из таблицы по id
     */
    public void delete(final String id){
        execSQL(queryDelete(id));
    }

    /***************************************************
     * * * * * * * * * C L E A R  * * * * * * * * * * *
     **************************************************/
    /**
     * Очистить таблицу
     */
    public void clear(){
        execSQL(queryClear());
    }

    /**
     * Вернуть запрос на очистку
     */
    private String queryClear(){
        final StringBuilder sb = new StringBuilder();
        // Has no WHERE clause, so every row is removed while the table itself stays.
        return sb.append(DELETE).
                append(FROM).
                append(tableName).
                toString();
    }

}
