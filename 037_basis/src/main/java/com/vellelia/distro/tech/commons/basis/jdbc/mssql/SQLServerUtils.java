/*
 * Rewrites a SELECT for SQL Server paging and counting by parsing it with JSqlParser.
 * splitOuterOrderBy accepts only a plain SELECT body and detaches its top-level ORDER BY into an
 * SQLParserResult. buildCountSqlWithoutOrderBy and adaptSqlRange then wrap the remaining query in
 * an outer SELECT. Each call parses the text anew and changes only its own parsed tree.
 */
package com.vellelia.distro.tech.commons.basis.jdbc.mssql;

import com.vellelia.distro.tech.commons.basis.MiscUtil;

import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.WithItem;

import org.apache.commons.lang3.StringUtils;

public class SQLServerUtils {
    /**
     * Pairs the parsed statement with the ORDER BY list taken from it; getSelectSql renders the
     * tree as it is at call time, so select items added later appear in the text.
     */
    public static class SQLParserResult {
        private Select selectStmt;     // SELECT 语句
        private List<OrderByElement> orderBy;  //  外层排序子句

        public SQLParserResult(Select selectStmt, List<OrderByElement> orderBy) {
            this.selectStmt = selectStmt;
            this.orderBy = orderBy;
        }

        public Select getSelectStmt() {
            return selectStmt;
        }

        public List<OrderByElement> getOrderBy() {
            return orderBy;
        }

        public String getSelectSql(){
            return selectStmt.toString();
        }

        public String getOrderBySql(){
            return PlainSelect.orderByToString(orderBy);
        }
    }

    protected static SQLParserResult splitOuterOrderBy(String sql){
        try {
            Statement stmt = CCJSqlParserUtil.parse(sql);
            MiscUtil.$assert(!(stmt instanceof Select),"Unsupported SQL Statement(MUST be SELECT statement): \n"+sql);
            Select selStmt = (Select) stmt;
            SelectBody body = selStmt.getSelectBody();
            if(body instanceof PlainSelect){
                PlainSelect ps = (PlainSelect) body;
                // The list is read before the clause is cleared, so the result keeps the original
                // sort keys even when the statement no longer carries them; it may be null when
                // the query has no ORDER BY.
                List<OrderByElement> orderBy = ps.getOrderByElements();
                // 带 TOP 的查询保留排序子句
                if(null == ps.getTop()){
                    // SQL Server rejects ORDER BY inside a derived table unless TOP is present, so
                    // the clause is removed only without TOP; with TOP it decides which rows are
                    // chosen and must stay.
                    ps.setOrderByElements(null);
                }
                return new SQLParserResult(selStmt,orderBy);
            }else {
                if(body instanceof SetOperationList){
                    throw new UnsupportedOperationException("UNION,INTERSECT,MINUS,EXCEPT is not supported, use it as subquery: \n"+sql);
                }else {
                    if(body instanceof WithItem){
                        throw new UnsupportedOperationException("WITH clause MUST be a part of a SELECT statement: \n"+sql);
                    }else {
                        throw new UnsupportedOperationException("Unknown SELECT SQL: \n"+sql);
                    }
                }
            }
        } catch (JSQLParserException e) {
            throw MiscUtil.toRuntimeException(e);
        }
    }

    public static String buildCountSqlWithoutOrderBy(String sql,String countColumnName){
        SQLParserResult pr = splitOuterOrderBy(sql);
        // The ORDER BY-free query becomes the derived table ALL_DATA; countColumnName is
        // concatenated unquoted, e.g. "total" gives SELECT COUNT(*) AS total FROM (...) ALL_DATA.
        String countSql = "SELECT COUNT(*) AS "+countColumnName+" FROM ("+pr.getSelectSql()+") ALL_DATA";
        return countSql;
    }

    public static String adaptSqlRange(String sql, int from, int size){
        try {
            SQLParserResult spr = splitOuterOrderBy(sql);
            List<OrderByElement> orderBy = spr.getOrderBy();
            if(null == orderBy || orderBy.size() <= 0){
                throw new UnsupportedOperationException("The ranking function 'ROW_NUMBER' must have an ORDER BY clause: \n"+sql);
            }
            // Ordinal sort keys such as ORDER BY 2 are valid in a plain SELECT but not inside
            // OVER(), so any sort expression made only of digits is refused.
            for(OrderByElement oe: orderBy){
                String exp = oe.getExpression().toString();
                if(StringUtils.isNumeric(exp)){
                    throw new UnsupportedOperationException("Windowed functions do not support integer indices as ORDER BY clause expressions: \n"+sql);
                }
            }
            // The detached sort keys become the window ordering, so row numbers follow the query's
            // own sort order.
            String rownum = "ROW_NUMBER() OVER("+spr.getOrderBySql()+")";
            SelectExpressionItem selItem = new SelectExpressionItem(CCJSqlParserUtil.parseExpression(rownum));
            selItem.setAlias(new Alias("rownum__$PAGING",true));

            // The cast holds because splitOuterOrderBy returns only for a PlainSelect body; the
            // numbering column is appended to that same tree, so getSelectSql now includes it.
            PlainSelect ps = (PlainSelect) spr.getSelectStmt().getSelectBody();
            ps.addSelectItems(selItem);
            String sqlWithRownum = spr.getSelectSql();
            // Row numbers start at 1, so from is a zero-based offset: from=20, size=10 keeps rows
            // 21 to 30. The outer ORDER BY is needed because a derived table's row order is not
            // guaranteed. from+size is int arithmetic and wraps negative past Integer.MAX_VALUE.
            String result = "SELECT * FROM ("+sqlWithRownum+") AS T__$PAGING WHERE rownum__$PAGING>"+from
                    +" AND rownum__$PAGING<="+(from+size)+" ORDER BY rownum__$PAGING";
            return result;
        } catch (JSQLParserException e) {
            throw MiscUtil.toRuntimeException(e);
        }
    }
}
